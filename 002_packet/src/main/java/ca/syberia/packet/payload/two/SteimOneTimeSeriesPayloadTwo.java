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
 * Steim 1 payload two with default sample decoding. It differs from
 * SteimOneGenericSampleDecodingTimeSeriesPayloadTwo only in its base class and type string; both
 * use DecodeSteim1.
 */
public class SteimOneTimeSeriesPayloadTwo
	extends AbstractSteimTimeSeriesDefaultPayloadTwo
{
	/**
	 * The constructors are package-private, so instances can only be created from within this
	 * package.
	 */
	SteimOneTimeSeriesPayloadTwo( NpHeader header, byte[] buffer )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer );
    }

	SteimOneTimeSeriesPayloadTwo( NpHeader header, ByteArray buffer, int offset )
		throws UnsupportedSampleRateException
	{
		super( header, buffer, offset );
	}

	SteimOneTimeSeriesPayloadTwo( NpHeader header, DataInput stream )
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
	SteimOneTimeSeriesPayloadTwo(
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
	SteimOneTimeSeriesPayloadTwo(
		NpHeader header,
		ByteArray steimDataBuffer,
		SampleRate sampleRate,
		int numberSamples )
	{
		super( header, steimDataBuffer, sampleRate, numberSamples );
	}

	SteimOneTimeSeriesPayloadTwo( NpHeader header, NmxField name )
	{
		super( header, name );
	}

	SteimOneTimeSeriesPayloadTwo( NpHeader header, Payload payload  )
    	throws IOException
    {
        super( header, payload );
    }

	/**
	 * The decoder must match getType below. Steim 1 data decoded as Steim 2 would yield wrong
	 * samples. A fresh decoder is built on every call.
	 */
	@Override
	public DecodeSteim getDecoder( EndianReader reader, int numSamples, int length )
	{
		return new DecodeSteim1( reader, numSamples, length );
	}

	@Override
	public NmxField getType()
	{
		return AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1;
	}
}
