/*
 * Holds the header logic shared by core-two packet headers, which are backed either by a packet
 * byte array or by in-memory fields only. Setters update cached fields and, when a byte array is
 * present, also write into it at offsets that subclasses supply. Getters read the flags and the
 * meta band name from the byte array on first use and cache them until reset or a setter replaces
 * them. The size word lives in a lazily created AbstractNpCoreTwoSizeField. The extension-header
 * offset grows when the packet size needs the extended form or the band name is stored in full.
 */
package ca.syberia.packet.np.core.two;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.Token;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.one.AbstractNpHeader;
import ca.syberia.packet.np.core.one.NpStructure;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class AbstractNpCoreTwoHeader extends AbstractNpHeader
{
	
	/**
	 * setMetaSeqNo enforces this limit because writeMetaSeqNo stores the value in a single byte.
	 */
	public static final int MAX_META_SEQ_NO = 0xFF;		// 1 byte

	protected static final int OFFSET_TO_SEQUENCE = 4;					// got to skip past size field
	
	/**
	 * Bit masks within the flags byte, shared by writeFlag, getFlags and setFlags.
	 */
	private static final byte FLAG_IS_RETX = 0x01;
	private static final byte FLAG_IS_CALIBRATING = 0x02;
	

	// whether the flags have already been read from the byte array
	private volatile boolean m_flagsSet = false;
	
	//  not necessary to create ever (unless writing packet to stream), so don't instantiate until needed
	private volatile AbstractNpCoreTwoSizeField m_sizeField;
	
	/**
	 * Derived from the data source and the meta band name, so setDataSource, setMetaBandName and
	 * reset each clear it.
	 */
	private volatile BandId	m_metaBandId;
	private volatile NmxField m_metaBandName;
	
	// cached flag values
	private volatile boolean m_isRetx;
	/**
	 * These hold defaults until checkFlags loads them from the byte array or a setter assigns
	 * them.
	 */
	private volatile boolean m_isCalibrating;

	// Constructor for creating a new packet
	protected AbstractNpCoreTwoHeader(final NPPacket packet, final int version,
			final int seq, final int meta, final long time, final Position loc, final BandId bandId)
	{
		super(packet, version, seq, meta, time, loc, bandId);
	}
	
	// Constructor for creating a new packet
	protected AbstractNpCoreTwoHeader(final NPPacket packet, final int version,
			final int seq, final int meta, final long time, final Position loc,
			final InstrumentId src, final Token bandName)
	{
		super(packet, version, seq, meta, time, loc, src, bandName);
	}
	
	// Copy constructor
	protected AbstractNpCoreTwoHeader(final NPPacket parent, final NpHeader header)
	{
		super(parent, header);
		
		// reuse the size field when the versions match
		if (header.getVersion() == getVersion())
			m_sizeField = ((AbstractNpCoreTwoHeader) header).getSizeField();
	}
	
	// Constructor when loading from stream
	protected AbstractNpCoreTwoHeader(final NPPacket packet, final DataInput stream) throws IOException
	{
		super(packet, stream);
	}
	

	// Constructor from an existing header
	protected AbstractNpCoreTwoHeader(final NpHeader header) throws IOException
	{
		super(header);
		
		// reuse the size field when the versions match
		if (header.getVersion() == getVersion())
			setSizeField(((AbstractNpCoreTwoHeader) header).getSizeField());
	}
	

	// Constructor when loading from byte array
	protected AbstractNpCoreTwoHeader(final NPPacket packet, final ByteArray wholePacket)
	{
		super(packet, wholePacket);
	}
	
	/**
	 * Asks the factory first and falls back to LookupToken.get only when the factory returns null.
	 */
	protected static NmxField loadShortBandName(final int token)
	{
		NmxField bandName = NmxFieldFactory.loadLookupToken(token);
		if (bandName == null)
			bandName = LookupToken.get(token);
		return bandName;
	}
	
	
	
	
    /**
     * Clears the flag-loaded marker and the meta band caches before rebinding, so later getters
     * re-read the new packet instead of returning values from the previous one; the size field is
     * left alone here.
     */
    @Override
    public void reset(final NPPacket packet, final ByteArray wholePacket)
    {
    	m_flagsSet = false;
    	m_metaBandId = null;
    	m_metaBandName = null;
    	
    	super.reset(packet, wholePacket);
    }
    
    /**
     * Dropping the size field makes the next getSizeField build a fresh one through
     * createSizeField.
     */
    @Override
    public final void resetHeaderSize()
    {
    	super.resetHeaderSize();
    	m_sizeField = null;
    }
    
	
	/**
	 * getMetaBandName substitutes the blank token for a missing name, so a header without a meta
	 * band reports false.
	 */
	@Override
	public boolean hasMetaBand()
	{
		NmxField metaBandName = getMetaBandName();
		if (metaBandName != null && !metaBandName.equals(TokenConstants.BLANK_TOKEN))
			return true;
		else
			return false;

	}

	/**
	 * Built on first call from the current data source and the meta band name, which is the blank
	 * token when none is set, then cached until invalidated.
	 */
	@Override
	public BandId getMetaBandId()
	{
		if (m_metaBandId == null && getMetaBandName() != null)
			m_metaBandId = BandId.get(getDataSource(), getMetaBandName());
		return m_metaBandId;
	}
	
	/**
	 * Loads through the subclass hook only while the cache is empty and a byte array exists; if
	 * loadMetaBandName returns null, the next call tries again.
	 */
	protected NmxField getMetaBandName()
	{
		if (m_metaBandName == null && getByteArray() != null)
			m_metaBandName = loadMetaBandName();
		return (m_metaBandName == null) ? TokenConstants.BLANK_TOKEN : m_metaBandName;
	} 
	
	
	
	
	

	@Override
	public void setMetaSeqNo(final int seqNo)
	{
		// 255 passes and 256 is rejected; negative values are not checked here.
		if (seqNo > MAX_META_SEQ_NO)
			throw new IllegalArgumentException("Meta sequence number must be less than 255");
		super.setMetaSeqNo(seqNo);
	}


	
	
	
	/**
	 * Upper bound that setSeqNo enforces; each subclass defines it for its own sequence field
	 * width.
	 */
	protected abstract int getMaxSequenceNumber();
	
	@Override
	public void setSeqNo(final int seqNo)
	{
		// -1 is accepted as the lower bound, so -2 or anything above getMaxSequenceNumber throws
		// before the superclass sees it.
		if (seqNo > getMaxSequenceNumber() || seqNo < -1)
			throw new IllegalArgumentException("Sequence number must be in the range -1 to " + getMaxSequenceNumber());
		
		super.setSeqNo(seqNo);
	}
	

	@Override
	public void setPosition(final Position position)
	{
		// writePosition stores only latitude and longitude, so a position with a known altitude is
		// refused; null passes through.
		if (position != null && position.hasKnownAltitude())
			throw new IllegalArgumentException("Cannot have altitude");
		
		super.setPosition(position);
	}

	
	@Override
	public boolean setDataSource(final InstrumentId newDataSource)
	{
		// The cached meta band id depends on the data source, so it must be rebuilt after this
		// change.
		m_metaBandId = null;
		
		return super.setDataSource(newDataSource);
	}
	

	@Override
	public boolean setBandName(final NmxField newBandName)
	{
		return super.setBandName(newBandName);
	}
	
	/**
	 * Updates the cache, drops the derived id, and writes to the byte array when present; a null
	 * name is written as the blank token so the buffer always holds a valid name.
	 */
	public void setMetaBandName(final NmxField bandName)
	{
		m_metaBandName = bandName;
		m_metaBandId = null;
		
		if (getByteArray() != null)
		{
			if (m_metaBandName != null)
				writeMetaBandName(m_metaBandName);
			else
				writeMetaBandName(TokenConstants.BLANK_TOKEN);
		}
	}
	
	
	
	
	@Override
	public boolean setRetx(final boolean isRetx)
	{
		// m_flagsSet is not touched, so a later isRetx may re-read the byte; writeFlag has already
		// stored the same value there.
		m_isRetx = isRetx;
		
		if (getByteArray() != null)
			writeFlag(FLAG_IS_RETX, isRetx);
		
		return false;
	}
	
	@Override
	public boolean isRetx()
	{
		// The first read loads both flags from the byte array at once.
		checkFlags();
		return m_isRetx;
	}
	
	@Override
	public void setCalibrating(final boolean isCalibrating)
	{
		m_isCalibrating = isCalibrating;
		
		if (getByteArray() != null)
			writeFlag(FLAG_IS_CALIBRATING, isCalibrating);
	}
	
	@Override
	public boolean isCalibrating()
	{
		checkFlags();
		return this.m_isCalibrating;
	}
	
	
	
	int getOffsetToSequenceNumber()
	{
		return OFFSET_TO_SEQUENCE;
	}

	
	/**
	 * Does nothing without a byte array; otherwise reads the data source and band name through
	 * subclass hooks and sets them together.
	 */
	@Override
	protected void loadBandId() throws NPException
	{
		if (getByteArray() == null)
			return;
		
		InstrumentId dataSource = loadDataSource();
		NmxField bandName = loadBandName();
		setBandId(dataSource, bandName);
	}

	protected abstract InstrumentId loadDataSource();
	protected abstract NmxField loadBandName();

	protected abstract NmxField loadMetaBandName();
	
	
	@Override
	protected abstract void writeSeqNo(final int seqNo);

	
	@Override
	protected void writeMetaSeqNo(final int seqNo)
	{
		// Only the low byte is stored, which setMetaSeqNo keeps within range.
		getByteArray().set((byte) seqNo, getOffsetToMetaSequenceNumber());
	}

	protected abstract int getOffsetToMetaBand();
	protected abstract int getOffsetToMetaSequenceNumber();
	protected abstract int getOffsetToTime();
	protected abstract int getOffsetToModel();
	protected abstract int getOffsetToBandName();
	protected abstract int getOffsetToFlags();
	protected abstract int getOffsetToPosition();
	protected abstract int getOffsetToSerialNumber();
	
	@Override
	protected void writeTime(final long time)
	{
		// Time occupies eight big-endian bytes at the subclass-defined offset.
		BigEndian.writeLong(getByteArray(), getOffsetToTime(), time);
	}


	@Override
	protected void writePosition(final Position position)
	{
		position.writeWithoutAltitude(getByteArray(), getOffsetToPosition());
	}

	protected abstract void writeMetaBandName(final NmxField bandName);
	
	
	@Override
	protected void writeDataSource(final InstrumentId dataSource)
	{
		
		// The model keeps its low 8 bits and the serial its low 16 bits, written big-endian.
		getByteArray().set((byte) dataSource.getModel(), getOffsetToModel());
		BigEndian.writeShort(getByteArray(), getOffsetToSerialNumber(), (short) dataSource.getSerial());
	}
	

	// only for brdf names
	@Override
	protected void writeBandName(final NmxField bandName)
	{
		// Writes only the low byte of the name's number; full names are written by the stream
		// overload of writeBandName.
		getByteArray().set((byte) bandName.getNumber(), getOffsetToBandName());
	}

	
	/**
	 * Read-modify-write keeps the other flag bit intact; for example, flags 0x03 with retx cleared
	 * become 0x02.
	 */
	private void writeFlag(final byte flagBit, final boolean newValue)
	{
		byte flags = getByteArray().get(getOffsetToFlags());

		if (newValue)
			flags |= flagBit;
		else
			flags &= ~flagBit;

		getByteArray().set(flags, getOffsetToFlags());
	}
	
	/**
	 * Goes through isRetx and isCalibrating so the flags are loaded from the byte array first,
	 * then rebuilds the byte for stream output.
	 */
	protected byte getFlags()
	{
		byte flags = 0x0;
		if (isRetx())
			flags |= FLAG_IS_RETX;
		if (isCalibrating())
			flags |= FLAG_IS_CALIBRATING;
		return flags;
	}
	
	
	private void checkFlags()
	{
		// Without a byte array nothing is loaded and the cached values keep their defaults.
		if (!m_flagsSet && getByteArray() != null)
			setFlags(getByteArray().get(getOffsetToFlags()));
	}
	
	/**
	 * Routes through the setters, which also write the bits back into the byte array when one
	 * exists; the loaded marker is set only afterwards.
	 */
	protected void setFlags(final byte b)
	{
		setRetx((b & FLAG_IS_RETX) == FLAG_IS_RETX);
		setCalibrating((b & FLAG_IS_CALIBRATING) == FLAG_IS_CALIBRATING);
		m_flagsSet = true;
	}
	

	
	
	
	
	
    @Override
    public List<ExtensionHeader> getExtHeaders()
    {
    	// With a byte array and no extension header block, an empty list is returned without
    	// consulting the superclass.
    	if (getByteArray() != null && !hasExtensionHeaderBlock())
    		return Collections.emptyList();
       return super.getExtHeaders();
    }

    
    public short getExtendedPacketSizeBytes()
    {
    	// Reads the two extra size bytes; they carry meaning only when the size word has its
    	// extended bit set.
    	return getByteArray().readShort(getOffsetToSizeExtension());
    }
    
    protected int getOffsetToSizeExtension()
    {
    	// A full band name takes getByteSize bytes instead of one, so the offset moves by the
    	// difference; for example, a 4-byte name shifts it by 3.
    	if (isFullBrdfName())
    		return getDefaultOffsetToSizeExtension() + getBandName().getByteSize() - 1;
    	else
    		return getDefaultOffsetToSizeExtension();
    }
    
    protected abstract int getDefaultOffsetToSizeExtension();
    
	protected abstract int loadSequenceNumber(DataInput stream) throws IOException;
	
	protected abstract AbstractNpCoreTwoSizeField createNpPacketSizeField(int sizeField);
	

	



	
	
	// if we have a byte array, get size from there, otherwise get size from the packet
	// returns -1 when the size is unknown
	protected int getPacketSize()
	{
		if (getByteArray() != null)
		{
			int size = readSize(getByteArray());
			// An all-ones size word value of 0xFFFF means the size is unknown and is reported as
			// -1.
			return size == 0xFFFF ? -1 : size;
		}
		else if (getPacket() != null)
			return getPacket().getSize();
		else
			return -1;
	}

	
	
	protected AbstractNpCoreTwoSizeField getSizeField()
	{
		// Created on first use through the overridable accessor pair, so subclasses that override
		// those control where it is stored.
		if (getSizeFieldOrNullIfNotSet() == null)
			setSizeField(createSizeField());
		
		return getSizeFieldOrNullIfNotSet();
		
	}
	
	protected AbstractNpCoreTwoSizeField getSizeFieldOrNullIfNotSet()
	{
		return m_sizeField;
	}
	

	protected void setSizeField(final AbstractNpCoreTwoSizeField sizeField)
	{
		m_sizeField = sizeField;
	}
	
	protected abstract AbstractNpCoreTwoSizeField createSizeField();
	protected abstract byte[] getSequenceNumberBytes();
	

	/**
	 * Writes a single zero byte when there is no band name, the full encoded name when
	 * isFullBrdfName holds, and otherwise the low byte of its number.
	 */
	protected void writeBandName(final DataOutput stream) throws IOException
	{
		NmxField bandName = getBandId().getBandName();
		if (bandName == null)
			stream.write(0);
		else
		{
			if (isFullBrdfName())
			{
				bandName.write(stream);
			}
			else
				stream.write((byte) bandName.getNumber());
		}
	}

	
	protected abstract boolean isFullBrdfName();

	
	@Override
	public int getOffsetToExtHdrBlkSize()
	{
		boolean fullBrdfName = isFullBrdfName();
		// An unknown size of -1 never counts as extended.
		boolean sizeExtended = AbstractNpCoreTwoSizeField.doesNeedSizeExtended(getPacketSize());
		
		if (!fullBrdfName && !sizeExtended)
			return getDefaultOffsetToExtensionHeaders();
		
		// For default offset D, a size above 0x1FFF gives D+2, and a full band name adds
		// getFullBrdfNameIncrease on top.
		int offset = getDefaultOffsetToExtensionHeaders();
		if (sizeExtended)
			offset += 2;
		
		if (fullBrdfName)
			offset += getFullBrdfNameIncrease();

		return offset;
	}
	

	protected abstract int getFullBrdfNameIncrease();
	protected abstract int getDefaultOffsetToExtensionHeaders();

	
	
	
	
	/**
	 * Not implemented for this header; always returns null.
	 */
	@Override
	public NpStructure getStructure(final NpStructure structure)
	{
		return null;
	}

}
