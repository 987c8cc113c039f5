/*
 * Version-3 packet that either reads a whole packet from a stream after its version, or is built
 * from field values with one Steim time-series payload sized from a start and end time.
 */
package ca.syberia.packet.np.three;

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

public class SimpleNpThreePacket extends NpThreePacket {

	public SimpleNpThreePacket(DataInput stream) throws IOException {
		super(NpPacketFactory.readVersion(stream), stream);
	}

	public SimpleNpThreePacket(int sequenceNumber, long dataPacketTime, long endTime, Position position, BandId bandId) {
		// The meta sequence number is -1 and the meta band name null; stream output writes that
		// null as the blank token.
		super(sequenceNumber, -1, dataPacketTime, position, bandId, null);
		initPayload(endTime);
	}

	public SimpleNpThreePacket(int sequenceNumber, int metaSequenceNumber, long dataPacketTime, long endTime, Position position,
			InstrumentId source, NmxField bandCode) {
		// The band id is composed from the instrument id and band code.
		super(sequenceNumber, metaSequenceNumber, dataPacketTime, position, BandId.get(source, bandCode), null);
		initPayload(endTime);
	}

	protected void initPayload(long endTime) {
		// One sample per 1,000,000,000 time units, truncated: a span of 3,500,000,000 gives 3
		// samples, and a span under 1,000,000,000 gives 0.
		int numSamples = (int) ((endTime - getTime()) / 1000000000L);
		AbstractSteimTimeSeriesPayload payload = PayloadTwoFactory.instance().createSteimOne(getHeader(), null, (short) 1, numSamples);
		addPayload(payload);
	}

	public SimpleNpThreePacket(NpHeader header) {
		super(header);
	}

}
