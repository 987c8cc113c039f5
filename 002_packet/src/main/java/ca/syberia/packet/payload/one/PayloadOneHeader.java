/*
 * Reads, writes and measures the NP1 payload header. Its layout is a two-byte unsigned size, a
 * name field, a type field, then an extension header block led by a two-byte length. The stream
 * constructor reads only the size and leaves name, type and block to loadHeader, while
 * writePayloadHeader emits the same order. Static helpers find each field in a raw buffer by
 * chaining lengths: the type follows the name and the block follows the type. Every later offset
 * therefore depends on the field sizes reported by NmxFieldHelper.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.field.TokenConstants;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PayloadOneHeader extends AbstractPayloadHeader {
	/**
	 * Offsets relative to the payload start. Only size and name are at fixed places; later fields
	 * are located by the helpers below.
	 */
	private static final int OFFSET_TO_SIZE = 0;
	private static final int OFFSET_TO_NAME = 2;

	public PayloadOneHeader(AbstractPayload payload, ByteArray guts, int offsetToPayload) {
		super(payload, guts, offsetToPayload);
	}

	/**
	 * Only the size is read here; the stream is left at the name field for loadHeader to continue
	 * from.
	 */
	public PayloadOneHeader(AbstractPayload payload, DataInput stream) throws IOException {
		super(payload);

		// read the size
		setPayloadSize(stream.readUnsignedShort());
	}

	public PayloadOneHeader(AbstractPayload payload) {
		super(payload);
	}

	@Override
	protected int loadHeader(DataInput stream) throws IOException {
		// Counts bytes from the name onward; the two size bytes already read by the stream
		// constructor are not part of this count.
		int bytesRead = 0;

		// read the payload name
		setName(BinaryRdfFieldLoader.get(true).load(stream));
		bytesRead += getName().getByteSize();

		// read the type
		NmxField type = BinaryRdfFieldLoader.get(true).load(stream);
		verifyType(type);
		bytesRead += type.getByteSize();

		// read the extension header block
		bytesRead += loadExtensionHeaderBlock(stream);

		// The stored value covers the name, type and extension block read here.
		setPayloadHeaderSize(bytesRead);

		return bytesRead;
	}

	@Override
	protected int getPayloadHeaderSize(ByteArray guts, int payloadOffset) {
		// read the payload name
		int nameSize = 1;
		NmxField name = getName(guts, payloadOffset);

		if(name == null) {
			nameSize = NmxFieldHelper.getByteSize("");
		}
		else {
			nameSize = name.getByteSize();
		}

		// Size field (2) + name + type + block length field (2) + block contents. Example: name 5,
		// type 7 and block 12 give 2+5+7+2+12 = 28.
		int size = 2 + nameSize + getType(guts, payloadOffset).getByteSize() + 2 + getExtHdrBlkSize(guts, payloadOffset);

		return size;
	}

	@Override
	protected int calculateHeaderSize(int bodySize) {
		int nameSize = 1;
		NmxField name = getName();

		if(name == null) {
			nameSize = NmxFieldHelper.getByteSize("");
		}
		else {
			nameSize = name.getByteSize();
		}

		int size = 2 + nameSize + getType().getByteSize() + 2 + getExtensionHeaderBlockSize();

		return size;
	}

	@Override
	public int getSize(ByteArray guts, int payloadOffset) {
		// Unsigned read, so sizes range from 0 to 65535; writePayloadHeader stores the value with
		// writeShort, which keeps its low 16 bits.
		return guts.readUShort(payloadOffset + OFFSET_TO_SIZE);
	}

	@Override
	protected NmxField getName(ByteArray guts, int payloadOffset) {
		return BinaryRdfFieldLoader.get(true).load(guts, payloadOffset + OFFSET_TO_NAME);
	}

	@Override
	protected NmxField getType(ByteArray guts, int payloadOffset) {
		return BinaryRdfFieldLoader.get(true).load(guts, getOffsetToType(guts, payloadOffset));
	}

	/**
	 * Reads the payload type from a raw payload buffer.
	 *
	 * @param guts
	 * @param payloadOffset
	 */
	static NmxField getType(byte[] guts, int payloadOffset) {
		// Used by PayloadOneFactory on a freshly read copy, where the payload starts at 0.
		return BinaryRdfFieldLoader.get(true).load(guts, getOffsetToType(guts, payloadOffset), true);
	}

	@Override
	protected void writePayloadHeader(int payloadSize, DataOutput stream) throws IOException {

		// write the size
		stream.writeShort(payloadSize);

		// write the name
		if(getName() == null) {
			TokenConstants.BLANK_TOKEN.write(stream);
		}
		else {
			getName().write(stream);
		}

		// write the type
		getType().write(stream);

		// write the extension headers
		writeExtensionHeaders(stream);
	}

	@Override
	protected int getOffsetToExtensionHeaderBlock(ByteArray guts, int payloadOffset) {
		return getOffsetToExtHdrBlk(guts, payloadOffset);
	}

	@Override
	protected void addExtensionHdrNoReset(ExtensionHeader header) {
		super.addExtensionHdrNoReset(header);
		// The stored block length grows by each added header's size, keeping the header size sum
		// in step.
		incrementExtHdrBlkSize(header.size());
	}

	static int getExtHdrBlkSize(ByteArray guts, int payloadOffset) {
		// Reads the two-byte block length sitting at the start of the extension header block.
		return guts.readUShort(getOffsetToExtHdrBlk(guts, payloadOffset));
	}

	static int getOffsetToExtHdrBlk(ByteArray guts, int payloadOffset) {
		// Type offset plus type length; the offset already includes payloadOffset.
		return getOffsetToType(guts, payloadOffset) + getTypeLength(guts, payloadOffset);
	}

	static int getOffsetToType(ByteArray guts, int payloadOffset) {
		// Skips the two-byte size field and the name. Example: payloadOffset 10 with a 5-byte name
		// gives 17.
		return 2 + payloadOffset + getNameLength(guts, payloadOffset);
	}

	static int getOffsetToType(byte[] guts, int payloadOffset) {
		return 2 + payloadOffset + getNameLength(guts, payloadOffset);
	}

	static int getNameLength(ByteArray guts, int payloadOffset) {
		// Length of the name field encoded at payloadOffset+2; every later offset is built on this
		// one variable-length field.
		int nameLength = NmxFieldHelper.getByteSize(guts, 2 + payloadOffset);

		return nameLength;
	}

	static int getNameLength(byte[] guts, int payloadOffset) {
		int nameLength = NmxFieldHelper.getByteSize(guts, 2 + payloadOffset);

		return nameLength;
	}

	static int getTypeLength(ByteArray guts, int payloadOffset) {
		// Length of the type field, measured at the offset that follows the name.
		int typeLength = NmxFieldHelper.getByteSize(guts, getOffsetToType(guts, payloadOffset));

		return typeLength;
	}
}
