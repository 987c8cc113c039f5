package ca.syberia.rdf;

/**
 * Told when a model gains or loses a triple.
 */
public interface TriplesObserver
{
    void tripleAdded(Triple triple);

    void tripleRemoved(Triple triple);
}
