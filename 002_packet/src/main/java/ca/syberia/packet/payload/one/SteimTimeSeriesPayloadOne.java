/*
 * Holds a Steim1-compressed time series whose sample rate and sample count are carried as
 * extension header triples rather than in the body, and recovers both lazily. Constructors that
 * build from data set both values and then append the two triples. Payloads backed by bytes find
 * the values when the body loads or on the first getter call, through loadNumAndSampleRate. That
 * method first tries byte offsets and object types cached by an earlier parse, reading the raw
 * value directly, and falls back to walking the extension headers. The cached layout survives
 * reset, and NpOneSteimStructure carries it so a time span can be read from other buffers without
 * building a payload.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.miniSeed.compression.DecodeSteim;
import ca.syberia.miniSeed.compression.DecodeSteim1;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.brdf.TripleReader;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EndianReader;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.FloatingSampleRate;
import ca.syberia.util.seismic.FractionalSampleRate;
import ca.syberia.util.seismic.SampleRate;
import ca.syberia.util.seismic.UnsupportedSampleRateException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Version one SteimTimeSeriesPayload implementation that uses the
 * base version one PayloadHeader.
 *
 * Sample Rate and Number of Samples are stored as extension headers.
 */

public class SteimTimeSeriesPayloadOne extends AbstractSteimTimeSeriesPayload {
    /**
     * Byte position, in the backing array, of the sample rate triple's object, or -1 until found;
     * with m_sampleRateObjType it lets the value be reread without walking the headers.
     */
    private int m_offsetToSampleRate = -1;
    private Triple.ObjectType m_sampleRateObjType = null;
    /**
     * Same for the sample count; -1 means not yet located.
     */
    private int m_offsetToNumSamples = -1;
    private Triple.ObjectType m_numSamplesObjType = null;
    /**
     * -1 marks the count as not loaded; reset restores it so the next getter rereads from the new
     * buffer.
     */
    private int m_numSamples = -1;
    /**
     * null means not loaded, in the same way as m_numSamples.
     */
    private SampleRate m_sampleRate;

    /**
     * Snapshot of where the count and rate sit inside a payload and how each is encoded, so a time
     * span can be computed straight from raw bytes at any payload offset that has the same layout.
     */
    public static class NpOneSteimStructure extends AbstractPayload.Structure {
        final private int m_offsetNumSamples;
        final private Triple.ObjectType m_typeNumSamples;
        final private int m_offsetSampleRate;
        final private Triple.ObjectType m_typeSampleRate;

        NpOneSteimStructure(int offsetNumSamples, Triple.ObjectType typeNumSamples, int offsetSampleRate, Triple.ObjectType typeSampleRate) {
            m_offsetNumSamples = offsetNumSamples;
            m_typeNumSamples = typeNumSamples;
            m_offsetSampleRate = offsetSampleRate;
            m_typeSampleRate = typeSampleRate;
        }

        /**
         * Long arithmetic keeps the product from overflowing int. For example, 250 samples at 100
         * samples per second gives 250 * 1000000000 / 100 = 2500000000 ns. A rate written as a
         * double is rounded to the nearest nanosecond, as the payload itself does.
         */
        @Override
        public long getTimeSpan(ByteArray guts, int offset) {
            // time span in nanoseconds
            if (m_typeSampleRate == Triple.ObjectType.DOUBLE)
                return (long) ((2000000000L * SteimTimeSeriesPayloadOne.readNumSamples(guts, offset + m_offsetNumSamples, m_typeNumSamples)
                        / Double.longBitsToDouble(guts.readLong(offset + m_offsetSampleRate)) + 1.0) / 2.0);
            // Whole rates use integer division, which truncates: 250 samples at 3 samples per
            // second gives 83333333333 ns.
            return SteimTimeSeriesPayloadOne.readNumSamples(guts,offset + m_offsetNumSamples, m_typeNumSamples) * 1000000000L
                    / SteimTimeSeriesPayloadOne.readSampleRate(guts, offset + m_offsetSampleRate, m_typeSampleRate);
        }
    }

