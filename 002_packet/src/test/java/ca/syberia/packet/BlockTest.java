/*
 * Checks how packet blocks walk a byte buffer that mixes packets with junk bytes. packets() builds
 * one small labelled packet of each of four versions, concat joins them with JUNK, and walk steps
 * a block through hasNextPacket, isPacketBad and getNextPacket while recording offsets. The three
 * tests cover the contiguous NpDataBlock, the GappyPacketBlock that also finds NC packets, and the
 * older np.core NpDataBlock with its sub-block.
 */
package ca.syberia.packet;

import ca.syberia.packet.block.GappyPacketBlock;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.block.PacketBlock;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.np.three.NpThreePacket;
import ca.syberia.geographic.Position;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static ca.syberia.packet.NpPacketTest.BAND;
import static ca.syberia.packet.NpPacketTest.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockTest
{
    /**
     * Six bytes that form no packet; each test expects a block to report them as bad data, and
     * they also set the offsets of the packets that follow.
     */
    static final byte[] JUNK = { 1, 2, 3, 'N', 'P', 9 };

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    /** Packets of versions one to four, with sequence numbers 1 to 4. */
    static byte[][] packets() throws Exception
    {
        Position position = Position.NULL_POSITION;
        return new byte[][] {
            NpPacketTest.bytes(NpPacketTest.withLabel(NpOnePacketFactory.create(1, 0, T, position, BAND), "1")),
            NpPacketTest.bytes(NpPacketTest.withLabel(NpPacketFactory.instance().create(2, 0, T, position, BAND, null), "2")),
            NpPacketTest.bytes(NpPacketTest.withLabel(new NpThreePacket(3, 0, T, position, BAND, null), "3")),
            NpPacketTest.bytes(NpPacketTest.withLabel(new NpFourPacket(4, 0, T, BAND, null), "4")) };
    }

    /** Reads a block as NPFileValidator does: the offsets of its packets, and -1 for bad data. */
    static List<Integer> walk(PacketBlock block)
    {
        List<Integer> found = new ArrayList<>();
        while (block.hasNextPacket())
        {
            // isPacketBad is asked before getNextPacket because it tells whether bytes were
            // skipped to reach the coming packet, so -1 goes into the list just ahead of that
            // packet's offset.
            if (block.isPacketBad())
                found.add(-1);
            NmxPacket packet = block.getNextPacket();
            assertTrue(packet.getSize() > 0);
            // getPreviousOffset gives the start of the packet just returned, so the list holds
            // start offsets.
            found.add(block.getPreviousOffset());
        }
        return found;
    }

    @Test
    void contiguousBlockSkipsLeadingJunk() throws Exception
    {
        byte[][] p = packets();
        NpDataBlock block = new NpDataBlock(concat(JUNK, p[0], p[1], p[2], p[3]));
        // With six junk bytes, a is 6 and each later start adds the length of the packet before
        // it.
        int a = JUNK.length, b = a + p[0].length, c = b + p[1].length, d = c + p[2].length;
        assertEquals(List.of(-1, a, b, c, d), walk(block));
        assertEquals(d + p[3].length, block.getOffsetToEndOfLastValidPacket());
        // Once the walk has ended, asking for another packet must throw.
        assertThrows(RuntimeException.class, block::getNextPacket);
    }

    @Test
    void gappyBlockFindsNpAndNcPacketsBetweenJunk() throws Exception
    {
        byte[][] p = packets();
        ReTxNCPacket request = ReTxNCPacket.createReTxNCCommand(BAND, new SequenceRange(5, 9), new InclusiveExclusiveTimeRange(T, T + 10));
        byte[] nc = request.getCopyOfPacketAsBytes();
        // The trailing JUNK adds no -1, because walk only records bad data that comes before a
        // packet and the loop ends once hasNextPacket is false.
        GappyPacketBlock block = new GappyPacketBlock(concat(p[0], JUNK, nc, p[3], JUNK));
        int ncAt = p[0].length + JUNK.length;
        assertEquals(List.of(0, -1, ncAt, ncAt + nc.length), walk(block));
        assertFalse(block.hasNextPacket());
    }

    @Test
    void olderBlockSkipsLeadingJunk() throws Exception
    {
        byte[][] p = packets();
        // The last packet is followed by the start of one cut short, then by a stray marker.
        byte[] cut = java.util.Arrays.copyOf(p[1], 6);
        // The order is JUNK, p[1], p[2], cut, JUNK, so the first packet read has sequence number 2
        // and the cut copy keeps only the first six bytes of p[1].
        ca.syberia.packet.np.core.NpDataBlock block = new ca.syberia.packet.np.core.NpDataBlock(concat(JUNK, p[1], p[2], cut, JUNK));
        assertTrue(block.hasNextPacket());
        assertTrue(block.isPacketBad());
        // getNextOffset gives where the coming packet starts, past the six junk bytes, before it
        // is read.
        assertEquals(JUNK.length, block.getNextOffset());
        NPPacket first = block.getNextPacket();
        assertEquals(2, first.getSeqNo());
        assertTrue(block.hasNextPacket());
        assertFalse(block.isPacketBad());
        assertEquals(3, block.getNextPacket().getSeqNo());
        // The cut packet and the trailing junk give no further packet, so the end of the last
        // valid packet falls right after p[2].
        assertFalse(block.hasNextPacket());
        assertEquals(JUNK.length + p[1].length + p[2].length, block.getOffsetToEndOfLastValidPacket());

        // A sub-block spans the bad bytes between its packets, up to the end of the last.
        byte[] all = concat(p[1], cut, p[2]);
        // all is p[1], cut, p[2], and p[2] ends at the end of the buffer, so a sub-block as long
        // as the buffer covers the cut bytes in the middle as well.
        ca.syberia.packet.np.core.NpDataBlock sub = new ca.syberia.packet.np.core.NpDataBlock(all).getSubBlock(all.length);
        assertEquals(all.length, sub.getLength());
    }
}
