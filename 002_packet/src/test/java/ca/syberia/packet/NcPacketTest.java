/*
 * Round-trips network control packets through NcPacketFactory and checks the fields read back. A
 * retransmit command and a retransmit response are built with ReTxNCPacket, turned into bytes and
 * parsed again. A command whose method byte is changed must be rejected on parsing. A PUT command
 * built from requester, responder and command fields is parsed the same way, and its sequence
 * number is also read straight from the raw bytes by two helpers.
 */
package ca.syberia.packet;

import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.nc.NcPacketImpl;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.ByteArray;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import static ca.syberia.packet.NpPacketTest.BAND;
import static ca.syberia.packet.NpPacketTest.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NcPacketTest
{
    /**
     * Parses the whole array from offset 0. The factory returns the concrete packet type for the
     * bytes, which is why the results can be cast to ReTxNCPacket.
     */
    static NcPacket parse(byte[] bytes)
    {
        return NcPacketFactory.get().create(bytes, 0, bytes.length);
    }

    @Test
    void retransmitRequestAndResponseAreParsedBack() throws Exception
    {
        byte[] command = ReTxNCPacket.createReTxNCCommand(BAND, new SequenceRange(100, 101),
                new InclusiveExclusiveTimeRange(T, T + 10)).getCopyOfPacketAsBytes();
        ReTxNCPacket request = (ReTxNCPacket) parse(command);
        assertTrue(ReTxNCPacket.isReTxCommand(request));
        assertFalse(ReTxNCPacket.isReTxResponse(request));
        assertEquals(BAND, request.getRequestBandId());
        assertEquals(100, request.getRequestFirstSeqNo());
        assertEquals(101, request.getRequestLastSeqNo());
        assertEquals(T, request.getRequestStartTime());
        assertEquals(T + 10, request.getRequestEndTime());
        assertEquals(NcPacket.HTTP_CODE_GET, request.getHttpMethod());

        ReTxNCPacket response = (ReTxNCPacket) parse(ReTxNCPacket.createReTxNCResponse((short) 410, BAND,
                new SequenceRange(100, 101), new InclusiveExclusiveTimeRange(T, T + 10)).getCopyOfPacketAsBytes());
        assertTrue(ReTxNCPacket.isReTxResponse(response));
        assertEquals(410, response.getHttpStatusCode());
        assertEquals(BAND, response.getRequestBandId());

        // Changing only this byte leaves the rest of the command intact, so the parse fails in the
        // method check, whose message reports the method as 2.
        command[5] = 0x08; // POST instead of GET
        NPException e = assertThrows(NPException.class, () -> parse(command));
        assertEquals("NC ReTx command has incorrect HTTP method of 2", e.getMessage());
    }

    @Test
    void otherCommandsKeepTheirHeaderFields() throws Exception
    {
        NcPacket sent = NcPacketFactory.get().create(NcPacket.HTTP_CODE_PUT, (short) 0, T, 77, NmxInstrumentId.get("Taurus", 12),
                NmxInstrumentId.get("Trident", 3), NmxFieldFactory.loadResource("config/gain"));
        byte[] bytes = sent.getCopyOfPacketAsBytes();
        NcPacket back = parse(bytes);
        // Both readSeqNo forms read the sequence number from offset 0 without a full parse, one
        // from a ByteArray and one from a stream.
        assertEquals(77, NcPacketImpl.readSeqNo(new ByteArray(bytes), 0));
        assertEquals(77, NcPacketImpl.readSeqNo(new DataInputStream(new ByteArrayInputStream(bytes))));
        assertEquals(NcPacket.HTTP_CODE_PUT, back.getHttpMethod());
        // The time comes back truncated to a multiple of 1,000,000. T already is one, so the
        // expected value equals T.
        assertEquals(T / 1_000_000 * 1_000_000, back.getTime());
        assertEquals(77, back.getSeqNo());
        assertEquals("Taurus_0012", back.getRequester().toString());
        assertEquals("Trident_0003", back.getResponder().toString());
        assertEquals("config/gain", back.getNcCommand().toString());
        assertTrue(back.isNcCommand());
        // Equality compares the built packet with the parsed one, so the parsed packet must match
        // what was sent.
        assertEquals(sent, back);
    }
}
