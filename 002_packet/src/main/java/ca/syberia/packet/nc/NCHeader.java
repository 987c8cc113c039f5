package ca.syberia.packet.nc;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.AbstractNmxHeader;
import ca.syberia.packet.core.PacketUtils;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Header of an NC packet. Fields are decoded lazily from m_guts when it is set; otherwise they
 * live only in the member fields. Setters write through to m_guts in place as long as the byte
 * layout stays the same. Any change that shifts the layout first calls extensionHeadersChanged(),
 * which copies every field out of the bytes and then drops them.
 */
public class NCHeader extends AbstractNmxHeader
{
	static final short HTTP_CODE_GET = 1;
	static final short HTTP_CODE_POST = 2;
	static final short HTTP_CODE_PUT = 3;
	static final short HTTP_CODE_DELETE = 4;
	
	static final short HTTP_CODE_GONE = 410;
	
	/**
	 * Indexed by method code 1 to 4; index 0 holds an empty name.
	 */
	private static final String[] HTTP_METHOD_NAMES = {"", "Get", "Post", "Put", "Delete"};


	private static final short HTTP_MIN_STATUS_CODE = 100;
	private static final short HTTP_MAX_STATUS_CODE = 599;

	/**
	 * Fixed layout: version 2 bytes, size 2, flags 1, HTTP code 2. Then, when
	 * FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT is set: time 6 (offset 7), sequence 2 (offset
	 * 13), requester 3 (offset 15). Then the optional responder at 18, or at 7 without time. Then
	 * the command unless retransmitted, the optional 2-byte size extension, and the optional
	 * extension header block.
	 */
	static final int OFFSET_TO_VERSION = 0;
	static final int SIZE_OF_VERSION = 2;

	static final int OFFSET_TO_SIZE = OFFSET_TO_VERSION + SIZE_OF_VERSION;
	static final int SIZE_OF_SIZE = 2;
	static final int MASK_DO_EXT_HEADERS_EXIST = 0x8000;
	static final int MASK_DOES_SIZE_EXTENSION_EXIST = 0x4000;
	static final int NUM_BITS_IN_UNEXTENDED_SIZE = 14;
	/**
	 * Low 14 bits of the size field, 0x3FFF (16383). Larger sizes also use a 2-byte extension
	 * holding the bits above those 14.
	 */
	static final int MASK_UNEXTENDED_SIZE = 0xFFFFFFFF >>> (Integer.SIZE - NUM_BITS_IN_UNEXTENDED_SIZE);
	
	static final int OFFSET_TO_FLAGS = OFFSET_TO_SIZE + SIZE_OF_SIZE;
	static final int SIZE_OF_FLAGS = 1;
	static final int FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT = 0x01;
	static final int FLAG_IS_RESPONDER_PRESENT = 0x02;

	
	static final int FLAG_IS_THIS_A_RETX = 0x04;
	static final int FLAG_IS_ACK_REQUIRED = 0x08;
	
	/**
	 * No unsigned byte can hold this value, so it marks flags that have not yet been read.
	 */
	static final int UNINITIALIZED_FLAGS_FIELD = 0xFFFFFF00;

	static final int OFFSET_TO_HTTP_CODE = OFFSET_TO_FLAGS + SIZE_OF_FLAGS;
	static final int SIZE_OF_HTTP_CODE = 2;
	/**
	 * Low 10 bits hold the status code and bits 10-13 hold the method. Example: POST (2) with
	 * status 200 is (2 << 10) | 200 = 2248.
	 */
	static final int MASK_OF_HTTP_STATUS_CODE = 0x03FF;
	static final int BITS_IN_HTTP_STATUS_CODE = 10;
	
	static final int MASK_OF_HTTP_METHOD = 0x3C00;

	/**
	 * Equals -1 as an int, so the short m_httpCode initialised to -1 compares equal to it after
	 * promotion.
	 */
	static final int UNINITIALIZED_HTTP_CODE = 0xFFFFFFFF;

	static final int OFFSET_TO_TIME = OFFSET_TO_HTTP_CODE + SIZE_OF_HTTP_CODE;
	static final int SIZE_OF_TIME = 6;
	static final long DEFAULT_TIME_IN_MILLIS = 0;

	static final int OFFSET_TO_SEQUENCE = OFFSET_TO_TIME + SIZE_OF_TIME;
	static final int SIZE_OF_SEQUENCE = 2;
	static final int DEFAULT_SEQ_NO = 0;

	static final int OFFSET_TO_REQUESTER = OFFSET_TO_SEQUENCE + SIZE_OF_SEQUENCE;
	static final int SIZE_OF_REQUESTER = 3;

	static final int OFFSET_TO_RESPONDER_IF_TIME = OFFSET_TO_REQUESTER + SIZE_OF_REQUESTER;
	static final int OFFSET_TO_RESPONDER_IF_NO_TIME = OFFSET_TO_TIME;
	static final int SIZE_OF_RESPONDER = 3;

	static final int SIZE_OF_PACKET_SIZE_EXTENSION = 2;
	
	private final NcPacket m_packet;

	private ByteArray m_guts;
	
	private int m_versionOfNc = -1;
	private int m_flags = UNINITIALIZED_FLAGS_FIELD;
	private int m_seqNo = DEFAULT_SEQ_NO;
	private boolean m_isSeqNoInitialized = false;

	/** The time portion of the CreationTimestamp in milliseconds. */
	private long m_timeInMillis = DEFAULT_TIME_IN_MILLIS;

	private short m_httpCode = -1;

	private NmxField m_command;
	private InstrumentId m_requester = TokenConstants.UNKNOWN_INSTRUMENT;
	private InstrumentId m_responder = TokenConstants.UNKNOWN_INSTRUMENT;
	
	private int m_offsetToExtensionHeaderBlockSize = -1;
	
