/*
 * Declares one method that returns an NmxPacketMatcher for callers to apply.
 */
package ca.syberia.packet.np.matcher;

public interface NmxPacketMatcherFactory
{
    NmxPacketMatcher createNpPacketMatcher();
}
