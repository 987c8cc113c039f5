package ca.syberia.packet.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Collection of static utilities for packets.
 */
public class PacketUtils {
   
    /** Size of instrument ID written in bytes.*/
    public static final int SIZE_OF_ENCODED_INSTRUMENT_ID = 3;
    
    /**
     * Utility class.
     */
    private PacketUtils() {
    }
    
    /**
     * Returns the instrument ID found at the given offset in the given array.
     * The instrument ID begins with the model (1 byte) and is followed by the
     * serial number (2 bytes).
     * 
     * @param array  Array which contains  the serial number.
     * @param offset byte Offset from which to start reading.
     * @return The instument ID for the next 3 bytes in the source array.
     */
    public static InstrumentId readInstrumentId(ByteArray array, int offset) {
        // The 3-byte layout is a model byte followed by a big-endian serial. For example, model 5
        // with serial 300 is stored as the bytes 05 01 2C.
        int model = array.readUByte(offset);
        // Unsigned reads give a model from 0 to 255 and a serial from 0 to 65535.
        int serial = array.readUShort(offset+1);
        return NmxInstrumentId.get(model, serial);
    }
    
    
    /**
     * Returns the instrument ID from the next three bytes in the given stream.
     * The instrument ID begins with the model (1 byte) and is followed by the
     * serial number (2 bytes).
     *
     * @param stream Stream to read from.
     * @return The instument ID for the next 3 bytes in the stream.
     * @throws IOException on error reading.
     */
    public static InstrumentId readInstrumentId(DataInput stream) throws IOException {
        int model = stream.readUnsignedByte();
        int serial = stream.readUnsignedShort();
        return NmxInstrumentId.get(model, serial);
    }
    
    /**
     * Writes the model and serial of the instrument ID to the byte array at the given offset.
     * The instrument ID begins with the model (1 byte) and is followed by the
     * serial number (2 bytes).
     * 
     * If the argument (<code>instrId</code>) is null, the <i>unknown</i> instrument is
     * written.
     * @param instrId Instrument id to write.
     * @param array Array to write to.
     * @param offset byte Offset at which to write the instument ID.
     */
    public static void writeInstrumentId(InstrumentId instrId, ByteArray array, int offset) {
        InstrumentId instrumentId = instrId;
        if (instrumentId == null) {
            // Null is replaced by the unknown instrument, so three bytes are always written and
            // reading them back gives that instrument.
            instrumentId = TokenConstants.UNKNOWN_INSTRUMENT;
        }
        // The casts keep the low 8 bits of the model and the low 16 bits of the serial, so
        // out-of-range values wrap.
        array.set((byte)instrumentId.getModel(), offset);
        BigEndian.writeShort(array, offset + 1, (short)instrumentId.getSerial());
    }

    /**
     * Writes the instrument ID to the given stream.
     * The instrument ID begins with the model (1 byte) and is followed by the
     * serial number (2 bytes).
     * 
     * If the instrument ID is null, the <i>unknown</i> instrument is written.
     * @param instrId Instrument id to write.
     * @param stream Stream to write to.
     * @throws IOException On write error.
     */
    public static void writeInstrumentId(InstrumentId instrId, DataOutput stream) throws IOException {
        InstrumentId instrumentId = instrId;
        if (instrumentId == null) {
            instrumentId = TokenConstants.UNKNOWN_INSTRUMENT;
        }
        // DataOutput writes the low 8 bits and then a big-endian short, matching readUnsignedByte
        // and readUnsignedShort in the stream reader.
        stream.write((byte)instrumentId.getModel());
        stream.writeShort((short)instrumentId.getSerial());
    }
}
