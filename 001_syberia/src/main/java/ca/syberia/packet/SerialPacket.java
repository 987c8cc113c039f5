/*
 * An NmxPacket carrying a variable-length payload, with a 2-byte little-endian byte count at
 * offset 13, a channel byte at 15 and the payload from 17. Unlike the base packet it reads a real
 * channel and time fraction, which feed getKey and getPacketTime. toString appends a decoded time
 * stamp when the channel is 16 to 21 and the payload's first byte picks a known stamp layout.
 */
package ca.syberia.packet;

import ca.syberia.util.BigEndian;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

public class SerialPacket extends NmxPacket {

   public static final int PACKET_TYPE = 6;
   public static final String SUBTYPE_NAME = "Serial";
   public static final int FILE_TAG = 45;

   /**
    * With sequence at 9 these give 13, 15 and 17.
    */
   static final int OFFSET_TO_BYTECOUNT = OFFSET_TO_SEQUENCE+4;
   static final int OFFSET_TO_CHANNEL = OFFSET_TO_BYTECOUNT+2;
   static final int OFFSET_TO_PAYLOAD = OFFSET_TO_CHANNEL+2;

   public SerialPacket(byte[] storableBytes, int oldestSequence)
                                          throws InvalidInputException {
      super(storableBytes, oldestSequence);
   }

   public SerialPacket(byte[] b, int offset, int length)
                                          throws InvalidInputException {
      super(b, offset, length);
   }

   public int getChannel() {
      // A single signed byte, so values above 127 read as negative.
      return (guts[OFFSET_TO_CHANNEL]);
   }

   public int getTimeFraction() {
      return LittleEndian.readShort(guts, OFFSET_TO_TIMEFRAC);
   }

   public int getPayloadSize() {
      // Clamped to 0 through guts.length - 17: a count of 50 in 40-byte guts gives 23.
      int sz = LittleEndian.readShort(guts, OFFSET_TO_BYTECOUNT);
      if (sz < 0) sz = 0;
      if (sz > guts.length - OFFSET_TO_PAYLOAD) {
         sz = guts.length - OFFSET_TO_PAYLOAD;
      }
      return sz;
   }

   public String getSubTypeName() {
      return "S"+getChannel();
   }

   public byte[] getPayload() {

      // get payload size and allocate space
      int sz = getPayloadSize();
      byte[] payloadArr = new byte[sz];

      // if size > 0, copy the payload bytes
      if (sz > 0)
         System.arraycopy(guts,OFFSET_TO_PAYLOAD,payloadArr,0,sz);

      return payloadArr;
   }

   public String toString() {

      // begin building the result string
      String result = getInstrumentName() + "-" + getSubTypeName() + ":" +
                      getSequenceNumber() + " PayloadSize:" + getPayloadSize() +
                      " @ " + getPacketTimeString();

      // if a stamp exists, append its value to the result
      if (getChannel() >= 16 && getChannel() <= 21) {

         // A first payload byte of 0 selects a big-endian double 44 bytes into the payload; 1
         // selects 20 text bytes from offset 28.
         if (guts[OFFSET_TO_PAYLOAD] == 0) {
            // Needs 52 payload bytes, enough to reach the end of the double.
            if (guts.length >= OFFSET_TO_PAYLOAD+52) {
               double time = BigEndian.readDouble(guts,OFFSET_TO_PAYLOAD + 44);
               result += (" stamp: " + getTimeString(time));
            }
         }
         else if (guts[OFFSET_TO_PAYLOAD] == 1) {
            // 28 + 20 = 48 payload bytes are needed to hold the text stamp.
            if (guts.length >= OFFSET_TO_PAYLOAD+48) {
               int timeStart = OFFSET_TO_PAYLOAD + 28;
               int timeEnd = timeStart + 20;
               boolean ok = true;
               // the stamp is shown only if all 20 bytes are in the range 0x20..0x3F
               for (int i=timeStart; i<timeEnd && ok; i++)
                  ok &= (guts[i] >= 0x20 && guts[i] < 0x40);
               if (ok)
                  result += (" stamp: " + new String(guts,timeStart,20));
            }
         }
      }

      return result;
   }
}
