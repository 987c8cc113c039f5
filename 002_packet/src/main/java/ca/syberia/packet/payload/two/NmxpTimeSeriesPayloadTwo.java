/*
 * Time series payload whose constructors pass their arguments unchanged to
 * AbstractNmxpTimeSeriesPayload and whose only own work is choosing the header class. The three
 * createPayloadHeader overrides each build a PayloadTwoHeader: one reads it from a DataInput, one
 * makes it for a payload built in memory, and one places it over a shared ByteArray at an offset.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractNmxpTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class NmxpTimeSeriesPayloadTwo extends AbstractNmxpTimeSeriesPayload {

	public NmxpTimeSeriesPayloadTwo(NpHeader header, Payload rawDataPayload) throws IOException {
		super(header, rawDataPayload);
	}

	public NmxpTimeSeriesPayloadTwo(NpHeader header, byte[] guts) throws UnknownPayloadTypeException, IOException {
		super(header, guts);
	}

	public NmxpTimeSeriesPayloadTwo(NpHeader header, ByteArray guts, int offsetToPayload) {
		super(header, guts, offsetToPayload);
	}

	public NmxpTimeSeriesPayloadTwo(NpHeader header, DataInput dataStream) throws UnknownPayloadTypeException, IOException {
		super(header, dataStream);
	}

	public NmxpTimeSeriesPayloadTwo(NpHeader header, NmxField typeName) {
		super(header, typeName);
	}

	/**
	 * Each override forwards its arguments untouched, so all parsing and sizing of the header
	 * happens in PayloadTwoHeader.
	 */
	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
		return new PayloadTwoHeader(payload, stream);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
		return new PayloadTwoHeader(payload);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray byteArray, int offsetToFirstPayload) {
		return new PayloadTwoHeader(payload, byteArray, offsetToFirstPayload);
	}

}
