/*
 * Implements the version-4 time-series packet on top of AbstractNpPacketCoreTwo. Every constructor
 * passes straight to the superclass, and the overrides supply the version constants, NpFourHeader
 * instances and header offsets that the superclass asks for. When reading a stream,
 * createByteArray expects the version word to have been consumed already. For an extended size it
 * reads the fixed header, three variable-length fields and a size extension, rebuilds them into
 * one array of the full packet size, and then reads the rest of the packet.
 */
package ca.syberia.packet.np.four;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoSizeField;
import ca.syberia.packet.np.core.two.AbstractNpPacketCoreTwo;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * TimeSeries packet type 4
 */
public class NpFourPacket extends AbstractNpPacketCoreTwo
{
    /**
     * Returned by getVersionNumber, while VERSION is the 16-bit word written at offset 0 of
     * rebuilt buffers and returned by getCurrentVersion.
     */
    static public final int VERSION_NUMBER = 4;
    static public final int VERSION = 0x6e71;

    public NpFourPacket(int version, DataInput stream) throws IOException
    {
        super(version, stream);
    }

    public NpFourPacket(int version, int size, DataInput stream) throws IOException
    {
        super(version, size, stream);
    }

    /**
     * Builds a new packet stamped with VERSION and with no position (Position.NULL_POSITION).
     */
    public NpFourPacket(int sequenceNumber, int metaSeqNo, long time, BandId bandId, NmxField metaBandName)
    {
        super(VERSION, sequenceNumber, metaSeqNo, time, Position.NULL_POSITION, bandId, metaBandName);
    }

    public NpFourPacket(NpHeader aHeader)
    {
        super(aHeader);
    }

    /**
     * Constructor used by the NpPacketFactory
     */
    public NpFourPacket(NPPacket packet)
    {
        super(packet);
    }

    /**
     * @see AbstractNpPacketCoreTwo#AbstractNpPacketCoreTwo(byte[],int,int)
     */
    public NpFourPacket(byte[] data, int arrayOffset, int size)
    {
        super(data, arrayOffset, size);
    }

    public NpFourPacket(int packetSize, ByteArray buffer, int packetOffset)
    {
        super(VERSION, packetSize, buffer, packetOffset);
    }

    public NpFourPacket(ByteArray byteArray, int arrayOffset, NpStructureCache structureCache)
    {
        super(byteArray, arrayOffset, structureCache);
    }

    public NpFourPacket(ByteArray header, int packetOffset)
    {
        super(header, packetOffset);
    }

    public NpFourPacket(ByteArray header)
    {
        super(header);
    }

    @Override
    protected byte[] createByteArray(DataInput stream) throws IOException
    {
        // Reads the unsigned 16-bit size field; the extended path below rebuilds bytes 0..3
        // itself, so the version word must already be off the stream.
        int sizeField = stream.readUnsignedShort();

        if (AbstractNpCoreTwoSizeField.isSizeExtended(sizeField))
        {
            return createBufferWithExtendedSize(stream, sizeField);
        }

        // Without the extended flag the inherited default path builds the buffer from this size
        // field alone.
        return createDefaultBuffer(stream, sizeField);
    }

    /**
     * Produces one array holding the whole packet, with the bytes already read from the stream put
     * back at their original offsets.
     */
    private byte[] createBufferWithExtendedSize(DataInput stream, int sizeField) throws IOException
    {
        //
        // First 4 bytes are the version number and packet size
        //
        int headerSize = 18;

        // Bytes 0..3 stay zero for now and receive the version and size later; only bytes 4..17
        // (14 bytes) are read here.
        byte[] headerBuffer = new byte[headerSize];
        stream.readFully(headerBuffer, 4, headerSize - 4);

        //
        // Get the data source string
        //
        NmxField dsf = NpFourHeader.getDataSource(stream);

        //
        // NmxField band name
        //
        NmxField bnf = BinaryRdfFieldLoader.get().load(stream, true, false);

        //
        // NmxField meta band name
        //
        NmxField mbnf = BinaryRdfFieldLoader.get().load(stream, true, false);

        //
        // Now read in the actual packet full size
        //
        int sizeExtension = stream.readUnsignedShort();

        //
        // Create a byte array large enough to contain the whole packet
        //
        int fullSize = AbstractNpCoreTwoSizeField.getSize(sizeField, sizeExtension);
        // Everything already read must fit, for example 18 + 6 + 8 + 8 + 2 = 42 with field sizes
        // 6, 8 and 8. A declared size of 40 then throws rather than giving a negative remaining
        // length.
        int minimumSize = headerSize + dsf.getByteSize() + bnf.getByteSize() + mbnf.getByteSize() + 2;
        if (fullSize < minimumSize)
        {
            throw new IOException("Invalid packet size " + fullSize + ", header requires " + minimumSize + " bytes");
        }
        byte[] packet = new byte[fullSize];

        System.arraycopy(headerBuffer, 0, packet, 0, headerSize);

        //
        // Now write in the current variable length headers
        //
        BigEndian.writeShort(packet, 0, (short) VERSION);
        // The original size field, extended marker included, is kept so the buffer decodes the
        // same way later.
        writeSize(packet, 2, sizeField);
        int offset = 18;
        // A view starting at offset 18 holds the three fields written back to back.
        ByteArray array = new ByteArray(packet, offset, dsf.getByteSize() + bnf.getByteSize() + mbnf.getByteSize());
        int nextOffset = 0;
        dsf.write(array, nextOffset);
        nextOffset += dsf.getByteSize();
        bnf.write(array, nextOffset);
        nextOffset += bnf.getByteSize();
        mbnf.write(array, nextOffset);
        offset += array.getLength();
        // The extension goes back in the slot it came from, straight after the meta band name.
        BigEndian.writeShort(packet, offset, (short) sizeExtension);
        // After this, offset equals minimumSize, so the final read pulls exactly fullSize - offset
        // bytes, never a negative count.
        offset += 2;
        //
        // Read in the remainder of the packet
        //
        stream.readFully(packet, offset, fullSize - offset);

        return packet;
    }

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
    protected int readSize(ByteArray byteArray, int arrayOffset)
    {
        // Decoding the size is left to NpFourHeader, which knows where this layout keeps it.
        return NpFourHeader.getSize(byteArray, arrayOffset);
    }

    @Override
    protected NpHeader createHeader(NPPacket packet, ByteArray byteArray)
    {
        // Every createHeader override builds an NpFourHeader, which getHeader's cast relies on.
        return new NpFourHeader(packet, byteArray);
    }

    @Override
    protected NpHeader createHeader(NPPacket packet, NpHeader header)
    {
        return new NpFourHeader(packet, header);
    }

    @Override
    protected NpHeader createHeader(NPPacket packet, int version, int sequenceNumber, int metaSequenceNumber,
            long time, Position position, BandId bandId, NmxField metaBandName)
    {
        return new NpFourHeader(packet, version, sequenceNumber, metaSequenceNumber, time, position, bandId,
                metaBandName);
    }

    @Override
    public NpFourHeader getHeader()
    {
        return (NpFourHeader) super.getHeader();
    }

    @Override
    public NPPacket createPacket(NPPacket packet)
    {
        return new NpFourPacket(packet);
    }

    @Override
    protected int getOffsetToSizeExtension()
    {
        // Both offsets come from the header because they shift with the lengths of the
        // variable-length fields.
        return getHeader().getOffsetToSizeExtension();
    }

    @Override
    protected int getOffsetToBandName()
    {
        return getHeader().getOffsetToBandName();
    }
}
