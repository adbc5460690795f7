/*
 * Gives each video codec its own int constant, so a codec can be passed and compared as a plain
 * int. UNKNOWN is 0, and no two constants here share a value, unlike the aliases in AudioCodec.
 */
package com.quanoria.uv.media.core;

/**
 * Video codec identifiers.
 */
public final class VideoCodec {

    /**
     * Unknown.
     */
    static public final int UNKNOWN            = 0;

    /**
     * H.261.
     */
    static public final int H261               = 0x1F6EB5;

    /**
     * H.262.
     */
    static public final int H262               = 0x1F6EB6;

    /**
     * H.263.
     */
    static public final int H263               = 0x1F6EB7;

    /**
     * H.264.
     */
    static public final int H264               = 0x1F6EB8;

    /**
     * MPEG 1.
     */
    static public final int MPEG1              = 0x30F1B5;

    /**
     * MPEG 4.
     */
    static public final int MPEG4              = 0x30F1B8;

    /**
     * MRLE.
     */
    static public final int MRLE               = 0x3112C4;

    /**
     * QRLE.
     */
    static public final int QRLE               = 0x4112C4;

    /**
     * Screen Video 1.
     */
    static public final int SCREEN_VIDEO_1     = 0x4950B5;

    /**
     * Screen Video 2.
     */
    static public final int SCREEN_VIDEO_2     = 0x4950B6;

    /**
     * TSCC.
     */
    static public final int TSCC               = 0x4D2082;

    /**
     * VP8.
     */
    static public final int VP8                = 0x54FF00;

    /**
     * Sorenson H.263.
     */
    static public final int H263_SORENSON      = 0x4B6EB7;

    /**
     * YCBCR.
     */
    static public final int YCBCR              = 0x999999;

    /**
     * With the constructor private and the class final, it cannot be instantiated or subclassed
     * from outside and serves only as a holder of constants.
     */
    private VideoCodec () {
    }
}
