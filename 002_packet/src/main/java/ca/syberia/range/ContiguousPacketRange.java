package ca.syberia.range;

/**
 * Packets whose data covers their whole time span.
 */
public class ContiguousPacketRange extends PacketRange
{
    public ContiguousPacketRange(long startTime, long endTime, int startSeq, int endSeq)
    {
        super(startTime, endTime, startSeq, endSeq);
    }
}
