/*
 * Base for time-series payloads that works out timing from the header time, the sample count and
 * the sample rate, all of which subclasses supply. getEndTime adds the span from getTimeSpan to
 * the start time and keeps the result until reset. validate checks that decoding yields exactly
 * the advertised number of samples.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayInputStream;
import ca.syberia.util.seismic.SampleRate;
import ca.syberia.util.seismic.UnsupportedSampleRateException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public abstract class AbstractTimeSeriesPayload extends AbstractPayload implements TimeSeriesPayload {

	/**
	 * Cached end time in nanoseconds; -1 means not computed yet.
	 */
	private long m_endTime = -1;

	protected AbstractTimeSeriesPayload(final NpHeader header, final DataInput in) throws UnknownPayloadTypeException, IOException {
		super(header, in);
	}

	protected AbstractTimeSeriesPayload(final NpHeader header, final byte buffer[]) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new FastUnsafeByteArrayInputStream(buffer)));
	}

	protected AbstractTimeSeriesPayload(NpHeader header, NmxField type) {
		super(header, type);
	}
	
	protected AbstractTimeSeriesPayload(final NpHeader header, final ByteArray buffer, final int offsetToPayload) {
		super(header, buffer, offsetToPayload);
	}

	AbstractTimeSeriesPayload(NpHeader header, Payload payload) throws IOException {
		super(header, payload);
	}

	@Override
	public void reset(final NmxHeader header, final ByteArray buffer, final int offsetToPayload) {
		// The header type is checked before any state changes, so a wrong header leaves the
		// payload as it was.
		if (! (header instanceof NpHeader)) {
			throw NpExceptionFactory.instance().create("New header is not an NpHeader.");
		}
		// Cleared so that the end time is worked out again from the new header and data.
		m_endTime = -1;
		super.reset(header, buffer, offsetToPayload);
	}

	@Override
	public NpHeader getHeader() {
		return (NpHeader)super.getHeader();
	}

	@Override
	public final long getEndTime() throws NPException {
		if (m_endTime < 0) {

			m_endTime = this.getTime() + getTimeSpan();
			
			// A zero span, for example zero samples, makes start and end equal. That case throws
			// and nothing is cached.
			if (m_endTime == this.getTime()) {
				throw NpExceptionFactory.instance().create("TimeSeriesPayload must not be instantaneous");
			}
		}
		return m_endTime;
	}

	protected long getTimeSpan() {
		// span in nanoseconds, rounded to the nearest nanosecond
		if (getSampleRate().isFloatingPoint()) {
			// Doubling the numerator, adding one and halving rounds to the nearest nanosecond
			// instead of truncating.
			return (long) ((2000000000L * getNumSamples() / getSampleRate().getSampleRateAsDouble() + 1.0) / 2.0);
		}
		try {
			// For example, 3 samples at 7 Hz: 6,000,000,000 / 7 = 857,142,857; plus 1 and halved
			// gives 428,571,429, which rounds the exact 428,571,428.57.
			return (2000000000L * getNumSamples() / getSampleRate().getSampleRate() + 1L) / 2L;
		} catch (UnsupportedSampleRateException e) {
			throw NpExceptionFactory.instance().create(e);
		}
	}

	@Override
	public final long getSampleLength() {
			if (getSampleRate() == null) {
				return 0;
			}
			// Integer division per sample, e.g. 100 Hz gives 10,000,000 ns. A null rate gives 0.
			return (1000000000L / getSampleRate().getSampleRate());
	}

	public long getStartTime() {
		return getTime();
	}

	public abstract Date getStartDate();

	public abstract double getStartTimeAsDouble();

	@Override
	public abstract int[] getSamples();

	@Override
	public abstract SampleRate getSampleRate();

	@Override
	public abstract int getNumSamples();

	@Override
	public void validate() {
		int[] samples;
		try {
			samples = getSamples();
		} catch(NPException e) {
			// NP exceptions pass through unchanged; any other failure is wrapped.
			throw e;
		} catch(Exception e) {
			throw NpExceptionFactory.instance().create("Cannot parse RDF", e);
		}
		
		// A null result or a count that differs from getNumSamples both count as a failed load.
		if(samples == null || samples.length != getNumSamples()) {
			throw NpExceptionFactory.instance().create("Could not load samples from payload");
		}
		
		
	}


}
