/*
 * NP1 form of the NMXP time-series payload. Its constructors take an NpHeader rather than the
 * general NmxHeader, which is why the factory's loader casts the header before calling them.
 * Construction is left to AbstractNmxpTimeSeriesPayload. The three createPayloadHeader overrides
 * supply the NP1 header layout from a stream, from a buffer and offset, or with nothing read.
 */
package ca.syberia.packet.payload.one;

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

public class NmxpTimeSeriesPayloadOne extends AbstractNmxpTimeSeriesPayload {
	/**
	 * Builds from an existing Payload instead of raw bytes. Like the byte[] and stream forms it
	 * may throw IOException, whereas the in-place ByteArray form cannot.
	 */
	public NmxpTimeSeriesPayloadOne(NpHeader header, Payload payload) throws IOException {
		super(header, payload);
	}

	public NmxpTimeSeriesPayloadOne(NpHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		super(header, buffer);
	}

	/**
	 * In-place parse: buffer is not copied, and offsetToPayload is where the payload's two-byte
	 * size field starts.
	 */
	public NmxpTimeSeriesPayloadOne(NpHeader header, ByteArray buffer, int offsetToPayload) {
		super(header, buffer, offsetToPayload);
	}

	public NmxpTimeSeriesPayloadOne(NpHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	public NmxpTimeSeriesPayloadOne(NpHeader header, NmxField name) {
		super(header, name);
	}

	/**
	 * The stream header reads only the unsigned size, so the stream must be positioned at the
	 * start of the payload.
	 */
	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream)  throws IOException {
		return new PayloadOneHeader(payload, stream);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
		return new PayloadOneHeader(payload);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray buffer, int offsetToPayload) {
		return new PayloadOneHeader(payload, buffer, offsetToPayload);
	}
}
