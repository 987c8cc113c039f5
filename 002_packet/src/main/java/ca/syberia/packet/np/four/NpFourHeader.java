/*
 * Reads, writes and locates the fields of the NP4 packet header, taking them from a stream, from a
 * backing byte array starting at index 0, or from field values. Bytes 0 to 17 are fixed: version,
 * size field, a 4-byte sequence number, one flags byte, an 8-byte time and a 1-byte meta sequence
 * number. Then come three variable-length BRDF fields (instrument id, band name, meta band name),
 * an optional 2-byte size extension and optional extension headers. Every offset past byte 18 is
 * found by adding the byte sizes of the names before it. Static helpers read single fields from
 * any buffer offset, while the instance overrides serve AbstractNpCoreTwoHeader.
 */
package ca.syberia.packet.np.four;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoHeader;
import ca.syberia.packet.np.core.two.AbstractNpCoreTwoSizeField;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NpFourHeader extends AbstractNpCoreTwoHeader {
   /**
    * Sequence numbers are stored as a signed 4-byte big-endian int, so Integer.MAX_VALUE is the
    * largest.
    */
   public static final int MAX_SEQ_NO = Integer.MAX_VALUE;
   static final int OFFSET_TO_FLAGS = 8;
   static final int OFFSET_TO_TIME = 9;
   static final int OFFSET_TO_META_SEQ_NO = 17;
   static final int OFFSET_TO_INSTRUMENTID = 18;
   private static final int DEFAULT_OFFSET_TO_SIZE_EXTENSION = 34;
   private static final int DEFAULT_OFFSET_TO_EXTENSION_HEADERS = DEFAULT_OFFSET_TO_SIZE_EXTENSION;
   
   public NpFourHeader(NpHeader header) throws IOException {
      super(header);
   }
   public NpFourHeader(NPPacket packet, ByteArray wholePacket) {
      super(packet, wholePacket);
      // The size field is taken directly from bytes 2 and 3 of wholePacket, so the packet must
      // start at index 0 of that array.
      setSizeField(getSizeField(wholePacket, 0)); 
   }
   @Override
   protected void load(final DataInput stream) throws IOException, NPException {
      setVersion(stream.readUnsignedShort());
      setSizeField(createNpPacketSizeField(stream.readUnsignedShort()));
      setSeqNo(loadSequenceNumber(stream));
      setFlags(stream.readByte());
      setTime(stream.readLong());
      setMetaSeqNo(stream.readUnsignedByte());
      setDataSource(getDataSource(stream));
      setBandName(BinaryRdfFieldLoader.get().load(stream));
      setMetaBandName(BinaryRdfFieldLoader.get().load(stream));
      if(getSizeField().isSizeExtended()) {
         // read but don't use the extended size
         stream.skipBytes(2);
      }
      if(getSizeField().hasExtensionHeaders()) {
         loadExtHdrsFromStream(stream);
      }
   }
   @Override
   public void write(DataOutput stream) throws IOException {
      if(getByteArray() == null) {
         stream.writeShort(getVersion());
         int packetSize = getPacketSize();
         boolean hasExtHdrBlock = hasExtensionHeaderBlock();
         // The size field writes bytes 2 and 3; its return value is written after the meta band
         // name only when it is non-zero.
         short packetSizeExtendedBytes = getSizeField().write(stream, packetSize, hasExtHdrBlock, isFullBrdfName()); 
         stream.write(getSequenceNumberBytes());
         stream.write(getFlags());
         stream.writeLong(getTime());
         stream.write(getMetaSeqNo());
         getBandId().getDataSource().write(stream);
         getBandId().getBandName().write(stream);
         getMetaBandName().write(stream);
         if(packetSizeExtendedBytes != 0) {
            stream.writeShort(packetSizeExtendedBytes);
         }
         if(hasExtHdrBlock) {
            writeExtHdrs(stream);
         }
      }
      else {
         stream.write(getByteArray().getArray(), 0, getSize());
      }
   }

   /**
    * These setters overwrite the backing array in place at the current offsets. The band name
    * offset depends on the current instrument id size.
    */
   @Override
   protected void writeDataSource(InstrumentId dataSource) {
      dataSource.write(getByteArray(), OFFSET_TO_INSTRUMENTID);
   }
   @Override
   protected void writeBandName(NmxField bandName) {
      bandName.write(getByteArray(), getOffsetToBandName());
   }
   @Override
   protected void writeMetaBandName(NmxField metaBandName) {
      metaBandName.write(getByteArray(), getOffsetToMetaBand());
   }
   @Override
   protected int getMaxSequenceNumber() {
      return MAX_SEQ_NO;
   } 
   /**
    * Decodes the size field from the unsigned short two bytes past the packet start.
    */
   private static AbstractNpCoreTwoSizeField getSizeField(final ByteArray guts, int packetOffset) {
      return new NpPacketFourSizeField(guts.readUShort(packetOffset + 2));
   }
   @Override
   public boolean hasExtensionHeaderBlock() {
      if(getByteArray() == null) {
         return getExtHeaders() != null && getExtHeaders().size() > 0;
      }
      return getSizeField(getByteArray(), 0).hasExtensionHeaders();
   }
   
   @Override
   protected AbstractNpCoreTwoSizeField createSizeField() {
      // isFullBrdfName is always true for NP4, so every size field built here marks full names.
      return new NpPacketFourSizeField(getPacketSize(), hasExtensionHeaderBlock(), isFullBrdfName());
   }
   
   NpFourHeader(NPPacket packet, DataInput stream) throws IOException {
      super(packet, stream);
   }
   NpFourHeader(NPPacket packet, int version, int seq, int meta, long time,
         Position loc, BandId bandId, NmxField metaBandName) {
      super(packet, version, seq, meta, time, loc, bandId);
      setMetaBandName(metaBandName);
   }
   NpFourHeader(NPPacket parent, NpHeader header) {
      super(parent, header);
   }

   static protected class NpPacketFourSizeField extends AbstractNpCoreTwoSizeField {
      public NpPacketFourSizeField(int sizeField) {
         super(sizeField);
      }
      public NpPacketFourSizeField(int size, boolean hasExtensionHeaderBlock,
            boolean fullBrdfName) {
         super(size, hasExtensionHeaderBlock, fullBrdfName);
      }
      /**
       * Walks the three self-sized names from offset 18, using only their byte sizes rather than
       * loading them.
       */
      @Override
      public int getExtendedSizeBytes(ByteArray guts, int packetOffset) {
         // The extension follows the instrument id, the band name and the meta band name.
         int offsetToBandName = packetOffset + OFFSET_TO_INSTRUMENTID + NmxFieldHelper.getByteSize(guts, packetOffset + OFFSET_TO_INSTRUMENTID);
         int offsetToMetaBand = offsetToBandName + NmxFieldHelper.getByteSize(guts, offsetToBandName);
         // Example: a 6-byte instrument id, a 5-byte band name and a 3-byte meta band name put the
         // extension at packetOffset plus 32.
         return guts.readUShort(offsetToMetaBand + NmxFieldHelper.getByteSize(guts, offsetToMetaBand));
      }
   }
   
   public static InstrumentId getDataSource(final ByteArray guts, final int packetOffset) {
      NmxField dataSource = BinaryRdfFieldLoader.get().load(guts, packetOffset + OFFSET_TO_INSTRUMENTID);
      return getDataSource(dataSource);
   }
   static InstrumentId getDataSource(final DataInput stream) throws IOException {
      NmxField dataSource = BinaryRdfFieldLoader.get().load(stream);
      return getDataSource(dataSource);
   }
   /**
    * Any BRDF field may sit at offset 18. If it is not an InstrumentId, the cast failure becomes
    * an NPException from the shared factory.
    */
   private static InstrumentId getDataSource(NmxField dataSource) {
      try {
         return (InstrumentId)dataSource;
      }
      catch(ClassCastException e) { 
         throw NpExceptionFactory.instance().create(dataSource + " must be an instrumentId, but is a " + dataSource.getClass());
      }
   }

   /**
    * NP4 has no model, serial number or position fields, so these offset lookups throw. Position
    * reads return NULL_POSITION and position writes do nothing.
    */
   @Override
   protected int getOffsetToModel() {
      throw new UnsupportedOperationException("No model number in NP4");
   }
   @Override
   protected int getOffsetToSerialNumber() {
      throw new UnsupportedOperationException("No serial number in NP4");
   }
   @Override
   protected int getOffsetToBandName() {
      // The band name follows the instrument id at 18; for example, a 6-byte id puts it at 24.
      return OFFSET_TO_INSTRUMENTID + getDataSource().getByteSize();
   }
   @Override
   protected int getOffsetToMetaSequenceNumber() {
      return OFFSET_TO_META_SEQ_NO;
   }
   @Override
   protected boolean isFullBrdfName() {
      return true;
   }
   @Override
   protected int getOffsetToMetaBand() {
      return getOffsetToBandName() + getBandName().getByteSize();
   }
   @Override
   protected int getOffsetToSizeExtension() {
      return getOffsetToMetaBand() + getMetaBandName().getByteSize();
   }
   
   /**
    * 
    * @return number of bytes from start of header to start of the 
    * extended size bytes (if they were included in the packet).
    */
   @Override
   protected int getDefaultOffsetToSizeExtension() {
      return DEFAULT_OFFSET_TO_SIZE_EXTENSION;
   }

   /**
    * 
    * @return Number of bytes from start of header to start of the extension headers.
    */
   @Override
   protected int getDefaultOffsetToExtensionHeaders() {
      return DEFAULT_OFFSET_TO_EXTENSION_HEADERS;
   }

   @Override
   protected int getOffsetToPosition() {
      throw new UnsupportedOperationException("No position in NP4");
   }

   @Override
   protected void writePosition(Position position) {
      // no position in NP4
   }

   @Override
   protected int getOffsetToTime() {
      return OFFSET_TO_TIME;
   }

   @Override
   protected byte[] getSequenceNumberBytes() {
      // Four big-endian bytes, matching loadSequenceNumber and writeSeqNo at offset 4.
      byte[] sequenceNumber = new byte[4];
      BigEndian.writeInt(sequenceNumber, 0, getSeqNo());
      return sequenceNumber;
   }
   @Override
   protected int getFullBrdfNameIncrease() {
      // the -2 drops the 2 bytes of size data
      return getBandName().getByteSize() + getMetaBandName().getByteSize() - 2;
   }
   /**
    * The instrument id is loaded first only to learn its size, so the band name after it can be
    * found.
    */
   public static NmxField getBandName(final ByteArray guts, final int packetOffset) {
      InstrumentId dataSource = getDataSource(guts, packetOffset);
      return BinaryRdfFieldLoader.get().load(guts, packetOffset + OFFSET_TO_INSTRUMENTID + dataSource.getByteSize());
   }
   @Override
   protected int loadSequenceNumber(DataInput stream) throws IOException {
      byte[] seqNo = new byte[4];
      stream.readFully(seqNo);
      return BigEndian.readInt(seqNo, 0);
   }
   @Override
   protected NmxField loadBandName() {
      return getBandName(getByteArray(), 0);
   }
   @Override
   protected InstrumentId loadDataSource() {
      return getDataSource(getByteArray(), 0);
   }
   @Override
   protected int calculateSize() {
      int size = 18; // version, size, seqNo, flags, time and meta seq no
      size += getDataSource().getByteSize();
      size += getBandName().getByteSize();
      size += getMetaBandName().getByteSize();
      if(hasExtensionHeaderBlock()) {
         size += getExtHdrBlkSize() + 2; // +2 for size field of ext hdr block itself
      }
      // Reading the size field from the array here also stores it, so later calls use its
      // extension flag instead of recomputing.
      if(getSizeFieldOrNullIfNotSet() == null && getByteArray() != null) {
         setSizeField(getSizeField(getByteArray(), 0)); 
      }
      // A known size field decides whether the size is extended. Otherwise the header plus the
      // owning packet's payload size decides, which requires that packet to be an
      // AbstractNmxPacket.
      if((getSizeFieldOrNullIfNotSet() != null && getSizeField().isSizeExtended())
            || (getSizeFieldOrNullIfNotSet() == null && AbstractNpCoreTwoSizeField.doesNeedSizeExtended(size + ((AbstractNmxPacket)getPacket()).getPayloadsSize() ) ) ) {
         size += 2; // 2 extended size bytes
      }
      return size;
   }
   @Override
   protected int readSeqNo(ByteArray guts) {
      return getSeqNo(guts, 0);
   }
   @Override
   protected void writeSeqNo(int seqNo) {
      // Overwrites bytes 4 to 7 of the backing array with the big-endian sequence number.
      BigEndian.writeInt(getByteArray(), 4, seqNo);
   }
   @Override
   protected int readMetaSeqNo(ByteArray guts) {
      return getMetaSeqNo(guts, 0);
   }
   @Override
   protected NmxField loadMetaBandName() {
      return getMetaBandName(getByteArray(), 0);
   }
   @Override
   protected long readTime(ByteArray guts) {
      return getTime(guts, 0);
   }
   /**
    * The instrument id and band name are loaded only for their sizes, to reach the meta band name.
    */
   static NmxField getMetaBandName(final ByteArray guts,
         final int packetOffset) {
      InstrumentId dataSource = getDataSource(guts, packetOffset);
      NmxField bandName = getBandName(guts, packetOffset);
      return BinaryRdfFieldLoader.get().load(guts, packetOffset + OFFSET_TO_INSTRUMENTID + dataSource.getByteSize() + bandName.getByteSize());
   }
   public static int getSeqNo(final ByteArray guts, final int packetOffset) {
      return guts.readInt(4 + packetOffset);
   }
   public static int getMetaSeqNo(final ByteArray guts, final int packetOffset) {
      // Read unsigned, so the meta sequence number ranges from 0 to 255.
      return BigEndian.readUByte(guts, OFFSET_TO_META_SEQ_NO + packetOffset);
   }
   @Override
   protected int getOffsetToFlags() {
      return OFFSET_TO_FLAGS;
   }
   @Override
   public int getOffsetToExtHdrBlkSize() {
      // Extension headers follow the meta band name, 2 bytes further on when the extended size is
      // present.
      return getOffsetToMetaBand() + getMetaBandName().getByteSize() +
            (getSizeField().isSizeExtended() ? 2 : 0);
   }
   public static long getTime(final ByteArray guts, final int packetOffset) {
      return guts.readLong(OFFSET_TO_TIME + packetOffset);
   }
   @Override
   protected Position readPosition(ByteArray guts) {
      return Position.NULL_POSITION;
   }
   @Override
   protected AbstractNpCoreTwoSizeField createNpPacketSizeField(int sizeField) {
      return new NpPacketFourSizeField(sizeField);
   }

   public static int getSize(final ByteArray guts, int offset) {
      // The decoded size field is given the buffer and offset as well as its own value when
      // computing the size.
      AbstractNpCoreTwoSizeField sizeField = getSizeField(guts, offset);
      int size = sizeField.getSize(guts, offset);
      return size;
   }
   @Override
   protected int readSize(ByteArray guts) {
      return getSize(guts, 0);
   }
}
