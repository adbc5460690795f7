package app.rtp.payload;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@code UdpAcceptor} receives datagrams on a bound socket in a dedicated thread.
 */
public final class UdpAcceptor {
	
	/**
	 * Keys of the socket options.
	 */
	public static final class SocketOptionKeys {
		
		/**
		 * These option keys are read by withDefaults and bind.
		 */
		public static final String BROADCAST_KEY = "SO_BROADCAST";
		public static final String RCVBUF_KEY = "SO_RCVBUF";
		public static final String REUSEADDR_KEY = "SO_REUSEADDR";
		public static final String SNDBUF_KEY = "SO_SNDBUF";
		public static final String TIMEOUT_KEY = "SO_TIMEOUT";
		public static final String TRAFFIC_CLASS_KEY = "TRAFFIC_CLASS";
		
		
		private SocketOptionKeys() {
			// empty
			
		}
	}
	
	/**
	 * The {@code PacketHandler} receives the packets and errors of the acceptor.
	 */
	public interface PacketHandler {
		
		void onPacket(final DatagramPacket packet);
		
		void onError(final Exception e);
	}
	
	/**
	 * The {@code ReceiveLoop} receives packets until the socket is closed.
	 */
	final class ReceiveLoop implements Runnable {
		
		private final DatagramSocket socket;
		private final PacketHandler handler;
		
		
		/**
		 * @param serverSocket
		 *        the socket to receive from
		 * @param handler
		 *        the packet handler
		 */
		public ReceiveLoop(final DatagramSocket serverSocket, final PacketHandler handler) {
			if (null == serverSocket) {
				throw new IllegalArgumentException("Parameter 'serverSocket' is null");
			}
			if (null == handler) {
				throw new IllegalArgumentException("Parameter 'handler' is null");
			}
			this.socket = serverSocket;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// All packets share one buffer, each placed after the previous. A packet's data stays
			// valid only until the offset wraps round to it again. The buffer must hold at least
			// packetSize bytes.
			final byte[] bytes = buffer;
			int offset = 0;
			while (!socket.isClosed()) {
				final DatagramPacket packet = new DatagramPacket(bytes, offset, packetSize);
				try {
					socket.receive(packet);
					offset += packet.getLength();
					// The offset wraps when the next packet might not fit. With buffer 8192 and
					// packetSize 2048, packets of 3000 and 3500 bytes leave offset 6500, and 6500
					// + 2048 > 8192 puts the next packet at 0.
					if (offset + packetSize > bytes.length) {
						offset = 0; // wrap
					}
					handler.onPacket(packet);
					
				} catch (final Exception e) {
					// Errors raised after close(), such as receive failing on the closed socket,
					// are not reported.
					if (!closing) {
						handler.onError(e);
					}
				}
			}
		}
	}
	
	private static final String THREAD_NAME_PREFIX = "udp-datagram-acceptor-";
	
	
	// IO state
	
	/**
	 * Maximum size of a received packet.
	 */
	private int packetSize = 2048;
	/**
	 * The server buffer which is used by {@code ReceiveLoop} in order to store incoming data. The
	 * thread starts again at a zero offset when the next packet might not fit.
	 */
	private byte[] buffer = null;
	/**
	 * The {@code DatagramSocket} used to receive datagrams.
	 */
	private DatagramSocket socket = null;
	/**
	 * Name used in the receive thread name.
	 */
	private final String name;
	/**
	 * Close signal.
	 */
	private volatile boolean closing = false;
	
	// configuration
	
	/**
	 * A {@code ILogger} for this class.
	 */
	private ILogger logger = Loggers.createNullLogger();
	
	
	/**
	 * Returns a copy of the given options where missing or mistyped socket options get defaults.
	 * 
	 * @param options
	 *        configuration to use to create defaults or {@code null}
	 */
	public static Map<String, Object> withDefaults(final Map<String, Object> options) {
		// The caller's map is copied, never changed. A null map gives all defaults.
		final Map<String, Object> map = null == options ? new HashMap<String, Object>() : new HashMap<String, Object>(options);
		putDefault(map, SocketOptionKeys.BROADCAST_KEY, Boolean.class, Boolean.valueOf(true));
		// Both buffers default to 1 << 13 = 8192 bytes.
		putDefault(map, SocketOptionKeys.RCVBUF_KEY, Integer.class, Integer.valueOf(1 << 13));
		putDefault(map, SocketOptionKeys.REUSEADDR_KEY, Boolean.class, Boolean.valueOf(false));
		putDefault(map, SocketOptionKeys.SNDBUF_KEY, Integer.class, Integer.valueOf(1 << 13));
		putDefault(map, SocketOptionKeys.TIMEOUT_KEY, Integer.class, Integer.valueOf(0));
		putDefault(map, SocketOptionKeys.TRAFFIC_CLASS_KEY, Integer.class, Integer.valueOf(0));
		return map;
	}
	
