/*
 * Stores payload type, encoding name and clock rate once and returns them unchanged, so subclasses
 * such as the depacketizers supply only depacketize.
 */
package app.rtp.payload;

public abstract class PayloadFormatBase implements PayloadFormat {

  private final int payloadType;

  private final String encodingName;

  private final int clockRate;

  public PayloadFormatBase(int payloadType, String encodingName, int clockRate) {
    this.payloadType = payloadType;
    this.encodingName = encodingName;
    this.clockRate = clockRate;
  }

  @Override
  public int getPayloadType() {
    return this.payloadType;
  }

  @Override
  public String getEncodingName() {
    return this.encodingName;
  }

  @Override
  public int getClockRate() {
    return this.clockRate;
  }

  /**
   * Does nothing unless overridden.
   */
  @Override
  public void setFrameSize(int width, int height) {
  }

}
