package ca.syberia.field;

/**
 * The id of an instrument, the source of data.
 */
public abstract class InstrumentId extends Token
{
    public abstract int getModel();

    public abstract int getSerial();

    /**
     * @return true for a SEED station id, false for an NMX instrument.
     */
    public abstract boolean isSeed();

    public static InstrumentId get(byte model, short serial)
    {
        return NmxInstrumentId.get(model & 0xFF, serial & 0xFFFF);
    }
}
