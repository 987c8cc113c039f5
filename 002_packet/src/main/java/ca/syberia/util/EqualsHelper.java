package ca.syberia.util;

import java.util.List;

/**
 * Equality helpers that accept null.
 */
public class EqualsHelper
{
    private EqualsHelper()
    {
    }

    /**
     * True when both are null or both are equal.
     */
    public static boolean equalsCheckingNull(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Compares two lists, taking a null list as an empty one.
     */
    public static boolean equalsListWithNullAsEmpty(List<?> a, List<?> b)
    {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty)
            return aEmpty == bEmpty;
        return a.equals(b);
    }
}
