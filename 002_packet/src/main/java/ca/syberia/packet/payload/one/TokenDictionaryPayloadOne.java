/*
 * Token dictionary payload whose only own choice is its header format. Every constructor hands its
 * arguments unchanged to AbstractTokenDictionaryPayload, and each of the three createPayloadHeader
 * overrides answers with a PayloadOneHeader built from the matching source. Changing the header
 * format means changing all three overrides together.
 */
package ca.syberia.packet.payload.one;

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

/**
 *     Syberia binary packet "Token Dictionary" payload, using the
 *     version one payload header.
 */
public class TokenDictionaryPayloadOne extends AbstractTokenDictionaryPayload
{
    public TokenDictionaryPayloadOne(NmxHeader header, byte[] payload) throws UnknownPayloadTypeException, IOException {
        super(header, payload);
    }

    /**
     * Unlike the other buffer constructor, this one also takes a payload size and can throw
     * UnknownPayloadTypeException or IOException.
     */
    public TokenDictionaryPayloadOne(NmxHeader header, ByteArray buffer, int offsetToPayload, int payloadSize)
            throws UnknownPayloadTypeException, IOException {
        super(header, buffer, offsetToPayload, payloadSize);
    }

    public TokenDictionaryPayloadOne(NmxHeader header, ByteArray buffer, int offsetToPayload) {
        super(header, buffer, offsetToPayload);
    }

    public TokenDictionaryPayloadOne(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
        super(header, stream);
    }

    public TokenDictionaryPayloadOne(NmxHeader header, NmxField name) {
        super(header, name);
    }

    public TokenDictionaryPayloadOne(NmxHeader header, ContextualTokenDictionary dictionary) {
        super(header, dictionary);
    }

    /**
     * Stream variant: the header is given the same DataInput as the payload.
     */
    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
        return new PayloadOneHeader(payload, stream);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
        // No-source variant: the header is given only the payload.
        return new PayloadOneHeader(payload);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray buffer, int offsetToPayload) {
        // Buffer variant: the header is given the same buffer and payload offset.
        return new PayloadOneHeader(payload, buffer, offsetToPayload);
    }
}
