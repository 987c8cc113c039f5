package ca.syberia.field;

import ca.syberia.util.ByteArray;

/**
 * Sizes and kinds of fields in their binary form.
 */
public class NmxFieldHelper
{
    private NmxFieldHelper()
    {
    }

    /**
     * @return the size of a resource name field holding the given string.
     */
    public static int getByteSize(String name)
    {
        return new NmxString(name).getByteSize();
    }

    public static int getByteSize(ByteArray bytes, int offset)
    {
        return BinaryRdfFieldLoader.getByteSize(bytes, offset);
    }

    public static int getByteSize(byte[] bytes, int offset)
    {
        return BinaryRdfFieldLoader.getByteSize(new ByteArray(bytes), offset);
    }

    /**
     * @return true when the field at offset is a token.
     */
    public static boolean isTokenized(ByteArray bytes, int offset)
    {
        int tag = bytes.readUByte(offset);
        return (tag >= BinaryRdfFieldLoader.ONE_BYTE_TOKEN && tag < BinaryRdfFieldLoader.TOKEN) || tag == BinaryRdfFieldLoader.TOKEN;
    }
}
