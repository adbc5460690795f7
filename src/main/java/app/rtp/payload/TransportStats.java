package app.rtp.payload;

/**
 * The {@code TransportStats} gives flow control and round-trip statistics of a transport.
 */
public interface TransportStats {
	
	
	/**
	 * Sets the channel flow controller listener, the entity which will receive flow control events.
	 * 
	 * @param value
	 *        the entity which will receive flow control events
	 */
	void setListener(final TransportStats.ControllerListener value);
	
	public void onFeedback(final boolean backloged, final long age);
	
	public long getRate();
	
	public long getRtt();
	
	public long getMinRtt();
	
	public long getBacklog();
	
	
	/**
	 * The {@code ControllerListener} is an entity which is to be notified for flow control changes.
	 */
	interface ControllerListener {
		
		
		/**
		 * Notifies for a slot status change.
		 * 
		 * @param open
		 *        {@code false} to release a slot, {@code true} to pull a slot
		 * @param time
		 *        the real operation time
		 */
		void onEvent(final boolean open, final long time);
		
		/**
		 * Notifies for a property change.
		 * 
		 * @param key
		 *        the changed flag
		 * @param time
		 *        the time of the change
		 */
		void onUpdate(final boolean key, final long time);
	}
}
