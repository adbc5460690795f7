package app.rtp.payload;

/**
 * RTSP header.
 */
public final class RtspHeader {
	/**
     * All RTSP methods.
     */
    public static final RtspMethod[] ALL_SCOPE = { new RtspMethod("all") };
    /**
     * Entity-related.
     */
    public static final RtspMethod[] ENTITY_SCOPE = { new RtspMethod("entity") };

    /**
     * Accepted media types.
     */
    public static final RtspHeader ACCEPT = new RtspHeader("Accept", HeaderCategory.REQUEST, false, ENTITY_SCOPE);

    /**
     * Accepted content encodings.
     */
    public static final RtspHeader ACCEPT_ENCODING = new RtspHeader("Accept-Encoding", HeaderCategory.REQUEST, false, ENTITY_SCOPE);

    /**
     * Accepted response languages.
     */
    public static final RtspHeader ACCEPT_LANGUAGE = new RtspHeader("Accept-Language", HeaderCategory.REQUEST, false, ALL_SCOPE);

    /**
     * Valid methods that will be accepted for a media resource.
     */
    public static final RtspHeader ALLOW = new RtspHeader("Allow", HeaderCategory.RESPONSE, false, ALL_SCOPE);

    /**
     * Authentication credentials.
     */
    public static final RtspHeader AUTHORIZATION = new RtspHeader("Authorization", HeaderCategory.REQUEST, false, ALL_SCOPE);

    /**
     * Bandwidth value that the client is prepared to receive.
     */
    public static final RtspHeader BANDWIDTH = new RtspHeader("Bandwidth", HeaderCategory.REQUEST, false, ALL_SCOPE);

    /**
     * Requested media transmission block size.
     */
    public static final RtspHeader BLOCKSIZE = new RtspHeader("Blocksize", HeaderCategory.REQUEST, false, ALL_SCOPE);

    /**
     * Specifies caching frequency between request issuer and responder.
     */
    public static final RtspHeader CACHE_CONTROL = new RtspHeader("Cache-Control", HeaderCategory.GENERAL, false, new RtspMethod[] { RtspMethod.SETUP });

    /**
     * Conference identifier the client wishes to join.
     */
    public static final RtspHeader CONFERENCE = new RtspHeader("Conference", HeaderCategory.REQUEST, false, new RtspMethod[] { RtspMethod.SETUP });

    /**
     * Indicates if the connection must be kept alive or not.
     */
    public static final RtspHeader CONNECTION = new RtspHeader("Connection", HeaderCategory.GENERAL, true, ALL_SCOPE);

    /**
     * Base for RTSP aggregate control or relative URL.
     */
    public static final RtspHeader CONTENT_BASE = new RtspHeader("Content-Base", HeaderCategory.ENTITY, false, ENTITY_SCOPE);

    /**
     * Encoding of message body.
     */
    public static final RtspHeader CONTENT_ENCODING = new RtspHeader("Content-Encoding", HeaderCategory.ENTITY, true, new RtspMethod[] {
        RtspMethod.SET_PARAMETER, RtspMethod.DESCRIBE, RtspMethod.ANNOUNCE });

    /**
     * Language of the response message body.
     */
    public static final RtspHeader CONTENT_LANGUAGE = new RtspHeader("Content-Language", HeaderCategory.ENTITY, true, new RtspMethod[] {
        RtspMethod.DESCRIBE, RtspMethod.ANNOUNCE });

    /**
     * Size of the message body.
     */
    public static final RtspHeader CONTENT_LENGTH = new RtspHeader("Content-Length", HeaderCategory.ENTITY, true, ENTITY_SCOPE);

    /**
     * Alternate location for the returned data.
     */
    public static final RtspHeader CONTENT_LOCATION = new RtspHeader("Content-Location", HeaderCategory.ENTITY, false, ENTITY_SCOPE);

    /**
     * Media type of the message body.
     */
    public static final RtspHeader CONTENT_TYPE = new RtspHeader("Content-Type", HeaderCategory.ENTITY, true, ENTITY_SCOPE);

