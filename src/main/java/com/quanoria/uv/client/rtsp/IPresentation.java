package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

/**
 * Media are addressed by index, from 0 to getNumberOfMedia() minus one.
 */
public interface IPresentation {

	/**
	 * @return presentation URI.
	 */
	public String getUri();

	/**
	 * e.g. "application/sdp"
	 * 
	 * @return
	 */
	public String getContentType();

	public Map<String, String> getInfo();

	/**
	 * Returns media being part of presentation by specified index.
	 * 
	 * @param index
	 * @return presentation item
	 */
	public IPresentation.IMedia getMedia(int index);

	public int getNumberOfMedia();

	/**
	 * One media entry of a presentation, with a link back to the presentation that owns it.
	 */
	public interface IMedia {

		public String getUri();

		public IPresentation getPresentation();

		public String getTransport();

		public MediaTrackInfo getTrackInfo();

	} // interface IMedia
}
