/*
 * Translates between SDP media descriptions and track descriptions in both directions. On the
 * reading side, createTrackInfos splits a media line's payload ids, looks up each id's rtpmap and
 * fmtp values, and passes them to createStaticTrack or createDynamicTrack, with start and stop
 * times taken from the session's npt range. On the writing side, createSession, the media
 * factories and the set* helpers append attributes to an SdpMedia and return it for chaining, and
 * fillFormatParameters turns a track's codec extra data back into fmtp parameters.
 * parseSpropParameterSets with buildAvcDecoderConfig, and the H.264 branch of
 * fillFormatParameters, convert between sprop-parameter-sets text and one binary decoder
 * configuration layout.
 */
package app.rtp.payload;

import app.rtp.payload.SessionDescription.SdpSession;
import app.rtp.payload.SessionDescription.SdpSession.SdpMedia;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static app.rtp.payload.SessionDescription.CLIP_RECT;
import static app.rtp.payload.SessionDescription.CONFIG;
import static app.rtp.payload.SessionDescription.CONTROL;
import static app.rtp.payload.SessionDescription.FMTP;
import static app.rtp.payload.SessionDescription.FRAME_RATE;
import static app.rtp.payload.SessionDescription.FRAME_SIZE;
import static app.rtp.payload.SessionDescription.NOW;
import static app.rtp.payload.SessionDescription.NPT;
import static app.rtp.payload.SessionDescription.PROFILE_LEVEL_ID;
import static app.rtp.payload.SessionDescription.RANGE;
import static app.rtp.payload.SessionDescription.RTP_MAP;
import static app.rtp.payload.SessionDescription.SPROP_PARAMETER_SETS;
import static app.rtp.payload.SessionDescription.SdpSession.SdpMedia.MEDIA_AUDIO;
import static app.rtp.payload.SessionDescription.SdpSession.SdpMedia.MEDIA_VIDEO;
import static app.rtp.payload.SessionDescription.SdpSession.SdpMedia.PROTO_RTP_AVP;

public final class RtpCodecs {

    /**
     * Start 0 and stop -1. parseNptRange returns this same array when no usable npt range exists,
     * and createTrackInfos only reads its two elements.
     */
    private static final long[] DEFAULT_RANGE = new long[] {0, -1};

    /**
     * Returns one entry per payload id in media.formats, in the same order. An entry is null when
     * its id is neither a handled static type nor a handled dynamic codec. Example: formats "96 0"
     * with rtpmap value "96 H264/90000" gives an H.264 track for 96 and, since 0 has no rtpmap
     * line, the static PCMU track.
     */
    public static MediaTrackInfo[] createTrackInfos(final int id,
                                                    final SdpSession session,
                                                    final SdpMedia media)
    {
        final String[] fmtp = media.parameters.get(FMTP);
        final String[] rtpmap = media.parameters.get(RTP_MAP);

        final String[] formatIds = media.formats.split(" "); // Space-separated RTP payload format IDs.
        // Computed once, so every track of this media shares the same start and stop times.
        final long[] range = parseNptRange(session);
        final MediaTrackInfo[] trackInfos = new MediaTrackInfo[formatIds.length];

        for (int i = 0; i < formatIds.length; i++) {
            final String formatId = formatIds[i];
            // An id that is not a number becomes payload type -1, which createStaticTrack maps to
            // null.
            final int payloadType = parseIntOrDefault(formatId, -1);
            // Whether an rtpmap line exists, not the numeric value of the id, decides between the
            // static and dynamic paths.
            final String rtpmapLine = findAttributeWithPrefix(formatId, rtpmap);
            if (rtpmapLine == null)
                trackInfos[i] = createStaticTrack(id, range[0], range[1], payloadType);
            else {
                final String fmtpLine = findAttributeWithPrefix(formatId, fmtp);
                // Only the text after the first space is parsed, which drops the leading payload
                // id. A missing fmtp line yields an empty map, so createDynamicTrack can call get
                // without null checks.
                final Map<String, String> formatParams = fmtpLine == null ? new HashMap<String, String>() : SdpCodec.parseAttributes(fmtpLine.substring(fmtpLine.indexOf(' ') + 1));
                // The rtpmap value also loses its payload id, e.g. "96 H264/90000" is passed as
                // "H264/90000".
                trackInfos[i] = createDynamicTrack(id, range[0], range[1], payloadType, rtpmapLine.substring(rtpmapLine.indexOf(' ') + 1), formatParams);
            }
        }

        return trackInfos;
    }

