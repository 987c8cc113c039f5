/*
 * A single-thread input stream over a byte array. It overrides both read methods without
 * synchronization, working directly on the inherited buf, pos and count. ByteArray.getInputStream
 * builds one over its window.
 */
package ca.syberia.util;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream without locking, for use by one thread.
 */
public class FastUnsafeByteArrayInputStream extends ByteArrayInputStream
{
    public FastUnsafeByteArrayInputStream(byte[] buf)
    {
        super(buf);
    }

    public FastUnsafeByteArrayInputStream(byte[] buf, int offset, int length)
    {
        super(buf, offset, length);
    }

    @Override
    public int read()
    {
        return pos < count ? buf[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len)
    {
        // At the end of the data a zero-length request returns 0 and any other request returns -1.
        if (pos >= count)
            return len == 0 ? 0 : -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }
}
