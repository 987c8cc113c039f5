package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.core.AbstractNmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Abstract class for a NanoProtocol header. The header starts with a common set of fields;
 * the remaining fields are read and written by the version-specific subclasses.
 */
public abstract class AbstractNpHeader extends AbstractNmxHeader implements NpHeader {
	/**
	 * Parent packet; it supplies the token dictionary used to resolve a token-only data source.
	 */
	private NPPacket m_packet;
	/**
	 * Backing bytes of the whole packet. While this is non-null every setter also writes into it;
	 * while it is null only the cached fields below hold the header.
	 */
	private ByteArray m_guts;

	// all NPPackets share these items in their header
	private int m_version = -1;
	/**
	 * A negative value, or Long.MIN_VALUE for the time, means not read yet. Getters then read
	 * lazily from the buffer, so a stored negative value is re-read on every call while a buffer
	 * is present.
	 */
	private int m_seqNo = -1;
	private int m_metaSeqNo = -1;
	private long m_time = Long.MIN_VALUE;
	private MapLocation m_location;
	private BandId m_bandId;
	private int m_size = -1;

	protected AbstractNpHeader(NPPacket parent, NpHeader header) {
		m_packet = parent;

		// No buffer is assigned at this point, so these setters only fill the cache.
		setVersion(header.getVersion());
		setSeqNo(header.getSeqNo());
		setMetaSeqNo(header.getMetaSeqNo());
		setTime(header.getTime());
		// Cloned so this header and the source header do not share one mutable location.
		setLocation((MapLocation) header.getLocation().clone());
		setBandId(header.getBandId());
		copyExtHdrs(header);
	}

	protected AbstractNpHeader(NPPacket packet, int version, int seq, int meta, long time, MapLocation loc, BandId bandId) {
		m_packet = packet;
		setVersion(version);
		setSeqNo(seq);
		setMetaSeqNo(meta);
		setTime(time);
		setLocation(loc);
		setBandId(bandId);
	}

	protected AbstractNpHeader(NPPacket packet, int version, int seq, int meta, long time, MapLocation loc, InstrumentId src, Token bandName) {
		m_packet = packet;
		setVersion(version);
		setSeqNo(seq);
		setMetaSeqNo(meta);
		setTime(time);
		setLocation(loc);
		setBandId(src, bandName);
	}

			/**
             * Create a new header structure from a data stream. It is constructed from
             * the bottom up, reading whatever fields are required by the header version.
             *
             * @param packet  parent packet - usually supplied as <i>this</i> from construction
             *                of the parent NPPacket
             * @param stream	data stream to read header from
             *
             * @throws IOException data input stream I/O error
             */
		protected AbstractNpHeader(NPPacket packet, DataInput stream) throws IOException {
		this.m_packet = packet;
		load(stream);
	}

	/**
	 * Serializes the other header and reads lazily from the bytes. The cached fields keep their
	 * unread sentinels until first accessed.
	 */
	protected AbstractNpHeader(NpHeader header) throws IOException {
		m_packet = header.getPacket();
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		header.write(stream);
		stream.close();
		final byte[] bytes = byteStream.toByteArray();
		setByteArray(new ByteArray(bytes, 0, bytes.length));
	}

	protected AbstractNpHeader(NPPacket packet, ByteArray wholePacket) {
		m_packet = packet;
		setByteArray(wholePacket);
	}

	// methods to read from the bytearray representation
	protected abstract int readSize(ByteArray wholePacket);

	protected abstract int readSeqNo(ByteArray wholePacket);

	protected abstract int readMetaSeqNo(ByteArray wholePacket);

	protected abstract long readTime(ByteArray wholePacket);

	protected abstract MapLocation readLocation(ByteArray wholePacket);

	// methods to write into the bytearray representation
	protected abstract void writeSeqNo(int seqNo);

	protected abstract void writeMetaSeqNo(int metaSeqNo);

	protected abstract void writeTime(long time);

	protected abstract void writeLocation(MapLocation location);

	protected abstract void writeDataSource(InstrumentId dataSource);

	protected abstract void writeBandName(NmxField bandName);

	/**
         * Reset the packet with a new buffer & repopulate the cache to match.
	 *
	 * @param packet new parent packet
	 * @param wholePacket new buffer; no size check is made, size should be set prior to calling
	 */
	@Override
	public void reset(NPPacket packet, ByteArray wholePacket) {
		m_packet = packet;
		setByteArray(wholePacket);

		// reset cached fields
		m_version = -1;
		m_bandId = null;
		m_size = -1;
		m_seqNo = -1;
		m_metaSeqNo = -1;
		if (m_location != null) {
			m_location.reset();
		}
		m_time = Long.MIN_VALUE;
		resetExtHdrs(wholePacket);
	}

