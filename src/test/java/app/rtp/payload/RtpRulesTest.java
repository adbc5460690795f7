/*
 * Checks the behaviour playback depends on. It parses RTP headers, turns H.264 and AAC payloads
 * into frames, round-trips RTCP compounds, and runs a live UDP receiver on loopback. It also reads
 * SDP lines and byte counters. Depacketizer tests share one static frame list through the
 * depacketize helper, so each must clear it first. Packet tests compare through the packets'
 * equals methods, and socket tests poll or time out so they cannot hang.
 */
package app.rtp.payload;

import static org.junit.jupiter.api.Assertions.*;

import app.rtp.payload.SdesPacket.SdesChunk;
import app.rtp.payload.SdesPacket.SdesItem;

import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules that playing rests on: RTP packets, the H.264 and AAC-hbr depacketizers, RTCP.
 */
class RtpRulesTest {

    /**
     * Shared by every depacketizer call in this class, so a test clears it before counting frames.
     */
    private static final List<MediaData> frames = new ArrayList<MediaData>();

    /**
     * Wraps the payload as a whole RTP packet and passes 40 where the frame time is expected (the
     * H.264 test reads it back). The return value is the number of frames the call finished.
     */
    private static int depacketize(final PayloadFormat format, final byte[] payload) {
        final RtpPacket packet = new BufferedRtpPacket(0, 0, payload, 0, payload.length);
        return format.depacketize(0, 40, 40, packet, frames::add);
    }

    /**
     * Copies just the window, so array comparisons ignore bytes outside the payload.
     */
    private static byte[] bytesOf(final MediaData frame) {
        final com.quanoria.io.ByteArray bytes = MediaDataFactory.getMediaDataPayload(frame);
        return Arrays.copyOfRange(bytes.array, bytes.offset, bytes.offset + bytes.length);
    }

    @Test
    void rtpPacketsParseWithCsrcsExtensionAndPadding() {
        // 0xB2 means version 2 with padding, extension and two CSRCs, and 0xE0 means marker set
        // with type 96. The header is 12 bytes plus 8 of CSRCs, so the extension data starts at 24
        // after its 4-byte head. The payload starts at 28, and the last byte's 3 trims the
        // padding: 34 - 28 - 3 leaves "pay".
        final byte[] bytes = { (byte) 0xB2, (byte) 0xE0, 0x01, 0x02, 0, 0, 0x03, (byte) 0xE8, 0x11, 0x22, 0x33, 0x44,
                0, 0, 0, 1, 0, 0, 0, 2, // two CSRCs
                (byte) 0xBE, (byte) 0xDE, 0, 1, 9, 9, 9, 9, // a one-word extension
                'p', 'a', 'y', 0, 0, 3 }; // payload, then 3 bytes of padding
        // The cast requires the parser to return the extended type when CSRCs or an extension are
        // present.
        final ExtendedRtpPacket packet = (ExtendedRtpPacket) RtcpPacketParser.parseRtpPacketBytes(bytes, 0, bytes.length);
        assertEquals(2, packet.getVersion());
        assertTrue(packet.hasMarker());
        assertEquals(96, packet.getPayloadType());
        assertEquals(0x0102, packet.getSequenceNumber());
        assertEquals(1000, packet.getTimestamp());
        assertEquals(0x11223344, packet.streamId);
        assertArrayEquals(new int[] { 1, 2 }, packet.getCsrcs());
        assertEquals(24, packet.extension.offset);
        assertEquals(4, packet.extension.length);
        assertEquals("pay", new String(bytes, packet.offset, packet.length));
        assertEquals(packet.offset, packet.getPayload().offset);
        assertSame(packet.extension, packet.getExtension());

        // A bare 12-byte header (version 2, type 97, sequence 7, timestamp 9, ssrc 5), so the
        // payload starts right at 12.
        final byte[] plain = { (byte) 0x80, 97, 0, 7, 0, 0, 0, 9, 0, 0, 0, 5, 'a', 'b' };
        final BufferedRtpPacket simple = RtcpPacketParser.parseRtpPacketBytes(plain, 0, plain.length);
        assertEquals("ab", new String(plain, simple.offset, simple.length));
        assertEquals(7, simple.getSequenceNumber());
    }

