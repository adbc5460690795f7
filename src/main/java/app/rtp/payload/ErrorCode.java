/*
 * Immutable pairing of a numeric error code with its reason text.
 */
package app.rtp.payload;

public final class ErrorCode
{
	public final int code ;
	
	public final String reason ;
	
	public ErrorCode( final int code , final String reason )
	{
		this.code = code ;
		this.reason = reason ;
	}
}
