package app.rtp.payload;

public final class TaggedKey extends KeyBase {

  public final int[] values;

  public final String tag;

  public TaggedKey(int key) {
    this(key, new int[] { key }, null);
  }

  public TaggedKey(int key, String tag) {
    this(key, new int[] { key }, tag);
  }

  public TaggedKey(int key, int[] values, String tag) {
    super(key);

    this.values = values;
    this.tag = tag;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof TaggedKey)) {
      return false;
    }

    return RtcpPacketComparator.isSameByePacket(this, (TaggedKey) obj);
  }

}