    /**
     * Sequence number of the message.
     */
    public static final RtspHeader CSEQ = new RtspHeader("CSeq", HeaderCategory.GENERAL, true, ALL_SCOPE);

    /**
     * Request issue date.
     */
    public static final RtspHeader DATE = new RtspHeader("Date", HeaderCategory.GENERAL, false, ALL_SCOPE);

    /**
     * Date and time after which the message body should be considered stale.
     */
    public static final RtspHeader EXPIRES = new RtspHeader("Expires", HeaderCategory.ENTITY, false, new RtspMethod[] { RtspMethod.DESCRIBE,
        RtspMethod.ANNOUNCE });

    /**
     * Mail address of the user running the client.
     */
    public static final RtspHeader FROM = new RtspHeader("From", HeaderCategory.REQUEST, false, ALL_SCOPE);

    /**
     * Allows for reduced transmission if the source has not been modified.
     */
    public static final RtspHeader IF_MODIFIED_SINCE = new RtspHeader("If-Modified-Since", HeaderCategory.REQUEST, false, new RtspMethod[] {
        RtspMethod.DESCRIBE, RtspMethod.SETUP });

    /**
     * Time at which the accessed resource was last modified.
     */
    public static final RtspHeader LAST_MODIFIED = new RtspHeader("Last-Modified", HeaderCategory.ENTITY, false, ENTITY_SCOPE);

    /**
     * Request authentication from a proxy server that precede a request to a resource beyond that proxy.
     */
    public static final RtspHeader PROXY_AUTHENTICATE = new RtspHeader("Proxy-Authenticate", HeaderCategory.REQUEST, true, ALL_SCOPE);

    /**
     * Requires proxy features.
     */
    public static final RtspHeader PROXY_REQUIRE = new RtspHeader("Proxy-Require", HeaderCategory.REQUEST, true, ALL_SCOPE);

    /**
     * Methods supported by the server.
     */
    public static final RtspHeader PUBLIC = new RtspHeader("Public", HeaderCategory.RESPONSE, false, ALL_SCOPE);

    /**
     * Range of media to operate on.
     */
    public static final RtspHeader RANGE = new RtspHeader("Range", HeaderCategory.REQUEST_AND_RESPONSE, false, new RtspMethod[] { RtspMethod.PLAY,
        RtspMethod.PAUSE, RtspMethod.RECORD });

    /**
     * References the resource from which the request URL was obtained.
     */
    public static final RtspHeader REFERER = new RtspHeader("Referer", HeaderCategory.REQUEST, false, ALL_SCOPE);

    /**
     * Requires a feature a server might not support.
     */
    public static final RtspHeader REQUIRE = new RtspHeader("Require", HeaderCategory.REQUEST, true, ALL_SCOPE);

    /**
     * Indicates when a service will become available.
     */
    public static final RtspHeader RETRY_AFTER = new RtspHeader("Retry-After", HeaderCategory.RESPONSE, false, ALL_SCOPE);

    /**
     * Parameters considered of significance to the client.
     */
    public static final RtspHeader RTP_INFO = new RtspHeader("RTP-Info", HeaderCategory.RESPONSE, true, new RtspMethod[] { RtspMethod.PLAY });

    /**
     * Scale at which media is to be delivered.
     */
    public static final RtspHeader SCALE = new RtspHeader("Scale", HeaderCategory.REQUEST_AND_RESPONSE, false, new RtspMethod[] { RtspMethod.PLAY,
        RtspMethod.RECORD });

    /**
     * Session identifier.
     */
    public static final RtspHeader SESSION = new RtspHeader("Session", HeaderCategory.REQUEST_AND_RESPONSE, true, ALL_SCOPE);

    /**
     * Server identification.
     */
    public static final RtspHeader SERVER = new RtspHeader("Server", HeaderCategory.RESPONSE, false, ALL_SCOPE);

    /**
     * Requested speed of the media transmission.
     */
    public static final RtspHeader SPEED = new RtspHeader("Speed", HeaderCategory.REQUEST_AND_RESPONSE, false, new RtspMethod[] { RtspMethod.PLAY });

