package ca.syberia.packet.nc;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.payload.core.AbstractRetransmitRequestPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.two.RetransmitRequestPayloadTwo;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.ByteArray;

import java.util.List;

/**
 * Retransmit request, sent as a command or a response. It requires method GET, the retransmit
 * request command token, and exactly one retransmit payload carrying a band id.
 */
public class ReTxNCPacket extends NcPacketImpl {

	static final Token NC_COMMAND = PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST;

	private AbstractRetransmitRequestPayload m_payload;

	ReTxNCPacket(byte[] buffer) {
		this( new ByteArray( buffer, 0, buffer.length ), 0 );
	}

	ReTxNCPacket(ByteArray buffer, int offset) {
		super(buffer, offset);
	}

	@Override
	public boolean isCommandPacket() {
		return true;
	}

	/**
	 * Commands and responses share the command token. Only the header's command/response flag
	 * tells them apart.
	 */
	public static boolean isReTxCommand( NcPacket packet ) {
		return packet.isNcCommand() && isReTxRequestPacket(packet);
	}

	public static boolean isReTxResponse( NcPacket packet ) {
		return packet.isNcResponse() && isReTxRequestPacket(packet);
	}

	private static boolean isReTxRequestPacket( NcPacket packet ) {
		return packet.getNcCommand().equals(NC_COMMAND);
	}

	/**
	 * The header is built without time, sequence or requester. The payload is given the header, so
	 * the header must exist before the payload is added.
	 */
	private ReTxNCPacket( short httpStatusCodeOfNC, BandId bandIdOfGap,
						 SequenceRange sequenceNumberRangeOfGap,
						 TimeRange timeRangeOfGap ) {
		super( NcPacket.HTTP_CODE_GET, httpStatusCodeOfNC, NC_COMMAND );
		AbstractRetransmitRequestPayload payload = new RetransmitRequestPayloadTwo(getHeader(),
			PredefinedTokens.PAYLOAD_RETRANSMIT_REQUEST, timeRangeOfGap, sequenceNumberRangeOfGap, bandIdOfGap);
		addPayload( payload );
	}

	public static ReTxNCPacket createReTxNCCommand(BandId bandIdOfGap,
								SequenceRange sequenceNumberRangeOfGap,
								TimeRange timeRangeOfGap) {
		// A command carries status code 0. Only responses get a real status.
		return new ReTxNCPacket( (short) 0, bandIdOfGap,
			sequenceNumberRangeOfGap, timeRangeOfGap);
	}

	public static ReTxNCPacket createReTxNCResponse( short httpStatusCodeOfNC, BandId bandIdOfGap,
								SequenceRange sequenceNumberRangeOfGap,
								TimeRange timeRangeOfGap) {
		return new ReTxNCPacket(httpStatusCodeOfNC, bandIdOfGap, sequenceNumberRangeOfGap,
			timeRangeOfGap);
	}

	@Override
	public void validate() {
		super.validate();
		short method = getHttpMethod();
		if ( method != HTTP_CODE_GET ) {
			throw NpExceptionFactory.instance().create( "NC ReTx command has incorrect HTTP method of " + method );
		}
		if ( ! getNcCommand().equals( NC_COMMAND ) ) {
			throw NpExceptionFactory.instance().create( "NC packet is not a ReTx request or response; command is " + getNcCommand() );
		}
		// sanity check the extension header block...if it was created
		getExtHeaders();
		List<Payload> payloads = getPayloads();
		// Exactly one payload is allowed. A null or empty list is rejected like a list of two or
		// more.
		if ( payloads == null || payloads.size() != 1 ) {
			throw NpExceptionFactory.instance().create( "NC ReTx has other than one payload (" +
				( payloads == null ? "null" : String.valueOf( payloads.size() ) ) +
				" payloads" );
		}
		if ( ! (payloads.get(0) instanceof AbstractRetransmitRequestPayload) ) {
			throw NpExceptionFactory.instance().create( "NC ReTx has wrong payload type: " + payloads.get(0) );
		}
		AbstractRetransmitRequestPayload payload = (AbstractRetransmitRequestPayload)payloads.get(0);
		// The band id is mandatory. Time and sequence ranges may be absent, in which case the
		// getters return 0 or -1.
		if ( payload.getRequestBandId() == null ) {
			throw NpExceptionFactory.instance().create( "NC ReTx has incomplete payload: " + payloads.get(0) );
		}
	}

	/**
	 * Get the ReTx request starting time metadata associated with this packet; if no start time request exists,
	 * then 0 is returned
	 * @return ReTx request starting time, if available; otherwise 0
	 * @see #getRequestEndTime()
	 */
	public long getRequestStartTime() {
		return getPayload().getRequestStartTime();
	}

	/**
	 * Get the ReTx request ending time metadata associated with this packet; if no end
	 * time request exists, then 0 is returned
	 * @return ReTx request ending time, if available; otherwise 0
	 * @see #getRequestStartTime()
	 */
	public long getRequestEndTime() {
		return getPayload().getRequestEndTime();
	}

	/**
	 * Get the ReTx request starting sequence number metadata associated with this packet; if no first
	 * sequence number request exists, then -1 is returned
	 * @return ReTx request starting sequence number, if available; otherwise -1
	 * @see #getRequestLastSeqNo()
	 */
	public int getRequestFirstSeqNo() {
		return getPayload().getRequestFirstSeqNo();
	}

	/**
	 * Get the ReTx request ending sequence number metadata associated with this packet; if no last
	 * sequence number request exists, then -1 is returned
	 * @return ReTx request ending sequence number, if available; otherwise -1
	 * @see #getRequestFirstSeqNo()
	 */
	public int getRequestLastSeqNo() {
		return getPayload().getRequestLastSeqNo();
	}

	public BandId getRequestBandId() {
		return getPayload().getRequestBandId();
	}

	/**
	 * Returns the requested band, where the base class returns null.
	 */
	@Override
	public BandId getDataBandId() {
		return getRequestBandId();
	}

	/**
	 * Start of the requested range, or 0 when the request has no start time.
	 */
	@Override
	public long getDataTime() {
		return getRequestStartTime();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another ReTxNCPacket that also passes the base comparison.
		if ( ! ( obj instanceof ReTxNCPacket ) ) {
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Hashes the header sequence and time plus the requested ranges. The band id is not
		// included.
		int h = getSeqNo();
		h = 31 * h + hashCode( getTime() );
		h = 31 * h + getRequestFirstSeqNo();
		h = 31 * h + getRequestLastSeqNo();
		h = 31 * h + hashCode( getRequestStartTime() );
		h = 31 * h + hashCode( getRequestEndTime() );
		return h;
	}

	/**
	 * Folds the high and low halves together. For example, 0x1_0000_0002 gives 1 ^ 2 = 3.
	 */
	private int hashCode(long l) {
		return (int) (l ^ (l >>> 32));
	}

	/**
	 * Cached after the first successful lookup. If there is not exactly one retransmit payload,
	 * this returns null and looks again on the next call. validate() rules that case out.
	 */
	private AbstractRetransmitRequestPayload getPayload() {
		if ( m_payload == null ) {
			List<Payload> payloadList = getPayloads();
			if ( payloadList.size() == 1 ) {
				Payload payload = payloadList.get(0);
				if (payload instanceof AbstractRetransmitRequestPayload) {
					m_payload = (AbstractRetransmitRequestPayload) payload;
				}
			}
		}
		return m_payload;
	}
}
