/*
 * Receives RTP media by running a depacketizing session over the given inbound and outbound
 * channels and passing each MediaData it yields to the DataListener. The payload format must be
 * set before start. Start and stop are synchronized: start does nothing while a session runs, and
 * stop drops the session, so a later start builds a new one with the current format and executor.
 */
package app.rtp.payload;

import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public final class RtpReceiver {

  private DatagramChannel inbound = null;
  private DatagramChannel outbound = null;

  private PayloadFormat payloadFormat;

  private MediaSession session = null;

  private DataListener listener = null;

  private ExecutorService executor = null;

  public RtpReceiver(DatagramChannel inbound, DatagramChannel outbound) {
    this.inbound = inbound;
    this.outbound = outbound;
  }

  public void setExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  public void setPayloadFormat(PayloadFormat payloadFormat) {
    this.payloadFormat = payloadFormat;
  }

  public void setListener(DataListener listener) {
    this.listener = listener;
  }

  public synchronized void start() throws IOException {

    // This check comes before the running test, so start throws whenever the format is null, even
    // while a session runs.
    if (payloadFormat == null) {
      throw new IllegalStateException("RTP depacketizer is not set");
    }

    if (session != null) {
      return;
    }

    session = createSession(executor);
    session.start(inbound, outbound);
  }

  public synchronized void stop() {
    if (session == null) {
      return;
    }

    session.stop();
    session = null;
  }

  public synchronized void seek(long ms) {
    if (session != null) {
      session.seek(ms);
    }
  }

  private MediaSession createSession(ExecutorService es) {
    RtpDepacketizerSession session = new RtpDepacketizerSession();
    session.setExecutor(es);
    session.setListener(new SessionListener());
    session.setPayloadFormat(payloadFormat);

    return session;
  }

  public interface DataListener {

    public void onData(MediaData data);

  }

  public static class NullDataListener implements DataListener {

    @Override
    public void onData(MediaData data) {
    }

  }

  final class SessionListener implements MediaSession.Listener {

    @Override
    public void onData(MediaSession.DataChannel ch, MediaData data) {
      // Reads the listener field at call time, so setListener also takes effect for a running
      // session; it has to be set before data arrives.
      listener.onData(data);
    }

    @Override
    public void onAppPacket(MediaSession.ChannelInfo ch, AppPacket packet) {
    }

    @Override
    public void onByePacket(MediaSession.ChannelInfo ch, ByePacket packet) {
    }

  }

}
