/*
 * Checks band-name matchers built from comma-separated patterns that have a star at the start or
 * the end, and the all and any composites built on them.
 */
package ca.syberia.packet;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.matcher.AllCompositeNmxPacketMatcher;
import ca.syberia.packet.np.matcher.AnyCompositeNmxPacketMatcher;
import ca.syberia.packet.np.matcher.BandIdNpPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MatcherTest
{
    /**
     * Version two packets from one instrument that differ only in band name.
     */
    static NmxPacket band(String name)
    {
        return NpPacketFactory.instance().create(1, 0, 0L, Position.NULL_POSITION,
                BandId.get(NmxInstrumentId.get("Taurus", 1), name), null);
    }

    @Test
    void bandFiltersMatchStartsAndEndsOfBandNames()
    {
        NmxPacketMatcher matcher = BandIdNpPacketMatcher.create("*HEZ, 2HE*");
        assertTrue(matcher.matches(band("1HEZ")));
        assertTrue(matcher.matches(band("2HE1")));
        assertFalse(matcher.matches(band("3LOZ")));
        // An NC retransmit request is not matched, even though its band is 1HEZ.
        assertFalse(matcher.matches(ReTxNCPacket.createReTxNCCommand(BandId.get(NmxInstrumentId.get("Taurus", 1), "1HEZ"),
                new SequenceRange(0, 1), new InclusiveExclusiveTimeRange(0, 1))));
        assertTrue(BandIdNpPacketMatcher.create("3LO*").matches(band("3LOZ")));
        // A lone star gives back the shared always-matcher rather than a new matcher.
        assertSame(NmxPacketMatcher.ALWAYS_MATCHER, BandIdNpPacketMatcher.create("*"));

        NmxPacketMatcher low = BandIdNpPacketMatcher.create("3*");
        NmxPacketMatcher zed = BandIdNpPacketMatcher.create("*Z");
        assertTrue(new AllCompositeNmxPacketMatcher(low, zed).matches(band("3LOZ")));
        assertFalse(new AllCompositeNmxPacketMatcher(low, zed).matches(band("3LON")));
        assertTrue(new AnyCompositeNmxPacketMatcher(low, zed).matches(band("3LON")));
        // An any composite with no members matches nothing.
        assertFalse(new AnyCompositeNmxPacketMatcher().matches(band("3LON")));

        // Each pattern needs a star at one end, and a star on its own is refused when it is one of
        // several patterns.
        assertThrows(IllegalArgumentException.class, () -> BandIdNpPacketMatcher.create("HEZ"));
        assertThrows(IllegalArgumentException.class, () -> BandIdNpPacketMatcher.create("*HEZ,*"));
    }
}
