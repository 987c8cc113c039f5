package ca.syberia.util;

/**
 * Reads 32-bit words one after another from a source of bytes.
 */
public interface EndianReader
{
    /**
     * Reads the next 4 bytes as an int and moves past them.
     */
    int readInt();
}
