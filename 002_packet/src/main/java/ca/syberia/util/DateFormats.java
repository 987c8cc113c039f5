package ca.syberia.util;

/**
 * Shared date formats.
 */
public class DateFormats
{
    private DateFormats()
    {
    }

    /**
     * ISO 8601 in UTC with milliseconds, such as 2024-01-01T00:59:50.250Z.
     */
    public static NmxDateFormat getISO8601WithMillis()
    {
        return new NmxDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }
}
