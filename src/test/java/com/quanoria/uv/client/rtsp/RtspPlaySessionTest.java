/*
 * Plays the RTSP test server's H.264 and AAC stream through RtspPlaySession and checks what
 * arrives. Each test builds a new client and session with connect(), calls setup and then play,
 * sleeps while units flow, and tears the session down. The AfterEach method then disconnects and
 * shuts down whatever client the test left in the field. Recorder collects units under its own
 * lock, and assertPlayed reads them under that same lock. The FLV test checks the written file
 * with the external ffprobe tool, which must be on the PATH.
 */
package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import app.rtp.payload.MediaDescription;
import app.rtp.payload.Presentation;
import app.rtp.payload.RtspClient2;
import app.rtp.payload.SessionState;
import app.rtp.payload.TestServers;
import app.rtp.payload.TransportFactory;

import com.quanoria.uv.client.rtsp.video.FlvVideo;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Play GStreamer's H.264 + AAC stream over TCP and UDP, into an IVideo and into
 * an FLV file.
 */
class RtspPlaySessionTest {

	/**
	 * Shared by all tests: started once in startServer and closed in stopServer.
	 */
	private static TestServers server;

	private RtspClient2 client;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServers.rtsp("play");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@AfterEach
	void shutdown() {
		client.disconnect();
		client.shutdown();
	}

	/** Keeps what the IVideo gets: per track, the tags and timestamps, and checks each unit. */
	static final class Recorder implements IVideo {
		final List<Integer> videoTags = new ArrayList<Integer>();
		final List<Integer> audioTags = new ArrayList<Integer>();
		final List<String> faults = new ArrayList<String>();
		/**
		 * Last timestamp seen per track, indexed by track.type, so only types 0 and 1 fit; the
		 * starting value of -1 lets the first unit of each track pass the going-back check.
		 */
		private final long[] lastTimestamp = { -1, -1 };

		/**
		 * Synchronized because units arrive from the session while the test thread reads the lists
		 * through count() and assertPlayed.
		 */
		public synchronized void onMediaData(final MediaTrackInfo track, final MediaData data) {
			final byte[] bytes = MediaDataFactory.getMediaDataPayload(data, null, 0).array;
			if (track.type == MediaTrackInfo.VIDEO) {
				videoTags.add(data.tag());
				// a NAL unit with its 4-byte length in front; the tag's low byte is its type
				final int length = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
				// Example: a 104-byte unit must carry a length of 100, and the low five bits of
				// byte 4, the NAL header's type field, must equal the tag's low byte.
				if (length != bytes.length - 4 || (bytes[4] & 0x1F) != (data.tag() & 0xFF))
					faults.add("NAL unit " + data.tag() + " of " + bytes.length);
			} else {
				audioTags.add(data.tag());
			}
			// Equal timestamps pass; only a strict decrease within one track is a fault.
			if (data.timestamp < lastTimestamp[track.type])
				faults.add("timestamp of track " + track.type + " went back");
			lastTimestamp[track.type] = data.timestamp;
		}

		synchronized int count() {
			return videoTags.size() + audioTags.size();
		}
	}

	private RtspPlaySession connect() throws Exception {
		client = new RtspClient2();
		client.connect(server.url("/test"));
		// DESCRIBE is awaited for at most 5 seconds; a slower answer fails the test with a
		// timeout.
		final MediaDescription description = client.describe(server.url("/test"), null).get(5, TimeUnit.SECONDS);
		return new RtspPlaySession(client, new Presentation(description), new TransportFactory());
	}

	private static void assertPlayed(final Recorder video) {
		synchronized (video) {
			assertEquals(new ArrayList<String>(), video.faults);
			final Set<Integer> nalTypes = new HashSet<Integer>();
			for (final int tag : video.videoTags) {
				// Video tags carry the codec above the low byte, so tag >>> 8 must be H264.
				assertEquals(VideoCodec.H264, tag >>> 8);
				nalTypes.add(tag & 0xFF);
			}
			// H.264 NAL types 7, 8 and 5 (sequence parameter set, picture parameter set and IDR
			// slice) must each appear at least once.
			assertTrue(nalTypes.contains(7) && nalTypes.contains(8) && nalTypes.contains(5), nalTypes.toString());
			assertTrue(video.audioTags.size() > 20, "audio units: " + video.audioTags.size());
			// Audio tags have a zero low byte, so each must equal AAC shifted left by 8.
			for (final int tag : video.audioTags)
				assertEquals(AudioCodec.AAC << 8, tag);
		}
	}

