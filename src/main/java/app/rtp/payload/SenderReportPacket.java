/*
 * Holds an RTCP sender report: the RtcpPacket ssrc, two timestamps, packet and octet counts, and
 * reception report blocks.
 */
package app.rtp.payload;

public final class SenderReportPacket extends RtcpPacket {

  /**
   * A full 64-bit value, e.g. 0x0102030405060708L in the test, which must survive writing and
   * parsing unchanged.
   */
  public final long ntpTimestamp;

  public final long rtpTimestamp;

  public final long packetCount;

  public final long octetCount;

  public final ReceptionReport[] tracks;

  public SenderReportPacket(int ssrc, long ntpTimestamp, long rtpTimestamp, long packetCount,
      long octetCount, ReceptionReport[] tracks) {
    super(ssrc);
    this.ntpTimestamp = ntpTimestamp;
    this.rtpTimestamp = rtpTimestamp;
    this.packetCount = packetCount;
    this.octetCount = octetCount;
    this.tracks = tracks;
  }

  /**
   * Identity, null and type are checked first, so RtcpPacketComparator only ever compares two
   * sender reports.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof SenderReportPacket)) {
      return false;
    }

    return RtcpPacketComparator.isSameSenderReport(this, (SenderReportPacket) obj);
  }

}
