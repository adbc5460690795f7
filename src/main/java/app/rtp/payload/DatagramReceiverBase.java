package app.rtp.payload;

import java.net.DatagramPacket;

/**
 * {@code DatagramReceiverBase} is a handler which will ask decoding to the underlying RTP
 * implementations.
 */
public abstract class DatagramReceiverBase extends AbstractProtocolHandler {
	
	private final static String[] PROTOCOL_NAMES = {"rtp"};
	
	
	@Override
	public final String[] getProtocols() {
		return PROTOCOL_NAMES;
	}
	
	/**
	 * Returns a value indicating if the given packet of data is supported by this handler by reading
	 * first byte.
	 * 
	 * @param packet
	 *        packet to handle
	 */
	@Override
	public final boolean accepts(final DatagramPacket packet) {
		// Only the version is checked, so RTCP packets pass too. SocketProvider's handler order
		// decides which handler gets them.
		final byte[] bytes = packet.getData();
		final int index = packet.getOffset();
		// version bits of the first octet must be 2
		return 0x80 == (bytes[index] & 0xC0);
	}
}