    @Test
    void h264NalUnitsAggregatesAndFragmentsBecomeLengthPrefixedUnits() {
        frames.clear();
        // A single NAL unit becomes one frame prefixed by its 4-byte big-endian length, as 0,0,0,4
        // shows. STAP-A units become one frame holding each unit with its own prefix.
        final H264Depacketizer h264 = new H264Depacketizer(96, 90000, new HashMap<String, String>());
        // single NAL unit
        assertEquals(1, depacketize(h264, new byte[] { 0x65, 1, 2, 3 }));
        // STAP-A with an SPS and a PPS
        assertEquals(1, depacketize(h264, new byte[] { 0x18, 0, 2, 0x67, 7, 0, 3, 0x68, 8, 8 }));
        // FU-A of an IDR slice: start, middle, end
        assertEquals(0, depacketize(h264, new byte[] { 0x7C, (byte) 0x85, 1, 2 }));
        // The FU-A start fragment (0x85) opens a unit rebuilt with header 0x65 from the
        // indicator's high bits and type 5. The middle fragment only adds bytes, so the call
        // returns 0.
        assertEquals(0, depacketize(h264, new byte[] { 0x7C, 0x05, 3 }));
        // The end bit (0x45) completes 0x65,1,2,3,4,5 with length 6, so this call finishes one
        // frame.
        assertEquals(1, depacketize(h264, new byte[] { 0x7C, 0x45, 4, 5 }));
        // fragments whose start was lost make no unit
        assertEquals(0, depacketize(h264, new byte[] { 0x7C, 0x05, 6 }));
        // Both fragments carry no start bit after the last unit closed, so nothing is built from
        // them.
        assertEquals(0, depacketize(h264, new byte[] { 0x7C, 0x45, 7 }));

        assertEquals(3, frames.size());
        // The low byte of the tag carries the NAL type 5 of the frame's unit.
        assertEquals((VideoCodecs.H264 << 8) + 5, frames.get(0).tag());
        assertArrayEquals(new byte[] { 0, 0, 0, 4, 0x65, 1, 2, 3 }, bytesOf(frames.get(0)));
        assertArrayEquals(new byte[] { 0, 0, 0, 2, 0x67, 7, 0, 0, 0, 3, 0x68, 8, 8 }, bytesOf(frames.get(1)));
        assertEquals((VideoCodecs.H264 << 8) + 5, frames.get(2).tag());
        assertArrayEquals(new byte[] { 0, 0, 0, 6, 0x65, 1, 2, 3, 4, 5 }, bytesOf(frames.get(2)));
        // The frame takes the time passed by the helper, not anything from the RTP header, which
        // is all zero.
        assertEquals(40, frames.get(2).timestamp);
    }

    @Test
    void aacHbrAccessUnitsAreSplitByTheirHeaders() {
        frames.clear();
        // The sample rate is 44100, passed with no format parameters.
        final AacHbrDepacketizer aac = new AacHbrDepacketizer(97, 44100, new HashMap<String, String>());
        // 32 bits of AU headers: sizes 3 and 2 (13 bits each, then a 3-bit index)
        assertEquals(1, depacketize(aac, new byte[] { 0, 32, 0, 3 << 3, 0, 2 << 3, 'a', 'b', 'c', 'd', 'e' }));
        // headers longer than the packet are refused
        assertEquals(0, depacketize(aac, new byte[] { 0, 64, 0, 8 }));
        // Only the first packet produced a frame, and its bytes are the five data bytes in header
        // order, 3 then 2.
        assertEquals(1, frames.size());
        assertEquals(com.quanoria.uv.media.core.AudioCodec.AAC << 8, frames.get(0).tag());
        assertArrayEquals("abcde".getBytes(), bytesOf(frames.get(0)));
    }

