/*
 * Binds the binary RDF payload to the NP1 header layout. Every constructor hands its arguments
 * straight to AbstractBinaryRdfPayload. The three createPayloadHeader overrides return a
 * PayloadOneHeader built from a stream, from nothing, or from a buffer and offset, matching the
 * three ways a payload can be built. getRdfReader gives every instance one shared BinaryRdfReader.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.brdf.BinaryRdfReader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class BinaryRdfPayloadOne extends AbstractBinaryRdfPayload {
	/**
	 * A single reader, built with the true flag, is shared by all instances through getRdfReader,
	 * so whatever that flag selects applies to every NP1 binary RDF payload.
	 */
	private static final BinaryRdfReader BINARY_RDF_READER = new BinaryRdfReader(true);
	
	public BinaryRdfPayloadOne(NmxHeader header, AbstractBinaryRdfPayload payload) throws IOException {
		super(header, payload);
	}

	public BinaryRdfPayloadOne(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		super(header, buffer);
	}

	/**
	 * This constructor parses in place, with the payload beginning offsetToPayload bytes into
	 * guts. It does no stream or array read itself, so unlike the byte[] and stream forms it
	 * declares no IOException.
	 */
	public BinaryRdfPayloadOne(NmxHeader header, ByteArray guts, int offsetToPayload) throws UnknownPayloadTypeException {
		super(header, guts, offsetToPayload);
	}

	public BinaryRdfPayloadOne(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	public BinaryRdfPayloadOne(NmxHeader header, NmxField name) {
		super(header, name);
	}

	public BinaryRdfPayloadOne(NmxHeader header, NmxField name, RdfModelReadOnly rdf) {
		super(header, name, rdf);
	}

	/**
	 * Used for stream input, where the PayloadOneHeader stream constructor consumes only the
	 * leading two-byte size.
	 */
	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
		return new PayloadOneHeader(payload, stream);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
		return new PayloadOneHeader(payload);
	}

	/**
	 * Used for buffer input; offsetToPayload must point at the payload's size field, the first
	 * byte of the NP1 header.
	 */
	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray buffer, int offsetToPayload) {
		return new PayloadOneHeader(payload, buffer, offsetToPayload);
	}

	@Override
	protected RdfReader getRdfReader() {
		return BINARY_RDF_READER;
	}
}
