/*
 * Picks a depacketizer for a track from its SDP description: H.264 tracks get an H264Depacketizer,
 * and AAC tracks get one of two AAC depacketizers chosen by the mode parameter. Anything else,
 * including track info that is not an SdpTrackInfo, falls back to a NullPayloadHandler.
 */
package app.rtp.payload;

import com.quanoria.uv.media.core.MediaTrackInfo;

public final class RtpPayloadFactory {
    public static PayloadFormat createPayloadHandler(final MediaTrackInfo info) {
        if (info instanceof SdpTrackInfo) {
            final SdpTrackInfo trackInfo = (SdpTrackInfo) info;
            switch (trackInfo.codec) {
                case VideoCodecs.H264:
                    return new H264Depacketizer(trackInfo.payloadType, trackInfo.clockRate, trackInfo.formatParams);

                case AudioCodecs.AAC:
                    final String mode = trackInfo.formatParams.get("mode");
                    // Calling equalsIgnoreCase on the literal gives false for a missing mode, so
                    // AAC without a recognized mode falls through to the null handler.
                    if ("AAC-hbr".equalsIgnoreCase(mode)) {
                        return new AacHbrDepacketizer(trackInfo.payloadType, trackInfo.clockRate, trackInfo.formatParams);
                    } else if ("AAC-lbr".equalsIgnoreCase(mode)) {
                        return new AacLbrDepacketizer(trackInfo.payloadType, trackInfo.clockRate, trackInfo.formatParams);
                    }
                    break;
            }
        } else {
            System.out.println("ALARMAAA");
        }
        return new NullPayloadHandler();
    }

    private RtpPayloadFactory() {
    }
}
