package app.rtp.payload;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

/**
 * Media description.
 */
public interface MediaDescription {

    /**
     * Returns this media description name.
     * 
     * @return the name.
     */
    String getName();

    /**
     * Returns the control uri of this media description.
     */
    String getControlUrl();

    /**
     * Returns map of parsed SDP attributes;
     */
    Map<String, String> getAttributes();

    /**
     * Returns track with specified index.
     * 
     * @param trackIndex
     *            the track index, [0,{@link #getTrackCount()}[.
     * @return the track.
     */
    MediaTrack getTrack(int trackIndex);

    /**
     * Returns the number of media tracks.
     * 
     * @return the number of tracks.
     */
    int getTrackCount();

    // inner

    /**
     * Media description track, contained within a media descriptor session.
     */
    public interface MediaTrack {

        /**
         * Returns media descriptor of this track.
         * 
         * @return media descriptor
         */
        MediaDescription getSession();

        /**
         * Returns media type of this track.
         * 
         * @return the media type
         */
        String getMediaType();

        /**
         * Returns codec identifier.
         * 
         * @return the codec id
         */
        String getCodec();

        /**
         * Returns the control uri of this media description.
         */
        String getControl();

        /**
         * Returns an array contained media attributes.
         * 
         * @return the array of track infos
         */
        MediaTrackInfo[] getTrackInfos();

    }

}
