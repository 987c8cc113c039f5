package ca.syberia.range;

/**
 * The sequence numbers from start to end, both included.
 */
public class SequenceRange
{
    private final int m_start;
    private final int m_end;

    public SequenceRange(int start, int end)
    {
        m_start = start;
        m_end = end;
    }

    public int getStart()
    {
        return m_start;
    }

    public int getEnd()
    {
        return m_end;
    }
}
