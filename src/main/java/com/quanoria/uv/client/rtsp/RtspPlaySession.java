package com.quanoria.uv.client.rtsp;

import app.rtp.payload.MediaDescription;
import app.rtp.payload.PayloadFormat;
import app.rtp.payload.Presentation;
import app.rtp.payload.RtpPayloadFactory;
import app.rtp.payload.RtpReceiver;
import app.rtp.payload.RtspClient2;
import app.rtp.payload.RtspClient2.ResponseFuture;
import app.rtp.payload.RtspHeader;
import app.rtp.payload.RtspMethod;
import app.rtp.payload.RtspSession;
import app.rtp.payload.StatusCode;
import app.rtp.payload.TransportFactory;

import com.quanoria.uv.client.rtsp.video.EmptyVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Call setup() before play(). teardown() stops the receivers and shuts down their executor.
 */
public final class RtspPlaySession {

	/**
	 * Low-level RTSP method supporting.
	 */
	private final RtspClient2 connection;

	/**
	 * Requested presentation.
	 */
	private final IPresentation presentation;

	/**
	 * RTSP session abstraction provides way to send requests.
	 */
	private final RtspSession streamControl;

	/**
	 * Media stream receivers, one per set up media.
	 */
	private RtpReceiver[] mediaStreams = null;

	/**
	 * Here data received from IO channels is being forwarded.
	 */
	private IVideo videoSink = null;

	private final TransportFactory transportFactory;

	/**
	 * One single-thread executor shared by all receivers. setup() creates it, teardown() shuts it
	 * down, and a later setup() creates a new one.
	 */
	private ExecutorService executor = null;

	public RtspPlaySession(
			final RtspClient2 connection, final IPresentation presentation,
			final TransportFactory transportFactory) {

		this.connection = connection;
		this.presentation = presentation;
		// The presentation must be a Presentation, or this cast throws. A session object is
		// created here, but nothing is sent.
		this.streamControl = connection.createSession(((Presentation) presentation).getData());

		this.transportFactory = transportFactory;
	} // RtspPlaySession(RtspClient2, IPresentation, TransportFactory)

	/**
	 * Sends SETUP for every media of the presentation.
	 * 
	 * @param baseChannel
	 *            the first channel; each media uses two channels from here on
	 * @return status code of each SETUP response
	 */
	public int[] setup(final int baseChannel) {
		return setup(baseChannel, (Object[]) null);
	} // setup(int)

	/**
	 * media holds Integer indices; null or empty means all media. Media i uses baseChannel + 2i,
	 * so base 0 with three media gives 0, 2 and 4. A failing media is logged, leaving result 0 and
	 * a null receiver, and the rest still run.
	 */
	public int[] setup(final int baseChannel, final Object... media) {
		final int[] mediaIndexes = resolveMediaIndices(media);

		// protocol specific logic
		this.mediaStreams = new RtpReceiver[mediaIndexes.length];
		final int[] result = new int[this.mediaStreams.length];

		if (this.executor == null)
			this.executor = Executors.newSingleThreadExecutor();

		// setup each media item in presentation:
		// send SETUP request to server, delegate SETUP responses to media
		// streams for proper processing
		for (int i = 0, ii = this.mediaStreams.length; i < ii; i++) {
			final int syncChannel = baseChannel + i * 2;

			try {
				// 1. Obtain media track
				final MediaDescription.MediaTrack track = ((Presentation.Media) this.presentation.getMedia(mediaIndexes[i])).getTrack();
				// Only the first track info of each media is used.
				final MediaTrackInfo trackInfo = track.getTrackInfos()[0];
				final PayloadFormat payloadFormat = RtpPayloadFactory.createPayloadHandler(trackInfo);

				// 2. Send stream setup request
				final ResponseFuture future = this.streamControl.setup(track, syncChannel);
				// This waits with no timeout.
				result[i] = ((StatusCode) future.get()).code;

				// 3. Create track receiver
				final String transport = future.awaitResponse().headers.get(RtspHeader.TRANSPORT);
				final RtpReceiver stream = this.transportFactory.parseTransport(transport, syncChannel, this.connection);
				stream.setExecutor(this.executor);
				stream.setPayloadFormat(payloadFormat);
				// The forwarder reads videoSink per packet, so play() can set the sink after
				// setup.
				stream.setListener(new VideoForwarder(trackInfo));

				// 4. Store receiver
				this.mediaStreams[i] = stream;
			} catch (final Exception E) {
				this.connection.getLogger().log(2, "SETUP exception", E, syncChannel);
			}
		}

		return result;
	} // setup(int, Object[])

