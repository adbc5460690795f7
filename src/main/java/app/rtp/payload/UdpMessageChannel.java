package app.rtp.payload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * The {@code UdpMessageChannel} sends and receives messages over a {@code DatagramTransport}.
 */
public final class UdpMessageChannel implements StunClient {
	
	private final PacketReceiver transportListener;
	/**
	 * A shared no-op listener means onPacket never needs a null check, and setListener(null)
	 * restores it.
	 */
	private final static StunClient.Listener DEFAULT_LISTENER = new StunClient.NoopListener();
	
	/**
	 * Decodes incoming packets for the channel listener.
	 */
	final class PacketReceiver implements DatagramTransport.DatagramListener {
		
		
		public PacketReceiver() {
			// empty
			
		}
		
		/**
		 * Reads the message from the given packet and forwards it to
		 * {@link UdpMessageChannel#listener} dispatcher.
		 * 
		 * @param packet
		 *        incoming packet of data
		 */
		@Override
		public void onPacket(final DatagramPacket packet) {
			try {
				// A decoding error is printed and the packet dropped, and the listener is not
				// told.
				listener.onMessage(PacketCodec.readPacket(packet));
			} catch (final IOException e) {
				System.out.println("ALARMA: " + e.getMessage());
			}
		}
		
		@Override
		public void onError(final Exception e) {
			// ignored
			
		}
	}
	
	/**
	 * The {@code DatagramTransport} implementation behind this message channel.
	 */
	private DatagramTransport transport = null;
	/**
	 * The {@code Listener} object that is receiving message signals.
	 */
	private StunClient.Listener listener = DEFAULT_LISTENER;
	
	
	public UdpMessageChannel() {
		transportListener = new PacketReceiver();
	}
	
	@Override
	public void setListener(final StunClient.Listener value) {
		listener = null == value ? DEFAULT_LISTENER : value;
		
	}
	
	@Override
	public void setTransport(final DatagramTransport value) throws IOException {
		if (null == value) {
			throw new IllegalArgumentException("Parameter 'transportLayer' is null");
		}
		// This must be called before sendRequest or close, which use transport without a check.
		// Registering the listener may also open the socket.
		transport = value;
		transport.setListener(transportListener);
	}
	
	@Override
	public void sendRequest(final InetSocketAddress destination, final Message requestMessage) throws IOException {
		// An encoded message must fit in 1024 bytes. A fresh buffer is used per send because the
		// DatagramPacket refers to it.
		final byte[] bytes = new byte[1024];
		final int offset = 0;
		final int length = PacketCodec.writePacket(bytes, offset, requestMessage);
		transport.send(new DatagramPacket(bytes, offset, length, destination));
	}
	
	@Override
	public void close() {
		transport.close();
	}
}
