/*
 * Lays out the sample decoding section of a Steim time-series payload as a fractional sample rate
 * at the start of the body, followed by a two-byte unsigned sample count, with no marker byte.
 * When reading from a stream, the rate is read first and then the count. The lazy byte-array path
 * works out the absolute offsets of both fields once from the body offset and caches them in two
 * volatile fields. It then rereads both values from the shared byte array on every call.
 * resetOffsets clears that cache so the next lazy load recomputes against a moved body, and the
 * write and size methods follow the same field order.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.util.ByteArray;
import ca.syberia.util.seismic.FractionalSampleRate;
import ca.syberia.util.seismic.SampleRate;
import ca.syberia.util.seismic.UnsupportedSampleRateException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This is the default Sample Decoding for Steim payloads
 * 
 * The Sample Decoding section contains the fractional Sample Rate, and
 * sample count (2 bytes).
 *
 */
public abstract class AbstractSteimTimeSeriesDefaultPayloadTwo
        extends AbstractSteimTimeSeriesPayloadTwo {
    
    /**
     * The rate sits at the very start of the body, so its offset relative to the body is zero.
     */
    private static final int OFFSET_TO_SAMPLE_RATE = 0;
    
    /**
     * Absolute offsets into the byte array, cached across lazy loads; Integer.MIN_VALUE means not
     * yet computed or cleared by resetOffsets.
     */
    private volatile int m_offsetToSampleRate = Integer.MIN_VALUE;
    private volatile int m_offsetToNumSamples = Integer.MIN_VALUE;
    
    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header, byte[] buffer)
            throws UnknownPayloadTypeException, IOException {
        super(header, buffer);
    }

    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header,
                                                   ByteArray buffer,
                                                   int offsetToPayload)
            throws UnsupportedSampleRateException {
        super(header, buffer, offsetToPayload);
    }

    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header,
                                                   DataInput stream)
            throws UnknownPayloadTypeException, IOException  {
        super(header, stream);
    }

    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header,
                                                   ByteArray steimDataBuffer,
                                                   short sampleRate,
                                                   int numberSamples) {
        super(header, steimDataBuffer, sampleRate, numberSamples);
    }

    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header,
                                                   ByteArray steimDataBuffer,
                                                   SampleRate sampleRate,
                                                   int numberSamples) {
        super(header, steimDataBuffer, sampleRate, numberSamples);
    }

    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header,
                                                       NmxField name) {
        super(header, name);
    }

    public AbstractSteimTimeSeriesDefaultPayloadTwo(NpHeader header, Payload payload)
            throws IOException {
        super(header, payload);
    }

    protected SampleRate loadSampleRate(ByteArray byteArray, int offsetToSampleRate) {
        // Passes the currently held sample rate to FractionalSampleRate.load along with the buffer
        // and position.
        return FractionalSampleRate.load(byteArray, offsetToSampleRate, getSampleRate());
    }

    protected SampleRate loadSampleRate(DataInputStream stream)
            throws UnsupportedSampleRateException, IOException {
        return FractionalSampleRate.load(stream);
    }

    @Override
    protected void loadSampleDecoding(DataInputStream stream) throws IOException {
        // The rate precedes the count in the stream, so these two reads must stay in this order or
        // both values are misread.
        setSampleRate(loadSampleRate(stream));
        setNumSamples(loadNumberOfSamples(stream));
    }

    /**
     * lazy load the meta data
     * 
     * @throws UnsupportedSampleRateException 
     */
    @Override
    protected void loadSampleDecoding() throws UnsupportedSampleRateException {
        // Recompute when either offset is unset. For a body at offset 20, the rate is read at 20
        // and the count at 20 plus the fractional rate's write size.
        if ((m_offsetToSampleRate == Integer.MIN_VALUE) ||
            (m_offsetToNumSamples == Integer.MIN_VALUE)) {
            int offsetToBody = getOffsetToBody();
            m_offsetToSampleRate = offsetToBody + OFFSET_TO_SAMPLE_RATE;
            m_offsetToNumSamples = offsetToBody + getOffsetToNumberOfSamples();
        }
        ByteArray byteArray = getByteArray();
        setSampleRate(loadSampleRate(byteArray, m_offsetToSampleRate));
        // The count is read unsigned, so it lies in 0..65535.
        setNumSamples(byteArray.readUShort(m_offsetToNumSamples));
    }
    
    @Override
    protected void resetOffsets() {
        // The superclass also clears its cached Steim data offset, so both caches are rebuilt
        // together on the next load.
        super.resetOffsets();
        m_offsetToNumSamples = Integer.MIN_VALUE;
        m_offsetToSampleRate = Integer.MIN_VALUE;
    }

    @Override
    protected int getOffsetToSampleRate() {
        return OFFSET_TO_SAMPLE_RATE;
    }
    
    @Override
    protected boolean isFractional() {
        // With no marker byte in this layout, the rate is always treated as fractional.
        return true;
    }

    @Override
    protected int writeSampleDecoding(DataOutput stream) throws IOException {
        int written = writeSampleRate(stream);
        // Written in the same order that loadSampleDecoding reads: rate, then count.
        written += writeNumberOfSamples(stream);
        
        return written;
    }

    @Override
    protected int getSampleDecodingSize() {
        // The base class uses this size to find where Steim data starts and how many body bytes
        // belong to it.
        return getSampleRateSize() + getNumberOfSamplesSize();
    }

    protected int getSampleRateSize() {
        return FractionalSampleRate.getWriteSizeInBytes();
    }

    @Override
    protected int getOffsetToNumberOfSamples() {
        // The count directly follows the rate, so its relative offset is the rate's size.
        return OFFSET_TO_SAMPLE_RATE + getSampleRateSize(); 
    }
}
