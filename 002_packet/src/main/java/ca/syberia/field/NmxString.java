package ca.syberia.field;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A resource name (a URI, possibly relative) or a literal, written as its UTF-8 bytes after a
 * one-byte tag holding the length (up to 63 bytes) or a three-byte tag.
 */
public class NmxString extends NmxField
{
    private final String m_value;
    private final boolean m_literal;
    private final byte[] m_bytes;

    public NmxString(String value)
    {
        this(value, false);
    }

    public NmxString(String value, boolean literal)
    {
        m_value = value;
        m_literal = literal;
        m_bytes = value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int getByteSize()
    {
        return (m_bytes.length <= BinaryRdfFieldLoader.MAX_SHORT_STRING ? 1 : 3) + m_bytes.length;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        if (m_bytes.length <= BinaryRdfFieldLoader.MAX_SHORT_STRING)
        {
            out.writeByte((m_literal ? BinaryRdfFieldLoader.SHORT_LITERAL : BinaryRdfFieldLoader.SHORT_RESOURCE) + m_bytes.length);
        }
        else
        {
            out.writeByte(m_literal ? BinaryRdfFieldLoader.LITERAL : BinaryRdfFieldLoader.RESOURCE);
            out.writeShort(m_bytes.length);
        }
        out.write(m_bytes);
    }

    @Override
    public String getString()
    {
        return m_value;
    }

    @Override
    public boolean isLiteral()
    {
        return m_literal;
    }
}
