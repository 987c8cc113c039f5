/*
 * Builds example packet files, runs the command-line tools in a separate java process on this
 * test's class path, and checks their combined output and exit code as text. examplePackets
 * assembles six packets with varied payloads and places junk and a retransmit request among them.
 * example writes these packets under target so the validator tests can read them. The tests cover
 * both NPFileValidator classes, their sample-file option, and ReTxSender sending a request over
 * UDP to a loopback socket that the test listens on.
 */
package ca.syberia.packet;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.Position;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.np.three.NpThreePacket;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.NmxpTimeSeriesPayloadTwo;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.packet.payload.two.TokenDictionaryPayloadTwo;
import ca.syberia.packet.payload.two.TurtlePayloadTwo;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.NMXPDataBundles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static ca.syberia.packet.BlockTest.JUNK;
import static ca.syberia.packet.BlockTest.concat;
import static ca.syberia.packet.NpPacketTest.BAND;
import static ca.syberia.packet.NpPacketTest.T;
import static ca.syberia.packet.NpPacketTest.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the commands of part 002 as a user does, in a child JVM.
 */
class CommandTest
{
    /**
     * JUnit supplies a fresh empty directory for each test and removes it afterwards, unlike the
     * files that example writes under target.
     */
    @TempDir
    File dir;

    /**
     * Starts the given main class with the running JVM's own java binary and class path, so the
     * child process sees the same compiled classes as the test.
     */
    static String run(String mainClass, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        // Standard error is merged into standard output so that error reports and normal lines
        // come back as one text, in the order they were written.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor; otherwise a child that fills the pipe could block and
        // never exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // The exit code is added as a last line, so a silent successful run returns exactly "exit
        // 0".
        return out + "exit " + process.exitValue();
    }

