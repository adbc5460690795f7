package app.rtp.payload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

/**
 * Interleaved protocol layer.
 */
public final class InterleavedTransportLayer extends RtpTransportLayer
        implements DatagramChannel {

    // fields

    private final int channel;

    private RtspClient2 connection = null;

    private InterleavedSink sink = null;

    private DatagramChannel.PacketHandler listener = null;

    // initializers

    /**
     * Creates the protocol layer and using specified connection.
     * 
     * @param connection
     *            the RTSP connection
     * @param channel
     *            the interleaved transport channel
     */
    public InterleavedTransportLayer(final RtspClient2 connection, final int channel) {
        this(null, connection, channel);
    }

    /**
     * Creates the protocol layer and using specified connection.
     * 
     * @param options
     *            the protocol layer configuration
     * @param connection
     *            the RTSP connection
     * @param channel
     *            the interleaved transport channel
     */
    public InterleavedTransportLayer(final Map<String, Object> options,
            final RtspClient2 connection, final int channel) {
        super(options);

        this.channel = channel;
        this.connection = connection;
    }

    // DatagramChannel impl

    public void setPacketHandler(final PacketHandler listener)
            throws IOException {
        this.listener = listener;
        // The listener is stored before it is checked, so a failed call leaves the field null.
        requireListener(listener);
        if (this.connection == null) {
            throw new IllegalStateException("RTSP connection is closed");
        }
        this.sink = new InterleavedSink();
        // Registering the sink with the connection routes this channel's interleaved frames to the
        // listener.
        this.connection.setInterleavedChannel(this.channel, this.sink);
    }

    public void send(final DatagramPacket packet) throws IOException {
        if (this.sink == null) {
            // Sends before setPacketHandler or after close are dropped silently.
            return;
        }
        this.sink.onData(packet.getData(), packet.getOffset(),
                packet.getLength());
    }

    public void close() {
        if (this.connection == null) {
            return;
        }
        // unregister interleaved channel
        this.connection.setInterleavedChannel(this.channel, null);
        // Clearing the connection makes close idempotent and makes a later setPacketHandler fail.
        this.connection = null;
        this.sink = null;
    }

    // inner

    final class InterleavedSink implements RtspClient2.InterleavedHandler {

        private DataSink handler;

        public InterleavedSink() {
        }

        public void onData(final byte[] buf, final int offset, final int len) {
            // The handler is set only through setDataSink; without it this throws a
            // NullPointerException.
            this.handler.onData(buf, offset, len);
            // do record
            InterleavedTransportLayer.this.recordBytes(len);
        }

        // InterleavedHandler impl

        public void handleInterleaved(final InterleavedFrame frame) {
            // do record
            InterleavedTransportLayer.this.recordPacket(frame.length);
            // The payload is copied because the frame's buffer may be reused. The resulting packet
            // has no address and port 0, so session handlers treat the remote as null.
            final byte[] buf = new byte[frame.length];
            System.arraycopy(frame.data, frame.offset, buf, 0, buf.length);
            final DatagramPacket packet = new DatagramPacket(buf, 0, buf.length);
            InterleavedTransportLayer.this.listener.onPacket(packet);
        }

        public void setDataSink(final DataSink handler) {
            this.handler = handler;
        }

    }

}
