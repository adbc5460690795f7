package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * Media data held in several runs of bytes, read one after the other.
 */
public final class ChunkedMediaData extends MediaData {

    public final int tag;

    public final ByteArray[] payloads;

    public ChunkedMediaData(long rtime, long timestamp, int tag, ByteArray[] payloads) {
        super(rtime, timestamp);
        this.tag = tag;
        this.payloads = payloads;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public int size() {
        int size = 0;
        for (ByteArray payload : payloads) {
            size += payload.length;
        }
        return size;
    }

    @Override
    public InputStream read() {
        final Vector<InputStream> streams = new Vector<InputStream>(payloads.length);
        for (ByteArray payload : payloads) {
            streams.add(new ByteArrayInputStream(payload.array, payload.offset, payload.length));
        }
        return new SequenceInputStream(streams.elements());
    }

}
