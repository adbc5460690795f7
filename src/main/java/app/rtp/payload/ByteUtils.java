package app.rtp.payload;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains various utility methods to do with bytes.
 *
 */
public final class ByteUtils {

    /** A carriage return character (value 13). */
    public static final int CR = 13;
    /** A carriage return / line feed sequence. */
    public static final byte[] CRLF = { 13, 10 };
    /** A line feed character (value 10). */
    public static final int LF = 10;

    /**
     * Reads a 2 byte long (16 bit) number from the starting index of the array, in big endian order.
     */
    public static int getShortBE(byte[] data, int start) {
        // The mask with 0xff undoes sign extension of Java's signed bytes, so {0x01, 0xFF} reads
        // as 511 rather than 255. The result is always in the range 0 to 65535.
        return ((data[start + 0] & 0xff) << 8) + ((data[start + 1] & 0xff) << 0);
    }

    /**
     * Writes the low 16 bits of value, high byte first, and returns the number of bytes written.
     * Higher bits are dropped, so 0x12345 is stored as {0x23, 0x45}.
     */
    public static final int putShortBE(byte[] data, int start, int value) {
        data[start + 0] = (byte) (value >> 8);
        data[start + 1] = (byte) (value >> 0);
        return 2;
    }

    /**
     * Reads a 3 byte unsigned big endian number, always in the range 0 to 0xFFFFFF; {0x01, 0x02,
     * 0x03} gives 66051.
     */
    public static final int getMediumBE(byte[] data, int start) {
        return ((data[start + 0] & 0xff) << 16) + ((data[start + 1] & 0xff) << 8) + ((data[start + 2] & 0xff) << 0);
    }

    /**
     * Stores only the low 24 bits of value, high byte first.
     */
    public static final void putMediumBE(byte[] data, int start, int value) {
        data[start + 0] = (byte) (value >> 16);
        data[start + 1] = (byte) (value >> 8);
        data[start + 2] = (byte) (value >> 0);
    }

    /**
     * Reads a 4 byte long (32 bit) integer from the starting index of the array, in big endian order.
     */
    public static int getIntBE(byte[] data, int start) {
        // The top byte shifted by 24 can set the sign bit, so {0xFF, 0, 0, 0} gives a negative
        // int, as a signed 32 bit value should.
        return ((data[start + 0] & 0xff) << 24) + ((data[start + 1] & 0xff) << 16) + ((data[start + 2] & 0xff) << 8)
            + ((data[start + 3] & 0xff) << 0);
    }

    /**
     * Stores all 32 bits of value, high byte first; the (byte) cast keeps only the low 8 bits of
     * each shift.
     */
    public static final void putIntBE(byte[] data, int start, int value) {
        data[start + 0] = (byte) (value >> 24);
        data[start + 1] = (byte) (value >> 16);
        data[start + 2] = (byte) (value >> 8);
        data[start + 3] = (byte) (value >> 0);
    }

    /**
     * Reads an 8 byte long (64 bit) value from the starting index of the array, in big endian order.
     */
    public static long getLongBE(byte[] data, int start) {
        // Each byte is widened to long before shifting, because an int shift by 32 or more wraps
        // around modulo 32 and would mix the bytes.
        return ((long) (data[start + 0] & 0xff) << 56) + ((long) (data[start + 1] & 0xff) << 48)
            + ((long) (data[start + 2] & 0xff) << 40) + ((long) (data[start + 3] & 0xff) << 32)
            + ((long) (data[start + 4] & 0xff) << 24) + ((long) (data[start + 5] & 0xff) << 16)
            + ((long) (data[start + 6] & 0xff) << 8) + ((long) (data[start + 7] & 0xff) << 0);
    }

    /**
     * Neither byte is checked for end of stream, so a -1 from read() is folded into the result
     * instead of raising an error. The two reads happen left to right, so the first byte read is
     * the high byte.
     */
    public static final int readShortBE(InputStream input) throws IOException {
        return (input.read() << 8) + (input.read() << 0);
    }

