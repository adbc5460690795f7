package app.rtp.payload;

import com.quanoria.uv.stream.MediaData;

/**
 * Turns the RTP packets of one payload type into media frames.
 */
public interface PayloadFormat {
  int getPayloadType();

  String getEncodingName();

  /**
   * Gets the media clock base in frequency (Hz).
   */
  int getClockRate();

  /**
   * Takes a packet from an RTP stream and passes any frame built from it to
   * the listener.
   */
  int depacketize(long sequence, long time, long length, RtpPacket packet,
      FrameListener listener);

  void setFrameSize(int width, int height);

  /**
   * The depacketizers shown call this from within depacketize for each frame they build.
   */
  public interface FrameListener {

    public void onFrame(MediaData frame);

  }

}
