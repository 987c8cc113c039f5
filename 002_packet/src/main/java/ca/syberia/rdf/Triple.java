package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * A statement: subject, predicate and object. A triple may have no subject; it then speaks of
 * its prefix, the data source it comes from (see PrefixedTriple). Triples are equal when their
 * subjects, predicates and objects are equal as strings.
 */
public class Triple
{
    /**
     * What the object is: a resource, a resource named relative to the data source, or a literal
     * of some kind.
     */
    public enum ObjectType
    {
        URI, URI_REFERENCE_DOMAIN_RELATIVE, LITERAL, BOOLEAN, BYTE, SHORT, INTEGER, LONG, DOUBLE
    }

    private final NmxField m_subject;
    private final NmxField m_predicate;
    private final NmxField m_object;
    private final ObjectType m_objectType;

    /**
     * @param subject null for a triple about its prefix.
     */
    public Triple(NmxField subject, NmxField predicate, NmxField object, ObjectType objectType)
    {
        m_subject = subject;
        m_predicate = predicate;
        m_object = object;
        m_objectType = objectType;
    }

    /**
     * @return the subject, or null when the triple is about its prefix.
     */
    public NmxField getSubjectField()
    {
        return m_subject;
    }

    public NmxField getPredicateField()
    {
        return m_predicate;
    }

    public NmxField getObjectField()
    {
        return m_object;
    }

    public ObjectType getObjectType()
    {
        return m_objectType;
    }

    /**
     * @return the subject as a string; empty when there is none.
     */
    public String getSubject()
    {
        return m_subject == null ? "" : m_subject.getString();
    }

    public String getPredicate()
    {
        return m_predicate.getString();
    }

    public String getObject()
    {
        return m_object.getString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Triple))
            return false;
        Triple that = (Triple) obj;
        return getSubject().equals(that.getSubject()) && m_predicate.equals(that.m_predicate) && m_object.equals(that.m_object);
    }

    @Override
    public int hashCode()
    {
        return (getSubject().hashCode() * 31 + m_predicate.hashCode()) * 31 + m_object.hashCode();
    }

    @Override
    public String toString()
    {
        return getSubject() + " " + getPredicate() + " " + getObject();
    }
}
