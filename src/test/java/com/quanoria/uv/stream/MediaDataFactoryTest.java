/*
 * Checks that MediaDataFactory puts a header in front of a unit's bytes, for both a raw unit and a
 * ChunkedMediaData, while keeping the tag and times. It also checks that reading a unit whose
 * bytes cannot be read fails.
 */
package com.quanoria.uv.stream;

import static org.junit.jupiter.api.Assertions.*;

import app.rtp.payload.ChunkedMediaData;

import com.quanoria.io.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MediaDataFactoryTest {

    /**
     * The payload can be a window into a larger array, so only the bytes from offset to offset
     * plus length are copied.
     */
    private static byte[] bytesOf(final MediaData data) {
        final ByteArray bytes = MediaDataFactory.getMediaDataPayload(data);
        return Arrays.copyOfRange(bytes.array, bytes.offset, bytes.offset + bytes.length);
    }

    @Test
    void aHeaderGoesInFrontOfRawAndChunkedData() {
        final ByteArray header = new ByteArray(new byte[] { 9, 9 });

        final MediaData raw = MediaDataFactory.create(5, new byte[] { 1, 2 });
        // The new tag 7 replaces 5, while the timestamp is carried over.
        final MediaData rawWithHeader = MediaDataFactory.create(7, header, raw);
        assertEquals(7, rawWithHeader.tag());
        assertEquals(raw.timestamp, rawWithHeader.timestamp);
        assertArrayEquals(new byte[] { 9, 9, 1, 2 }, bytesOf(rawWithHeader));

        // The first chunk is the window at offset 1 of length 2, bytes 1 and 2, followed by byte
        // 3; with the two header bytes the unit reads 9, 9, 1, 2, 3 and has size 5.
        final MediaData chunked = new ChunkedMediaData(40, 1000, 5, new ByteArray[] {
                new ByteArray(new byte[] { 0, 1, 2, 0 }, 1, 2), new ByteArray(new byte[] { 3 }) });
        // Without a tag argument, the result keeps the chunked unit's tag 5, rtime 40 and
        // timestamp 1000.
        final MediaData chunkedWithHeader = MediaDataFactory.create(header, chunked);
        assertEquals(5, chunkedWithHeader.tag());
        assertEquals(40, chunkedWithHeader.rtime);
        assertEquals(1000, chunkedWithHeader.timestamp);
        assertEquals(5, chunkedWithHeader.size());
        assertArrayEquals(new byte[] { 9, 9, 1, 2, 3 }, bytesOf(chunkedWithHeader));

        // a unit whose bytes can not be read fails; it is not handed out as zeros
        final MediaData unreadable = new MediaData(0, 0) {
            public int tag() {
                return 5;
            }

            public int size() {
                return 4;
            }

            public InputStream read() {
                return new InputStream() {
                    public int read() throws IOException {
                        throw new IOException("gone");
                    }
                };
            }
        };
        // The first read throws IOException, which getMediaDataPayload must rethrow wrapped in
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> MediaDataFactory.getMediaDataPayload(unreadable));
    }
}
