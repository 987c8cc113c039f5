package ca.syberia.packet.core;

import ca.syberia.field.FieldException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;
import ca.syberia.util.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Bare-bones NmxPacket implementation.
 *
 * @see NmxPacket
 */
public abstract class AbstractNmxPacket implements NmxPacket {

    /** Offset to size. */
    public static final int OFFSET_TO_SIZE = 2;

    /**
     * Null means the packet must be rebuilt from the header and payloads on write; non-null is the
     * serialized form that write and getSize use.
     */
    private ByteArray m_guts;
    /**
     * Holds -1 until getOffsetToFirstPayload first computes it; afterwards the cached value is
     * reused.
     */
    private int m_headerSize = -1;
    /** Contained payloads */
    private List<Payload> m_payloads;
    /** Types of contained payloads */
    private List<NmxField> m_payloadTypes;
    /** Names of contained payloads */
    private List<NmxField> m_payloadNames;
    /**
     * Recorded by loadPayloads and when the array is built, so resetPayloads can re-point a
     * single payload at the same offset.
     */
    private int m_offsetToFirstPayload = -1;
    /** Cached in getPayloadsSize() */
    private volatile int m_payloadsSize = -1;
    /**
     * A null value is not remembered as "no dictionary", so getTokens repeats the lookup on every
     * call until one is found.
     */
    private TokenDictionary m_tokens;


    /**
     * Checks that the cached payload types and names are consistent with the payloads.
     *
     * @return True if the cached lists agree with the payload list.
     */
    public boolean checkInvariants() {
        // Cached lists without a payload list are inconsistent. Returning here also keeps the size
        // checks below from dereferencing a null m_payloads.
        if (m_payloads == null && (m_payloadTypes != null || m_payloadNames != null)) {
            return false;
        }
        if (m_payloadTypes != null && m_payloadTypes.size() != m_payloads.size()) {
            return false;
        }
        if (m_payloadNames != null && m_payloadNames.size() != m_payloads.size()) {
            return false;
        }
        return true;
    }


    protected AbstractNmxPacket() {}


    /**
     * Constructor which loads this packet from the given stream.
     * Guaranteed to NPExceptions are thrown.
     *
     * @param version Expected version.
     * @param stream Stream from which to load packet.
     */
    protected AbstractNmxPacket(int version, DataInput stream) throws IOException {
        // The caller has already read the version from the stream, so the buffer comes back
        // without it and the version is written at offset 0 here.
        if (version == getCurrentVersion()) {
            byte[] buffer = createByteArray(stream);
            writeVersion(buffer, 0, getCurrentVersion());
            setByteArray( new ByteArray(buffer));
        } else {
            // The message shows each version in hex and as two characters, e.g. 0x4142 appears as
            // "AB".
            throw NpExceptionFactory.instance().create(
                    "Expected version: 0x" + Integer.toHexString(getCurrentVersion())
                    + "(" + getStringFrom2Bytes(getCurrentVersion()) + ")"
                    + ", got: 0x" + Integer.toHexString(version)
                    + "(" + getStringFrom2Bytes(version) + ")");
        }

    }

    /**
     * Creates the byte array to hold this packet.
     * Reads the packet size from the stream, then the rest of the packet after
     * the version and size fields, and writes the size into the array.
     *
     * @param stream Stream to read from
     * @return Packet's byte array
     * @throws IOException On error reading.
     */
    protected byte[] createByteArray(DataInput stream) throws IOException {
        // The stream is positioned just after the version. The size counts the whole packet,
        // including the 2-byte version and 2-byte size fields.
        int packetSize = stream.readUnsignedShort();
        // Below 4 the remaining length packetSize - 4 would be negative.
        if (packetSize < 4) {
            throw NpExceptionFactory.instance().create(
                    "Invalid packet size. Read " + packetSize + " but minimum is 4");
        }
        byte[] buffer = new byte[packetSize];
        // Example: a size of 20 reads 16 bytes into buffer[4..19], leaving room for the version
        // and size.
        stream.readFully(buffer, 4, packetSize - 4);
        // The size is written back at offset 2 so the array holds a complete packet. The cast
        // keeps the low 16 bits, matching the unsigned short that was read.
        writeSize(buffer, OFFSET_TO_SIZE, buffer.length);
        return buffer;
    }

