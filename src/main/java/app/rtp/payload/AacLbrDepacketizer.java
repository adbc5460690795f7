/*
 * Parses the AU header section of an AAC low-bit-rate RTP payload: a 16-bit big-endian header
 * length in bits, then one byte per access unit, each byte holding a 6-bit size in its upper bits
 * and 2 low bits. It returns the count of AU headers, or 0 when the payload is too short for the
 * header section it declares.
 */
package app.rtp.payload;

import java.util.Map;

public final class AacLbrDepacketizer extends PayloadFormatBase implements
    PayloadFormat {

  public AacLbrDepacketizer(int payloadType, int clockRate,
      Map<String, String> parameters) {

    super(payloadType, "mpeg4-generic", clockRate);
  }

  @Override
  public int depacketize(long msSinceStart, long msWithOffset, long packetLength,
      RtpPacket pkt_, FrameListener outputFrameSink) {
    BufferedRtpPacket packet = (BufferedRtpPacket) pkt_;

    final byte[] packetBuffer = packet.buffer;
    int index = packet.offset;

    final int packetEnd = Math.min(packet.offset + packet.length,
        packetBuffer.length);

    if (index < 0 || index + 2 > packetEnd) {
      return 0;
    }

    /** 1 byte x N frames (AU) */
    int AUHeaderLength = ByteUtils.getShortBE(packetBuffer, index) / 8;

    if (AUHeaderLength < 0
        || (long) index + 2 + (long) AUHeaderLength > packetEnd) {
      return 0;
    }

    int dataIndex = index + 2 + (AUHeaderLength * 1);
    index += 2;

    int dataLength = 0;

    int header;

    // the AU headers are read, but no frames are delivered
    for (int i = 0; i < AUHeaderLength; i++) {
      header = (packetBuffer[index] & 0xff);

      dataLength = ((header >> 2) & 0x3f); // 6 bits
      int padding = (header & 0x3);

      dataIndex += dataLength;
      index++;
    }

    return AUHeaderLength;
  }
}
