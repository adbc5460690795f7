package app.rtp.payload;

/**
 * A STUN attribute: its type and decoded value.
 */
public final class Attribute {

	public final int type;

	public final Object value;

	/**
	 * Keeps the value as given, with no copy or type check.
	 */
	public Attribute(final int type, final Object value) {
		this.type = type;
		this.value = value;
	}
}
