package app.rtp.payload;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * The {@code SocketProvider} keeps one UDP channel per local address and dispatches received
 * packets to protocol handlers.
 */
public final class SocketProvider {
	
	
	/**
	 * {@code AnyProtocolHandler} accepts any packet and drops it.
	 */
	final static class AnyProtocolHandler implements ProtocolHandler {
		
		public AnyProtocolHandler() {
			// empty
			
		}
		
		/**
		 * Returns 'any'.
		 */
		@Override
		public String[] getProtocols() {
			// A new array is returned on each call, so callers cannot alter another caller's
			// result.
			return new String[]{"any"};
		}
		
		/**
		 * Accepts any packet of data.
		 * 
		 * @param packet
		 *        ignored packet
		 */
		@Override
		public boolean accepts(final DatagramPacket packet) {
			return true;
		}
		
		/**
		 * Handles incoming packet of data by simply forgetting it.
		 * 
		 * @param packet
		 *        incoming packet of data, unused
		 */
		@Override
		public void handle(final DatagramPacket packet) {
			// NOOP
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setForwarder(final ProtocolHandler.Forwarder forwarder) {
			// no-op
			
		}
	}
	
	/**
	 * Implementations of this interface will handle packets from the {@code SocketProvider} these
	 * handlers listen for.
	 */
	public static interface ProtocolHandler {
		
		
		/**
		 * Sets the {@code Forwarder} which will send outgoing packets, or {@code null} when the
		 * handler is removed.
		 * 
		 * @param forwarder
		 *        the {@code Forwarder} to use for message forwarding purposes
		 */
		void setForwarder(final Forwarder forwarder);
		
		/**
		 * Returns the list of endpoint protocols supported by the handler.
		 */
		String[] getProtocols();
		
		/**
		 * Returns a value indicating whether the handler accepts to process the given packet.
		 */
		boolean accepts(final DatagramPacket packet);
		
		/**
		 * Processes an incoming packet of data this handler accepted via {@code accepts} call.
		 * 
		 * @param packet
		 *        incoming packet of data
		 */
		void handle(final DatagramPacket packet);
		
		
		/**
		 * Sends outgoing data through the associated {@code UdpChannel} datagram channel.
		 */
		interface Forwarder {
			
			
			/**
			 * Sends the given datagram.
			 * 
			 * @param packet
			 *        packet containig data to be sent
			 */
			void forward(final DatagramPacket packet) throws IOException;
		}
	}
	
	/**
	 * The {@code UdpChannel} encapsulates a datagram endpoint.
	 */
	final class UdpChannel implements UdpAcceptor.PacketHandler {
		
		/**
		 * Local address of the endpoint.
		 */
		private final InetSocketAddress address;
		/**
		 * Datagram forwarder handed over to transport handlers in order to forward outgoing messages.
		 */
		private final ProtocolHandler.Forwarder forwarder = new ProtocolHandler.Forwarder() {
			
			
			/**
			 * Takes a packet of data and delegates to transport datgram channel.
			 * 
			 * @param packet
			 *        packet containig data to be sent
			 */
			@Override
			public void forward(final DatagramPacket packet) throws IOException {
				// The acceptor silently drops packets while it is unbound.
				server.send(packet);
			}
		};
		/**
		 * Application datagram executor.
		 */
		private ExecutorService executor = null;
		/**
		 * The acceptor bound to the endpoint.
		 */
		private UdpAcceptor server = null;
		/**
		 * Transport datagram handlers, handlers registered to listen to protocols.
		 */
		private volatile ProtocolHandler[] handlers = null;
		/**
		 * Fallback handler which will process all packets which are not processed by other handlers.
		 */
		private volatile ProtocolHandler fallbackHandler = ANY_HANDLER;
		
		
		/**
		 * @param address
		 *        the address of the inbound endpoint
		 */
		public UdpChannel(final InetSocketAddress address) {
			this.address = address;
			server = new UdpAcceptor();
			// The handlers array starts empty and is never null. It is replaced on change, never
			// modified in place.
			handlers = new ProtocolHandler[0];
		}
		
		public void setLogger(final ILogger logger) {
			server.setLogger(logger);
		}
		
