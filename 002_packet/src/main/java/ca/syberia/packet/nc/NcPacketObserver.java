/*
 * Single-method callback that is handed an NC packet to process.
 */
package ca.syberia.packet.nc;

public interface NcPacketObserver {

	public void processNcPacket(NcPacket packet);
}
