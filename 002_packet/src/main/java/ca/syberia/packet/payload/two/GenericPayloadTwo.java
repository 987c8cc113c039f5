/*
 * Generic payload in the "two" format. The superclass does the parsing and writing, and this class
 * creates a PayloadTwoHeader on each of the three header-creation paths. It also refuses, in
 * setType, any type for which AbstractNpCoreTwoSizeField.isFullBrdf is true. The error message for
 * that case requires the media type to be one byte.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoSizeField;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class GenericPayloadTwo extends AbstractGenericPayload {

    public GenericPayloadTwo(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
        super(header, buffer);
    }

    public GenericPayloadTwo(NmxHeader header, ByteArray guts, int offsetToPayload) {
        super(header, guts, offsetToPayload);
    }

    public GenericPayloadTwo(NmxHeader header, DataInput dataInput) throws UnknownPayloadTypeException, IOException  {
        super(header, dataInput);
    }

    public GenericPayloadTwo(NmxHeader header, NmxField type)
    {
        super(header, type);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
                                                        DataInput stream) throws IOException {
        // The header is read from the stream before the superclass reads the rest of the payload.
        return new PayloadTwoHeader(payload, stream);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
        return new PayloadTwoHeader(payload);
    }

    @Override
    protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
                                                        ByteArray buffer,
                                                        int offsetToPayload) {
        // The header is parsed in place at offsetToPayload within the shared buffer.
        return new PayloadTwoHeader(payload, buffer, offsetToPayload);
    }

    @Override
    public void setType(NmxField type) {
        // The check runs before super.setType, so a rejected type is never stored and the payload
        // keeps its previous type.
        if (AbstractNpCoreTwoSizeField.isFullBrdf(type)) {
            throw new IllegalArgumentException("Payload Media Type must be 1-byte: " + type);
        }
        super.setType(type);
    }
}
