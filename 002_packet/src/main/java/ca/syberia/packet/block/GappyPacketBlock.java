package ca.syberia.packet.block;

import ca.syberia.util.ByteArray;

/**
 * GappyPacketBlock is a variant of {@link PacketBlock} that supports locating packets even when there are gaps (unrecognized data)
 * between the packets. It does NOT support {@link #getOffsetToEndOfLastValidPacket()}. The additional capability comes at the cost of
 * general performance, so {@link NpDataBlock} should be used instead if possible.
 * <p>
 * @see PacketBlock
 * @see PacketBlockAlgorithms
 */
public class GappyPacketBlock extends PacketBlock
{

    /**
     * Construct a GappyPacketBlock using an array of bytes that contains the packets.
     * @param packetBlock the array of a bytes to parse for packets.
     */
    public GappyPacketBlock(ByteArray packetBlock)
    {
        // NP-or-NC size parsing is paired with a byte-by-byte search, so NC packets and gaps
        // between packets can both be located.
        super(packetBlock, new PacketBlockUtilsForNpOrNc(), new GappyPacketBlockAlgorithms());
    }

    /**
     * Alternate constructor that takes a byte [].
     * @param packetBlock the array of a bytes to parse for packets.
     */
    public GappyPacketBlock(byte[] packetBlock)
    {
        this(new ByteArray(packetBlock));
    }


    /**
     * This method always throws. Callers that walk a gappy block, such as the file validator, use
     * getPreviousOffset instead.
     */
    @Override
    public int getOffsetToEndOfLastValidPacket()
    {
        // TODO keep track of this, or find a way to calculate it in getPreviousOffset.
        throw new UnsupportedOperationException();
    }
}
