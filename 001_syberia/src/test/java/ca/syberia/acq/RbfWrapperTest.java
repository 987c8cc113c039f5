/*
 * Writes three 32-byte packets, one SOH calibration bundle and one SOH label through one
 * RbfWrapper, then reopens the file with another and reads them back. getPacket sets the position
 * that getNextPacket continues from. Reading past the stored entries gives null rather than an
 * exception.
 */
package ca.syberia.acq;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbfWrapperTest
{
    @TempDir
    File dir;

    /**
     * Byte i is seed + i, wrapping in the byte cast, so each seed gives a distinct array that can
     * be checked.
     */
    static byte[] bytes(int size, int seed)
    {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (seed + i);
        return b;
    }

    @Test
    void readsPacketsByIndexAndInOrderAndSohBundles() throws Exception
    {
        String file = new File(dir, "soh.rbf").getPath();
        RbfWrapper writer = new RbfWrapper();
        assertEquals(0, writer.createRingBuffer(file, 32, 2, 0x0805, 7, true));
        for (int i = 0; i < 3; i++)
            assertEquals(0, writer.addPacket(bytes(32, 10 * i)));
        assertEquals(0, writer.addSohCal(bytes(17, 100)));
        assertEquals(0, writer.addSohLabel(4, bytes(17, 50)));
        writer.closeRingBuffer();
        assertFalse(writer.isOpen());

        RbfWrapper rbf = new RbfWrapper();
        assertEquals(0, rbf.openRingBuffer(file, false));
        assertTrue(rbf.isOpen());
        assertEquals(3, rbf.getPacketCount());
        assertArrayEquals(bytes(32, 10), rbf.getPacket(1));
        // getPacket(1) left the position after index 1, so this read is index 2, and the next is
        // null.
        assertArrayEquals(bytes(32, 20), rbf.getNextPacket());
        assertNull(rbf.getNextPacket());
        assertNull(rbf.getPacket(3));
        assertArrayEquals(bytes(17, 100), rbf.getSohCalBundle(0));
        assertNull(rbf.getSohCalBundle(1));
        assertArrayEquals(bytes(17, 50), rbf.getSohLabel(4));
        assertNull(rbf.getSohLabel(5));
        assertEquals("02053 0002", rbf.getYFileHeader().getStationID());
        rbf.closeRingBuffer();
        assertFalse(rbf.isOpen());
    }
}
