/*
 * Holds shared numeric constants and an even-rounding helper.
 */
package app.rtp.payload;

public final class ProtocolConstants {

  public static final int ALIGNMENT = 2;

  public static final int STATUS_OK = 200;
  public static final int STATUS_CREATED = 201;
  public static final int STATUS_ACCEPTED = 202;
  public static final int STATUS_NON_AUTHORITATIVE = 203;
  public static final int STATUS_NO_CONTENT = 204;

  public static final int MAX_SIZE = 2048;

  /**
   * Odd values go up by one: 5 gives 6, 4 stays 4 and -3 gives -2.
   */
  public static final int roundUpToEven(int x) {
    return (x & 1) == 0 ? x : x + 1;
  }

  private ProtocolConstants() {
  }

}
