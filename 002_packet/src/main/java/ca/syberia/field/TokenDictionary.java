package ca.syberia.field;

/**
 * Names known by token numbers within a context, such as a packet.
 */
public interface TokenDictionary
{
    /**
     * @return the token numbers, in the order they were added.
     */
    int[] getTokens();

    int numTokens();

    /**
     * @return the name of the token, or null if it is not in the dictionary.
     */
    String get(int token);
}
