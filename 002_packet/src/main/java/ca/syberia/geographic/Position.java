/*
 * Immutable location held as micro-degree integers and an altitude in metres. Integer.MIN_VALUE in
 * both coordinates marks no location, and Short.MIN_VALUE marks an unknown altitude. The writers
 * emit latitude, longitude and then the optional altitude, big-endian, and PositionFactory reads
 * the same layouts back.
 */
package ca.syberia.geographic;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A latitude and longitude in micro-degrees, with an altitude in metres that may be unknown.
 * Written with altitude it takes 10 bytes (int latitude, int longitude, short altitude), without
 * it 8. NULL_POSITION, no known location, is written as the smallest int for both coordinates.
 */
public class Position
{
    /**
     * A single coordinate equal to this value does not make a null location; both coordinates must
     * equal it.
     */
    static final int NULL_COORDINATE = Integer.MIN_VALUE;
    /**
     * Stored in an int, but it equals the smallest short, so it survives being written as a short
     * and read back.
     */
    static final int UNKNOWN_ALTITUDE = Short.MIN_VALUE;

    /**
     * Built through the two-int constructor, so its altitude is UNKNOWN_ALTITUDE.
     */
    public static final Position NULL_POSITION = new Position(NULL_COORDINATE, NULL_COORDINATE);

    private final int m_latitude;
    private final int m_longitude;
    private final int m_altitude;

    public Position(int latitudeMicrodegrees, int longitudeMicrodegrees)
    {
        this(latitudeMicrodegrees, longitudeMicrodegrees, UNKNOWN_ALTITUDE);
    }

    public Position(double latitudeDegrees, double longitudeDegrees, int altitude)
    {
        // Degrees scale to micro-degrees with rounding: 45.1234567 gives 45123456.7, which rounds
        // to 45123457.
        this((int) Math.round(latitudeDegrees * 1e6), (int) Math.round(longitudeDegrees * 1e6), altitude);
    }

    /**
     * Package-private so PositionFactory can pass a raw altitude, including the unknown sentinel.
     */
    Position(int latitudeMicrodegrees, int longitudeMicrodegrees, int altitude)
    {
        m_latitude = latitudeMicrodegrees;
        m_longitude = longitudeMicrodegrees;
        m_altitude = altitude;
    }

    public int getLatitudeMicrodegrees()
    {
        return m_latitude;
    }

    public int getLongitudeMicrodegrees()
    {
        return m_longitude;
    }

    public int getAltitude()
    {
        return m_altitude;
    }

    public boolean hasKnownAltitude()
    {
        return m_altitude != UNKNOWN_ALTITUDE;
    }

    public boolean isNullLocation()
    {
        return m_latitude == NULL_COORDINATE && m_longitude == NULL_COORDINATE;
    }

    public void writeWithAltitude(ByteArray bytes, int offset)
    {
        writeWithoutAltitude(bytes, offset);
        // The two ints fill offsets 0 to 7, so the altitude goes at 8 to 9, giving 10 bytes in
        // all. Only the low 16 bits of the altitude are kept.
        BigEndian.writeShort(bytes, offset + 8, (short) m_altitude);
    }

    public void writeWithAltitude(DataOutput out) throws IOException
    {
        out.writeInt(m_latitude);
        out.writeInt(m_longitude);
        // writeShort keeps the low 16 bits, matching the ByteArray form byte for byte.
        out.writeShort(m_altitude);
    }

    public void writeWithoutAltitude(ByteArray bytes, int offset)
    {
        BigEndian.writeInt(bytes, offset, m_latitude);
        BigEndian.writeInt(bytes, offset + 4, m_longitude);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Position))
            return false;
        Position that = (Position) obj;
        return m_latitude == that.m_latitude && m_longitude == that.m_longitude && m_altitude == that.m_altitude;
    }

    @Override
    public int hashCode()
    {
        // Mixes all three fields, consistent with equals.
        return (31 * m_latitude + m_longitude) * 31 + m_altitude;
    }

    @Override
    public String toString()
    {
        if (isNullLocation())
            return "(no position)";
        // Micro-degrees convert back for display: 45123457 prints as 45.123457. The altitude
        // appears only when known.
        return "(" + m_latitude / 1e6 + ", " + m_longitude / 1e6 + (hasKnownAltitude() ? ", " + m_altitude + " m)" : ")");
    }
}
