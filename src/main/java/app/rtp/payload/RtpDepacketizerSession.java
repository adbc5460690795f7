/*
 * Receives an RTP stream and its RTCP on two datagram channels and turns the RTP packets into
 * media frames for a listener. start installs a handler on each channel. Each handler stamps the
 * arrival time and hands parsing to the executor, so setExecutor must come first. RTP packets go
 * to one active JitterEntry, created on the first RTP packet or on an RTCP sender report or SDES.
 * The entry extends the RTP timestamp, derives a millisecond PTS and jitter, and passes the packet
 * to the payload format, whose frames come back through onFrame to the listener. Sender reports
 * are answered with a receiver report, and stop sends a BYE; both go out through the RTCP channel.
 */
package app.rtp.payload;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;

/**
 * RTP media session providing de-packetization of RTP streams.
 */
public final class RtpDepacketizerSession implements MediaSession {

    /** Empty media session adapter */
    private static final Listener defaultHandler = new NullListener();

    /**
     * Installed on the RTP channel by start; each datagram it gets is parsed as an RTP packet on
     * the executor and passed to dispatchPacket.
     */
    private final RtcpDatagramListener rtpListener = new RtcpDatagramListener();

    /**
     * Installed on the RTCP channel by start; each datagram is parsed as RTCP on the executor,
     * with a fresh ForwardingHandler per datagram.
     */
    private final RtpDatagramListener rtcpListener = new RtpDatagramListener();

    private DatagramChannel rtpLayer = null;

    private DatagramChannel rtcpLayer = null;

    /**
     * Local SSRC written into the BYE and receiver report packets this session sends, and returned
     * by the entries' getLocalPort; 0 with the no-argument constructor.
     */
    private int ssrc = 0;

    /** Current media session listener */
    private Listener handler = defaultHandler;

    /**
     * The one source entry the session tracks. Executor tasks write it while stop and seek read it
     * from other threads, hence volatile. dispatchPacket creates it only while it is null, so
     * later RTP packets reuse it whatever their stream id.
     */
    private volatile ClientEntry activeEntry = null;

    /**
     * Must be set before the first datagram arrives, because both packet handlers call execute on
     * it without a null check.
     */
    private ExecutorService executor = null;

    /**
     * Must be set before the first RTP packet reaches a JitterEntry, which calls depacketize on
     * it.
     */
    private PayloadFormat payloadFormat = null;

    /**
     * Used as a divisor for millisecond timestamps. It stays 90000 until setPayloadFormat replaces
     * it with the payload format's rate.
     */
    private int clockRate = 90000;

    /**
     * Creates a session instance by initializing
     * <tt>DatagramChannel.PacketHandler</tt> RTP and RTCP receivers.
     */
    public RtpDepacketizerSession() {
    }

