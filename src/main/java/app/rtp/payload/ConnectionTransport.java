/*
 * Runs RTSP over a StreamConnection by acting as that connection's stream listener. sendRequest,
 * sendResponse and sendInterleaved only queue messages, and the inner TransportIo writes them out
 * from its onData callback after parsing whatever bytes arrived. Incoming bytes accumulate in one
 * read buffer, are split into '$' interleaved frames and RTSP messages, and are handed to the
 * listener, with responses paired to earlier requests by CSeq. open must be called before
 * getStats, getLayerInfo or close, since those use the connection it stores.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ProtocolLayerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An RTSP transport implementation on top of the generic {@link StreamConnection}
 * for I/O. 
 */
public final class ConnectionTransport implements MediaConnection {

    /**
     * Default listener, so events can always be delivered without null checks; setListener(null)
     * and TransportIo.onError both put it back.
     */
    private static final MediaConnectionListener NO_OP_LISTENER = new MediaConnection.NoOpConnectionListener();

    /**
     * Shared state: the public send methods fill its queues, and the connection drives it through
     * the StreamListener callbacks.
     */
    private final TransportIo buffers;
    private StreamConnection connection = null;

    private MediaConnectionListener listener = NO_OP_LISTENER;
    /**
     * CSeq source; getAndIncrement gives each sent request its own number, starting at the
     * constructor's value.
     */
    private AtomicInteger sequence = null;
    
    /**
     * Counts of RTSP messages parsed from input and queued for output, reported by getLayerInfo;
     * interleaved frames are counted in neither.
     */
    private int receivedCount = 0;
    private int sentCount = 0;

    /**
     * Creates new RTSP transport with default input and output buffers of 16k.
     */
    public ConnectionTransport() {
        this(new byte[16384], new byte[16384]);
    }
    
    /**
     * Creates new RTSP transport with custom input and output buffers. 
     * 
     * @param inBuffer
     *            the custom read buffer
     * @param outBuffer
     *            the custom write buffer (not used by this transport)            
     */
    public ConnectionTransport(byte[] inBuffer, byte[] outBuffer) {
        // With this constructor the first request sent carries CSeq 1.
        this(inBuffer, outBuffer, 1);
    }

    /**
     * Creates new RTSP transport with custom input and output buffers. 
     * 
     * @param inBuffer
     *            the custom read buffer
     * @param outBuffer
     *            the custom write buffer (not used by this transport)            
     * @param sequence
     *            the first CSeq value of sent requests
     */
    public ConnectionTransport(byte[] inBuffer, byte[] outBuffer, int sequence) {
        buffers = new TransportIo(inBuffer, outBuffer);
        this.sequence = new AtomicInteger(sequence);
    }
    
    // MediaConnection
    
    @Override
    public void setListener(MediaConnectionListener listener) {
        this.listener = (listener == null) ? NO_OP_LISTENER : listener;
    }

    @Override
    public void open(StreamConnection connection) throws IOException {
        // The field is set before connect because TransportIo's callbacks reach the connection's
        // stats and output stream through it.
        this.connection = connection;
        this.connection.connect(buffers);
    }
    
    @Override
    public TrafficMeter getStats() {
        return connection.getStats();
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        final TrafficMeter stats = getStats();
        // With no outbound payload counted, wire counts fill both the payload and wire slots; with
        // no inbound wire bytes, payload counts fill both; otherwise each slot gets its own
        // figure. E.g. 0 outbound payload, 900 inbound wire and 400 outbound wire gives 900, 400,
        // the two message counts, then 900, 400 again.
        if (stats.getOutboundPayloadCount() == 0) {
            return new ProtocolLayerInfo(stats.getInboundWireCount(), stats.getOutboundWireCount(), receivedCount, sentCount, stats.getInboundWireCount(), stats.getOutboundWireCount());
        } else
        if (stats.getInboundWireCount() == 0) {
            return new ProtocolLayerInfo(stats.getInboundPayloadCount(), stats.getOutboundPayloadCount(), receivedCount, sentCount, stats.getInboundPayloadCount(), stats.getOutboundPayloadCount());
        } else {
            return new ProtocolLayerInfo(stats.getInboundPayloadCount(), stats.getOutboundPayloadCount(), receivedCount, sentCount, stats.getInboundWireCount(), stats.getOutboundWireCount());
        }
    }
    
    @Override
    public void send(byte[] bytes) {
        // Nothing is written: the array becomes the next read buffer, swapped in by readInput only
        // once every buffered byte has been consumed.
        buffers.setPendingBuffer(bytes);
    }
    
