/*
 * Holds the URI scheme names for plain and secure STUN.
 */
package app.rtp.payload;

public final class Schemes
{
	public static final String SCHEME_STUN = "stun" ;
	
	public static final String SCHEME_STUNS = "stuns" ;
	
	private Schemes()
	{
	}
}
