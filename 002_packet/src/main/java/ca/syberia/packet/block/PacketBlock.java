package ca.syberia.packet.block;

import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.ByteArray;

/**
 * PacketBlock holds an unparsed block of bytes that contains packets, and hands the packets out one
 * by one. The packet utils know the kinds of packets in the block; the algorithms decide where a
 * packet may be, how it is checked, and where to look for the next one.
 * <p>
 * {@link #hasNextPacket()} moves the next offset forward, byte by byte, to the next place where
 * the algorithms accept a packet. If that skipped bytes past the end of the last packet read,
 * {@link #isPacketBad()} is true until the next packet is read.
 * <p>
 * @see NpDataBlock
 * @see GappyPacketBlock
 * @see PacketBlockAlgorithms
 */
public class PacketBlock
{
    private final ByteArray m_block;
    private final PacketBlockUtilsForNpWithStructure m_packetUtils;
    private final PacketBlockAlgorithms m_algorithms;

    private int m_nextOffset;
    private int m_previousOffset = -1;
    private int m_offsetToEndOfLastValidPacket;
    private boolean m_packetBad;

    /**
     * An empty block.
     */
    public PacketBlock()
    {
        this(new ByteArray(new byte[0]), null, null);
    }

    public PacketBlock(ByteArray block, PacketBlockUtilsForNpWithStructure packetUtils, PacketBlockAlgorithms algorithms)
    {
        m_block = block;
        m_packetUtils = packetUtils;
        m_algorithms = algorithms;
    }

    /**
     * @return true if another packet is in the block, at {@link #getNextOffset()}.
     */
    public boolean hasNextPacket()
    {
        while (m_nextOffset < getLength() && !isNextPacketValid())
        {
            m_nextOffset++;
        }
        m_packetBad = m_nextOffset > m_offsetToEndOfLastValidPacket;
        return m_nextOffset < getLength();
    }

    private boolean isNextPacketValid()
    {
        try
        {
            return m_algorithms.isNextPacketValid(this);
        }
        catch (RuntimeException e)
        {
            // a version marker followed by bytes that are not a header
            return false;
        }
    }

    /**
     * @return true if bytes that are not a packet were skipped to reach the next packet.
     */
    public boolean isPacketBad()
    {
        return m_packetBad;
    }

    /**
     * Reads the next packet and moves past it.
     *
     * @throws NPException if there is no packet left or the packet is bad.
     */
    public NmxPacket getNextPacket() throws NPException
    {
        if (!hasNextPacket())
        {
            throw NpExceptionFactory.instance().create("No more packets in block");
        }
        int offset = m_nextOffset;
        int size = m_packetUtils.getPacketSize(m_block, offset);
        m_previousOffset = offset;
        m_nextOffset = offset + m_algorithms.offsetFromPacketStartOfPossibleNextPacket(size);
        m_packetBad = false;
        NmxPacket packet;
        try
        {
            packet = m_packetUtils.createPacket(m_block, offset);
            m_algorithms.validatePacket(packet);
        }
        catch (NPException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw NpExceptionFactory.instance().create("Bad packet @" + offset, e);
        }
        m_offsetToEndOfLastValidPacket = Math.max(m_offsetToEndOfLastValidPacket, offset + size);
        return packet;
    }

    /**
     * @return where the next packet starts, or may start.
     */
    public int getNextOffset()
    {
        return m_nextOffset;
    }

    /**
     * @return where the packet read last starts, or -1 before the first.
     */
    public int getPreviousOffset()
    {
        return m_previousOffset;
    }

    /**
     * @return the offset just past the last good packet read.
     */
    public int getOffsetToEndOfLastValidPacket()
    {
        return m_offsetToEndOfLastValidPacket;
    }

    public boolean isValidVersionAtOffset(int offset)
    {
        return offset + 1 < getLength() && m_packetUtils.isValidVersion(m_block, offset);
    }

    public ByteArray getBlock()
    {
        return m_block;
    }

    public int getLength()
    {
        return m_block.getLength();
    }

    public PacketBlockUtilsForNpWithStructure getPacketUtils()
    {
        return m_packetUtils;
    }
}
