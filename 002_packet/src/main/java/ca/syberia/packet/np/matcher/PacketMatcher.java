/*
 * Generic predicate on packets: matches reports whether the given packet is accepted.
 */
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.Packet;

public interface PacketMatcher<P extends Packet>
{
    boolean matches(P packet);
}
