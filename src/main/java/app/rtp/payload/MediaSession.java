/*
 * Defines a media session that runs over an inbound and an outbound datagram channel, reports
 * traffic and protocol layer details for each direction, and passes received media data and RTCP
 * app and bye packets to a Listener. Every channel view is a timestamp sink and RTCP packet
 * listener; data channels add receiver report details, and control channels add sender report
 * details and packet sending.
 */
package app.rtp.payload;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;

public interface MediaSession {
  void setListener(Listener listener);

  /** Runs the session. */
  void start(DatagramChannel inChannel, DatagramChannel outChannel)
      throws IOException;

  TrafficMeter getInboundMeter();

  ProtocolLayerInfo getInboundLayerInfo();

  TrafficMeter getOutboundMeter();

  ProtocolLayerInfo getOutboundLayerInfo();

  /** Shuts down the session. */
  void stop();

  /**
   * Performs a seek operation using the parameter.
   */
  void seek(long milliseconds);

  public static interface Listener {

    public void onData(DataChannel channel, MediaData data);

    public void onAppPacket(ChannelInfo channel, AppPacket packet);

    public void onByePacket(ChannelInfo channel, ByePacket packet);

  }

  /**
   * Ignores every event.
   */
  public static class NullListener implements Listener {

    @Override
    public void onData(DataChannel channel, MediaData data) {
    }

    @Override
    public void onAppPacket(ChannelInfo channel, AppPacket packet) {
    }

    @Override
    public void onByePacket(ChannelInfo channel, ByePacket packet) {
    }

  }

  /**
   * Receives a timestamp in milliseconds.
   */
  public static interface TimeSink {
    void setTimestamp(long ms);
  }

  public interface ChannelInfo extends TimeSink, RtcpPacketListener {
    int getLocalPort();

    int getRemotePort();

    ProtocolLayerInfo getLayerInfo();

    long getTimestampOffset();

    void setName(String name);

  }

  public interface DataChannel extends ChannelInfo {

    ReceiverReportPacket getPacketInfo();

  }

  public interface ControlChannel extends ChannelInfo {

    public SenderReportPacket getContext();

    public void sendPacket(RtpPacket packet) throws Exception;

  }
}
