package ca.syberia.packet;

import ca.syberia.field.BandId;
import ca.syberia.field.ContextualTokenDictionary;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadLoader;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.one.BinaryRdfPayloadOne;
import ca.syberia.packet.payload.one.GenericPayloadOne;
import ca.syberia.packet.payload.one.TokenDictionaryPayloadOne;
import ca.syberia.packet.payload.one.TurtlePayloadOne;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.packet.payload.two.GenericPayloadTwo;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.packet.payload.two.TokenDictionaryPayloadTwo;
import ca.syberia.packet.payload.two.TurtlePayloadTwo;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.turtle.TurtleWriter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static ca.syberia.packet.NpPacketTest.BAND;
import static ca.syberia.packet.NpPacketTest.T;
import static ca.syberia.packet.NpPacketTest.bytes;
import static ca.syberia.packet.NpPacketTest.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RDF, token dictionary and generic payloads in packets that are written and read back.
 */
class RdfPayloadTest
{
    static final NmxField SENSOR = NmxFieldFactory.loadResource("http://example.org/sensor/1");

    static NPPacket packet(int version)
    {
        return version == 1 ? NpOnePacketFactory.create(1, 0, T, Position.NULL_POSITION, BAND)
                : NpPacketFactory.instance().create(1, 0, T, Position.NULL_POSITION, BAND, null);
    }

    static void addTriples(RDFPayload payload)
    {
        payload.addTriple(TripleFactory.triple(PredefinedTokens.RDF_LABEL, NmxFieldFactory.loadLiteral("quoted \"é\uD83C\uDF0B\""), true));
        payload.addTriple(TripleFactory.triple(SENSOR, RdfSchema.RDF_TYPE, NmxFieldFactory.loadResource("http://nmx.ca/04/type/sensor"), false));
        payload.addTriple(TripleFactory.triple(SENSOR, PredefinedTokens.RDF_VALUE, NmxNumber.get(Short.valueOf((short) -7)), true));
        payload.addTriple(TripleFactory.triple(SENSOR, PredefinedTokens.NMX_NP_RETX_FLAG, NmxBoolean.TRUE, true));
    }

    static Set<Triple> triples(Payload payload)
    {
        return new HashSet<>(((RDFPayload) payload).getTriples());
    }

    @Test
    void binaryRdfAndTurtlePayloadsKeepTheirTriples() throws Exception
    {
        for (int version = 1; version <= 2; version++)
        {
            NPPacket packet = packet(version);
            RDFPayload brdf = version == 1 ? new BinaryRdfPayloadOne(packet.getHeader(), SENSOR) : new BinaryRdfPayloadTwo(packet.getHeader(), SENSOR);
            RDFPayload turtle = version == 1 ? new TurtlePayloadOne(packet.getHeader(), SENSOR) : new TurtlePayloadTwo(packet.getHeader(), SENSOR);
            addTriples(brdf);
            addTriples(turtle);
            packet.addPayload(brdf);
            packet.addPayload(turtle);

            List<Payload> back = read(bytes(packet)).getPayloads();
            // A triple added before the others are parsed is kept with them.
            RDFPayload added = (RDFPayload) read(bytes(packet)).getPayloads().get(0);
            added.addTriple(TripleFactory.triple(PredefinedTokens.RDF_LABEL, NmxFieldFactory.loadLiteral("more"), true));
            assertEquals(5, added.getTriples().size());
            assertEquals(triples(brdf), triples(back.get(0)));
            assertEquals(triples(brdf), triples(back.get(1)));
            assertEquals(4, ((RDFPayload) back.get(1)).getRdfModel().size());
            String text = new TurtleWriter().getTurtle(((RDFPayload) back.get(0)).getRdfModel());
            assertTrue(text.contains("<Taurus_0835> rdfs:label \"quoted \\\"\\u00E9\\U0001F30B\\\"\" ."), text);
            assertTrue(text.contains("<http://example.org/sensor/1> rdf:value \"-7\"^^xsd:short ."), text);
            assertEquals(new TurtleWriter().getTurtle(turtle.getRdfModel()).length(), ((AbstractPayload) turtle).getPayloadBodySize());
        }
    }