    /**
     * Writes the low 16 bits of value, high byte first. The & 0xFF keeps each argument in the byte
     * range that OutputStream.write expects.
     */
    public static final void writeShortBE(OutputStream os, int value) throws IOException {
        os.write((value >> 8) & 0xFF);
        os.write((value >> 0) & 0xFF);
    }

    /**
     * Java evaluates the operands left to right, so in the little endian branch the first byte
     * read is the low byte.
     */
    public static final int readShort(InputStream input, boolean bigEndian) throws IOException {
        if(bigEndian)
            return (input.read() << 8) + (input.read() << 0);
        else
            return (input.read() << 0) + (input.read() << 8);
    }

    /**
     * Writes the low 16 bits of value in the byte order chosen by bigEndian.
     */
    public static final void writeShort(OutputStream os, int value, boolean bigEndian) throws IOException {
        if(bigEndian) {
            os.write((value >> 8) & 0xFF);
            os.write((value >> 0) & 0xFF);
        }
        else {
            os.write((value >> 0) & 0xFF);
            os.write((value >> 8) & 0xFF);
        }
    }

    /**
     * Reads a 3 byte big endian number. As with the other stream readers, end of stream is not
     * detected.
     */
    public static final int readMediumBE(InputStream input) throws IOException {
        return (input.read() << 16) + (input.read() << 8) + (input.read() << 0);
    }

    public static final void writeMediumBE(OutputStream os, int value) throws IOException {
        os.write((value >> 16) & 0xFF);
        os.write((value >> 8) & 0xFF);
        os.write((value >> 0) & 0xFF);
    }

    /**
     * A first byte of 0x80 or more shifted by 24 gives a negative int.
     */
    public static final int readIntBE(InputStream input) throws IOException {
        return (input.read() << 24) + (input.read() << 16) + (input.read() << 8) + (input.read() << 0);
    }

    public static final void writeIntBE(OutputStream os, int value) throws IOException {
        os.write((value >> 24) & 0xFF);
        os.write((value >> 16) & 0xFF);
        os.write((value >> 8) & 0xFF);
        os.write((value >> 0) & 0xFF);
    }

    /**
     * The operands are read left to right, so the little endian branch builds the value starting
     * from its low byte.
     */
    public static final int readInt(InputStream input, boolean bigEndian) throws IOException {
        if(bigEndian)
            return (input.read() << 24) + (input.read() << 16) + (input.read() << 8) + (input.read() << 0);
        else
            return (input.read() << 0) + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
    }

    public static final void writeInt(OutputStream os, int value, boolean bigEndian) throws IOException {
        if(bigEndian) {
            os.write((value >> 24) & 0xFF);
            os.write((value >> 16) & 0xFF);
            os.write((value >> 8) & 0xFF);
            os.write((value >> 0) & 0xFF);
        }
        else {
            os.write((value >> 0) & 0xFF);
            os.write((value >> 8) & 0xFF);
            os.write((value >> 16) & 0xFF);
            os.write((value >> 24) & 0xFF);
        }
    }

    /**
     * Each read() result is widened to long before shifting so that the shifts of 32 and above act
     * on 64 bits.
     */
    public static final long readLong(InputStream input, boolean bigEndian) throws IOException {
        if(bigEndian)
        return ((long) input.read() << 56) + ((long) input.read() << 48) + ((long) input.read() << 40)
            + ((long) input.read() << 32) + ((long) input.read() << 24) + ((long) input.read() << 16) +
            ((long) input.read() << 8) + ((long) input.read() << 0);
        else
        return ((long) input.read() << 0) + ((long) input.read() << 8) + ((long) input.read() << 16)
            + ((long) input.read() << 24) + ((long) input.read() << 32) + ((long) input.read() << 40) +
            ((long) input.read() << 48) + ((long) input.read() << 56);
    }

    public static final long readLongBE(InputStream input) throws IOException {
        return ((long) input.read() << 56) + ((long) input.read() << 48) + ((long) input.read() << 40)
            + ((long) input.read() << 32) + ((long) input.read() << 24) + ((long) input.read() << 16) +
            ((long) input.read() << 8) + ((long) input.read() << 0);
    }

