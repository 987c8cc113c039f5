package ca.syberia.packet;

/**
 * Marks objects that can be packed into, and read back from, a byte array.
 */
public interface Packable {
}
