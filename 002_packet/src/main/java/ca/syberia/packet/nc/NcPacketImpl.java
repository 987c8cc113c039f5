package ca.syberia.packet.nc;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Either the header is given at construction, or it is parsed lazily from the byte array. Setters
 * that change the encoded header discard the cached bytes.
 */
public class NcPacketImpl extends AbstractNmxPacket implements NcPacket {

	/**
	 * Version written into headers built by the field constructors.
	 */
	public static final int VERSION = 0x4E43; // "NC"
	/**
	 * Smallest packet size createByteArray accepts. readTime also expects the time field at this
	 * offset.
	 */
	public static final int MINIMUM_HEADER_SIZE = 7;

	private NCHeader m_header;

	NcPacketImpl(DataInputStream stream) throws IOException {
		super(readVersion(stream), stream);
	}

	NcPacketImpl(ByteArray buffer) {
		this(buffer, 0);
	}

	NcPacketImpl(ByteArray buffer, int packetIndex) {
		super(buffer, packetIndex);
	}

	NcPacketImpl(byte[] buffer, int start, int size) {
		super(buffer, start, size);
	}

	NcPacketImpl(NcPacketImpl packet) {
		super(packet);
	}

	/**
	 * Create a copy of the NC header
	 * @param header NC Header to copy
	 */
	NcPacketImpl(NCHeader header) {
		// The copy is bound to this packet as its owner.
		m_header = new NCHeader(this, header);
	}

	/**
	 * NC Header Constructor This constructor creates a new
	 * instance of an NC header when the fields are passed in and there are
	 * no payloads associated with the packet.
	 *
	 * @param httpMethod     NC command method
	 * @param httpStatusCode NC status code
	 * @param time           UTC epoch time
	 * @param seq            Packet sequence number
	 * @param requester      Request source instrument id field
	 * @param responder      Request responder instrument id field
	 * @param cmd            NC command encoded in a token
	 */
	NcPacketImpl(final short httpMethod, final short httpStatusCode, final long time,
			final int seq, final InstrumentId requester, final InstrumentId responder, final NmxField cmd) {
		m_header = new NCHeader(this, VERSION, httpMethod, httpStatusCode, time, seq, requester, responder, cmd);
	}

	/**
	 * NC Header Constructor This constructor creates a new
	 * instance of an NC header when the fields are passed in and there are
	 * no payloads associated with the packet.  The header has no time or
	 * sequence or requester.
	 *
	 * @param httpMethod     NC command method
	 * @param httpStatusCode NC status code
	 * @param responder      Request destination instrument id field
	 * @param cmd            NC command encoded in a token
	 */
	NcPacketImpl(final short httpMethod, final short httpStatusCode,
						 final InstrumentId responder, final NmxField cmd) {
		m_header = new NCHeader(this, VERSION, httpMethod, httpStatusCode, responder, cmd);
	}

	/**
	 * NC Header Constructor This constructor creates a new
	 * instance of an NC header when the fields are passed in and there are
	 * no payloads associated with the packet.
	 *
	 * @param httpMethod     NC command method
	 * @param httpStatusCode NC status code
	 * @param time           UTC epoch time
	 * @param seq            Packet sequence number
	 * @param requester      Request destination instrument id field
	 * @param cmd            NC command encoded in a token
	 */
	NcPacketImpl(final short httpMethod, final short httpStatusCode, final long time,
						 final int seq, final InstrumentId requester, final NmxField cmd) {
		m_header = new NCHeader(this, VERSION, httpMethod, httpStatusCode, time, seq, requester, cmd);
	}

	/**
	 * NC Header Constructor This constructor creates a new
	 * instance of an NC header when the fields are passed in and there are
	 * no payloads associated with the packet.
	 *
	 * @param httpMethod     NC command method
	 * @param httpStatusCode NC status code
	 * @param cmd            NC command encoded in a token
	 */
	NcPacketImpl(final short httpMethod, final short httpStatusCode, final NmxField cmd) {
		m_header = new NCHeader(this, VERSION, httpMethod, httpStatusCode, cmd);
	}

	@Override
	public boolean isCommandPacket() {
		return true;
	}

	@Override
	protected AbstractPayloadFactory getPayloadFactory() {
		return PayloadTwoFactory.instance();
	}

