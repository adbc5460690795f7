package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code PacketCodec} is an utility class for packet parsing and writing.
 */
public final class PacketCodec {
	
	
	private PacketCodec() {
		// empty
		
	}
	
	/**
	 * Extracts the message class from the given type word.
	 * 
	 * @param value
	 *        values to be parsed
	 */
	public static int extractClass(final int value) {
		// The class sits in bits 8 and 4 of the type word: bit 8 becomes class bit 1 and bit 4
		// becomes class bit 0. For example, 0x0110 gives 3.
		return ((value >> 8) & 0x1) << 1 | ((value >> 4) & 0x1) << 0;
	}
	
	/**
	 * Extracts the message method from the given type word.
	 * 
	 * @param value
	 *        values to be parsed
	 */
	public static int extractMethod(final int value) {
		// The 12-bit method is spread over bits 0-3, 5-7 and 9-13, skipping the class bits 4 and 8.
		// For example, 0x0111 gives method 1 and 0x0020 gives 16.
		return ((value >> 9) & 0x1F) << 7 |
		       ((value >> 5) & 0x7) << 4 |
		       (value & 0xF);
	}
	
	/**
	 * Combines message class and method into the type word.
	 * 
	 * @param messageClass
	 *        the message class
	 * @param method
	 *        the message method
	 */
	public static int combineBits(final int messageClass, final int method) {
		// This is the inverse of extractClass and extractMethod, and bits 14-15 stay zero. Only
		// class bits 0-1 and method bits 0-11 survive. For example, combineBits(3, 1) gives 0x0111.
		return ((method >> 7) & 0x1F) << 9 | ((messageClass >> 1) & 0x1) << 8 |
		       ((method >> 4) & 0x7) << 5 | ((messageClass & 0x1) << 4) |
		       (method & 0xF);
	}
	
	
	/**
	 * Reads a message encoded in the given datagram.
	 * 
	 * @param packet
	 *        packet to be decoded
	 */
	public static Message readPacket(final DatagramPacket packet) throws IOException {
		// Only the packet's offset/length window is parsed, never the whole backing array.
		return readMessage(new ByteArrayReader(new ByteArray(packet.getData(), packet.getOffset(), packet.getLength())));
	}
	
	/**
	 * Reads a message from the given stream.
	 * 
	 * @param in
	 *        input to read the message from
	 */
	public static Message readMessage(final InputStream in) throws IOException {
		// The header is a 16-bit type word, a 16-bit body length and 16 more bytes, 20 bytes in
		// all.
		final int type = ByteUtils.readShortBE(in);
		final int length = ByteUtils.readShortBE(in);
		final TransactionId transactionId = readTransactionId(in);
		// Attributes are read from a stream capped at the declared length, so bytes after the body
		// are never taken as attributes. A zero length gives an empty attribute array.
		if (0 < length) {
			return new Message(extractClass(type), extractMethod(type), transactionId, readAttributes(new LimitedInputStream(in, length), transactionId));
		}
		return new Message(extractClass(type), extractMethod(type), transactionId, new Attribute[0]);
	}
	
	/**
	 * Reads the 16 bytes of a transaction id: the cookie and 12 random bytes.
	 * 
	 * @param in
	 *        the source stream
	 */
	public static TransactionId readTransactionId(final InputStream in) throws IOException {
		// These are the 16 bytes after the length word. writeTransactionId puts the cookie in the
		// first four of them.
		final long transactionIdA = ByteUtils.readLongBE(in);
		final long transactionIdB = ByteUtils.readLongBE(in);
		return new TransactionId(transactionIdA, transactionIdB);
	}
	
	/**
	 * Reads attributes until no more data is available in the source stream.
	 * 
	 * @param in
	 *        the source stream
	 * @param transactionId
	 *        the id of the message, which XOR-MAPPED-ADDRESS is XORed with
	 */
	public static Attribute[] readAttributes(final InputStream in, final TransactionId transactionId) throws IOException {
		final List<Attribute> attributes = new ArrayList<Attribute>();
		// Each attribute starts with a 4-byte type/length header, so fewer remaining bytes end the
		// loop.
		while (4 <= in.available()) {
			final int type = ByteUtils.readShortBE(in), length = ByteUtils.readShortBE(in);
			// readValue drains whatever it leaves of the capped stream, so the outer stream always
			// ends up just past the value.
			final Object value = readValue(new LimitedInputStream(in, length), type, transactionId);
			attributes.add(new Attribute(type, value));
			// Values are padded to a 4-byte boundary that the declared length excludes. For
			// example, length 5 skips 3 bytes and length 8 skips none.
			final int mod4 = length & 0x3;
			if (0 < mod4) {
				in.skip(4 - mod4);
			}
		}
		return attributes.toArray(new Attribute[attributes.size()]);
	}
	
