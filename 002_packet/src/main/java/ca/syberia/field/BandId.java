package ca.syberia.field;

import ca.syberia.util.EqualsHelper;

/**
 * A band: a data source and the name of one of its bands. Band names are relative to the data
 * source, and the string form of a band id is its band name, such as 2HEZ or data/chan1.
 */
public class BandId
{
    private final InstrumentId m_dataSource;
    private final NmxField m_bandName;

    private BandId(InstrumentId dataSource, NmxField bandName)
    {
        m_dataSource = dataSource;
        m_bandName = bandName;
    }

    /**
     * @return the band id of a data source without a band name.
     */
    public static BandId get(InstrumentId dataSource)
    {
        return new BandId(dataSource, null);
    }

    public static BandId get(InstrumentId dataSource, NmxField bandName)
    {
        return new BandId(dataSource, bandName);
    }

    public static BandId get(InstrumentId dataSource, String bandName)
    {
        return new BandId(dataSource, NmxFieldFactory.loadResource(bandName));
    }

    public InstrumentId getDataSource()
    {
        return m_dataSource;
    }

    public NmxField getBandName()
    {
        return m_bandName;
    }

    /**
     * @return true for a band of metadata, whose name ends in "meta".
     */
    public boolean isMeta()
    {
        return m_bandName != null && m_bandName.getString().endsWith("meta");
    }

    /**
     * @return true for a band of log entries, whose name ends in "log".
     */
    public boolean isLog()
    {
        return m_bandName != null && m_bandName.getString().endsWith("log");
    }

    /**
     * @return the band name as a field, a reference relative to the data source.
     */
    public NmxField toField()
    {
        return m_bandName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BandId))
            return false;
        BandId that = (BandId) obj;
        return EqualsHelper.equalsCheckingNull(m_dataSource, that.m_dataSource)
                && EqualsHelper.equalsCheckingNull(m_bandName, that.m_bandName);
    }

    @Override
    public int hashCode()
    {
        return 31 * (m_dataSource == null ? 0 : m_dataSource.hashCode()) + (m_bandName == null ? 0 : m_bandName.hashCode());
    }

    /**
     * @return the band name, or the data source when there is no band name.
     */
    @Override
    public String toString()
    {
        return m_bandName != null ? m_bandName.getString() : String.valueOf(m_dataSource);
    }
}
