package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and limits the number of bytes that may be read from it.
 *
 */
public final class LimitedInputStream extends InputStream {
	/**
	 * The number of bytes that may still be read from source. It is never negative as long as
	 * source returns counts no larger than those requested.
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
		// Reading depends on available(), so a source that reports 0 while data is still pending
		// yields -1 even before the limit is reached.
		if(available() > 0) {
			int result = source.read();
			remaining--;
			return result;
		}
		return -1;
	}

	public int read(byte[] buffer, int off, int len) throws IOException {
		if (remaining == 0 && len > 0) {
			return -1;
		}
		// The request is clamped to the remaining limit. A -1 from source would be subtracted and
		// raise remaining.
		int result = source.read(buffer, off, remaining < len ? remaining : len);
		remaining -= result;
		return result;
	}

	public long skip(long n) throws IOException {
		// Only the bytes the source actually skips matter, yet remaining drops by the full amount
		// requested.
		long result = Math.min(n, remaining);
		if(result <= 0) {
			return 0;
		}
		remaining -= result;
		return source.skip(result);
	}
}
