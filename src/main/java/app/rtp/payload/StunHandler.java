package app.rtp.payload;

import java.net.DatagramPacket;

/**
 * {@code StunHandler} recognizes STUN packets.
 */
public abstract class StunHandler extends AbstractProtocolHandler {
	
	/**
	 * Protocol names.
	 */
	private static final String[] PROTOCOL_NAMES = {"stun"};
	/**
	 * @see #accepts(DatagramPacket)
	 */
	private static final byte[] MAGIC_COOKIE = {(byte)0x21, (byte)0x12, (byte)0xA4, 0x42};
	
	
	/**
	 * Returns the protocol name for STUN endpoints.
	 */
	@Override
	public final String[] getProtocols() {
		return PROTOCOL_NAMES;
	}
	
	/**
	 * Returns whether the given packet should be considered STUN : leading bits are {@code 00},
	 * length is multiple of 4, magic cookie follows.
	 * 
	 * @param packet
	 *        packet to handle
	 */
	@Override
	public final boolean accepts(final DatagramPacket packet) {
		final byte[] bytes = packet.getData();
		final int index = packet.getOffset();
		// STUN messages begin with two zero bits, whereas RTP and RTCP carry version 2 there, so
		// the checks never overlap.
		if (0 != (bytes[index] & 0xC0)) {
			return false;
		}
		// Byte 3 is the low byte of the message length. Zero low bits mean the length is a
		// multiple of 4.
		if (0 != (bytes[index + 3] & 0x03)) {
			return false;
		}
		// The cookie is checked at bytes 4-7, where PacketCodec.writeTransactionId writes it. At
		// least eight bytes are assumed.
		if (bytes[index + 4] != MAGIC_COOKIE[0]) {
			return false;
		} else if (bytes[index + 5] != MAGIC_COOKIE[1]) {
			return false;
		} else if (bytes[index + 6] != MAGIC_COOKIE[2]) {
			return false;
		} else if (bytes[index + 7] != MAGIC_COOKIE[3]) {
			return false;
		}
		return true;
	}
}
