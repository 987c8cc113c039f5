package ca.syberia.packet.payload.core;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;

import java.util.Collection;

/**
 * <h1>RDFPayload</h1>
 * <p>
 * The <code>RDFPayload</code> interface defines and manages RDF metadata
 * carried in a payload, as statements of the form
 * <code>subject``-``predicate``-``object</code>.
 */
public interface RDFPayload extends Payload {

    /**
     * Same statements as getRdfModel, returned as a plain collection.
     */
    public Collection<Triple> getTriples();

    /**
     * Accept a RdfModel and return the triples of this payload through it.
     *
     * @param triples
     * @return the model of triples
     */
    RdfModel getTriples(RdfModel triples);


    /**
     * @return the list of triples
     */
    RdfModelReadOnly getRdfModel();


    /**
     * Single entry point for adding a statement. The MetadataPayload helpers all end up here on
     * their delegate.
     */
    void addTriple(Triple addedTriple);

    void addTriples(RdfModelReadOnly triples);

    /**
     * Takes a whole model at once, unlike addTriples, which adds from a read-only model.
     */
    void setTriples(RdfModel model);
}
