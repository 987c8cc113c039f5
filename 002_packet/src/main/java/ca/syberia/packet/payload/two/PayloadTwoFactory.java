/*
 * Builds and parses payloads in the second payload format. The constructor registers one
 * PayloadLoader per type constant. Each loader builds its payload class from a DataInput, a byte
 * array, or a shared ByteArray at an offset. The load methods read the one-byte type token two
 * bytes into the payload, just after its size field, and hand the bytes to the loader registered
 * for that token. A token with no loader yields a GenericPayloadTwo stamped with that type. The
 * create methods build Steim and BinaryRdf payloads directly from data the caller already holds,
 * and one shared instance comes from instance().
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.TypeAlreadyRegisteredException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractNmxpTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.core.AbstractRetransmitRequestPayload;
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

public class PayloadTwoFactory extends AbstractPayloadFactory {


	/**
	 * Builds a BinaryRdf payload from its name alone with no model; the overload below also takes
	 * the model.
	 */
	@Override
	public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header, NmxField rdfName) {
		return new BinaryRdfPayloadTwo(header, rdfName);
	}

	@Override
	public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header, NmxField rdfName, RdfModelReadOnly model) {
		return new BinaryRdfPayloadTwo(header, rdfName, model);
	}

	/**
	 * The short sampleRate forms always build the plain Steim classes; only the SampleRate
	 * overloads can choose the generic-sample-decoding ones.
	 */
	@Override
	public AbstractSteimTimeSeriesPayload createSteimOne(NpHeader header, ByteArray guts, short sampleRate, int numSamples) {
		return new SteimOneTimeSeriesPayloadTwo(header, guts, sampleRate, numSamples);
	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimTwo(NpHeader header, ByteArray guts, short sampleRate, int numSamples) {
		return new SteimTwoTimeSeriesPayloadTwo(header, guts, sampleRate, numSamples);
	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimOne(NpHeader header, ByteArray guts, SampleRate sampleRate, int numSamples, boolean loadFullGenericSampleDecoding) {
		// False keeps the plain Steim one class. True selects the class that also does generic
		// sample decoding, which is registered under its own type string further down.
		if (!loadFullGenericSampleDecoding)
			return new SteimOneTimeSeriesPayloadTwo(header, guts, sampleRate, numSamples);

		return new SteimOneGenericSampleDecodingTimeSeriesPayloadTwo(header, guts, sampleRate, numSamples);

	}

	@Override
	public AbstractSteimTimeSeriesPayload createSteimTwo(NpHeader header, ByteArray guts, SampleRate sampleRate, int numSamples, boolean loadFullGenericSampleDecoding) {
		if (!loadFullGenericSampleDecoding)
			return new SteimTwoTimeSeriesPayloadTwo(header, guts, sampleRate, numSamples);
		return new SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo(header, guts, sampleRate, numSamples);
	}

	/**
	 * Private, so instances come only from instance(), and every loader is registered before the
	 * first load call. This constructor declares no exception, so TypeAlreadyRegisteredException
	 * must be unchecked, and any such exception passes out of instance().
	 */
	private PayloadTwoFactory() {
		super();
		registerWellKnownTypes();
	}

	/**
	 * Nine loaders, each keyed by the type constant of the payload class it builds; final so a
	 * subclass cannot change what the constructor registers.
	 */
	@Override
	protected final void registerWellKnownTypes() throws TypeAlreadyRegisteredException {
		addNmxpTimeSeries();
		addSteim1TimeSeries();
		addSteim1TimeSeriesWithGenericSampleDecoding();
		addSteim2TimeSeries();
		addSteim2TimeSeriesWithGenericSampleDecoding();
		addBinaryRdf();
		addTokenDictionary();
		addTurtle();
		addReTxRequest();
	}

	/**
	 * Every loader here follows one pattern. Its three load overloads match the three sources: a
	 * stream, a whole byte array, or a shared ByteArray plus the offset where this payload starts.
	 * Each overload only calls the matching constructor.
	 */
	private void addReTxRequest() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
				return new RetransmitRequestPayloadTwo(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream) throws UnknownPayloadTypeException, IOException {
				return new RetransmitRequestPayloadTwo(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				return new RetransmitRequestPayloadTwo(header, source, offsetToThisPayload);
			}
		}, AbstractRetransmitRequestPayload.TYPE);
	}

	private void addTurtle() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException,
				IOException {
				return new TurtlePayloadTwo(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream) throws UnknownPayloadTypeException, IOException {
				return new TurtlePayloadTwo(header, stream);
			}


			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				return new TurtlePayloadTwo(header, source, offsetToThisPayload);
			}
		}, AbstractTurtlePayload.TYPE);

	}


	private void addTokenDictionary() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream) throws IOException {
				return new TokenDictionaryPayloadTwo(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] source) throws IOException {
				return new TokenDictionaryPayloadTwo(header, source);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				return new TokenDictionaryPayloadTwo(header, source, offsetToThisPayload);
			}
		}, AbstractTokenDictionaryPayload.TYPE);

	}

	private void addBinaryRdf() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream)
				throws UnknownPayloadTypeException, IOException {
				return new BinaryRdfPayloadTwo(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream) throws UnknownPayloadTypeException,
				IOException {
				return new BinaryRdfPayloadTwo(header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source,
				int offsetToThisPayload) throws UnknownPayloadTypeException {
				return new BinaryRdfPayloadTwo(header, source, offsetToThisPayload);
			}

		}, AbstractBinaryRdfPayload.TYPE);
	}

	/**
	 * The time series loaders cast the header to NpHeader, so they need a header of that class and
	 * throw ClassCastException for any other NmxHeader.
	 */
	private void addSteim2TimeSeriesWithGenericSampleDecoding() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				// Only the ByteArray path calls loadSampleDecoding straight after construction;
				// the stream and byte array paths return the payload as constructed. All four
				// Steim loaders share this split.
				SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo payload = new SteimTwoGenericSampleDecodingTimeSeriesPayloadTwo((NpHeader)header, source, offsetToThisPayload);
				payload.loadSampleDecoding();
				return payload;
			}
		}, AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM2_GENERIC_SAMPLE_DECODING);
	}

	private void addSteim2TimeSeries() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimTwoTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream) throws UnknownPayloadTypeException,
				IOException {
				return new SteimTwoTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				SteimTwoTimeSeriesPayloadTwo payload = new SteimTwoTimeSeriesPayloadTwo((NpHeader)header, source, offsetToThisPayload);
				payload.loadSampleDecoding();
				return payload;
			}
		}, AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM2);
	}
	private void addSteim1TimeSeriesWithGenericSampleDecoding() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimOneGenericSampleDecodingTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimOneGenericSampleDecodingTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				SteimOneGenericSampleDecodingTimeSeriesPayloadTwo payload = new SteimOneGenericSampleDecodingTimeSeriesPayloadTwo((NpHeader)header, source, offsetToThisPayload);
				payload.loadSampleDecoding();
				return payload;
			}

		}, AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1_GENERIC_SAMPLE_DECODING);
	}

	private void addSteim1TimeSeries() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {

			@Override
			public Payload load(NmxHeader header, DataInput stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimOneTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream)
				throws UnknownPayloadTypeException, IOException {
				return new SteimOneTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				SteimOneTimeSeriesPayloadTwo payload = new SteimOneTimeSeriesPayloadTwo((NpHeader)header, source, offsetToThisPayload);
				payload.loadSampleDecoding();
				return payload;
			}

		}, AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1);
	}

	private void addNmxpTimeSeries() throws TypeAlreadyRegisteredException {
		registerLoader(new PayloadLoader() {
			@Override
			public Payload load(NmxHeader header, DataInput stream)
				throws UnknownPayloadTypeException, IOException {
				return new NmxpTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, byte[] stream)
				throws UnknownPayloadTypeException, IOException {
				return new NmxpTimeSeriesPayloadTwo((NpHeader) header, stream);
			}

			@Override
			public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) {
				// Unlike the Steim loaders, this ByteArray path does not call loadSampleDecoding.
				return new NmxpTimeSeriesPayloadTwo((NpHeader)header, source,
					offsetToThisPayload);
			}

		}, AbstractNmxpTimeSeriesPayload.TYPE);

	}

	// Lazily created singleton instance
	private static PayloadTwoFactory s_instance = null;

	/**
	 * The first call creates the factory and, through its constructor, every loader registration;
	 * later calls return that same object.
	 */
	public static PayloadTwoFactory instance() {
		if (s_instance == null)
			s_instance = new PayloadTwoFactory();
		return s_instance;
	}

	/**
	 * Copies exactly payloadSize bytes off the stream into a new buffer and then dispatches on the
	 * type token. A negative payloadSize fails at array creation with NegativeArraySizeException.
	 */
	public Payload load(NmxHeader header, DataInput dataStream, int payloadSize) throws IOException, UnknownPayloadTypeException {
		byte[] payloadGuts = new byte[payloadSize];
		try {
			// readFully either fills the whole buffer or throws EOFException on a short stream.
			// That case is logged and rethrown as a plain IOException that carries the size but
			// not the EOFException as its cause.
			dataStream.readFully(payloadGuts);
		} catch (EOFException e) {
			Log.report(this, 4, Log.VERBOSE, "Payload size " + payloadSize + " was not available for reading.");
			throw new IOException("Payload size " + payloadSize + " was not available for reading:");
		}

		// Offset 0 because the buffer begins at this payload's size field, so the type is the
		// unsigned byte at index 2. For bytes 00 1A 05 the token looked up is 5.
		NmxField type = PayloadTwoHeader.readType(payloadGuts, 0);

		PayloadLoader loader = getLoader(type);
		// An unregistered token is not an error: the bytes are kept in a GenericPayloadTwo, and
		// setType records the token read above so the type is not lost.
		if (loader == null) {
			AbstractGenericPayload payload = new GenericPayloadTwo(header, payloadGuts);
			payload.setType(type);
			return payload;
		}
		// The loader receives the copied bytes rather than the stream, so nothing more is read
		// from dataStream.
		return loader.load(header, payloadGuts);
	}

	/**
	 * Same dispatch as the stream form but over the shared ByteArray, with no copy.
	 * offsetToThisPayload marks this payload's size field, and the type is read two bytes past it.
	 */
	@Override
	public Payload load(NmxHeader header, ByteArray source, int offsetToThisPayload) throws IOException {
		NmxField type = PayloadTwoHeader.readType(source, offsetToThisPayload);
		PayloadLoader loader = getLoader(type);
		if (loader == null) {
			AbstractGenericPayload payload = new GenericPayloadTwo(header, source, offsetToThisPayload);
			payload.setType(type);
			return payload;
		}
		return loader.load(header, source, offsetToThisPayload);
	}

}
