/*
 * Reads files of raw NP packets into memory, splits them into packets with NpDataBlock, and prints
 * each packet's header summary and payload contents as text to one PrintStream. main turns
 * command-line flags into an input file list, an output stream, band filters and an optional
 * sample-file path, then builds the validator and calls processFiles, which passes each file to
 * processFile. showPacket prints header fields and extension headers, then hands each payload to
 * showPayload, which picks a printer by band kind, payload class or type field. Log payloads are
 * flattened from their RDF triples into one line each. A second, stream-based parser in oldCode
 * resyncs on the version marker through seekToNextOccurrence and links data packets to earlier
 * meta packets kept in m_metadata.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.one.NpOneHeader;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.AbstractTurtlePayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.BigEndian;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.logging.PrintLog;
import ca.syberia.util.Time;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Utility class to parse a sequence of network packets from the .np files or
 * other packet streams and write the data out to a file(s) for later
 * viewing/processing.
 *
 *
 */
public class NPFileValidator
{
	/**
	 * Destination for all report text: stdout, unless -o names a file.
	 */
	private final PrintStream m_out;
	/**
	 * Input files from -i that existed and were readable when main parsed the arguments;
	 * processFiles visits them in iteration order.
	 */
	private final Collection m_files;
	/**
	 * Band filters from -b, read only by oldCode's display check, where a null or empty collection
	 * means every packet is shown.
	 */
	private final Collection m_bands;
	/**
	 * Meta packets gathered by oldCode in arrival order; setMetaPacket searches them linearly, and
	 * the list grows for the life of the validator.
	 */
	private final ArrayList m_metadata = new ArrayList();
	public static final String CLOSE_BRACKET_DELIM = ") ";
	public static final String OPEN_BRACKET_DELIM = "(";
	public static final String STD_DELIM = " ";
	public static final String DOT_DELIM = ".";
	public static final String CR_DELIM = "\r\n";
	public static final String DASH = "-";
	public static final String COLON = "-";
	public static final String NO_THREAD_NAME = "NoThread  ";
	public static final String NO_SOURCE = "NoSource............";

	// TODO These should be imrpoved by looking at the file and determining the
	// longest of these values
	protected static int THREAD_NAME_FIELD_WIDTH = 15;
	protected static int SOURCE_FIELD_WIDTH = 20;

	/**
	 * Maps each predefined severity token to the one-letter code printed in a log line; showLogs
	 * leaves severity null for a token not in this map.
	 */
	protected static HashMap SEVERITY_VALUE_URIS = new HashMap();

