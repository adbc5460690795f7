/*
 * Holds one RTCP APP packet as four final fields set once in the constructor. Equality is
 * delegated to RtcpPacketComparator, and the hash is the ssrc alone.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

/**
 * An RTCP application-defined (APP) packet.
 */
public final class AppPacket {

  public final int ssrc;

  public final int subtype;

  public final String name;

  public final ByteArray data;

  public AppPacket(int ssrc, int subtype, String name, ByteArray data) {
    this.ssrc = ssrc;
    this.subtype = subtype;
    this.name = name;
    this.data = data;
  }

  /**
   * The ssrc is the whole hash, so any two packets the comparator calls equal must share an ssrc
   * for hashed collections to work.
   */
  @Override
  public int hashCode() {
    return ssrc;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof AppPacket
        && RtcpPacketComparator.isSameAppPacket(this, (AppPacket) obj);
  }

}
