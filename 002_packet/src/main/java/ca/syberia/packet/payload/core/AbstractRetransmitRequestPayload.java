/*
 * Encodes and decodes the body of a retransmit request: a time range, a sequence-number range and
 * the band whose packets are wanted. Fields are filled lazily from the byte array through
 * loadPayload, which calls load only while m_isLoaded is false; payloadChanged clears that flag.
 * The band id is kept in a BandIdHolder whose class fixes the version byte. NmxBandIdHolder writes
 * version 0 with a fixed three-byte instrument id, and SeedBandIdHolder writes version 1 with the
 * instrument id as an encoded field. writeBody, sizeBody and loadBody all follow the layout given
 * by the offset constants.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.SeedInstrumentId;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.core.PacketUtils;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractRetransmitRequestPayload extends AbstractPayload {

	/**
	 * Wire value of the version byte: 0 selects the NMX band id form and 1 the SEED form.
	 */
	private static final byte VERSION_ONE_OF_RETX_PAYLOAD = 0;
	private static final byte VERSION_TWO_OF_RETX_PAYLOAD = 1;

	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_RETRANSMIT_REQUEST;

	/**
	 * Body layout in bytes: version at 0, start time at 1, end time at 9, first sequence number at
	 * 17 (0x11), last at 21 (0x15) and the band id from 25 (0x19). Each offset is the previous one
	 * plus that field's size.
	 */
	private static final int OFFSET_TO_VERSION = 0x00;
	private static final int SIZE_OF_VERSION = 1;

	private static final int OFFSET_TO_START_TIME = 0x01;
	private static final int SIZE_OF_START_TIME = 8;
	private static final int OFFSET_TO_END_TIME = 0x09;
	private static final int SIZE_OF_END_TIME = 8;
	private static final int OFFSET_TO_FIRST_SEQ_NO = 0x11;
	private static final int SIZE_OF_FIRST_SEQ_NO = 4;
	private static final int OFFSET_TO_LAST_SEQ_NO = 0x15;
	private static final int SIZE_OF_LAST_SEQ_NO = 4;
	public static final int OFFSET_TO_BAND_ID = 0x19;

	private long m_startTime;
	private long m_endTime;
	private int m_firstSeqNo;
	private int m_lastSeqNo;
	/**
	 * True once times or sequence numbers have been set by a constructor, a setter or a parsed
	 * body. Together with a band name, it decides whether any body is written.
	 */
	private boolean m_isTimeOrSeqNoInitialized;
	
	/**
	 * Null until a band id is set or parsed. Its class decides the version byte and the instrument
	 * id encoding.
	 */
	private BandIdHolder m_bandIdHolder;

	/**
	 * Whether the byte array has been parsed into the fields; loadPayload reads the body only
	 * while this is false.
	 */
	private boolean m_isLoaded;

	public AbstractRetransmitRequestPayload(NmxHeader header, DataInput stream)
			throws UnknownPayloadTypeException, IOException {
		super(header, stream);
		// Until a body is parsed or values are set, the request covers everything: times from 0 to
		// Long.MAX_VALUE and sequence numbers from 0 to Integer.MAX_VALUE, with no band.
		setRequestParametersToDefaultValues();
		m_isLoaded = false;
	}

	public AbstractRetransmitRequestPayload(NmxHeader header, byte[] buffer)
			throws UnknownPayloadTypeException, IOException {
		super(header, buffer);
		setRequestParametersToDefaultValues();
		m_isLoaded = false;
	}

	public AbstractRetransmitRequestPayload(NmxHeader header, ByteArray buffer,
			int offsetToPayload) {
		super(header, buffer, offsetToPayload);
		setRequestParametersToDefaultValues();
		m_isLoaded = false;
	}

	protected AbstractRetransmitRequestPayload(NmxHeader header, NmxField name) {
		super(header, name);
		setRequestParametersToDefaultValues();
		m_isLoaded = false;
	}

	public AbstractRetransmitRequestPayload(NmxHeader header, NmxField name,
			long startTime, long endTime, int firstSeqNo, int lastSeqNo,
			InstrumentId instrId, NmxField bandName) {
		this(header, name, startTime, endTime, firstSeqNo, lastSeqNo, BandId
				.get(instrId, bandName));
	}

	public AbstractRetransmitRequestPayload(NmxHeader header, NmxField name,
			long startTime, long endTime, int firstSeqNo, int lastSeqNo,
			BandId bandId) {
		this(header, name);
		m_startTime = startTime;
		m_endTime = endTime;
		m_firstSeqNo = firstSeqNo;
		m_lastSeqNo = lastSeqNo;
		m_isTimeOrSeqNoInitialized = true;
		// The kind of data source picks the holder, and so the version byte written later. A null
		// bandId throws NullPointerException here.
		if (bandId.getDataSource().isSeed()) {
			m_bandIdHolder = new SeedBandIdHolder(bandId);
		} else {
			m_bandIdHolder = new NmxBandIdHolder(bandId);
		}
	}

	public AbstractRetransmitRequestPayload(NmxHeader header, NmxField name,
			TimeRange timeRange, SequenceRange seqRange, BandId bandId) {
		this(header, name, timeRange.getStart(), timeRange.getEnd(), seqRange
				.getStart(), seqRange.getEnd(), bandId);
	}

	@Override
	public NmxField getType() {
		return TYPE;
	}

	/**
	 * An uninitialized request writes nothing and returns 0. Otherwise the return equals sizeBody:
	 * for an NMX band with a 5-byte band name, 25 + 3 + 5 = 33 bytes.
	 */
	public int writeBody(DataOutput stream) throws IOException {
		if (isInitialized()) {
			stream.writeByte(m_bandIdHolder.getVersion());
			stream.writeLong(getRequestStartTime());
			stream.writeLong(getRequestEndTime());
			stream.writeInt(getRequestFirstSeqNo());
			stream.writeInt(getRequestLastSeqNo());
			m_bandIdHolder.write(stream);
			return OFFSET_TO_BAND_ID + m_bandIdHolder.getSizeOfBandId();
		}

		return 0;

	}

	@Override
	public int sizeBody() {
		if (isInitialized()) {
			// Loading first lets a request backed by a byte array report its size from the parsed
			// band id.
			loadPayload();
			return OFFSET_TO_BAND_ID + m_bandIdHolder.getSizeOfBandId();
		}

		return 0;
	}

	@Override
	public void loadBody(DataInputStream stream, int bodyLength)
			throws IOException {
		// An empty body parses to the all-covering defaults and counts as loaded, so isInitialized
		// then returns false.
		if (bodyLength == 0) {
			setRequestParametersToDefaultValues();
			m_isLoaded = true;
			return;
		}

		m_isLoaded = true;
		// The byte is read unsigned, so 0xFF gives 255 and is rejected like any value other than 0
		// or 1.
		int version = stream.readUnsignedByte();

		if (version != VERSION_ONE_OF_RETX_PAYLOAD
				&& version != VERSION_TWO_OF_RETX_PAYLOAD) {
			throw NpExceptionFactory.instance().create("Unknown version of " + version
					+ " found in retx payload");
		}

		m_startTime = stream.readLong();
		m_endTime = stream.readLong();
		m_firstSeqNo = stream.readInt();
		m_lastSeqNo = stream.readInt();
		m_isTimeOrSeqNoInitialized = true;
		// The holder is created empty and then fills its band id from the bytes after the last
		// sequence number.
		switch (version) {
		case VERSION_ONE_OF_RETX_PAYLOAD:
			m_bandIdHolder = new NmxBandIdHolder();
			break;
		case VERSION_TWO_OF_RETX_PAYLOAD:
			m_bandIdHolder = new SeedBandIdHolder();
			break;

		default:
		    throw NpExceptionFactory.instance().create("Unknown version of " + version +
                       " found in retx payload");
		}
		m_bandIdHolder.load(stream);
	}

	/**
	 * Returns the packet's own time from getTime, not the requested end time; getRequestEndTime
	 * gives that.
	 */
	public long getEndTime() {
		return getTime();
	}

	@Override
	public void payloadChanged() {
		// Clearing the flag makes the next getter call load again whenever a byte array is
		// present.
		m_isLoaded = false;
		super.payloadChanged();
	}

	public long getRequestStartTime() {
		loadPayload();
		return m_startTime;
	}

	public long getRequestEndTime() {
		loadPayload();
		return m_endTime;
	}

	public int getRequestFirstSeqNo() {
		loadPayload();
		return m_firstSeqNo;
	}

	public int getRequestLastSeqNo() {
		loadPayload();
		return m_lastSeqNo;
	}

	public BandId getRequestBandId() {
		loadPayload();
		return m_bandIdHolder == null ? null : m_bandIdHolder.getBandId();
	}

	public void setRequestTimes(long startTime, long endTime) {
		// Loads first, so the fields this setter leaves alone hold their parsed values before the
		// change is recorded.
		loadPayload();
		m_startTime = startTime;
		m_endTime = endTime;
		m_isTimeOrSeqNoInitialized = true;
		payloadChanged();
	}

	public void setRequestSeqNos(int firstSeqNo, int lastSeqNo) {
		loadPayload();
		m_firstSeqNo = firstSeqNo;
		m_lastSeqNo = lastSeqNo;
		m_isTimeOrSeqNoInitialized = true;
		payloadChanged();
	}

	public void setRequestBandId(BandId bandId) {
		loadPayload();
		// As in the constructor, the new band's data source decides between the SEED and NMX
		// encodings.
		if (bandId.getDataSource().isSeed()) {
			m_bandIdHolder = new SeedBandIdHolder(bandId);
		} else {
			m_bandIdHolder = new NmxBandIdHolder(bandId);
		}
		payloadChanged();
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}

		if (!(obj instanceof AbstractRetransmitRequestPayload)) {
			return false;
		}

		AbstractRetransmitRequestPayload that = (AbstractRetransmitRequestPayload) obj;

		// Each getter triggers lazy loading, so a parsed payload and one built from values compare
		// by their decoded fields.
		return getRequestStartTime() == that.getRequestStartTime()
				&& getRequestEndTime() == that.getRequestEndTime()
				&& getRequestFirstSeqNo() == that.getRequestFirstSeqNo()
				&& getRequestLastSeqNo() == that.getRequestLastSeqNo()
				&& isInitialized() == that.isInitialized()
				&& EqualsHelper.equalsCheckingNull(getRequestBandId(), that
						.getRequestBandId());
	}

	private boolean isInitialized() {
		loadPayload();

		if (!m_isTimeOrSeqNoInitialized) {
			return false;
		}

		// A band id with no band name counts as uninitialized, so writeBody and sizeBody then
		// produce an empty body.
		if (m_bandIdHolder != null
				&& m_bandIdHolder.getBandId().getBandName() != null) {
			return true;
		}

		return false;
	}

	private void loadPayload() {
		if (hasByteArray() && !m_isLoaded) {
			try {
				load();
			} catch (Exception e) {
				// Any failure while loading, checked or unchecked, is rethrown wrapped as an NP
				// exception.
				throw NpExceptionFactory.instance().create("Could not load ReTx payload!", e);
			}
		}
	}

	private void setRequestParametersToDefaultValues() {
		m_startTime = 0;
		m_endTime = Long.MAX_VALUE;
		m_firstSeqNo = 0;
		m_lastSeqNo = Integer.MAX_VALUE;
		m_isTimeOrSeqNoInitialized = false;
		m_bandIdHolder = null;
	}

	/**
	 * Hides the two band id encodings behind one interface. The implementation supplies the
	 * version byte and the size, and reads and writes the instrument id part.
	 */
	private interface BandIdHolder {

		byte getVersion();

		void setBandId(BandId bandId);

		BandId getBandId();

		int getSizeOfBandId();

		void write(DataOutput stream) throws IOException;

		void load(DataInputStream stream) throws IOException;
	}

	/**
	 * Declared as an inner class, not a static one, so subclasses can call the enclosing payload's
	 * methods. The band name is written and read the same way in both encodings; only the
	 * instrument id part differs.
	 */
	private abstract class AbstractBandIdHolder implements BandIdHolder {

		private BandId m_bandId;

		AbstractBandIdHolder() {

		}
		AbstractBandIdHolder(BandId bandId) {
			m_bandId = bandId;
		}

		protected abstract int getInstrumentIdSize();
		protected abstract void writeInstrumentId(DataOutput stream)
				throws IOException;
		protected abstract NmxField loadInstrumentId(DataInputStream stream) throws IOException;

		public BandId getBandId() {
			return m_bandId;
		}

		public int getSizeOfBandId() {
			// Encoded size is the instrument id bytes plus the band name field's byte size. This
			// needs a band id with a band name.
			return getInstrumentIdSize() + getBandId().getBandName().getByteSize();
		}

		public void setBandId(BandId bandId) {
			m_bandId = bandId;
		}

		public void load(DataInputStream stream) throws IOException {
			try {
				// The instrument id is read before the band name, matching the order write uses.
				// An IOException passes through; any other failure, including the cast to
				// InstrumentId, becomes an "Invalid retx payload" NP exception.
				NmxField instrumentId = loadInstrumentId(stream);
				NmxField bandName = BinaryRdfFieldLoader.get()
						.load(stream);
				m_bandId = BandId.get(
						(InstrumentId)instrumentId,
						bandName);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw NpExceptionFactory.instance().create("Invalid retx payload", e);
			}
		}

		public void write(DataOutput stream) throws IOException {
			writeInstrumentId(stream);
			NmxField bandName = getBandId().getBandName();
			bandName.write(stream);
		}

	}

	private class SeedBandIdHolder extends AbstractBandIdHolder {


		SeedBandIdHolder() {
		    super();
		}
		SeedBandIdHolder(BandId bandId) {
			super(bandId);
		}

		@Override
		protected int getInstrumentIdSize() {
			// Casts the band's data source to SeedInstrumentId, so this holder needs a SEED band
			// id before it can size or write.
			return getSeedInstrumentId().getByteSize();
		}

		private SeedInstrumentId getSeedInstrumentId() {
			return (SeedInstrumentId) getBandId().getDataSource();
		}

		@Override
		public byte getVersion() {
			return VERSION_TWO_OF_RETX_PAYLOAD;
		}

        @Override
        protected InstrumentId loadInstrumentId(DataInputStream stream) throws IOException
        {
            NmxField instrumentId = BinaryRdfFieldLoader.get().load(stream);
            // A field of another type in the instrument id position rejects the body.
            if( !(instrumentId instanceof InstrumentId) ) {
                throw  NpExceptionFactory.instance().create("Invalid retx payload.  Incorrect InstrumentId");
            }
            
            return (InstrumentId)instrumentId;
        }

        @Override
        public void writeInstrumentId(DataOutput stream)
                throws IOException {
            getSeedInstrumentId().write(stream);
            
        }

	}

	private class NmxBandIdHolder extends AbstractBandIdHolder {
		
		/**
		 * NMX instrument ids take a fixed 3 bytes on the wire.
		 */
		private static final int SIZE_OF_INSTRUMENT_ID = 3;

		NmxBandIdHolder() {
		    super();
		}

		NmxBandIdHolder(BandId bandId) {
	        super(bandId);
		}

		public byte getVersion() {
			return VERSION_ONE_OF_RETX_PAYLOAD;
		}

		@Override
		public void write(DataOutput stream) throws IOException {
			// Takes the instrument id from the payload's current band id through the enclosing
			// instance, not from this holder's own field. For the holder in use, both are the same
			// band id.
			PacketUtils.writeInstrumentId(
					getRequestBandId().getDataSource(), stream);
			NmxField bandName = getBandId().getBandName();
			bandName.write(stream);
		}

        @Override
        protected int getInstrumentIdSize()
        {
            return SIZE_OF_INSTRUMENT_ID;
        }

        @Override
        protected InstrumentId loadInstrumentId(DataInputStream stream) throws IOException
        {
            // Reads the fixed-size instrument id through PacketUtils, mirroring writeInstrumentId.
            return PacketUtils.readInstrumentId(stream);
        }

        @Override
        public void writeInstrumentId(DataOutput stream) throws IOException
        {
            PacketUtils.writeInstrumentId(
                    getRequestBandId().getDataSource(), stream);
            
        }

	}

	/**
	 * No checks are made, so any body, including an empty one, is accepted.
	 */
	@Override
	public void validate() {
		
	}
}
