package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.util.Map;

/**
 * AU = Access Unit
 * 
 * The payload starts with the AU header section (a 16-bit AU headers length
 * in bits, then one 16-bit AU header per AU), followed by the AU data.
 */
public final class AacHbrDepacketizer extends PayloadFormatBase implements
    PayloadFormat {

  public AacHbrDepacketizer(int payloadType, int clockRate,
      Map<String, String> parameters) {
    super(payloadType, "mpeg4-generic", clockRate);
  }

  @Override
  public int depacketize(long sequence, long time, long length,
      RtpPacket pkt_, FrameListener outputFrameSink) {
    BufferedRtpPacket packet = (BufferedRtpPacket) pkt_;

    final byte[] packetBuffer = packet.buffer;
    int index = packet.offset;

    final int packetEnd = Math.min(packet.offset + packet.length,
        packetBuffer.length);

    // Both checks use packetEnd, the smaller of the declared end and the array end, so a packet
    // claiming more bytes than the buffer holds is read only within the array.
    if (index < 0 || index + 2 > packetEnd) {
      return 0;
    }

    /** 2 bytes x N frames (AU) */
    int AUHeaderLength = ByteUtils.getShortBE(packetBuffer, index) / 16;

    // The length field counts bits, 16 per AU header: 48 gives 3 headers, so AU data starts 2 + 6
    // = 8 bytes in. The long sums cannot wrap, and zero AUs is rejected.
    if (AUHeaderLength <= 0
        || (long) index + 2 + ((long) AUHeaderLength * 2) > packetEnd) {
      return 0;
    }

    int dataIndex = index + 2 + (AUHeaderLength * 2);

    ByteArray[] audioUnits = new ByteArray[AUHeaderLength];

    int audioUnitLength;

    for (int i = 0; i < audioUnits.length; i++) {
      // index += 2 steps past the length field first, then each header; the top 13 bits are the AU
      // size.
      audioUnitLength = ByteUtils.getShortBE(packetBuffer, index += 2) >> 3; // 13 bits

      // One AU running past the packet end drops the whole packet, and no frame is sent.
      if (audioUnitLength < 0 || dataIndex + audioUnitLength > packetEnd) {
        return 0;
      }

      audioUnits[i] = new ByteArray(packetBuffer, dataIndex, audioUnitLength);
      dataIndex += audioUnitLength;
    }

    final int packetLength = (int) length;

    // all access units of the packet go out as one frame
    ChunkedMediaData meta = new ChunkedMediaData(packetLength, time, AudioCodecs.AAC << 8,
        audioUnits);

    outputFrameSink.onFrame(meta);

    return 1;
  }
}
