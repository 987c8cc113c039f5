/*
 * Reads and writes the fixed-layout header of a version-one NP packet. The header holds a 2-byte
 * version, a 2-byte size, a 4-byte sequence number, a 4-byte meta sequence number, an 8-byte time
 * and a 10-byte position at fixed offsets. After those come a variable-length data source field, a
 * variable-length band name and the extension header block. A header is backed either by a byte
 * array, whose fields are read in place at those offsets, or by field values set through the
 * constructors or load(DataInput); write() then serializes those values in the same order. Because
 * the band name and extension-header-size offsets depend on the variable field lengths, they are
 * computed lazily, cached, and cleared by extensionHeadersChanged. The public static readers take
 * a packetOffset, so callers can pull single fields out of a larger buffer without building a
 * header.
 */
package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.one.AbstractNpHeader;
import ca.syberia.packet.np.core.one.NpStructure;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NpOneHeader extends AbstractNpHeader
{
   /**
    * Extension header that marks a retransmission, using predicate NMX_NP_RETX_FLAG with object
    * TRUE. isRetx and setRetx match only on its predicate and object, so a header from any subject
    * counts.
    */
   private static final Triple RETX_TRIPLE =
         TripleFactory.triple(PredefinedTokens.NMX_NP_RETX_FLAG, NmxBoolean.TRUE, true);

   static final int VERSION = 0x4E50;  // 'NP'

   /**
    * Byte offsets from the start of the packet. The two bytes at offset 2 hold the packet size,
    * which getSize reads. The data source at 30 is the first variable-length field, so every later
    * offset has to be computed.
    */
   static final int OFFSET_TO_SEQUENCE = 4;
   static final int OFFSET_TO_META = 8;
   static final int OFFSET_TO_TIME = 12;
   static final int OFFSET_TO_POSITION = 20;
   static final int OFFSET_TO_DATASOURCE = 30;

   /**
    * Cached offsets, where -1 means not yet computed. getOffsetToBandName and
    * getOffsetToExtHdrBlkSize fill them on first use, and extensionHeadersChanged resets them to
    * -1.
    */
   private int m_offsetToBandName = -1;
   private int m_offsetToExtensionHeaderBlockSize = -1;

   public NpOneHeader(NpHeader header) throws IOException
   {
      super(header);
   }

   public NpOneHeader(NPPacket parent, NpHeader header)
   {
      super(parent, header);
   }

   public NpOneHeader(NPPacket packet, ByteArray wholePacket)
   {
      super(packet, wholePacket);
   }

   public NpOneHeader(NPPacket packet, DataInput stream) throws IOException
   {
      super(packet, stream);
   }

   public NpOneHeader(NPPacket packet, int version, int seq, int meta, long time, Position loc, BandId bandId)
   {
      super(packet, version, seq, meta, time, loc, bandId);
   }

   public NpOneHeader(NPPacket packet, int version, int seq, int meta, long time, Position loc, InstrumentId src, Token bandName)
   {
      super(packet, version, seq, meta, time, loc, src, bandName);
   }

   @Override
   public void extensionHeadersChanged()
   {
      super.extensionHeadersChanged();
      // Clearing both caches makes the next offset lookup recompute from the current bytes or
      // field values instead of returning a stale position.
      m_offsetToBandName = -1;
      m_offsetToExtensionHeaderBlockSize = -1;
   }

   @Override
   public boolean hasMetaBand()
   {
      // A meta band exists for any meta sequence number from 0 up; -1, which SimpleNpOnePacket
      // passes, means there is none.
      return getMetaSeqNo() >= 0;
   }

   @Override
   public BandId getMetaBandId()
   {
      // The meta band shares this header's data source and appends "/meta" to the band name, so
      // band Z yields Z/meta. Without a meta band the result is null.
      if(hasMetaBand()) {
         return BandId.get(getDataSource(), NmxFieldFactory.loadResource(getBandName() + "/meta", false));
      }
      return null;
   }

   @Override
   public boolean hasExtensionHeaderBlock()
   {
      return true;
   }

   @Override
   public boolean isRetx()
   {
      // A null subject matches an extension header from any source that carries the retransmission
      // predicate and the TRUE object.
      return getExtHdrBlock().contains(null, RETX_TRIPLE.getPredicateField(), RETX_TRIPLE.getObjectField());
   }

   @Override
   public boolean setRetx(boolean isRetx)
   {
      // Setting the flag adds a header whose subject is this packet's data source. Clearing it
      // removes matching headers of any subject. Either way the result of the add or remove is
      // returned.
      if(isRetx) {
         return addExtHeader(new ExtensionHeader(getDataSource(), RETX_TRIPLE));
      } else {
         return getExtHdrBlock().remove(null, RETX_TRIPLE.getPredicateField(), RETX_TRIPLE.getObjectField());
      }
   }

   @Override
   public boolean isCalibrating()
   {
      // NP1 has no calibration field, so isCalibrating is fixed at false and setCalibrating
      // rejects any call.
      return false;
   }

   @Override
   public void setCalibrating(boolean isCalibrating)
   {
      throw new UnsupportedOperationException("NP1 does not support isCalibrating flag");
   }

   @Override
   protected int readSeqNo(final ByteArray guts)
   {
      return getSeqNo(guts, 0);
   }

   /**
    * Reads the big-endian sequence number at offset 4 of the packet that starts at packetOffset in
    * guts. The instance reader passes 0 because its byte array starts at the packet.
    */
   public static int getSeqNo(final ByteArray guts, int packetOffset)
   {
      return guts.readInt(OFFSET_TO_SEQUENCE + packetOffset);
   }

   @Override
   protected int readMetaSeqNo(final ByteArray guts)
   {
      return getMetaSeqNo(guts, 0);
   }

   public static int getMetaSeqNo(final ByteArray guts, int packetOffset)
   {
      return guts.readInt(OFFSET_TO_META + packetOffset);
   }

   @Override
   protected long readTime(final ByteArray guts)
   {
      return getTime(guts, 0);
   }

   public static long getTime(final ByteArray guts, int packetOffset)
   {
      return guts.readLong(OFFSET_TO_TIME + packetOffset);
   }

   @Override
   protected void writeSeqNo(final int seqNo)
   {
      // Each write method patches its field in place in the backing byte array, at the same fixed
      // offset the matching reader uses.
      ca.syberia.util.BigEndian.writeInt(getByteArray(), OFFSET_TO_SEQUENCE, seqNo);
   }

   @Override
   protected void writeMetaSeqNo(final int seqNo)
   {
      ca.syberia.util.BigEndian.writeInt(getByteArray(), OFFSET_TO_META, seqNo);
   }

   @Override
   protected void writeTime(final long time)
   {
      ca.syberia.util.BigEndian.writeLong(getByteArray(), OFFSET_TO_TIME, time);
   }

   @Override
   protected void writePosition(final Position position)
   {
      position.writeWithAltitude(getByteArray(), OFFSET_TO_POSITION);
   }

   @Override
   protected void writeDataSource(final InstrumentId dataSource)
   {
      dataSource.write(getByteArray(), OFFSET_TO_DATASOURCE);
   }

   @Override
   protected void writeBandName(final NmxField bandName)
   {
      // The band name's position depends on the data source length, so it comes from the cached
      // getOffsetToBandName rather than from a constant.
      bandName.write(getByteArray(), getOffsetToBandName());
   }

   @Override
   protected void load(DataInput stream) throws IOException, NPException
   {
      // Fields are consumed in wire order, the same order write() emits them. Reordering any read
      // would misalign every field after it.
      setVersion(stream.readUnsignedShort());
      stream.readUnsignedShort();  // skip the size b/c that is calculated from length of fields.
      setSeqNo(stream.readInt());
      // The meta sequence number is read as four raw bytes and decoded big-endian, which yields
      // the same value readInt would.
      byte buffer[] = new byte[4];
      stream.readFully(buffer);
      setMetaSeqNo(ca.syberia.util.BigEndian.readInt(buffer, 0));
      setTime(stream.readLong());
      // The position goes through getPosition(DataInput), so the legacy all -1 position becomes
      // NULL_POSITION.
      setPosition(getPosition(stream));
      // The data source and band name are self-describing binary fields, so the loader consumes
      // exactly their encoded lengths. The data source must load as an InstrumentId or the cast
      // fails.
      setDataSource((InstrumentId)BinaryRdfFieldLoader.get(true).load(stream));
      setBandName(BinaryRdfFieldLoader.get(true).load(stream));
      loadExtHdrsFromStream(stream);
   }

   protected int getPacketSize()
   {
      // With a backing array the stored size is used, with 0xFFFF mapped to -1. Otherwise the
      // parent packet's size is used, and -1 is returned when there is neither.
      if(getByteArray() != null) {
         int size = readSize(getByteArray());
         return (size == 0xFFFF)? -1 : size;
      } else if(getPacket() != null) {
         return getPacket().getSize();
      } else {
         return -1;
      }
   }

   @Override
   public final void write(final DataOutput stream) throws IOException
   {
      // Without a backing array the header is serialized field by field, in the order load() reads
      // it. With one, the first getSize() bytes are copied verbatim.
      if(getByteArray() == null) {
         stream.writeShort(getVersion());
         stream.writeShort(getPacketSize());
         stream.writeInt(getSeqNo());
         stream.writeInt(getMetaSeqNo());
         stream.writeLong(getTime());


         Position position = getPosition();
         // A missing position, data source or band name is written as NULL_POSITION or the blank
         // token, so the fields that follow keep their places.
         if(position == null) {
            position = Position.NULL_POSITION;
         }
         writePosition(stream, position);

         if(getBandId().getDataSource() == null) {
            TokenConstants.BLANK_TOKEN.write(stream);
         } else {
            getBandId().getDataSource().write(stream);
         }

         if(getBandId().getBandName() == null) {
            TokenConstants.BLANK_TOKEN.write(stream);
         } else {
            getBandId().getBandName().write(stream);
         }

         writeExtHdrs(stream);
      } else {
         stream.write(getByteArray().getArray(), 0, getSize());
      }
   }

   private void writePosition(final DataOutput stream, final Position position)
         throws IOException
   {
      position.writeWithAltitude(stream);
   }

   static int readSize(DataInput stream) throws IOException
   {
      return stream.readUnsignedShort();
   }

   @Override
   protected int readSize(ByteArray guts)
   {
      return getSize(guts, 0);
   }

   @Override
   protected int calculateSize()
   {
      // The total header size is the extension header block's offset plus that block's length, so
      // it grows with the data source, band name and extension headers.
      return getOffsetToExtHdrBlk() + getExtHdrBlkSize();
   }

   public static int getSize(ByteArray guts, int packetOffset)
   {
      // Unsigned 16-bit size at byte 2 of the packet, with a range of 0 to 65535.
      int size = guts.readUShort(packetOffset + 2);
      return size;
   }

   @Override
   protected Position readPosition(final ByteArray guts)
   {
      return getPosition(guts, 0);
   }

   public static Position getPosition(final ByteArray guts, int packetOffset)
   {
      // The position is stored with altitude starting at byte 20 and passes through
      // checkForOldNullPosition.
      return checkForOldNullPosition(PositionFactory.get().readWithAltitude(guts, OFFSET_TO_POSITION + packetOffset));
   }

   public static Position getPosition(DataInput stream) throws IOException
   {
      return checkForOldNullPosition(PositionFactory.get().readWithAltitude(stream));
   }

   private static Position checkForOldNullPosition(Position position)
   {
      // it is for old nulls
      if(position.getLatitudeMicrodegrees() == -1 && position.getLongitudeMicrodegrees() == -1 && position.getAltitude() == -1) {
         // The shared NULL_POSITION is substituted only when latitude, longitude and altitude are
         // all -1. Any other position, including one with only some of them -1, is returned as
         // read.
         return Position.NULL_POSITION;
      }
      return position;
   }

   @Override
   protected void loadBandId() throws NPException
   {
      // A header without a byte array has no bytes to parse, so its band id is left as already
      // set.
      if(getByteArray() == null) {
         return;
      }

      // The data source is loaded first because the band name's offset is found by measuring the
      // data source field.
      InstrumentId dataSource = loadDataSource();
      NmxField bandName = loadBandName();
      setBandId(dataSource, bandName);
   }

   private InstrumentId loadDataSource() throws NPException
   {
      final ByteArray guts = getByteArray();
      return getDataSource(guts, 0);
   }

   public static InstrumentId getDataSource(ByteArray guts, int packetOffset)
   {
      NmxField id = null;
      try {
         id = BinaryRdfFieldLoader.get(true).load(guts, OFFSET_TO_DATASOURCE + packetOffset);
         return (InstrumentId)id;
      } catch(ClassCastException e) {
         // A field that loads but is not an InstrumentId is reported as an NP exception carrying
         // its string form, or an empty string if nothing was loaded.
         throw NpExceptionFactory.instance().create("DataSource is not an Instrument ID: " + ((id == null)? "" : id.getString()));
      }
   }

   private NmxField loadBandName()
   {
      int offsetToBandName = getOffsetToBandName();
      final ByteArray guts = getByteArray();

      return getBandNameAtOffset(guts, offsetToBandName);
   }

   public static NmxField getBandName(ByteArray guts, int packetOffset)
   {
      // getOffsetToBandName returns an offset relative to the packet start, so packetOffset is
      // added here. With packetOffset 100 and a 6-byte data source, the band name is read at 100 +
      // 30 + 6 = 136.
      return getBandNameAtOffset(guts, getOffsetToBandName(guts, packetOffset) + packetOffset);
   }

   private static NmxField getBandNameAtOffset(ByteArray guts, int offsetToBandName)
   {
      if(NmxFieldHelper.isTokenized(guts, offsetToBandName)) {
         NmxField string = BinaryRdfFieldLoader.get(true).load(guts, offsetToBandName);
         return string;
      } else {
         return BinaryRdfFieldLoader.get(true).load(guts, offsetToBandName);
      }
   }

   int getOffsetToBandName()
   {
      // This is computed once per cache reset. Without a byte array, the data source length comes
      // from the current field value; otherwise it is measured in the bytes.
      if(m_offsetToBandName < 0) {
         if(getByteArray() == null) {
            m_offsetToBandName = OFFSET_TO_DATASOURCE + getDataSourceLength();
         } else {
            m_offsetToBandName = getOffsetToBandName(getByteArray(), 0);
         }
      }
      return m_offsetToBandName;
   }

   private static int getOffsetToBandName(ByteArray guts, int packetOffset)
   {
      // OFFSET_TO_DATASOURCE + sourcelength
      return OFFSET_TO_DATASOURCE + getDataSourceLength(guts, packetOffset);
   }

   private static int getDataSourceLength(ByteArray guts, int packetOffset)
   {
      // Byte size of the encoded data source field, read from its start at offset 30.
      return NmxFieldHelper.getByteSize(guts, OFFSET_TO_DATASOURCE + packetOffset);
   }

   private static int getBandNameLength(ByteArray guts, int packetOffset)
   {
      return NmxFieldHelper.getByteSize(guts, getOffsetToBandName(guts, packetOffset));
   }

   private static int getOffsetToExtHdrBlkSize(ByteArray guts, int packetOffset)
   {
      // fixed fields + "src" + "band"
      int offsetToExtensionHeaderBlockSize = OFFSET_TO_DATASOURCE + getDataSourceLength(guts, packetOffset) + getBandNameLength(guts, packetOffset);
      return offsetToExtensionHeaderBlockSize;
   }

   @Override
   public int getOffsetToExtHdrBlkSize()
   {
      // The extension header block size sits right after the band name. For example, a 6-byte data
      // source and a 10-byte band name place it at 30 + 6 + 10 = 46.
      if(m_offsetToExtensionHeaderBlockSize < 0) {
         if(getByteArray() == null) {
            m_offsetToExtensionHeaderBlockSize = OFFSET_TO_DATASOURCE + getDataSourceLength() + getBandNameLength();
         } else {
            m_offsetToExtensionHeaderBlockSize = getOffsetToExtHdrBlkSize(getByteArray(), 0);
         }
      }
      return m_offsetToExtensionHeaderBlockSize;
   }

   private int getBandNameLength()
   {
      // A null band name is measured as the blank token, which matches what write() emits in its
      // place.
      if(getBandName() == null) {
         return TokenConstants.BLANK_TOKEN.getByteSize();
      }
      return getBandName().getByteSize();
   }

   @Override
   public NpStructure getStructure(NpStructure structure)
   {
      getBandId(); // load the band id into the header
      // Records the fixed data source offset and both variable field lengths, which rely on the
      // band id loaded just above.
      structure.setBandId(OFFSET_TO_DATASOURCE, getDataSourceLength(), getBandNameLength());
      return structure;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Beyond the base comparison, two NP1 headers are equal only if their extension headers also
      // match.
      return super.equals(obj) && isExtensionHeadersEqual((NpHeader)obj);
   }

   @Override
   protected boolean isDuplicateSizeAndExtensionHeaders(NpHeader that)
   {
      return true;
   }
}
