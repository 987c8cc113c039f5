/*
 * Reads and writes the version-3 Np header layout, supplying the byte offsets and field widths
 * that the shared core-two header base class uses for parsing and serialization. Static getters
 * decode fields straight from a buffer at any packet offset. The instance overrides call them with
 * offset 0 on the header's own bytes, or read fields in order from a stream. Band and meta band
 * names are either one-byte tokens or full binary names, chosen by a flag in the size field at
 * offset 2. That choice moves the meta band and size extension offsets, so the size field must be
 * known before those offsets are used.
 */
package ca.syberia.packet.np.three;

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

public class NpThreeHeader extends AbstractNpCoreTwoWithPositionHeader {

	////////////////////////////////
	// Constants
	////////////////////////////////

	public static final int MAX_SEQ_NO = 2147483647;

	//////////////////// Version Specific Block Offsets //////////////////////

	// Offsets for fields in v3 headers

	static final int OFFSET_TO_FLAGS = 8;
	/**
	 * Time is read as an eight-byte long, occupying bytes 9 through 16, which is why the position
	 * starts at 17.
	 */
	static final int OFFSET_TO_TIME = 9;

	// note the position field is 8 bytes in this version
	static final int OFFSET_TO_POSITION = 17;

	/**
	 * Model is one byte at 25 and the serial number two bytes at 26, so the meta sequence number
	 * lands at 28 and the band name slot at 29.
	 */
	static final int OFFSET_TO_MODEL = 25;
	static final int OFFSET_TO_SERIALNUMBER = OFFSET_TO_MODEL + 1;

	static final int OFFSET_TO_META_SEQ_NO = OFFSET_TO_SERIALNUMBER + 2;

	static final int OFFSET_TO_BAND_NAME = OFFSET_TO_META_SEQ_NO + 1;

	// Offset of the meta band name when using the short form.
	static final int DEFAULT_OFFSET_TO_META_BAND = OFFSET_TO_BAND_NAME + 1;

	// Size extension field, if present.
	static final int DEFAULT_OFFSET_TO_SIZE_EXTENSION = DEFAULT_OFFSET_TO_META_BAND + 1;

	// Offset of the extension header block with short band names and no size extension.
	static final int DEFAULT_OFFSET_TO_EXTENSION_HEADERS = DEFAULT_OFFSET_TO_META_BAND + 1;

	/**
	 * The minimal header is 31 bytes, with short names, no size extension and no extension header
	 * block; calculateSize starts from the same 31.
	 */
	static final int DEFAULT_HEADER_SIZE = NpThreeHeader.DEFAULT_OFFSET_TO_EXTENSION_HEADERS;

	////////////////////////////////
	// Constructors and Inner Classes
	////////////////////////////////

	protected static class NpPacketThreeSizeField extends AbstractNpCoreTwoSizeField {
		public NpPacketThreeSizeField(int sizeField) {
			super(sizeField);
		}

		public NpPacketThreeSizeField(int size, boolean hasExtensionHeaderBlock, boolean fullBrdfName) {
			super(size, hasExtensionHeaderBlock, fullBrdfName);
		}

		@Override
		public int getExtendedSizeBytes(ByteArray guts, int packetOffset) {
			// In short form this is 31 past the packet offset; in full form it follows both full
			// names.
			if (isFullBrdfName()) {
				// In full form the band name starts at 29 and its own byte size gives the meta
				// band start, and the meta band's size then gives the size extension; e.g. a
				// 5-byte band name puts the meta band at 34.
				int offsetToMetaBand = packetOffset + OFFSET_TO_BAND_NAME + NmxFieldHelper.getByteSize(guts, packetOffset + OFFSET_TO_BAND_NAME);
				return guts.readUShort(offsetToMetaBand + NmxFieldHelper.getByteSize(guts, offsetToMetaBand));
			}
			return guts.readUShort(packetOffset + DEFAULT_OFFSET_TO_SIZE_EXTENSION);
		}
	}

