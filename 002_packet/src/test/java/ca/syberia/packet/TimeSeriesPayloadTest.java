/*
 * Builds Steim and NMXP time series payloads from hand-made data, writes them in NP packets of
 * each version, parses them back and checks samples, sample rates, counts and the derived end
 * times. The frame helper packs two-bit codes and 32-bit words into a 64-byte Steim frame, giving
 * the STEIM1 and STEIM2 constants that the packet tests also reuse. Each end time is T plus the
 * sample count times the sample period, so every expected value can be traced from the rate and
 * count. A separate test checks how FractionalSampleRate and FloatingSampleRate hold whole and
 * fractional rates.
 */
package ca.syberia.packet;

import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.np.four.NpFourPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.np.three.NpThreePacket;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.packet.payload.one.NmxpTimeSeriesPayloadOne;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.NmxpTimeSeriesPayloadTwo;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.InclusiveExclusiveToleranceTimeRange;
import ca.syberia.util.ByteArray;
import ca.syberia.util.NMXPDataBundles;
import ca.syberia.util.seismic.FloatingSampleRate;
import ca.syberia.util.seismic.FractionalSampleRate;
import ca.syberia.util.seismic.SampleRate;
import ca.syberia.util.seismic.UnsupportedSampleRateException;
import org.junit.jupiter.api.Test;

import static ca.syberia.packet.NpPacketTest.BAND;
import static ca.syberia.packet.NpPacketTest.T;
import static ca.syberia.packet.NpPacketTest.bytes;
import static ca.syberia.packet.NpPacketTest.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Time series payloads in packets that are written and read back. The Steim frames are made by
 * hand (SEED manual, appendix B).
 */
class TimeSeriesPayloadTest
{
    /** The samples of both frames; the sample before the first is 90. */
    static final int[] SAMPLES = { 100, 102, 99, 99, 1000, -5000 };
    /**
     * The six samples of SAMPLES, then -4999 to -4993 from seven 4-bit differences, then 95007,
     * which is -4993 plus the 30-bit difference 100000.
     */
    static final int[] STEIM2_SAMPLES = { 100, 102, 99, 99, 1000, -5000, -4999, -5000, -4998, -5000, -4997, -5000, -4993, 95007 };

    /** One 64-byte frame: the code word, then the words, the first code in the top bits. */
    static byte[] frame(int... codesAndWords)
    {
        // Word 0 is the code word and words 1 to 15 hold data, so at most 15 code and word pairs
        // fit.
        ByteArray frame = new ByteArray(new byte[64]);
        int codes = 0;
        for (int w = 1; w <= codesAndWords.length / 2; w++)
        {
            // Word w's code goes two bits per word from bits 29-28 down to 1-0, so w = 1 shifts by
            // 28 and w = 3 by 24. The code word's own top two bits stay 0.
            codes |= codesAndWords[2 * w - 2] << (30 - 2 * w);
            ca.syberia.util.BigEndian.writeInt(frame, 4 * w, codesAndWords[2 * w - 1]);
        }
        ca.syberia.util.BigEndian.writeInt(frame, 0, codes);
        return frame.getArray();
    }

    /** Differences 10, 2, -3, 0 as bytes, then 901 and -6000 as 16 bits. */
    static final byte[] STEIM1 = frame(0, 100, 0, -5000, 1, 0x0A02FD00, 2, (901 << 16) | (-6000 & 0xFFFF));

    /** The same, the 16-bit pair as two 15-bit ones, then seven 4-bit differences and a 30-bit one. */
    static final byte[] STEIM2 = frame(0, 100, 0, 95007, 1, 0x0A02FD00, 2, (2 << 30) | (901 << 15) | (-6000 & 0x7FFF),
            3, (2 << 30) | 0x1F2E3D7, 2, (1 << 30) | 100000);

    /**
     * Writes the packet, parses it and returns its first payload; each packet passed here holds
     * one time series payload.
     */
    static TimeSeriesPayload readBack(NPPacket packet) throws Exception
    {
        return (TimeSeriesPayload) read(bytes(packet)).getPayloads().get(0);
    }

