/*
 * An RTP packet that also carries a CSRC list and a header extension; the parser builds it when
 * either is present, and the getters return the stored array and ByteArray references themselves.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

public final class ExtendedRtpPacket extends BufferedRtpPacket {
    public final int[] csrcs;
    public final ByteArray extension;

    /**
     * offset must already point past the CSRC list and the extension, as the parser computes it.
     */
    public ExtendedRtpPacket(long header, int streamId, int[] csrcs, ByteArray extension, byte[] buffer, int offset, int length) {
        super(header, streamId, buffer, offset, length);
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
