/*
 * Packs a packet size and two flags into a 16-bit field: bits 0–12 hold the low size bits, bit 14
 * says higher size bits are stored elsewhere, bit 15 flags an extension header block and bit 13 a
 * full BRDF name. Setting the size computes those higher bits, which write returns for the caller
 * to emit, and getSize reads them back through the subclass's getExtendedSizeBytes.
 */
package ca.syberia.packet.np.two;

import ca.syberia.field.NmxField;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractNpTwoSizeField {

    /**
     * Largest size that fits in the 13 low bits, and also the mask that extracts them.
     */
    static final int MAX_UNEXTENDED_SIZE = 8191;

    private static final short MASK_UNEXTENDED_SIZE = (1 << 13) - 1;
    private static final short MASK_HAS_EXTHDRBLOCK = (short) (1 << 15);
    private static final short MASK_SIZEEXTENDED = 1 << 14;
    private static final short MASK_FULL_BRDF_NAME = 1 << 13;

    private int m_sizeField;
    /**
     * Size bits above bit 12 from the last setSizeField call; stays 0 when built from a raw field
     * value.
     */
    private short m_sizeExtendedBytes;

    protected AbstractNpTwoSizeField(int sizeField) {
        m_sizeField = sizeField;
    }

    protected AbstractNpTwoSizeField(int size, boolean hasExtensionHeaderBlock, boolean fullBrdfName) {
        setSizeField(size, hasExtensionHeaderBlock, fullBrdfName);
    }

    protected abstract int getExtendedSizeBytes(ByteArray guts, int packetOffset);

    public final short write(DataOutput stream, int size, boolean hasExtensionHeaders, boolean isFullBrdfName) throws IOException {
        setSizeField(size, hasExtensionHeaders, isFullBrdfName);
        return write(stream);
    }

    public final short write(DataOutput stream) throws IOException {
        stream.writeShort(m_sizeField);

        return m_sizeExtendedBytes;
    }

    /**
     * Example: size 10000 keeps 10000 & 8191 = 1808 with bit 14 set, and returns 10000 >> 13 = 1
     * as the extended part.
     */
    private short setSizeField(int size, boolean hasExtensionHeaders, boolean isFullBrdfName) {
        short sizeExtendedBytes = 0;
        m_sizeField = size;

        boolean isExtendedSize = doesNeedSizeExtended(size);
        if (isExtendedSize)     {
            m_sizeField = (size & MAX_UNEXTENDED_SIZE) | (short) MASK_SIZEEXTENDED;
            sizeExtendedBytes = (short) (size >> 13);
        }

        if (hasExtensionHeaders) {
            m_sizeField |= MASK_HAS_EXTHDRBLOCK;
        }

        if (isFullBrdfName) {
            m_sizeField |= MASK_FULL_BRDF_NAME;
        }

        m_sizeExtendedBytes = sizeExtendedBytes;
        return sizeExtendedBytes;
    }

    public int getSize(ByteArray guts, int offset) {
        if (isSizeExtended()) {
            // The offset is passed straight to the subclass, which decides where the extended
            // bytes sit.
            int extendedSizeBytes = getExtendedSizeBytes(guts, offset);
            return getSize(m_sizeField, extendedSizeBytes);
        } else{
            return m_sizeField & MAX_UNEXTENDED_SIZE;
        }
    }

    protected static int getSize(int sizeField, int extendedSizeBytes) {
        // Rejoins the split value, so 1808 | (1 << 13) gives 10000 again.
        return (sizeField & MAX_UNEXTENDED_SIZE) | (extendedSizeBytes << 13);
    }

    public boolean isFullBrdfName() {
        return isFullBrdf(m_sizeField);
    }

    public boolean hasExtensionHeaders() {
        return hasExtensionHeaders(m_sizeField);
    }

    public boolean isSizeExtended() {
        return isSizeExtended(m_sizeField);
    }

    static boolean isSizeExtended(int sizeField) {
        return ((short) sizeField & MASK_SIZEEXTENDED) == MASK_SIZEEXTENDED;
    }

    public static boolean doesNeedSizeExtended(int size) {
        return size > MAX_UNEXTENDED_SIZE;
    }

    static int getUnextendedSize(int sizeField) {
        return ((short) sizeField) & MAX_UNEXTENDED_SIZE;
    }

    static boolean hasExtensionHeaders(int sizeField) {
        // The short cast sign-extends bit 15 the same way as the short mask, so the comparison
        // still matches after int promotion.
        return ((short) sizeField & MASK_HAS_EXTHDRBLOCK) == MASK_HAS_EXTHDRBLOCK;
    }

    static boolean isFullBrdf(int sizeField) {
        return ((short) sizeField & MASK_FULL_BRDF_NAME) == MASK_FULL_BRDF_NAME;
    }

    public static boolean isFullBrdf(NmxField name) {
        // A name counts as full when it is not a lookup or its lookup number exceeds 255.
        return name != null && (!name.isLookup() || name.getNumber() > 255);
    }
}