	/**
	 * Reads a value depending on its declared type.
	 * 
	 * @param in
	 *        the source stream
	 * @param type
	 *        the type indicator
	 * @param transactionId
	 *        the id of the message, which XOR-MAPPED-ADDRESS is XORed with
	 */
	public static Object readValue(final InputStream in, final int type, final TransactionId transactionId) throws IOException {
		// The finally skips any unread bytes for unknown types, which return null, and on
		// exceptions as well.
		try {
			switch (type) {
				case 1:
				case 2:
				case 4:
				case 5:
				case 32803:
					return readAddress(in);
				case 3:
				case 32808: // unsigned 32bits
					return ByteUtils.readIntBE(in);
				case 6:
				case 20:
				case 21:
				case 32802:
					// The text takes every byte of the capped value. Padding lies outside it and
					// is skipped by readAttributes.
					return ByteUtils.readUtf8(in, in.available());
				case 8: // 20 bytes
					final byte[] digest = new byte[20];
					in.read(digest);
					return digest;
				case 9:
					// Two zero octets are skipped; the class (the hundreds) and the number make the
					// code. The rest of the value is the reason text.
					in.skip(2);
					final int class_ = in.read() & 0x7;
					return new ErrorCode(class_ * 100 + in.read(), ByteUtils.readUtf8(in, in.available()));
				case 10:
					// There is one 16-bit value per two bytes. An odd trailing byte is dropped by
					// the finally.
					final int[] values = new int[in.available() / 2];
					for (int i = 0; i < values.length; i++) {
						values[i] = ByteUtils.readShortBE(in);
					}
					return new IntArrayValue(values);
				case 32:
					// The address is read as plain bytes and then passed through
					// StunMessages.xorAddress. writeValue applies the same call before writing.
					return StunMessages.xorAddress(readAddress(in), transactionId);
				default:
					break;
			}
			return null;
		} finally {
			// skip remaining data
			in.skip(in.available());
		}
	}
	
	/**
	 * Reads a family octet, a port short and an ip.
	 */
	public static TransportAddress readAddress(final InputStream in) throws IOException {
		// The layout is a zero octet, a family octet, a 16-bit port and the address. Family 1
		// gives 4 address bytes and any other family gives 16.
		in.skip(1);// high zero
		final int family = in.read();// family: 1=32bits, else 128bits
		final int port = ByteUtils.readShortBE(in);// port
		final byte[] bytes = new byte[1 == family ? 4 : 16];
		in.read(bytes);// ip
		return new TransportAddress(bytes, port);
	}
	
	
	/**
	 * Writes the given message to the given bytes at the given offset.
	 * 
	 * @param bytes
	 *        the bytes to write to
	 * @param offset
	 *        the water mark to start writing
	 * @param message
	 *        the message to write
	 */
	public static int writePacket(final byte[] bytes, final int offset, final Message message) throws IOException {
		final ByteWriter out = new ByteWriter(bytes, offset);
		writeMessage(out, message);
		final int length = out.size();
		// The body length is only known after writing, so the placeholder at offset + 2 is
		// patched. 20 is the header size; a 28-byte message gets length 8.
		ByteUtils.writeShortBE(new ByteWriter(bytes, offset + 2), length - 20);// fix length
		return length;
	}
	
	/**
	 * Writes the given message to the given output stream.
	 * 
	 * @param out
	 *        the stream to write to
	 * @param message
	 *        the message to write
	 */
	public static void writeMessage(final OutputStream out, final Message message) throws IOException {
		// only 14 bits, skip first 2 bits
		ByteUtils.writeShortBE(out, combineBits(message.messageClass, message.method));
		ByteUtils.writeShortBE(out, 0);// length placeholder, fixed by writePacket
		writeTransactionId(out, message.transactionId);
		if (null != message.attributes) {
			for (final Attribute attribute : message.attributes) {
				ByteUtils.writeShortBE(out, attribute.type);
				writeValue(out, attribute.type, attribute.value, message.transactionId);
			}
		}
	}
	
