package app.rtp.payload;

import java.io.OutputStream;

/**
 * An output stream that writes into a byte array from an offset.
 */
public final class ByteWriter extends OutputStream {

	private final byte[] bytes;

	private final int offset;

	private int position;

	public ByteWriter(final byte[] bytes, final int offset) {
		this.bytes = bytes;
		this.offset = offset;
		this.position = offset;
	}

	/**
	 * Past the end of the array this throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void write(final int b) {
		bytes[position++] = (byte) b;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) {
		System.arraycopy(b, off, bytes, position, len);
		position += len;
	}

	/**
	 * @return the number of bytes written.
	 */
	public int size() {
		// Counts from the start offset: offset 4 after 10 bytes is position 14, giving 10.
		return position - offset;
	}
}
