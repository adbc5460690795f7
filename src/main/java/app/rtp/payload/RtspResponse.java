/*
 * Holds an RTSP response as a status and a header map stored by reference; the base class carries
 * no body, and parseSdpFromResponse reads a body only from the BodiedResponse subtype or from
 * getBody.
 */
package app.rtp.payload;

import java.util.Map;

public class RtspResponse{
	public final StatusCode status;
    public final Map<RtspHeader, String> headers;

    public RtspResponse(StatusCode status) {
        this(status, new ArrayMap<RtspHeader, String>());
    }

    public RtspResponse(StatusCode status, Map<RtspHeader, String> headers) {
        this.status = status;
        this.headers = headers;
    }

    public byte[] getBody() {
        return new byte[0];
    }

    public int hashCode() {
        return status.hashCode();
    }

    /**
     * Status equality compares only the numeric code, so two responses with the same code and
     * headers but different reason text are equal.
     */
    public boolean equals(Object object) {
        if (object == null) { return false; }
        if (object == this) { return true; }

        if ((object instanceof RtspResponse) == false) { return false; }
        final RtspResponse response = (RtspResponse) object;

        if (this.status.equals(response.status) == false) { return false; }
        if (this.headers.equals(response.headers) == false) { return false; }
        return true;
    }

    public String toString() {
        return RtspMessages.formatHeaders(RtspConstants.RTSP_VERSION, "" + this.status.code, this.status.reason, this.headers);
    }
    
}
