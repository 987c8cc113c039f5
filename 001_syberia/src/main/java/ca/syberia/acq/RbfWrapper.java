package ca.syberia.acq;

import java.io.IOException;

/**
 * Java side of a native ring-buffer API. Every method marked native runs in the nmxqjni library,
 * and the wrappers here treat an int status of 0 as success.
 */
public class RbfWrapper {

  static {
    // Must run before any native method on this class is called; it runs once, when the class is
    // initialised.
    System.loadLibrary("nmxqjni");
  }

  /**
   * Zero means no open ring buffer, and isOpen relies on that. The Java code here never assigns
   * it.
   */
  public int handle;
    
/**
 * 
 * @param packet byte[]
 * @return int
 */
  public native int addPacket(byte[] packet);

/**
 * 
 * @param arr byte[]
 * @return int
 */
  public native int addSohCal(byte[] arr);

/**
 * 
 * @param dataType int
 * @param arr byte[]
 * @return int
 */
  public native int addSohLabel(int dataType, byte[] arr);

/**
 * 
 * @return int
 */
  public native int closeRingBuffer();

/**
 * 
 * @param filename String
 * @param packetSize int
 * @param channels int
 * @param inst int
 * @param oldestSeq int
 * @param ringBufferType int
 * @return int
 */
  public native int createRingBuffer(String filename, int packetSize, int channels, int inst, int oldestSeq, int ringBufferType);

/**
 * 
 * @param filename String
 * @param packetSize int
 * @param channels int
 * @param inst int
 * @param oldestSeq int
 * @param useSohRing boolean
 * @return int
 */
  public int createRingBuffer(String filename, int packetSize, int channels, int inst, int oldestSeq, boolean useSohRing){
    return createRingBuffer(filename, packetSize, channels, inst, oldestSeq, useSohRing?TAG_PACKET_SOHBUFFER:TAG_PACKET_RINGBUFFER);
  }

/**
 * 
 * @param stime long
 * @param etime long
 * @return byte[]
 */
  public byte[] extractFirstPacket(long stime, long etime){
    // The buffer is sized from the open ring buffer's packet size. A nonzero status returns null
    // rather than a partly filled array.
    byte[] buf = new byte[getPacketSize()];
    int res = findFirstPacket(buf, stime, etime);
    if (res == 0){
      return buf;
    }else{
      return null;
    }
  }

/**
 * 
 * @param stime long
 * @param etime long
 * @return byte[]
 */
  public byte[] extractNextPacket(long stime, long etime){
    // Same buffer size and null-on-nonzero-status rule as extractFirstPacket.
    byte[] buf = new byte[getPacketSize()];
    int res = findNextPacket(buf, stime, etime);
    if (res == 0){
      return buf;
    }else{
      return null;
    }
  }

  /**
   * Releases the native ring buffer when the object is collected; the returned status is ignored.
   */
  public void finalize(){
    closeRingBuffer();
  }

/**
 * 
 * @param buf byte[]
 * @param stime long
 * @param etime long
 * @return int
 */
  private native int findFirstPacket(byte[] buf, long stime, long etime);

/**
 * 
 * @param stime long
 * @param etime long
 * @return int
 */
  private native int findNextPacket(byte[] buf, long stime, long etime);

  public native int flushAppendBuffer();

  public native int flushInsertBuffer();

  public long getEndTime(){
    // The end time is the index time of the newest entry.
    return getIndexTime(getNewestEntry());
  }

  public native long getIndexTime(int index);

