/*
 * Defines the version-2 packet: it supplies the version constant and number 2, and leaves all
 * header layout to NpTwoHeader. It uses the header's static size reader and offsets, and each
 * createHeader override builds an NpTwoHeader from a byte array, from another header or from
 * individual fields. Every constructor passes straight to the base class. Those that build a
 * packet from fields or from a size and buffer fix the version to VERSION, and the others take the
 * version they are given.
 */
package ca.syberia.packet.np.two;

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

public class NpTwoPacket extends AbstractNpPacketCoreTwo
{
	public static final int VERSION = 0x6E70; // "np"
	public static final int VERSION_NUMBER = 2;

	
	@Override
	protected int getCurrentVersion()
	{
		return VERSION;
	}
	
	@Override
	public int getVersionNumber()
	{
		return VERSION_NUMBER;
	}
	
	@Override
	protected int readSize(ByteArray buffer, int packetOffset)
	{
		// Reads the size at any offset in a shared buffer through the static header helper, so no
		// header object has to be built first.
		return NpTwoHeader.getSize(buffer, packetOffset);
	}

	@Override
	protected int getOffsetToSizeExtension()
	{
		return NpTwoHeader.DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	}

	@Override
	protected int getOffsetToBandName()
	{
		return NpTwoHeader.OFFSET_TO_BAND_NAME;
	}

	@Override
	protected NpHeader createHeader(NPPacket packet, ByteArray byteArray)
	{
		return new NpTwoHeader(packet, byteArray);
	}

	@Override
	protected NpHeader createHeader(NPPacket packet, NpHeader header)
	{
		return new NpTwoHeader(packet, header);
	}

	@Override
	protected NpHeader createHeader(NPPacket packet, int version, int seq, int meta, long time,
			Position loc, BandId id, NmxField metaBandName)
	{
		return new NpTwoHeader(packet, version, seq, meta, time, loc, id, metaBandName);
	}
	
	@Override
	public NPPacket createPacket(NPPacket packet)
	{
		// Builds a version-2 packet from the given one, so callers working with NPPacket get this
		// subclass back.
		return new NpTwoPacket(packet);
	}

	public NpTwoPacket(NPPacket packet)
	{
		super(packet);
	}

	public NpTwoPacket(byte[] buffer, int start, int size)
	{
		super(buffer, start, size);
	}

	public NpTwoPacket(int packetSize, ByteArray buffer, int packetIndex)
	{
		super(VERSION, packetSize, buffer, packetIndex);
	}

	public NpTwoPacket(ByteArray buffer, int packetIndex, NpStructureCache cache)
	{
		super(buffer, packetIndex, cache);
	}

	public NpTwoPacket(ByteArray buffer, int packetIndex)
	{
		super(buffer, packetIndex);
	}

	public NpTwoPacket(ByteArray buffer)
	{
		super(buffer);
	}

	public NpTwoPacket(int version, DataInput stream) throws IOException
	{
		super(version, stream);
	}

	public NpTwoPacket(int version, int packetSize, DataInput stream) throws IOException
	{
		super(version, packetSize, stream);
	}

	public NpTwoPacket(int seq, int meta, long time, Position loc, BandId id, NmxField metaBandName)
	{
		super(VERSION, seq, meta, time, loc, id, metaBandName);
	}

	public NpTwoPacket(NpHeader header)
	{
		super(header);
	}

}
