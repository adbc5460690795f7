package app.rtp.payload;

import java.net.Proxy;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Converts loosely typed option values to specific types, falling back to a default,
 * Proxy.NO_PROXY or null when the value is null or of another type.
 */
public final class SafeCasts {

  public static boolean asBoolean(Object x, boolean defaultValue) {
    if (x == null) {
      return defaultValue;
    }

    return x instanceof Boolean ? ((Boolean) x).booleanValue() : defaultValue;
  }

  public static int asInt(Object x, int defaultValue) {
    if (x == null) {
      return defaultValue;
    }

    // Only an Integer matches; a Long or a String such as "5" gives the default.
    return x instanceof Integer ? ((Integer) x).intValue() : defaultValue;
  }

  public static Proxy asProxy(Object proxy) {
    if (proxy == null) {
      return Proxy.NO_PROXY;
    }

    return proxy instanceof Proxy ? ((Proxy) proxy) : Proxy.NO_PROXY;
  }

  public static SocketAddress asSocketAddress(Object addr) {
    if (addr == null) {
      return null;
    }

    return addr instanceof SocketAddress ? ((SocketAddress) addr) : null;
  }

  public static SSLContext asSslContext(Object x) {
    if (x == null) {
      return null;
    }

    return x instanceof SSLContext ? (SSLContext) x : null;
  }

  private SafeCasts() {
  }

}
