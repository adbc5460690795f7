package app.rtp.payload;

import com.quanoria.io.ByteArray;

public class RtpPacket2 extends RtpPacket {
    public final byte[] buffer;
    public final int offset;

    public RtpPacket2(long timestamp, int sequence, byte[] buffer, int offset, int length) {
        super(timestamp, sequence, length);
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public ByteArray getPayload() {
        return new ByteArray(buffer, offset, length);
    }
}
