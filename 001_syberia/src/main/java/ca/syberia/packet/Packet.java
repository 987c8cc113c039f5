/*
 * Base for packets that serialize to bytes: toBytes sizes a buffer from getDataLength and fills it
 * through writeTo at offset 0, so both must agree.
 */
package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

public abstract class Packet implements Packable {

    public byte[] toBytes() {
        byte[] b = new byte[getDataLength()];
        writeTo(b,0);
        return b;
    }

    public abstract int getDataType();
    public abstract int getDataLength();
    public abstract void writeTo(byte[] b, int offset);
    public abstract void readFrom(byte[] b, int offset, int length)
            throws InvalidInputException;

}