	public NpThreeHeader(NpHeader header) throws IOException {
		super(header);
	}

	public NpThreeHeader(NPPacket packet, ByteArray guts) {
		super(packet, guts);
		// The size field is decoded from the header's own bytes at once, because
		// getOffsetToMetaBand and loadMetaBandName consult getSizeField for the name form.
		setSizeField(getSizeField(guts, 0));
	}

	public NpThreeHeader(NPPacket parent, NpHeader header) {
		super(parent, header);
	}

	NpThreeHeader(NPPacket packet, DataInput stream) throws IOException {
		super(packet, stream);
	}

	NpThreeHeader(NPPacket packet, int version, int seq, int metaSeqNo, long time, Position loc, BandId bandName, NmxField metaBand) {
		super(packet, version, seq, metaSeqNo, time, loc, bandName);
		// The base constructor takes no meta band, so it is set afterwards; a null meta band is
		// replaced by the blank token when written to a stream.
		setMetaBandName(metaBand);
	}

	////////////////////////////////
	// Static methods
	////////////////////////////////

	private static AbstractNpCoreTwoSizeField getSizeField(ByteArray guts, int packetOffset) {
		// The size field is the unsigned short at bytes 2 and 3 of the packet.
		return new NpPacketThreeSizeField(guts.readUShort(packetOffset + 2));
	}

	public static int getSeqNo(ByteArray guts, int packetOffset) {
		return guts.readInt(4 + packetOffset);
	}

	public static int getSize(ByteArray guts, int offset) {
		AbstractNpCoreTwoSizeField sizeField = NpThreeHeader.getSizeField(guts, offset);
		// Reads straight from the buffer, so a packet's length is known before any header object
		// exists; NpThreePacket.readSize relies on this.
		int size = sizeField.getSize(guts, offset);
		return size;
	}

	public static InstrumentId getDataSource(ByteArray guts, int packetOffset) {
		int model = guts.readUByte(OFFSET_TO_MODEL + packetOffset);
		int serial = guts.readUShort(OFFSET_TO_SERIALNUMBER + packetOffset);
		// Combines the one-byte model at 25 and the two-byte serial at 26 into one instrument id.
		return NmxInstrumentId.get(model, serial);
	}

	public static NmxField getBandName(ByteArray guts, int packetOffset) {
		boolean fullBrdfName = getSizeField(guts, packetOffset).isFullBrdfName();
		if (fullBrdfName) {
			// In full form the binary name is parsed in place, and its length comes from its own
			// encoding.
			return BinaryRdfFieldLoader.get().load(guts, OFFSET_TO_BAND_NAME + packetOffset);
		}
		// In short form a single unsigned byte token at 29 is mapped to a field by
		// loadShortBandName.
		int token = BigEndian.readUByte(guts, NpThreeHeader.OFFSET_TO_BAND_NAME + packetOffset);
		return loadShortBandName(token);
	}

	public static int getMetaSeqNo(ByteArray guts, int packetOffset) {
		return BigEndian.readUByte(guts, OFFSET_TO_META_SEQ_NO + packetOffset);
	}

	public static long getTime(ByteArray guts, int packetOffset) {
		return guts.readLong(OFFSET_TO_TIME + packetOffset);
	}

	public static Position getPosition(ByteArray guts, int packetOffset) {
		return PositionFactory.get().readWithoutAltitude(guts, OFFSET_TO_POSITION + packetOffset);
	}

	////////////////////////////////
	// Getters and Setters
	////////////////////////////////

	@Override
	protected AbstractNpCoreTwoSizeField createNpPacketSizeField(int sizeField) {
		return new NpPacketThreeSizeField(sizeField);
	}

	@Override
	protected int getDefaultOffsetToSizeExtension() {
		return DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	}

	@Override
	protected int getDefaultOffsetToExtensionHeaders() {
		return DEFAULT_OFFSET_TO_EXTENSION_HEADERS;
	}

	@Override
	protected int getMaxSequenceNumber() {
		return MAX_SEQ_NO;
	}

