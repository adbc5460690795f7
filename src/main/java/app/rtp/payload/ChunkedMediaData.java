package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Media data held in several runs of bytes, read one after the other.
 */
public final class ChunkedMediaData extends MediaData {

    private final int tag;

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

    /**
     * Recomputed on every call. An empty payloads array gives 0.
     */
    @Override
    public int size() {
        int size = 0;
        for (ByteArray payload : payloads) {
            size += payload.length;
        }
        return size;
    }

    /**
     * @return one stream of all the chunks' bytes, which a single read can take whole.
     */
    @Override
    public InputStream read() {
        // Copies every chunk, in order, into one new array on each call. Chunks of 3 and 5 bytes
        // give one 8-byte stream.
        final byte[] bytes = new byte[size()];
        int offset = 0;
        for (ByteArray payload : payloads) {
            System.arraycopy(payload.array, payload.offset, bytes, offset, payload.length);
            offset += payload.length;
        }
        return new ByteArrayInputStream(bytes);
    }

}
