package com.quanoria.uv.media.core;

/**
 * Application data codec identifiers.
 */
public final class DataCodec {

    /**
     * AMF.
     */
    static public final int AMF    = 0x0000001;

    /**
     * Constants only. AMF is named only when neither codec table knows the value.
     */
    private DataCodec () {
    }
}