    SteimTimeSeriesPayloadOne(NpHeader header, byte[] array) throws UnknownPayloadTypeException, IOException {
        super(header, array);
    }

    SteimTimeSeriesPayloadOne(NpHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
        super(header, stream);
    }

    /**
     * The values must be set before the extension headers are added, because
     * addNumAndSampleRateExtHeaders reads them back through the getters; a short rate goes through
     * setSampleRate(int), so it must be above 0.
     */
    SteimTimeSeriesPayloadOne(NpHeader header, ByteArray steimDataBuffer, short sampleRate, int numberSamples) {
        super(header, steimDataBuffer);
        setSampleRate(sampleRate);
        setNumSamples(numberSamples);
        this.addNumAndSampleRateExtHeaders();
    }

    /**
     * Same order as the short-rate constructor; the rate object decides whether it is written as a
     * Short or a Double triple.
     */
    SteimTimeSeriesPayloadOne(NpHeader header, ByteArray steimDataBuffer, SampleRate sampleRate, int numberSamples) {
        super(header, steimDataBuffer);
        setSampleRate(sampleRate);
        setNumSamples(numberSamples);
        addNumAndSampleRateExtHeaders();
    }

    SteimTimeSeriesPayloadOne(NpHeader header, ByteArray array, int offsetToPayload) {
        super(header, array, offsetToPayload);
    }

    SteimTimeSeriesPayloadOne(NpHeader header, Payload payload) throws IOException {
        super(header, payload);
    }

    /**
     * Only the loaded values are cleared; the cached offsets and object types stay, so the next
     * load first reads the new buffer at the old positions and falls back to a full scan if that
     * throws.
     */
    @Override
    public void reset(NmxHeader header, ByteArray array, int offsetToPayload) {
        super.reset(header, array, offsetToPayload);
        m_numSamples = -1;
        m_sampleRate = null;
    }

    @Override
    public void loadBody(DataInputStream stream, int payloadSize) throws IOException {
        // load all the steim data bytes

        super.loadSteimData(stream, payloadSize);
        // Parsing the count and rate right after the Steim bytes lets missing or invalid headers
        // surface here rather than at first use.
        loadNumAndSampleRate();
    }

    @Override
    public int sizeBody() {
        // The count and rate live in extension headers, so the body size is the Steim data alone.
        return getSteimDataSize();
    }

    /**
     * Loads on the first call; without a backing byte array the load records no offsets, so this
     * can still return -1.
     */
    public synchronized int getOffsetToNumSamples() {
        if (m_offsetToNumSamples < 0) {
            loadNumAndSampleRate();
        }
        return m_offsetToNumSamples;
    }

    /**
     * A null type triggers the load; like the offset, it stays null when the values come only from
     * parsed headers.
     */
    public synchronized Triple.ObjectType getNumSamplesObjType() {
        if (m_numSamplesObjType == null) {
            loadNumAndSampleRate();
        }
        return m_numSamplesObjType;
    }

    public synchronized int getOffsetToSampleRate() {
        if (m_offsetToSampleRate < 0) {
            loadNumAndSampleRate();
        }
        return m_offsetToSampleRate;
    }

    /**
     * As with getNumSamplesObjType, a null type triggers the load.
     */
    public synchronized Triple.ObjectType getSampleRateObjType() {
        if (m_sampleRateObjType == null) {
            loadNumAndSampleRate();
        }
        return m_sampleRateObjType;
    }

    /** set number of samples in this payload
     *
     * @param samples number of samples
     */
    @Override
    public void setNumSamples(int samples) {
        // Zero is accepted; only a negative count throws, and that includes the -1 that
        // readNumSamples and getNumber return for unreadable values.
        if (samples < 0) {
            throw NpExceptionFactory.instance().create("Number of Samples must be greater than 0: " + samples);
        }
        m_numSamples = samples;
    }

