package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * A triple with the data source it comes from, its prefix. A triple without a subject is about
 * its prefix.
 */
public class PrefixedTriple extends Triple
{
    private final NmxField m_prefix;

    public PrefixedTriple(NmxField prefix, Triple triple)
    {
        super(triple.getSubjectField(), triple.getPredicateField(), triple.getObjectField(), triple.getObjectType());
        m_prefix = prefix;
    }

    public NmxField getPrefix()
    {
        return m_prefix;
    }

    @Override
    public String getSubject()
    {
        if (getSubjectField() == null && m_prefix != null)
            return m_prefix.getString();
        return super.getSubject();
    }
}