    @Test
    void steimOnePayloadOfNpOneKeepsSamplesRateAndCount() throws Exception
    {
        NPPacket packet = NpOnePacketFactory.create(1, 0, T, Position.NULL_POSITION, BAND);
        // Word 1 holds the first sample 100 and word 2 the last, -5000. The previous sample is
        // therefore 100 - 10 = 90, and the differences 10, 2, -3, 0, 901 and -6000 give 100, 102,
        // 99, 99, 1000 and -5000.
        packet.addPayload(PayloadOneFactory.instance().createSteimOne(packet.getHeader(), new ByteArray(STEIM1), (short) 100, 6));
        NPPacket back = read(bytes(packet));
        AbstractSteimTimeSeriesPayload payload = (AbstractSteimTimeSeriesPayload) back.getPayloads().get(0);
        assertArrayEquals(SAMPLES, payload.getSamples());
        assertEquals(100, payload.getSampleRate().getSampleRate());
        assertEquals(6, payload.getNumSamples());
        assertEquals(90, payload.getPreviousSample());
        assertEquals(10, payload.getFirstDifference());
        // Six samples at 100 Hz last 6 × 10 ms = 60 ms, which is 60,000,000 in the nanosecond
        // units of T.
        assertEquals(T + 60_000_000L, back.getEndTime());
        back.validate();

        // A rate below 1 Hz is written as a double and read back whole, also through a structure.
        NPPacket slow = NpOnePacketFactory.create(2, 0, T, Position.NULL_POSITION, BAND);
        // FractionalSampleRate.get(-2) is 0.5 Hz, so six samples span 6 × 2 s and the end is T +
        // 12,000,000,000.
        slow.addPayload(PayloadOneFactory.instance().createSteimOne(slow.getHeader(), new ByteArray(STEIM1), FractionalSampleRate.get(-2), 6, false));
        assertEquals(0.5, readBack(slow).getSampleRate().getSampleRateAsDouble());
        NpStructureCache cache = new NpStructureCache();
        // The slow packet is parsed twice through one cache, and the second parse must still give
        // the end from the 0.5 Hz rate.
        NpPacketFactory.instance().create(new ByteArray(bytes(slow)), 0, cache);
        assertEquals(T + 12_000_000_000L, NpPacketFactory.instance().create(new ByteArray(bytes(slow)), 0, cache).getEndTime());
    }

    @Test
    void steimPayloadsOfLaterVersionsKeepSamplesRateAndCount() throws Exception
    {
        PayloadTwoFactory factory = PayloadTwoFactory.instance();
        NPPacket two = NpPacketFactory.instance().create(1, 0, T, Position.NULL_POSITION, BAND, null);
        two.addPayload(factory.createSteimOne(two.getHeader(), new ByteArray(STEIM1), (short) 100, 6));
        NPPacket three = new NpThreePacket(2, 0, T, Position.NULL_POSITION, BAND, null);
        three.addPayload(factory.createSteimTwo(three.getHeader(), new ByteArray(STEIM2), (short) 50, 14));
        NPPacket four = new NpFourPacket(3, 0, T, BAND, null);
        // The trailing true asks for generic sample decoding, which the last test shows gives the
        // time range a tolerance.
        four.addPayload(factory.createSteimOne(four.getHeader(), new ByteArray(STEIM1), FractionalSampleRate.get(-10), 6, true));
        NPPacket fourToo = new NpFourPacket(4, 0, T, BAND, null);
        fourToo.addPayload(factory.createSteimTwo(fourToo.getHeader(), new ByteArray(STEIM2), new FloatingSampleRate(12.5), 14, true));

        TimeSeriesPayload payload = readBack(two);
        assertArrayEquals(SAMPLES, payload.getSamples());
        assertEquals(100, payload.getSampleRate().getSampleRate());
        payload = readBack(three);
        assertArrayEquals(STEIM2_SAMPLES, payload.getSamples());
        assertEquals(50, payload.getSampleRate().getSampleRate());
        assertEquals(14, payload.getNumSamples());
        payload = readBack(four);
        assertArrayEquals(SAMPLES, payload.getSamples());
        // The rate comes back as the same shared instance that FractionalSampleRate.get returns.
        assertSame(FractionalSampleRate.get(-10), payload.getSampleRate());
        // 0.1 Hz means 10 s per sample, so six samples end at T + 60,000,000,000.
        assertEquals(T + 60_000_000_000L, read(bytes(four)).getEndTime());
        payload = readBack(fourToo);
        assertArrayEquals(STEIM2_SAMPLES, payload.getSamples());
        assertEquals(12.5, payload.getSampleRate().getSampleRateAsDouble());
        // 12.5 Hz gives 80 ms per sample, so 14 samples span 1.12 s, hence T + 1,120,000,000.
        assertEquals(T + 1_120_000_000L, read(bytes(fourToo)).getEndTime());
    }

