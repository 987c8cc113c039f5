package ca.syberia.packet.np.core;

/**
 * Interface for receiving Syberia Packets.
 *
 * All classes observing NPs must implement this interface.
 */
public interface NpPacketObserver {

    /**
     * Implementations receive packets of either NP version through this single callback.
     */
    public void processPacket(NPPacket npPacket);
}
