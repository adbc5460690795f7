/*
 * Announces presentations to the RTSP test server in record mode and runs them through
 * RtspRecordSession, checking the requests and status codes the client exchanged. connect()
 * installs a message interceptor that appends each outgoing request, as method, URI and body, and
 * each response, as its status code, to wire. Tests then assert on positions in that list.
 * record() issues ANNOUNCE, then SETUP for each track, then RECORD, PAUSE and TEARDOWN. Two
 * further tests check that a presentation not built from SDP is refused before anything is sent,
 * and that SDP text keeps its lines through a parse and rewrite.
 */
package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import app.rtp.payload.MediaDescription;
import app.rtp.payload.Presentation;
import app.rtp.payload.RoleAdapter;
import app.rtp.payload.RtpCodecs;
import app.rtp.payload.RtspClient2;
import app.rtp.payload.SdpCodec;
import app.rtp.payload.StatusCode;
import app.rtp.payload.TestServers;
import app.rtp.payload.TransportFactory;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Announce a presentation and record it, against GStreamer's RTSP server in RECORD mode.
 */
class RtspRecordSessionTest {

	/**
	 * One H.264 video track with dynamic payload type 96 and control trackID=0, so its SETUP goes
	 * to the announced URL followed by /trackID=0.
	 */
	private static final String SDP = "v=0\r\n" + "o=- 1 1 IN IP4 127.0.0.1\r\n" + "s=Test\r\n" + "c=IN IP4 127.0.0.1\r\n"
			+ "t=0 0\r\n" + "m=video 0 RTP/AVP 96\r\n" + "a=rtpmap:96 H264/90000\r\n"
			+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LAFdkBQfsBagwMDUoAAAMAAgAAAwBlHixckA==,aMuMsg==\r\n"
			+ "a=control:trackID=0\r\n";

	private static TestServers server;

	private RtspClient2 client;

	/** what went over the wire: the requests with their bodies, and the status codes */
	private final List<String> wire = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServers.rtsp("record");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@AfterEach
	void shutdown() {
		// sdpReadAndWrittenAgainKeepsItsLines never connects, so client stays null there.
		if (client == null)
			return;
		client.disconnect();
		client.shutdown();
	}

	private void connect(final String path) throws Exception {
		final Map<String, Object> config = new HashMap<String, Object>();
		// Both callbacks pass their message on unchanged and only log it.
		config.put(RtspClient2.ConfigKeys.MESSAGE_INTERCEPTOR, new RoleAdapter() {
			public app.rtp.payload.RtspRequest adaptRequest(final Role role, final app.rtp.payload.RtspRequest request) {
				// Each request lands at an even position of wire, and its response at the
				// following odd one.
				wire.add(request.method.name + " " + request.uri + " " + new String(request.getBody()));
				return request;
			}

			public app.rtp.payload.RtspResponse adaptResponse(final Role role, final app.rtp.payload.RtspResponse response) {
				wire.add("" + response.status.code);
				return response;
			}
		});
		client = new RtspClient2(config);
		client.connect(server.url(path));
	}

	private void record(final IPresentation presentation, final int tracks) throws Exception {
		// The cast means record only accepts a Presentation; ANNOUNCE sends its SDP data and must
		// get 200 within 5 seconds.
		assertEquals(200, client.announce(((Presentation) presentation).getData(), null).get(5, TimeUnit.SECONDS).code);
		final RtspRecordSession session = new RtspRecordSession(client, presentation, new TransportFactory());
		final StatusCode[] setup = session.setup(0);
		// setup returns one status per track, so its length must match the number of tracks
		// announced.
		assertEquals(tracks, setup.length);
		for (final StatusCode code : setup)
			assertEquals(200, code.code);
		session.record();
		session.pause();
		session.teardown();
	}

