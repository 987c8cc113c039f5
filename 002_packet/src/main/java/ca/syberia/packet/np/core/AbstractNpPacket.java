package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Packets backed by NanoProtocol headers. The end time is cached, and an optional NpStructure can
 * supply band ID and payload time span without parsing payloads.
 */
public abstract class AbstractNpPacket extends AbstractNmxPacket implements NPPacket {
	private NpHeader m_header;
	private long m_endTime = Long.MIN_VALUE;
	private NPPacket m_metaPacket;
	private NpStructure m_structure;

	public AbstractNpPacket(int version, DataInput stream)
			throws IOException {
		super(version, stream);
	}

	public AbstractNpPacket(int version, int packetSize, DataInput stream)
			throws IOException {
		super(version, packetSize, stream);
	}

	public AbstractNpPacket(ByteArray buffer) {
		this(buffer, 0);
	}

	public AbstractNpPacket(ByteArray buffer, int packetIndex) {
		super(buffer, packetIndex);
	}

	public AbstractNpPacket(ByteArray buffer,int packetIndex,NpStructure structure) {
		this(buffer,packetIndex);
		m_structure = structure;
	}

	public AbstractNpPacket(int version, int packetSize, ByteArray buffer, int packetIndex) {
		super(version, packetSize, buffer, packetIndex);
	}

	public AbstractNpPacket(byte[] buffer, int start, int size) {
		super(buffer, start, size);
	}

	public AbstractNpPacket(NmxPacket p) {
		super(p);
	}

	public AbstractNpPacket(NpHeader header) {
		m_header = createHeader(this, header);
	}

	public AbstractNpPacket(int version, int seq, int metaSeqNo, long time, MapLocation loc, BandId bandId, NmxField metaBandName) {
		m_header = createHeader(this, version, seq, metaSeqNo, time, loc, bandId, metaBandName);
	}

	public AbstractNpPacket(ByteArray buffer, int packetIndex, NpStructureCache cache) {
		this(buffer, packetIndex);

		if (cache != null) {
			// The cache is keyed by band ID, so packets of the same band share one structure. On a
			// miss it is built once from this packet and stored.
			m_structure = cache.get(getBandId());

			if (m_structure == null) {
				m_structure = getStructure();
				cache.put(getBandId(), m_structure);
			}
		}
	}


	protected abstract NpHeader createHeader(NPPacket parent, int version, int seq, int meta, long time, MapLocation location, BandId bandId, NmxField metaBandName);

	protected abstract NpHeader createHeader(NPPacket parent, NpHeader header);

	protected abstract NpHeader createHeader(NPPacket parent, ByteArray byteArray);

	/**
         * Perform some quick sanity checks on the header information.  This is
         * not a comprehensive check of header validity, but it can take a little
         * load off the core SDK by throwing out obviously faulty packets.
	 *
	 * @throws NPException invalid packet
	 */

	public void validate()
			throws NPException {
		try {
			getBandId();

			long endTime = getEndTime();
			long startTime = getTime();

			// Any failure, including a band ID that cannot be read, is rethrown as NPException.
			if (endTime <= startTime) {
				throw (new NPException("End time must be after start time!"));
			}
		}
		catch (Exception e) {
			throw (new NPException("Packet validation failed", e));
		}
	}


	/**
	 * Resets an existing packet to information from a new one (ideally one that is similar),
	 * reusing this packet instance when the new packet has the same size. Otherwise a new
	 * packet is created by the packet factory.
	 */
	 synchronized public NPPacket resetToSimilarPacket(ByteArray buffer, int packetOffset) {
		try {
			final int size = readSize(buffer, packetOffset);
			if (size != getByteArray().getLength()) {
				return NpPacketFactory.instance().create(buffer, packetOffset);
			}

			// Order matters: the buffer is swapped first, then the header and the end time and
			// payload caches are cleared so they re-read from it.
			getByteArray().setArray(buffer, packetOffset, size);
			getNpHeader().reset(this, getByteArray());
			resetEndTime();

			resetPayloads();
		}
		catch (NPException e) {
			return NpPacketFactory.instance().create(buffer, packetOffset);
		}

		return (this);
	}

	public NpHeader getNpHeader() {
		if (m_header == null) {
			if (getByteArray() == null) {
				return null;
			}
			// Created lazily from the buffer; returns null when there is neither a header nor a
			// buffer.
			m_header = createHeader(this, getByteArray());
		}

		return m_header;
	}

	public NmxHeader getHeader() {
		return getNpHeader();
	}

	public int getVersion() {
		return getNpHeader().getVersion();
	}

	/**
         * Get the sequence number for the packet.
         *
         * @return sequence number
	 */
	public int getSeqNo() {
		return getNpHeader().getSeqNo();
	}

	/**
         * Gets the sequence number for the meta data packet this packet refers to.
         *
         * @return sequence number of meta data packet this packet references
	 */
	public int getMetaSeqNo() {
		return getNpHeader().getMetaSeqNo();
	}

	public long getTime() {
		return getNpHeader().getTime();
	}

	/**
	 * Compares the start time with the computed end. Example: start 1000 and no payload reaching
	 * past it gives end 1000, so the packet is not contiguous and getEndTime returns 1001.
	 */
	public boolean isContiguous() {
		loadEndTime();

		return getTime() != m_endTime;
	}

	public long getEndTime() {
		if (isContiguous()) {
			return m_endTime;
		}

		return m_endTime + 1;
	}

	protected void resetEndTime() {
		m_endTime = Long.MIN_VALUE;
	}

