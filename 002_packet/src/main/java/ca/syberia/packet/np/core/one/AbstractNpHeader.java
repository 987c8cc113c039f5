/*
 * Keeps a header's fields both as cached values and as an optional embedded binary image (m_guts),
 * parsing them out of the image only when first asked for. Getters read a field through the
 * subclass read methods while its cache still holds the unset marker (-1, NULL_TIME, a null or
 * null-location position). Setters update the cache and patch the image in place through the
 * subclass write methods, but only when an image exists and no load from it is running. When a new
 * data source or band name has a different byte size, extensionHeadersChanged pulls every field
 * into the cache and then drops the image. The class also holds static URI helpers and field-based
 * duplicate and equality checks.
 */
package ca.syberia.packet.np.core.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.AbstractNmxHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;
import ca.syberia.util.Time;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public abstract class AbstractNpHeader extends AbstractNmxHeader implements NpHeader
{
    /**
     * Marks the time as not yet read: getTime parses the image while m_time equals this, so a real
     * time of Long.MIN_VALUE would be re-read on every call.
     */
    private static final long NULL_TIME = Long.MIN_VALUE;

    /**
     * Owning packet, used for token lookup and for fetching payloads before the image is dropped.
     */
    private volatile NPPacket m_packet;

    // binary embedded form of the header
    private volatile ByteArray m_guts;

    /**
     * -1 means unread; the getters parse the image while the value is negative, so with an image
     * present a negative value passed to a setter is replaced on the next get.
     */
    private volatile int m_version = -1;
    private volatile int m_seqNo = -1;
    private volatile int m_metaSeqNo = -1;
    private volatile long m_time = NULL_TIME;
    private volatile Position m_position;

    private volatile BandId m_bandId;

    /**
     * Cached header byte size; -1 makes getSize recompute it through calculateSize.
     */
    private volatile int m_size = -1;

    /**
     * Ensures only one thread at a time runs load() with m_loadingFromGuts raised.
     */
    private final Object m_loadingLock = new Object();
    // when set to true, we suppress byte array changes
    private volatile boolean m_loadingFromGuts = false;

    protected abstract int readSize(ByteArray guts);

    protected abstract int readSeqNo(ByteArray guts);

    protected abstract int readMetaSeqNo(ByteArray guts);

    protected abstract long readTime(ByteArray guts);

    protected abstract Position readPosition(ByteArray guts);

    protected abstract void writeSeqNo(int seqNo);

    protected abstract void writeMetaSeqNo(int metaSeqNo);

    protected abstract void writeTime(long time);

    protected abstract void writePosition(Position pos);

    protected abstract void writeDataSource(InstrumentId dataSource);

    protected abstract void writeBandName(NmxField bandName);

    /**
     * m_guts is still null while these setters run, so none of them writes into an image and the
     * values live only in the fields; extension headers are copied last.
     */
    protected AbstractNpHeader(NPPacket packet, NpHeader fields)
    {
        m_packet = packet;
        setVersion(fields.getVersion());
        setSeqNo(fields.getSeqNo());
        setMetaSeqNo(fields.getMetaSeqNo());
        setTime(fields.getTime());
        setPosition(fields.getPosition());
        setBandId(fields.getBandId());
        copyExtHdrs(fields);
    }

    protected AbstractNpHeader(NPPacket packet, int version, int seqNo, int metaSeqNo, long time, Position position, BandId bandId)
    {
        m_packet = packet;
        setVersion(version);
        setSeqNo(seqNo);
        setMetaSeqNo(metaSeqNo);
        setTime(time);
        setPosition(position);
        setBandId(bandId);
    }

    /**
     * This calls the protected two-argument setBandId, which only builds the BandId, from the data
     * source alone when bandName is null.
     */
    protected AbstractNpHeader(NPPacket packet, int version, int seqNo, int metaSeqNo, long time, Position position,
                               InstrumentId dataSource, Token bandName)
    {
        m_packet = packet;
        setVersion(version);
        setSeqNo(seqNo);
        setMetaSeqNo(metaSeqNo);
        setTime(time);
        setPosition(position);
        setBandId(dataSource, bandName);
    }

    /**
     * m_packet is assigned before load so the subclass parser can already reach the packet, for
     * example its tokens.
     */
    protected AbstractNpHeader(NPPacket packet, DataInput in) throws IOException
    {
        m_packet = packet;
        load(in);
    }

    /**
     * Clones another header by serializing it with its own write method and adopting the bytes as
     * this header's image, so every field is then read lazily from those bytes.
     */
    protected AbstractNpHeader(NpHeader header) throws IOException
    {
        m_packet = header.getPacket();
        FastUnsafeByteArrayOutputStream baos = new FastUnsafeByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        header.write(dos);
        dos.close();
        byte[] bytes = baos.toByteArray();
        setByteArray(new ByteArray(bytes, 0, bytes.length));
    }

    protected AbstractNpHeader(NPPacket packet, ByteArray guts)
    {
        m_packet = packet;
        setByteArray(guts);
    }

    /**
     * Reuses this object for a new image by putting each cached field back to its unset marker so
     * the getters read from the new bytes; position goes to NULL_POSITION rather than null.
     */
    public void reset(NPPacket packet, ByteArray guts)
    {
        m_packet = packet;
        setByteArray(guts);
        m_version = -1;
        m_seqNo = -1;
        m_metaSeqNo = -1;
        m_position = Position.NULL_POSITION;
        m_time = NULL_TIME;
        m_bandId = null;
        m_size = -1;
        resetExtHdrs(guts);
    }

    public final ByteArray getByteArray()
    {
        return m_guts;
    }

    public final void setByteArray(ByteArray guts)
    {
        m_guts = guts;
    }

    public final NPPacket getPacket()
    {
        return m_packet;
    }

    /**
     * Load must run while the old image still exists: it copies every field into the cache with
     * write-back suppressed, and the packet's payloads are fetched, before m_guts is dropped and
     * the size marked stale. An IOException is swallowed and the image is dropped anyway.
     */
    public void extensionHeadersChanged()
    {
        try {
            load();
            if (getPacket()!=null) {
                getPacket().getPayloads();
            }
        }
        catch (IOException ignore) { }
        m_guts = null;
        resetHeaderSize();
    }

    public void resetHeaderSize()
    {
        m_size = -1;
    }

    /**
     * Only the cache changes; no write method exists for the version.
     */
    protected void setVersion(int version)
    {
        m_version = version;
        // the version is always in the embedded image, so don't change it
    }

    public void setSeqNo(int seqNo)
    {
        m_seqNo = seqNo;
        // During load() the value came from the image, so writing it back is skipped; without an
        // image there is nothing to patch.
        if (m_guts!=null && !m_loadingFromGuts) {
            writeSeqNo(seqNo);
        }
    }

    public void setMetaSeqNo(int metaSeqNo)
    {
        m_metaSeqNo = metaSeqNo;
        if (m_guts!=null && !m_loadingFromGuts) {
            writeMetaSeqNo(metaSeqNo);
        }
    }

    public final void setTime(long time)
    {
        m_time = time;
        if (m_guts!=null && !m_loadingFromGuts) {
            writeTime(time);
        }
    }

    public void setPosition(Position position)
    {
        m_position = position;
        if (m_guts!=null && !m_loadingFromGuts) {
            writePosition(position);
        }
    }

    /**
     * With no cached band ID the given one is taken as is and the image is left alone; m_bandId is
     * tested directly, so no lazy load happens. Otherwise setDataSource and setBandName run, and
     * the result is true if either dropped the image because a byte size changed.
     */
    public final boolean setBandId(BandId bandId)
    {
        if (m_bandId==null) {
            m_bandId = bandId;
            return true;
        }
        boolean rc = false;
        rc |= setDataSource(bandId.getDataSource());
        rc |= setBandName(bandId.getBandName());
        return rc;
    }

    public boolean setDataSource(InstrumentId id)
    {
        // because the data source is in the guts by embedding, if we change this, we have to at least
        // change the guts in addition to changing the data source.  Be careful!
        // if loading from guts, none of this is necessary because we got the data source from the guts
        if (id==null) {
            return false;
        }
        // getDataSource may trigger loadBandId and returns null if nothing could be loaded.
        InstrumentId old = getDataSource(); // could be null if not loaded
        BandId bandId = getBandId();
        // No band ID could be obtained, so one is built from the id alone; false is returned even
        // though the image was not patched.
        if (bandId==null) {
            setBandId(id,null);
            updateDataSourceInExtHdrs(old,id);
            return false;
        }
        boolean rc = false;
        InstrumentId dataSource = bandId.getDataSource();
        if (dataSource==null || !dataSource.equals(id)) {
            // Equal byte sizes allow overwriting the bytes in place: swapping a 6-byte id for
            // another 6-byte id patches the image and returns false, while a 6-byte id replaced by
            // an 8-byte one, a missing image or a missing old source drops the image and returns
            // true.
            if (m_guts!=null && dataSource!=null && id.getByteSize()==dataSource.getByteSize()) {
                // if no length change, we can patch the embedded image
                m_bandId = BandId.get(id,bandId.getBandName());
                if (!m_loadingFromGuts) {
                    writeDataSource(id);
                }
            }
            else {
                // if the size changes, we have to flush the byte array and null it out
                // to force writing a new one
                extensionHeadersChanged();
                // Assigned after extensionHeadersChanged, so whatever its reload leaves in
                // m_bandId is replaced by the new source.
                m_bandId = BandId.get(id,bandId.getBandName());
                rc = true;
            }
            updateDataSourceInExtHdrs(old,id);
        }
        return rc;
    }

    public boolean setBandName(NmxField bandName)
    {
        if (bandName==null) {
            return false;
        }
        BandId bandId = getBandId();
        if (bandId==null) {
            // A band ID, cached or loadable, must exist first; a constructor, reset image or
            // setBandId(BandId) supplies it.
            throw NpExceptionFactory.instance().create("Call to setBandName before band ID is initialized");
        }
        NmxField oldBandName = bandId.getBandName();
        if ((oldBandName!=null && oldBandName.equals(bandName)) ) {
            return false;
        }
        boolean rc;
        // Same rule as for the data source: equal byte size patches the image and returns false,
        // any other case drops the image and returns true.
        if (m_guts!=null && oldBandName!=null && bandName.getByteSize()==oldBandName.getByteSize()) {
            m_bandId = BandId.get(bandId.getDataSource(),bandName);
            rc = false;
            if (!m_loadingFromGuts) {
                writeBandName(bandName);
            }
        }
        else {
            // if the size changes, we have to flush the byte array and null it out
            // to force writing a new one
            extensionHeadersChanged();
            m_bandId = BandId.get(bandId.getDataSource(),bandName);
            rc = true;
        }
        return rc;
    }

    /**
     * Read from offset 0 of the image; with no image the result stays -1.
     */
    public int getVersion()
    {
        if (m_version<0) {
            if (m_guts!=null) {
                setVersion(NpPacketFactory.getVersion(m_guts,0));
            }
        }
        return m_version;
    }

    public int getSeqNo()
    {
        if (m_seqNo<0) {
            if (m_guts!=null) {
                m_seqNo = readSeqNo(m_guts);
            }
        }
        return m_seqNo;
    }

    public int getMetaSeqNo()
    {
        if (m_metaSeqNo<0) {
            if (m_guts!=null) {
                m_metaSeqNo = readMetaSeqNo(m_guts);
            }
        }
        return m_metaSeqNo;
    }

    public final long getTime()
    {
        if (m_time==NULL_TIME) {
            if (m_guts!=null) {
                m_time = readTime(m_guts);
            }
        }
        return m_time;
    }

    /**
     * getTime is in nanoseconds, so it is converted to milliseconds for Date.
     */
    public Date getDate()
    {
        return new Date(Time.nanosToMillis(getTime()));
    }

    public Position getPosition()
    {
        // Unlike the numeric fields, a null-location position set by setPosition is also treated
        // as unset and replaced from the image when one exists.
        if ((m_position==null || m_position.isNullLocation()) && m_guts!=null) {
            m_position = readPosition(m_guts);
        }
        return m_position;
    }

    /**
     * Returns null when no band ID can be loaded or when isStringReady reports false for its data
     * source; loadBandId may throw NPException.
     */
    public final InstrumentId getDataSource() throws NPException
    {
        if (m_bandId==null) {
            loadBandId();
        }
        InstrumentId rc = null;
        if (m_bandId!=null) {
            rc = m_bandId.getDataSource();
            // check readiness
            if (!rc.isStringReady()) {
                return null;
            }
        }
        return rc;
    }

    public final BandId getBandId() throws NPException
    {
        if (m_bandId==null) {
            loadBandId();
        }
        return m_bandId;
    }

    /**
     * If we have an embedded bandId, we return that, otherwise we check if it exists in the structure
     * @param structure the structure
     * @return the bandid if in structure or embedded in packet.
     * if not, return the calculated bandid for data source and bandname.
     */
    public final BandId getBandId(NpStructure structure)
    {
        // The structure's result is returned without being cached; only the final getBandId()
        // fallback stores into m_bandId through loadBandId.
        if (m_bandId!=null) {
            return m_bandId;
        }
        if (structure!=null) {
            BandId b = structure.getBandId(m_guts);
            if (b!=null) {
                return b;
            }
        }
        return getBandId();
    }

    protected final NmxField getBandName()
    {
        BandId bandId = getBandId();
        if (bandId==null) {
            return null;
        }
        return bandId.getBandName();
    }

    /**
     * With no band name the ID is built from the data source alone.
     */
    protected void setBandId(InstrumentId dataSource, NmxField bandName)
    {
        if (bandName==null) {
            m_bandId = BandId.get(dataSource);
        }
        else {
            m_bandId = BandId.get(dataSource,bandName);
        }
    }

    /**
     * Only the child classes know how where to get the data source and bandnames from, so put that where
     * this code can be located.
     */
    protected abstract void loadBandId() throws NPException;

    public TokenDictionary getTokens()
    {
        return m_packet==null ? null : m_packet.getTokens();
    }

    public abstract void write(DataOutput out) throws IOException;

    protected abstract void load(DataInput in) throws IOException, NPException;

    /**
     * Runs the subclass parser over the image with m_loadingFromGuts raised, so setters it calls
     * fill the cache without writing back into the bytes being read.
     */
    private void load() throws IOException
    {
        if (m_guts!=null) {
            // synchronizing is necessary because we flip a flag to prevent our getters and setters from trying to write back into the guts
            // In order to prevent this method from being called while this is happening, we must
            // synchronize on the lock
            synchronized (m_loadingLock) {
                try {
                    m_loadingFromGuts = true;
                    load(new DataInputStream(m_guts.getInputStream()));
                }
                finally {
                    m_loadingFromGuts = false; // do this in a finally because exceptions get thrown
                }
            }
        }
    }

    public int getSize()
    {
        if (m_size<0) {
            // Cached until resetHeaderSize or reset marks it stale.
            m_size = calculateSize();
        }
        return m_size;
    }

    protected abstract int calculateSize();

    /**
     * Throws also when the data source exists but is not string-ready, because getDataSource
     * returns null then.
     */
    protected int getDataSourceLength()
    {
        if (getDataSource()==null) {
            throw NpExceptionFactory.instance().create("Attempt to get data source length from null data source");
        }
        return getDataSource().getByteSize();
    }
    
    public static String makeAbsolute(String uri, String base)
    {
        if (uri==null) {
            return null;
        }
        if (isAbsolute(uri)) { // if we have an absolute one
            return uri;
        }
        // check our base
        if (base==null) {
            return uri; // don't clear it, return the relative one unchanged
        }
        else if (uri.length()==0) {
            return base;
        }
        else if (!base.endsWith("/") && !uri.startsWith("/")) {
            StringBuffer buf = new StringBuffer(base);
            buf.append('/');
            buf.append(uri);
            return buf.toString();
        }
        else {
            StringBuffer buf = new StringBuffer(base).append(base.endsWith("/") && uri.startsWith("/") ? uri.substring(1) : uri);
            return buf.toString();
        }
    }

    /** we strip the base off the url.  If nothing matches, we just return the original.
     */
    protected static String makeRelative(String url, String base)
    {
        if (url==null)
            return null;
        String rc;
        if (url.startsWith(base) && (base.endsWith("/") || url.length() == base.length() || url.charAt(base.length()) == '/')) {
            rc = url.substring(base.length());
            if (rc.startsWith("/")) {
                rc = rc.substring(1);
            }
        }
        else {
            rc = url;
        }
        return rc;
    }

    protected static boolean isRelative(String uri)
    {
        return !isAbsolute(uri);
    }

    protected static boolean isAbsolute(String uri)
    {
        // Any other scheme, such as file:, counts as relative.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isDuplicateHeader(NpHeader that)
    {
        // Compares the header fields, each read lazily from the image if needed, but not position
        // or the retransmission flag; equals adds those two. Size and extension headers sit in an
        // overridable method so subclasses can change that part.
        return getVersion()==that.getVersion() &&
                getSeqNo()==that.getSeqNo() &&
                getMetaSeqNo()==that.getMetaSeqNo() &&
                getTime()==that.getTime() &&
                EqualsHelper.equalsCheckingNull(getBandId(), that.getBandId()) &&
                isDuplicateSizeAndExtensionHeaders(that);
    }

    protected boolean isDuplicateSizeAndExtensionHeaders(NpHeader that)
    {
        return getSize()==that.getSize() &&
                isExtensionHeadersEqual(that);
    }

    protected final boolean isExtensionHeadersEqual(NpHeader that)
    {
        // A null extension header list counts as equal to an empty one.
        return EqualsHelper.equalsListWithNullAsEmpty(getExtHeaders(),that.getExtHeaders());
    }

    public boolean equals(Object obj)
    {
        if (this==obj) {
            return true;
        }
        if (!(obj instanceof AbstractNpHeader)) {
            return false;
        }
        AbstractNpHeader that = (AbstractNpHeader) obj;
        // we also include the position and the retransmission flag
        return isDuplicateHeader(that) && EqualsHelper.equalsCheckingNull(getPosition(),that.getPosition()) &&
                isRetx() == that.isRetx();
    }

    public int hashCode()
    {
        // Uses only sequence number, time and band ID, all of which isDuplicateHeader compares, so
        // headers that are equal get equal hashes; the time is folded into 32 bits by XOR of its
        // halves.
        int rc = getSeqNo();
        long time = getTime();
        rc = 31*rc + (int)(time ^ (time>>>32));
        rc = 31*rc + getBandId().hashCode();
        return rc;
    }

    public String toString()
    {
        return toString(true);
    }

    public String toStringWithoutFlags()
    {
        return toString(false);
    }
    
    private String toString(boolean showFlags)
    {
        // Produces for example "#12:<band> @<position> (No Meta) time: 123 ReTx", with the meta
        // part showing "(Meta: #seq:<metaBand>)" when a meta band exists and " ReTx" only when
        // flags are shown.
        StringBuilder buf = new StringBuilder("#");
        buf.append(getSeqNo());
        buf.append(':');
        buf.append(getBandId());
        buf.append(" @");
        buf.append(getPosition());
        buf.append(hasMetaBand() ? (" (Meta: #"+getMetaSeqNo()+':'+getMetaBandId()) : " (No Meta");
        buf.append(") time: " + getTime());
        if (showFlags && isRetx()) {
            buf.append(" ReTx");
        }
        return buf.toString();
    }
}
