package ca.syberia.rdf;

import java.util.Collection;

/**
 * A set of triples that can be read.
 */
public interface RdfModelReadOnly extends Iterable<Triple>
{
    int size();

    /**
     * @return a copy of the triples.
     */
    Collection<Triple> getTriples();
}
