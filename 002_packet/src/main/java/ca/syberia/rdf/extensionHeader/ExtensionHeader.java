/*
 * Wraps one triple as a PrefixedTriple of the header's data source and hands every accessor, its
 * size and its writing to that triple. Size and write both go through BinaryRdfWriter on the
 * triple's own subject field, so a triple without a subject is written without one.
 */
package ca.syberia.rdf.extensionHeader;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.brdf.BinaryRdfWriter;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A triple in a header, prefixed with the data source of the header. It is written in binary RDF.
 */
public class ExtensionHeader
{
    private final PrefixedTriple m_triple;

    public ExtensionHeader(NmxField prefix, Triple triple)
    {
        m_triple = new PrefixedTriple(prefix, triple);
    }

    public Triple getTriple()
    {
        return m_triple;
    }

    public NmxField getPrefix()
    {
        return m_triple.getPrefix();
    }

    public String getSubject()
    {
        // For a triple without a subject this is the prefix's string rather than an empty one.
        return m_triple.getSubject();
    }

    public NmxField getPredicate()
    {
        return m_triple.getPredicateField();
    }

    public NmxField getObject()
    {
        return m_triple.getObjectField();
    }

    public Triple.ObjectType getObjectType()
    {
        return m_triple.getObjectType();
    }

    /**
     * @return the size in bytes.
     */
    public int size()
    {
        return BinaryRdfWriter.getSize(m_triple);
    }

    public void write(DataOutput out) throws IOException
    {
        BinaryRdfWriter.write(m_triple, out);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Triple.equals compares through getSubject, so two subjectless headers with different
        // prefixes are not equal.
        return obj instanceof ExtensionHeader && m_triple.equals(((ExtensionHeader) obj).m_triple);
    }

    @Override
    public int hashCode()
    {
        return m_triple.hashCode();
    }

    @Override
    public String toString()
    {
        return m_triple.toString();
    }
}
