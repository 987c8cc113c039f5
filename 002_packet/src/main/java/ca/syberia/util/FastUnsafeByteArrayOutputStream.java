package ca.syberia.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream without locking, for use by one thread. toByteArray hands out the
 * internal buffer itself when it is exactly full, so the stream must not be written to after that.
 */
public class FastUnsafeByteArrayOutputStream extends ByteArrayOutputStream
{
    public FastUnsafeByteArrayOutputStream()
    {
        super();
    }

    public FastUnsafeByteArrayOutputStream(int size)
    {
        super(Math.max(size, 1));
    }

    @Override
    public void write(int b)
    {
        if (count == buf.length)
            buf = Arrays.copyOf(buf, 2 * buf.length);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        if (count + len > buf.length)
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, count + len));
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    @Override
    public byte[] toByteArray()
    {
        return count == buf.length ? buf : Arrays.copyOf(buf, count);
    }
}
