package app.rtp.payload;

import com.quanoria.io.ByteArray;

public final class ExtendedRtpPacket extends RtpPacket2 {
    public final int[] csrcs;
    public final ByteArray extension;

    public ExtendedRtpPacket(long timestamp, int sequence, int[] csrcs, ByteArray extension, byte[] buffer, int offset, int length) {
        super(timestamp, sequence, buffer, offset, length);
        this.csrcs = csrcs;
        this.extension = extension;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final int[] getCsrcs() {
        return this.csrcs;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final ByteArray getExtension() {
        return this.extension;
    }
}