	public final ByteArray getByteArray() {
		return m_guts;
	}

	public final void setByteArray(ByteArray wholePacket) {
		m_guts = wholePacket;
	}

	public NPPacket getPacket() {
		return m_packet;
	}

	/**
         * Reset the bytearray representation of the header & reload it from
         * cached values.
	 */
	@Override
	public void resetByteArray() {
		// Must run before the buffer is dropped, because load() reads from it. It copies every
		// field into the cache so nothing is lost when the setters stop writing bytes.
		try {
			load();
		}
		catch (IOException ignored) {
		}

		// From here on, setters change only cached fields until a new buffer is assigned.
		m_guts = null;

		resetHeaderSize();
	}

	/**
         * Reset the calculated header size. This is done whenever the header changes.
	 */
	public final void resetHeaderSize() {
		m_size = -1;
	}

	@Override
	public int getVersion() {
		if ((m_version < 0) && (getByteArray() != null)) {
			// The version is read by the packet factory at offset 0 of the buffer.
			setVersion(NpPacketFactory.getVersion(getByteArray(), 0));
		}

		return (m_version);
	}

	protected void setVersion(int version) {
		m_version = version;
	}

	@Override
	public int getSeqNo() {
		if ((m_seqNo < 0) && (getByteArray() != null)) {
			m_seqNo = readSeqNo(getByteArray());
		}

		return (m_seqNo);
	}

	@Override
	public void setSeqNo(int seqNo) {
		m_seqNo = seqNo;

		if (getByteArray() != null) {
			writeSeqNo(seqNo);
		}
	}

	@Override
	public int getMetaSeqNo() {
		if ((m_metaSeqNo < 0) && (getByteArray() != null)) {
			m_metaSeqNo = readMetaSeqNo(getByteArray());
		}

		return (m_metaSeqNo);
	}

	@Override
	public void setMetaSeqNo(int seqNo) {
		m_metaSeqNo = seqNo;

		if (getByteArray() != null) {
			writeMetaSeqNo(seqNo);
		}
	}

	@Override
	public final long getTime() {
		if ((m_time == Long.MIN_VALUE) && (getByteArray() != null)) {
			m_time = readTime(getByteArray());
		}

		return (m_time);
	}

	@Override
	public final void setTime(long time) {
		m_time = time;

		if (getByteArray() != null) {
			writeTime(time);
		}
	}

	/**
         * Get the packet date, a relatively expensive operation since a new Date
         * object is created each time and the time must be adjusted to millisecond
         * resolution.
	 */
	@Override
	public Date getDate() {
		return (new Date(Time.nanosToMillis(getTime())));
	}

	@Override
	public MapLocation getLocation() {
		// Re-read from the buffer when there is no location yet or when it reports a null
		// location.
		if ((m_location == null) || m_location.isNullLocation()) {
			if (getByteArray() != null) {
				if (m_location == null) {
					m_location = readLocation(getByteArray());
				}
				else {
					m_location = readLocation(getByteArray());
				}
			}
		}

		return (m_location);
	}

