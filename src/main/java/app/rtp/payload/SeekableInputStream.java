package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose read position can be queried and changed.
 *
 */
public abstract class SeekableInputStream
	extends InputStream {

	/**
	 * Gets the current offset in the stream.
	 * @return The current offset.
	 * @throws IOException If the position could not be determined.
	 */
	public abstract long position() throws IOException;

	/**
	 * Sets the current offset into the stream to the value specified.
	 * @param value The new position to start reading from.
	 * @throws IOException If the position could not be changed.
	 */
	public abstract void seek(long value) throws IOException;

	/**
	 * Indicates that this stream type supports mark/reset.<br/>
	 * In the case of this SeekableInputStream, the function always returns <b>true</b>.
	 * @return <i>true</i> always for this type of stream.
	 *
	 */
	@Override
	public boolean markSupported() {
		// Subclasses must implement mark and reset, because InputStream's defaults do nothing or
		// throw even when this returns true.
		return true;
	}
}