    @Override
    public synchronized int getNumSamples() {
        // Only -1 means not loaded, so a stored count of 0 is returned without reloading.
        if (m_numSamples < 0) {
            loadNumAndSampleRate();
        }
        return m_numSamples;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        // Zero and negative values throw, including the -1 from a failed read.
        if (sampleRate <= 0) {
            throw NpExceptionFactory.instance().create("Sample Rate must be greater than 0: " + sampleRate);
        }
        m_sampleRate = FractionalSampleRate.get(sampleRate);
    }

    protected void setSampleRate(SampleRate sampleRate) throws UnsupportedSampleRateException {
        m_sampleRate = sampleRate;
        // A whole rate is checked and kept as its FractionalSampleRate; a fractional one as given.
        if (!sampleRate.isFloatingPoint())
            setSampleRate(sampleRate.getSampleRate());
    }

    @Override
    public synchronized SampleRate getSampleRate() {
        // null triggers the load; with no byte array and no rate header it is still null
        // afterwards.
        if (m_sampleRate == null) {
            loadNumAndSampleRate();
        }
        return m_sampleRate;
    }

    @Override
    protected synchronized long getTimeSpan() {
        // A count below 1 also forces a reload, so a payload with zero samples rereads its headers
        // on every call before the base class computes the span.
        if ((getSampleRate() == null) || (getNumSamples() < 1)) {
            loadNumAndSampleRate();
        }
        return super.getTimeSpan();
    }

    /**
     *  Load the m_numSamples and m_sampleRate variables from the underlying (or contained)
     *  payload. This will determine if it has to parse the extension headers to get the values
     *  or not.
     */
    protected void loadNumAndSampleRate() {
        if (hasByteArray()) {
            // The cached path runs only when an earlier parse left both offsets and the rate type;
            // an NPException from it, such as a rejected rate, clears that cache and the code
            // drops through to the scan.
            if ((m_offsetToNumSamples != -1) && (m_offsetToSampleRate != -1) && (m_sampleRateObjType != null)) {
                try {
                    // try old way
                    loadSampleRate();
                    loadNumSamples();
                    return;
                } catch (NPException e) {
                    // okay, try new way
                    Log.warning(this, 52, "Previous Payload structure was invalid", e);
                    m_offsetToSampleRate = -1;
                    m_offsetToNumSamples = -1;
                    m_sampleRateObjType = null;
                }
            }
            int numExpectedHeaders = 2;
            // The first two bytes of the extension header block are skipped to reach the first
            // triple.
            int offsetToExtHdrs = getPayloadHeader().getOffsetToExtensionHeaderBlock() + 2;
            int offsetToTriple = offsetToExtHdrs;
            List<ExtensionHeader> extHeaders = getExtHeaders();
            if (extHeaders.size() < numExpectedHeaders) {
                throw NpExceptionFactory.instance().create("Expected at least two extension headers");
            }
            int sampleRate = -1;
            int numSamples = -1;
            // The byte offset advances by each triple's encoded size, so it stays in step with the
            // parsed list only if that list is in byte order; each loader records its object's
            // position for the cached path.
            for (ExtensionHeader triple : extHeaders) {
                NmxField npPredicate = triple.getPredicate();
                NmxField object = triple.getObject();
                if (isSampleRatePredicate(npPredicate)) {
                    sampleRate = loadSampleRate(offsetToTriple, triple, object);
                } else if (isNumSamplesPredicate(npPredicate)) {
                    numSamples = loadNumSamples(offsetToTriple, triple, object);
                }
                offsetToTriple += TripleReader.getSize(getByteArray(), offsetToTriple);
            }
            if (sampleRate < 0) {
                throw NpExceptionFactory.instance().create("Expected extension header for Sample Rate");
            }
            if (numSamples < 0) {
                throw NpExceptionFactory.instance().create("Expected extension header for Number of Samples");
            }
        } else {
            // Without a byte array the values come from the parsed headers; unlike the branch
            // above, a missing header throws nothing and leaves its field unset, and the rate is
            // narrowed to short.
            List<ExtensionHeader> extHdrs = getExtHeaders();
            if ((extHdrs != null) && (extHdrs.size() > 0)) {
                for(ExtensionHeader extHdr: extHdrs) {
                    NmxField predicate = extHdr.getPredicate();
                    if (isSampleRatePredicate(predicate)) {
                        setSampleRate((short) getNumber(extHdr.getObject()));
                    } else if (isNumSamplesPredicate(predicate)) {
                        setNumSamples(getNumber(extHdr.getObject()));
                    }
                    //otherwise just ignore them at the payload level
                }
            }
        }
    }