    /**
     * Constructor which loads this packet from the given stream. Destination array is
     * allocated based on given size.
     * Guaranteed to NPExceptions are thrown.
     *
     * @param version Expected version.
     * @param packetSize Number of bytes to read from stream. Used to allocate byte array.
     * @param stream Stream from which to load packet.
     */
    protected AbstractNmxPacket(int version, int packetSize, DataInput stream) throws IOException {
        if (version == getCurrentVersion()) {
            // Here the stream has consumed only the version, so the size field is part of the
            // bytes read from offset 2 onward. The minimum of 2 keeps packetSize - 2 non-negative.
            if (packetSize < 2) {
                throw NpExceptionFactory.instance().create(
                        "Invalid packet size. Got " + packetSize + " but minimum is 2");
            }
            byte[] buffer = new byte[packetSize];
            writeVersion(buffer, 0, version);
            stream.readFully(buffer, 2, packetSize - 2);
            setByteArray(new ByteArray(buffer));
        } else {
            throw NpExceptionFactory.instance().create(
                            "Expected version: " + getCurrentVersion() + ", got: " + version);
        }
    }


    /**
     * Constructor which copies the given array.
     * Guaranteed to NPExceptions are thrown.
     *
     * @param buffer The array.
     * @param packetIndex The array's current location to read.
     */
    protected AbstractNmxPacket(ByteArray buffer, int packetIndex) {
        int version = readVersion(buffer, packetIndex);
        if (version != getCurrentVersion()) {
            throw NpExceptionFactory.instance().create(
                    "Found: " + version + ".  Expected: " + getCurrentVersion());
        }

        // is the size sane?
        int size = readSize(buffer, packetIndex);
        // The packet must fit in what remains after packetIndex. For example, with an array length
        // of 100 and an index of 40 the size must be between 1 and 60. Zero and negative sizes are
        // rejected.
        if (size > buffer.getLength() - packetIndex || size < 1) {
            throw NpExceptionFactory.instance().create(
                    "Invalid packet size. Read " + size + " but array size is " + buffer.getLength());
        }
        setByteArray(new ByteArray(buffer, packetIndex, size));
    }


    /**
     * Constructor which uses the given array from the given index.
     * Only the version is checked; the size is taken as given.
     *
     * @param version The version number of the packet being loaded.
     * This must match the current version.
     * @param packetSize The size of this packet.
     * This should match the size of the incoming packet.
     * @param buffer The array.
     * @param packetIndex The array's current location to read.
     */
    public AbstractNmxPacket(int version, int packetSize, ByteArray buffer, int packetIndex) {
        if (version != getCurrentVersion()) {
            throw NpExceptionFactory.instance().create(
                    "Found: " + version + ".  Expected: " + getCurrentVersion());
        }

        // The size is not checked against the buffer here; the caller must supply one that fits.
        setByteArray(new ByteArray(buffer, packetIndex, packetSize));
    }



    /**
     * Constructor which copies the given array.
     * Guaranteed to NPExceptions are thrown.
     *
     * @param buffer The array.
     * @param start Starting index in bytes.
     * @param size The array's size in bytes.
     */
    public AbstractNmxPacket(byte[] buffer, int start, int size) {
        // getVersion reads from the byte array, so the array has to be set before the version can
        // be checked.
        setByteArray(new ByteArray(buffer, start, size));
        int version = getVersion();
        if (version != getCurrentVersion()) {
            // Clears the stored array before throwing on a version mismatch; its payloads are not
            // read.
            setByteArray(null);
            throw NpExceptionFactory.instance().create(
                    "Found: " + version + ".  Expected: " + getCurrentVersion());
        }
    }



