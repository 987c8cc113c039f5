package ca.syberia.field;

/**
 * A field written in a short binary form instead of as text.
 */
public abstract class Token extends NmxField
{
}
