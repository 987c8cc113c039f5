/*
 * Holds a sample rate as a plain double, written as the eight bytes of DataOutput.writeDouble and
 * read back by either load method. Unlike FractionalSampleRate it shares no instances, so each
 * load gives a new object and rates must not be compared with ==.
 */
package ca.syberia.util.seismic;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A sample rate held in eight bytes as a double.
 */
public class FloatingSampleRate extends SampleRate
{
    private final double m_rate;

    public FloatingSampleRate(double rate)
    {
        m_rate = rate;
    }

    public static int getWriteSizeInBytes()
    {
        return 8;
    }

    public static FloatingSampleRate load(ByteArray bytes, int offset)
    {
        return new FloatingSampleRate(Double.longBitsToDouble(bytes.readLong(offset)));
    }

    public static FloatingSampleRate load(DataInput in) throws IOException
    {
        return new FloatingSampleRate(in.readDouble());
    }

    @Override
    public double getSampleRateAsDouble()
    {
        return m_rate;
    }

    @Override
    public boolean isFractional()
    {
        return false;
    }

    @Override
    public int write(DataOutput out) throws IOException
    {
        out.writeDouble(m_rate);
        // The count returned matches the eight bytes writeDouble puts out, so a caller can add it
        // to a running offset.
        return getWriteSizeInBytes();
    }
}