    /**
     * Copy constructor.
     * Guaranteed to NPExceptions are thrown.
     *
     * @param packet Packet to copy.
     */
    public AbstractNmxPacket(NmxPacket packet) {
        // The copy is built from the source packet's serialized form, not from its header and
        // payload objects.
        FastUnsafeByteArrayOutputStream byteStream = new FastUnsafeByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        try {
            packet.write(stream);
            stream.close();
        } catch (IOException e) {
            // The IOException is turned into an NPException so the constructor declares no checked
            // exception.
            throw NpExceptionFactory.instance().create("Could not clone packet!");
        }
        byte[] bytes = byteStream.toByteArray();
        setByteArray(new ByteArray(bytes,0,bytes.length));
    }


    /**
     * Validates the packet by checking the length, time, band and expected fields are
     * valid.
     *
     * <p>Subclasses must implement this for their own use.
     * @throws ca.syberia.packet.np.exception.NPException If an error is found in the packet.
     */
    @Override
    public abstract void validate();


    /**
     * Returns the current version of this packet.
     *
     * @return The current version of this packet.
     */
    protected abstract int getCurrentVersion();

    /**
     * Reads and returns the size of the packet at the given index of the given byte array.
     *
     * @param buffer The byte array.
     * @param packetIndex The index at which the packet begins.
     * @return The size of the packet in bytes.
     */
    protected abstract int readSize(ByteArray buffer, int packetIndex);

    /**
     * Returns the byte array.
     *
     * @return The byte array with the packet's representation.
     */
    @Override
    public final ByteArray getByteArray() {
        return m_guts;
    }

    /**
     * Sets the byte array.
     *
     * @param guts The byte array with the packet's representation.
     */
    protected final void setByteArray(ByteArray guts) {
        m_guts = guts;
    } // end protected void setByteArray(ByteArray bytes)

    /**
     * Remove the array.
     * If the array is told to be unneeded when
     * you have modified the stuff underneath, data may be lost.
     * Hence, when resetting the byte array you should:
     * <ul>
     * <li />(1) call this first
     * <li />(2) change the payloads last.
     * </ul>
     */
    protected final void resetByteArray() {
        if (m_guts != null) {
            // This must happen before the array is dropped: loadPayloads needs the array, so
            // without it any payloads not yet loaded would be lost.
            getPayloads();   // make the payloads children with their own arrays
            m_guts = null;
        }
        if (getHeader() != null) {
            // The header is told its size may have changed so it can update whatever it derives
            // from the old array.
            getHeader().headerSizeMayHaveChanged();
        }
    } // end protected void resetByteArray()

    /**
     * Returns the version of this packet as read from the packet.
     *
     * @return The version of this packet.
     */
    protected abstract int getVersion();

    /**
     * Returns the meta packet associated with this NmxPacket, if any.
     *
     * @return The meta packet associated with this NmxPacket.
     */
    protected abstract NPPacket getMetaPacket();

    /**
     * Returns the triples of this packet as an RDF model.
     *
     * @return The triples payload.
     * @throws NPException On invalid data.
     */
    public RdfModel getTriples() {
        return RdfModelFactory.load(getTriplesCollection());
    } // end public RdfModel getTriples()

    /**
     * Returns the passed-in triples payload with the triples added to
     * it from the packet.
     * Simply delegates to {@link #getTriplesCollection()}.
     *
     * @param rdf RDF model to add the packet's triples to.
     * @return The triples payload.
     */
    public RdfModel getTriples(RdfModel rdf) {
        rdf.addTriples(getTriplesCollection());
        return rdf;
    } // end public RdfModel getTriples(RdfModel rdf)

    /**
     * Returns the triples payloads and those in the meta packet
     * in a set.  Delegates to getMetaPacket().getTriplesCollection()
     *
     * @return The set.  Never returns null.
     */
    public Collection<Triple> getTriplesCollection()
    {
        // Using a set removes duplicate triples across payloads and the meta packet; iteration
        // order is not preserved.
        Collection<Triple> result = new HashSet<Triple>();

        // do the binary RDF payloads
        List<Payload> payloads = getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF);
        // getPayloadsByType returns null when nothing matches, and the helper accepts null.
        addTriplesFromRdfPayloads(result, payloads);

