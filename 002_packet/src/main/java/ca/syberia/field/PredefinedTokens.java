/*
 * Builds two maps at class load, from a predefined token's number to the token and from its name
 * to the token. The maps are filled as each constant is created through token(), which registers
 * it. Java runs static initialisers in text order, so the maps must stay declared above the static
 * block and every constant, or register would find them null. The package-private lookup methods
 * return null for a number or name that was never registered.
 */
package ca.syberia.field;

import java.util.HashMap;
import java.util.Map;

/**
 * The predefined lookup tokens: each stands for a fixed name by a fixed number, which fits in
 * one byte. Token 0 is TokenConstants.BLANK_TOKEN.
 */
public class PredefinedTokens
{
    private static final String NMX = "http://nmx.ca/04/";
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    private static final String DC_TERMS = "http://purl.org/dc/terms/";

    /**
     * Written only during class initialisation, through register. A second token with the same
     * number replaces the first one here.
     */
    private static final Map<Integer, LookupToken> s_byNumber = new HashMap<>();
    /**
     * Keyed by the full name string. A repeated name likewise replaces the earlier token.
     */
    private static final Map<String, LookupToken> s_byName = new HashMap<>();

    /**
     * Registering BLANK_TOKEN first makes lookup(0) and lookup("") find it, although it is defined
     * in TokenConstants.
     */
    static
    {
        register(TokenConstants.BLANK_TOKEN);
    }

