/*
 * Stateless singleton that reads the Position layouts from a ByteArray or a DataInput. Every read
 * goes through create, which returns the shared NULL_POSITION when both coordinates are the null
 * sentinel, whatever altitude bytes were read.
 */
package ca.syberia.geographic;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads positions in the forms Position writes. A null location reads back as NULL_POSITION.
 */
public class PositionFactory
{
    private static final PositionFactory s_instance = new PositionFactory();

    private PositionFactory()
    {
    }

    public static PositionFactory get()
    {
        return s_instance;
    }

    public Position readWithAltitude(ByteArray bytes, int offset)
    {
        // Offsets mirror writeWithAltitude: latitude at 0, longitude at 4, altitude at 8.
        return create(bytes.readInt(offset), bytes.readInt(offset + 4), bytes.readShort(offset + 8));
    }

    public Position readWithAltitude(DataInput in) throws IOException
    {
        return create(in.readInt(), in.readInt(), in.readShort());
    }

    public Position readWithoutAltitude(ByteArray bytes, int offset)
    {
        // The eight-byte form carries no altitude, so the result reports an unknown altitude.
        return create(bytes.readInt(offset), bytes.readInt(offset + 4), Position.UNKNOWN_ALTITUDE);
    }

    private static Position create(int latitude, int longitude, int altitude)
    {
        // Both coordinates must match; a single sentinel coordinate still yields a new Position.
        if (latitude == Position.NULL_COORDINATE && longitude == Position.NULL_COORDINATE)
            return Position.NULL_POSITION;
        return new Position(latitude, longitude, altitude);
    }
}
