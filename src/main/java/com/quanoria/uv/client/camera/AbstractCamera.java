/*
 * Keeps a listener set for a camera and passes each frame given to fireOnVideoData to every
 * registered listener.
 */
package com.quanoria.uv.client.camera;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractCamera implements ICamera {

	/**
	 * Copy-on-write: duplicate adds are ignored, and adds or removes during delivery leave the
	 * running loop unchanged.
	 */
	private Collection<IListener> listeners = new CopyOnWriteArraySet<IListener>();

	@Override
	public void addListener(final IListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(final IListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * @param mediaData
	 *            media data representing video frame
	 */
	protected final void fireOnVideoData(final MediaData mediaData) {
		for (final IListener listener : this.listeners)
			listener.onVideoData(mediaData);
	}

} // class AbstractCamera
