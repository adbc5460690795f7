/*
 * A media track description extended with the RTP details taken from SDP: payload type, encoding
 * name, clock rate and format parameters. The first constructor also passes start, stop and
 * duration to MediaTrackInfo; the second passes only id, type, codec and extra data. The map is
 * stored as passed, and RtpCodecs passes null for static payload types.
 */
package app.rtp.payload;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

public final class SdpTrackInfo extends MediaTrackInfo {

    public final int payloadType;
    public final String codecName;
    public final int clockRate;
    /**
     * Null for static payload types. For dynamic ones it holds the map parsed from the fmtp line,
     * or an empty map when there was no such line.
     */
    public final Map<String, String> formatParams;

    public SdpTrackInfo(
                           final int id,
                           final int type,
                           final int codecId,
                           final byte[] extra,
                           final long startTime,
                           final long stopTime,
                           final long duration,
                           final int payloadType,
                           final String codecName,
                           final int clockRate,
                           final Map<String, String> formatParams
                       )
    {
        super(id, type, codecId, extra, startTime, stopTime, duration);
        this.payloadType = payloadType;
        this.codecName = codecName;
        this.clockRate = clockRate;
        this.formatParams = formatParams;
    }

    public SdpTrackInfo(
                           final int id,
                           final int type,
                           final int codecId,
                           final byte[] extra,
                           final int payloadType,
                           final String codecName,
                           final int clockRate,
                           final Map<String, String> formatParams
                       )
    {
        super(id, type, codecId, extra);
        this.payloadType = payloadType;
        this.codecName = codecName;
        this.clockRate = clockRate;
        this.formatParams = formatParams;
    }

}
