/*
 * An mpeg4-generic handler that accepts packets but emits no frames: depacketize reads the
 * packet's buffer location and returns 0 without calling the listener.
 */
package app.rtp.payload;

import java.util.Map;

public class Mpeg4GenericHandler extends PayloadFormatBase implements PayloadFormat {
    public Mpeg4GenericHandler(int payloadType, int clockRate, Map<String, String> formatParameters) {
        super(payloadType, RtpEncodingNames.MPEG4_GENERIC, clockRate);
    }

    public int depacketize(long inTimestamp, long inTimebase, long outTimebase, RtpPacket inPacket, FrameListener outListener) {
        // Packets that are not BufferedRtpPacket instances make this cast throw
        // ClassCastException.
        BufferedRtpPacket rp = (BufferedRtpPacket) inPacket;
        byte[] buf = rp.buffer;
        int off = rp.offset;
        return 0;
    }
}