	/**
	 * Construct a new instance from within an existing packet. 
	 */
	NCHeader(final NcPacket packet, final NCHeader header)
	{
		m_packet = packet;
		
		// Flags are copied first, so hasTime() and hasResponder() are already true and the setters
		// below do not rebuild. A retransmit header skips setCommand because its flag is already
		// copied.
		setVersion(header.getVersion());
		setFlags(header.getFlags());
		
		setHttpMethod(header.getHttpMethod());
		setHttpStatusCode(header.getHttpStatusCode());
		
		if (header.hasTime())
		{
			setTimeInMillis(header.getTimeInMillis());
			setSeqNo(header.getSeqNo());
			setRequester(header.getRequester());
		}
		if (header.hasResponder())
		{
			setResponder(header.getResponder());
		}
		if (header.hasCommandURL())
		{
			setCommand(header.getCommand());
		}
		
		copyExtHdrs(header);
	}
	
	/**
	 * Construct a new NC header.
	 * 
	 * @param packet the parent packet holding this header.
	 * @param version the code indicating the version of the NC packet format.
	 * @param httpMethod the code indicating the type of HTTP method.
	 * @param httpStatusCode the code indicating the response status.
	 * @param timeInNanos the number of nanoseconds since Jan 1 1970.
	 * @param seq the requester's sequence number.
	 * @param requester the instrument that generated the request.
	 * @param responder the instrument that generated the response.
	 * @param cmd the field containing the command.
	 */
	NCHeader(final NcPacket packet, 
			final int version, final short httpMethod, final short httpStatusCode,
			final long timeInNanos, final int seq, final InstrumentId requester,
			final InstrumentId responder, final NmxField cmd)
	{		
		m_packet = packet;
		setVersion(version);
		// Zero flags means no time, requester or responder, and a command present, since the
		// retransmit bit is clear. setFlag then works in the setters below.
		setFlags(0);
		
		setHttpMethod(httpMethod);
		setHttpStatusCode(httpStatusCode);
		
		setTime(timeInNanos);
		setSeqNo(seq);
		setRequester(requester);
		setResponder(responder);
		setCommand(cmd);
	}
	
	NCHeader(final NcPacket packet,
			final int version, final short httpMethod, final short httpStatusCode,
			final InstrumentId responder, final NmxField cmd)
	{
		m_packet = packet;
		setVersion(version);
		setFlags(0);
		
		setHttpMethod(httpMethod);
		setHttpStatusCode(httpStatusCode);
		
		setResponder(responder);
		setCommand(cmd);
	}
		
	NCHeader(final NcPacket packet,
			final int version, final short httpMethod, final short httpStatusCode,
			final long timeInNanos, final int seq, final InstrumentId requester,
			final NmxField cmd)
	{		
		m_packet = packet;

		setVersion(version);
		setFlags(0);
		
		setHttpMethod(httpMethod);
		setHttpStatusCode(httpStatusCode);
		
		setTime(timeInNanos);
		setSeqNo(seq);
		setRequester(requester);
		setCommand(cmd);
	}
	
	NCHeader(final NcPacket packet, final int version, final short httpMethod, final short httpStatusCode, final NmxField cmd)
	{
		m_packet = packet;
		
		setVersion(version);
		setFlags(0);
		
		setHttpMethod(httpMethod);
		setHttpStatusCode(httpStatusCode);
		
		setCommand(cmd);
	}
	
	/**
	 * Read all the info necessary to build the header.
	 * 
	 * @param stream the stream holding the header.
	 * 
	 * @throws FieldException if a field can't be loaded.
	 * @throws IOException if a read fails.
	 * @throws IndexOutOfBoundsException if an array is read with insufficient 
	 *         elements.
	 */
	NCHeader(final NcPacket packet, final DataInput stream) throws IOException
	{
		m_packet = packet;
		
		load(stream);
	}
	
	NCHeader(final NCHeader header) throws IOException
	{
		m_packet = header.getPacket();
		// Serialises the given header and wraps the bytes, so this copy decodes its fields lazily
		// from its own array while sharing the packet.
		final FastUnsafeByteArrayOutputStream byteStream = new FastUnsafeByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(byteStream);
		header.write(stream);
		stream.close();
		final byte[] bytes = byteStream.toByteArray();
		setByteArray(new ByteArray(bytes, 0, bytes.length));
	}
	
	NCHeader(final NcPacket packet, final ByteArray wholePacket)
	{
		m_packet = packet;
		setByteArray(wholePacket);
	}
	
	public NcPacket getPacket() { return m_packet; }
	
	@Override
	public Position getPosition() { throw new UnsupportedOperationException(); }
	
	@Override
	public BandId getBandId() { throw new UnsupportedOperationException(); }
	
	/**
	 * Ensures that the HTTP code contains a valid method and status code.
	 *
	 * @throws NPException if the method or status code is invalid.
	 */
	private void validateHttpCode(final short httpCode)
	{
		final int method = (httpCode & MASK_OF_HTTP_METHOD) >> BITS_IN_HTTP_STATUS_CODE;
		if ((method != HTTP_CODE_GET) && (method != HTTP_CODE_POST)
				&& (method != HTTP_CODE_PUT) && (method != HTTP_CODE_DELETE))
		{
			throw NpExceptionFactory.instance().create("The HTTP code of " + httpCode + " contains an invalid method");
		}
		final int statusCode = httpCode & MASK_OF_HTTP_STATUS_CODE;
		// Status 0 marks a command; any other status must lie in 100 to 599.
		if ((statusCode != 0) && ((statusCode < HTTP_MIN_STATUS_CODE) || (statusCode > HTTP_MAX_STATUS_CODE)))
		{
			throw NpExceptionFactory.instance().create("The HTTP code of " + httpCode + " contains an invalid status code");
		}
	}
					
	/**
	 * Test whether this instance contains valid data.
	 * 
	 * @throws NPException if the object contains invalid data.
	 */
	public void validate()
	{
		try
		{
			// Getters are called only to force parsing, so bad or truncated fields surface as
			// NPException.
			validateHttpCode(getHttpCode());
			
			if (hasRequester()) getRequester();
			if (hasResponder()) getResponder();
			if (hasCommandURL()) getCommand();
			if (hasExtensionHeaderBlock()) getExtHeaders();
		}
		catch (FieldException xcpt)
		{
			throw NpExceptionFactory.instance().create("Invalid field in NC packet", xcpt);
		}
		catch (ArrayIndexOutOfBoundsException xcpt)
		{
			throw NpExceptionFactory.instance().create("Truncated field in NC packet", xcpt);
		} catch (Exception xcpt)
		{
			throw NpExceptionFactory.instance().create("Invalid NC packet throws unexpected exception", xcpt);
		}
	}
	
