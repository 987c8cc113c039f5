/*
 * Carries an opaque body as a ByteArray, together with a type field that is either set by the
 * caller or read from the backing byte array. The body is loaded lazily: getData calls load() when
 * no data is held but a backing array exists. writeBody, sizeBody, equals and hashCode all go
 * through getData, so each of them triggers that load. The payload exposes no triples.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayInputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

abstract public class AbstractGenericPayload extends AbstractPayload {

	/**
	 * Null means an empty body, or a body that has not been loaded yet.
	 */
	private ByteArray m_data;
	/**
	 * Cached once set or read; getType reads it from the backing array only while it is null.
	 */
	private NmxField m_type;
	
	public AbstractGenericPayload(final NmxHeader header, final DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	public AbstractGenericPayload(final NmxHeader header, final byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new FastUnsafeByteArrayInputStream(buffer)));
	}
	
	public AbstractGenericPayload(final NmxHeader header, final NmxField name) {
		super(header, name);
	}

	public AbstractGenericPayload(final NmxHeader header, final ByteArray guts, final int offsetToPayload) {
		super(header, guts, offsetToPayload);
	}

	public List<Triple> getTriples() {
		return Collections.emptyList();
	}
	
	@Override
	public void loadBody(final DataInputStream stream, final int bodySize) throws IOException {
		
		// A zero-size body is stored as null, so getData, sizeBody and writeBody all treat it as
		// empty.
		if (bodySize == 0) {
			m_data = null;
		} else {
			
			final byte[] data = new byte[bodySize];
			// readFully throws an EOFException if the stream ends before bodySize bytes arrive.
			stream.readFully(data);
			m_data = new ByteArray(data);
		}
		
	}
	
	@Override
	protected void loadBody(final ByteArray bodyBytes) {
		// Stores the given ByteArray object as it is, without copying its bytes.
		m_data = bodyBytes;
	}

	@Override
	protected boolean shouldLoadBodyFromArray() {
		return true;
	}
	
	@Override
	public int writeBody(final DataOutput stream) throws IOException {
		
		// getData is called first so the lazy load fills m_data; m_data is then read directly.
		if (getData() != null) {
			stream.write(m_data.getArray(), m_data.getOffset(), m_data.getLength());
			// The return value is the body length, e.g. 12 for a 12-byte slice.
			return m_data.getLength();
		}
		
		return 0;
		
	}

	public ByteArray getData() {
		
		// If loading leaves m_data null, as with a zero-size body, load() is attempted again on
		// every call. Any failure is rethrown through the packet exception factory.
		if (m_data == null && hasByteArray()) {
			try {
				load();
			} catch (final Exception e) {
				throw NpExceptionFactory.instance().create("Could not load generic data!", e);
			}
		}
		
		return m_data;
		
	}
	
	public void setData(byte[] data) {
		
		setData(new ByteArray(data));
		
	}

	public void setData(final ByteArray data) {
		
		m_data = data;
		payloadChanged();
		
	}
	
	@Override
	public int sizeBody() {
		
		if (getData() == null) {
			return 0;
		} else {
			return m_data.getLength();
		}
	}
	
	@Override
	public long getEndTime() {
		return getTime();
	}

	@Override
	public void validate() {
	}
	
	@Override
	public NmxField getType() {
		if (m_type == null) {
			// Without a backing array and without a type set by the caller, the type stays null.
			if (hasByteArray()) {
				setType(readType());
			}
		}
		return m_type;
	}

	public void setType(NmxField type) {
		m_type = type;
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (!(obj instanceof AbstractGenericPayload)) {
			return false;
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		final AbstractGenericPayload pay = (AbstractGenericPayload) obj;
		
		// A null body and a non-null body are unequal in either order, two null bodies are equal,
		// and a length mismatch returns false before the full byte comparison.
		if (pay.getData() == null && getData() != null) {
			return false;
		}

		if (pay.getData() != null && getData() == null) {
			return false;
		}

		if (pay.getData() == null && getData() == null) {
			return true;
		}
		
		if (pay.getData().getLength() != getData().getLength()) {
			return false;
		}
		
		return pay.getData().equals(getData());
		
	}
	
	@Override
	public int hashCode() {
		
		final ByteArray data = getData();
		// The hash comes from the data alone; a payload with no data hashes to 0.
		return data == null ? 0 : data.hashCode();
		
	}
}
