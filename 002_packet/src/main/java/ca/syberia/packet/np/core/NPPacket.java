/*
 * Declares what every NP packet version offers on top of NmxPacket. This covers reading header
 * fields such as band id, sequence numbers and times, and setting the retransmission and
 * calibration flags. It also covers adding and looking up payloads and extension headers,
 * extracting RDF triples, and building or re-reading packets of the same kind from a byte buffer.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("deprecation")
public interface NPPacket extends NmxPacket {

    long MIN_EXPECTED_PACKET_TIME = 1097539200000000000L;

    BandId getBandId();

    boolean isRetx();

    void setRetx(boolean retx);

    boolean isCalibrating();

    void setCalibrating(boolean calibration);

    List<Payload> getPayloads();

    RdfModel getTriples();

    RdfModel getTriples(RdfModel propagateModel);

    Collection<Triple> getTriplesCollection();

    TokenDictionary getTokens();

    NpHeader getHeader();

    PacketRange getPacketRange();

    boolean isContiguous();

    NmxField getDataSource();

    int getVersion();

    int getVersionNumber();

    int getSize();

    int getSeqNo();

    void setSeqNo(int sequenceNumber);

    int getMetaSeqNo();

    long getTime();

    long getEndTime();

    void addPayload(Payload p);

    TimeRange getTimeRange();

    void setMetaPacket(NPPacket metaPacket);

    Position getPosition();

    List<Payload> getPayloadsByType(NmxField type);

    /**
     * NpPacketFactory.create(NPPacket) calls this with the packet itself as the source.
     */
    NPPacket createPacket(NPPacket sourcePacket);

    /**
     * Reuses this packet's kind for the bytes at sourceOffset in buffer; the next overload also
     * takes the size of those source bytes.
     */
    NPPacket resetToSimilarPacket(ByteArray buffer, int sourceOffset);

    NPPacket resetToSimilarPacket(ByteArray buffer, int sourceOffset, int sourceSize);

    List<NmxField> getPayloadNames();

    List<Payload> getPayloadsByName(NmxField name);

    Payload getPayloadByName(NmxField name);

    List<ExtensionHeader> getExtHeaders();

    void addExtHeader(ExtensionHeader extensionHeader);

    /**
     * Reports a malformed packet by throwing NPException rather than by returning a status.
     */
    void validate() throws NPException;

    String toString();

    String toStringWithoutFlags();

    boolean equals(Object obj);

    /**
     * Kept apart from equals, so duplicate detection can follow its own rule; NpHeader has the
     * same split with isDuplicateHeader.
     */
    boolean isDuplicatePacket(NPPacket otherPacket);
}
