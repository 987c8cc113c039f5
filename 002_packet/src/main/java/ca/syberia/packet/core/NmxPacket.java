package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.util.Sizable;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines what is available in all packets in the Nmx packet hierarchy.
 */


public interface NmxPacket  extends Packet, Sizable {

    /**
     * Returns the header for this packet.
     *
     * @return The header for this packet.
     */
    NmxHeader getHeader();

    /**
     * Writes the packet to the given output stream.
     *
     * @param stream The stream to write to.
     * @throws java.io.IOException On IO error.
     */
    @Override
    void write(DataOutput stream) throws IOException;

    /**
     * Is this a command packet? This inherits documentation from the <i>Packet</i> class.
     *
     * @return If this packet is a command packet.
     */
    @Override
    boolean isCommandPacket();

    /**
     * Validates the packet by checking the length, time, band, version, etc.
     *
     * @throws NPException If an error is found in the packet.
     */
    void validate();

    /**
     * Returns the size of the packet. 
     *
     * @return Size in bytes.
     */
    @Override
    int getSize();
    
    /**
     * Returns the band id of the payload data.
     * @return The dataBandId.
     */
    BandId getDataBandId();

    
    /**
     * Returns the time of the payload data.
     * Use only for ordering--not for interpretation!!!!!!
     * @return data time
     */
    long getDataTime();



} // end  public interface NmxPacket  extends Packet