		/**
		 * Returns supported protocol names as a union of handlers services protocols.
		 */
		public String[] getProtocols() {
			// The volatile reference is read once so that a concurrent add or remove cannot swap
			// the array mid-loop.
			final ProtocolHandler[] handlers_ = handlers;
			if (0 == handlers_.length) {
				return new String[0];
			}
			// TreeSet removes duplicate names across handlers and returns them sorted.
			final TreeSet<String> names = new TreeSet<String>();
			for (final ProtocolHandler handler : handlers_) {
				for (final String name : handler.getProtocols()) {
					names.add(name);
				}
			}
			return names.toArray(new String[names.size()]);
		}
		
		/**
		 * Returns a value indicating if this channel can handle (ie. has at least one handler
		 * registered).
		 */
		public boolean hasHandlers() {
			return 0 != handlers.length;
		}
		
		/**
		 * Returns a value indicating whether the channel was opened: server is bound.
		 */
		public boolean isOpen() {
			return server.isBound();
		}
		
		
		/**
		 * Adds the given handler unless it is already registered.
		 */
		public synchronized void addHandler(final ProtocolHandler handler) {
			// ensure we're not adding the same handler twice
			if (0 <= ArrayUtils.identityIndexOf(handlers, handler)) {
				// Duplicates are found by identity, so an equal but distinct handler is still
				// added.
				return;
			}
			// The handler gets its forwarder before it becomes visible to dispatch.
			handler.setForwarder(forwarder);
			// Copy-on-write: a dispatch already iterating the old array is unaffected.
			handlers = ArrayUtils.append(new ProtocolHandler[handlers.length + 1], handlers, handler);
		}
		
		/**
		 * Removes the given handler and clears its forwarder.
		 */
		public synchronized void removeHandler(final ProtocolHandler handler) {
			final int index = ArrayUtils.identityIndexOf(handlers, handler);
			if (0 > index) {
				return;
			}
			// Clearing the forwarder means deliver() on a removed handler fails instead of
			// sending.
			handler.setForwarder(null);
			handlers = ArrayUtils.removeAt(new ProtocolHandler[handlers.length - 1], handlers, index);
		}
		
		/**
		 * The handler must be non-null, because dispatch calls it for every packet no registered
		 * handler accepts.
		 */
		public void setFallbackHandler(final ProtocolHandler handler) {
			fallbackHandler = handler;
		}
		
		/**
		 * Open this channel, eg. bind datagram socket.
		 * 
		 * @param packetSize
		 *        the size in bytes of a transport packet
		 * @param buffer
		 *        the buffer to use for socket package receiving path, larger than the packet size
		 * @param executor
		 *        the executor processing received packets
		 * @param options
		 *        socket options
		 */
		public void open(final int packetSize, final byte[] buffer, final ExecutorService executor, final Map<String, Object> options)
		throws UnknownHostException, IOException {
			// A second open is ignored, along with its executor, buffer and options.
			if (server.isBound()) {
				return;
			}
			// The executor must be set before bind, because the receive thread starts there and
			// may call onPacket at once.
			this.executor = executor;
			server.setPacketSize(packetSize);
			server.setBuffer(buffer);
			server.bind(address, this, options);
		}
		
		public void close() {
			if (!server.isBound()) {
				return;
			}
			server.close();
		}
		
