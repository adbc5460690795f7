/*
 * Holds the single integer constant VERSION, with no instances allowed.
 */
package app.rtp.payload;

public final class Version
{
	public static final int VERSION = 1 ;
	
	private Version()
	{
	}
}
