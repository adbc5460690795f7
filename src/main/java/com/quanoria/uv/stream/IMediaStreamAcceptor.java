package com.quanoria.uv.stream;

/**
 * Takes a stream of media: audio and video data and notifications, until released.
 */
public interface IMediaStreamAcceptor {

    public void onAudioData(MediaData data);

    public void onVideoData(MediaData data);

    public void onNotify(Object payload);

    /**
     * Ends the stream: the acceptor takes media and notifications only until this call.
     */
    public void release();

}
