/*
 * Builds version-2 packets that carry one Steim-one time-series payload sized from a start and end
 * time, or reads such packets from a stream after first reading their version.
 */
package ca.syberia.packet.np.two;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;

import java.io.DataInput;
import java.io.IOException;

public class SimpleNpTwoPacket extends NpTwoPacket
{

	public SimpleNpTwoPacket(NpHeader header)
	{
		super(header);
	}

	public SimpleNpTwoPacket(DataInput stream) throws IOException
	{
		super(NpPacketFactory.readVersion(stream), stream);
	}

	public SimpleNpTwoPacket(int seq, long time, long endTime, Position loc, BandId id)
	{
		// Passes -1 for the meta sequence and null for the meta band name; the payload is added
		// only after the header exists, because initPayload reads the header time.
		super(seq, -1, time, loc, id, null);
		initPayload(endTime);
	}
	
	public SimpleNpTwoPacket(int seq, int metaSeqNo, long time, long endTime, Position loc,
			InstrumentId src, NmxField bandName)
	{
		super(seq, metaSeqNo, time, loc, BandId.get(src, bandName), null);
		initPayload(endTime);
	}

	protected void initPayload(long endTime)
	{
	
		// Gives one sample per 1,000,000,000 units of time, truncated: a start of 0 and an end of
		// 2,500,000,000 give 2 samples, and an end before the start gives a negative count.
		int numSamples = (int)((endTime - getTime())/1000000000L);
		
		// The payload is created against this packet's header and then added to the packet.
		AbstractSteimTimeSeriesPayload payload = PayloadTwoFactory.instance().createSteimOne(getHeader(), null, (short)1, numSamples);
		
		addPayload(payload);
	}
}
