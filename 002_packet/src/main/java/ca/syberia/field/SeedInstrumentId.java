package ca.syberia.field;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A SEED station id, such as network.station.location, written as a tag, a length byte and its
 * ASCII text. It has no NMX model or serial number, so both are 0.
 */
public class SeedInstrumentId extends InstrumentId
{
    private final String m_id;

    public SeedInstrumentId(String id)
    {
        m_id = id;
    }

    @Override
    public int getModel()
    {
        return 0;
    }

    @Override
    public int getSerial()
    {
        return 0;
    }

    @Override
    public boolean isSeed()
    {
        return true;
    }

    @Override
    public String getString()
    {
        return m_id;
    }

    @Override
    public int getByteSize()
    {
        return 2 + m_id.length();
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeByte(BinaryRdfFieldLoader.SEED_INSTRUMENT_ID);
        out.writeByte(m_id.length());
        out.write(m_id.getBytes(StandardCharsets.US_ASCII));
    }
}
