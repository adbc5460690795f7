/*
 * Holds an RTCP BYE packet: the sender's ssrc kept by RtcpPacket, the sources that leave, and an
 * optional reason. The hash is inherited from RtcpPacket.
 */
package app.rtp.payload;

public final class ByePacket extends RtcpPacket {

  public final int[] ssrcs;

  public final String reason;

  /**
   * For a single source, the leaving list is just that ssrc and the reason stays null.
   */
  public ByePacket(int ssrc) {
    this(ssrc, new int[] { ssrc }, null);
  }

  public ByePacket(int ssrc, String reason) {
    this(ssrc, new int[] { ssrc }, reason);
  }

  public ByePacket(int ssrc, int[] ssrcs, String reason) {
    super(ssrc);

    this.ssrcs = ssrcs;
    this.reason = reason;
  }

  /**
   * Identity, null and type are settled first, so the comparator always gets a non-null ByePacket.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof ByePacket)) {
      return false;
    }

    return RtcpPacketComparator.isSameByePacket(this, (ByePacket) obj);
  }

}
