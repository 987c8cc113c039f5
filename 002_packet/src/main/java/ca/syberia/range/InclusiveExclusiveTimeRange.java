package ca.syberia.range;

/**
 * The times from start, included, up to end, excluded.
 */
public class InclusiveExclusiveTimeRange implements TimeRange
{
    private final long m_start;
    private final long m_end;

    public InclusiveExclusiveTimeRange(long start, long end)
    {
        m_start = start;
        m_end = end;
    }

    @Override
    public long getStart()
    {
        return m_start;
    }

    @Override
    public long getEnd()
    {
        return m_end;
    }
}
