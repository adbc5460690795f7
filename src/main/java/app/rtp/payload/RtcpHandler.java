package app.rtp.payload;

import java.net.DatagramPacket;

/**
 * {@code RtcpHandler} implements a handler for RTCP streams which are to be decoded afterwards.
 */
public abstract class RtcpHandler extends AbstractProtocolHandler {
	
	private final static String[] PROTOCOL_NAMES = {"rtcp"};
	
	
	@Override
	public final String[] getProtocols() {
		return PROTOCOL_NAMES;
	}
	
	/**
	 * Returns whether this handler acceptts the given packet to process it.
	 * 
	 * @param packet
	 *        packet to handle
	 */
	@Override
	public final boolean accepts(final DatagramPacket packet) {
		final byte[] bytes = packet.getData();
		final int index = packet.getOffset();
		// version bits must be 2 and packet type 200 or 201
		final int version = bytes[index] & 0xFF, packetType = bytes[index + 1] & 0xFF;
		// The version is held in the top two bits of the first octet.
		if (2 != ((version >> 6) & 0x3)) {
			return false;
		}
		switch (packetType) {
			case 200:
			case 201:
				return true;
			default:
				return false;
		}
	}
}
