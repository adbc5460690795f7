package app.rtp.payload;

import java.util.Arrays;
import java.util.Map;

/**
 * Null-safe comparisons shared by the packet and SDP comparators.
 */
public class RtcpPacketEqualityBase {

    /**
     * @return true when both are null, or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * As {@link #areEqual}, with arrays compared by content.
     */
    public static boolean equalValues(Object a, Object b) {
        // Only object arrays compare by content. An int[] is not an Object[], so it falls to
        // equals, which is identity.
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.equals((Object[]) a, (Object[]) b);
        }
        return areEqual(a, b);
    }

    public static boolean equalMaps(Map<?, ?> a, Map<?, ?> b) {
        return areEqual(a, b);
    }

    /**
     * Protected, so the class can be subclassed but not instantiated directly.
     */
    protected RtcpPacketEqualityBase() {
    }

}
