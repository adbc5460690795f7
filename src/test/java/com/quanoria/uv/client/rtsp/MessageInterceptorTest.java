package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import app.rtp.payload.RtspClient2;
import app.rtp.payload.TestServers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The facade's IMessageInterceptor, wrapped in a RoleAdapter, sees every request and
 * response on a real connection, and a header it puts on a request goes out on the wire.
 */
class MessageInterceptorTest {

	@Test
	void theInterceptorSeesEachMessageAndItsHeaderGoesOut() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final IMessageInterceptor interceptor = new IMessageInterceptor() {
			public RtspRequest onRequest(final String who, final RtspRequest request) {
				seen.add(who + " " + request.getMethod());
				if ("DESCRIBE".equals(request.getMethod()))
					request.putHeader("Require", "no-such-feature");
				return request;
			}

			public RtspResponse onResponse(final String who, final RtspResponse response) {
				String put;
				try {
					put = response.putHeader("X-Test", "1");
				} catch (final IllegalStateException e) {
					put = "refused";
				}
				seen.add(who + " " + response.getStatusCode() + " CSeq " + response.getHeader("CSeq") + " " + put);
				return response;
			}
		};
		final Map<String, Object> config = new HashMap<String, Object>();
		config.put(RtspClient2.ConfigKeys.MESSAGE_INTERCEPTOR, new RtspClient().new MessageInterceptorBridge(interceptor));

		try (TestServers server = TestServers.rtsp("play")) {
			final RtspClient2 client = new RtspClient2(config);
			client.connect(server.url("/test"));
			client.getOptions(null).get(5, TimeUnit.SECONDS);
			final RtspClient2.ResponseFuture<?> describe = client.describe(server.url("/test"), null);
			assertThrows(ExecutionException.class, () -> describe.get(5, TimeUnit.SECONDS));
			// the server refuses the option that the interceptor required
			assertEquals(551, describe.getResponse().status.code);
			client.disconnect();
			// a second connect puts its bridge in the config, as RtspClient.connect does
			client.getConfig().put(RtspClient2.ConfigKeys.MESSAGE_INTERCEPTOR, new RtspClient().new MessageInterceptorBridge(interceptor));
			client.connect(server.url("/test"));
			client.getOptions(null).get(5, TimeUnit.SECONDS);
			client.disconnect();
			client.shutdown();
		}
		assertEquals(Arrays.asList("CLIENT OPTIONS", "SERVER 200 CSeq 1 refused", "CLIENT DESCRIBE", "SERVER 551 CSeq 2 refused",
				"CLIENT OPTIONS", "SERVER 200 CSeq 1 refused"), seen);
	}
}
