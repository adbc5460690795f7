/*
 * Holds an RTCP SDES packet as chunks, each a source's ssrc with a list of typed text items. All
 * three types delegate equality to RtcpPacketComparator, and the packet and chunk hash by ssrc.
 */
package app.rtp.payload;

import java.util.List;

/**
 * An RTCP source description (SDES) packet: chunks of items, one chunk per source.
 */
public final class SdesPacket {

  public final int ssrc;

  public final SdesChunk[] chunks;

  public SdesPacket(int ssrc, SdesChunk[] chunks) {
    this.ssrc = ssrc;
    this.chunks = chunks;
  }

  @Override
  public int hashCode() {
    return ssrc;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof SdesPacket
        && RtcpPacketComparator.isSameSdesPacket(this, (SdesPacket) obj);
  }

  /**
   * One chunk per described source; the test builds a chunk whose ssrc matches the packet's.
   */
  public static final class SdesChunk {

    public final int ssrc;

    /**
     * The list is kept as passed, not copied, so the caller's later changes show through.
     */
    public final List<SdesItem> items;

    public SdesChunk(int ssrc, List<SdesItem> items) {
      this.ssrc = ssrc;
      this.items = items;
    }

    @Override
    public int hashCode() {
      return ssrc;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof SdesChunk
          && RtcpPacketComparator.isSameSdesChunk(this, (SdesChunk) obj);
    }

  }

  /**
   * One description item: a numeric type and its text, e.g. type 1 with "user@host" in the test.
   */
  public static final class SdesItem {

    public final int type;

    public final String value;

    public SdesItem(int type, String value) {
      this.type = type;
      this.value = value;
    }

    /**
     * Items hash by type alone, so two items of one type share a bucket whatever their text.
     */
    @Override
    public int hashCode() {
      return type;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof SdesItem
          && RtcpPacketComparator.isSameSdesItem(this, (SdesItem) obj);
    }

  }

}
