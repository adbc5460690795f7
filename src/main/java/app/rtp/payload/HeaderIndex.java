package app.rtp.payload;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Index of available RTSP headers by the first character of their name.
 */
public final class HeaderIndex{
	/**
     * Singleton.
     */
    private static final HeaderIndex INSTANCE = new HeaderIndex();

    public static HeaderIndex getInstance() {
        return INSTANCE;
    }

    /**
     * One bucket per letter A–Z, built once and only read afterwards.
     */
    private RtspHeader[][] headersByLetter = new RtspHeader[26][];

    private HeaderIndex() {
        // Initialize the empty constant.
        final RtspHeader[] emptyHeaders = new RtspHeader[0];

        // Get the list of fields of RtspHeader
        final Field[] fields = RtspHeader.class.getFields();

        // Create a temporary list
        final List<RtspHeader> tempHeaders = new ArrayList<RtspHeader>(16);

        // Search and index constants
        for (int i = 0; i < headersByLetter.length; i++) {
            // Buckets are keyed by the Java field name, which matches the header's first letter
            // for every constant declared here.
            final String prefix = "" + (char) ('A' + i);
            tempHeaders.clear();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) && (field.getType() == RtspHeader.class) && field.getName().startsWith(prefix)) {
                    try {
                        final RtspHeader header = (RtspHeader) field.get(null);
                        tempHeaders.add(header);
                    } catch (Exception ignored) {
                    }
                }
            }
            headersByLetter[i] = tempHeaders.isEmpty() ? emptyHeaders : tempHeaders.toArray(new RtspHeader[tempHeaders.size()]);
        }
    }

    public RtspHeader lookup(String name) {
        final byte[] bytes = name.getBytes();

        final RtspHeader header = lookupBytes(bytes, 0, bytes.length);
        if (header == null) {
            // Unknown names come back as a new uncategorised header, never as null.
            return new RtspHeader(name);
        } else {
            return header;
        }
    }

    /**
     * Offset should point to the first character of the header name. So, it will be header name, then a colon ':' segment will follow that.<br>
     * <b>NOTE:</b><br>
     * This method is completely ignorant of the following colon segment.
     * 
     * @return if this header is found, then it will be returned; otherwise {@code null}.
     */
    public RtspHeader lookupBytes(byte[] buffer, int offset, int length) {

        // Skip leading white spaces.
        while ((length > 0) && (buffer[offset] == 0x20)) { // 0x20 = space (whitespace) character.
            offset++;
            length--;
        }

        // Skip trailing white spaces.
        while ((length > 0) && (buffer[offset + length - 1] == 0x20)) { // 0x20 = space (whitespace) character.
            length--;
        }

        if (length <= 0) { return null; }

        // Masking with 0xDF folds lower case onto upper case. Characters that fold outside A–Z
        // return null.
        final int letterIndex = (buffer[offset] & 0xDF) - 'A';
        if ((letterIndex < 0) || (letterIndex >= headersByLetter.length)) { return null; }

        final RtspHeader[] headers = headersByLetter[letterIndex];

        for (int h = 0; h < headers.length; h++) {
            final RtspHeader header = headers[h];

            final byte[] upper = header.upperBytes;
            if (upper.length != length) {
                continue;
            }

            // The first letter already matches the bucket, so only the rest is compared.
            final int e = length - 1;
            int i;
            // Compares from the last byte down to index 1. With a length of 1 the loop never runs,
            // so a one-character name never matches.
            for (i = e; i > 0; i--) {
                if (upper[i] != (buffer[offset + i] & 0xDF)) {
                    break;
                }
                if (i == 1) { return header; }
            }

        }
        return null;
    }
}
