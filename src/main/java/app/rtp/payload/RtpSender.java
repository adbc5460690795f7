/*
 * Runs a packetizing media session over the given inbound and outbound channels, starting and
 * stopping it under synchronization. When no executor was supplied, start creates a single-thread
 * one and stop shuts it down. Session events are all ignored by its listener.
 */
package app.rtp.payload;

import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RtpSender {

  private Packetizer packetizer;

  private DatagramChannel inbound = null;
  private DatagramChannel outbound = null;

  private MediaSession session = null;

  private IndexedDataListener listener = null;

  private ExecutorService executor = null;
  /**
   * True only while the executor was created by start, which makes stop responsible for shutting
   * it down.
   */
  private boolean ownsExecutor = false;

  public RtpSender(DatagramChannel inbound, DatagramChannel outbound) {
    this.inbound = inbound;
    this.outbound = outbound;
  }

  public void setExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  public void setPacketizer(Packetizer packetizer) {
    this.packetizer = packetizer;
  }

  public synchronized void start() throws IOException {

    if (session != null) {
      return;
    }

    // A second start while a session runs returns above, so at most one executor is created per
    // running session.
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
      ownsExecutor = true;
    }

    session = createSession(executor);
    session.start(inbound, outbound);
  }

  private MediaSession createSession(ExecutorService es) {
    RtpPacketizerSession session = new RtpPacketizerSession();
    session.setExecutor(es);
    session.setListener(new SenderSessionListener());

    return session;
  }

  public synchronized void stop() {
    if (session == null) {
      return;
    }

    // The session stops before its executor is shut down.
    session.stop();

    if (ownsExecutor) {
      executor.shutdown();
      // a later start makes a new executor
      executor = null;
      ownsExecutor = false;
    }

    session = null;
  }

  public static interface Marker {

  }

  public interface IndexedDataListener {

    public void onIndexedData(int index, MediaData data);

  }

  public static class NullIndexedListener implements IndexedDataListener {

    @Override
    public void onIndexedData(int index, MediaData data) {
    }

  }

  /**
   * Ignores every session event.
   */
  final class SenderSessionListener implements MediaSession.Listener {

    @Override
    public void onData(MediaSession.DataChannel ch, MediaData data) {
    }

    @Override
    public void onAppPacket(MediaSession.ChannelInfo ch, AppPacket packet) {
    }

    @Override
    public void onByePacket(MediaSession.ChannelInfo ch, ByePacket packet) {
    }

  }

}
