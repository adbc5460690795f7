/*
 * Byte-level helpers for raw arrays and ByteArray views. They find an unsigned byte value, split a
 * buffer into text lines for a caller-supplied LineVisitor, and print bytes as upper-case hex,
 * either as a delimited list or as Java byte-cast literals. The ByteArray and whole-array
 * forEachLine overloads both feed the offset-and-length form, and the two shorter toHex overloads
 * feed the prefix-and-delimiter form.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

public final class ByteArrayEncoder
{
	public static final int LF = 0x0A ;
	
	public static final int CR = 0x0D ;

	public static int indexOf( final int ch , final byte[] array , final int off , final int end )
	{
		// An offset at or past the array end finds nothing, and a negative one starts at 0. The
		// end bound is not clamped, so it must not exceed array.length.
		if ( off >= array.length )
			return -1 ;

		for ( int i = off < 0 ? 0 : off ; i < end ; i++ )
			if ( ch == ( array[i] & 0xFF ) )
				return i ;

		return -1 ;
	}

	public static int lastIndexOf( final int ch , final byte[] array , final int off , final int end )
	{
		// Searches backward from end - 1 down to off. Unlike indexOf, neither bound is clamped.
		for ( int i = end - 1 ; i >= off ; i-- )
			if ( ch == ( array[i] & 0xFF ) )
				return i ;

		return -1 ;
	}

	public static interface LineVisitor
	{
		boolean accept( byte[] array , int off , int len ) ;
	}

	public static int forEachLine( final ByteArray ba , final LineVisitor visitor )
	{
		return forEachLine( ba.array , ba.offset , ba.length , visitor ) ;
	}

	public static int forEachLine( final byte[] array , final LineVisitor visitor )
	{
		return forEachLine( array , 0 , array.length , visitor ) ;
	}

	public static int forEachLine( final byte[] array , int off , final int len , final LineVisitor visitor )
	{
		// i starts one before off so that the pre-increment in the loop test visits off first.
		final int max = off + len ; int i = off - 1 ;

		while ( ++i < max )
		{
			// end of the line, before any line break characters
			final int eol = i ;

			switch ( array[i] & 0xFF )
			{
				case LF :
					// A break is LF, CR, LF CR or CR LF. The second byte of a pair is consumed so
					// that the pair ends one line, not two. For "ab\r\ncd" with off 0 and len 6, i
					// stops at 2 and steps to 3.
					if ( i < max - 1 && ( array[i + 1] & 0xFF ) == CR )
						i++ ;
					break ;

				case CR :
					if ( i < max - 1 && ( array[i + 1] & 0xFF ) == LF )
						i++ ;
					break ;

				default :
					continue ;
			}

			// The visitor gets the line without its break bytes, here bytes 0..1 of the example.
			// On false the walk stops, and the returned offset, 4 here, points just past that
			// break so a caller can resume there.
			if ( !visitor.accept( array , off , eol - off ) )
				// break and return next offset
				return i + 1 ;

			// The next line starts after the break, so two breaks in a row yield an empty line of
			// length 0.
			off = i + 1 ;
		}

		// Trailing bytes with no break form a last line whose visitor result is ignored. In the
		// example "cd" is visited and 6 is returned.
		if ( off < max )
			visitor.accept( array , off , max - off ) ;

		return max ;
	}

	public static String toHex( final ByteArray ba )
	{
		return toHex( ba , "0x" , "," ) ;
	}

	public static String toHex( final byte[] array , final String delim )
	{
		return array == null ? "" : toHex( new ByteArray( array ) , "0x" , delim ) ;
	}

	public static String toHex( final ByteArray ba , final String prefix , final String delim )
	{
		final StringBuilder sb = new StringBuilder( ba.length * ( 5 + delim.length() ) ) ;

		for ( int i = ba.offset , to = ba.offset + ba.length ; i < to ; i++ )
		{
			final String str = Integer.toHexString( ba.array[i] & 0xFF ).toUpperCase() ;

			// add prefix
			sb.append( prefix ) ;

			// Integer.toHexString gives one digit below 16, so 10 becomes "A" and is padded to
			// "0A".
			sb.append( str.length() < 2 ? "0" : "" ) ;

			sb.append( str ) ;

			if ( i < to - 1 )
				sb.append( delim ) ;
		}

		return sb.toString() ;
	}

	public static String toJavaLiteral( final ByteArray ba , final String delim , final int lineLen )
	{
		final StringBuilder sb = new StringBuilder( ba.length * ( 5 + delim.length() ) ) ;

		for ( int i = 0 , to = ba.length ; i < to ; i++ )
		{
			final String str = Integer.toHexString( ba.array[ba.offset + i] & 0xFF ).toUpperCase() ;

			// add prefix
			sb.append( "(byte) 0x" ) ;

			sb.append( str.length() < 2 ? "0" : "" ) ;

			sb.append( str ) ;

			if ( i < to - 1 )
			{
				sb.append( delim ) ;
				sb.append( " " ) ;

				// add wrap
				if ( i % lineLen == lineLen - 1 )
					sb.append( "\r\n" ) ;
			}
		}

		return sb.toString() ;
	}

	private ByteArrayEncoder()
	{
	}
}