    @Test
    void rtcpCompoundsAreWrittenAsVersion2AndParsedBack() {
        final ReceptionReport report = new ReceptionReport(7, 3, 100, 5000, 12, 34, 56);
        final SenderReportPacket sr = new SenderReportPacket(1, 0x0102030405060708L, 90000, 10, 1000, new ReceptionReport[] { report });
        final ReceiverReportPacket rr = new ReceiverReportPacket(2, new ReceptionReport[] { report });
        final SdesPacket sdes = new SdesPacket(3, new SdesChunk[] {
                new SdesChunk(3, Arrays.asList(new SdesItem(1, "user@host"), new SdesItem(2, "name"))) });
        final ByePacket bye = new ByePacket(4, "gone");
        final AppPacket app = new AppPacket(5, 1, "TEST", new com.quanoria.io.ByteArray("data".getBytes()));

        // Packets go back to back into one buffer, and ends records where each one stops. Each
        // writer returns its own byte count, which is added to the running length.
        final byte[] buf = new byte[1024];
        final int[] ends = new int[5];
        int length = RtcpPacketParser.writeSenderReport(buf, 0, sr);
        ends[0] = length;
        length += RtcpPacketParser.writeReceiverReport(buf, length, rr);
        ends[1] = length;
        length += RtcpPacketParser.writeSdesPacket(buf, length, sdes);
        ends[2] = length;
        length += RtcpPacketParser.writeByePacket(buf, length, bye);
        ends[3] = length;
        length += RtcpPacketParser.writeAppPacket(buf, length, app);
        ends[4] = length;
        // Each packet starts where the one before it ended. Its top two bits must be version 2,
        // and its length field must be its size in 32-bit words minus one (a 52-byte packet
        // carries 12).
        for (int i = 0, start = 0; i < 5; start = ends[i++]) {
            assertEquals(2, (buf[start] & 0xFF) >> 6);
            assertEquals((ends[i] - start) / 4 - 1, ByteUtils.getShortBE(buf, start + 2));
        }

        final List<Object> parsed = new ArrayList<Object>();
        // Collector appends in parse order, so list equality checks both the order and each packet
        // through its equals.
        RtcpPacketParser.parseRtcpCompound(buf, 0, length, new Collector(parsed));
        assertEquals(Arrays.asList(sr, rr, sdes, bye, app), parsed);
        final com.quanoria.io.ByteArray data = ((AppPacket) parsed.get(4)).data;
        // The APP bytes are also read back directly, through the window the parser returns.
        assertEquals("data", new String(data.array, data.offset, data.length));
    }

