package app.rtp.payload;

/**
 * A STUN attribute: its type and decoded value.
 */
public final class Chunk {

	public final int type;

	public final Object value;

	public Chunk(final int type, final Object value) {
		this.type = type;
		this.value = value;
	}
}
