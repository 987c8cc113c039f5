package ca.syberia.packet.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtensionHeaderBlock {
	
	/**
	 * The holder supplies the serialized buffer, clears it, and reports where the block's size
	 * word sits.
	 */
	interface ExtensionHeaderBlockHolder {
	
		abstract ByteArray getByteArray();
	    
		abstract void resetByteArray();

		abstract int getOffsetToExtHdrBlkSize();

	    public abstract boolean hasExtensionHeaderBlock();
	}
	
    private final NmxHeader m_packetHeader;
	private final ExtensionHeaderBlockHolder m_extHdrBlockHolder;
	
	/**
	 * -1 means unknown. The size excludes the 2-byte size word.
	 */
	private int m_extHdrBlkSize = -1;
    /**
     * Null means not yet loaded from the buffer, or no headers at all when there is no buffer.
     */
    private List m_extHeaders;
	
	ExtensionHeaderBlock(NmxHeader packetHeader, ExtensionHeaderBlockHolder extHdrBlockHolder) {
		this.m_packetHeader = packetHeader;
		this.m_extHdrBlockHolder = extHdrBlockHolder;
	}
	
	void copy(ExtensionHeaderBlock blockToCopyFrom) {
		if (blockToCopyFrom.getExtHeaders() != null) {
            Iterator it = blockToCopyFrom.getExtHeaders().iterator();
            while (it.hasNext()) {
                // Each copy is bound to this block's header and prefixed with its data source.
                // Duplicates are skipped by add().
                add(new ExtensionHeader(m_packetHeader, (ExtensionHeader) it.next()));
            }
        }
	}
	
	public int size() {
		List extHeaders = getExtHeaders();
        return (extHeaders == null) ? 0 : extHeaders.size();
	}
	
	/**
	 * Update the DataSource in all ExtHeaders to make them match the data source of the header.
	 */
	void updateDataSource(InstrumentId dataSource) {
		if (getExtHeaders() != null) {
    		Iterator it = getExtHeaders().iterator();
    		while (it.hasNext()) {
    			ExtensionHeader hdr = (ExtensionHeader) it.next();
                // Only the in-memory headers change here. The holder's byte array is not cleared
                // in this method.
                hdr.setPrefix(dataSource);
    		}
    	}
	}
    
	boolean add(ExtensionHeader extHeader) {
        
        if (extHeader == null) {
            return false;
        }
        // Calling getExtHeaders() loads any headers still in the buffer before the new one is
        // appended.
        if (getExtHeaders() == null) {
        	m_extHeaders = new ArrayList();
        }
        
        // The header is rebound to this block's header even when it turns out to be a duplicate.
        extHeader.setHeader(m_packetHeader);
        
        if (!m_extHeaders.contains(extHeader)) {
        	m_extHdrBlockHolder.resetByteArray();
        	// Loading from a buffer sets the size, so -1 here means there was no buffer and
        	// nothing was added yet.
        	if (m_extHdrBlkSize == -1) {
        		m_extHdrBlkSize = 0;
        	}
    		m_extHdrBlkSize += extHeader.size();
    		m_extHeaders.add(extHeader);
            return true;
        } else {
            return false;
        }
    }
	
	
	/**
     * This method RESETS all extension header stuff so that it can then be re-loaded from the buffer;
     * the extension header block size must not have changed.
     * @param wholePacket the buffer holding the whole packet
     */
    void reset(ByteArray wholePacket) {
    	if (m_extHdrBlkSize != -1) {
	        // The buffer's size word must match the cached block size. The check is skipped when
	        // the size was never computed.
	        int newExtHdrBlkSize = BigEndian.readUShort(wholePacket, m_extHdrBlockHolder.getOffsetToExtHdrBlkSize());
	        if (getExtHdrBlkSize() != newExtHdrBlkSize) {
	            throw new NPException("ExtensionHeader sizes are not the same");
	        }
    	}
    	// m_extHeaders is set to null rather than cleared, so that the getExtHeaders() method
        // will retrieve the extension headers again from the buffer.
        m_extHeaders = null;
	}
	
	int getExtHdrBlkSize() {
        // will return zero if there is no extension header data
        if (m_extHdrBlkSize < 0) {
        	
        	// Without a buffer, the size is the sum of the headers' sizes, and 0 when there are
        	// none. With a buffer, it is read from the size word.
        	if (m_extHdrBlockHolder.getByteArray() == null) {
        		if (getExtHeaders() == null) {
                    return 0;
                }
        		
        		m_extHdrBlkSize = 0;
        		Iterator it = getExtHeaders().iterator();
        		while (it.hasNext()) {
        			ExtensionHeader header = (ExtensionHeader) it.next();
        			m_extHdrBlkSize += header.size();
        		}
        		return m_extHdrBlkSize;
        		
        	} else {
        		m_extHdrBlkSize = getExtHdrBlkSize(m_extHdrBlockHolder.getByteArray());
        	}
        }
        return m_extHdrBlkSize;
    }
    
    private int getExtHdrBlkSize(ByteArray guts) {
        // returns the size of the whole extension header block, _EXCLUDING_ the size
        // word for the block
        if (m_extHdrBlockHolder.hasExtensionHeaderBlock()) {
            // The size word is an unsigned short at the holder's offset. A holder without a block
            // reports 0.
            int offsetToExtHdrBlkSize = m_extHdrBlockHolder.getOffsetToExtHdrBlkSize();
            return BigEndian.readUShort(guts, offsetToExtHdrBlkSize);
        } else {
            return 0;
        }
    }
	
	/**
     * The data source of each extension header is set to be the same as the data source of the NMx Header.
     */
    public List getExtHeaders() {
    	
        if (m_extHeaders == null) {
        	
        	// Returns null when there is no buffer and nothing was added.
        	if (m_extHdrBlockHolder.getByteArray() == null) {
        		return null;
        	} else {
                loadExtHeaders();
            }
        }
        return m_extHeaders;
    }
	
	/**
     * A short word of data is written as the total size of all headers, in bytes, excluding this
     * word.  This is followed by each of the extension headers.
     * @throws IOException
     */
	void write(DataOutput stream) throws IOException {
        // the word (unsigned short)containing the int size (in bytes) of the extension header
        // block is written.
        stream.writeShort(getExtHdrBlkSize());
        
        // write each extension header to this stream.
        if (getExtHeaders() != null) {
            Iterator headers = getExtHeaders().iterator();
            while (headers.hasNext()) {
                ((ExtensionHeader)headers.next()).write(stream);
            }
        }
    }
    
    // ...loads extension headers from CURRENT guts
    private void loadExtHeaders() {
        
        m_extHeaders = new ArrayList();
        int offsetToExtHdrBlk = getOffsetToExtHdrBlk();
        // returns extension header block size, without size word:
        int extHdrBlkSize = getExtHdrBlkSize();
        
        try {
            // Only the block's bytes, after the size word, are exposed to the reader.
            ByteArrayInputStream byteStream = m_extHdrBlockHolder.getByteArray().getInputStream(offsetToExtHdrBlk, extHdrBlkSize);
            DataInputStream stream = new DataInputStream(byteStream);

            int bytesRead = 0;
            // Headers are read back to back until their sizes add up to the block size. For
            // example, a block size of 40 with headers of 12 and 28 bytes yields two headers.
            while (bytesRead < extHdrBlkSize) {
                ExtensionHeader header = new ExtensionHeader(m_packetHeader, stream, m_packetHeader.getTokens());
                m_extHeaders.add(header);
                bytesRead += header.size();
            }
        } catch (IOException e) {
            throw new NPException("Could not read all ExtensionHeaders!", e);
        }
    }
    
    void loadFromStream(DataInput stream, TokenDictionary tokens) throws IOException, NPException {

        // In the stream, the size word comes first and the headers follow. Each header is counted
        // toward the block size even if add() rejects it as a duplicate.
        final int extHdrBlkSize = stream.readUnsignedShort();

        int bytesRead = 0;
        while (bytesRead < extHdrBlkSize) {
            ExtensionHeader header = new ExtensionHeader(m_packetHeader, stream, tokens);
            add(header);
            bytesRead += header.size();
        }
    }
    
    /**
     * The +2 skips the block's own size word.
     */
    int getOffsetToExtHdrBlk() {
        // the block starts after its 2-byte size word
        return m_extHdrBlockHolder.getOffsetToExtHdrBlkSize() + 2;
    }
    
}
