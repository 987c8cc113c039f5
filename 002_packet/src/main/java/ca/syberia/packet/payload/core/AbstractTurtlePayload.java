/*
 * RDF payload whose body is serialized as Turtle text. The model comes from a constructor, where a
 * Turtle string is parsed into triples first, or from the base class using the reader that
 * getRdfReader returns. writeBody streams the model through the shared writer. sizeBody measures a
 * Turtle string that is rendered once and cached until payloadChanged clears it.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayInputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractTurtlePayload extends AbstractRdfPayload {

	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_TURTLE;

	/**
	 * One reader and one writer are shared by every instance of this class.
	 */
	private static final RdfReader TURTLE_READER = new TurtleReader();
	private static final RdfWriter TURTLE_WRITER = new TurtleWriter();

	/**
	 * Cached Turtle rendering used only for sizing; it is null until sizeBody first needs it.
	 */
	private String m_turtleString;


	public AbstractTurtlePayload(NmxHeader header, DataInput dataIn) throws UnknownPayloadTypeException, IOException {
		super(header, dataIn);
	}

	public AbstractTurtlePayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
    this(header, new DataInputStream(new FastUnsafeByteArrayInputStream(buffer)));
  }

	public AbstractTurtlePayload(NmxHeader header, NmxField type) {
		super(header, type);
	}

	/**
	 * Builds the payload from the triples parsed out of the turtle string.
	 *
	 */
	public AbstractTurtlePayload(NmxHeader header, NmxField channel, String turtle) throws IOException {
		super(header, channel, new TurtleReader(turtle).getTriples());
	}

	public AbstractTurtlePayload(NmxHeader header, NmxField channel, RdfModel rdfModel) {
		super(header, channel, rdfModel);
	}

	public AbstractTurtlePayload(NmxHeader header, Token type, RdfModel triples) {
		super(header, type, triples);
	}

	public AbstractTurtlePayload(NmxHeader header, ByteArray ba, int offsetToPayload) {
		super(header, ba, offsetToPayload);
	}

	@Override
	public void payloadChanged() {
		// Cleared before the base notification, so a later size reflects the changed model.
		m_turtleString = null;
		super.payloadChanged();
	}

	@Override
	public NmxField getType() {
		return TYPE;
	}

	@Override
	public long getEndTime() {
		// Instantaneous payload: the end time equals the start time.
		return getTime();
	}

	@Override
	protected RdfReader getRdfReader() {
		return TURTLE_READER;
	}


	@Override
	public final int writeBody(DataOutput dataOut) throws IOException {
		RdfModelReadOnly triples = getRdfModel();
		if (triples != null) {
			// Returns the count reported by the writer, or 0 when there is no model.
			return TURTLE_WRITER.write(triples, dataOut);
		} else {
			return 0;
		}
	}

	@Override
	public int sizeBody() {
		if (getRdfModel() == null) {
			return 0;
		}
		// The size is the character length of the rendered Turtle string, not a byte count taken
		// from writeBody.
		return getTurtleString().length();
	}

	private String getTurtleString() {
		if (m_turtleString == null ) {
			// A fresh writer renders the string, and the cached value is reused until the payload
			// changes.
			m_turtleString = new TurtleWriter().getTurtle(getRdfModel());
		}
		return m_turtleString;
	}

}
