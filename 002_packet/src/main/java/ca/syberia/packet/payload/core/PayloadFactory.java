/*
 * Declares how the packet layer creates payloads: binary RDF payloads built from a header and
 * name, optionally with an RDF model; Steim-compressed time series payloads built from encoded
 * sample bytes, a sample rate and a sample count; and payloads read from a byte array. Loaders can
 * be registered against a payload type.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.ByteArray;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;

public interface PayloadFactory
{
    public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader nmxHeader, NmxField name);

	public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader nmxHeader, NmxField name, RdfModelReadOnly rdf);

    /**
     * The Steim creators differ only in how the rate is given: a short sampleRate here, or a
     * SampleRate with a flag for generic sample decoding.
     */
    public AbstractSteimTimeSeriesPayload createSteimOne(NpHeader npHeader, ByteArray steimData, short sampleRate, int numSamples);

    public AbstractSteimTimeSeriesPayload createSteimTwo(NpHeader npHeader, ByteArray steimData, short sampleRate, int numSamples);
    
    public AbstractSteimTimeSeriesPayload createSteimOne(NpHeader npHeader, ByteArray steimData, SampleRate sampleRate, int numSamples, boolean loadFullGenericSampleDecoding);

    public AbstractSteimTimeSeriesPayload createSteimTwo(NpHeader npHeader, ByteArray steimData, SampleRate sampleRate, int numSamples, boolean loadFullGenericSampleDecoding);
    
	/**
	 * payloadOffset gives where the payload starts inside theData, and read failures are reported
	 * as IOException.
	 */
	public Payload load(NmxHeader nmxHeader, ByteArray theData, int payloadOffset) throws IOException;
	
	/**
	 * Associates the given loader with the payload type field it is registered for.
	 */
	public void registerLoader(PayloadLoader loader, NmxField type);
}
