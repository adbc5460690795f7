package app.rtp.payload;

/**
 * A transport address of a STUN attribute: the IP address bytes and the port. The array is
 * stored as given, not copied; xorAddress writes into it.
 */
public final class TransportAddress
{
	public final byte[] bytes ;
	
	public final int port ;
	
	public TransportAddress( final byte[] bytes , final int port )
	{
		this.bytes = bytes ;
		this.port = port ;
	}
}
