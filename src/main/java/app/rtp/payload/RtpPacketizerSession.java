/*
 * Runs the control side of a sending RTP session over an RTP channel and an RTCP channel. start
 * installs a handler on each channel. Datagrams on the RTCP channel are parsed on the executor,
 * which must be set first, with a fresh ReceiverForwarder per datagram. The forwarder passes App,
 * BYE and receiver report packets to the active ReceiverEntry once onSourceInfo has bound it, and
 * ignores sender reports and SDES. Traffic figures come straight from the two channels.
 */
package app.rtp.payload;

import com.quanoria.uv.ProtocolLayerInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;

/**
 * RTP media session providing packetization of RTP streams.
 */
public final class RtpPacketizerSession implements MediaSession {

    /** Empty media session adapter */
    private static final Listener defaultHandler = new NullListener();

    /**
     * Installed on the RTP channel by start.
     */
    private final ReceiverRtcpListener rtpListener = new ReceiverRtcpListener();

    /**
     * Installed on the RTCP channel by start; each datagram is parsed as RTCP on the executor.
     */
    private final ReceiverRtpListener rtcpListener = new ReceiverRtpListener();

    private DatagramChannel rtpLayer = null;

    private DatagramChannel rtcpLayer = null;

    /** Current media session listener */
    private Listener handler = defaultHandler;

    /**
     * Volatile because executor tasks read it while seek may run on another thread; forwarders
     * deliver packets only while it is non-null.
     */
    private volatile ReceiverEntry activeEntry = null;

    /**
     * Must be set before the first RTCP datagram arrives, because the handler calls execute
     * without a null check.
     */
    private ExecutorService executor = null;

    private Packetizer packetizer = null;

