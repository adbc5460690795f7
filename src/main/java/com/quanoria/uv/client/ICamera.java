package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * A source of video frames.
 */
public interface ICamera {

	/**
	 * Adds a listener that is called with each video frame the camera gives.
	 */
	public void addListener(IListener listener);

	public interface IListener {

		public void onVideoData(MediaData mediaData);

	}

}
