package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.miniSeed.compression.DecodeSteim;
import ca.syberia.miniSeed.compression.DecodeSteim2;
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
 * Payload two that compresses time series data using the Steim 2
 * algorithm, with generic sample decoding.
 *
 * @see SteimTwoTimeSeriesPayloadTwo
 *
 */
public class SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo
        extends AbstractSteimTimeSeriesGenericSampleDecodingPayloadTwo
{

	/**
	 * The constructors are package-private, so instances can only be created from within this
	 * package.
	 */
	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, byte[] buffer )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer );
    }

	/**
	 * This buffer overload declares UnsupportedSampleRateException instead of IOException. Callers
	 * reading from an in-memory buffer at an offset must handle that exception instead.
	 */
	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, ByteArray buffer, int offset )
		throws UnsupportedSampleRateException
	{
		super( header, buffer, offset );
	}

	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, DataInput stream )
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
	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo(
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
	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo(
		NpHeader header,
		ByteArray steimDataBuffer,
		SampleRate sampleRate,
		int numberSamples )
	{
		super( header, steimDataBuffer, sampleRate, numberSamples );
	}

	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header,
            NmxField name )
	{
		super( header, name );
	}

	SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo( NpHeader header, Payload payload  )
    	throws IOException
    {
        super( header, payload );
    }

	/**
	 * The type string and the decoder must agree. This class reports the Steim 2 generic-decoding
	 * type and decodes with DecodeSteim2. Returning a Steim 1 decoder here would misread every
	 * frame written under this type.
	 */
	@Override
	public DecodeSteim getDecoder( EndianReader reader, int numSamples, int length )
	{
		return new DecodeSteim2( reader, numSamples, length );
	}

	/**
	 * This is the Steim 2 generic-decoding type. It must differ from TYPE_STRING_STEIM2, or the
	 * two classes could not be told apart by type.
	 */
	@Override
	public NmxField getType()
	{
		return AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM2_GENERIC_SAMPLE_DECODING;
	}
}
