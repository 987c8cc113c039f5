/*
 * Adds triples to the inherited insertion-ordered set and tells each observer, in the order they
 * were registered, of every triple that was new to the set.
 */
package ca.syberia.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A bundle of triples that can be added to.
 */
public class LightWeightTriplesBundle extends TriplesBundle implements RdfModel
{
    private final List<TriplesObserver> m_observers = new ArrayList<>();

    public LightWeightTriplesBundle(Collection<Triple> triples)
    {
        super(triples);
    }

    @Override
    public boolean addTriple(Triple triple)
    {
        // A triple equal to one already held, by subject, predicate and object strings, returns
        // false here before any observer hears of it.
        if (!m_triples.add(triple))
            return false;
        for (TriplesObserver observer : m_observers)
            observer.tripleAdded(triple);
        return true;
    }

    @Override
    public void addTriples(Collection<Triple> triples)
    {
        for (Triple triple : triples)
            addTriple(triple);
    }

    @Override
    public void addTriplesObserver(TriplesObserver observer)
    {
        m_observers.add(observer);
    }
}
