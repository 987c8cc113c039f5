package ca.syberia.geographic;

/**
 * The position of the station this program runs at. It is not known here, so it is NULL_POSITION.
 */
public class MyPosition
{
    private MyPosition()
    {
    }

    public static Position get()
    {
        return Position.NULL_POSITION;
    }
}