    /**
     * Stores all 64 bits of value, high byte first.
     */
    public static void putLongBE(byte[] data, int start, long value) {
        data[start + 0] = (byte) (value >> 56);
        data[start + 1] = (byte) (value >> 48);
        data[start + 2] = (byte) (value >> 40);
        data[start + 3] = (byte) (value >> 32);
        data[start + 4] = (byte) (value >> 24);
        data[start + 5] = (byte) (value >> 16);
        data[start + 6] = (byte) (value >> 8);
        data[start + 7] = (byte) (value >> 0);
    }

    public static final void writeLongBE(OutputStream os, long value) throws IOException {
        // The cast to int is needed because OutputStream.write takes an int and the masked value
        // is a long.
        os.write((int)((value >> 56) & 0xFF));
        os.write((int)((value >> 48) & 0xFF));
        os.write((int)((value >> 40) & 0xFF));
        os.write((int)((value >> 32) & 0xFF));
        os.write((int)((value >> 24) & 0xFF));
        os.write((int)((value >> 16) & 0xFF));
        os.write((int)((value >> 8) & 0xFF));
        os.write((int)((value >> 0) & 0xFF));
    }

    /**
     * A sink that discards everything written to it and only counts the bytes, so a size can be
     * measured without a buffer. The count is an int and would overflow past Integer.MAX_VALUE
     * bytes.
     */
    static final class ByteCounter extends OutputStream {

        private int _count;

        /**
         * May be used to determine the number of bytes counted.
         * 
         * @return The number of bytes counted.
         */
        public int getCount() {
            return _count;
        }

