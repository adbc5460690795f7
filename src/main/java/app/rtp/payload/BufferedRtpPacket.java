/*
 * An RTP packet whose payload is a region of a caller-owned byte array, located by offset and the
 * length kept in the superclass; getPayload wraps that region in a ByteArray.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

public class BufferedRtpPacket extends RtpPacket {
    public final byte[] buffer;
    public final int offset;

    public BufferedRtpPacket(long header, int streamId, byte[] buffer, int offset, int length) {
        super(header, streamId, length);
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public ByteArray getPayload() {
        return new ByteArray(this.buffer, this.offset, this.length);
    }
}
