/*
 * Reads raw packet files and prints a readable dump of every packet found, with a count of good
 * and bad packets per file. main parses the options, optionally writes a one-packet sample file,
 * then builds a validator whose processFiles loads each file into a byte block. That block is
 * parsed with GappyPacketBlock when -g is given, or with NpDataBlock otherwise. Each packet goes
 * from showPacket to the NP or NC printer, then to showPayload, which picks a printer by band and
 * payload type. Exceptions thrown while printing reach processFile, which counts that packet as
 * bad and continues with the next one.
 */
package ca.syberia.packet.block;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.ReTxSender;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractRetransmitRequestPayload;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.AbstractTurtlePayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.logging.PrintLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
** NP File Validator: This dumps a DataBlock and reports if there are errors.
 * It also can create a sample file with a single packet.
**/
public class NPFileValidator 
{
    /**
     * All output goes here, stack traces included, except the IOException trace in processFile,
     * which goes to System.err.
     */
    private final PrintStream m_out;
    private final Collection<File> m_files;
    /**
     * Chooses the parser for each file in processFile: true gives GappyPacketBlock, false gives
     * NpDataBlock.
     */
    private final boolean m_gappyInput;
    /**
     * Passed inverted to each TurtleWriter, so true turns Turtle prefixing off.
     */
    private final boolean m_noPrefix;

    public static final String CLOSE_BRACKET_DELIM = ") ";
    public static final String OPEN_BRACKET_DELIM = "(";
    public static final String STD_DELIM = " ";
    public static final String DOT_DELIM = ".";
    public static final String CR_DELIM = "\r\n";
    public static final String DASH = "-";
    public static final String COLON = ":";
    public static final String NO_THREAD_NAME = "NoThread  ";
    public static final String NO_SOURCE = "NoSource............";
    protected static final int THREAD_NAME_FIELD_WIDTH = 15;
    protected static final int SOURCE_FIELD_WIDTH = 20;

