/*
 * Specializes PacketMatcher to NPPacket and supplies ALWAYS_MATCHER, a shared instance that
 * accepts every packet.
 */
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.np.core.NPPacket;

public interface NpPacketMatcher extends PacketMatcher<NPPacket>
{
    NpPacketMatcher ALWAYS_MATCHER = new NpPacketMatcher()
    {
        @Override
        public boolean matches(NPPacket packet)
        {
            return true;
        }
    };
}
