package ca.syberia.packet.block;

import ca.syberia.packet.core.NmxPacket;

/**
 * The choices a {@link PacketBlock} leaves open: when a packet is accepted at the next offset, how
 * a packet read is checked, and where the search for the next packet starts.
 * <p>
 * @see FastContiguousPacketBlockAlgorithms
 * @see GappyPacketBlockAlgorithms
 */
abstract class PacketBlockAlgorithms
{
    /**
     * @return true if a packet may start at the block's next offset.
     */
    abstract boolean isNextPacketValid(PacketBlock packetBlock);

    /**
     * Checks a packet read from the block; throws if it is bad.
     */
    abstract void validatePacket(NmxPacket packet);

    /**
     * @return how far past the start of a packet of the given size the next one may start.
     */
    abstract int offsetFromPacketStartOfPossibleNextPacket(int packetSize);
}
