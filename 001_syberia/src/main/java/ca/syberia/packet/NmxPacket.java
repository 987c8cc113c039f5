/*
 * Wraps one packet's raw bytes (guts) plus an oldestSequence value kept outside them. The
 * serialized form written by writeTo and parsed by readFrom is a 4-byte little-endian
 * oldestSequence followed by the guts. Accessors read fixed offsets in the guts: byte 0 holds the
 * type in its low five bits and a retransmit flag in bit 0x20, then seconds at 1, fraction at 5,
 * instrument ID at 7 and sequence at 9. The guts are 17-byte bundles, the first being the header.
 */
package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.NmxDateFormat;

public class NmxPacket extends Packet {

   public static final int MSG_TYPE = 1;

   public static final byte TYPE_MASK = (byte) 0x1f;
   public static final byte RETX_MASK = (byte) 0x20;

   public static final int OSN_SIZE = 4;// sizeof oldestSequence in bytes
   public static final int BUNDLE_SIZE = 17;
   public static final int MAX_BUNDLES = 59;
   public static final byte NULL_BUNDLE = 0x09;

   static final int OFFSET_TO_TIMESECS = 1;
   static final int OFFSET_TO_TIMEFRAC = 5;
   static final int OFFSET_TO_INSTR_ID = 7;
   static final int OFFSET_TO_SEQUENCE = 9;

   public static final String SUBTYPE_NAME = "Nmx";

   // variables
   byte[] guts;
   /**
    * Not part of guts; writeTo prefixes it and readFrom strips it off.
    */
   int oldestSequence;

   // constructor
   public NmxPacket(byte[] storableBytes, int oldestSequence) throws InvalidInputException {
      // The array is kept by reference, not copied, so later writes by either side are shared.
      if (isLengthOk(storableBytes.length)) {
         this.guts = storableBytes;
         this.oldestSequence = oldestSequence;
      } else
         throw new InvalidInputException("NmxPacket");
   }

   public NmxPacket(byte[] b, int offset, int length) throws InvalidInputException {
      this.readFrom(b, offset, length);
   }

   // copy constructor
   public NmxPacket(NmxPacket that) {
      this.oldestSequence = that.oldestSequence;
      // Deep copy, so makeNullPacket can overwrite bytes without touching the source packet.
      this.guts = new byte[that.guts.length];
      System.arraycopy(that.guts, 0, this.guts, 0, this.guts.length);
   }

   /**
    * Makes a copy of the given packet whose first bundle is a null bundle, with a time stamp of zero.
    */
   public static NmxPacket makeNullPacket(NmxPacket pkt) {
      NmxPacket nullPkt = new NmxPacket(pkt);
      // The first bundle follows the 17-byte header.
      nullPkt.guts[BUNDLE_SIZE] = NULL_BUNDLE;
      nullPkt.setTimeSeconds(0);
      nullPkt.setTimeFraction(0);
      return nullPkt;
   }

   // public methods

   protected boolean isLengthOk(int length) {
      // Must be more than the 17-byte header, so 17 bytes fails and 18 passes.
      return length > BUNDLE_SIZE;
   }

   public int getDataType() {
      return MSG_TYPE;
   }

   public int getDataLength() {
      // For example, 18 guts bytes serialize to 22 bytes.
      return OSN_SIZE + guts.length;
   }

   public void writeTo(byte[] b, int offset) {
      LittleEndian.writeInt(b, offset, oldestSequence);
      System.arraycopy(guts, 0, b, offset + OSN_SIZE, guts.length);
   }

   public void readFrom(byte[] b, int offset, int length) throws InvalidInputException {
      // oldestSequence is overwritten before the length check, so it changes even when an
      // exception follows. A length of 22 leaves 18 guts bytes.
      oldestSequence = LittleEndian.readInt(b, offset);
      offset += OSN_SIZE;
      length -= OSN_SIZE;
      if (isLengthOk(length)) {
         guts = new byte[length];
         System.arraycopy(b, offset, guts, 0, length);
      } else {
         throw new InvalidInputException("NmxPacket");
      }
   }

