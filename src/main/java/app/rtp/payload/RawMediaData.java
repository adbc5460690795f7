/*
 * Wraps one window of bytes as media data with a fixed tag; size and read both work straight from
 * that window.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Media data held in one run of bytes.
 */
public final class RawMediaData extends MediaData {

    private final int tag;

    public final ByteArray payload;

    public RawMediaData(int tag, byte[] payload) {
        this(tag, new ByteArray(payload));
    }

    public RawMediaData(int tag, ByteArray payload) {
        // No times are carried: rtime and timestamp are both always 0 here.
        super(0, 0);
        this.tag = tag;
        this.payload = payload;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public int size() {
        return payload.length;
    }

    @Override
    public InputStream read() {
        // Each call returns a fresh stream over the same window without copying, so later writes
        // to the array show through.
        return new ByteArrayInputStream(payload.array, payload.offset, payload.length);
    }

}
