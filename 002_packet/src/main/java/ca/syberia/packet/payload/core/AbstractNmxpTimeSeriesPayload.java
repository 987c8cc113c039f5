/*
 * Time-series payload in the NMXP compressed format. The body is an 8-byte header (format and
 * version byte, bundle count, 16-bit little-endian sample rate, 32-bit little-endian initial
 * value) followed by 17-byte bundles. Samples, the initial value and the counts live in an
 * NMXPDataBundles object. Every accessor goes through getBundles, which runs load() on first use,
 * and that load ends in loadBody reading the backing bytes. setData instead takes bundles from the
 * caller, stamps the NMXP format with version 1 and moves the header time forward by one sample
 * length. equals compares format, version, sample rate, bundle and sample counts, and every
 * sample.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayInputStream;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.NMXPDataBundles;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.FractionalSampleRate;
import ca.syberia.util.seismic.SampleRate;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The format of the body of the packet is as follows:
 * 
 * <ul>
 *    <li>byte 0: format (bits 0-3) and payload version (bits 4-7)</li>
 *    <li>byte 1: number of data bundles</li>
 *    <li>bytes 2-3: sample rate (little-endian)</li>
 *    <li>bytes 4-7: initial value (little-endian)</li>
 *    <li>remaining bytes: the data bundles, 17 bytes each</li>
 * </ul>
 */

abstract public class AbstractNmxpTimeSeriesPayload extends AbstractTimeSeriesPayload {
	
	public static final byte MODEL_NUMBER = 11;
	public static final int SERIAL_NUMBER = 999;
	
	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_NMXP;
	
	/**
	 * The low nibble of the format byte holds the format and the high nibble holds the version.
	 * For example, 0x11 means format 1 (NMXP) and version 1.
	 */
	public static final byte FORMAT_MASK = (byte) 0x0F;
	public static final byte FORMAT_RAW = 0x00;
	public static final byte FORMAT_NMXP = 0x01;
	
	/**
	 * Indexed by format code: 0 maps to RAW and 1 to NMXP.
	 */
	public static final String[] FORMAT_STRINGS = { "RAW", "NMXP" };
	
	public static final byte VERSION_MASK = (byte) 0xF0;

	public static final byte VERSION_1 = 1;
	public static final byte VERSION_2 = 2;
	public static final byte VERSION_3 = 3;
	
	private static final byte CURRENT_VERSION = VERSION_1;
	
	/**
	 * 1 format byte, 1 bundle-count byte, 2 sample-rate bytes and 4 initial-value bytes make 8.
	 */
	private static final int OVERHEAD_LENGTH = 8;
	
    /**
     * The bundle area is the bundle count times 17; for example, 3 bundles take 51 bytes.
     */
    public static final short BUNDLE_SIZE = 17;
    
    private byte m_format;
    private SampleRate m_sampleRate;
    private NMXPDataBundles m_bundles;
	
	protected AbstractNmxpTimeSeriesPayload(final NpHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}
	
