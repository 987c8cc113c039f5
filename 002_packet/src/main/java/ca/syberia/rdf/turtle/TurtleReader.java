/*
 * Parses Turtle by hand with one cursor, m_pos, over m_text: parse loops over directives and
 * statements, while readIri, readObject and readString advance the cursor and skipSpace, peek,
 * accept and expect step over white space and comments before punctuation. Prefixes declared
 * earlier resolve prefixed names read later, and each object read becomes one triple through add
 * and TripleFactory. The text constructor parses at once; readTriples builds a fresh reader for
 * each call and wraps its triples with the given prefix.
 */
package ca.syberia.rdf.turtle;

import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.TriplesBundle;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the Turtle that TurtleWriter writes, and plain Turtle of the same kind: @prefix and
 * PREFIX directives, statements with ';' and ',' lists, 'a', IRIs and prefixed names, quoted
 * literals with a language or a datatype, numbers and booleans. Blank nodes, collections, long
 * strings and @base are not read.
 */
public class TurtleReader implements RdfReader
{
    /**
     * The full IRI that the keyword 'a' stands for when used as a predicate.
     */
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

    private String m_text;
    private int m_pos;
    /**
     * Prefix name to namespace; a later directive for the same name replaces the earlier one.
     */
    private final Map<String, String> m_prefixes = new HashMap<>();
    /**
     * Triples in the order read; duplicates are kept here and dropped only when getTriples copies
     * them into a TriplesBundle.
     */
    private final List<Triple> m_triples = new ArrayList<>();

    public TurtleReader()
    {
    }

    /**
     * Parses the whole text now; an IOException names what was expected and the character index
     * where parsing stopped.
     */
    public TurtleReader(String turtle) throws IOException
    {
        parse(turtle);
    }

    /**
     * @return the triples of the text given to the constructor.
     */
    public RdfModelReadOnly getTriples()
    {
        return new TriplesBundle(m_triples);
    }

    /**
     * Reads size bytes of Turtle, one byte a character.
     */
    @Override
    public Collection<Triple> readTriples(DataInputStream in, int size, NmxField prefix) throws IOException
    {
        byte[] bytes = new byte[size];
        // readFully throws EOFException when the stream ends before size bytes.
        in.readFully(bytes);
        // ISO-8859-1 maps each byte to one char, so a multi-byte UTF-8 character becomes several
        // chars.
        TurtleReader reader = new TurtleReader(new String(bytes, StandardCharsets.ISO_8859_1));
        List<Triple> triples = new ArrayList<>();
        // Only the new reader's triples are used; this instance's own prefixes and triples are
        // untouched.
        for (Triple triple : reader.m_triples)
            triples.add(new PrefixedTriple(prefix, triple));
        return triples;
    }

