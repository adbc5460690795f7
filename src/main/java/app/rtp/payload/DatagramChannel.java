/*
 * Declares a datagram transport that hands incoming packets to a PacketHandler, sends packets,
 * reports its traffic and exposes its options.
 */
package app.rtp.payload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

public interface DatagramChannel {
  void setPacketHandler(PacketHandler packetHandler) throws IOException;

  String getName();

  void send(DatagramPacket packet) throws IOException;

  TrafficMeter getMeter();

  long getReceivedBytes();

  long getSentBytes();

  Map<String, Object> getOptions();

  void close();

  public static interface PacketHandler {

    public void onPacket(DatagramPacket packet);

  }

  final class SocketOptions {

    public static final String RCV_BUF = "rcvBuf";

    private SocketOptions() {
    }

  }

  /**
   * Discards every packet passed to it.
   */
  public static class NullPacketHandler implements PacketHandler {

    @Override
    public void onPacket(DatagramPacket packet) {
    }

  }

}
