/*
 * Builds changeable models; load puts the given triples, without duplicates, into a
 * LightWeightTriplesBundle.
 */
package ca.syberia.rdf;

import java.util.Collection;

/**
 * Makes models of triples.
 */
public class RdfModelFactory
{
    private RdfModelFactory()
    {
    }

    public static RdfModel load(Collection<Triple> triples)
    {
        return new LightWeightTriplesBundle(triples);
    }
}
