package app.rtp.payload;

import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

/**
 * Adapts a parsed MediaDescription to IPresentation; each IMedia wraps one of its tracks.
 */
public final class Presentation implements IPresentation
{
	private final MediaDescription data ;

	public static Presentation parse( final String uri , final String sdpString )
	{
		// String.getBytes uses the platform default charset.
		return new Presentation( SdpDescription.parse( uri , sdpString.getBytes() ) ) ;
	}

	public static Presentation parse( final String uri , final byte[] sdpBytes )
	{
		return new Presentation( SdpDescription.parse( uri , sdpBytes ) ) ;
	}

	public static Presentation fromTracks( final String uri , final MediaTrackInfo[] trackInfos )
	{
		return null ;
	}

	public Presentation( final MediaDescription data )
	{
		this.data = data ;
	}

	public MediaDescription getData()
	{
		return data ;
	}

	/*
	 * IPresentation
	 */

	public String getUri( )
	{
		return data.getName() ;
	}

	public String getContentType()
	{
		return data.getControlUrl() ;
	}

	public Map<String, String> getInfo()
	{
		return data.getAttributes() ;
	}

	public IMedia getMedia( final int index )
	{
		// A new wrapper is built on every call, so repeated calls return distinct objects for the
		// same track.
		return new Media( data.getTrack( index ) ) ;
	}

	public int getNumberOfMedia()
	{
		return data.getTrackCount() ;
	}

	@Override
	public String toString()
	{
		return data.toString() ;
	}

	/**
	 * Inner class, so each Media keeps its Presentation for getPresentation.
	 */
	public final class Media implements IMedia
	{
		private final MediaDescription.MediaTrack track ;

		public Media( final MediaDescription.MediaTrack track )
		{
			this.track = track ;
		}

		public MediaDescription.MediaTrack getTrack()
		{
			return track ;
		}

		/*
		 * IMedia
		 */

		public IPresentation getPresentation()
		{
			return Presentation.this ;
		}

		public String getUri()
		{
			return track.getMediaType() ;
		}

		public MediaTrackInfo getTrackInfo()
		{
			final MediaTrackInfo[] trackInfos = track.getTrackInfos() ;
			// Only the first track info is exposed; null when the track has none.
			return trackInfos == null ? null : trackInfos[0] ;
		}

		public String getTransport()
		{
			return track.getCodec() ;
		}
	}
}
