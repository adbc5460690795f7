/*
 * Static helpers that read common header values from a header map, turn SDP and parameter bodies
 * into objects, and write requests, responses and callback bodies to an OutputStream. They also
 * pack and unpack interleaved frames, whose 4-byte header holds a marker, a channel byte and a
 * 16-bit big-endian length. Incoming text goes through MessageParser: feedParser hands it each
 * line, the first line is split into three tokens, later lines become header entries looked up
 * through HeaderIndex, and a blank line ends the headers. Only after that does buildMessage return
 * a request or response; writeMessage emits the same layout in the other direction.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility methods for processing RTSP request and response headers and messages.
 */
public final class RtspMessages extends MultiValueMaps {

	/**
	 * A missing Content-Length gives 0, the fallback passed to parseIntOrDefault.
	 */
	public static int getContentLength(Map<RtspHeader, String> headers) {
        return parseIntOrDefault(headers.get(RtspHeader.CONTENT_LENGTH), 0);
    }

    /**
     * Splits the Public header on commas and trims each entry, e.g. 'OPTIONS, DESCRIBE,SETUP'
     * gives OPTIONS, DESCRIBE and SETUP; the header must be present, since split is called on its
     * value directly.
     */
    public static String[] getPublicMethods(Map<RtspHeader, String> headers) {
        final String line = headers.get(RtspHeader.PUBLIC);

        final String[] methods = line.split(",");
        for (int i = 0; i < methods.length; i++) {
            methods[i] = methods[i].trim();
        }
        return methods;

    }

    /**
     * A missing CSeq gives -1, the fallback passed to parseIntOrDefault.
     */
    public static int getCSeq(Map<RtspHeader, String> headers) {
        return parseIntOrDefault(headers.get(RtspHeader.CSEQ), -1);
    }

    /**
     * Returns the id before the first ';' with surrounding spaces trimmed, e.g.
     * '12345678;timeout=30' gives '12345678'; a value without ';' comes back untouched, and an
     * empty or missing header gives null.
     */
    public static String getSessionId(Map<RtspHeader, String> headers) {
        final String session = headers.get(RtspHeader.SESSION);

        if ((session == null) || (session.length() == 0)) {
            return null;
        } else {
            final int pos = session.indexOf(';');
            if (pos < 0) {
                return session;
            } else {
                return session.substring(0, pos).trim();
            }
        }
    }

    /**
     * Reads the number after 'timeout=' in the Session header, e.g. '12345678;timeout=30' gives
     * 30. A missing header, no 'timeout=', or text parseInt rejects, such as a further parameter
     * after the number, all fall back to DEFAULT_TIMEOUT.
     */
    public static int getSessionTimeout(Map<RtspHeader, String> headers) {
        final String session = headers.get(RtspHeader.SESSION);

        if ((session == null) || (session.length() == 0)) {
            return RtspConstants.DEFAULT_TIMEOUT;
        } else {
            final String str = "timeout=";
            final int pos = session.indexOf(str);
            if (pos < 0) {
                return RtspConstants.DEFAULT_TIMEOUT;
            } else {
                try {
                    return Integer.parseInt(session.substring(pos + str.length()));
                } catch (Exception e) {
                    return RtspConstants.DEFAULT_TIMEOUT;
                }
            }
        }
    }

    /**
     * Hands each line of the array to the parser's accept method; the parser keeps all the state
     * and never resets it, so one parser instance should see exactly one message.
     */
    public static void feedParser(ByteArray array, MessageParser parser) {
        ByteArrayEncoder.forEachLine(array, parser);
    }

    /**
     * Only an exact, case-sensitive 'application/sdp' Content-Type is accepted; anything else,
     * including a missing header or one with parameters, throws. The body comes from getBody and
     * only the first parsed SDP session is used, paired with Content-Base, which may be null.
     */
    public static MediaDescription parseSdpFromRequest(RtspRequest request) {
        if (RtspConstants.SDP_CONTENT_TYPE.equals(request.headers.get(RtspHeader.CONTENT_TYPE))) {
            final SessionDescription.SdpSession[] descriptions = SdpCodec.parse(new ByteArray(request.getBody()));
            return new SdpDescription(request.headers.get(RtspHeader.CONTENT_BASE), descriptions[0]);
        } else {
            throw new IllegalArgumentException("Unsupported 'Content-Type': " + request.headers.get(RtspHeader.CONTENT_TYPE));
        }
    }