	static
	{
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG, "D");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, "V");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_INFO, "I");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_WARNING, "W");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_ERROR, "E");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_FATAL, "F");
	}

	/**
	 * Usage NPFileValidator [options]
	 * options: -i [file] to look for raw NP Packets @ file contents
	 *  -o [file] default is to print to stdout
	 *  -s [file] to create a sample file with a single packet
	 *  -b [band] band to match
	 */
	public static void main(String[] args) throws Exception
	{
		// With no arguments the usage text is printed but execution goes on, so a validator with
		// an empty file list runs and prints nothing more.
		if (args.length < 1)
		{
			System.out.println("Usage:  NPFileValidator [options]");
			System.out.println("Options");
			System.out.println("\t-i [file] \t file to read raw NP Packets from");
			System.out.println("\t-o [file] \t defaults to stdout");
			System.out.println("\t-s [file] \t Create a sample output file with a single packet");
		}

		// Installs a PrintLog as the Log backend before any parsing, so the Log.verbose and
		// Log.error calls made while seeking have a backend.
		Log.installLog(new PrintLog());
		PrintStream out = System.out;		// stdout;
		ArrayList files = new ArrayList();
		ArrayList bands = new ArrayList();

		String sampleFile = null;

		// Each flag takes its value from the next argument, and only the second character is
		// tested, so "-input" acts like "-i". A repeated -o replaces the stream, while repeated -i
		// and -b add to their lists.
		for (int i=0; i<args.length; i++)
			if (args[i].startsWith("-"))
			{
				if (args[i].charAt(1) == 'i')
					{
						File file = new File(args[i+1]);
						// The existence check runs during parsing, so a missing file is reported
						// on whichever output stream is current at that point and left out of the
						// list.
						if (file.exists() && file.canRead())
							files.add(file);
						else out.println("File: " + file.toString() + " does not exist.");
					}
				else if (args[i].charAt(1) == 'o')
						out = new PrintStream(new FileOutputStream(args[i+1]));
				else if (args[i].charAt(1) == 'b')	// band to match
						bands.add(args[i+1]);
				else if (args[i].charAt(1) == 's')	// sample file name
						sampleFile = args[i+1];
			}

		// SampleFile
		if (sampleFile != null){
			// Runs after all -i checks, so a sample file created here in the same run is processed
			// only if it already existed when its -i was checked.
			createSampleFile(out, sampleFile);
		}

		// DoWork
		NPFileValidator validator = new NPFileValidator(out, files,bands);
		validator.processFiles();
	}


	/**
	 * Constructor for Utility to parse the passed files according to NP format
	 * parameters and send the output to the passed PrintStream.
	 *
	 * @param out
	 * @param files
	 * @param bands
	 */
	public NPFileValidator(PrintStream out, Collection files, Collection bands)
	{
		// The collections are stored by reference, so changes made to them before processFiles
		// runs are seen by it.
		m_files = files;
		m_out = out;
		m_bands = bands;
	}


	/**
	 * Process the list of files contained in this object.
	 */
	public void processFiles()
	{
		// processFile catches IOException itself, so one unreadable file is reported and the
		// remaining files are still processed.
		Iterator it = m_files.iterator();
		while (it.hasNext())
			processFile((File)it.next());
	}

	/**
	 * SampleFile
	 */
	 private static void createSampleFile(PrintStream out, String file) throws IOException, FileNotFoundException{
		 File sampleFile = new File(file);

			// An existing file is left untouched and nothing is written.
			if (!sampleFile.exists())
			{
				out.println("Creating sample file: " + file);
				sampleFile.createNewFile();
				FileOutputStream outputFileStream = new FileOutputStream(sampleFile);
				DataOutputStream outputStream = new DataOutputStream(outputFileStream);

				String chan = "data/chan1";
				// Builds one NP-one packet from fixed arguments on channel "data/chan1"; what each
				// argument means is decided by NpOnePacketFactory.create.
				NPPacket samplePacket = NpOnePacketFactory.create(5,12,200L,new Position(10.2,9.7,722),BandId.get(NmxInstrumentId.get("Taurus",1234),new NmxString(chan)));
				samplePacket.write(outputStream);
				outputStream.close();
				outputFileStream.close();
			}
	 }

	/**
	 * showLogs
	 */
	 private void showLogs(RDFPayload payload){
			// Any field that no triple supplies is printed as "null".
			String source = null;
			String message = null;
			String errNum = null;
			String severity = null;
			String threadName = null;

			Collection payloadTriples = payload.getTriples();
			Iterator triples = payloadTriples.iterator();
			// Each triple is classified by the suffix of its subject, and the first matching test
			// decides its field. If several triples match the same field, the last one wins.
			while (triples.hasNext())
			{
				Triple triple = (Triple) triples.next();

				if (isClassname(triple))
				{
					source = triple.getObject();
					continue;
				}
				else
				if (isMessage(triple))
				{
					message = triple.getObject();
					continue;
				}
				else
				if (isNumber(triple))
				{
					errNum = triple.getObject();
					continue;
				}
				else
				if (isSeverity(triple))
				{
					// The object field is the lookup key, and an unknown severity token leaves the
					// earlier value in place.
					if (SEVERITY_VALUE_URIS.containsKey(triple.getObjectField()))
						severity = (String) SEVERITY_VALUE_URIS.get(triple.getObjectField());
					continue;
				}
				else
				if (isThread(triple))
				{
					threadName = triple.getObject();
					continue;
				}
			}

			// Line breaks become '|' so each log entry stays on one output line; for example
			// "a\r\nb" turns into "a||b".
			if (message != null && message.indexOf('\n') != -1)
				message = message.replace('\n', '|');
			if (message != null && message.indexOf('\r') != -1)
				message = message.replace('\r', '|');
			// Prints timestamp, severity, thread, source, error number and message, with single
			// spaces between them.
			m_out.println(DateFormats.getISO8601WithMillis().formatNanos(payload.getTime()) + STD_DELIM + severity + STD_DELIM +  threadName + STD_DELIM +
							source + STD_DELIM + errNum + STD_DELIM +
							message);

	 }

	/**
	 * A triple counts as a thread entry when its subject ends with the text of any of four
	 * predefined tokens; the other is* tests follow the same four-suffix pattern for their own
	 * field.
	 */
	private boolean isThread(Triple triple)
	{
		return (triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD.toString()) ||
			 triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_THREAD.toString()) ||
			 triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_THREAD.toString()) ||
			 triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_THREAD.toString()));
	}

	private boolean isSeverity(Triple triple)
	{
		return (triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY.toString ()) ||
			 triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_SEVERITY.toString ()) ||
			 triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_SEVERITY.toString ()) ||
			 triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_SEVERITY.toString ()));
	}

	private boolean isNumber(Triple triple)
	{
		return triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER.toString()) ||
			   triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_NUMBER.toString()) ||
			   triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_NUMBER.toString()) ||
			   triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_NUMBER.toString());
	}

	private boolean isMessage(Triple triple)
	{
		return (triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE.toString()) ||
			   triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_MESSAGE.toString()) ||
			   triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_MESSAGE.toString()) ||
			   triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_MESSAGE.toString()));
	}

	private boolean isClassname(Triple triple)
	{
		return (triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME.toString()) ||
		   triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME.toString()) ||
		   triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_CLASSNAME.toString()) ||
		   triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_CLASSNAME.toString()));
	}


	/**
	 * method to dump the data in the packet in a human readable format.
	 *
	 * @param packet
	 */
	private void showPacket(NPPacket packet)
	{
		// The parenthesised value is the span of the packet's time range, end minus start, passed
		// through Time.nanosToMillis.
		m_out.print("\t" + packet.toString());
		m_out.print("\t");
		m_out.print(DateFormats.getISO8601WithMillis().formatNanos(packet.getTime()));
		m_out.print(" (");
		m_out.print(Time.nanosToMillis(packet.getTimeRange().getEnd() - packet.getTimeRange().getStart()) + "ms)");
		m_out.print("\t ReTx=" + packet.isRetx());
		m_out.println(" Calibrating=" + packet.isCalibrating());

		Collection extHeaders = packet.getHeader ().getExtHeaders ();
		// A null or empty extension-header collection prints nothing.
		if (extHeaders != null && extHeaders.size() >0)
		{	//extHeaders exist
			m_out.println("\tExtension Headers:");
			Iterator it = extHeaders.iterator ();
			while (it.hasNext())
			{
				m_out.println("\t\t" + it.next ());
			}
		}

		List payloads = packet.getPayloads();
		Iterator it = payloads.iterator();
		while (it.hasNext())
		{
			AbstractPayload payload = (AbstractPayload) it.next();

			// The name/type/size line is left out when the payload is named after its band, but
			// the payload content is still shown below.
			if (!payload.getName().equals(packet.getBandId().getBandName()))
				m_out.println("\t\t" + payload.getName() + "\t" + payload.getType() + "\t" + payload.size());

			// Show the payload itself
			showPayload(packet.getBandId(), payload);
		}
	}

	private void showPayload(BandId bandId, AbstractPayload payload)
	{
		NmxField type = payload.getType();

		Collection extHeaders = payload.getExtHeaders();
		if (extHeaders != null && extHeaders.size() >0)
		{	//extHeaders exist
			m_out.println("\tExtension Headers:");
			Iterator it = extHeaders.iterator ();
			while (it.hasNext())
			{
				m_out.println("\t\t" + it.next ());
			}
		}


		// The order of the checks matters. Every payload in a log band is cast to RDFPayload
		// whatever its type, so one that is not an RDFPayload throws ClassCastException, which
		// processFile reports as a bad packet. Time series are matched by class next, then the
		// rest by type field, with showOtherPayload as the fallback.
		if (bandId.isLog())
			showLogs((RDFPayload) payload);
		else
		if (payload instanceof TimeSeriesPayload)
			showTimeSeriesPayload((TimeSeriesPayload) payload);
		else
		if (type.equals(AbstractTurtlePayload.TYPE))
			showTurtlePayload((AbstractTurtlePayload) payload);
		else
		if (type.equals(AbstractBinaryRdfPayload.TYPE))
			showBrdfPayload((AbstractBinaryRdfPayload) payload);
		else
		if (type.equals(AbstractTokenDictionaryPayload.TYPE))
			showTokenPayload((AbstractTokenDictionaryPayload) payload);
		else
			showOtherPayload(payload);
	}

	private void showBrdfPayload(AbstractBinaryRdfPayload payload)
	{
		// Prints the triple count, then the whole RDF model rendered as Turtle text.
		m_out.println("\t\t\t---BinaryRdfPayload: " + payload.getTriples().size() + " Triples");

		TurtleWriter writer = new TurtleWriter();
		m_out.println(writer.getTurtle(payload.getRdfModel()));
	}

	private void showTurtlePayload(AbstractTurtlePayload payload)
	{
		// Same output as the binary RDF case, with a different label.
		m_out.println("\t\t\t---TurtlePayload: " + payload.getTriples().size() + " Triples");

		TurtleWriter writer = new TurtleWriter();
		m_out.println(writer.getTurtle(payload.getRdfModel()));
	}

	private void showTokenPayload(AbstractTokenDictionaryPayload payload)
	{
		TokenDictionary dictionary = payload.getTokens();
		// Tokens are listed in the order getTokens returns them, each followed by its dictionary
		// entry.
		int[] tokens = dictionary.getTokens();

		m_out.println("\t\t\t---TokenDictionaryPayload: " + dictionary.numTokens() +
					   " tokens");

		for (int i = 0; i < tokens.length; i++)
			m_out.println("\t\t\t[" + tokens[i] + "] "  + dictionary.get(tokens[i]));
	}

	private void showTimeSeriesPayload(TimeSeriesPayload payload)
	{
		int numSamples = payload.getNumSamples();
		m_out.println("\t\t\t---TimeSeriesPayload: " + numSamples +
					   " samples @" + payload.getSampleRate());

		int[] samples = payload.getSamples();
		// Arrays shorter than three are printed whole, so an empty one shows "[]". Otherwise the
		// first three and last three are printed; with numSamples 100 that means indexes 0, 1, 2
		// and 97, 98, 99.
		if (samples.length < 3)
		{
			m_out.println("\t\t\tSamples: " + Arrays.toString(samples));
			return;
		}
		m_out.println("\t\t\tFirst 3 of " + samples.length + " samples: " + samples[0] + "," + samples[1] + "," + samples[2]);
		m_out.println("\t\t\tLast 3 samples: " + samples[numSamples-3] + "," + samples[numSamples-2] + "," + samples[numSamples-1]);
	}

	private void showOtherPayload(Payload payload)
	{
		// Fallback for unrecognised payloads: prints the type field and the runtime class name
		// only.
		m_out.println("\t\t\t---" + payload.getType() + " " + payload.getClass().getName());
	}


	private void setMetaPacket(NPPacket packet)
	{
		long metaSeqNo = packet.getMetaSeqNo();
		// A negative meta sequence number means the packet has no metadata link, so it is left
		// unchanged.
		if (metaSeqNo < 0)
			return;

		BandId bandId = packet.getBandId();
		String metaChannelId;

		// The meta band name is the band id text plus "meta/", with a "/" added if missing;
		// "X/data" and "X/data/" both give "X/data/meta/".
		if (bandId.toString().endsWith("/"))
			metaChannelId = bandId.toString()+"meta/";
		else
			metaChannelId = bandId.toString()+"/meta/";

		// The first stored meta packet with that band name and a matching sequence number is
		// attached, and any later duplicates are ignored.
		Iterator it = m_metadata.iterator();
		while (it.hasNext())
		{
			NPPacket meta = (NPPacket) it.next();
			if (meta.getBandId().getBandName().equals(metaChannelId))
				if (meta.getSeqNo() == metaSeqNo)
				{
					packet.setMetaPacket(meta);
					break;
				}
		}
	}

	private static long seekToNextNPVersion(DataInputStream stream)
	{
		// The goal is NpPacketFactory.CURRENT_VERSION, the value oldCode expects in the first two
		// bytes of every packet.
		return seekToNextOccurrence(stream, NpPacketFactory.CURRENT_VERSION);
	}

	/**
	 * Slides a two-byte window one byte at a time until readUnsignedShort equals goal, then resets
	 * so the stream sits at the start of the match. Returns bytes skipped, or -1 if mark is unsupported,
	 * a skip moves nothing, or reading fails (end of stream included).
	 */
	private static long seekToNextOccurrence(DataInputStream stream, int goal)
	{
		if (!stream.markSupported()){
			if (Log.isVerbose())
		    	Log.verbose("NPFileValidator", 19, "Mark not supported on stream: " + stream + ".  Mark required.");
			return -1;
		}

		long totalSkipped = 0;
       try
       {
       	// A read limit of 5 covers the two bytes readUnsignedShort consumes, so the reset below can
       	// always return to the mark.
       	stream.mark(5);
        	// Example: bytes A B C D with goal CD. The loop reads AB, resets, skips one; reads BC,
        	// resets, skips one; then reads CD, which matches. It returns 2 with the stream at C.
        	for(int tag = stream.readUnsignedShort(); tag != goal; tag = stream.readUnsignedShort())
        	{
        		stream.reset();
        		int skipped = stream.skipBytes(1);
        		if (skipped <= 0)
        			return -1;
        		else
        			totalSkipped += skipped;
        		stream.mark(5);
        	}
            stream.reset();
            return totalSkipped;
        }
        catch(IOException x)
        {
       	 // Reaching end of stream before a match is one of these failures, so a missing marker is
       	 // logged as an error.
       	 if (Log.isError())
		       Log.error("NPFileValidator", 20, "Exception caught while seeking for next " + goal  +" in stream.",x);
         return -1;
       }
	}


	/**
	 * Process the packets contained in the passed file and display them using
	 * the class PrintStream object.
	 *
	 * @param file
	 */
	private void processFile(File file)
	{
		m_out.println("************ Processing file: " + file.toString() + "********************");
		int numPackets = 0;
		int badPackets = 0;

		try
		{
			byte[] buffer;
			// The whole file is read into one buffer sized by available(), and the stream is
			// closed before any parsing starts.
			try (FileInputStream fileStream = new FileInputStream(file))
			{
				buffer = new byte[fileStream.available()];
				fileStream.read(buffer);
			}
			NpDataBlock block = new NpDataBlock(buffer);
			// Taken before getNextPacket advances the block, so every message shows the offset
			// where that packet starts.
			int prevOffset = block.getNextOffset();

			while (block.hasNextPacket())
			{
				// Bad data is reported and counted, and the packet at that position is still
				// fetched and shown afterwards.
				if (block.isPacketBad())
				{
					m_out.println("*** Bad data @" + prevOffset);
					++ badPackets;
				}

				NPPacket packet = block.getNextPacket();
				// Any exception while showing one packet is printed with its stack trace to the
				// report and counted as bad, and the loop goes on to the next packet.
				try
				{
					m_out.println("---Packet @" + prevOffset + "--------------------------------");
					showPacket(packet);
					++ numPackets;
				}
				catch (Exception e)
				{
					m_out.println("*** Bad packet @" + prevOffset);
					e.printStackTrace(m_out);
					++badPackets;
				}

				prevOffset = block.getNextOffset();
			}
		}
		catch (IOException e)
		{
			// An IOException ends this file only; the summary below still prints the counts
			// reached so far.
			m_out.println("Error occured while processing file: " + file.toString() + ": " + e);
			e.printStackTrace();
		}
		// The plural "s" is added only for counts above one, so 1 prints "Packet" and 2 prints
		// "Packets".
		m_out.println("Read " + numPackets + " Good Packet" + (numPackets > 1 ? "s" : "") +
					   ".  Read " + badPackets + " Bad Packet" + (badPackets > 1 ? "s" : ""));
	}

	private void oldCode(FileInputStream fileStream) throws IOException
	{
		// Stream-based parse in which each packet begins with a two-byte version marker and a
		// two-byte total size that counts those four bytes.
		int bytesRead = 0;
		int numPackets = 0;
		int badPackets = 0;
		DataInputStream stream = new DataInputStream(fileStream);
		byte[] packetSizeBuffer = new byte[4];
		stream.readFully(packetSizeBuffer);
		int npBytes = BigEndian.readUShort(packetSizeBuffer, 0);	// bytes 0,1 should be 0x6E70 ("np")
		int packetSize = BigEndian.readUShort(packetSizeBuffer, 2); // bytes 2,3 are the NP Packet Size

		// A size of zero ends the loop, and the loop also ends when the next header cannot be
		// read.
		while (packetSize > 0)
		{
		    try {
				// After a wrong marker it skips one byte beyond the four already read, seeks the
				// next marker, and reads a fresh header there.
				while (npBytes != NpPacketFactory.CURRENT_VERSION)
				{
					m_out.println("Invalid Packet @" + bytesRead);
					stream.skipBytes(1);
					long skippedBytes = seekToNextNPVersion(stream);
					m_out.println("Skipped " + skippedBytes + "bytes");
					stream.readFully(packetSizeBuffer);
					npBytes = BigEndian.readUShort(packetSizeBuffer, 0);    // bytes 0,1 should be 0x6E70 ("np")
					packetSize = BigEndian.readUShort(packetSizeBuffer, 2); // bytes 2,3 are the NP Packet Size
				}

				if (packetSize <= 0)
					return;		// done reading stream;

                // read the buffer now.
				byte[] buffer = new byte[packetSize];
				// The buffer keeps the four header bytes so the factory can parse from offset 0;
				// packetSize 64, for example, reads 60 more bytes.
				System.arraycopy(packetSizeBuffer, 0, buffer, 0, 4);
				stream.readFully(buffer, 4, packetSize - 4);
				bytesRead += packetSize;

				// create a Packet from buffer

			    ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
				DataInputStream packetStream = new DataInputStream(byteStream);

			    // The header is parsed on its own stream over the buffer and tied to a packet
			    // built from fixed values, so its fields can be printed if the full parse hits end
			    // of data.
			    NPPacket fakePacket = NpOnePacketFactory.create(-1,-1,-1L,new Position(1,2,3),BandId.get(NmxInstrumentId.get("Taurus",1234),new NmxString("tempChan")));
			    NpHeader header = new NpOneHeader(fakePacket,packetStream);

			    // A new stream is needed because parsing the header consumed the first one.
			    byteStream = new ByteArrayInputStream(buffer);
			    packetStream = new DataInputStream(byteStream);

			    NPPacket packet = null;
			    try {
			        packet = NpPacketFactory.instance().create(packetStream);
			    } catch (EOFException ee) {
	                // On EOF it prints the header fields and the expected versus remaining byte
	                // counts, moves the stream to the next marker, and rethrows; the EOFException
	                // leaves oldCode because only NPException is caught.
	                m_out.println("NpHeader read okay: \n\t"
	                        + header.getBandId().toString()
	                        + "\n\tSeqNo: " + header.getSeqNo()
	                        + "\n\tMetaSeqNo: " + header.getMetaSeqNo()
	                        + "\n\tDataSrc: " + header.getDataSource()
	                        + "\n\tLocation: " + header.getPosition()
	                        + "\n\tTime: " + header.getTime());
	                System.err.println("Expected: " + packetSize + " bytes.  " + packetStream.available() + " left of " + buffer.length );
	                seekToNextNPVersion(stream);
	                throw ee;
			    }
				++numPackets;

				// Meta packets are stored for data packets that come later, so a meta packet
				// arriving after its data packet is never attached to it.
				if (packet.getBandId().isMeta())
                    m_metadata.add(packet);
				else
					setMetaPacket(packet);

				// No filter means every packet is shown; otherwise the packet's BandId must be in
				// m_bands.
				if (m_bands == null || m_bands.size() == 0 || m_bands.contains(packet.getBandId()))
				    showPacket(packet);
		    } catch (NPException e) {
		        // An NPException counts one bad packet, and parsing goes on with the next header
		        // read.
		        e.printStackTrace(m_out);
                ++badPackets;
            }
            // find next header
            try {
                // Any failure reading the next header, including end of stream, ends the loop.
                packetSizeBuffer = new byte[4];
                stream.readFully(packetSizeBuffer);
                npBytes = BigEndian.readUShort(packetSizeBuffer, 0); // bytes 0,1 should be 0x6E70 ("np")
                packetSize = BigEndian.readUShort(packetSizeBuffer, 2); // bytes 2,3 are the NP Packet Size
            } catch (Exception e) {
                break;
            }
		}
	}
}
