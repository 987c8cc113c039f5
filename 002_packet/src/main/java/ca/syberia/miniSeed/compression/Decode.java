package ca.syberia.miniSeed.compression;

/**
 * Decodes compressed samples.
 */
public interface Decode
{
    int[] decodeToInt();

    /**
     * @return the difference between the first sample and the one before it.
     */
    int getFirstDifference();

    /**
     * @return the sample before the first one.
     */
    int getSampleXminus1();
}
