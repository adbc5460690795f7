package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for streamers and producers which holds an options map and provides casting
 * capabilities for the properties.
 */
public abstract class PropertyHolder implements StreamConnection {

    private final Map<String, Object> options;

    /**
     * Shared by all wrapped streams, so they add to one set of counts.
     */
    private BandwidthMeter stats = null;
    
    /**
     * Constructs a property holder with empty properties.
     */
    public PropertyHolder() {
        this(null);
    }
    
    /**
     * Constructs a property holder with initialized properties.
     * 
     * @param options
     *            the initial set of options
     */
    public PropertyHolder(Map<String, Object> options) {
        this(options, new BandwidthMeter());
    }
    
    /**
     * Constructs a fully-customizable property holder with initialized properties and
     * transport bandwidth meter passed to all I/O streams.
     * 
     * @param options
     *            the initial set of options
     * @param stats
     *            the transport bandwidth meter to pass to all new streams           
     */
    public PropertyHolder(Map<String, Object> options, BandwidthMeter stats) {
        // A given map is used as it is, not copied; later changes to it are seen through
        // getOptions.
        this.options = (options == null) ? new HashMap<String, Object>(4) : options;
        this.stats = stats;
    }

    // Streamer
    
    @Override
    public final String getName() {
        // Every subclass reports the same name.
        return "rtsp";
    }
    
    @Override
    public final TrafficMeter getStats() {
        return stats;
    }
    
    // helper methods
    public final Map<String, Object> getOptions() {
        return options;
    }
    
    /**
     * Passes the given byte count to the bandwidth meter as inbound payload.
     * 
     * @param limit
     *            the byte count
     */
    protected final void setSendLimit(int limit) {
        stats.countInboundPayload(limit);
    }

    /**
     * Passes the given byte count to the bandwidth meter as outbound payload.
     * 
     * @param limit
     *            the byte count
     */
    protected final void setReceiveLimit(int limit) {
        stats.countOutboundPayload(limit);
    }
    
    /**
     * Wraps an input stream around a bandwidth meter updating the incoming payload 
     * statistics. 
     * 
     * @param input
     *            the input to wrap around
     * @return the wrapped stream
     */
    protected final InputStream wrapInputStream(InputStream input) {
        // Payload wrappers feed the payload counts, the counted wrappers further down feed the
        // wire counts. getLayerInfo reads the two separately.
        return stats.new PayloadCountingInput(input);
    }

    /**
     * Wraps an output stream around a bandwidth meter updating the outgoing payload 
     * statistics. 
     * 
     * @param output
     *            the output to wrap around
     * @return the wrapped stream
     */
    protected final OutputStream wrapOutputStream(OutputStream output) {
        return stats.new PayloadCountingOutput(output);
    }

    /**
     * Wraps an input stream around a bandwidth meter updating the incoming wire (chunk)
     * statistics. 
     * 
     * @param input
     *            the input to wrap around
     * @return the wrapped stream
     */
    protected final InputStream wrapCountedInput(InputStream input) {
        return stats.new CountingInput(input);
    }

    /**
     * Wraps an output stream around a bandwidth meter updating the outgoing wire (chunk)
     * statistics. 
     * 
     * @param output
     *            the output to wrap around
     * @return the wrapped stream
     */
    protected final OutputStream wrapCountedOutput(OutputStream output) {
        return stats.new CountingOutput(output);
    }
    
    /**
     * Configures socket with the provided parameters.
     * 
     * @param socket
     *            the socket to configure
     */
    protected final void configureSocket(Socket socket) throws IOException {
        // Without socketEnableConfiguration nothing is applied, not even a bind address.
        if (getBooleanOption("socketEnableConfiguration", false)) {
            // Defaults when unset: no TCP_NODELAY, 8192-byte buffers, traffic class 0.
            socket.setTcpNoDelay(getBooleanOption("socketTcpNoDelay", false));
            socket.setReceiveBufferSize(getIntOption("socketSoRcvBuf", 8192));
            socket.setSendBufferSize(getIntOption("socketSoSndBuf", 8192));
            socket.setTrafficClass(getIntOption("socketTrafficClass", 0)); 
            final SocketAddress bindAddr = getBindAddress();
            if (bindAddr == null) {
                // Without a bind address the socket is left unbound here.
                return;
            }
            // Address reuse must be enabled before bind to take effect.
            socket.setReuseAddress(true);
            socket.bind(bindAddr);            
        }
    }
    
    /**
     * Returns the I/O timeout option.
     * 
     * @return the parsed timeout or default value
     */
    protected final int getIoTimeout() {
        // Falls back to 100 when IOTimeout is missing or not an int.
        return SafeCasts.asInt(getOptions().get("IOTimeout"), 100);
    }
    
    /**
     * Returns the proxy for the streamer.
     * 
     * @return the parsed proxy instance
     */
    protected final Proxy getProxy() {
        return SafeCasts.asProxy(getOptions().get("proxy"));
    }
    
    /**
     * Returns the bind address.
     * 
     * @return the parsed bind address
     */
    protected final SocketAddress getBindAddress() {
        return SafeCasts.asSocketAddress(getOptions().get("socketBindAddress"));
    }

    /**
     * Returns the boolean option for the streamer.
     * 
     * @param name
     *            the option name
     * @param defaultValue
     *            the default value
     * @return the parsed boolean if successful, or default value
     */
    protected final boolean getBooleanOption(String name, boolean defaultValue) {
        return SafeCasts.asBoolean(getOptions().get(name), defaultValue);
    }

    /**
     * Returns the integer option for the streamer.
     * 
     * @param name
     *            the option name
     * @param defaultValue
     *            the default value
     * @return the parsed integer if successful, or default value
     */
    protected final int getIntOption(String name, int defaultValue) {
        return SafeCasts.asInt(getOptions().get(name), defaultValue);
    }
    
}
