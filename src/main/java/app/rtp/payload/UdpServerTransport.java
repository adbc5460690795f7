package app.rtp.payload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@code UdpServerTransport} will ask its {@link SocketProvider} to create a datagram channel using
 * the endpoint, options provided at instantiation.
 */
public final class UdpServerTransport implements DatagramTransport {
	
	/**
	 * Whether the dispatcher was created by this transport.
	 */
	private final boolean ownsDispatcher;
	/**
	 * Endpoint address.
	 */
	private final InetSocketAddress address;
	/**
	 * Options provided at instantiation.
	 */
	private final Map<String, Object> config;
	/**
	 * The {@code StunHandler} listening on packet at address {@link #address}.
	 */
	private final StunHandler listenerAdapter;
	/**
	 * The {@code SocketProvider} delivering the packets at socket with address {@link #address}.
	 */
	private SocketProvider dispatcher = null;
	/**
	 * The {@code DatagramListener} object that is receiving datagram signals.
	 */
	private DatagramTransport.DatagramListener listener = null;
	/**
	 * The {@code ExecutorService} servicing the channel.
	 */
	private ExecutorService executor = null;
	
	/**
	 * {@code StunPacketHandler} is a {@code StunHandler}.
	 */
	final class StunPacketHandler extends StunHandler {
		
		public StunPacketHandler() {
			// empty
			
		}
		
		/**
		 * Simply forwards packet from the socket at endpoint
		 * {@link UdpServerTransport#address} to the transport listener.
		 * 
		 * @param packet
		 *        incoming packet of data
		 */
		@Override
		public void handle(final DatagramPacket packet) {
			listener.onPacket(packet);
		}
	}
	
	/**
	 * Creates a new {@code UdpServerTransport} which will delegate to system wide
	 * {@link SocketProvider}.
	 * 
	 * @param config
	 *        endpoint options
	 * @param port
	 *        the source host port
	 */
	public UdpServerTransport(final Map<String, Object> config, final int port) {
		// With no dispatcher given, this transport creates and owns a private SocketProvider,
		// which close() shuts down.
		this(null, config, new InetSocketAddress(port));
	}
	
	/**
	 * Creates a new {@code UdpServerTransport} which will delegate to the given
	 * {@link SocketProvider}.
	 * 
	 * @param dispatcher
	 *        packet dispatcher
	 * @param config
	 *        endpoint options
	 * @param address
	 *        the local endpoint address
	 */
	public UdpServerTransport(final SocketProvider dispatcher, final Map<String, Object> config, final InetSocketAddress address) {
		this.listenerAdapter = new StunPacketHandler();
		this.dispatcher = null == dispatcher ? new SocketProvider() : dispatcher;
		this.address = address;
		this.config = config;
		// Ownership is decided from the parameter, not the field, which is never null at this
		// point.
		this.ownsDispatcher = null == dispatcher;
	}
	
	@Override
	public Map<String, Object> getOptions() {
		return config;
	}
	
	@Override
	public void setListener(final DatagramTransport.DatagramListener value) throws IOException {
		if (null == value) {
			throw new IllegalArgumentException("Parameter 'listener' is null");
		}
		// The listener is assigned before the handler is registered, because
		// StunPacketHandler.handle uses it as soon as packets arrive.
		listener = value;
		dispatcher.addHandler(address, listenerAdapter);
		// An address already opened on a shared dispatcher is reused as is. No executor is created
		// then, and the options below are ignored.
		if (!dispatcher.isOpen(address)) {
			int maxSize = 2048;
			try {
				// A missing key, which fails on unboxing, or a wrong type keeps 2048 bytes.
				maxSize = (Integer)config.get("maxPacketSize");
			} catch (final Exception e) {
				// defaults used
				
			}
			byte[] buffer = null;
			try {
				// rcvBuf must be a byte[]. If it is absent or of another type, (2 << 10) * 256 =
				// 524288 bytes are used.
				buffer = (byte[])config.get("rcvBuf");
			} catch (final Exception e) {
				buffer = new byte[(2 << 10) * 256];
			}
			if (null == buffer) {
				buffer = new byte[(2 << 10) * 256];
			}
			executor = Executors.newSingleThreadExecutor();
			dispatcher.open(address, maxSize, buffer, executor, config);
		}
	}
	
	@Override
	public void send(final DatagramPacket packet) throws IOException {
		// Sending uses the forwarder installed by addHandler in setListener, so setListener must
		// come first.
		listenerAdapter.deliver(packet);
	}
	
	/**
	 * Closes the dispatcher owned by this transport. Other dispatchers must not be affected.
	 */
	@Override
	public void close() {
		// A shared dispatcher is left open for its other users. executor is only set when this
		// transport opened the channel.
		if (ownsDispatcher) {
			dispatcher.closeAll();
		}
		if (null != executor) {
			executor.shutdown();
		}
	}
}
