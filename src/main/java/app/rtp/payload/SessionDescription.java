/*
 * Holds an in-memory SDP model: attribute and parameter names as constants, plus nested mutable
 * classes for a session, its media lines, its time ranges and its repeat blocks. Sessions are
 * filled through public fields or setters. Equality for every nested type is delegated to
 * SdpComparator, and a session's text form comes from SdpCodec.toText. Session-level attributes
 * map a name to one value, while media parameters map a name to an ordered array of values, so one
 * media line can carry several rtpmap or fmtp lines, one per payload type.
 */
package app.rtp.payload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionDescription {

    /* SDP parameter names. */

    public static final String CLIP_RECT   = "cliprect";
    public static final String CONTROL     = "control";
    public static final String FRAME_RATE  = "framerate";
    public static final String FRAME_SIZE  = "framesize";
    public static final String FMTP        = "fmtp";
    public static final String RANGE       = "range";
    public static final String RTP_MAP     = "rtpmap";
    
    /* Codec parameters. */
    
    public static final String CONFIG                    = "config";
    /**
     * These names are matched inside attribute values by RtpCodecs: "now" and "npt" in the range
     * attribute, the others as fmtp keys.
     */
    public static final String NOW                       = "now";
    public static final String NPT                       = "npt";
    public static final String PROFILE_LEVEL_ID          = "profile-level-id";
    public static final String SPROP_PARAMETER_SETS      = "sprop-parameter-sets";

    public static final class SdpSession {

        public static final class SdpMedia {

            public static final String MEDIA_AUDIO   = "audio";
            public static final String MEDIA_VIDEO   = "video";
            public static final String PROTO_RTP_AVP = "RTP/AVP";

            public final String type;
            public final String port;
            public final String protocol;
            public final String formats; // Space-separated RTP payload format IDs.

            public String control = null;
            public String clipRect = null;
            /**
             * setRtpMap only stores this field and clockRate; it adds no rtpmap entry to
             * parameters.
             */
            public String rtpMapEncoding = null;
            public int clockRate = 0;
            public String encryptionKey = null;
            public byte[] encryptionData = null;
            /**
             * Maps each parameter name to all its values in insertion order. RtpCodecs reads the
             * rtpmap and fmtp arrays from here and matches entries by their leading payload id.
             */
            public Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

            public SdpMedia(final String type, final String port, final String protocol, final String formats) {
                this.type = type;
                this.port = port;
                this.protocol = protocol;
                this.formats = formats;
            }

            public void setControl(final String control) {
                this.control = control;
            }
            
            public void setClipRect(final String clipRect) {
                this.clipRect = clipRect;
            }
            
            public void setRtpMap(final String encoding, final int clockRate) {
                this.rtpMapEncoding = encoding;
                this.clockRate = clockRate;
            }

            public void setEncryptionKey(final String key, final byte[] data) {
                encryptionKey = key;
                encryptionData = data;
            }

            public void addParameter(final String parameterName,
                                     final String parameterValue) {
                // Appends rather than replaces. A first value creates a one-element array;
                // otherwise a new array one element longer is passed to ArrayUtils.append with the
                // old values and the new one, and the result replaces the map entry.
                String[] params = parameters.get(parameterName);
                if (params == null)
                    params = new String[] { parameterValue };
                else
                    params = ArrayUtils.append(new String[params.length + 1], params, parameterValue);
                parameters.put(parameterName, params);
            }

            @Override
            public int hashCode() {
                // Only the protocol feeds the hash, so all media with the same protocol share a
                // bucket; SdpComparator.equalMedia decides whether two are equal.
                return protocol.hashCode();
            }

            @Override
            public boolean equals(final Object object) {
                // Null and foreign types are rejected first, so the comparator always receives two
                // SdpMedia objects.
                if (object == null)
                    return false;
                if (object == this)
                    return true;
                if (!(object instanceof SdpMedia))
                    return false;
                return SdpComparator.equalMedia(this, (SdpMedia)object);
            }
            
        } // SdpMedia

        /**
         * A start and stop pair held in the session's timeRanges list; both values are fixed at
         * construction.
         */
        public static final class SdpTimeRange {

            public final long startTime;
            public final long stopTime;

            public SdpTimeRange(final long startTime, final long stopTime) {
                this.startTime = startTime;
                this.stopTime = stopTime;
            }

            @Override
            public int hashCode() {
                // The sum is cast to int, so it only groups values for hashing; equality comes
                // from SdpComparator.equalZone.
                return (int)(startTime + stopTime);
            }

            @Override
            public boolean equals(final Object object) {
                if (object == null)
                    return false;
                if (object == this)
                    return true;
                if (!(object instanceof SdpTimeRange))
                    return false;
                return SdpComparator.equalZone(this, (SdpTimeRange)object);
            }

        } // SdpTimeRange

        /**
         * A time block with fixed start and stop times and a list of repeat entries that grows
         * through addMedia.
         */
        public static final class SdpTimeBlock {

            public static final class SdpRepeat {

                public final long repeatInterval;
                public final long activeDuration;
                /**
                 * The offsets array is stored as passed.
                 */
                public final long[] offsets;

                public SdpRepeat(final long repeatInterval, final long activeDuration, final long[] offsets) {
                    this.repeatInterval = repeatInterval;
                    this.activeDuration = activeDuration;
                    this.offsets = offsets;
                }

                @Override
                public int hashCode() {
                    return (int)(repeatInterval + activeDuration);
                }

                @Override
                public boolean equals(final Object object) {
                    if (object == null)
                        return false;
                    if (object == this)
                        return true;
                    if (!(object instanceof SdpRepeat))
                        return false;
                    return SdpComparator.equalRepeat(this, (SdpRepeat)object);
                }

            } // SdpRepeat

            public final long blockStart;
            public final long blockStop;
            public final List<SdpRepeat> mediaBlocks;

            public SdpTimeBlock(final long blockStart, final long blockStop) {
                this.blockStart = blockStart;
                this.blockStop = blockStop;
                // Starts with room for four repeats and grows as needed.
                mediaBlocks = new ArrayList<SdpRepeat>(4);
            }

            public void addMedia(final SdpRepeat repeat) {
                mediaBlocks.add(repeat);
            }

            @Override
            public int hashCode() {
                return (int)(blockStart + blockStop);
            }

            @Override
            public boolean equals(final Object object) {
                if (object == null)
                    return false;
                if (object == this)
                    return true;
                if (!(object instanceof SdpTimeBlock))
                    return false;
                return SdpComparator.equalTimeDescription(this, (SdpTimeBlock)object);
            }

        } // SdpTimeBlock

        public int version = 0;
        public String username = null;
        /**
         * Set together with username and address by setOrigin.
         */
        public long sessionId = 0, sessionVersion = 0;
        public String address = null;
        public String sessionName = null;
        public String sessionInfo = null;
        public String uri = null;
        public String connectionNetType = null;
        public String connectionAddress = null;
        public String bandwidthType = null;
        public String bandwidthValue = null;
        /**
         * RtpCodecs.createSession puts the session address here.
         */
        public String email = null;
        public String mediaKind = null;
        public int mediaPort = 0;
        public List<SdpTimeBlock> timeBlocks = new ArrayList<SdpTimeBlock>();
        public List<SdpTimeRange> timeRanges = new ArrayList<SdpTimeRange>();
        public String encryptionKey = null;
        public byte[] encryptionData = null;
        /**
         * Session-level attributes with one value per name; RtpCodecs reads the range attribute
         * from here.
         */
        public Map<String, String> attributes = new HashMap<String, String>();
        /**
         * Media lines in insertion order.
         */
        public List<SdpMedia> mediaList = new ArrayList<SdpMedia>();

        public void setVersion(final int version) {
            this.version = version;
        }

        public void setOrigin(final String username,
                              final long sessionId, final long sessionVersion,
                              final String address) {
            this.username = username;
            this.sessionId = sessionId;
            this.sessionVersion = sessionVersion;
            this.address = address;
        }

        public void setSessionName(final String sessionName) {
            this.sessionName = sessionName;
        }

        public void setSessionInfo(final String sessionInfo) {
            this.sessionInfo = sessionInfo;
        }

        public void setConnection(final String connectionNetType,
                                  final String connectionAddress) {
            this.connectionNetType = connectionNetType;
            this.connectionAddress = connectionAddress;
        }

        public void setBandwidth(final String bandwidthType, final String bandwidthValue) {
            this.bandwidthType = bandwidthType;
            this.bandwidthValue = bandwidthValue;
        }

        public void setEmail(final String email) {
            this.email = email;
        }

        public void setMedia(final String mediaKind, final int mediaPort) {
            this.mediaKind = mediaKind;
            this.mediaPort = mediaPort;
        }

        public void setEncryption(final String encryptionKey, final byte[] encryptionData) {
            this.encryptionKey = encryptionKey;
            this.encryptionData = encryptionData;
        }

        @Override
        public int hashCode() {
            // A session without a username hashes to 0.
            return username == null ? 0 : username.hashCode();
        }

        @Override
        public boolean equals(final Object object) {
            if (object == null)
                return false;
            if (object == this)
                return true;
            if (!(object instanceof SdpSession))
                return false;
            return SdpComparator.equalSession(this, (SdpSession)object);
        }

        @Override
        public String toString() {
            // The text form comes from SdpCodec, so printing a session serializes it.
            return SdpCodec.toText(this);
        }

    } // SdpSession

    private SessionDescription() {}

}
