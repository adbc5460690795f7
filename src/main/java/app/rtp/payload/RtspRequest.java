/*
 * Holds a parsed or outgoing RTSP request: method, URI, version text and a header map stored by
 * reference, not copied. The base class has no body; subclasses can supply one through getBody.
 */
package app.rtp.payload;

import java.util.Map;

public class RtspRequest{
	
	public final RtspMethod method;
    public final String uri;
    public final String version;
    public final Map<RtspHeader, String> headers;

    public RtspRequest(RtspMethod method, String uri) {
        this(method, uri, "RTSP/1.0", new ArrayMap<RtspHeader, String>());
    }

    public RtspRequest(RtspMethod method, String uri, String version, Map<RtspHeader, String> headers) {
        this.method = method;
        this.uri = uri;
        this.version = version;
        this.headers = headers;
    }

    /**
     * A new empty array on each call.
     */
    public byte[] getBody() {
        return new byte[0];
    }

    public int hashCode() {
        return method.hashCode();
    }

    /**
     * Compares method, URI and headers but not version; hashCode uses only the method, which equal
     * requests always share.
     */
    public boolean equals(Object object) {
        if (object == null) { return false; }
        if (object == this) { return true; }

        if ((object instanceof RtspRequest) == false) { return false; }
        final RtspRequest request = (RtspRequest) object;

        if (this.method.equals(request.method) == false) { return false; }
        if (this.uri.equals(request.uri) == false) { return false; }
        if (this.headers.equals(request.headers) == false) { return false; }
        return true;
    }

    /**
     * The version written here is the RTSP_VERSION constant, not the version field.
     */
    public String toString() {
        return RtspMessages.formatHeaders(this.method.name, this.uri, RtspConstants.RTSP_VERSION, this.headers);
    }
}
