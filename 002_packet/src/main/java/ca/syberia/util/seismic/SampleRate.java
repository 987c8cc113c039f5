package ca.syberia.util.seismic;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A number of samples per second.
 */
public abstract class SampleRate
{
    public abstract double getSampleRateAsDouble();

    /**
     * @return true for a fraction written as a FractionalSampleRate, false for a FloatingSampleRate.
     */
    public abstract boolean isFractional();

    /**
     * Writes the rate and returns the number of bytes written.
     */
    public abstract int write(DataOutput out) throws IOException;

    /**
     * @return true when the rate is not a whole number of samples per second.
     */
    public boolean isFloatingPoint()
    {
        return getSampleRateAsDouble() != Math.rint(getSampleRateAsDouble());
    }

    /**
     * @return the rate as a whole number of samples per second.
     * @throws UnsupportedSampleRateException if the rate is not a whole number.
     */
    public int getSampleRate() throws UnsupportedSampleRateException
    {
        if (isFloatingPoint())
            throw new UnsupportedSampleRateException("Not a whole number of samples per second: " + this);
        return (int) getSampleRateAsDouble();
    }

    @Override
    public String toString()
    {
        return (isFloatingPoint() ? Double.toString(getSampleRateAsDouble()) : Integer.toString(getSampleRate())) + " sps";
    }
}