    /**
     * Maps the static payload types in the switch to fixed codec names and clock rates, with no
     * extra data, duration -1 and no format parameters. Any other value, including -1 from an
     * unparsable id, returns null.
     */
    public static SdpTrackInfo createStaticTrack(final int id,
                                                 final long startTime,
                                                 final long stopTime,
                                                 final int payloadType)
    {
        // Static payload types; the second and third arguments are the media type and codec id of the track.
        switch (payloadType) {
        case  0: return new SdpTrackInfo(id, MediaTrackInfo.AUDIO, AudioCodecs.PCM_MULAW, null, startTime, stopTime, -1, payloadType, "PCMU" , 8000, null);
        case  8: return new SdpTrackInfo(id, MediaTrackInfo.AUDIO, AudioCodecs.PCM_ALAW, null, startTime, stopTime, -1, payloadType, "PCMA" , 8000, null);
        case 31: return new SdpTrackInfo(id, MediaTrackInfo.VIDEO, VideoCodecs.H261, null, startTime, stopTime, -1, payloadType, "H261" , 90000, null);
        // Type 33 carries audio and video together, so it gets the combined media type and codec
        // id -1.
        case 33: return new SdpTrackInfo(id, MediaTrackInfo.AUDIO_VIDEO, -1, null, startTime, stopTime, -1, payloadType, "MP2T" , 90000, null);
        case 34: return new SdpTrackInfo(id, MediaTrackInfo.VIDEO, VideoCodecs.H263, null, startTime, stopTime, -1, payloadType, "H263" , 90000, null);
        }
        return null;
    }

    /**
     * Chooses the codec by the encoding name before the first '/', compared without regard to
     * case. Only H264 and mpeg4-generic are handled; other names return null. rtpmap must contain
     * '/', otherwise substring(0, -1) throws.
     */
    public static SdpTrackInfo createDynamicTrack(final int id,
                                                  final long startTime,
                                                  final long stopTime,
                                                  final int payloadType,
                                                  final String rtpmap,
                                                  final Map<String, String> formatParams)
    {
        // Dynamic payload format - the codec comes from the rtpmap attribute value after the payload type, e.g. "H264/90000".

        final int clockRate;
        final int codecDelimPos = rtpmap.indexOf('/'); // Delimits clock rate in "rtpmap" item of the format "<encoding name>/<clock rate>[/<encoding parameters>]".
        // The search starts after the first '/' and gives -1 when there are no encoding
        // parameters.
        final int paramsDelimPos = rtpmap.indexOf('/', codecDelimPos + 1); // Delimits encoding parameters in the "rtpmap" item.
        final String codecName = rtpmap.substring(0, codecDelimPos);

        if (codecName.equalsIgnoreCase("H264")) {
            // The clock rate is the text between the two '/' characters, or up to the end when
            // there is no second one. Text that is not a number falls back to 90000. Example:
            // "H264/90000" has its '/' at index 4 and no second one, which gives 90000.
            clockRate = parseIntOrDefault(paramsDelimPos < 0 ? rtpmap.substring(codecDelimPos + 1) : rtpmap.substring(codecDelimPos + 1, paramsDelimPos), 90000);
            // The decoder configuration record comes from sprop-parameter-sets and is null when
            // that parameter is absent or has no comma.
            return new SdpTrackInfo(id, MediaTrackInfo.VIDEO, VideoCodecs.H264, parseSpropParameterSets(formatParams.get("sprop-parameter-sets")), startTime, stopTime, -1, payloadType, "H264", clockRate, formatParams);
        } else if (codecName.equalsIgnoreCase("mpeg4-generic")) {
            // Same clock-rate rule with a 44100 fallback. Example: "mpeg4-generic/48000/2" has '/'
            // at 13 and 19, so "48000" is parsed and "2" is ignored.
            clockRate = parseIntOrDefault(paramsDelimPos < 0 ? rtpmap.substring(codecDelimPos + 1) : rtpmap.substring(codecDelimPos + 1, paramsDelimPos), 44100);
            final String mode = formatParams.get("mode");
            final String config = formatParams.get(CONFIG);
            // Both AAC modes produce the same audio track, with the config parameter decoded from
            // hex. Any other mode, including none, is treated as MPEG-4 Part 2 video without extra
            // data.
            if ("AAC-hbr".equalsIgnoreCase(mode))
                return new SdpTrackInfo(id, MediaTrackInfo.AUDIO, AudioCodecs.AAC, hexToBytes(config), startTime, stopTime, -1, payloadType, "mpeg4-generic", clockRate, formatParams);
            else if ("AAC-lbr".equalsIgnoreCase(mode))
                return new SdpTrackInfo(id, MediaTrackInfo.AUDIO, AudioCodecs.AAC, hexToBytes(config), startTime, stopTime, -1, payloadType, "mpeg4-generic", clockRate, formatParams);
            else
                return new SdpTrackInfo(id, MediaTrackInfo.VIDEO, VideoCodecs.MPEG4_PART2, null, startTime, stopTime, -1, payloadType, "mpeg4-generic", clockRate, formatParams);
        }

        return null;
    }

