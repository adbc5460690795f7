package app.rtp.payload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP protocol layer.
 */
public final class UdpTransportLayer extends RtpTransportLayer implements
   DatagramChannel {

    // fields

    private final InetSocketAddress localAddress;
    
    /**
     * True only when this layer created its own provider; close releases only a provider it owns.
     */
    private final boolean ownsProvider;
    
    private SocketProvider socketProvider = null;
    
    private UdpPacketReceiver receiver = new UdpPacketReceiver();

    private DatagramChannel.PacketHandler listener = null;
    
    private ExecutorService executor = null;
    
    // initializers

    /**
     * Creates the protocol layer with specified port using default socket
     * provider and specified options.
     * 
     * @param options
     *            the protocol layer configuration
     * @param localPort
     *            the local port
     */ 
    public UdpTransportLayer(final Map<String, Object> options,
            final int localPort) {
        this(null, options, new InetSocketAddress(localPort));
    }

    /**
     * Creates the protocol layer with specified port and using specified socket
     * provider.
     * 
     * @param socketProvider
     *            the socket provider
     * @param options
     *            the protocol layer configuration
     * @param localPort
     *            the local port
     */
    public UdpTransportLayer(final SocketProvider socketProvider,
 final Map<String, Object> options,
            final int localPort) {
        this(socketProvider, options, new InetSocketAddress(localPort));
    }

    /**
     * Creates the protocol layer with specified address and using specified
     * socket provider.
     * 
     * @param socketProvider
     *            the socket provider
     * @param options
     *            the protocol layer configuration
     * @param localAddress
     *            the local address and port
     */
    public UdpTransportLayer(final SocketProvider socketProvider,
 final Map<String, Object> options,
            final InetSocketAddress localAddress) {
        super(options);

        this.socketProvider = (socketProvider == null) ? new SocketProvider()
                : socketProvider;
        this.localAddress = localAddress;
        this.ownsProvider = (socketProvider == null);
    }

    // DatagramChannel impl

    public void setPacketHandler(final DatagramChannel.PacketHandler listener)
            throws IOException {
        this.listener = listener;
        requireListener(this.listener);
        // First it tries to register the receiver on an existing binding. If the address is still
        // unbound, it opens one with the "rcvBuf" option and its own single-thread executor, so
        // the executor is created only in that case.
        this.socketProvider.addHandler(this.localAddress, this.receiver);
        if (!this.socketProvider.isOpen(this.localAddress)) {
            final byte[] rcvBuf = (byte[]) this.getOptions().get("rcvBuf");
            this.executor = Executors.newSingleThreadExecutor();
            // The 2048 argument is passed with the buffer taken from the options; TransportFactory
            // supplies 512 KB for RTP and 4 KB for RTCP.
            this.socketProvider.open(this.localAddress, 2048, rcvBuf, executor, this.getOptions());
        }
    }

    /**
     * Sends the specified datagram packet.
     */
    public void send(final DatagramPacket packet) throws IOException {
        // The outgoing packet goes out through the receiver's forwarder, and is counted as outbound.
        this.receiver.deliver(packet);

        recordBytes(packet.getLength());
    }

    public void close() {
        if (this.ownsProvider) {
            this.socketProvider.closeAll();
        } else {
            // a shared provider keeps its other ports: only this layer's handler and port go
            this.socketProvider.removeHandler(this.localAddress, this.receiver);
            this.socketProvider.close(this.localAddress);
        }
        if (this.executor != null) {
            // The executor exists only if this layer did its own bind.
            this.executor.shutdown();
        }
    }

    // inner

    final class UdpPacketReceiver extends DatagramReceiverBase {

        public UdpPacketReceiver() {
        }

        public void handle(final DatagramPacket packet) {
            UdpTransportLayer.this.recordPacket(packet.getLength());
            // This throws a NullPointerException if a datagram arrives before setPacketHandler.
            UdpTransportLayer.this.listener.onPacket(packet);
        }

    }

}
