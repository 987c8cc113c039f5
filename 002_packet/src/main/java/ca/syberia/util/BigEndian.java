package ca.syberia.util;

/**
 * Reads and writes big-endian values in byte arrays.
 */
public class BigEndian
{
    private BigEndian()
    {
    }

    public static long readLong(byte[] b, int offset)
    {
        long value = 0;
        for (int i = 0; i < 8; i++)
            value = (value << 8) | (b[offset + i] & 0xFF);
        return value;
    }

    public static double readDouble(byte[] b, int offset)
    {
        return Double.longBitsToDouble(readLong(b, offset));
    }
}
