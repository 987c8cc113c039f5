package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.rdf.extensionHeader.ExtensionHeaderBlock;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * Manages the header of all NmxPackets. ExtensionHeaders come from the ExtHeader block.
 */
public interface NmxHeader {


    /**
     * Returns the sequence number of this packet.  
     *
     * @return The sequence number  for this packet.
     */
    int getSeqNo();

    /**
     * Returns the time of this packet.  The time depends on what type of header
     * it is. The units are whatever this stream's timestamping delivers.
     * USE THE VALUE ONLY FOR ORDERING...NOT FOR INTERPRETATION!!!!
     *
     * @return The time for this packet.
     */
    long getTime();

    /**
     * Returns the Unix time represented in this object with resolution *truncated*
     * to millisecs.
     * @return Time in millisecs.
     */
    Date getDate();



    /**
     * Returns the Position of this packet.  The latitude, longitude and vertical coordinate depend on what type of header
     * it is. .
     *
     * @return The Position for this packet.
     */
    Position getPosition();



    /**
     * Returns the BandId for this packet.
     *
     * @return The BandId for this packet.
     */
    BandId getBandId();




    /**
     * Returns the data source of the packet.
     *
     * @return The data source of the packet.
     * @throws ca.syberia.packet.np.exception.NPException On data-source read error.
     */
    InstrumentId getDataSource() throws NPException;

    /**
     * Returns the tokens associated with this header or null if there are none.
     *
     * @return Tokens in use or null if there are none.
     */
    TokenDictionary getTokens();

    /**
     * Returns the size of the entire NmxHeader (fixed part and extension headers) in bytes.
     * @return Size of NmxHeader in bytes.
     */
    int getSize();

    /**
     * Returns the Extension Header Block holder object.
     * @return ExtensionHeader block holder for this header.
     */
    ExtensionHeaderBlock getExtHdrBlock();
    /**
     * Writes itself to a stream.
     * @param out Stream to write to.
     * @throws IOException On stream error.
     */
    void write(DataOutput out) throws IOException;

 
    /**
     * Sets the byte array so that extension header modifications don't 
     * force the  packet to redo whole byte array....
     * @param guts The byte array. 
     */

    void setByteArray(ByteArray guts);


 

    /**
     * Tells the header that its size might have changed.
     */
    void headerSizeMayHaveChanged();
} // end public interface NmxHeader
