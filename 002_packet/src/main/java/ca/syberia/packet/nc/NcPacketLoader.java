/*
 * NcPacketFactory keys each loader by getNcCommand, then calls load for packets carrying that
 * command.
 */
package ca.syberia.packet.nc;

import ca.syberia.field.NmxField;
import ca.syberia.util.ByteArray;

public interface NcPacketLoader {

	public NmxField getNcCommand();

	public NcPacket load(ByteArray buffer, int offset);
}
