/*
 * Matches non-command packets by the string form of their band id against prefix or suffix
 * patterns. A lone "*" yields the shared always-matcher. Otherwise the text is split on commas,
 * and each piece becomes a starts-with or ends-with filter; several pieces are ORed together.
 * Patterns are checked when the matcher is built, so malformed text fails at creation instead of
 * during matching.
 */
package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

/**
 * Supports very limited start/end wildcarding, mainly to support start/end
 * wildcarding on band codes. Examples being *HEZ and HEZ*
 * <P>
 * Composite matching is supported by providing a comma separated list of
 * filters. The resulting matching conditions are combined using "OR". Example:
 * *HEZ,2HE*,3LO* - Matches HEZ,2HEZ,2HE1,2HE2 (bands from 3ECE and 3ECN
 * instrument typically).
 *
 */
public class BandIdNpPacketMatcher implements NmxPacketMatcher
{
    public static final String WILDCARD = "*";
    private final StringFilter m_filter;

    public static NmxPacketMatcher create(String filterString)
    {
        // Only the whole string "*" is treated as match-all.
        if (filterString.equals(WILDCARD))
            return NmxPacketMatcher.ALWAYS_MATCHER;

        return new BandIdNpPacketMatcher(filterString);
    }

    private BandIdNpPacketMatcher(String filterString)
    {
        final String[] filterStrings = filterString.split(",");
        if (filterStrings.length == 1)
        {
            // A single pattern is used as given, without the trimming applied to comma-separated
            // pieces, so surrounding spaces stay part of it.
            m_filter = buildStringFilter(filterString);
        }
        else
        {
            final StringFilter[] filters = new StringFilter[filterStrings.length];

            for (int i = 0; i < filterStrings.length; i++)
            {
                filters[i] = buildStringFilter(filterStrings[i].trim());
            }

            m_filter = new AnyCompositeFilter(filters);
        }
    }

    private StringFilter buildStringFilter(String filterString)
    {
        // Rejects empty or one-character pieces, so a list such as "HEZ,*" throws instead of
        // matching everything.
        if (filterString.length() < 2)
            throw new IllegalArgumentException("Filter must start or end with " + WILDCARD
                    + " with some other characters (" + filterString + ')');

        final StringFilter stringFilter;
        // The leading star is tested first: "*HEZ" becomes ends-with "HEZ", "2HE*" starts-with
        // "2HE", and "*HE*" ends-with the literal "HE*".
        if (filterString.startsWith(WILDCARD))
        {
            stringFilter = new EndsWithStringFilter(filterString.substring(1));
        }
        else if (filterString.endsWith(WILDCARD))
        {
            stringFilter = new StartsWithStringFilter(filterString.substring(0, filterString.length() - 1));
        }
        else
        {
            throw new IllegalArgumentException("Filter should start or end with " + WILDCARD + " (" + filterString
                    + ')');
        }
        return stringFilter;
    }

    @Override
    public boolean matches(NmxPacket packet)
    {
        // Command packets are rejected before their band id is ever read.
        if (packet.isCommandPacket())
            return false;

        return m_filter.matches(packet.getBandId().toString());
    }

    private static interface StringFilter
    {
        boolean matches(String string);
    }

    private static abstract class AbstractStringFilter implements StringFilter
    {
        private final String m_filter;

        AbstractStringFilter(String filter)
        {
            m_filter = filter;
        }

        String getFilter()
        {
            return m_filter;
        }
    }

    private final class EndsWithStringFilter extends AbstractStringFilter
    {

        EndsWithStringFilter(String filter)
        {
            super(filter);
        }

        @Override
        public boolean matches(String string)
        {
            return string.endsWith(getFilter());
        }

    }

    private final class StartsWithStringFilter extends AbstractStringFilter
    {

        StartsWithStringFilter(String string)
        {
            super(string);
        }

        @Override
        public boolean matches(String string)
        {
            return string.startsWith(getFilter());
        }
    }

    /**
     * Accepts a string as soon as any one of its filters does.
     */
    private static class AnyCompositeFilter implements StringFilter
    {
        private final StringFilter[] m_filters;

        AnyCompositeFilter(StringFilter... filters)
        {
            m_filters = filters;
        }

        @Override
        public boolean matches(String string)
        {
            for (StringFilter stringFilter : m_filters)
            {
                if (stringFilter.matches(string))
                {
                    return true;
                }
            }

            return false;
        }
    }
}
