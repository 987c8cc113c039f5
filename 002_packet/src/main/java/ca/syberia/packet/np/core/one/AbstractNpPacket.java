/*
 * Abstract base for packets whose fixed header and payloads are read from a byte array or built
 * from field values, with subclasses supplying the concrete header through the createHeader
 * methods. The header is created lazily from the bytes, while the end time and time tolerance are
 * worked out from the payloads once and cached until a reset. An optional NpStructure, shared per
 * band id through NpStructureCache, lets a same-size packet read its band id and payload time span
 * straight from the bytes. resetToSimilarPacket reuses this object for new bytes of equal length
 * and otherwise asks NpPacketFactory for a new packet.
 */
package ca.syberia.packet.np.core.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.ContiguousTolerancePacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.InclusiveExclusiveToleranceTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public abstract class AbstractNpPacket extends AbstractNmxPacket implements NPPacket
{

	/**
	 * Set by the field-value constructors or built on first getHeader() call from the byte array.
	 */
	private volatile NpHeader            m_header;
	/**
	 * Long.MIN_VALUE means the end time is not yet computed; resetEndTime() puts it back and
	 * loadEndTime() fills it.
	 */
	private volatile long                m_endTime = Long.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE means "not yet computed"; getTimeTolerance() replaces it, and
	 * resetToSimilarPacket puts it back.
	 */
	private volatile int                 m_timeTolerance = Integer.MIN_VALUE;
	/**
	 * Set only through setMetaPacket, and only after its checks pass.
	 */
	private volatile NPPacket            m_metaPacket;
	/**
	 * Layout shared with other packets of the same band, taken from a cache or built by
	 * getStructure().
	 */
	private volatile NpStructure         m_structure;

	public AbstractNpPacket(int capacity, DataInput in) throws IOException
	{
		super(capacity, in);
	}

	public AbstractNpPacket(int capacity, int packetSize, DataInput in) throws IOException
	{
		super(capacity, packetSize, in);
	}

	public AbstractNpPacket(ByteArray array)
	{
		this(array, 0);
	}

	public AbstractNpPacket(ByteArray array, int offset)
	{
		super(array, offset);
	}

	public AbstractNpPacket(ByteArray array, int offset, NpStructure structure)
	{
		this(array, offset);
		m_structure = structure;
	}

	public AbstractNpPacket(int capacity, int packetSize, ByteArray array, int offset)
	{
		super(capacity, packetSize, array, offset);
	}

	public AbstractNpPacket(byte[] packetArray, int packetOffset, int packetSize)
	{
		super(packetArray, packetOffset, packetSize);
	}

	public AbstractNpPacket(NmxPacket from)
	{
		super(from);
	}

	public AbstractNpPacket(NpHeader header)
	{
		m_header = createHeader(this, header);
	}

	public AbstractNpPacket(int version, int seqNo, int metaSeqNo, long time, Position pos, BandId id, NmxField bandName)
	{
		m_header = createHeader(this, version, seqNo, metaSeqNo, time, pos, id, bandName);
	}

	/**
	 * Looks the structure up by band id; at this point m_structure is still null, so the band id
	 * comes from the header alone. On a cache miss the structure built from this packet is stored
	 * for later packets of that band.
	 */
	public AbstractNpPacket(ByteArray array, int offset, NpStructureCache cache)
	{
		this(array, offset);
		if(cache != null)
		{
			m_structure = cache.get(getBandId());
			if(m_structure == null)
			{
				m_structure = getStructure();
				cache.put(getBandId(), m_structure);
			}
		}
	}

	/**
	 * Concrete class must create their own Header
	 */
	protected abstract NpHeader createHeader(NPPacket containingPacket, int version, int seqNo, int metaSeqNo, long time,
	                                         Position pos, BandId id, NmxField bandName);

	/**
	 * Concrete class must create their own Header
	 */
	protected abstract NpHeader createHeader(NPPacket containingPacket, NpHeader from);

	/**
	 * Concrete class must create their own Header
	 */
	protected abstract NpHeader createHeader(NPPacket containingPacket, ByteArray array);

	@Override
	public boolean isCommandPacket()
	{
		return false;
	}

	@Override
	public void validate() throws NPException
	{
		try
		{
			// Any failure here, including the end-time check below, is rethrown wrapped as "Packet
			// validation failed". A gap packet passes the check because its end time is its start
			// plus one.
			getBandId();  // Triggers validation of band ID
			if(getEndTime() <= getTime())
				throw NpExceptionFactory.instance().create("End time must be after start time!");
			for(Payload p:getPayloads())
				p.validate();
		}
		catch(Exception e)
		{
			throw NpExceptionFactory.instance().create("Packet validation failed", e);
		}
    }

	@Override
	synchronized public NPPacket resetToSimilarPacket(ByteArray array, int offset)
	{
		int newSize = readSize(array, offset);
		return resetToSimilarPacket(array, offset, newSize);
	}

	@Override
	synchronized public NPPacket resetToSimilarPacket(ByteArray array, int offset, int size)
	{
		try
		{
			// The object is reused only for bytes of the same length; any other size, or an
			// NPException during the reset, yields a fresh packet from the factory.
			if((size == getByteArray().getLength()))
			{
				// Reset the underlying array
				getByteArray().setArray(array, offset, size);

				// Re-intialize the header
				getHeader().reset(this, getByteArray());

				// Reset flags, counts, etc. in anticipation of re-initialization
				resetEndTime();
				// Cleared here so getTimeTolerance() recomputes it from the new payloads.
				m_timeTolerance = Integer.MIN_VALUE;
				resetPayloads();

				return this;
			}
			else
				return NpPacketFactory.instance().create(array, offset);
		}
		catch(NPException e)
		{
	        return NpPacketFactory.instance().create(array, offset);
		}
	}

	@Override
	public NpHeader   getHeader()
	{
		// Returns null when there is neither a header nor a byte array to build one from.
		if(m_header == null)
		{
			if(getByteArray() == null)
				return null;
			  else
				  m_header = createHeader(this, getByteArray());
		  }
		return m_header;
	}

	@Override
	public int        getVersion()
	{
		return getHeader().getVersion();
	}

	@Override
	public int        getSeqNo()
	{
		return getHeader().getSeqNo();
	}

	@Override
	public int        getMetaSeqNo()
	{
		return getHeader().getMetaSeqNo();
	}

	@Override
	public long       getDataTime()
	{
		return getTime();
	}

	@Override
	public long       getTime()
	{
		return getHeader().getTime();
	}

	/**
	 * Determines if this packet is contiguous, or a 'gap' packet.
	 */
	@Override
	final public boolean isContiguous() throws NPException
	{
		loadEndTime();
		// A packet whose cached end equals its start is a gap packet; loadEndTime() must run first
		// so m_endTime is no longer the sentinel.
		return (getTime() != m_endTime);
	}

	/**
	 * Gets the end time of this packet, NOT inclusive.
	 *
	 * @return Time of the end of this packet, NOT inclusive. If packet is a gap packet, the end
	 *         time will be one past this packet's start time.
	 * @throws NPException
	 *             if an error occurs generating this time.
	 */
	@Override
	final public long getEndTime() throws NPException
	{
		// Example: start 1000 with no payload span gives m_endTime 1000, so a gap packet reports
		// 1001.
		if(isContiguous())
			return m_endTime;
		  else
			  return m_endTime + 1L;
	}

	/**
	 * To be called when internal byte array is reset... signals that next time getEndTime() is called, it should be
	 * recalculated
	 */
	@Override
	protected void   resetEndTime()
	{
		m_endTime = Long.MIN_VALUE;
	}

	private void   loadEndTime() throws NPException
	{
		if(m_endTime == Long.MIN_VALUE)
		{
			// The cached structure is used only when its packet size matches this packet's.
			// Otherwise the end is the latest payload end, starting from the start time. Example:
			// start 1000, payloads end at 1500 and 1800, so the end is 1800. With no payloads the
			// end stays 1000. The end is worked out before it is stored, so no reader sees part of it.
			if((m_structure == null) || (m_structure.getPacketSize() != getSize()))
			{
				long endTime = getTime();
				for(Payload p:getPayloads())
					endTime = Math.max(endTime, p.getEndTime());
				m_endTime = endTime;
			}
			else
				m_endTime = getTime() + m_structure.getPayloadTimeSpan(getByteArray());
		}
	}

	/**
	 * Gets the packet range of this packet, covering its time span and sequence number.
	 *
	 * @see PacketRange
	 * @return The packet range of this packet
	 */
	@Override
	public PacketRange getPacketRange()
	{
		long startTime = getTime();
		long endTime   = getEndTime();
		int  startSeq = getSeqNo();
		
		// Start and end sequence numbers are both this packet's own number, since a packet covers
		// one sequence.
		if(isContiguous())
		{
			int tolerance = getTimeTolerance();
			if(tolerance == 0)
				return new ContiguousPacketRange(startTime, endTime, startSeq, startSeq);
			else
				return new ContiguousTolerancePacketRange(startTime, endTime, startSeq, startSeq, tolerance);
		}
		else
			return new SeparatePacketRange(startTime, endTime, startSeq, startSeq);
	}

	private int getTimeTolerance()
	{
		// Integer.MIN_VALUE doubles as the "not computed" marker and the starting value for the
		// max.
		if(m_timeTolerance == Integer.MIN_VALUE)
		{
			int tolerance = Integer.MIN_VALUE;
			for(Payload payload:getPayloads())
				tolerance = Math.max(tolerance, payload.getTimeTolerance());
			// The largest payload tolerance wins, for example payloads with 0 and 5 give 5; with
			// no payloads the value stays at the marker and becomes 0.
			m_timeTolerance = (tolerance == Integer.MIN_VALUE? 0 : tolerance);
		}
		return m_timeTolerance;
	}
	
	@Override
	public TimeRange getTimeRange()
	{
		int tolerance = getTimeTolerance();
		long endTime = getEndTime();
		// Zero tolerance chooses the plain start-inclusive, end-exclusive range; anything else
		// carries the tolerance along.
		if(tolerance == 0)
			return new InclusiveExclusiveTimeRange(getTime(), endTime);
		else
			return new InclusiveExclusiveToleranceTimeRange(getTime(), endTime, tolerance);
	}

	public Date       getDate()
	{
		return getHeader().getDate();
	}

	@Override
	public Position   getPosition()
	{
		return getHeader().getPosition();
	}

	@Override
	public NmxField   getDataSource()
	{
		return getHeader().getDataSource();
	}

	@Override
	public BandId     getDataBandId()
	{
		return getBandId();
	}

	@Override
	public BandId     getBandId() throws NPException
	{
		try
		{
			// The cached structure, when present, is passed so the header can read the band id
			// from known offsets.
			return getHeader().getBandId(m_structure);
		}
		catch(Exception e)
		{
			throw NpExceptionFactory.instance().create(e);
		}
	}

	public NmxField   getBandName()
	{
		return getHeader().getBandId().getBandName();
	}

	public int        getExtHdrBlkSize()
	{
		return getHeader().getExtHdrBlkSize();
	}

	@Override
	public List<ExtensionHeader>    getExtHeaders()
	{
		return getHeader().getExtHeaders();
	}

	@Override
	public NPPacket   getMetaPacket()
	{
		return m_metaPacket;
	}

	@Override
	public boolean    isRetx()
	{
		return getHeader().isRetx();
	}

	@Override
	public void       setRetx(boolean retx)
	{
		// resetByteArray() runs only when the header's setter returns true; the same pattern holds
		// for the band id, data source, band name and extension header setters below.
		if(getHeader().setRetx(retx))
			resetByteArray();
	}

	@Override
	public boolean    isCalibrating()
	{
		return getHeader().isCalibrating();
	}

	@Override
	public void       setCalibrating(boolean calibrating)
	{
		getHeader().setCalibrating(calibrating);
	}

	@Override
	public void       setSeqNo(int seqNo)
	{
		getHeader().setSeqNo(seqNo);
	}

	public void       setMetaSeqNo(int metaSeqNo)
	{
		getHeader().setMetaSeqNo(metaSeqNo);
	}

	public void       setTime(long time)
	{
		// The cached end time is derived from the start time, so it must be recomputed after the
		// start changes.
		getHeader().setTime(time);
		resetEndTime();
	}

	public void       setPosition(Position pos)
	{
		getHeader().setPosition(pos);
	}

	public void       setBandId(BandId id)
	{
		if(getHeader().setBandId(id))
			resetByteArray();
	}

	public void       setDataSource(InstrumentId id)
	{
		if(getHeader().setDataSource(id))
			resetByteArray();
	}

	public void       setBandName(NmxField bandName)
	{
		if(getHeader().setBandName(bandName))
			resetByteArray();
	}

	@Override
	public void       addExtHeader(ExtensionHeader extHdr)
	{
		if(getHeader().addExtHeader(extHdr))
			resetByteArray();
	}

	@Override
	public void       setMetaPacket(NPPacket metaPacket)
	{
		// A meta packet is accepted only if it is non-null, belongs to a meta band and its
		// sequence number already equals this packet's meta sequence number; anything else is
		// silently ignored.
		if((metaPacket != null) && (metaPacket.getBandId().isMeta()) && (metaPacket.getSeqNo() == getMetaSeqNo()))
		{
			m_metaPacket = metaPacket;
			setMetaSeqNo(m_metaPacket.getSeqNo());
		}
	}

	@Override
	public boolean isDuplicatePacket(NPPacket compareTo)
	{
		// compareTo must not be null, since its version is read first. The header uses its own
		// duplicate test rather than equals, and bodies are compared only for subclasses of this
		// class.
		if((getVersion() == compareTo.getVersion()) && (compareTo instanceof AbstractNpPacket))
		  if(getHeader().isDuplicateHeader(compareTo.getHeader()))
		    return equalsBody((AbstractNpPacket)compareTo);
		return false;
	}

	@Override
	public boolean    equals(Object compareTo)
	{
		if(!(compareTo instanceof AbstractNpPacket))
			return false;
		AbstractNpPacket that = (AbstractNpPacket)compareTo;
		if(getVersion() != that.getVersion())
			return false;
		if(getHeader().equals(that.getHeader()) == false)
			return false;
		return equalsBody(that);
	}

	private boolean equalsBody(AbstractNpPacket that)
	{
		// Both bodies are cut at this packet's header size and length; callers reach this only
		// after the headers matched. Without bytes on either side the decoded payload lists are
		// compared instead.
		if(hasByteArray() && that.hasByteArray())
		{
			ByteArray thisBody = new ByteArray(getByteArray(), getHeaderSize(), getSize() - getHeaderSize());
			ByteArray thatBody = new ByteArray(that.getByteArray(), getHeaderSize(), getSize() - getHeaderSize());
			return thisBody.equals(thatBody);
		}
		else
			return EqualsHelper.equalsCheckingNull(getPayloads(), that.getPayloads());
	}

	@Override
	public int        hashCode()
	{
		// Equal packets have equal headers, so hashing the header alone agrees with equals.
		return getHeader().hashCode();
	}

	@Override
	public String     toString()
	{
		return toString(true);
	}

	@Override
	public String     toStringWithoutFlags()
	{
		return toString(false);
	}

	private String    toString(boolean flags)
	{
		// Produces the header text, a dash and the end time, for example "...-1800", with " ReTx"
		// appended only when flags are wanted and the packet is a retransmission.
		StringBuilder builder = new StringBuilder(getHeader().toStringWithoutFlags());

		builder.append('-');
		builder.append(getEndTime());
		if(flags && isRetx())
			builder.append(" ReTx");
		return builder.toString();
	}

	public NpStructure getStructure()
	{
		// Built once and cached. The header records its band id offsets and lengths, only the
		// first payload's structure is kept, and the payload offset lets getPayloadTimeSpan find
		// that payload in another packet's bytes.
		if(m_structure == null)
		{
		  m_structure = new NpStructure(getSize());
		  getHeader().getStructure(m_structure);
		  List<Payload> payloads = getPayloads();
		  if(!payloads.isEmpty())
		    m_structure.setPayloadStructure(payloads.get(0).getStructure());
		  m_structure.setPayloadOffset(getOffsetToFirstPayload());
		}
		return m_structure;
	}
}
