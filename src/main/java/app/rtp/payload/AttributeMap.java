/*
 * Static helpers for reading and writing a map keyed by RtspHeader through plain header-name
 * strings. get and put turn the name into its key with the HeaderIndex singleton's lookup before
 * they touch the map. keys wraps the map's key-set iterator so that callers see only each header's
 * name, and removal through it is refused.
 */
package app.rtp.payload;

import java.util.Iterator;
import java.util.Map;

public final class AttributeMap
{
	public static String get( final Map<RtspHeader, String> map , final String name )
	{
		return map.get( HeaderIndex.getInstance().lookup( name ) ) ;
	}

	public static Iterator<String> keys( final Map<RtspHeader, String> map )
	{
		return new KeyIterator( map.keySet().iterator() ) ;
	}

	public static String put( final Map<RtspHeader, String> map , final String key , final String value )
	{
		return map.put( HeaderIndex.getInstance().lookup( key ) , value ) ;
	}

	/**
	 * Utility class
	 */
	private AttributeMap()
	{
	}

	/**
	 * KeyIterator
	 */
	static class KeyIterator implements Iterator<String>
	{
		private final Iterator<RtspHeader> keys ;

		public KeyIterator( final Iterator<RtspHeader> keys )
		{
			this.keys = keys ;
		}

		/*
		 * Iterator
		 */

		public boolean hasNext()
		{
			return keys.hasNext() ;
		}

		public String next()
		{
			// Only the name field of each key is returned, so callers never get the RtspHeader
			// objects themselves.
			return keys.next().name ;
		}

		public void remove()
		{
			throw new UnsupportedOperationException() ;
		}
	}
}