	/**
	 * @param map
	 *        the map to update
	 * @param key
	 *        the name of the key update
	 * @param defaultType
	 *        the type of the key update
	 * @param defaultValue
	 *        the value of the key update
	 */
	private static void putDefault(final Map<String, Object> map, final String key, final Class<?> defaultType, final Object defaultValue) {
		final Object value = map.get(key);
		// Only an exact class match is kept. A Long under an Integer key, for example, is replaced
		// by the default.
		if (null == value || !value.getClass().equals(defaultType)) {
			map.put(key, defaultValue);
		}
	}
	
	
	public UdpAcceptor() {
		this("UDP Server");
	}
	
	public UdpAcceptor(final String name) {
		this.name = name;
	}
	
	/**
	 * Defines the single inbound packet estimated size
	 * 
	 * @param maxSize
	 *        maximum expected sent size in bytes.
	 */
	public void setPacketSize(final int maxSize) {
		packetSize = maxSize;
	}
	
	/**
	 * Sets the buffer to use for incoming datagrams.
	 * 
	 * @param buffer
	 *        the buffer to use
	 */
	public void setBuffer(final byte[] buffer) {
		this.buffer = buffer;
	}
	
	/**
	 * Sets the {@code ILogger} to use.
	 * 
	 * @param logger
	 *        the {@code ILogger} to use
	 */
	public void setLogger(final ILogger logger) {
		this.logger = logger;
	}
	
	/**
	 * Returns the local host address the server is bound.
	 */
	public InetAddress getLocalAddress() {
		return null == socket ? null : socket.getLocalAddress();
	}
	
	/**
	 * Returns a value indicating whether this server is bound.
	 */
	public boolean isBound() {
		// close() resets socket, so a closed acceptor counts as unbound and can bind again.
		return null != socket;
	}
	
	/**
	 * Binds this server.
	 * 
	 * @param ipAddress
	 *        the listen IP address
	 * @param port
	 *        the listen port
	 * @param handler
	 *        the packet handler
	 * @see #bind(InetSocketAddress, PacketHandler, Map)
	 */
	public void bindHost(final String ipAddress, final int port, final PacketHandler handler, final Map<String, Object> options)
	throws UnknownHostException, IOException {
		bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port), handler, options);
	}
	
	/**
	 * Binds this server.
	 * 
	 * @param socketAddress
	 *        the listen socket address
	 * @param handler
	 *        the packet handler
	 * @param options
	 *        socket options
	 */
	public synchronized void bind(final InetSocketAddress socketAddress, final PacketHandler handler, final Map<String, Object> options)
	throws UnknownHostException, IOException {
		if (isBound()) {
			return;
		}
		// This constructor binds at once. Options are applied only for a non-null, non-empty map,
		// otherwise platform defaults stay.
		final DatagramSocket serverSocket = new DatagramSocket(socketAddress);
		if (null != options && !options.isEmpty()) {
			try {
				final Map<String, Object> mergedOptions = withDefaults(options);
				serverSocket.setBroadcast(((Boolean)mergedOptions.get(SocketOptionKeys.BROADCAST_KEY)).booleanValue());
				serverSocket.setReceiveBufferSize(((Integer)mergedOptions.get(SocketOptionKeys.RCVBUF_KEY)).intValue());
				serverSocket.setReuseAddress(((Boolean)mergedOptions.get(SocketOptionKeys.REUSEADDR_KEY)).booleanValue());
				serverSocket.setSendBufferSize(((Integer)mergedOptions.get(SocketOptionKeys.SNDBUF_KEY)).intValue());
				serverSocket.setSoTimeout(((Integer)mergedOptions.get(SocketOptionKeys.TIMEOUT_KEY)).intValue());
				serverSocket.setTrafficClass(((Integer)mergedOptions.get(SocketOptionKeys.TRAFFIC_CLASS_KEY)).intValue());
			} catch (final IOException | RuntimeException e) {
				// an option the platform refuses frees the port again
				serverSocket.close();
				throw e;
			}
		}
		// socket is assigned before the thread starts, so isBound is already true while it runs.
		this.socket = serverSocket;
		closing = false;
		final Thread thread = new Thread(new ReceiveLoop(serverSocket, handler), threadName(name, serverSocket));
		thread.start();
	}
	
	/**
	 * Sends the given packet; does nothing while unbound.
	 */
	public void send(final DatagramPacket packet) throws IOException {
		if (null == socket) {
			return;
		}
		socket.send(packet);
	}
	
	/**
	 * Closes the socket of this acceptor.
	 */
	public synchronized void close() {
		if (null == socket) {
			return;
		}
		// closing is set before the socket closes, so the receive failure this causes is not
		// reported.
		closing = true;
		try {
			socket.close();
		} catch (final Exception e) {
			logger.log(2, "Server socket close failure", e, getLocalAddress());
		}
		// unbound: a later bind opens a new socket
		socket = null;
	}
	
	/**
	 * Returns the receive thread name, with the local address when available.
	 */
	private String threadName(final String name, final DatagramSocket socket) {
		try {
			// If the local address cannot be read, the name falls back to the prefix plus the
			// name.
			return THREAD_NAME_PREFIX + name + "-" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
		} catch (final Exception e) {
			return THREAD_NAME_PREFIX + name;
		}
	}
}
