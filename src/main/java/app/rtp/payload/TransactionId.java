/*
 * Immutable 128-bit identifier held as two longs, with value equality over both halves.
 */
package app.rtp.payload;

public final class TransactionId
{
	public final long prefix ;
	
	public final long suffix ;
	
	public TransactionId( final long prefix , final long suffix )
	{
		this.prefix = prefix ;
		this.suffix = suffix ;
	}

	@Override
	public int hashCode()
	{
		// Hashes on the low 32 bits of suffix only. Ids that are equal share a suffix, so they
		// always hash alike.
		return ( int ) ( suffix ) ;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == this )
			return true ;

		if ( obj == null )
			return false ;

		if ( !( obj instanceof TransactionId ) )
			return false ;

		final TransactionId tid = ( TransactionId ) obj ;

		return prefix == tid.prefix && suffix == tid.suffix ;
	}
}
