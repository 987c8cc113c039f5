/*
 * Static little-endian readers and writers on plain byte arrays, least significant byte first.
 * NMXPDataBundles uses readShort and readInt to decode sample differences.
 */
package ca.syberia.util;

/**
 * Reads and writes little-endian values in byte arrays.
 */
public class LittleEndian
{
    private LittleEndian()
    {
    }

    public static short readShort(byte[] b, int offset)
    {
        // The high byte is not masked, so its sign carries into the result: bytes 00 FF give -256.
        return (short) ((b[offset] & 0xFF) | (b[offset + 1] << 8));
    }

    public static int readInt(byte[] b, int offset)
    {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | b[offset + 3] << 24;
    }

    public static long readUInt(byte[] b, int offset)
    {
        // Masking back to 32 bits gives a range of 0 to 4294967295, so FF FF FF FF reads as
        // 4294967295.
        return readInt(b, offset) & 0xFFFFFFFFL;
    }

    public static void writeShort(byte[] b, int offset, short value)
    {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    public static void writeInt(byte[] b, int offset, int value)
    {
        // Each shift followed by the byte cast keeps the next 8 bits, writing the low byte first.
        for (int i = 0; i < 4; i++)
            b[offset + i] = (byte) (value >> (8 * i));
    }
}