	private void loadEndTime()
			throws NPException {
		if (m_endTime == Long.MIN_VALUE) {
			// The structure shortcut is used only when its packet size matches this packet. A
			// structure built for another size would give a wrong time span.
			if (m_structure != null && m_structure.getPacketSize() == this.getSize()) {
				m_endTime = getTime() + m_structure.getPayloadTimeSpan( getByteArray() );
			}
			else {
				List payloads = getPayloads();
				// Starts at the start time, so an empty or null payload list leaves the end equal
				// to the start.
				m_endTime = getTime();

				if (payloads != null) {
					for (Iterator payloadIt = payloads.iterator(); payloadIt.hasNext();) {
						Payload payload = (Payload) payloadIt.next();
						m_endTime = Math.max(m_endTime, payload.getEndTime());
					}
				}
			}
		}
	}

	public PacketRange getPacketRange() {
		final long startTime = getTime();
		final long endTime = getEndTime();
		int seqNo = getSeqNo();
		if (isContiguous()) {
			// A single packet, so its sequence number is both the first and the last of the range.
			return new ContiguousPacketRange(startTime, endTime, seqNo, seqNo);
		}
		else {
			return new SeparatePacketRange(startTime, endTime, seqNo, seqNo);
		}
	}

	public TimeRange getTimeRange() {
		return new InclusiveExclusiveTimeRange(getTime(), getEndTime());
	}

	/**
         * Get the packet date, a relatively expensive operation since a new Date
         * object is created each time and the time must be adjusted to millisecond
         * resolution.
	 *
	 * @return packet date
	 */
	public Date getDate() {
		return getNpHeader().getDate();
	}

	public MapLocation getLocation() {
		return getNpHeader().getLocation();
	}

	public NmxField getDataSource() {
		return getNpHeader().getDataSource();
	}

	/**
         * Get raw band field. A band ID is a field containing the NP band identification
         * of a packet, including the name of the data source and the band identifier.
	 *
	 * @return band ID field, or null if there is none
	 */
	public BandId getBandId() throws NPException {
		try {
			return getNpHeader().getBandId(m_structure);
		}
		catch (FieldException e) {
			// throw runtime exception instead of breaking method API backwards compatibility.
			throw new NPException(e);
		}
	}

	/**
         * Get internal band name field, a sub-part of the larger BandID field.
	 *
	 * @return band name field, or null if there is none
	 */
	public NmxField getBandName() {
		return getNpHeader().getBandId().getBandName();
	}

	public int getExtHdrBlkSize() {
		return getNpHeader().getExtHdrBlkSize();
	}

	public List getExtHeaders() {
		return getNpHeader().getExtHeaders();
	}

	public NPPacket getMetaPacket() {
		return (m_metaPacket);
	}

	public abstract void setRetx(boolean retx);

	public void setSeqNo(int seqNo) {
		getNpHeader().setSeqNo(seqNo);
	}

	public void setMetaSeqNo(int metaSeqNo) {
		getNpHeader().setMetaSeqNo(metaSeqNo);
	}

	public void setTime(long time) {
		getNpHeader().setTime(time);
		// The end time is derived from the start time, so it must be recomputed.
		resetEndTime();
	}

	public void setLocation(MapLocation loc) {
		getNpHeader().setLocation(loc);
	}

	public void setBandId(BandId id) {
		// True means the header dropped its buffer because the field size changed, so the packet's
		// byte array must be rebuilt too.
		if (getNpHeader().setBandId(id)) {
			resetByteArray();
		}
	}

	public void setDataSource(InstrumentId dataSource) {
		if (getNpHeader().setDataSource(dataSource)) {
			resetByteArray();
		}
	}

	public void setBandName(NmxField bandName) {
		if (getNpHeader().setBandName(bandName)) {
			resetByteArray();
		}
	}

	public void addExtHeader(ExtensionHeader header) {
		if (getNpHeader().addExtHeader(header)) {
			resetByteArray();
		}
	}

	public void setMetaPacket(NPPacket metaPacket) {
		// Accepted only when it is a meta packet whose sequence number matches this packet's meta
		// sequence number; otherwise the call is ignored.
		if ((metaPacket != null) && metaPacket.getBandId().isMeta() && (metaPacket.getSeqNo() == getMetaSeqNo())) {
			m_metaPacket = metaPacket;
			setMetaSeqNo(m_metaPacket.getSeqNo());
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof NPPacket)) {
			return false;
		}

		final NPPacket p = (NPPacket) obj;

		return ((getVersion() == p.getVersion())
				&& getNpHeader().equals(p.getNpHeader())
				&& EqualsHelper.equalsCheckingNull(getPayloads(), p.getPayloads()));
	}

	public String toString() {
		return new StringBuffer()
				.append(getNpHeader().toString())
				.append("-")
				.append(getEndTime())
				.toString();
	}

	/**
         * A data structure describing the data structure of the packet.
         * Part of optimization to minimize use of read-length.
	 *
	 */
	public NpStructure getStructure() {
		if (m_structure == null) {
			// Built from the header fields and each payload's structure. The first-payload offset
			// is set only when the payload list is not null.
			m_structure = new NpStructure(getSize());
			getNpHeader().getStructure(m_structure);

			List payloads = getPayloads();
			if (payloads != null) {
				Iterator payloadIt = payloads.iterator();
				while (payloadIt.hasNext()) {
					final AbstractPayload payload = (AbstractPayload) payloadIt.next();
					m_structure.setPayloadStructure(payload.getStructure());
				}
				m_structure.setPayloadOffset(getOffsetToFirstPayload());
			}
		}
		return m_structure;
	}
}
