/*
 * Builds ring buffers of 64-byte packets through RbfWrapper, then runs SerialExtract in a child
 * JVM and checks its console output or the payload files it writes. packet lays out one packet,
 * ring writes packets to a ring file in the temporary directory, and sample supplies the shared
 * seven-packet case. A switch before the file picks the mode; -s and -d after the file set a start
 * time and a duration.
 */
import ca.syberia.acq.RbfWrapper;
import ca.syberia.packet.SerialPacket;
import ca.syberia.util.LittleEndian;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs SerialExtract in a child JVM, as a user does, on ring buffers written through RbfWrapper.
 */
class SerialExtractTest
{
    /** 2024-01-01 00:59:50 UTC */
    static final long T0 = 1704070790L;

    @TempDir
    File dir;

    /**
     * Fills a zeroed 64-byte array with little-endian fields: seconds at 1, sequence at 9, payload
     * length at 13, and the ASCII payload from 17. Byte 15 is the channel, printed as S3. The
     * payload must fit in the 47 bytes after offset 17. The short at 7 matches the value passed to
     * createRingBuffer.
     */
    static byte[] packet(long seconds, int sequence, String payload)
    {
        byte[] b = new byte[64];
        b[0] = 6;
        LittleEndian.writeInt(b, 1, (int) seconds);
        LittleEndian.writeShort(b, 7, (short) 0x0805);
        LittleEndian.writeInt(b, 9, sequence);
        LittleEndian.writeShort(b, 13, (short) payload.length());
        b[15] = 3;
        System.arraycopy(payload.getBytes(StandardCharsets.US_ASCII), 0, b, 17, payload.length());
        return b;
    }

    /**
     * Every RbfWrapper call returns 0 on success, so a failed create, add or close stops the test
     * here. The ring file is closed before any child process opens it.
     */
    String ring(byte[]... packets)
    {
        File file = new File(dir, "ring.rbf");
        RbfWrapper rbf = new RbfWrapper();
        assertEquals(0, rbf.createRingBuffer(file.getPath(), 64, 3, 0x0805, 0, SerialPacket.FILE_TAG));
        for (byte[] p : packets)
            assertEquals(0, rbf.addPacket(p));
        assertEquals(0, rbf.closeRingBuffer());
        return file.getPath();
    }

    /** Runs 10, 11, 12 (crossing 01:00), a gap before 15, 16, then a reversal to 3, 4. */
    String sample()
    {
        // Seven two-byte payloads make 14 bytes in all. Sequences 10 to 12 are ring indexes 0 to
        // 2, 15 and 16 are indexes 3 and 4, and the reversed run starts at index 5.
        return ring(packet(T0, 10, "aa"), packet(T0 + 5, 11, "bb"), packet(T0 + 10, 12, "cc"),
                packet(T0 + 15, 15, "dd"), packet(T0 + 20, 16, "ee"), packet(T0 + 25, 3, "ff"),
                packet(T0 + 30, 4, "gg"));
    }

    /**
     * The child uses the same java.home, class path and library path as the test JVM. Its stderr
     * is merged into stdout, so usage errors show up in the returned text.
     */
    static String run(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "SerialExtract"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, so the child cannot stall on a full pipe. waitFor
        // then only checks that it exits within 30 s.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // The expected strings use \n, so Windows line endings are folded.
        return out.replace("\r\n", "\n");
    }

    String read(String name) throws Exception
    {
        return Files.readString(new File(dir, name).toPath(), StandardCharsets.US_ASCII);
    }

    @Test
    void summaryShowsRunsAndGaps() throws Exception
    {
        String out = run("-s", sample());
        assertTrue(out.contains("Packet count = 7\nNewest sequence = 4\n"), out);
        // Each data row gives start and end times, packet count, bytes, first ring index, and
        // first and last sequence. The gap row after 12 counts 13 and 14 as 2 missing; the
        // reversal's gap row has a count ending in a plus.
        assertTrue(out.contains(
                "\ndata 2024-01-01 00:59:50 2024-01-01 01:00:00        3        6        0       10            12\n"
                + " gap 2024-01-01 01:00:00 2024-01-01 01:00:05        2\n"
                + "data 2024-01-01 01:00:05 2024-01-01 01:00:10        2        4        3       15            16\n"
                + " gap 2024-01-01 01:00:10 2024-01-01 01:00:15        3+\n"
                + "data 2024-01-01 01:00:15 2024-01-01 01:00:20        2        4        5        3             4\n"),
                out);
    }

    @Test
    void hourlyShowsOneRowPerHour() throws Exception
    {
        String out = run("-h", sample());
        // The 00 hour row counts sequences 10 and 11 and their 4 bytes; the 01 hour row counts the
        // other five packets and 10 bytes.
        assertTrue(out.contains("\n2024-01-01 00:00        2         4   0.00     0       0\n"
                + "2024-01-01 01:00        5        10   0.00     5 +     2\n"), out);
        // A restart that crosses the hour after a lossy hour starts the new row with no loss.
        out = run("-h", ring(packet(T0 - 10, 10, "a"), packet(T0 - 5, 13, "b"), packet(T0 + 10, 0, "c"),
                packet(T0 + 15, 1, "d")));
        // In the first hour 13 follows 10, so 2 are missing.
        assertTrue(out.contains("\n2024-01-01 00:00        2         2   0.00     2       2\n"
                + "2024-01-01 01:00        2         2   0.00     0       0\n"), out);
    }

