/*
 * Base for the datagram transport layers: it keeps the option map, a traffic meter and two byte
 * totals that subclasses update as packets move in and out.
 */
package app.rtp.payload;

import java.util.HashMap;
import java.util.Map;

/**
 * RTP protocol layer.
 */
public abstract class RtpTransportLayer implements DatagramChannel {

    // fields

    private final Map<String, Object> params;

    private BandwidthMeter stats = null;

    /**
     * The bytes of the received packets.
     */
    private long packetCount = 0;

    /**
     * The bytes of the sent packets.
     */
    private long byteCount = 0;

    // initializers

    /**
     * Creates the protocol layer with default options.
     */
    public RtpTransportLayer() {
        this(null);
    }

    public RtpTransportLayer(final Map<String, Object> options) {
        this(options, new BandwidthMeter());
    }

    public RtpTransportLayer(final Map<String, Object> options, BandwidthMeter stats) {
        // A null map becomes an empty one. A given map is kept as is, not copied, so later changes
        // to it show through getOptions.
        this.params = (options == null) ? new HashMap<String, Object>(4)
                : options;
        this.stats = stats;
    }

    // DatagramChannel impl

    public final String getName() {
        return "rtp";
    }

    public final TrafficMeter getMeter() {
        return this.stats;
    }

    public final long getReceivedBytes() {
        return this.packetCount;
    }

    public final long getSentBytes() {
        return this.byteCount;
    }

    public final Map<String, Object> getOptions() {
        return this.params;
    }

    // protected

    protected final void recordPacket(final int packetSize) {
        // Adds the packet size in bytes to the received total returned by getReceivedBytes, and to
        // the meter's inbound count.
        this.packetCount += packetSize;
        this.stats.countInboundWire(packetSize);
    }

    protected final void recordBytes(final int byteCount) {
        // Outbound counterpart; it feeds getSentBytes and the meter's outbound count.
        this.byteCount += byteCount;
        this.stats.countOutboundWire(byteCount);
    }

    protected final void requireListener(
            final DatagramChannel.PacketHandler listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 'listener' is null");
        }
    }

}
