/*
 * Lays out the sample decoding section as a one-byte marker, then a sample rate, then a two-byte
 * sample count. The marker chooses between a floating point rate and a fractional rate, and the
 * two kinds can differ in size. The marker is held in m_sampleDecodeByte, and it drives the
 * section size, the count offset, isFractional and rate loading, so it must be set before any of
 * these run. Stream and lazy loads read the marker first, and the SampleRate constructor derives
 * it from the rate it is given. Unlike the default layout, offsets are recomputed on every call
 * instead of being cached. A marker other than 1 or 2 makes the marker-dependent methods throw
 * UnsupportedSampleDecoding.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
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

/**
 * The Sample Decoding section for Floating Point sample numbers contains the Sample
 * Encoding marker (1 byte), Sample Rate, and sample count (2 bytes).
 * 
 * For Fractional values the section contains the Sample Encoding marker (1 byte),
 * Sample Rate as a fraction, and sample count (2 bytes).
 *
 */
public abstract class AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo
        extends AbstractSteimTimeSeriesPayloadTwo {
    
    /**
     * This marker indicates that a Floating Point sample rate is
     * being used.
     */
    private static final byte FLOATING_SAMPLE_RATE = 1;
    
    /**
     * This marker indicates that a Fractional sample rate is
     * being used.
     */
    private static final byte FRACTIONAL_SAMPLE_RATE = 2;

    /**
     * The marker takes one byte at relative offset zero of the body, which is why the rate starts
     * at offset 1.
     */
    private static final int SIZE_OF_DECODE_BYTE = 1;
    
    /**
     * Holds 0 until a load or the SampleRate constructor sets it; while it is 0, every
     * marker-dependent method throws.
     */
    private byte m_sampleDecodeByte;


    protected byte getSampleDecodeByte() {
        return m_sampleDecodeByte;
    }

    protected void setSampleDecodeByte(byte sampleDecodeByte) {
        m_sampleDecodeByte = sampleDecodeByte;
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(NpHeader header,
                                                            byte[] buffer)
            throws UnknownPayloadTypeException, IOException {
        super(header, buffer);
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(NpHeader header,
                                                           ByteArray buffer,
                                                           int offsetToPayload)
            throws UnsupportedSampleRateException {
        super(header, buffer, offsetToPayload);
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(NpHeader header,
                                                           DataInput stream)
            throws UnknownPayloadTypeException, IOException  {
        super(header, stream);
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(NpHeader header,
            ByteArray steimDataBuffer,
            short sampleRate,
            int numberSamples) {
        super(header, steimDataBuffer, sampleRate, numberSamples);
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(
                                                       NpHeader header,
                                                       ByteArray steimDataBuffer,
                                                       SampleRate sampleRate,
                                                       int numberSamples) {
        super(header, steimDataBuffer, sampleRate, numberSamples);
        // The marker is set after super has stored the rate, because getSampleRate reads that
        // stored rate.
        if (getSampleRate().isFractional()) {
            setSampleDecodeByte(FRACTIONAL_SAMPLE_RATE);
        }
        else {
            setSampleDecodeByte(FLOATING_SAMPLE_RATE);
        }
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(NpHeader header,
                                                       NmxField name) {
        super(header, name);
    }

    public AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo(NpHeader header,
                                                           Payload payload)
            throws IOException {
        super(header, payload);
    }

    /**
     * return the encoded time tolerance
     */
    @Override
    public int getTimeTolerance() {
        // A fixed value that does not depend on the packet's contents.
        return 999999;
    }
    
    @Override
    protected int getSampleDecodingSize() {
        // For example, a floating marker gives 1 + 2 + the floating rate's write size.
        return getSizeOfDecodeByte() + getNumberOfSamplesSize() + getSampleRateSize();
    }

    private int getSizeOfDecodeByte() {
        return SIZE_OF_DECODE_BYTE;
    }

    private int getSampleRateSize() {
        if (getSampleDecodeByte() == FRACTIONAL_SAMPLE_RATE) {
            return FractionalSampleRate.getWriteSizeInBytes();
        }
        else if (getSampleDecodeByte() == FLOATING_SAMPLE_RATE) {
            return FloatingSampleRate.getWriteSizeInBytes();
        }
        // Reached for any marker other than 1 or 2; the same check repeats in isFractional and in
        // both loadSampleRate methods.
        throw new UnsupportedSampleDecoding("Encoding of Sample information: " +
                                            getSampleDecodeByte() +
                                            " is not supported");
    }

    @Override
    protected void loadSampleDecoding(DataInputStream stream) throws IOException {
        // The marker must be read first, because loadSampleRate(stream) chooses its format from
        // it.
        setSampleDecodeByte(stream.readByte());
        setSampleRate(loadSampleRate(stream));
        setNumSamples(loadNumberOfSamples(stream));
    }

    /**
     * lazy load the meta data (Decode byte, Sample Rate and Num Samples)
     * 
     * @throws UnsupportedSampleRateException 
     */
    @Override
    protected void loadSampleDecoding() throws UnsupportedSampleRateException {
        ByteArray byteArray = getByteArray();
        // The marker is taken from the first body byte before the rate is read, because
        // loadSampleRate and getOffsetToNumberOfSamples both depend on it.
        setSampleDecodeByte(byteArray.get(getOffsetToBody()));
        setSampleRate(loadSampleRate(byteArray,
                                     getOffsetToBody() + getOffsetToSampleRate()));
        // The count's position depends on the marker: with a fractional marker it sits at body + 1
        // + the fractional rate size.
        setNumSamples(byteArray.readUShort(getOffsetToBody() +
                                           getOffsetToNumberOfSamples()));
    }
    
    @Override
    protected int getOffsetToNumberOfSamples() {
        // The count follows the marker byte and the variable-size rate.
        return getOffsetToSampleRate() + getSampleRateSize(); 
    }

    @Override
    protected int getOffsetToSampleRate() {
        return getSizeOfDecodeByte(); 
    }

    @Override
    protected boolean isFractional() {
        if (getSampleDecodeByte() == FRACTIONAL_SAMPLE_RATE) {
            return true;
        }
        else if (getSampleDecodeByte() == FLOATING_SAMPLE_RATE) {
            return false;
        }
        throw new UnsupportedSampleDecoding("Encoding of Sample information: " +
                                            getSampleDecodeByte() +
                                            " is not supported");
    }

    protected SampleRate loadSampleRate(ByteArray byteArray, int offsetToSampleRate) {
        if (getSampleDecodeByte() == FRACTIONAL_SAMPLE_RATE) {
            // Passes the currently held sample rate to FractionalSampleRate.load along with the
            // buffer and position.
            return FractionalSampleRate.load(byteArray, offsetToSampleRate, getSampleRate());
        }
        else if (getSampleDecodeByte() == FLOATING_SAMPLE_RATE) {
            return loadFloatingSampleRate(byteArray, offsetToSampleRate);
        }
        throw new UnsupportedSampleDecoding("Encoding of Sample information: " +
                                            getSampleDecodeByte() +
                                            " is not supported");
    }

    /**
     * Note that the Sample Rate is different (size) depending on whether it is
     * fractional or not.
     */
    protected SampleRate loadSampleRate(DataInputStream stream) throws IOException {
        if (getSampleDecodeByte() == FRACTIONAL_SAMPLE_RATE) {
            return FractionalSampleRate.load(stream);
        }
        else if (getSampleDecodeByte() == FLOATING_SAMPLE_RATE) {
            return FloatingSampleRate.load(stream);
        }
        throw new UnsupportedSampleDecoding("Encoding of Sample information: " +
                                            getSampleDecodeByte() +
                                            " is not supported");
    }

    @Override
    protected int writeSampleDecoding(DataOutput stream) throws IOException {
        // The marker written here comes from the rate object's own isFractional, not from the
        // stored marker byte.
        if (getSampleRate().isFractional()) {
            stream.write(FRACTIONAL_SAMPLE_RATE);
        }
        else {
            stream.write(FLOATING_SAMPLE_RATE);
        }
        
        // DataOutput.write(int) emits one byte, so the marker counts as a single byte in the
        // total.
        int written = getSizeOfDecodeByte();
        written += writeSampleRate(stream);
        written += writeNumberOfSamples(stream);
        
        return written;
    }
}
