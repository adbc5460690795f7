package com.quanoria.uv.client.rtsp;

import app.rtp.payload.RtspClient2;

/**
 * This class is intended for working with license key.
 */
public final class License {

	public static final String getProductVersion() {
		return RtspClient2.getVersion();
	}

	/**
	 * Method {@link RtspClient#connect(String)} will throw exception if it
	 * fails to validate specified key.
	 * 
	 * @param productKey
	 */
	public static void setKey(final String productKey) {
		// setLicenseKey ignores any array that is not 25 long, so only keys with exactly 25 hex
		// digits after removing dashes take effect.
		final byte[] bytes = parseHexKey(productKey);

		RtspClient.setLicenseKey(bytes);
	} // setKey(String)

	/**
	 * Parses hexadecimal key.
	 * 
	 * @param key
	 * @return array representing specified key
	 */
	private static byte[] parseHexKey(final String key) {
		// Dashes are dropped, and each remaining character becomes one byte holding its digit
		// value 0 to 15; "A-1f" gives {10, 1, 15}.
		String hexv = key.replaceAll("-", "");
		byte[] bytes = new byte[hexv.length()];
		for (int i = 0, i_ = bytes.length; i < i_; i++) {
			// A character that is not a hex digit leaves its byte at 0 and does not fail.
			try {
				String x = hexv.substring(i, i + 1);
				bytes[i] = (byte) (Integer.parseInt(x, 16) & 0xF);
			} catch (Exception Ex) {
				// parse error
			}
		}

		return bytes;
	} // parseHexKey(String)

	/**
	 * Utility constructor.
	 */
	private License() {
	}

}