    @Override
    public synchronized void sendRequest(RtspRequest request, ResponseCallback responseWriter) {
        // CSeq is stamped at queue time; PendingRequest reads it back after the write so the
        // response can be matched.
        request.headers.put(RtspHeader.CSEQ, "" + (sequence.getAndIncrement()));
        buffers.queueRequest(new StreamedRequest(request, responseWriter));
        sentCount++;
    }

    @Override
    public synchronized void sendResponse(RtspResponse response, ResponseCallback requestWriter) {
        buffers.queueResponse(new StreamedResponse(response, requestWriter));
        sentCount++;
    }

    @Override
    public void sendInterleaved(InterleavedFrame segment) {
        // Frames are queued like messages but do not change sentCount.
        buffers.queueInterleaved(segment);
    }
    
    @Override
    public void close() {
        connection.close();
    }

    // transport I/O
    final class TransportIo implements StreamConnection.StreamListener {

        /**
         * Incoming bytes collect here; the unconsumed data is the range from readOffset spanning
         * readLength bytes.
         */
        private byte[] readBuffer = null;
        /**
         * Replacement read buffer set by send(); applied only when no unconsumed bytes remain, so
         * no partial message is lost in the swap.
         */
        private byte[] pendingBuffer = null;
        
        private int readOffset = 0;
        private int readLength = 0;

        /**
         * Filled by caller threads and drained by onData; each list is guarded by locking on
         * itself.
         */
        private List<StreamedRequest> queuedRequests = new ArrayList<StreamedRequest>(4);
        private List<StreamedResponse> queuedResponses = new ArrayList<StreamedResponse>(4);
        private List<InterleavedFrame> queuedInterleaved = new ArrayList<InterleavedFrame>(64);

        /**
         * Written requests awaiting a response; touched only on onData's call path (writeMessages,
         * matchRequest), so it has no lock of its own.
         */
        private List<PendingRequest> sentRequests = new ArrayList<PendingRequest>(8);
        private TrafficMeter stats = null;
        
        /**
         * Wire counters as of the previous onData call, used to report per-call deltas.
         */
        private long lastBytesRead = 0;
        private long lastBytesWritten = 0;
        
        public TransportIo(byte[] inBuffer, byte[] outBuffer) {
            readBuffer = inBuffer;
        }

        // I/O pre-processing
        public void setPendingBuffer(byte[] buffer) {
            this.pendingBuffer = buffer;
        }
        
        public void queueRequest(StreamedRequest request) {
            synchronized (queuedRequests) {
                queuedRequests.add(request);
            }
        }

        public void queueResponse(StreamedResponse request) {
            synchronized (queuedResponses) {
                queuedResponses.add(request);
            }
        }
        
        public void queueInterleaved(InterleavedFrame segment) {
            synchronized (queuedInterleaved) {
                queuedInterleaved.add(segment);
            }
        }

        // I/O
        @Override
        public void onOpen() {
            // Cached here because onData reads it on every call, so onOpen must run before onData.
            stats = connection.getStats();
        }
        
        @Override
        public void onData(InputStream input, int available) {
            final long timestamp = System.currentTimeMillis();
            // A call with nothing to read still flushes queued output below; queued sends go out
            // only when the connection calls onData.
            if (available != 0) {
                listener.onBytesSent(timestamp);
                readInput(input, available);
                // Delta of inbound wire bytes since the last call; e.g. 5000 now against 4200
                // before reports 800.
                final long kbytesRead = stats.getInboundWireCount();
                listener.onPacketSent(timestamp, (kbytesRead - lastBytesRead));
                lastBytesRead = kbytesRead;
            }
            listener.onBytesReceived(timestamp);

            try {
                // Requests and responses are written before any interleaved frames queued at the
                // same time.
                writeMessages(drainRequests(), drainResponses());
                writeInterleaved(drainInterleaved());
            } catch (Exception e) {
                listener.onError("Failed to write bytes to the transport output stream", e);
            } finally {
                // In finally so the outbound delta is still reported when a write fails part way.
                final long kbytesWritten = stats.getOutboundWireCount();
                listener.onPacketReceived(timestamp, (kbytesWritten - lastBytesWritten));
                lastBytesWritten = kbytesWritten;
            }
        }

        @Override
        public void onError(String message) {
            // setListener(null) then resets the outer listener to the no-op one, so later events
            // no longer reach the old listener.
            listener.onMessage(message);
            setListener(null);
        }

