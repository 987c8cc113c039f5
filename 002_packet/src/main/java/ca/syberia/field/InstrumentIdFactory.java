package ca.syberia.field;

/**
 * Makes instrument ids from their string forms.
 */
public class InstrumentIdFactory
{
    private InstrumentIdFactory()
    {
    }

    /**
     * @param id an NMX instrument as model_serial, such as taurus_0835, or else a SEED station id.
     */
    public static InstrumentId load(String id)
    {
        int underscore = id.lastIndexOf('_');
        if (underscore > 0 && id.substring(underscore + 1).matches("[0-9]+"))
            return NmxInstrumentId.get(id.substring(0, underscore), Integer.parseInt(id.substring(underscore + 1)));
        return new SeedInstrumentId(id);
    }
}