	@Override
	public void setLocation(MapLocation location) {
		m_location = location;

		if (getByteArray() != null) {
			writeLocation(location);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// BAND ID AND DATA SOURCE FRAMEWORK

	/**
         * Get raw data source, if there is one.  Derived classes should access
         * the data source like this:
         * <code>
	 * InstrumentId source = null;
	 * BandId id = getBandId();
	 * if (id != null) {
	 * source = id.getDataSource();
	 * }
         * </code>
	 */
	public final InstrumentId getDataSource() throws NPException {
		if (m_bandId == null) {
			loadBandId();
		}
		if (m_bandId == null || m_bandId.getDataSource() == null) {
			return null;
		}

		InstrumentId dataSource = m_bandId.getDataSource();

		// A token-only source is resolved first without a dictionary, then with the parent
		// packet's dictionary. If it still has no string form, null is returned.
		if (!dataSource.isStringReady() && dataSource.isTokenReady()) {
			((Token) dataSource).setTokens(null);

			if (!dataSource.isStringReady() && (m_packet != null)) {
				TokenDictionary dictionary = m_packet.getTokens();

				if (dictionary != null) {
					((Token) dataSource).setTokens(dictionary);
				}
			}
		}

		return ((dataSource.isStringReady()) ? dataSource : null);
	}

	public final BandId getBandId() throws NPException {
		if (m_bandId == null) {
			loadBandId();
		}

		return m_bandId;
	}

	/**
         * Gets the bandId. If the bandId has already been determined, return it.
         * Otherwise, if the structure is assigned and contains a bandId matching the
         * byteArray for this header, then that is returned.
         * <p/>
         * Otherwise, getBandId() is called.
         *
         * @param structure The structure to match against.
         * @return the bandId.
	 */
	public final BandId getBandId(NpStructure structure) {
		if (m_bandId != null) {
			return m_bandId;
		}
		else {
			if (structure != null) {
				// A structure hit is returned but not cached in m_bandId, so the lookup repeats on
				// each call.
				final BandId bandId = structure.getBandId(getByteArray());

				if (bandId != null) {
					return bandId;
				}
			}

			// if the structure is not available, or no matching bandId
			// was found in it then do the normal bandId retrieval algorithm
			return getBandId();
		}
	}

	/**
         * Utility method to get just the bandname from the bandId.  This may return null
         * if the bandId hasn't been created yet.
	 *
	 * @return band name potentially extracted directly from the BandId
	 */
	protected final NmxField getBandName() {
		BandId id = getBandId();

		return ((id == null) ? null : id.getBandName());
	}

	@Override
	public final boolean setDataSource(InstrumentId newDataSource) {
		if (newDataSource == null) {
			return false;
		}

		BandId currentBandId = getBandId();

		// No band ID yet: set one with no band name. Nothing is written to the buffer.
		if (currentBandId == null) {
			setBandId(newDataSource, null);

			// band name is still null at this point
			updateDataSourceInExtHdrs(newDataSource);
			return false;
		}

		InstrumentId currentDataSource = currentBandId.getDataSource();
		boolean subregionValid = true;
		if (((currentDataSource == null) || !currentDataSource.equals(newDataSource))) {
			// In-place overwrite only when a buffer exists and the old and new sources encode to
			// the same byte count. Otherwise every later field would shift.
			if ((getByteArray() != null) && (currentDataSource != null) && (newDataSource.getByteSize() == currentDataSource.getByteSize())) {
				m_bandId = BandId.get(newDataSource, currentBandId.getBandName());
				writeDataSource(newDataSource);
			}
			else {
				resetByteArray();
				m_bandId = BandId.get(newDataSource, currentBandId.getBandName());
				// size of buffer has changed
				subregionValid = false;
			}

			updateDataSourceInExtHdrs(newDataSource);
		}
		return !subregionValid;
	}

	@Override
	public boolean setBandName(NmxField newBandName) {
		if (newBandName == null) {
			return false;
		}

		BandId currentBandId = getBandId();

		if (currentBandId == null) {
			throw (new NPException("Call to setBandName before band ID is initialized"));
		}

		NmxField currentBandName = currentBandId.getBandName();
		if ((currentBandName != null) && currentBandName.equals(newBandName)) {
			return false;
		}

		if ((getByteArray() != null) && (currentBandName != null) && (newBandName.getByteSize() == currentBandName.getByteSize())) {
			m_bandId = BandId.get(currentBandId.getDataSource(), newBandName);
			writeBandName(newBandName);
			return false;
		}
		else {
			resetByteArray();
			m_bandId = BandId.get(currentBandId.getDataSource(), newBandName);
			return true;
		}
	}

	/**
	 * With no current band ID, only the field is set and true is returned. Otherwise the source
	 * and the name are applied separately, and id must then be non-null.
	 */
	public final boolean setBandId(BandId id) {
		// There is no existing bandId, just set our internal field.
		if (m_bandId == null) {
			m_bandId = id;
			return true;
		}

		boolean changed = false;
		changed |= setDataSource(id.getDataSource());
		changed |= setBandName(id.getBandName());
		return changed;
	}

	/**
         * Set bandId initially, after construction.
	 *
	 * @param source data source
	 * @param bandName band name, may be null
	 */
	protected void setBandId(InstrumentId source, NmxField bandName) {
		if (bandName == null) {
			m_bandId = BandId.get(source);
		}
		else {
			m_bandId = BandId.get(source, bandName);
		}
	}

		/**
         * Load the BandId. For efficiency, the BandId is only loaded if it is
         * used.
	 *
	 * @throws NPException packet version-specific header exception
	 */
	protected abstract void loadBandId()
			throws NPException;


	public TokenDictionary getTokens() {
		return ( (m_packet==null) ? null : m_packet.getTokens());
	}

	/////////////////////////////////////////////////////////////////////////
	/**
         * Write method for entire header, implemented by specific NP protocols.
	 */
	public abstract void write(DataOutput stream)
			throws IOException;

		/**
         * Load header fields from stream. Implemented by specific header classes.
	 */
	protected abstract void load(DataInput stream)
			throws IOException, NPException;

		/**
         * Initialize header from byte array
	 */
	private void load()
			throws IOException {
		if (getByteArray() != null) {
			load(new DataInputStream(getByteArray().getInputStream()));
		}
	}

	/**
         * Get block size, the number of bytes that the header occupies. This method
         * caches the size of the block so it is relatively quick to call repeatedly.
	 *
	 * @return header block size
	 */
	public int getSize() {
		if (m_size < 0) {
			m_size = calculateSize();
		}

		return (m_size);
	}

	/**
         * Calculate the header size.
	 *
	 * @return header size in bytes
	 */
	protected abstract int calculateSize();

	protected int getDataSourceLength() {
		// Throws when the data source cannot be resolved to a string form.
		if (getDataSource() == null) {
			throw (new ca.syberia.packet.np.exception.NPException("Attempt to get data source length from null data source"));
		}

		return (getDataSource().getByteSize());
	}

	//////////////////////////////////////////////////////////////////////////
	protected static boolean isRelative(String uri) {
		return (!isAbsolute(uri));
	}

	protected static boolean isAbsolute(String uri) {
		return (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Joins with exactly one slash between the two. Example: base "a/b", uri "c" gives "a/b/c";
	 * base "a/", uri "/c" gives "a/c". A null uri gives null; an empty uri gives the base.
	 */
	public static String makeAbsolute(String uri, String base) {
		if (uri == null) {
			return (null);
		}

		if (isAbsolute(uri)) {
			return (uri);
		}

		if (base == null) {
			return (uri);
		}

		if (uri.length() == 0) {
			return (base);
		}

		if (!base.endsWith("/") && !uri.startsWith("/")) {
			StringBuffer buf = new StringBuffer(base);
			buf.append('/');
			buf.append(uri);
			return (buf.toString());
		}

		StringBuffer buf = new StringBuffer(base);
		buf.append(base.endsWith("/") && uri.startsWith("/") ? uri.substring(1) : uri);
		return (buf.toString());
	}

	/**
	 * Strips the base prefix and one leading slash. Example: uri "a/b/c", base "a/b" gives "c";
	 * uri "a/bc" is not under "a/b" and is kept. The base must not be null.
	 */
	protected static String makeRelative(String uri, String base) {
		if (uri == null) {
			return (null);
		}

		if (uri.startsWith(base) && (base.endsWith("/") || uri.length() == base.length() || uri.charAt(base.length()) == '/')) {
			String result = uri.substring(base.length());

			if (result.startsWith("/")) {
				return (result.substring(1));
			}

			return (result);
		}

		return (uri);
	}

	//////////////////////////////////////////////////////////////////////////
	// EQUALS

	public boolean equals(Object obj) {
		if (this == obj) { return (true); }

		if (!(obj instanceof AbstractNpHeader)) { return (false); }
		AbstractNpHeader that = (AbstractNpHeader) obj;
		// Each getter may lazily read from the buffer, so comparing can load fields on both
		// headers.
		return ((getVersion() == that.getVersion())
				&& (getSize() == that.getSize())
				&& (getSeqNo() == that.getSeqNo())
				&& (getMetaSeqNo() == that.getMetaSeqNo())
				&& (getTime() == that.getTime())
				&& EqualsHelper.equalsCheckingNull(getLocation(), that.getLocation())
				&& EqualsHelper.equalsCheckingNull(getBandId(), that.getBandId())
				&& EqualsHelper.equalsListWithNullAsEmpty(getExtHeaders(), that.getExtHeaders()));
	}

	//////////////////////////////////////////////////////////////////////////
	public String toString() {
		return new StringBuffer()
				.append("#").append(getSeqNo())
				.append(":").append(getBandId().toString())
				.append(" @").append(getLocation())
				.append(" Meta: #").append(getMetaSeqNo())
				.append(':').append(getMetaBandId())
				.append(" time: ").append(getTime())
				.toString();
	}
}
