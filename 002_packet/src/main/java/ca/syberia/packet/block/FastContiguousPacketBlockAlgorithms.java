package ca.syberia.packet.block;

import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NpPacketFactory;

/**
 * FastContiguousPacketBlockAlgorithms is used by {@link NpDataBlock}. It is used when the incoming data blocks are expected to contain
 * contiguous, valid packets.
 * <ul>
 * <li>It doesn't check for bad packets ({@link #validatePacket(NmxPacket)} does nothing),</li>
 * <li>Assumes that if the previous packet was good, then the end of that packet is the only possible
 * location for the next packet ({@link #offsetFromPacketStartOfPossibleNextPacket(int)} == packetSize).</li>
 * <li>Verifies that the next packet is valid by checking the version and packet size.</li>
 * <li>Verifies that the packet either ends the block or is followed by a valid version at the start of the next packet.</li>
 * </ul>
 * Note that this class is package--private!
 * @see PacketBlock
 * @see PacketBlockAlgorithms
 * @see GappyPacketBlockAlgorithms
 */
class FastContiguousPacketBlockAlgorithms extends PacketBlockAlgorithms
{
    /**
     * The caller must have a candidate offset set. The packet there is accepted only if it fills
     * the rest of the block exactly, or if a valid version byte follows it.
     */
    @Override
    boolean isNextPacketValid(PacketBlock packetBlock)
    {
        int nextPacketOffset = packetBlock.getNextOffset();

        // check version
        if (!packetBlock.isValidVersionAtOffset(nextPacketOffset) )
        {
            return false;
        }

        // Sizes come from the NP packet factory, not from the block's packet utils, so only NP
        // headers are understood here.
        int packetSize = NpPacketFactory.getSize(packetBlock.getBlock(), nextPacketOffset);
        // A size of zero or less cannot be a packet. Since the next candidate starts packetSize
        // bytes later, such a size would also not move the search forward.
        if (packetSize < 1)
        {
            return false;
        }

        // The packet ends exactly at the end of the block. For example, offset 40 with size 60 in
        // a 100-byte block is accepted without looking any further.
        if (nextPacketOffset + packetSize == packetBlock.getLength())
        {
            return true;
        }
        else if (nextPacketOffset + packetSize + 1 >= packetBlock.getLength())
        {
            // not enough room left for another packet
            return false;
        }
        else
        {
            // check for a valid version at the start of the next packet
            return packetBlock.isValidVersionAtOffset(nextPacketOffset + packetSize);
        }
    }

    @Override
    void validatePacket(NmxPacket packet)
    {
        // do nothing
    }

    /**
     * The next candidate always starts right where this packet ends, so bytes between packets are
     * never scanned. A wrong size throws off every later packet in the block.
     */
    @Override
    int offsetFromPacketStartOfPossibleNextPacket(int packetSize)
    {
        // don't check for bad data between packets
        return packetSize;
    }

}
