package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

/**
 * Empty implementation of {@link IVideo} that does nothing.
 * 
 * 
 */
public class EmptyVideo implements IVideo {

    /**
     * Drops every frame, so it can stand in wherever an IVideo is needed.
     */
    @Override
    public void onMediaData ( MediaTrackInfo info , MediaData data ) {
    }
}
