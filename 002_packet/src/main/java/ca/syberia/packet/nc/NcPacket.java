package ca.syberia.packet.nc;

import ca.syberia.field.NmxField;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * An NC packet is a header plus payloads and extension headers. Header fields are read through the
 * header, so a packet with no header and no bytes has no values to report.
 */
public interface NcPacket extends NmxPacket {

	/**
	 * Codes for the header's HTTP method field. They are small method codes, not HTTP status
	 * codes.
	 */
	public static final short HTTP_CODE_GET = 1;
	public static final short HTTP_CODE_POST = 2;
	public static final short HTTP_CODE_PUT = 3;
	public static final short HTTP_CODE_DELETE = 4;
	/**
	 * Standard HTTP status 410 (Gone). It belongs in the status code field, not the method field.
	 */
	public static final short HTTP_CODE_GONE = 410;

	/**
	 * Checks that all required fields are present
	 * @throws NPException
	 */
	@Override
	public void validate();

	public NCHeader getHeader();

	@Override
	public long getTime();

	/**
	 * Get the packet time converted to a Date
	 * @return Date time based on NC hdr time
	 */
	public Date getDate();

	public short getHttpMethod();

	public short getHttpStatusCode();

	public boolean isNcCommand();

	public boolean isNcResponse();

	public NmxField getRequester();

	/**
	 * Get the responder field
	 * @return responder if present; otherwise null
	 * @see NCHeader#hasResponder()
	 */
	public NmxField getResponder();

	public NmxField getDataSource();

	public NmxField getNcCommand();

	public List<Payload> getPayloads();

	List<Payload> getPayloadsByName(NmxField name);

	public void addPayload(Payload payload);

	/**
	 * Serializes the whole packet into a new array. Changing the result does not change the
	 * packet.
	 */
	public byte[] getCopyOfPacketAsBytes() throws IOException;

	public List<ExtensionHeader> getExtHeaders();

	public void addExtHeader(ExtensionHeader header);

	@Override
	public int getSize();

	public TokenDictionary getTokens();

	public int getPayloadsSize();

	/**
	 * Validate this packet is command packet
	 * @throw NPException if packet is not a command packet
	 * @see #isNcCommand()
	 */
	public void validateAsCommand();

	/**
	 * Validate this packet is response packet
	 * @throw NPException if packet is not a response packet
	 * @see #isNcResponse()
	 */
	public void validateAsResponse();

	/**
	 * Returns the number of bytes in the extension header block, or 0 if no
	 * extension block is present.
	 * @return total size of block bytes, if present; otherwise 0
	 */
	public int getExtHdrBlkSize();
}
