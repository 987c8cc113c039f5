package ca.syberia.util.seismic;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A sample rate held in two bytes as a signed short: a positive value n is n samples per second,
 * a negative value -n is one sample every n seconds. Each rate has one instance, so rates can be
 * compared with ==.
 */
public class FractionalSampleRate extends SampleRate
{
    private static final Map<Short, FractionalSampleRate> s_rates = new ConcurrentHashMap<>();

    private final short m_value;

    private FractionalSampleRate(short value)
    {
        m_value = value;
    }

    /**
     * @return the rate for the given short value, or null for 0 and values outside a short. -1 is
     * the same rate as 1.
     */
    public static FractionalSampleRate get(int value)
    {
        if (value == 0 || value < Short.MIN_VALUE || value > Short.MAX_VALUE)
            return null;
        return s_rates.computeIfAbsent((short) (value == -1 ? 1 : value), FractionalSampleRate::new);
    }

    public static int getWriteSizeInBytes()
    {
        return 2;
    }

    public static FractionalSampleRate load(ByteArray bytes, int offset)
    {
        return checked(bytes.readShort(offset));
    }

    /**
     * Same as load(ByteArray, int); the previous rate is given back when the bytes hold it again.
     */
    public static SampleRate load(ByteArray bytes, int offset, SampleRate previous)
    {
        if (previous instanceof FractionalSampleRate && ((FractionalSampleRate) previous).m_value == bytes.readShort(offset))
            return previous;
        return load(bytes, offset);
    }

    public static FractionalSampleRate load(DataInput in) throws IOException
    {
        return checked(in.readShort());
    }

    private static FractionalSampleRate checked(short value)
    {
        FractionalSampleRate rate = get(value);
        if (rate == null)
            throw new UnsupportedSampleRateException("Invalid fractional sample rate: " + value);
        return rate;
    }

    @Override
    public double getSampleRateAsDouble()
    {
        return m_value > 0 ? m_value : -1.0 / m_value;
    }

    @Override
    public boolean isFractional()
    {
        return true;
    }

    @Override
    public int write(DataOutput out) throws IOException
    {
        out.writeShort(m_value);
        return getWriteSizeInBytes();
    }
}