	@Override
	public final ByteArray getByteArray() 
	{ 
		return m_guts; 
	}
		
	@Override
	public final void setByteArray(final ByteArray wholePacket)
	{
		m_guts = wholePacket;
	}
	
	@Override
	public final void extensionHeadersChanged()
	{
		// load() copies every field out of m_guts into the members before m_guts is dropped, so
		// nothing is lost when the byte layout changes. If the read fails, the fields already
		// loaded are kept.
		try
		{
			load();
			
			// The packet is asked for its payloads while m_guts is still set.
			if (getPacket() != null)
				getPacket().getPayloads();
		}
		catch (IOException xcpt)
		{
			// the fields already loaded are kept
		}
		// After this, setters change only the members. getSize() and the extension-block offset
		// are recomputed on next use.
		m_guts = null;
		resetHeaderSize();
	}
	
	/**
	 * It indicates to this packet that a change in the packet may have caused
	 * a change in the header size.
	 * 
	 * <P>This method may be useful after the size of a payload changes and 
	 * there is no reference to the packet.
	 */
	public final void resetHeaderSize()
	{
		m_offsetToExtensionHeaderBlockSize = -1;
		m_headerSize = -1;
	}
	
	/**
	 * Get the version of the NC header format used in this packet/header.
	 * 
	 * @return the version of the NC header format.
	 */
	public int getVersion() 
	{ 
		if ((m_versionOfNc < 0) && (getByteArray() != null))
		{
			m_versionOfNc = getByteArray().readUShort(OFFSET_TO_VERSION);
		}
		return m_versionOfNc; 
	}
	
	/**
	 * Sets the NC header version.  This is marked as package access because 
	 * there should be no need to call it "by hand".
	 * 
	 * @param version the NC header version.
	 */
	void setVersion(int version) 
	{ 
		m_versionOfNc = version; 
		if (getByteArray() != null)
		{
			BigEndian.writeShort(getByteArray(), OFFSET_TO_VERSION, (short) version);
		}
	}
	
	/**
	 * Get the size and extension flags used when writing this instance
	 * to a data output stream or byte array.
	 */
	private int getSizeField()
	{
		if (getByteArray() != null)
		{
			return getByteArray().readUShort(OFFSET_TO_SIZE);
		}
		
		final int packetSize = getPacketSize();
		int sizeField = packetSize & MASK_UNEXTENDED_SIZE;
		if (sizeField != packetSize)
		{
			sizeField |= MASK_DOES_SIZE_EXTENSION_EXIST;
		}
		if (hasExtensionHeaderBlock())
		{
			sizeField |= MASK_DO_EXT_HEADERS_EXIST;
		}
		
		return sizeField;
	}
	
	/**
	 * Get the total size of the packet (header and payloads).	 This is not
	 * to be confused with the offset to the beginning of the payloads.
	 * 
	 * <p>The packet size may have a value that is larger than can be held by 
	 * an unsigned short (65,535).  If so, the method will return the correct
	 * size, but the header size will be larger.
	 * 
	 * @return the total size of the packet (header and payloads).
	 */
	protected int getPacketSize()
	{
		int packetSize;
		
		final ByteArray byteArray = getByteArray();
		if (byteArray != null)
		{
			//Computes the packet size when the extension gene may not exist.
			final int sizeField = byteArray.readUShort(OFFSET_TO_SIZE);
			
			int sizeExtension;
			if ((sizeField & MASK_DOES_SIZE_EXTENSION_EXIST) == 0)
			{
				sizeExtension = 0;
			}
			else
			{
				sizeExtension = byteArray.readUShort(getOffsetToPacketSizeExtension());
			}
			
			// Example: field 0x4E20 (extension bit set, low bits 3616) and extension 1 give (1 <<
			// 14) | 3616 = 20000.
			packetSize = (sizeExtension << NUM_BITS_IN_UNEXTENDED_SIZE)
					| (sizeField & MASK_UNEXTENDED_SIZE);
		}
		else
		{
			if (getPacket() != null)
			{
				packetSize = getPacket().getSize();
			}
			else
			{
				packetSize = getSize();
			}
		}
		
		return packetSize;
	}
	
	/**
	 * Return a bitmask indicating which optional fields are present.
	 * 
	 * @return a bitmask indicating which optional fields are present.
	 */
	int getFlags() 
	{ 
		final ByteArray guts = getByteArray();
		if ((m_flags == UNINITIALIZED_FLAGS_FIELD) && (guts != null))
		{
			m_flags = readFlags(guts, 0);
		}
		return m_flags; 
	}
	
	private static short readFlags(final ByteArray guts, final int offset)
	{
		return BigEndian.readUByte(guts, offset + OFFSET_TO_FLAGS);
	}

	/**
	 * Set m_flags.
	 */
	private void setFlags(final int flags)
	{
		m_flags = flags;
		if (getByteArray() != null)
		{
			// Only the low byte is stored.
			getByteArray().set((byte) m_flags, OFFSET_TO_FLAGS);
		}
	}
	
	private void setFlag(final int flagBit)
	{
		final int oldFlags = getFlags();
		// Does nothing while the flags are still uninitialised. This is why the constructors call
		// setFlags before any setter that adds a part.
		if (oldFlags != UNINITIALIZED_FLAGS_FIELD)
		{
			setFlags(oldFlags | flagBit);
		}
	}
	
	private void clearFlag(final int flagBit)
	{
		final int oldFlags = getFlags();
		if (oldFlags != UNINITIALIZED_FLAGS_FIELD)
		{
			setFlags(oldFlags & ~flagBit);
		}	
	}
	
	public boolean isAckRequired()
	{
		return (getFlags() & FLAG_IS_ACK_REQUIRED) != 0;
	}
	
	public void setIsAckRequired(final boolean isAckRequired)
	{
		if (isAckRequired)
		{
			setFlag(FLAG_IS_ACK_REQUIRED);
		}
		else
		{
			clearFlag(FLAG_IS_ACK_REQUIRED);
		}
	}

