/*
 * Holds the protocol name string rtp and cannot be instantiated.
 */
package app.rtp.payload;

public final class RtpProtocol {

  public static final String PROTOCOL_NAME = "rtp";

  private RtpProtocol() {
  }

}
