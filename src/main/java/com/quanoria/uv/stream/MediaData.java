package com.quanoria.uv.stream;

import java.io.InputStream;

/**
 * A unit of media: a tag that tells what it holds, its times in milliseconds and its bytes.
 */
public abstract class MediaData {

    /**
     * Relative time (the span since the unit before), in milliseconds.
     */
    public final long rtime;

    /**
     * Presentation time in milliseconds.
     */
    public final long timestamp;

    protected MediaData(final long rtime, final long timestamp) {
        this.rtime = rtime;
        this.timestamp = timestamp;
    }

    /**
     * What the unit holds. The video tags in the tests keep the codec above the low 8 bits, e.g.
     * (H264 << 8) + 5.
     */
    public abstract int tag();

    public abstract int size();

    /**
     * @return a stream of the unit's bytes.
     */
    public abstract InputStream read();

}
