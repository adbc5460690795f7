/*
 * A diagnostic mpeg4-generic handler that prints its format parameters when built and each
 * packet's RTP timestamp on depacketize, then returns 0 without calling the frame listener.
 */
package app.rtp.payload;

import java.util.Map;

public final class DebugMpeg4GenericHandler extends PayloadFormatBase implements PayloadFormat {
    private int lastSequence = -1;

    public DebugMpeg4GenericHandler(int payloadType, int clockRate, Map<String, String> formatParameters) {
        super(payloadType, RtpEncodingNames.MPEG4_GENERIC, clockRate);

        System.out.println("PARAMETERS:   " + formatParameters);
    }

    public int depacketize(long inTimestamp, long inTimebase, long outTimebase, RtpPacket inPacket, FrameListener outListener) {
        // The cast throws ClassCastException for packets that are not BufferedRtpPacket instances.
        BufferedRtpPacket rp = (BufferedRtpPacket) inPacket;
        byte[] buf = rp.buffer;
        int off = rp.offset;

        System.out.println("=> " + inPacket.getTimestamp());
        return 0;
    }
}