  public native int getLastExtracted();

/**
 * 
 * @return int
 */
  public native int getMaxEntry();

/**
 * 
 * @return int
 */
  public native int getNewestEntry();

/**
 * 
 * @return byte[]
 */
  public byte[] getNextPacket(){
    // Allocates one packet-size buffer per call and returns null on a nonzero status.
    byte[] buf = new byte[getPacketSize()];
    int res = readNextPacket(buf);
    if (res == 0){
      return buf;
    }else{
      return null;
    }
  }

/**
 * 
 * @return int
 */
  public native int getOldestEntry();

/**
 * 
 * @param index int
 * @return byte[]
 */
  public byte[] getPacket(int index){
   // index goes to the native read unchanged; any nonzero status gives null.
   byte[] buf = new byte[getPacketSize()];
   int res = readPacket(buf, index);
   if (res == 0){
     return buf;
   }else{
     return null;
   }
  }

/**
 * 
 * @return int
 */
  public native int getPacketCount();

/**
 * 
 * @return int
 */
  public native int getPacketSize();

/**
 * 
 * @param index int
 * @return byte[]
 */
  public byte[] getSohCalBundle(int index){
    // Fixed 17-byte buffer, the same size as one bundle.
    byte[] b = new byte[BUNDLE_SIZE];
    int res = readSohCal(index, b);
    if (res == 0){
      return b;
    }else{
      return null;
    }
  }

/**
 * 
 * @param index int
 * @return byte[]
 */
  public byte[] getSohLabel(int index){
    // Fixed 17-byte buffer; null on a nonzero status.
    byte[] b = new byte[SOH_LABEL_SIZE];
    int res = readSohLabel(index, b);
    if (res == 0){
      return b;
    }else{
      return null;
    }
  }

/**
 * 
 * @return long
 */
  public native long getStartTime();

  public YFile getYFileHeader() throws IOException {
      // The native call returns a header handle, with 0 meaning failure.
      int yFileHandle = readYFileHeader();
      if (yFileHandle == 0) {
          throw new IOException("error reading YFile header");
      }
      // The YFile only wraps that handle; it does not read the header again.
      return new YFile(yFileHandle);
  }

/**
 * 
 * @param packet byte[]
 * @param label int
 * @return int
 */
  public native int insertPacket(byte[] packet, int label);

  public boolean isOpen(){
    if(handle == 0){
        return false;
    }else{
        return true;
    }
  }

/**
 * 
 * @return int
 */
  public native int newestSequence();

/**
 * 
 * @param filename String
 * @param ringBufferType int
 * @return int
 */
  public native int openRingBuffer(String filename, int ringBufferType);

/**
 * 
 * @param filename String
 * @param ringBufferType boolean
 * @return int
 */
  public int openRingBuffer(String filename, boolean ringBufferType){
    return openRingBuffer(filename, ringBufferType?TAG_PACKET_RINGBUFFER:TAG_PACKET_SOHBUFFER);
  }

/**
 * 
 * @return int
 */
  public native int readInfo();

/**
 * 
 * @param out byte[]
 * @return int
 */
  private native int readNextPacket(byte[] out);

/**
 * 
 * @param out byte[]
 * @param index int
 * @return int
 */
  private native int readPacket(byte[] out, int index);

  private native int readSohCal(int index, byte[] out);

  private native int readSohLabel(int index, byte[] out);

  private native int readYFileHeader();

/**
 * 
 * @return int
 */
  public native int resetRingBuffer();

/**
 * 
 * @param bufferType int
 * @param bundleSize int
 * @return int
 */
  public native int setAppendBuffer(int bufferType, int bundleSize);

/**
 * 
 * @param bufferSize int
 * @return int
 */
  public native int setIndexBuffer(int bufferSize);

/**
 * 
 * @param bufferType int
 * @return int
 */
  public native int setInsertBuffer(int bufferType);

/**
 * 
 * @param bufferType int
 * @return int
 */
  public native int setReadBuffer(int bufferType);

/**
 * 
 * @param wrap boolean
 * @return int
 */
  public native int setWrap(boolean wrap);

  /**
   * Sizes of the arrays handed to readSohCal and readSohLabel.
   */
  static final int BUNDLE_SIZE = 17;
  static final int SOH_LABEL_SIZE = 17;
  static final int TAG_PACKET_RINGBUFFER = 43;
  static final int TAG_PACKET_SOHBUFFER = 44;

}
