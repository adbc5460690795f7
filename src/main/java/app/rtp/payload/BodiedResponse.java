package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.util.Map;

/**
 * An RTSP response message with a body held as a byte array (in comparison to {@link StreamedResponse}
 * whose body is written by a callback).
 */
public final class BodiedResponse extends RtspResponse {

    /**
     * Null means no body. getBody then returns an empty array.
     */
    public ByteArray body = null;

    public BodiedResponse(RtspResponse response) {
        super(response.status, response.headers);
    }

    public BodiedResponse(RtspResponse response, ByteArray body) {
        super(response.status, response.headers);
        this.body = body;
    }

    public BodiedResponse(StatusCode statusCode, Map<RtspHeader, String> headers) {
        super(statusCode, headers);
    }

    /**
     * Copies only the slice offset..offset+length into a new array, leaving the backing array
     * untouched.
     */
    @Override
    public byte[] getBody() {
        if (body == null) {
            return new byte[0];
        }
        final byte[] bytes = new byte[body.length];
        System.arraycopy(body.array, body.offset, bytes, 0, bytes.length);
        return bytes;
    }
}
