/*
 * Counts bytes in both directions, split into wire bytes and payload bytes, and calls a listener
 * each time a running total reaches its next notification threshold. Each direction has its own
 * Counter holding totals, thresholds, interval and listener, and the meter methods only pick which
 * Counter to use. The inner stream classes wrap a stream and report each byte written, read or
 * skipped through those meter methods: the plain ones as wire bytes only, the payload ones as
 * both. A meter built from a parent holds the parent's Counter objects, so both see the same
 * totals.
 */
package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BandwidthMeter implements TrafficMeter {

  /**
   * Stays in place until setListener gets a non-null listener, and is put back by resetListener;
   * it ignores every event.
   */
  private static final TrafficListener DEFAULT_LISTENER = new NoOpListener();

  private final Counter inbound;
  private final Counter outbound;

  public BandwidthMeter() {
    // By default both directions notify every 131072 bytes.
    this(1 << 17 /* 128k */, 1 << 17 /* 128k */);
  }

  public BandwidthMeter(int inboundNotifyInterval, int outboundNotifyInterval) {
    this.inbound = new Counter(true, inboundNotifyInterval);
    this.outbound = new Counter(false, outboundNotifyInterval);
  }

  /**
   * Shares the parent's Counter objects instead of copying them, so counts made through either
   * meter add to the same totals.
   */
  public BandwidthMeter(BandwidthMeter parent) {
    this.inbound = parent.inbound;
    this.outbound = parent.outbound;
  }

  /**
   * The listener belongs to the counters, so a meter built from a parent shares it with the parent.
   */
  @Override
  public void setListener(TrafficListener listener) {
    inbound.listener = outbound.listener = listener == null ? DEFAULT_LISTENER : listener;
  }

  /**
   * The new interval applies only when the next threshold is set; the threshold already pending
   * keeps the old spacing.
   */
  @Override
  public void setNotifyInterval(boolean inbound, long bytes) {
    (inbound ? this.inbound : this.outbound).notifyInterval = bytes;
  }

  @Override
  public final long getInboundWireCount() {
    return inbound.wireCount;
  }

  @Override
  public final long getOutboundWireCount() {
    return outbound.wireCount;
  }

  @Override
  public long getInboundPayloadCount() {
    return inbound.payloadCount;
  }

  @Override
  public long getOutboundPayloadCount() {
    return outbound.payloadCount;
  }

  @Override
  public void countInboundPayload(long bytes) {
    inbound.addPayload(bytes);
  }

  @Override
  public void countOutboundPayload(long bytes) {
    outbound.addPayload(bytes);
  }

  @Override
  public void countInboundWire(long bytes) {
    inbound.addWire(bytes);
  }

  @Override
  public void countOutboundWire(long bytes) {
    outbound.addWire(bytes);
  }

  /**
   * Puts the no-op listener on both counters, which a parent and the meters built from it share.
   */
  @Override
  public void resetListener() {
    setListener(null);
  }

  /**
   * Holds one direction's totals; wire and payload keep separate thresholds but share one interval
   * and one listener.
   */
  final class Counter {

    private final boolean isInbound;

    private long wireCount;

    private long nextWireNotify;

    private long payloadCount;

    private long nextPayloadNotify;

    private long notifyInterval;

    private TrafficListener listener = DEFAULT_LISTENER;

    public Counter(boolean isInbound, long notifyInterval) {
      this.isInbound = isInbound;
      this.notifyInterval = notifyInterval;
      this.nextPayloadNotify = notifyInterval;
      this.nextWireNotify = notifyInterval;
    }

    /**
     * Fires at most once per call and raises the threshold by only one interval, so a large add
     * can leave the total past several thresholds. With an interval of 100, adding 250 notifies
     * and sets the threshold to 200; a later add of 1 notifies again at 251 and moves the
     * threshold to 300.
     */
    public void addWire(long bytes) {
      wireCount += bytes;

      if (wireCount < nextWireNotify) {
        return;
      }

      nextWireNotify += notifyInterval;
      listener.onWireCount(isInbound, wireCount);
    }

    /**
     * Same threshold rule as addWire, applied to the payload total and its own threshold.
     */
    public void addPayload(long bytes) {
      payloadCount += bytes;

      if (payloadCount < nextPayloadNotify) {
        return;
      }

      nextPayloadNotify += notifyInterval;
      listener.onPayloadCount(isInbound, payloadCount);
    }

  }

  /**
   * Counts each byte as outbound wire traffic only after the wrapped write returns, so a write
   * that throws adds nothing.
   */
  public final class CountingOutput extends OutputStream {

    private final OutputStream stream;

    public CountingOutput(OutputStream stream) {
      this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {
      stream.write(b);
      countOutboundWire(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      stream.write(b, off, len);
      countOutboundWire(len);
    }

    @Override
    public void flush() throws IOException {
      stream.flush();
    }

    @Override
    public void close() throws IOException {
      stream.close();
    }

  }

  /**
   * Counts only bytes actually read as inbound wire traffic; end of stream (-1) and zero-length
   * reads add nothing.
   */
  public final class CountingInput extends InputStream {

    private final InputStream stream;

    public CountingInput(InputStream stream) {
      this.stream = stream;
    }

    @Override
    public int available() throws IOException {
      return stream.available();
    }

    @Override
    public int read() throws IOException {
      int b = stream.read();

      if (b >= 0) {
        countInboundWire(1);
      }

      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = stream.read(b, off, len);

      if (n > 0) {
        countInboundWire(n);
      }

      return n;
    }

    /**
     * Counts the number of bytes the wrapped stream reports as skipped, not the number asked for.
     */
    @Override
    public long skip(long n) throws IOException {
      n = stream.skip(n);

      countInboundWire(n);

      return n;
    }

    @Override
    public void close() throws IOException {
      stream.close();
    }

  }

  /**
   * Counts every written byte twice, once as outbound payload and once as outbound wire, so the
   * wire total includes the payload.
   */
  public final class PayloadCountingOutput extends OutputStream {

    private final OutputStream stream;

    public PayloadCountingOutput(OutputStream stream) {
      this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {
      stream.write(b);
      countOutboundPayload(1);
      countOutboundWire(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      stream.write(b, off, len);
      countOutboundPayload(len);
      countOutboundWire(len);
    }

    @Override
    public void flush() throws IOException {
      stream.flush();
    }

    @Override
    public void close() throws IOException {
      stream.close();
    }

  }

  /**
   * Inbound counterpart of PayloadCountingOutput: each byte read or skipped goes to both the
   * payload and the wire totals.
   */
  public final class PayloadCountingInput extends InputStream {

    private final InputStream stream;

    public PayloadCountingInput(InputStream stream) {
      this.stream = stream;
    }

    @Override
    public int available() throws IOException {
      return stream.available();
    }

    @Override
    public int read() throws IOException {
      int b = stream.read();

      if (b >= 0) {
        countInboundPayload(1);
        countInboundWire(1);
      }

      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = stream.read(b, off, len);

      if (n > 0) {
        countInboundPayload(n);
        countInboundWire(n);
      }

      return n;
    }

    @Override
    public long skip(long n) throws IOException {
      n = stream.skip(n);

      countInboundPayload(n);
      countInboundWire(n);

      return n;
    }

    @Override
    public void close() throws IOException {
      stream.close();
    }

  }

  static class NoOpListener implements TrafficListener {

    public NoOpListener() {
    }

    @Override
    public void onPayloadCount(boolean inbound, long count) {
    }

    @Override
    public void onWireCount(boolean inbound, long count) {
    }

  }

}
