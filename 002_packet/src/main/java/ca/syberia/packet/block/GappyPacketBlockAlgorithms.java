package ca.syberia.packet.block;

import ca.syberia.packet.core.NmxPacket;

/**
 * GappyPacketBlockAlgorithms is used by {@link GappyPacketBlock}. It is used when gaps are expected between packets in the data block, and
 * when NC packets are expected in addition to NP packets. It has the following characteristics:
 * <ul> <li>It invokes {@link NmxPacket#validate()} on each packet.</li>
 * <li>It searches for the next possible packet one byte after the start of the current one.</li>
 * <li>It verifies that the next packet is valid by checking the version and that the packet length fits in the block.</li> </ul>
 * Note that this class is package--private!
 * @see PacketBlock
 * @see PacketBlockAlgorithms
 * @see GappyPacketBlock
 */
class GappyPacketBlockAlgorithms extends PacketBlockAlgorithms
{

    /**
     * Here the only conditions are a valid version and a positive size that fits in the block.
     * Unlike the contiguous variant, the bytes after the packet are not checked. As a result,
     * random data that happens to look like a header can be accepted.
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

        // The size comes from the block's packet utils, so NC packet sizes are read too, not just
        // NP.
        int packetSize = packetBlock.getPacketUtils().getPacketSize(packetBlock.getBlock(), nextPacketOffset);
        if (packetSize < 1)
        {
            return false;
        }

        // A packet that ends exactly at the block end is accepted. One byte past the end is
        // rejected.
        return nextPacketOffset + packetSize <= packetBlock.getLength();
    }

    @Override
    void validatePacket(NmxPacket packet)
    {
        // Every packet returned from a gappy block is validated. The contiguous variant skips this
        // step.
        packet.validate();
    }

    @Override
    int offsetFromPacketStartOfPossibleNextPacket(int packetSize)
    {
        // The search steps one byte past the packet start, not past its end, so bytes inside an
        // accepted packet are scanned again. This is where the cost and the spurious matches come
        // from.
        return 1;
    }

}
