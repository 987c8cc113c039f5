package ca.syberia.field;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;

/**
 * An NMX instrument: a model number (one byte) and a serial number (two bytes). Its binary form
 * is four bytes, 0xE8, the model and the serial; its string form is the model name, an underscore
 * and the serial in four digits, such as Taurus_0835.
 */
public class NmxInstrumentId extends InstrumentId
{
    private static final String[] MODEL_NAMES =
        { "Unknown", "Taurus", "Trident", "Apollo", "Cygnus", "Carina", "Europa", "Orion", "Lynx" };
    private static final String OTHER_MODEL = "Model";

    private final int m_model;
    private final int m_serial;

    private NmxInstrumentId(int model, int serial)
    {
        m_model = model;
        m_serial = serial;
    }

    public static NmxInstrumentId get(int model, int serial)
    {
        return new NmxInstrumentId(model & 0xFF, serial & 0xFFFF);
    }

    /**
     * @param modelName a model name, in any case, or "Model" and the model number.
     */
    public static NmxInstrumentId get(String modelName, int serial)
    {
        for (int model = 0; model < MODEL_NAMES.length; model++)
        {
            if (MODEL_NAMES[model].equalsIgnoreCase(modelName))
                return get(model, serial);
        }
        if (modelName.regionMatches(true, 0, OTHER_MODEL, 0, OTHER_MODEL.length()))
            return get(Integer.parseInt(modelName.substring(OTHER_MODEL.length())), serial);
        throw new FieldException("Unknown instrument model: " + modelName);
    }

    @Override
    public int getModel()
    {
        return m_model;
    }

    @Override
    public int getSerial()
    {
        return m_serial;
    }

    @Override
    public boolean isSeed()
    {
        return false;
    }

    @Override
    public String getString()
    {
        String model = m_model < MODEL_NAMES.length ? MODEL_NAMES[m_model] : OTHER_MODEL + m_model;
        return model + String.format(Locale.ROOT, "_%04d", m_serial);
    }

    @Override
    public int getByteSize()
    {
        return 4;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeByte(BinaryRdfFieldLoader.NMX_INSTRUMENT_ID);
        out.writeByte(m_model);
        out.writeShort(m_serial);
    }
}
