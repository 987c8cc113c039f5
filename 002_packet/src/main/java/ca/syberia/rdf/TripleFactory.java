package ca.syberia.rdf;

import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

/**
 * Makes triples.
 */
public class TripleFactory
{
    private TripleFactory()
    {
    }

    /**
     * A triple about its prefix.
     *
     * @param isLiteral whether the object is a literal rather than a resource.
     */
    public static Triple triple(NmxField predicate, NmxField object, boolean isLiteral)
    {
        return triple(null, predicate, object, isLiteral);
    }

    public static Triple triple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral)
    {
        return new Triple(subject, predicate, object, isLiteral ? literalType(object) : Triple.ObjectType.URI);
    }

    public static Triple triple(NmxField subject, NmxField predicate, NmxField object, Triple.ObjectType objectType)
    {
        return new Triple(subject, predicate, object, objectType);
    }

    /**
     * @return the triple with the given prefix; a triple that has a prefix keeps its own.
     */
    public static Triple prefixed(NmxField prefix, Triple triple)
    {
        return triple instanceof PrefixedTriple ? triple : new PrefixedTriple(prefix, triple);
    }

    private static Triple.ObjectType literalType(NmxField object)
    {
        if (object instanceof NmxBoolean)
            return Triple.ObjectType.BOOLEAN;
        if (!(object instanceof NmxNumber))
            return Triple.ObjectType.LITERAL;
        Number value = ((NmxNumber) object).getValue();
        if (value instanceof Byte)
            return Triple.ObjectType.BYTE;
        if (value instanceof Short)
            return Triple.ObjectType.SHORT;
        if (value instanceof Integer)
            return Triple.ObjectType.INTEGER;
        if (value instanceof Long)
            return Triple.ObjectType.LONG;
        return Triple.ObjectType.DOUBLE;
    }
}
