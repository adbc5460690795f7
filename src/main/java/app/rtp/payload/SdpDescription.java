package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A pass-through adapter wrapping a given SDP description instance.
 */
public final class SdpDescription implements MediaDescription {

    /**
     * Parses a given source bytes and constructs a media description with the
     * provided name. This is a factory of media descriptions.
     *  
     * @param source
     *            the source name
     * @param bytes
     *            the bytes of SDP description
     * @return the media description instance
     */
    public static SdpDescription parse(String source, byte[] bytes) {
        // Only the first parsed session is used; any others are ignored.
        final SessionDescription.SdpSession[] sessions = SdpCodec.parse(new ByteArray(bytes));
        // The source name later serves as the base for relative track controls.
        return new SdpDescription(source, sessions[0]);
    }

    private final String name;
    private final SessionDescription.SdpSession description;

    /**
     * Constructs an SDP description instance.
     * 
     * @param name
     *            the description name
     * @param description
     *            the description instance
     */
    public SdpDescription(String name, SessionDescription.SdpSession description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the underlying SDP description.
     * 
     * @return the description object
     */
    public SessionDescription.SdpSession getDescription() {
        return description;
    }
    
    // MediaDescription
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getControlUrl() {
        return "application/sdp";
    }
    
    @Override
    public Map<String, String> getAttributes() {
        // Insertion-ordered; currently holds only the session name.
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("name", description.sessionName);
        return attributes;
    }
    
    @Override
    public MediaTrack getTrack(int index) {
        // Valid indexes are 0 to getTrackCount() - 1.
        if (index < 0 || index >= description.mediaList.size()) {
            throw new IllegalArgumentException("Parameter 'id' is invalid: " + index);
        }
        // Each call builds a new track, so cached infos are not shared between calls.
        return new SdpTrack(index, description.mediaList.get(index));
    }

    @Override
    public int getTrackCount() {
        return description.mediaList.size();
    }
    
    // Object
    @Override
    public String toString() {
        return description.toString();
    }
    
    // SdpTrack
    final class SdpTrack implements MediaDescription.MediaTrack {

        private final int index;
        private final SessionDescription.SdpSession.SdpMedia media;
        private MediaTrackInfo[] cachedInfos = null;
        
        public SdpTrack(int index, SessionDescription.SdpSession.SdpMedia media) {
            this.index = index;
            this.media = media;
        }
        
        @Override
        public MediaDescription getSession() {
            return SdpDescription.this;
        }

        @Override
        public String getMediaType() {
            return media.type;
        }

        @Override
        public String getControl() {
            // Only the first control value is used.
            final String control = media.parameters.get("control")[0];
            final String base = SdpDescription.this.getName();
            // A control containing "://" is used as is. Otherwise it is joined to the name:
            // "media" plus "track1" gives "media/track1", and a trailing slash is not doubled.
            return control.contains("://") ? control : base + (base.endsWith("/") ? "" : "/") + control;
        }

        @Override
        public String getCodec() {
            return media.protocol;
        }
        
        @Override
        public MediaTrackInfo[] getTrackInfos() {
            // Computed on first use and then reused; the cache has no synchronization.
            if (cachedInfos == null) {
                return cachedInfos = RtpCodecs.createTrackInfos(index, description, media);
            } else {
                return cachedInfos;
            }
        }

    }

}
