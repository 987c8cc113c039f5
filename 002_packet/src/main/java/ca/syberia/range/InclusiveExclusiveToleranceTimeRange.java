package ca.syberia.range;

/**
 * A time range whose ends may be off by up to the tolerance, in nanoseconds.
 */
public class InclusiveExclusiveToleranceTimeRange extends InclusiveExclusiveTimeRange
{
    private final int m_tolerance;

    public InclusiveExclusiveToleranceTimeRange(long start, long end, int tolerance)
    {
        super(start, end);
        m_tolerance = tolerance;
    }

    public int getTolerance()
    {
        return m_tolerance;
    }
}
