/*
 * Holds the Steim-compressed sample bytes of a time-series payload and decodes them on demand. The
 * bytes come from a constructor, from setData or loadSteimData(stream, size), or lazily from the
 * underlying byte array through the subclass hook loadSteimData() the first time getSteimData
 * runs. getSamples decodes once with the subclass decoder. It caches the samples together with the
 * first difference and the sample before the first one. setData and reset clear that cache, so the
 * next read decodes the new bytes. Writing sends the compressed bytes unchanged.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.miniSeed.compression.Decode;
import ca.syberia.miniSeed.compression.DecodeSteim;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.BigEndianReader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EndianReader;
import ca.syberia.util.FastUnsafeByteArrayInputStream;
import ca.syberia.util.Time;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public abstract class AbstractSteimTimeSeriesPayload extends AbstractTimeSeriesPayload {

	/**
	 * Marks a cached decoder value as not yet computed; the getters start a decode whenever a
	 * field still holds it.
	 */
	protected static final int NOT_SET = Integer.MIN_VALUE;
	public static final NmxField TYPE_STRING_STEIM1 = PredefinedTokens.MEDIA_TYPE_STEIM1;
	public static final NmxField TYPE_STRING_STEIM2 = PredefinedTokens.MEDIA_TYPE_STEIM2;
	public static final NmxField TYPE_STRING_STEIM1_GENERIC_SAMPLE_DECODING = PredefinedTokens.MEDIA_TYPE_STEIM1_GENERIC_SAMPLE_DECODING;
	public static final NmxField TYPE_STRING_STEIM2_GENERIC_SAMPLE_DECODING = PredefinedTokens.MEDIA_TYPE_STEIM2_GENERIC_SAMPLE_DECODING;
	public static final short FRAME_SIZE = 64;

	private ByteArray m_data;

	/**
	 * This and the next field are filled together by getSamples from the decoder, and setData puts
	 * both back to NOT_SET.
	 */
	private int m_firstDifference = NOT_SET;

	private int m_sampleXMinusOne = NOT_SET;

	private int[] m_samples;

	protected AbstractSteimTimeSeriesPayload(NpHeader header, final DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	protected AbstractSteimTimeSeriesPayload(final NpHeader header, final byte data[]) throws UnknownPayloadTypeException,IOException {
		this(header, data == null ? null : new DataInputStream(new FastUnsafeByteArrayInputStream(data)));
	}

	protected AbstractSteimTimeSeriesPayload(final NpHeader header, final ByteArray steimDataBuffer) {
		super(header, PredefinedTokens.PAYLOAD_TIME_SERIES);
		setData(steimDataBuffer);
	}

	protected AbstractSteimTimeSeriesPayload(final NpHeader header, final ByteArray buffer, final int offsetToPayload) {
		super(header, buffer, offsetToPayload);
	}

	public AbstractSteimTimeSeriesPayload(final NpHeader header, final NmxField src) {
		super(header, src);
	}

	protected AbstractSteimTimeSeriesPayload(final NpHeader header, final Payload payload) throws IOException {
		super(header, payload);
	}

	public abstract void setNumSamples(int numSamples);

	public abstract void setSampleRate(int sampleRate);

	@Override
	public void reset(final NmxHeader header, final ByteArray buffer, final int offsetToPayload) {
		super.reset(header, buffer, offsetToPayload);
		// This runs after the base reset so that the next getSteimData reloads the bytes from the
		// new buffer instead of returning the old ones. The same call also drops the decoded
		// cache.
		setData(null);
		resetExtensionHeaders();
	}

	@Override
	public void setZipped() throws NPException {
		// Zipping is refused: this method always throws.
		throw NpExceptionFactory.instance()
				.create("Cannot zip a SteimTimeSeriesPayload");
	}

	@Override
	public int writeBody(final DataOutput stream) throws IOException {
		// Returns the number of body bytes written, or 0 when there is no data.
		final ByteArray data = getSteimData();
		if (data == null || data.getLength() == 0) {
			return 0;
		}
		data.write(stream);
		return data.getLength();
	}

	/**
	 * Reads exactly steimDataSize bytes. A short stream makes readFully throw EOFException before
	 * setData runs, so the current data stays as it was.
	 */
	protected final void loadSteimData(final DataInputStream stream, final int steimDataSize) throws IOException {
		final byte data[] = new byte[steimDataSize];
		stream.readFully(data);
		setData(new ByteArray(data, 0, data.length));
	}

	protected final int getSteimDataSize() {
		final ByteArray data = getSteimData();
		if (data == null) {
			return 0;
		}
		return data.getLength();
	}

	@Override
	public abstract NmxField getType();

	public abstract DecodeSteim getDecoder(EndianReader src, int numSamples, int numDataBytes);

	@Override
	public Date getStartDate() {
		return new Date(Time.nanosToMillis(getStartTime()));
	}

	@Override
	public double getStartTimeAsDouble() {
		// Converts nanoseconds to seconds, e.g. 1,500,000,000 ns gives 1.5.
		return getStartTime() / 1e9;
	}

	/**
	 * Loads only when nothing is held and a byte array backs the payload. The result stays until
	 * setData or reset replaces it. Synchronized, so only one thread runs the load at a time.
	 */
	public synchronized ByteArray getSteimData() {
		if (m_data == null && hasByteArray()) {
			m_data = loadSteimData();
		}
		return m_data;
	}

	protected abstract ByteArray loadSteimData();

	public void setData(final ByteArray dataBytes, final int sampleRate) {
		setData(dataBytes);
		// The sample rate is set separately because setData leaves it untouched.
		setSampleRate(sampleRate);
	}

	public void setData(final ByteArray dataBytes) {
		// The decoded samples and both decoder values are cleared before the bytes change, so the
		// getters never mix results from old bytes with new ones.
		m_samples = null;
		m_firstDifference = NOT_SET;
		m_sampleXMinusOne = NOT_SET;
		m_data = dataBytes;
	}

	@Override
	public int[] getSamples() {
		if (m_samples == null) {
			final ByteArray steimData = getSteimData();
			int numSamples = getNumSamples();
			// Null or empty data gives a fresh empty array and caches nothing. In that case
			// getPreviousSample and getFirstDifference return NOT_SET.
			if (steimData == null || steimData.getLength() == 0) {
				return new int[0];
			}
			// The bytes are read big-endian. The decoder gets the expected sample count and the
			// byte length to bound its work.
			final EndianReader src = new BigEndianReader(steimData);
			final Decode decoder = getDecoder(src, numSamples, steimData.getLength());
			m_samples = decoder.decodeToInt();
			m_firstDifference = decoder.getFirstDifference();
			m_sampleXMinusOne = decoder.getSampleXminus1();
		}

		return m_samples;
	}

	@Override
	public int getPreviousSample() {
		// The decoder only yields this value as part of decoding, so the whole payload is decoded
		// if needed.
		if (m_sampleXMinusOne == NOT_SET) {
			getSamples();
		}
		return m_sampleXMinusOne;
	}

	public int getFirstDifference() {
		if (m_firstDifference == NOT_SET) {
			getSamples();
		}
		return m_firstDifference;
	}

	@Override
	public int getDataSize() {
		return getSteimDataSize();
	}

}
