/*
 * Stores the payload type and encoding name given at construction and returns them unchanged,
 * leaving packetize to each subclass.
 */
package app.rtp.payload;

public abstract class PacketizerBase implements Packetizer {

  private final int payloadType;

  private final String encodingName;

  public PacketizerBase(int payloadType, String encodingName) {
    this.payloadType = payloadType;
    this.encodingName = encodingName;
  }

  @Override
  public int getPayloadType() {
    return this.payloadType;
  }

  @Override
  public String getEncodingName() {
    return this.encodingName;
  }

}
