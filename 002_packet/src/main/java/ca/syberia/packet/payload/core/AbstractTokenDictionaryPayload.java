/*
 * Payload whose body is a contextual token dictionary. The dictionary comes from a constructor or
 * addToken, is read from a stream by loadBody, or is loaded lazily from the underlying byte array
 * through load() the first time getTokens runs. Writing, sizing, equality and hashing all go
 * through getTokens, so each can start that load. The payload is instantaneous: its end time
 * equals its start time.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.ContextualTokenDictionary;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.FastUnsafeByteArrayInputStream;
import ca.syberia.util.Log;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public abstract class AbstractTokenDictionaryPayload extends AbstractPayload {

	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_TOKENS;
	private static final String NMX_NS_BASE_URI = "http://nmx.ca/04/"; //$NON-NLS-1$
	/**
	 * These string constants build the URIs for packet-length types and for the RDF type and
	 * member properties from their namespace bases.
	 */
	public static final String FIXED_PACKET_LENGTH = NMX_NS_BASE_URI + "type/data/packetslength/fixed"; //$NON-NLS-1$
	public static final String VARIABLE_PACKET_LENGTH = NMX_NS_BASE_URI + "type/data/packetslength/variable"; //$NON-NLS-1$
	private static final String RDF_SYNTAX = "http://www.w3.org/1999/02/22-rdf-syntax-ns"; //$NON-NLS-1$
	private static final String RDF_SCHEMA = "http://www.w3.org/2000/01/rdf-schema"; //$NON-NLS-1$
	public static final String RDF_TYPE = RDF_SYNTAX + "#type"; //$NON-NLS-1$
	public static final String RDF_MEMBER = RDF_SCHEMA + "#member"; //$NON-NLS-1$
	
	/**
	 * Null until it is set, read or lazily loaded. A null dictionary means an empty body of size
	 * 0.
	 */
	private ContextualTokenDictionary m_tokens;


	public AbstractTokenDictionaryPayload(NmxHeader header, DataInput dataIn) throws UnknownPayloadTypeException, IOException {
		super(header,dataIn);
	}

	public AbstractTokenDictionaryPayload(NmxHeader header, ContextualTokenDictionary newMap) {
		// The type field is passed as null; getType still returns TYPE.
		super(header, (NmxField) null);
		m_tokens = newMap;
	}

	public AbstractTokenDictionaryPayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new FastUnsafeByteArrayInputStream(buffer)));
	}
	
	public AbstractTokenDictionaryPayload(NmxHeader header, ByteArray ba, int offset, int bodyLength) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(ba.getInputStream(offset, bodyLength)));
	}

	public AbstractTokenDictionaryPayload(NmxHeader header, NmxField type) {
		super(header, type);
	}

	public AbstractTokenDictionaryPayload(NmxHeader header, ByteArray ba, int offsetToPayload) {
		super(header, ba, offsetToPayload);
	}

	@Override
	public NmxField getType() {
		return TYPE;
	}
	
	@Override
	public long getEndTime() {
		return getTime();
	}

	@SuppressWarnings("resource")
	@Override
	public int writeBody(final DataOutput dataOut) throws IOException {
		if (getTokens() != null) {
			return getTokens().write(dataOut);
		} else {
			return 0;
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void loadBody(final DataInputStream dataIn, int dataLength) throws IOException {
		try {
			// A zero or negative length reads nothing and keeps any existing dictionary.
			if (dataLength > 0) {
				if (m_tokens == null) {
					m_tokens = new ContextualTokenDictionary(dataIn, dataLength);
				} else {
					// An existing dictionary is cleared and refilled in place rather than
					// replaced, so any reference already handed out by getTokens sees the new
					// tokens.
					m_tokens.clear();
					m_tokens.read(dataIn, dataLength);
				}
			}
		} catch (EOFException e) {
			// A truncated body is logged in verbose mode and then reported to the caller.
			if (Log.isVerbose()) {
				Log.verbose(this, 5, "Could not read TokenDictionary.");
			}
			// A truncated body still reaches the caller as EOFException after the optional log
			// line.
			throw e;
		}

	}

	@Override
	public int sizeBody() {
		if (getTokens() == null) {
			return 0;
		}
		// Reports whatever the dictionary's size() gives, or 0 when there is none.
		return getTokens().size();
	}


	/**
	 * Loads the tokens from the underlying byte array on first access.
	 * @return TokenDictionary
	 */
	public ContextualTokenDictionary getTokens() {
		// Loads only when no dictionary exists and a byte array backs the payload. Any failure,
		// checked or unchecked, is rethrown wrapped as an NP exception.
		if (m_tokens == null && hasByteArray()) {
			try {
				load();
			}
			catch (Exception e) {
				throw NpExceptionFactory.instance().create("Could not load tokens!", e);
			}
		}

		return m_tokens;
	}
	
	public void addToken(String token) {
		if (m_tokens == null) {
			// Creates an empty dictionary even when the token is null.
			m_tokens = new ContextualTokenDictionary();
		}
		// A null token is ignored and no change is signalled.
		if (token != null) {
			m_tokens.put(token);
			payloadChanged();
		}
	}

	@Override
	public void validate() {
		// nothing to validate here
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AbstractTokenDictionaryPayload)) {
			return false;
		}
		
		final AbstractTokenDictionaryPayload other = (AbstractTokenDictionaryPayload)o;
		// Both sides call getTokens, so comparing can trigger a lazy load on either payload.
		return super.equals(other) && 
				EqualsHelper.equalsCheckingNull(other.getTokens(), getTokens());
	}
	
	@Override
	public int hashCode() {
		// Hashes only the tokens, which equals also compares, so equal payloads hash alike.
		final ContextualTokenDictionary tokens = getTokens();
		return tokens == null ? 0 : tokens.hashCode();
	}

}