    /**
     * Creates a session instance by initializing
     * <tt>DatagramChannel.PacketHandler</tt> RTP and RTCP receivers.
     */
    public RtpPacketizerSession() {
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Sets the packetizer.
     * 
     * @param packetizer
     *            the packetizer
     */
    public void setPacketizer(final Packetizer packetizer) {
        this.packetizer = packetizer;
    }

    public void setListener(final Listener listener) {
        // A null listener is replaced by the no-op one, so handler is never null.
        this.handler = (listener != null) ? listener : defaultHandler;
    }

    public void start(final DatagramChannel rtpTransportLayer,
            final DatagramChannel rtcpTransportLayer) throws IOException {
        // Both channels are checked before either is stored, so a null argument leaves the session
        // unchanged.
        if (rtpTransportLayer == null) {
            throw new IllegalArgumentException(
                    "Parameter 'rtpTransportLayer' is null");
        }
        if (rtcpTransportLayer == null) {
            throw new IllegalArgumentException(
                    "Parameter 'rtcpTransportLayer' is null");
        }
        this.rtpLayer = rtpTransportLayer;
        this.rtcpLayer = rtcpTransportLayer;
        // Installing a handler opens the channel's receive path, for example a UDP socket or an
        // interleaved channel registration.
        this.rtpLayer.setPacketHandler(this.rtpListener);
        this.rtcpLayer.setPacketHandler(this.rtcpListener);
    }

    public TrafficMeter getInboundMeter() {
        return this.rtpLayer.getMeter();
    }

    /**
     * Inbound figures come from the RTP channel and outbound ones from the RTCP channel; both need
     * start to have run.
     */
    public ProtocolLayerInfo getInboundLayerInfo() {
        TrafficMeter meter = this.rtpLayer.getMeter();
        return new ProtocolLayerInfo(meter.getInboundWireCount(),
                meter.getOutboundWireCount(),
                this.rtpLayer.getReceivedBytes(), this.rtpLayer.getSentBytes());
    }

    public TrafficMeter getOutboundMeter() {
        return this.rtcpLayer.getMeter();
    }

    public ProtocolLayerInfo getOutboundLayerInfo() {
        // Reads the same meter as getOutboundMeter, that of the RTCP channel.
        TrafficMeter meter = this.getOutboundMeter();
        return new ProtocolLayerInfo(meter.getInboundWireCount(),
                meter.getOutboundWireCount(),
                this.rtcpLayer.getReceivedBytes(), this.rtcpLayer.getSentBytes());
    }

    public void stop() {
        // Needs start to have run; closing the layers releases their sockets or interleaved
        // channel registrations.
        this.rtpLayer.close();
        this.rtcpLayer.close();
    }

    public void seek(long timestamp) {
        if (this.activeEntry == null) {
            return;
        }
        this.activeEntry.setTimestamp(timestamp);
    }

    // private

    private void sendRtcp(final DatagramPacket packet) throws Exception {
        // Exceptions from the channel propagate to the caller.
        this.rtcpLayer.send(packet);
    }

    // inner
    final class ReceiverRtpListener implements DatagramChannel.PacketHandler {

        public ReceiverRtpListener() {
        }

        public void onPacket(final DatagramPacket packet) {
            // The arrival time is taken before the hand-off, so executor queueing does not shift
            // it.
            final long timestamp = System.currentTimeMillis();
            RtpPacketizerSession.this.executor
                    .execute(new Runnable() {
                        public void run() {
                            // The source address is passed only when the datagram's port is
                            // positive; otherwise the forwarder gets null.
                            RtcpPacketParser.parseRtcpDatagram(
                                    packet,
                                    new ReceiverForwarder(timestamp, packet
                                            .getPort() > 0 ? packet
                                            .getSocketAddress() : null));
                        }
                    });
        }

    }

    // inner
    final class ReceiverForwarder implements RtcpPacketListener {

        private final long timestamp;
        private final SocketAddress remote;
        private int sourceId = 0;
        private RtcpPacketListener target = null;

        public ReceiverForwarder(final long timestamp,
                final SocketAddress remote) {
            this.timestamp = timestamp;
            this.remote = remote;
        }

        public void onSourceInfo(final long timestamp, final int rtpTimestamp) {
            // Keeps the second argument as the source id and binds the current active entry; if
            // there is none, the rest of this datagram's callbacks are dropped.
            sourceId = rtpTimestamp;

            target = RtpPacketizerSession.this.activeEntry;
            if (target != null) {
                target.onSourceInfo(this.timestamp, rtpTimestamp);
            }
        }

        public void onAppPacket(AppPacket packet) {
            if (target != null) {
                target.onAppPacket(packet);
            }
        }

        public void onByePacket(ByePacket packet) {
            if (target != null) {
                target.onByePacket(packet);
            }
        }

        public void onReceiverReport(ReceiverReportPacket report) {
            if (target != null) {
                target.onReceiverReport(report);
            }
        }

        /**
         * Sender reports and SDES are not forwarded on this side, unlike in the depacketizing
         * session.
         */
        public void onSenderReport(SenderReportPacket report) {
        }

        public void onSdesPacket(SdesPacket packet) {
        }

    }

    // inner
    final class ReceiverEntry implements ControlChannel {

        private final SocketAddress remoteAddress;
        private final SocketAddress rtcpAddress;
        private int ssrc;
        private int streamId;

        /**
         * Wall-clock arrival time in milliseconds of the last RTCP source info, returned by
         * getTimestampOffset; -1 before any arrives.
         */
        private long lastRtpTimestamp = -1;

        public ReceiverEntry(final SocketAddress remoteAddress,
                final SocketAddress rtcpAddress, final int ssrc) {
            this.remoteAddress = remoteAddress;
            this.rtcpAddress = rtcpAddress;
            this.ssrc = ssrc;
        }

        public void onSourceInfo(long timestamp, int rtpTimestamp) {
            this.lastRtpTimestamp = timestamp;
        }

        // RtcpPacketListener

        public void onAppPacket(final AppPacket packet) {
            // Only logs the packet to standard output.
            System.out.println("Receiver#onApp: " + packet);
        }

        public void onByePacket(final ByePacket packet) {
        }

        public void onReceiverReport(final ReceiverReportPacket packet) {
            System.out.println("Receiver#onReceiverReport: " + packet);
        }

        public void onSenderReport(final SenderReportPacket report) {
        }

        public void onSdesPacket(SdesPacket packet) {
        }

        // ControlChannel

        public int getLocalPort() {
            // Reports the SSRC given at construction as the local port.
            return this.ssrc;
        }

        public final int getRemotePort() {
            return this.streamId;
        }

        public ProtocolLayerInfo getLayerInfo() {
            return null;
        }

        public void sendPacket(RtpPacket packet) throws Exception {
        }

        public long getTimestampOffset() {
            return this.lastRtpTimestamp;
        }

        public SenderReportPacket getContext() {
            return null;
        }

        public void setName(String name) {
        }

        public void setTimestamp(long timestamp) {
        }

    }

    // inner
    final class ReceiverRtcpListener implements DatagramChannel.PacketHandler {

        public ReceiverRtcpListener() {
        }

        public void onPacket(final DatagramPacket packet) {
        }

    }

}
