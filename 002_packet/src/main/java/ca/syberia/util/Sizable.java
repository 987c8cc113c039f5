package ca.syberia.util;

/**
 * Something with a size in bytes.
 */
public interface Sizable
{
    int getSize();
}
