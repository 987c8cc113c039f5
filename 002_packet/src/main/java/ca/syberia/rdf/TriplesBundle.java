/*
 * Keeps its own LinkedHashSet of the triples given, so the order of first appearance holds and
 * equal triples collapse to one.
 */
package ca.syberia.rdf;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Triples in the order they were given, without duplicates.
 */
public class TriplesBundle implements RdfModelReadOnly
{
    public static final TriplesBundle EMPTY_BUNDLE = new TriplesBundle(Collections.<Triple>emptySet());

    /**
     * Protected so that LightWeightTriplesBundle can add to the same set directly.
     */
    protected final Set<Triple> m_triples;

    public TriplesBundle(Collection<Triple> triples)
    {
        m_triples = new LinkedHashSet<>(triples);
    }

    @Override
    public int size()
    {
        return m_triples.size();
    }

    @Override
    public Collection<Triple> getTriples()
    {
        return new LinkedHashSet<>(m_triples);
    }

    @Override
    public Iterator<Triple> iterator()
    {
        // An unmodifiable view, so remove on the iterator cannot change the bundle.
        return Collections.unmodifiableSet(m_triples).iterator();
    }
}