	/**
	 * Gets encoded HTTP status.  This consists of the 1-indexed HTTP method field
	 * and the 10-bit HTTP response code.
	 * 
	 * @return the encoded HTTP method and status code.
	 */
	short getHttpCode()
	{
		if (m_httpCode == UNINITIALIZED_HTTP_CODE)
		{
			if (getByteArray() != null)
			{
				m_httpCode = getByteArray().readShort(OFFSET_TO_HTTP_CODE);
			}
		}
		return m_httpCode;
	}
	
	public short getHttpMethod()
	{
		final short httpCode = getHttpCode();
		// An uninitialised code reads as GET with status 0, that is, a command.
		if (httpCode == UNINITIALIZED_HTTP_CODE)
		{
			return HTTP_CODE_GET;
		}
		else
		{
			return (short) ((httpCode & MASK_OF_HTTP_METHOD) >> BITS_IN_HTTP_STATUS_CODE);
		}
	}
	
	public short getHttpStatusCode()
	{
		final short httpCode = getHttpCode();
		if (httpCode == UNINITIALIZED_HTTP_CODE)
		{
			return 0;
		}
		else
		{
			return (short) (httpCode & MASK_OF_HTTP_STATUS_CODE);
		}
	}
	
	private void setHttpCode(final short code) throws NPException
	{
		validateHttpCode(code);
		
		// Changing the status to or from 0 switches between command and response, and with it
		// whether the data source is the requester or the responder. The old source is captured
		// first so the extension headers can be updated.
		final boolean wasCommand = isCommand();
		final InstrumentId old = getDataSource();
		
		m_httpCode = code;
		if (getByteArray() != null)
		{
			BigEndian.writeShort(getByteArray(), OFFSET_TO_HTTP_CODE, code);
		}

		if (wasCommand != isCommand())
		{
			updateDataSourceInExtHdrs(old, getDataSource());
		}
	}
	
	public void setHttpMethod(final short method)
	{
		final short shiftedMethod = (short) (method << BITS_IN_HTTP_STATUS_CODE);
		// The method must fit in bits 10-13 (0 to 15); for example 16 shifts to 0x4000 and is
		// rejected. Values 5 to 15 pass here but fail validateHttpCode.
		if ((shiftedMethod & ~MASK_OF_HTTP_METHOD) != 0)
		{
			throw new IllegalArgumentException("In NCHeader, invalid HTTP method of " + method);
		}

		int httpCode = getHttpCode();
		if (httpCode == UNINITIALIZED_HTTP_CODE)
		{
			httpCode = 0;
		}
		else
		{
			httpCode &= ~MASK_OF_HTTP_METHOD;
		}
		setHttpCode((short) (httpCode | shiftedMethod));
	}

	public void setHttpStatusCode(final short statusCode)
	{
		// Only 0 to 1023 fit. validateHttpCode then also rejects 1 to 99 and 600 to 1023.
		if ((statusCode & ~MASK_OF_HTTP_STATUS_CODE) != 0)
		{
			throw new IllegalArgumentException("Invalid HttpStatusCode of " + statusCode);
		}
		int httpCode = getHttpCode();
		if (httpCode == UNINITIALIZED_HTTP_CODE)
		{
			// 1024 is GET (1) shifted past the 10 status bits.
			httpCode = 1024; //Sets initial HTTP method to get.
		}
		else
		{
			httpCode &= ~MASK_OF_HTTP_STATUS_CODE;
		}
		setHttpCode((short) (httpCode | statusCode));
	}

	/**
	 * Test whether the packet is a command.
	 * 
	 * @return <code>true</code> if the packet is a command.
	 */
	public boolean isCommand() 
	{ 
		return getHttpStatusCode() == 0;
	}
	
	/**
	 * Test whether the packet is a response.
	 * 
	 * @return <code>true</code> if the packet is a response.
	 */
	public boolean isResponse() 
	{ 
		return !isCommand();
	}
	
	/**
	 * Test whether the packet contains the time, sequence no, and 
	 * requester gene.
	 * 
	 * @return <code>true</code> if the packet contains the time, sequence no,
	 * and requester gene.
	 */
	public boolean hasTime() 
	{ 
		return hasTime(getFlags()); 
	}
	
	private static boolean hasTime(final int flags)
	{
		return (flags & FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT) != 0; 
	}
	
	/**
	 * Time in nanoseconds since January 1, 1970.
	 *
	 * @return time in nanoseconds since January 1, 1970.
	 */
	@Override
	public long getTime()
	{
		// Resolution is milliseconds; setTime truncates, so 1,500,999 ns is stored as 1 ms and
		// reads back as 1,000,000 ns.
		return getTimeInMillis() * 1000000L;
	}

	/**
	 * Time in milliseconds since January 1, 1970.
	 *
	 * @return time in milliseconds since January 1, 1970.
	 */
	public long getTimeInMillis() 
	{
		if (!hasTime()) return DEFAULT_TIME_IN_MILLIS;
	
		// A real time of 0 equals the sentinel, so it is simply re-read from the bytes on each
		// call.
		if (m_timeInMillis == DEFAULT_TIME_IN_MILLIS)
		{
			if (getByteArray() != null)
			{
				m_timeInMillis = BigEndian.readUPartOfLong(getByteArray(), OFFSET_TO_TIME, SIZE_OF_TIME);
			}
		}
		
		return m_timeInMillis;
	}
	
	/**
	 * @return the time as a java.util.Date.
	 */
	@Override
	public Date getDate()
	{
		return new Date(getTimeInMillis());
	}

	/**
	 * Change the time in nanoseconds.
	 * 
	 * <p>This method will ensure that the time, sequence number, and requester
	 * are present.
	 *
	 * <p>The byte size of the packet may change when calling this method.
	 *
	 * @param timeInNanos the time in nanoseconds
	 * @return true if the actual size of the packet header size may have
	 *         changed; false otherwise.
	 */
	public final boolean setTime(final long timeInNanos) 
	{
		return setTimeInMillis(timeInNanos / 1000000L);
	}

