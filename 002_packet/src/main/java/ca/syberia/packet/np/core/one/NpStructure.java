/*
 * Records where a packet's band id sits in its header bytes and how its first payload is laid out,
 * so that a packet of the same size can read its band id and payload time span straight from its
 * bytes. The packet size is kept so callers can check that a cached structure fits the packet in
 * hand.
 */
package ca.syberia.packet.np.core.one;

import ca.syberia.field.BandId;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.util.ByteArray;

/**
 * Used to describe components of a packet header used to identify packet and allow quick caching
 */

public class NpStructure
{
	// Constants
    private static final int BAND_NAME_TOKEN_SIZE = 1;
    private static final int INSTRUMENT_ID_SIZE = 4;
    private static final int BAND_ID_TOKEN = 0xe8;
	
	// Members
	private long          m_packetSize;
	/**
	 * Byte offset of the first payload; getPayloadTimeSpan hands it to the payload structure.
	 */
	private int           m_offsetToFirstPayload;
	/**
	 * Offset and field lengths set together by setBandId and read back by getBandId.
	 */
	private int           m_offsetBandId;
	private int           m_lengthDataSource;
	private int         m_lengthBandName;
	private AbstractPayload.Structure m_payloadStructure;

	public NpStructure(long packetSize)
	{
		m_packetSize = packetSize;
	}

	protected void setPacketSize(int packetSize)
	{
		m_packetSize = packetSize;
	}

	protected long getPacketSize()
	{
		return m_packetSize;
	}

    /**
     * Sets the offset to the first payload.
     * @param offsetToFirstPayload
     */
	protected void setPayloadOffset(int offsetToFirstPayload)
	{
		m_offsetToFirstPayload = offsetToFirstPayload;
	}

	protected void setPayloadStructure(AbstractPayload.Structure payloadStructure)
	{
		m_payloadStructure = payloadStructure;
	}

	protected long getPayloadTimeSpan(ByteArray in)
	{
		long timeSpan = 0;
		// Without a payload structure the span is 0, which makes the packet end where it starts.
		if(m_payloadStructure != null)
			timeSpan = m_payloadStructure.getTimeSpan(in, m_offsetToFirstPayload);
		return timeSpan;
	}
	
	public void setBandId(int offset, int dataSourceLength, int bandNameLength)
	{
		m_offsetBandId     = offset;
		m_lengthDataSource = dataSourceLength;
		m_lengthBandName = bandNameLength;
	}

	protected BandId getBandId(ByteArray in)
	{
		// Fast reading applies only when the byte at the offset equals BAND_ID_TOKEN, the data
		// source is 4 bytes and the band name is a 1-byte token. Then the next byte and the
		// following short form the instrument id, and the low 7 bits of the byte after the data
		// source give the lookup token; any other layout returns null.
		if(((in.get(m_offsetBandId) & 0xff) == BAND_ID_TOKEN) &&
		   (m_lengthDataSource == INSTRUMENT_ID_SIZE) && (m_lengthBandName == BAND_NAME_TOKEN_SIZE))
			return BandId.get(NmxInstrumentId.get(in.get(m_offsetBandId +                1),
					                              in.readShort(m_offsetBandId +                2)),
					          LookupToken.get(in.get(m_offsetBandId + m_lengthDataSource) & 0x7f, false));
		else
			return null;
	}
}