		/**
		 * Schedules an asynchronous packet for processing.
		 * 
		 * @param packet
		 *        the packet to process
		 */
		@Override
		public void onPacket(final DatagramPacket packet) {
			// Handlers run on the executor so the receive thread can go straight back to
			// receiving.
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					dispatch(packet);
				}
			});
		}
		
		/**
		 * Logs occurring exception as warnings.
		 */
		@Override
		public void onError(final Exception e) {
			// Level 2 logs the exception as a warning, with the channel address.
			logger.log(2, "Exception thrown during UDP packet processing", e, address);
		}
		
		/**
		 * Processes an incoming packet means :<br />
		 * - find an handler suited to this protocol<br />
		 * - dispatch the handling to the handler !
		 * 
		 * @param packet
		 *        the packet to process
		 */
		private void dispatch(final DatagramPacket packet) {
			// The first accepting handler in registration order wins. RTCP packets also pass the
			// RTP version check, so an RtcpHandler must be added before a DatagramReceiverBase to
			// get them.
			for (final ProtocolHandler handler : handlers) {
				if (handler.accepts(packet)) {
					handler.handle(packet);
					return;
				}
			}
			fallbackHandler.handle(packet);
		}
	}
	
	
	private static final ProtocolHandler ANY_HANDLER = new AnyProtocolHandler();
	
	/**
	 * Datagram channels by local address.
	 */
	private Map<InetSocketAddress, UdpChannel> channels = null;
	private ILogger logger = null;
	
	
	public SocketProvider() {
		channels = new ConcurrentHashMap<InetSocketAddress, UdpChannel>();
		// A null argument installs a null logger, so logger is never null.
		setLogger(null);
	}
	
	public void setLogger(final ILogger logger) {
		this.logger = (null == logger) ? Loggers.createNullLogger() : logger;
	}
	
	public String[] getProtocols(final InetSocketAddress address) {
		final UdpChannel channel = findChannel(address);
		if (null == channel) {
			return new String[0];
		}
		return channel.getProtocols();
	}
	
	public boolean hasHandlers(final InetSocketAddress address) {
		final UdpChannel channel = findChannel(address);
		if (null == channel) {
			return false;
		}
		return channel.hasHandlers();
	}
	
	public boolean isOpen(final InetSocketAddress address) {
		final UdpChannel channel = findChannel(address);
		if (null == channel) {
			return false;
		}
		return channel.isOpen();
	}
	
	public void open(final InetSocketAddress address, final int packetSize, final byte[] buffer, final ExecutorService serviceExecutor,
		final Map<String, Object> options) throws UnknownHostException, IOException {
		// The channel is created if absent, so opening also registers the address.
		getOrCreateChannel(address).open(packetSize, buffer, serviceExecutor, options);
	}
	
	/**
	 * Closes the given address endpoint.
	 * 
	 * @param address
	 *        inet address of the element to close
	 */
	public void close(final InetSocketAddress address) {
		final UdpChannel channel = findChannel(address);
		if (null == channel) {
			return;
		}
		channel.close();
	}
	
	public void addHandler(final InetSocketAddress address, final ProtocolHandler handler) {
		getOrCreateChannel(address).addHandler(handler);
	}
	
	public void removeHandler(final InetSocketAddress address, final ProtocolHandler handler) {
		final UdpChannel channel = findChannel(address);
		if (null == channel) {
			return;
		}
		channel.removeHandler(handler);
	}
	
	/**
	 * This does nothing for an address without a channel; it never creates one.
	 */
	public void setFallbackHandler(final InetSocketAddress address, final ProtocolHandler handler) {
		final UdpChannel channel = findChannel(address);
		if (null == channel) {
			return;
		}
		channel.setFallbackHandler(handler);
	}
	
	/**
	 * Closes all channels and forgets them.
	 */
	public void closeAll() {
		for (final Map.Entry<InetSocketAddress, UdpChannel> entry : channels.entrySet()) {
			entry.getValue().close();
		}
		// The map is cleared after closing, so later calls create fresh channels.
		channels.clear();
	}
	
	/**
	 * Returns the UDP channel bound to the given inbound end point address.
	 * 
	 * @param address
	 *        the address to look for
	 */
	private UdpChannel findChannel(final InetSocketAddress address) {
		return channels.get(address);
	}
	
	/**
	 * Returns the channel associated to the given inbound end point address. If the channel doesn't
	 * exist, it will be created.
	 * 
	 * @param address
	 *        the address needed
	 */
	private UdpChannel getOrCreateChannel(final InetSocketAddress address) {
		final UdpChannel channel = findChannel(address);
		if (null != channel) {
			return channel;
		}
		final UdpChannel newChannel = new UdpChannel(address);
		// Two concurrent first calls for one address both get the channel that was put first.
		final UdpChannel existing = channels.putIfAbsent(address, newChannel);
		return null == existing ? newChannel : existing;
	}
}
