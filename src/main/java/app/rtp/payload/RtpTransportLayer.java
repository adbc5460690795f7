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
     * Despite the getter name, this counts received packets, not bytes.
     */
    private long packetCount = 0;

    /**
     * Incremented once per send, so it counts sent packets, not bytes.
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
        // A caller-supplied map is used as is, so changes to it through getOptions are visible to
        // the caller.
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
        this.packetCount++;
        // The meter receives the size in bytes, while the field receives only a count.
        this.stats.countInboundWire(packetSize);
    }

    protected final void recordBytes(final int byteCount) {
        this.byteCount++;
        this.stats.countOutboundWire(byteCount);
    }

    protected final void requireListener(
            final DatagramChannel.PacketHandler listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 'listener' is null");
        }
    }

}