        // private I/O helpers
        private final void readInput(InputStream input, int available) {
            // Reads in chunks until the announced bytes are consumed, parsing complete units after
            // each chunk.
            while (available > 0) {
                // read available bytes
                try {
                    if (readLength == 0 && pendingBuffer != null) {
                        readBuffer = pendingBuffer;
                        readOffset = 0;
                        readLength = 0;
                        pendingBuffer = null;
                    }
                    // Compacts when the new bytes would reach the end. E.g. with 16384 bytes,
                    // offset 16000, 300 buffered and 200 available, the 300 bytes move to index 0
                    // and the 200 are read after them.
                    if (readOffset + readLength + available >= readBuffer.length) {
                        System.arraycopy(readBuffer, readOffset, readBuffer, 0, readLength);
                        readOffset = 0;
                    }
                    // Reads no more than fits after the buffered data, so a large announcement is
                    // taken over several passes.
                    final int bytes = input.read(readBuffer, readOffset + readLength, Math.min(readBuffer.length - (readOffset + readLength), available));
                    readLength += bytes;
                    available -= bytes;
                }
                catch (Exception e) {
                    listener.onError("Failed to read bytes from the transport input stream", e);
                    return;
                }
                // process bytes
                while (readLength > 4) {
                    // Parsing needs more than four buffered bytes; for a '$' frame the length
                    // includes a four-byte header.
                    if (readBuffer[readOffset] == '$') { // This is an interleaved packet
                        // A total below 4 or above the whole buffer size can never be held, so all
                        // buffered input is dropped instead.
                        final int interleavedLength = 4 + RtspMessages.readFrameLength(readBuffer, readOffset);
                        if (interleavedLength < 4 || interleavedLength > readBuffer.length) {
                            discardInput("Interleaved frame length exceeds the read buffer");
                            return;
                        }
                        // Incomplete frame, e.g. 1004 bytes needed with 600 buffered: stop and
                        // wait for more input.
                        if (readLength < interleavedLength) {
                            break;
                        }
                        
                        // Copied out because the read buffer is later compacted and reused; the
                        // frame is then parsed from offset 0 of the copy.
                        final InterleavedFrame segment = RtspMessages.readInterleaved(ByteUtils.copyOfRange(readBuffer, readOffset, interleavedLength), 0);
                        listener.onInterleaved(segment);

                        readOffset += interleavedLength;
                        readLength -= interleavedLength;
                    } else {
                        // This is a message
                        final RtspMessages.MessageParser parser = new RtspMessages.MessageParser();
                        // A fresh parser reads the header lines; the returned index is an absolute
                        // position in readBuffer where the body starts.
                        final int bodyIndex = ByteArrayEncoder.forEachLine(readBuffer, readOffset, readLength, parser);
                        
                        final Object message = parser.buildMessage();
                        // No message could be built from the buffered bytes, so they stay buffered
                        // and readInput returns.
                        if (message == null) {
                            return;
                        }
                        
                        final int contentLength = parser.contentLength();
                        // Header plus body must fit in the buffer, else the message could never
                        // complete and all input is dropped.
                        if (contentLength < 0 || (long) (bodyIndex - readOffset) + contentLength > readBuffer.length) {
                            discardInput("Message content length exceeds the read buffer");
                            return;
                        }
                        
                        // Bytes left after this body. E.g. offset 0, 500 buffered, body at 200
                        // with length 250 leaves 50, and the next unit starts at 450.
                        final int overallLength = (readOffset + readLength) - (bodyIndex + contentLength);
                        // Body not fully arrived: keep the bytes and return; the whole message is
                        // parsed again from its start next time.
                        if (contentLength > 0 && overallLength < 0) {
                            return;
                        }
                        readOffset = bodyIndex + contentLength;
                        readLength = overallLength;

                        receivedCount++;
                        // A body is copied out of the read buffer before delivery; with length 0
                        // the parsed message is passed as it is.
                        if (parser.isResponse()) {
                            final RtspResponse response = (RtspResponse) message;
                            listener.onExchange(matchRequest(response), contentLength == 0 ? response : new BodiedResponse(response, new ByteArray(ByteUtils.copyOfRange(readBuffer, bodyIndex, contentLength))));
                        } else {
                            final RtspRequest request = (RtspRequest) message;
                            listener.onRequest(contentLength == 0 ? request : new BodiedRequest(request, new ByteArray(ByteUtils.copyOfRange(readBuffer, bodyIndex, contentLength))));
                        }
                    }
                }
            }
        }

