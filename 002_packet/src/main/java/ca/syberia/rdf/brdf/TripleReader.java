package ca.syberia.rdf.brdf;

import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads triples that BinaryRdfWriter wrote, one at a time.
 */
public class TripleReader
{
    private static final Triple.ObjectType[] OBJECT_TYPES = Triple.ObjectType.values();

    private int m_lastReadSize;

    /**
     * @return a new reader; each remembers the size of the last triple it read.
     */
    public static TripleReader get()
    {
        return new TripleReader();
    }

    /**
     * @param prefix the data source the triple comes from.
     * @param prefixed whether to return the triple with its prefix.
     */
    public Triple read(NmxField prefix, DataInput in, boolean prefixed) throws IOException
    {
        int header = in.readUnsignedByte();
        BinaryRdfFieldLoader loader = BinaryRdfFieldLoader.get();
        NmxField subject = (header & BinaryRdfWriter.HAS_SUBJECT) != 0 ? loader.load(in) : null;
        NmxField predicate = loader.load(in);
        NmxField object = loader.load(in);
        Triple triple = new Triple(subject, predicate, object, OBJECT_TYPES[header & ~BinaryRdfWriter.HAS_SUBJECT]);
        m_lastReadSize = BinaryRdfWriter.getSize(triple);
        return prefixed ? new PrefixedTriple(prefix, triple) : triple;
    }

    public int getLastReadSize()
    {
        return m_lastReadSize;
    }

    /**
     * @return the size of the triple written at offset.
     */
    public static int getSize(ByteArray bytes, int offset)
    {
        int objectOffset = getOffsetToObjectField(bytes, offset);
        return objectOffset - offset + NmxFieldHelper.getByteSize(bytes, objectOffset);
    }

    /**
     * @return the offset of the first byte of the object's value, after its one-byte tag.
     */
    public static int getOffsetToObject(ByteArray bytes, int offset)
    {
        return getOffsetToObjectField(bytes, offset) + 1;
    }

    private static int getOffsetToObjectField(ByteArray bytes, int offset)
    {
        int position = offset + 1;
        if ((bytes.readUByte(offset) & BinaryRdfWriter.HAS_SUBJECT) != 0)
            position += NmxFieldHelper.getByteSize(bytes, position);
        return position + NmxFieldHelper.getByteSize(bytes, position);
    }
}
