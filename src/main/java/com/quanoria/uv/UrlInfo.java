/*
 * Splits a url of the form
 * protocol:[//[user[:password]@]host][:port]/app/instance/scope[?parameters] into immutable parts
 * and rebuilds its text. parseUrl moves one cursor through the string, taking off query, protocol,
 * credentials, host, port and path in that order. It then passes the pieces to the main
 * constructor, which rejects a null protocol or a non-positive port and fills blank parts with
 * defaults. getApp and toString leave out instance and scope when they equal their defaults, and
 * equals compares parts ignoring case.
 */
package com.quanoria.uv;

import java.io.Serializable;

/**
 * UrlInfo.
 */
public final class UrlInfo implements Serializable
{
	private static final long   serialVersionUID        = 1L ;

	public static final String  DEFAULT_HOST            = "localhost" ;

	public static final String  DEFAULT_APPLICATION     = "" ;

	public static final String  DEFAULT_APPLICATION_INSTANCE = "_definst_" ;

	public static final String  DEFAULT_SCOPE_INSTANCE  = "/" ;

	public final String  protocol   ;

	public final String  username   ;

	public final String  password   ;

	public final String  host       ;

	public final int     port       ;

	public final String  app    ;

	public final String  instance   ;

	public final String  scope      ;

	public final String  parameters ;

	/**
	 * Parses given url.
	 */
	public static UrlInfo parseUrl( final String url , final int defaultPort )
	throws IllegalArgumentException
	{
		String username   = null ;
		String password   = null ;
		String host       = null ;
		String path       = null ;
		int    port       = defaultPort ;
		String app      = null ;
		String instance   = null ;
		String scope      = null ;
		String parameters = null ;
		
		String _s = url ;

		int _pp = _s.indexOf( '?' ) ;

		if ( _pp >= 0 )
		{
			parameters = _s.substring( _pp + 1 ) ;
			_s         = _s.substring( 0 ,  _pp ) ;
		}
		
		String protocol   ;

		try
		{
			_pp =  _s.indexOf( ':' ) ;

			// With no ':' the index is -1 and substring throws, which ends up as the
			// IllegalArgumentException below.
			protocol = _s.substring( 0 ,  _pp ) ;

			// The increment happens whether or not the "//" test passes, so for "rtsp:live" the
			// cursor still moves past the colon to 'l'. A url ending at "rtsp:" throws here.
			if ( _s.charAt( ++_pp ) == '/'
			  && _s.charAt( _pp + 1 ) == '/' )
			{
				_pp += 2 ;

				int _n = _s.indexOf( '/' , _pp ) ;
				String _u = _n < 0
					        ? _s.substring( _pp )
					        : _s.substring( _pp , _n ) ;

				if ( ( _n = _u.indexOf( '@' ) ) >= 0 )
				{
					String _u1 = _u.substring( 0 , _n ) ;
					int _l = _u1.indexOf( ':' , 0 ) ;

					if ( _l < 0 )
						username = _u1 ;
					else
					{
						username = _u1.substring( 0 , _l ) ;
						password = _u1.substring( _l + 1 ) ;
					}

					_u  = _u.substring( _n +1 ) ;
					// The cursor skips the credentials and '@', here 8 characters, moving from 7
					// to 15.
					_pp += _n + 1 ;
				}

				// A bracketed IPv6 host keeps its brackets. Otherwise the last ':' splits off the
				// port, giving "cam.local" in the example.
				if ( _u.charAt( 0 ) == '[' )
					host = _u.substring( 0 , _u.indexOf( ']' ) + 1 ) ;
				else if ( ( _n = _u.lastIndexOf( ':' ) ) < 0 )
					host = _u ;
				else
					host = _u.substring( 0 , _n ) ;
				
				// The cursor now sits on the port colon, at 24 in the example, or at the path when
				// there is no port.
				_pp += host.length() ;
			}

			if ( _pp < _s.length() && _s.charAt( _pp ) == ':' )
			{
				int _n  = _s.indexOf( '/' , _pp + 1 ) ;
				if ( _n < 0 )
				{
					// Non-numeric port text throws NumberFormatException, which becomes the
					// IllegalArgumentException below. Port 0 parses but is rejected by the
					// constructor with its own message.
					port = Integer.parseInt( _s.substring( _pp + 1 ) ) ;
					_pp  = _s.length() ;
				}
				else
				{
					port = _n < 0
						   ? Integer.parseInt( _s.substring( _pp + 1 ) )
						   : Integer.parseInt( _s.substring( _pp + 1 , _n ) ) ;
					_pp =  _n ;
				}
			}

			path = _s.substring( _pp ) ;

			if ( !path.isEmpty() && path.startsWith( "/" ) )
			{
				int _n = path.indexOf( '/' , 1 ) ;

				if ( _n >= 0 )
				{
					// For "/live/inst/scope/x", app is "live", instance is "inst" and scope is
					// "/scope/x". A path of "/live/" gives scope "/", which is the default.
					app   = path.substring( 1 ,  _n ) ;

					int _m = path.indexOf( '/' , _n + 1 ) ;
					if ( _m >= 0 )
					{
						instance = path.substring( _n + 1 , _m ) ;
						scope    = path.substring( _m ) ;
					}
					else
						scope    = path.substring( _n ) ;
				}
				else
					app = path.substring( 1 ) ;
			}
			else
				app   = path ;
		}
		catch ( Exception e )
		{
			// Every failure inside the try becomes this one IllegalArgumentException, and the
			// underlying exception is only printed to standard error.
			e.printStackTrace() ;
			throw new IllegalArgumentException( "Parameter url has wrong format. Please use: 'protocol:[//host][:port]/app/[instance[/scope]][?parameters]' format" ) ;
		}

		// Called outside the try, so the constructor's own IllegalArgumentException for a bad port
		// reaches the caller unchanged.
		return new UrlInfo( protocol , username , password , host , port , app , instance , scope , parameters ) ;
	}