        /**
         * Drops every buffered byte, including any partial unit, so parsing restarts with whatever
         * arrives next.
         */
        private void discardInput(String message) {
            readOffset = 0;
            readLength = 0;
            listener.onError(message, new IOException(message));
        }

        private void writeMessages(List<StreamedRequest> requests, List<StreamedResponse> responses) throws IOException {
            final OutputStream output = connection.getOutputStream();
            if (requests != null) {
                for (StreamedRequest request : requests) {
                    
                    // Content-Length is added only for a non-empty body, from its counted bytes.
                    final int requestBodyLength = ByteUtils.countBytes(request.body);
                    if (requestBodyLength > 0) {
                        request.headers.put(RtspHeader.CONTENT_LENGTH, "" + requestBodyLength);
                    }
                    
                    RtspMessages.writeRequest(output, request);

                    // Recorded after the write, so only requests that reached the output stream
                    // wait for a response.
                    final PendingRequest pendingRequest = new PendingRequest(request);
                    sentRequests.add(pendingRequest);
                }
            }
            if (responses != null) {
                // Responses are not recorded; only requests are matched against replies.
                for (StreamedResponse response : responses) {

                    final int responseBodyLength = ByteUtils.countBytes(response.body);
                    if (responseBodyLength > 0) {
                        response.headers.put(RtspHeader.CONTENT_LENGTH, "" + responseBodyLength);
                    }

                    RtspMessages.writeResponse(output, response);
                }
            }
        }

        private void writeInterleaved(List<InterleavedFrame> interleavedQueue) throws IOException {
            if (interleavedQueue == null) {
                return;
            }
            final OutputStream output = connection.getOutputStream();
            for (InterleavedFrame segment : interleavedQueue) {
                RtspMessages.writeInterleaved(output, segment);
            }
        }

        /**
         * Pairs a response with a written request and removes it from sentRequests; returns null
         * if none matches.
         */
        private RtspRequest matchRequest(RtspResponse response) {
            final int sequence = RtspMessages.getCSeq(response.headers);
            // Negative CSeq: the response is paired only when exactly one request is pending.
            if (sequence < 0) {
                if (sentRequests.size() != 1) {
                    return null;
                }
                final PendingRequest pendingRequest = sentRequests.get(0);
                sentRequests.clear();
                return pendingRequest.request;
            }
            // find a matching request
            PendingRequest pendingRequest = null;
            for (PendingRequest match : sentRequests) {
                // CSeq 0 takes the earliest written request; otherwise numbers must be equal. E.g.
                // pending 3 and 4 with CSeq 4 returns the second and leaves 3.
                if (sequence == 0 || sequence == match.cseq) {
                    pendingRequest = match;
                    break;
                }
            }
            if (pendingRequest == null) {
                return null;
            }
            sentRequests.remove(pendingRequest);
            return pendingRequest.request;
        }

        /**
         * Copies and clears under the lock so writing runs outside it; returns null when empty,
         * which the write helpers skip.
         */
        private List<StreamedRequest> drainRequests() {
            synchronized (queuedRequests) {
                if (queuedRequests.isEmpty()) {
                    return null;
                }
                final List<StreamedRequest> requests = new ArrayList<StreamedRequest>(queuedRequests);
                queuedRequests.clear();
                return requests;
            }
        }
        
        private List<StreamedResponse> drainResponses() {
            synchronized (queuedResponses) {
                if (queuedResponses.isEmpty()) {
                    return null;
                }
                final List<StreamedResponse> responses = new ArrayList<StreamedResponse>(queuedResponses);
                queuedResponses.clear();
                return responses;
            }
        }
        
        private List<InterleavedFrame> drainInterleaved() {
            synchronized (queuedInterleaved) {
                if (queuedInterleaved.isEmpty()) {
                    return null;
                }
                final List<InterleavedFrame> interleaved = new ArrayList<InterleavedFrame>(queuedInterleaved);
                queuedInterleaved.clear();
                return interleaved;
            }
        }
        
        // helper class
        final class PendingRequest {

            public final StreamedRequest request;
            public final long timestamp;
            public final int cseq;
            
            public PendingRequest(StreamedRequest request) {
                this.request = request;
                this.timestamp = System.currentTimeMillis();
                // Reads back the CSeq stamped by sendRequest.
                this.cseq = RtspMessages.getCSeq(request.headers);
            }

        }
    }

}