    @Test
    void metadataHelpersAndMetaPacketTriplesReachTheDataPacket() throws Exception
    {
        BandId metaBand = BandId.get(BAND.getDataSource(), "data/chan1/meta");
        NPPacket meta = NpPacketFactory.instance().create(4, 0, T, Position.NULL_POSITION, metaBand, null);
        MetadataPayload metadata = new MetadataPayload(meta.getHeader(), NmxFieldFactory.loadResource("metadata"));
        NmxField channel = NmxFieldFactory.loadResource("http://example.org/chan1");
        metadata.addTypeBandPayload(SENSOR, NmxFieldFactory.loadResource("http://example.org/Sensor"), 2, BAND, PredefinedTokens.PAYLOAD_TIME_SERIES);
        metadata.addPartOfTypeWithLabel(SENSOR, channel, NmxFieldFactory.loadResource("http://example.org/Channel"), "Z");
        meta.addPayload(metadata);
        meta.addPayload(metadata);
        assertEquals(1, meta.getPayloads().size());
        NPPacket metaBack = read(bytes(meta));
        assertEquals(7, ((RDFPayload) metaBack.getPayloads().get(0)).getTriples().size());

        NPPacket data = read(bytes(NpPacketTest.withLabel(NpPacketFactory.instance().create(9, 4, T, Position.NULL_POSITION, BAND, null), "d")));
        data.setMetaPacket(metaBack);
        Set<String> found = new HashSet<>();
        for (Triple triple : data.getTriplesCollection())
            found.add(triple.getSubject() + " " + triple.getPredicate() + " " + triple.getObject());
        assertEquals(8, found.size(), found.toString());
        assertTrue(found.contains("http://example.org/sensor/1 http://nmx.ca/04/terms/band data/chan1"), found.toString());
        assertTrue(found.contains("http://example.org/sensor/1 http://nmx.ca/04/terms/typeIndex 2"), found.toString());
        assertTrue(found.contains("http://example.org/chan1 http://www.w3.org/2000/01/rdf-schema#label Z"), found.toString());
        assertTrue(found.contains("Taurus_0835 http://www.w3.org/2000/01/rdf-schema#label d"), found.toString());
    }

    @Test
    void tokenDictionaryPayloadsKeepTheirTokens() throws Exception
    {
        for (int version = 1; version <= 2; version++)
        {
            NPPacket packet = packet(version);
            AbstractTokenDictionaryPayload payload = version == 1 ? new TokenDictionaryPayloadOne(packet.getHeader(), (NmxField) null)
                    : new TokenDictionaryPayloadTwo(packet.getHeader(), new ContextualTokenDictionary());
            payload.addToken("http://example.org/a");
            payload.addToken("http://example.org/b");
            payload.addToken("http://example.org/a");
            packet.addPayload(payload);

            NPPacket back = read(bytes(packet));
            ContextualTokenDictionary tokens = ((AbstractTokenDictionaryPayload) back.getPayloads().get(0)).getTokens();
            assertArrayEquals(new int[] { 256, 257 }, tokens.getTokens());
            assertEquals("http://example.org/b", tokens.get(257));
            assertEquals(payload.getTokens(), back.getTokens());
        }
    }

    @Test
    void unregisteredTypesLoadAsGenericPayloads() throws Exception
    {
        NmxField[] types = { NmxFieldFactory.loadResource("http://example.org/raw"), LookupToken.get(200) };
        for (int version = 1; version <= 2; version++)
        {
            NPPacket packet = packet(version);
            AbstractGenericPayload payload = version == 1 ? new GenericPayloadOne(packet.getHeader(), SENSOR)
                    : new GenericPayloadTwo(packet.getHeader(), SENSOR);
            payload.setType(types[version - 1]);
            payload.setData(new byte[] { 1, 2, 3 });
            packet.addPayload(payload);

            AbstractGenericPayload back = (AbstractGenericPayload) read(bytes(packet)).getPayloads().get(0);
            assertEquals(3, back.sizeBody());
            assertEquals(3, back.writeBody(new DataOutputStream(new ByteArrayOutputStream())));
            assertEquals(types[version - 1], back.getType());
            assertEquals(SENSOR, back.getName());
            assertArrayEquals(new byte[] { 1, 2, 3 }, back.getData().get(0, 3));
            assertEquals(payload, back);
        }
        // The body fits the 13-bit size beside a one-byte name, but not beside the full name.
        NPPacket packet = new NpFourPacket(1, 0, T, BAND, null);
        GenericPayloadTwo large = new GenericPayloadTwo(packet.getHeader(), SENSOR);
        large.setType(types[1]);
        large.setData(new byte[8187]);
        packet.addPayload(large);
        byte[] written = bytes(packet);
        assertEquals(packet.getSize(), written.length);
        assertEquals(8187, ((AbstractGenericPayload) read(written).getPayloads().get(0)).getData().getLength());

        // A zipped payload read back and then changed is zipped anew.
        packet = new NpFourPacket(1, 0, T, BAND, null);
        GenericPayloadTwo zipped = new GenericPayloadTwo(packet.getHeader(), SENSOR);
        zipped.setType(types[1]);
        zipped.setData(new byte[] { 1, 2, 3 });
        zipped.setZipped();
        packet.addPayload(zipped);
        AbstractGenericPayload changed = (AbstractGenericPayload) read(bytes(packet)).getPayloads().get(0);
        assertArrayEquals(new byte[] { 1, 2, 3 }, changed.getData().get(0, 3));
        changed.setData(new byte[] { 4, 5 });
        packet = new NpFourPacket(2, 0, T, BAND, null);
        packet.addPayload(changed);
        assertArrayEquals(new byte[] { 4, 5 }, ((AbstractGenericPayload) read(bytes(packet)).getPayloads().get(0)).getData().get(0, 2));

        // A type's loader is found, removed and registered again by the type's name.
        PayloadTwoFactory factory = PayloadTwoFactory.instance();
        NmxField steim = AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1;
        PayloadLoader loader = factory.getLoader(steim);
        assertTrue(factory.isRegistered(steim.getString()));
        factory.removeLoader(steim.getString());
        assertFalse(factory.isRegistered(steim.getString()));
        factory.registerLoader(loader, steim);
    }
}