    /**
     * Applies the same exact Content-Type test and first-session rule as parseSdpFromRequest.
     */
    public static MediaDescription parseSdpFromResponse(RtspResponse response) {
        if (RtspConstants.SDP_CONTENT_TYPE.equals(response.headers.get(RtspHeader.CONTENT_TYPE))) {
            // A BodiedResponse keeps its body as a ByteArray, while other responses go through
            // getBody, which is empty here.
            final ByteArray content = (response instanceof BodiedResponse) ? ((BodiedResponse) response).body : new ByteArray(response.getBody());
            final SessionDescription.SdpSession[] descriptions = SdpCodec.parse(content);
            return new SdpDescription(response.headers.get(RtspHeader.CONTENT_BASE), descriptions[0]);
        } else {
            throw new IllegalArgumentException("Unsupported 'Content-Type': " + response.headers.get(RtspHeader.CONTENT_TYPE));
        }
    }

    /**
     * Turns each 'name: value' line of the body into a trimmed entry, e.g. 'Position: 12.5' gives
     * Position mapped to 12.5. The LinkedHashMap keeps line order; a repeated name keeps its first
     * position but takes the last value.
     */
    public static Map<String, String> parseBodyParameters(BodiedResponse response) {
        final Map<String, String> parameters = new LinkedHashMap<String, String>();

        ByteArrayEncoder.forEachLine(response.body, new ByteArrayEncoder.LineVisitor() {

            public boolean accept(byte[] buffer, int offset, int length) {
                final int end = offset + length;
                final int sep = ByteArrayEncoder.indexOf(':', buffer, offset, end);
                // Lines with no colon are skipped rather than ending the walk, since the visitor
                // still returns true.
                if ((sep < offset) || (sep >= end)) {
                    return true;
                }
                // The name is the bytes before sep and the value the bytes after it, both decoded
                // with the platform default charset and trimmed.
                parameters.put(new String(buffer, offset, sep - offset).trim(), new String(buffer, sep + 1, end - (sep + 1)).trim());
                return true;
            }

        });

        return parameters;
    }

    /**
     * Delegates to SdpCodec to get a body writer for the given session.
     */
    public static ResponseCallback toSdpBody(SessionDescription.SdpSession session) {
        return SdpCodec.toWritable(session);
    }

    /**
     * Writes each line followed by CRLF, encoded with the platform default charset; a null array
     * writes nothing, but every element inside it must be non-null.
     */
    public static ResponseCallback textLines(final String... lines) {
        return new ResponseCallback() {

            public void writeTo(OutputStream stream) throws IOException {
                if (lines == null) { return; }

                for (String line : lines) {
                    stream.write(line.getBytes());
                    stream.write(ByteUtils.CRLF);
                }
            }

        };
    }

    /**
     * Writes one 'header, SEPARATOR, value, CRLF' line; both strings are encoded when the callback
     * runs, not when it is created.
     */
    public static ResponseCallback headerLine(final String header, final String line) {
        return new ResponseCallback() {

            public void writeTo(OutputStream stream) throws IOException {
                stream.write(header.getBytes());
                stream.write(SEPARATOR);
                stream.write(line.getBytes());
                stream.write(ByteUtils.CRLF);
            }

        };
    }

