package ca.syberia.rdf.brdf;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;
import ca.syberia.util.EqualsHelper;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * Writes triples in binary RDF: for each triple a header byte, then the subject, predicate and
 * object fields. The header byte holds the object type (its ordinal) and, in its top bit, whether
 * a subject follows. A triple without a subject is about the prefix of the data it is read from.
 */
public class BinaryRdfWriter
{
    static final int HAS_SUBJECT = 0x80;

    /**
     * @param prefix the data source the triples are written for; a triple about another prefix is
     * written with that prefix as its subject.
     * @return the number of bytes written.
     */
    public int write(NmxField prefix, Collection<Triple> triples, DataOutput out) throws IOException
    {
        int written = 0;
        for (Triple triple : triples)
            written += write(subjectFor(prefix, triple), triple, out);
        return written;
    }

    private static NmxField subjectFor(NmxField prefix, Triple triple)
    {
        if (triple.getSubjectField() == null && triple instanceof PrefixedTriple
                && !EqualsHelper.equalsCheckingNull(((PrefixedTriple) triple).getPrefix(), prefix))
            return ((PrefixedTriple) triple).getPrefix();
        return triple.getSubjectField();
    }

    /**
     * Writes the triple as it is, without a subject when it has none.
     *
     * @return the number of bytes written.
     */
    public static int write(Triple triple, DataOutput out) throws IOException
    {
        return write(triple.getSubjectField(), triple, out);
    }

    private static int write(NmxField subject, Triple triple, DataOutput out) throws IOException
    {
        out.writeByte((subject == null ? 0 : HAS_SUBJECT) | triple.getObjectType().ordinal());
        if (subject != null)
            subject.write(out);
        triple.getPredicateField().write(out);
        triple.getObjectField().write(out);
        return getSize(subject, triple);
    }

    /**
     * @return the size of the triple as write(Triple, DataOutput) writes it.
     */
    public static int getSize(Triple triple)
    {
        return getSize(triple.getSubjectField(), triple);
    }

    private static int getSize(NmxField subject, Triple triple)
    {
        return 1 + (subject == null ? 0 : subject.getByteSize()) + triple.getPredicateField().getByteSize()
                + triple.getObjectField().getByteSize();
    }
}
