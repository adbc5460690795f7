/*
 * Holds the fixed messages for failed reads from and writes to the transport streams.
 */
package app.rtp.payload;

public final class TransportErrors {

  public static final String TRANSPORT_READ_ERROR = "Failed to read bytes from the transport input stream";

  public static final String TRANSPORT_WRITE_ERROR = "Failed to write bytes to the transport output stream";

  private TransportErrors() {
  }

}
