/*
 * A fallback handler that reports payload type 0, no encoding name and a 90000 Hz clock, drops
 * every packet with result 1, ignores frame sizes and packetizes to null.
 */
package app.rtp.payload;

import com.quanoria.uv.stream.MediaData;

public class NullPayloadHandler implements PayloadFormat, Packetizer {
    public int getPayloadType() {
        return 0;
    }

    public String getEncodingName() {
        return null;
    }

    public int getClockRate() {
        return 90000;
    }

    public int depacketize(long inTimestamp, long inTimebase, long outTimebase, RtpPacket inPacket, FrameListener outListener) {
        return 1;
    }

    public void setFrameSize(int outFrameSizeMs, int numChannels) {
    }

    public RtpPacket[] packetize(MediaData mp) {
        return null;
    }
}
