package ca.syberia.packet.block;

import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.util.ByteArray;

/**
 * Knows NP packets in a block: their versions and sizes, and makes them, sharing a structure cache
 * among the packets of a block.
 */
public class PacketBlockUtilsForNpWithStructure
{
    private NpStructureCache m_structureCache = new NpStructureCache();

    /**
     * @return true if the two bytes at offset are a version this class knows.
     */
    public boolean isValidVersion(ByteArray block, int offset)
    {
        return NpPacketFactory.isKnownNp(block.get(offset), block.get(offset + 1));
    }

    public int getPacketSize(ByteArray block, int offset)
    {
        return NpPacketFactory.getSize(block, offset);
    }

    public NmxPacket createPacket(ByteArray block, int offset)
    {
        return NpPacketFactory.instance().create(block, offset, m_structureCache);
    }

    public void setStructureCache(NpStructureCache structureCache)
    {
        m_structureCache = structureCache;
    }

    public NpStructureCache getStructureCache()
    {
        return m_structureCache;
    }
}