    public RtpDepacketizerSession(int ssrc) {
        this.ssrc = ssrc;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Sets the payload format, which depacketizes and gives the clock rate.
     * 
     * @param payloadFormat
     *            the payload format
     */
    public void setPayloadFormat(final PayloadFormat payloadFormat) {
        this.payloadFormat = payloadFormat;
        // The rate is cached here so packet handling avoids asking the format for every packet.
        // Passing null throws a NullPointerException.
        this.clockRate = this.payloadFormat.getClockRate();
    }

    public void setListener(final Listener listener) {
        // A null listener is replaced by the no-op one, so callbacks never need a null check on
        // handler.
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
        // Installing a handler is what opens a channel's receive path: a UDP layer opens its
        // socket, and an interleaved layer registers its channel with the RTSP connection.
        this.rtpLayer.setPacketHandler(this.rtpListener);
        this.rtcpLayer.setPacketHandler(this.rtcpListener);
    }

    /**
     * Inbound figures come from the RTP channel and outbound ones from the RTCP channel; both need
     * start to have run, since the channels are null before it.
     */
    public TrafficMeter getInboundMeter() {
        return this.rtpLayer.getMeter();
    }

    public ProtocolLayerInfo getInboundLayerInfo() {
        TrafficMeter meter = this.rtpLayer.getMeter();
        // Combines the meter's two wire counts with the channel's own received and sent byte
        // totals, in that order.
        return new ProtocolLayerInfo(meter.getInboundWireCount(),
                meter.getOutboundWireCount(),
                this.rtpLayer.getReceivedBytes(), this.rtpLayer.getSentBytes());
    }

    public TrafficMeter getOutboundMeter() {
        return this.rtcpLayer.getMeter();
    }

    public ProtocolLayerInfo getOutboundLayerInfo() {
        TrafficMeter meter = this.rtcpLayer.getMeter();
        return new ProtocolLayerInfo(meter.getInboundWireCount(),
                meter.getOutboundWireCount(),
                this.rtcpLayer.getReceivedBytes(), this.rtcpLayer.getSentBytes());
    }

    public void stop() {
        // The BYE goes out before the channels close, because sendPacket writes through rtcpLayer.
        if (this.activeEntry != null) {
            this.activeEntry.setName("Connection is closed");
        }
        // Needs start to have run; rtpLayer is null before it.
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

    private void dispatchPacket(final long timestamp, final RtpPacket packet) {
        // With no entry yet, the first RTP packet creates one keyed by its streamId and with no
        // remote address, so that entry's RTCP packets are sent without an address until a report
        // supplies one.
        if (this.activeEntry == null) {
            this.activeEntry = createDefaultEntry(packet.streamId);
        }
        this.activeEntry.onRtpPacket(timestamp, packet);
    }

    private void sendPacket(final byte[] buf, final int offset, final int len,
            final SocketAddress remote) {
        // A send failure is printed and swallowed, so it never ends the task that triggered the
        // reply.
        try {
            this.rtcpLayer
                    .send(remote == null ? new DatagramPacket(buf, offset, len)
                            : new DatagramPacket(buf, offset, len, remote));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ClientEntry createEntry(SocketAddress remoteAddress, int ssrc) {
        // Every entry is a JitterEntry, so all RTP packets get timestamp extension and PTS
        // computation.
        return new JitterEntry(remoteAddress, ssrc);
    }

    private ClientEntry createDefaultEntry(int ssrc) {
        return createEntry(null, ssrc);
    }

    // inner
    final class JitterEntry extends ClientEntry {
        /**
         * Both are -1 until the first RTP packet is seen.
         */
        private long firstTimestamp = -1;
        private long lastTimestamp = -1;

        public JitterEntry(final SocketAddress remoteAddress, final int ssrc) {
            super(remoteAddress, ssrc);
        }

        @Override
        public void onRtpPacket(final long timestamp, final RtpPacket packet) {
            // The base class first records the arrival time as the entry's timestamp offset.
            super.onRtpPacket(timestamp, packet);

            long rtpTimestamp = packet.getTimestamp();
            // first packet
            if (this.firstTimestamp < 0) {
                // The first packet sets both bases to its own timestamp, so its PTS and its jitter
                // are 0.
                this.firstTimestamp = rtpTimestamp;
                this.lastTimestamp = rtpTimestamp;
            }
            // extended to 64 bits by the signed 32-bit step from the last timestamp: a wrap adds
            // 2^32, and a packet slightly out of order steps back. For example, last 4294967000
            // and new 200 give 4294967496.
            rtpTimestamp = this.lastTimestamp + (int) (rtpTimestamp - this.lastTimestamp);
            // PTS 
            final long lastPTS = (this.lastTimestamp - this.firstTimestamp)
                    * 1000 / RtpDepacketizerSession.this.clockRate;
            // Time is in milliseconds from the first packet. At 90000 Hz, a difference of 180000
            // ticks gives 2000 ms. For the first packet the jitter is 0.
            final long currentPTS = (rtpTimestamp - this.firstTimestamp) * 1000
                    / RtpDepacketizerSession.this.clockRate;
            // Difference between this packet's PTS and the previous one. At 90000 Hz with first 0,
            // last 9000 and new 12600: lastPTS 100, currentPTS 140, jitter 40.
            final long jitter = currentPTS - lastPTS;
            // depacketize
            RtpDepacketizerSession.this.payloadFormat.depacketize(timestamp,
                    currentPTS, jitter, packet, this);
            // This stores the extended value, which the next step starts from.
            this.lastTimestamp = rtpTimestamp;
        }

        @Override
        public void onSenderReport(final SenderReportPacket report) {
            super.onSenderReport(report);
            // Each sender report is answered at once with a receiver report to this entry's remote
            // address.
            sendReceiverReport();
        }
    }

    // inner
    class ClientEntry implements PayloadFormat.FrameListener, DataChannel {

        /**
         * Where RTCP packets from this entry are sent; null for an entry made from an RTP packet,
         * and replaced by the datagram source on each later sender report or SDES.
         */
        private SocketAddress remoteAddress;
        /**
         * Stream id of the tracked source; getRemotePort returns it, and the receiver report names
         * it as the reported source.
         */
        private int streamId;

        /**
         * Holds the wall-clock arrival time in milliseconds of the last RTP packet or RTCP source
         * info, not an RTP timestamp; getTimestampOffset returns it, and it is -1 before either
         * arrives.
         */
        private long lastRtpTimestamp = -1;
        private SenderReportPacket senderReport = null;
        private ReceiverReportPacket receiverReport = null;
        private SdesPacket sdesInfo = null;

        public ClientEntry(final SocketAddress remoteAddress, final int streamId) {
            this.remoteAddress = remoteAddress;
            this.streamId = streamId;
        }

        /**
         * @param remoteAddress
         *            the remoteAddress to set
         */
        public void setRemoteAddress(final SocketAddress remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        public void onRtpPacket(final long timestamp, final RtpPacket packet) {
            this.lastRtpTimestamp = timestamp;
        }

        public void onSourceInfo(final long timestamp, final int rtpTimestamp) {
            this.lastRtpTimestamp = timestamp;
        }

        // RtcpPacketListener

        public void onAppPacket(final AppPacket packet) {
            // The listener receives the session's active entry, not necessarily this one.
            RtpDepacketizerSession.this.handler.onAppPacket(
                    RtpDepacketizerSession.this.activeEntry, packet);
        }

        public void onByePacket(final ByePacket packet) {
            RtpDepacketizerSession.this.handler.onByePacket(
                    RtpDepacketizerSession.this.activeEntry, packet);
        }

        public void onReceiverReport(final ReceiverReportPacket packet) {
        }

        public void onSenderReport(final SenderReportPacket report) {
            this.senderReport = report;
        }

        public void onSdesPacket(SdesPacket packet) {
            this.sdesInfo = packet;
        }

        public int getLocalPort() {
            return RtpDepacketizerSession.this.ssrc;
        }

        public int getRemotePort() {
            return this.streamId;
        }

        public ProtocolLayerInfo getLayerInfo() {
            return null;
        }

        public long getTimestampOffset() {
            return this.lastRtpTimestamp;
        }

        public void setName(String name) {
            // Encodes a BYE with the session SSRC and the given text, and sends it to this entry's
            // remote address.
            sendControl(new ByePacket(RtpDepacketizerSession.this.ssrc, name));
        }

        public void setTimestamp(long timestamp) {
        }

        public ReceiverReportPacket getPacketInfo() {
            return this.receiverReport;
        }

        public void onFrame(final MediaData mediaData) {
            // Frames that depacketize produces come back here and go to the session listener with
            // the active entry.
            RtpDepacketizerSession.this.handler.onData(
                    RtpDepacketizerSession.this.activeEntry, mediaData);
        }

        protected final void sendControl(final ByePacket packet) {
            // Fixed 2048-byte scratch buffer; the writer's return value is used as the number of
            // bytes to send.
            byte[] buf = new byte[2048];
            RtpDepacketizerSession.this.sendPacket(buf, 0,
                    RtcpPacketParser.writeByePacket(buf, 0, packet),
                    this.remoteAddress);
        }

        protected final void sendReceiverReport() {
            // One reception report for streamId; the other six arguments are all 0.
            final ReceptionReport track = new ReceptionReport(this.streamId, 0, 0, 0,
                    0, 0, 0);
            final ReceiverReportPacket packet = new ReceiverReportPacket(
                    RtpDepacketizerSession.this.ssrc,
                    new ReceptionReport[] { track });
            byte[] buf = new byte[2048];
            RtpDepacketizerSession.this.sendPacket(buf, 0,
                    RtcpPacketParser.writeReceiverReport(buf, 0, packet),
                    this.remoteAddress);
        }

    }

    // inner
    final class ForwardingHandler implements RtcpPacketListener {

        /**
         * Arrival time of the datagram, passed on to the entry in place of the time each callback
         * runs.
         */
        private final long timestamp;
        private final SocketAddress remote;
        /**
         * Set by onSourceInfo. If that never runs, it stays 0 and a sender report or SDES creates
         * the entry with id 0.
         */
        private int sourceId = 0;
        /**
         * Bound to the active entry by onSourceInfo, or to a new entry by a sender report or SDES.
         * App, BYE and receiver report packets are dropped while it is null.
         */
        private RtcpPacketListener target = null;

        public ForwardingHandler(final long timestamp,
                final SocketAddress remote) {
            this.timestamp = timestamp;
            this.remote = remote;
        }

        public void onSourceInfo(long timestamp, int rtpTimestamp) {
            // The second argument is kept as the source id, and the datagram's arrival time
            // replaces the first argument when forwarding.
            this.sourceId = rtpTimestamp;

            this.target = RtpDepacketizerSession.this.activeEntry;
            if (target != null) {
                this.target.onSourceInfo(this.timestamp, rtpTimestamp);
            }
        }

        public void onAppPacket(AppPacket packet) {
            if (this.target != null) {
                this.target.onAppPacket(packet);
            }
        }

        public void onByePacket(ByePacket packet) {
            if (this.target != null) {
                this.target.onByePacket(packet);
            }
        }

        public void onReceiverReport(ReceiverReportPacket packet) {
            if (this.target != null) {
                this.target.onReceiverReport(packet);
            }
        }

        public void onSenderReport(SenderReportPacket report) {
            if (this.target == null) {
                // Without a bound entry, a new one built from the datagram source and source id
                // replaces whatever the session held.
                RtpDepacketizerSession.this.activeEntry = createEntry(
                        this.remote, this.sourceId);
                this.target = RtpDepacketizerSession.this.activeEntry;
            } else {
                ((ClientEntry) target).setRemoteAddress(remote);
            }

            this.target.onSenderReport(report);
        }

        public void onSdesPacket(SdesPacket packet) {
            if (this.target == null) {
                RtpDepacketizerSession.this.activeEntry = createEntry(
                        this.remote, this.sourceId);
                this.target = RtpDepacketizerSession.this.activeEntry;
            } else {
                ((ClientEntry) target).setRemoteAddress(remote);
            }

            this.target.onSdesPacket(packet);
        }

    }

    // inner
    final class RtpDatagramListener implements DatagramChannel.PacketHandler {

        public RtpDatagramListener() {
        }

        public void onPacket(final DatagramPacket packet) {
            // The arrival time is taken on the receiving thread before the hand-off, so time spent
            // queued in the executor does not shift it.
            final long timestamp = System.currentTimeMillis();
            RtpDepacketizerSession.this.executor.execute(new Runnable() {
                public void run() {
                    // The source address is passed only when the datagram's port is positive;
                    // otherwise the handler gets null.
                    RtcpPacketParser.parseRtcpDatagram(packet,
                            new ForwardingHandler(timestamp, packet.getPort() > 0
                                    ? packet.getSocketAddress()
                                    : null));
                }
            });
        }

    }

    // inner
    final class RtcpDatagramListener implements DatagramChannel.PacketHandler {

        public RtcpDatagramListener() {
        }

        public void onPacket(final DatagramPacket packet) {
            final long timestamp = System.currentTimeMillis();
            RtpDepacketizerSession.this.executor.execute(new Runnable() {
                public void run() {
                    // Parsing and dispatch run on the executor. With more than one worker thread,
                    // packets may reach the entry out of arrival order.
                    RtpPacket rtpPacket = RtcpPacketParser
                            .parseRtpPacket(packet);
                    RtpDepacketizerSession.this.dispatchPacket(timestamp,
                            rtpPacket);
                }
            });
        }

    }
}
