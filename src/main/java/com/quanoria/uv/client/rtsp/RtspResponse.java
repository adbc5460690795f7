package com.quanoria.uv.client.rtsp;

import app.rtp.payload.AttributeMap;

import java.util.Iterator;

/**
 * Response view handed to IMessageInterceptor. Reads go straight to the wrapped message; isClient
 * is true for the CLIENT role.
 */
public class RtspResponse {

	private final boolean isClient;

	private final app.rtp.payload.RtspResponse message;

	/**
	 * @param isClient
	 * @param message
	 */
	public RtspResponse(final boolean isClient, final app.rtp.payload.RtspResponse message) {
		this.isClient = isClient;
		this.message = message;
	} // RtspResponse(boolean, app.rtp.payload.RtspResponse)

	/**
	 * @return e.g. 200, 404, 405, etc.
	 */
	public int getStatusCode() {
		return this.message.status.code;
	} // getStatusCode()

	/**
	 * @return e.g. "Session Not Found".
	 */
	public String getStatus() {
		return this.message.status.reason;
	} // getStatus()

	/**
	 * @param header
	 *            e.g. "Cookie"
	 * @return
	 */
	public String getHeader(final String header) {
		// Name matching is left to AttributeMap.
		return AttributeMap.get(this.message.headers, header);
	} // getHeader()

	/**
	 * @return
	 */
	public Iterator<String> getHeaders() {
		return AttributeMap.keys(this.message.headers);
	} // getHeaders()

	/**
	 * Only client-side responses may be edited; any other call throws IllegalStateException. The
	 * edit goes into the wrapped message's own headers.
	 */
	public String putHeader(final String header, final String value) {
		if (!this.isClient) // client's headers only can be changed
			throw new IllegalStateException();

		return AttributeMap.put(this.message.headers, header, value);
	} // putHeader(String, String)

	@Override
	public String toString() {
		return this.message.toString();
	} // toString()

} // class RtspResponse
