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
 * Steim 2 payload two with default sample decoding. It differs from
 * SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo only in its base class and type string; both
 * use DecodeSteim2.
 */
public class SteimTwoTimeSeriesPayloadTwo
	extends AbstractSteimTimeSeriesDefaultPayloadTwo
{
	/**
	 * The constructors are package-private, so instances can only be created from within this
	 * package.
	 */
	SteimTwoTimeSeriesPayloadTwo( NpHeader header, byte[] buffer )
            throws UnknownPayloadTypeException, IOException
    {
        super( header, buffer );
    }

	SteimTwoTimeSeriesPayloadTwo( NpHeader header, ByteArray buffer, int offset )
		throws UnsupportedSampleRateException
	{
		super( header, buffer, offset );
	}

	SteimTwoTimeSeriesPayloadTwo( NpHeader header, DataInput stream )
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
	SteimTwoTimeSeriesPayloadTwo(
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
	SteimTwoTimeSeriesPayloadTwo(
		NpHeader header,
		ByteArray steimDataBuffer,
		SampleRate sampleRate,
		int numberSamples )
	{
		super( header, steimDataBuffer, sampleRate, numberSamples );
	}

	SteimTwoTimeSeriesPayloadTwo( NpHeader header, NmxField name )
	{
		super( header, name );
	}

	SteimTwoTimeSeriesPayloadTwo( NpHeader header, Payload payload  )
    	throws IOException
    {
        super( header, payload );
    }

	/**
	 * The decoder must match getType below. Steim 2 data decoded as Steim 1 would yield wrong
	 * samples. A fresh decoder is built on every call.
	 */
	@Override
	public DecodeSteim getDecoder( EndianReader reader, int numSamples, int length )
	{
		return new DecodeSteim2( reader, numSamples, length );
	}

	@Override
	public NmxField getType()
	{
		return AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM2;
	}
}
