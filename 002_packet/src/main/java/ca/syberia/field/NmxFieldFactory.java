package ca.syberia.field;

/**
 * Makes fields from names and token numbers.
 */
public class NmxFieldFactory
{
    private NmxFieldFactory()
    {
    }

    /**
     * @return the predefined token for the name, if there is one, else a resource name field.
     */
    public static NmxField loadResource(String name)
    {
        return loadResource(name, true);
    }

    /**
     * @param useToken whether to give the predefined token for the name, when there is one.
     */
    public static NmxField loadResource(String name, boolean useToken)
    {
        LookupToken token = useToken ? PredefinedTokens.lookup(name) : null;
        return token != null ? token : new NmxString(name, false);
    }

    public static NmxField loadLiteral(String value)
    {
        return new NmxString(value, true);
    }

    /**
     * @return the predefined token with the number, or a token whose name is not known. Token 0
     * is TokenConstants.BLANK_TOKEN.
     */
    public static NmxField loadLookupToken(int number)
    {
        return LookupToken.get(number);
    }
}
