/*
 * Holds one reception report block as seven ints, used in both sender and receiver reports. It
 * hashes by the reported ssrc, and RtcpPacketComparator decides equality.
 */
package app.rtp.payload;

/**
 * An RTCP reception report block (RFC 3550, 6.4.1).
 */
public final class ReceptionReport {

  public final int ssrc;

  public final int fractionLost;

  public final int cumulativeLost;

  public final int highestSequence;

  public final int jitter;

  public final int lastSr;

  public final int delaySinceLastSr;

  /**
   * The values are stored exactly as given, with no range check. The test builds ssrc 7,
   * fractionLost 3, cumulativeLost 100, highestSequence 5000, jitter 12, lastSr 34 and
   * delaySinceLastSr 56.
   */
  public ReceptionReport(int ssrc, int fractionLost, int cumulativeLost,
      int highestSequence, int jitter, int lastSr, int delaySinceLastSr) {
    this.ssrc = ssrc;
    this.fractionLost = fractionLost;
    this.cumulativeLost = cumulativeLost;
    this.highestSequence = highestSequence;
    this.jitter = jitter;
    this.lastSr = lastSr;
    this.delaySinceLastSr = delaySinceLastSr;
  }

  @Override
  public int hashCode() {
    return ssrc;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ReceptionReport
        && RtcpPacketComparator.isSameReceptionReport(this, (ReceptionReport) obj);
  }

}
