/*
 * Binds version one of the NP protocol to the generic packet handling of AbstractNpPacket. Each
 * constructor delegates to the base class, the createHeader overrides supply NpOneHeader
 * instances, and getPayloadFactory supplies PayloadOneFactory. Static helpers read the sequence
 * number, meta sequence number and time straight from a stream or buffer. They use the same byte
 * offsets 4, 8 and 12 as NpOneHeader, so both must change together if the layout changes.
 */
package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.one.AbstractNpPacket;
import ca.syberia.packet.np.core.one.NpStructure;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class NpOnePacket extends AbstractNpPacket
{
   /**
    * 'NP' Protocol
    */
   public static final int VERSION = NpOneHeader.VERSION; // ('N' << 8) | 'P'
   /**
    * Protocol number returned by getVersionNumber. It is distinct from VERSION, the two-byte value
    * at the start of every packet.
    */
   public static final int VERSION_NUMBER = 0x0001;

   NpOnePacket(NPPacket packet)
   {
      super(packet);
   }

   NpOnePacket(final byte data[], final int start, final int size)
   {
      super(data, start, size);
   }

   NpOnePacket(final ByteArray buffer, final int packetIndex, final NpStructure structure)
   {
      super(buffer, packetIndex, structure);
   }

   NpOnePacket(final ByteArray buffer, final int packetIndex)
   {
      super(buffer, packetIndex);
   }

   NpOnePacket(final int packetSize, final ByteArray buffer, final int packetIndex)
   {
      // A packet built from only a size and a buffer is stamped with VERSION.
      super(VERSION, packetSize, buffer, packetIndex);
   }

   NpOnePacket(final ByteArray buffer)
   {
      super(buffer);
   }

   NpOnePacket(final int version, final DataInput stream) throws IOException
   {
      super(version, stream);
   }

   NpOnePacket(final int version, final int packetSize, final DataInput stream) throws IOException
   {
      super(version, packetSize, stream);
   }

   public NpOnePacket(final int seq, int meta, final long time, final Position loc, BandId id)
   {
      // No meta band name is passed, because NpOneHeader derives the meta band from the band name
      // instead.
      super(VERSION, seq, meta, time, loc, id, null);
   }

   public NpOnePacket(NpHeader header)
   {
      super(header);
   }

   NpOnePacket(ByteArray buffer, int packetIndex, NpStructureCache structureCache)
   {
      super(buffer, packetIndex, structureCache);
   }

   @Override
   protected NpHeader createHeader(final NPPacket packet, final ByteArray byteArray)
   {
      return new NpOneHeader(packet, byteArray);
   }

   @Override
   protected NpHeader createHeader(final NPPacket packet, final int version, final int seq, final int meta,
                                   final long time, final Position loc, final BandId id, final NmxField metaBandName)
   {
      // The NP1 header has no field for metaBandName, so it is not forwarded.
      return new NpOneHeader(packet, version, seq, meta, time, loc, id);
   }

   @Override
   protected NpHeader createHeader(final NPPacket packet, final NpHeader header)
   {
      return new NpOneHeader(packet, header);
   }

   @Override
   protected int getCurrentVersion()
   {
      return VERSION;
   }

   @Override
   public int getVersionNumber()
   {
      return VERSION_NUMBER;
   }

   @Override
   protected AbstractPayloadFactory getPayloadFactory()
   {
      return PayloadOneFactory.instance();
   }

   @Override
   public NPPacket createPacket(NPPacket packet)
   {
      return new NpOnePacket(packet);
   }

   @Override
   protected int readSize(ByteArray buffer, int packetIndex)
   {
      // The size is the unsigned 16-bit value two bytes into the packet, the same field
      // NpOneHeader.getSize reads.
      return buffer.readUShort(packetIndex + 2);
   }

   public static int readSeqNo(final DataInput in) throws IOException
   {
      // Stream readers consume both the skipped bytes and the field itself. The stream must sit at
      // the packet start, and a second call on the same stream reads from a later position.
      in.skipBytes(4);
      return in.readInt();
   }

   public static int readSeqNo(final ByteArray buffer, int packetIndex)
   {
      // Buffer readers address each field as packetIndex plus its fixed offset. With packetIndex
      // 0, for example, the time is the 8 bytes from 12 to 19.
      return buffer.readInt(packetIndex + 4);
   }

   public static int readMetaSeqNo(final DataInput in) throws IOException
   {
      in.skipBytes(8);
      return in.readInt();
   }

   public static int readMetaSeqNo(final ByteArray buffer, int packetIndex)
   {
      return buffer.readInt(packetIndex + 8);
   }

   public static long readTime(final DataInput in) throws IOException
   {
      in.skipBytes(12);
      return in.readLong();
   }

   public static long readTime(final ByteArray buffer, int packetIndex)
   {
      return buffer.readLong(packetIndex + 12);
   }
}
