/*
 * Binary RDF payload in the "two" format. All construction, parsing and writing are left to
 * AbstractBinaryRdfPayload. This class supplies a PayloadTwoHeader on each of the three
 * header-creation paths, whether the header is built fresh, read from a DataInput, or located at
 * an offset in a ByteArray. It also returns a single BinaryRdfReader that the superclass uses to
 * decode the RDF content.
 */
package ca.syberia.packet.payload.two;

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

public class BinaryRdfPayloadTwo extends AbstractBinaryRdfPayload {
    
    /**
     * A single reader is shared by every instance and returned on each getRdfReader call, so any
     * state it holds is shared across payloads.
     */
    private static final BinaryRdfReader BINARY_RDF_READER = new BinaryRdfReader();

    public BinaryRdfPayloadTwo(NmxHeader header, AbstractBinaryRdfPayload payload) throws IOException {
        super(header, payload);
    }

    public BinaryRdfPayloadTwo(NmxHeader header, byte[] buffer)
            throws UnknownPayloadTypeException, IOException {
        super(header, buffer);
    }

    public BinaryRdfPayloadTwo(NmxHeader header, ByteArray bytes, int offset)
            throws UnknownPayloadTypeException {
        super(header, bytes, offset);
    }

    public BinaryRdfPayloadTwo(NmxHeader header, DataInput dataInput)
            throws UnknownPayloadTypeException, IOException {
        super(header, dataInput);
    }

    public BinaryRdfPayloadTwo(NmxHeader header, NmxField name) {
        super(header, name);
    }

    public BinaryRdfPayloadTwo(NmxHeader header,
                               NmxField type,
                               RdfModelReadOnly rdfModel) {
        super(header, type, rdfModel);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(
                                                        AbstractPayload payload,
                                                        DataInput dataInput)
            throws IOException {
        // The header is read from the same DataInput that the superclass goes on to read the
        // payload from.
        return new PayloadTwoHeader(payload, dataInput);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
        // A new header for a payload that is being built rather than parsed.
        return new PayloadTwoHeader(payload);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
                                                        ByteArray bytes,
                                                        int offset) {
        // The header is parsed in place at the given offset in the byte array.
        return new PayloadTwoHeader(payload, bytes, offset);
    }

    @Override
    protected RdfReader getRdfReader() {
        return BINARY_RDF_READER;
    }
}
