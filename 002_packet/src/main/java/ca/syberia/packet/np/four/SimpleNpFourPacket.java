package ca.syberia.packet.np.four;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;

import java.io.DataInput;
import java.io.IOException;

/**
 * Packet Four that does not contain any Payload information but a single Steim
 * Int 1 zero TimeSeriesPayload is initialized upon creation.
 *
 */

public class SimpleNpFourPacket extends NpFourPacket
{
    public SimpleNpFourPacket(NpHeader header)
    {
        super(header);
    }

    public SimpleNpFourPacket(DataInput stream) throws IOException
    {
        // readVersion consumes the version short first, because the super constructor expects the
        // stream positioned after it.
        super(NpPacketFactory.readVersion(stream), stream);
    }

    /**
     * Creates a new Packet with a single payload entry.
     * 
     * @param timeNs
     *            start time of this TimeSeriesPayload
     * @param endTimeNs
     *            end time of this TimeSeriesPayload
     * @param bandId
     *            Data Source and Band Name of this TimeSeriesPayload
     * @param seqNo
     *            sequence number of this packet
     */
    public SimpleNpFourPacket(int seqNo, long timeNs, long endTimeNs, BandId bandId)
    {
        // This packet has no meta sequence number or meta band name, so it gets -1 and null.
        super(seqNo, -1, timeNs, bandId, null);
        initPayload(endTimeNs);
    }

    /**
     * Creates a new Packet with a single payload entry, using
     * BandId bandId = BandId.get(source, name).
     * 
     * @see SimpleNpFourPacket#SimpleNpFourPacket(int, long, long, BandId)
     * @param timeNs
     *            start time of this TimeSeriesPayload
     * @param endTimeNs
     *            end time of this TimeSeriesPayload
     * @param source
     *            Instrument this SimpleNpPacketFour is built from
     * @param name
     *            Band Name for this packet like "5HHZ"
     * @param seqNo
     *            sequence number of this packet
     * @param metaSeqNo
     *            meta sequence number of this packet
     */
    public SimpleNpFourPacket(int seqNo, int metaSeqNo, long timeNs, long endTimeNs, InstrumentId source, NmxField name)
    {
        super(seqNo, metaSeqNo, timeNs, BandId.get(source, name), null);
        initPayload(endTimeNs);
    }

    protected void initPayload(long endTimeNs)
    {
        // Integer division keeps whole seconds only, so a 2.5 s span gives 2. An end time before
        // the start gives a negative count.
        final int numSamples = (int) ((endTimeNs - getTime()) / 1000000000l);
        // This relies on getTime and getHeader, so it only runs after the super constructor has
        // built the header.
        AbstractSteimTimeSeriesPayload payload = PayloadTwoFactory.instance().createSteimOne(getHeader(), null,
                (short) 1, numSamples);
        addPayload(payload);
    }

}
