package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.io.IOException;

/**
 * Readers for byte arrays.
 */
public final class ByteArrayReader extends SeekableInputStream implements java.io.DataInput {

    /**
     * Shared by every DataInput read that runs out of bytes.
     */
    private static final String EOF_MESSAGE = "Data is not available";

    private final byte[] buffer;
    private final int offset;
    private final int length;

    /**
     * Absolute index into buffer, not relative to offset; position() and getConsumed() subtract
     * offset.
     */
    private int position;
    /**
     * -1 means no mark is set.
     */
    private int markPosition = -1;
    /**
     * Exclusive absolute end index, offset + length.
     */
    private final int end;
    
    /**
     * Constructs a new byte array reader.
     * 
     * @param buffer
     *            the buffer to read from
     */
    public ByteArrayReader(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /**
     * Constructs a new byte array reader.
     * 
     * @param buffer
     *            the buffer to read from
     * @param offset
     *            the offset
     */
    public ByteArrayReader(byte[] buffer, int offset) {
        this(buffer, offset, buffer.length);
    }
    
    /**
     * Constructs a new byte array reader.
     * 
     * @param buffer
     *            the buffer to read from
     * @param offset
     *            the offset
     * @param length
     *            the length to read
     */
    public ByteArrayReader(byte[] buffer, final int offset, final int length) {
        // Only offset is checked; an oversized length is clamped below instead of rejected.
        if (offset < 0 || offset > buffer.length) {
            throw new IllegalArgumentException("Illegal offset argument");
        }
        this.buffer = buffer;
        this.offset = offset;
        // Clamps to the bytes that actually follow offset, e.g. buffer 100, offset 40, length 100
        // gives length 60.
        this.length = Math.min(buffer.length - offset, length);
        this.position = this.offset;
        this.end = this.offset + this.length;
    }
    
    /**
     * Constructs a new array reader.
     * 
     * @param array
     *            the array to read from
     */
    public ByteArrayReader(ByteArray array) {
        // The view's fields are used as given, without the bounds check of the array constructor.
        this.buffer = array.array;
        this.offset = array.offset;
        this.length = array.length;
        this.position = this.offset;
        this.end = this.offset + this.length;
    }
    
    // InputStream
    
    /**
     * Returns the bytes available. 
     */
    @Override
    public final int available() throws IOException {
        return end - position;
    }
    
    /**
     * Reads the next byte as integer.
     */
    @Override
    public int read() throws IOException {
        // -1 signals end of stream; otherwise the byte is masked to 0..255 so it can't be mistaken
        // for -1.
        return (available() == 0)
            ? -1
            : buffer[position++] & 0xff;
    }
    
    /**
     * Reads at most count of bytes from buffer into destination at
     * offset.
     * 
     * @param destination
     *            the destination buffer
     * @param offset
     *            the offset in the destination buffer
     * @param count
     *            the count of bytes to read
     * @return the exact count of bytes read. If the buffer is end of stream,
     *         -1 is returned.
     */
    @Override
    public int read(byte[] destination, final int offset, final int count) throws IOException {
        final int available = available();
        if (available == 0) {
            return -1;
        }
        // Returns fewer bytes than requested near the end; a count of 0 with data left returns 0,
        // not -1.
        final int read = Math.min(available, count);
        System.arraycopy(buffer, position, destination, offset, read);
        position += read;
        return read;
    }
    
    /**
     * Skips n automatically converted to long bytes.
     * 
     * @param n
     *            the long count of bytes to skip
     * @return the count of bytes skipped.
     */
    @Override
    public long skip(final long n) throws IOException {
        // A negative or zero request skips nothing; a larger one stops at end.
        if (n <= 0) {
            return 0;
        }
        final long skipped = Math.min(available(), n);
        position += skipped;
        return skipped;
    }
    
    /**
     * Mark the current position of the reader for skip or seek back positioning.
     * 
     * @param readlimit
     *            not used, all data is kept in memory.
     */
    @Override
    public void mark(final int readlimit) {
        markPosition = position;
    }
    
    /**
     * Reset the exact position of the reader stream to the marked location, set with
     * {@link ByteArrayReader#mark(int)} method call.
     */
    @Override
    public void reset() throws IOException {
        // Without a mark, reset leaves the position unchanged instead of throwing.
        if (markPosition < 0) {
            return;
        }
        position = markPosition;
        // The mark is single-use; a second reset without a new mark is a no-op.
        markPosition = -1;
    }
    
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Returns the current reading position relative to the array offset. 
     */
    @Override
    public long position() throws IOException {
        return position - offset;
    }

    /**
     * Changes the current reading position in the array. The position is set from 
     * the start of the array if the provided position is within the array boundaries.
     * If the position is beyond the overall count of bytes available in the array
     * an exception is thrown. 
     *
     * @param pos
     *            the expected position relative to the array offset
     */
    @Override
    public void seek(long pos) throws IOException {
        // Valid positions are 0 to length - 1 relative to offset.
        if (pos >= 0 && pos < length) {
            this.position = offset + (int) pos;
        } else {
            throw new IOException("Parameter 'pos' is out of range");
        }
    }
    
    // DataInput
    
    /**
     * Reads 1 byte as boolean.
     * 
     * @return true if the byte is not 0, otherwise false.
     */
    public boolean readBoolean() throws java.io.EOFException, IOException {
        if (available() > 0) {
            return buffer[position++] != 0;
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Reads 1 byte as integer.
     * 
     * @return the byte.
     */
    public byte readByte() throws java.io.EOFException, IOException {
        if (available() > 0) {
            return buffer[position++];
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Reads two bytes as a char.
     * 
     * @return the char with int value of combined bytes.
     */
    public char readChar() throws java.io.EOFException, IOException {
        // At least two bytes are required; with fewer, nothing is consumed before EOFException.
        if (available() > 1) {
            final int ch1 = buffer[position++] & 0xff;
            final int ch2 = buffer[position++] & 0xff;
            if ((ch1 | ch2) < 0) {
                throw new java.io.EOFException("Unknown char");
            }
            return (char) ((ch1 << 8) + (ch2 << 0));
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }
    
    /**
     * Reads 8 bytes as a double
     * 
     * @return the double value.
     */
    public double readDouble() throws java.io.EOFException, IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads 4 bytes as float.
     * 
     * @return the float value.
     */
    public float readFloat() throws java.io.EOFException, IOException {
        return Float.intBitsToFloat(readInt());
    }
    
    /**
     * Fully readers bytes into array.
     * 
     * @param bytes
     *            the destination where to read into.
     */
    public void readFully(byte[] bytes) throws java.io.EOFException, IOException {
        readFully(bytes, 0, bytes.length);
    }

    /**
     * Fully readers bytes into array.
     * 
     * @param bytes
     *            the destination where to read into.
     * @param offset
     *            the offset
     * @param count
     *            the count of bytes to read
     */
    public void readFully(byte[] bytes, final int offset, final int count) throws java.io.EOFException, IOException {
        // Either copies all count bytes or consumes none and throws.
        if (available() >= count) {
            System.arraycopy(buffer, position, bytes, offset, count);
            position += count;
            return;
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Reads 4 bytes as integer.
     * 
     * @return the integer value.
     */
    public int readInt() throws java.io.EOFException, IOException {
        if (available() > 3) {
            // Big-endian: bytes 00 00 01 02 give 258.
            return ((buffer[position++] & 0xff) << 24) + 
                   ((buffer[position++] & 0xff) << 16) +
                   ((buffer[position++] & 0xff) << 8) + 
                   ((buffer[position++] & 0xff) << 0);
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Not supported
     */
    public String readLine() throws java.io.EOFException, IOException {
        throw new IOException("Method is not supported");
    }
    
    /**
     * Reads 8 bytes as long.
     * 
     * @return the long value
     */
    public long readLong() throws java.io.EOFException, IOException {
        if (available() > 7) {
            // The top bytes are widened to long before shifting; an int shifted by 32 or more
            // would wrap.
            return (((long) buffer[position++] & 0xff) << 56) + // 8 bytes
                   (((long) buffer[position++] & 0xff) << 48) + // 7 bytes
                   (((long) buffer[position++] & 0xff) << 40) + // 6 bytes
                   (((long) buffer[position++] & 0xff) << 32) + // 5 bytes
                   (((long) buffer[position++] & 0xff) << 24) + // 4 bytes
                   ((buffer[position++] & 0xff) << 16) + // 3 bytes
                   ((buffer[position++] & 0xff) << 8) + // 2 bytes
                   ((buffer[position++] & 0xff) << 0); // 1 byte
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Reads 2 bytes as short.
     * 
     * @return the short value
     */
    public short readShort() throws java.io.EOFException, IOException {
        if (available() > 1) {
            // The cast restores the sign: bytes FF FE give -2.
            return (short) (((buffer[position++] & 0xff) << 8) + ((buffer[position++] & 0xff) << 0));
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }
    
    /**
     * Reads 2 bytes as count of bytes and the bytes following as UTF8 string.
     * 
     * @return the string
     */
    public String readUTF() throws java.io.EOFException, IOException {
        final int size = readUnsignedShort();
        // The two length bytes are already consumed when this throws.
        if (available() < size) {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
        final String string = ByteUtils.decodeUtf8(buffer, position, size);
        position += size;
        return string;
    }
    
    /**
     * Reads byte as unsigned integer.
     * 
     * @return the unsigned integer value.
     */
    public int readUnsignedByte() throws java.io.EOFException, IOException {
        if (available() > 0) {
            return buffer[position++] & 0xff;
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Reader 2 bytes as unsigned short.
     * 
     * @return the unsigned short value
     */
    public int readUnsignedShort() throws java.io.EOFException, IOException {
        if (available() > 1) {
            // Unlike readShort there is no cast, so bytes FF FE give 65534.
            return ((buffer[position++] & 0xff) << 8) + ((buffer[position++] & 0xff) << 0);
        } else {
            throw new java.io.EOFException(EOF_MESSAGE);
        }
    }

    /**
     * Skips n count of bytes.
     * 
     * @param n
     *            the count of bytes to skip
     * @return the count of bytes skipped.
     */
    public int skipBytes(final int n) throws java.io.EOFException, IOException {
        // Like skip, stops at end rather than throwing, so the result can be less than n.
        return (int) skip(n);
    }
    
    // ByteArrayReader
    
    /**
     * Returns the array.
     * 
     * @return the array to be read
     */
    public final ByteArray getArray() {
        // The view shares buffer; writes through it are visible to this reader.
        return new ByteArray(buffer, offset, length);
    }
    
    /**
     * Returns the consumed bytes.
     * 
     * @return the count of bytes read so far
     */
    public final int getConsumed() {
        return position - offset;
    }
    
    /**
     * Reads into array of specified length from the current position.
     * 
     * @param length
     *            the byte count
     * @return the byte array view of the skipped bytes
     */
    public ByteArray readArray(final long length) throws IOException {
        // The returned view shares buffer and is shortened to the bytes actually available.
        final int offset = position;
        final long skipped = skip(length);
        return new ByteArray(buffer, offset, (int) skipped);
    }
    
}
