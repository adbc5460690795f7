/*
 * Contract for a STUN client. A caller sets a Listener to receive incoming Message objects and
 * errors, attaches a DatagramTransport, sends requests to socket addresses and finally closes the
 * client. NoopListener discards both callbacks.
 */
package app.rtp.payload;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface StunClient
{
	void setListener( Listener listener )
	;
	
	void setTransport( DatagramTransport transport ) 
	throws IOException
	;

	void sendRequest( InetSocketAddress address , Message message )
	throws IOException
	;

	void close() 
	;

	/*
	 * Listener
	 */

	public interface Listener
	{
		void onMessage( Message message ) 
		;

		void onError( Exception e )
		;
	}

	public static class NoopListener implements Listener
	{
		public void onMessage( final Message message )
		{
		}

		public void onError( final Exception e )
		{
		}
	}
}
