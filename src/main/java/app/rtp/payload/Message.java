package app.rtp.payload;

/**
 * A STUN message: its class (flags), method (size), transaction id and attributes (chunks).
 */
public final class Message {

	public final int flags;

	public final int size;

	public final TransactionId transactionId;

	public final Chunk[] chunks;

	public Message(final int flags, final int size, final TransactionId transactionId, final Chunk[] chunks) {
		this.flags = flags;
		this.size = size;
		this.transactionId = transactionId;
		this.chunks = chunks;
	}

	@Override
	public int hashCode() {
		return transactionId == null ? 0 : transactionId.hashCode();
	}

	/**
	 * Two messages are the same one when their transaction ids are equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Message && RtcpPacketEqualityBase.areEqual(transactionId, ((Message) obj).transactionId);
	}
}
