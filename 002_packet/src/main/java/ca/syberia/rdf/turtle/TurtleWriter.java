/*
 * Turns an RDF model into Turtle text. getTurtle writes each triple as subject, predicate and
 * object followed by " .". While it does so, iri records in a boolean array which namespaces the
 * shortened names used. The @prefix lines are added only after the body is built, so only
 * namespaces that were actually used get declared. write sends the text through
 * DataOutput.writeBytes, which keeps the low byte of each char. Because all output is ASCII, the
 * returned char count equals the number of bytes written.
 */
package ca.syberia.rdf.turtle;

import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes triples as Turtle, one statement a line, in ASCII only: other characters are written as
 * \\u escapes, or \\U escapes above U+FFFF, so the text takes one byte per character. With
 * prefixing, the namespaces in NAMESPACES that the triples use are declared and their names
 * shortened.
 */
public class TurtleWriter implements RdfWriter
{
    static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    /**
     * Prefixes and their namespaces.
     */
    static final String[][] NAMESPACES = {
        { "nmx", "http://nmx.ca/04/" },
        { "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#" },
        { "rdfs", "http://www.w3.org/2000/01/rdf-schema#" },
        { "dcterms", "http://purl.org/dc/terms/" },
        { "xsd", XSD } };

    private final boolean m_usePrefixes;

    public TurtleWriter()
    {
        this(true);
    }

    public TurtleWriter(boolean usePrefixes)
    {
        m_usePrefixes = usePrefixes;
    }

    public String getTurtle(RdfModelReadOnly triples)
    {
        // used[i] parallels NAMESPACES[i] and is set by iri during the body pass, which must
        // finish before the prefix block is built.
        boolean[] used = new boolean[NAMESPACES.length];
        StringBuilder body = new StringBuilder();
        for (Triple triple : triples)
        {
            body.append(iri(triple.getSubject(), used)).append(' ');
            body.append(iri(triple.getPredicate(), used)).append(' ');
            body.append(object(triple, used)).append(" .\n");
        }
        StringBuilder turtle = new StringBuilder();
        for (int i = 0; i < NAMESPACES.length; i++)
        {
            if (used[i])
                turtle.append("@prefix ").append(NAMESPACES[i][0]).append(": <").append(NAMESPACES[i][1]).append("> .\n");
        }
        // The blank line separating prefixes from statements is added only when at least one
        // prefix was declared.
        if (turtle.length() > 0)
            turtle.append('\n');
        return turtle.append(body).toString();
    }

    @Override
    public int write(RdfModelReadOnly triples, DataOutput out) throws IOException
    {
        String turtle = getTurtle(triples);
        out.writeBytes(turtle);
        return turtle.length();
    }

    private String object(Triple triple, boolean[] used)
    {
        String value = triple.getObject();
        // BOOLEAN and INTEGER values are written bare and rely on Turtle's shorthand forms. The
        // other numeric types get an xsd datatype, and every remaining type becomes a quoted plain
        // literal.
        switch (triple.getObjectType())
        {
            case URI:
            case URI_REFERENCE_DOMAIN_RELATIVE:
                return iri(value, used);
            case BOOLEAN:
            case INTEGER:
                return value;
            case BYTE:
                return typed(value, "byte", used);
            case SHORT:
                return typed(value, "short", used);
            case LONG:
                return typed(value, "long", used);
            case DOUBLE:
                return typed(value, "double", used);
            default:
                return quote(value);
        }
    }

    private String typed(String value, String xsdType, boolean[] used)
    {
        // For example, value 5 with "short" gives "5"^^xsd:short when prefixing, because the
        // datatype IRI goes through iri like any other.
        return quote(value) + "^^" + iri(XSD + xsdType, used);
    }

    private String iri(String iri, boolean[] used)
    {
        if (m_usePrefixes)
        {
            // Namespaces are tried in array order, and the first one whose remainder fits the
            // local-name pattern wins.
            for (int i = 0; i < NAMESPACES.length; i++)
            {
                // An IRI outside the namespace gets an empty local part. The empty part fails the
                // pattern, which needs at least one character, so an IRI equal to the bare
                // namespace is also written in full.
                String local = iri.startsWith(NAMESPACES[i][1]) ? iri.substring(NAMESPACES[i][1].length()) : "";
                if (local.matches("[A-Za-z0-9_][A-Za-z0-9_/-]*"))
                {
                    used[i] = true;
                    // Slashes are backslash-escaped in the local name, so local "a/b" becomes
                    // prefix:a\/b.
                    return NAMESPACES[i][0] + ':' + local.replace("/", "\\/");
                }
            }
        }
        StringBuilder text = new StringBuilder("<");
        // Iterating code points rather than chars turns a surrogate pair into a single \U escape.
        for (int c : iri.codePoints().toArray())
        {
            // Space, control characters, non-ASCII characters and characters Turtle forbids inside
            // IRIs are escaped.
            if (c <= ' ' || c > '~' || "<>\"{}|^`\\".indexOf(c) >= 0)
                text.append(escape(c));
            else
                text.append((char) c);
        }
        return text.append('>').toString();
    }

    private static String quote(String value)
    {
        StringBuilder text = new StringBuilder("\"");
        for (int c : value.codePoints().toArray())
        {
            if (c == '"' || c == '\\')
                text.append('\\').append((char) c);
            else if (c == '\n')
                text.append("\\n");
            else if (c == '\r')
                text.append("\\r");
            else if (c == '\t')
                text.append("\\t");
            else if (c < ' ' || c > '~')
                text.append(escape(c));
            else
                text.append((char) c);
        }
        return text.append('"').toString();
    }

    private static String escape(int c)
    {
        return String.format(c > 0xFFFF ? "\\U%08X" : "\\u%04X", c);
    }
}
