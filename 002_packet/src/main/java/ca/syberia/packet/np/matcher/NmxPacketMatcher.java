/*
 * Specializes PacketMatcher to NmxPacket and supplies ALWAYS_MATCHER, a shared instance that
 * accepts every packet.
 */
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

public interface NmxPacketMatcher extends PacketMatcher<NmxPacket>
{
    NmxPacketMatcher ALWAYS_MATCHER = new NmxPacketMatcher()
    {
        @Override
        public boolean matches(NmxPacket packet)
        {
            return true;
        }
    };
}
