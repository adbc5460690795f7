package app.rtp.payload;

/**
 * Enumeration of known RTSP schemes/protocols.
 */
public final class RtspSchemes {

    /**
     * RTSP URI scheme.
     */
    public static final String SCHEME_RTSP = "rtsp";

    /**
     * RTSPU URI scheme.
     */
    public static final String SCHEME_RTSPU = "rtspu";

    /**
     * Holds constants only and is never instantiated.
     */
    private RtspSchemes() {
    }

}
