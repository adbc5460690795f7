/*
 * Role adapter that hands every request and response back unchanged, whatever the role.
 */
package app.rtp.payload;

public final class PassThroughFilter implements RoleAdapter {
	public RtspRequest adaptRequest(Role role, RtspRequest request) {
        return request;
    }

    public RtspResponse adaptResponse(Role role, RtspResponse response) {
        return response;
    }
}
