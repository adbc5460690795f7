package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and limits the number of bytes that may be read from it.
 *
 */
public final class LimitedInputStream extends InputStream {
	/**
	 * The number of bytes that may still be read from source.
	 */
	private int remaining;
	private final InputStream source;

	public LimitedInputStream(InputStream source, int available) {
		if (available < 0) {
			throw new IllegalArgumentException("Parameter 'available' is negative");
		}
		this.source = source;
		this.remaining = available;
	}

	/**
	 * The limit caps the count the source reports, so callers never see bytes beyond the limit.
	 */
	public int available() throws IOException {
		return Math.min(remaining, source.available());
	}

	public int read() throws IOException {
		// Blocks on the source like any read; only the limit ends the stream early.
		if(remaining > 0) {
			int result = source.read();
			if (result >= 0) {
				remaining--;
			}
			return result;
		}
		return -1;
	}

	public int read(byte[] buffer, int off, int len) throws IOException {
		if (remaining == 0 && len > 0) {
			return -1;
		}
		// The request is clamped to the remaining limit. A -1 from source leaves remaining as it is.
		int result = source.read(buffer, off, remaining < len ? remaining : len);
		if (result > 0) {
			remaining -= result;
		}
		return result;
	}

	public long skip(long n) throws IOException {
		// Only the bytes the source actually skips are taken from remaining.
		long result = Math.min(n, remaining);
		if(result <= 0) {
			return 0;
		}
		result = source.skip(result);
		remaining -= result;
		return result;
	}
}
