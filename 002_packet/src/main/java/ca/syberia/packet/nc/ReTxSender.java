/*
 * Sends one retransmission request as a single UDP datagram. Command-line options are parsed into
 * a band id, a sequence-number range and a time range, packed into a ReTxNCPacket, and the
 * packet's bytes are sent to the given host and port. Parsing ends the process through System.exit
 * on a missing value, an unknown option, a missing required option or -h. So main only reaches the
 * send step once an instrument, band, address and port are all set.
 */
package ca.syberia.packet.nc;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class ReTxSender {

    /**
     * Private so the class is used only through its static members.
     */
    private ReTxSender() {
        super();
    }

    /**
     * Sends the request once on a new DatagramSocket bound to any free local port; an I/O failure
     * propagates out of main as IOException.
     */
    public static void main(String[] args) throws IOException {
        CommandLine commandLine = new CommandLine(args);
        ReTxNCPacket reTxRequest = ReTxNCPacket.createReTxNCCommand(commandLine.getBandId(), commandLine
                .getSequenceNumberRange(), commandLine.getTimeRange());
        sendRequest(new DatagramSocket(), reTxRequest, commandLine.getDestinationIpAddress(), commandLine
                .getDestinationPort());
    }

    /**
     * Takes the socket as a parameter so code in the same package can send through a socket it
     * supplies. The payload is a copy of the packet's bytes, and InetSocketAddress resolves the
     * host name before the single send.
     */
    static void sendRequest(DatagramSocket socket, ReTxNCPacket reTxRequest, String destinationHost,
                            int destinationPort) throws IOException {
        byte[] udpPayload = reTxRequest.getCopyOfPacketAsBytes();
        DatagramPacket packet = new DatagramPacket(udpPayload, udpPayload.length, new InetSocketAddress(
                destinationHost, destinationPort));
        socket.send(packet);
    }

    /**
     * Holds the option values, with defaults for the optional ones, and is filled completely by
     * its constructor.
     */
    private static class CommandLine {

        InstrumentId m_instrumentId;

        String m_bandName;

        int m_firstSeqNo = 0;

        /**
         * Default last sequence number, the same 0xFFFFFF default the help text prints.
         */
        int m_lastSeqNo = 0xFFFFFF;

        long m_startTime = 0;

        /**
         * Taken once when the CommandLine is built, from the current wall-clock milliseconds
         * converted to nanoseconds; -e overrides it.
         */
        long m_endTime = Time.millisToNanos(System.currentTimeMillis());

        String m_address;

        /**
         * -1 marks that no -p was given; parseArgs rejects the command line if it is still -1
         * after the loop.
         */
        int m_port = -1;

        CommandLine(String[] args) {
            super();
            parseArgs(args);
        }

        /**
         * parseArgs has already ensured the instrument and band name were both supplied before any
         * getter runs.
         */
        BandId getBandId() {
            return BandId.get(m_instrumentId, m_bandName);
        }

        SequenceRange getSequenceNumberRange() {
            return new SequenceRange(m_firstSeqNo, m_lastSeqNo);
        }

        TimeRange getTimeRange() {
            return new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
        }

        String getDestinationIpAddress() {
            return m_address;
        }

        int getDestinationPort() {
            return m_port;
        }

        /**
         * Walks the arguments left to right, and an option that takes a value advances i past it,
         * so "-f 100 -l 101" sets m_firstSeqNo to 100 and m_lastSeqNo to 101. A repeated option
         * keeps its last value. A non-numeric value makes Integer.parseInt or Long.parseLong throw
         * NumberFormatException out of the constructor instead of going through fail.
         */
        private void parseArgs(String[] args) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-a")) {
                    // Consumes the option's value; the bound check below catches an option given
                    // as the last argument.
                    i++;
                    if (i < args.length) {
                        m_address = args[i];
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-b")) {
                    i++;
                    if (i < args.length) {
                        m_bandName = args[i];
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-e")) {
                    i++;
                    if (i < args.length) {
                        m_endTime = Long.parseLong(args[i]);
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-f")) {
                    i++;
                    if (i < args.length) {
                        m_firstSeqNo = Integer.parseInt(args[i]);
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-h")) {
                    // Help ends the process at once with status 0, ignoring any arguments after
                    // -h.
                    printHelp();
                    System.exit(0);
                } else if (args[i].equals("-i")) {
                    i++;
                    if (i < args.length) {
                        m_instrumentId = InstrumentIdFactory.load(args[i]);
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-l")) {
                    i++;
                    if (i < args.length) {
                        m_lastSeqNo = Integer.parseInt(args[i]);
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-p")) {
                    i++;
                    if (i < args.length) {
                        m_port = Integer.parseInt(args[i]);
                    } else {
                        fail("Missing argument");
                    }
                } else if (args[i].equals("-s")) {
                    i++;
                    if (i < args.length) {
                        m_startTime = Long.parseLong(args[i]);
                    } else {
                        fail("Missing argument");
                    }
                } else {
                    fail("Invalid argument: " + args[i]);
                    break;
                }
            }
            // Required options are checked only after the loop, so they may appear in any order.
            if (m_instrumentId == null || m_bandName == null || m_address == null || m_port == -1) {
                fail("Invalid command line");
            }
        }

        /**
         * Prints the message framed by asterisks, then the usage text, and exits with status 1, so
         * it never returns normally.
         */
        private void fail(String message) {
            System.out.println("***** " + message + " *****\n");
            printHelp();
            System.exit(1);
        }

        private void printHelp() {
            System.out
                    .println("ReTxSender -i <instr_id> -b <band> [-f <firstSeq>] [-l <lastSeq>] [-s <startTime>] [-e <endTime>] -a <address> -p <port>");
            System.out
                    .println("     sends an NC ReTx request to the specified address and port. Times are in nanoseconds.");
            System.out.println("     Run Wireshark to find the port: the one the instrument is streaming from.");
            System.out.println("     Defaults: firstSeq 0, lastSeq 0xffffff, startTime 0, endTime now.");
            System.out.println("Example:");
            System.out
                    .println("     ReTxSender -i taurus_0835 -b band/timeSeries1 -f 100 -l 101 -a 10.11.6.62 -p 1037");
            System.out.println("ReTxSender -h");
            System.out.println("     displays this help");
        }
    }
}
