package com.quanoria.uv.media.core;

/**
 * Audio codec identifiers.
 */
public final class AudioCodec {

    /**
     * Unknown.
     */
    static public final int UNKNOWN            = 0;

    /**
     * G.711 A-law.
     */
    static public final int PCMA               = 0x3C2301;

    /**
     * G.711 mu-law.
     */
    static public final int PCMU               = 0x3C2314; // Mu/uLaw

    /**
     * AAC.
     */
    static public final int AAC                = 0x30FE00;

    /**
     * AAC (non-standard, alias).
     */
    static public final int MP4A               = 0x30FE00;

    /**
     * AC3.
     */
    static public final int AC3                = 0x002DC0;

    /**
     * MPEG audio.
     */
    static public final int MPGA               = 0x30F180;

    /**
     * MPEG audio (non-standard, alias).
     */
    static public final int MP3                = 0x30F180;

    /**
     * Speex.
     */
    static public final int SPEEX              = 0x48F117;

    /**
     * Nellymoser via ASAO.
     */
    static public final int NELLYMOSER_ASAO    = 0x3442D2;

    /**
     * Constants only. AAC and MP4A share a value, as do MPGA and MP3, so they cannot be told apart
     * and cannot both appear as cases in one switch.
     */
    private AudioCodec () {
    }
}
