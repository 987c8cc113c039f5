/*
 * Base for the format-specific header at the front of a payload. It tracks the total payload size,
 * header size, name and extension headers, and parses them lazily from the owning payload's byte
 * array when one exists. Subclasses supply the wire layout through the abstract offset, size, load
 * and write hooks. This class handles the extension header block: a 2-byte unsigned length
 * followed by encoded triples. A value of -1 means unknown, and changing the name or extension
 * headers marks the payload size unknown so that the payload recomputes it.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenConstants;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.brdf.TripleReader;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPayloadHeader
{
    /**
     * Owning payload, used for its byte array, type and packet header.
     */
    private final AbstractPayload m_payload;

    /**
     * The header size counts the 2-byte length field and stays -1 until load() or setBodySize sets
     * it.
     */
    private int m_headerSize = -1;
    private int m_payloadSize = -1;

    private NmxField m_name;

    private List<ExtensionHeader> m_extHeaders;
    /**
     * Computed from the array by the no-argument getters; -1 means not yet computed.
     */
    private int m_offsetToExtHdrBlk = -1;
    private int m_extHdrBlkSize = -1;

    protected AbstractPayloadHeader(AbstractPayload payload)
    {
        m_payload = payload;
    }

    public AbstractPayloadHeader(AbstractPayload payload, ByteArray byteArray, int offsetToPayload)
    {
        this(payload);
        // Sizing from the array lets the payload cut its slice of the array to this length.
        setPayloadSize( getSize(byteArray, offsetToPayload) );
    }

    public abstract int getSize(ByteArray byteArray, int offsetToPayload);

    protected abstract int loadHeader(DataInput dataInput) throws IOException;

    protected final void load(DataInput dataInput) throws IOException
    {
        // loadHeader returns the bytes it consumed after the length field; for example, 10 bytes
        // read gives a header size of 12.
        int bytesRead = loadHeader(dataInput);

        // include the 2-byte payload length field
        setPayloadHeaderSize(2 + bytesRead);
    }


    protected int getPayloadSize() {
        return m_payloadSize;
    }

    protected void setPayloadSize(int size){
        m_payloadSize = size;
    }

    protected void resetByteArray() {
        // Only the payload size is marked unknown; the header size and the extension block size
        // keep their cached values.
        m_payloadSize = -1;
    }

    protected void setPayloadHeaderSize(int newHeaderSize){
        m_headerSize = newHeaderSize;
    }

    protected void setBodySize(int size){
        // The subclass computes the header size for this body; for example, a 100-byte body and a
        // 14-byte header give a payload size of 114.
        setPayloadHeaderSize( calculateHeaderSize( size ) );
        setPayloadSize( getPayloadHeaderSize() + size );
    }

    protected boolean verifyType(NmxField type) throws UnknownPayloadTypeException
    {
        return type.equals( getType() );
    }

    protected ByteArray getByteArray(){
        return m_payload.getByteArray();
    }

    protected void payloadChanged(){
        m_payload.payloadChanged();
    }
    
    protected NmxField getType(){
        return m_payload.getType();
    }

    protected abstract void writePayloadHeader(int payloadSize, DataOutput output) throws IOException;

    protected int loadExtensionHeaderBlock(DataInput dataInput) throws IOException
    {
        // TODO read to ended, not just until we get the expected sizes
        int extHdrBlkSize = dataInput.readUnsignedShort(); // bytes
        // Triples are read until at least the declared block length is consumed, and the returned
        // count adds back the length field; for example, 30 bytes of triples returns 32.
        int extHdrBytesRead = 0;

        m_extHeaders = new ArrayList<ExtensionHeader>();
        ca.syberia.rdf.brdf.TripleReader tripleReader = ca.syberia.rdf.brdf.TripleReader.get();
        // Triples are bound to the packet header's data source, so the payload's packet header
        // must be set.
        InstrumentId dataSource = m_payload.getHeader().getDataSource();

        while(extHdrBytesRead < extHdrBlkSize)
        {
            Triple triple = tripleReader.read( dataSource, dataInput, false );

            ExtensionHeader extensionHeader = new ExtensionHeader(dataSource, triple);

            // The no-reset variant is used so that reading does not mark the payload size unknown.
            addExtensionHdrNoReset(extensionHeader);

            extHdrBytesRead += tripleReader.getLastReadSize();
        }

        return extHdrBytesRead+2; // add back the two bytes
    }

    protected final void writeExtensionHeaders(DataOutput output) throws IOException
    {
        // Readers stop at this length, so it must equal the bytes the headers below write.
        output.writeShort( getExtensionHeaderBlockSize() );
        if (getExtensionHeaders() != null) { // pedantic null check...
            for (ExtensionHeader extensionHeader : getExtensionHeaders() ){
                extensionHeader.write( output );
            }
        }
    }

    protected void setName(NmxField name)
    {
        NmxField oldName = m_name;
        // A null name is stored as the blank token. The size is reset when the new name differs
        // from the old one, compared against the argument as passed, so passing null resets it as
        // well.
        if (name == null)
            m_name = TokenConstants.BLANK_TOKEN;
        else
            m_name = name;

        if (oldName == null || !oldName.equals(name))
            resetByteArray();
    }

    protected void setExtHeaders(List<ExtensionHeader> extHeaders){
        m_extHeaders = extHeaders;
        resetByteArray();
    }

    protected void resetExtHeaders(){
        //force them all to be reread the next time they are requested
        m_extHeaders = null;
    }

    protected void addExtHeader(ExtensionHeader extHeader)
    {
        addExtensionHdrNoReset( extHeader );
        resetByteArray();
    }

    protected void addExtensionHdrNoReset(ExtensionHeader extHeader)
    {
        // When no list is held and the payload has an array, the existing headers are parsed first
        // so the new one is appended rather than replacing them.
        if (m_extHeaders == null)
        {
            if (m_payload.hasByteArray()){
                m_extHeaders = getExtensionHeaders(); // force the exts
            }else{
                m_extHeaders = new ArrayList<ca.syberia.rdf.extensionHeader.ExtensionHeader>();
            }
        }

        m_extHeaders.add(extHeader);
    }

    public NmxField getName()
    {
        if (m_name == null && getByteArray() != null)
            m_name = getName(getByteArray(), 0);

        return m_name;
    }

    protected abstract NmxField getName(ByteArray byteArray, int offsetToPayload);

    protected abstract NmxField getType(ByteArray byteArray, int offsetToPayload);

    public List<ExtensionHeader> getExtensionHeaders()
    {
        // Returns the held list itself; with neither a list nor an array, an empty list is
        // returned and not stored.
        if (m_extHeaders == null && getByteArray()!=null)
            m_extHeaders = getExtensionHeaders(getByteArray(), m_payload.getHeader());

        if (m_extHeaders == null)
            return Collections.emptyList();

        return m_extHeaders;
    }

    protected int calculateExtensionHeaderSize(){
        // Sums hdr.size() over the held headers; the result is 0 when none are held and excludes
        // the 2-byte length field.
        int extHdrBlkSize = 0;

        if (m_extHeaders != null){
            for (ExtensionHeader hdr : getExtensionHeaders()){
                extHdrBlkSize += hdr.size();
            }
        }

        return extHdrBlkSize;
    }

    protected final List<ExtensionHeader> getExtensionHeaders(ByteArray byteArray, NmxHeader npInfoHeader) 
    {
        int offsetToExtHdrBlk = getOffsetToExtensionHeaderBlock(byteArray, 0);
        
        int extHdrBlkSize = getExtensionHeaderBlockSize();

        List<ExtensionHeader> list = new ArrayList<ExtensionHeader>();

        try {

            // The triples start 2 bytes after the block's length field; an IOException is rethrown
            // unchecked from NpExceptionFactory.
            DataInputStream stream = new DataInputStream(byteArray.getInputStream(offsetToExtHdrBlk + 2, extHdrBlkSize));
            TripleReader tripleReader = TripleReader.get();

            int bytesRead = 0;

            while(bytesRead < extHdrBlkSize)
            {
                Triple triple = tripleReader.read( npInfoHeader.getDataSource(), stream, false );

                ExtensionHeader extHeader = new ExtensionHeader(npInfoHeader.getDataSource(), triple) ;
                list.add(extHeader);

                bytesRead += tripleReader.getLastReadSize();
            }

            return list;
        }
        catch (IOException ioe) {
            throw NpExceptionFactory.instance().create("Could not load payload extension headers", ioe);
        }
    }
    
    protected int getPayloadHeaderSize(){
        return m_headerSize;
    }

    protected abstract int getPayloadHeaderSize(ByteArray byteArray, int offsetToPayload);

    protected abstract int calculateHeaderSize(int bodySize);
    
    protected final int getExtensionHeaderBlockSize()
    {
        // calculate from the store, or from the array
        if (m_extHdrBlkSize < 0)
        {
            if (getByteArray() == null)
                m_extHdrBlkSize = calculateExtensionHeaderSize();
            else
                m_extHdrBlkSize = getExtensionHeaderBlockSize(getByteArray(), 0);
        }

        return m_extHdrBlkSize;
    }
    
    protected final int getExtensionHeaderBlockSize(ByteArray byteArray, int offsetToPayload)
    {
        int offsetToExtensionHeaderBlock = getOffsetToExtensionHeaderBlock(byteArray,
        		offsetToPayload);
        // A negative offset from the subclass means there is no block, so the size is 0.
        if (offsetToExtensionHeaderBlock >= 0) {
        	return byteArray.readUShort(offsetToExtensionHeaderBlock);
        }
        return 0;
    }

    protected void incrementExtHdrBlkSize(int size){

        if (m_extHdrBlkSize > -1)
            m_extHdrBlkSize += size;

    }

    /**
     * To the first field of the extension header block, which is the
     * extension header block length field.
     *
     * @param byteArray
     * @param offsetToPayload offset, in bytes, of the payload within the array
     *
     * @return the offset to the extension header block
     */
    protected abstract int getOffsetToExtensionHeaderBlock(ByteArray byteArray, int offsetToPayload);

    
    public final int getOffsetToExtensionHeaderBlock()
    {
        // Computed once; 0 when there is no array.
        if (m_offsetToExtHdrBlk < 0)
        {
        	if (getByteArray() == null)
        		m_offsetToExtHdrBlk = 0;
            else
                m_offsetToExtHdrBlk = getOffsetToExtensionHeaderBlock(getByteArray(), 0);
        }
        
        return m_offsetToExtHdrBlk;
    }
}
