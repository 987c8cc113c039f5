package ca.syberia.util;

import java.util.Locale;

/**
 * Formats one number at a time with a printf-style pattern such as "%8d" or "%6.2f". Whole
 * numbers given to a floating pattern are formatted as doubles, and doubles given to an integer
 * pattern are truncated.
 */
public class Format
{
    private final String m_pattern;
    private final boolean m_isFloating;

    public Format(String pattern)
    {
        m_pattern = pattern;
        char conversion = Character.toLowerCase(pattern.charAt(pattern.length() - 1));
        m_isFloating = conversion == 'f' || conversion == 'e' || conversion == 'g';
    }

    public String form(int value)
    {
        return form((long) value);
    }

    public String form(long value)
    {
        if (m_isFloating)
            return form((double) value);
        return String.format(Locale.ROOT, m_pattern, value);
    }

    public String form(double value)
    {
        if (m_isFloating)
            return String.format(Locale.ROOT, m_pattern, value);
        return String.format(Locale.ROOT, m_pattern, (long) value);
    }
}
