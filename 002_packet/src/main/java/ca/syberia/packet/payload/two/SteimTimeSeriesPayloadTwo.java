/*
 * Holds a Steim-compressed time-series payload whose body begins with a sample rate at offset 0
 * and an unsigned 16-bit sample count at offset 2, followed by Steim data. The offset-based
 * constructor and reset read rate and count straight from the backing ByteArray, while loadBody
 * reads them from a stream. writeBody emits the same three parts in the same order, and sizeBody
 * adds their 4 header bytes. The nested structure computes a packet's time span from raw bytes
 * without building a payload.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.packet.payload.core.UnsupportedSampleRateException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SteimTimeSeriesPayloadTwo extends AbstractSteimTimeSeriesPayload {
	private final static int OFFSET_TO_SAMPLE_RATE = 0;
	private final static int OFFSET_TO_NUM_SAMPLES = 2;
	private SampleRate m_sampleRate;
	private int m_numSamples;
	
	SteimTimeSeriesPayloadTwo(NpHeader header, byte [] buffer) throws UnknownPayloadTypeException, IOException {
		super(header, buffer);
	}
	
	SteimTimeSeriesPayloadTwo(NpHeader header, ByteArray buffer, int offset) 
			throws UnsupportedSampleRateException {
		super(header, buffer, offset);
		loadSampleRateAndNumSamples();
	}
	
	SteimTimeSeriesPayloadTwo(NpHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}
	
	/**
	 * Rate and count come from the arguments, not the buffer; the short rate is widened and passed
	 * to the int setter.
	 */
	SteimTimeSeriesPayloadTwo(NmxHeader header, ByteArray steimDataBuffer, short sampleRate, int numberSamples) {
		super(header, steimDataBuffer );
		setSampleRate(sampleRate);
		setNumSamples(numberSamples);
	}
	
	SteimTimeSeriesPayloadTwo(NpHeader header, NmxField name) {
		super(header, name);
	}
	
	SteimTimeSeriesPayloadTwo(NpHeader header, Payload payload) throws IOException {
		super(header, payload);
	}
	
	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
		return new PayloadTwoHeader(payload, stream);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
		return new PayloadTwoHeader(payload);
	}

	@Override
	protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray buffer, int offsetToPayload) {
		return new PayloadTwoHeader(payload, buffer, offsetToPayload);
	}
	
	public void reset(NmxHeader header, ByteArray buffer, int offsetToPayload) {
		super.reset(header, buffer, offsetToPayload);
		// The base re-points at the new buffer, so rate and count must be reparsed from the new
		// body or they would describe the old packet.
		loadSampleRateAndNumSamples();
	}

	@Override
	public void writeBody(DataOutput stream) throws IOException {
		// The order must match loadBody: rate, count, then Steim data.
		m_sampleRate.write(stream);
		stream.writeShort(getNumSamples());
		super.writeBody(stream);
	}

	@Override
	public void loadBody(DataInputStream stream, int bodySize) throws IOException, UnsupportedSampleRateException {
		setSampleRate(SampleRate.load(stream));
		setNumSamples(stream.readUnsignedShort());
		// The rate and count occupy the first 4 body bytes, so only the rest is Steim data.
		super.loadSteimData(stream, bodySize - 4);
	}
	
	@Override
	public int sizeBody() {
		// For example, 100 bytes of Steim data give a body of 104 bytes.
		return getSteimDataSize() + 4;
	}
	
	private void loadSampleRateAndNumSamples() throws UnsupportedSampleRateException {
		setSampleRate(SampleRate.load(getByteArray(), getOffsetToBody() + OFFSET_TO_SAMPLE_RATE));
		setNumSamples(BigEndian.readUShort(getByteArray(), getOffsetToBody() + OFFSET_TO_NUM_SAMPLES));
	}
	
	public SampleRate getSampleRate() {
		return m_sampleRate;
	}

	/**
	 * A value that SampleRate.get does not map to a rate is ignored, keeping the previous rate.
	 */
	public void setSampleRate(int sampleRate) {
		SampleRate rate = SampleRate.get(sampleRate);
		if (rate != null) {
			m_sampleRate = rate;
		}
	}
	
	/**
	 * Stores the rate, then looks it up again by its int value through the public setter.
	 */
	private void setSampleRate(SampleRate rate) throws UnsupportedSampleRateException {
		m_sampleRate = rate;
		this.setSampleRate(rate.getSampleRate());
	}

	public void setNumSamples(int numSamples) {
		m_numSamples = numSamples;
	}

	public int getNumSamples() {
		return m_numSamples;
	}

	protected ByteArray loadSteimData() {
		// Skips the 4-byte rate and count header and takes everything from there up to size().
		int offsetToData = getOffsetToBody() + 4;
		return new ByteArray(getByteArray(), offsetToData, size() - offsetToData);
	}
	
	@Override
	public Structure getStructure() {
		// Offsets are passed as absolute body positions, sample count first, then sample rate.
		return (new NpTwoSteimStructure(getOffsetToBody() + OFFSET_TO_NUM_SAMPLES, getOffsetToBody() + OFFSET_TO_SAMPLE_RATE));
	}
	
	public static class NpTwoSteimStructure extends AbstractPayload.Structure {
		private final int m_offsetNumSamples;
		private final int m_offsetSampleRate;
		
		NpTwoSteimStructure(int offsetNumSamples, int offsetSampleRate) {
			m_offsetNumSamples = offsetNumSamples;
			m_offsetSampleRate = offsetSampleRate;
		}
		
		@Override
		public long getTimeSpan(ByteArray guts, int offset) throws UnsupportedSampleRateException {
			// computed at twice the scale, then halved so the result is rounded to nearest
			SampleRate sampleRate = SampleRate.load(guts, offset + m_offsetSampleRate);
			// Rates reporting isDouble use their double value, and the cast truncates the halved
			// sum.
			if (sampleRate.isDouble()) {
				int numSamples = BigEndian.readUShort(guts, offset + m_offsetNumSamples);
				return (long)((2000000000L * numSamples / sampleRate.getSampleRateAsDouble() + 1.0) / 2.0);
			} else {
				int numSamples = BigEndian.readUShort(guts, offset + m_offsetNumSamples);
				// The result is in nanoseconds; for rate 3 and 1 sample, 2000000000 / 3 =
				// 666666666, +1 = 666666667, /2 = 333333333, rounding 333333333.33.
				return (2000000000L * numSamples / sampleRate.getSampleRate() + 1L) / 2L;
			}
		}
	}
}
