package app.rtp.payload;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code PacketQueue} is a thread-safe list of messages.
 */
public final class PacketQueue {
	
	
	private List<Message> messages = null;
	
	
	public PacketQueue() {
		messages = new ArrayList<Message>(16);
	}
	
	public synchronized void clear() {
		messages.clear();
	}
	
	public synchronized void add(final Message message) {
		messages.add(message);
	}
	
	/**
	 * Removes the given message and returns it, or {@code null} if it is not queued.
	 */
	public synchronized Message remove(final Message message) {
		// indexOf uses equals, so only the first equal message is removed, and it may not be the
		// same instance.
		final int index = messages.indexOf(message);
		if (0 > index) {
			return null;
		}
		return messages.remove(index);
	}
}