   public static int getKeyOf(int typ, int chan, int instID) {
      // For example instID 5, typ 1, chan 2 gives 0x00050102; type and channel keep only their low
      // 8 bits.
      return (instID << 16) | ((typ & 0x0ff) << 8) | (chan & 0x0ff);
   }

   public static int getTypeOf(byte[] b, int offset) {
      // Reads serialized bytes, so it skips the 4-byte oldestSequence prefix before masking the
      // type byte.
      return b[offset+OSN_SIZE] & TYPE_MASK; // for constructing Packet Key
   }

   public int getKey() {
      return getKeyOf(getType(), getChannel(), getInstrumentID());
   }

   public int getType() {
      return guts[0] & TYPE_MASK;
   }

   public boolean isReTx() {
      return (guts[0] & RETX_MASK) == RETX_MASK;
   }

   public void setReTx(boolean set) {
      if (set) {
         guts[0] = (byte) (guts[0] | RETX_MASK);
      } else {
         // Clears only bit 0x20 and leaves the type bits unchanged.
         guts[0] = (byte) (guts[0] & ~(RETX_MASK));
      }
   }

   public int getInstrumentID() {
      return LittleEndian.readShort(guts, OFFSET_TO_INSTR_ID);
   }

   public String getInstrumentName() {
      return Instrument.getNameOf(getInstrumentID());
   }

   public int getChannel() {
      // The base packet has no channel field; SerialPacket overrides this.
      return 0;
   }

   public String getSubTypeName() {
      return SUBTYPE_NAME;
   }

   public void setSequenceNumber(int sequence) {
      LittleEndian.writeInt(guts, OFFSET_TO_SEQUENCE, sequence);
   }

   public int getSequenceNumber() {
      return LittleEndian.readInt(guts, OFFSET_TO_SEQUENCE);
   }

   public int getOldestSequence() {
      return oldestSequence;
   }

   public void setOldestSequence(int oldestSequence) {
      this.oldestSequence = oldestSequence;
   }

   public int getStorableLength() {
      return guts.length;
   }

   public int getNumBundles() {
      // Integer division drops any partial tail, then the header bundle is subtracted: 1020 bytes
      // give 60 - 1 = 59.
      return getStorableLength() / BUNDLE_SIZE - 1;
   }

   public int getTimeSeconds() {
      return LittleEndian.readInt(guts, OFFSET_TO_TIMESECS);
   }

   public long getLongSeconds() {
      return LittleEndian.readUInt(guts, OFFSET_TO_TIMESECS);
   }

   public void setTimeSeconds(int timeSeconds) {
      LittleEndian.writeInt(guts, OFFSET_TO_TIMESECS, timeSeconds);
   }

   public int getTimeFraction() {
      // The base packet reports no fraction even though setTimeFraction writes one at offset 5.
      return 0;
   }

   public void setTimeFraction(int timeFraction) {
      LittleEndian.writeShort(guts, OFFSET_TO_TIMEFRAC, (short) timeFraction);
   }

   public double getPacketTime() {
      // The fraction counts tenths of milliseconds: 100 seconds with fraction 2500 gives 100.25.
      return getLongSeconds() + 0.0001 * getTimeFraction();
   }

   public byte[] getStorableBytes() {
      return guts;
   }

   /**
    * One static formatter is shared by all packets.
    */
   private static NmxDateFormat hms = new NmxDateFormat("HH:mm:ss.SSS");

   protected String getTimeString(final double timeInSecs) {
      return hms.format(timeInSecs);
   }

   protected String getPacketTimeString() {
      return hms.format(getPacketTime());
   }

   public String toString() {
      return (getInstrumentName() + "-" + getSubTypeName() + ":" + getSequenceNumber() +
              " @ " + getPacketTimeString());
   }

}
