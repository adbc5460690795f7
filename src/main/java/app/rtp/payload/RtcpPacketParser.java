/*
 * Reads and writes RTP and RTCP wire formats in byte arrays. Incoming datagrams are classified by
 * their version bits and payload type. RTP packets become BufferedRtpPacket or ExtendedRtpPacket
 * views into the datagram buffer, and compound RTCP buffers are split packet by packet, with each
 * decoded packet handed to an RtcpPacketListener. The write methods fill the same layouts into a
 * caller-supplied buffer, patch the length field last and return the bytes written, so callers can
 * append packets into a compound. Arrays are indexed directly, so a buffer too short for the
 * layout throws ArrayIndexOutOfBoundsException.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;
import app.rtp.payload.SdesPacket.SdesChunk;
import app.rtp.payload.SdesPacket.SdesItem;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

public final class RtcpPacketParser {
    /**
     * The fixed RTP header is 12 bytes; the same value marks where APP data begins and, plus 16,
     * where SR report blocks begin.
     */
    private static final int HEADER_SIZE = 12;

    /**
     * Accepts version-2 packets whose 7-bit payload type equals payloadType; a negative
     * payloadType accepts any type. Example: first bytes 0x80 0xE0 give version 2 and type 0xE0 &
     * 127 = 96, so the marker bit does not affect the match.
     */
    public static boolean isRtpPacketOfType(final DatagramPacket packet, final int payloadType) {
        final byte[] buf = packet.getData();
        final int off = packet.getOffset();

        final int FF = buf[off + 0] & 255; // FF, Flags and Features
        final int PT = buf[off + 1] & 255; // PT, Payload Type

        // The version sits in the top two bits of the first byte; 0x80 >> 6 = 2.
        final int V_ = (FF >> 6) & 3;
        if (V_ != 2) {
            return false;
        }

        if (payloadType >= 0) {
            if (payloadType != (PT & 127)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only SR (200) and RR (201) count; other RTCP types, such as SDES or BYE, return false.
     */
    public static boolean isRtcpPacket(final DatagramPacket packet) {
        final byte[] buf = packet.getData();
        final int off = packet.getOffset();

        final int FF = buf[off + 0] & 255; // FF, Flags and Features
        final int PT = buf[off + 1] & 255; // PT, Payload Type

        final int V_ = (FF >> 6) & 3;
        if (V_ != 2) {
            return false;
        }

        switch (PT) {
            case 200: // SR
            case 201: // RR
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns a view into the datagram's own array, so the packet reflects that array's current
     * contents.
     */
    public static BufferedRtpPacket parseRtpPacket(final DatagramPacket packet) {
        return parseRtpPacketBytes(packet.getData(), packet.getOffset(), packet.getLength());
    }

    // -----------------------------------------------------------------------------------------------------------------

    public static void parseRtcpDatagram(DatagramPacket packet, RtcpPacketListener listener) {
        parseRtcpCompound(packet.getData(), packet.getOffset(), packet.getLength(), listener);
    }

    /**
     * The first step turns len into an end index. Each packet reports its own size from its length
     * field, so the loop walks a compound one sub-packet at a time. Example: an RR with one block
     * (32 bytes) followed by a 20-byte SDES advances off from 0 to 32 to 52 and stops at the end
     * index 52.
     */
    public static void parseRtcpCompound(byte[] buf, int off, int len, RtcpPacketListener listener) {
        len += off;
        while (off < len) {
            off += parseRtcpPacket(buf, off, listener);
        }
    }

    /**
     * Splits an RTP packet into header, SSRC, optional CSRCs and extension, and payload bounds,
     * without copying the payload bytes.
     */
    public static BufferedRtpPacket parseRtpPacketBytes(final byte[] buf, final int off, final int len) {
        final int FF = buf[off] & 255; // FF, Flags and Features
        // Low four bits give the CSRC count, bit 5 the padding flag and bit 4 the extension flag.
        final int cc = FF & 15; // Contributing Sources Count

        final boolean p = (FF & (1 << 5)) != 0; // P, Padding flag
        final boolean x = (FF & (1 << 4)) != 0; // X, Extension flag

        // The header long takes the first 8 bytes big-endian: flags, payload type, sequence number
        // and timestamp.
        final long header = ByteUtils.getLongBE(buf, off);
        final int ssrc = ByteUtils.getIntBE(buf, off + 8);

        if ((cc == 0) && (!x)) {
            //  no CSRC list and no header extension
            int dLen = len - HEADER_SIZE;
            if (p) {
                // The last byte counts the padding bytes, itself included, so subtracting it
                // removes all padding.
                final int bytesPadding = (buf[off + len - 1]) & 255;
                dLen -= bytesPadding;
            }

            return new BufferedRtpPacket(header, ssrc, buf, off + HEADER_SIZE, dLen);
        }

        final int[] csrcs = new int[cc];
        for (int i = 0; i < csrcs.length; i++) {
            // CSRC identifiers follow the fixed header, 4 bytes each.
            csrcs[i] = ByteUtils.getIntBE(buf, off + HEADER_SIZE + i * 4);
        }

        ByteArray ext = null;
        if (x) {
            final int extOffset = HEADER_SIZE + 4 * csrcs.length;
            // The extension's first word keeps its length in 32-bit words in the low 16 bits; the
            // high 16 bits are dropped, and the data starts after that word.
            final int lenExtHeader = ByteUtils.getIntBE(buf, off + extOffset) & 0xFFFF;
            ext = new ByteArray(buf, off + extOffset + 4, lenExtHeader * 4);
        }

        // Example: cc = 2 and a 3-word extension give 12 + 8 + (12 + 4) = 36, so the payload
        // starts at off + 36.
        int dOffset = HEADER_SIZE + 4 * csrcs.length + ((ext == null) ? 0 : ext.length + 4);
        int dLen = len - dOffset;
        if (p) {
            final int bytesPadding = (buf[off + len - 1]) & 255;
            dLen -= bytesPadding;
        }

        return new ExtendedRtpPacket(header, ssrc, csrcs, ext, buf, off + dOffset, dLen);
    }

    /**
     * Decodes one 24-byte report block; values stay raw 32-bit ints, so highestSequence, jitter
     * and the SR fields can read as negative.
     */
    public static ReceptionReport parseReceptionReport(final byte[] buf, final int offset) {
        final int ssrc = ByteUtils.getIntBE(buf, offset);
        // The fraction lost is the first byte of the second word, and the cumulative count is the
        // low 24 bits of that same word.
        final int fractionLost = buf[offset + 4] & 255;
        final int cumulativeLost = ByteUtils.getIntBE(buf, offset + 4) & 0xFFFFFF;
        final int highestSequence = ByteUtils.getIntBE(buf, offset + 8);
        final int jitter = ByteUtils.getIntBE(buf, offset + 12);
        final int lsr = ByteUtils.getIntBE(buf, offset + 16);
        final int dlsr = ByteUtils.getIntBE(buf, offset + 20);
        return new ReceptionReport(ssrc, fractionLost, cumulativeLost, highestSequence, jitter, lsr, dlsr);
    }

    /**
     * Decodes one RTCP packet at off, passes it to listener and returns its size in bytes from the
     * length field, whatever the type; types outside 200 to 204 produce only the onSourceInfo
     * call.
     */
    public static int parseRtcpPacket(byte[] buf, int off, RtcpPacketListener listener) {
        final int FF = buf[off + 0] & 255;
        final int PT = buf[off + 1] & 255;

        final int lengthDwords = ByteUtils.getShortBE(buf, off + 2);

        // The low five bits are the block count for SR and RR, the chunk or source count for SDES
        // and BYE, and the subtype for APP.
        final int s = FF & 31;
        // For SDES and BYE this word is the first chunk's SSRC or the first listed SSRC, not a
        // separate sender field.
        final int ssrc = ByteUtils.getIntBE(buf, off + 4);

        // Called for every packet before decoding, with -1 in place of an arrival time.
        listener.onSourceInfo(-1L, ssrc);

        switch (PT) {
            //  SR: Sender Report RTCP Packet
            case 200:
                // Sender info is a 64-bit NTP timestamp, then the RTP timestamp, packet count and
                // octet count, each masked to an unsigned 32-bit value held in a long.
                final long ntpTimestamp = ByteUtils.getLongBE(buf, off + 8);
                final long rtpTimestamp = ByteUtils.getIntBE(buf, off + 16) & 0xFFFFFFFFL;
                final long packetCount = ByteUtils.getIntBE(buf, off + 20) & 0xFFFFFFFFL;
                final long octetsCount = ByteUtils.getIntBE(buf, off + 24) & 0xFFFFFFFFL;

                final ReceptionReport[] tracksSR = new ReceptionReport[s];
                for (int i = 0; i < tracksSR.length; i++) {
                    // Report blocks follow the 28 bytes of header and sender info, 24 bytes apart.
                    tracksSR[i] = parseReceptionReport(buf, off + 28 + 24 * i);
                }
                SenderReportPacket senderReport = new SenderReportPacket(ssrc, ntpTimestamp, rtpTimestamp, packetCount, octetsCount, tracksSR);
                listener.onSenderReport(senderReport);
                break;

            //  RR: Receiver Report RTCP Packet
            case 201:
                final ReceptionReport[] tracksRR = new ReceptionReport[s];
                for (int i = 0; i < tracksRR.length; i++) {
                    // RR has no sender info, so blocks start right after the 8-byte header and
                    // SSRC.
                    tracksRR[i] = parseReceptionReport(buf, off + 8 + 24 * i);
                }
                ReceiverReportPacket receiverReport = new ReceiverReportPacket(ssrc, tracksRR);
                listener.onReceiverReport(receiverReport);
                break;

            // SDES - Source Description
            case 202:
                final int advanceSdes = 4;
                // Chunks start at byte 4 with the chunk SSRC first, so this loop reads that SSRC
                // itself instead of reusing ssrc.
                int offset = off + advanceSdes;
                final SdesChunk[] chunks = new SdesChunk[s];

                for (int i = 0; i < chunks.length; i++) {
                    final int chunkSsrc = ByteUtils.getIntBE(buf, offset);
                    offset += 4;
                    final List<SdesItem> items = new ArrayList<SdesItem>();
                    SdesItem sdesItem = null;
                    // Items are read until a zero type octet; each one advances offset by its
                    // 2-byte header plus its value length.
                    do {
                        sdesItem = parseSdesItem(buf, offset);
                        if (sdesItem != null) {
                            offset += 2 + (buf[offset + 1] & 255); // to decode it correctly, offset in the compound packet need to be increased
                            items.add(sdesItem);
                        }
                    } while (sdesItem != null);

                    /*
                     * Implementation RFC3550 : o The list of items in each chunk MUST be terminated by one or more null octets, the first of which is interpreted as an item type of zero
                     * to denote the end of the list. No length octet follows the null item type octet, but additional null octets MUST be included if needed to pad until the next
                     * 32-bit boundary.
                     */
                    int aligned = alignToWord(offset);
                    // Example: after a chunk SSRC at 4 and one item with a 5-byte value, offset is
                    // 15; the null octet at 15 pads to 16, where the next chunk starts. With a
                    // 6-byte value offset is 16, already aligned, so the null octet and three pad
                    // bytes fill a whole word and the next chunk is at 20.
                    if (aligned == offset) {
                        offset += 4;
                    } else {
                        offset = aligned;
                    }

                    chunks[i] = new SdesChunk(chunkSsrc, items);
                }

                SdesPacket sdes = new SdesPacket(ssrc, chunks);
                listener.onSdesPacket(sdes);
                break;

            // BYE message RTCP Packet
            case 203:
                // An empty BYE carries no SSRC, so a ByePacket built from -1 is reported instead.
                if (s == 0) {
                    // an empty BYE packet is reported with -1
                    listener.onByePacket(new ByePacket(-1));
                    break;
                }
                final int[] ssrcs = new int[s];
                for (int i = 0; i < ssrcs.length; i++) {
                    // The SSRC list starts at byte 4, so ssrcs[0] equals ssrc.
                    ssrcs[i] = ByteUtils.getIntBE(buf, off + 4 + 4 * i);
                }

                String reason = "";
                // The length field counts the words after the first; when it exceeds the source
                // count, the remaining words hold a length octet and the reason. Example: one SSRC
                // and length 2 leave one word for the reason.
                if (s < lengthDwords) {
                    final int lenReason = buf[off + 4 + 4 * ssrcs.length] & 255;
                    reason = ByteUtils.decodeUtf8(buf, off + 4 + (4 * ssrcs.length) + 1, lenReason);
                }
                listener.onByePacket(new ByePacket(ssrc, ssrcs, reason));
                break;

            // APP specific-Application packet
            case 204:
                final int subType = FF & 31;
                // The four name bytes are decoded with the platform default charset.
                final String name = new String(buf, off + 8, 4);
                // The length field also counts the SSRC and name words, hence the 2 taken off.
                // Example: length 4 gives 8 bytes of data.
                ByteArray data = new ByteArray(buf, off + 12, 4 * (lengthDwords - 2));
                listener.onAppPacket(new AppPacket(ssrc, subType, name, data));
                break;
        }

        return 4 * (1 + lengthDwords); // length in 32-bit words -> bytes, the offset of the next packet in the compound packet
    }

    /**
     * Returns null for the zero type that ends a chunk's item list; otherwise decodes as UTF-8 as
     * many value bytes as the second byte gives.
     */
    public static SdesItem parseSdesItem(byte[] buf, int offset) {
        int type = buf[offset + 0] & 255;
        if (type == 0) {
            return null;
        } else {
            String value = ByteUtils.decodeUtf8(buf, offset + 2, buf[offset + 1] & 255);
            return new SdesItem(type, value);
        }
    }

    /**
     * The cumulative count is written first because putIntBE fills all four bytes at offset + 4;
     * the fraction byte then overwrites the top byte of that word, and the reverse order would
     * lose the fraction.
     */
    public static int writeReceptionReport(byte[] buf, int offset, ReceptionReport tr) {
        ByteUtils.putIntBE(buf, offset, tr.ssrc);
        ByteUtils.putIntBE(buf, offset + 4, tr.cumulativeLost & 0xFFFFFF);
        ByteUtils.putIntBE(buf, offset + 8, tr.highestSequence);
        ByteUtils.putIntBE(buf, offset + 12, tr.jitter);
        ByteUtils.putIntBE(buf, offset + 16, tr.lastSr);
        ByteUtils.putIntBE(buf, offset + 20, tr.delaySinceLastSr);
        buf[offset + 4] = (byte) tr.fractionLost;
        return 6 * 4;
    }

    public static int writeAppPacket(byte[] buf, int offset, AppPacket app) {
        // getBytes() uses the platform default charset; at most 4 of its bytes are copied into the
        // name field.
        byte[] ascii = app.name.getBytes();

        final int F2 = app.subtype & 31; // FF: Flags and Features
        final int PT = 204; // APP
        // 0x80 sets version 2 with padding off; the low five bits carry the subtype.
        buf[offset + 0] = (byte) (0x80 | F2); // version 2
        buf[offset + 1] = (byte) PT;

        ByteUtils.putIntBE(buf, offset + 4, app.ssrc);
        System.arraycopy(ascii, 0, buf, offset + 8, Math.min(ascii.length, 4));
        if (app.data != null) {
            System.arraycopy(app.data.array, app.data.offset, buf, offset + HEADER_SIZE, app.data.length);
        }

        // Example: 8 bytes of data give 12 + 8 = 20 bytes and a length field of 20 / 4 - 1 = 4,
        // which parseRtcpPacket reads back as 8 data bytes.
        final int lenBytes_ = HEADER_SIZE + ((app.data == null) ? 0 : app.data.length);
        final int lenBytes = alignToWord(lenBytes_);
        final int lenDwords = lenBytes / 4 - 1; // RFC 3550: the length in words, minus one
        ByteUtils.putShortBE(buf, offset + 2, lenDwords);

        return lenBytes;
    }

    public static int writeByePacket(byte[] buf, int offset, ByePacket bye) {
        // No separate sender SSRC is written: the list starts at byte 4, matching parseRtcpPacket,
        // which takes the first listed SSRC as the packet's SSRC.
        final int F2 = bye.ssrcs.length & 31; // FF: Flags and Features
        final int PT = 203; // BYE

        buf[offset + 0] = (byte) (0x80 | F2); // version 2
        buf[offset + 1] = (byte) PT;

        for (int i = 0; i < bye.ssrcs.length; i++) {
            ByteUtils.putIntBE(buf, offset + 4 + 4 * i, bye.ssrcs[i]);
        }

        int lenReason = 0;
        if (bye.reason != null) {
            lenReason = ByteUtils.utf8Length(bye.reason);
            buf[offset + 4 + (4 * bye.ssrcs.length)] = (byte) lenReason;
            ByteUtils.encodeUtf8(buf, offset + 4 + (4 * bye.ssrcs.length) + 1, bye.reason);
        }

        // The 1 counts the reason length octet and is always included. Example: one SSRC and the
        // reason "bye" give 4 + 4 + 1 + 3 = 12 bytes and a length field of 2.
        final int lenBytes_ = 4 + (4 * bye.ssrcs.length) + 1 + lenReason;
        final int lenBytes = alignToWord(lenBytes_);
        final int lenDwords = lenBytes / 4 - 1; // RFC 3550: the length in words, minus one
        ByteUtils.putShortBE(buf, offset + 2, lenDwords);

        return lenBytes;
    }

    public static int writeReceiverReport(byte[] buf, int offset, ReceiverReportPacket rr) {
        final int F2 = rr.tracks.length & 31; // FF: Flags and Features
        final int PT = 201; // RR
        buf[offset + 0] = (byte) (0x80 | F2); // version 2
        buf[offset + 1] = (byte) PT;

        ByteUtils.putIntBE(buf, offset + 4, rr.ssrc);

        // The 8 bytes are the header word and the reporter SSRC. Example: two report blocks give 8
        // + 48 = 56 bytes and a length field of 13.
        int written = 8;
        for (ReceptionReport tr : rr.tracks) {
            written += writeReceptionReport(buf, offset + written, tr);
        }

        int lenDwords = written / 4 - 1;
        ByteUtils.putShortBE(buf, offset + 2, lenDwords);

        return written;
    }

    public static int writeSenderReport(byte[] buf, int offset, SenderReportPacket sr) {
        final int F2 = sr.tracks.length & 31; // FF: Flags and Features
        final int PT = 200; // SR
        buf[offset + 0] = (byte) (0x80 | F2); // version 2
        buf[offset + 1] = (byte) PT;

        ByteUtils.putIntBE(buf, offset + 4, sr.ssrc);
        ByteUtils.putLongBE(buf, offset + 8, sr.ntpTimestamp);
        // Masking keeps the low 32 bits of each long counter.
        ByteUtils.putIntBE(buf, offset + 16, (int) (sr.rtpTimestamp & 0xFFFFFFFFL));
        ByteUtils.putIntBE(buf, offset + 20, (int) (sr.packetCount & 0xFFFFFFFFL));
        ByteUtils.putIntBE(buf, offset + 24, (int) (sr.octetCount & 0xFFFFFFFFL));

        // The 28 bytes are the header word, the SSRC and the 20-byte sender info; one report block
        // brings the total to 52 bytes and a length field of 12.
        int written = HEADER_SIZE + 16;
        for (ReceptionReport tr : sr.tracks) {
            written += writeReceptionReport(buf, offset + written, tr);
        }

        int lenDwords = written / 4 - 1;
        ByteUtils.putShortBE(buf, offset + 2, lenDwords);

        return written;
    }

    public static int writeSdesPacket(byte[] buf, int offset, SdesPacket sdes) {
        final int F2 = sdes.chunks.length & 31; // FF: Flags and Features
        final int PT = 202; // SDES
        buf[offset + 0] = (byte) (0x80 | F2); // version 2
        buf[offset + 1] = (byte) PT;

        // Chunks begin at byte 4, so the first chunk's SSRC fills the position parseRtcpPacket
        // reads as the packet SSRC.
        int written = 4;
        for (SdesChunk chunk : sdes.chunks) {
            written += writeSdesChunk(buf, offset + written, chunk);
        }

        int lenDwords = written / 4 - 1;
        ByteUtils.putShortBE(buf, offset + 2, lenDwords);

        return written;
    }

    /**
     * Writes the chunk SSRC and its items, then returns a size that also counts the null
     * terminator and the padding up to a word boundary, matching the parser's alignment step.
     */
    public static int writeSdesChunk(byte[] buf, int offset, SdesChunk chunk) {
        ByteUtils.putIntBE(buf, offset, chunk.ssrc);

        int written = 4;
        for (SdesItem item : chunk.items) {
            written += writeSdesItem(buf, offset + written, item);
        }
        // Example: 4 + 7 = 11 rounds up to 12, leaving one byte for the null octet; 4 + 8 = 12 is
        // already aligned, so a full extra word holds the null octet and padding.
        if (written == alignToWord(written)) {
            return written + 4; // +4: at least a null item + padding
        } else {
            return alignToWord(written); // for padding bytes
        }
    }

    /**
     * The length octet keeps only the low 8 bits of the UTF-8 length, so values fit the format up
     * to 255 bytes; the result is 2 plus the value length.
     */
    public static int writeSdesItem(byte[] buf, int offset, SdesItem item) {
        int lenBytes = ByteUtils.utf8Length(item.value);
        buf[offset + 0] = (byte) item.type;
        buf[offset + 1] = (byte) lenBytes;

        ByteUtils.encodeUtf8(buf, offset + 2, item.value);
        return 2 + lenBytes;
    }

    // -----------------------------------------------------------------------------------------------------------------

    public static int alignToWord(int offset) {
        int mod = offset & 3;
        return (mod == 0) ? offset : (offset + 4 - mod);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private RtcpPacketParser() {
    }
}
