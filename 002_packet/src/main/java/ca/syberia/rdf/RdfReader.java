package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * Reads triples written in some form.
 */
public interface RdfReader
{
    /**
     * Reads the triples in the next size bytes.
     *
     * @param prefix the data source the triples come from.
     */
    Collection<Triple> readTriples(DataInputStream in, int size, NmxField prefix) throws IOException;
}