        /**
         * Increases the internal count by 1.
         * 
         * @param b
         *            The unused byte.
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(int b) throws IOException {
            _count++;
        }

        /**
         * Increases the internal count by the number of bytes in the array.
         * 
         * @param b
         *            The bytes to count.
         * @param offset
         *            The offset into the array to start from.
         * @param length
         *            The number of bytes in the byte array.
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b, int offset, int length) throws IOException {
            // Only length is counted. The offset and the array contents are never examined.
            _count += length;
        }

        private ByteCounter() {
        }
    }

    /**
     * Counts the number of bytes the specified item writes to a stream.
     *
     * @param item
     *            The item to measure; may be null.
     * @return The number of bytes written, or 0 if the item is null or writing failed.
     */
    public static int countBytes(ResponseCallback item) {
        // A null item measures as zero bytes, the same result as a failed write.
        if (item == null) {
            return 0;
        }
        ByteCounter counter = new ByteCounter();
        try {
            // Any bytes counted before an IOException are discarded, and 0 is returned.
            item.writeTo(counter);
            return counter.getCount();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Here length is a count, not an end index. The copy throws if from + length runs past the end
     * of original.
     */
    public static byte[] copyOfRange(byte[] original, int from, int length) {
    	byte[] copy = new byte[length];
    	System.arraycopy(original, from, copy, 0, copy.length);
    	return copy;
    }
    /**
     * Reads all the required data from source input stream into a new byte array.
     * 
     * @param source
     *            The input stream
     * @param cb
     *            The number of bytes to read.
     * @param timeout
     *            The maximum time in milliseconds to wait for the data to be read.
     * @throws IOException
     *             If the source input stream could not be read before the timeout was reached.
     */
    public static byte[] readFully(final InputStream source, final int cb, final int timeout) throws IOException {
    	// The array is fully allocated before any data arrives, so cb must not be negative.
    	byte[] b = new byte[cb];
        readFullyWithTimeout(source, b, 0, cb, timeout);
        return b;
    }

    /**
     * Reads up to the specified number of bytes with a single read call.
     *
     * @param source
     *            The input stream.
     * @param count
     *            The size of the returned array.
     * @return The array holding the bytes read.
     */
    public static byte[] readBytes(InputStream source, int count) throws IOException {
        byte[] b = new byte[count];
        // A single read call may return fewer bytes than count. Its return value is ignored, so
        // unread slots stay zero.
        source.read(b);
        return b;
    }

    /**
     * Reads the specified number of bytes from an input stream into the buffer, polling the stream's available bytes.
     * Throws an IOException if the timeout expires before all the bytes were read.
     */
    public static byte[] readFullyWithTimeout(InputStream source, byte[] buf, int offset, int count, int timeout) throws IOException {
        // The timeout is measured from entry to this method, not from the last progress made.
        long t0 = System.currentTimeMillis();

        while (count > 0) {
            // Reading only what available() reports keeps read() from blocking, so the timeout
            // check below is still reached.
            int available = Math.min(count, source.available());
            if (available > 0) {
                int cb = source.read(buf, offset, available);
                offset += cb;
                count -= cb;
            } else
                try {
                    // With no data available, the loop polls every 10 ms instead of spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new java.io.InterruptedIOException();
                }
            // This check runs even after bytes were read, so a slow but steady stream still fails
            // once the total time reaches the timeout with bytes still missing.
            if (count > 0 && (System.currentTimeMillis() - t0) >= timeout)
                throw new IOException("Timeout expired!");
        }
        return buf;
    }

    /**
     * Computes the length in bytes of the form that encodeUtf8 and writeUtf8 write. A NUL char
     * counts as 1 byte, and each half of a surrogate pair counts as 3 bytes, so a supplementary
     * character counts as 6.
     */
    public static int utf8Length(String value) {
        int result = 0;
        for (int i = 0, max = value.length(); i < max; i++) {
            char ch = value.charAt(i);
            if (ch <= 0x007F) {
                result++;
            } else if (ch > 0x07FF) {
                result += 3;
            } else {
                result += 2;
            }
        }
        return result;
    }

    /**
     * The caller must size data from the encoded length. Chars are encoded one by one as 1 to 3
     * bytes, so surrogates are not combined into 4 byte sequences.
     */
    public static void encodeUtf8(byte[] data, int index, String value) {
        for (int i = 0, max = value.length(); i < max; i++) {
            char ch = value.charAt(i);
            if ((ch >= 0x0) && (ch <= 0x007F)) {
                data[index++] = (byte) ch;
            } else if (ch > 0x07FF) {
                // Example: 0x20AC becomes E2 82 AC.
                data[index++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                data[index++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                data[index++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            } else {
                data[index++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                data[index++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            }
        }
    }

    /**
     * Here count is the number of bytes to decode. It is also the size of the char buffer, which
     * is enough because every byte sequence yields at most one char.
     */
    public static String decodeUtf8(byte[] data, int index, int count) {
        int start = index;
        char[] carray = new char[count];
        int charCount = 0;
        // Lead bytes 128 to 191 and 240 to 255 match no branch and are skipped silently. A
        // multibyte sequence that runs past start + count reads beyond the range given.
        while (index < start + count) {
            int ch = data[index++] & 0xff;
            if (ch >= 0 && ch <= 127)
                carray[charCount++] = (char) ch;
            else if (ch >= 192 && ch <= 223)
                carray[charCount++] = (char) (((ch & 0x1f) << 6) | (data[index++] & 0x3f));
            else if (ch >= 224 && ch <= 239)
                carray[charCount++] = (char) (((ch & 0x0f) << 12) | ((data[index++] & 0x3f) << 6) | ((data[index++] & 0x3f) << 0));
        }
        return new String(carray, 0, charCount);
    }

    /**
     * This uses the same 1 to 3 byte per char encoding as encodeUtf8.
     */
    public static void writeUtf8(OutputStream os, String value) throws IOException {
        for (int i = 0, max = value.length(); i < max; i++) {
            char ch = value.charAt(i);
            if (ch >= 0x0 && ch <= 0x007F)
                os.write((byte) ch);
            else if (ch > 0x07FF) {
                os.write((byte) (0xE0 | ((ch >> 12) & 0x0F)));
                os.write((byte) (0x80 | ((ch >> 6) & 0x3F)));
                os.write((byte) (0x80 | ((ch >> 0) & 0x3F)));
            } else {
                os.write((byte) (0xC0 | ((ch >> 6) & 0x1F)));
                os.write((byte) (0x80 | ((ch >> 0) & 0x3F)));
            }
        }
    }

    /**
     * Here count is in bytes. The loop advances i by the length of each sequence, so a truncated
     * final sequence can read past count.
     */
    public static String readUtf8(InputStream input, int count) throws IOException {
        char[] carray = new char[count];
        int charCount = 0, ch;
        for(int i = 0; i < count;) {
            // The end of the stream throws; a lead byte outside the handled ranges is skipped, as
            // decodeUtf8 does.
            if ((ch = input.read()) >= 0 && ch <= 127) {
                i++;
                carray[charCount++] = (char) ch;
            }

            else if (ch >= 192 && ch <= 223) {
                i += 2;
                carray[charCount++] = (char) (((ch & 0x1f) << 6) | (input.read() & 0x3f));
            }

            else if (ch >= 224 && ch <= 239) {
                i += 3;
                carray[charCount++] = (char) (((ch & 0x0f) << 12) | ((input.read() & 0x3f) << 6) | ((input.read() & 0x3f) << 0));
            }

            else if (ch < 0)
                throw new java.io.EOFException();

            else
                i++;
        }
        return new String(carray, 0, charCount);
    }

    /**
     * Encodes a string as UTF-8 Bytes and writes the bytes to the stream specified.
     *
     * @param os
     * The stream to receive the string's UTF-8 bytes.
     * @param value
     * The string value to convert to UTF-8 bytes.
     */
    public static void writeUtf8(DataOutput os, String value) throws IOException {
        for (int i = 0, max = value.length(); i < max; i++) {
            char ch = value.charAt(i);
            if (ch >= 0x0 && ch <= 0x007F) {
                os.writeByte((byte) ch);
            } else if (ch > 0x07FF) {
                os.writeByte((byte) (0xE0 | ((ch >> 12) & 0x0F)));
                os.writeByte((byte) (0x80 | ((ch >> 6) & 0x3F)));
                os.writeByte((byte) (0x80 | ((ch >> 0) & 0x3F)));
            } else {
                os.writeByte((byte) (0xC0 | ((ch >> 6) & 0x1F)));
                os.writeByte((byte) (0x80 | ((ch >> 0) & 0x3F)));
            }
        }
    }

    public static String readUtf8(DataInput input, int count) throws IOException {
        char[] carray = new char[count];
        int charCount = 0, ch;
        for(int i = 0; i < count;) {
            // A lead byte of 128 to 191 or 240 to 255 leaves i unchanged, so the loop keeps
            // consuming bytes until the next valid lead byte. At end of input, readByte throws
            // EOFException instead.
            if ((ch = input.readByte() & 0xff) >= 0 && ch <= 127) {
                i++;
                carray[charCount++] = (char) ch;
            }

            else if (ch >= 192 && ch <= 223) {
                i += 2;
                carray[charCount++] = (char) (((ch & 0x1f) << 6) | (input.readByte() & 0x3f));
            }

            else if (ch >= 224 && ch <= 239) {
                i += 3;
                carray[charCount++] = (char) (((ch & 0x0f) << 12) | ((input.readByte() & 0x3f) << 6) | ((input.readByte() & 0x3f) << 0));
            }
        }
        return new String(carray, 0, charCount);
    }

    /**
     * Reads the bytes from the specified InputStream until a CR byte (13)
     * or the end of the stream occurs, and stores the bytes read before it
     * in the result array. The byte following the CR is read and discarded.
     *
     * @param input The input stream to read.
     * @param result The array receiving the bytes read before the CR.
     * @return The number of bytes stored in the result array.
     * @throws IOException If the input stream could not be read.
     */
    public static int readLine(InputStream input, byte[] result) throws IOException {
        // The result array must hold the whole line, or the method throws
        // ArrayIndexOutOfBoundsException.
        int b, index = 0;
        while((b = input.read()) != -1) {
            if (b == CR) {
                // The byte after CR is consumed unchecked, and a lone LF without a CR is kept as
                // data.
                b = input.read(); //Read LF
                break;
            }
            result[index++] = (byte) b;
        }
        return index;
    }

    private ByteUtils() {

    }
}
