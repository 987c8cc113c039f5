package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Consumer of payloads with a simple two-state lifecycle. init and finish each run their hook only
 * on a real state change, so repeated calls are harmless.
 */
public abstract class PayloadHandler {
	protected static final String PROCESSING = "processing";

	protected static final String STOPPED = "stopped";

	private NmxField[] m_payloadNames;
	private OutputStream m_outStream;
	/**
	 * Starts STOPPED, so the first init always runs startProcessing and a finish before any init
	 * does nothing.
	 */
	private String m_state = STOPPED;
	private OutputStreamWriter m_writer;

	/**
	 * Return a list of payload names supported by this parser. Return null if
	 * all payload names are expected or the payloads names are not known ahead
	 * of time.
	 *
	 * @return null or list of names
	 */
	public NmxField[] getPayloadNames() {

		return m_payloadNames;
	}

	/**
	 * <p>
	 * Process a payload.
	 *
	 * @param payload
	 * @param packet
	 */
	public abstract void processPayload(Payload payload, NPPacket packet);

	/**
	 * <p>
	 * Set the output stream.
	 *
	 * @param out java.io.OutputStream.
	 */
	public void setOutputStream(OutputStream out) {
		setOutStream(out);
		// The writer has no explicit charset, so text goes out in the platform default encoding.
		// The writer buffers, so output may not reach out until finishProcessing flushes it.
		java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(out);
		setWriter(writer);
	}

	/**
	 * <p>
	 * Signal the handler is completed (no more payloads will be fed to handler).
	 */
	public void finish() {
		// finishProcessing runs at most once per init, so calling finish again without init does
		// not flush again.
		if (!m_state.equals(STOPPED)) {
			finishProcessing();
			m_state = STOPPED;
		}
	}

	/**
	 * Default handlers never report completion early.
	 */
	public boolean isDone() {
		return false;
	}

	/**
	 * <p>
	 * Signal the handler is ready to process payloads.
	 */
	public void init() {
		// A second init while already processing does not rerun startProcessing.
		if (!m_state.equals(PROCESSING)) {
			startProcessing();
			m_state = PROCESSING;
		}
	}

	/**
	 * <p>
	 * Signal the handler to prepare for processing the next set of payloads.
	 * This method only needs to be implemented by handlers that persist between
	 * different sets of payloads.
	 */
	public void startNextPayloadName() {
	}

	/**
	 * <p>
	 * Flush output and perform necessary actions after all payloads have been
	 * received.
	 */
	protected void finishProcessing() {

		// The writer is null when setOutputStream was never called, in which case there is nothing
		// to flush.
		if (getWriter() != null) {
			try {
				getWriter().flush();
			} catch (IOException e) {
				// A flush failure is only logged, so finish still moves the handler to STOPPED.
				Log.report(this, 0, Log.WARNING, "Problem flushing the output writer: " + e);
			}
		}
	}

	/**
	 * <p>
	 * Perform necessary actions that can be performed before receiving any
	 * payloads. By default nothing is done.
	 */
	protected void startProcessing() {
	}

	/**
	 * <p>
	 * Set the output stream.
	 *
	 * @param outStream java.io.OutputStream.
	 */
	protected void setOutStream(OutputStream outStream) {
		this.m_outStream = outStream;
	}

	/**
	 * @return the outStream
	 */
	protected OutputStream getOutStream() {
		return this.m_outStream;
	}

	/**
	 * @param writer the writer to set
	 */
	protected void setWriter(OutputStreamWriter writer) {
		this.m_writer = writer;
	}

	/**
	 * @return the writer
	 */
	protected OutputStreamWriter getWriter() {
		return this.m_writer;
	}
}