	@Override
	protected int getCurrentVersion() {
		return VERSION;
	}

	@Override
	protected byte[] createByteArray(DataInput stream) throws IOException {
		// readPacketSize consumes the leading bytes into startOfPacket. They are copied back to
		// the front, so the returned buffer holds the packet from its first byte.
		ByteArray startOfPacket = new ByteArray( new byte[4] );
		int packetSize = NCHeader.readPacketSize(stream, startOfPacket);
		// A size smaller than the bytes already read would give readFully a negative length.
		// Example: with 4 bytes consumed and packetSize 100, 96 more bytes are read.
		if ( packetSize < MINIMUM_HEADER_SIZE || packetSize < startOfPacket.getLength() ) {
			throw new IOException( "Invalid NC packet size: " + packetSize );
		}
		byte[] buffer = new byte[packetSize];

		System.arraycopy( startOfPacket.getArray(), startOfPacket.getOffset(), buffer, 0, startOfPacket.getLength() );
		stream.readFully( buffer, startOfPacket.getLength(), packetSize - startOfPacket.getLength() );

		return buffer;
	}

	@Override
	public void validate() throws NPException {
		getHeader().validate();
		// The result is discarded. The call is kept so that payload decoding errors surface during
		// validation.
		getPayloads();
	}

	@Override
	public NCHeader getHeader() {
		// Parsed at most once. Returns null when neither a header nor bytes exist.
		if ( m_header == null ) {
			if ( getByteArray() == null ) {
				return null;
			}
			m_header = new NCHeader( this, getByteArray() );
		}
		return m_header;
	}

	@Override
	public int getVersion() {
		return getHeader().getVersion();
	}

	@Override
	public int getSeqNo() {
		return getHeader().getSeqNo();
	}

	@Override
	public long getTime() {
		return getHeader().getTime();
	}

	/**
	 * End time is not used in this type of packet.
	 */
	@Override
	protected void resetEndTime() {
		// end time is meaningless for NC packets
	}

	@Override
	public Date getDate() {
		return getHeader().getDate();
	}

	@Override
	public short getHttpMethod() {
		return getHeader().getHttpMethod();
	}

	@Override
	public short getHttpStatusCode() {
		return getHeader().getHttpStatusCode();
	}

	@Override
	public boolean isNcCommand() {
		return getHeader().isCommand();
	}

	@Override
	public boolean isNcResponse() {
		return getHeader().isResponse();
	}

	@Override
	public NmxField getRequester() {
		return getHeader().getRequester();
	}

	@Override
	public NmxField getResponder() {
		return getHeader().getResponder();
	}

	@Override
	public NmxField getDataSource() {
		return getHeader().getDataSource();
	}

	/**
	 * Return the NC command being requested in this command
	 *
	 * @return NC command
	 */
	@Override
	public NmxField getNcCommand() {
		return getHeader().getCommand();
	}

	@Override
	public int getExtHdrBlkSize() {
		return getHeader().getExtHdrBlkSize();
	}

	@Override
	public List<ExtensionHeader> getExtHeaders() {
		return getHeader().getExtHeaders();
	}

	public void setHttpMethod(short method) {
		getHeader().setHttpMethod(method);
	}

	public void setHttpStatusCode(short code) {
		getHeader().setHttpStatusCode(code);
	}

	public void setTime(long time) {
		// The header setter returns true when the encoded form changed. The cached bytes are then
		// dropped so they no longer disagree with the header.
		if ( getHeader().setTime(time) ) {
			resetByteArray();
		}
	}

	public void setSeqNo(int seqNo) {
		if ( getHeader().setSeqNo(seqNo) ) {
			resetByteArray();
		}
	}

	public void setRequester(InstrumentId requester) {
		if ( getHeader().setRequester(requester) ) {
			resetByteArray();
		}
	}

	public void removeTimeSeqNoAndRequester() {
		if ( getHeader().removeTimeSeqNoAndRequester() ) {
			resetByteArray();
		}
	}

	public void setResponder( InstrumentId responder ) {
		if ( getHeader().setResponder( responder ) ) {
			resetByteArray();
		}
	}

	public void removeResponder() {
		if ( getHeader().removeResponder() ) {
			resetByteArray();
		}
	}

