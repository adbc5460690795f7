package app.rtp.payload;

/**
 * The {@code TrafficMeter} counts the wire and payload bytes of a transport in both directions.
 */
public interface TrafficMeter {
	
	
	/**
	 * Sets the listener, the entity which will receive the count notifications.
	 * 
	 * @param listener
	 *        the entity which will receive count notifications, {@code null} for none
	 */
	void setListener(final TrafficMeter.TrafficListener listener);
	
	/**
	 * Sets the bytes between notify marks for one direction. The listener hears of a count each
	 * time it passes the next mark.
	 */
	public void setNotifyInterval(final boolean inbound, final long bytes);
	
	public long getInboundWireCount();
	
	public long getOutboundWireCount();
	
	public long getInboundPayloadCount();
	
	public long getOutboundPayloadCount();
	
	/**
	 * The count methods add to running totals, and the getters return the totals so far.
	 */
	public void countInboundPayload(final long bytes);
	
	public void countOutboundPayload(final long bytes);
	
	public void countInboundWire(final long bytes);
	
	public void countOutboundWire(final long bytes);
	
	public void resetListener();
	
	
	/**
	 * The {@code TrafficListener} is an entity which is to be notified as the counts grow.
	 */
	interface TrafficListener {
		
		
		/**
		 * Notifies that a payload count passed its next notify mark.
		 * 
		 * @param inbound
		 *        {@code true} for the inbound count, {@code false} for the outbound one
		 * @param count
		 *        the count
		 */
		void onPayloadCount(final boolean inbound, final long count);
		
		/**
		 * Notifies that a wire count passed its next notify mark.
		 * 
		 * @param inbound
		 *        {@code true} for the inbound count, {@code false} for the outbound one
		 * @param count
		 *        the count
		 */
		void onWireCount(final boolean inbound, final long count);
	}
}
