package ca.syberia.packet.np.core;

import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * Syberia Packet(NP) stream.
 *
 * This class exists to hold an unparsed <code>ByteArray</code> full of
 * raw NP packets.
 *
 */
public class NpDataBlock {
    /** Given ByteArray containing the packets to extract.*/
    private final ByteArray m_block;

    /**
     * Offset to next NP packet in this object.
     * */
    private int m_nextOffset;

    /**
     * The offset of the end of the last valid NP packet.
     *
     * This is only set after the packets in this block
     * have been parsed.
     */
    private int m_offsetToEndOfLastValidPacket = -1;

    /** Stores known band names/packet size combinations for speedup.*/
    private NpStructureCache      m_structureCache;

    /**
     * Flag to signal if we have found a bad packet.
     * When this flag is set, partial segment header newness may
     * have occurred
     */
    private boolean m_isPacketBad = false;

    /**
     * Create this data block with the given byte array.
     *
     * @param buffer Stream of bytes.
     */
    public NpDataBlock(final ByteArray buffer) {

        // The traverse starts at the first byte; the block is read in place, not copied.
        m_block = buffer;
        m_nextOffset = 0;
    }

    /**
     * Create this data block with the given byte array.
     *
     * @param buffer Stream of bytes.
     */
    public NpDataBlock(final byte[] buffer) {

        this(new ByteArray(buffer));
    }

    /** Reset the traverse to the beginning of this block of NP packets.*/
    public void reset() {
        setNextOffset(0);
    }

    /**
     * Returns the next packet, if it exists.
     *
     * Note that when se we have to skip a packet whose header has
     * already been incorporated into a segment header, the segment
     * header should undergo repair.  This can be signalled by using
     * isPacketBad() and a valid return.
     *
     * @return Next packet, if it exists.
     * @exception NPException if the next packet does not exist.
     */
    public NPPacket getNextPacket() throws NPException {
        int offset;
        // The loop ends when the offset runs past the block or becomes -1, which seekToNextNP
        // returns when no further version marker is found.
        while ((offset = getNextOffset()) >= 0 && offset < getLength()) {
            // A packet is parsed only if it ends exactly at the block end or is directly followed
            // by another known version marker, so a stray marker inside data is less likely to be
            // taken as a packet start.
            if (isNextPacketValid())
            {
                try {
                    NPPacket packet = NpPacketFactory.instance().create(getBlock(), offset,
                        getStructureCache());
                    incrementNextOffset(packet.getSize());
                    return packet;
                } catch (NPException ex) {
                    Log.warning(this, 1, "Invalid packet @" + offset, ex);
                    // The search resumes two bytes on, past the version marker of the packet that
                    // failed to parse.
                    setNextOffset(seekToNextNP(getBlock(), offset + 2));
                } catch (Exception ex) {
                    Log.warning(this, 2, "Invalid packet @" + offset, ex);
                    setNextOffset(seekToNextNP(getBlock(), offset + 2));
                }
            }
            else
            {
                // Here the search resumes only one byte on, since a valid marker could start at
                // the second byte of the rejected one.
                setNextOffset(seekToNextNP(getBlock(), offset + 1));
            }
        }
        throw NpExceptionFactory.instance().create("No more packets in block");
    }

    /**
     * Check to see if there is another valid packet in this block.
     *
     * If the next packet is invalid, try to find the next packet
     * by testing the next byte for a valid NP.
     * @return True if another packet exists.
     */
    public boolean hasNextPacket() {

        m_isPacketBad = false;
        // At least four bytes must remain from the offset; a shorter tail counts as no packet.
        while (getNextOffset() >= 0 && getNextOffset() + 3 < getLength()) {

            if (isNextPacketValid()) {
                return true;
            }

            m_isPacketBad = true;

            setNextOffset(seekToNextNP(getBlock(), getNextOffset() + 1));
        }
        return false;
    }

    /**
     * Check to see if the next packet is bad.
     *
     * @return True if the next packet is bad, invalidating any segment
     * header data.
     */
    public boolean isPacketBad() {
        return m_isPacketBad;
    }

    /**
     * Check to see if there is another valid packet in this block.
     *
     * The next packet will be considered valid if it does
     * not exceed the given limit.  It will be assumed that
     * a packet that was not in the original segment header
     * will not be used to repair that segment header.
     *
     * This method does not repair anything.
     *
     * @param offset The exclusive marker on the last possible
     * offset of the next valid segment.
     * @return True if another packet exists.
     */
    private boolean hasNextPacket(final long offset) {


        // The limit is the exclusive end of the sub-block; a valid packet that would cross it
        // still ends the sub-block.
        int startOfPacketOffset = getNextOffset();
        while (startOfPacketOffset >= 0 &&
            startOfPacketOffset + 3 < getLength()) {

            // An unknown version at the current offset ends the sub-block instead of seeking, so a
            // sub-block holds only packets that follow one another directly.
            if (isKnownNp(startOfPacketOffset)) {

                // the packet must end within the given limit
                int sizePrevious = NpPacketFactory.getSize(getBlock(), startOfPacketOffset);
                if (startOfPacketOffset + sizePrevious > offset) {
                    return false;
                }

                // If we get to the exactly the end, then we have
                // found none better than what we already have.
                if (startOfPacketOffset + sizePrevious == offset ||
                    isNextPacketValid()) {
                    // A packet ending exactly on the limit is accepted even if nothing valid
                    // follows it.
                    return true;
                }
            } else {
                return false;
            }

            // The packet fits but no known marker follows it, so search forward and test the next
            // candidate against the same limit.
            setNextOffset(seekToNextNP(getBlock(), startOfPacketOffset + 1));
            startOfPacketOffset = getNextOffset();
        }
        return false;
    }

