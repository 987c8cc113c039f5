/*
 * Defines a token dictionary payload framed with PayloadTwoHeader. It can be read from bytes, from
 * a ByteArray region, or from a stream, or built from a name or an existing
 * ContextualTokenDictionary. Every constructor only forwards to AbstractTokenDictionaryPayload.
 * The createPayloadHeader overrides fix the header type as PayloadTwoHeader for each source.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.ContextualTokenDictionary;
import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class TokenDictionaryPayloadTwo
        extends AbstractTokenDictionaryPayload
{

    public TokenDictionaryPayloadTwo( NmxHeader header, byte[] buffer )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer );
    }

    /**
     * Bounds the read with an explicit payloadLength and declares checked exceptions. The
     * three-argument ByteArray form below has neither.
     */
    public TokenDictionaryPayloadTwo( NmxHeader header, ByteArray buffer, int offset, int payloadLength )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer, offset, payloadLength );
    }

    public TokenDictionaryPayloadTwo( NmxHeader header, ByteArray buffer, int offsetToPayload )
    {
        super( header, buffer, offsetToPayload );
    }

    public TokenDictionaryPayloadTwo( NmxHeader header, DataInput stream )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, stream );
    }

    public TokenDictionaryPayloadTwo( NmxHeader header, NmxField name )
    {
        super( header, name );
    }

    /**
     * Builds the payload around a dictionary that is already populated, rather than decoding one
     * from input.
     */
    public TokenDictionaryPayloadTwo( NmxHeader header, ContextualTokenDictionary tokenDictionary )
    {
        super( header, tokenDictionary );
    }

    /**
     * Reads the header from the payload's own stream.
     */
    @Override
    protected AbstractPayloadHeader createPayloadHeader( AbstractPayload payload, DataInput stream ) throws IOException
    {
        return new PayloadTwoHeader( payload, stream );
    }

    /**
     * Builds the header with no input data.
     */
    @Override
    protected AbstractPayloadHeader createPayloadHeader( AbstractPayload payload )
    {
        return new PayloadTwoHeader( payload );
    }

    /**
     * Builds the header from buffer, starting at offsetToPayload.
     */
    @Override
    protected AbstractPayloadHeader createPayloadHeader( AbstractPayload payload, ByteArray buffer, int offsetToPayload )
    {
        return new PayloadTwoHeader( payload, buffer, offsetToPayload );
    }

}