    @Test
    void nmxpPayloadsKeepTheirSamplesAndSkipNullBundles() throws Exception
    {
        // Three bundles of 17 bytes, starting at 0, 17 and 34; the middle one is a null bundle.
        byte[] data = new byte[3 * 17];
        data[0] = 0x60; // four 1-byte differences, two 2-byte ones, then nothing
        data[1] = 1;
        data[2] = 2;
        data[3] = -3;
        data[4] = 4;
        data[5] = (byte) 0xE8;
        data[6] = 0x03; // 1000, little-endian
        data[7] = 0x18;
        data[8] = (byte) 0xFC; // -1000
        data[17] = 0x09; // a null bundle
        data[18] = 0x7F;
        data[34] = (byte) 0xC0; // one 4-byte difference
        data[35] = 0x40;
        data[36] = 0x42;
        data[37] = 0x0F; // 1000000
        // Starting from 50, the differences 1, 2, -3 and 4 give 51, 53, 50 and 54. Then +1000
        // gives 1054 and -1000 gives 54, the null bundle adds nothing, and +1000000 gives 1000054.
        int[] samples = { 51, 53, 50, 54, 1054, 54, 1000054 };

        for (int version = 1; version <= 2; version++)
        {
            NPPacket packet = version == 1 ? NpOnePacketFactory.create(1, 0, T, Position.NULL_POSITION, BAND)
                    : NpPacketFactory.instance().create(1, 0, T, Position.NULL_POSITION, BAND, null);
            NMXPDataBundles bundles = new NMXPDataBundles();
            bundles.setData(50, data);
            if (version == 1)
            {
                NmxpTimeSeriesPayloadOne payload = new NmxpTimeSeriesPayloadOne(packet.getHeader(), BAND.getBandName());
                payload.setData(bundles, (short) 40);
                packet.addPayload(payload);
            }
            else
            {
                NmxpTimeSeriesPayloadTwo payload = new NmxpTimeSeriesPayloadTwo(packet.getHeader(), BAND.getBandName());
                payload.setData(bundles, (short) 40);
                packet.addPayload(payload);
            }
            NPPacket back = read(bytes(packet));
            TimeSeriesPayload payload = (TimeSeriesPayload) back.getPayloads().get(0);
            assertArrayEquals(samples, payload.getSamples());
            assertEquals(7, payload.getNumSamples());
            assertEquals(50, payload.getPreviousSample());
            assertSame(FractionalSampleRate.get(40), payload.getSampleRate());
            // setData moves the packet on by one sample, 25 ms.
            assertEquals(T + 25_000_000L, back.getTime());
            // The moved start T + 25 ms plus seven samples of 25 ms gives T + 200 ms, that is
            // 200,000,000.
            assertEquals(T + 200_000_000L, back.getEndTime());
            assertEquals(packet.getPayloads().get(0), payload);
        }
    }

    @Test
    void sampleRatesHoldWholeAndFractionalRates()
    {
        // A negative argument gives one over its magnitude in Hz, so -10 is 0.1 Hz. That rate has
        // no whole-number value, so getSampleRate throws.
        SampleRate tenth = FractionalSampleRate.get(-10);
        assertEquals(0.1, tenth.getSampleRateAsDouble());
        assertTrue(tenth.isFloatingPoint());
        assertThrows(UnsupportedSampleRateException.class, tenth::getSampleRate);
        // 1 and -1 both mean 1 Hz and give the same instance, while 0 and 40000 give null instead
        // of a rate.
        assertSame(FractionalSampleRate.get(1), FractionalSampleRate.get(-1));
        assertNull(FractionalSampleRate.get(0));
        assertNull(FractionalSampleRate.get(40000));
        // Loading a rate from two zero bytes throws instead of returning null.
        assertThrows(UnsupportedSampleRateException.class, () -> FractionalSampleRate.load(new ByteArray(new byte[2]), 0));
        // A FloatingSampleRate with a whole value reports itself as not floating point and yields
        // its integer rate, but only FractionalSampleRate is fractional.
        assertFalse(new FloatingSampleRate(100.0).isFloatingPoint());
        assertEquals(100, new FloatingSampleRate(100.0).getSampleRate());
        assertTrue(FractionalSampleRate.get(100).isFractional());
        assertFalse(new FloatingSampleRate(100.0).isFractional());
    }

    @Test
    void genericSampleDecodingGivesTheTimeATolerance() throws Exception
    {
        NPPacket generic = new NpFourPacket(1, 0, T, BAND, null);
        generic.addPayload(PayloadTwoFactory.instance().createSteimOne(generic.getHeader(), new ByteArray(STEIM1), FractionalSampleRate.get(100), 6, true));
        NPPacket plain = new NpFourPacket(2, 0, T, BAND, null);
        plain.addPayload(PayloadTwoFactory.instance().createSteimOne(plain.getHeader(), new ByteArray(STEIM1), FractionalSampleRate.get(100), 6, false));

        InclusiveExclusiveToleranceTimeRange range = (InclusiveExclusiveToleranceTimeRange) read(bytes(generic)).getTimeRange();
        // With generic decoding the time range carries a tolerance of 999999 and the packet range
        // is the tolerance variant. Without it, both ranges are the plain classes.
        assertEquals(999999, range.getTolerance());
        assertEquals(T + 60_000_000L, range.getEnd());
        assertEquals(ca.syberia.range.ContiguousTolerancePacketRange.class, read(bytes(generic)).getPacketRange().getClass());
        assertEquals(ca.syberia.range.InclusiveExclusiveTimeRange.class, read(bytes(plain)).getTimeRange().getClass());
        assertEquals(ca.syberia.range.ContiguousPacketRange.class, read(bytes(plain)).getPacketRange().getClass());
        AbstractPayload loaded = (AbstractPayload) read(bytes(generic)).getPayloads().get(0);
        // After an explicit load on the parsed payload it still yields the six samples.
        loaded.load();
        assertArrayEquals(SAMPLES, ((TimeSeriesPayload) loaded).getSamples());
    }
}
