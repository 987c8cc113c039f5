package ca.syberia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date format in UTC for times given in seconds since 1970. The default pattern is
 * yyyy-MM-dd-HH-mm-ss.
 */
public class NmxDateFormat
{
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd-HH-mm-ss";

    private final SimpleDateFormat m_format;

    public NmxDateFormat()
    {
        this(DEFAULT_PATTERN);
    }

    public NmxDateFormat(String pattern)
    {
        m_format = new SimpleDateFormat(pattern);
        m_format.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_format.setLenient(false);
    }

    public String format(long epochSeconds)
    {
        return m_format.format(new Date(epochSeconds * 1000L));
    }

    public String format(double epochSeconds)
    {
        return m_format.format(new Date(Math.round(epochSeconds * 1000.0)));
    }

    public String formatNanos(long epochNanos)
    {
        return m_format.format(new Date(Time.nanosToMillis(epochNanos)));
    }

    /**
     * Text that does not match the pattern gives a date before 1970, which callers reject.
     */
    public Date parseDate(String text)
    {
        try
        {
            return m_format.parse(text);
        }
        catch (ParseException e)
        {
            return new Date(Long.MIN_VALUE);
        }
    }
}
