package app.rtp.payload;

/**
 * RTSP session state.
 */
public enum SessionState {

    /**
     * No media data are transmitted for the session.
     */
    Disconnected(0),

    /**
     * Between Disconnected and Ready, with code 1.
     */
    Init(1),

    /**
     * All transport parameters have been negotiated and agreed upon.
     */
    Ready(2),

    /**
     * Client is receiving a media stream.
     */
    Playing(3),

    /**
     * Media capture initiated and media stream is being stored.
     */
    Recording(4);

    /**
     * Returns a copy of all the enumeration constants for this enum type contained within a new array. The elements are
     * in the same order as in the declaration of elements within this enum.
     * 
     * @return a new array containing all of the enum constants defined within this enum type
     */
    public static SessionState[] copyValues() {
        // The clone gives each caller its own array, so changing it never alters the constants
        // seen elsewhere.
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
    public static SessionState fromName(String name) {
        return Enum.valueOf(SessionState.class, name);
    }

    /**
     * Numeric form of the state, fixed per constant and independent of ordinal().
     */
    private final int code;

    private SessionState(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
