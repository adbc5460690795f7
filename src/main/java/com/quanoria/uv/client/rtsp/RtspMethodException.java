package com.quanoria.uv.client.rtsp;

import app.rtp.payload.RtspClient2.ResponseFuture;
import app.rtp.payload.StatusCode;

/**
 * code is -1 and description is null whenever no server status is known.
 */
public final class RtspMethodException extends Exception {

	private static final long serialVersionUID = 5397470561769439890L;

	/**
	 * RTSP status code.
	 */
	public final int code;

	/**
	 * Status description.
	 */
	public final String description;

	/**
	 * @param who
	 *            e.g. "OPTIONS"
	 * @param response
	 *            response from server
	 */
	public RtspMethodException(final String who, final ResponseFuture response) {
		// response must not be null. With no reply received, the message is just the method name
		// and code is -1.
		super(who + ((response.getResponse() == null) ? "" : (" " + response.getResponse().status)));

		this.code = (response.getResponse() == null) ? -1 : response.getResponse().status.code;
		this.description = (response.getResponse() == null) ? null : response.getResponse().status.reason;
	} // RtspMethodException(String, ResponseFuture)

	/**
	 * @param who
	 *            e.g. "OPTIONS"
	 * @param status
	 *            why exception was thrown
	 */
	public RtspMethodException(final String who, final StatusCode status) {
		// The message reads as who followed by "(code, reason)".
		super(who + "(" + status.code + ", " + status.reason + ")");

		this.code = status.code;
		this.description = status.reason;
	} // RtspMethodException(String, StatusCode)

	/**
	 * @param who
	 *            e.g. "OPTIONS"
	 * @param cause
	 */
	public RtspMethodException(final String who, final Throwable cause) {
		// A local failure, kept as the cause and carrying no RTSP status.
		super(who, cause);

		this.code = -1;
		this.description = null;
	} // RtspMethodException(String, Throwable)

} // class RtspMethodException
