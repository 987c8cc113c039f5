package ca.syberia.rdf;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes triples in some form.
 */
public interface RdfWriter
{
    /**
     * @return the number of bytes written.
     */
    int write(RdfModelReadOnly triples, DataOutput out) throws IOException;
}