        // do the turtle payloads
        payloads = getPayloadsByType(PredefinedTokens.MEDIA_TYPE_TURTLE);
        addTriplesFromRdfPayloads(result, payloads);

        // get the meta packet
        if (getMetaPacket() != null)
        {
            // add them if they are unique
            for(Triple triple : getMetaPacket().getTriplesCollection()) {
                if (!result.contains(triple)) {
                    result.add(triple);
                }
            }
        }
        return result;
    }

    /**
     * Helper.  Add all triples from the payloads to the result.
     * The entry payloads *MUST* be RDFPayLoads...the caller should check that.
     *
     * The only exception this routine throws is a FieldException indicating a
     * major error like a bad payload.
     *
     * @param result Result
     * @param payloads Source payloads
     * @throws exception for payload that give problems.  Logs those errors before
     * throwing.
     */
    private void addTriplesFromRdfPayloads(Collection<Triple> result, List<Payload> payloads) {
        if (payloads != null) {
            // This address is only an estimate for error messages. It starts at the header size
            // and advances only over the RDF payloads passed in, not over any other payloads in
            // between.
            int payloadAddress = getHeaderSize(); // approximate for debugging!
            for (Payload pay : payloads) {
                // The cast sits outside the try, so a payload that is not an RDFPayload fails with
                // a ClassCastException and no logged message.
                RDFPayload payload = (RDFPayload) pay;
                try {
                    result.addAll(payload.getTriples());
                    payloadAddress += payload.size();
                } catch (FieldException e) {
                    String message = getBadPayloadMessage(payload, payloadAddress);
                    Log.error(this, 1, message, e);
                    // FieldException is rethrown unchanged and every other exception is wrapped in
                    // one, so callers see only FieldException. It must be unchecked, since this
                    // method declares no throws.
                    throw e;
                } catch (Exception e) { // give a clear message.
                    String message = getBadPayloadMessage(payload, payloadAddress);
                    Log.error(this, 2, message, e);
                    throw new FieldException(message, e);
                }
            }
        }
    }

    private String getBadPayloadMessage(RDFPayload payload, int payloadAddress) {
        return "Bad payload in packet <" + this + ">-<" + payload + " @"+payloadAddress+">";
    }


    /**
     * Resets the end time.
     * Implemented by subclasses according to their timestamp
     * units.
     */
    protected abstract void resetEndTime();


    /**
     * Returns the types of the receiver's payloads.  There is one entry per payload.
     *
     * <p>Unless the type has not been initiated, the collection returned is guaranteed
     * to be in the same order as the payload collection.  This is so that, for example,
     * an application can know the type of the component at a given index.
     *
     * @return The types of the payloads of the receiver.  Never null.
     */
    public synchronized List<NmxField> getTypes() {
        // The list is built lazily, with one type per payload in payload order.
        if (m_payloadTypes == null)  {
            List<Payload> payloads = getPayloads();
            if (payloads != null && !payloads.isEmpty()) {
                if (m_payloadTypes == null) {
                    List<NmxField> types = new ArrayList<NmxField>(1);
                    for (Payload payload : payloads) {
                        types.add(payload.getType());
                    }
                    m_payloadTypes = types;
                }
            }
            if (m_payloadTypes == null) {
                // When there are no payloads the field stays null and an immutable empty list is
                // returned. addPayload relies on the field still being null and creates its own
                // list.
                return Collections.emptyList();
            }
        }
        return m_payloadTypes;
    }




    /**
     * Returns the names of the receiver's payloads.  There is one entry per payload.
     *
     * <p>A payload might have a <code>null</code> name but would still appear in
     * the returned collection.
     *
     * <p>The collection returned is guaranteed
     * to be in the same order as the payload collection.  This is so that, for example,
     * an application can know the name of the value at a given index.
     *
     * @return The names of the payloads of the receiver.  Never null.
     */
    public List<NmxField> getPayloadNames() {
        // Null names are stored as null entries, so positions still line up with getPayloads.
        if (m_payloadNames == null)  {
            List<Payload> payloads = getPayloads();
            if (payloads != null && !payloads.isEmpty()) {
                if (m_payloadNames == null) {
                    List<NmxField> names = new ArrayList<NmxField>(payloads.size());
                    for (Payload payload : payloads) {
                        names.add(payload.getName());
                    }
                    m_payloadNames = names;
                }
            }
            if (m_payloadNames == null) {
                return Collections.emptyList();
            }
        }
        return m_payloadNames;
    }

    /**
     * Returns the packet's payloads.  The payloads can be very-light-weight and not actually contain the
     * data.
     *
     * @return The packet's payloads.  Never null.
     * @throws NPException On Error.
     */
    public synchronized List<Payload> getPayloads() throws NPException {
        // Payloads are parsed lazily and only from an existing array. Once loaded, the list stays
        // after the array is dropped.
        if (m_payloads == null && getByteArray() != null) {
            loadPayloads();
        }

        if (m_payloads  == null) {
            // Either m_payloads or an immutable empty list is returned, so this method never
            // returns null.
            return Collections.emptyList(); // can't load any payloads
        }

        return m_payloads;
    }

    /**
     * Returns if the payloads have been loaded.
     *
     * @return If the payloads have been loaded.
     */
    protected boolean isPayloadsLoaded() {
        return  m_payloads != null;
    }

    /**
     * Returns if this packet can access the bytes that represent it.
     *
     * @return If the byte array is present.
     */
    protected boolean hasByteArray() {
        return getByteArray() != null;
    }

    /**
     * Clears out the payloads.  Note this just forgets them...it doesn't write them
     * so you better have written them into a byte array if don't want to lose them!
     */
    private synchronized void clearPayloads() {
        m_payloads = null;
        m_payloadTypes = null;
        m_payloadNames = null;
    }

    /**
     * Tells the internal instantiated payloads to reset
     * themselves.  A single payload is reset against the packet's byte array;
     * otherwise the payloads are forgotten.
     *
     * <p>Any clients who have a reference to this payload must go back to the packet
     * to get it again since we're surgically removing the instances.
     */
    public synchronized void resetPayloads()  {
        // Nothing happens until the payloads have been loaded or added, nor without an array.
        if (m_payloads != null && m_guts != null)  {
            // could have just a raw payload
            if (getPayloads().size() == 1)  {
                // A single payload is kept and re-pointed at the current array, at the offset
                // recorded by loadPayloads or when the array was built. With more than one
                // payload, all are forgotten and reparsed from the array on next access.
                AbstractPayload payload = (AbstractPayload) getPayloads().get(0);
                payload.reset(getHeader(), m_guts, m_offsetToFirstPayload);
            } else {
                clearPayloads();

            }
        }
    } // end void resetPayloads()

    /**
     * Returns  payloads which have the given name or null if nothing found.
     *
     * @param name Field to look for.
     * @return The Payloads which have the given name or null if nothing found.
     */
    public List<Payload> getPayloadsByName(NmxField name) {
        List<Payload> result;
        // Returns null rather than an empty list when there is no match, unlike getPayloads, so
        // callers must check for null.
        if (getPayloads()== null || getPayloads().isEmpty()) {
            return null;
        } else {
            result = new ArrayList<Payload>(1);
            for (Payload pay : getPayloads()) {
                // Payloads with a null name never match.
                if (pay.getName() != null && pay.getName().equals(name)) {
                    result.add(pay);
                }
            }
            if (result.size() < 1) {
                result = null;
            }
        }
        return result;

    }

    /**
     * Returns the first payload which has the given name or null if none is found.
     *
     * @param name Field to look for.
     * @return The first payload which has the given name or null if none is found.
     */
    public Payload getPayloadByName(NmxField name) {
        Payload result = null;
        if (getPayloads()== null || getPayloads().size() == 0) {
            return null;
        } else {
            for (Payload payload : getPayloads()) {
                if (payload.getName() != null && payload.getName().equals(name)) {
                    result = payload;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Finds the payloads whose type matches the given type.
     * The payload must match the given type <b>exactly</b>.
     *
     * @param type Field to match.
     * @return The matching payloads or null.
     */
    public List<Payload> getPayloadsByType(NmxField type) {
        List<Payload> result;
        List<Payload> payloads = getPayloads();
        if (payloads == null || payloads.isEmpty()) {
            return null;
        } else {
            result =  new ArrayList<Payload>(payloads.size());
            for (Payload payload : payloads) {
                // Matching uses equals on the type only, so there is no subtype or prefix
                // matching. Each payload must have a non-null type.
                if (payload.getType().equals(type)) {
                    result.add(payload);
                }
            }
            if (result.size() < 1) {
                result = null;
            }
        }

        return result;
    }



    /**
     * Returns if there is more than one payload.
     * This just returns <code>getPayloadNames().size() > 1</code>.
     *
     * @return If there is more than one payload.
     */
    public boolean isMultiplexed() {
        // The names list has one entry per payload, including null names, so this counts payloads.
        return getPayloadNames().size()  > 1;
    }


    /**
     * Returns the size of the packet if it were to be written.
     *
     * @return The size of the packet.
     */
    @Override
    public int getSize() {
        // Without an array, the size is what write would produce. With one, the array length is
        // used.
        if (getByteArray() == null) {
            return getHeaderSize() + getPayloadsSize();
        } else {
            return getByteArray().getLength();
        }
    }

    /**
     * Returns the sizeof this packet..delegates to {@link #getSize()}.
     * @return Size in bytes.
     */
    public int sizeof() {
        return getSize();
    }

    /**
     * Returns the size of just the header.
     * @return The size of the header.
     */
    public int getHeaderSize() {
        return getHeader().getSize();
    }

    /**
     * Returns the size of all payloads.
     * @return Total size of all payloads in bytes.
     */
    public int getPayloadsSize() {
        // The total is cached until addPayload or loadPayloads resets it to -1. With no payloads
        // the cached total is 0.
        if (m_payloadsSize == -1 && getPayloads() != null) {
            int payloadsSize = 0;
            for(Payload payload : getPayloads()) {
                payloadsSize += payload.size();
            }

            m_payloadsSize = payloadsSize;

            return payloadsSize;
        }
        else {
            return m_payloadsSize;
        }
    }



    /**
     * Returns the token dictionary used by this packet.
     * Without a meta packet this will look for a {@link AbstractTokenDictionaryPayload}
     * payload (and get the dictionary from that).  Once the dictionary is found,
     * it will be locally cached.
     *
     * @return The token dictionary used by this packet or null, if the packet does not
     * have one.
     */
    public TokenDictionary getTokens() {
        if (m_tokens == null)  {
            // A meta packet's dictionary takes precedence over any dictionary payload in this
            // packet.
            if (getMetaPacket() == null)  {
                // look for token dictionary payload
                List<Payload> tokenPayloads = getPayloadsByType(AbstractTokenDictionaryPayload.TYPE);
                AbstractTokenDictionaryPayload tokenPayload = null;
                if (tokenPayloads != null && ! tokenPayloads.isEmpty())  {
                    // Only the first dictionary payload is used.
                    tokenPayload = (AbstractTokenDictionaryPayload) tokenPayloads.get(0);

                }

                if (tokenPayload == null) {
                    // err, no dictionary
                    m_tokens = null;
                } else {
                    m_tokens = tokenPayload.getTokens();
                }

            } else {
                m_tokens = getMetaPacket().getTokens();
            }
        }

        return m_tokens;
    } // end public TokenDictionary getTokens()



    /**
     * Adds a payload to the list of payloads in this packet.
     * The packet's byte array is immediately invalidated and is rebuilt when write() is called.
     *
     * @param payload The payload to be added.
     */
    public synchronized void addPayload(Payload payload) {
        if (payload == null) {
            return;
        }

        // Payloads still held only in the array are loaded first. Otherwise resetByteArray below
        // would drop the array and lose them.
        if (m_payloads == null) {
            getPayloads();
            if (m_payloads == null) {
                m_payloads = new ArrayList<Payload>(1);
            }

        }

        // The types and names lists are created before appending so that each keeps exactly one
        // entry per payload, which checkInvariants checks.
        if (m_payloadTypes == null) {
            getTypes();
            if (m_payloadTypes == null) {
                m_payloadTypes = new ArrayList<NmxField>(1);
            }

        }

        if (m_payloadNames == null) {
            getPayloadNames();
            if (m_payloadNames == null) {
                m_payloadNames = new ArrayList<NmxField>(1);
            }
        }

        // don't resend an exact payload
        if (!m_payloads.contains(payload)) {
            m_payloads.add(payload);
            m_payloadTypes.add(payload.getType());
            m_payloadNames.add(payload.getName());
        }
        // m_payloads is already loaded, so the getPayloads call inside resetByteArray does not
        // reparse and the new payload survives. write() then rebuilds the array from the header
        // and payloads.
        resetByteArray();
        resetEndTime();
        // Invalidates the cached total so the next getPayloadsSize call includes the new payload.
        m_payloadsSize = -1;
    } // end  public void addPayload(Payload payload)


    /**
     * Loads the payloads from this packet's byte array....all of them!
     *
     * @throws NPException On error.
     */
    private synchronized void loadPayloads()  throws NPException {
        if( getByteArray() == null) return;

        ArrayList<Payload> result = new ArrayList<Payload>(1);
        // The first payload starts right after the header.
        int offsetToPayload = getOffsetToFirstPayload();
        m_offsetToFirstPayload = offsetToPayload;
        // The array is non-null here, so this is the array length.
        long packetSize = getSize();

        if (offsetToPayload <= packetSize && packetSize <= getByteArray().getLength()) {
            // All cached state is cleared first, and m_payloads is assigned only after the whole
            // loop succeeds. A failed parse therefore leaves the payloads unloaded rather than
            // half loaded.
            m_payloads = null;
            m_payloadTypes = null; // have to recompute the types!!!!!!
            m_payloadNames = null;
            m_payloadsSize = -1;
            while (offsetToPayload < packetSize) {
                Payload payload;
                try {
                    int size;
                    payload = getPayloadFactory().load(getHeader(), getByteArray(),offsetToPayload);

                    size = payload.size();
                    // A size below 1 would leave the offset unchanged and loop forever.
                    if (size < 1) {
                        throw NpExceptionFactory.instance().create("Zero-length Payload found!");
                    }

                    // we want to catch a bad parse early
                    if (offsetToPayload + size > packetSize) {
                        throw NpExceptionFactory.instance().create(
                                "Payload size of " + size + " for payload at offset "
                                + offsetToPayload + " extends past packet size of "
                                + packetSize + "(" + getPacketDescriptionSafely() + ")");
                    }

                    result.add(payload);
                    offsetToPayload += size;
                } catch (Exception e) {
                    String packetDescription = getPacketDescriptionSafely();


                    throw NpExceptionFactory.instance().create("Could not load Payload for " + packetDescription, e);
                }
            }
            m_payloads =  result;
        }  // end if
        else {
            throw NpExceptionFactory.instance().create(
                    "First payload is beyond end of packet: offset=" + offsetToPayload
                    + " for packet length: " + packetSize + " and array length: " + getByteArray().getLength());
        }   // end else
    } // end of private void loadPayloads()  throws NPException



    /**
     * Returns the header's description if possible, otherwise the band,
     * otherwise "Unknown band".  Guaranteed to
     * never throw an exception.
     * @return the packet description for debugging.
     */
    protected final String getPacketDescriptionSafely() {
        String packetDescription = null;
        try {
            // The band id is stored first so it remains the description if the header's toString
            // throws. If getHeader or getBandId throws, "Unknown band" is used.
            packetDescription = getHeader().getBandId().toString();
            packetDescription = getHeader().toString();
        } catch (Exception e2) {
            if (packetDescription == null) {
                packetDescription = "Unknown band";
            } // an indeterminate packet
        }
        return packetDescription;
    }

    /**
     * Returns the PayloadFactory to use to load payloads.
     *
     * @return The PayloadFactory to use to load payloads.
     */
    protected abstract AbstractPayloadFactory getPayloadFactory();



    /**
     * Returns the offset into the byte array to the first payload.
     *
     * @return The offset to the first payload.
     */
    protected int getOffsetToFirstPayload() {
        if (m_headerSize < 0) {
            // The header size is cached after the first call and used as the offset to the first
            // payload.
            m_headerSize = getHeader().getSize();
        }
        return m_headerSize;
    }

    /**
     * Returns the two characters represented by the high and low bytes
     * of the given value.  Remember that the packet is stored in big-endian.
     *
     * @param bytes Two bytes representing the packet version.
     * @return The per-byte representation of the packet version.
     */
    public static String getStringFrom2Bytes(int bytes) {
        char[] result = new char[2];
        // Only the low 16 bits are used. For example, 0x4142 gives "AB".
        result[0] = (char)((bytes & 0xff00) >> 8);
        result[1] = (char)(bytes & 0xff);
        return new String(result);
    }




    /**
     * Writes the packet, building its byte array first if needed.
     *
     * @param stream Stream to write to.
     */
    @Override
    public void write(DataOutput stream) throws IOException {
        // The first check is done without the lock, and the build happens under the lock in the
        // method below.
        ByteArray guts = getByteArray();
        if (guts == null) {
            guts = createByteArrayIfNotAlreadyExists();
        }
        guts.write(stream);
    }


    /**
     * @return Byte array that contains packet.
     * @throws java.io.IOException On error writing.
     */
    private synchronized ByteArray createByteArrayIfNotAlreadyExists() throws IOException {
        // make sure someone else hasn't set it
        if (m_guts  == null) {
            // have to make bytes
            FastUnsafeByteArrayOutputStream byteStream = new FastUnsafeByteArrayOutputStream();
            // The header is written first and then the payloads in list order. This is the layout
            // loadPayloads expects when it parses from the header size onward.
            DataOutputStream tempStream = new DataOutputStream(byteStream);
            getHeader().write(tempStream);
            m_offsetToFirstPayload = byteStream.size();
            if (getPayloads() != null) {
                for (Payload payload : getPayloads()) {
                    payload.write(tempStream);
                }  //end for (Payload payload : getPayloads())
            }  // end if (getPayloads() != null)

            // size() bounds the part of the stream's buffer that was actually written.
            ByteArray guts = new ByteArray(byteStream.toByteArray(), 0, byteStream.size());
            // The header shares the same array, so extension header changes can be applied to it
            // without rebuilding the whole packet.
            getHeader().setByteArray(guts);
            setByteArray(guts);
        }  // end if (m_guts == null)
        return m_guts;
    }



    /**
     * Writes the given version to the given array at the given index.
     *
     * @param guts Array to write to.
     * @param offset Offset at which to write.
     * @param version The version with which the packet should be labeled.
     */
    static void writeVersion(byte[] guts, int offset, int version) {
        // The cast keeps only the low 16 bits of the version.
        BigEndian.writeShort(guts, offset, (short) version);
    }

    /**
     * Writes the given size to the given array at the given index.
     *
     * @param guts Array to write to.
     * @param offset Offset at which to write.
     * @param size THe size of packet.
     */
    public void writeSize(byte[] guts, int offset, int size) {
        // Sizes up to 65535 survive the cast and read back as an unsigned short; larger sizes lose
        // their high bits.
        BigEndian.writeShort(guts, offset, (short) size);
    }



    /**
     * Reads the given stream and returns the version at that location.
     * Throws IO exception if there is trouble reading from the stream.
     *
     * @param in Stream from which the version is to be read.
     * @return The version read from the stream.
     * @throws IOException On error reading stream.
     */
    protected static int readVersion(DataInput in) throws IOException {
        return in.readUnsignedShort();
    }
    

    /**
     * Reads the given array and returns the version at that location.
     *
     * @param buffer The byte array.
     * @param packetIndex The index at which the packet begins.
     * @return The version of the NmxPacket in the array at the given offset
     */
    public static int readVersion(ByteArray buffer, int packetIndex) {
        return buffer.readShort(packetIndex);
   }


}
