package ca.syberia.util;

import java.io.IOException;

/**
 * Input bytes that cannot form the object asked for.
 */
public class InvalidInputException extends IOException
{
    public InvalidInputException(String message)
    {
        super(message);
    }
}
