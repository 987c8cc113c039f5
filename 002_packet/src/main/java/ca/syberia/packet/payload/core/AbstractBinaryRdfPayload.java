/*
 * Turns an RDF payload's triples into a binary RDF body through one shared writer. writeBody
 * streams the triples straight to the output, while sizeBody serializes them once into a cached
 * byte array and returns its length. payloadChanged clears that cache, so the next size query
 * serializes the current triples again. When there are no triples, or the triple collection is
 * null, the body has zero bytes on both paths.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayInputStream;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

abstract public class AbstractBinaryRdfPayload extends AbstractRdfPayload {
	
	/**
	 * Returned by getType for every subclass, since getType is final.
	 */
	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_BRDF;
	/**
	 * One writer instance is shared by writeBody and getBody; each call passes the data source,
	 * the triples and the output.
	 */
	private static final BinaryRdfWriter BINARY_RDF_WRITER = new BinaryRdfWriter();

	static final String RDF_SCHEMA = "http://www.w3.org/2000/01/rdf-schema";
	public static final String RDF_MEMBER = RDF_SCHEMA + "#member";
	
	/**
	 * Cached serialized body; null means it has not been built yet or was cleared by
	 * payloadChanged. It is volatile so a write by one thread is seen by others.
	 */
	private volatile byte[] m_body;
	
	public AbstractBinaryRdfPayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new FastUnsafeByteArrayInputStream(buffer)));
	}

	public AbstractBinaryRdfPayload(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	public AbstractBinaryRdfPayload(NmxHeader header, final NmxField name) {
		super(header, name);
	}

	public AbstractBinaryRdfPayload(NmxHeader header, NmxField name, final RdfModelReadOnly rdf) {
		super(header, name, rdf);
	}

	public AbstractBinaryRdfPayload(NmxHeader header, final AbstractBinaryRdfPayload payload) throws IOException {
		super(header, payload);
	}

	public AbstractBinaryRdfPayload(NmxHeader header, final ByteArray guts, int offsetToPayload) throws UnknownPayloadTypeException {
		super(header, guts, offsetToPayload);
	}

	@Override
	public void payloadChanged() {
		// The cache is cleared before the superclass is notified, so any size read afterwards is
		// rebuilt from the current triples.
		m_body = null;
		super.payloadChanged();
	}
	
	@Override
    public final NmxField getType() {

        return TYPE;

    }
	
	@Override
	public long getEndTime() {

        // The end time equals the start time, so the payload covers a single instant.
        return getTime();

    }
	
	@Override
    public final int writeBody(final DataOutput stream) throws IOException {

        final Collection<Triple> triples = getTriples();
        
        // Null or empty triples write nothing and return 0, the same result sizeBody gives in that
        // case.
        if (triples == null || triples.isEmpty()) {
        	return 0;
        }
        
        // The writer's return value is passed on as the number of body bytes written.
        return BINARY_RDF_WRITER.write(getDataSource(), triples, stream);
        
    }
	
	@Override
	public int sizeBody() {
		
		// The size is taken from the serialized body, which is generated and cached on demand
		return getBody() == null ? 0 : getBody().length;
		
	}
	
	/**
	 * Builds the cache lazily. With no triples it stays null, so every call queries the triples
	 * again. An IOException from the in-memory stream is wrapped unchecked because sizeBody cannot
	 * throw checked exceptions.
	 */
	private byte[] getBody() {
		
		if (m_body == null) {
		
	        final Collection<Triple> triples = getTriples();
	        
	        if (triples != null && !triples.isEmpty()) {
	        	try {
	        		final FastUnsafeByteArrayOutputStream stream = new FastUnsafeByteArrayOutputStream();
					BINARY_RDF_WRITER.write(getDataSource(), triples, new DataOutputStream(stream));
					m_body = stream.toByteArray();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
	        }
	        
		}
		
		return m_body;
		
	}
    
}
