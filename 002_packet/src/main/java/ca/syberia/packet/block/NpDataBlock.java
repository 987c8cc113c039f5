package ca.syberia.packet.block;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

/**
 * NpDataBlock is a variant of {@link PacketBlock} for blocks of contiguous NP packets.
 * <p>
 * See {@link PacketBlock} for more information.</p>
 *
 * <ul>
 * <li>Data with gaps between packets or containing NC packets should be processed by {@link GappyPacketBlock}</li>
 * </ul>
 * <p>
 * @see PacketBlock
 * @see PacketBlockAlgorithms
 * @see GappyPacketBlock
 */
public class NpDataBlock extends PacketBlock
{

    /**
     * Construct an empty NpDataBlock.
     */
    public NpDataBlock()
    {
        // This block has no byte array, so none of the constructor pairing below applies to it.
        super();
    }

    /**
     * Construct a NpDataBlock using an array of bytes that contain the NP packets.
     * @param packetBlock the array of a bytes to parse for NP packets.
     */
    public NpDataBlock(ByteArray packetBlock)
    {
        // Contiguous NP parsing with structure-aware sizes: gaps and NC packets are not supported.
        super(packetBlock, new PacketBlockUtilsForNpWithStructure(), new FastContiguousPacketBlockAlgorithms());
    }

    /**
     * Alternate constructor that takes a byte [].
     * @param packetBlock the array of a bytes to parse for NP packets.
     */
    public NpDataBlock(byte[] packetBlock)
    {
        this(new ByteArray(packetBlock));
    }
    
    /**
     * Same as {@link #getNextPacket()}, typed as an NP packet.
     * @return the next NP packet.
     * @throws NPException if the packet cannot be read.
     */
    public NPPacket getNextNpPacket() throws NPException
    {
        return (NPPacket) getNextPacket();
    }

    /**
     * The end is exclusive, so bufferStart 100 and bufferEnd 250 give a 150-byte sub-block. The
     * sub-block gets its own packet utils, so a structure cache set on this block does not carry
     * over.
     */
    protected NpDataBlock createSubBlock(int bufferStart, int bufferEnd)
    {
        return new NpDataBlock(new ByteArray(getBlock(), bufferStart, bufferEnd - bufferStart) );
    }

    /**
     * The cast holds for blocks built from a byte array, because those constructors install
     * PacketBlockUtilsForNpWithStructure.
     */
    public void setStructureCache(NpStructureCache structureCache)
    {
        ((PacketBlockUtilsForNpWithStructure) getPacketUtils()).setStructureCache(structureCache);
    }
    
    public NpStructureCache getStructureCache()
    {
        return ((PacketBlockUtilsForNpWithStructure) getPacketUtils()).getStructureCache();
    }

}