	/**
	 * Must follow setup(), since mediaStreams is null before it. Receivers are started before PLAY
	 * is sent.
	 */
	public void play(final IVideo videoListener, final Object... media) throws IllegalStateException, RtspMethodException {
		// A null listener is replaced with EmptyVideo, so forwarders always have a sink.
		this.videoSink = (videoListener == null) ? new EmptyVideo() : videoListener;

		// protocol specific logic
		for (int i = 0, ii = this.mediaStreams.length; i < ii; i++) {
			// Media whose SETUP failed have null receivers and are skipped. One receiver failing
			// to start is logged, and the others still start.
			if (this.mediaStreams[i] != null) try {
				this.mediaStreams[i].start();
			} catch (final IOException E) {
				this.connection.getLogger().log(2, "PLAY exception", E, i);
			}
		}

		final ResponseFuture future = this.streamControl.play(media);
		try {
			// 3. Wait for PLAY response
			future.get();
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(RtspMethod.PLAY.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(RtspMethod.PLAY.name, E);
		}
	} // play(IVideo, Object[])

	public void pause() throws IllegalStateException, RtspMethodException {
		final ResponseFuture future = this.streamControl.pause();
		try {
			future.get();
			// nothing to do
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(RtspMethod.PAUSE.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(RtspMethod.PAUSE.name, E);
		}
	} // pause()

	/**
	 * The executor is shut down even if TEARDOWN fails.
	 */
	public void teardown() throws IllegalStateException, RtspMethodException {
		// the receivers stop first: their ports, layers and threads go. Each sends a BYE; over UDP
		// that needs the server's RTCP address from a sender report, and before one it fails and
		// its trace is printed
		if (this.mediaStreams != null)
			for (final RtpReceiver stream : this.mediaStreams)
				if (stream != null)
					stream.stop();

		final ResponseFuture future = this.streamControl.teardown();
		try {
			future.get();
			// nothing to do
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(RtspMethod.TEARDOWN.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(RtspMethod.TEARDOWN.name, E);
		} finally {
			if (this.executor != null) {
				this.executor.shutdown();
				this.executor = null;
			}
		}
	} // teardown()

	//
	// //////////////////////////////////////////////////
	//

	private int[] resolveMediaIndices(final Object... media) {
		// Null or empty selects every media, 0 to n-1, in order.
		if ((media == null) || (media.length == 0)) { // no specific media indexes => try to stream all
			final int[] result = new int[this.presentation.getNumberOfMedia()];
			for (int i = 0, i_ = result.length; i < i_; i++)
				result[i] = i;

			return result;
		}

		final int[] mediaIndexes = new int[media.length];
		for (int i = 0, i_ = mediaIndexes.length; i < i_; i++)
			mediaIndexes[i] = (Integer)media[i];

		return mediaIndexes; // convert list of indices from Integer to int format
	} // resolveMediaIndices(Object[])

	/**
	 * Tags each received packet with its track before handing it to the current sink.
	 */
	final class VideoForwarder implements RtpReceiver.DataListener {

		private final MediaTrackInfo trackInfo;

		public VideoForwarder(final MediaTrackInfo trackInfo) {
			this.trackInfo = trackInfo;
		} // VideoForwarder(MediaTrackInfo)

		/**
		 * Forwards received media data to the video sink.
		 * 
		 * @param data
		 *            received media data
		 */
		@Override
		public void onData(final MediaData data) {
			RtspPlaySession.this.videoSink.onMediaData(this.trackInfo, data);
		} // onData()

	} // class VideoForwarder

} // class RtspPlaySession
