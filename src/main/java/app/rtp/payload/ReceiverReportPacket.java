/*
 * Holds an RTCP receiver report: the reporter's ssrc and its reception report blocks. It hashes by
 * ssrc and delegates equality to RtcpPacketComparator.
 */
package app.rtp.payload;

/**
 * An RTCP receiver report (RR) packet.
 */
public final class ReceiverReportPacket {

  public final int ssrc;

  public final ReceptionReport[] tracks;

  public ReceiverReportPacket(int ssrc, ReceptionReport[] tracks) {
    this.ssrc = ssrc;
    this.tracks = tracks;
  }

  @Override
  public int hashCode() {
    return ssrc;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ReceiverReportPacket
        && RtcpPacketComparator.isSameReceiverReport(this, (ReceiverReportPacket) obj);
  }

}
