package ca.syberia.rdf;

import java.util.Collection;

/**
 * A set of triples that can be added to. Observers are told of each triple added.
 */
public interface RdfModel extends RdfModelReadOnly
{
    /**
     * @return false when the model already holds the triple.
     */
    boolean addTriple(Triple triple);

    void addTriples(Collection<Triple> triples);

    void addTriplesObserver(TriplesObserver observer);
}
