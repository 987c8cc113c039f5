/*
 * RDF Turtle payload whose only own choice is its header format. Every constructor hands its
 * arguments unchanged to AbstractTurtlePayload, and each of the three createPayloadHeader
 * overrides answers with a PayloadOneHeader built from the matching source.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractTurtlePayload;
import ca.syberia.rdf.RdfModel;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 *     Syberia binary packet RDF Turtle payload, using the
 *     version one payload header.
 */
public class TurtlePayloadOne extends AbstractTurtlePayload {
    public TurtlePayloadOne(NmxHeader header, byte[] payload) throws UnknownPayloadTypeException, IOException {
        super(header, payload);
    }

    public TurtlePayloadOne(NmxHeader header, ByteArray buffer, int offsetToPayload) {
        super(header, buffer, offsetToPayload);
    }

    public TurtlePayloadOne(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
        super(header, stream);
    }

    /**
     * The Turtle text form can throw IOException, unlike the RdfModel forms.
     */
    public TurtlePayloadOne(NmxHeader header, NmxField bandId, String turtle) throws IOException {
        super(header, bandId, turtle);
    }

    public TurtlePayloadOne(NmxHeader header, NmxField bandId, RdfModel triples) {
        super(header, bandId, triples);
    }

    public TurtlePayloadOne(NmxHeader header, NmxField name) {
        super(header, name);
    }

    /**
     * Takes a Token channel id where the other RdfModel constructor takes an NmxField.
     */
    public TurtlePayloadOne(NmxHeader header, Token channelId, RdfModel turtle) {
        super(header, channelId, turtle);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream) throws IOException {
        // Stream variant: the header is given the same DataInput as the payload.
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