	@Test
	void announcesAndRecordsFromSdpBytes() throws Exception {
		connect("/live");
		final IPresentation presentation = RtspClient.createSdpPresentation(server.url("/live"), SDP.getBytes());
		record(presentation, 1);
		// With one track, wire holds ANNOUNCE, SETUP, RECORD, PAUSE and TEARDOWN at positions 0,
		// 2, 4, 6 and 8, each followed by its status.
		assertTrue(wire.get(0).startsWith("ANNOUNCE " + server.url("/live") + " v=0"), wire.get(0));
		assertTrue(wire.get(0).contains("t=0 0\r\n") && wire.get(0).contains("a=control:trackID=0\r\n"), wire.get(0));
		assertTrue(wire.get(2).startsWith("SETUP " + server.url("/live/trackID=0")), wire.get(2));
		assertEquals(Arrays.asList("200", "200", "200", "200", "200"),
				Arrays.asList(wire.get(1), wire.get(3), wire.get(5), wire.get(7), wire.get(9)));
	}

	@Test
	void announcesAndRecordsFromTracks() throws Exception {
		connect("/av");
		final byte[] avcConfig = RtpCodecs.parseSpropParameterSets("Z0LAFdkBQfsBagwMDUoAAAMAAgAAAwBlHixckA==,aMuMsg==");
		final byte[] aacConfig = { 0x12, 0x08 };
		final MediaTrackInfo[] tracks = { new MediaTrackInfo(0, MediaTrackInfo.VIDEO, VideoCodec.H264, avcConfig),
				new MediaTrackInfo(1, MediaTrackInfo.AUDIO, AudioCodec.AAC, aacConfig) };
		final IPresentation presentation = RtspClient.createSdpPresentation(server.url("/av"), tracks);
		assertEquals(2, presentation.getNumberOfMedia());
		for (int i = 0; i < tracks.length; i++) {
			final MediaTrackInfo back = presentation.getMedia(i).getTrackInfo();
			assertEquals(tracks[i].type, back.type);
			assertEquals(tracks[i].codec, back.codec);
			assertArrayEquals(tracks[i].codecConfig, back.codecConfig);
		}
		record(presentation, 2);
		// The AAC track is given dynamic payload type 97 in the announced SDP.
		assertTrue(wire.get(0).contains("a=rtpmap:97 mpeg4-generic/44100\r\n"), wire.get(0));
		assertTrue(wire.get(4).startsWith("SETUP " + server.url("/av/trackID=1")), wire.get(4));
		assertEquals(Arrays.asList("200", "200", "200", "200", "200", "200"),
				Arrays.asList(wire.get(1), wire.get(3), wire.get(5), wire.get(7), wire.get(9), wire.get(11)));
		// A second track adds one SETUP: ANNOUNCE at 0, SETUPs at 2 and 4, and RECORD, PAUSE and
		// TEARDOWN at 6, 8 and 10, which with the statuses makes twelve entries.
		assertEquals(12, wire.size());
	}

	@Test
	void refusesWhatCannotBeRecorded() throws Exception {
		connect("/live");
		// only SDP presentations are announced, and nothing is sent for another
		final MediaDescription notSdp = (MediaDescription) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { MediaDescription.class }, (proxy, method, args) -> null);
		// The proxy implements MediaDescription with every method returning null; announce must
		// throw IllegalArgumentException before any request is logged in wire.
		assertThrows(IllegalArgumentException.class, () -> client.announce(notSdp, null));
		assertEquals(Collections.emptyList(), wire);
	}

	@Test
	void sdpReadAndWrittenAgainKeepsItsLines() {
		// The extra k= line checks that a line the constant lacks is written back as well.
		final String sdp = SDP + "k=base64:AAEC\r\n";
		// parse returns an array, and only its first description is written back.
		final String written = SdpCodec.toText(SdpCodec.parse(new ByteArray(sdp.getBytes()))[0]);
		final List<String> expected = new ArrayList<String>(Arrays.asList(sdp.split("\r\n")));
		final List<String> actual = new ArrayList<String>(Arrays.asList(written.split("\r\n")));
		// Sorting both lists lets lines come back in any order, while each line must still appear
		// as often as before.
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(expected, actual);
	}
}
