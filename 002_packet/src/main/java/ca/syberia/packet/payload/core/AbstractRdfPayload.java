/*
 * Keeps a payload's RDF triples in one of two forms, a live RdfModel or a plain collection, and
 * parses them from the payload's byte array only when they are first asked for. getTriples is the
 * lazy entry point. It takes the collection from the model if one is set; otherwise it reads the
 * body through the subclass's RdfReader via loadTriples and loadBody. The payload registers as an
 * observer on any model it holds, so triples added or removed there, or added through addTriple,
 * mark the payload changed. The two cached fields are read and written under m_rdfMutex.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TriplesObserver;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import net.jcip.annotations.GuardedBy;

/**
 * Uses delegation to implement RDFPayload.
 * 
 */
public abstract class AbstractRdfPayload extends AbstractPayload implements
		RDFPayload, TriplesObserver {

	/**
	 * Lock for m_rdfModel and m_triples. Java monitors are reentrant, so addTriples and
	 * getRdfModel can call other locked methods while holding it.
	 */
	private final Object m_rdfMutex = new Object();

	@GuardedBy("m_rdfMutex")
	private RdfModel m_rdfModel;

	/**
	 * Cached triple collection. Null means it has not yet been derived, either from the model or
	 * from the byte array.
	 */
	@GuardedBy("m_rdfMutex")
	private Collection<Triple> m_triples;

	public AbstractRdfPayload(NmxHeader header, DataInput stream)
			throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	public AbstractRdfPayload(NmxHeader header, NmxField name) {
		super(header, name);
	}

	public AbstractRdfPayload(NmxHeader header, NmxField name,
			RdfModelReadOnly rdf) {
		super(header, name);
		addTriples(rdf);
	}

	public AbstractRdfPayload(NmxHeader header, AbstractRdfPayload payload)
			throws IOException {
		super(header, payload);
	}
	
    public AbstractRdfPayload(NmxHeader header, ByteArray guts, int offsetToPayload) throws UnknownPayloadTypeException
    {
        super(header,guts,offsetToPayload);
    }

	protected abstract RdfReader getRdfReader();

	@Override
	public final void reset(NmxHeader header, ByteArray buffer,
			int offsetToPayload) {
		// Cached triples are dropped before the new buffer is installed, so the next getTriples
		// parses the new body instead of returning the old one.
		resetTriples();
		super.reset(header, buffer, offsetToPayload);
	}

	@Override
	public final void setTriples(RdfModel rdfModel) {
		synchronized (m_rdfMutex) {
			if (rdfModel != null) {
				// Clearing the collection makes the next getTriples take its triples from the new
				// model. A null model is ignored, but payloadChanged still runs.
				m_triples = null;
				m_rdfModel = rdfModel;
				m_rdfModel.addTriplesObserver(this);
			}
		}

		payloadChanged();
	}

	/**
	 * Called from loadBody. A null result from the reader leaves the cached state untouched.
	 */
	private void setTriples(Collection<Triple> triples) {
		if (triples != null) {
			m_rdfModel = null;
			m_triples = triples;
		}
	}

	@Override
	public final void tripleAdded(Triple triple) {
		payloadChanged();
	}

	@Override
	public final void tripleRemoved(Triple triple) {
		payloadChanged();
	}

	private void resetTriples() {
		synchronized (m_rdfMutex) {
			m_rdfModel = null;
			m_triples = null;
		}
	}

	@Override
	public final void addTriple(Triple original) {
		// Triples are rewritten with this payload's data source before being stored, so duplicate
		// checks apply to the prefixed form.
		Triple triple = TripleFactory.prefixed(getDataSource(), original);
		synchronized (m_rdfMutex) {
			if (m_rdfModel != null) {
				if (m_rdfModel.addTriple(triple)) {
					if (m_triples != null) {
						m_triples.add(triple);
					}

					// Only a triple the model reports as new marks the payload changed; a
					// duplicate changes nothing.
					payloadChanged();
				}
			} else {
				// Triples still only in the byte array are parsed first, so they are kept.
				getTriples();
				if (m_triples == null) {
					m_triples = new LinkedHashSet<Triple>();
				}

				if (m_triples.add(triple)) {
					payloadChanged();
				}
			}
		}
	}

	@Override
	public final void addTriples(RdfModelReadOnly triples) {
		synchronized (m_rdfMutex) {
			// The lock is held across the whole loop, so readers of getTriples wait until every
			// triple has been added.
			for (Triple triple : triples) {
				addTriple(TripleFactory.prefixed(getDataSource(), triple));
			}
		}
	}

	@Override
	public final Collection<Triple> getTriples() {
		synchronized (m_rdfMutex) {
			if (m_triples == null) {
				if (m_rdfModel == null) {
					if (hasByteArray()) {
						loadTriples();
					}
				} else {
					m_triples = m_rdfModel.getTriples();
				}
			}

			// Returns an empty set rather than null when there is no model and no byte array, or
			// when the reader returned null.
			if( m_triples==null ) {
				return Collections.emptySet();
			}
			else {
				return m_triples;
			}
		}
	}

	@Override
	public final RdfModelReadOnly getRdfModel() {
		synchronized (m_rdfMutex) {
			if (m_rdfModel == null && getTriples()!=null ) {
				// Meta bands get a full model built by RdfModelFactory; other bands get a
				// LightWeightTriplesBundle over the same triples. Either way the payload then
				// observes the model.
				if ((getBandId() != null) && getBandId().isMeta()) {
					m_rdfModel = RdfModelFactory.load(getTriples());
				} else {
					m_rdfModel = new LightWeightTriplesBundle(getTriples());
				}

				m_rdfModel.addTriplesObserver(this);
			}

			return m_rdfModel == null ? TriplesBundle.EMPTY_BUNDLE : m_rdfModel;
		}
	}

	@Override
	public RdfModel getTriples(RdfModel rdf) {
		rdf.addTriples(getTriples());
		return rdf;
	}

	/**
	 * Parses the whole remaining body, passing available() on the body stream as the body size. An
	 * IOException is rethrown as an unchecked NP exception.
	 */
	private void loadTriples() {
		try {
			DataInputStream stream = getBodyStream();
			loadBody(stream, stream.available());
		} catch (IOException e) {
			throw NpExceptionFactory.instance().create("Could not load triples", e);
		}
	}

	@Override
	public final void loadBody(DataInputStream stream, int bodySize)
			throws IOException {
		Collection<Triple> bundle = getRdfReader().readTriples(stream,
				bodySize, getDataSource());
		setTriples(bundle);
	}

	@Override
	public void validate() {
		Collection<Triple> triples;
		// NP exceptions from parsing pass through unchanged; any other failure is wrapped as a
		// parse error.
		try {
			triples = getTriples();
		} catch (NPException e) {
			throw e;
		} catch (Exception e) {
			throw NpExceptionFactory.instance().create("Cannot parse RDF", e);
		}

		// A body that parses to no triples is rejected, just as one that fails to parse.
		if (triples == null || triples.isEmpty()) {
			throw NpExceptionFactory.instance().create(
					"No triples found in payload");
		}
	}

	@Override
	public final boolean equals(Object obj) {
		return super.equals(obj) && isEquals(obj);
	}

	/**
	 * Order does not matter: the collections must be the same object, or have the same size with
	 * one containing all of the other. For example {a,b} equals {b,a}, but {a,b} does not equal
	 * {a}.
	 */
	private boolean isEquals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof AbstractRdfPayload)) {
			return false;
		}

		RDFPayload that = (RDFPayload) obj;

		Collection<Triple> thatTriples = that.getTriples();
		Collection<Triple> thisTriples = getTriples();

		if (thatTriples == thisTriples) {
			return true;
		}

		if (thisTriples.size() == thatTriples.size()) {
			return thatTriples.containsAll(thisTriples);
		}

		return false;
	}
}
