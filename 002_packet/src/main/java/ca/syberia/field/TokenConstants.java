package ca.syberia.field;

/**
 * Fields with a fixed meaning.
 */
public class TokenConstants
{
    /**
     * Token 0, the empty name.
     */
    public static final LookupToken BLANK_TOKEN = new LookupToken(0, "");

    /**
     * The instrument written when none is known.
     */
    public static final NmxInstrumentId UNKNOWN_INSTRUMENT = NmxInstrumentId.get(0, 0);

    private TokenConstants()
    {
    }
}
