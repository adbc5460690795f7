/*
 * Receives media data along with the track info it belongs to.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

public interface IVideo {

	public void onMediaData(MediaTrackInfo track, MediaData data);

} // interface IVideo
