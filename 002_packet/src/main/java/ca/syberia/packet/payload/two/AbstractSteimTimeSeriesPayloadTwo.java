/*
 * Base class for Steim time-series payloads whose body is a sample decoding section followed by
 * Steim data. It holds the sample rate and count in volatile fields and creates a PayloadTwoHeader
 * on each header-creation path. Subclasses define the layout of the decoding section through the
 * abstract load, write, size and offset methods. Stream loading reads that section and then treats
 * the rest of bodySize as Steim data. The byte-array path rereads the section on reset and finds
 * the Steim data lazily just after it. NpTwoSteimStructure computes a time span directly from raw
 * bytes, using offsets taken from a payload.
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
import ca.syberia.util.ByteArray;
import ca.syberia.util.seismic.FloatingSampleRate;
import ca.syberia.util.seismic.FractionalSampleRate;
import ca.syberia.util.seismic.SampleRate;
import ca.syberia.util.seismic.UnsupportedSampleRateException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractSteimTimeSeriesPayloadTwo
        extends AbstractSteimTimeSeriesPayload {
    
    /**
     * This is the size of the Number of Samples field.
     */
    private static final int SIZE_NUMBER_OF_SAMPLES = 2;

    private volatile SampleRate m_sampleRate;

    private volatile int m_numSamples;
    /**
     * Absolute offset of the Steim data in the byte array, cached by loadSteimData;
     * Integer.MIN_VALUE means recompute.
     */
    private volatile int m_offsetToData = Integer.MIN_VALUE;

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header, byte[] buffer)
            throws UnknownPayloadTypeException, IOException {
        super(header, buffer);
    }

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header,
                                                   ByteArray buffer,
                                                   int offsetToPayload)
            throws UnsupportedSampleRateException {
        super(header, buffer, offsetToPayload);
    }

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header,
                                                   DataInput stream)
            throws UnknownPayloadTypeException, IOException  {
        super(header, stream);
    }

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header,
                                                   ByteArray steimDataBuffer,
                                                   short sampleRate,
                                                   int numberSamples) {
        super(header, steimDataBuffer);

        // The short goes through setSampleRate(int), which leaves the rate unchanged when
        // FractionalSampleRate.get returns null.
        setSampleRate(sampleRate);
        setNumSamples(numberSamples);
    }

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header,
                                                   ByteArray steimDataBuffer,
                                                   SampleRate sampleRate,
                                                   int numberSamples) {
        super(header, steimDataBuffer);

        setSampleRate(sampleRate);
        setNumSamples(numberSamples);
    }

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header,
                                                   NmxField name) {
        super(header, name);
    }

    AbstractSteimTimeSeriesPayloadTwo(NpHeader header, Payload payload)
            throws IOException {
        super(header, payload);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(
                                                        AbstractPayload payload,
                                                        DataInput stream)
            throws IOException {
        // Each of the three header-creation paths yields a PayloadTwoHeader.
        return new PayloadTwoHeader(payload, stream);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
        return new PayloadTwoHeader(payload);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
                                                        ByteArray buffer,
                                                        int offsetToPayload) {
        return new PayloadTwoHeader(payload, buffer, offsetToPayload);
    }
    
    /**
     * update the payload for the given offsets and reload the sample decoding
     */
    @Override
    public void reset(NmxHeader header, ByteArray buffer, int offsetToPayload) {
        super.reset(header, buffer, offsetToPayload);
        // After super repoints the payload at the new bytes, the section is reread so the held
        // rate and count match the new buffer.
        loadSampleDecoding();
    }

    @Override
    public void payloadChanged() {
        super.payloadChanged();
        // A changed payload may move the body, so the cached data offset and any subclass offsets
        // are cleared.
        resetOffsets();
    }

    protected void resetOffsets() {
        m_offsetToData = Integer.MIN_VALUE;
    }

    /**
     * Writes the sample decoding section followed by the body of the
     * superclass, and returns the number of bytes written.
     * 
     * @param stream Stream to write data to
     * @throws IOException 
     */
    @Override
    public int writeBody(DataOutput stream)
            throws IOException {
        // The section is written before the Steim body, which matches the order that loadBody and
        // loadSteimData expect.
        int written = writeSampleDecoding(stream);
        written += super.writeBody(stream);
        return written;
    }

    protected abstract int writeSampleDecoding(DataOutput stream)
            throws IOException;

    /*
     * helper method for extensions of this class
     */
    protected int writeSampleRate(DataOutput stream) throws IOException {
        // Delegates to the rate's own write and returns the byte count it reports.
        return m_sampleRate.write(stream);
    }

    protected int writeNumberOfSamples(DataOutput stream) throws IOException {
        // Only the low 16 bits are written, so a count round-trips only within 0..65535.
        stream.writeShort(getNumSamples());
        return SIZE_NUMBER_OF_SAMPLES;
    }

    @Override
    public void loadBody(DataInputStream stream, int bodySize)
            throws IOException, UnsupportedSampleRateException {
        loadSampleDecoding(stream);
        // The rest of the body is Steim data. For example, a bodySize of 100 with a 5-byte section
        // leaves 95 bytes.
        super.loadSteimData(stream,
                                 bodySize - getSampleDecodingSize());
    }

    /**
     * body of packet is parsed here from the stream
     */
    protected abstract void loadSampleDecoding(DataInputStream stream)
            throws IOException;

    protected int loadNumberOfSamples(DataInputStream stream) throws IOException {
        return stream.readUnsignedShort();
    }

    protected int getNumberOfSamplesSize() {
        return SIZE_NUMBER_OF_SAMPLES;
    }

    @Override
    public int sizeBody() {
        // Mirrors loadBody: the decoding section plus the Steim data.
        return getSteimDataSize() + getSampleDecodingSize();
    }

    protected abstract int getSampleDecodingSize();

    /*
     * body of packet is lazy parsed and the data referenced in the provided
     * array via these offsets
     */
    protected abstract void loadSampleDecoding()
            throws UnsupportedSampleRateException;

    /**
     * Static so that the nested static NpTwoSteimStructure can call it without a payload instance.
     */
    protected static SampleRate loadFractionalSampleRate(ByteArray byteArray,
                                                         int offsetToSampleRate) {
        return FractionalSampleRate.load(byteArray, offsetToSampleRate);
    }

    protected static SampleRate loadFloatingSampleRate(ByteArray byteArray,
                                                       int offsetToSampleRate) {
        return FloatingSampleRate.load(byteArray, offsetToSampleRate);
    }

    @Override
    public SampleRate getSampleRate() {
        return m_sampleRate;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        // An int that FractionalSampleRate.get does not map to a rate, so it returns null, is
        // ignored and the previous rate is kept.
        SampleRate rate = FractionalSampleRate.get(sampleRate);
        if (rate != null)
            m_sampleRate = rate;
    }

    protected void setSampleRate(SampleRate sampleRate)
            throws UnsupportedSampleRateException {
        m_sampleRate = sampleRate;
    }

    @Override
    public void setNumSamples(int numSamples) {
        m_numSamples = numSamples;
    }

    @Override
    public int getNumSamples() {
        return m_numSamples;
    }

    @Override
    protected ByteArray loadSteimData() {
        if (m_offsetToData == Integer.MIN_VALUE) {
            // For example, a body at 20 with a 5-byte section puts the data at 25, and the view
            // spans from there to size().
            m_offsetToData = getOffsetToBody() + getSampleDecodingSize();
        }
        return new ByteArray(getByteArray(),
                             m_offsetToData, size() - m_offsetToData);
    }

    @Override
    public Structure getStructure() {
        // Captures absolute offsets of the count and rate, plus the fractional flag, so the
        // structure can read them from a buffer with the same layout at any base offset.
        return new NpTwoSteimStructure(getOffsetToBody() +
                                       getOffsetToNumberOfSamples(),
                                       getOffsetToBody() +
                                       getOffsetToSampleRate(),
                                       isFractional());
    }

    protected abstract boolean isFractional();
    
    protected abstract int getOffsetToSampleRate();

    protected abstract int getOffsetToNumberOfSamples();
    
    /**
     * Reads the sample rate and count straight from raw packet bytes, without building a payload,
     * to compute a time span.
     */
    public static class NpTwoSteimStructure extends Structure {

        private final int m_offsetNumSamples;
        private final int m_offsetSampleRate;
        private final boolean m_fractional;

        NpTwoSteimStructure(int offsetNumSamples, int offsetSampleRate, boolean fractional) {
            m_offsetNumSamples = offsetNumSamples;
            m_offsetSampleRate = offsetSampleRate;
            m_fractional = fractional;
        }

        private SampleRate loadSampleRate(boolean isFractional, ByteArray byteArray, int offset) {
            if (isFractional) {
                return loadFractionalSampleRate(byteArray, offset);
            }
            return loadFloatingSampleRate(byteArray, offset);
        }

        /*
         * time span of the samples in nanoseconds, rounded to the nearest value
         */
        @Override
        public long getTimeSpan(ByteArray guts, int offset) throws UnsupportedSampleRateException {
            
            // The fractional flag taken from the payload chooses which rate format is read at the
            // given offset.
            SampleRate sampleRate = loadSampleRate(m_fractional, guts, offset + m_offsetSampleRate);
            
            if (sampleRate.isFloatingPoint()) {
                int numSamples = guts.readUShort(offset + m_offsetNumSamples);
                // Doubling the value and then adding 1 before halving rounds to the nearest
                // nanosecond. For example, 3 samples at 7.0 Hz gives (857142857.14 + 1) / 2, which
                // is 428571429 after truncation.
                return (long) ((2000000000L * numSamples / sampleRate.getSampleRateAsDouble() + 1.0) / 2.0);
            } else {
                int numSamples = guts.readUShort(offset + m_offsetNumSamples);
                // This path uses integer arithmetic. For example, 100 samples at 40 gives
                // (5000000000 + 1) / 2, which is 2500000000 ns; a zero rate throws
                // ArithmeticException.
                return (2000000000L * numSamples / sampleRate.getSampleRate() + 1L) / 2L;
            }
        }
    }
}
