package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Basic packet attributes common to all Packets.
 */

public interface Packet {
    /**
     * Returns the size of this packet in bytes.
     * @return Size of this packet in bytes.
     */
    int getSize();

    /**
     * Returns the packet's sequence number.
     *
     * @return The packet's sequence number.
     */
    int getSeqNo();

    /**
     * Returns the array which contains the packet.
     * @return Array which contains packet.
     */
    ByteArray getByteArray();

    /**
     * Writes the packet to the given stream.
     * @param out Stream to write to.
     * @throws IOException On stream error.
     */
    void write(DataOutput out) throws IOException;

    /**
     * Returns the band id of the the overall packet!
     * You don't need to know what kind of packet it is to get
     * this out.  See also {@link NmxPacket#getDataBandId()}.
     *
     * @return Band id of the packet overall!
     */
    BandId getBandId() throws NPException;

    /**
     * Is this a command packet?
     *
     * @return If this packet is a command packet.
     */

    boolean isCommandPacket();

    /**
     * Returns the "time"  of this packet.
     *  The units are whatever this stream's timestamping delivers.
     * USE THE VALUE ONLY FOR ORDERING...NOT FOR INTERPRETATION!!!!
     *
     * @return The time of this packet.
     */
    long getTime();

}
