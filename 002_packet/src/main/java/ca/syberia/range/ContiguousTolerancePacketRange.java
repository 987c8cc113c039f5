package ca.syberia.range;

/**
 * Contiguous packets whose times may be off by up to the tolerance, in nanoseconds.
 */
public class ContiguousTolerancePacketRange extends ContiguousPacketRange
{
    private final int m_tolerance;

    public ContiguousTolerancePacketRange(long startTime, long endTime, int startSeq, int endSeq, int tolerance)
    {
        super(startTime, endTime, startSeq, endSeq);
        m_tolerance = tolerance;
    }

    public int getTolerance()
    {
        return m_tolerance;
    }
}
