package app.rtp.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An RTSP response for streamed outbound needs. 
 */
public final class StreamedResponse extends RtspResponse {

    /**
     * Null means no body. getBody then returns an empty array.
     */
    public ResponseCallback body = null;
    
    public StreamedResponse(StatusCode statusCode) {
        super(statusCode);
    }

    public StreamedResponse(RtspResponse response, ResponseCallback writer) {
        super(response.status, response.headers);
        this.body = writer;
    }
    
    /**
     * Returns the body byte array for the streamed response by calling the response
     * callback and buffering the response stream.
     * 
     * @return the bytes
     */
    @Override
    public byte[] getBody() {
        if (body == null) {
            return new byte[0];
        }
        // Runs the callback on each call; the output buffer starts at 16384 bytes and grows as
        // needed.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(16384);
        try {
            body.writeTo(output);
        } catch (IOException e) {
            // Rethrown unchecked because getBody declares no IOException.
            throw new java.io.UncheckedIOException(e);
        }
        return output.toByteArray();
    }
    
}