	@Override
	protected int getOffsetToBandName() {
		return OFFSET_TO_BAND_NAME;
	}

	@Override
	protected int getOffsetToModel() {
		return OFFSET_TO_MODEL;
	}

	@Override
	protected int getOffsetToSerialNumber() {
		return OFFSET_TO_SERIALNUMBER;
	}

	@Override
	protected int getOffsetToMetaSequenceNumber() {
		return OFFSET_TO_META_SEQ_NO;
	}

	@Override
	protected int getOffsetToMetaBand() {
		// In full form the meta band follows the variable-length band name, e.g. 29 + 5 = 34 for a
		// 5-byte name; the short form keeps it at the fixed byte 30.
		if (getSizeField().isFullBrdfName()) {
			return getOffsetToBandName() + getBandName().getByteSize();
		}
		return DEFAULT_OFFSET_TO_META_BAND;
	}

	@Override
	protected int getOffsetToPosition() {
		return OFFSET_TO_POSITION;
	}

	@Override
	protected int getOffsetToTime() {
		return OFFSET_TO_TIME;
	}

	@Override
	protected byte[] getSequenceNumberBytes() {
		byte[] sequenceNumber = new byte[4];
		BigEndian.writeInt(sequenceNumber, 0, getSeqNo());
		return sequenceNumber;
	}

	@Override
	protected int getFullBrdfNameIncrease() {
		// Each full name replaces a one-byte slot, so the growth is both sizes minus 2; e.g. 5-
		// and 7-byte names add 10 bytes, matching calculateSize.
		return getBandName().getByteSize() + getMetaBandName().getByteSize() - 2;
	}

	@Override
	protected void loadBandNamesAndMetaSequence(DataInput stream) throws IOException {
		// Stream order follows the byte layout: meta sequence number at 28, then band name, then
		// meta band name; the size field must already be set to pick the name form.
		setMetaSeqNo(stream.readUnsignedByte());
		if (getSizeField().isFullBrdfName()) {
			setBandName(BinaryRdfFieldLoader.get().load(stream));
			setMetaBandName(BinaryRdfFieldLoader.get().load(stream));
		} else {
			setBandName(loadShortBandName(stream.readUnsignedByte()));
			setMetaBandName(loadShortBandName(stream.readUnsignedByte()));
		}

	}

	@Override
	protected int loadSequenceNumber(DataInput stream) throws IOException {
		// The four bytes are decoded big-endian, the same encoding that getSequenceNumberBytes and
		// writeSeqNo produce.
		byte[] seqNo = new byte[4];
		stream.readFully(seqNo);
		return BigEndian.readInt(seqNo, 0);
	}

	@Override
	protected NmxField loadBandName() {
		return getBandName(getByteArray(), 0);
	}

	@Override
	protected InstrumentId loadDataSource() {
		return getDataSource(getByteArray(), 0);
	}

	@Override
	protected int calculateSize() {
		int size = DEFAULT_OFFSET_TO_SIZE_EXTENSION;
		if (hasExtensionHeaderBlock()) {
			// Adds the extension header block size plus 2 bytes.
			size += getExtHdrBlkSize() + 2;
		}
		// Each full name takes its byte size in place of its one-byte slot; e.g. 5- and 7-byte
		// names turn 31 into 41.
		if (isFullBrdfName()) {
			size += getBandName().getByteSize() - 1;
			size += getMetaBandName().getByteSize() - 1;
		}
		// A header backed by bytes but with no size field yet gets one decoded first, so an
		// existing size extension is counted.
		if (getSizeFieldOrNullIfNotSet() == null && getByteArray() != null) {
			setSizeField(getSizeField(getByteArray(), 0));
		}
		// A size extension adds 2 bytes; with a known size field its flag decides, otherwise this
		// header size plus the packet's payload sizes is tested for needing one.
		if ((getSizeFieldOrNullIfNotSet() != null && getSizeField().isSizeExtended())
				|| (getSizeFieldOrNullIfNotSet() == null && AbstractNpCoreTwoSizeField.doesNeedSizeExtended(size
						+ ((AbstractNmxPacket) getPacket()).getPayloadsSize()))) {
			size += 2;
		}
		return size;
	}

