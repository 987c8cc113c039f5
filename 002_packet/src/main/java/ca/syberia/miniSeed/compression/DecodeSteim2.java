package ca.syberia.miniSeed.compression;

import ca.syberia.util.EndianReader;

/**
 * Steim-2: code 1 is four 8-bit differences. For codes 2 and 3 the top two bits of the word tell
 * how the other 30 bits divide: with code 2, 1 is one 30-bit difference, 2 two 15-bit ones and 3
 * three 10-bit ones; with code 3, 0 is five 6-bit differences, 1 six 5-bit ones and 2 seven 4-bit
 * ones.
 */
public class DecodeSteim2 extends DecodeSteim
{
    public DecodeSteim2(EndianReader reader, int numSamples, int numDataBytes)
    {
        super(reader, numSamples, numDataBytes);
    }

    @Override
    protected int unpack(int code, int word, int[] differences)
    {
        int dnib = word >>> 30;
        if (code == 1)
            return split(word, 4, 8, differences);
        if (code == 2 && dnib == 1)
            return split(word, 1, 30, differences);
        if (code == 2 && dnib == 2)
            return split(word, 2, 15, differences);
        if (code == 2 && dnib == 3)
            return split(word, 3, 10, differences);
        if (code == 3 && dnib == 0)
            return split(word, 5, 6, differences);
        if (code == 3 && dnib == 1)
            return split(word, 6, 5, differences);
        if (code == 3 && dnib == 2)
            return split(word, 7, 4, differences);
        throw new IllegalArgumentException("Invalid Steim-2 word: code " + code + ", dnib " + dnib);
    }
}