    @Test
    void debugShowsEachPacketAndBreaks() throws Exception
    {
        String out = run("-d", sample());
        // Each debug line gives time, channel, sequence, a dash, payload length and payload.
        // Breaks appear as ** lines between the packets on either side.
        assertTrue(out.contains("\n2024-01-01 00:59:50 ORN005_S3 10 - 2 aa\n"), out);
        assertTrue(out.contains("\n2024-01-01 01:00:00 ORN005_S3 12 - 2 cc\n** Missing packets 13 to 14\n"
                + "2024-01-01 01:00:05 ORN005_S3 15 - 2 dd\n"), out);
        assertTrue(out.contains("\n** Sequence number reversed\n2024-01-01 01:00:15 ORN005_S3 3 - 2 ff"), out);
    }

    @Test
    void regularWritesPayloadsAndSplitsAtBreaksWithG() throws Exception
    {
        String ring = sample();
        run("-r", ring, "-o", dir.getPath());
        // Regular mode joins every payload into one file, named by channel and the first packet's
        // time.
        assertEquals("aabbccddeeffgg", read("S02053_0003_20240101.005950"));
        File split = new File(dir, "split");
        // With no mode switch and -g, the tool creates the output directory and starts a new file
        // at each break. Each file is named by the time of its first packet.
        String out = run(ring, "-o", split.getPath(), "-g");
        assertTrue(out.contains("created output directory"), out);
        assertEquals("aabbcc", Files.readString(new File(split, "S02053_0003_20240101.005950").toPath()));
        assertEquals("ddee", Files.readString(new File(split, "S02053_0003_20240101.010005").toPath()));
        assertEquals("ffgg", Files.readString(new File(split, "S02053_0003_20240101.010015").toPath()));
    }

    @Test
    void stampChannelPacketWithShortPayloadIsDescribed() throws Exception
    {
        // An empty payload and channel 16 exercise the packet's own string form, which differs
        // from the debug layout.
        byte[] b = packet(T0, 7, "");
        b[15] = 16;
        assertTrue(new SerialPacket(b, 0).toString().startsWith("ORN005-S16:7 PayloadSize:0 @ "));
    }

    @Test
    void usageErrorsPrintHelp() throws Exception
    {
        // Each bad argument prints its message and then the usage text.
        String out = run("-x", sample());
        assertTrue(out.contains("Unsupported extraction mode switch: -x\n\nUsage:"), out);
        out = run("-s", new File(dir, "none.rbf").getPath());
        assertTrue(out.contains("none.rbf is not a file\n\nUsage:"), out);
        out = run("-s", sample(), "-d", "1.5");
        assertTrue(out.contains("Duration error.\n\nUsage:"), out);
        out = run("-s", sample(), "-s", "2024-13-01-00-00-00");
        assertTrue(out.contains("Invalid start time\n\nUsage:"), out);
        // A start time in month 13 is rejected before any file is processed.
        assertFalse(out.contains("processing file"), out);
    }

    @Test
    void timeWindowSkipsThePacketBeforeStartAndKeepsTheEnd() throws Exception
    {
        String out = run("-d", sample(), "-s", "2024-01-01-01-00-03", "-d", "7");
        // The window runs from 01:00:03 to 01:00:10. It drops cc at 01:00:00 and ff at 01:00:15
        // but keeps 16 at exactly the end time.
        assertTrue(out.contains("Seq#  Retx  bytes  first_15_bytes ...   last_15_bytes\n"
                + "2024-01-01 01:00:05 ORN005_S3 15 - 2 dd\n2024-01-01 01:00:10 ORN005_S3 16 - 2 ee"), out);
        assertFalse(out.contains(" cc") || out.contains(" ff"), out);
        // In summary mode the end is exclusive.
        out = run("-s", sample(), "-s", "2024-01-01-01-00-05", "-d", "5", "-u");
        // With -u, times print as epoch seconds: 1704070805 is T0+15. Sequence 16, at the
        // exclusive end, is left out.
        assertTrue(out.contains("\ndata 1704070805 1704070805        1        2        3       15            15\n"),
                out);
        out = run("-s", sample(), "-s", "2024-01-02-00-00-00", "-d", "5");
        // A window a day later matches no packet.
        assertTrue(out.contains("No packet in this time range."), out);
    }

    @Test
    void hourlyEstimatesLossOverMissingHours() throws Exception
    {
        // 100 packets missing over the 10000 s between 00:59:50 and 03:46:30.
        String out = run("-h", ring(packet(T0, 1, "a"), packet(T0 + 10000, 102, "b")), "-u");
        // The 100 missing sequences are spread at 0.01 per second and rounded down. The 10 s
        // before the hour give 0, each empty hour gives 36, and the final 2790 s give 27. With -u,
        // the first and last rows are labelled by packet times.
        assertTrue(out.contains("\n1704070790        1         1   0.00     0       1\n"
                + "1704070800        0         0   0.00    36       0\n"
                + "1704074400        0         0   0.00    36       0\n"
                + "1704080790        1         1   0.00    27       0\n"), out);
        out = run("-h", ring(packet(T0, 1, "a"), packet(T0 + 10000, 102, "b")));
        // In date form, estimated counts carry an e. Hours with no packets leave the rate and last
        // columns blank.
        assertTrue(out.contains("\n2024-01-01 01:00        0         0           36e       \n"
                + "2024-01-01 02:00        0         0           36e       \n"
                + "2024-01-01 03:00        1         1   0.00    27e      0\n"), out);
    }
}
