package com.quanoria.uv.client.rtsp;

/**
 * Provides possibility to customize outgoing and incoming messages.
 */
public interface IMessageInterceptor {

	/**
	 * @param who
	 *            describes who is intercepting the request
	 * @param request
	 *            outgoing request
	 * @return modified or not request
	 */
	public RtspRequest onRequest(final String who, final RtspRequest request);

	/**
	 * @param who
	 *            describes who is intercepting the response
	 * @param response
	 *            incoming response
	 * @return modified or not response
	 */
	public RtspResponse onResponse(final String who, final RtspResponse response);

}
