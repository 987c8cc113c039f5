package ca.syberia.rdf.brdf;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads triples in binary RDF (see BinaryRdfWriter). NP1 and the later versions write binary RDF
 * the same way.
 */
public class BinaryRdfReader implements RdfReader
{
    public BinaryRdfReader()
    {
    }

    /**
     * @param versionOne whether the triples are read from an NP1 packet.
     */
    public BinaryRdfReader(boolean versionOne)
    {
    }

    @Override
    public Collection<Triple> readTriples(DataInputStream in, int size, NmxField prefix) throws IOException
    {
        List<Triple> triples = new ArrayList<>();
        TripleReader reader = TripleReader.get();
        int bytesRead = 0;
        while (bytesRead < size)
        {
            triples.add(reader.read(prefix, in, true));
            bytesRead += reader.getLastReadSize();
        }
        return triples;
    }
}
