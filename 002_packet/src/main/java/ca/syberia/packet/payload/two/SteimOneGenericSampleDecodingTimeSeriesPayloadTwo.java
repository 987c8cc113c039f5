package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.miniSeed.compression.DecodeSteim;
import ca.syberia.miniSeed.compression.DecodeSteim1;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EndianReader;
import ca.syberia.util.seismic.SampleRate;
import ca.syberia.util.seismic.UnsupportedSampleRateException;

import java.io.DataInput;
import java.io.IOException;

/**
 * Payload two that compresses time series data using the Steim 1
 * algorithm, with generic sample decoding.
 *
 * @see SteimOneTimeSeriesPayloadTwo
 *
 */
public class SteimOneGenericSampleDecodingTimeSeriesPayloadTwo
        extends AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo
{
	/**
	 * The constructors are package-private, so instances can only be created from within this
	 * package.
	 */
	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, byte[] buffer )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer );
    }

	/**
	 * This buffer overload declares UnsupportedSampleRateException instead of IOException. Callers
	 * reading from an in-memory buffer at an offset must handle that exception instead.
	 */
	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, ByteArray buffer, int offset )
		throws UnsupportedSampleRateException
	{
		super( header, buffer, offset );
	}

	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, DataInput stream )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, stream );
    }

	/**
	 * Constructs the payload from compressed Steim data.
	 *
	 * @param  header the NpHeader for this packet
	 * @param  steimDataBuffer the ByteArray object that contains the compressed
	 * data
	 * @param  sampleRate the sample rate
	 * @param  numberSamples the number of samples in this packet
	 */
	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo(
		NpHeader header,
		ByteArray steimDataBuffer,
		short sampleRate,
		int numberSamples )
	{
		super( header, steimDataBuffer, sampleRate, numberSamples );
	}
 
	/**
	 * Constructs the payload from compressed Steim data.
	 *
	 * @param  header the NpHeader for this packet
	 * @param  steimDataBuffer the ByteArray object that contains the compressed
	 * data
	 * @param  sampleRate the sample rate
	 * @param  numberSamples the number of samples in this packet
	 */
	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo(
		NpHeader header,
		ByteArray steimDataBuffer,
		SampleRate sampleRate,
		int numberSamples )
	{
		super( header, steimDataBuffer, sampleRate, numberSamples );
	}

	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header,
            NmxField name )
	{
		super( header, name );
	}

	SteimOneGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, Payload payload  )
    	throws IOException
    {
        super( header, payload );
    }

	/**
	 * The type string and the decoder must agree. This class reports the Steim 1 generic-decoding
	 * type and decodes with DecodeSteim1. Returning a Steim 2 decoder here would misread every
	 * frame written under this type.
	 */
	@Override
	public NmxField getType()
	{
		return AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1_GENERIC_SAMPLE_DECODING;
	}
	
	/**
	 * A new decoder is built on every call from the given reader, sample count and length. Nothing
	 * is cached, so each call starts at the reader's current position.
	 */
	@Override
	public DecodeSteim getDecoder( EndianReader reader, int numSamples, int length )
	{
		return new DecodeSteim1( reader, numSamples, length );
	}
}
