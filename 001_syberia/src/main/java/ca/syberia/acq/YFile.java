/*
 * Wraps a header record held in native code behind an int handle, with every field getter and
 * setter implemented in the "nmxqjni" library. An instance is built either by the no-argument
 * constructor, which calls the native constructor, or from a handle, as RbfWrapper.getYFileHeader
 * does after checking that the handle is nonzero. finalize calls dispose, so native cleanup also
 * runs at garbage collection.
 */
package ca.syberia.acq;

public class YFile
{
    /**
     * Set from the int constructor; RbfWrapper.getYFileHeader throws IOException rather than pass
     * 0 here.
     */
    private int handle;

    static {
        System.loadLibrary("nmxqjni");
    }


    public YFile()
    {
        // Any Exception from the native constructor is printed and swallowed, so the caller still
        // gets an object.
        try
        {
            YFileConstructor();
        } catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("ERROR in DLL");
        }
    }

    public YFile(int handle) {
        this.handle = handle;
    }

    private native void YFileConstructor();

    public native void dispose();

    /**
     * Relies on the garbage collector, so when dispose runs is not fixed.
     */
    public void finalize()
    {
        dispose();
    }

    public native double getAzimuth();

    public native String getCalUnits();

    public native String getComments();

    public native double getDepth();

    public native double getDip();

    public native double getElevation();

    public native String getFormat();

    public int getHandle() {
        return handle;
    }

    public native double getLatitude();

    public native double getLongitude();

    public native String getNetworkID();

    public native String getOrientation();

    public native String getResponseFile();

    public native double getSensitivity();

    public native double getSensitivityFreq();

    public native String getSensitivityUnits();

    public native String getSensorType();

    public native String getStationID();

    public native String getStationName();

    public native void setAzimuth(double d);

    public native void setCalUnits(String cu);

    public native void setComments(String comments);

    public native void setDepth(double d);

    public native void setDip(double d);

    public native void setElevation(double d);

    public native void setFormat(String format);

    public native void setLatitude(double d);

    public native void setLongitude(double d);

    public native void setNetworkID(String networkID);

    public native void setOrientation(String orien);

    public native void setResponseFile(String rf);

    public native void setSensitivity(double sen);

    public native void setSensitivityFreq(double senf);

    public native void setSensitivityUnits(String senu);

    public native void setSensorType(String st);

    public native void setStationName(String sn);
}
