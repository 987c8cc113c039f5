package ca.syberia.range;

/**
 * Packets that mark a gap: their data covers no time.
 */
public class SeparatePacketRange extends PacketRange
{
    public SeparatePacketRange(long startTime, long endTime, int startSeq, int endSeq)
    {
        super(startTime, endTime, startSeq, endSeq);
    }
}
