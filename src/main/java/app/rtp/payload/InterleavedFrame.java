/*
 * Holds one interleaved data frame as a channel number plus a slice of a byte array, with no copy
 * made; the constructor without a channel sets it to -1.
 */
package app.rtp.payload;

public final class InterleavedFrame {
	public final int channel;
    public final byte[] data;
    public final int offset;
    public final int length;

    public InterleavedFrame(int channel, byte[] data, int offset, int length) {
        this.channel = channel;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public InterleavedFrame(byte[] data, int offset, int length) {
        this.channel = -1;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
