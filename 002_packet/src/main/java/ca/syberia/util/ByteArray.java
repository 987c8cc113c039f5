package ca.syberia.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A window onto a byte array: an array, the offset of the window in it and the window's length.
 * Every offset given to the methods below is relative to the start of the window, and multi-byte
 * values are big-endian. Views share the bytes they look at; nothing is copied.
 */
public class ByteArray
{
    private byte[] m_array;
    private int m_offset;
    private int m_length;

    public ByteArray(byte[] array)
    {
        this(array, 0, array.length);
    }

    public ByteArray(byte[] array, int offset, int length)
    {
        setArray(array, offset, length);
    }

    /**
     * A window inside another window; the offset is relative to that window.
     */
    public ByteArray(ByteArray array, int offset, int length)
    {
        setArray(array, offset, length);
    }

    public final void setArray(byte[] array)
    {
        setArray(array, 0, array.length);
    }

    public final void setArray(byte[] array, int offset, int length)
    {
        if (offset < 0 || length < 0 || offset + length > array.length)
            throw new ArrayIndexOutOfBoundsException("Window " + offset + "+" + length + " outside array of " + array.length);
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    public final void setArray(ByteArray array, int offset, int length)
    {
        setArray(array.m_array, array.m_offset + offset, length);
    }

    public byte[] getArray()
    {
        return m_array;
    }

    public int getOffset()
    {
        return m_offset;
    }

    public int getLength()
    {
        return m_length;
    }

    private int index(int offset, int size)
    {
        if (offset < 0 || offset + size > m_length)
            throw new ArrayIndexOutOfBoundsException("Offset " + offset + " outside window of " + m_length);
        return m_offset + offset;
    }

    public byte get(int offset)
    {
        return m_array[index(offset, 1)];
    }

    /**
     * Returns a copy of the bytes from offset from up to offset to, exclusive.
     */
    public byte[] get(int from, int to)
    {
        byte[] result = new byte[to - from];
        System.arraycopy(m_array, index(from, to - from), result, 0, to - from);
        return result;
    }

    public void set(byte value, int offset)
    {
        m_array[index(offset, 1)] = value;
    }

    public short readUByte(int offset)
    {
        return (short) (get(offset) & 0xFF);
    }

    public short readShort(int offset)
    {
        return (short) readBits(offset, 2);
    }

    public int readUShort(int offset)
    {
        return (int) readBits(offset, 2);
    }

    public int readUInt24(int offset)
    {
        return (int) readBits(offset, 3);
    }

    public int readInt(int offset)
    {
        return (int) readBits(offset, 4);
    }

    public long readLong(int offset)
    {
        return readBits(offset, 8);
    }

    /**
     * Reads size bytes as an unsigned big-endian number.
     */
    long readBits(int offset, int size)
    {
        int start = index(offset, size);
        long value = 0;
        for (int i = 0; i < size; i++)
            value = (value << 8) | (m_array[start + i] & 0xFF);
        return value;
    }

    /**
     * Writes the low size bytes of value, big-endian.
     */
    void writeBits(int offset, long value, int size)
    {
        int start = index(offset, size);
        for (int i = size - 1; i >= 0; i--, value >>= 8)
            m_array[start + i] = (byte) value;
    }

    public FastUnsafeByteArrayInputStream getInputStream()
    {
        return getInputStream(0, m_length);
    }

    public FastUnsafeByteArrayInputStream getInputStream(int offset, int length)
    {
        return new FastUnsafeByteArrayInputStream(m_array, index(offset, length), length);
    }

    public void write(DataOutput out) throws IOException
    {
        out.write(m_array, m_offset, m_length);
    }

    public void write(OutputStream out) throws IOException
    {
        out.write(m_array, m_offset, m_length);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ByteArray))
            return false;
        ByteArray that = (ByteArray) obj;
        return java.util.Arrays.equals(m_array, m_offset, m_offset + m_length, that.m_array, that.m_offset, that.m_offset + that.m_length);
    }

    @Override
    public int hashCode()
    {
        int hash = 1;
        for (int i = m_offset; i < m_offset + m_length; i++)
            hash = 31 * hash + m_array[i];
        return hash;
    }
}
