package app.rtp.payload;

import java.util.HashMap;

/**
 * Transport creator and receiver.
 * 
 * <pre>
 * RTSP transport header &quot;RTP/AVP&quot; defines default (UDP) RTP profile,
 * RTP/AVP/TCP &quot;Interleaved&quot;
 * </pre>
 */
public final class TransportFactory {

    /** Interleaved protocol profile identifier */
    public static final String RTP_AVP_TCP = "RTP/AVP/TCP";

    /** RTP protocol profile identifier */
    public static final String RTP_AVP = "RTP/AVP";

    /** Transport interleaved parameter name */
    public static final String INTERLEAVED_PARAM = "interleaved=";

    // fields

    private SocketProvider socketProvider = null;

    /**
     * True only when the constructor created the provider; close releases only an owned provider.
     */
    private boolean ownsProvider = false;

    // static initializers

    /**
     * Creates interleaved transport header, e.g.
     * <tt>RTP/AVP/TCP;interleaved=4-5</tt>.
     * 
     * @param channelId
     *            the channel identifier >=0.
     * @return the transport header.
     */
    public static String interleavedTransport(int channelId) {
        // The RTCP channel is the next one after RTP: 4 gives "RTP/AVP/TCP;interleaved=4-5".
        return RTP_AVP_TCP + ";" + INTERLEAVED_PARAM + channelId + "-"
                + (channelId + 1);
    }

    /**
     * Creates UDP transport header.
     * 
     * @param clientPort
     *            the client port >= 0.
     */
    public static String unicastTransport(int clientPort) {
        // RTCP uses the next port: 5000 gives "client_port=5000-5001".
        return TransportFactory.RTP_AVP + ";unicast;client_port=" + clientPort
                + "-" + (clientPort + 1);
    }

    // initializers

    public TransportFactory() {
        // Passing null makes the factory create, and so own, its provider, which close then
        // releases.
        this(null);
    }

    /**
     * Creates RTSP protocol transport layer factory.
     * 
     * @param socketProvider
     *            the socket provider used in UDP transport layers
     */
    public TransportFactory(final SocketProvider socketProvider) {
        this.socketProvider = (socketProvider == null) ? new SocketProvider()
                : socketProvider;
        // Tests the parameter, not the field, because the field is never null after the line
        // above.
        this.ownsProvider = (socketProvider == null);
    }

    // methods

    /**
     * Parses specified transport header. In case of interleaved connection
     * returns depending on optional <tt>rtspConnection</tt> RTSP connection
     * interleaved transport layers.
     */
    public RtpReceiver parseTransport(final String transport,
            final int defaultPort, final Object... params) {
        if (transport == null) {
            throw new IllegalArgumentException(
                    "Parameter 'transport' is null");
        }
        // RTP/AVP/TCP also starts with RTP/AVP, so this check accepts both profiles. The more
        // specific TCP prefix is tested next.
        if (!transport.startsWith(RTP_AVP)) {
            // The test is case-sensitive, so "rtp/avp" is refused.
            throw new IllegalArgumentException(
                    "Parameter 'transport' doesn't start with '" + RTP_AVP + "'");
        }

        if (transport.startsWith(RTP_AVP_TCP)) {
            // These defaults stay in use when the interleaved value will not parse.
            int rtpTrackId = 0, rtcpTrackId = 1;
            int interleavedPos = transport.indexOf(INTERLEAVED_PARAM);
            // Interleaved transport needs explicit channels, so a header without "interleaved=" is
            // refused.
            if (interleavedPos < 0) {
                throw new IllegalArgumentException("Unsupported transport: "
                        + transport);
            }
            // Points just past "interleaved=". In "RTP/AVP/TCP;interleaved=4-5" the number starts
            // at index 24.
            final int valPos = interleavedPos + INTERLEAVED_PARAM.length();
            // The RTCP id is always the RTP id plus 1, and any second number after the dash is
            // ignored. For "interleaved=6-9" the ids are 6 and 7; a value that will not parse
            // leaves 0 and 1.
            final int dshPos = transport.indexOf('-', valPos);
            // With no dash, the rest of the header must be the number alone.
            // "interleaved=4;mode=play" will not parse, so it keeps 0 and 1.
            if (dshPos < 0) {
                try {
                    rtpTrackId = Integer.parseInt(transport.substring(valPos));
                    rtcpTrackId = rtpTrackId + 1;
                } catch (Exception e) {
                    // keep the default channel ids
                }
            } else {
                try {
                    rtpTrackId = Integer.parseInt(transport.substring(valPos,
                            dshPos));
                    rtcpTrackId = rtpTrackId + 1; 
                } catch (Exception e) {
                    // keep the default channel ids
                }
            }
            // The interleaved case requires the RTSP connection as the first extra argument.
            // Without it this throws ArrayIndexOutOfBoundsException, and a value of another type
            // throws ClassCastException.
            final RtspClient2 connection = (RtspClient2) params[0];
            // Both layers share the one connection and are told apart only by channel id.
            return new RtpReceiver(new InterleavedTransportLayer(connection,
                    rtpTrackId), 
                    new InterleavedTransportLayer(connection,
                    rtcpTrackId));
        }
        // Any other RTP/AVP header uses defaultPort. Its own client_port and any extra arguments
        // are not read.
        return defaultTransport(defaultPort);
    }