	public void setNcCommand( NmxField cmd ) {
		if ( getHeader().setCommand( cmd ) ) {
			resetByteArray();
		}
	}

	@Override
	public void addExtHeader(ExtensionHeader header) {
		if ( getHeader().addExtHeader(header) ) {
			resetByteArray();
		}
	}

	public static int readVersion(ByteArray buffer, int packetIndex) {
		return AbstractNmxPacket.readVersion(buffer, packetIndex);
	}

	@Override
	public int readSize(ByteArray buffer, int packetIndex) {
		return NCHeader.getSize( buffer, packetIndex );
	}

	/**
	 * The stream must be at the packet start. This skips 13 bytes and reads the unsigned 2-byte
	 * sequence number, consuming 15 bytes.
	 */
	public static int readSeqNo(DataInput in) throws IOException {
		in.skipBytes( 13 );
		return in.readUnsignedShort();
	}

	public static int readSeqNo(ByteArray buffer, int packetIndex) {
		return buffer.readUShort( packetIndex + 13 );
	}

	/**
	 * The stream must be at the packet start. This skips 7 bytes and reads an 8-byte long,
	 * consuming 15 bytes.
	 */
	public static long readTime(DataInput in) throws IOException {
		in.skipBytes( 7 );
		return in.readLong();
	}

	public static long readTime(ByteArray buffer, int packetIndex) {
		return buffer.readLong( packetIndex + 7 );
	}

	public static int getVersion(final byte[] guts) {
		return getVersion(guts, 0);
	}

	/**
	 * Unsigned big-endian 16-bit value at the offset, so the range is 0 to 65535.
	 */
	public static int getVersion(final byte[] guts, final int offset) {
		return BigEndian.readUShort(guts, offset);
	}

	public static int getSize(final byte[] guts) {
		return getSize(guts, 0);
	}

	public static int getSize(final byte[] guts, final int offset) {
		return NCHeader.getSize(guts, offset);
	}

	public static int getSize(final ByteArray array, final int offset) {
		return NCHeader.getSize(array, offset);
	}

	/**
	 * NC packets carry no meta packet or band, so callers must expect null. ReTxNCPacket overrides
	 * the data band.
	 */
	@Override
	public NPPacket getMetaPacket() {
		return null;
	}

	@Override
	public BandId getBandId() {
		return null;
	}

	@Override
	public BandId getDataBandId() {
		return null;
	}

	/**
	 * Same as the header time. ReTxNCPacket returns the requested start time instead.
	 */
	@Override
	public long getDataTime() {
		return getTime();
	}

	@Override
	public boolean equals(Object obj) {
		if ( ! ( obj instanceof NcPacketImpl ) ) {
			return false;
		}
		NcPacketImpl p = (NcPacketImpl)obj;
		// Version, header and payloads must all match. Either payload list may be null.
		return getVersion() == p.getVersion()
			&& getHeader().equals(p.getHeader())
			&& EqualsHelper.equalsCheckingNull( getPayloads(), p.getPayloads() );
	}

	@Override
	public int hashCode() {
		// Built only from header values; payloads are not hashed.
		int h = getHeader().hashCode();
		h = h * 31 + getNcCommand().hashCode();
		return h;
	}

	@Override
	public String toString() {
		// Catches parse failures so that printing a malformed packet never throws.
		try {
			return getHeader().toString() + " payloads: " + getPayloads().size();
		} catch (Exception e) {
			return "Invalid NC packet: " + e.toString();
		}
	}

	@Override
	public byte[] getCopyOfPacketAsBytes() throws IOException {
		// Presized to getSize() so the stream need not grow while the whole packet is written.
		FastUnsafeByteArrayOutputStream outByteStream = new FastUnsafeByteArrayOutputStream( getSize() );
		DataOutputStream nmxOutStream = new DataOutputStream(outByteStream);
		write( nmxOutStream );
		return outByteStream.toByteArray();
	}

	@Override
	public void validateAsCommand() {
		// Structural validation runs first, so its errors are reported before the command or
		// response check.
		validate();
		if ( ! isNcCommand() ) {
			throw NpExceptionFactory.instance().create("NC is not a command");
		}
	}

	@Override
	public void validateAsResponse() {
		validate();
		if ( ! isNcResponse() ) {
			throw NpExceptionFactory.instance().create("NC is not a response");
		}
	}
}
