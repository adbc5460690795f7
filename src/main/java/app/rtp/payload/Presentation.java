/*
 * Adapts a MediaDescription to the IPresentation interface, and each IPresentation call reads
 * straight from it. Instances come from parsing SDP text or bytes through SdpDescription.parse, or
 * from fromTracks, which builds an SDP session through RtpCodecs with one media entry per track.
 * getMedia wraps the indexed track in a new inner Media that links back to this Presentation.
 */
package app.rtp.payload;

import app.rtp.payload.SessionDescription.SdpSession;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Presentation implements IPresentation
{
	private final MediaDescription data ;

	public static Presentation parse( final String uri , final String sdpString )
	{
		// getBytes() uses the platform default charset.
		return new Presentation( SdpDescription.parse( uri , sdpString.getBytes() ) ) ;
	}

	public static Presentation parse( final String uri , final byte[] sdpBytes )
	{
		return new Presentation( SdpDescription.parse( uri , sdpBytes ) ) ;
	}

	public static Presentation fromTracks( final String uri , final MediaTrackInfo[] trackInfos )
	{
		// Only the host of the uri is used; 554 is just the default port the parser needs when the
		// uri names none.
		final SdpSession session = RtpCodecs.createSession( System.currentTimeMillis() , UrlInfo.parseUrl( uri , 554 ).host , "Session" ) ;
		// A single time block of 0 and 0 is added before the media entries.
		session.timeBlocks.add( new SdpSession.SdpTimeBlock( 0 , 0 ) ) ;
		for ( int i = 0 ; i < trackInfos.length ; i++ )
		{
			// H.264 video and AAC audio, one media each, with dynamic payload types from 96
			final MediaTrackInfo track = trackInfos[i] ;
			// Payload types follow the track order, so the third track (i = 2) gets 98.
			final int payloadType = 96 + i ;
			final Map<String, String> formatParams = new LinkedHashMap<String, String>() ;
			RtpCodecs.fillFormatParameters( formatParams , track.codec , track.codecConfig ) ;
			final SdpSession.SdpMedia media ;
			// Any track whose type is not VIDEO takes the audio branch.
			if ( track.type == MediaTrackInfo.VIDEO )
				media = RtpCodecs.setRtpMap( RtpCodecs.createVideoMedia( payloadType ) , payloadType , formatParams , "H264" , 90000 ) ;
			else
				media = RtpCodecs.setRtpMap( RtpCodecs.createAudioMedia( payloadType ) , payloadType , formatParams , "mpeg4-generic" ,
						AAC_SAMPLING_RATES[( ( track.codecConfig[0] & 7 ) << 1 ) | ( ( track.codecConfig[1] & 0xFF ) >> 7 )] ) ;
			session.mediaList.add( RtpCodecs.setControl( media , "trackID=" + i ) ) ;
		}
		return new Presentation( new SdpDescription( uri , session ) ) ;
	}

	/**
	 * The sampling rates of an AAC AudioSpecificConfig, by its frequency index.
	 */
	private static final int[] AAC_SAMPLING_RATES = { 96000 , 88200 , 64000 , 48000 , 44100 , 32000 , 24000 , 22050 , 16000 , 12000 ,
			11025 , 8000 , 7350 } ;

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
			// Refers to the enclosing Presentation this Media was created by.
			return Presentation.this ;
		}

		public String getUri()
		{
			return track.getControl() ;
		}

		public MediaTrackInfo getTrackInfo()
		{
			final MediaTrackInfo[] trackInfos = track.getTrackInfos() ;
			// Only the first track info is returned, or null when the track has none.
			return trackInfos == null ? null : trackInfos[0] ;
		}

		public String getTransport()
		{
			return track.getCodec() ;
		}
	}
}