    /**
     * Media types use numbers 1 to 9. Unused numbers such as 10 to 15 have no token, and lookup
     * returns null for them.
     */
    public static final LookupToken MEDIA_TYPE_BRDF = token(1, NMX + "mediaType/brdf");
    public static final LookupToken MEDIA_TYPE_TURTLE = token(2, NMX + "mediaType/turtle");
    public static final LookupToken MEDIA_TYPE_TOKENS = token(3, NMX + "mediaType/tokens");
    public static final LookupToken MEDIA_TYPE_NMXP = token(4, NMX + "mediaType/nmxp");
    public static final LookupToken MEDIA_TYPE_STEIM1 = token(5, NMX + "mediaType/steim1");
    public static final LookupToken MEDIA_TYPE_STEIM2 = token(6, NMX + "mediaType/steim2");
    public static final LookupToken MEDIA_TYPE_STEIM1_GENERIC_SAMPLE_DECODING = token(7, NMX + "mediaType/steim1GenericSampleDecoding");
    public static final LookupToken MEDIA_TYPE_STEIM2_GENERIC_SAMPLE_DECODING = token(8, NMX + "mediaType/steim2GenericSampleDecoding");
    public static final LookupToken MEDIA_TYPE_RETRANSMIT_REQUEST = token(9, NMX + "mediaType/retransmitRequest");
    /**
     * Payload kinds are 16 and 17, and NMX terms and np parameters follow from 20 to 27.
     */
    public static final LookupToken PAYLOAD_TIME_SERIES = token(16, NMX + "payload/timeSeries");
    public static final LookupToken PAYLOAD_RETRANSMIT_REQUEST = token(17, NMX + "payload/retransmitRequest");
    public static final LookupToken NMX_TERMS_BAND = token(20, NMX + "terms/band");
    public static final LookupToken NMX_TERMS_PAYLOAD = token(21, NMX + "terms/payload");
    public static final LookupToken NMX_TERMS_CONTENT_ENCODING = token(22, NMX + "terms/contentEncoding");
    public static final LookupToken NMX_CONTENT_ENCODING_ZIP = token(23, NMX + "contentEncoding/zip");
    public static final LookupToken NMX_NP_RETX_FLAG = token(24, NMX + "np/retx");
    public static final LookupToken NP_SAMPLE_RATE = token(25, NMX + "np/sampleRate");
    public static final LookupToken NP_NUM_SAMPLES = token(26, NMX + "np/numSamples");
    public static final LookupToken NMX_TYPE_RETRANSMIT_REQUEST = token(27, NMX + "type/retransmitRequest");
    /**
     * RDF, RDFS and Dublin Core terms take 30 to 32, with names built on their own vocabulary
     * bases.
     */
    public static final LookupToken RDF_VALUE = token(30, RDF + "value");
    public static final LookupToken RDF_LABEL = token(31, RDFS + "label");
    public static final LookupToken DC_HAS_PART = token(32, DC_TERMS + "hasPart");
    /**
     * The log field types and severities run from 40 to 50.
     */
    public static final LookupToken NMX_TYPE_LOG_CLASSNAME = token(40, NMX + "type/log/className");
    public static final LookupToken NMX_TYPE_LOG_MESSAGE = token(41, NMX + "type/log/message");
    public static final LookupToken NMX_TYPE_LOG_NUMBER = token(42, NMX + "type/log/number");
    public static final LookupToken NMX_TYPE_LOG_SEVERITY = token(43, NMX + "type/log/severity");
    public static final LookupToken NMX_TYPE_LOG_THREAD = token(44, NMX + "type/log/thread");
    public static final LookupToken NMX_LOG_SEVERITY_DEBUG = token(45, NMX + "log/severity/debug");
    public static final LookupToken NMX_LOG_SEVERITY_VERBOSE = token(46, NMX + "log/severity/verbose");
    public static final LookupToken NMX_LOG_SEVERITY_INFO = token(47, NMX + "log/severity/info");
    public static final LookupToken NMX_LOG_SEVERITY_WARNING = token(48, NMX + "log/severity/warning");
    public static final LookupToken NMX_LOG_SEVERITY_ERROR = token(49, NMX + "log/severity/error");
    public static final LookupToken NMX_LOG_SEVERITY_FATAL = token(50, NMX + "log/severity/fatal");
    /**
     * The log entry resources come in groups of five per source: className, message, number,
     * severity, thread. The ARM group is 51 to 55, the Apollo controller group 56 to 60 and the
     * DSP digitizer group 61 to 65. All of these fit in one byte.
     */
    public static final LookupToken RESOURCE_ARM_LOG_ENTRY_CLASSNAME = token(51, NMX + "resource/arm/log/entry/className");
    public static final LookupToken RESOURCE_ARM_LOG_ENTRY_MESSAGE = token(52, NMX + "resource/arm/log/entry/message");
    public static final LookupToken RESOURCE_ARM_LOG_ENTRY_NUMBER = token(53, NMX + "resource/arm/log/entry/number");
    public static final LookupToken RESOURCE_ARM_LOG_ENTRY_SEVERITY = token(54, NMX + "resource/arm/log/entry/severity");
    public static final LookupToken RESOURCE_ARM_LOG_ENTRY_THREAD = token(55, NMX + "resource/arm/log/entry/thread");
    public static final LookupToken RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME = token(56, NMX + "resource/controller/apollo/log/entry/className");
    public static final LookupToken RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE = token(57, NMX + "resource/controller/apollo/log/entry/message");
    public static final LookupToken RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER = token(58, NMX + "resource/controller/apollo/log/entry/number");
    public static final LookupToken RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY = token(59, NMX + "resource/controller/apollo/log/entry/severity");
    public static final LookupToken RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD = token(60, NMX + "resource/controller/apollo/log/entry/thread");
    public static final LookupToken RESOURCE_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME = token(61, NMX + "resource/digitizer/dsp/log/entry/className");
    public static final LookupToken RESOURCE_DIGITIZER_DSP_LOG_ENTRY_MESSAGE = token(62, NMX + "resource/digitizer/dsp/log/entry/message");
    public static final LookupToken RESOURCE_DIGITIZER_DSP_LOG_ENTRY_NUMBER = token(63, NMX + "resource/digitizer/dsp/log/entry/number");
    public static final LookupToken RESOURCE_DIGITIZER_DSP_LOG_ENTRY_SEVERITY = token(64, NMX + "resource/digitizer/dsp/log/entry/severity");
    public static final LookupToken RESOURCE_DIGITIZER_DSP_LOG_ENTRY_THREAD = token(65, NMX + "resource/digitizer/dsp/log/entry/thread");

    private PredefinedTokens()
    {
    }

    /**
     * Creates the token and registers it in both maps, so each constant becomes findable by number
     * and name as soon as its field is initialised.
     */
    private static LookupToken token(int number, String name)
    {
        return register(new LookupToken(number, name));
    }

    /**
     * Returns its argument so a field initialiser can create, register and assign in one
     * expression.
     */
    private static LookupToken register(LookupToken token)
    {
        s_byNumber.put(token.getNumber(), token);
        s_byName.put(token.getString(), token);
        return token;
    }

    /**
     * Returns null for an unregistered number, for example 10.
     */
    static LookupToken lookup(int number)
    {
        return s_byNumber.get(number);
    }

    static LookupToken lookup(String name)
    {
        return s_byName.get(name);
    }
}