	/**
	 * Change the time in milliseconds.
	 * 
	 * <p>This method will ensure that the time, sequence number, and requester
	 * are present.
	 *
	 * <p>The byte size of the packet may change when calling this method.
	 *
	 * @param timeInMillis the time in milliseconds
	 * @return true if the actual size of the packet header size may have
	 *         changed; false otherwise.
	 */
	public final boolean setTimeInMillis(final long timeInMillis)
	{
		boolean hasSizeChanged = false;
		if (!hasTime())
		{
			// This must run before setFlag: while m_guts is set, changing the flag first would
			// make load() parse the old bytes with the new layout.
			extensionHeadersChanged();
			setFlag(FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT);
			
			hasSizeChanged = true;
		}
		
		m_timeInMillis = timeInMillis;
		if (getByteArray() != null)
		{
			// Stored as an unsigned 48-bit big-endian count of milliseconds.
			BigEndian.writePartOfLong(getByteArray(), OFFSET_TO_TIME, m_timeInMillis, SIZE_OF_TIME);
		}
		return hasSizeChanged; 
	}
	
	/**
	 * The sequence number, time and requester share one presence flag.
	 */
	public boolean hasSeqNo()
	{
		return hasTime();
	}
	
	/**
	 * Get the requester's sequence number.
	 * 
	 * @return the requester's sequence number.
	 */
	@Override
	public int getSeqNo() 
	{ 
		if (!hasSeqNo()) return DEFAULT_SEQ_NO;
	
		if (!m_isSeqNoInitialized)
		{
			if (getByteArray() != null)
			{
				m_seqNo = getByteArray().readUShort(OFFSET_TO_SEQUENCE);
				m_isSeqNoInitialized = true;
			}
		}
		return m_seqNo; 
	}
	
	/**
	 * Sets the requester's sequence number.
	 * 
	 * @param seqNo the sequence number.
	 * @return <code>true</code> if the packet size may have changed.
	 */
	protected boolean setSeqNo(final int seqNo)
	{
		boolean hasSizeChanged = false;
		if (!hasSeqNo())
		{
			extensionHeadersChanged();
			setFlag(FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT);
			
			hasSizeChanged = true;
		}
		
		m_seqNo = seqNo;
		m_isSeqNoInitialized = true;
		if (getByteArray() != null)
		{
			// Only the low 16 bits are stored; reads return 0 to 65535.
			BigEndian.writeShort(getByteArray(), OFFSET_TO_SEQUENCE, (short) seqNo);
		}
		return hasSizeChanged;
	}

	public boolean hasRequester()
	{
		return hasTime();
	}
	
	/**
	 * Get the requester.
	 * 
	 * @return the requester.
	 */
	public InstrumentId getRequester() 
	{ 
		if (!hasRequester()) return TokenConstants.UNKNOWN_INSTRUMENT;
	
		// The cache is compared by identity with UNKNOWN_INSTRUMENT, which also means not yet
		// read.
		if (m_requester == TokenConstants.UNKNOWN_INSTRUMENT)
		{
			if (getByteArray() != null)
			{
				m_requester = PacketUtils.readInstrumentId(getByteArray(), OFFSET_TO_REQUESTER);
			}
		}
		return m_requester; 
	}
	
	/**
	 * Set the requester.
	 * 
	 * @return <code>true</code> if the packet size may have changed.
	 */
	protected final boolean setRequester(final InstrumentId requester) 
	{
		if (requester == null) return false;
		
		boolean hasSizeChanged = false;
		
		if (!hasRequester())
		{
			extensionHeadersChanged();
			setFlag(FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT);
			
			hasSizeChanged = true;
		}
		
		if (getRequester() != requester)
		{
			final InstrumentId old = m_requester;
			m_requester = requester;
			
			if (getByteArray() != null)
			{
				PacketUtils.writeInstrumentId(m_requester, getByteArray(), OFFSET_TO_REQUESTER);
			}
			// A command's data source is its requester, so the extension headers follow a
			// requester change.
			if (isCommand())
			{
				updateDataSourceInExtHdrs(old, m_requester);
			}
		}
		return hasSizeChanged;
	}
	
	public boolean removeTimeSeqNoAndRequester()
	{
		if (hasTime())
		{
			extensionHeadersChanged();
			
			clearFlag(FLAG_ARE_TIME_SEQ_NO_AND_REQUESTER_PRESENT);
			
			m_timeInMillis = DEFAULT_TIME_IN_MILLIS;
			m_seqNo = DEFAULT_SEQ_NO;
			m_isSeqNoInitialized = false;
			final InstrumentId old = m_requester;
			m_requester = TokenConstants.UNKNOWN_INSTRUMENT;
			
			if (isCommand())
			{
				updateDataSourceInExtHdrs(old, m_requester);
			}
		}
		
		return false;
	}

	/**
	 * Indicates whether the packet contains the responder.  Often there 
	 * is no responder in a command packet.
	 * 
	 * @return <code>true</code> if the packet contains the responder.
	 */
	public boolean hasResponder() 
	{ 
		return hasResponder(getFlags());
	}
	
	private static boolean hasResponder(final int flags)
	{
		return (flags & FLAG_IS_RESPONDER_PRESENT) != 0; 
	}
	
	private int getOffsetToResponder()
	{
		return hasTime() ? OFFSET_TO_RESPONDER_IF_TIME : OFFSET_TO_RESPONDER_IF_NO_TIME;
	}
	
	private static int getOffsetToResponder(final int flags)
	{
		return hasTime(flags) ? OFFSET_TO_RESPONDER_IF_TIME : OFFSET_TO_RESPONDER_IF_NO_TIME;
	}
	
	/**
	 * Get the responder.
	 * 
	 * @return the responder.
	 */
	public InstrumentId getResponder() 
	{ 
		if (!hasResponder()) return TokenConstants.UNKNOWN_INSTRUMENT;
	
		if (m_responder == TokenConstants.UNKNOWN_INSTRUMENT)
		{
			if (getByteArray() != null)
			{
				m_responder = PacketUtils.readInstrumentId(getByteArray(), getOffsetToResponder());
			}
		}
		return m_responder; 
	}
	