    /**
     * Builds a bare session. The address serves both as email and as origin address, the origin
     * username is "-", and sessionId doubles as the session version.
     */
    public static SdpSession createSession(final long sessionId, final String address, final String sessionName) {
        final SdpSession session = new SdpSession();
        session.setEmail(address);
        session.setSessionName(sessionName);
        session.setOrigin("-", sessionId, sessionId, address);
        return session;
    }

    public static SdpMedia createAudioMedia(final int payloadType) {
        // A media line on port "0" using RTP/AVP, whose format list is the single payload type.
        // createVideoMedia differs only in media type.
        return new SdpMedia(MEDIA_AUDIO, "0", PROTO_RTP_AVP, "" + payloadType);
    }

    public static SdpMedia createVideoMedia(final int payloadType) {
        return new SdpMedia(MEDIA_VIDEO, "0", PROTO_RTP_AVP, "" + payloadType);
    }

    public static SdpMedia setRtpMap(final SdpMedia media, final int payloadType, final Map<String, String> formatParams, final String codecName, final int clockRate) {
        return setRtpMapWithParams(media, payloadType, formatParams, codecName, clockRate, null);
    }

    public static SdpMedia setRtpMapWithParams(final SdpMedia media, final int payloadType, final Map<String, String> formatParams, final String codecName, final int clockRate, final String codecParams) {
        // Appends one value of the form "<pt> <name>/<rate>[/<params>]"; for example 97,
        // mpeg4-generic, 44100 and "2" give "97 mpeg4-generic/44100/2". addParameter keeps earlier
        // values, so repeated calls add lines rather than replace them.
        media.addParameter(RTP_MAP, payloadType + " " + codecName + "/" + clockRate + (codecParams == null ? "" : "/" + codecParams));
        // A null map writes no fmtp line, while an empty map is still passed to
        // SdpCodec.formatAttributes.
        if (formatParams != null)
            media.addParameter(FMTP, SdpCodec.formatAttributes(payloadType, formatParams));
        return media;
    }

    public static SdpMedia setVideoAttributes(final SdpMedia media, final int payloadType, final int width, final int height, final double frameRate) {
        // Height is written before width. For 640x480, payload type 96 and 25 fps, the three
        // values are "0,0,480,640", "96 640-480" and "25.0".
        media.addParameter(CLIP_RECT , "0,0," + height + "," + width);
        media.addParameter(FRAME_SIZE, payloadType + " " + width + "-" + height);
        media.addParameter(FRAME_RATE, frameRate + "");
        return media;
    }

    public static SdpMedia setControl(final SdpMedia media, final String control) {
        media.addParameter(CONTROL, control);
        return media;
    }

