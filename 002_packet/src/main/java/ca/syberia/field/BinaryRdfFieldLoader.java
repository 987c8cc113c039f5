package ca.syberia.field;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads fields in their binary form. The first byte tells the kind and size of a field:
 * <ul>
 * <li>0x00-0x3F: a resource name of that many UTF-8 bytes, which follow;</li>
 * <li>0x40-0x7F: a literal of (byte - 0x40) UTF-8 bytes;</li>
 * <li>0x80-0xDF: a token, number (byte &amp; 0x7F);</li>
 * <li>0xE0: a token, its number in the next two bytes;</li>
 * <li>0xE1, 0xE2: a resource name or a literal, its length in the next two bytes;</li>
 * <li>0xE3-0xE7: a byte, short, int, long or double;</li>
 * <li>0xE8: an NMX instrument id, model (one byte) and serial (two bytes);</li>
 * <li>0xE9: a SEED station id, a length byte and ASCII text;</li>
 * <li>0xEA: a boolean, one byte.</li>
 * </ul>
 * NP1 and the later versions write fields the same way, so one loader serves them all.
 */
public class BinaryRdfFieldLoader
{
    static final int SHORT_RESOURCE = 0x00;
    static final int SHORT_LITERAL = 0x40;
    static final int MAX_SHORT_STRING = 0x3F;
    static final int ONE_BYTE_TOKEN = 0x80;
    static final int TOKEN = 0xE0;
    static final int RESOURCE = 0xE1;
    static final int LITERAL = 0xE2;
    static final int BYTE = 0xE3;
    static final int SHORT = 0xE4;
    static final int INTEGER = 0xE5;
    static final int LONG = 0xE6;
    static final int DOUBLE = 0xE7;
    static final int NMX_INSTRUMENT_ID = 0xE8;
    static final int SEED_INSTRUMENT_ID = 0xE9;
    static final int BOOLEAN = 0xEA;

    private static final BinaryRdfFieldLoader s_instance = new BinaryRdfFieldLoader();

    private BinaryRdfFieldLoader()
    {
    }

    public static BinaryRdfFieldLoader get()
    {
        return s_instance;
    }

    /**
     * @param versionOne whether the field is read from an NP1 packet.
     */
    public static BinaryRdfFieldLoader get(boolean versionOne)
    {
        return s_instance;
    }

    public NmxField load(DataInput in) throws IOException
    {
        int tag = in.readUnsignedByte();
        if (tag <= MAX_SHORT_STRING)
            return new NmxString(readString(in, tag), false);
        if (tag < ONE_BYTE_TOKEN)
            return new NmxString(readString(in, tag - SHORT_LITERAL), true);
        if (tag < TOKEN)
            return LookupToken.get(tag & 0x7F);
        switch (tag)
        {
            case TOKEN:
                return LookupToken.get(in.readUnsignedShort());
            case RESOURCE:
                return new NmxString(readString(in, in.readUnsignedShort()), false);
            case LITERAL:
                return new NmxString(readString(in, in.readUnsignedShort()), true);
            case BYTE:
                return NmxNumber.get(Byte.valueOf(in.readByte()));
            case SHORT:
                return NmxNumber.get(Short.valueOf(in.readShort()));
            case INTEGER:
                return NmxNumber.get(in.readInt());
            case LONG:
                return NmxNumber.get(in.readLong());
            case DOUBLE:
                return NmxNumber.get(in.readDouble());
            case NMX_INSTRUMENT_ID:
                return NmxInstrumentId.get(in.readUnsignedByte(), in.readUnsignedShort());
            case SEED_INSTRUMENT_ID:
                return new SeedInstrumentId(readString(in, in.readUnsignedByte()));
            case BOOLEAN:
                return NmxBoolean.get(in.readByte() != 0);
            default:
                throw new FieldException("Unknown field tag 0x" + Integer.toHexString(tag));
        }
    }

    /**
     * @param tokenAllowed whether the field may be a token.
     * @param literalAllowed whether the field may be a literal.
     * @throws FieldException for a field of a kind not allowed.
     */
    public NmxField load(DataInput in, boolean tokenAllowed, boolean literalAllowed) throws IOException
    {
        NmxField field = load(in);
        if ((!tokenAllowed && field instanceof LookupToken) || (!literalAllowed && field.isLiteral()))
            throw new FieldException("Field of the wrong kind: " + field);
        return field;
    }

    public NmxField load(ByteArray bytes, int offset)
    {
        try
        {
            return load(new DataInputStream(bytes.getInputStream(offset, bytes.getLength() - offset)));
        }
        catch (IOException e)
        {
            throw new FieldException("Truncated field at " + offset, e);
        }
    }

    /**
     * @param versionOne whether the field is read from an NP1 packet.
     */
    public NmxField load(byte[] bytes, int offset, boolean versionOne)
    {
        return load(new ByteArray(bytes), offset);
    }

    private static String readString(DataInput in, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return the size of the field whose first byte is given, reading further bytes from bytes
     * at offset when the size is written there.
     */
    static int getByteSize(ByteArray bytes, int offset)
    {
        int tag = bytes.readUByte(offset);
        if (tag <= MAX_SHORT_STRING)
            return 1 + tag;
        if (tag < ONE_BYTE_TOKEN)
            return 1 + tag - SHORT_LITERAL;
        if (tag < TOKEN)
            return 1;
        switch (tag)
        {
            case RESOURCE:
            case LITERAL:
                return 3 + bytes.readUShort(offset + 1);
            case SEED_INSTRUMENT_ID:
                return 2 + bytes.readUByte(offset + 1);
            case BYTE:
                return 2;
            case BOOLEAN:
                return 2;
            case TOKEN:
            case SHORT:
                return 3;
            case NMX_INSTRUMENT_ID:
                return 4;
            case INTEGER:
                return 5;
            case LONG:
            case DOUBLE:
                return 9;
            default:
                throw new FieldException("Unknown field tag 0x" + Integer.toHexString(tag));
        }
    }
}