    @Test
    void aUdpReceiverExtendsTheTimestampsAndAnswersSenderReports() throws Exception {
        // The receiver takes RTP on port and RTCP on port + 1, so two neighbouring free ports are
        // needed.
        final int port = TestServers.freeUdpPort(2);
        final TransportFactory transports = new TransportFactory();
        final RtpReceiver receiver = transports.createUdp(port, port + 1);
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final List<MediaData> received = Collections.synchronizedList(new ArrayList<MediaData>());
        receiver.setExecutor(executor);
        receiver.setPayloadFormat(new H264Depacketizer(96, 90000, new HashMap<String, String>()));
        receiver.setListener(received::add);
        receiver.start();
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // at 90000 Hz: a step of 100 ms, one back by 20 ms, a wrap of 32 bits, then a second
            final long[] rtpTimestamps = { 0x100000000L - 27000, 0x100000000L - 18000, 0x100000000L - 19800, 4500, 94500 };
            for (int i = 0; i < rtpTimestamps.length; i++) {
                // Each datagram is a 12-byte header with sequence i and ssrc 0x5555, plus the
                // single NAL unit 0x41,1, so each packet makes one frame.
                final byte[] rtp = { (byte) 0x80, 96, 0, (byte) i, 0, 0, 0, 0, 0, 0, 0x55, 0x55, 0x41, 1 };
                ByteUtils.putIntBE(rtp, 4, (int) rtpTimestamps[i]);
                sender.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
            }
            // Waits at most 5 seconds for all five frames before checking them.
            for (int i = 0; i < 50 && received.size() < rtpTimestamps.length; i++)
                Thread.sleep(100);
            final List<Long> times = new ArrayList<Long>();
            for (final MediaData frame : received)
                times.add(frame.timestamp);
            // Times are in ms from the first packet at 90 ticks per ms. +9000 gives 100; -1800
            // gives 80. Across the 32-bit wrap, 4500 is 31500 ticks after the first, giving 350.
            // 94500 is 121500 ticks after, giving 1350.
            assertEquals(Arrays.asList(0L, 100L, 80L, 350L, 1350L), times);
            assertEquals(0, received.get(0).rtime);

            // Bounds the wait for the answer, so a missing reply fails the test rather than
            // hanging it.
            sender.setSoTimeout(5000);
            final byte[] buf = new byte[64];
            final int length = RtcpPacketParser.writeSenderReport(buf, 0, new SenderReportPacket(0x5555, 1, 2, 3, 4, new ReceptionReport[0]));
            // The sender report goes to the RTCP port with ssrc 0x5555, the same source as the RTP
            // packets.
            sender.send(new DatagramPacket(buf, length, InetAddress.getLoopbackAddress(), port + 1));

            final DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            sender.receive(answer);
            final byte[] bytes = answer.getData();
            assertEquals(2, (bytes[0] & 0xFF) >> 6);
            // The answer must be version 2 with packet type 201, a receiver report. Its first
            // block must name the reporting source 0x5555.
            assertEquals(201, bytes[1] & 0xFF);
            assertEquals(answer.getLength() / 4 - 1, ByteUtils.getShortBE(bytes, 2));
            final List<Object> parsed = new ArrayList<Object>();
            RtcpPacketParser.parseRtcpCompound(bytes, 0, answer.getLength(), new Collector(parsed));
            assertEquals(0x5555, ((ReceiverReportPacket) parsed.get(0)).tracks[0].ssrc);
        } finally {
            // Runs whether or not the checks pass, so the ports and the executor thread are freed.
            receiver.stop();
            transports.close();
            executor.shutdown();
        }
    }

    @Test
    void sdpFormatsPhoneLinesAndConfigsAreReadWhole() {
        final String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Test\r\np=Jane <+1 617 555 6011>\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 9 96\r\na=rtpmap:96 H264/90000\r\n";
        // The p= line is read whole: the text before the angle brackets lands in bandwidthType and
        // the number inside lands in bandwidthValue, spaces and all.
        final SessionDescription.SdpSession session = SdpCodec.parse(new com.quanoria.io.ByteArray(sdp.getBytes()))[0];
        assertEquals("Jane", session.bandwidthType);
        assertEquals("+1 617 555 6011", session.bandwidthValue);
        // a static type is not taken for the dynamic one that its digits begin
        final com.quanoria.uv.media.core.MediaTrackInfo[] infos = RtpCodecs.createTrackInfos(0, session, session.mediaList.get(0));
        // Type 9 has no rtpmap line and yields null, while 96 maps to its own H264 entry at index
        // 1.
        assertNull(infos[0]);
        assertEquals(96, ((SdpTrackInfo) infos[1]).payloadType);
        // an MPEG-4 video config that starts at its VOL header, with no profile start code
        final Map<String, String> params = new HashMap<String, String>();
        // The config starts at the 0x20 start code, and the expected profile-level-id is "1".
        RtpCodecs.fillFormatParameters(params, VideoCodecs.MPEG4_PART2, new byte[] { 0, 0, 1, 0x20, 0, (byte) 0x84 });
        assertEquals("1", params.get(SessionDescription.PROFILE_LEVEL_ID));
    }

    @Test
    void layersAndMetersCountTheBytesTheyCarry() throws Exception {
        final int port = TestServers.freeUdpPort(1);
        final Map<String, Object> options = new HashMap<String, Object>();
        // The layer gets a 4096-byte receive buffer through its options map.
        options.put("rcvBuf", new byte[4096]);
        final UdpTransportLayer layer = new UdpTransportLayer(options, port);
        // Capacity one is enough, since the peer sends exactly one datagram.
        final BlockingQueue<DatagramPacket> received = new ArrayBlockingQueue<DatagramPacket>(1);
        layer.setPacketHandler(received::add);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            final byte[] rtp = { (byte) 0x80, 96, 0, 1, 0, 0, 0, 1, 0, 1 };
            peer.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
            // Confirms the 10-byte datagram arrived before sending back, so both counts are
            // settled when checked after close.
            assertNotNull(received.poll(5, TimeUnit.SECONDS));
            layer.send(new DatagramPacket(new byte[7], 7, peer.getLocalSocketAddress()));
        } finally {
            layer.close();
        }
        // The counts are datagram payload sizes: 10 bytes in, 7 bytes out.
        assertEquals(10, layer.getReceivedBytes());
        assertEquals(7, layer.getSentBytes());

        // a meter built from a parent shares its counts, and its listener hears them
        final List<Long> counts = new ArrayList<Long>();
        final BandwidthMeter child = new BandwidthMeter(new BandwidthMeter(4, 4));
        child.setListener(new TrafficMeter.TrafficListener() {
            public void onPayloadCount(final boolean inbound, final long count) {
            }

            public void onWireCount(final boolean inbound, final long count) {
                counts.add(count);
            }
        });
        // One inbound count of 5 on the child must produce exactly one wire notification, carrying
        // the count 5.
        child.countInboundWire(5);
        assertEquals(Arrays.asList(5L), counts);
    }

    /**
     * Gathers parsed packets in arrival order for comparison. onSourceInfo is ignored, so only
     * packets reach the list.
     */
    static final class Collector implements RtcpPacketListener {
        private final List<Object> packets;

        Collector(final List<Object> packets) {
            this.packets = packets;
        }

        public void onAppPacket(AppPacket packet) {
            packets.add(packet);
        }

        public void onByePacket(ByePacket packet) {
            packets.add(packet);
        }

        public void onReceiverReport(ReceiverReportPacket packet) {
            packets.add(packet);
        }

        public void onSdesPacket(SdesPacket packet) {
            packets.add(packet);
        }

        public void onSenderReport(SenderReportPacket packet) {
            packets.add(packet);
        }

        public void onSourceInfo(long lastPacketArrival, int ssrc) {
        }
    }
}
