/*
 * Describes where the fields sit inside one kind of NP packet, so values can be read from raw
 * packet bytes by offset alone. A caller sets the packet size, payload offset, payload structure
 * and band id layout, then reads the payload time span and band id from a packet's ByteArray.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LookupToken;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

//
// structure for np packets
// with variable readable bandId information
//
public class NpStructure {

    private long  m_packetSize;
    private int   m_offsetToFirstPayload;

    private int   m_offsetBandId;
    private int   m_lengthDataSource;
    private int   m_lengthBandName;

    private static final int BAND_NAME_TOKEN_SIZE = 1;

    private static final int INSTRUMENT_ID_SIZE = 4;
    private static final int BAND_ID_TOKEN = 0xe8;

    private AbstractPayload.Structure        m_payloadStructure;

    public NpStructure(long packetSize) {

        m_packetSize = packetSize;
    }

    protected void setPacketSize(final int newPacketSize) {

        this.m_packetSize = newPacketSize;
    }

    protected long getPacketSize() {

        return this.m_packetSize;
    }

    protected void setPayloadOffset(final int offsetToFirstPayload) {

        this.m_offsetToFirstPayload = offsetToFirstPayload;
    }

    protected void setPayloadStructure(final AbstractPayload.Structure payloadStructure) {

        this.m_payloadStructure = payloadStructure;
    }

    /**
     * Returns 0 while no payload structure is set; otherwise the structure measures the span
     * starting at the stored first-payload offset.
     */
    protected long getPayloadTimeSpan(final ByteArray guts) {

        long timeSpan = 0L;
        if (m_payloadStructure != null) {
            timeSpan = this.m_payloadStructure.getTimeSpan(guts, m_offsetToFirstPayload);
        }
        return timeSpan;

    }

    public void setBandId(final int offsetBandId,
                          final int lengthDataSource,
                          final int lengthBandName) {
        this.m_offsetBandId = offsetBandId;
        this.m_lengthDataSource = lengthDataSource;
        this.m_lengthBandName = lengthBandName;
    }

    /**
     * Decodes only the layout with a 4-byte data source and a 1-byte band name after the 0xe8
     * marker; the instrument id takes the byte after the marker and the big-endian short after
     * that, and the lookup token keeps the low 7 bits of the byte at offset plus 4, so 0x85 gives
     * 5. Any other layout returns null.
     */
    protected BandId getBandId(final ByteArray guts) {

        if ((guts.get(m_offsetBandId) & 0xff) == BAND_ID_TOKEN &&
            m_lengthDataSource == INSTRUMENT_ID_SIZE &&
            m_lengthBandName == BAND_NAME_TOKEN_SIZE) {

            return BandId.get(
                InstrumentId.get(
                    guts.get(m_offsetBandId + 1),
                    BigEndian.readShort(guts, m_offsetBandId + 2)),
                new LookupToken((guts.get(m_offsetBandId +
                    m_lengthDataSource) & 0x7f),
                false));
        }

        return null;

    }




}
