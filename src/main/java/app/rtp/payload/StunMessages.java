package app.rtp.payload;

import java.security.SecureRandom;

public final class StunMessages
{
	public static final int DEFAULT_PORT = 3478 ;

	public static final int DEFAULT_TLS_PORT = 5349 ;

	public static final int MAGIC_COOKIE = 0x2112A442 ;

	public static final int AFP_PORT = 548 ;
	
	public static final int RETRANSMIT_LIMIT = 10 ;

	private static final SecureRandom RANDOM = new SecureRandom() ;

	public static TransportAddress xorAddress( final TransportAddress pa , final TransactionId tid )
	{
		final byte[] bytes = pa.bytes ;
		final int    port  = pa.port ;

		// The port is XORed with the cookie's high 16 bits, 0x2112; e.g. port 3478 (0x0D96) gives
		// 0x2C84.
		final int res = port ^ ( MAGIC_COOKIE >> 16 ) ;

		// XORs in place with cookie bytes 21 12 A4 42 and, past them, with the 12 bytes of the
		// transaction id, so the caller's array changes; an IPv4 address takes the cookie alone.
		final long[] key = { MAGIC_COOKIE , tid.prefix , tid.suffix >> 32 , tid.suffix } ;
		for ( int i = 0 , ii = bytes.length / 4 ; i < ii ; i++ )
			for ( int j = 0 ; j < 4 ; j++ )
				bytes[4 * i + j] ^= ( key[i] >> 8 * ( 3 - j ) ) & 0xFF ;

		return new TransportAddress( bytes , res ) ;
	}

	public static TransactionId randomTransactionId( )
	{
		return randomTransactionId( true ) ;
	}

	public static TransactionId randomTransactionId( final boolean magic )
	{
		final SecureRandom r = RANDOM ;

		final long prefix = ( ( long ) MAGIC_COOKIE << 32 ) + ( r.nextLong() & 0xFFFFFFFFL ) ;
		final long suffix = r.nextLong() ;

		return new TransactionId( prefix , suffix ) ;
	}

	/**
	 * Utility class
	 */
	private StunMessages()
	{
	}
}
