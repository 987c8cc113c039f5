package ca.syberia.packet.payload.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Common view of any payload. Type, name and band may each be null, so callers must check before
 * use.
 */
public interface Payload {

    /**
     * Returns a reference to the type for this payload.
     * Can be null.
     *
     * @return the type
     */
    NmxField getType();

    /**
     * Returns a reference to the name for this payload.
     * Can be null.
     *
     * @return the name
     */
    NmxField getName();

    /**
     * Returns the band id for this payload or null if no band.
     *
     * @return the band id
     */
    BandId getBandId();

    /**
     * Add an extension header.
     *
     * @param extensionHeader
     */
    void addExtensionHeader(ExtensionHeader extensionHeader);

    /**
     * @return the list of extension headers
     */
    List<ExtensionHeader> getExtHeaders();

    /**
     * Write the payload, including the binary header to a DataOutput stream.
     *
     * @param out
     * @throws java.io.IOException
     */
    void write(DataOutput out) throws IOException;

    /**
     * Return the size of the written out payload in bytes.
     *
     * @return the size
     */
    int size();

    /**
     * Flag payload as being  already compressed.
     */
    void setZipped();

    /**
     * @return true if zipped.
     */
    boolean isZipped();

    /**
     * <p>
     * The time this payload represents.
     *
     * @return the time
     */
    long getTime();

    /**
     * <p>
     * The end time this payload represents. If the payload has a duration the
     * end time must be returned, otherwise this method should return the same
     * value as getTime().
     *
     * @return the end time
     */
    long getEndTime();

    /**
     * Undocumented here. MetadataPayload always returns 0 for it.
     */
    int getTimeTolerance();

    /**
     * Return the geographical location of this payload.
     *
     * @return a Position object
     */
    Position getPosition();

    /**
     * Throw an exception if the payload cannot be validated.
     */
    void validate();

    /**
     * return the structure defined for the payload
     */
    AbstractPayload.Structure getStructure();
}
