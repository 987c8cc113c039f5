/*
 * Extends the NP packet utilities so a block can also hold NC packets. Each overridden method
 * reads the version at the offset and, if it equals NcPacketImpl.VERSION, uses the NC size or
 * factory; otherwise it defers to the superclass. Because every call re-reads the version, the
 * version check, size and creation agree for the same offset.
 */
package ca.syberia.packet.block;

import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.nc.NcPacketImpl;
import ca.syberia.util.ByteArray;

/**
 * Knows NC packets as well as NP packets, telling them apart by their versions.
 */
public class PacketBlockUtilsForNpOrNc extends PacketBlockUtilsForNpWithStructure
{
    private static boolean isNc(ByteArray block, int offset)
    {
        return AbstractNmxPacket.readVersion(block, offset) == NcPacketImpl.VERSION;
    }

    @Override
    public boolean isValidVersion(ByteArray block, int offset)
    {
        // NC is checked first, so an NC version is accepted without consulting the NP rules.
        return isNc(block, offset) || super.isValidVersion(block, offset);
    }

    @Override
    public int getPacketSize(ByteArray block, int offset)
    {
        return isNc(block, offset) ? NcPacketImpl.getSize(block, offset) : super.getPacketSize(block, offset);
    }

    @Override
    public NmxPacket createPacket(ByteArray block, int offset)
    {
        return isNc(block, offset) ? NcPacketFactory.get().create(block, offset) : super.createPacket(block, offset);
    }
}
