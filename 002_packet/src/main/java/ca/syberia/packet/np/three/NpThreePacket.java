/*
 * Version-3 Np packet whose constructors all pass straight to the core-two base class. The
 * overrides plug in NpThreeHeader for each way a header is built: from bytes, from another header,
 * or from field values. Packet size and band name offset come from NpThreeHeader's static layout,
 * so they can be read from a raw buffer at any packet offset. Two version values are kept: the
 * 16-bit code handed to the base class when a new packet is built, and the plain number 3 reported
 * by getVersionNumber.
 */
package ca.syberia.packet.np.three;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.core.two.AbstractNpPacketCoreTwo;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class NpThreePacket extends AbstractNpPacketCoreTwo {

	public static final int VERSION_NUMBER = 3;

	public static final int VERSION = 0x4E70; // "Np"

	public NpThreePacket(byte[] guts, int start, int size) {
		super(guts, start, size);
	}

	public NpThreePacket(ByteArray guts) {
		super(guts);
	}

	public NpThreePacket(ByteArray guts, int packetIndex) {
		super(guts, packetIndex);
	}

	public NpThreePacket(ByteArray packet, int packetIndex, NpStructureCache structureCache) {
		super(packet, packetIndex, structureCache);
	}

	public NpThreePacket(NPPacket parent) {
		super(parent);
	}

	public NpThreePacket(int packetLength, ByteArray payload, int payloadIndex) {
		// New packets get the version code from VERSION, while the stream constructors take a
		// version that the caller has already read.
		super(VERSION, packetLength, payload, payloadIndex);
	}

	public NpThreePacket(int version, DataInput stream) throws IOException {
		super(version, stream);
	}

	public NpThreePacket(int version, int packetSize, DataInput stream) throws IOException {
		super(version, packetSize, stream);
	}

	public NpThreePacket(int seq, int metaSeq, long time, Position loc, BandId id, NmxField metaBand) {
		super(VERSION, seq, metaSeq, time, loc, id, metaBand);
	}

	public NpThreePacket(NpHeader header) {
		super(header);
	}

	@Override
	protected int getCurrentVersion() {
		return VERSION;
	}

	@Override
	public int getVersionNumber() {
		return VERSION_NUMBER;
	}

	@Override
	protected int readSize(ByteArray guts, int packetOffset) {
		// Reads the size field at the packet's offset without building a header first.
		return NpThreeHeader.getSize(guts, packetOffset);
	}

	@Override
	protected NpHeader createHeader(NPPacket packet, ByteArray guts) {
		return new NpThreeHeader(packet, guts);
	}

	@Override
	protected NpHeader createHeader(NPPacket packet, NpHeader header) {
		return new NpThreeHeader(packet, header);
	}

	@Override
	protected NpHeader createHeader(NPPacket packet, int version, int seq, int metaSeqNo, long time, Position loc, BandId id,
			NmxField metaBandName) {
		return new NpThreeHeader(packet, version, seq, metaSeqNo, time, loc, id, metaBandName);
	}

	@Override
	public NPPacket createPacket(NPPacket parent) {
		return new NpThreePacket(parent);
	}

	@Override
	protected int getOffsetToSizeExtension() {
		// The short-form offset 31. In full form each one-byte name slot before it holds a full name.
		return NpThreeHeader.DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	}

	@Override
	protected int getOffsetToBandName() {
		return NpThreeHeader.OFFSET_TO_BAND_NAME;
	}

}