    /**
     * Parses two hex digits per byte and returns null for null or fewer than two characters. The
     * loop fills every byte except the last, and the last byte parses everything from its offset
     * to the end of the string. Example: "1190" gives {0x11, (byte)0x90}. Invalid hex makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(final String hexString) {
        if (hexString == null || hexString.length() < 2)
            return null;
        final byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length - 1; i++)
            bytes[i] = (byte)Integer.parseInt(hexString.substring(2 * i, 2 * (i + 1)), 16);
        bytes[bytes.length - 1] = (byte)Integer.parseInt(hexString.substring(2 * (bytes.length - 1)), 16);
        return bytes;
    }

    /**
     * Splits at the first comma into SPS and PPS, pads and Base64-decodes both, then packs them
     * with buildAvcDecoderConfig. Returns null when there is no comma. Everything after the first
     * comma is decoded as one string, and invalid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static byte[] parseSpropParameterSets(String spropParameterSets) {
        if (spropParameterSets == null)
            return null;
        final int pos = spropParameterSets.indexOf(',');
        if (pos < 0)
            return null;
        String sps = spropParameterSets.substring(0, pos);
        String pps = spropParameterSets.substring(pos + 1);
        sps = padBase64(sps);
        pps = padBase64(pps);
        final byte[] spsBytes = Base64.getDecoder().decode(sps);
        final byte[] ppsBytes = Base64.getDecoder().decode(pps);
        // The SPS needs at least four bytes because buildAvcDecoderConfig copies its bytes 1 to 3.
        if (spsBytes == null || ppsBytes == null || spsBytes.length < 4)
            return null;
        return buildAvcDecoderConfig(spsBytes, ppsBytes);
    }

    public static byte[] buildAvcDecoderConfig(final byte[] sps, final byte[] pps) {
        // Size example: a 10-byte SPS and a 4-byte PPS give 6 + 12 + 1 + 6 = 25 bytes.
        final byte[] encoderConfig = new byte[
                           6 +         // Version, profile, profile compatibility, level, NAL length size, SPS count
                           2 + sps.length +
                           1 +         // PPS count
                           2 + pps.length
                       ];

        int index = 0;

        encoderConfig[index++] = 0x01;
        // SPS bytes 1 to 3 supply the profile and level bytes named in the size comment.
        // fillFormatParameters reads the same three bytes back as profile-level-id.
        encoderConfig[index++] = sps[1];
        encoderConfig[index++] = sps[2];
        encoderConfig[index++] = sps[3];
        encoderConfig[index++] = (byte)0xFF;
        // fillFormatParameters masks this byte with 0x1F and so reads a count of 1.
        encoderConfig[index++] = (byte)0xE1; // Sequence parameter set count.

        // Each set carries a two-byte length prefix, which is why index advances by 2 plus the set
        // length.
        ByteUtils.putShortBE(encoderConfig, index, sps.length);
        System.arraycopy(sps, 0, encoderConfig, index + 2, sps.length);
        index += 2 + sps.length;

        encoderConfig[index++] = 1; // Picture parameter set count.
        ByteUtils.putShortBE(encoderConfig, index, pps.length);
        // No index update follows because the PPS ends exactly at the end of the array, as sized
        // above.
        System.arraycopy(pps, 0, encoderConfig, index + 2, pps.length);

        return encoderConfig;
    }

    /**
     * Fills formatParams from a track's codec id and extra data, overwriting any existing keys
     * with the same names. Codec ids other than the three cases leave the map unchanged.
     */
    public static void fillFormatParameters(final Map<String, String> formatParams,
                                            final int trackCodec,
                                            final byte[] extra)
    {
        switch (trackCodec) {
        case VideoCodecs.H264: { // extra holds the decoder configuration built by buildAvcDecoderConfig.
            int pos = 5; // Skip version (1 byte), profile (3 bytes), NALU size (1 byte - not needed).
            // The SPS count is the low five bits of byte 5; for output of buildAvcDecoderConfig
            // that is 1.
            final byte[][] spsArray = new byte[extra[pos++] & 0x1F][];
            for (int i = 0; i < spsArray.length; i++) {
                final int spsSize = ByteUtils.getShortBE(extra, pos);
                // Each set is read from just after its two-byte length prefix; pos then skips the
                // prefix and body to reach the next set or the PPS count byte.
                spsArray[i] = ByteUtils.copyOfRange(extra, pos + 2, spsSize);
                pos += 2 + spsSize;
            }
            // The PPS count uses the whole byte, unlike the masked SPS count.
            final byte[][] ppsArray = new byte[extra[pos++] & 0xFF][];
            for (int i = 0; i < ppsArray.length; i++) {
                final int ppsSize = ByteUtils.getShortBE(extra, pos);
                ppsArray[i] = ByteUtils.copyOfRange(extra, pos + 2, ppsSize);
                pos += 2 + ppsSize;
            }
            // Only the first SPS and PPS are used, so extra must hold at least one of each or
            // array indexing throws.
            final byte[] sps = spsArray[0];
            final byte[] pps = ppsArray[0];
            final ByteArray profileLevel = new ByteArray(sps, 1, 3);
            // SPS bytes 1 to 3 written as hex with no separators, which gives six hex digits.
            formatParams.put(PROFILE_LEVEL_ID, ByteArrayEncoder.toHex(profileLevel, "", ""));
            // The reverse of what parseSpropParameterSets reads: Base64 SPS, a comma, then Base64
            // PPS.
            formatParams.put(SPROP_PARAMETER_SETS, Base64.getEncoder().encodeToString(sps) + ',' + Base64.getEncoder().encodeToString(pps));
            break;
        }
        case AudioCodecs.AAC: { // extra holds the AudioSpecificConfig, sent as AAC-hbr.
            // Fixed values for AAC-hbr. Only config depends on extra, written as hex text, which
            // createDynamicTrack decodes again with hexToBytes.
            formatParams.put("streamtype", "5");
            formatParams.put(PROFILE_LEVEL_ID, "15");
            formatParams.put("mode", "AAC-hbr");
            formatParams.put(CONFIG, ByteArrayEncoder.toHex(new ByteArray(extra), "", ""));
            formatParams.put("sizelength", "13");
            formatParams.put("indexlength", "3");
            formatParams.put("indexdeltalength", "3");
            break;
        }
        case VideoCodecs.MPEG4_PART2: {
            // Profile and level follow the 0x000001B0 start code.
            int level = 1;
            // i runs from 0 while i + 4 stays inside extra, so extra[i + 4] is readable after a
            // match; a 6-byte array checks i = 0 and 1. A four-byte value 0x01B0 at i marks the
            // start code and the following byte is taken as the level. Without a match the level
            // stays 1.
            for (int i = -1; ++i + 4 < extra.length; )
                if (ByteUtils.getIntBE(extra, i) == 0x01B0) {
                    level = extra[i + 4] & 0xFF;
                    break;
                }
            formatParams.put(PROFILE_LEVEL_ID, Integer.toString(level));
            formatParams.put(CONFIG, ByteArrayEncoder.toHex(new ByteArray(extra), "", ""));
            break;
        }
        }
    }

