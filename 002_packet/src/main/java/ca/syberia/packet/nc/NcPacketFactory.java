package ca.syberia.packet.nc;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that picks a loader by the NC command token read from the buffer. Commands with no
 * registered loader fall back to a plain NcPacketImpl.
 */
public class NcPacketFactory {

	private static final NcPacketFactory s_instance = new NcPacketFactory();

	public static NcPacketFactory get() {
		return s_instance;
	}

	private final Map<NmxField, NcPacketLoader> m_loaders = new HashMap<>();

	private NcPacketFactory() {
		// add in the default loader(s)
		register(new ReTxNcPacketLoader());
	}

	/**
	 * Loaders are keyed by command token, so registering a second loader for a command replaces
	 * the first, including the default ReTx loader.
	 */
	public void register(NcPacketLoader loader) {
		m_loaders.put(loader.getNcCommand(), loader);
	}

	private NcPacket load(NmxField command, ByteArray buffer, int offset) {
		NcPacket nc;
		NcPacketLoader loader = m_loaders.get(command);
		if (loader != null) {
			nc = loader.load(buffer, offset);
		} else {
			nc = new NcPacketImpl(buffer, offset);
		}
		// Every packet parsed from bytes is validated before it is returned, so a malformed buffer
		// fails here rather than on first use.
		nc.validate();
		return nc;
	}

	public NcPacket create(ByteArray buffer) {
		return create(buffer, 0);
	}

	/**
	 * Offset is 0 because the ByteArray view already begins at start.
	 */
	public NcPacket create(byte[] guts, int start, int length) {
		return create(new ByteArray(guts, start, length), 0);
	}

	/**
	 * NPException passes through unchanged. Any other failure, such as reading past a short
	 * buffer, is turned into an NPException by the factory, so callers handle one exception type.
	 */
	public NcPacket create(ByteArray buffer, int offset) {
		try {
			return load(NCHeader.getCommand(buffer, offset), buffer, offset);
		} catch (NPException inner) {
			throw inner;
		} catch (Exception e) {
			throw NpExceptionFactory.instance().create(e);
		}
	}

	/**
	 * Packets built from fields are returned without validation, unlike those parsed from bytes.
	 */
	public NcPacket create(short httpMethod, short httpStatusCode, long time,
			int seq, InstrumentId requester, InstrumentId responder, NmxField cmd) {
		return new NcPacketImpl(httpMethod, httpStatusCode, time, seq, requester, responder, cmd);
	}

	public NcPacket create(short httpMethod, short httpStatusCode, long time,
			int seq, InstrumentId requester, NmxField cmd) {
		return new NcPacketImpl(httpMethod, httpStatusCode, time, seq, requester, cmd);
	}

	/**
	 * Create a new client instance
	 * @param httpMethod NC command method
	 * @param httpStatusCode NC status code
	 * @param responder Destination instrument id field
	 * @param cmd NC command encoded in a token
	 * @return NC packet instance
	 */
	public NcPacket create(final short httpMethod, final short httpStatusCode, final InstrumentId responder, final NmxField cmd) {
		return new NcPacketImpl(httpMethod, httpStatusCode, responder, cmd);
	}

	/**
	 * Create a new client or delegate instance
	 * @param httpMethod NC command method
	 * @param httpStatusCode NC status code
	 * @param cmd NC command encoded in a token
	 * @return NC packet instance
	 */
	public NcPacket create(final short httpMethod, final short httpStatusCode, final NmxField cmd) {
		return new NcPacketImpl(httpMethod, httpStatusCode, cmd);
	}
}