	/**
	 * Sets the responder.
	 * 
	 * @return <code>true</code> if the size of the header will change.
	 */
	final boolean setResponder(final InstrumentId responder)
	{
		if (responder == null) return false;
		
		boolean hasSizeChanged = false;
		
		if (!hasResponder())
		{
			extensionHeadersChanged();
			setFlag(FLAG_IS_RESPONDER_PRESENT);
			
			hasSizeChanged = true;
		}
		
		if (getResponder() != responder)
		{
			final InstrumentId old = m_responder;
			m_responder = responder;
			
			if (getByteArray() != null)
			{
				PacketUtils.writeInstrumentId(m_responder, getByteArray(), getOffsetToResponder());
			}
			// A response's data source is its responder.
			if (isResponse())
			{
				updateDataSourceInExtHdrs(old, m_responder);
			}
		}
		return hasSizeChanged;
	}

	public boolean removeResponder()
	{
		if (hasResponder())
		{
			extensionHeadersChanged();
			clearFlag(FLAG_IS_RESPONDER_PRESENT);
			
			final InstrumentId old = m_responder;
			m_responder = TokenConstants.UNKNOWN_INSTRUMENT;
			
			if (isResponse())
			{
				updateDataSourceInExtHdrs(old, m_responder);
			}
		}
		return false;
	}

	/**
	 * Returns the data source of this packet: the requester for a command
	 * and the responder for a response.
	 *
	 * @return the data source.
	 */
	@Override
	public InstrumentId getDataSource()
	{
		if (isCommand())
		{
			return getRequester();
		}
		else
		{
			return getResponder();
		}
	}
	
	private boolean hasCommandURL()
	{
		return hasCommandURL(getFlags());
	}
	
	private static boolean hasCommandURL(final int flags)
	{
		// The command is present unless the packet is a retransmission.
		return (flags & FLAG_IS_THIS_A_RETX) == 0;
	}
	
	int getOffsetToCommand() 
	{
		if (hasResponder()) 
		{
			return getOffsetToResponder() + SIZE_OF_RESPONDER;
		} 
		else 
		{
			return getOffsetToResponder();
		}
	}
	
	private static int getOffsetToCommand(final int flags) 
	{
		if (hasResponder(flags)) 
		{
			return getOffsetToResponder(flags) + SIZE_OF_RESPONDER;
		} 
		else 
		{
			return getOffsetToResponder(flags);
		}
	}

	/**
	 * Reads the command of the packet starting at the given offset.
	 */
	static NmxField getCommand(final ByteArray guts, final int offset)
	{
		final short flags = readFlags(guts, offset);
		if (!hasCommandURL(flags)) return PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST;
		
		// The flags are read at the given offset, but the command offset they yield is relative to
		// the packet start, so the offset is added back.
		return BinaryRdfFieldLoader.get().load(guts, offset + getOffsetToCommand(flags));
	}

	/**
	 * Get the command.
	 * 
	 * @return the command.
	 */
	public final NmxField getCommand()
	{
		if (!hasCommandURL()) return PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST;
		
		if (m_command == null)
		{
			if (getByteArray() != null)
			{
				m_command = BinaryRdfFieldLoader.get().load(getByteArray(), getOffsetToCommand());
			}
		}
		// BLANK_TOKEN stands in when there are no bytes and no command has been set.
		if (m_command == null)
		{
			return TokenConstants.BLANK_TOKEN;
		}
		return m_command; 
	}
	
	private static NmxField getCommand(final int flags, final ByteArray guts)
	{
		if (!hasCommandURL(flags)) return PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST;
	
		NmxField command = null;
		if (guts != null)
		{
			command = BinaryRdfFieldLoader.get().load(guts, getOffsetToCommand(flags));
		}
		if (command == null)
		{
			return TokenConstants.BLANK_TOKEN;
		}
		return command;
	}
	
	/**
	 * Get the byte length of the command.
	 * 
	 * @return the byte length of the command or 0 if the packet doesn't
	 * contain a command.
	 */
	int getCommandLength()
	{ 
		if (!hasCommandURL()) return 0;
		
		return getCommand().getByteSize();
	}

	private static int getCommandLength(final int flags, final ByteArray guts)
	{ 
		if (!hasCommandURL(flags)) return 0;
		
		return getCommand(flags, guts).getByteSize();
	}
	
	/**
	 * Set the command.  This is difficult to describe, but the basic idea is
	 * to minimize changes to byte offsets as long as possible.
	 * 
	 * @param newCommand the command being set.
	 * @return <code>true</code> if the size of the header has changed.
	 */
	protected final boolean setCommand(final NmxField newCommand) 
	{ 
		if (newCommand == null) return false;
		
		NmxField currentCommand;
		try
		{
			if (!hasCommandURL())
			{
				currentCommand = null;
			}
			else
			{
				currentCommand = getCommand();
			}
		}
		catch (NPException xcpt)
		{
			currentCommand = null;
		}
		
		// A retransmit request carries no command bytes; it is marked only by FLAG_IS_THIS_A_RETX.
		if (newCommand.equals(PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST))
		{
			if (hasCommandURL())
			{
				extensionHeadersChanged();
				
				m_command = null;
				setFlag(FLAG_IS_THIS_A_RETX);
				return true;
			}
			
			return false;
		}
		
		//Prefer to keep the old command if it has the same value.
		if ((currentCommand != null) && currentCommand.equals(newCommand)) return false;
												
		//Prefer to change an existing value if its a simple field (same size 
		//and its been parsed).
		if ((getByteArray() != null)
				&& (currentCommand != null)
				&& (newCommand.getByteSize() == currentCommand.getByteSize()))
		{
			m_command = newCommand;
			m_command.write(getByteArray(), getOffsetToCommand());

			clearFlag(FLAG_IS_THIS_A_RETX);
									
			return false;
		}
		
		//Now we start getting drastic
		extensionHeadersChanged();
			
		clearFlag(FLAG_IS_THIS_A_RETX);
		m_command = newCommand;
			
		return true;
	}
	
	private boolean hasPacketSizeExtension()
	{
		return (getSizeField() & MASK_DOES_SIZE_EXTENSION_EXIST) != 0;
	}

	private int getOffsetToPacketSizeExtension() 
	{
		return getOffsetToCommand() + getCommandLength();
	}
	
