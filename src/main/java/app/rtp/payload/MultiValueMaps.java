package app.rtp.payload;

import java.util.Map;

public class MultiValueMaps {

  public static final byte[] SEPARATOR = { ':', ' ' };

  /**
   * Returns either first value in the array or {@code null} if not available.
   * 
   * @param <T>
   *          type of the map key
   * @param map
   *          the multi-value map
   * @param header
   *          the attribute name
   * @return either first item or {@code null}
   */
  public static <T> String firstValue(Map<T, String[]> map, T header) {
    // A null key returns null without querying the map.
    if (header == null) {
      return null;
    }

    String[] values = map.get(header);
    if (values == null) {
      return null;
    }

    return values.length == 0 ? null : values[0];
  }

  public static <T> void addValue(Map<T, String[]> map, T key, String value) {
    // Puts the single value first and reads back the old array, so a new key ends up with exactly
    // one value.
    String[] values = map.put(key, new String[] { value });

    if (values == null) {
      return;
    }

    // value already present: keep the previous values
    if (ArrayUtils.indexOf(values, value) >= 0) {
      map.put(key, values);
      return;
    }

    // The new array has room for the old values plus the added one.
    map.put(key, ArrayUtils.append(new String[values.length
        + 1 /* for the added value */], values, value));
  }

  public static <T> String formatHeaders(String first, String second,
      String third, Map<T, String> headers) {

    // pre-allocated enough for headers
    StringBuilder buffer = new StringBuilder(512);

    // The start line is the three parts joined by single spaces and ended by CRLF; each header
    // adds "name: value" CRLF. No blank line closes the block.
    buffer.append(first).append(" ").append(second).append(" ").append(third)
        .append("\r\n");

    for (Map.Entry<T, String> entry : headers.entrySet()) {
      buffer.append(entry.getKey().toString()).append(": ")
          .append(entry.getValue()).append("\r\n");
    }

    return buffer.toString();
  }

  public static <T> String formatMultiHeaders(String first, String second,
      String third, Map<T, String[]> headers) {

    StringBuilder buffer = new StringBuilder(512);

    buffer.append(first).append(" ").append(second).append(" ").append(third)
        .append("\r\n");

    for (Map.Entry<T, String[]> entry : headers.entrySet()) {
      String name = entry.getKey().toString();

      // A name with several values is written once per value, in array order.
      for (String re : entry.getValue()) {
        buffer.append(name).append(": ").append(re).append("\r\n");
      }
    }

    return buffer.toString();
  }

  /**
   * Null, non-numeric or out-of-range input returns the default.
   */
  protected static int parseIntOrDefault(String value, int defaultValue) {
    try {
      return Integer.parseInt(value);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Only the first value is parsed; a null or empty array returns the default.
   */
  protected static int parseIntOrDefault(String[] values, int defaultValue) {
    try {
      return Integer.parseInt(values[0]);
    } catch (Exception e) {
      return defaultValue;
    }
  }

}
