/*
 * Default loader the factory registers, mapping the retransmit-request command to ReTxNCPacket.
 */
package ca.syberia.packet.nc;

import ca.syberia.field.NmxField;
import ca.syberia.util.ByteArray;

class ReTxNcPacketLoader implements NcPacketLoader {

	@Override
	public NmxField getNcCommand() {
		return ReTxNCPacket.NC_COMMAND;
	}

	@Override
	public NcPacket load(ByteArray buffer, int offset) {
		// NcPacketFactory validates the returned packet afterwards.
		return new ReTxNCPacket(buffer, offset);
	}
}
