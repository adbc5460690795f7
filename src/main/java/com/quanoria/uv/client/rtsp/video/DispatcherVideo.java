/*
 * Hands each onMediaData call to a wrapped IVideo on an executor, so the caller returns without
 * waiting. The one-argument form builds a single-thread executor, which keeps calls serial and in
 * submission order, and owns it for release.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Video dispatcher.
 * 
 */
public final class DispatcherVideo implements IVideo {

    private final IVideo            target;

    private final ExecutorService   executor;

    /**
     * When false, release leaves the executor running, so it can be shared with other code.
     */
    private final boolean           shutdownOnRelease;

    public DispatcherVideo ( IVideo target , ExecutorService executor , boolean shutdownOnRelease ) {
        this.target = target;
        this.executor = executor;
        this.shutdownOnRelease = shutdownOnRelease;
    }

    public DispatcherVideo ( IVideo target ) {
        this( target , Executors.newSingleThreadExecutor() , true );
    }

    public void release () {
        if ( this.shutdownOnRelease )
            this.executor.shutdown();
    }

    @Override
    public void onMediaData ( final MediaTrackInfo info , final MediaData data ) {
        this.executor.execute( new Runnable() {

            @Override
            public void run () {
                // info and data are captured as passed, and the target sees them later on the
                // executor thread.
                DispatcherVideo.this.target.onMediaData( info , data );
            }
        } );
    }
}
