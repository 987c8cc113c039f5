package ca.syberia.packet.payload.core;

import ca.syberia.util.seismic.SampleRate;

/**
 * <p>The time series payload interface is implemented by payloads
 *  representing time series data.
 */
public interface TimeSeriesPayload extends Payload
{

	
	/**
	 * 
	 * <p>It is up to the sub-class to determine exactly how to compute the
	 * time needed to generate the number of samples carried by
	 * this payload itself.
	 * 
	 * @return the sample length
	 */
	public long getSampleLength();
	
	
	/**
	 * Returns the uncompressed samples or null if not available.
	 *
	 * @return the samples
	 */
	public int[] getSamples();
	
	
	/**
	 * Returns the sample rate for this time series based on this payload.
	 *
	 * @return the sample rate
	 */
	public SampleRate getSampleRate();

	/**
	 * Returns the number of samples in this payload.
	 *
	 * @return the number of samples
	 */
	public int getNumSamples();

    /**
     * Separate from getNumSamples and from Payload.size(); each implementation defines what it
     * counts.
     */
    public int getDataSize();

	/**
	 * <p>
	 * Returns previous sample value if possible
	 *
	 * @return previousSample
	 */
	public int getPreviousSample();
}