    /**
     * Packets of the four versions carrying each kind of payload, a log entry and a packet whose
     * Steim data is short of its sample count; leading junk when contiguous, junk between the
     * packets and a retransmit request otherwise.
     */
    static byte[] examplePackets(boolean gappy) throws Exception
    {
        // Version one packet, sequence 1; its Steim payload takes 6 samples at rate 100 from the
        // shared STEIM1 bytes, which the validator shows as "6 samples @100 sps".
        NPPacket steim = NpOnePacketFactory.create(1, 0, T, Position.NULL_POSITION, BAND);
        steim.addPayload(PayloadOneFactory.instance().createSteimOne(steim.getHeader(), new ByteArray(TimeSeriesPayloadTest.STEIM1), (short) 100, 6));

        NPPacket nmxp = NpPacketFactory.instance().create(2, 0, T, Position.NULL_POSITION, BAND, null);
        NMXPDataBundles bundles = new NMXPDataBundles();
        bundles.setData(7, new byte[] { 0x40, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        NmxpTimeSeriesPayloadTwo nmxpPayload = new NmxpTimeSeriesPayloadTwo(nmxp.getHeader(), BAND.getBandName());
        nmxpPayload.setData(bundles, (short) 40);
        nmxp.addPayload(nmxpPayload);

        // Version three packet with a position, one extension header and two RDF payloads, binary
        // and Turtle; the validator prints the header triple under Extension Headers.
        NPPacket rdf = new NpThreePacket(3, 0, T, new Position(45_000_000, -75_000_000), BAND, null);
        rdf.addExtHeader(new ExtensionHeader(BAND.getDataSource(),
                TripleFactory.triple(NmxFieldFactory.loadResource("http://example.org/gain"), NmxNumber.get(4), true)));
        RDFPayload brdf = PayloadTwoFactory.instance().createBinaryRdf(rdf.getHeader(), NmxFieldFactory.loadResource("meta/label"));
        brdf.addTriple(TripleFactory.triple(PredefinedTokens.RDF_LABEL, NmxFieldFactory.loadLiteral("vertical"), true));
        rdf.addPayload(brdf);
        rdf.addPayload(new TurtlePayloadTwo(rdf.getHeader(), NmxFieldFactory.loadResource("meta/turtle"),
                "<http://example.org/s> <http://example.org/p> \"o\" ."));

        // Version four packet with a two-entry token dictionary; the validator lists the first
        // entry as [256].
        NPPacket tokens = new NpFourPacket(4, 0, T, BAND, null);
        TokenDictionaryPayloadTwo dictionary = new TokenDictionaryPayloadTwo(tokens.getHeader(), NmxFieldFactory.loadResource("tokens"));
        dictionary.addToken("http://example.org/a");
        dictionary.addToken("http://example.org/b");
        tokens.addPayload(dictionary);

        // Sequence 5 goes to a log band of the same source. Its five triples give severity,
        // thread, class name, number and message, and the newline in the message appears as | in
        // validator output.
        NPPacket log = NpPacketFactory.instance().create(5, 0, T, Position.NULL_POSITION, BandId.get(BAND.getDataSource(), "data/log"), null);
        RDFPayload entry = PayloadTwoFactory.instance().createBinaryRdf(log.getHeader(), NmxFieldFactory.loadResource("log/entry"));
        NmxField value = PredefinedTokens.RDF_VALUE;
        entry.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_SEVERITY, value, PredefinedTokens.NMX_LOG_SEVERITY_WARNING, false));
        entry.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_THREAD, value, NmxFieldFactory.loadLiteral("main"), true));
        entry.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_CLASSNAME, value, NmxFieldFactory.loadLiteral("Gps"), true));
        entry.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_NUMBER, value, NmxNumber.get(42), true));
        entry.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_MESSAGE, value, NmxFieldFactory.loadLiteral("lost\nlock"), true));
        log.addPayload(entry);

        // Sequence 6 asks for 20 samples from the same STEIM1 bytes that gave 6 above, so the
        // validator reports it as a bad packet with "Only 6 of 20 samples".
        NPPacket bad = NpPacketFactory.instance().create(6, 0, T, Position.NULL_POSITION, BAND, null);
        bad.addPayload(PayloadTwoFactory.instance().createSteimOne(bad.getHeader(), new ByteArray(TimeSeriesPayloadTest.STEIM1), (short) 100, 20));

        // The contiguous form has junk only at the front. The gappy form puts junk after the first
        // packet and after the retransmit request, and the request sits between the nmxp and rdf
        // packets.
        if (!gappy)
            return concat(JUNK, bytes(steim), bytes(nmxp), bytes(rdf), bytes(tokens), bytes(log), bytes(bad));
        // The request names sequence numbers 100 to 101 and the time range T to T + 10, which the
        // gappy validator run prints back.
        byte[] retx = ReTxNCPacket.createReTxNCCommand(BAND, new SequenceRange(100, 101), new InclusiveExclusiveTimeRange(T, T + 10))
                .getCopyOfPacketAsBytes();
        return concat(bytes(steim), JUNK, bytes(nmxp), retx, JUNK, bytes(rdf), bytes(tokens), bytes(log), bytes(bad));
    }

    /**
     * Writes the example inputs that the README names into target/.
     */
    static File example(String name, boolean gappy) throws Exception
    {
        // A relative path, so these files outlive the test, unlike those in dir.
        File file = new File("target", name);
        Files.write(file.toPath(), examplePackets(gappy));
        return file;
    }

    @Test
    void blockValidatorShowsPacketsAndPayloads() throws Exception
    {
        String input = example("example-packets.np", false).getPath();
        // missing.np is named after the real file but reported first, and the real file is still
        // read.
        String out = run("ca.syberia.packet.block.NPFileValidator", "-i", input, "-i", "missing.np");
        assertTrue(out.startsWith("File: missing.np does not exist.\n"), out);
        // Six junk bytes come first, so both the bad data and the first packet are reported at
        // offset 6, and that packet is 127 bytes.
        assertTrue(out.contains("*** Bad data @6\n---Packet @6 (size 127)---"), out);
        assertTrue(out.contains("\t\tTaurus_0835 http://nmx.ca/04/np/numSamples 6\n"
                + "\t\t\t---TimeSeriesPayload: 6 samples @100 sps\n\t\t\tFirst 3 of 6 samples: 100,102,99\n"
                + "\t\t\tLast 3 samples: 99,1000,-5000\n"), out);
        assertTrue(out.contains("First 3 of 4 samples: 8,10,13\n"), out);
        assertTrue(out.contains("\tExtension Headers:\n\t\tTaurus_0835 http://example.org/gain 4\n"), out);
        assertTrue(out.contains("---BinaryRdfPayload: 1 Triples\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n\n"
                + "<Taurus_0835> rdfs:label \"vertical\" .\n"), out);
        assertTrue(out.contains("---TurtlePayload: 1 Triples\n<http://example.org/s> <http://example.org/p> \"o\" .\n"), out);
        assertTrue(out.contains("---TokenDictionaryPayload: 2 tokens\n\t\t\t[256] http://example.org/a\n"), out);
        assertTrue(out.contains("\n2023-11-14T22:13:20.000Z W main Gps 42 lost|lock\n"), out);
        assertTrue(out.contains("*** Bad packet @560\njava.lang.ArrayIndexOutOfBoundsException: Only 6 of 20 samples"), out);
        // Five packets read well; the run still exits with 0 even though bad data was found.
        assertTrue(out.endsWith("Read 5 Good Packets.  Read 2 Bad Packets\nexit 0"), out);

        File output = new File(dir, "out.txt");
        String gappy = example("example-gappy.np", true).getPath();
        // The gappy file is read with -g, and the output goes to a file that is then read back
        // instead of the process output; with --noPrefix the label triple prints its full IRI
        // instead of rdfs:label.
        run("ca.syberia.packet.block.NPFileValidator", "-g", "--noPrefix", "-o", output.getPath(), "-i", gappy);
        out = Files.readString(output.toPath());
        // In the gappy file the first packet's 127 bytes plus six junk bytes put the next packet
        // at 133, and the bad data is reported at the packet that follows it, as @6 was above.
        assertTrue(out.contains("*** Bad data @133\n---Packet @133 (size 79)"), out);
        assertTrue(out.contains("\tNC Get http://nmx.ca/04/type/retransmitRequest: flags 0x4 payloads: 1"), out);
        assertTrue(out.contains("\t\t\tdata/chan1; start time 1700000000000000000 (2023-11-14T22:13:20.000Z); "
                + "end time 1700000000000000010 (2023-11-14T22:13:20.000Z); seq. nos. 100 - 101\n"), out);
        assertTrue(out.contains("<Taurus_0835> <http://www.w3.org/2000/01/rdf-schema#label> \"vertical\" .\n"), out);
        // Six good packets: the retransmit request is counted with the five good NP packets.
        assertTrue(out.endsWith("Read 6 Good Packets.  Read 2 Bad Packets\n"), out);

        // With -l 139, which is past the end of the first packet at 6 + 127 = 133 but short of the
        // second's end at 133 + 79 = 212, the test expects one good packet and one bad.
        out = run("ca.syberia.packet.block.NPFileValidator", "-l", "139", "-i", input);
        assertTrue(out.endsWith("Read 1 Good Packet.  Read 1 Bad Packet\nexit 0"), out);

        // A damaged field tag in the first packet is reported, and the next file is still read.
        byte[] damaged = examplePackets(false);
        // Offset 60 falls within the first packet, which spans offsets 6 to 132.
        damaged[60] = (byte) 0xFF;
        File damagedFile = new File(dir, "damaged.np");
        Files.write(damagedFile.toPath(), damaged);
        out = run("ca.syberia.packet.block.NPFileValidator", "-i", damagedFile.getPath(), "-i", input);
        // The exception is reported at 133 but names the packet at 6, and that file's counts drop
        // to 4 good and 3 bad before the second file is processed.
        assertTrue(out.contains("*** Unexpected exception @133\nca.syberia.packet.np.exception.NPException: Bad packet @6\n"), out);
        assertTrue(out.contains("Read 4 Good Packets.  Read 3 Bad Packets\n************ Processing file: " + input), out);
        assertTrue(out.endsWith("Read 5 Good Packets.  Read 2 Bad Packets\nexit 0"), out);

        // A payload of fewer than three samples is shown whole by both validators.
        NPPacket two = NpOnePacketFactory.create(1, 0, T, Position.NULL_POSITION, BAND);
        // Two samples, fewer than the three that the First and Last lines show, so both validators
        // print the whole list instead.
        two.addPayload(PayloadOneFactory.instance().createSteimOne(two.getHeader(), new ByteArray(TimeSeriesPayloadTest.STEIM1), (short) 100, 2));
        File twoFile = new File(dir, "two.np");
        Files.write(twoFile.toPath(), bytes(two));
        for (String validator : new String[] { "ca.syberia.packet.block.NPFileValidator", "ca.syberia.packet.np.core.NPFileValidator" })
        {
            out = run(validator, "-i", twoFile.getPath());
            assertTrue(out.contains("\t\t\tSamples: [100, 102]\n") && out.contains("Read 1 Good Packet."), out);
        }
    }

    @Test
    void validatorsWriteAndReadTheSampleFile() throws Exception
    {
        String sample = new File(dir, "sample.np").getPath();
        // -s writes a one-packet sample file and first prints the path it creates.
        String out = run("ca.syberia.packet.block.NPFileValidator", "-s", sample);
        assertTrue(out.startsWith("Creating sample file: " + sample), out);
        out = run("ca.syberia.packet.block.NPFileValidator", "-i", sample);
        // The sample packet is 47 bytes long and sits at offset 0, with no junk in front.
        assertTrue(out.contains("---Packet @0 (size 47)---"), out);
        assertTrue(out.contains("\t#5:data/chan1 @(10.2, 9.7, 722 m) (Meta: #12:data/chan1/meta) time: 200-201\t"
                + "1970-01-01T00:00:00.000Z (0ms)\t ReTx=false Calibrating=false\n"), out);
        assertTrue(out.endsWith("Read 1 Good Packet.  Read 0 Bad Packets\nexit 0"), out);

        String oldSample = new File(dir, "old.np").getPath();
        File output = new File(dir, "old.txt");
        // The older validator writes its own sample file; the test only checks that it has the
        // same number of bytes as the first one.
        run("ca.syberia.packet.np.core.NPFileValidator", "-s", oldSample);
        assertEquals(Files.readAllBytes(Path.of(sample)).length, Files.readAllBytes(Path.of(oldSample)).length);
        // Both input files go into one output file; the example file's log entry still shows even
        // though -b names data/chan1.
        run("ca.syberia.packet.np.core.NPFileValidator", "-o", output.getPath(), "-b", "data/chan1", "-i", oldSample, "-i", example("example-packets.np", false).getPath());
        out = Files.readString(output.toPath());
        assertTrue(out.contains("---Packet @0--------------------------------\n\t#5:data/chan1"), out);
        assertTrue(out.contains("Read 1 Good Packet.  Read 0 Bad Packet\n"), out);
        assertTrue(out.contains("2023-11-14T22:13:20.000Z W main Gps 42 lost|lock\n"), out);
        // For the example file the older validator reports the bad data and the first packet at 0,
        // where the block validator gave 6.
        assertTrue(out.contains("example-packets.np********************\n*** Bad data @0\n---Packet @0---"), out);
        assertTrue(out.endsWith("Read 5 Good Packets.  Read 2 Bad Packets\n"), out);
    }

    @Test
    void reTxSenderSendsOneRequest() throws Exception
    {
        // Port 0 lets the system pick a free loopback port; the timeout keeps receive from waiting
        // for ever if no datagram arrives.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            socket.setSoTimeout(20000);
            String port = Integer.toString(socket.getLocalPort());
            String out = run("ca.syberia.packet.nc.ReTxSender", "-i", "taurus_0835", "-b", "band/timeSeries1", "-f", "100", "-l", "101",
                    "-a", "127.0.0.1", "-p", port);
            // ReTxSender prints nothing on success, so the output is only the added exit line.
            assertEquals("exit 0", out);
            DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
            socket.receive(datagram);
            // Only the datagram's received length is parsed, since the buffer has 2048 bytes.
            ReTxNCPacket request = (ReTxNCPacket) NcPacketFactory.get().create(datagram.getData(), 0, datagram.getLength());
            // The request band takes BAND's source for -i taurus_0835; -f and -l give the first
            // and last sequence numbers, and with no times given the start time is 0.
            assertEquals(BandId.get(BAND.getDataSource(), "band/timeSeries1"), request.getRequestBandId());
            assertEquals(100, request.getRequestFirstSeqNo());
            assertEquals(101, request.getRequestLastSeqNo());
            assertEquals(0, request.getRequestStartTime());

            // This time the block validator's main is called with ReTxSender as its first argument
            // and a time range from -s and -e; the test expects a request with end time 9 and last
            // sequence number 0xFFFFFF.
            run("ca.syberia.packet.block.NPFileValidator", "ReTxSender", "-i", "taurus_0835", "-b", "band/timeSeries1", "-s", "5", "-e", "9",
                    "-a", "127.0.0.1", "-p", port);
            socket.receive(datagram);
            request = (ReTxNCPacket) NcPacketFactory.get().create(datagram.getData(), 0, datagram.getLength());
            assertEquals(9, request.getRequestEndTime());
            assertEquals(0xFFFFFF, request.getRequestLastSeqNo());
        }
        // With no range and no port the command line is refused: usage is printed after the error
        // banner and the exit code is 1, while -h prints the same usage and exits with 0.
        String out = run("ca.syberia.packet.nc.ReTxSender", "-i", "taurus_0835", "-b", "band/timeSeries1", "-a", "127.0.0.1");
        assertTrue(out.startsWith("***** Invalid command line *****\n\nReTxSender -i <instr_id>"), out);
        assertTrue(out.endsWith("exit 1"), out);
        out = run("ca.syberia.packet.nc.ReTxSender", "-h");
        assertTrue(out.startsWith("ReTxSender -i <instr_id>") && out.endsWith("exit 0"), out);
    }
}