    /**
     * Checks whether the packet at the next offset is valid.
     *
     * @return true if the next packet is a known NP that ends the block
     * or is followed by another known NP
     */
    private boolean isNextPacketValid() {


        int startOfPacketOffset = getNextOffset();

        if (!isKnownNp(startOfPacketOffset)) {
            return false;
        }

        int sizePrevious = NpPacketFactory.getSize(getBlock(), startOfPacketOffset);
        // Example: a packet of size 100 at offset 0 in a 100-byte block ends the block and needs
        // no successor check.
        if (startOfPacketOffset + sizePrevious != getLength()) {

            // Two bytes must follow the packet to read the next version; with one byte left the
            // packet is rejected.
            if (startOfPacketOffset + sizePrevious + 1 >= getLength()) {
                return false;
            }
            if (!isKnownNp(startOfPacketOffset +
                sizePrevious)) {
                return false;
            }
        }
        return true;

    }

    private boolean isKnownNp(final int startOfPacketOffset) {
        int version = AbstractNmxPacket.readVersion(getBlock(), startOfPacketOffset);
        return NpPacketFactory.isKnownNp(version);
    }

    /**
     * Retrieve a sub-block from this NP stream.
     *
     * This method is used to extract unparsed sub-blocks
     * from this object, which can later be used to
     * independantly create NP packets blocks or NP stream blocks.
     *
     * @param maxLength Maximum length of blocks.
     * @exception NPException if unable to get data block.
     */
    public NpDataBlock getSubBlock(int maxLength) throws NPException {

        // The traverse offset is advanced past every packet taken, so repeated calls return
        // consecutive sub-blocks.
        int startOfSegment = getNextOffset();
        int endOfSegment   = startOfSegment;

        while (hasNextPacket(startOfSegment + maxLength)) {

            int packetSize = NpPacketFactory.getSize(getBlock(), getNextOffset());
            endOfSegment   = getNextOffset() + packetSize;
            incrementNextOffset(packetSize);
        }

        // The result has zero length when the first packet does not fit within maxLength or is not
        // valid.
        return new NpDataBlock(new ByteArray(getBlock(), startOfSegment,
            endOfSegment  - startOfSegment));
    }

    private ByteArray getBlock() {

        return m_block;
    }

    public int getLength() {
        return m_block.getLength();
    }

    /**
     * Write the contents of this data block to the given
     * output stream.
     *
     * @param os Output stream to be written to.
     *
     * @exception java.io.IOException
     */
    public void write(final OutputStream os) throws IOException {

        getBlock().write(os);
    }

    /**
     * Get the offset of the end of the last valid NP packet within this data block.
     *
     * After all packets have been extracted from this data block, the client
     * can then get the offset to the end of the last valid packet for whatever
     * reason.  The client can use this offset to get a raw nibble from the end
     * of this data block and create a new NpDataBlock.
     *
     * This method should only be called after all the packets have been scanned
     * from this block.  No method lock is used to ensure correct use.
     *
     * @return Offset to the end of the last valid packet within this data block.
     *
     * @exception IllegalStateException Cannot call this method until all packets have been
     * read from this data block.
     */
    public int getOffsetToEndOfLastValidPacket()
    throws IllegalStateException {

        // hasNextPacket may move the traverse offset forward while it skips bad bytes.
        if(hasNextPacket())
        {
            throw new IllegalStateException("Cannot get offset to last valid packet until all packets are read");
        }
        if(m_offsetToEndOfLastValidPacket < 0)
        {
            // No packet was taken: setNextOffset stores the current offset as the end when given a
            // negative value.
            setNextOffset(-1);
        }
        return m_offsetToEndOfLastValidPacket;
    }

    public int getNextOffset() {

        return m_nextOffset;
    }

    private void setNextOffset(final int nextOffset) {

        if (nextOffset < 0 && m_offsetToEndOfLastValidPacket < 0) {
            // Until a packet has been taken, the end is the offset held before the move.
            m_offsetToEndOfLastValidPacket = m_nextOffset;
        }
        m_nextOffset = nextOffset;
    }

    private void incrementNextOffset(final int packetSize) {

        m_nextOffset += packetSize;
        m_offsetToEndOfLastValidPacket = m_nextOffset;
    }

    private int seekToNextNP(final ByteArray bytes, final int startOffset) {

        if (Log.isVerbose()) {

            Log.verbose(this, 2, "Seeking for next valid packet from " + startOffset);
        }

        // Any seek counts as skipped data, even when it lands on the very next byte.
        m_isPacketBad = true;
        // The scan stops one byte short of the end because each candidate needs two bytes for the
        // version read.
        int endOfBytes = bytes.getLength() - 1;
        for (int j = startOffset; j < endOfBytes; j++) {

            int version = BigEndian.readShort(bytes, j);
            if (NpPacketFactory.isKnownNp(version)) {
                if (Log.isVerbose()) {

                    Log.verbose(this, 3, "Found next valid packet @" + j);
                }
                return j;
            }
        }
        return -1;
    }

    public NpStructureCache getStructureCache() {

        // Created on first use; setStructureCache lets several blocks share one cache.
        if (m_structureCache == null) {

            m_structureCache = new NpStructureCache();
        }

        return m_structureCache;
    }

    public void setStructureCache(final NpStructureCache newStructureCache) {

        m_structureCache = newStructureCache;
    }
}