	@Test
	void playsOverTcpPausesAndTearsDown() throws Exception {
		final RtspPlaySession session = connect();
		// One status per track; both the video and the audio track must be answered 200.
		assertArrayEquals(new int[] { 200, 200 }, session.setup(0));
		final Recorder video = new Recorder();
		session.play(video);
		Thread.sleep(2500);
		assertPlayed(video);

		session.pause();
		// The 300 ms wait lets units already in flight when PAUSE was answered be counted; after
		// that, no new unit may arrive over the next 700 ms.
		Thread.sleep(300);
		final int paused = video.count();
		Thread.sleep(700);
		assertEquals(paused, video.count());

		session.teardown();
		// the server closes the connection after TEARDOWN
		for (int i = 0; i < 50 && client.getState() != SessionState.Disconnected; i++)
			Thread.sleep(100);
		// The polling loop gives up after 50 tries 100 ms apart, about 5 seconds.
		assertEquals(SessionState.Disconnected, client.getState());
	}

	@Test
	void playsOverUdpAndFreesItsPorts() throws Exception {
		// Both runs pass the same port, so the second setup only gets 200 if the first run's
		// teardown and shutdown gave the port back.
		final int port = TestServers.freeUdpPort(4);
		for (int run = 0; run < 2; run++) {
			final RtspPlaySession session = connect();
			assertArrayEquals(new int[] { 200, 200 }, session.setup(port));
			final Recorder video = new Recorder();
			session.play(video);
			Thread.sleep(2000);
			session.teardown();
			assertPlayed(video);
			// Calls the AfterEach method directly, so each run's client is disconnected and shut
			// down before the next run connects.
			shutdown();
		}
		// nothing is left to keep the program from ending
		Thread.sleep(300);
		// Any thread whose name starts with udp-datagram-acceptor and is still alive 300 ms after
		// the last shutdown fails the test.
		for (final Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread.getName().startsWith("udp-datagram-acceptor"), thread.getName());
		// Gives the AfterEach method a new client, so it does not disconnect and shut down the
		// last run's client a second time.
		client = new RtspClient2();
	}

	@Test
	void writesWhatIsPlayedToFlv() throws Exception {
		final File file = File.createTempFile("played", ".flv");
		file.deleteOnExit();
		final RtspPlaySession session = connect();
		session.setup(0);
		// The file is released before ffprobe reads it.
		final FlvVideo flv = new FlvVideo("file:" + file.getPath());
		session.play(flv);
		Thread.sleep(3000);
		session.teardown();
		flv.release();

		String probe = "";
		// Makes up to 50 tries 100 ms apart and stops once the output names both codecs.
		for (int i = 0; i < 50 && !(probe.contains("h264") && probe.contains("aac")); i++) {
			Thread.sleep(100);
			probe = ffprobe(file);
		}
		assertTrue(probe.contains("codec_name=h264") && probe.contains("codec_name=aac"), probe);
		final int at = probe.indexOf("format.duration=") + "format.duration=".length();
		// Flat output may quote values: format.duration="3.02" gives "3.02" after the split on
		// whitespace, and 3.02 once the quotes are removed.
		final double duration = Double.parseDouble(probe.substring(at).split("\\s")[0].replace("\"", ""));
		// About 3 seconds were played, so the window of 2 to 4.5 seconds allows for delay at start
		// and at teardown.
		assertTrue(duration > 2 && duration < 4.5, probe);
	}

	static String ffprobe(final File file) throws Exception {
		// Asks for stream codec names and the format duration as flat key=value lines; stderr is
		// merged so that ffprobe's errors show up in the assertion message.
		final Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name:format=duration", "-of", "flat", file.getPath()).redirectErrorStream(true).start();
		final StringBuilder output = new StringBuilder();
		// All output is read before waitFor, so a full pipe cannot block the process.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = reader.readLine()) != null;)
				output.append(line).append('\n');
		}
		process.waitFor();
		// Turns codec_name="h264" into codec_name=h264", so a plain contains check matches whether
		// or not the value was quoted.
		return output.toString().replace("codec_name=\"", "codec_name=");
	}
}