    /**
     * Transport parameters.
     */
    public static final RtspHeader TRANSPORT = new RtspHeader("Transport", HeaderCategory.REQUEST_AND_RESPONSE, true, new RtspMethod[] { RtspMethod.SETUP });

    /**
     * Indicates features not supported by the server.
     */
    public static final RtspHeader UNSUPPORTED = new RtspHeader("Unsupported", HeaderCategory.RESPONSE, true, ALL_SCOPE);
    /**
     * HeaderIndex finds these fields by reflection, so any public static RtspHeader field added
     * here becomes indexed by the first letter of its field name.
     */
    public static final RtspHeader USER_AGENT = new RtspHeader("User-Agent", HeaderCategory.REQUEST, false, ALL_SCOPE);
    public static final RtspHeader VIA = new RtspHeader("Via", HeaderCategory.GENERAL, false, ALL_SCOPE);
    public static final RtspHeader WWW_AUTHENTICATE = new RtspHeader("WWW-Authenticate", HeaderCategory.RESPONSE, false, ALL_SCOPE);

    /**
     * Clearing bit 0x20 upper-cases ASCII letters, so 'c' (0x63) becomes 'C' (0x43). It also
     * changes '-' (0x2D) to 0x0D, which is harmless here because lookups mask the incoming bytes
     * the same way.
     */
    private static byte[] toUpperBytes(byte[] bytes) {
        final byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (bytes[i] & 0xdf);
        }
        return result;
    }

    public final String name;
    public final HeaderCategory category;

    /**
     * True when the header may carry several values.
     */
    public final boolean multiple;

    public final RtspMethod[] allowedMethods;

    /**
     * Encoded with the platform default charset; header names are ASCII, so this is one byte per
     * character.
     */
    public final byte[] nameBytes;

    /**
     * Case-folded name used by HeaderIndex to match incoming names regardless of case.
     */
    public final byte[] upperBytes;

    /**
     * Used for header names outside the constant set: unknown category, not multiple, entity
     * scope.
     */
    public RtspHeader(String name) {
        this(name, HeaderCategory.UNKNOWN, false, ENTITY_SCOPE);
    }

    public RtspHeader(String name, HeaderCategory category, boolean multiple, RtspMethod[] allowedMethods) {
        this.name = name;
        this.category = category;
        this.multiple = multiple;
        this.allowedMethods = allowedMethods;
        this.nameBytes = name.getBytes();
        this.upperBytes = toUpperBytes(nameBytes);
    }

    /**
     * Hash and equality use only the case-sensitive name, so "cseq" and "CSeq" are different map
     * keys even though lookup matches both.
     */
    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object object) {
        if (object == this) { return true; }
        if (object == null) { return false; }
        if ((object instanceof RtspHeader) == false) { return false; }

        final RtspHeader header = (RtspHeader) object;
        return name.equals(header.name);
    }

    public String toString() {
        return name;
    }

    /**
     * Category of RTSP header.
     */
    public enum HeaderCategory {

        ENTITY,

        GENERAL,

        REQUEST,

        RESPONSE,

        REQUEST_AND_RESPONSE,

        /**
         * Unknown header category.
         */
        UNKNOWN;

        /**
         * Returns a copy of all the enumeration constants for this enum type contained within a new array. The elements
         * are in the same order as in the declaration of elements within this enum.
         * 
         * @return a new array containing all of the enum constants defined within this enum type
         */
        public static HeaderCategory[] copyValues() {
            return values().clone();
        }

        /**
         * Returns the enum constant with the specified name. The supplied name must match exactly an identifier used to
         * declare an enum constant in this type.
         * 
         * @param name
         *            the name of an enum constant to be returned
         * @return the enum constant with the specified name
         * @throws IllegalArgumentException
         *             if this enum type has no constant with the specified name
         * @throws NullPointerException
         *             if <code>name</code> is <code>null</code>
         */
        public static HeaderCategory fromName(String name) {
            return Enum.valueOf(HeaderCategory.class, name);
        }
    }
}
