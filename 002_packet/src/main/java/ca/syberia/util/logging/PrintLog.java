package ca.syberia.util.logging;

import ca.syberia.util.Log;

import java.io.PrintStream;

/**
 * Prints log reports of level INFO and above to the standard error stream, one line each: the
 * level as a letter (D, V, I, W, E, F), the source, the report number and the message.
 */
public class PrintLog extends Log
{
    private static final String LEVEL_LETTERS = "DVIWEF";

    private final PrintStream m_out = System.err;

    @Override
    protected int getLevel()
    {
        return INFO;
    }

    @Override
    protected void write(int level, String source, int id, String message, Throwable cause)
    {
        m_out.println(LEVEL_LETTERS.charAt(level) + " " + source + "[" + id + "] " + message
                + (cause == null ? "" : ": " + cause));
    }
}
