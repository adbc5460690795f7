/*
 * Ties a payload type to the encoding name H264 through the packetizer base class.
 */
package app.rtp.payload;

import com.quanoria.uv.stream.MediaData;

public final class H264Packetizer extends PacketizerBase {

  public H264Packetizer(int payloadType) {
    super(payloadType, "H264");
  }

  @Override
  public RtpPacket[] packetize(MediaData data) {
    return null;
  }

}
