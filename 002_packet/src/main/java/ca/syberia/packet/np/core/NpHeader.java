/*
 * Declares the header of an NP packet, with getters and setters for its version, sequence numbers,
 * time, band and data-source identity, position, flags and extension headers. The header links
 * back to its packet through getPacket, and reset rebinds it to a packet and new source bytes.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.one.NpStructure;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;

import java.util.List;

@SuppressWarnings("deprecation")
public interface NpHeader extends NmxHeader {

    NpStructure getStructure(NpStructure structure);

    void reset(NPPacket packet, ByteArray sourceHeader);

    int getVersion();

    int getMetaSeqNo();

    /**
     * Band identity is read against an NpStructure the caller passes in, the same type
     * getStructure takes.
     */
    BandId getBandId(NpStructure structure);

    int getExtHdrBlkSize();

    List<ExtensionHeader> getExtHeaders();

    void setSeqNo(int sequenceNumber);

    void setTime(long time);

    void setMetaSeqNo(int metaSeqNo);

    boolean setBandId(BandId id);

    void setPosition(Position position);

    boolean setDataSource(InstrumentId id);

    boolean setBandName(NmxField bandName);

    boolean addExtHeader(ExtensionHeader extensionHeader);

    NPPacket getPacket();

    boolean isRetx();

    boolean setRetx(boolean retx);

    boolean isCalibrating();

    void setCalibrating(boolean calibrating);

    boolean hasMetaBand();

    BandId getMetaBandId();

    String toString();

    String toStringWithoutFlags();

    boolean equals(Object obj);

    boolean isDuplicateHeader(NpHeader h);
}
