package app.rtp.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * An RTSP request message whose body is written by a callback (in comparison to {@link BodiedRequest}
 * whose body is held as a byte array).
 */
public final class StreamedRequest extends RtspRequest {

    /**
     * Null means no body; getBody then returns an empty array.
     */
    public ResponseCallback body = null;

    public StreamedRequest(RtspMethod method, String uri) {
        super(method, uri);
    }
    
    public StreamedRequest(RtspMethod method, String uri, String version, Map<RtspHeader, String> headers) {
        super(method, uri, version, headers);
    }
    
    public StreamedRequest(RtspRequest request, ResponseCallback writer) {
        super(request.method, request.uri, request.version, request.headers);
        this.body = writer;
    }
    
    @Override
    public byte[] getBody() {
        if (body == null) {
            return new byte[0];
        }
        // The callback runs again on every call, so its output is produced anew each time. 16384
        // is only the starting capacity.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(16384);
        try {
            body.writeTo(output);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked because getBody declares none.
            throw new java.io.UncheckedIOException(e);
        }
        return output.toByteArray();
    }

}
