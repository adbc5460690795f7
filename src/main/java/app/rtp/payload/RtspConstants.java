/*
 * Shared RTSP constants used when building and parsing messages, interleaved frames and sessions;
 * the private constructor blocks instantiation.
 */
package app.rtp.payload;

public final class RtspConstants {

	public static final int RTSP_PORT = 554;

	public static final String RTSP_VERSION = "RTSP/1.0";

	public static final String SDP_CONTENT_TYPE = "application/sdp";

	public static final int INTERLEAVED_MARKER = 0x24;

	public static final int DEFAULT_TIMEOUT = 0x3C;

	public static final String CLIENT_NAME = "juv-rtsp-client";

	private RtspConstants() {
	}
}
