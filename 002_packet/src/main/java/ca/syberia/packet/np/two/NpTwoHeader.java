/*
 * Reads and writes the fixed byte layout of a version-2 packet header, either straight from a
 * packet's bytes or from the header's own fields. The static getters take a buffer and packet
 * offset, so they can read any packet in a shared buffer, and the instance read/load overrides
 * call them at offset 0. A 16-bit size word at offset 2 also carries flags for an extended size,
 * an extension header block and a full band name. Those flags move the later fields and change the
 * header length, so the size field is decoded, and cached per thread, before those fields are
 * read.
 */
package ca.syberia.packet.np.two;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoSizeField;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoWithPositionHeader;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NpTwoHeader extends AbstractNpCoreTwoWithPositionHeader
{
	/**
	 * Byte offsets from the packet start: flags at 7, an 8-byte time at 8, position at 16, model
	 * at 24, a 2-byte serial at 25, meta band at 27, meta sequence at 28 and a 1-byte band name at
	 * 29. The default header is therefore 30 bytes, and any size extension or extension headers
	 * start at 30 unless the band name is longer.
	 */
	static final int OFFSET_TO_FLAGS    = 7;
	static final int OFFSET_TO_TIME     = 8;
	static final int OFFSET_TO_POSITION = 16;
	static final int OFFSET_TO_MODEL    = 24;
	static final int OFFSET_TO_SERIALNUMBER = OFFSET_TO_MODEL + 1;
	static final int OFFSET_TO_META_BAND    = OFFSET_TO_SERIALNUMBER + 2;
	static final int OFFSET_TO_META_SEQ_NO  = OFFSET_TO_META_BAND + 1;
	static final int OFFSET_TO_BAND_NAME    = OFFSET_TO_META_SEQ_NO + 1;
	static final int DEFAULT_OFFSET_TO_SIZE_EXTENSION = OFFSET_TO_BAND_NAME + 1;
	static final int DEFAULT_OFFSET_TO_EXTENSION_HEADERS = DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	static final int DEFAULT_HEADER_SIZE = DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	
	
	/**
	 * The sequence number is stored in 3 bytes at offset 4, so it ranges from 0 to 16,777,215.
	 */
	public static final int MAX_SEQ_NO = ((1 << 24) - 1);
	@Override
	protected int getMaxSequenceNumber()
	{
		return NpTwoHeader.MAX_SEQ_NO;
	}
	

	protected static class NpPacketTwoSizeField extends AbstractNpCoreTwoSizeField
	{
		public NpPacketTwoSizeField(int sizeField)
		{
			super(sizeField);
		}
		
		public NpPacketTwoSizeField(int size, boolean hasExtensionHeaderBlock, boolean fullBrdfName)
		{
			super(size, hasExtensionHeaderBlock, fullBrdfName);
		}

		/**
		 * Reads the 16-bit size extension at offset 30, or after a full band name.
		 */
		@Override
		public int getExtendedSizeBytes(ByteArray guts, int packetOffset)
		{
			// A full band name takes getByteSize bytes instead of the 1-byte token that the
			// default offset assumes, so the extension moves by that size minus one; for example,
			// a 4-byte name puts it at 33 rather than 30.
			int nameIncrease = isFullBrdfName() ? NmxFieldHelper.getByteSize(guts, packetOffset + OFFSET_TO_BAND_NAME) - 1 : 0;
			return guts.readUShort(packetOffset + DEFAULT_OFFSET_TO_SIZE_EXTENSION + nameIncrease);
		}

	}
	
	/**
	 * Decodes the 16-bit size word at offset 2. Non-extended words are cached one per thread, so
	 * consecutive packets with the same word share one object, and a different word replaces the
	 * cached entry. Extended words are always built anew.
	 */
	static AbstractNpCoreTwoSizeField getSizeField(ByteArray guts, int packetOffset)
	{	
		int sizeField = guts.readUShort(packetOffset + 2);
		
		if(AbstractNpCoreTwoSizeField.isSizeExtended(sizeField)) // extended size is not common.
		{
			return new NpPacketTwoSizeField(sizeField); // no cache for extended size.
		}

		NpPacketTwoSizeField recentSizeField = s_commonlyUsedSizeField.get();
		
		if(recentSizeField != null && recentSizeField.getSizeField() == sizeField) // cache hit
		{
			return recentSizeField;
		}
		
		NpPacketTwoSizeField newSizeField = new NpPacketTwoSizeField(sizeField); // new most recent.
		s_commonlyUsedSizeField.set(newSizeField);
		return newSizeField;
		
	}
	
	public static int getSize(ByteArray guts, int offset)
	{
		AbstractNpCoreTwoSizeField sizeField = getSizeField(guts, offset);
		
		return sizeField.getSize(guts, offset);
	}
	
	/**
	 * Holds the last non-extended size field decoded on each thread; because the entry is per
	 * thread, reads and replacements need no locking.
	 */
	private static ThreadLocal<NpPacketTwoSizeField> s_commonlyUsedSizeField = new ThreadLocal<NpPacketTwoSizeField>();
	@Override
	protected int readSize(ByteArray guts)
	{
		return getSize(guts, 0);
	}



	@Override
	protected int getOffsetToFlags()
	{
		return OFFSET_TO_FLAGS;
	}

	/**
	 * Reads the 8-byte time at offset 8 of the packet found at packetOffset in the buffer.
	 */
	public static long getTime(ByteArray guts, int packetOffset)
	{
		return guts.readLong(packetOffset + OFFSET_TO_TIME);
	}
	@Override
	protected long readTime(ByteArray guts)
	{
		return getTime(guts, 0);
	}
	
	@Override
	protected int getOffsetToTime()
	{
		return OFFSET_TO_TIME;
	}

	@Override
	protected int getOffsetToPosition()
	{
		return OFFSET_TO_POSITION;
	}
	

	public static Position getPosition(ByteArray guts, int packetOffset)
	{
		// Position is read without altitude, starting at offset 16.
		return PositionFactory.get().readWithoutAltitude(guts, packetOffset + OFFSET_TO_POSITION);
	}
	
	@Override
	protected Position readPosition(ByteArray guts)
	{
		return getPosition(guts, 0);
	}
	

	@Override
	protected int getOffsetToModel()
	{
		return OFFSET_TO_MODEL;
	}

	/**
	 * The meta band is always a 1-byte token, unlike the band name, so it is decoded without
	 * consulting the size field.
	 */
	static NmxField getMetaBandName(ByteArray guts, int packetOffset)
	{
		int token = guts.readUByte(packetOffset + OFFSET_TO_META_BAND);
		
		return loadShortBandName(token);
	}

	@Override
	protected NmxField loadMetaBandName()
	{
		return getMetaBandName(getByteArray(), 0);
	}

	public static int getMetaSeqNo(ByteArray guts, int packetOffset)
	{
		return guts.readUByte(packetOffset + OFFSET_TO_META_SEQ_NO);
	}
	@Override
	protected int readMetaSeqNo(ByteArray guts)
	{
		return getMetaSeqNo(guts, 0);
	}


	public static int getSeqNo(ByteArray guts, int packetOffset)
	{
		return guts.readUInt24(packetOffset + 4);
	}
	
	@Override
	protected int readSeqNo(ByteArray guts)
	{
		return getSeqNo(guts, 0);
	}

	static public InstrumentId getDataSource(ByteArray guts, int packetOffset)
	{
		// The instrument id is built from a 1-byte model at offset 24 and a 2-byte serial at
		// offset 25.
		int model = guts.readUByte(packetOffset + OFFSET_TO_MODEL);
		int serial = guts.readUShort(packetOffset + OFFSET_TO_SERIALNUMBER);
		
		return NmxInstrumentId.get(model, serial);
	}

	public static NmxField getBandName(ByteArray guts, int packetOffset)
	{
		// The size word flags whether the band name is a full name or a 1-byte token, so it is
		// decoded before the name is read.
		boolean fullBrdfName = getSizeField(guts, packetOffset).isFullBrdfName();
		
		return getBandName(guts, packetOffset, fullBrdfName);

	}
	
	private static NmxField getBandName(ByteArray guts, int packetOffset, boolean fullBrdfName)
	{
		if(fullBrdfName)
		{
			return BinaryRdfFieldLoader.get().load(guts, packetOffset + OFFSET_TO_BAND_NAME);
		}
		
		int token = BigEndian.readUByte(guts, packetOffset + OFFSET_TO_BAND_NAME);

		return loadShortBandName(token);
	}
	

	@Override
	protected int getOffsetToBandName()
	{
		return OFFSET_TO_BAND_NAME;
	}

	@Override
	public void setMetaBandName(NmxField bandName)
	{
		if(AbstractNpCoreTwoSizeField.isFullBrdf(bandName))
		{
			// Rejected because the meta band occupies a single byte at offset 27, and both meta
			// band writers cast its number to a byte.
			throw new IllegalArgumentException("Metadata band name must be a 1-byte token (<256)");
		}
		
		super.setMetaBandName(bandName);
	}

	@Override
	public boolean hasExtensionHeaderBlock()
	{
		// A header built in memory has no bytes yet, so the answer comes from its extension header
		// list; once bytes exist, the flag in the size word decides.
		if(getByteArray() == null)
		{
			return getExtHeaders() != null && getExtHeaders().size() > 0;
		}
		
		return getSizeField(getByteArray(), 0).hasExtensionHeaders();
	}

	@Override
	protected int getDefaultOffsetToSizeExtension()
	{
		return NpTwoHeader.DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	}

	@Override
	protected int getDefaultOffsetToExtensionHeaders()
	{
		return NpTwoHeader.DEFAULT_OFFSET_TO_EXTENSION_HEADERS;
	}

	@Override
	protected int getFullBrdfNameIncrease()
	{
		// Extra bytes that a full band name needs beyond the 1-byte token slot.
		return getBandName().getByteSize() - 1;
	}

	@Override
	protected byte[] getSequenceNumberBytes()
	{
		// Big-endian 3-byte form of the sequence number, matching offset 4 of the layout.
		byte[] sequenceNumber = new byte[3];
		
		BigEndian.writeInt24(sequenceNumber, 0, getSeqNo());
		
		return sequenceNumber;
	}



	@Override
	protected AbstractNpCoreTwoSizeField createSizeField()
	{
		return new NpPacketTwoSizeField(getPacketSize(), hasExtensionHeaderBlock(), isFullBrdfName());
	}

	@Override
	protected boolean isFullBrdfName()
	{
		return AbstractNpCoreTwoSizeField.isFullBrdf(getBandName());
	}

	@Override
	protected void writeBandNamesAndMetaSequence(DataOutput stream) throws IOException
	{
		// The order matches the byte layout: meta band at 27, meta sequence at 28, band name from
		// 29. loadBandNamesAndMetaSequence reads them back in the same order.
		writeMetaBandName(stream);
		stream.write(getMetaSeqNo());
		writeBandName(stream);
	}

	protected void writeMetaBandName(DataOutput stream) throws IOException
	{
		NmxField metaBandName = getMetaBandName();
		
		// A missing meta band name is written as the blank token, so the byte slot is always
		// filled.
		if(metaBandName == null)
		{
			metaBandName = TokenConstants.BLANK_TOKEN;
		}
		
		stream.write((byte) metaBandName.getNumber());
	}

	@Override
	protected void writeSeqNo(int seqNo)
	{
		BigEndian.writeInt24(getByteArray(), 4, seqNo);
	}

	@Override
	protected void writeMetaBandName(NmxField metaBandName)
	{
		getByteArray().set((byte) metaBandName.getNumber(), getOffsetToMetaBand());
	}

	@Override
	protected int getOffsetToMetaBand()
	{
		return NpTwoHeader.OFFSET_TO_META_BAND;
	}

	@Override
	protected int getOffsetToSerialNumber()
	{
		return NpTwoHeader.OFFSET_TO_SERIALNUMBER;
	}
	
	@Override
	protected void loadBandNamesAndMetaSequence(DataInput stream) throws IOException
	{
		setMetaBandName(loadShortBandName(stream.readUnsignedByte()));
		setMetaSeqNo(stream.readUnsignedByte());
		
		// The size field must already be known here, because its full-name flag decides whether
		// the band name is one byte or a full loaded field.
		if(getSizeField().isFullBrdfName())
		{
			setBandName(BinaryRdfFieldLoader.get().load(stream));
		}
		else
		{
			setBandName(loadShortBandName(stream.readUnsignedByte()));
		}
	}

	@Override
	protected int loadSequenceNumber(DataInput stream) throws IOException
	{
		byte[] seqNo = new byte[3];
		// Reads exactly 3 bytes; readFully throws if the stream ends first.
		stream.readFully(seqNo);
		
		return BigEndian.readUInt24(seqNo, 0);
	}

	@Override
	protected NmxField loadBandName()
	{
		return getBandName(getByteArray(), 0);
	}

	@Override
	protected int getOffsetToMetaSequenceNumber()
	{
		return NpTwoHeader.OFFSET_TO_META_SEQ_NO;
	}

	
	@Override
	protected InstrumentId loadDataSource()
	{
		return getDataSource(getByteArray(), 0);
	}

	public NpTwoHeader(NPPacket packet, DataInput stream) throws IOException
	{
		super(packet, stream);
	}

	public NpTwoHeader(NPPacket packet, int version, int seq, int meta,
					long time, Position loc, BandId bandId, NmxField metaBandName)
	{
		super(packet, version, seq, meta, time, loc, bandId);
		setMetaBandName(metaBandName);
	}

	@Override
	protected AbstractNpCoreTwoSizeField createNpPacketSizeField(int sizeField)
	{
		return new NpPacketTwoSizeField(sizeField);
	}



	@Override
	protected int calculateSize()
	{
		// Starts from the 30-byte fixed header, then adds the extension header block, the extra
		// band-name bytes and 2 bytes for an extended size. For example, a 4-byte band name with
		// no extension headers and no extended size gives 30 + 3 = 33.
		int size = NpTwoHeader.DEFAULT_HEADER_SIZE;

		if(hasExtensionHeaderBlock())
		{
			size += getExtHdrBlock().getByteSize();
		}
		
		if(isFullBrdfName())
		{
			size += getBandName().getByteSize() - 1;
		}

		// When the header was parsed from bytes but no size field is set yet, the one encoded in
		// the packet is adopted, so the extension decision below follows the existing encoding
		// instead of being recomputed.
		if(getSizeFieldOrNullIfNotSet() == null && getByteArray() != null)
		{
			setSizeField(getSizeField(getByteArray(), 0));
		}
		
		// If a size field exists, its own flag decides; if not, the need is judged from this
		// header size plus the payload sizes.
		if((getSizeFieldOrNullIfNotSet() != null && getSizeField().isSizeExtended()) 
			|| (getSizeFieldOrNullIfNotSet() == null && AbstractNpCoreTwoSizeField.doesNeedSizeExtended(size + ((AbstractNmxPacket) getPacket()).getPayloadsSize())))
		{
			size += 2; // need space for extended size
		}
		
		return size;
	}

	public NpTwoHeader(NPPacket parent, NpHeader header)
	{
		super(parent, header);
	}

	NpTwoHeader(NPPacket packet, ByteArray wholePacket)
	{
		super(packet, wholePacket);
		
		// Sets the size field from the bytes at construction, so later reads of the band name and
		// extension fields use the encoded flags.
		setSizeField(getSizeField(wholePacket, 0));
	}

	NpTwoHeader(NpHeader header) throws IOException
	{
		super(header);
	}





}
