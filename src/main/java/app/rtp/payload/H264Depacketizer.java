/*
 * Turns H.264 RTP payloads into NAL unit frames with 4-byte big-endian length prefixes, choosing
 * the path from the type in the low 5 bits of the first payload byte. Single NAL units and type-24
 * aggregation packets give a frame at once, while type-28 fragments collect in the pending buffer
 * across calls until the fragment with the end bit arrives. Because that buffer lives in the
 * instance, the fragments of one unit must reach the same depacketizer in order.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class H264Depacketizer extends PayloadFormatBase implements
    PayloadFormat {

  /**
   * Fragments of the unit being reassembled; null when no unit is open.
   */
  private FragmentBuffer pending = null;

  public H264Depacketizer(int payloadType, int clockRate,
      Map<String, String> params) {
    super(payloadType, "H264", clockRate);
  }

  @Override
  public int depacketize(long sequence, long timestampMillis,
      long totalPacketLength, RtpPacket pkt_, FrameListener frameListener) {
    BufferedRtpPacket packet = (BufferedRtpPacket) pkt_;

    final byte[] buf = packet.buffer;
    int idx = packet.offset;

    final int flags = buf[idx++] & 0xff;

    // 0 while a fragmented NAL unit is still incomplete
    int result = 1;

    // Types 0, 25, 26, 27, 29, 30 and 31 give no frame and return 1.
    switch (flags & 0x1f) {
    // not handled
    case 0: // reserved
    case 25: // STAP-B
    case 30: // reserved
    case 31: // reserved
      break;

    // aggregation packets
    case 24: {
      List<ByteArray> nalus = new ArrayList<ByteArray>();

      // cursor counts the bytes left after the one-byte type header; each unit uses 2 size bytes
      // plus its data, so a 13-byte packet holding units of 5 and 3 bytes goes 12, 5, 0 and then
      // stops.
      for (int cursor = (packet.length - 1); cursor > 0;) {
        final int nalSize = ByteUtils.getShortBE(buf, idx);

        if (nalSize == 0) {
          break;
        }

        nalus.add(createLengthPrefix(nalSize));

        nalus.add(new ByteArray(buf, idx + 2, nalSize));

        cursor -= 2 + nalSize;
        idx += 2 + nalSize;
      }

      final ChunkedMediaData meta = new ChunkedMediaData((int) totalPacketLength,
          timestampMillis, (VideoCodecs.H264 << 8) + 5, nalus
              .toArray(new ByteArray[nalus.size()]));

      frameListener.onFrame(meta);

      break;
    }

    // multi-time aggregation packets
    case 26: {
      final int DONB = ByteUtils.getShortBE(buf, idx);

      break;
    }
    case 27: {
      final int DONB = ByteUtils.getShortBE(buf, idx);

      break;
    }

    // fragmentation units
    case 28: {
      final int FUHeader = buf[idx] & 0xff;

      final boolean start = (FUHeader & 0x80) != 0;
      final boolean end = (FUHeader & 0x40) != 0;

      final int nal = (FUHeader & 0x1f);

      if (start) {
        // length prefix with 4bytes long,
        // filled in once the NAL unit is complete
        this.pending = new FragmentBuffer(28);
        this.pending.fragments.add(new ByteArray(4));

        // The first chunk starts at the FU header byte, which is rewritten below into a NAL
        // header, so the chunk holds that header followed by the fragment data.
        this.pending.fragments.add(new ByteArray(buf, idx, packet.length - 1));

        // the FU header byte becomes the NAL header of the reassembled unit
        buf[idx] = (byte) (nal == 5 ? 0x65 : 0x41);

      }
      else if (pending != null) {
        // Later fragments skip both the indicator and the FU header; a fragment with no start bit
        // while nothing is pending is dropped.
        this.pending.fragments.add(new ByteArray(buf, idx + 1,
            packet.length - 2));
      }

      result = 0;

      if (end && pending != null) {
        ChunkedMediaData meta = new ChunkedMediaData((int) totalPacketLength,
            timestampMillis, (VideoCodecs.H264 << 8) + nal, pending.fragments
                .toArray(new ByteArray[pending.fragments.size()]));

        // Fills the placeholder with the frame size minus its own 4 bytes, which is the length of
        // the reassembled NAL unit.
        ByteUtils.putIntBE(pending.fragments.get(0).array, 0, meta.size() - 4);

        result = 1;
        frameListener.onFrame(meta);
        // the unit is complete: fragments without a new start are dropped
        this.pending = null;
      }

      break;
    }

    // fragmentation units
    case 29: {
      final int FUHeader = buf[idx++] & 0xff;

      final boolean start = (FUHeader & 0x80) != 0;
      final boolean end = (FUHeader & 0x40) != 0;
      final int nal = (FUHeader & 0x1f);

      final int DONB = ByteUtils.getShortBE(buf, idx);

      break;
    }

    default:
      // By default, output the coded NALU as is, with a length prefix.
      List<ByteArray> nalus = new ArrayList<ByteArray>();

      nalus.add(createLengthPrefix(packet.length));
      // idx - 1 steps back to the NAL header byte, so the whole payload, header included, follows
      // a prefix equal to packet.length.
      nalus.add(new ByteArray(buf, idx - 1, packet.length));

      ChunkedMediaData meta2 = new ChunkedMediaData((int) totalPacketLength,
          timestampMillis, (VideoCodecs.H264 << 8) + (flags & 0x1f),
          nalus.toArray(new ByteArray[nalus.size()]));

      frameListener.onFrame(meta2);
      break;
    }

    return result;
  }

  /**
   * Writes the length as 4 big-endian bytes; 300 becomes 00 00 01 2C.
   */
  private ByteArray createLengthPrefix(final int length) {
    final byte[] prefix = new byte[4];
    ByteUtils.putIntBE(prefix, 0, length);
    return new ByteArray(prefix);
  }

  final class FragmentBuffer {

    public final int nalType;

    public List<ByteArray> fragments = new ArrayList<ByteArray>();

    public FragmentBuffer(int nalType) {
      this.nalType = nalType;
    }

  }

}
