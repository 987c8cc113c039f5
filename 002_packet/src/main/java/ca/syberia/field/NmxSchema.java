/*
 * Holds NMX schema terms as resource-name fields built on one shared base URI. It cannot be
 * instantiated.
 */
package ca.syberia.field;

/**
 * Terms of the NMX schema.
 */
public class NmxSchema
{
    private static final String NMX = "http://nmx.ca/04/";

    public static final NmxField TERMS_TYPEINDEX = new NmxString(NMX + "terms/typeIndex");
    public static final NmxField TYPE_CLOSEDGROUP = new NmxString(NMX + "type/closedGroup");

    private NmxSchema()
    {
    }
}