	/**
	 * Creates url info instance.
	 * <p>
	 * @param protocol
	 * @param host
	 * @param port
	 * @param path
	 * @throws IllegalArgumentException
	 */
	public UrlInfo( final String protocol , final String host , final int port , final String path )
	{
		this( protocol , host , port , path , null , null , null ) ;
	}

	/**
	 * Creates url info instance.
	 * <p>
	 * @param protocol
	 * @param host
	 * @param port
	 * @param path
	 * @param instance
	 * @param scope
	 * @param parameters
	 * @throws IllegalArgumentException
	 */
	public UrlInfo( final String protocol , final String host , final int port , final String path , final String instance , final String scope , final String parameters )
	{
		this( protocol , null , null , host , port , path , instance , scope , parameters ) ;
	}

	/**
	 * Creates url info instance.
	 * <p>
	 * @param protocol
	 * @param username
	 * @param password
	 * @param host
	 * @param port
	 * @param path
	 * @param instance
	 * @param scope
	 * @param parameters
	 * @throws IllegalArgumentException
	 */
	public UrlInfo( final String protocol , final String username , final String password , final String host , final int port , final String path , final String instance , final String scope , final String parameters )
	{
		if ( protocol == null )
			throw new IllegalArgumentException( "Parameter 'protocol' is null" ) ;
		
		if ( port <= 0 )
			throw new IllegalArgumentException( "Parameter 'port' is invalid: " + port ) ;

		this.protocol   = protocol ;
		this.username   = username ;
		this.password   = password ;
		// Blank host, app, instance and scope are swapped for the defaults, so after construction
		// none of them is ever null.
		this.host       = host == null || host.trim().length() == 0 ? DEFAULT_HOST : host ;
		this.port       = port ;
		this.app    = path == null || path.trim().length() == 0 ? DEFAULT_APPLICATION : path ;
		this.instance   = instance == null || instance.trim().length() == 0 ? DEFAULT_APPLICATION_INSTANCE : instance ;
		this.scope      = scope == null || scope.trim().length() == 0 ? DEFAULT_SCOPE_INSTANCE : scope ;
		this.parameters = parameters ;
	}

	/**
	 * Returns the application part of this url info: the app, followed by
	 * instance and scope where they differ from the defaults, and the parameters.
	 */
	public String getApp()
	{
		// For the example url this yields "live/inst/scope/x?token=1". With default instance and
		// scope and no parameters it is just "live".
		final StringBuffer sb = new StringBuffer( 128 ) ;

		sb.append     ( app    ) ;

		if ( instance != null && !DEFAULT_APPLICATION_INSTANCE.equals( instance ) )
			sb.append ( '/' ).append( instance ) ;
		if ( scope != null && !DEFAULT_SCOPE_INSTANCE.equals( scope ) )
			sb.append ( scope    ) ;
		if ( parameters != null )
			sb.append ( '?' ).append( parameters ) ;

		return sb.toString() ;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode( )
	{
		// protocol is compared ignoring case in equals
		return protocol.toLowerCase( java.util.Locale.ENGLISH ).hashCode() + port ;
	}

	@Override
	public boolean equals( final Object obj )
	{
		if ( obj == null )
			return false ;

		if ( obj == this )
			return true ;

		if ( !( obj instanceof UrlInfo ) )
			return false ;

		// Every string part, password included, is compared ignoring case, and parameters are not
		// compared at all. This matches hashCode, which only uses protocol and port.
		final UrlInfo other = ( UrlInfo ) obj ;

		// protocol

		if ( !protocol.equalsIgnoreCase( other.protocol ) )
			return false ;

		// host

		if ( !host.equalsIgnoreCase( other.host ) )
			return false ;

		// port

		if ( port != other.port )
			return false ;

		// app

		if ( !app.equalsIgnoreCase( other.app ) )
			return false ;

		// instance

		if ( instance == null )
		{
			if ( other.instance != null )
				return false ;
		}
		else if ( !instance.equalsIgnoreCase( other.instance ) )
			return false ;

		// scope

		if ( scope == null )
		{
			if ( other.scope != null )
				return false ;
		}
		else if ( !scope.equalsIgnoreCase( other.scope ) )
			return false ;

		// username

		if ( username == null )
		{
			if ( other.username != null )
				return false ;
		}
		else if ( !username.equalsIgnoreCase( other.username ) )
			return false ;

		// password

		if ( password == null )
		{
			if ( other.password != null )
				return false ;
		}
		else if ( !password.equalsIgnoreCase( other.password ) )
			return false ;

		return true ;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString( )
	{
		final StringBuffer sb = new StringBuffer( 128 ) ;

		sb.append ( protocol ).append  ( ':' )
		  .append ( "//"     ) ;

		// Credentials are written only when both username and password are set.
		if ( username != null && password != null )
			sb.append ( username ).append ( ':' ).append ( password ).append ( '@' ) ;

		if ( host != null )
			sb.append ( host ) ;
		if ( port > 0 )
			sb.append ( ':' ).append ( port ) ;

		sb.append ( '/' ) ;
		sb.append     ( app    ) ;

		if ( instance != null && !DEFAULT_APPLICATION_INSTANCE.equals( instance ) )
			sb.append ( '/' ).append( instance ) ;
		if ( scope != null && !DEFAULT_SCOPE_INSTANCE.equals( scope ) )
			sb.append ( scope    ) ;
		
		if ( parameters != null )
			sb.append ( '?' ).append( parameters ) ;

		return sb.toString() ;
	}
}
