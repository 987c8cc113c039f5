/*
 * Static big-endian helpers that delegate to ByteArray. The byte[] overloads wrap the array in a
 * ByteArray spanning all of it, so every offset is bounds-checked by that window. Reads assemble
 * bytes most significant first into an unsigned long, which is then narrowed by a cast to the
 * return type. Writes store only the low numBytes bytes of the value.
 */
package ca.syberia.util;

/**
 * Reads and writes big-endian values in byte arrays and in ByteArray windows.
 */
public class BigEndian
{
    private BigEndian()
    {
    }

    public static short readUByte(byte[] b, int offset)
    {
        // Masking drops sign extension, so byte 0xFF reads as 255 rather than -1.
        return (short) (b[offset] & 0xFF);
    }

    public static short readUByte(ByteArray b, int offset)
    {
        return b.readUByte(offset);
    }

    public static short readShort(ByteArray b, int offset)
    {
        return b.readShort(offset);
    }

    public static int readUShort(byte[] b, int offset)
    {
        return (int) readUPartOfLong(b, offset, 2);
    }

    public static int readUInt24(byte[] b, int offset)
    {
        // Three bytes always fit in an int without reaching the sign bit, so FF FF FF reads as
        // 16777215.
        return (int) readUPartOfLong(b, offset, 3);
    }

    public static int readInt(byte[] b, int offset)
    {
        // The unsigned 4-byte value is narrowed to int, so bytes 80 00 00 00 give
        // Integer.MIN_VALUE.
        return (int) readUPartOfLong(b, offset, 4);
    }

    public static long readLong(byte[] b, int offset)
    {
        // With 8 bytes the shifts fill the whole long, so the first byte's top bit becomes the
        // sign.
        return readUPartOfLong(b, offset, 8);
    }

    public static double readDouble(byte[] b, int offset)
    {
        return Double.longBitsToDouble(readLong(b, offset));
    }

    /**
     * Reads the given number of bytes, at most 8, as an unsigned number.
     */
    public static long readUPartOfLong(byte[] b, int offset, int numBytes)
    {
        // A fresh whole-array window is made on every call, and that window does the bounds check.
        return new ByteArray(b).readBits(offset, numBytes);
    }

    public static long readUPartOfLong(ByteArray b, int offset, int numBytes)
    {
        return b.readBits(offset, numBytes);
    }

    public static void writeShort(byte[] b, int offset, short value)
    {
        // The short is sign-extended to long, but only its low two bytes are written, so -1 writes
        // FF FF.
        writePartOfLong(b, offset, value, 2);
    }

    public static void writeShort(ByteArray b, int offset, short value)
    {
        b.writeBits(offset, value, 2);
    }

    public static void writeInt24(byte[] b, int offset, int value)
    {
        writePartOfLong(b, offset, value, 3);
    }

    public static void writeInt24(ByteArray b, int offset, int value)
    {
        b.writeBits(offset, value, 3);
    }

    public static void writeInt(byte[] b, int offset, int value)
    {
        writePartOfLong(b, offset, value, 4);
    }

    public static void writeInt(ByteArray b, int offset, int value)
    {
        b.writeBits(offset, value, 4);
    }

    public static void writeLong(ByteArray b, int offset, long value)
    {
        b.writeBits(offset, value, 8);
    }

    /**
     * Writes the low numBytes bytes of value.
     */
    public static void writePartOfLong(byte[] b, int offset, long value, int numBytes)
    {
        new ByteArray(b).writeBits(offset, value, numBytes);
    }

    public static void writePartOfLong(ByteArray b, int offset, long value, int numBytes)
    {
        b.writeBits(offset, value, numBytes);
    }
}
