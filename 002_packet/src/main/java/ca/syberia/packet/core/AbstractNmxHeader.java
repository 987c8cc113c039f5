package ca.syberia.packet.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.rdf.extensionHeader.ExtensionHeaderBlock;
import ca.syberia.rdf.extensionHeader.ExtensionHeaderBlockHolder;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Superclass for headers which can be parsed from an array of bytes.
 */
public abstract class AbstractNmxHeader implements NmxHeader, ExtensionHeaderBlockHolder {


    /**
     * Created once per header and never replaced; the block keeps a reference back to this header
     * so it can report size changes.
     */
    private final ExtensionHeaderBlock m_extHdrBlock;


    /**
     * Default constructor initializes the header.
     */
    protected AbstractNmxHeader() {
        // The block receives this header before any subclass constructor has run.
        m_extHdrBlock = new ExtensionHeaderBlock(this);
    }



    @Override
    public ExtensionHeaderBlock getExtHdrBlock() {
        return m_extHdrBlock;
    }


    /**
     * Needed for extension headers
     * @return byte array containing packet
     */
    public abstract ByteArray getByteArray();


    /**
     * Called by the extension head block to signal that the header has grown
     */
    @Override
    public void headerSizeMayHaveChanged() {
        // Every change the block reports is forwarded here, so subclasses only need to implement
        // extensionHeadersChanged.
        extensionHeadersChanged();
    }

    /**
     * Subclasses react here when the extension header block may have changed size, for example by
     * dropping a cached byte array or size.
     */
    public abstract void extensionHeadersChanged();
    /**
     * Finds the offset in the  header to the total size of all extension headers,
     * @return offset in bytes from start of packet to total size of all extension headers
     * @see #getExtHdrBlkSize()
     */
    public abstract int getOffsetToExtHdrBlkSize();


    /**
     * Copies  extension headers from the given header into this one
     * @param other Header from which to copy.
     */
    protected final void copyExtHdrs(NmxHeader other) {
        // Replaces this header's extension headers with those of the other header's block.
        m_extHdrBlock.copy(other.getExtHdrBlock());
    }



    /**
     * Replaces all occurrences of the first source optional extension header with the second source ID.
     * @param oldDataSource 
     * @param newDataSource
     */
    protected final void updateDataSourceInExtHdrs(InstrumentId oldDataSource, InstrumentId newDataSource) {
        m_extHdrBlock.updateDataSource(oldDataSource, newDataSource);
    }



    /**
     * Adds the given optional extension header to this one.
     * @param extHeader Extension header to add.
     * @return True if added ok.
     */
    public final boolean addExtHeader(ExtensionHeader extHeader) {
        return m_extHdrBlock.add(extHeader);
    }



    /**
     * Clears the existing extension headers and replaces them
     * with the extension headers in the given byte array.
     * @param wholePacket Array from which to load the extension headers .
     */
    protected final void resetExtHdrs(ByteArray wholePacket) {
        // The whole packet is passed because the block finds its own offset and size inside it.
        m_extHdrBlock.reset(wholePacket);
    }



    /**
     * @return Size of entire extension header block in bytes.
     */
    public final int getExtHdrBlkSize() {
        return m_extHdrBlock.getExtHdrBlkSize();
    }



    /**
     * @return The extension headers with this header.
     */
    public List<ExtensionHeader> getExtHeaders() {
        return m_extHdrBlock.getExtHeaders();
    }



    /**
     @param stream Stream from which to load the extension headers.
     @see #resetExtHdrs(ByteArray)
     @throws java.io.IOException On stream read error.
     */
    protected final void loadExtHdrsFromStream(DataInput stream) throws IOException, NPException {
        // Also declares NPException, which the block may throw on malformed header content.
        m_extHdrBlock.loadFromStream(stream);
    }


    
    /**
     * Writes the extension header block to the given stream.
     * @param stream Stream to which to write this block
     * @throws IOException On stream write error.
     */
    protected final void writeExtHdrs(DataOutput stream) throws IOException {
        m_extHdrBlock.write(stream);
    }



    /**
     * @return Offset in bytes from start of header to start of the extension optional headers
     * block.
     */
    protected final int getOffsetToExtHdrBlk() {
        return m_extHdrBlock.getOffsetToExtHdrBlk();
    }


} // end of abstract class AbstractNmxHeader