	protected AbstractNmxpTimeSeriesPayload(final NpHeader header, final byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new FastUnsafeByteArrayInputStream(buffer)));
	}
	
	protected AbstractNmxpTimeSeriesPayload(final NpHeader header, final NmxField name) {
		super(header, name);
	}
	
	protected AbstractNmxpTimeSeriesPayload(final NpHeader header, final Payload payload) throws IOException {
		super(header, payload);
	}
	
	protected AbstractNmxpTimeSeriesPayload(final NpHeader header, ByteArray buffer, int offsetToPayload) {
		super(header, buffer, offsetToPayload);
	}
	
	private void init(final NMXPDataBundles bundles, final short sps) {

        // FORMAT_NMXP | (1 << 4) gives 0x11.
        m_format = FORMAT_NMXP | (CURRENT_VERSION << 4);
        m_sampleRate = FractionalSampleRate.get(sps);
        m_bundles = bundles;
        
        // The header time becomes its previous value plus getSampleLength().
        final long startTime = getHeader().getTime() + getSampleLength();

        getHeader().setTime(startTime);
        
        // Notifies the base class only after format, rate and bundles are all set.
        payloadChanged();

	}
	
	public void setData(final NMXPDataBundles bundles, final short sps) {
		init(bundles, sps);
	}

	public List<Triple> getTriples() {
		return Collections.emptyList();
	}

	@Override
    public void loadBody(final DataInputStream stream, final int bodySize) throws IOException {
		
		// m_bundles is assigned before any accessor runs, so the getBundles call inside
		// getPayloadVersion finds it non-null and does not re-enter load().
		if (m_bundles == null) {
			m_bundles = new NMXPDataBundles();
		}
		
        m_format = stream.readByte();

        // Versions 0 and 1 share one layout. For any other version only the format byte is
        // consumed, and the bundles keep their previous content.
        switch (getPayloadVersion()) {

            case 0:
            case VERSION_1:

                // Read unsigned, so the count ranges from 0 to 255.
                final int numBundles = stream.readUnsignedByte();
                
                // The 6 bytes hold the 2-byte sample rate at offset 0 and the 4-byte initial value
                // at offset 2.
                byte[] buffer = new byte[6];
                stream.readFully(buffer);
                
                m_sampleRate = FractionalSampleRate.get(LittleEndian.readShort(buffer, 0));

                setInitialValue(LittleEndian.readInt(buffer, 2));
                
                buffer = new byte[numBundles * BUNDLE_SIZE];
                stream.readFully(buffer);
                
                // The bundle bytes are handed over together with the initial value they decode
                // from.
                m_bundles.setData(getInitialValue(), buffer);
                
                break;
                
        }
        
    }

	@Override
	public int writeBody(final DataOutput stream) throws IOException {
		
		stream.writeByte(m_format);
		// writeByte keeps only the low 8 bits of the count.
		stream.writeByte(getNumBundles());

		final byte[] buffer = new byte[6];
		// The sample rate is narrowed to a short to fit the 2-byte field.
		LittleEndian.writeShort(buffer, 0, (short) getSampleRate().getSampleRate());
		LittleEndian.writeInt(buffer, 2, getInitialValue());
		
		stream.write(buffer);
		
		// These 8 bytes are the fixed header counted by OVERHEAD_LENGTH.
		int written = 8;

		final byte[] data = getData();
		if (data != null && data.length != 0) {
			stream.write(data);
			written += data.length;
		}
		
		return written;
		
	}

	@Override
	public int sizeBody() {
		
		// getData never returns null, so an empty payload measures 8 bytes.
		return OVERHEAD_LENGTH + getData().length;
		
	}
	
	@Override
	public NmxField getType() {

        return TYPE;

    }
	
	@Override
    public double getStartTimeAsDouble() {

        // The start time is in nanoseconds; for example, 1,500,000,000 becomes 1.5 seconds.
        return getStartTime() / 1000000000.0;

    }
	
	@Override
	public Date getStartDate() {

        // The conversion to milliseconds drops the sub-millisecond part.
        return new Date(Time.nanosToMillis(getStartTime()));

    }
	
	public String getFormatString() {

        // The masked format is 0 to 15, so any code from 2 upward reports as unknown.
        if (getFormat() >= FORMAT_STRINGS.length) {
            return "Unknown Format";
        }

        return FORMAT_STRINGS[getFormat()];

    }
	
    public int getPayloadVersion() {

    	// getBundles forces the lazy load so m_format holds the parsed byte before it is read.
    	getBundles();
    	
        return (m_format & VERSION_MASK) >>> 4;

    }

    public byte getFormat() {

    	getBundles();
    	
        return (byte) (m_format & FORMAT_MASK);

    }

    public void setFormat(final byte f) {

        // Replaces the low nibble and keeps the current version in the high nibble. The two
        // nibbles never overlap, so the addition acts as a bitwise OR.
        m_format = (byte) ((f & FORMAT_MASK) + (getPayloadVersion() << 4));

    }

    public void setFormatByString(final String s) {

        // The match ignores case, and an unmatched string leaves the format unchanged.
        for (int i = 0; i < FORMAT_STRINGS.length; i++) {
            if (s.equalsIgnoreCase(FORMAT_STRINGS[i])) {
                setFormat((byte) i);
                break;
            }
        }

    }
    
	@Override
	public SampleRate getSampleRate() {
		
		getBundles();
		
		return m_sampleRate;
		
	}
	
	public int getInitialValue() {

        return getBundles().getInitialValue();

    }

    public void setInitialValue(final int val) {

    	getBundles().setInitialValue(val);

    }
    
    @Override
    public int[] getSamples() {

        return getBundles().getSamples();

    }
    
    @Override
    public int getPreviousSample() {

        // The sample before the first one is taken to be the initial value.
        return getBundles().getInitialValue();

    }
	
	public byte[] getData() {
		
        // Returns an empty array instead of null, so callers such as sizeBody, getDataSize and
        // hashCode need no null check.
        byte[] data = getBundles().getData();
        
        if (data == null) {
        	return new byte[0];
        } else {
        	return data;
        }

	}
	
	public byte getNumBundles() {
		
		return getBundles().getNumBundles();
		
	}
	
	@Override
	public int getNumSamples() {

        return getBundles().getNumSamples();

    }
	
	private NMXPDataBundles getBundles() {
		
		if (m_bundles == null) {
			loadNMXP();
		}
		
		return m_bundles;
		
	}
	
	private void loadNMXP() {
		
		try {
			load();
		} catch (final Exception e) {
			throw NpExceptionFactory.instance().create("Could not load NMXP bundles!", e);
		}
		
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (!(obj instanceof AbstractNmxpTimeSeriesPayload)) {
			return false;
		}
		
		final AbstractNmxpTimeSeriesPayload copy = (AbstractNmxpTimeSeriesPayload) obj;
		
		// The cheaper field checks run first, then each sample, and the superclass comparison runs
		// last.
		return getFormat() == copy.getFormat() &&
				getPayloadVersion() == copy.getPayloadVersion() &&
				getSampleRate() == copy.getSampleRate() &&
				getNumBundles() == copy.getNumBundles() &&
				getNumSamples() == copy.getNumSamples() &&
				verifySamples(copy.getSamples()) &&
				super.equals(obj);
		
	}
	
	@Override
	public int hashCode() {
		
		// The hash is taken from the encoded bundle bytes only.
		return Arrays.hashCode(getData());
		
	}
	
	private boolean verifySamples(final int[] samples) {
		
		final int[] mySamples = getSamples();
		
		// A null argument matches only when this payload's samples are also null.
		if (samples == null) {
			return getSamples() == null;
		}
		
		// Arrays of different lengths are unequal before any element is compared.
		if (samples.length != mySamples.length) {
			return false;
		}
		
		for (int i = 0; i < samples.length; i++) {
			if (samples[i] != mySamples[i]) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public int getDataSize() {
		return getData().length;
	}
	
}
