package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.util.Map;

/**
 * An RTSP request message with a body held as a byte array (in comparison to {@link StreamedRequest}
 * whose body is written by a callback).
 */
public final class BodiedRequest extends RtspRequest {

    /**
     * Null means no body. getBody then returns an empty array rather than null.
     */
    public ByteArray body = null;

    public BodiedRequest(RtspRequest request) {
        super(request.method, request.uri, request.version, request.headers);
    }

    public BodiedRequest(RtspRequest request, ByteArray body) {
        super(request.method, request.uri, request.version, request.headers);
        this.body = body;
    }

    public BodiedRequest(RtspMethod method, String uri) {
        super(method, uri);
    }
    
    public BodiedRequest(RtspMethod method, String uri, String version, Map<RtspHeader, String> headers) {
        super(method, uri, version, headers);
    }
    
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