	/**
	 * Write the given transaction id to the given output stream.
	 * 
	 * @param out
	 *        the stream to write to
	 * @param transactionId
	 *        the transaction id to write
	 */
	public static void writeTransactionId(final OutputStream out, final TransactionId transactionId) throws IOException {
		// StunHandler.accepts checks the cookie at offset 4 to route incoming packets.
		ByteUtils.writeIntBE(out, StunMessages.MAGIC_COOKIE);
		ByteUtils.writeIntBE(out, (int)(transactionId.prefix & 0x00000000_FFFFFFFF));
		
		ByteUtils.writeIntBE(out, (int)((transactionId.suffix >> 32) & 0x00000000_FFFFFFFF));
		ByteUtils.writeIntBE(out, (int)(transactionId.suffix & 0x00000000_FFFFFFFF));
		
	}
	
	
	/**
	 * Writes the length and the value of an attribute depending on its declared type; the
	 * transaction id is that of the message, which XOR-MAPPED-ADDRESS is XORed with.
	 */
	public static void writeValue(final OutputStream out, final int type, final Object value, final TransactionId transactionId) throws IOException {
		switch (type) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 32803:
				final TransportAddress address = (TransportAddress)value;
				// The length is 8 for a 4-byte address (1+1+2+4) and 20 otherwise (1+1+2+16).
				ByteUtils.writeShortBE(out, 4 == address.bytes.length ? 8 : 20);
				writeAddress(out, address);
				break;
			
			case 3:
			case 32808: // unsigned 32bits
				final int changeRequest = ((Integer)value).intValue();
				ByteUtils.writeShortBE(out, 4);
				ByteUtils.writeIntBE(out, changeRequest);
				break;
			
			case 6:
			case 20:
			case 21:
			case 32802:
				final String text = (String)value;
				final int textLength = ByteUtils.utf8Length(text);
				ByteUtils.writeShortBE(out, textLength);
				ByteUtils.writeUtf8(out, text);
				// The declared length excludes the zero padding, matching how readAttributes skips
				// it.
				// For example, a 5-byte name is followed by 3 zeros.
				final int mod4 = textLength & 0x3;
				if (0 < mod4) {
					for (int i = 0, length = 4 - mod4; i < length; i++) {
						out.write('\0');
					}
				}
				break;
			
			case 8: // 20 bytes
				final byte[] digest = (byte[])value;
				ByteUtils.writeShortBE(out, 20);
				out.write(digest);
				break;
			
			case 9:
				// Two zero bytes, the class (the hundreds) and the number, then the reason,
				// padded as the strings above are.
				final ErrorCode errorCode = (ErrorCode)value;
				final int reasonLength = ByteUtils.utf8Length(errorCode.reason);
				ByteUtils.writeShortBE(out, 4 + reasonLength);
				ByteUtils.writeIntBE(out, (errorCode.code / 100) << 8 | errorCode.code % 100);
				ByteUtils.writeUtf8(out, errorCode.reason);
				for (int i = 0, length = (4 - (reasonLength & 0x3)) & 0x3; i < length; i++) {
					out.write('\0');
				}
				break;
			
			case 10:
				final int[] values = (int[])value;
				// The declared length is two bytes per value.
				ByteUtils.writeShortBE(out, 2 * values.length);
				for (int i = 0; i < values.length; i++) {
					ByteUtils.writeShortBE(out, values[i]);
				}
				break;
			
			case 32:
				final TransportAddress xored = StunMessages.xorAddress((TransportAddress)value, transactionId);
				ByteUtils.writeShortBE(out, 4 == xored.bytes.length ? 8 : 20);
				writeAddress(out, xored);
				break;
			
			default:
				throw new IOException("Attribute type " + type + " can not be written");
		}
	}
	
	/**
	 * Writes family octet, a port short and an ip.
	 */
	public static void writeAddress(final OutputStream out, final TransportAddress address) throws IOException {
		out.write('\0');// high zero
		// 4-byte addresses get family 1 and all others family 2.
		out.write(4 == address.bytes.length ? 1 : 2);
		ByteUtils.writeShortBE(out, address.port);
		out.write(address.bytes);
	}
}
