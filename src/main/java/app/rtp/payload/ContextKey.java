package app.rtp.payload;

public final class ContextKey extends KeyBase {

  public final long startTime;

  public final long endTime;

  public final long duration;

  public final long position;

  public final ReceptionReport[] tracks;

  public ContextKey(int ssrc, long startTime, long endTime, long duration,
      long position, ReceptionReport[] tracks) {
    super(ssrc);
    this.startTime = startTime;
    this.endTime = endTime;
    this.duration = duration;
    this.position = position;
    this.tracks = tracks;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof ContextKey)) {
      return false;
    }

    return RtcpPacketComparator.isSameSenderReport(this, (ContextKey) obj);
  }

}
