package app.rtp.payload;

/**
 * The array is stored as given, not copied; xorAddress writes into it.
 */
public final class Payload
{
	public final byte[] bytes ;
	
	public final int port ;
	
	public Payload( final byte[] bytes , final int port )
	{
		this.bytes = bytes ;
		this.port = port ;
	}
}
