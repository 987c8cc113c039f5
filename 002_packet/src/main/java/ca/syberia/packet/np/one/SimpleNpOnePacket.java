/*
 * Builds NP1 packets that carry one Steim-one time-series payload, sized from the span between the
 * packet time and an end time. It can also read such a packet from a stream after first reading
 * its version.
 */
package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.one.PayloadOneFactory;

import java.io.DataInput;
import java.io.IOException;

/**
 * A simple implementation of the structure NP packet class for NP version one of the protocol.
 *
 */
public class SimpleNpOnePacket extends NpOnePacket
{
   public SimpleNpOnePacket(NpHeader header)
   {
      super(header);
   }

   public SimpleNpOnePacket(DataInput stream) throws IOException
   {
      // The version is consumed from the stream before the superclass reads the rest.
      super(NpPacketFactory.readVersion(stream), stream);
   }

   public SimpleNpOnePacket(final int seq, long time, long endTime, Position loc, BandId id)
   {
      // Passes -1 as the meta sequence number, so hasMetaBand returns false for this packet.
      super(seq, -1, time, loc, id);
      initPayload(endTime);
   }

   public SimpleNpOnePacket(int seq, int metaSeqNo, long time, long endTime, Position loc, InstrumentId src, NmxField bandName)
   {
      super(seq, metaSeqNo, time, loc, BandId.get(src, bandName));
      initPayload(endTime);
   }

   protected void initPayload(long endTime)
   {
      // one sample per second of the packet's time span
      int numSamples = (int)((endTime - getTime())/1000000000L);
      // With time 0 and endTime 5,500,000,000, the integer division gives 5 samples, dropping the
      // partial second.
      AbstractSteimTimeSeriesPayload payload = PayloadOneFactory.instance().createSteimOne(getHeader(), null, (short)1, numSamples);
      addPayload(payload);
   }
}
