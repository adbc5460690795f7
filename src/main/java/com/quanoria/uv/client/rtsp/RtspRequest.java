package com.quanoria.uv.client.rtsp;

import app.rtp.payload.AttributeMap;

import java.util.Iterator;

/**
 * Request view handed to IMessageInterceptor. Reads go straight to the wrapped message; isClient
 * is true for the CLIENT role.
 */
public final class RtspRequest {

	private final boolean isClient;

	private final app.rtp.payload.RtspRequest message;

	/**
	 * @param isClient
	 * @param message
	 */
	public RtspRequest(final boolean isClient, final app.rtp.payload.RtspRequest message) {
		this.isClient = isClient;
		this.message = message;
	} // RtspRequest(boolean, app.rtp.payload.RtspRequest)

	/**
	 * @return e.g. "DESCRIBE" or "GET_PARAMETER"
	 */
	public String getMethod() {
		return this.message.method.name;
	} // getMethod()

	/**
	 * @return request URI.
	 */
	public String getUri() {
		return this.message.uri;
	} // getUri()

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
	 * Only client-side requests may be edited; any other call throws IllegalStateException. The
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

} // class RtspRequest
