package app.rtp.payload;

import com.quanoria.uv.stream.MediaData;

/**
 * Turns media data into RTP packets for one payload type and encoding name.
 */
public interface Packetizer {
  int getPayloadType();

  String getEncodingName();

  /**
   * Splits the given media data into RTP packets.
   */
  RtpPacket[] packetize(MediaData data);
}