    /**
     * Records the object's type and byte offset for later cached reads before validating; a
     * non-numeric count becomes -1, which setNumSamples rejects.
     */
    private int loadNumSamples(int offsetToTriple, ExtensionHeader triple, NmxField object) {
        int numSamples = -1;
        try {
            numSamples = getNumber(object);
        } catch (NumberFormatException e) {
            Log.warning(this, 62, "Num Samples: " + object.toString() + " is not a valid number.");
        }
        m_numSamplesObjType = triple.getObjectType();
        m_offsetToNumSamples = TripleReader.getOffsetToObject(getByteArray(), offsetToTriple);
        setNumSamples(numSamples);
        return numSamples;
    }

    /**
     * As in loadNumSamples, the layout is recorded before the value is checked.
     */
    private int loadSampleRate(int offsetToTriple, ExtensionHeader triple, NmxField object) {
        short sampleRate = -1;
        try {
            sampleRate = (short) getNumber(object);
        } catch (NumberFormatException e) {
            Log.warning(this, 61, "Sample Rate: " + object.toString() + " is not a valid number.");
        }
        m_sampleRateObjType = triple.getObjectType();
        m_offsetToSampleRate = TripleReader.getOffsetToObject(getByteArray(), offsetToTriple);
        // A -1 from a failed parse is rejected by setSampleRate, since rates must be above 0. A
        // rate written as a double is kept whole, not narrowed.
        if (m_sampleRateObjType == Triple.ObjectType.DOUBLE)
            setSampleRate(new FloatingSampleRate(((NmxNumber) object).getValue().doubleValue()));
        else
            setSampleRate(sampleRate);
        return sampleRate;
    }

    private boolean isNumSamplesPredicate(NmxField npPredicate) {
        return npPredicate.equals(PredefinedTokens.NP_NUM_SAMPLES);
    }

    private boolean isSampleRatePredicate(NmxField npPredicate) {
        return npPredicate.equals(PredefinedTokens.NP_SAMPLE_RATE);
    }

    private int loadNumSamples() {
        // use this when the old version of the payload type is being parsed
        int numSamples = readNumSamples(getByteArray(), m_offsetToNumSamples, m_numSamplesObjType);
        setNumSamples(numSamples);
        return numSamples;
    }

    /**
     * Any type other than BYTE, SHORT or INTEGER gives -1, which the payload's loaders reject
     * through setNumSamples.
     */
    protected static int readNumSamples(ByteArray guts, int offsetToNumSamples, Triple.ObjectType numSamplesObjType) {
        int numSamples;
        switch(numSamplesObjType) {
            case BYTE:
                numSamples = guts.get(offsetToNumSamples);
                break;

            case SHORT:
                numSamples = guts.readShort(offsetToNumSamples);
                break;

            case INTEGER:
                numSamples = guts.readInt(offsetToNumSamples);
                break;

            default:
                numSamples = -1;
        }
        return numSamples;
    }

