/*
 * Produces random byte arrays from freshly seeded java.util.Random instances and turns a failure
 * into an IOException.
 */
package app.rtp.payload;

import java.io.IOException;
import java.util.Random;

public class RandomBytes {

  public static byte[] randomBytes(int length) {
    byte[] bytes = new byte[length];

    new Random(new Random().nextLong()).nextBytes(bytes);

    return randomBytesFrom(length, 0);
  }

  /**
   * Bytes before start stay zero, and a start at or past length gives an all-zero array.
   */
  public static byte[] randomBytesFrom(int length, int start) {
    byte[] bytes = new byte[length];

    Random random = new Random(new Random().nextLong());

    for (int i = start; i < length; i++) {
      bytes[i] = (byte) random.nextInt(0x100);
    }

    return bytes;
  }

  /**
   * Always throws; only the cause's message is kept, and a null message shows up as the text null.
   */
  public static void failHandshake(Exception causedBy) throws IOException {
    String rootMsg = causedBy.getMessage();
    throw new IOException("Handshake phase failure: " + rootMsg);
  }
}
