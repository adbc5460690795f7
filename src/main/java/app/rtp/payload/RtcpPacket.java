/*
 * Base of the RTCP packets that share one ssrc field; its final hashCode makes every subclass hash
 * by ssrc.
 */
package app.rtp.payload;

public abstract class RtcpPacket {

  public final int ssrc;

  public RtcpPacket(int ssrc) {
    this.ssrc = ssrc;
  }

  @Override
  public final int hashCode() {
    return ssrc;
  }

}
