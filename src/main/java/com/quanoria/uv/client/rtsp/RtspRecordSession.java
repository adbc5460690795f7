package com.quanoria.uv.client.rtsp;

import app.rtp.payload.MediaDescription;
import app.rtp.payload.Presentation;
import app.rtp.payload.RtpPayloadFactory;
import app.rtp.payload.RtpSender;
import app.rtp.payload.RtspClient2;
import app.rtp.payload.RtspClient2.ResponseFuture;
import app.rtp.payload.RtspMethod;
import app.rtp.payload.RtspSession;
import app.rtp.payload.StatusCode;
import app.rtp.payload.TransportFactory;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Record side of a session, created by announce(). Call setup() before record().
 */
public final class RtspRecordSession {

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
	 * Media stream senders, one per media.
	 */
	private RtpSender[] mediaStreams = null;

	private final TransportFactory transportFactory;

	public RtspRecordSession(
			final RtspClient2 connection, final IPresentation presentation,
			final TransportFactory transportFactory) {

		this.connection = connection;
		this.presentation = presentation;
		// The presentation must be a Presentation, or this cast throws.
		this.streamControl = connection.createSession(((Presentation) presentation).getData());

		this.transportFactory = transportFactory;
	} // RtspRecordSession(RtspClient2, IPresentation, TransportFactory)

	public void attachCamera(final ICamera camera) {
	} // attachCamera(ICamera)

	public void attachAudio(final IMicrophone microphone) {
	} // attachAudio(IMicrophone)

	/**
	 * Sends SETUP for every media of the presentation.
	 * 
	 * @param baseChannel
	 *            the first channel; each media uses two channels from here on
	 * @return status of each SETUP response
	 */
	public StatusCode[] setup(final int baseChannel) {
		// protocol specific logic
		this.mediaStreams = new RtpSender[this.presentation.getNumberOfMedia()];
		final StatusCode[] result = new StatusCode[this.mediaStreams.length];

		// setup each media item in presentation:
		// send SETUP request to server
		for (int i = 0, ii = this.mediaStreams.length; i < ii; i++) {
			final int syncChannel = baseChannel + i * 2;

			try {
				// 1. Obtain media track
				final MediaDescription.MediaTrack track = ((Presentation.Media) this.presentation.getMedia(i)).getTrack();
				final MediaTrackInfo trackInfo = track.getTrackInfos()[0];
				// The returned handler is discarded; an exception here fails only this media's
				// SETUP.
				RtpPayloadFactory.createPayloadHandler(trackInfo);

				// 2. Send stream setup request
				final ResponseFuture future = this.streamControl.setup(track, syncChannel);
				// This waits with no timeout, and the status object is returned as is.
				result[i] = (StatusCode) future.get();

				// 3. Store sender
				this.mediaStreams[i] = null;
			} catch (final Exception E) {
                E.printStackTrace();
			}
		}

		return result;
	} // setup(int)

	/**
	 * Must follow setup(), since mediaStreams is null before it. Null senders are skipped, and one
	 * failing to start does not stop the rest or RECORD.
	 */
	public void record() throws IllegalStateException, RtspMethodException {
		// protocol specific logic
		for (int i = 0, ii = this.mediaStreams.length; i < ii; i++) {
			if (this.mediaStreams[i] != null) try {
				this.mediaStreams[i].start();
			} catch (final IOException E) {
				E.printStackTrace();
			}
		}

		final ResponseFuture future = this.streamControl.record();
		try {
			// 3. Wait for RECORD response
			future.get();
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(RtspMethod.RECORD.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(RtspMethod.RECORD.name, E);
		}
	} // record()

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
	 * Unlike the play session, there is no executor to shut down here.
	 */
	public void teardown() throws IllegalStateException, RtspMethodException {
		final ResponseFuture future = this.streamControl.teardown();
		try {
			future.get();
			// nothing to do
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(RtspMethod.TEARDOWN.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(RtspMethod.TEARDOWN.name, E);
		}
	} // teardown()


} // class RtspRecordSession