	private static int getOffsetToPacketSizeExtension(final ByteArray guts)
	{
		final int flags = readFlags(guts, 0);
		return getOffsetToCommand(flags) + getCommandLength(flags, guts);
	}

	@Override
	public boolean hasExtensionHeaderBlock()
	{
		// Without bytes, the block exists only if extension headers are held. With bytes, the
		// stored flag bit decides.
		if (getByteArray() == null)
		{
			return ((getExtHeaders() != null) && (getExtHeaders().size() > 0));
		}
		return (getSizeField() & MASK_DO_EXT_HEADERS_EXIST) != 0; 
	}
	
	@Override
	public int getOffsetToExtHdrBlkSize() 
	{ 
		// Cached until resetHeaderSize().
		if (m_offsetToExtensionHeaderBlockSize < 0)
		{
			if (hasPacketSizeExtension())
			{
				m_offsetToExtensionHeaderBlockSize = getOffsetToPacketSizeExtension() + SIZE_OF_PACKET_SIZE_EXTENSION;
			}
			else
			{
				m_offsetToExtensionHeaderBlockSize = getOffsetToPacketSizeExtension();
			}
		}
		return m_offsetToExtensionHeaderBlockSize; 
	}
	
	@Override
	public TokenDictionary getTokens() 
	{ return (getPacket() == null) ? null : getPacket().getTokens(); }
		
	@Override
	public final void write(final DataOutput stream) throws IOException
	{
		if (getByteArray() == null)
		{
			stream.writeShort(getVersion());
			
			final int sizeField = getSizeField();
			stream.writeShort(sizeField);
	
			stream.writeByte(getFlags());
			
			stream.writeShort(getHttpCode());
			
			if (hasTime())
			{
				final byte[] timeBytes = new byte[SIZE_OF_TIME];
				BigEndian.writePartOfLong(timeBytes, 0, getTimeInMillis(), SIZE_OF_TIME);
				stream.write(timeBytes);
		
				stream.writeShort(getSeqNo());
				
				PacketUtils.writeInstrumentId(getRequester(), stream);
			}
			
			if (hasResponder())
			{
				PacketUtils.writeInstrumentId(getResponder(), stream);
			}
			
			if (hasCommandURL())
			{
				final NmxField command = getCommand();
				command.write(stream);
			}
	
			if ((sizeField & MASK_DOES_SIZE_EXTENSION_EXIST) != 0)
			{
				// Writes the packet size bits above the low 14.
				stream.writeShort((short) (getPacketSize() >> NUM_BITS_IN_UNEXTENDED_SIZE));
			}
			if ((sizeField & MASK_DO_EXT_HEADERS_EXIST) != 0)
			{
				writeExtHdrs(stream);
			}
		}
		else
		{
			// getSize() is the header size, so only the header bytes are copied.
			stream.write(getByteArray().getArray(), 0, getSize());
		}
	}
	
	private void load() throws IOException
	{
		if (getByteArray() != null)
		{
			load(new DataInputStream(getByteArray().getInputStream()));
		}
	}
		
	/**
	 * Initialize the header fields and extension headers from the given stream.
	 * 
	 * @param stream the stream holding the header.
	 * @throws FieldException if an embedded field can't be parsed.
	 * @throws EOFException if the end of the stream was reached.
	 * @throws IOException if another unexpected IO error occurs.
	 */
	private void load(final DataInput stream) throws IOException, NPException
	{
		setVersion(stream.readUnsignedShort());
		
		final int sizeField = stream.readUnsignedShort();			
		
		setFlags(stream.readUnsignedByte());
		
		setHttpCode((short) stream.readUnsignedShort());
									
		if (hasTime())
		{
			final byte[] timeBytes = new byte[SIZE_OF_TIME];
			stream.readFully(timeBytes);
			setTimeInMillis(BigEndian.readUPartOfLong(timeBytes, 0, SIZE_OF_TIME));
			
			setSeqNo(stream.readUnsignedShort());
			
			setRequester(PacketUtils.readInstrumentId(stream));
		}
		
		if (hasResponder())
		{
			setResponder(PacketUtils.readInstrumentId(stream));
		}
		
		if (hasCommandURL())
		{
			setCommand(BinaryRdfFieldLoader.get().load(stream));
		}

		if ((sizeField & MASK_DOES_SIZE_EXTENSION_EXIST) != 0)
		{
			stream.readUnsignedShort();
		}
		if ((sizeField & MASK_DO_EXT_HEADERS_EXIST) != 0)
		{
			loadExtHdrsFromStream(stream);
		}
	}
	
	private int m_headerSize = -1;
	
	@Override
	public int getSize()
	{
		// Cached until resetHeaderSize().
		if (m_headerSize < 0)
		{
			// The header runs to the end of the command, plus the extension block and its 2-byte
			// size when present.
			int headerSize = getOffsetToPacketSizeExtension(); //end of command
			if (hasExtensionHeaderBlock())
			{
				headerSize += getExtHdrBlkSize();
				headerSize += SIZE_OF_PACKET_SIZE_EXTENSION; //size of ext hdr blk size
			}
			
			int packetSize;
			if (getByteArray() != null)
			{
				packetSize = getSize(getByteArray(), 0);
			}
			else
			{
				packetSize = headerSize;
				if (getPacket() != null)
				{
					packetSize += getPacket().getPayloadsSize();
				}
			}
			// A packet larger than 16383 bytes needs the 2-byte size extension in the header.
			// Example: a header whose command ends at 20, with no extension block, in a 20000-byte
			// packet is 22 bytes.
			if (packetSize > MASK_UNEXTENDED_SIZE)
			{
				headerSize += SIZE_OF_PACKET_SIZE_EXTENSION; //size of packet size extension
			}
			m_headerSize = headerSize;
		}
		
		return m_headerSize;
	}
	
	static int getVersion(final byte[] guts)
	{
		return BigEndian.readUShort(guts, OFFSET_TO_VERSION);
	}
	
	static int getVersion(final ByteArray guts)
	{
		return guts.readUShort(OFFSET_TO_VERSION);
	}
	
	static int getSize(final byte[] guts)
	{
		return getSize(guts, 0);
	}
	
	static int getSize(final byte[] guts, final int offset)
	{
		return getSize(new ByteArray(guts), offset);
	}
	
