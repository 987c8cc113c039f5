package ca.syberia.field;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A token dictionary carried in a packet. Its tokens are numbered from 256 up, above the
 * predefined lookup tokens. It is written as entries back to back: the number (two bytes), the
 * length of the name in UTF-8 (two bytes) and the name.
 */
public class ContextualTokenDictionary implements TokenDictionary
{
    private static final int FIRST_TOKEN = 0x100;

    private final Map<Integer, String> m_names = new LinkedHashMap<>();

    public ContextualTokenDictionary()
    {
    }

    public ContextualTokenDictionary(DataInput in, int length) throws IOException
    {
        read(in, length);
    }

    /**
     * Adds the entries that fill the next length bytes.
     */
    public void read(DataInput in, int length) throws IOException
    {
        int bytesRead = 0;
        while (bytesRead < length)
        {
            int number = in.readUnsignedShort();
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            m_names.put(number, new String(name, StandardCharsets.UTF_8));
            bytesRead += 4 + name.length;
        }
    }

    /**
     * @return the number of bytes written, which is size().
     */
    public int write(DataOutput out) throws IOException
    {
        for (Map.Entry<Integer, String> entry : m_names.entrySet())
        {
            byte[] name = entry.getValue().getBytes(StandardCharsets.UTF_8);
            out.writeShort(entry.getKey());
            out.writeShort(name.length);
            out.write(name);
        }
        return size();
    }

    /**
     * @return the size of the written dictionary in bytes.
     */
    public int size()
    {
        int size = 0;
        for (String name : m_names.values())
            size += 4 + name.getBytes(StandardCharsets.UTF_8).length;
        return size;
    }

    /**
     * Adds a name unless it is already there.
     *
     * @return the name's token number.
     */
    public int put(String name)
    {
        for (Map.Entry<Integer, String> entry : m_names.entrySet())
        {
            if (entry.getValue().equals(name))
                return entry.getKey();
        }
        int number = FIRST_TOKEN + m_names.size();
        while (m_names.containsKey(number))
            number++;
        m_names.put(number, name);
        return number;
    }

    public void clear()
    {
        m_names.clear();
    }

    @Override
    public int[] getTokens()
    {
        return m_names.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public int numTokens()
    {
        return m_names.size();
    }

    @Override
    public String get(int token)
    {
        return m_names.get(token);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ContextualTokenDictionary && m_names.equals(((ContextualTokenDictionary) obj).m_names);
    }

    @Override
    public int hashCode()
    {
        return m_names.hashCode();
    }
}
