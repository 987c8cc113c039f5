/*
 * Holds one packet payload either as a raw byte buffer, whose first two bytes are the total
 * length, or as decoded fields that subclasses fill in and serialize. Constructors keep the packet
 * header and build a format-specific AbstractPayloadHeader through the createPayloadHeader hooks.
 * load() later parses that header from the buffer and hands the body to loadBody, unzipping it
 * first when an extension header marks the content as zip-encoded. write() copies the raw buffer
 * when one is held; otherwise it writes the header and then the body. The zipped and unzipped body
 * caches, the body offset and the header's payload size are filled lazily and cleared together by
 * payloadChanged() and reset().
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.nc.NCHeader;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.FastUnsafeByteArrayInputStream;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.UnsupportedSampleRateException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class AbstractPayload implements Payload
{

    /**
     * Subclasses can return one of these from getStructure to compute a payload's time span
     * directly from its raw bytes at a given offset; the base getStructure returns null.
     */
    public abstract static class Structure
    {
	/**
	 * @return long The amount of time this payload will last.
	 * @throws ca.syberia.util.seismic.UnsupportedSampleRateException
	 */
    public abstract long getTimeSpan(ByteArray guts, int offsetToPayload) throws UnsupportedSampleRateException;
    }

    /** set when the header with date and seqno is read **/
    private volatile NmxHeader m_packetHeader;

    /**
     * Format-specific header built through the createPayloadHeader hooks; it also caches the
     * payload size, name and extension headers, reading them back from m_guts through
     * getByteArray().
     */
    private volatile AbstractPayloadHeader m_payloadHeader;

    /**
     * Only exists if this object was constructed with a ByteArray.
     */
    private volatile ByteArray m_guts;
    /**
     * Offset from the start of m_guts to the body; -1 means not yet computed (see
     * getOffsetToBody).
     */
    private volatile int m_offsetToBody = -1;
    /**
     * Body caches as zip bytes and as plain bytes; null means not computed, and reset() and
     * payloadChanged() clear both.
     */
    private volatile byte[] m_zippedBodyBytes;
    private volatile byte[] m_unzippedBodyBytes;

    /**
     * Reads a payload from a stream so that m_guts ends up holding the full wire form, including
     * the length field. For example, a payload size of 40 gives a 40-byte buffer with the size at
     * bytes 0-1 and 38 bytes read from the stream.
     */
    public AbstractPayload(NmxHeader npHeader, DataInput dataInput) throws IOException
    {
        m_packetHeader = npHeader;

        m_payloadHeader = createPayloadHeader(this, dataInput);

        // The size comes from the header hook, which has already read the leading length field
        // from the stream.
        int payloadSize = m_payloadHeader.getPayloadSize();

        // the size includes its own 2-byte length field
        if (payloadSize < 2)
            throw new IOException("Invalid payload size: " + payloadSize);

        byte[] buffer = new byte[ payloadSize ];
        // The length field is rebuilt at the start of the buffer because the stream has already
        // moved past it.
        BigEndian.writeShort( buffer, 0, (short)payloadSize );

        // already handled the first 2 bytes for length
        dataInput.readFully(buffer, 2, payloadSize - 2);

        m_guts = new ByteArray(buffer);
    }

    public AbstractPayload(NmxHeader npHeader, byte[] bytes) throws IOException
    {
        this(npHeader, new DataInputStream(new FastUnsafeByteArrayInputStream(bytes)));
    }

    /**
     * warning: not fully constructed after invoking this constructor, as we don't know the body size.
     */
    public AbstractPayload(NmxHeader header, NmxField name)
    {
        m_packetHeader = header;

        // No byte array exists on this path, so size() later derives the payload size from
        // sizeBody() or from the zipped body length.
        m_payloadHeader = createPayloadHeader(this);

        // Setting the name also marks the header's payload size unknown.
        setName(name);
    }

    protected abstract AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput dataInput) throws IOException;
    protected abstract AbstractPayloadHeader createPayloadHeader(AbstractPayload payload);
    protected abstract AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray byteArray, int offsetToPayload);

    public AbstractPayload(NmxHeader npHeader, ByteArray byteArray, int offsetToPayload)
    {
        m_packetHeader = npHeader;

        // The header hook reads the payload size at offsetToPayload; that size sets the length of
        // the slice kept in m_guts.
        m_payloadHeader = createPayloadHeader(this, byteArray, offsetToPayload);
        m_guts = new ByteArray(byteArray, offsetToPayload, m_payloadHeader.getPayloadSize());
    }

    /**
     * Copies another payload by serializing it with write() and parsing the header back from those
     * bytes, so the new object holds the serialized form as its byte array under the given packet
     * header.
     */
    public AbstractPayload(NmxHeader npHeader, Payload payload) throws IOException
    {
        m_packetHeader = npHeader;

        FastUnsafeByteArrayOutputStream byteOutput = new FastUnsafeByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        payload.write(output);

        byte[] bytes = byteOutput.toByteArray();
        m_payloadHeader = createPayloadHeader(this, new DataInputStream(new FastUnsafeByteArrayInputStream(bytes)));
        m_guts = new ByteArray(bytes);
    }

    /**
     * Call after decoded content changes: it drops the raw buffer and every cache so that size(),
     * write() and the zip caches are rebuilt from the decoded fields on next use.
     */
    public void payloadChanged()
    {
        m_payloadHeader.resetByteArray();
        resetByteArray();
        m_zippedBodyBytes = null;
        m_unzippedBodyBytes = null;
        m_offsetToBody = -1;
    }

    @Override
    public int getTimeTolerance()
    {
        return 0;
    }

    protected AbstractPayloadHeader getPayloadHeader()
    {
        return m_payloadHeader;
    }

    public NmxHeader getHeader()
    {
        return m_packetHeader;
    }

    @Override
    public abstract NmxField getType();

    @Override
    public NmxField getName()
    {
        return m_payloadHeader.getName();
    }

    protected int getPayloadHeaderSize(ByteArray byteArray, int offsetToPayload) {
        return m_payloadHeader.getPayloadHeaderSize(byteArray, offsetToPayload);
    }

    protected void setName(NmxField name)
    {
        m_payloadHeader.setName(name);
    }

    //This returns the actual objects, not a copy - USE WITH CARE!!!
    @Override
    public List<ExtensionHeader> getExtHeaders()
    {
        return m_payloadHeader.getExtensionHeaders();
    }

    @Override
    public void addExtensionHeader(ExtensionHeader header)
    {
        m_payloadHeader.addExtHeader(header);
    }

    public void resetExtensionHeaders()
    {
        m_payloadHeader.resetExtHeaders();
    }

    /**
     * Allows a shortcut to get a new payload, reusing 'this' aka recycling. However, the new payload size
     * must be the same as the old size.
     */
    public void reset(NmxHeader header, ByteArray byteArray, int offsetToPayload)
    {
        // The new size is read through the existing format-specific header, so that header must
        // exist; a different size is rejected because the header keeps its cached payload size.
        if (m_payloadHeader == null)
            throw NpExceptionFactory.instance().create("Current payload header is null, cannot get target payload size");

        int size = m_payloadHeader.getSize(byteArray, offsetToPayload);

        if (getPayloadSize() != size)
            throw NpExceptionFactory.instance().create("New Payload is different size than current Payload");

        m_packetHeader = header;

        if (m_guts != null) //it should, but can't be sure
            m_guts.setArray(byteArray, offsetToPayload, size);
        else
            m_guts = new ByteArray(byteArray, offsetToPayload, size);

        // Only the payload-level caches are cleared here; the header's cached payload size still
        // holds because the new payload has the same size.
        m_unzippedBodyBytes = null;
        m_zippedBodyBytes = null;
        m_offsetToBody = -1;
    }

    private int getPayloadSize() {
        return m_payloadHeader.getPayloadSize();
    }

    /**
     * The number of bytes written.
     **/
    public abstract int writeBody(DataOutput output) throws IOException; 

    public abstract void loadBody(DataInputStream dataInput, int payloadBodySize) throws IOException;

    /**
     * load() calls this instead of the stream variant only when shouldLoadBodyFromArray() returns
     * true, so subclasses that opt in must override it.
     */
    protected void loadBody(ByteArray bodyBytes)
    {
        throw new UnsupportedOperationException();
    }

    protected boolean shouldLoadBodyFromArray()
    {
        return false;
    }

    /**
     * Non-header size, that is.
     **/
    public abstract int sizeBody();

    @Override
    public abstract long getEndTime();

    /**
     * NOTE byteArray IS EXPECTED TO INCLUDE THE PAYLOAD SIZE FIELD(2 BYTES) UP FRONT.
     **/
    private NmxField getType(ByteArray byteArray, int offsetToPayload)
    {
        return m_payloadHeader.getType(byteArray, offsetToPayload);
    }

    protected NmxField readType()
    {
        // Reads the type from the start of m_guts rather than returning the subclass's getType().
        return getType(getByteArray(), 0);
    }

    /**
     * Write the payload, including the header.<br>
     * 
     * If there is no byte array internally then the payload header is written into the output stream,
     * followed by the (possibly zipped) body bytes. Otherwise the byte array is copied into the output stream.<br> 
     **/
    @Override
	public void write(DataOutput output) throws IOException
    {
        if (getByteArray() == null)
        {
            // size() runs before the header is written so that a payload built without an array
            // gets its header and payload sizes set first.
            m_payloadHeader.writePayloadHeader(size(), output);

            if (isZipped())
            {
                byte[] zBodyBytes = getZippedBodyBytes();
                output.write( zBodyBytes );
            } else
            {
                writeBody(output);
            }
        } else
            getByteArray().write(output);
    }

    /**
     * In this class, callers reach this only when isZipped() is true. Without a raw buffer, the
     * body is serialized through writeBody into a single zip entry. With a buffer, the bytes after
     * the header are taken as already zipped. On an IOException it logs and returns an empty array
     * that is not cached.
     */
    protected byte[] getZippedBodyBytes()
    {
        if (m_zippedBodyBytes != null)
            return m_zippedBodyBytes;

        try
        {
            if (getByteArray() == null)
            {
                FastUnsafeByteArrayOutputStream baos = new FastUnsafeByteArrayOutputStream();

                ZipOutputStream zip = new ZipOutputStream(baos);
                zip.putNextEntry(new ZipEntry("zip"));

                DataOutputStream dos = new DataOutputStream(zip);
                writeBody(dos);

                // The entry and the zip stream are closed before baos is read so that the zip
                // trailer is part of the cached bytes.
                zip.closeEntry();
                zip.close();
                dos.close();

                setZippedBodyBytes( baos.toByteArray() );
            } else
            {
                int bodyOffset = getOffsetToBody();
                byte[] bytes = getByteArray().get(bodyOffset, getByteArray().getLength());
                setZippedBodyBytes(bytes);
            }

            return m_zippedBodyBytes;
        }
        catch (IOException ioe)
        {
            Log.error(this, 1, getBandId() + " Could not zip payload bytes (" + getName() + ')', ioe);
            return new byte [0];
        }
    }

    /**
     * Unzips the result of getZippedBodyBytes and caches it. Unlike the zipped path, a failure is
     * thrown unchecked from NpExceptionFactory instead of being swallowed.
     */
    protected byte[] getUnzippedBodyBytes()
    {
        if (m_unzippedBodyBytes != null)
            return m_unzippedBodyBytes;

        try
        {
            byte[] unzippedBytes = unzipBytes( getZippedBodyBytes() );
            setUnzippedBodyBytes( unzippedBytes );

            return m_unzippedBodyBytes;
        } catch (IOException ioe)
        {
            Log.error(this, 1, getBandId() + " Could not unzip payload bytes (" + getName() + ')', ioe);
            throw NpExceptionFactory.instance().create("Could not unzip payload bytes", ioe);
        }
    }

    /**
     * WARNING this will not clear the byte array once loaded.
     */
    public final void load() throws IOException, UnknownPayloadTypeException
    {
        if (getByteArray() == null) //we've already been read
            return;

        // The header is re-created from the raw buffer, replacing any header state set earlier;
        // after loading, the stream sits at the start of the body.
        DataInputStream dataStream = new DataInputStream( getByteArray().getInputStream() );

        m_payloadHeader = createPayloadHeader(this, dataStream);
        m_payloadHeader.load(dataStream);

        // The header size includes the 2-byte length field; for example, a size of 40 with a
        // 12-byte header leaves a 28-byte body.
        int bodySize = size() - m_payloadHeader.getPayloadHeaderSize();//body size

        DataInputStream bodyStream = null;
        ByteArray bodyByteArray = null;

        // Everything left in the stream is taken as the zipped body and read in 32-byte chunks;
        // the body size then becomes the unzipped length.
        if (isZipped())// handle zipping, if necessary
        {
            FastUnsafeByteArrayOutputStream baos = new FastUnsafeByteArrayOutputStream();
            byte[] someBytes = new byte[32];
            int len;
            while ((len = dataStream.read(someBytes)) > 0)
                baos.write(someBytes, 0, len);

            setZippedBodyBytes( baos.toByteArray() );

            byte[] unzippedBytes = getUnzippedBodyBytes();
            bodySize = unzippedBytes.length;

            if (shouldLoadBodyFromArray())
            {
                bodyByteArray = new ByteArray(unzippedBytes);
            } else
                bodyStream = new DataInputStream(new FastUnsafeByteArrayInputStream(unzippedBytes));

        } else
        {
            if (shouldLoadBodyFromArray())
            {
                // The array path slices m_guts directly, so its length must equal size() exactly.
                if (getByteArray().getLength() != size())
                    throw NpExceptionFactory.instance().create("Expected size " + size() + " for payload " + this.toString() + " but actual size is " + getByteArray().getLength());
                bodyByteArray = new ByteArray( getByteArray(), m_payloadHeader.getPayloadHeaderSize(), bodySize );
            } else
                bodyStream = dataStream;
        }

        if (bodyByteArray != null)
            loadBody( bodyByteArray ); // not checking how many bytes we actually read
        else
        {
            try
            {
                loadBody(bodyStream, bodySize);
            } catch (EOFException e)
            {
                // An EOF means the body was shorter than bodySize, and the exception reports the
                // expected size.
                throw NpExceptionFactory.instance().create("Expected payload " + getType().toString() + " body size: " + bodySize, e);
            }
        }
    }

    private void setZippedBodyBytes(byte[] bytes)
    {
        m_zippedBodyBytes = bytes;
    }

    private void setUnzippedBodyBytes(byte[] bytes)
    {
        m_unzippedBodyBytes = bytes;
    }

    protected int getOffsetToBody()
    {
        // Computed once. Without a raw buffer the offset is 0, because the body then exists only
        // as decoded fields or as separately built zip bytes.
        if (m_offsetToBody < 0)
        {
            if (getByteArray() == null)
                m_offsetToBody = 0;
            else
                m_offsetToBody = getPayloadHeaderSize( getByteArray(), 0 );
        }
        return m_offsetToBody;
    }

    /**
     * NOTE: Total Size, including the length field.
     */
    @Override
	public int size()
    {
        // A negative size means unknown, either because the payload was built without an array or
        // because payloadChanged reset it. Without an array, setBodySize lets the header size
        // itself from the body and stores header plus body; for example, a 100-byte body with a
        // 14-byte header gives 114.
        if (m_payloadHeader.getPayloadSize() < 0)
        {
            if (getByteArray() == null)
            {   
                // first crack at setting the size, usually because we're using a vanilla constructor with no array

                int bodySize = 0;

                if (isZipped())
                    bodySize = getZippedBodyBytes().length;
                else
                    bodySize = sizeBody();
                // set the body, this should set the header size
                m_payloadHeader.setBodySize(bodySize);
            }
            else 
                m_payloadHeader.setPayloadSize(getByteArray().getLength()); // get the length of the byte array, what other option is there?
        }

        return m_payloadHeader.getPayloadSize();
    }

    public final int getSeqNo()
    {
        // -1 stands for no sequence number when there is no packet header.
        return m_packetHeader == null ? -1 : m_packetHeader.getSeqNo();
    }

    @Override
	public final long getTime()
    {
        return m_packetHeader == null ? -1L : m_packetHeader.getTime();
    }

    @Override
	public final Position getPosition()
    {
        return m_packetHeader == null ? null : m_packetHeader.getPosition();
    }

    @Override
	public final BandId getBandId()
    {
        // No band id without a packet header or for NC packets.
        return m_packetHeader == null || m_packetHeader instanceof NCHeader ? null : m_packetHeader.getBandId();
    }

    public final Date getDate()
    {
        return m_packetHeader == null ? null : m_packetHeader.getDate();
    }

    /**
     * Although this information may be redundant, it is conceivable that is could be different from the source found in the header. For example
     * if the packet was transmitted via one medium(ethernet) and received by another(serial) the source found in the info header is unlikely to
     * match.
     */
    public final NmxField getDataSource()
    {
        return m_packetHeader == null ? null : m_packetHeader.getDataSource();
    }

    public final ByteArray getByteArray()
    {
        return m_guts;
    }

    public boolean hasByteArray() {
        return m_guts != null;
    }

    /**
     * Returns a new stream over the body on each call: the unzipped cache when zipped, otherwise
     * the part of m_guts after the header, whose length is size() minus the header size read from
     * the array. The unzipped branch needs a raw buffer.
     */
    protected final DataInputStream getBodyStream(){
        if (isZipped()){
            byte[] buffer = getUnzippedBodyBytes();
            return new DataInputStream(new FastUnsafeByteArrayInputStream(buffer));            
        }

        return new DataInputStream(getByteArray().getInputStream(getOffsetToBody(),size()-m_payloadHeader.getPayloadHeaderSize(getByteArray(), 0)));
    }

    private void resetByteArray() {
        // Drops only the buffer; callers clear the caches that depend on it.
        m_guts = null;
    }

    @Override
    public boolean isZipped()
    {
        // The payload counts as zipped when any extension header has the content-encoding
        // predicate with the zip object; reading the headers may parse them from the raw buffer.
        for (ExtensionHeader header : getExtHeaders())
            if (PredefinedTokens.NMX_TERMS_CONTENT_ENCODING.equals(header.getPredicate()) && PredefinedTokens.NMX_CONTENT_ENCODING_ZIP.equals(header.getObject()))
                return true;
        return false;
    }

    @Override
    public void setZipped()
    {
        // Builds the content-encoding=zip header from the packet header's data source, so
        // getHeader() must not be null. It is added at most once, with duplicates detected by
        // ExtensionHeader equality. Adding through the payload header marks the payload size
        // unknown.
        ExtensionHeader extensionHeader = new ExtensionHeader(getHeader().getDataSource(),
                                                              TripleFactory.triple(
                                                                                PredefinedTokens.NMX_TERMS_CONTENT_ENCODING,
                                                                                PredefinedTokens.NMX_CONTENT_ENCODING_ZIP,
                                                                                false
                                                                                )
                                                            );

        if (!getExtHeaders().contains( extensionHeader ))
            m_payloadHeader.addExtHeader(extensionHeader);
    }

    protected byte [] unzipBytes(byte[] bytes) throws IOException
    {
        ZipInputStream zip = new ZipInputStream( new FastUnsafeByteArrayInputStream(bytes) );

        FastUnsafeByteArrayOutputStream fubaos = new FastUnsafeByteArrayOutputStream(bytes.length/2);
        try
        {
            // Only the first entry is read, matching the single entry written by
            // getZippedBodyBytes; the read buffer is as large as the zipped input.
            zip.getNextEntry();
            byte[] someBytes = new byte[ bytes.length ];
            int howMuch = 0;

            while( (howMuch = zip.read( someBytes )) > 0 )
            {
                fubaos.write( someBytes, 0, howMuch );
            }
        }
        finally { zip.closeEntry(); zip.close(); }

        return fubaos.toByteArray();
    }

    /**
     * Override if you must
     */
    @Override
    public Structure getStructure(){ return null; }

    @Override
    public boolean equals(Object other)
    {
        // Equality covers time, name, type and extension headers but not body bytes; hashCode uses
        // time and name, both of which equals compares.
        if (!(other instanceof AbstractPayload))
            return false;
        AbstractPayload that = (AbstractPayload)other;
        return getTime() == that.getTime() && 
               EqualsHelper.equalsCheckingNull( getName() , that.getName() ) && 
               EqualsHelper.equalsCheckingNull( getType() , that.getType() ) &&
               EqualsHelper.equalsCheckingNull( getExtHeaders() , that.getExtHeaders() );
    }

    @Override
    public int hashCode()
    {
        return (int)(getTime() ^ (getName() == null ? 0 : getName().hashCode()));
    }

    @Override
    public String toString()
    {
        return getName() + " " + getType() + " " + Log.getSimpleName( getClass() );
    }

    public int getPayloadBodySize(){
        // Relies on the header size, which this code sets only in load() or in setBodySize
        // (reached through size() without an array); until then it is -1.
        return size() - getPayloadHeader().getPayloadHeaderSize();
    }
}
