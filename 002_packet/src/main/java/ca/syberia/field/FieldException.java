package ca.syberia.field;

/**
 * A field that cannot be read, written or made.
 */
public class FieldException extends RuntimeException
{
    public FieldException(String message)
    {
        super(message);
    }

    public FieldException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
