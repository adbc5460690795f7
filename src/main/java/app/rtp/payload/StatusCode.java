/*
 * Pairs a numeric RTSP status code with its reason text and keeps both pre-encoded as bytes, which
 * writeResponse puts on the status line. The constants cover the standard codes; MessageParser
 * creates new instances from received status lines. Because equality and hashing use only the
 * number, such an instance equals the matching constant, e.g. a parsed 'RTSP/1.0 200 Okay' equals
 * OK.
 */
package app.rtp.payload;

/**
 * RTSP response status code.
 * 
 */
public final class StatusCode {

    /**
     * Constants are grouped by first digit: 1xx informational, then 2xx success, 3xx redirection,
     * 4xx client error and 5xx server error.
     */
    public static final StatusCode CONTINUE = new StatusCode(100, "Continue");

    public static final StatusCode OK = new StatusCode(200, "OK");

    public static final StatusCode CREATED = new StatusCode(201, "Created");

    public static final StatusCode LOW_ON_STORAGE_SPACE = new StatusCode(250, "Low on Storage Space ");

    /**
     * 3xx codes, from 300 to 305.
     */
    public static final StatusCode MULTIPLE_CHOICES = new StatusCode(300, "Multiple Choices");

    public static final StatusCode MOVED_PERMANENTLY = new StatusCode(301, "Moved Permanently");

    public static final StatusCode MOVED_TEMPORARILY = new StatusCode(302, "Moved Temporarily");

    public static final StatusCode SEE_OTHER = new StatusCode(303, "See Other");

    public static final StatusCode NOT_MODIFIED = new StatusCode(304, "Not Modified");

    public static final StatusCode USE_PROXY = new StatusCode(305, "Use Proxy");

    /**
     * 4xx codes, from 400 up to 462.
     */
    public static final StatusCode BAD_REQUEST = new StatusCode(400, "Bad Request");

    public static final StatusCode UNAUTHORIZED = new StatusCode(401, "Unauthorized");

    public static final StatusCode PAYMENT_REQUIRED = new StatusCode(402, "Payment Required");

    public static final StatusCode FORBIDDEN = new StatusCode(403, "Forbidden");

    public static final StatusCode NOT_FOUND = new StatusCode(404, "Not Found");

    public static final StatusCode METHOD_NOT_ALLOWED = new StatusCode(405, "Method Not Allowed ");

    public static final StatusCode NOT_ACCEPTABLE = new StatusCode(406, "Not Acceptable");

    public static final StatusCode PROXY_AUTHENTICATION_REQUIRED = new StatusCode(407, "Proxy Authentication Required");

    public static final StatusCode REQUEST_TIMEOUT = new StatusCode(408, "Request Time-out ");

    public static final StatusCode GONE = new StatusCode(410, "Gone");

    public static final StatusCode LENGTH_REQUIRED = new StatusCode(411, "Length Required ");

    public static final StatusCode PRECONDITION_FAILED = new StatusCode(412, "Precondition Failed ");

    public static final StatusCode REQUEST_ENTITY_TOO_LARGE = new StatusCode(413, "Request Entity Too Large");

    public static final StatusCode REQUEST_URI_TOO_LARGE = new StatusCode(414, "Request-URI Too Large");

    public static final StatusCode UNSUPPORTED_MEDIA_TYPE = new StatusCode(415, "Unsupported Media Type");

    public static final StatusCode PARAMETER_NOT_UNDERSTOOD = new StatusCode(451, "Parameter Not Understood");

    public static final StatusCode CONFERENCE_NOT_FOUND = new StatusCode(452, "Conference Not Found");

    public static final StatusCode NOT_ENOUGH_BANDWIDTH = new StatusCode(453, "Not Enough Bandwidth");

    public static final StatusCode SESSION_NOT_FOUND = new StatusCode(454, "Session Not Found");

    public static final StatusCode METHOD_NOT_VALID_IN_STATE = new StatusCode(455, "Method Not Valid in This State");

    public static final StatusCode HEADER_FIELD_NOT_VALID = new StatusCode(456, "Header Field Not Valid for Resource");

    public static final StatusCode INVALID_RANGE = new StatusCode(457, "Invalid Range");

    public static final StatusCode PARAMETER_IS_READ_ONLY = new StatusCode(458, "Parameter Is Read-Only");

    public static final StatusCode AGGREGATE_OPERATION_NOT_ALLOWED = new StatusCode(459, "Aggregate operation not allowed");

    public static final StatusCode ONLY_AGGREGATE_OPERATION_ALLOWED = new StatusCode(460, "Only aggregate operation allowed");

    public static final StatusCode UNSUPPORTED_TRANSPORT = new StatusCode(461, "Unsupported transport");

    public static final StatusCode DESTINATION_UNREACHABLE = new StatusCode(462, "Destination unreachable");

    /**
     * 5xx codes, from 500 up to 551.
     */
    public static final StatusCode INTERNAL_SERVER_ERROR = new StatusCode(500, "Internal Server Error");

    public static final StatusCode NOT_IMPLEMENTED = new StatusCode(501, "Not Implemented");

    public static final StatusCode BAD_GATEWAY = new StatusCode(502, "Bad Gateway");

    public static final StatusCode SERVICE_UNAVAILABLE = new StatusCode(503, "Service Unavailable");

    public static final StatusCode GATEWAY_TIMEOUT = new StatusCode(504, "Gateway Time-out");

    public static final StatusCode RTSP_VERSION_NOT_SUPPORTED = new StatusCode(505, "RTSP Version not supported");

    public static final StatusCode OPTION_NOT_SUPPORTED = new StatusCode(551, "Option not supported");

    /**
     * The numeric code, the only field used by equals and hashCode.
     */
    public final int code;
    /**
     * Reason phrase written after the code; it plays no part in equality.
     */
    public final String reason;
    /**
     * Decimal digits of code, e.g. 404 gives the bytes of '404', written as the second start-line
     * word by writeResponse.
     */
    public final byte[] codeBytes;
    /**
     * Reason text bytes in the platform default charset, written as the third word exactly as
     * given, inner and trailing spaces included.
     */
    public final byte[] reasonBytes;

    /**
     * Encodes both values once here so writing a response needs no conversion; reason must not be
     * null, since getBytes is called on it.
     */
    public StatusCode(int code, String reason) {
        this.code = code;
        this.reason = reason;
        this.codeBytes = ("" + code).getBytes();
        this.reasonBytes = reason.getBytes();
    }

    /**
     * The code itself is the hash, which matches equals.
     */
    public int hashCode() {
        return code;
    }

    /**
     * Only the code is compared, so new StatusCode(404, "Missing") equals NOT_FOUND.
     */
    public boolean equals(Object object) {
        if (object == null) { return false; }
        if (object == this) { return true; }
        if ((object instanceof StatusCode) == false) { return false; }

        final StatusCode statusCode = (StatusCode) object;
        return this.code == statusCode.code;
    }

    /**
     * Debug form, e.g. 'StatusCode [404, Not Found]'.
     */
    public String toString() {
        return "StatusCode [" + code + ", " + reason + "]";
    }
}
