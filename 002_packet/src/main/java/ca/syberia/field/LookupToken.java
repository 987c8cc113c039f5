package ca.syberia.field;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A token that stands for a name by its number. Numbers of the predefined tokens (see
 * PredefinedTokens) stand for their names; other numbers stand for names not known here. Numbers
 * below 96 take one byte (0x80 | number), others three (a tag and the number as a short).
 */
public class LookupToken extends Token
{
    private static final int MAX_ONE_BYTE_NUMBER = 0x5F;

    private final int m_number;
    private final String m_name;
    private final boolean m_literal;

    LookupToken(int number, String name)
    {
        m_number = number;
        m_name = name;
        m_literal = false;
    }

    /**
     * @param literal whether the name stands for a literal rather than a resource.
     */
    public LookupToken(int number, boolean literal)
    {
        LookupToken predefined = PredefinedTokens.lookup(number);
        m_number = number;
        m_name = predefined == null ? null : predefined.m_name;
        m_literal = literal;
    }

    /**
     * @return the predefined token with this number, or a token with no known name.
     */
    public static LookupToken get(int number)
    {
        LookupToken predefined = PredefinedTokens.lookup(number);
        return predefined == null ? new LookupToken(number, false) : predefined;
    }

    public static LookupToken get(int number, boolean literal)
    {
        return literal ? new LookupToken(number, true) : get(number);
    }

    @Override
    public int getNumber()
    {
        return m_number;
    }

    @Override
    public boolean isLookup()
    {
        return true;
    }

    @Override
    public boolean isLiteral()
    {
        return m_literal;
    }

    @Override
    public boolean isStringReady()
    {
        return m_name != null;
    }

    /**
     * @return the name, or "#" and the number when the name is not known.
     */
    @Override
    public String getString()
    {
        return m_name == null ? "#" + m_number : m_name;
    }

    @Override
    public int getByteSize()
    {
        return m_number <= MAX_ONE_BYTE_NUMBER ? 1 : 3;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        if (m_number <= MAX_ONE_BYTE_NUMBER)
        {
            out.writeByte(BinaryRdfFieldLoader.ONE_BYTE_TOKEN | m_number);
        }
        else
        {
            out.writeByte(BinaryRdfFieldLoader.TOKEN);
            out.writeShort(m_number);
        }
    }
}
