package ca.syberia.range;

/**
 * A span of time in nanoseconds since 1970.
 */
public interface TimeRange
{
    long getStart();

    long getEnd();
}
