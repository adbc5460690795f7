/*
 * String constants for RTP encoding names as they appear in an SDP rtpmap, plus a lookup from
 * codec identifiers to those names. Several constants share one string (DVI4 appears four times,
 * L16 twice), so a name alone cannot tell those entries apart. Entries keep their own case, such
 * as theora and iLBC next to upper-case names.
 */
package app.rtp.payload;

public final class RtpEncodingNames {
    public static final String PCMU = "PCMU";
    public static final String GSM = "GSM";
    public static final String G723 = "G723";
    public static final String DVI4 = "DVI4";
    public static final String DVI4_ALT = "DVI4";
    public static final String LPC = "LPC";
    public static final String PCMA = "PCMA";
    public static final String G722 = "G722";
    public static final String L16 = "L16";
    public static final String L16_ALT = "L16";
    public static final String QCELP = "QCELP";
    public static final String CN = "CN";
    public static final String MPA = "MPA";
    public static final String G728 = "G728";
    public static final String DVI4_ALT2 = "DVI4";
    public static final String DVI4_ALT3 = "DVI4";
    public static final String G729 = "G729";
    public static final String CELB = "CELB";
    public static final String JPEG = "JPEG";
    public static final String NV = "NV";
    public static final String H261 = "H261";
    public static final String MPV = "MPV";
    public static final String MP2T = "MP2T";
    public static final String H263 = "H263";
    public static final String H263_1998 = "H263-1998";
    public static final String H263_2000 = "H263-2000";
    public static final String H264 = "H264";

    public static final String THEORA = "theora";

    public static final String ILBC = "iLBC";
    public static final String PCMA_WB = "PCMA-WB";
    public static final String PCMU_WB = "PCMU-WB";
    public static final String AMR = "AMR";
    public static final String AMR_WB = "AMR-WB";

    public static final String VORBIS = "vorbis";
    public static final String SPEEX = "speex";

    public static final String MPA_ROBUST = "mpa-robust";
    public static final String MP4A_LATM = "MP4A-LATM";
    public static final String MPEG4_GENERIC = "mpeg4-generic";

    public static final String MP4V_ES = "MP4V-ES";

    /**
     * Maps a codec identifier from AudioCodecs or VideoCodecs to its encoding name. Only AMR,
     * H.264, H.263, A-law and mu-law PCM and MPEG-2 video are mapped, and any other value, AAC
     * included, returns null. The case labels must be distinct compile-time constants for the
     * switch to compile.
     */
    public static String encodingName(final int codec) {
        switch (codec) {
            case AudioCodecs.AMR:
                return RtpEncodingNames.AMR;

            case VideoCodecs.H264:
                return RtpEncodingNames.H264;

            case VideoCodecs.H263:
                return RtpEncodingNames.H263;

            case AudioCodecs.PCM_ALAW:
                return RtpEncodingNames.PCMA;

            case AudioCodecs.PCM_MULAW:
                return RtpEncodingNames.PCMU;

            case VideoCodecs.MPEG2_PART2:
                return RtpEncodingNames.MPV;
        }
        return null;
    }

    /**
     * Private constructor: the class holds only constants and a static method.
     */
    private RtpEncodingNames() {
    }
}
