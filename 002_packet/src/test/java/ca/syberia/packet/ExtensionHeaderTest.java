/*
 * Checks that extension headers survive writing and reading a packet. The first test sets the
 * retransmit flag of a version one packet, expects it to come back as one extension header, and
 * expects the packet to return to its old size once the flag is cleared. The second adds headers
 * to version two and four packets and expects a repeated header to be kept only once. bytes, read,
 * withLabel and label come from NpPacketTest.
 */
package ca.syberia.packet;

import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import org.junit.jupiter.api.Test;

import static ca.syberia.packet.NpPacketTest.BAND;
import static ca.syberia.packet.NpPacketTest.T;
import static ca.syberia.packet.NpPacketTest.bytes;
import static ca.syberia.packet.NpPacketTest.label;
import static ca.syberia.packet.NpPacketTest.read;
import static ca.syberia.packet.NpPacketTest.withLabel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionHeaderTest
{
    /**
     * Builds a header on BAND's source whose object is the given number; equal values give equal
     * headers, which the duplicate check and the assertEquals on the second header rely on.
     */
    static ExtensionHeader header(int value)
    {
        return new ExtensionHeader(BAND.getDataSource(),
                TripleFactory.triple(NmxFieldFactory.loadResource("http://example.org/gain"), NmxNumber.get(value), true));
    }

    @Test
    void npOneRetransmitFlagIsAnExtensionHeader() throws Exception
    {
        NPPacket packet = read(bytes(withLabel(NpOnePacketFactory.create(1, 0, T, Position.NULL_POSITION, BAND), "x")));
        assertFalse(packet.isRetx());
        int size = packet.getSize();
        packet.setRetx(true);
        NPPacket back = read(bytes(packet));
        assertTrue(back.isRetx());
        assertEquals(1, back.getExtHeaders().size());
        assertEquals(PredefinedTokens.NMX_NP_RETX_FLAG, back.getExtHeaders().get(0).getPredicate());
        // The label set before the flag is still read back, so setting the flag leaves the payload
        // in place.
        assertEquals("x", label(back));

        back.setRetx(false);
        NPPacket cleared = read(bytes(back));
        assertFalse(cleared.isRetx());
        assertEquals(0, cleared.getExtHeaders().size());
        // Once the flag is cleared, the packet returns to the size it had before the flag was set.
        assertEquals(size, cleared.getSize());
    }

    @Test
    void extensionHeadersAreAddedOnceAndKeptWithThePayloads() throws Exception
    {
        NPPacket[] packets = { NpPacketFactory.instance().create(1, 0, T, Position.NULL_POSITION, BAND, null),
                new NpFourPacket(2, 0, T, BAND, null) };
        for (NPPacket built : packets)
        {
            NPPacket packet = read(bytes(withLabel(built, "y")));
            int size = packet.getSize();
            packet.addExtHeader(header(3));
            // Adding the same header a second time must not add it again, so two headers are read
            // back, not three.
            packet.addExtHeader(header(3));
            packet.addExtHeader(header(4));
            NPPacket back = read(bytes(packet));
            assertEquals(2, back.getExtHeaders().size());
            assertEquals(header(4), back.getExtHeaders().get(1));
            assertEquals("4", back.getExtHeaders().get(1).getObject().toString());
            // Size grows by 2 plus the size of each kept header; for example, the original size
            // plus 2 plus the sizes of header(3) and header(4), with the second header(3) adding
            // nothing.
            assertEquals(size + 2 + header(3).size() + header(4).size(), back.getSize());
            assertEquals("y", label(back));
            assertEquals(packet.getSeqNo(), back.getSeqNo());
        }
    }
}