    private void parse(String text) throws IOException
    {
        m_text = text;
        m_pos = 0;
        // Each pass reads one directive or one statement that ends in '.'.
        while (skipSpace())
        {
            // '@prefix' must be lower case; the SPARQL form 'PREFIX' matches in any case.
            if (m_text.startsWith("@prefix", m_pos) || m_text.regionMatches(true, m_pos, "PREFIX", 0, 6))
            {
                // The SPARQL form is the one without '@' and, unlike @prefix, takes no closing
                // '.'.
                boolean sparql = m_text.charAt(m_pos) != '@';
                m_pos += sparql ? 6 : 7;
                skipSpace();
                // The prefix name is the text up to the next colon, trimmed, so 'ex :' still gives
                // 'ex' and ':' alone gives the empty name.
                int colon = m_text.indexOf(':', m_pos);
                if (colon < 0)
                    throw error("prefix name");
                String name = m_text.substring(m_pos, colon).trim();
                m_pos = colon + 1;
                skipSpace();
                m_prefixes.put(name, readIriRef());
                if (!sparql)
                    expect('.');
                continue;
            }
            // A subject can only be an IRI or a prefixed name; anything else fails in readIri.
            NmxField subject = NmxFieldFactory.loadResource(readIri());
            do
            {
                skipSpace();
                NmxField predicate;
                // 'a' is the keyword only when white space follows it, so 'a:x' or 'ab:x' is still
                // read as a prefixed name.
                if (m_text.startsWith("a", m_pos) && m_pos + 1 < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos + 1)))
                {
                    m_pos++;
                    predicate = NmxFieldFactory.loadResource(RDF_TYPE);
                }
                else
                {
                    predicate = NmxFieldFactory.loadResource(readIri());
                }
                do
                {
                    // Each object in a ',' list gives its own triple with the same subject and
                    // predicate.
                    readObject(subject, predicate);
                }
                while (accept(','));
            }
            while (accept(';') && !peek('.'));
            // The peek in the loop test lets a ';' come just before the closing '.', as in 'ex:s
            // ex:p 1 ; .'.
            expect('.');
        }
    }

    private void readObject(NmxField subject, NmxField predicate) throws IOException
    {
        skipSpace();
        char c = current();
        if (c == '"' || c == '\'')
        {
            String value = readString(c);
            NmxField object = NmxFieldFactory.loadLiteral(value);
            // A language tag is stepped over and dropped; the object stays a plain literal of the
            // string.
            if (accept('@'))
            {
                while (m_pos < m_text.length() && (Character.isLetterOrDigit(current()) || current() == '-'))
                    m_pos++;
            }
            else if (m_text.startsWith("^^", m_pos))
            {
                m_pos += 2;
                // A datatype the reader knows turns the text into a number or boolean field;
                // others keep it as text.
                object = typed(value, readIri());
            }
            // Marked literal even when typed, so TripleFactory picks the ObjectType from the kind
            // of field.
            add(subject, predicate, object, true);
        }
        else if (c == '<' || Character.isLetter(c) && !m_text.startsWith("true", m_pos) && !m_text.startsWith("false", m_pos))
        {
            add(subject, predicate, NmxFieldFactory.loadResource(readIri()), false);
        }
        else
        {
            int start = m_pos;
            // Collects a run of number and boolean characters; a '.' counts only when a digit
            // follows, so in '42.' the dot ends the statement and 42 is read as an integer.
            while (m_pos < m_text.length() && "+-.0123456789eEtrufals".indexOf(current()) >= 0
                    && !(current() == '.' && !isDigitAt(m_pos + 1)))
                m_pos++;
            String word = m_text.substring(start, m_pos);
            // Checked in this order: '42' is an integer, '-1.5e3' and '.5' are doubles, and a run
            // such as '1.2.3' matches none and is an error.
            if (word.equals("true") || word.equals("false"))
                add(subject, predicate, typed(word, TurtleWriter.XSD + "boolean"), true);
            else if (word.matches("[+-]?[0-9]+"))
                add(subject, predicate, typed(word, TurtleWriter.XSD + "integer"), true);
            else if (word.matches("[+-]?[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?"))
                add(subject, predicate, typed(word, TurtleWriter.XSD + "double"), true);
            else
                throw error("object");
        }
    }

    /**
     * @return the literal of the given datatype; a plain literal for other datatypes and for
     * values that are not of theirs.
     */
    private static NmxField typed(String value, String datatype)
    {
        try
        {
            // Only datatypes under the XSD namespace TurtleWriter defines are known; any other
            // datatype switches on the empty string and falls to the default.
            switch (datatype.startsWith(TurtleWriter.XSD) ? datatype.substring(TurtleWriter.XSD.length()) : "")
            {
                case "byte":
                    return NmxNumber.get(Byte.valueOf(value));
                case "short":
                    return NmxNumber.get(Short.valueOf(value));
                case "int":
                case "integer":
                    // A value that fits in an int becomes an Integer field, a larger one a Long:
                    // 3000000000 differs from its int cast and stays a Long.
                    long number = Long.parseLong(value);
                    return number == (int) number ? NmxNumber.get((int) number) : NmxNumber.get(Long.valueOf(number));
                case "long":
                    return NmxNumber.get(Long.valueOf(value));
                case "double":
                case "decimal":
                    // A decimal is read as a double, keeping only double precision.
                    return NmxNumber.get(Double.valueOf(value));
                case "boolean":
                    // parseBoolean gives true only for 'true' in any case; every other text
                    // becomes false.
                    return NmxBoolean.get(Boolean.parseBoolean(value));
                default:
                    break;
            }
        }
        catch (NumberFormatException e)
        {
            // not a value of its datatype: kept as text
        }
        // Reached for unknown datatypes and for text that does not parse as its type, such as
        // "abc"^^xsd:int or "300"^^xsd:byte, which is out of byte range.
        return NmxFieldFactory.loadLiteral(value);
    }

    /**
     * Adds a triple; the object type of a literal follows from the kind of field (see TripleFactory).
     */
    private void add(NmxField subject, NmxField predicate, NmxField object, boolean literal)
    {
        m_triples.add(TripleFactory.triple(subject, predicate, object, literal));
    }

    private String readIri() throws IOException
    {
        skipSpace();
        // A full IRI in angle brackets; otherwise a prefixed name resolved against m_prefixes.
        if (peek('<'))
            return readIriRef();
        int colon = m_text.indexOf(':', m_pos);
        if (colon < 0)
            throw error("IRI");
        String namespace = m_prefixes.get(m_text.substring(m_pos, colon));
        // An undeclared prefix is an error rather than a relative IRI.
        if (namespace == null)
            throw error("known prefix");
        StringBuilder local = new StringBuilder();
        m_pos = colon + 1;
        while (m_pos < m_text.length())
        {
            char c = current();
            // A backslash escapes the next character, which is kept as it is, so 'ex:a\.b' gives
            // the local name 'a.b'.
            if (c == '\\' && m_pos + 1 < m_text.length())
            {
                local.append(m_text.charAt(m_pos + 1));
                m_pos += 2;
            }
            else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':' || c == '.' && isLocalAt(m_pos + 1))
            {
                // Also reached for a '.' followed by a name character, so 'ex:v1.2' keeps '1.2'
                // while the dot in 'ex:x.' ends the statement.
                local.append(c);
                m_pos++;
            }
            else
            {
                break;
            }
        }
        // Namespace and local name are joined with nothing between them.
        return namespace + local;
    }

    private boolean isLocalAt(int index)
    {
        // The backslash counts as a name character so that a dot before an escape stays in the
        // name.
        return index < m_text.length() && (Character.isLetterOrDigit(m_text.charAt(index)) || "_-:\\".indexOf(m_text.charAt(index)) >= 0);
    }

    private boolean isDigitAt(int index)
    {
        return index < m_text.length() && Character.isDigit(m_text.charAt(index));
    }

    private String readIriRef() throws IOException
    {
        expect('<');
        int end = m_text.indexOf('>', m_pos);
        if (end < 0)
            throw error("'>'");
        // The IRI ends at the first '>'; escapes inside it are decoded by unescape.
        String iri = unescape(m_text.substring(m_pos, end));
        m_pos = end + 1;
        return iri;
    }

    private String readString(char quote) throws IOException
    {
        // Steps past the opening quote; only the same quote character closes, so a double quote
        // may stand unescaped inside single quotes.
        m_pos++;
        StringBuilder value = new StringBuilder();
        while (m_pos < m_text.length() && current() != quote)
        {
            if (current() == '\\' && m_pos + 1 < m_text.length())
            {
                int end = m_pos + 2;
                char c = m_text.charAt(m_pos + 1);
                if (c == 'u' || c == 'U')
                    end += c == 'u' ? 4 : 8;
                value.append(unescape(m_text.substring(m_pos, Math.min(end, m_text.length()))));
                m_pos = end;
            }
            else
            {
                value.append(current());
                m_pos++;
            }
        }
        // Text that ends before the closing quote fails here with an IOException.
        expect(quote);
        return value.toString();
    }

    private static String unescape(String text) throws IOException
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Ordinary characters, and a backslash that is the last character, pass through
            // unchanged.
            if (c != '\\' || i + 1 >= text.length())
            {
                result.append(c);
                continue;
            }
            char e = text.charAt(++i);
            if (e == 'u' || e == 'U')
            {
                int digits = e == 'u' ? 4 : 8;
                if (i + digits >= text.length())
                    throw new IOException("Bad escape in Turtle: " + text);
                // A non-hex digit here throws NumberFormatException from parseInt rather than an
                // IOException.
                result.appendCodePoint(Integer.parseInt(text.substring(i + 1, i + 1 + digits), 16));
                i += digits;
            }
            else
            {
                int index = "tnr".indexOf(e);
                // \t, \n and \r become control characters; any other escaped character stands for
                // itself, so \b gives 'b' and \" gives a quote.
                result.append(index >= 0 ? "\t\n\r".charAt(index) : e);
            }
        }
        return result.toString();
    }

    /**
     * Skips white space and comments.
     *
     * @return false at the end of the text.
     */
    private boolean skipSpace()
    {
        while (m_pos < m_text.length())
        {
            // A '#' comment runs to the end of the line; the newline is then skipped as white
            // space on the next pass.
            if (current() == '#')
            {
                while (m_pos < m_text.length() && current() != '\n')
                    m_pos++;
            }
            else if (Character.isWhitespace(current()))
            {
                m_pos++;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    private char current()
    {
        // The caller must keep m_pos inside the text; at the end charAt throws
        // StringIndexOutOfBoundsException.
        return m_text.charAt(m_pos);
    }

    private boolean peek(char c)
    {
        // White space and comments are skipped first, so peek moves the cursor even when it
        // answers false.
        return skipSpace() && current() == c;
    }

    private boolean accept(char c)
    {
        if (!peek(c))
            return false;
        m_pos++;
        return true;
    }

    private void expect(char c) throws IOException
    {
        if (!accept(c))
            throw error("'" + c + "'");
    }

    private IOException error(String expected)
    {
        // The position is a zero-based character index into the text, not a line and column.
        return new IOException("Turtle: expected " + expected + " at character " + m_pos);
    }
}