    /**
     * Joins with ', ', e.g. ('a', 'b', 'c') gives 'a, b, c'; no values give an empty string and a
     * single value is returned as is.
     */
    public static String joinValues(String... values) {
        if (values.length == 0) { return ""; }
        final StringBuilder sb = new StringBuilder();
        sb.append(values[0]);
        for (int i = 1; i < values.length; i++) {
            sb.append(", ").append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Same joining as joinValues over method names, e.g. PLAY and PAUSE give 'PLAY, PAUSE'.
     */
    public static String joinMethods(RtspMethod... methods) {
        if (methods.length == 0) { return ""; }
        final StringBuilder sb = new StringBuilder();
        sb.append(methods[0].name);
        for (int i = 1; i < methods.length; i++) {
            sb.append(", ").append(methods[i].name);
        }
        return sb.toString();
    }

    /**
     * The start line is the method name, the URI and the fixed RTSP/1.0 token, e.g. 'OPTIONS *
     * RTSP/1.0'; the message's body callback, if any, follows the headers.
     */
    public static void writeRequest(OutputStream outputStream, StreamedRequest message) throws IOException {
        writeMessage(outputStream, message.method.nameBytes, message.uri.getBytes(), VERSION_BYTES, message.headers, message.body);
    }

    /**
     * The start line is the version token, the numeric code and the reason text, e.g. 'RTSP/1.0
     * 404 Not Found'.
     */
    public static void writeResponse(OutputStream outputStream, StreamedResponse message) throws IOException {
        writeMessage(outputStream, VERSION_BYTES, message.status.codeBytes, message.status.reasonBytes, message.headers, message.body);
    }

    /**
     * Decodes a frame header at offset: the marker byte at offset is not checked, offset+1 is the
     * channel, and offset+2 and offset+3 form a big-endian length. E.g. bytes marker, 0x01, 0x01,
     * 0x2C give channel 1 and length 256 + 44 = 300. The frame points into buffer at offset+4
     * without copying, and the caller must make sure that many bytes are actually there.
     */
    public static InterleavedFrame readInterleaved(byte[] buffer, int offset) {
        // Masking with 0xff turns the signed byte into 0..255, so channels above 127 do not come
        // out negative.
        final int channel = buffer[offset + 1] & 0xff;
        final int length = ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
        final byte[] bytes = buffer;
        final int data = offset + 4;
        return new InterleavedFrame(channel, bytes, data, length);
    }

    /**
     * Returns only the 16-bit payload length, 0..65535, which excludes the 4 header bytes; e.g.
     * 0x00, 0x10 at offset+2 gives 16.
     */
    public static int readFrameLength(byte[] buffer, int offset) {
        return ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
    }

    /**
     * Writes the 4-byte header and the payload into buffer, which needs room for 4 + frame.length
     * bytes from offset, and returns that count. The length field keeps only 16 bits, so payloads
     * must stay under 65536 bytes; a channel of -1 is written as 0xFF.
     */
    public static int writeInterleavedInto(byte[] buffer, int offset, InterleavedFrame frame) {
        buffer[offset] = RtspConstants.INTERLEAVED_MARKER;
        buffer[offset + 1] = (byte) frame.channel;
        buffer[offset + 2] = (byte) (frame.length >> 8);
        buffer[offset + 3] = (byte) (frame.length & 0xFF);
        System.arraycopy(frame.data, frame.offset, buffer, offset + 4, frame.length);
        return 4 + frame.length;
    }

    /**
     * Stream form of writeInterleavedInto with the same layout and return value; write(int) sends
     * only the low 8 bits, so frame.length >> 8 yields the high length byte for lengths under
     * 65536.
     */
    public static int writeInterleaved(OutputStream outputStream, InterleavedFrame frame) throws IOException {
        outputStream.write(RtspConstants.INTERLEAVED_MARKER);
        outputStream.write(frame.channel);
        outputStream.write(frame.length >> 8);
        outputStream.write(frame.length & 0xFF);
        outputStream.write(frame.data, frame.offset, frame.length);
        return 4 + frame.length;
    }

    /**
     * Writes three space-separated start-line words and CRLF, then each header as its
     * original-case name, SEPARATOR, value and CRLF in map iteration order, then an empty CRLF
     * line that ends the headers. The body callback may be null; the stream is flushed last so the
     * whole message is pushed out of any buffering.
     */
    private static void writeMessage(OutputStream outputStream, byte[] word1, byte[] word2, byte[] word3, Map<RtspHeader, String> headers, ResponseCallback callback) throws IOException {
        outputStream.write(word1);
        outputStream.write(' ');
        outputStream.write(word2);
        outputStream.write(' ');
        outputStream.write(word3);
        outputStream.write(ByteUtils.CRLF);
        for (Map.Entry<RtspHeader, String> headerEntry : headers.entrySet()) {
            outputStream.write(headerEntry.getKey().nameBytes);
            outputStream.write(SEPARATOR);
            outputStream.write(headerEntry.getValue().getBytes());
            outputStream.write(ByteUtils.CRLF);
        }
        outputStream.write(ByteUtils.CRLF);
        if (callback != null) {
            callback.writeTo(outputStream);
        }
        outputStream.flush();
    }

    /**
     * Encoded once from RTSP_VERSION and reused for every start line written here.
     */
    public static final byte[] VERSION_BYTES = RtspConstants.RTSP_VERSION.getBytes();

    private RtspMessages() {
    }
    
    /**
     * Parses RTSP messages.
     * 
     */
    public static final class MessageParser implements ByteArrayEncoder.LineVisitor {
        /**
         * Set by the blank line after the headers; buildMessage returns null until then.
         */
        private boolean headersComplete = false;
        /**
         * The three start-line tokens: method, URI and version for a request, or version, status
         * code and reason for a response. firstToken stays null until the first non-empty line and
         * is never reset.
         */
        private ByteArray firstToken = null;
        private ByteArray secondToken = null;
        private ByteArray thirdToken = null;
        /**
         * Filled as header lines arrive; this same map object is handed to the built message.
         */
        private Map<RtspHeader, String> headers = new ArrayMap<RtspHeader, String>();
        /**
         * Set only inside buildMessage, so isResponse is meaningful only after buildMessage has
         * run.
         */
        private boolean response = false;

        /**
         * Call this method to get the parsed RTSP request or response after feeding all the data.
         * 
         * @return Built RTSP message.
         */
        public Object buildMessage() {
            if (headersComplete == false) { return null; }
            if ((firstToken == null) || (firstToken.length <= 0)) { return null; }

            // The method is picked from the first byte, plus the length or the third byte where
            // first letters repeat; the rest of the token is not compared, and an unknown or
            // lowercase first byte gives null.
            switch (firstToken.array[firstToken.offset]) {
                case 'O': // OPTIONS
                    return newRequest(RtspMethod.OPTIONS, headers);
                case 'D': // DESCRIBE
                    return newRequest(RtspMethod.DESCRIBE, headers);
                case 'A': // ANNOUNCE
                    return newRequest(RtspMethod.ANNOUNCE, headers);
                case 'S': // SETUP / SET_PARAMETER
                    // SETUP has 5 letters; any other length, such as SET_PARAMETER's 13, maps to
                    // SET_PARAMETER.
                    if (firstToken.length == 5) {
                        return newRequest(RtspMethod.SETUP, headers);
                    } else {
                        return newRequest(RtspMethod.SET_PARAMETER, headers);
                    }
                case 'P': // PLAY / PAUSE
                    // PAUSE has 5 letters and PLAY 4, so any length other than 5 falls to PLAY.
                    if (firstToken.length == 5) {
                        return newRequest(RtspMethod.PAUSE, headers);
                    } else {
                        return newRequest(RtspMethod.PLAY, headers);
                    }
                case 'G': // GET_PARAMETER
                    return newRequest(RtspMethod.GET_PARAMETER, headers);
                case 'T': // TEARDOWN
                    return newRequest(RtspMethod.TEARDOWN, headers);
                case 'R': // REDIRECT / RECORD
                    if (firstToken.length > 2) {
                        // The third byte separates REDIRECT ('D'), RECORD ('C') and an RTSP
                        // version token ('S').
                        switch (firstToken.array[firstToken.offset + 2]) {
                            case 'D': // REDIRECT
                                return newRequest(RtspMethod.REDIRECT, headers);
                            case 'C': // RECORD
                                return newRequest(RtspMethod.RECORD, headers);
                            case 'S': // RTSP
                                response = true;
                                // The code comes from the second token with 0 as the
                                // parseIntOrDefault fallback, and the reason is the whole rest of
                                // the line, spaces included.
                                return new RtspResponse(new StatusCode(parseIntOrDefault(toText(secondToken), 0), toText(thirdToken)), headers);
                        }
                    }
                    // Any other 'R' token is handled like the 'S' tokens.
                    if (firstToken.length == 5) {
                        return newRequest(RtspMethod.SETUP, headers);
                    } else {
                        return newRequest(RtspMethod.SET_PARAMETER, headers);
                    }
            }

            return null;
        }

        /**
         * Reads Content-Length from the headers parsed so far, 0 when absent; call it after the
         * headers are complete to get the final value.
         */
        public int contentLength() {
            return RtspMessages.getContentLength(headers);
        }

        public boolean isResponse() {
            return response;
        }

        /**
         * Returns false for the empty line that ends the headers and true for every other line.
         */
        public boolean accept(byte[] buffer, int offset, int length) {
            if (length == 0) {
                // All the headers are processed.
                headersComplete = true;
                return false;
            }

            if (firstToken == null) {
                // 1st line
                // e.g.: 'OPTIONS * RTSP/1.0\r\n', 'RTSP/1.0 200 OK\r\n'
                final int end = offset + length;
                // An indexOf result outside offset..end means no space, so the first token takes
                // the whole line.
                int spaceIndex1 = ByteArrayEncoder.indexOf(' ', buffer, offset, end);
                if ((spaceIndex1 < offset) || (spaceIndex1 > end)) {
                    spaceIndex1 = end;
                }
                // Searches only when a byte follows the first space; e.g. 'RTSP/1.0 404 Not Found'
                // gives spaces at 8 and 12, so the tokens are 'RTSP/1.0', '404' and 'Not Found'.
                int spaceIndex2 = (spaceIndex1 + 1 < end) ? ByteArrayEncoder.indexOf(' ', buffer, spaceIndex1 + 1, end) : end;
                if ((spaceIndex2 <= spaceIndex1) || (spaceIndex2 > end)) {
                    spaceIndex2 = end;
                }
                // Clamping to end keeps every token length at zero or more; a line with no spaces,
                // such as 'PLAY', leaves the second and third tokens empty.
                final int secondStart = Math.min(spaceIndex1 + 1, end);
                final int thirdStart = Math.min(spaceIndex2 + 1, end);

                firstToken = new ByteArray(buffer, offset, spaceIndex1 - offset);
                secondToken = new ByteArray(buffer, secondStart, Math.max(0, spaceIndex2 - secondStart));
                thirdToken = new ByteArray(buffer, thirdStart, end - thirdStart);
            } else {
                // Headers
                final int colonIndex = ByteArrayEncoder.indexOf(':', buffer, offset, offset + length);
                // Lines without a colon are ignored; the name before it is matched by HeaderIndex,
                // which compares letters with their case bit cleared.
                if ((colonIndex > 0) && (colonIndex >= offset) && (colonIndex < offset + length)) {
                    RtspHeader header = HeaderIndex.getInstance().lookupBytes(buffer, offset, colonIndex - offset);
                    if (header == null) {
                        // Unknown names become a new RtspHeader with category UNKNOWN, keeping the
                        // name's spelling as received.
                        header = new RtspHeader(new String(buffer, offset, colonIndex - offset));
                    }
                    int valueOffset = colonIndex + 1;
                    // Skips leading whitespaces.
                    while ((valueOffset < offset + length) && (buffer[valueOffset] == 0x20)) { // 0x20 = space (whitespace) character.
                        valueOffset++;
                    }
                    // The value runs from after the leading spaces to the end of the line and is
                    // trimmed, e.g. 'CSeq:  3 ' stores '3'.
                    headers.put(header, new String(buffer, valueOffset, (offset + length) - valueOffset).trim());
                }
            }
            return true;
        }

        /**
         * The URI is the second token; the version is always the RTSP_VERSION constant, not the
         * third token.
         */
        private RtspRequest newRequest(RtspMethod method, Map<RtspHeader, String> headers) {
            return new RtspRequest(method, new String(secondToken.array, secondToken.offset, secondToken.length), RtspConstants.RTSP_VERSION, headers);
        }

        /**
         * Decodes the token with the platform default charset.
         */
        private String toText(ByteArray array) {
            return new String(array.array, array.offset, array.length);
        }
    }
}
