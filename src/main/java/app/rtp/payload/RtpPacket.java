/*
 * Packs an RTP fixed header, except the SSRC, into one long and reads each field back with shifts
 * and masks; the SSRC is kept apart as streamId, next to a length. From the top bit down, the long
 * holds version (2 bits), padding, extension, CSRC count (4 bits), marker, payload type (7 bits),
 * sequence number (16 bits) and timestamp (32 bits).
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

/*-
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+   Version
 * |V=2|P|X|  CC   |M|     PT      |       sequence number         |   Padding
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+   Extension     
 * |                           timestamp                           |   CC = CSRC count
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+   Marker
 * |           synchronization source (SSRC) identifier            |   PT = payload type
 * +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ 
 * |            contributing source (CSRC) identifiers             |
 * |                             ....                              |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 */

public class RtpPacket {

  /**
   * <tt>v p x cc m pt sequence timestamp</tt>
   */
  public final long header;

  public final int streamId;

  public final int length;

  public RtpPacket(long header, int streamId, int length) {
    this.header = header;
    this.streamId = streamId;
    this.length = length;
  }

  public RtpPacket(int padding, int extension, int CC, int maker,
      int payloadType, int sequence, long timestamp, int streamId, int length) {
    // Long.MIN_VALUE sets only the top bit, which gives version 2, and each field is masked to its
    // width before shifting, so the added terms never overlap. Payload type 96, sequence 1 and
    // timestamp 0 give the version bit plus 96 << 48 plus 1 << 32.
    this.header = ((Long.MIN_VALUE) + ((((long) (padding & 0x1)) << 61))
        + ((((long) (extension & 0x1)) << 60))
        + ((((long) (CC & 0xf)) << 56))
        + ((((long) (maker & 0x1)) << 55))
        + ((((long) (payloadType & 0x7f)) << 48))
        + ((((long) (sequence & 0xffff)) << 32)) + ((timestamp & 0xffffffffL)));
    this.streamId = streamId;
    this.length = length;
  }

  public final int getVersion() {
    // The shift is signed, so the mask removes the copied sign bits; the top bits 10 read back as
    // 2.
    return (int) ((header >> 62) & 0x03);
  }

  public final boolean hasPadding() {
    return (header & (1L << 61)) != 0L;
  }

  public final boolean hasExtension() {
    return (header & (1L << 60)) != 0L;
  }

  public final int getCsrcCount() {
    return (int) ((header >> 56) & 0xf);
  }

  public boolean hasMarker() {
    return (header & (1L << 55)) != 0L;
  }

  public final int getPayloadType() {
    return (int) ((header >> 48) & 0x7f);
  }

  public final int getSequenceNumber() {
    return (int) ((header >> 32) & 0xffff);
  }

  public final long getTimestamp() {
    return header & 0xffffffffL;
  }

  public int[] getCsrcs() {
    return new int[0];
  }

  public ByteArray getPayload() {
    return null;
  }

  public ByteArray getExtension() {
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof RtpPacket)) {
      return false;
    }

    RtpPacket that = (RtpPacket) obj;

    // Only header and streamId decide equality; length plays no part.
    if (this.header != that.header) {
      return false;
    }

    if (this.streamId != that.streamId) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Equal packets have equal headers and therefore equal sequence numbers, which keeps hashCode
    // consistent with equals.
    return getSequenceNumber();
  }

}
