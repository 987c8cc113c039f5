/*
 * Reads packets from a ring buffer file through RbfWrapper over a time window and reports them in
 * one of four modes picked by a mode letter: a per-packet debug listing, hourly statistics with
 * loss estimates, a summary of consecutive-sequence runs and gaps, or a raw dump of payloads to
 * files. Callers construct the object, call open(), which opens the buffer and fills a zero start
 * time or duration from the buffer's own range, then show(), then close(). Each mode walks packets
 * with extractFirstPacket and then extractNextPacket until null. Each mode tracks the next
 * expected sequence number to find gaps and reversals. The output stream lives in a field so
 * show() can close a file that regular mode left open.
 */
import ca.syberia.acq.RbfWrapper;
import ca.syberia.packet.SerialPacket;
import ca.syberia.util.Format;
import ca.syberia.util.NmxDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class SerialRing {
	private File outputFile;
	private FileOutputStream outputStream;
	private RbfWrapper rbf;
	private String mode;
	/**
	 * Zero means "use the buffer's oldest time"; open() replaces it, and every extract call uses
	 * the window startTime to startTime+duration.
	 */
	private long startTime;
	/**
	 * Zero means "up to the buffer's newest time"; open() fills it, so it must run before show().
	 */
	private long duration;
	private String outputDirectory;
	private boolean isMultiFile;
	private String fileName;
	private boolean isTimeUnformatted;
	private NmxDateFormat dateFmt;
	private NmxDateFormat hourFmt;
	private Format fi8;
	private Format fi5;
	private Format ff6;

	public SerialRing(String mode, String fileName, long stime, long duration, String oDirectory, boolean isMultiFile, boolean isUnformatted) {
		rbf = new RbfWrapper();
		dateFmt = new NmxDateFormat("yyyy-MM-dd HH:mm:ss");
		hourFmt = new NmxDateFormat("yyyy-MM-dd HH:00");
		fi8 = new Format("%8d");
		fi5 = new Format("%5d");
		ff6 = new Format("%6.2f");
		this.mode = mode;
		this.fileName = fileName;
		this.startTime = stime;
		this.duration = duration;
		this.outputDirectory = oDirectory;
		this.isMultiFile = isMultiFile;
		this.isTimeUnformatted = isUnformatted;
	}

	public void open() throws IOException {
		int rc = rbf.openRingBuffer(this.fileName, SerialPacket.FILE_TAG);
		// A nonzero return code from the wrapper is turned into an IOException carrying that code,
		// and no other state is changed.
		if (rc != 0) throw new IOException(this.fileName + " openRingBuffer failed, rc = " + rc);
		rbf.setReadBuffer(4200);
		if (this.startTime == 0L) this.startTime = rbf.getStartTime();
		// The +1 keeps the newest second inside the window, e.g. start 1000 and end 1059 give a
		// duration of 60.
		if (this.duration == 0L) this.duration = rbf.getEndTime() - this.startTime + 1L;
	}

	public void close() {
		rbf.closeRingBuffer();
	}

	public void finalize() {
		this.close();
	}

	/**
	 * Builds the two-character marker after the lost column: 'e' when g is set and '+' when x is
	 * set; it is always blank when times are printed raw.
	 */
	private String flag(boolean g, boolean x) {
		if (isTimeUnformatted) return "  ";
		if (g) {
			if (x) return "e+";
			else return "e ";
		} else {
			if (x) return " +";
			else return "  ";
		}
	}

	private String formatTime(long t) {
		if (isTimeUnformatted) return "" + t;
		else return dateFmt.format(t);
	}

	/**
	 * Names a dump file as station_channel plus a timestamp; if getStationChannelName fails,
	 * string concatenation makes the name start with "null".
	 */
	private String getOutputFileName(long t) {
		NmxDateFormat nmxDateFmt = new NmxDateFormat("yyyyMMdd.HHmmss");
		return getStationChannelName() + "_" + nmxDateFmt.format(t);
	}

	private String getStationChannelName() {
		try {
			String stationName = rbf.getYFileHeader().getStationID();
			// Only the first 10 characters of the station ID are used, and they must hold two
			// space-separated tokens, e.g. "ABC   HHZ " gives "SABC_HHZ". A short ID or a missing
			// token throws, is printed, and yields null.
			stationName = stationName.substring(0,10);

			StringTokenizer stChannel = new StringTokenizer(stationName, " ");
			return "S" + stChannel.nextToken() + "_" + stChannel.nextToken();
		}
		catch (Exception e) {
			System.out.println("getStationChannelName() exception: " + e);
		}
		return null;
	}

	/**
	 * Returns the retransmitted share as a percentage; a nonzero share below 0.01 is raised to
	 * 0.01 so it never prints as 0.00, e.g. 1 of 20000 gives 0.005 and then 0.01. Zero packets
	 * gives 0.
	 */
	private String reTxRate(int retx, int sz) {
		double x;
		if (sz > 0) x = 100.0*retx/sz;
		else x = 0.0;
		if (retx > 0) {
			if (x < .01) x = .01;
		}
		return ff6.form(x);
	}

	private byte[] changeToPrintable(byte[] b) {
		byte[] rt = new byte[b.length];
		for(int i=0; i<b.length; i++) {
			// Java bytes are signed, so values 128 to 255 are negative and are also replaced by
			// '.', along with control bytes below 32.
			if (b[i] < (byte)32) rt[i] = (byte)'.';
			else rt[i] = b[i];
		}
		return rt;
	}

	private void showPacketDebug(SerialPacket packet) {
		byte[] b = packet.getPayload();
		long t = packet.getLongSeconds();
		String s = "-";
		if (packet.isReTx()) s = "R";
		String payloadText = null;
		// Payloads of 15 bytes or more show the first and last 15 bytes; at exactly 15 bytes both
		// halves are the whole payload.
		if (b.length >= 15) payloadText = new String(changeToPrintable(b), 0, 15) + " ... " + new String(changeToPrintable(b), b.length - 15, 15);
		else payloadText = new String(changeToPrintable(b), 0, b.length);
		System.out.print("\r\n"+formatTime(t)+" "+packet.getInstrumentName()+"_"+packet.getSubTypeName() +" "+ packet.getSequenceNumber()+" "+s+" "+b.length+" "+payloadText);
	}

	/**
	 * Lists every packet in the window under a column header, and reports holes and reversals in
	 * the sequence numbering between packets.
	 */
	private void showDataDebug() throws IOException {
		System.out.print("\r\nPacket_start_time   Inst/chan  Seq#  Retx  bytes  first_15_bytes ...   last_15_bytes");
		int lastSequence = -1;
		byte[] b = rbf.extractFirstPacket(startTime, startTime+duration);
		if (b == null) {
			System.out.print("\r\nNo packets in this time range.");
			return;
		}
		SerialPacket packet = null;
		if (b != null) {
			packet = new SerialPacket(b, 0);
			// The first extracted packet can start before startTime; it is dropped and the next
			// one is used instead.
			if (packet.getLongSeconds() < startTime) {
				b = rbf.extractNextPacket(startTime, startTime+duration);
				if (b == null) {
					System.out.print("\r\nNo packets in this time range.");
					return;
				}
				packet = new SerialPacket(b, 0);
			}
			showPacketDebug(packet);
			lastSequence = packet.getSequenceNumber()+1;
		}
		b = rbf.extractNextPacket(startTime,startTime+duration);
		while (b != null) {
			packet = new SerialPacket(b,0);
			int sequence = packet.getSequenceNumber();
			if (sequence > lastSequence) {
				// lastSequence is the expected next number, so the hole is inclusive, e.g.
				// expecting 11 and receiving 14 prints "Missing packets 11 to 13".
				System.out.print("\r\n** Missing packets "+lastSequence+" to "+(sequence-1));
			}
			if (sequence < lastSequence) {
				System.out.print("\r\n** Sequence number reversed");
			}
			lastSequence = sequence+1;
			showPacketDebug(packet);
			b = rbf.extractNextPacket(startTime,startTime+duration);
		}
	}

	/**
	 * Writes raw payloads to a file named by startTime. A packet that continues the sequence is
	 * appended. On any break, multi-file mode closes the file and opens one named by that packet's
	 * time; otherwise the payload goes to the same file.
	 */
	private void showDataRegular() throws IOException {
		int lastSequence = -1;
		byte[] b = rbf.extractFirstPacket(startTime, startTime+duration);
		if (b == null) {
			System.out.println("No packets in this time range.");
			return;
		}
		SerialPacket packet = new SerialPacket(b, 0);
		if (packet.getLongSeconds() < startTime) {
			b = rbf.extractNextPacket(startTime, startTime+duration);
			if (b == null) {
				System.out.println("No packets in this time range.");
				return;
			}
			packet = new SerialPacket(b, 0);
		}
		outputFile = new File(outputDirectory, getOutputFileName(startTime));
		// FileOutputStream replaces any existing file with the same name.
		outputStream = new FileOutputStream(outputFile);
		System.out.println("Generated a new file: " + outputFile.getAbsolutePath());
		outputStream.write(packet.getPayload());
		lastSequence = packet.getSequenceNumber()+1;
		b = rbf.extractNextPacket(startTime,startTime+duration);
		while (b != null) {
			packet = new SerialPacket(b, 0);
			int sequence = packet.getSequenceNumber();
			if (sequence == lastSequence) {
				outputStream.write(packet.getPayload());
			} else {
				if (isMultiFile) {
					outputStream.close();
					outputFile = new File(outputDirectory, getOutputFileName(packet.getLongSeconds()));
					outputStream = new FileOutputStream(outputFile);
					System.out.println("Generated a new file: " + outputFile.getAbsolutePath());
				}
				outputStream.write(packet.getPayload());
			}
			lastSequence = sequence+1;
			b = rbf.extractNextPacket(startTime,startTime+duration);
		}
		outputStream.close();
	}


	/**
	 * Prints a zero row for each whole hour strictly between the hours of lasttime and currtime,
	 * with estimated loss 3600*rate and the 'e' flag. For example, lasttime 7100 and currtime
	 * 14500 give h = 2 and 3, so rows for 7200 and 10800.
	 */
	private void checkMissingHours(long lasttime, long currtime, double rate, boolean xdata) {
		boolean err = true;
		if (currtime > lasttime+1) {
			for(long h = lasttime/3600+1; h<currtime/3600; h++) {
				long hourTime = h*3600;
				String hourTimeString;
				if (isTimeUnformatted) hourTimeString = ""+hourTime;
				else hourTimeString = hourFmt.format(hourTime);
				// The retransmission and gap columns are filled with zeros only in raw-time output
				// and are blank otherwise.
				System.out.print("\r\n"+hourTimeString+" "+fi8.form(0L)+"  "+fi8.form(0L)+" "+(isTimeUnformatted?ff6.form(0L):"      ")+" "+fi5.form((int)(3600*rate))+flag(err,xdata)+" "+(isTimeUnformatted?fi5.form(0L):"     "));
			}
		}
	}

	/**
	 * Accumulates packets per hour, keyed by the hourFmt string, and prints a row whenever that
	 * string changes. Raw-time rows show the last packet time of the finished hour, not the hour
	 * start.
	 */
	private void showDataHourly() throws IOException {
		System.out.print("\r\n"+(isTimeUnformatted?"Start_hour":"    Start_hour   ") + "  Packets" + "    Bytes" + "  ReTx(%)" + " lost" + "    #Gap");
		int sz = 0;
		int byteCount = 0;
		// lsequence is always the next expected sequence number; sz, byteCount, retx, lost and gap
		// are totals for the hour in lastHour.
		int lsequence = -1;
		String lastHour = null;
		long lasttime = 0;
		long currtime = 0;
		int gap = 0;
		int retx = 0;
		int lost = 0;
		double err = 0.0;
		boolean xerr = false;
		boolean xdata = false;
		byte[] b = rbf.extractFirstPacket(startTime, startTime+duration);
		if (b == null) {
			System.out.print("\r\nNo packets in this time range.");
			return;
		}
		SerialPacket packet = new SerialPacket(b, 0);
		if (packet.getLongSeconds() < startTime) {
			b = rbf.extractNextPacket(startTime, startTime+duration);
			if (b == null) {
				System.out.print("\r\nNo packets in this time range.");
				return;
			}
			packet = new SerialPacket(b, 0);
		}
		lsequence = packet.getSequenceNumber()+1;
		lasttime = packet.getLongSeconds();
		lastHour = hourFmt.format(lasttime);
		sz++;
		if (packet.isReTx()) retx++;
		byteCount += packet.getPayloadSize();
		b = rbf.extractNextPacket(startTime,startTime+duration);
		while (b != null) {
			packet = new SerialPacket(b, 0);
			int sequence = packet.getSequenceNumber();
			currtime = packet.getLongSeconds();
			String currHour = hourFmt.format(currtime);
			// The packet is in sequence, so it either closes the hour or is added to the running
			// totals.
			if (sequence == lsequence) {
				if (!lastHour.equals(currHour)) {
					System.out.print("\r\n"+(isTimeUnformatted?""+lasttime:lastHour)+" "+fi8.form(sz)+"  "+fi8.form(byteCount)+" "+reTxRate(retx,sz)+" "+fi5.form(lost)+flag(xerr,xdata)+" "+fi5.form(gap));
					xerr = false;
					xdata = false;
					lastHour = currHour;
					lasttime = currtime;
					gap = 0;
					sz = 1;
					byteCount = packet.getPayloadSize();
					if (packet.isReTx()) retx = 1;
					else retx = 0;
					lost = 0;
				} else {
					sz++;
					byteCount += packet.getPayloadSize();
					if (packet.isReTx()) retx++;
					lasttime = currtime;
				}
			} else if (sequence > lsequence) {
				if (!lastHour.equals(currHour)) {
					// spread the missing packets over the gap time and estimate the loss up to the hour boundary
					err = ((double)(sequence-lsequence))/(currtime-lasttime);
					int x = (int)(err*(3600-lasttime%3600));
					if (x != 0) {
						xerr = true;
						lost += x;
					}
					// gap+1 counts the gap that crosses the hour boundary in the hour being
					// closed.
					System.out.print("\r\n"+(isTimeUnformatted?""+lasttime:lastHour)+" "+fi8.form(sz)+"  "+fi8.form(byteCount)+" "+reTxRate(retx,sz)+" "+fi5.form(lost)+flag(xerr,xdata)+" "+fi5.form(gap+1));
					checkMissingHours(lasttime, currtime, err, false);
					xerr = false;
					xdata = false;
					lastHour = currHour;
					lasttime = currtime;
					sz = 1;
					byteCount = packet.getPayloadSize();
					lost = 0;
					// estimated loss from the hour boundary to the current packet
					if (lasttime%3600 != 0) {
						x = (int)(err*(lasttime%3600));
						if (x != 0) {
							xerr = true;
							lost = x;
						}
					}
					gap = 0;
					if (packet.isReTx()) retx = 1;
					else retx = 0;
				} else {
					sz++;					
					byteCount += packet.getPayloadSize();
					// Inside one hour the exact count of skipped numbers is added; no estimate is
					// needed.
					lost += (sequence-lsequence);
					gap++;
					if (packet.isReTx()) retx++;
					lasttime = currtime;
				}
			} else if (sequence < lsequence) {
				if (!lastHour.equals(currHour)) {
					// A lower sequence number is treated as a restart from zero, so the new number
					// itself is spread over the elapsed time as the loss rate, and the '+' flag
					// marks the row.
					err = ((double)sequence)/(currtime-lasttime);
					int x = (int)(err*(3600-lasttime%3600));
					if (x > 0) {
						xerr = true;
						xdata = true;
						lost += x;
					}
					System.out.print("\r\n"+(isTimeUnformatted?""+lasttime:lastHour)+" "+fi8.form(sz)+"  "+fi8.form(byteCount)+" "+reTxRate(retx,sz)+" "+fi5.form(lost)+flag(xerr,xdata)+" "+fi5.form(gap+1));
					checkMissingHours(lasttime, currtime, err, true);
					xerr = false;
					xdata = false;
					lastHour = currHour;
					lasttime = currtime;
					sz = 1;
					byteCount = packet.getPayloadSize();
					lost = 0;
					if (lasttime%3600 != 0) {
						x = (int)(err*(lasttime%3600));
						if (x != 0) {
							xerr = true;
							xdata = true;
							lost = x;
						}
					}
					gap = 0;
					if (packet.isReTx()) retx = 1;
					else retx = 0;
				} else {
					sz++;
					byteCount += packet.getPayloadSize();
					// Adds sequence as lost, the count of numbers 0 to sequence-1 before the new
					// value, and sets the '+' flag.
					lost += sequence;
					gap++;
					if (packet.isReTx()) retx++;
					lasttime = currtime;
					xdata = true;
				}
			}
			// Set for every packet, whatever branch ran, so the next comparison is always against
			// this packet.
			lsequence = packet.getSequenceNumber()+1;
			b = rbf.extractNextPacket(startTime,startTime+duration);
		}
		// Prints the last, possibly partial, hour, which has no later packet to close it.
		if (sz != 0) System.out.print("\r\n"+(isTimeUnformatted?""+lasttime:lastHour)+" "+fi8.form(sz)+"  "+fi8.form(byteCount)+" "+reTxRate(retx,sz)+" "+fi5.form(lost)+flag(xerr,xdata)+" "+fi5.form(gap));
		System.out.println();
	}

	/**
	 * Splits the window into runs of consecutive sequence numbers and prints one "data" line per
	 * run. Each line gives start and end times, packets, bytes, the buffer index of the first
	 * packet from getLastExtracted, and the first and last sequence. Between runs a "gap" line
	 * shows the missing count. Unlike the other modes, packets at or after startTime+duration are
	 * excluded.
	 */
	private void showDataSummary() throws IOException {
		boolean data = true;
		String mid = "               end_time        ";
		if (isTimeUnformatted) mid = " end_time  ";
		System.out.print("    start_time"+mid+"  Packets"+"   Bytes"+" StartIndex "+" StartSeq# "+"  EndSeq# ");
		int lsequence = -1;
		byte[] b = null;
		long stime = rbf.getStartTime();
		int sz = 0;
		int byteCount = 0;
		long lasttime = -1;
		long currtime = -1;
		int lreceived = -1;
		int startIndex = -1;
		int sequence = -1;
		int received = -1;
		b = rbf.extractFirstPacket(this.startTime, this.startTime+duration);
		if (b == null) {
			System.out.print("\r\nNo packets in this time range.");
			return;
		}
		SerialPacket packet = new SerialPacket(b, 0);
		// A first packet lying exactly on the window end means nothing falls inside, so the method
		// returns without printing.
		if (packet.getLongSeconds() == this.startTime+duration) {
			return;
		}
		if (packet.getLongSeconds() < this.startTime) {
			b = rbf.extractNextPacket(this.startTime, this.startTime+duration);
			if (b == null) {
				System.out.print("\r\nNo packet in this time range.");
				return;
			}
			packet = new SerialPacket(b, 0);
			if (packet.getLongSeconds() >= this.startTime+duration) {
				return;
			}
		}
		stime = packet.getLongSeconds();
		lasttime = packet.getLongSeconds();
		sz++;
		byteCount += packet.getPayloadSize();
		lreceived = packet.getSequenceNumber();
		received = lreceived;
		// Must be read right after the extract call, since it reports the index of the packet just
		// extracted.
		startIndex = rbf.getLastExtracted();
		lsequence = packet.getSequenceNumber()+1;
		b = rbf.extractNextPacket(this.startTime,this.startTime+duration);
		while (b != null) {
			packet = new SerialPacket(b, 0);
			currtime = packet.getLongSeconds();
			if (currtime >= this.startTime+duration) break;
			sequence = packet.getSequenceNumber();
			if (sequence == lsequence) {
				lasttime = packet.getLongSeconds();
				sz++;
				byteCount += packet.getPayloadSize();
				rbf.getLastExtracted();
				received = packet.getSequenceNumber();
			} else if (sequence > lsequence) {
				System.out.print("\r\ndata "+formatTime(stime)+" "+formatTime(lasttime)+" "+fi8.form(sz)+" "+fi8.form(byteCount)+" "+fi8.form(startIndex)+" "+fi8.form(lreceived)+"      "+fi8.form(received));
				currtime = packet.getLongSeconds();
				System.out.print("\r\n gap "+formatTime(lasttime)+" "+formatTime(currtime)+" "+fi8.form(packet.getSequenceNumber()-lsequence));
				stime = packet.getLongSeconds();
				lasttime = packet.getLongSeconds();
				sz = 1;
				byteCount = packet.getPayloadSize();
				startIndex = rbf.getLastExtracted();
				lreceived = packet.getSequenceNumber();
				received = lreceived;
			} else if (sequence < lsequence) {
				System.out.print("\r\ndata "+formatTime(stime)+" "+formatTime(lasttime)+" "+fi8.form(sz)+" "+fi8.form(byteCount)+" "+fi8.form(startIndex)+" "+fi8.form(lreceived)+"      "+fi8.form(received));
				currtime = packet.getLongSeconds();
				// On a reversal the gap line shows the new sequence number instead of a count,
				// with '+' in formatted output, and only when that number is above zero.
				if (sequence > 0) System.out.print("\r\n gap "+formatTime(lasttime)+" "+formatTime(currtime)+" "+fi8.form(packet.getSequenceNumber())+(isTimeUnformatted?" ":"+"));
				stime = packet.getLongSeconds();
				lasttime = packet.getLongSeconds();
				sz = 1;
				byteCount = packet.getPayloadSize();
				startIndex = rbf.getLastExtracted();
				lreceived = packet.getSequenceNumber();
				received = lreceived;
			}
			lsequence = packet.getSequenceNumber()+1;
			b = rbf.extractNextPacket(this.startTime,this.startTime+duration);
		}
		// Prints the final run, which no later break closes.
		if (received != -1) {
			if (data) {
				System.out.print("\r\ndata");
			} else {
				System.out.print("\r\ngap");
			}
			System.out.print(" "+formatTime(stime)+" "+formatTime(lasttime)+" "+fi8.form(sz)+" "+fi8.form(byteCount)+" "+fi8.form(startIndex)+" "+fi8.form(lreceived)+"      "+fi8.form(received));
			System.out.println();
		}
	}

	/**
	 * Prints the buffer's own metadata plus its full time range, independent of the chosen window.
	 */
	private void showHeader() {
		System.out.print("\r\nRingBuffer name: " + this.fileName);
		System.out.print("\r\nPacket size = " + rbf.getPacketSize());
		System.out.print("\r\nPacket count = " + rbf.getPacketCount());
		System.out.print("\r\nNewest sequence = " + rbf.newestSequence());
		System.out.print("\r\nNewest entry = " + rbf.getNewestEntry());
		System.out.print("\r\nMax entry = " + rbf.getMaxEntry());
		System.out.print("\r\nStart time = " + dateFmt.format(rbf.getStartTime()));
		System.out.print("\r\nEnd time = " + dateFmt.format(rbf.getEndTime()));
		System.out.println();
	}

	/**
	 * Dispatches on the mode letters D, H, S and R; exceptions from a mode are printed, not
	 * rethrown.
	 */
	private void showData() {
		try {
			if (mode.equals("D")) showDataDebug();
			else if (mode.equals("H")) showDataHourly();
			else if (mode.equals("S")) showDataSummary();
			else if (mode.equals("R")) showDataRegular();
			else System.out.println("Unknown Mode (" + mode + ") in showData()");
		}
		catch (Exception e) {
			System.out.println("ShowData: "+e);
		}
	}

	public void show() {
		try {
			// Regular mode skips the header so console output holds only the generated file names.
			if (!mode.equals("R")) showHeader();
			showData();

			// Closes a dump file left open when regular mode stopped on an exception between
			// opening the file and its final close.
			if (outputStream != null) outputStream.close();
		}
		catch (Exception e) {
			System.out.println("Show: "+e);
		}
	}
}