    /**
     * Creates default transport layers.
     */
    public RtpReceiver defaultTransport(final int localPort) {
        // RTP is placed on an even port with RTCP on the next port up.
        int roundUpToEven = ProtocolConstants.roundUpToEven(localPort);
        return createUdp(roundUpToEven,
                roundUpToEven + 1);
    }

    /**
     * Creates the UDP transport layers.
     * <p>
     * The RTP transport layer buffer size is 512KB.
     * </p>
     * <p>
     * The RTCP transport layer buffer size is 4KB.
     * </p>
     * RTP and RTCP ports must be different.
     * 
     * @param rtpPort
     *            the RTP port
     * @param rtcpPort
     *            the RTCP port
     * @return the transport layers
     */
    public RtpReceiver createUdp(final int rtpPort, final int rtcpPort) {
        // New buffers are made on every call, so each pair costs 516 KB of receive memory.
        final byte[] rtpBuf = new byte[512 * 1024];
        final byte[] rtcpBuf = new byte[4 * 1024];
        return TransportFactory.this.createUdpPair(rtpPort, rtpBuf,
                rtcpPort, rtcpBuf);
    }

    /**
     * Creates the UDP transport layers.
     * 
     * @param rtpPort
     *            the RTP port
     * @param rtpBuf
     *            the RTP receive buffer
     * @param rtcpPort
     *            the RTCP port
     * @param rtcpBuf
     *            the RTCP receive buffer
     * @return the transport layers
     */
    public RtpReceiver createUdpPair(final int rtpPort,
            final byte[] rtpBuf, final int rtcpPort, final byte[] rtcpBuf) {
        // Checked before any layer is made, so a rejected pair creates no layer.
        if (rtpPort == rtcpPort) {
            throw new IllegalArgumentException(
                    "RTP and RTCP ports must be different");
        }
        // Both layers share this object's socket provider, so closing either layer never releases
        // it; TransportFactory.close does.
        return new RtpReceiver(createUdpLayer(rtpPort,
                rtpBuf), createUdpLayer(rtcpPort, rtcpBuf));
    }
    
    /**
     * A provider that was passed in stays open for its owner.
     */
    public void close() {
        if (this.ownsProvider) {
            this.socketProvider.closeAll();
        }
    }

    // private methods

    private DatagramChannel createUdpLayer(final int localPort,
            final byte[] rcvBuf) {
        // A new map for each layer, so RTP and RTCP each carry their own buffer.
        final HashMap<String, Object> options = new HashMap<String, Object>();
        // UdpTransportLayer reads this key when it has to bind the port itself.
        options.put("rcvBuf", rcvBuf);

        return new UdpTransportLayer(this.socketProvider, options,
                localPort);
    }

}
