/*
 * Reads, sizes and writes the header at the front of each payload. The layout is a 2-byte size
 * field, a type token at offset 2, and a name at offset 3 that is one lookup-token byte or a full
 * BinaryRdf name. An optional 2-byte size extension and an optional extension header block follow.
 * Flags in the size field mark which optional parts are present, and each offset is the 4-byte
 * minimum plus the lengths of the parts before it. Parsed headers take the flags from the bytes;
 * headers built in memory derive them from the name, the extension header list and the payload
 * size.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.TokenConstants;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoSizeField;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PayloadTwoHeader extends AbstractPayloadHeader {

	public static final int OFFSET_TO_TYPE = 2;

	public static final int OFFSET_TO_NAME = 3;

	/**
	 * Offset 4 is where the size extension starts when the name is one token byte; with no size
	 * extension the extension header block starts here too.
	 */
	public static final int DEFAULT_OFFSET_TO_PAYLOAD_SIZE_EXTENSION = OFFSET_TO_NAME + 1;

	private static final int DEFAULT_OFFSET_TO_EXTENSION_HEADER_BLOCK = DEFAULT_OFFSET_TO_PAYLOAD_SIZE_EXTENSION;

	/**
	 * Size field, type and a one-token name: 2 + 1 + 1 = 4 bytes.
	 */
	private static final int MIN_HEADER_SIZE = DEFAULT_OFFSET_TO_EXTENSION_HEADER_BLOCK;

	private PayloadSizeField m_sizeField;

	public PayloadTwoHeader(AbstractPayload newPayload) {
		super(newPayload);
	}

	public PayloadTwoHeader(AbstractPayload payload, ByteArray byteArray, int offsetToFirstPayload) {
		super(payload, byteArray, offsetToFirstPayload);
	}

	public PayloadTwoHeader(AbstractPayload payload, DataInput stream) throws IOException {
		super(payload);
		// Consumes the 2-byte size field, so getSizeField returns these stream flags and the
		// stream is left at the type byte where loadHeader starts.
		m_sizeField = new PayloadSizeField(stream.readUnsignedShort());
	}

	private static AbstractNpCoreTwoSizeField getSizeField(ByteArray byteArray, int offset) {
		return new PayloadSizeField(byteArray.readUShort(offset));
	}

	/**
	 * With no backing bytes the answer comes from the in-memory extension header list, which
	 * counts as false when null or empty. Otherwise the flag is read from the size field at offset
	 * 0.
	 */
	public boolean hasExtensionHeaderBlock() {
		if (getByteArray() == null)
			return (getExtensionHeaders() != null && getExtensionHeaders().size() > 0);
		return getSizeField(getByteArray(), 0).hasExtensionHeaders();
	}


	@Override
	protected int getOffsetToExtensionHeaderBlock(ByteArray byteArray, int packetOffset) {
		// Returns -1 when the flag says there is no block. Otherwise the block follows the name
		// and any size extension, so a 5-byte full name plus a size extension gives 4 + (5 - 1) +
		// 2 = 10. The minus one removes the token byte the default offset already counts.
		AbstractNpCoreTwoSizeField sizeField = getSizeField(byteArray, packetOffset);
		if (sizeField.hasExtensionHeaders()) {

			if ( ! sizeField.isFullBrdfName() && ! sizeField.isSizeExtended())
				return DEFAULT_OFFSET_TO_EXTENSION_HEADER_BLOCK;

			int offsetToExtHeaders = DEFAULT_OFFSET_TO_EXTENSION_HEADER_BLOCK;
			if (sizeField.isFullBrdfName()) {
				offsetToExtHeaders += getName(byteArray, packetOffset).getByteSize() - 1;
			}

			if (sizeField.isSizeExtended()) {
				offsetToExtHeaders += 2;
			}
			return offsetToExtHeaders;
		}
		return -1;
	}

	@Override
	protected NmxField getName(ByteArray byteArray, int payloadOffsetPoint) {
		return readName(byteArray, payloadOffsetPoint);
	}

	/**
	 * The name starts at offset 3 either way; the full-name flag decides between parsing a
	 * BinaryRdf name there and looking up the single unsigned byte as a token.
	 */
	private static NmxField readName(ByteArray byteArray, int payloadOffsetPoint) {
		if ( getSizeField(byteArray, payloadOffsetPoint).isFullBrdfName())
			return BinaryRdfFieldLoader.get().load(
				byteArray, payloadOffsetPoint + OFFSET_TO_NAME);
		return NmxFieldFactory.loadLookupToken(BigEndian.readUByte(byteArray, payloadOffsetPoint + OFFSET_TO_NAME));
	}

	@Override
	protected int getPayloadHeaderSize(ByteArray byteArray, final int payloadOffsetPoint) {
		// Adds each optional part the flags mark. A size extension with a one-token name and a
		// 6-byte extension block gives 4 + 2 + 2 + 6 = 14, where the extra 2 hold the block's
		// size.
		AbstractNpCoreTwoSizeField sizeField = getSizeField(byteArray, payloadOffsetPoint);
		if ( ! sizeField.isFullBrdfName() && ! sizeField.isSizeExtended() && ! sizeField.hasExtensionHeaders())
			return MIN_HEADER_SIZE;

		int size = MIN_HEADER_SIZE;
		if (sizeField.isSizeExtended()) {
			size += 2;
		}

		if (sizeField.isFullBrdfName()) {
			size += getName(byteArray, payloadOffsetPoint).getByteSize() - 1;
		}
		if (sizeField.hasExtensionHeaders()) {
			size += 2 + getExtensionHeaderBlockSize(byteArray, payloadOffsetPoint);
		}
		return size;
	}

	@Override
	protected int calculateHeaderSize(int payloadSize) {
		// Works from in-memory state instead of bytes. The size extension test comes last because
		// it is made on payload plus header size, so the name and extension block must already be
		// counted.
		boolean isFullBrdfName = isFullBrdfName();
		boolean hasExtensionHeaderBlock = hasExtensionHeaderBlock();

		int payloadHeaderSize = MIN_HEADER_SIZE;
		if (isFullBrdfName) {
			payloadHeaderSize += getName().getByteSize() - 1; // remove one byte
																// for the token
		}
		if (hasExtensionHeaderBlock) {
			payloadHeaderSize += 2 + getExtensionHeaderBlockSize();	// add 2 bytes for the
															// extension block
															// size, and the size
															// of the block
		}
		if (AbstractNpCoreTwoSizeField.doesNeedSizeExtended(payloadSize + payloadHeaderSize)) {
			payloadHeaderSize += 2; 	// add the 2 bytes needed to store the
										// extended size
		}
		return payloadHeaderSize;
	}

	@Override
	public int getSize(ByteArray byteArray, int offset) {
		return new PayloadSizeField(byteArray.readUShort(offset)).getSize(byteArray, offset);
	}

	@Override
	protected NmxField getType(ByteArray byteArray, int payloadOffsetPoint) {
		return readType(byteArray, payloadOffsetPoint);
	}

	protected static NmxField readType(ByteArray byteArray, int payloadOffsetPoint) {
		return NmxFieldFactory.loadLookupToken(BigEndian.readUByte(
			byteArray, payloadOffsetPoint + OFFSET_TO_TYPE));
	}

	protected static NmxField readType(byte[] guts, int payloadOffsetPoint) {
		return NmxFieldFactory.loadLookupToken(BigEndian.readUByte(guts, payloadOffsetPoint + OFFSET_TO_TYPE));
	}



	@Override
	protected int loadHeader(DataInput stream) throws IOException {

		/* --------------------------------------------------------------
		 * <type> <name> [data size] [number of block extensions] [block
		 * extensions]*
		 *
		 * <type> - lookup token <name> - lookup token or full BinaryRdfFields
		 * name <data size> - 2-byte grouping <number of block extensions> -
		 * 2-byte grouping, optional <block extension> - 2-byte grouping,
		 * optional
		 * --------------------------------------------------------------
		 */

		int bytesReadSoFar = 0;
		// The size field is already consumed, so the first byte read is the type, and verifyType
		// checks it before anything else is read.
		NmxField type = NmxFieldFactory.loadLookupToken(stream.readUnsignedByte());
		verifyType(type);
		bytesReadSoFar += 1;

		if (getSizeField().isFullBrdfName()) {
			setName(BinaryRdfFieldLoader.get().load(stream));
			bytesReadSoFar += getName().getByteSize();
		} else {
			setName(NmxFieldFactory.loadLookupToken(stream.readUnsignedByte()));
			bytesReadSoFar += 1;
		}

		if (getSizeField().isSizeExtended()) {
			stream.readUnsignedShort(); // size extension: we got part of the
										// size in the first 2 bytes, skip the
										// extension
			bytesReadSoFar += 2;
		}

		if (getSizeField().hasExtensionHeaders()) {
			bytesReadSoFar += loadExtensionHeaderBlock(stream);
		}
		// The count excludes the 2-byte size field: a token name with no optional parts returns 2.
		return bytesReadSoFar;
	}






	@Override
	protected void writePayloadHeader(int payloadSize, DataOutput stream) throws IOException {
		/* --------------------------------------------------------------
		 * <type> <name> [data size] [number of block extensions] [block
		 * extensions]*
		 *
		 * <type> - lookup token <name> - lookup token or full BinaryRdfFields
		 * name <data size> - 2-byte grouping <number of block extensions> -
		 * 2-byte grouping, optional <block extension> - 2-byte grouping,
		 * optional
		 * --------------------------------------------------------------
		 */

		short sizeExtension = getSizeField().write(stream, payloadSize, getExtensionHeaders()
			.size() > 0, isFullBrdfName());

		stream.writeByte((byte) getType().getNumber());
		writeName(stream);

		if (sizeExtension > 0) {
			stream.writeShort(sizeExtension);
		}

		if (hasExtensionHeaderBlock()) {
			writeExtensionHeaders(stream);
		}

	}

	private void writeName(DataOutput stream) throws IOException {
		// A null name is written as the blank token; for a token name the cast keeps the low 8
		// bits of its number.
		if (getName() == null)
			TokenConstants.BLANK_TOKEN.write(stream);
		else if (isFullBrdfName())
			getName().write(stream);
		else
			stream.writeByte((byte) getName().getNumber());
	}

	private PayloadSizeField getSizeField() {
		// Built once from the payload size and the current name and extension headers, then
		// cached, so later changes to those do not alter the flags.
		if (m_sizeField == null)
			m_sizeField = new PayloadSizeField(getPayloadSize(), hasExtensionHeaderBlock(),
				isFullBrdfName());
		return m_sizeField;
	}

	private boolean isFullBrdfName() {
		return AbstractNpCoreTwoSizeField.isFullBrdf(getName());
	}

	static class PayloadSizeField extends AbstractNpCoreTwoSizeField {

		public PayloadSizeField(int size, boolean hasExtensionHeaderBlocks, boolean fullBrdfName) {
			super(size, hasExtensionHeaderBlocks, fullBrdfName);
		}

		PayloadSizeField(int sizeField) {
			super(sizeField);
		}

		// The size extension follows the name, so a full BinaryRdf name shifts it
		@Override
		public int getExtendedSizeBytes(ByteArray byteArray, int payloadOffsetPoint) {
			// For example, a 5-byte full name puts the extension at payloadOffsetPoint + 4 + 4.
			int offSetToPayloadSizeExtension = DEFAULT_OFFSET_TO_PAYLOAD_SIZE_EXTENSION;
			if (isFullBrdfName())
				offSetToPayloadSizeExtension += BinaryRdfFieldLoader.get()
					.load(byteArray, payloadOffsetPoint + OFFSET_TO_NAME).getByteSize() - 1;
			return byteArray.readUShort(payloadOffsetPoint
				+ offSetToPayloadSizeExtension);
		}
	}

}
