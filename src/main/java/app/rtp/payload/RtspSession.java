package app.rtp.payload;

import java.util.Map;

/**
 * An RTSP session on a connection, the target for its control commands.
 */
public interface RtspSession {

    /**
     * Returns collection of available media trackers for this RTSP instance.
     * 
     * @return the media tracks
     */
    MediaDescription getMediaInfo();

    /**
     * Returns the session state.
     * 
     * @return the session state
     */
    SessionState getState();
    
    /**
     * Returns the session id that the server gave.
     * 
     * @return the session id
     */
    String getSessionId();
    
    /**
     * Queries a remote VOD stream of current RTSP instance.
     * 
     * @param keys
     *            the requested session parameters
     * @return a future of requested session parameters
     * @throws IllegalStateException
     *             if instance not in INITIAL, READY state
     */
    RtspClient2.ResponseFuture<Map<String, String>> getParameters(String keys)
            throws IllegalStateException;

    /**
     * Modifies a remote VOD stream of current RTSP instance.
     * 
     * @param name
     *            the session parameter name
     * @param value
     *            the session parameter value
     * @return the future of a parameter set response
     * @throws IllegalStateException
     *             if instance not in INITIAL, READY state
     */
    RtspClient2.ResponseFuture<StatusCode> setParameter(String name, String value)
            throws IllegalStateException;

    /**
     * Sets up a stream for the given trackId.
     * 
     * @param mediaTrack
     *            the media track
     * @param channelId
     *            the trackId >= 0 for interleaved connection or lower
     *            otherwise.
     * @return the future which holds status code of the operation
     * @throws IllegalStateException
     *             if instance not in INITIAL, READY state
     */
    RtspClient2.ResponseFuture<StatusCode> setup(MediaDescription.MediaTrack mediaTrack, int channelId)
            throws IllegalStateException;

    /**
     * Sends PLAY.
     * 
     * @param params
     *            the optional arguments
     * @return the response future
     * @throws IllegalStateException
     *             if operation could not be used in current instance state
     */
    RtspClient2.ResponseFuture<StatusCode> play(final Object... params) throws IllegalStateException;
    
    /**
     * Starts streaming on inbound connection.
     * 
     * @return the response future
     * @throws IllegalStateException
     *             if operation could not be used in current instance state
     */
    RtspClient2.ResponseFuture<StatusCode> record() throws IllegalStateException;

    /**
     * Stops streaming on inbound connection.
     * 
     * @return the response future
     * @throws IllegalStateException
     *             if operation could not be used in current instance state
     */
    RtspClient2.ResponseFuture<StatusCode> pause() throws IllegalStateException;

    /**
     * TEARDOWN command stops streaming on inbound connection and closes
     * connection.
     * 
     * @return the response future
     * @throws IllegalStateException
     *             if operation could not be used in current instance state
     */
    RtspClient2.ResponseFuture<StatusCode> teardown() throws IllegalStateException;
}