    /* ---- Private methods ---- */

    private static String findAttributeWithPrefix(final String prefix, final String[] attributes) {
        // Requires the prefix to be followed by a space, so id "9" does not match a line for "96".
        // Returns the first matching line.
        if (attributes == null)
            return null; // Attribute is not present.
        for (final String attribute : attributes)
            if (attribute.startsWith(prefix + " "))
                return attribute;
        return null;
    }

    /**
     * Any exception counts as failure, including one for a null string, so callers get
     * defaultValue for missing or non-numeric text. Example: "96" gives 96, "dyn" gives the
     * default.
     */
    private static int parseIntOrDefault(final String s, final int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (final Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Reads the session-level range attribute and converts an npt range from seconds to
     * milliseconds. A value containing "now" starts at the current wall-clock time with stop -1.
     * Example: "npt=1.5-10" gives {1500, 10000}. "npt=0-" parses start 0, fails on the empty stop
     * and keeps -1. A value with no '-' makes substring throw, which leaves {0, -1}.
     */
    private static long[] parseNptRange(final SdpSession session) {
        final String rtspRange = session.attributes.get(RANGE);
        if (rtspRange == null)
            return DEFAULT_RANGE;
        if (rtspRange.startsWith(NPT)) {
            if (rtspRange.indexOf(NOW) >= 0)
                return new long[] {System.currentTimeMillis(), -1};
            final int startPos = rtspRange.indexOf('=');
            final int stopPos = rtspRange.indexOf('-', startPos + 1); 
            long start = 0, stop = -1;
            try {
                start = (long)(1000.0 * Double.parseDouble(rtspRange.trim().substring(startPos + 1, stopPos)));
                stop = (long)(1000.0 * Double.parseDouble(rtspRange.trim().substring(stopPos + 1)));
            } catch (final Exception ex) {}
            return new long[] {start, stop};
        }
        // Ranges in any format other than npt fall back to the default.
        return DEFAULT_RANGE;
    }

    /**
     * Pads to a multiple of four characters for the Base64 decoder: remainder 2 adds "==", 3 adds
     * "=", and 1 adds "A==". Example: "abc" becomes "abc=".
     */
    private static String padBase64(String s) {
        switch (s.length() & 0x03) {
        case 1: return s + "A==";
        case 2: return s + "==";
        case 3: return s + '=';
        }
        return s;
    }

    private RtpCodecs() {}

}
