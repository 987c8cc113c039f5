/*
 * Combines several matchers with logical AND: matches stops at the first matcher that rejects the
 * packet, and returns true when given no matchers.
 */
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

public class AllCompositeNmxPacketMatcher implements NmxPacketMatcher
{
    private final NmxPacketMatcher[] m_matchers;

    public AllCompositeNmxPacketMatcher(NmxPacketMatcher... matchers)
    {
        m_matchers = matchers;
    }

    @Override
    public boolean matches(NmxPacket packet)
    {
        for (NmxPacketMatcher matcher : m_matchers)
        {
            if (!matcher.matches(packet))
            {
                return false;
            }
        }

        return true;
    }
}