    private short loadSampleRate() {
        // use this when the old version of the payload type is being parsed
        short sampleRate = readSampleRate(getByteArray(), m_offsetToSampleRate, m_sampleRateObjType);
        // A rate below 1 forgets the cached rate layout before setSampleRate throws, so the next
        // load scans the headers.
        if (sampleRate < 1) {
            m_sampleRateObjType = null;
            m_offsetToSampleRate = -1;
        }
        setSampleRate(sampleRate);
        return sampleRate;
    }

    protected static short readSampleRate(ByteArray guts, int offsetToSampleRate, Triple.ObjectType sampleRateObjType) {
        short sampleRate;
        // BYTE, SHORT and INTEGER rates are read, narrowed to short; every other type gives -1.
        switch (sampleRateObjType) {
            case BYTE:
                sampleRate = guts.get(offsetToSampleRate);
                break;

            case SHORT:
                sampleRate = guts.readShort(offsetToSampleRate);
                break;

            case INTEGER:
                // Narrowing keeps the low 16 bits: 40000 becomes -25536, which loadSampleRate then
                // rejects as below 1.
                sampleRate = (short) guts.readInt(offsetToSampleRate);
                break;

            default:
                sampleRate = -1;
        }
        return sampleRate;
    }

    /**
     * A numeric field gives its int value; otherwise its text is parsed, so "100" gives 100 and
     * "abc" gives -1 instead of throwing.
     */
    private int getNumber(NmxField object) {
        if (object.isNumber()) {
            return ((NmxNumber) object).intValue();
        }
        try {
            return (Integer.parseInt(object.toString()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public AbstractPayload.Structure getStructure() {
        // Loads on every call rather than lazily, so the snapshot matches the current buffer;
        // without a byte array the load sets no offsets.
        loadNumAndSampleRate();
        return new NpOneSteimStructure(m_offsetToNumSamples, m_numSamplesObjType, m_offsetToSampleRate, m_sampleRateObjType);
    }

    /**
     * Each header factory pairs the payload with a PayloadOneHeader built from the same source as
     * the payload: a stream, nothing, or a buffer and offset.
     */
    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
        return new PayloadOneHeader(payload, stream);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
        return new PayloadOneHeader(payload);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray array, int offsetToPayload) {
        return new PayloadOneHeader(payload, array, offsetToPayload);
    }

    private void addNumAndSampleRateExtHeaders() {
        // add sample rate
        SampleRate sampleRate = getSampleRate();
        // A fractional rate is written as a Double triple and a whole one as a Short; the count is
        // always written as a Short.
        if (sampleRate.isFloatingPoint()) {
            this.addExtensionHeader(new ExtensionHeader(getDataSource(), TripleFactory.triple(PredefinedTokens.NP_SAMPLE_RATE,
                    NmxNumber.get(new Double(sampleRate.getSampleRateAsDouble())), true)));
        } else {
            this.addExtensionHeader(new ExtensionHeader(getDataSource(), TripleFactory.triple(PredefinedTokens.NP_SAMPLE_RATE,
                    NmxNumber.get(new Short((short) sampleRate.getSampleRate())), true)));
        }
        // add number of samples
        this.addExtensionHeader(new ExtensionHeader(getDataSource(), TripleFactory.triple(PredefinedTokens.NP_NUM_SAMPLES,
                NmxNumber.get(new Short((short) getNumSamples())), true)));
    }

    @Override
    protected ByteArray loadSteimData() {
        int offsetToBody = getOffsetToBody();
        // The Steim data runs from the body offset to the end of the payload, size() minus that
        // offset bytes.
        return new ByteArray(getByteArray(), offsetToBody, size() - offsetToBody);
    }

    @Override
    public DecodeSteim getDecoder(EndianReader reader, int numSamples, int length) {
        // Always a Steim1 decoder; the reader, count and length are passed straight to it.
        return new DecodeSteim1(reader, numSamples, length);
    }

    @Override
    public NmxField getType() {
        // Matches getDecoder: the type token reported is the Steim1 one.
        return AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1;
    }
}
