/*
 * Chooses and builds NP1 payload objects from raw bytes. The private constructor registers a
 * loader for each of five type fields: NMXP time series, Steim1, binary RDF, token dictionary and
 * Turtle. Both load methods read the type field out of the payload header and look up its loader,
 * which builds the concrete payload. When no loader is registered, they fall back to
 * GenericPayloadOne tagged with that type. Field offsets come from PayloadOneHeader's static
 * helpers, and both Steim2 creators throw UnsupportedOperationException.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.TypeAlreadyRegisteredException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractNmxpTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.AbstractTurtlePayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadLoader;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.SampleRate;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

public class PayloadOneFactory extends AbstractPayloadFactory {
	/**
	 * Filled on the first call to instance() and returned unchanged by every later call.
	 */
	private static PayloadOneFactory s_instance = null;

	@Override
	public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header, NmxField name) {
		return new BinaryRdfPayloadOne(header, name);
	}

	@Override
	public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header, NmxField name, RdfModelReadOnly rdf) {
		return new BinaryRdfPayloadOne(header, name, rdf);
	}

	/**
	 * Private, so factories are obtained only through instance(). Each factory built registers the
	 * loaders once here.
	 */
	private PayloadOneFactory() {
		registerWellKnownTypes();
	}

	/**
	 * Each loader is keyed by a type constant. The time-series loaders cast the header to
	 * NpHeader, so a time-series payload under any other header class fails with
	 * ClassCastException.
	 */
	@Override
	protected final void registerWellKnownTypes() throws TypeAlreadyRegisteredException {
		// NmxpTimeSeries
		registerLoader(new PayloadLoader() {
			@Override
			public Payload load(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
				return new NmxpTimeSeriesPayloadOne((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
				return new NmxpTimeSeriesPayloadOne((NpHeader) header, buffer);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) {
				return new NmxpTimeSeriesPayloadOne((NpHeader) header, buffer, offsetToPayload);
			}
		}, AbstractNmxpTimeSeriesPayload.TYPE);

		// Steim1 TimeSeries
		registerLoader(new PayloadLoader() {
			// Steim1 is the only Steim type given a loader, in line with both createSteimTwo
			// methods refusing to build Steim2.
			@Override
			public Payload load(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
				return new SteimTimeSeriesPayloadOne((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
				return new SteimTimeSeriesPayloadOne((NpHeader) header, buffer);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) {
				return new SteimTimeSeriesPayloadOne((NpHeader) header, buffer, offsetToPayload);
			}
		}, AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1);

		// BinaryRdf
		registerLoader(new PayloadLoader() {
			// Binary RDF, token dictionary and Turtle loaders take the header as an NmxHeader
			// without any cast.
			@Override
			public Payload load(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
				return new BinaryRdfPayloadOne(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
				return new BinaryRdfPayloadOne(header, buffer);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) throws UnknownPayloadTypeException {
				return new BinaryRdfPayloadOne(header, buffer, offsetToPayload);
			}
		}, AbstractBinaryRdfPayload.TYPE);

		// Token Dictionary
		registerLoader(new PayloadLoader() {
			@Override
			public Payload load(NmxHeader header, DataInput stream) throws IOException {
				return new TokenDictionaryPayloadOne(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] buffer) throws IOException {
				return new TokenDictionaryPayloadOne(header, buffer);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) {
				return new TokenDictionaryPayloadOne(header, buffer, offsetToPayload);
			}
		}, AbstractTokenDictionaryPayload.TYPE);

		// Turtle Payload
		registerLoader(new PayloadLoader() {
			@Override
			public Payload load(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
				return new TurtlePayloadOne(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
				return new TurtlePayloadOne(header, buffer);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) {
				return new TurtlePayloadOne(header, buffer, offsetToPayload);
			}
		}, AbstractTurtlePayload.TYPE);
	}

	/**
	 * Lazy creation: the first call builds the factory and registers its loaders; later calls
	 * return the same object.
	 */
	public static PayloadOneFactory instance() {
		if(s_instance == null) {
			s_instance = new PayloadOneFactory();
		}
		return s_instance;
	}

	/**
	 * Copies exactly size bytes from stream into a fresh array, then dispatches on the type found
	 * in that copy. For example, size 40 gives a 40-byte buffer holding the two-byte size field,
	 * then the name from index 2, then the type.
	 */
	public Payload load(NmxHeader header, DataInput stream, int size) throws IOException, UnknownPayloadTypeException {
		// Read the entire payload data and then we can give it to the actual payload.
		byte[] buffer = new byte[size];

		try {
			stream.readFully(buffer);
		}
		catch(EOFException e) {
			// A short stream is logged and rethrown as a plain IOException without the
			// EOFException attached, so callers need catch only IOException.
			Log.report(this, 4, Log.VERBOSE, "Payload size " + size + " was not available for reading.");
			throw new IOException("Payload size " + size + " was not available for reading:");
		}

		// Offset 0 works because buffer holds only this payload, starting at its size field.
		NmxField type = PayloadOneHeader.getType(buffer, 0);

		PayloadLoader loader = getLoader(type);

		// An unknown type is not an error. The bytes are kept as a generic payload, and setType
		// records the type just read on it.
		if(loader == null) {
			AbstractGenericPayload payload = new GenericPayloadOne(header, buffer);
			payload.setType(type);
			return payload;
		}

		return loader.load(header, buffer);
	}

	@Override
	public Payload load(NmxHeader header, ByteArray guts, int offsetToPayload) throws IOException {
		NmxField type = getType(guts, offsetToPayload);

		PayloadLoader loader = getLoader(type);

		if(loader == null) {
			AbstractGenericPayload payload = new GenericPayloadOne(header, guts, offsetToPayload);
			payload.setType(type);
			return payload;
		}

		return loader.load(header, guts, offsetToPayload);
	}

	/**
	 * Public alias that returns exactly what getType returns.
	 */
	public NmxField readType(ByteArray guts, int offset) {
		return getType(guts, offset);
	}

	private int getOffsetToType(ByteArray guts, int payloadOffset) {
		return PayloadOneHeader.getOffsetToType(guts,payloadOffset);
	}

	public NmxField getType(ByteArray guts, int offset) {
		// The type field starts after the two-byte size and the variable-length name, as
		// PayloadOneHeader.getOffsetToType computes.
		NmxField type = BinaryRdfFieldLoader.get(true).load(guts, getOffsetToType(guts, offset));

		return type;
	}

	public int getPayloadHeaderSize(ByteArray guts, int offset) {
		// Offset of the extension header block, plus its two-byte length field, plus the block
		// length read there. Example: payloadOffset 0, name 5 bytes, type 7 bytes, block length 12
		// gives a block offset of 0+2+5+7 = 14, so the result is 14+2+12 = 28. Because the block
		// offset already includes payloadOffset, the result is measured from the start of guts.
		return PayloadOneHeader.getOffsetToExtHdrBlk(guts, offset) + 2 + PayloadOneHeader.getExtHdrBlkSize(guts, offset);
	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimOne(NpHeader header, ByteArray steimData, short sampleRate, int numSamples) {
		// The short sample rate is passed straight to SteimTimeSeriesPayloadOne.
		return new SteimTimeSeriesPayloadOne(header, steimData, sampleRate, numSamples);	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimTwo(NpHeader header, ByteArray steimData, short sampleRate, int numSamples) {
		// NP1 has no Steim2 form, so both Steim2 creators throw instead of building a payload.
		throw new UnsupportedOperationException("Steim 2 not available in NP 1.");
	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimOne(NpHeader header, ByteArray steimData, SampleRate sampleRate, int numSamples,
		boolean useGeneric) {
		return new SteimTimeSeriesPayloadOne(header, steimData, sampleRate, numSamples);	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimTwo(NpHeader header, ByteArray steimData, SampleRate sampleRate, int numSamples,
		boolean useGeneric) {
		throw new UnsupportedOperationException("Steim 2 not available in NP 1.");
	}
}
