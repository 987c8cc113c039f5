/*
 * Holds true or false as one of two shared instances, so get never allocates. A value counts as a
 * literal and prints as true or false. It is written as the BOOLEAN tag and then 1 or 0.
 */
package ca.syberia.field;

import java.io.DataOutput;
import java.io.IOException;

/**
 * True or false, written as a tag and a byte of 1 or 0.
 */
public class NmxBoolean extends NmxField
{
    public static final NmxBoolean TRUE = new NmxBoolean(true);
    public static final NmxBoolean FALSE = new NmxBoolean(false);

    private final boolean m_value;

    private NmxBoolean(boolean value)
    {
        m_value = value;
    }

    public static NmxBoolean get(boolean value)
    {
        return value ? TRUE : FALSE;
    }

    @Override
    public boolean isLiteral()
    {
        return true;
    }

    @Override
    public String getString()
    {
        return Boolean.toString(m_value);
    }

    @Override
    public int getByteSize()
    {
        // The tag byte plus the value byte, as write emits them.
        return 2;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeByte(BinaryRdfFieldLoader.BOOLEAN);
        out.writeByte(m_value ? 1 : 0);
    }
}
