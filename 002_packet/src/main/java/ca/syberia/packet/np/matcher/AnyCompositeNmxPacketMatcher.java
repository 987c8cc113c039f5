/*
 * Combines several matchers with logical OR: matches returns true at the first matcher that
 * accepts the packet, and returns false when given no matchers.
 */
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

public class AnyCompositeNmxPacketMatcher implements NmxPacketMatcher
{
    private final NmxPacketMatcher[] m_matchers;

    public AnyCompositeNmxPacketMatcher(NmxPacketMatcher... matchers)
    {
        m_matchers = matchers;
    }

    @Override
    public boolean matches(NmxPacket packet)
    {
        for (NmxPacketMatcher matcher : m_matchers)
        {
            if (matcher.matches(packet))
            {
                return true;
            }
        }

        return false;
    }
}
