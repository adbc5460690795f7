package app.rtp.payload;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.uv.client.rtsp.RtspMethodException;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connect, OPTIONS, DESCRIBE, server parameters, interception and raw requests against
 * GStreamer's RTSP server.
 */
class RtspControlTest {

    private static TestServers server;

    private RtspClient2 client;

    @BeforeAll
    static void startServer() throws IOException {
        // One server serves every test, and each test connects its own client.
        server = TestServers.rtsp("play");
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.close();
    }

    @AfterEach
    void disconnect() {
        // Tests that fail before creating a client leave the field null.
        if (client != null) {
            client.disconnect();
            client.shutdown();
        }
    }

    /**
     * A null config is passed straight to the client and used that way in several tests.
     */
    private RtspClient2 connect(final Map<String, Object> config) throws Exception {
        client = new RtspClient2(config);
        client.connect(server.url("/test"));
        return client;
    }

    @Test
    void optionsGivesThePublicMethodsAndTheListenerSeesTheStates() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        client = new RtspClient2();
        client.setListener(new RtspClient2.DefaultListener() {
            @Override
            public void onConnecting() {
                events.add("connecting");
            }

            @Override
            public void onSessionStateChanged(RtspSession session, SessionState oldState, SessionState newState) {
                events.add(oldState + ">" + newState);
            }
        });
        client.connect(server.url("/test"));
        final String[] methods = client.getOptions(null).get(5, TimeUnit.SECONDS);
        assertTrue(Arrays.asList(methods).containsAll(Arrays.asList("OPTIONS", "DESCRIBE", "SETUP", "PLAY", "PAUSE",
                "TEARDOWN", "GET_PARAMETER", "SET_PARAMETER", "ANNOUNCE", "RECORD")), Arrays.toString(methods));
        client.disconnect();
        assertEquals(SessionState.Disconnected, client.getState());
        // Connecting moves the session from Disconnected to Init, and disconnecting moves it back.
        // The connecting event comes before both.
        assertEquals(Arrays.asList("connecting", "Disconnected>Init", "Init>Disconnected"), events);
    }

    @Test
    void connectFailsCleanly() throws Exception {
        client = new RtspClient2();
        // Describing before connecting is refused at once rather than failing later.
        assertThrows(IllegalStateException.class, () -> client.describe(server.url("/test"), null));
        assertThrows(IllegalArgumentException.class, () -> client.connect(null));
        final int port = TestServers.freeTcpPort();
        // The port was free, so nothing listens and the connect fails.
        assertThrows(IOException.class, () -> client.connect("rtsp://127.0.0.1:" + port + "/test"));

        // a socket connection refused once connects when tried again; a server that never answers
        // ends the wait for its reply
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The same connection object is used for the refused try and the later one, which shows a
        // refusal leaves it able to reconnect.
        final SocketConnection socket = new SocketConnection(scheduler, "127.0.0.1", port);
        assertThrows(IOException.class, () -> socket.connect(null));
        // With a backlog of 8 the connect is accepted, but nothing ever reads or answers.
        try (ServerSocket silent = new ServerSocket(port, 8, InetAddress.getLoopbackAddress())) {
            socket.connect(null);
            socket.close();
            client.connect("rtsp://127.0.0.1:" + port + "/test");
            final RtspClient2.ResponseFuture<String[]> options = client.getOptions(null);
            // The outer limit stops the test if the inner wait never ends.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(TimeoutException.class,
                    () -> options.awaitResponseWithTimeout(200, TimeUnit.MILLISECONDS)));
        } finally {
            scheduler.shutdown();
        }
    }

    @Test
    void configurationReachesTheSocket() throws Exception {
        final Map<String, Object> config = new HashMap<String, Object>();
        // the socket connection polls (writes and reads) once per IOTimeout: a request waits for
        // the next poll to go out and for the one after to read the reply
        config.put(StreamConnection.SocketOptions.IO_TIMEOUT, 1000);
        connect(config);
        final long start = System.currentTimeMillis();
        client.getOptions(null).get(10, TimeUnit.SECONDS);
        // There is at least one IOTimeout between the request going out and its reply being read.
        // The bound is set 100 ms under 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    void describeGivesThePresentation() throws Exception {
        connect(null);
        final MediaDescription description = client.describe(server.url("/test"), null).get(5, TimeUnit.SECONDS);
        final Presentation presentation = new Presentation(description);
        assertEquals(2, presentation.getNumberOfMedia());
        assertEquals(server.url("/test/stream=0"), presentation.getMedia(0).getUri());
        assertEquals(server.url("/test/stream=1"), presentation.getMedia(1).getUri());
        assertEquals("video", description.getTrack(0).getMediaType());
        assertEquals(server.url("/test/stream=0"), description.getTrack(0).getControl());
        final MediaTrackInfo video = presentation.getMedia(0).getTrackInfo();
        final MediaTrackInfo audio = presentation.getMedia(1).getTrackInfo();
        assertEquals(VideoCodec.H264, video.codec);
        assertEquals(AudioCodec.AAC, audio.codec);
        assertEquals(90000, ((SdpTrackInfo) video).clockRate);
        assertEquals(44100, ((SdpTrackInfo) audio).clockRate);
        // an AVC decoder configuration: version 1, 4-byte lengths, one SPS, one PPS
        final byte[] avc = video.codecConfig;
        assertEquals(1, avc[0]);
        assertEquals(0xFF, avc[4] & 0xFF);
        assertEquals(0xE1, avc[5] & 0xFF);
        assertEquals(0x67, avc[8] & 0xFF);
        // The SPS length sits at bytes 6 to 7 and the SPS starts at 8. The PPS count follows it:
        // with a 20-byte SPS it is at 28.
        final int pps = 8 + ((avc[6] & 0xFF) << 8 | avc[7] & 0xFF);
        assertEquals(1, avc[pps]);
        assertEquals(0x68, avc[pps + 3] & 0xFF);
        // The PPS length is at pps + 1 and the PPS starts at pps + 3. The PPS runs to the end of
        // the array.
        assertEquals(avc.length, pps + 3 + ((avc[pps + 1] & 0xFF) << 8 | avc[pps + 2] & 0xFF));
        // AAC LC, 44100 Hz, mono, with the encoder's SBR sync extension
        assertArrayEquals(new byte[] { 0x12, 0x08, 0x56, (byte) 0xE5, 0x00 }, audio.codecConfig);

        // the same from the SDP's bytes
        final Presentation fromBytes = (Presentation) com.quanoria.uv.client.rtsp.RtspClient
                .createSdpPresentation(server.url("/test/"), description.toString().getBytes());
        assertEquals(2, fromBytes.getNumberOfMedia());
        assertEquals(server.url("/test/stream=1"), fromBytes.getMedia(1).getUri());
        assertArrayEquals(video.codecConfig, fromBytes.getMedia(0).getTrackInfo().codecConfig);
        assertEquals(AudioCodec.AAC, fromBytes.getMedia(1).getTrackInfo().codec);
    }

    @Test
    void describeOfAnUnknownPathFailsWith404() throws Exception {
        connect(null);
        final RtspClient2.ResponseFuture<MediaDescription> future = client.describe(server.url("/nothing"), null);
        assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        // The status code can still be read from the failed future.
        assertEquals(404, new RtspMethodException("DESCRIBE", future).code);
    }

    @Test
    void parametersGoOutInTheBodyAndErrorsFailTheFuture() throws Exception {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        final Map<String, Object> config = new HashMap<String, Object>();
        config.put(RtspClient2.ConfigKeys.MESSAGE_INTERCEPTOR, new RoleAdapter() {
            public RtspRequest adaptRequest(Role role, RtspRequest request) {
                // Records every outgoing request, including the DESCRIBE, with its body as text.
                bodies.add(request.method.name + ":" + new String(request.getBody()));
                return request;
            }

            public RtspResponse adaptResponse(Role role, RtspResponse response) {
                return response;
            }
        });
        connect(config);
        // the keep-alive: no names, answered 200 with an empty map
        assertEquals(Collections.emptyMap(), client.getParameters(null, null).get(5, TimeUnit.SECONDS));
        // names the server does not know: 451
        final RtspClient2.ResponseFuture<Map<String, String>> unknown = client.getParameters(new String[] { "volume" }, null);
        assertThrows(ExecutionException.class, () -> unknown.get(5, TimeUnit.SECONDS));
        // The future fails, yet its response with status 451 is still kept.
        assertEquals(451, unknown.getResponse().status.code);
        final RtspClient2.ResponseFuture<StatusCode> set = client.setParameter("volume", "3", null);
        assertThrows(ExecutionException.class, () -> set.get(5, TimeUnit.SECONDS));
        assertEquals(451, set.getResponse().status.code);
        // the session-level call sends its name too
        final RtspSession session = client.createSession(client.describe(server.url("/test"), null).get(5, TimeUnit.SECONDS));
        session.getParameters("position").awaitResponse();
        // The keep-alive and the DESCRIBE go out with empty bodies. Each named parameter ends with
        // CRLF, and a set is written as "name: value".
        assertEquals(Arrays.asList("GET_PARAMETER:", "GET_PARAMETER:volume\r\n", "SET_PARAMETER:volume: 3\r\n",
                "DESCRIBE:", "GET_PARAMETER:position\r\n"), bodies);

        // a "name: value" body becomes the map
        final RtspResponse response = new RtspResponse(StatusCode.OK, new ArrayMap<RtspHeader, String>());
        final Map<String, String> parsed = RtspMessages.parseBodyParameters(
                new BodiedResponse(response, new com.quanoria.io.ByteArray("volume: 3\r\nposition:12.5\r\n".getBytes())));
        final Map<String, String> expected = new HashMap<String, String>();
        expected.put("volume", "3");
        expected.put("position", "12.5");
        assertEquals(expected, parsed);
    }

    @Test
    void rawRequestGivesTheWholeResponse() throws Exception {
        connect(null);
        // Unlike getOptions, this returns the whole response, so its headers can be read.
        final RtspResponse response = client.sendRequest(new RtspRequest(RtspMethod.OPTIONS, server.url("/test")), null)
                .get(5, TimeUnit.SECONDS);
        assertEquals(200, response.status.code);
        assertTrue(response.headers.get(RtspHeader.PUBLIC).contains("DESCRIBE"));
        assertEquals("GStreamer RTSP server", response.headers.get(RtspHeader.SERVER));
    }
}
