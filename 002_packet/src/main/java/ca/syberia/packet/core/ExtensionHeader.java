package ca.syberia.packet.core;

import ca.syberia.field.TokenDictionary;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An extension header of an NmxHeader: a triple prefixed with the data source
 * of the parent header.  The parent header's TokenDictionary is used when the
 * extension header is read or written.
 */
public class ExtensionHeader extends PrefixedTriple {
    
    /**
     * One reader instance is shared by all extension headers.
     */
    private static final BinaryRdfReader BINARY_RDF_READER = new BinaryRdfReader();
    
	private NmxHeader m_header = null;
	
	public ExtensionHeader(NmxHeader header, Triple t) {
		// The prefix is copied from the header's data source when the extension header is built. A
		// later data source change needs setPrefix, as updateDataSource does.
		super(header.getDataSource(), t);
        m_header = header;
	}
	
	/**
	 * Reads a triple without a token dictionary.
	 */
	public ExtensionHeader(NmxHeader header, DataInput stream) throws IOException {
        super(header.getDataSource(), BINARY_RDF_READER.readTriple(stream));
        m_header = header;
	}
	
	public ExtensionHeader(NmxHeader header, DataInput stream, TokenDictionary tokens) throws IOException {
		super(header.getDataSource(), stream, tokens);
		m_header = header;
	}
	
	/**
	 * This method restores this instance's internal state from the given DataInput
	 * stream, using the parent header's tokens.
	 * @param stream the stream to read from
	 */
	public void read(DataInput stream) throws IOException {
		// Tokens are fetched from the parent header on every read and write, so a header with no
		// parent uses null tokens.
		setTokens(m_header == null ? null : m_header.getTokens());
		super.read(stream);
	}

	/**
	 * This method writes this object's state to the given DataOutput stream,
	 * using the parent header's tokens.
	 * @param stream the stream to write the ExtensionHeader to
	 */
	public void write(DataOutput stream) throws IOException {
		setTokens(m_header == null ? null : m_header.getTokens());
		super.write(stream);
	}
	
	
    public NmxHeader getHeader() {
        return m_header;
    }
    
    public void setHeader(NmxHeader header) {
        m_header = header;
	}
    
    public boolean equals(Object obj) {
    	return obj instanceof ExtensionHeader && super.equals(obj);
    }
}
