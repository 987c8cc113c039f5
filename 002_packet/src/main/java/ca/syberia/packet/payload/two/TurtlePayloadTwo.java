/*
 * Defines a payload that carries RDF content in Turtle form, framed with PayloadTwoHeader. Its
 * content can come from raw bytes, a ByteArray region, a stream, a Turtle string or an RdfModel.
 * It can be keyed by a band field or by a Token. Each constructor forwards to
 * AbstractTurtlePayload. The createPayloadHeader overrides supply PayloadTwoHeader for each way a
 * header is obtained.
 */
package ca.syberia.packet.payload.two;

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

public class TurtlePayloadTwo
        extends AbstractTurtlePayload
{
    public TurtlePayloadTwo( NmxHeader header, byte[] payloadData )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, payloadData );
    }

    public TurtlePayloadTwo( NmxHeader header, ByteArray buffer, int offsetToPayload )
    {
        super( header, buffer, offsetToPayload );
    }

    public TurtlePayloadTwo( NmxHeader header, DataInput stream )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, stream );
    }

    /**
     * This is the only in-memory constructor that declares IOException. The text form can fail,
     * while the RdfModel forms cannot.
     */
    public TurtlePayloadTwo( NmxHeader header, NmxField bandId, String turtle ) throws IOException
    {
        super( header, bandId, turtle );
    }

    public TurtlePayloadTwo( NmxHeader header, NmxField bandId, RdfModel model )
    {
        super( header, bandId, model );
    }

    /**
     * Takes only the type field and no content.
     */
    public TurtlePayloadTwo( NmxHeader header, NmxField type )
    {
        super( header, type );
    }

    /**
     * Keys the model by a Token instead of an NmxField.
     */
    public TurtlePayloadTwo( NmxHeader header, Token nameOfThing, RdfModel model )
    {
        super( header, nameOfThing, model );
    }

    /**
     * Reads the header from the payload's stream.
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
