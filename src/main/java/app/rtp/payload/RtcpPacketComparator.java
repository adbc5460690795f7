/*
 * Field-by-field equality checks for parsed RTCP packets, one static method per packet kind, each
 * returning false at the first differing field. Primitive fields are compared with !=. Arrays of
 * nested records go through Arrays.equals, which relies on the element classes' own equals rather
 * than on the isSame methods here. Other fields go through areEqual from the base class. A null
 * argument throws NullPointerException on the first field access.
 */
package app.rtp.payload;

import app.rtp.payload.SdesPacket.SdesChunk;
import app.rtp.payload.SdesPacket.SdesItem;

import java.util.Arrays;

public final class RtcpPacketComparator extends RtcpPacketEqualityBase {
    /**
     * Only SSRC, subtype and name decide the result; the data field takes no part.
     */
    public static boolean isSameAppPacket(AppPacket test, AppPacket expected) {
        if (test.ssrc != expected.ssrc) {
            return false;
        }
        if (test.subtype != expected.subtype) {
            return false;
        }

        if (!areEqual(test.name, expected.name)) {
            return false;
        }

        return true;
    }

    public static boolean isSameByePacket(ByePacket test, ByePacket expected) {
        if (test.ssrc != expected.ssrc) {
            return false;
        }

        // Arrays.equals treats two null arrays as equal and compares lengths before elements.
        if (!Arrays.equals(test.ssrcs, expected.ssrcs)) {
            return false;
        }

        if (!areEqual(test.reason, expected.reason)) {
            return false;
        }

        return true;
    }

    /**
     * All seven fields of the report block take part, so two reports match only when every value
     * is identical.
     */
    public static boolean isSameReceptionReport(ReceptionReport test, ReceptionReport expected) {
        if (test.ssrc != expected.ssrc) {
            return false;
        }
        if (test.fractionLost != expected.fractionLost) {
            return false;
        }
        if (test.cumulativeLost != expected.cumulativeLost) {
            return false;
        }
        if (test.highestSequence != expected.highestSequence) {
            return false;
        }
        if (test.jitter != expected.jitter) {
            return false;
        }
        if (test.lastSr != expected.lastSr) {
            return false;
        }
        if (test.delaySinceLastSr != expected.delaySinceLastSr) {
            return false;
        }
        return true;
    }

    public static boolean isSameReceiverReport(ReceiverReportPacket test, ReceiverReportPacket expected) {
        if (test.ssrc != expected.ssrc) {
            return false;
        }

        if (!Arrays.equals(test.tracks, expected.tracks)) {
            return false;
        }

        return true;
    }

    public static boolean isSameSenderReport(SenderReportPacket test, SenderReportPacket expected) {
        if (test.ssrc != expected.ssrc) {
            return false;
        }

        // The sender-info fields are compared as long values, the same unsigned widening the
        // parser applies.
        if (test.ntpTimestamp != expected.ntpTimestamp) {
            return false;
        }
        if (test.rtpTimestamp != expected.rtpTimestamp) {
            return false;
        }
        if (test.packetCount != expected.packetCount) {
            return false;
        }
        if (test.octetCount != expected.octetCount) {
            return false;
        }

        if (!Arrays.equals(test.tracks, expected.tracks)) {
            return false;
        }

        return true;
    }

    public static boolean isSameSdesPacket(SdesPacket sdes_test, SdesPacket sdes_expected) {
        if (sdes_test.ssrc != sdes_expected.ssrc) {
            return false;
        }

        // Chunk order matters: the same chunks in a different order give false.
        if (!Arrays.equals(sdes_test.chunks, sdes_expected.chunks)) {
            return false;
        }

        return true;
    }

    public static boolean isSameSdesChunk(SdesChunk chunk_test, SdesChunk chunk_expected) {
        if (chunk_test.ssrc != chunk_expected.ssrc) {
            return false;
        }

        if (!areEqual(chunk_test.items, chunk_expected.items)) {
            return false;
        }

        return true;
    }

    public static boolean isSameSdesItem(SdesItem test, SdesItem expected) {
        if (test.type != expected.type) {
            return false;
        }

        if (!areEqual(test.value, expected.value)) {
            return false;
        }

        return true;
    }

    /**
     * Private constructor: the class offers only static methods.
     */
    private RtcpPacketComparator() {
    }
}
