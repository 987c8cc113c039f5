package ca.syberia.rdf.extensionHeader;

import ca.syberia.field.InstrumentId;
import ca.syberia.util.ByteArray;

/**
 * A header that holds an extension header block.
 */
public interface ExtensionHeaderBlockHolder
{
    boolean hasExtensionHeaderBlock();

    /**
     * @return the bytes of the whole packet, or null when there are none.
     */
    ByteArray getByteArray();

    /**
     * @return the offset, in the bytes, of the block's two-byte size.
     */
    int getOffsetToExtHdrBlkSize();

    /**
     * Told before the block gains or loses a header.
     */
    void headerSizeMayHaveChanged();

    InstrumentId getDataSource();
}
