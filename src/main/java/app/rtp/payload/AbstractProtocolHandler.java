package app.rtp.payload;

import app.rtp.payload.SocketProvider.ProtocolHandler;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * {@code AbstractProtocolHandler} stores an {@code ProtocolHandler.Forwarder} which will be used
 * to send packets.
 */
public abstract class AbstractProtocolHandler implements ProtocolHandler {
	
	/**
	 * This is set by UdpChannel.addHandler and reset to null by removeHandler.
	 */
	private ProtocolHandler.Forwarder forwarder = null;
	
	
	@Override
	public final void setForwarder(final ProtocolHandler.Forwarder value) {
		forwarder = value;
	}
	
	/**
	 * Forwards the message to the underlying server endpoints.
	 * 
	 * @param packet
	 *        packet to be sent
	 */
	public final void deliver(final DatagramPacket packet) throws IOException {
		// This only works while the handler is registered. Before addHandler or after
		// removeHandler the forwarder is null.
		forwarder.forward(packet);
	}
}
