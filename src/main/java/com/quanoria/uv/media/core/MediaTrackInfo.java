package com.quanoria.uv.media.core;

import app.rtp.payload.AudioCodecs;
import app.rtp.payload.VideoCodecs;

/**
 * Audio, video or data track information.
 * 
 * 
 */
public class MediaTrackInfo {

    /**
     * Audio track type.
     */
    static public final int    AUDIO       = 0;

    /**
     * Video track type.
     */
    static public final int    VIDEO       = 1;

    /**
     * Data track type.
     */
    static public final int    DATA        = 2;

    /**
     * Both audio and video track.
     */
    static public final int    AUDIO_VIDEO = 3;

    /**
     * Track identifier.
     */
    public final int           id;

    /**
     * Track type.
     */
    public final int           type;

    /**
     * Track codec.
     */
    public final int           codec;

    /**
     * Optional codec configuration as a byte stream.
     */
    public final byte[]        codecConfig;

    /**
     * Start time.
     */
    public final long          start;

    /**
     * Duration. -1 if not applicable.
     */
    public final long          duration;

    /**
     * Number of frames. -1 if not applicable.
     */
    public final long          frames;

    /**
     * @return textual representation of the specified track type.
     */
    static public String getTrackTypeDescription ( int type ) {
        // AUDIO_VIDEO has no case of its own and is reported as "unknown".
        switch ( type ) {
        case MediaTrackInfo.AUDIO:
            return "audio";

        case MediaTrackInfo.VIDEO:
            return "video";

        case MediaTrackInfo.DATA:
            return "data";

        default:
            break;
        }

        return "unknown";
    }

    /**
     * @return textual representation of the specified codec.
     */
    static public String getCodecDescription ( int format ) {
        // Video names are tried first, then audio names, then data codecs. If an identifier
        // appears in more than one table, the first match wins.
        String description = VideoCodecs.codecName( format );
        if ( description != null ) {
            return description;
        }

        description = AudioCodecs.codecName( format );
        if ( description != null ) {
            return description;
        }

        switch ( format ) {
            case DataCodec.AMF:
                return "AMF";

            default:
                return "Unknown";
        }
    }

    /**
     * codecConfig is stored as given, with no copy, so changes made by the caller show through.
     */
    public MediaTrackInfo ( int id , int type , int codec , byte[] codecConfig , long start , long duration ,
            long frames ) {
        this.id = id;
        this.type = type;
        this.codec = codec;
        this.codecConfig = codecConfig;
        this.start = start;
        this.duration = duration;
        this.frames = frames;
    }

    public MediaTrackInfo ( int id , int type , int codec , byte[] codecConfig ) {
        // Start is 0. Duration and frames are -1, meaning not applicable.
        this( id , type , codec , codecConfig , 0L , -1L , -1L );
    }

    /**
     * equals is inherited, so two tracks with the same id are still unequal. Equal hash codes only
     * group them.
     */
    @Override
    public int hashCode () {
        return this.id;
    }

    @Override
    public String toString () {
        StringBuilder builder = new StringBuilder( "MediaTrackInfo [id=" );
        builder.append( this.id ).append( ",type=" );
        builder.append( getTrackTypeDescription( this.type ) ).append( ",codec=" );
        builder.append( getCodecDescription( this.codec ) ).append( ",duration=" );
        builder.append( this.duration ).append( ",frames=" );
        builder.append( this.frames ).append( "]" );

        return builder.toString();
    }
}
