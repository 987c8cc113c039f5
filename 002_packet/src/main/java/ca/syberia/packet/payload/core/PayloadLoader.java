package ca.syberia.packet.payload.core;

import ca.syberia.packet.core.NmxHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Loads payloads of one type for a payload factory, from a stream, a byte array or a window at an
 * offset.
 */
public interface PayloadLoader
{
    Payload load(NmxHeader header, DataInput stream) throws IOException;

    Payload load(NmxHeader header, byte[] buffer) throws IOException;

    Payload load(NmxHeader header, ByteArray buffer, int offsetToPayload) throws IOException;
}