    /**
     * Maps log severity tokens to the one-letter codes printed by showLogs. A severity token
     * missing from this map leaves the severity unset, and it prints as "null".
     */
    private static final Map<Token,String> SEVERITY_VALUE_URIS = new HashMap<>();
    static
    {
        SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG, "D");
        SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, "V");
        SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_INFO, "I");
        SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_WARNING, "W");
        SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_ERROR, "E");
        SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_FATAL, "F");
    }
    
    private static final String BAD_PACKET_AT = "*** Bad packet @";
    /**
     * Caps the bytes read from each file. The constructor overwrites this default with the -l
     * value, which is itself Integer.MAX_VALUE when -l is not given.
     */
    private int m_length = Integer.MAX_VALUE;
    
    /** Usage:
     * java NPFileValidator [options]
     * Options
     *  -i [file] file to read raw NP packets from
     *  -l [length] number of bytes to read
     *  -o [file] - defaults to stdout
     *  -s [file] create a sample output file with a single packet
     *  -g the input may have gaps between packets or contain NC packets
     *  --noPrefix do not use prefixing in Turtle
     *
     * 
     * Also:
     * java NPFileValidator ReTxSender [options]
     * where [options] are those supported by ca.syberia.packet.nc.ReTxSender
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception
    {

        // A first argument of "ReTxSender" hands everything after it to ReTxSender.main, so
        // {"ReTxSender", "-x"} becomes {"-x"}, and no validation runs.
        if (args.length > 0 && args[0].equals("ReTxSender")) {
            String[] newArgs = new String[args.length -1];
            System.arraycopy(args, 1, newArgs, 0, args.length - 1);
            ReTxSender.main(newArgs);
            return;
        }

        // Usage is printed but execution goes on. With no arguments the file list stays empty, so
        // processFiles prints nothing more.
        if (args.length < 1)
        {
            System.out.println("Usage:  NPFileValidator [options]");
            System.out.println("Options");
            System.out.println("\t-i [file] \t file to read raw NP Packets from");
            System.out.println("\t-l [length]\t Number of bytes to read");
            System.out.println("\t-o [file] \t defaults to stdout");
            System.out.println("\t-s [file] \t Create a sample output file with a single packet");
            System.out.println("\t--noPrefix \t Do not use prefixing in Turtle");
            System.out.println("\t-g \t\t Use if there are gaps between packets in the\n\t   \t\t input or if the input includes NC packets. This may\n\t   \t\t cause spurious packets to be found. If this option\n\t   \t\t is not specified, the input is expected to be\n\t   \t\t contiguous NP packets.");
        }

        // Installed before any argument parsing, so packet code that logs during parsing or
        // display has a log to write to.
        Log.installLog(new PrintLog());

        int length = Integer.MAX_VALUE;
        PrintStream out = System.out;
        List<File> files = new ArrayList<>();
        List<String> bands = new ArrayList<>();
        String sampleFile = null;
        boolean gappyInput = false;
        boolean noPrefix = false;
        
        // Each option reads its value from args[i+1] without advancing i. On the next pass the
        // value is skipped only because it does not start with "-".
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                switch (args[i].charAt(1))
                {
                    case 'g': { gappyInput = true; break; }
                    case 'l': { length = Integer.parseInt(args[i+1]); break; }
                    // Messages printed later, such as the missing-file notice for -i, go to this
                    // stream. A -i that comes before -o therefore reports to stdout.
                    case 'o': { out = new PrintStream(new FileOutputStream(args[i+1])); break; }
                    case 's': { sampleFile = args[i + 1]; break; }
                    case 'b': { bands.add(args[i + 1]); break; }
                    case 'i':
                    {
                        File file = new File(args[i+1]);
                        // A missing or unreadable input is reported and left out of the list
                        // rather than ending the run.
                        if (!file.exists() || !file.canRead())
                        {
                            out.println("File: " + file.toString() + " does not exist.");
                        }
                        else
                        {
                            files.add(file);
                        }
                        break;
                    }
                    // Only the exact argument "--noPrefix" breaks out here. Any other argument
                    // starting with "--" falls through to default and throws.
                    case '-':
                    {
                        if (args[i].equals("--noPrefix"))
                        {
                            noPrefix = true;
                            break;
                        }
                    }
                    // Any unknown option letter ends the program with an exception before any file
                    // is processed.
                    default: { throw new Exception("Unsupported command-line argument:" + args[i]); }
                }
            }
        }
        // The sample file is written before any input is processed, and only when that path does
        // not already exist.
        if (sampleFile != null)
        {
            createSampleFile(out, sampleFile);
        }

        NPFileValidator validator = new NPFileValidator(out, files, length, bands, gappyInput, noPrefix);

        validator.processFiles();
    }
    
    /**
     * The length given here caps the bytes read from each file in processFile.
     */
    public NPFileValidator(PrintStream stream, Collection<File> files, int length, Collection<String> bands, boolean gappyInput, boolean noPrefix)
    {
        m_files = files;
        m_out = stream;
        m_gappyInput = gappyInput;
        m_length = length;
        m_noPrefix = noPrefix;
    }
    
    public void processFiles()
    {
        for (File file : m_files)
        {
            processFile(file);
        }
    }
    
    /**
     * An existing file is left untouched, and nothing is printed about it. Otherwise a single NP
     * packet is built from fixed values for the "data/chan1" channel and written through a
     * DataOutputStream.
     */
    private static void createSampleFile(PrintStream out, String file) throws IOException
    {
        File sampleFile = new File(file);
        
        if (!sampleFile.exists())
        {
            out.println("Creating sample file: " + file);
            sampleFile.createNewFile();

            FileOutputStream outputFileStream = new FileOutputStream(sampleFile);
            DataOutputStream outputStream = new DataOutputStream(outputFileStream);

            String chan = "data/chan1";
            NPPacket samplePacket = NpOnePacketFactory.create(
                    5,
                    12,
                    200L,
                    new Position(10.2, 9.7, 722),                                       // position
                    BandId.get(NmxInstrumentId.get("Taurus", 1234), NmxFieldFactory.loadResource(chan)));   // BandId
            
            samplePacket.write(outputStream);
            
            // The wrapping DataOutputStream is closed first, then the underlying file stream.
            outputStream.close();
            outputFileStream.close();
        }
    }
    
    /**
     * Walks every triple and sorts it by subject suffix into source, message, number, severity or
     * thread. A later triple of the same kind overwrites an earlier one, and any field never seen
     * prints as "null" in the single output line.
     */
    private void showLogs(RDFPayload payload) 
    {
        String source = null;
        String message = null;
        String errNum = null;
        String severity = null;
        String threadName = null;

        Collection<Triple> payloadTriples = payload.getTriples();
        for (Triple triple : payloadTriples) 
        {
            if (isClassname(triple)) 
            {
                source = triple.getObject();
            } 
            else if (isMessage(triple)) 
            {
                message = triple.getObject();
            } 
            else if (isNumber(triple)) 
            {
                errNum = triple.getObject();
            } 
            else if (isSeverity(triple)) 
            {
                // Severity is matched on the object as a token field rather than as text, so only
                // the six mapped tokens produce a letter.
                if (SEVERITY_VALUE_URIS.containsKey(triple.getObjectField())) 
                {
                    severity = SEVERITY_VALUE_URIS.get(triple.getObjectField());
                }
            } 
            else if (isThread(triple))
            {
                threadName = triple.getObject();
            }
        }

        // Line breaks are turned into '|' so each log entry stays on one output line; "a\r\nb"
        // ends up as "a||b" after both passes.
        if (message != null && message.indexOf('\n') != -1) 
        {
            message = message.replace('\n', '|');
        }
        
        if (message != null && message.indexOf('\r') != -1)
        {
            message = message.replace('\r', '|');
        }
        m_out.println(DateFormats.getISO8601WithMillis().formatNanos(payload.getTime())
                + STD_DELIM 
                + severity
                + STD_DELIM
                + threadName
                + STD_DELIM
                + source
                + STD_DELIM 
                + errNum
                + STD_DELIM 
                + message);
    }

    /**
     * The four suffix checks below share one pattern: a triple matches when its subject ends with
     * any of four token strings for the same log attribute.
     */
    private boolean isThread(Triple triple)
    {
        return triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_THREAD.toString())
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_THREAD.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_THREAD.toString());
    }

    private boolean isSeverity(Triple triple)
    {
        return triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_SEVERITY.toString())
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_SEVERITY.toString())
            || triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_SEVERITY.toString());
    }

    private boolean isNumber(Triple triple)
    {
        return triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_NUMBER.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_NUMBER.toString())
            || triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_NUMBER.toString());
    }

    private boolean isMessage(Triple triple)
    {
        return triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_MESSAGE.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_MESSAGE.toString())
            || triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_MESSAGE.toString());
    }

    private boolean isClassname(Triple triple)
    {
        return triple.getSubject().endsWith(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME.toString())
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME.toString()) 
            || triple.getSubject().endsWith(PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_CLASSNAME.toString())
            || triple.getSubject().endsWith(PredefinedTokens.NMX_TYPE_LOG_CLASSNAME.toString());
    }
    
    /**
     * The header's command flag decides between NC and NP. If the packet is not of that kind, an
     * error is printed here; any other failed cast while showing it goes on to processFile.
     */
    private void showPacket(NmxPacket packet)
    {
        try
        {
            if (packet.isCommandPacket())
            {
                showNcPacket((NcPacket)packet);
            }
            else 
            {
                showNpPacket((NPPacket)packet);
            }
        }
        catch (ClassCastException ex)
        {
            // Here the packet is of the class its flag implies, so the cast failed deeper in the
            // display code; rethrowing lets processFile count a bad packet. If instead a
            // command-flagged packet is an NPPacket, instanceof NcPacket is false, the message is
            // printed, and processFile still counts the packet as good.
            if (packet.isCommandPacket() ? packet instanceof NcPacket : packet instanceof NPPacket)
                throw ex;
            m_out.println("*** ERROR: Packet is neither NP nor NC");
        }
    }
    
    private void showNpPacket(NPPacket packet)
    {    
        m_out.print("\t" + packet.toStringWithoutFlags());
        m_out.print("\t");
        m_out.print(DateFormats.getISO8601WithMillis().formatNanos(packet.getTime()));
        m_out.print(" (");
        // Duration is the packet's time range end minus start, in nanoseconds, converted to
        // milliseconds.
        m_out.print(Time.nanosToMillis(packet.getTimeRange().getEnd() - packet.getTimeRange().getStart()) +"ms)");
        m_out.print("\t ReTx=" + packet.isRetx());
        m_out.println(" Calibrating=" + packet.isCalibrating());

        Collection<ExtensionHeader> extHeaders =  packet.getHeader().getExtHeaders();
        // A null or empty collection prints nothing, and the same test guards the NC and payload
        // header lists.
        if (extHeaders != null && extHeaders.size() > 0)
        {
            m_out.println("\tExtension Headers:" );
            for (ExtensionHeader extensionHeader: extHeaders)
            {
                m_out.println("\t\t" + extensionHeader);
            }
        }
        List<Payload> payloads = packet.getPayloads();
        for (Payload payload:payloads)
        {
            // Provide a little more information for payloads not named after the band.
            if (!payload.getName().equals(packet.getBandId().getBandName()))
            {
                m_out.println("\t\t" + payload.getName() + "\t" + payload.getType() + "\t" + payload.size());
            }
            
            // The band id is passed so showPayload can send payloads of log bands to showLogs.
            showPayload(packet.getBandId(), payload);
        }        
    }
    
    private void showNcPacket(NcPacket packet)
    {
        m_out.print("\t" + packet.toString());
        // The time is printed only when the NC header carries one.
        if (packet.getHeader().hasTime()) 
        {
            m_out.print("\t");
            m_out.print(DateFormats.getISO8601WithMillis().formatNanos(packet.getTime()));
        }
        Collection<ExtensionHeader> extHeaders = packet.getHeader().getExtHeaders();
        if (extHeaders != null && extHeaders.size() > 0)
        {
            m_out.println("\tExtension Headers:" );
            for (ExtensionHeader extensionHeader : extHeaders) 
            {
                m_out.println("\t\t" + extensionHeader);
            }
        }
        List<Payload> payloads = packet.getPayloads();        
        for (Payload payload: payloads)
        {
            m_out.println("\t\t" + payload.getName() + "\t" + 
                payload.getType() + "\t" +
                payload.size());
            
              // NC payloads get a null band id, so they never take the log branch in showPayload.
              showPayload(null, payload);
        }        
    }
    
    private void showPayload( BandId bandId, Payload payload)
    {
            NmxField type = payload.getType();
            
            Collection<ExtensionHeader> extHeaders = payload.getExtHeaders();
            if (extHeaders != null && extHeaders.size() > 0)
            {
                m_out.println("\tExtension Headers:" );
                for (ExtensionHeader extensionHeader : extHeaders) 
                {
                    m_out.println("\t\t" + extensionHeader);
                }
            }
            // The log-band test comes first, so such a payload is cast to RDFPayload whatever its
            // type. A failed cast goes up through showPacket, which rethrows it because the packet
            // class matched, and processFile counts a bad packet. TimeSeriesPayload is then
            // matched by class before the type-field comparisons.
            if (bandId != null && bandId.isLog())
            {
                showLogs( (RDFPayload) payload);
            }
            else if ( payload instanceof TimeSeriesPayload)
            {
                showTimeSeriesPayload((TimeSeriesPayload) payload);
            }
            else if (type.equals(AbstractTurtlePayload.TYPE))
            {
                showTurtlePayload((AbstractTurtlePayload) payload);
            }
            else if (type.equals(AbstractBinaryRdfPayload.TYPE))
            {
                showBrdfPayload((AbstractBinaryRdfPayload) payload);
            }
            else if (type.equals(AbstractTokenDictionaryPayload.TYPE))
            {
                showTokenPayload((AbstractTokenDictionaryPayload) payload);
            }
            else if (type.equals(AbstractRetransmitRequestPayload.TYPE))
            {
                showRetxPayload((AbstractRetransmitRequestPayload) payload);
            }
            else
            {
                showOtherPayload(payload);
            }
    }
    
    private void showBrdfPayload(AbstractBinaryRdfPayload payload)
    {
        m_out.println("\t\t\t" + "---BinaryRdfPayload: " + payload.getRdfModel().size() + " Triples");
        // A new writer is made for each payload, with prefixing on unless --noPrefix was given;
        // showTurtlePayload does the same.
        TurtleWriter writer =new TurtleWriter(!m_noPrefix);
        m_out.println(writer.getTurtle(payload.getRdfModel()));
    }
    private void showTurtlePayload(AbstractTurtlePayload payload)
    {
        m_out.println("\t\t\t" + "---TurtlePayload: " + payload.getRdfModel().size() + " Triples");
        TurtleWriter writer =new TurtleWriter(!m_noPrefix);
        m_out.println(writer.getTurtle(payload.getRdfModel()));
    }
    private void showTokenPayload(AbstractTokenDictionaryPayload payload)
    {
        TokenDictionary dictionary = payload.getTokens();
        // Each token id is printed with the value the dictionary returns for it, in the order
        // getTokens gives.
        int[] tokens = dictionary.getTokens();
        m_out.println("\t\t\t" + "---TokenDictionaryPayload: " + dictionary.numTokens() + " tokens");
        for (int token : tokens)
        {
            m_out.println("\t\t\t[" + token + "] " + dictionary.get(token ));
        }
    }
    private void showTimeSeriesPayload(TimeSeriesPayload payload)
    {
        int numSamples = payload.getNumSamples();
        m_out.println("\t\t\t" + "---TimeSeriesPayload: " + numSamples + " samples @" +
            payload.getSampleRate());
        int[] samples = payload.getSamples();
        // Fewer than three samples are printed whole, for example "Samples: [4, 7]".
        if (samples.length < 3)
        {
            m_out.println("\t\t\tSamples: " + Arrays.toString(samples));
            return;
        }
        m_out.println("\t\t\tFirst 3 of "+ samples.length + " samples: " +
            samples[0] + "," + samples[1] + "," + samples[2]);
        // The last three are indexed from getNumSamples(): with 10 samples this prints indices 7,
        // 8 and 9.
        m_out.println("\t\t\tLast 3 samples: " + samples[numSamples-3] + "," +
            samples[numSamples-2] + "," +
            samples[numSamples-1]);
    }
    
    private void showRetxPayload(AbstractRetransmitRequestPayload payload)
    {
        m_out.println("\t\t\t" + "---RetransmitRequestPayload: ");
        // Start and end times are shown both as raw nanoseconds and as ISO-8601 with milliseconds,
        // followed by the requested sequence-number range.
        m_out.println("\t\t\t" + payload.getRequestBandId() + "; start time " + payload.getRequestStartTime() + " (" + DateFormats.getISO8601WithMillis().formatNanos(payload.getRequestStartTime()) + ")"+
            "; end time " +  payload.getRequestEndTime() + " (" + DateFormats.getISO8601WithMillis().formatNanos(payload.getRequestEndTime()) + ")" + "; seq. nos. " + payload.getRequestFirstSeqNo() + " - "
                + payload.getRequestLastSeqNo() );
    }
    
    private void showOtherPayload(Payload payload)
    {
        // Fallback for any other payload: shows its type field and runtime class name.
        m_out.println("\t\t\t" + "---" + payload.getType() + " " + payload.getClass().getName());
    }
    
    /**
     * Loads one file into memory, parses it with the parser chosen by -g, prints each packet, and
     * keeps separate good and bad counts for the summary line.
     */
    private void processFile(File file)
    {
        m_out.println("************ Processing file: " + file.toString() + "********************");
        
        int numPackets = 0;
        int badPackets = 0;

        try
        {
            PacketBlock dataBlock;
            byte[] block;
            try (FileInputStream fileStream = new FileInputStream(file))
            {
                // The buffer is the smaller of the -l limit and available(), filled by a single
                // read call.
                block = new byte[Math.min(m_length, fileStream.available())];
                fileStream.read(block);
            }
            
            if (m_gappyInput)
            {
                dataBlock = new GappyPacketBlock(block);
            }
            else
            {
                dataBlock = new NpDataBlock(block);
            }
            
            while (dataBlock.hasNextPacket())
            {
                // A block flagged bad is reported and counted before the read is tried, and
                // reading still goes on at the same offset.
                if (dataBlock.isPacketBad())
                {
                    m_out.println("*** Bad data @" + dataBlock.getNextOffset());
                    badPackets++;
                }

                NmxPacket nmxPacket;
                try 
                {
                    nmxPacket = dataBlock.getNextPacket();
                } 
                catch (NPException ex) {
                    // A parse failure is printed with its trace but not counted as bad. The loop
                    // continues only while the block reports more packets.
                    if (dataBlock.hasNextPacket()) {
                        m_out.println("*** Unexpected exception @" + dataBlock.getNextOffset());
                        ex.printStackTrace(m_out);
                        continue;
                    }
                    break;

                }

                try
                {
                    // The offset printed is getPreviousOffset(), read after getNextPacket() has
                    // moved the block on.
                    m_out.println( "---Packet @" + dataBlock.getPreviousOffset() 
                        + " (size "+ nmxPacket.getSize() + ")" 
                        + "--------------------------------");
                    showPacket(nmxPacket);
                    numPackets++;
                }
                catch (Exception e)
                {
                    m_out.println(BAD_PACKET_AT + dataBlock.getPreviousOffset());                    

                    e.printStackTrace(m_out);
                    badPackets++;
                }
                catch (OutOfMemoryError err)
                {
                    m_out.println(BAD_PACKET_AT + dataBlock.getPreviousOffset());
                    
                    err.printStackTrace(m_out);
                    badPackets++;
                }
            }
        }
        catch (IOException e)
        {
            m_out.println("Error occured while processing file: " + file.toString() + ": " + e);
            e.printStackTrace();
        }
        
        // The good count gets "Packet." for exactly 1 and "Packets." otherwise; the bad count is
        // pluralised the same way but without a final period.
        m_out.println("Read " + numPackets + " Good Packet" + (numPackets != 1 ? "s." : ".") + "  Read " + badPackets + " Bad Packet" + ( badPackets != 1 ? "s" : ""));
    }
}
