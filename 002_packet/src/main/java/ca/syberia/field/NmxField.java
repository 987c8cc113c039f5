package ca.syberia.field;

import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A value in a packet: a name (a resource or a literal), a token standing for one, a number, a
 * boolean or an instrument id. Each has a binary form, the first byte of which tells its kind and
 * size (see BinaryRdfFieldLoader). Fields are equal when their values, as strings, are equal,
 * whatever their kind.
 */
public abstract class NmxField
{
    /**
     * @return the number of bytes the binary form takes.
     */
    public abstract int getByteSize();

    public abstract void write(DataOutput out) throws IOException;

    public abstract String getString();

    /**
     * Writes the binary form into the given window at the given offset.
     */
    public void write(ByteArray bytes, int offset)
    {
        FastUnsafeByteArrayOutputStream buffer = new FastUnsafeByteArrayOutputStream(getByteSize());
        try
        {
            write(new DataOutputStream(buffer));
        }
        catch (IOException e)
        {
            throw new FieldException("Could not write " + this, e);
        }
        byte[] written = buffer.toByteArray();
        for (int i = 0; i < written.length; i++)
            bytes.set(written[i], offset + i);
    }

    /**
     * @return the token number, or -1 for fields that are not tokens.
     */
    public int getNumber()
    {
        return -1;
    }

    public boolean isNumber()
    {
        return false;
    }

    /**
     * @return true for a token from the predefined lookup table.
     */
    public boolean isLookup()
    {
        return false;
    }

    /**
     * @return true when the value stands for a literal rather than a resource.
     */
    public boolean isLiteral()
    {
        return false;
    }

    /**
     * @return false when the string this field stands for is not known.
     */
    public boolean isStringReady()
    {
        return true;
    }

    @Override
    public final boolean equals(Object obj)
    {
        return obj instanceof NmxField && getString().equals(((NmxField) obj).getString());
    }

    @Override
    public final int hashCode()
    {
        return getString().hashCode();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
