/*
 * Gives code outside this package static access to NP1 field readers and to packet construction.
 * Each getter forwards to the matching NpOneHeader static reader, taking the packet's start offset
 * in a shared buffer. Each create method calls one of NpOnePacket's package-private constructors.
 */
package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Utility class for reading packet fields directly from bytes w/o parsing the whole packet.
 *
 */
public class NpOnePacketFactory
{
   /**
    * Private, so the class is used only through its static methods.
    */
   private NpOnePacketFactory()
   {
   }

   public static int getSeqNo(final ByteArray guts, int packetOffset)
   {
      return NpOneHeader.getSeqNo(guts, packetOffset);
   }

   public static int getMetaSeqNo(final ByteArray guts, int packetOffset)
   {
      return NpOneHeader.getMetaSeqNo(guts, packetOffset);
   }

   public static Position getPosition(final ByteArray guts, int packetOffset)
   {
      return NpOneHeader.getPosition(guts, packetOffset);
   }

   public static InstrumentId getDataSource(ByteArray guts, int packetOffset)
   {
      return NpOneHeader.getDataSource(guts, packetOffset);
   }

   public static NmxField getBandName(ByteArray guts, int packetOffset)
   {
      return NpOneHeader.getBandName(guts, packetOffset);
   }

   public static NpOnePacket create(int seq, int meta, long time, Position loc, BandId id)
   {
      NpOnePacket packet = new NpOnePacket(seq, meta, time, loc, id);
      return packet;
   }

   /**
    * The stream-based creators take the version as an argument, so it is read from the stream
    * before these are called.
    */
   public static NpOnePacket create(int version, int packetSize, DataInput stream) throws IOException
   {
      return new NpOnePacket(version, packetSize, stream);
   }

   /**
    * Creates a packet of packetSize at packetIndex in buffer, stamped with the NP1 version.
    */
   public static NpOnePacket create(final int packetSize, final ByteArray buffer, final int packetIndex)
   {
      return new NpOnePacket(packetSize, buffer, packetIndex);
   }

   public static NpOnePacket create(final int version, final DataInput stream) throws IOException
   {
      return new NpOnePacket(version, stream);
   }

   public static NpOnePacket create(final ByteArray buffer, final int packetIndex, NpStructureCache cache)
   {
      return new NpOnePacket(buffer, packetIndex, cache);
   }
}
