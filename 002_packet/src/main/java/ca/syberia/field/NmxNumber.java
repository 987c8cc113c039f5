/*
 * Wraps one boxed number and writes it as a one-byte tag from BinaryRdfFieldLoader followed by its
 * big-endian value. The checking factory admits only five kinds of Number, because valueSize and
 * write both send anything unrecognised to their eight-byte case. getByteSize has to match what
 * write emits, so a change to one needs the same change to the other.
 */
package ca.syberia.field;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A number: a byte, short, int, long or double, written as a tag and its big-endian value.
 */
public class NmxNumber extends NmxField
{
    private final Number m_value;

    private NmxNumber(Number value)
    {
        m_value = value;
    }

    /**
     * @param value a Byte, Short, Integer, Long or Double.
     */
    public static NmxNumber get(Number value)
    {
        // A null value also throws here, from getClass. A Float, for example, is refused because
        // write would otherwise tag and write it as a double.
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Double))
            throw new FieldException("Unsupported number type: " + value.getClass().getName());
        return new NmxNumber(value);
    }

    /**
     * The int autoboxes to Integer, so this overload needs no type check.
     */
    public static NmxNumber get(int value)
    {
        return new NmxNumber(value);
    }

    public int intValue()
    {
        return m_value.intValue();
    }

    public Number getValue()
    {
        return m_value;
    }

    @Override
    public boolean isNumber()
    {
        return true;
    }

    @Override
    public boolean isLiteral()
    {
        return true;
    }

    @Override
    public String getString()
    {
        return m_value.toString();
    }

    @Override
    public int getByteSize()
    {
        // One tag byte plus the value width: a Short takes 1 + 2 = 3 bytes and a Double takes 1 +
        // 8 = 9.
        return 1 + valueSize();
    }

    private int valueSize()
    {
        if (m_value instanceof Byte)
            return 1;
        if (m_value instanceof Short)
            return 2;
        if (m_value instanceof Integer)
            return 4;
        // Long and Double both take eight bytes.
        return 8;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        if (m_value instanceof Byte)
        {
            out.writeByte(BinaryRdfFieldLoader.BYTE);
            out.writeByte(m_value.byteValue());
        }
        else if (m_value instanceof Short)
        {
            out.writeByte(BinaryRdfFieldLoader.SHORT);
            out.writeShort(m_value.shortValue());
        }
        else if (m_value instanceof Integer)
        {
            out.writeByte(BinaryRdfFieldLoader.INTEGER);
            out.writeInt(m_value.intValue());
        }
        else if (m_value instanceof Long)
        {
            out.writeByte(BinaryRdfFieldLoader.LONG);
            out.writeLong(m_value.longValue());
        }
        else
        {
            // Given the factories, only a Double can reach this branch.
            out.writeByte(BinaryRdfFieldLoader.DOUBLE);
            out.writeDouble(m_value.doubleValue());
        }
    }
}
