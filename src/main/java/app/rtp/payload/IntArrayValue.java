package app.rtp.payload;

/**
 * The {@code IntArrayValue} wraps an array of integer values.
 */
public final class IntArrayValue {
	
	/**
	 * The array is kept exactly as passed, so later changes by the caller show through.
	 */
	public final int[] values;
	
	public IntArrayValue(final int[] values) {
		this.values = values;
	}
}
