/*
 * Writes NP packets of versions one to four to bytes, parses them back with NpPacketFactory and
 * compares them with the originals. The static helpers bytes and read do a full stream round trip.
 * withLabel attaches one RDF label payload built by the factory of the packet's version, and label
 * reads that label back. The other test classes reuse T, BAND and these helpers. Further tests
 * read header fields in place from a larger byte window, reuse a packet for new bytes, validate
 * time ranges and step sequence numbers within each band kind's range.
 */
package ca.syberia.packet;

import ca.syberia.field.BandId;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.SeedInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.four.SimpleNpFourPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.np.one.SimpleNpOnePacket;
import ca.syberia.packet.np.three.NpThreePacket;
import ca.syberia.packet.np.three.SimpleNpThreePacket;
import ca.syberia.packet.np.two.SimpleNpTwoPacket;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.core.PayloadFactory;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.GenericPayloadTwo;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.InclusiveExclusiveToleranceTimeRange;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.util.ByteArray;
import ca.syberia.util.seismic.FractionalSampleRate;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpPacketTest
{
    /**
     * Shared start time and a multiple of 1,000,000, which lets the NC test expect it back
     * unchanged after truncation.
     */
    static final long T = 1_700_000_000_000_000_000L;
    /**
     * Data band on instrument Taurus 835, printed as Taurus_0835. Its meta band is
     * data/chan1/meta, and nextSequenceNumber wraps this band at 0xFFFFFF.
     */
    static final BandId BAND = BandId.get(NmxInstrumentId.get("Taurus", 835), NmxFieldFactory.loadResource("data/chan1"));

    static byte[] bytes(NPPacket packet) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    static NPPacket read(byte[] bytes) throws IOException
    {
        return NpPacketFactory.instance().create(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    static NPPacket withLabel(NPPacket packet, String label)
    {
        // Version 1 packets take payloads from PayloadOneFactory and every later version from
        // PayloadTwoFactory. The payload is built on the packet's own header.
        PayloadFactory factory = packet.getVersionNumber() == 1 ? PayloadOneFactory.instance() : PayloadTwoFactory.instance();
        AbstractBinaryRdfPayload payload = factory.createBinaryRdf(packet.getHeader(), NmxFieldFactory.loadResource("meta/label"));
        payload.addTriple(TripleFactory.triple(PredefinedTokens.RDF_LABEL, NmxFieldFactory.loadLiteral(label), true));
        packet.addPayload(payload);
        return packet;
    }

    static String label(NPPacket packet)
    {
        // Assumes the first payload is RDF and returns the object of its first triple, which is
        // the label when withLabel added the only payload.
        return ((RDFPayload) packet.getPayloads().get(0)).getTriples().iterator().next().getObject();
    }

    @Test
    void npOnePacketIsWrittenAndReadBack() throws Exception
    {
        NPPacket packet = NpOnePacketFactory.create(5, 12, T, new Position(10.2, 9.7, 722), BAND);
        AbstractBinaryRdfPayload payload = PayloadOneFactory.instance().createBinaryRdf(packet.getHeader(), NmxFieldFactory.loadResource("meta/x"));
        payload.addTriple(TripleFactory.triple(PredefinedTokens.RDF_LABEL, NmxFieldFactory.loadLiteral("hello"), true));
        packet.addPayload(payload);

        // Full round trip: the packet is written to a stream and the bytes are parsed again.
        NPPacket back = read(bytes(packet));
        assertEquals(1, back.getVersionNumber());
        assertEquals(5, back.getSeqNo());
        assertEquals(12, back.getMetaSeqNo());
        assertEquals(T, back.getTime());
        assertEquals(new Position(10.2, 9.7, 722), back.getPosition());
        assertEquals(BAND, back.getBandId());
        assertEquals("Taurus_0835", back.getBandId().getDataSource().toString());
        assertEquals("hello", label(back));
        assertEquals(packet, back);
        // Meta sequence 0 is a meta band; only -1 means none.
        assertEquals(BandId.get(BAND.getDataSource(), "data/chan1/meta"),
                read(bytes(NpOnePacketFactory.create(5, 0, T, Position.NULL_POSITION, BAND))).getHeader().getMetaBandId());
    }

    @Test
    void laterVersionsAndSimplePacketsAreWrittenAndReadBack() throws Exception
    {
        // Two-argument position, used by the version two and three packets; the version four
        // packets take no position.
        Position position = new Position(1_000_000, -2_000_000);
        NPPacket[] packets = {
            withLabel(NpPacketFactory.instance().create(7, 3, T, position, BAND, null), "two"),
            withLabel(new NpThreePacket(8, 4, T, position, BAND, null), "three"),
            withLabel(NpPacketFactory.instance().create(9, 5, T, BandId.get(new SeedInstrumentId("XX.STA.00"), "HHZ"), null), "four"),
            new SimpleNpOnePacket(1, T, T + 5_000_000_000L, position, BAND),
            new SimpleNpTwoPacket(2, T, T + 5_000_000_000L, position, BAND),
            new SimpleNpThreePacket(3, T, T + 5_000_000_000L, position, BAND),
            new SimpleNpFourPacket(4, T, T + 5_000_000_000L, BAND) };
        // Expected version of each packet above, index for index. The factory call with a position
        // gives 2, and the one with a SEED band and no position gives 4.
        int[] versions = { 2, 3, 4, 1, 2, 3, 4 };
        for (int i = 0; i < packets.length; i++)
        {
            NPPacket back = read(bytes(packets[i]));
            assertEquals(versions[i], back.getVersionNumber());
            assertEquals(packets[i], back);
            assertEquals(packets[i].getBandId(), back.getBandId());
            assertEquals(packets[i].getEndTime(), back.getEndTime());
            // Each packet, including the simple ones built without withLabel, must have a first
            // payload for this check.
            assertEquals(packets[i].getPayloads().get(0).getType(), back.getPayloads().get(0).getType());
        }
        assertEquals("four", label(read(bytes(packets[2]))));
        assertEquals(position, read(bytes(packets[1])).getPosition());
        assertEquals(T + 5_000_000_000L, read(bytes(packets[3])).getEndTime());
    }

    @Test
    void packetsAreParsedFromAWindowAndTheirHeadersReadInPlace() throws Exception
    {
        byte[] one = bytes(withLabel(NpPacketFactory.instance().create(7, 3, T, Position.NULL_POSITION, BAND, null), "a"));
        // Ten bytes of padding before the packet show that the in-place readers honour the offset
        // instead of reading from the start.
        byte[] block = new byte[one.length + 10];
        System.arraycopy(one, 0, block, 10, one.length);
        ByteArray window = new ByteArray(block, 0, block.length);

        // These static readers take each header field straight from the window at offset 10,
        // without building a packet.
        assertEquals(one.length, NpPacketFactory.getSize(window, 10));
        assertEquals(7, NpPacketFactory.getSeqNo(window, 10));
        assertEquals(T, NpPacketFactory.getTime(window, 10));
        assertEquals(BAND, NpPacketFactory.getBandId(window, 10));
        assertEquals("a", label(NpPacketFactory.instance().create(window, 10)));
        // Parsing with a structure cache must give the same label and sequence number as parsing
        // without one, also on a second parse through the same cache.
        NpStructureCache cache = new NpStructureCache();
        assertEquals("a", label(NpPacketFactory.instance().create(window, 10, cache)));
        assertEquals(7, NpPacketFactory.instance().create(window, 10, cache).getSeqNo());

        // Overwriting the packet's first byte makes both the full parse and the size reader throw
        // NPException.
        block[10] = 'X';
        assertThrows(NPException.class, () -> NpPacketFactory.instance().create(window, 10));
        assertThrows(NPException.class, () -> NpPacketFactory.getSize(window, 10));
    }

    @Test
    void packetsOverTheUnextendedSizeWithFullNamesAreReadBack() throws Exception
    {
        NmxField meta = NmxFieldFactory.loadResource("data/chan1/meta");
        NPPacket[] packets = {
            NpPacketFactory.instance().create(7, 3, T, Position.NULL_POSITION, BAND, null),
            new NpThreePacket(8, 4, T, Position.NULL_POSITION, BAND, meta),
            new NpFourPacket(9, 5, T, BAND, meta) };
        for (NPPacket packet : packets)
        {
            // A 9000-byte body exceeds 8191, the largest 13-bit size, so each packet must be
            // written in its extended size form.
            GenericPayloadTwo large = new GenericPayloadTwo(packet.getHeader(), NmxFieldFactory.loadResource("sensor"));
            large.setType(LookupToken.get(200));
            large.setData(new byte[9000]);
            packet.addPayload(large);
            byte[] one = bytes(withLabel(packet, "end"));
            byte[] block = new byte[one.length + 10];
            System.arraycopy(one, 0, block, 10, one.length);
            ByteArray window = new ByteArray(block, 0, block.length);
            assertEquals(one.length, NpPacketFactory.getSize(window, 10));
            // Both the stream parse and the window parse must report the written size, the band
            // and both payloads, with the label payload last.
            for (NPPacket back : new NPPacket[] { read(one), NpPacketFactory.instance().create(window, 10) })
            {
                assertEquals(one.length, back.getSize());
                assertEquals(BAND, back.getBandId());
                assertEquals(2, back.getPayloads().size());
                assertEquals("end", ((RDFPayload) back.getPayloads().get(1)).getTriples().iterator().next().getObject());
            }
        }
    }

    @Test
    void reusedPacketTakesTheNewBytes() throws Exception
    {
        BandId other = BandId.get(BAND.getDataSource(), NmxFieldFactory.loadResource("data/chan2"));
        NPPacket packet = withLabel(NpOnePacketFactory.create(5, 12, T, Position.NULL_POSITION, BAND), "a");
        bytes(packet);
        // resetToSimilarPacket refills the existing instance from the bytes at offset 0 and
        // returns it. The sequence number, band and label therefore all take the new packet's
        // values.
        NPPacket reused = packet.resetToSimilarPacket(new ByteArray(bytes(withLabel(NpOnePacketFactory.create(6, 12, T, Position.NULL_POSITION, other), "b"))), 0);
        assertSame(packet, reused);
        assertEquals(6, reused.getSeqNo());
        assertEquals(other, reused.getBandId());
        assertEquals("b", label(reused));
        // Two payloads are read again from the new bytes, and so is the time tolerance.
        NPPacket plain = new NpFourPacket(1, 0, T, BAND, null);
        plain.addPayload(PayloadTwoFactory.instance().createSteimOne(plain.getHeader(), new ByteArray(TimeSeriesPayloadTest.STEIM1), FractionalSampleRate.get(100), 6, false));
        NPPacket generic = new NpFourPacket(1, 0, T, BAND, null);
        generic.addPayload(PayloadTwoFactory.instance().createSteimOne(generic.getHeader(), new ByteArray(TimeSeriesPayloadTest.STEIM1), FractionalSampleRate.get(100), 6, true));
        packet = read(bytes(withLabel(plain, "xy")));
        // Before the reset the parsed plain packet has no tolerance, so the later assertion shows
        // the reset changed the range's class.
        assertEquals(InclusiveExclusiveTimeRange.class, packet.getTimeRange().getClass());
        reused = packet.resetToSimilarPacket(new ByteArray(bytes(withLabel(generic, "x"))), 0);
        assertEquals(999999, ((InclusiveExclusiveToleranceTimeRange) reused.getTimeRange()).getTolerance());
    }

    @Test
    void validateAcceptsGoodPacketsAndRefusesAnEndBeforeTheStart() throws Exception
    {
        NPPacket good = read(bytes(withLabel(NpPacketFactory.instance().create(7, 3, T, Position.NULL_POSITION, BAND, null), "a")));
        // A parsed version two packet with a label passes validation without throwing.
        good.validate();
        // Two Steim packets of one band; in the second the sample count is made negative.
        byte[] first = bytes(new SimpleNpOnePacket(1, T, T + 5_000_000_000L, Position.NULL_POSITION, BAND));
        byte[] second = first.clone();
        // The sample count sits just after the first byte of the located three-byte pattern. Its
        // two bytes become 0xFF 0xFB, a negative count.
        int count = indexOf(second, new byte[] { (byte) 0xE4, 0, 5 }) + 1;
        second[count] = (byte) 0xFF;
        second[count + 1] = (byte) 0xFB;
        NpStructureCache cache = new NpStructureCache();
        // The untouched packet is parsed through the cache first, so the altered one is parsed
        // with a cache that has already seen this band.
        NpPacketFactory.instance().create(new ByteArray(first), 0, cache);
        NPPacket bad = NpPacketFactory.instance().create(new ByteArray(second), 0, cache);
        assertTrue(bad.getEndTime() < bad.getTime());
        NPException e = assertThrows(NPException.class, bad::validate);
        // validate wraps the failing time check, so the message is on the cause.
        assertEquals("End time must be after start time!", e.getCause().getMessage());
    }

    /**
     * Linear search for the first index where part occurs. An absent pattern fails the test with
     * AssertionError instead of returning -1.
     */
    static int indexOf(byte[] bytes, byte[] part)
    {
        for (int i = 0; i + part.length <= bytes.length; i++)
        {
            if (java.util.Arrays.equals(bytes, i, i + part.length, part, 0, part.length))
                return i;
        }
        throw new AssertionError("not found");
    }

    @Test
    void nextSequenceNumberWrapsByBandKind()
    {
        NpPacketFactory factory = NpPacketFactory.instance();
        BandId meta = BandId.get(NmxInstrumentId.get("Taurus", 835), "data/chan1/meta");
        BandId seed = BandId.get(new SeedInstrumentId("XX.STA.00"), "HHZ/meta");
        // Meta bands wrap after 255, data bands after 0xFFFFFF, and a SEED meta band only after
        // Integer.MAX_VALUE. A negative current number restarts at 0.
        assertEquals(255, factory.nextSequenceNumber(meta, 254));
        assertEquals(0, factory.nextSequenceNumber(meta, 255));
        assertEquals(0xFFFFFF, factory.nextSequenceNumber(BAND, 0xFFFFFE));
        assertEquals(0, factory.nextSequenceNumber(BAND, 0xFFFFFF));
        assertEquals(256, factory.nextSequenceNumber(seed, 255));
        assertEquals(0, factory.nextSequenceNumber(seed, Integer.MAX_VALUE));
        assertEquals(0, factory.nextSequenceNumber(BAND, -5));
    }
}
