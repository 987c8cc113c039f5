package ca.syberia.util;

/**
 * The 17-byte data bundles of an NMXP time series and the samples they hold. A bundle is a
 * descriptor byte and four 4-byte chunks. The descriptor holds one 2-bit code per chunk, the
 * first chunk in its top bits: 0 is an empty chunk, 1 four 1-byte differences, 2 two 2-byte
 * differences and 3 one 4-byte difference, all little-endian. A bundle whose descriptor is
 * NULL_BUNDLE holds no samples. Each difference is added to the previous sample, starting from the
 * initial value, which is the sample before the first.
 */
public class NMXPDataBundles
{
    private static final int BUNDLE_SIZE = 17;
    private static final byte NULL_BUNDLE = 0x09;

    private int m_initialValue;
    private byte[] m_data;
    private int[] m_samples;

    public void setData(int initialValue, byte[] data)
    {
        m_initialValue = initialValue;
        m_data = data;
        m_samples = null;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public int getInitialValue()
    {
        return m_initialValue;
    }

    public void setInitialValue(int initialValue)
    {
        m_initialValue = initialValue;
        m_samples = null;
    }

    public byte getNumBundles()
    {
        return (byte) (m_data == null ? 0 : m_data.length / BUNDLE_SIZE);
    }

    public int getNumSamples()
    {
        return getSamples().length;
    }

    public int[] getSamples()
    {
        if (m_samples == null)
            m_samples = decode();
        return m_samples;
    }

    private int[] decode()
    {
        int numBundles = getNumBundles() & 0xFF;
        int[] samples = new int[numBundles * 16];
        int count = 0;
        int sample = m_initialValue;
        for (int b = 0; b < numBundles; b++)
        {
            int bundle = b * BUNDLE_SIZE;
            if (m_data[bundle] == NULL_BUNDLE)
                continue;
            for (int chunk = 0; chunk < 4; chunk++)
            {
                int code = (m_data[bundle] >> (6 - 2 * chunk)) & 0x03;
                int start = bundle + 1 + 4 * chunk;
                int size = code == 0 ? 0 : 1 << (code - 1);
                for (int i = 0; size > 0 && i < 4; i += size)
                {
                    sample += readDifference(start + i, size);
                    samples[count++] = sample;
                }
            }
        }
        return java.util.Arrays.copyOf(samples, count);
    }

    private int readDifference(int offset, int size)
    {
        if (size == 1)
            return m_data[offset];
        if (size == 2)
            return LittleEndian.readShort(m_data, offset);
        return LittleEndian.readInt(m_data, offset);
    }
}
