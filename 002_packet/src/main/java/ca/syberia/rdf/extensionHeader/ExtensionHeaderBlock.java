package ca.syberia.rdf.extensionHeader;

import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.brdf.TripleReader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The extension headers of a header: a two-byte size, which does not count itself, then the
 * headers back to back. While the holder has bytes the headers are read from them when first
 * asked for; headers added or removed are kept here, and the holder, told beforehand, writes
 * them anew.
 */
public class ExtensionHeaderBlock
{
    private final ExtensionHeaderBlockHolder m_holder;

    /**
     * Null until read from the holder's bytes or first changed.
     */
    private List<ExtensionHeader> m_extHeaders;

    public ExtensionHeaderBlock(ExtensionHeaderBlockHolder holder)
    {
        m_holder = holder;
    }

    /**
     * @return the headers; empty when there are none.
     */
    public List<ExtensionHeader> getExtHeaders()
    {
        if (m_extHeaders == null && m_holder.getByteArray() != null && m_holder.hasExtensionHeaderBlock())
            m_extHeaders = load(m_holder.getByteArray());
        return m_extHeaders == null ? Collections.<ExtensionHeader>emptyList() : m_extHeaders;
    }

    private List<ExtensionHeader> load(ByteArray bytes)
    {
        int size = bytes.readUShort(m_holder.getOffsetToExtHdrBlkSize());
        try
        {
            return read(new DataInputStream(bytes.getInputStream(getOffsetToExtHdrBlk(), size)), size);
        }
        catch (IOException e)
        {
            throw new FieldException("Could not read the extension headers", e);
        }
    }

    private List<ExtensionHeader> read(DataInput in, int size) throws IOException
    {
        List<ExtensionHeader> headers = new ArrayList<>();
        TripleReader reader = TripleReader.get();
        InstrumentId dataSource = m_holder.getDataSource();
        for (int bytesRead = 0; bytesRead < size; bytesRead += reader.getLastReadSize())
            headers.add(new ExtensionHeader(dataSource, reader.read(dataSource, in, false)));
        return headers;
    }

    /**
     * Replaces the headers with those of a block read from the stream: its size, then the
     * headers. The holder is not told.
     */
    public void loadFromStream(DataInput in) throws IOException
    {
        m_extHeaders = read(in, in.readUnsignedShort());
    }

    /**
     * Forgets the headers, so that they are read again from the holder's new bytes.
     */
    public void reset(ByteArray wholePacket)
    {
        m_extHeaders = null;
    }

    /**
     * @return the size of the headers in bytes, without the block's size.
     */
    public int getExtHdrBlkSize()
    {
        if (m_extHeaders == null && m_holder.getByteArray() != null)
            return m_holder.hasExtensionHeaderBlock() ? m_holder.getByteArray().readUShort(m_holder.getOffsetToExtHdrBlkSize()) : 0;
        int size = 0;
        for (ExtensionHeader header : getExtHeaders())
            size += header.size();
        return size;
    }

    /**
     * @return the size of the whole block, its own size included.
     */
    public int getByteSize()
    {
        return 2 + getExtHdrBlkSize();
    }

    public int getOffsetToExtHdrBlk()
    {
        return m_holder.getOffsetToExtHdrBlkSize() + 2;
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeShort(getExtHdrBlkSize());
        for (ExtensionHeader header : getExtHeaders())
            header.write(out);
    }

    /**
     * @return false when the block already holds an equal header.
     */
    public boolean add(ExtensionHeader header)
    {
        if (header == null || getExtHeaders().contains(header))
            return false;
        m_holder.headerSizeMayHaveChanged();
        headers().add(header);
        return true;
    }

    /**
     * Removes the headers that match; null matches anything.
     *
     * @return true if any was removed.
     */
    public boolean remove(NmxField subject, NmxField predicate, NmxField object)
    {
        if (!contains(subject, predicate, object))
            return false;
        m_holder.headerSizeMayHaveChanged();
        for (Iterator<ExtensionHeader> it = headers().iterator(); it.hasNext();)
        {
            if (matches(it.next(), subject, predicate, object))
                it.remove();
        }
        return true;
    }

    /**
     * @return true if a header matches; null matches anything.
     */
    public boolean contains(NmxField subject, NmxField predicate, NmxField object)
    {
        for (ExtensionHeader header : getExtHeaders())
        {
            if (matches(header, subject, predicate, object))
                return true;
        }
        return false;
    }

    private static boolean matches(ExtensionHeader header, NmxField subject, NmxField predicate, NmxField object)
    {
        return (subject == null || subject.getString().equals(header.getSubject()))
                && (predicate == null || predicate.equals(header.getPredicate()))
                && (object == null || object.equals(header.getObject()));
    }

    /**
     * @return the headers, made changeable.
     */
    private List<ExtensionHeader> headers()
    {
        m_extHeaders = new ArrayList<>(getExtHeaders());
        return m_extHeaders;
    }

    /**
     * Adds copies of the other block's headers, prefixed with this holder's data source.
     */
    public void copy(ExtensionHeaderBlock other)
    {
        for (ExtensionHeader header : other.getExtHeaders())
            add(new ExtensionHeader(m_holder.getDataSource(), header.getTriple()));
    }

    /**
     * Gives the headers prefixed with the old data source the new one.
     */
    public void updateDataSource(InstrumentId oldDataSource, InstrumentId newDataSource)
    {
        if (m_extHeaders == null)
            return;
        for (int i = 0; i < m_extHeaders.size(); i++)
        {
            ExtensionHeader header = m_extHeaders.get(i);
            if (EqualsHelper.equalsCheckingNull(header.getPrefix(), oldDataSource))
                m_extHeaders.set(i, new ExtensionHeader(newDataSource, header.getTriple()));
        }
    }
}