	@Override
	protected int readSeqNo(ByteArray guts) {
		return NpThreeHeader.getSeqNo(guts, 0);
	}

	@Override
	protected boolean isFullBrdfName() {
		// Derived from the names themselves, not the size field: one full-form name makes both
		// names be written in full.
		return isFullBrdfName(getBandName(), getMetaBandName());
	}

	private boolean isFullBrdfName(NmxField bandName, NmxField metaBandName) {
		return (AbstractNpCoreTwoSizeField.isFullBrdf(bandName) || AbstractNpCoreTwoSizeField.isFullBrdf(metaBandName));
	}

	@Override
	protected void writeBandNamesAndMetaSequence(DataOutput stream) throws IOException {
		stream.write(getMetaSeqNo());
		writeBandName(stream);
		writeMetaBandName(stream);
	}

	@Override
	protected void writeSeqNo(int seqNo) {
		// Patches the sequence number in place at byte 4 of the header's own bytes.
		BigEndian.writeInt(getByteArray(), 4, seqNo);
	}

	@Override
	protected void writeMetaBandName(NmxField metaBandName) {
		// The form is decided with the new meta band name, so a full-form value is written whole
		// while a short one is stored as its number in one byte.
		if (isFullBrdfName(getBandName(), metaBandName)) {
			metaBandName.write(getByteArray(), getOffsetToMetaBand());
		} else {
			getByteArray().set((byte) metaBandName.getNumber(), getOffsetToMetaBand());
		}

	}

	@Override
	protected int readMetaSeqNo(ByteArray guts) {
		return NpThreeHeader.getMetaSeqNo(guts, 0);
	}

	@Override
	protected NmxField loadMetaBandName() {
		if (getSizeField().isFullBrdfName()) {
			return BinaryRdfFieldLoader.get().load(getByteArray(), getOffsetToMetaBand());
		}
		// Reads the header's own bytes at the fixed short-form offset 30, with no packet offset.
		int token = BigEndian.readUByte(getByteArray(), NpThreeHeader.DEFAULT_OFFSET_TO_META_BAND);
		return loadShortBandName(token);
	}

	@Override
	protected long readTime(ByteArray guts) {
		return NpThreeHeader.getTime(guts, 0);
	}

	@Override
	protected int getOffsetToFlags() {
		return OFFSET_TO_FLAGS;
	}

	@Override
	protected Position readPosition(ByteArray guts) {
		return NpThreeHeader.getPosition(guts, 0);
	}

	@Override
	protected int readSize(ByteArray guts) {
		return NpThreeHeader.getSize(guts, 0);
	}

	@Override
	public boolean hasExtensionHeaderBlock() {
		// A header built from field values has no bytes yet, so a non-empty extension header list
		// decides; otherwise the flag in the stored size field does.
		if (getByteArray() == null) {
			return getExtHeaders() != null && getExtHeaders().size() > 0;
		} else {
			return NpThreeHeader.getSizeField(getByteArray(), 0).hasExtensionHeaders();
		}
	}

	private void writeMetaBandName(DataOutput stream) throws IOException {
		NmxField metaBandName = getMetaBandName();
		if (metaBandName == null) {
			// A missing meta band name is written as the blank token, so its slot in the layout is
			// still filled.
			metaBandName = TokenConstants.BLANK_TOKEN;
		}
		if (isFullBrdfName()) {
			metaBandName.write(stream);
		} else {
			stream.write((byte) metaBandName.getNumber());
		}
	}

	@Override
	protected AbstractNpCoreTwoSizeField createSizeField() {
		// Encodes the current packet size and both flags for writing; the full-name flag comes
		// from the names rather than from an existing size field.
		return new NpPacketThreeSizeField(getPacketSize(), hasExtensionHeaderBlock(), isFullBrdfName());
	}
}
