/*
 * Defines a retransmit request payload that is framed with PayloadTwoHeader. Each constructor
 * passes its arguments unchanged to AbstractRetransmitRequestPayload. The three
 * createPayloadHeader overrides choose PayloadTwoHeader for each header source: a DataInput
 * stream, a ByteArray at an offset, or no input at all. The class adds no fields and no parsing of
 * its own.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractRetransmitRequestPayload;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class RetransmitRequestPayloadTwo
        extends AbstractRetransmitRequestPayload
{

    public RetransmitRequestPayloadTwo( NmxHeader header, DataInput stream )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, stream );
    }

    public RetransmitRequestPayloadTwo( NmxHeader header, byte[] buffer )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer );
    }

    /**
     * Unlike the stream and byte[] forms, this one declares no checked exceptions, so callers need
     * no IOException handling.
     */
    public RetransmitRequestPayloadTwo( NmxHeader header, ByteArray buffer, int offsetToPayload )
    {
        super( header, buffer, offsetToPayload );
    }

    public RetransmitRequestPayloadTwo( NmxHeader header, NmxField name )
    {
        super( header, name );
    }

    /**
     * The time bounds come as two longs and the sequence bounds as two ints. The band is named by
     * an InstrumentId plus a band name field instead of a single BandId.
     */
    public RetransmitRequestPayloadTwo( NmxHeader header, NmxField name, long startTime, long endTime, int firstSeqNo,
            int lastSeqNo, InstrumentId instrId, NmxField bandName )
    {
        super( header, name, startTime, endTime, firstSeqNo, lastSeqNo, instrId, bandName );
    }

    /**
     * Takes the same loose bounds as the form above, but identifies the band by one BandId.
     */
    public RetransmitRequestPayloadTwo( NmxHeader header, NmxField name, long startTime, long endTime, int firstSeqNo,
            int lastSeqNo, BandId bandId )
    {
        super( header, name, startTime, endTime, firstSeqNo, lastSeqNo, bandId );
    }

    /**
     * Takes the bounds as TimeRange and SequenceRange objects instead of separate numbers.
     */
    public RetransmitRequestPayloadTwo( NmxHeader header, NmxField name, TimeRange timeRange, SequenceRange seqRange,
            BandId bandId )
    {
        super( header, name, timeRange, seqRange, bandId );
    }

    /**
     * The header is read from the same stream that the payload is read from.
     */
    @Override
    protected AbstractPayloadHeader createPayloadHeader( AbstractPayload payload, DataInput stream ) throws IOException
    {
        return new PayloadTwoHeader( payload, stream );
    }

    /**
     * Builds a header with no input data, for a payload assembled in memory.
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
