/*
 * Reads a core-two NP packet from a stream into one byte array sized by its 16-bit size field, and
 * links such packets to the second-generation payload factory. createByteArray reads the size
 * field first, so the stream must sit just after the two version bytes. It then takes one of three
 * paths: a plain size, a size extended by two bytes at getOffsetToSizeExtension, or a layout with
 * full variable-length BRDF names that push the extension further back. Each path reads from
 * offset 4 onward and writes the size field back at offset 2. Subclasses supply the band name and
 * size extension offsets.
 */
package ca.syberia.packet.np.core.two;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.one.AbstractNpPacket;
import ca.syberia.packet.np.core.one.NpStructure;
import ca.syberia.packet.np.core.one.NpStructureCache;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractNpPacketCoreTwo extends AbstractNpPacket {
   
   /**
    * Packets of this generation always build their payloads with the shared PayloadTwoFactory
    * instance.
    */
   @Override
   protected AbstractPayloadFactory getPayloadFactory() {
      return PayloadTwoFactory.instance();
   }
 
   /**
    * Reads the raw size field as unsigned, so 0xFFFF gives 65535. Its flag bits are not split out
    * here; AbstractNpCoreTwoSizeField decodes them.
    */
   protected int readSize(ByteArray buffer, int packetIndex, int offsetToSize) {
      return buffer.readUShort(packetIndex + offsetToSize);
   }

   /**
    * Used when the size is not extended, so the whole length comes from the field. For example, an
    * unextended size of 40 gives a 40-byte buffer, with bytes 4 to 39 read from the stream.
    */
   protected final byte[] createDefaultBuffer(DataInput stream, int sizeField) throws IOException {
      int packetSize = AbstractNpCoreTwoSizeField.getUnextendedSize(sizeField);
      // The minimum is 4 because bytes 0 to 3 never come from the stream here; a smaller size
      // would make the read length negative.
      checkPacketSize(packetSize, 4);
      byte[] buffer = new byte[packetSize];
      stream.readFully(buffer, 4, packetSize - 4);
      // Bytes 0 and 1 are not set here. The size field that the caller already consumed is
      // restored at offset 2.
      writeSize(buffer, 2, sizeField);
      return buffer;
   }

   @Override
   protected byte[] createByteArray(DataInput stream) throws IOException {
      // This is the first read, so the stream must be positioned at the size field.
      int sizeField = stream.readUnsignedShort();
      if(AbstractNpCoreTwoSizeField.isSizeExtended(sizeField)) {
         
         // The full BRDF flag is checked only when the size is extended; an unextended field
         // always takes the default path, whatever that flag says.
         if(AbstractNpCoreTwoSizeField.isFullBrdf(sizeField)) {
            return createBufferWithFullBrdfBandNameAndExtendedSize(stream, sizeField);
         }
         return createBufferWithExtendedSize(stream, sizeField);
         }
      return createDefaultBuffer(stream, sizeField);
   }

   /**
    * getOffsetToBandName must be at least 4 and getOffsetToSizeExtension at least 2. Otherwise the
    * first stream read in the matching path gets a negative length.
    */
   protected abstract int getOffsetToSizeExtension();
   protected abstract int getOffsetToBandName();

   /**
    * A size too small for the bytes already placed is reported as an IOException, the same checked
    * type as a failed stream read.
    */
   private static void checkPacketSize(int packetSize, int minimumSize) throws IOException {
      if(packetSize < minimumSize) {
         throw new IOException("Packet size " + packetSize + " is less than the minimum of " + minimumSize);
      }
   }
   
   /**
    * Reads the header through the two extension bytes, combines them with the size field to get
    * the full length, then reads the rest. With an extension offset of 34, the first stage is 36
    * bytes long and reads 32 of them.
    */
   private byte[] createBufferWithExtendedSize(final DataInput stream, int sizeField)
         throws IOException {
      int initialBufferSize =  getOffsetToSizeExtension() + 2;
      byte[] initialBuffer = new byte[initialBufferSize];
      stream.readFully(initialBuffer, 4, initialBufferSize - 4);
      int packetSize = AbstractNpCoreTwoSizeField.getSize(
            sizeField
            , BigEndian.readUShort(initialBuffer,
                  getOffsetToSizeExtension()));
      // The full size must cover the bytes already read, or the remaining read length would be
      // negative.
      checkPacketSize(packetSize, initialBufferSize);
      byte[] buffer = new byte[packetSize];
      stream.readFully(buffer, initialBufferSize , packetSize - initialBufferSize);
      // Places the prefix, including the extension bytes, at the front of the final buffer; the
      // rest was already read behind it.
      System.arraycopy(initialBuffer, 0, buffer, 0, initialBufferSize);
      writeSize(buffer, 2, sizeField);
      return buffer;
   }

   /**
    * The band name has variable length, so the stream is read in stages. First the fixed prefix,
    * then the band name as a self-sized field, then any later names and the size extension.
    */
   private byte[] createBufferWithFullBrdfBandNameAndExtendedSize(final DataInput stream, int sizeField) throws IOException {
      // initialBuffer stops at the band name
      int initialBufferSize = getOffsetToBandName(); 
      byte[] initialBuffer = new byte[initialBufferSize];
      stream.readFully(initialBuffer, 4, initialBufferSize - 4);
      // The band name is loaded as an NmxField. Its byte size is known only after this read, and
      // every later offset shifts by it.
      NmxField bandName = BinaryRdfFieldLoader.get().load(stream, true, false);
      // secondBuffer runs from after the band name up to and including the size extension. Each
      // one-byte name slot of the default layout between the two holds a full name here.
      ByteArrayOutputStream secondBytes = new ByteArrayOutputStream();
      DataOutputStream second = new DataOutputStream(secondBytes);
      // The loop runs getOffsetToSizeExtension minus getOffsetToBandName minus 1 times. With the
      // band name at 20 and the extension at 22, it loads one name.
      for(int slot = getOffsetToBandName() + 1; slot < getOffsetToSizeExtension(); slot++) {
         BinaryRdfFieldLoader.get().load(stream, true, false).write(second);
      }
      // The extension becomes the last two bytes of the second buffer, which is where the size is
      // read from just below.
      second.writeShort(stream.readUnsignedShort());
      byte secondBuffer[] = secondBytes.toByteArray();
      int secondBufferSize = secondBuffer.length;
      int packetSize = AbstractNpCoreTwoSizeField.getSize(
            sizeField
            , BigEndian.readUShort(secondBuffer, secondBufferSize - 2));
      // Example: a band name at 20, a 7-byte band name and a 6-byte second buffer put the rest of
      // the packet at offset 33.
      int offsetToRest = getOffsetToBandName() + bandName.getByteSize() + secondBufferSize;
      // The minimum covers the prefix, the band name and the bytes through the size extension.
      checkPacketSize(packetSize, offsetToRest);
      // The buffer is filled in this order: prefix, version, size field, band name, second buffer,
      // remainder. The version must be written explicitly because bytes 0 and 1 of the prefix were
      // never read.
      byte[] buffer = new byte[packetSize];
      // copy in the initial bytes
      System.arraycopy(initialBuffer, 0, buffer, 0, initialBufferSize);
      // write the version
      BigEndian.writeShort(buffer, 0, (short)0x4E70);

      // write the size field
      writeSize(buffer, 2, sizeField);
      
      // write in the band name
      bandName.write(new ByteArray(buffer, getOffsetToBandName(), bandName.getByteSize()), 0);
      // copy in the bytes between the band name and the end of the extended size
      System.arraycopy(secondBuffer, 0, buffer, getOffsetToBandName() + bandName.getByteSize(), secondBufferSize);
      // read in the remaining bytes
      stream.readFully(buffer, offsetToRest, packetSize - offsetToRest);
      return buffer;
   }

   /**
    * Each constructor passes its arguments unchanged to AbstractNpPacket; this class adds no
    * fields of its own.
    */
   public AbstractNpPacketCoreTwo(int version, DataInput stream) throws IOException {
      super(version, stream);
   }

   public AbstractNpPacketCoreTwo(int version, int packetSize, DataInput stream)
         throws IOException {
      super(version, packetSize, stream);
   }
   
   public AbstractNpPacketCoreTwo(ByteArray buffer) {
      super(buffer);
   }
   
   public AbstractNpPacketCoreTwo(ByteArray buffer, int packetIndex) {
      super(buffer, packetIndex);
   }
   
   public AbstractNpPacketCoreTwo(ByteArray buffer, int packetIndex, NpStructure structure) {
      super(buffer, packetIndex, structure);
   }
   
   public AbstractNpPacketCoreTwo(int version, int packetSize, ByteArray buffer,
         int packetIndex) {
      super(version, packetSize, buffer, packetIndex);
   }
   
   public AbstractNpPacketCoreTwo(byte[] buffer, int start, int size) {
      super(buffer, start, size);
   }
   
   public AbstractNpPacketCoreTwo(final NmxPacket packet) {
      super(packet);
   }
   
   public AbstractNpPacketCoreTwo(NpHeader header) {
      super(header);
   }
   
   public AbstractNpPacketCoreTwo(int version, int seq, int meta, long time,
         Position loc, BandId id, NmxField metaBandName) {
      super(version, seq, meta, time, loc, id, metaBandName);
   }

   public AbstractNpPacketCoreTwo(ByteArray buffer, int packetIndex,
         NpStructureCache structureCache) {
      super(buffer, packetIndex, structureCache);
   }


  
}
