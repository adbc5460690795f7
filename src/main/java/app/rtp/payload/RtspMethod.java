/*
 * Describes an RTSP method by its name, a flag telling whether it needs a session, and the name's
 * bytes that writeRequest puts on the start line. Eleven shared constants cover the methods
 * MessageParser can build; equality and hashing go by the exact, case-sensitive name, so a new
 * RtspMethod("PLAY") equals PLAY.
 */
package app.rtp.payload;

public final class RtspMethod {
	public static final RtspMethod ANNOUNCE = new RtspMethod("ANNOUNCE");
    public static final RtspMethod DESCRIBE = new RtspMethod("DESCRIBE");
    public static final RtspMethod GET_PARAMETER = new RtspMethod("GET_PARAMETER", true);
    public static final RtspMethod OPTIONS = new RtspMethod("OPTIONS");
    public static final RtspMethod PAUSE = new RtspMethod("PAUSE", true);
    public static final RtspMethod PLAY = new RtspMethod("PLAY", true);
    public static final RtspMethod RECORD = new RtspMethod("RECORD", true);
    public static final RtspMethod REDIRECT = new RtspMethod("REDIRECT");
    public static final RtspMethod SETUP = new RtspMethod("SETUP", true);
    public static final RtspMethod SET_PARAMETER = new RtspMethod("SET_PARAMETER");
    public static final RtspMethod TEARDOWN = new RtspMethod("TEARDOWN", true);

    public final String name;

    /**
     * True for GET_PARAMETER, PAUSE, PLAY, RECORD, SETUP and TEARDOWN; the one-argument
     * constructor leaves it false.
     */
    public final boolean requiresSession;

    public final byte[] nameBytes;

    public RtspMethod(String name) {
        this(name, false);
    }

    public RtspMethod(String name, boolean requiresSession) {
        this.name = name;
        this.requiresSession = requiresSession;
        this.nameBytes = name.getBytes();
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object object) {
        if (object == this) { return true; }
        if (object == null) { return false; }
        if ((object instanceof RtspMethod) == false) { return false; }

        final RtspMethod method = (RtspMethod) object;
        return name.equals(method.name);
    }

    /**
     * Debug form such as 'Method [PLAY]'; it is not the wire form, which comes from nameBytes.
     */
    public String toString() {
        return "Method [" + name + "]";
    }
}
