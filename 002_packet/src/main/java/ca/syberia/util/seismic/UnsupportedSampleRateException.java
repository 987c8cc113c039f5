package ca.syberia.util.seismic;

/**
 * A sample rate that cannot be held or given in the form asked for.
 */
public class UnsupportedSampleRateException extends RuntimeException
{
    public UnsupportedSampleRateException(String message)
    {
        super(message);
    }
}
