package ca.syberia.miniSeed.compression;

import ca.syberia.util.EndianReader;

/**
 * Steim-1: code 1 is four 8-bit differences, 2 two 16-bit ones and 3 one 32-bit one.
 */
public class DecodeSteim1 extends DecodeSteim
{
    public DecodeSteim1(EndianReader reader, int numSamples, int numDataBytes)
    {
        super(reader, numSamples, numDataBytes);
    }

    @Override
    protected int unpack(int code, int word, int[] differences)
    {
        if (code == 1)
            return split(word, 4, 8, differences);
        if (code == 2)
            return split(word, 2, 16, differences);
        differences[0] = word;
        return 1;
    }
}
