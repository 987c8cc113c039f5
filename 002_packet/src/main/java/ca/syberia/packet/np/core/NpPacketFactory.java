/*
 * Picks the NP packet implementation by the two-byte version at the start of the data and hands
 * construction or field reads to it. The version is read either from a DataInput stream, which
 * consumes it, or from a ByteArray at an offset, which does not. A switch over the four known
 * versions then selects the packet class or its header's static reader, and any other value throws
 * an NPException built by NpExceptionFactory. Packets built from a sequence number, time and band
 * id are version four for seed data sources and version two otherwise. One shared factory is
 * reached through instance().
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MyPosition;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.four.NpFourHeader;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.one.NpOneHeader;
import ca.syberia.packet.np.one.NpOnePacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.np.three.NpThreeHeader;
import ca.syberia.packet.np.three.NpThreePacket;
import ca.syberia.packet.np.two.NpTwoHeader;
import ca.syberia.packet.np.two.NpTwoPacket;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class NpPacketFactory {

    /**
     * 0x6E70 is 28272, which the comment below lists as version two; isKnownNp(int) tests this
     * constant in place of NpTwoPacket.VERSION.
     */
    public static final int CURRENT_VERSION = 0x6E70;

    /**
     * The version sits at the first byte of the packet, so getVersion reads it at the caller's
     * offset itself.
     */
    private static final int OFFSET_TO_VERSION = 0;

    private static final String UNKNOWN_NP_STRING = "Attempt to use unknown NP version: ";

    private static NpPacketFactory s_instance = null;

    // Version numbers are the two ASCII bytes at the start of the packet:
    // 20048 = "NP" (one), 28272 = "np" (two), 20080 = "Np" (three), 28273 = "nq" (four)
    private static final byte[] VERSION_ONE_BYTES = new byte[] { 'N', 'P' };

    private static final byte[] VERSION_TWO_BYTES = new byte[] { 'n', 'p' };

    private static final byte[] VERSION_THREE_BYTES = new byte[] { 'N', 'p' };

    private static final byte[] VERSION_FOUR_BYTES = new byte[] { 'n', 'q' };

    /**
     * Creates the factory on the first call and returns that same object afterwards until
     * setInstance replaces it.
     */
    public static NpPacketFactory instance() {
        if (s_instance == null) {
            s_instance = new NpPacketFactory();
        }
        return s_instance;
    }

    /**
     * Replaces the factory that instance() returns; passing null makes the next instance() call
     * create a new default one.
     */
    protected static void setInstance(NpPacketFactory npPacketFactory) {
        s_instance = npPacketFactory;
    }

    /**
     * Accepts only the four version values the switches below handle; anything else, including
     * zero, is unknown.
     */
    public static boolean isKnownNp(int version) {
        return version == NpPacketFactory.CURRENT_VERSION || version == NpOnePacket.VERSION
                || version == NpThreePacket.VERSION || version == NpFourPacket.VERSION;
    }

    /**
     * Checks the two leading bytes against each version's pair, so a caller can test raw bytes
     * before assembling them into a number.
     */
    public static boolean isKnownNp(byte byte0, byte byte1) {
        return isNpVersion(byte0, byte1, VERSION_TWO_BYTES)
                || isNpVersion(byte0, byte1, VERSION_ONE_BYTES)
                || isNpVersion(byte0, byte1, VERSION_THREE_BYTES) || isNpVersion(byte0, byte1, VERSION_FOUR_BYTES);
    }

    private static boolean isNpVersion(byte byte0, byte byte1, byte[] version) {
        return byte0 == version[0] && byte1 == version[1];
    }

    /**
     * readVersion consumes the first two bytes of the stream, so each constructor receives the
     * version and a stream positioned just after it; bufferSize is passed through to the chosen
     * implementation.
     */
    public NPPacket create(int bufferSize, DataInput in) throws IOException {
        int version = readVersion(in);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.create(version, bufferSize, in);
        case NpThreePacket.VERSION:
            return new NpThreePacket(version, bufferSize, in);
        case NpTwoPacket.VERSION:
            return new NpTwoPacket(version, bufferSize, in);
        case NpFourPacket.VERSION:
            return new NpFourPacket(version, bufferSize, in);
        default:
            throw NpExceptionFactory.instance().create("Unknown NP Version: " + version);
        }
    }

    /**
     * Same dispatch as the overload above, with no buffer size given to the implementation.
     */
    public NPPacket create(DataInput in) throws IOException {
        int version = readVersion(in);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.create(version, in);
        case NpThreePacket.VERSION:
            return new NpThreePacket(version, in);
        case NpTwoPacket.VERSION:
            return new NpTwoPacket(version, in);
        case NpFourPacket.VERSION:
            return new NpFourPacket(version, in);
        default:
            throw NpExceptionFactory.instance().create("Unknown NP Version: " + version);
        }
    }

    /**
     * Reads the version without moving past it and passes source and offset on unchanged, so the
     * implementation parses from the packet's first byte.
     */
    public NPPacket create(int bufferSize, ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.create(bufferSize, source, offset);
        case NpThreePacket.VERSION:
            return new NpThreePacket(bufferSize, source, offset);
        case NpTwoPacket.VERSION:
            return new NpTwoPacket(bufferSize, source, offset);
        case NpFourPacket.VERSION:
            return new NpFourPacket(bufferSize, source, offset);
        default:
            throw NpExceptionFactory.instance().create("Unknown NP Version: " + version);
        }
    }

    /**
     * NPException must be unchecked, since create(ByteArray, int) calls this without declaring it;
     * the cache is handed straight to the implementation.
     */
    public NPPacket create(ByteArray source, int offset, NpStructureCache npStructureCache) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.create(source, offset, npStructureCache);
        case NpThreePacket.VERSION:
            return new NpThreePacket(source, offset, npStructureCache);
        case NpTwoPacket.VERSION:
            return new NpTwoPacket(source, offset, npStructureCache);
        case NpFourPacket.VERSION:
            return new NpFourPacket(source, offset, npStructureCache);
        default:
            throw NpExceptionFactory.instance().create("Unknown NP Version: " + version);
        }
    }

    /**
     * Same as the three-argument form with no NpStructureCache.
     */
    public NPPacket create(ByteArray source, int offset) {
        return this.create(source, offset, null);
    }

    public RDFPayload createBinaryRdf(NmxHeader header, NmxField extType) {
        return PayloadTwoFactory.instance().createBinaryRdf(header, extType);
    }

    public RDFPayload createBinaryRdf(NmxHeader header, NmxField extType, RdfModelReadOnly propagateModel) {
        return PayloadTwoFactory.instance().createBinaryRdf(header, extType, propagateModel);
    }

    public static int readVersion(ByteArray source, int offset) {
        return AbstractNmxPacket.readVersion(source, offset);
    }

    /**
     * DataInput.readUnsignedShort reads two bytes big-endian, so the bytes 'n','q' give 110 * 256
     * + 113 = 28273, matching the version table above.
     */
    public static int readVersion(DataInput in) throws IOException {
        return in.readUnsignedShort();
    }

    /**
     * Delegates to the packet itself, passing it as its own source.
     */
    public NPPacket create(NPPacket outputPacket) {

        return outputPacket.createPacket(outputPacket);
    }

    /**
     * A seed data source gets a version four packet with no position; otherwise the local position
     * from MyPosition.get() is used and the six-argument form decides the rest.
     */
    public NPPacket create(int sequenceNumber, int metaSequenceNumber, long time, BandId id, NmxField hydraBandName) {
        if (id.getDataSource().isSeed()) {
            return new NpFourPacket(sequenceNumber, metaSequenceNumber, time, id, hydraBandName);
        }
        return this.create(sequenceNumber, metaSequenceNumber, time, MyPosition.get(), id, hydraBandName);
    }

    /**
     * A non-seed band always gets a version two packet, with the position passed through
     * checkPosition first.
     */
    public NPPacket create(int sequenceNumber, int metaSequenceNumber, long time, Position position, BandId id, NmxField hydraBandName) {
        if (id.getDataSource().isSeed()) {
            return new NpFourPacket(sequenceNumber, metaSequenceNumber, time, id, hydraBandName);
        }
        return new NpTwoPacket(sequenceNumber, metaSequenceNumber, time, checkPosition(position), id, hydraBandName);
    }

    /**
     * Determine the next sequence number based on the current sequence number and the caller's BandId. The
     * number wraps to zero once it passes the maximum for the band type.
     * 
     * @param id
     *            the caller's id
     * @param currentSequenceNumber
     *            the incoming sequence number
     * @return the next sequence number
     */
    public int nextSequenceNumber(BandId id, int currentSequenceNumber) {
        int max;
        if (id.getDataSource().isSeed()) {
            max = Integer.MAX_VALUE;
        } else if (id.isMeta()) {
            max = 255;
        } else {
            max = 0xFFFFFF;
        }
        // For a plain band at 0xFFFFFF, next is 16777216, above max, so it becomes 0, and a meta
        // band goes from 255 to 0. For a seed source, Integer.MAX_VALUE plus one overflows to a
        // negative int, which the next < 0 test also turns into 0.
        int next = currentSequenceNumber + 1;
        if (next > max || next < 0) {
            next = 0;
        }
        return next;
    }

    /**
     * @deprecated use {@link #create(int, int, long, ca.syberia.geographic.Position, BandId, NmxField)}
     */
    @Deprecated
    public NPPacket create(int sequenceNumber, int metaSequenceNumber, long time, Position position, BandId id) {
        return this.create(sequenceNumber, metaSequenceNumber, time, checkPosition(position), id, null);
    }

    /**
     * @deprecated use {@link #create(int, int, long, ca.syberia.geographic.Position, BandId, NmxField)}
     */
    @Deprecated
    public NPPacket create(int sequenceNumber, int metaSequenceNumber, long time, Position position,
            InstrumentId id, NmxField hydraBandName) {
        // The band name goes into the BandId, and null is passed as the separate band-name
        // argument.
        return this.create(sequenceNumber, metaSequenceNumber, time, checkPosition(position), BandId.get(id,
                hydraBandName), null);
    }

    /**
     * Keeps only latitude and longitude when the altitude is known; a null position, or one
     * without a known altitude, comes back as the same object.
     */
    private Position checkPosition(Position position) {
        if (position == null || !position.hasKnownAltitude()) {
            return position;
        }
        return new Position(position.getLatitudeMicrodegrees(), position.getLongitudeMicrodegrees());
    }

    /**
     * Chooses the packet class from the version the header reports, so the header must be one of
     * the four known versions.
     */
    public NPPacket create(NpHeader header) {
        int version = header.getVersion();
        switch (version) {
        case NpOnePacket.VERSION:
            return new NpOnePacket(header);
        case NpThreePacket.VERSION:
            return new NpThreePacket(header);
        case NpTwoPacket.VERSION:
            return new NpTwoPacket(header);
        case NpFourPacket.VERSION:
            return new NpFourPacket(header);
        default:
            throw NpExceptionFactory.instance().create("Unknown NP Version: " + version);
        }

    }

    /**
     * Nothing is checked here, so an unknown value is returned as it was read.
     */
    public static int getVersion(ByteArray source, int offset) throws NPException {
        return source.readUShort(offset + OFFSET_TO_VERSION);
    }

    /**
     * Unlike getVersion, this rejects an unknown value, and it returns the version so the caller
     * can reuse it.
     */
    public int verifyVersion(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        if (!isKnownNp(version)) {
            throw NpExceptionFactory.instance().create("Unknown NP Version: " + version);
        }
        return version;
    }

    public static int getSize(ByteArray source, int offset) throws NPException {
        return getSize(source, offset, getVersion(source, offset));
    }

    /**
     * Lets a caller that already holds the version skip reading it again; the size comes from the
     * matching header class's static reader.
     */
    public static int getSize(ByteArray source, int offset, int version) throws NPException {
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOneHeader.getSize(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getSize(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getSize(source, offset);
        case NpFourPacket.VERSION:
            return NpFourHeader.getSize(source, offset);
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    /**
     * For version one, getSeqNo, getMetaSeqNo, getPosition, getDataSource and getBandName defer to
     * NpOnePacketFactory, while getSize and getTime read NpOneHeader directly.
     */
    public static int getSeqNo(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.getSeqNo(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getSeqNo(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getSeqNo(source, offset);
        case NpFourPacket.VERSION:
            return NpFourHeader.getSeqNo(source, offset);
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    /**
     * Appends the version's high and low bytes as characters in brackets, so 28273 becomes
     * "28273[nq]" in error messages.
     */
    private static String getVersionString(int version) {
        return Integer.toString(version) + new String(new char[] { '[', (char) (version >> 8),
                (char) (version & 0x00FF), ']' });
    }

    static int getMetaSeqNo(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.getMetaSeqNo(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getMetaSeqNo(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getMetaSeqNo(source, offset);
        case NpFourPacket.VERSION:
            return NpFourHeader.getMetaSeqNo(source, offset);
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    public static long getTime(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOneHeader.getTime(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getTime(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getTime(source, offset);
        case NpFourPacket.VERSION:
            return NpFourHeader.getTime(source, offset);
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    /**
     * Version four returns Position.NULL_POSITION without reading the source.
     */
    static Position getPosition(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.getPosition(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getPosition(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getPosition(source, offset);
        case NpFourPacket.VERSION:
            return Position.NULL_POSITION;
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    /**
     * Reads the version twice, once in each helper, and combines the data source and band name; an
     * unknown version throws NPException even though this method does not declare it.
     */
    public static BandId getBandId(ByteArray source, int offset) {
        return BandId.get(getDataSource(source, offset), getBandName(source, offset));
    }

    static InstrumentId getDataSource(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.getDataSource(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getDataSource(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getDataSource(source, offset);
        case NpFourPacket.VERSION:
            return NpFourHeader.getDataSource(source, offset);
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    static NmxField getBandName(ByteArray source, int offset) throws NPException {
        int version = getVersion(source, offset);
        switch (version) {
        case NpOnePacket.VERSION:
            return NpOnePacketFactory.getBandName(source, offset);
        case NpThreePacket.VERSION:
            return NpThreeHeader.getBandName(source, offset);
        case NpTwoPacket.VERSION:
            return NpTwoHeader.getBandName(source, offset);
        case NpFourPacket.VERSION:
            return NpFourHeader.getBandName(source, offset);
        default:
            throw NpExceptionFactory.instance().create(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }
}
