package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the FLV tag bodies it is handed (audio and video, codec configuration first) as an FLV
 * stream to a file, given as a "file:" URL or a path. The video data of one timestamp, handed in
 * one NAL unit at a time, goes out as one video tag.
 */
public final class UrlMediaSource implements IMediaStreamAcceptor {

    private final DataOutputStream output;

    private final ByteArrayOutputStream pendingVideo = new ByteArrayOutputStream();

    private long pendingTimestamp = 0;

    /**
     * The first byte of the pending frame's header: key frame (0x17) or inter frame (0x27).
     */
    private byte pendingFrameType = 0;

    /**
     * @param outputUrl
     *            the file to write, "file:" URL or path
     * @param append
     *            whether to append to the file rather than replace it
     * @param timeout
     *            the I/O timeout of network outputs; a file has none
     */
    public UrlMediaSource(final String outputUrl, final boolean append, final int timeout) throws IOException {
        // Only a leading "file:" is removed, so "file:out.flv" writes out.flv. Anything else is
        // used as a path.
        final String path = outputUrl.startsWith("file:") ? outputUrl.substring(5) : outputUrl;
        this.output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, append)));
        // signature, version 1, audio and video present, header size; then the first previous tag size
        this.output.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
    }

    public synchronized void onAudioData(final MediaData data) {
        // Tag type 8 is audio. The body goes out unchanged.
        writeTag(8, data.timestamp, MediaDataFactory.getMediaDataPayload(data));
    }

    public synchronized void onVideoData(final MediaData data) {
        // Each video body must hold at least the 5-byte header. A shorter body makes the write
        // below throw.
        final ByteArray body = MediaDataFactory.getMediaDataPayload(data);
        // In the FLV video header, the first byte holds the frame type in its high nibble and the
        // codec in its low nibble.
        final byte frameType = body.array[body.offset];
        final boolean config = body.array[body.offset + 1] == 0; // AVC packet type 0
        // a configuration or a new timestamp ends the pending frame
        if (pendingVideo.size() > 0 && (config || data.timestamp != pendingTimestamp)) {
            flushVideo();
        }
        if (config) {
            writeTag(9, data.timestamp, body);
            return;
        }
        // The first unit's 5-byte header starts the frame. Its first byte is overwritten by
        // pendingFrameType at flush.
        if (pendingVideo.size() == 0) {
            pendingTimestamp = data.timestamp;
            pendingFrameType = frameType;
            pendingVideo.write(body.array, body.offset, 5);
        } else if ((frameType & 0xF0) == 0x10) {
            // a key unit makes a key frame
            pendingFrameType = frameType;
        }
        // the NAL unit joins the frame after its own 5-byte header
        pendingVideo.write(body.array, body.offset + 5, body.length - 5);
    }

    /**
     * Notifications write nothing to the file.
     */
    public void onNotify(final Object payload) {
    }

    public synchronized void release() {
        // Flushes first so the last frame reaches the file before it closes.
        flushVideo();
        try {
            output.close();
        } catch (IOException e) {
            // the file is left as written so far
        }
    }

    /**
     * Not synchronized itself. Its only callers are synchronized methods, which already hold the
     * lock.
     */
    private void flushVideo() {
        if (pendingVideo.size() > 0) {
            final byte[] frame = pendingVideo.toByteArray();
            // Puts in the final frame type, because a later key unit may have changed it.
            frame[0] = pendingFrameType;
            writeTag(9, pendingTimestamp, new ByteArray(frame));
            pendingVideo.reset();
        }
    }

    private void writeTag(final int type, final long timestamp, final ByteArray body) {
        try {
            // The tag type sits in the top byte, with a 24-bit body size below it. A 300-byte
            // video body gives 0x0900012C, so bodies must stay under 2^24 bytes.
            output.writeInt(type << 24 | body.length);
            // The low 24 bits of the timestamp come first, then the extended high byte: 0x01234567
            // gives 0x23456701.
            output.writeInt((int) (timestamp & 0xFFFFFF) << 8 | (int) (timestamp >>> 24 & 0xFF));
            output.write(new byte[3]); // stream id
            output.write(body.array, body.offset, body.length);
            // The previous tag size is the 11-byte tag header plus the body.
            output.writeInt(11 + body.length);
        } catch (IOException e) {
            // a failed write drops the tag
        }
    }

}
