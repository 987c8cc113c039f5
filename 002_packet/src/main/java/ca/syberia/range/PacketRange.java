package ca.syberia.range;

/**
 * The time span and sequence numbers covered by packets.
 */
public abstract class PacketRange extends InclusiveExclusiveTimeRange
{
    private final SequenceRange m_sequenceRange;

    protected PacketRange(long startTime, long endTime, int startSeq, int endSeq)
    {
        super(startTime, endTime);
        m_sequenceRange = new SequenceRange(startSeq, endSeq);
    }

    public SequenceRange getSequenceRange()
    {
        return m_sequenceRange;
    }
}
