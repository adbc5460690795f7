package app.rtp.payload;

/**
 * A STUN message: its class, method, transaction id and attributes.
 */
public final class Message {

	public final int messageClass;

	public final int method;

	public final TransactionId transactionId;

	public final Attribute[] attributes;

	public Message(final int messageClass, final int method, final TransactionId transactionId, final Attribute[] attributes) {
		this.messageClass = messageClass;
		this.method = method;
		this.transactionId = transactionId;
		this.attributes = attributes;
	}

	@Override
	public int hashCode() {
		// Must agree with equals, which also goes by transaction id only. A null id hashes to 0
		// and equals only another null id.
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