	static int getSize(final ByteArray array, final int offset)
	{
		final int sizeField = array.readUShort(offset + OFFSET_TO_SIZE);
		if ((sizeField & MASK_DOES_SIZE_EXTENSION_EXIST) == 0)
		{
			return sizeField & MASK_UNEXTENDED_SIZE;
		}
		
		// Views the bytes from the offset, so command offsets computed from the flags are relative
		// to this packet.
		return computePacketSizeUsingSizeExtension(new ByteArray(array, offset, array.getLength() - offset), sizeField);
	}
	
	/**
	 * Read the packet size from an incoming stream.  
	 * 
	 * <P>The actual stream will not contain the entire 
	 * packet upon return.  However, it will contain bytes leading up to the 
	 * extension gene, if it exists.
	 * 
	 * @return the (unsigned) packet size read from the stream.
	 * 
	 * @throws IOException if another unexpected IO error occurs.
	 */
	static int readPacketSize(final DataInput stream, final ByteArray startOfPacket) throws IOException
	{
		// The caller supplies bytes 0-1; only the size field is read here, into bytes 2-3.
		ensureEnoughArrayLength(startOfPacket, 4, 2);
		stream.readFully(startOfPacket.getArray(), 2, 2);
		int packetOffset = 4;
		
		final int sizeField = startOfPacket.readUShort(2);
		int packetSize;
		if ((sizeField & MASK_DOES_SIZE_EXTENSION_EXIST) == 0)
		{
			packetSize = sizeField & MASK_UNEXTENDED_SIZE;
		}
		else
		{
			//Read a fixed 2K block, assumed to include the size extension.
			final int enoughBytesToIncludeSizeExtension = 2048;
			ensureEnoughArrayLength(startOfPacket, enoughBytesToIncludeSizeExtension, packetOffset);
			stream.readFully(startOfPacket.getArray(), packetOffset, enoughBytesToIncludeSizeExtension - packetOffset);
			packetOffset = enoughBytesToIncludeSizeExtension;
			
			packetSize = computePacketSizeUsingSizeExtension(startOfPacket, sizeField);
		}
		
		// Trims the view to the bytes actually read.
		if (packetOffset < startOfPacket.getLength())
		{
			startOfPacket.setArray(startOfPacket.getArray(), startOfPacket.getOffset(), packetOffset);
		}

		return packetSize;
	}
	
	/**
	 * Iff the length of the given array is shorter than the given length,
	 * this method sets the underlying byte array to a new array with the 
	 * given length and copies the first numBytesToPreserve into the new array.
	 * 
	 * <P>The offset and numBytesToPreserve must be within the original
	 * length; otherwise an IndexOutOfBoundsException is thrown.
	 */
	private static void ensureEnoughArrayLength(final ByteArray array, final int requiredLength, final int numBytesToPreserve)
	{
		// Only numBytesToPreserve bytes are carried over; the rest of the new array is zero.
		if (array.getLength() < requiredLength)
		{
			final byte[] newUnderlyingArray = new byte[requiredLength];
			System.arraycopy(array.getArray(), array.getOffset(), newUnderlyingArray, 0, numBytesToPreserve);
			array.setArray(newUnderlyingArray);
		}
	}
	
	private static int computePacketSizeUsingSizeExtension(final ByteArray headerBytes, final int sizeField)
	{
		final int packetSizeExtension;
		try
		{
			packetSizeExtension = headerBytes.readUShort(getOffsetToPacketSizeExtension(headerBytes));
		}
		catch (Exception xcpt)
		{
			throw NpExceptionFactory.instance().create("Invalid packet in stream--unable to read size", xcpt);
		}
		return (packetSizeExtension << NUM_BITS_IN_UNEXTENDED_SIZE)
				| (sizeField & MASK_UNEXTENDED_SIZE);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof NCHeader)) return false;
		final NCHeader that = (NCHeader) obj;
		
		// Compares decoded fields, not raw bytes, so a parsed and a built header with the same
		// content are equal.
		if (this.getSize() != that.getSize()) return false;
		
		if (this.getVersion() != that.getVersion()) return false;
		if (this.getFlags() != that.getFlags()) return false;
		if (this.getHttpCode() != that.getHttpCode()) return false;
		
        if (this.getTimeInMillis() != that.getTimeInMillis()) return false;
        if (this.getSeqNo() != that.getSeqNo()) return false;
        if (!EqualsHelper.equalsCheckingNull(this.getRequester(), that.getRequester()))
        	return false;
        if (!EqualsHelper.equalsCheckingNull(this.getResponder(), that.getResponder()))
        	return false;
        if (!EqualsHelper.equalsCheckingNull(this.getCommand(), that.getCommand()))
        	return false;
        
        if (!EqualsHelper.equalsListWithNullAsEmpty(this.getExtHeaders(), that.getExtHeaders()))
        	return false;
        
        return true;
	}
	
	@Override
	public int hashCode()
	{
		// Uses only fields that equals also compares, so equal headers hash alike.
		int h = getSeqNo();
		h = 31*h + (int)(getTime() ^ (getTime() >>> 32));
		
		return h;
	}
	
	@Override
	public String toString()
	{
		final StringBuffer buf = new StringBuffer("NC ");
		if (getHttpStatusCode() != 0)
		{
			buf.append("response ");
			buf.append(getHttpStatusCode());
			buf.append(" to ");
		}
		buf.append(HTTP_METHOD_NAMES[getHttpMethod()]);
		buf.append(' ');
		buf.append(getCommand());
		buf.append(": ");
				
		if (hasTime())
		{
			buf.append("time ");
			buf.append(getTimeInMillis());
			buf.append(" ms, seqNo ");
			buf.append(getSeqNo());
			buf.append(", requester ");
			buf.append(getRequester());
		}
		if (hasResponder())
		{
			if (hasTime())
			{
				buf.append(", ");
			}
			
			buf.append("responder ");
			buf.append(getResponder());
		}
		if (hasTime() || hasResponder())
		{
			buf.append(", ");
		}
		buf.append("flags 0x");
		buf.append(Integer.toHexString(getFlags()));
		
		return buf.toString();
	}
}
