/*
 * Holds NP1 payloads whose type has no registered loader. PayloadOneFactory builds one from the
 * raw bytes and then sets its type to the one it read. The constructors pass through to
 * AbstractGenericPayload, and the overrides supply the NP1 header layout through PayloadOneHeader.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * NP1 implementation of GenericPayload.
 *
 */
public class GenericPayloadOne extends AbstractGenericPayload {
	/**
	 * Used by the stream form of PayloadOneFactory.load once the whole payload has been copied
	 * into buffer, so the size field sits at index 0.
	 */
	public GenericPayloadOne(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		super(header, buffer);
	}

	/**
	 * Used by the in-place form of PayloadOneFactory.load when getLoader finds nothing for the
	 * type; no copy of guts is made here.
	 */
	public GenericPayloadOne(NmxHeader header, ByteArray guts, int offsetToPayload) {
		super(header, guts, offsetToPayload);
	}

	public GenericPayloadOne(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	public GenericPayloadOne(NmxHeader header, NmxField name) {
		super(header, name);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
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
