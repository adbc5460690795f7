package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class LicenseTest {

	/** A local port where nothing listens: were the key passed, connect would fail on the socket. */
	private static String closedUrl() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return "rtsp://127.0.0.1:" + socket.getLocalPort() + "/test";
		}
	}

	private static Object keyInForce() throws Exception {
		final Field field = RtspClient.class.getDeclaredField("licenseKey");
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	void invalidKeysAreRefusedBeforeAnyConnectionAndWrongLengthsIgnored() throws Exception {
		final String url = closedUrl();
		// the default key
		assertThrows(IllegalArgumentException.class, () -> new RtspClient().connect(url));

		// 25 digits: taken, but it fails the check
		License.setKey("00000-00000-00000-00000-00000");
		final Object taken = keyInForce();
		assertThrows(IllegalArgumentException.class, () -> new RtspClient().connect(url));

		// another length leaves that key in force
		License.setKey("0123-4567");
		assertSame(taken, keyInForce());
	}
}
