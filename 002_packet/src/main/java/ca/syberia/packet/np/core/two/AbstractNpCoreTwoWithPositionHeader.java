/*
 * Reads and writes the stream layout shared by these headers: version, size word, sequence, flags,
 * time, latitude, longitude, model and serial. These are followed by subclass-defined band names
 * and meta sequence, an optional two-byte size extension and optional extension headers. load and
 * write must keep the same field order for a written header to read back.
 */
package ca.syberia.packet.np.core.two;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.Token;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Abstract superclass for core-two headers that carry a time and a position.
 */
public abstract class AbstractNpCoreTwoWithPositionHeader extends AbstractNpCoreTwoHeader
{
	
	// Constructor for creating a new packet
	protected AbstractNpCoreTwoWithPositionHeader(final NPPacket packet, final int version,
			final int seq, final int meta, final long time, final Position loc, final BandId bandId)
	{
		super(packet, version, seq, meta, time, loc, bandId);
	}
	
	// Constructor for creating a new packet
	protected AbstractNpCoreTwoWithPositionHeader(final NPPacket packet, final int version,
			final int seq, final int meta, final long time, final Position loc,
			final InstrumentId src, final Token bandName)
	{
		super(packet, version, seq, meta, time, loc, src, bandName);
	}
	
	// Copy constructor
	protected AbstractNpCoreTwoWithPositionHeader(final NPPacket parent, final NpHeader header)
	{
		super(parent, header);
	}
	
	// Constructor when loading from stream
	protected AbstractNpCoreTwoWithPositionHeader(final NPPacket packet, final DataInput stream) throws IOException
	{
		super(packet, stream);
	}
	

	// Constructor from an existing header
	protected AbstractNpCoreTwoWithPositionHeader(final NpHeader header) throws IOException
	{
		super(header);
	}
	

	// Constructor when loading from byte array
	protected AbstractNpCoreTwoWithPositionHeader(final NPPacket packet, final ByteArray wholePacket)
	{
		super(packet, wholePacket);
	}
	
	
	
	/**
	 * The size field is set before anything else that depends on it, because its flags decide
	 * whether extension bytes and extension headers follow.
	 */
	@Override
	protected void load(final DataInput stream) throws IOException, NPException
	{
		setVersion(stream.readUnsignedShort());		

		// readUnsignedShort yields the raw word with its flag bits, which the size field decodes.
		setSizeField(createNpPacketSizeField(stream.readUnsignedShort()));
		setSeqNo(loadSequenceNumber(stream));
		setFlags(stream.readByte());

		setTime(stream.readLong());

		final int latitude = stream.readInt();
		final int longitude = stream.readInt();
		setPosition(new Position(latitude, longitude));

		final int model = stream.readUnsignedByte();
		final int serial = stream.readUnsignedShort();
		setDataSource(NmxInstrumentId.get(model, serial));
		
		loadBandNamesAndMetaSequence(stream);
		
		// The two extension bytes are skipped here rather than stored.
		if (getSizeField().isSizeExtended())
			stream.skipBytes(2);
		
		if (getSizeField().hasExtensionHeaders())
			loadExtHdrsFromStream(stream);
	}
	
	
	@Override
	public void write(final DataOutput stream) throws IOException
	{	
		// Without a byte array the header is serialised field by field; with one, the first
		// getSize bytes are copied as they stand.
		if (getByteArray() == null)
		{
			stream.writeShort(getVersion());
			
			// May be -1 when unknown, in which case no size extension is written.
			int size = getPacketSize();

			final boolean hasExtHdrBlock = hasExtensionHeaderBlock();
			// Recomputes the size word from the current state and returns the high size part,
			// which is nonzero only for extended sizes.
			final short packetSizeExtendedBytes = getSizeField().write(stream, size, hasExtHdrBlock, isFullBrdfName());

			stream.write(getSequenceNumberBytes());
			stream.write(getFlags());

			stream.writeLong(getTime());

			Position position = getPosition();
			// A null position is written as NULL_POSITION so the layout keeps its eight position
			// bytes.
			if (position == null)
				position = Position.NULL_POSITION;
			stream.writeInt(position.getLatitudeMicrodegrees());
			stream.writeInt(position.getLongitudeMicrodegrees());

			InstrumentId dataSource = getBandId().getDataSource();
			// A missing data source is written as the unknown instrument so the model and serial
			// bytes are always present.
			if (dataSource == null)
				dataSource = TokenConstants.UNKNOWN_INSTRUMENT;
			stream.write((byte) dataSource.getModel());
			stream.writeShort((short) dataSource.getSerial());

			writeBandNamesAndMetaSequence(stream);

			// The extension bytes go after the band names, which is where load skips them.
			if (packetSizeExtendedBytes != 0)
				stream.writeShort(packetSizeExtendedBytes);

			if (hasExtHdrBlock)
				writeExtHdrs(stream);
		}
		else
			stream.write(getByteArray().getArray(), 0, getSize());
	}
	
	
	/**
	 * Subclasses implement these as a mirror pair, since write and load must agree on the bytes in
	 * this position.
	 */
	protected abstract void writeBandNamesAndMetaSequence(final DataOutput stream) throws IOException;
	protected abstract void loadBandNamesAndMetaSequence(final DataInput stream) throws IOException;
}
