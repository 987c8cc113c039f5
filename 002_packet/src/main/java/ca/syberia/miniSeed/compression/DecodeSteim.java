package ca.syberia.miniSeed.compression;

import ca.syberia.util.EndianReader;

/**
 * Steim decoding (SEED manual, appendix B). The data are 64-byte frames of sixteen 32-bit words.
 * Word 0 of a frame holds a 2-bit code for each word, word 0's own code in the top bits; code 0
 * marks a word without differences. In the first frame word 1 is the first sample and word 2 the
 * last. Each later sample is the one before plus the next difference; the first difference links
 * the first sample to the one before it.
 */
public abstract class DecodeSteim implements Decode
{
    private static final int WORDS_PER_FRAME = 16;
    private static final int FRAME_SIZE = 4 * WORDS_PER_FRAME;

    private final EndianReader m_reader;
    private final int m_numSamples;
    private final int m_numDataBytes;
    private int m_firstDifference;
    private int m_sampleXminus1;

    /**
     * Differences unpacked from the current word.
     */
    private final int[] m_unpacked = new int[7];

    protected DecodeSteim(EndianReader reader, int numSamples, int numDataBytes)
    {
        m_reader = reader;
        m_numSamples = numSamples;
        m_numDataBytes = numDataBytes;
    }

    /**
     * Unpacks the differences a data word holds.
     *
     * @param code the word's 2-bit code, 1 to 3.
     * @param differences receives the differences in order.
     * @return how many differences the word holds.
     */
    protected abstract int unpack(int code, int word, int[] differences);

    /**
     * @return exactly the number of samples asked for; missing data ends the decoding with an
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int[] decodeToInt()
    {
        int[] samples = new int[m_numSamples];
        int count = 0;
        int numFrames = m_numDataBytes / FRAME_SIZE;
        for (int frame = 0; frame < numFrames && count < m_numSamples; frame++)
        {
            int codes = m_reader.readInt();
            for (int w = 1; w < WORDS_PER_FRAME; w++)
            {
                int word = m_reader.readInt();
                int code = (codes >>> (30 - 2 * w)) & 0x03;
                if (frame == 0 && w == 1 && m_numSamples > 0)
                    samples[0] = word;
                if (code == 0)
                    continue;
                int n = unpack(code, word, m_unpacked);
                for (int i = 0; i < n && count < m_numSamples; i++, count++)
                {
                    if (count == 0)
                        m_firstDifference = m_unpacked[i];
                    else
                        samples[count] = samples[count - 1] + m_unpacked[i];
                }
            }
        }
        if (count < m_numSamples)
            throw new ArrayIndexOutOfBoundsException("Only " + count + " of " + m_numSamples + " samples in the data");
        m_sampleXminus1 = m_numSamples > 0 ? samples[0] - m_firstDifference : 0;
        return samples;
    }

    @Override
    public int getFirstDifference()
    {
        return m_firstDifference;
    }

    @Override
    public int getSampleXminus1()
    {
        return m_sampleXminus1;
    }

    /**
     * Splits the low count * bits bits of word into count signed values, the first from the
     * highest bits.
     */
    protected static int split(int word, int count, int bits, int[] differences)
    {
        for (int i = 0; i < count; i++)
            differences[i] = (word << (32 - bits * (count - i))) >> (32 - bits);
        return count;
    }
}
