package ca.syberia.util;

/**
 * Conversions between time units. Times are counted from 1970-01-01 UTC.
 */
public class Time
{
    private static final long NANOS_PER_MILLI = 1000000L;

    private Time()
    {
    }

    public static long millisToNanos(long millis)
    {
        return millis * NANOS_PER_MILLI;
    }

    /**
     * Rounds down, so times before 1970 stay in the right millisecond.
     */
    public static long nanosToMillis(long nanos)
    {
        return Math.floorDiv(nanos, NANOS_PER_MILLI);
    }
}
