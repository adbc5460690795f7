package app.rtp.payload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

/**
 * Contract for a datagram channel. A caller registers a DatagramListener, which receives incoming
 * packets and errors through onPacket and onError, then sends packets with send and ends with
 * close, and getOptions exposes a settings map. NoopDatagramListener ignores both callbacks, and
 * SocketOptions holds two option-name strings.
 */
public interface DatagramTransport
{
	Map<String, Object> getOptions() ;

	void setListener( DatagramListener listener )
	throws IOException
	;

	void send( DatagramPacket datagramPacket ) 
	throws IOException
	;

	void close( )
	;

	/**
	 * DatagramListener
	 */
	public interface DatagramListener
	{
		void onPacket( DatagramPacket packet ) 
		;

		void onError( Exception e )
		;
	}

	public static class NoopDatagramListener implements DatagramListener
	{
		public void onPacket( final DatagramPacket packet )
		{
		}

		public void onError( final Exception e )
		{
		}
	}
	
	/**
	 * SocketOptions
	 */
	public final static class SocketOptions
	{
		public final static String MAX_PACKET_SIZE = "maxPacketSize" ;
		
		public final static String RCV_BUF = "rcvBuf" ;
		
		private SocketOptions()
		{
		}
	}
}
