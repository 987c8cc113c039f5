package ca.syberia.util;

/**
 * Reads big-endian words from a ByteArray, from its start onward.
 */
public class BigEndianReader implements EndianReader
{
    private final ByteArray m_bytes;
    private int m_position;

    public BigEndianReader(ByteArray bytes)
    {
        m_bytes = bytes;
    }

    @Override
    public int readInt()
    {
        int value = m_bytes.readInt(m_position);
        m_position += 4;
        return value;
    }
}
