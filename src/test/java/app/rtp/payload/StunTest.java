package app.rtp.payload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A STUN binding request to coturn, and the codec it rests on.
 */
class StunTest {

    @Test
    void bindingRequestGetsTheMappedAddressOfTheLocalSocket() throws Exception {
        final BlockingQueue<Message> messages = new ArrayBlockingQueue<Message>(8);
        final int localPort = TestServers.freeUdpPort(1);
        try (TestServers coturn = TestServers.stun()) {
            final UdpMessageChannel channel = new UdpMessageChannel();
            channel.setListener(new StunClient.Listener() {
                public void onMessage(final Message message) {
                    messages.add(message);
                }

                public void onError(final Exception e) {
                }
            });
            // Both STUN and other traffic arrive on this one local port.
            channel.setTransport(new UdpServerTransport(new HashMap<String, Object>(), localPort));

            // a packet that is not STUN never reaches the listener
            try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                // An RTP header with version 2 and no STUN magic cookie.
                final byte[] rtp = { (byte) 0x80, 96, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 };
                other.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), localPort));
            }

            // Class 0 is a request and method 1 is Binding. A request carries no attributes.
            final Message request = new Message(0, 1, StunMessages.randomTransactionId(), null);
            Message response = null;
            // UDP may drop the request, so it is sent up to five times with one second between
            // tries.
            for (int i = 0; i < 5 && response == null; i++) {
                channel.sendRequest(new InetSocketAddress("127.0.0.1", coturn.port), request);
                response = messages.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull(response);
            // Class 2 is a success response, and it carries the same transaction ID.
            assertEquals(2, response.messageClass);
            assertEquals(1, response.method);
            assertEquals(request.transactionId, response.transactionId);
            // Type 32 is XOR-MAPPED-ADDRESS. Its address must be the client's own loopback address
            // and port.
            final TransportAddress mapped = (TransportAddress) attribute(response, 32).value;
            assertArrayEquals(new byte[] { 127, 0, 0, 1 }, mapped.bytes);
            assertEquals(localPort, mapped.port);
            // Type 1 is MAPPED-ADDRESS, unxored.
            assertEquals("127.0.0.1", InetAddress.getByAddress(((TransportAddress) attribute(response, 1).value).bytes).getHostAddress());
            Thread.sleep(200);
            // No further message arrived, and the RTP datagram never reached the listener.
            assertTrue(messages.isEmpty());

            channel.close();
        }
        // the port is free again
        new DatagramSocket(localPort).close();
    }

    private static Attribute attribute(final Message message, final int type) {
        for (final Attribute attribute : message.attributes)
            if (attribute.type == type)
                return attribute;
        throw new AssertionError("no attribute " + type);
    }

    @Test
    void eachAttributeKindIsWrittenAndReadBack() throws IOException {
        final byte[] digest = new byte[20];
        digest[19] = 9;
        // Class 2 with method 1, and one attribute of each value kind the codec writes.
        final Message message = new Message(2, 1, StunMessages.randomTransactionId(), new Attribute[] {
                new Attribute(1, new TransportAddress(new byte[] { 10, 0, 0, 1 }, 5000)), new Attribute(3, 6), new Attribute(6, "abcde"),
                new Attribute(8, digest), new Attribute(10, new int[] { 1, 0xFFFF }),
                new Attribute(32, new TransportAddress(new byte[] { (byte) 192, 0, 2, 1 }, 32853)),
                new Attribute(9, new ErrorCode(401, "Unauthorized")) });
        final byte[] bytes = new byte[512];
        final int length = PacketCodec.writePacket(bytes, 0, message);
        // 20-byte header; attributes of 4 + 8, 4 + 4, 4 + 5 + 3 padding, 4 + 20, 4 + 4, 4 + 8 and 4 + 4 + 12
        assertEquals(20 + 12 + 8 + 12 + 24 + 8 + 12 + 20, length);
        // The length field leaves out the 20-byte header.
        assertEquals(length - 20, ByteUtils.getShortBE(bytes, 2));
        // 0x0101 is a Binding success response.
        assertEquals(0x0101, ByteUtils.getShortBE(bytes, 0));
        assertEquals(StunMessages.MAGIC_COOKIE, ByteUtils.getIntBE(bytes, 4));

        final Message read = PacketCodec.readPacket(new DatagramPacket(bytes, 0, length));
        assertEquals(message.messageClass, read.messageClass);
        assertEquals(message.method, read.method);
        assertEquals(message.transactionId, read.transactionId);
        assertEquals(7, read.attributes.length);
        final TransportAddress address = (TransportAddress) read.attributes[0].value;
        assertArrayEquals(new byte[] { 10, 0, 0, 1 }, address.bytes);
        assertEquals(5000, address.port);
        assertEquals(6, read.attributes[1].value);
        assertEquals("abcde", read.attributes[2].value);
        assertArrayEquals(digest, (byte[]) read.attributes[3].value);
        // Two 16-bit types, with 0xFFFF as the widest value.
        assertArrayEquals(new int[] { 1, 0xFFFF }, ((IntArrayValue) read.attributes[4].value).values);
        final TransportAddress xored = (TransportAddress) read.attributes[5].value;
        assertArrayEquals(new byte[] { (byte) 192, 0, 2, 1 }, xored.bytes);
        assertEquals(32853, xored.port);
        final ErrorCode error = (ErrorCode) read.attributes[6].value;
        assertEquals(401, error.code);
        assertEquals("Unauthorized", error.reason);
    }

    @Test
    void xorAddressUsesTheMagicCookieAndTheTransactionId() {
        // RFC 5769, 2.2 and 2.3: 192.0.2.1 and 2001:db8:1234:5678:11:2233:4455:6677, port 32853
        final TransactionId id = new TransactionId((long) StunMessages.MAGIC_COOKIE << 32 | 0xB7E7A701L, 0xBC34D686FA87DFAEL);
        // The port is XORed with the cookie's top 16 bits: 0x8055 ^ 0x2112 = 0xA147. The IPv4
        // address is XORed with the whole cookie.
        final TransportAddress xored = StunMessages.xorAddress(new TransportAddress(new byte[] { (byte) 192, 0, 2, 1 }, 32853), id);
        assertEquals(0xA147, xored.port);
        assertArrayEquals(new byte[] { (byte) 0xE1, 0x12, (byte) 0xA6, 0x43 }, xored.bytes);
        // An IPv6 address is XORed with the cookie followed by the 96-bit transaction ID, 128 bits
        // in all.
        final TransportAddress v6 = StunMessages.xorAddress(new TransportAddress(new byte[] { 0x20, 0x01, 0x0D, (byte) 0xB8, 0x12, 0x34, 0x56,
                0x78, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 }, 32853), id);
        assertArrayEquals(new byte[] { 0x01, 0x13, (byte) 0xA9, (byte) 0xFA, (byte) 0xA5, (byte) 0xD3, (byte) 0xF1, 0x79,
                (byte) 0xBC, 0x25, (byte) 0xF4, (byte) 0xB5, (byte) 0xBE, (byte) 0xD2, (byte) 0xB9, (byte) 0xD9 }, v6.bytes);
    }

    @Test
    void theReadersUnderTheCodecStopAtTheirEnds() throws IOException {
        // a UTF length past the bytes, or one of 32768 and more, is the end of the data
        assertThrows(EOFException.class, () -> new ByteArrayReader(new byte[] { 0, 5, 'a' }).readUTF());
        // 0x8000 is 32768, which is taken as the end of data rather than as a length.
        assertThrows(EOFException.class, () -> new ByteArrayReader(new byte[] { (byte) 0x80, 0, 'a' }).readUTF());
        // An empty reader returns -1, not an exception.
        assertEquals(-1, new ByteArrayReader(new byte[0]).read());
        // a text shorter than its count ends, it does not spin
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(EOFException.class, () -> ByteUtils.readUtf8(new ByteArrayInputStream("ab".getBytes()), 3)));

        // a source that reports nothing available and skips one byte at a time, as a socket may
        final InputStream slow = new ByteArrayInputStream("abcdef".getBytes()) {
            // Reporting nothing available means available() can't be used to size reads.
            public synchronized int available() {
                return 0;
            }

            public synchronized long skip(final long n) {
                return super.skip(Math.min(n, 1));
            }
        };
        // The limit of 5 stops one byte short of the source's 6.
        final LimitedInputStream limited = new LimitedInputStream(slow, 5);
        assertEquals('a', limited.read());
        // A skip returns what the source skipped in one call, 1 here, and does not loop to reach
        // 2.
        assertEquals(1, limited.skip(2));
        final byte[] rest = new byte[8];
        // Only 3 bytes are left under the limit, though 8 were asked for.
        assertEquals(3, limited.read(rest, 0, 8));
        assertEquals("cde", new String(rest, 0, 3));
        // At the limit the stream ends, even though 'f' is still in the source.
        assertEquals(-1, limited.read());
    }
}
