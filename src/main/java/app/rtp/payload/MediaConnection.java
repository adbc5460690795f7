package app.rtp.payload;

import com.quanoria.uv.ProtocolLayerInfo;

import java.io.IOException;

/**
 * RTSP connection. Provides incoming and outgoing RTSP packets processing.
 */
public interface MediaConnection {

    /**
     * Sets the message listener.
     * 
     * @param listener
     *            the message listener or null to clear this feature
     */
    void setListener(MediaConnectionListener listener);

    /**
     * Opens the connection with specified stream connection.
     * 
     * @param streamConnection
     *            the stream connection
     */
    void open(StreamConnection streamConnection) throws IOException;

    /**
     * Returns traffic meter specified bytes TCP transmission.
     * 
     * @return TCP transmission bandwidth stats
     */
    TrafficMeter getStats();

    /**
     * Returns the layer statistics.
     * 
     * @return the layer statistics
     */
    ProtocolLayerInfo getLayerInfo();

    /**
     * Sends specified bytes.
     * 
     * @param data
     *            the bytes
     */
    void send(byte[] data);

    /**
     * Sends specified request.
     * 
     * @param request
     *            the request
     * @param callback
     *            the response message callback
     */
    void sendRequest(RtspRequest request, ResponseCallback callback);
    
    /**
     * Sends specified response.
     * 
     * @param response
     *            the response
     * @param callback
     *            the response callback
     */
    void sendResponse(RtspResponse response, ResponseCallback callback);
    
    /**
     * Sends specified interleaved frame.
     * 
     * @param frame
     *            the interleaved frame
     */
    void sendInterleaved(InterleavedFrame frame);

    /**
     * Closes this connection.
     */
    void close();

    // inner

    /**
     * Empty connection listener.
     */
    class NoOpConnectionListener implements MediaConnectionListener {

        public void onBytesSent(long count) {
        }

        public void onPacketSent(long count, long size) {
        }
        
        public void onBytesReceived(long count) {
        }

        public void onPacketReceived(long count, long size) {
        }
        
        public void onRequest(RtspRequest request) {
        }
        
        public void onExchange(RtspRequest request, RtspResponse response) {
        }
        
        public void onInterleaved(InterleavedFrame frame) {
        }

        public void onError(String info, Exception error) {
        }

        public void onMessage(String message) {
        }

    }

    /**
     * RTSP connection listener.
     */
    interface MediaConnectionListener {

        /**
         * Notifies when bytes were sent.
         * 
         * @param outboundCount
         *            bytes count
         */
        void onBytesSent(long outboundCount);
        
        /**
         * Reports a running count together with the size of one sent packet.
         */
        void onPacketSent(long outboundCount, long size);

        /**
         * Notifies when bytes were received.
         * 
         * @param inboundCount
         *            bytes count
         */       
        void onBytesReceived(long inboundCount);

        /**
         * Reports a running count together with the size of one received packet.
         */
        void onPacketReceived(long inboundCount, long size);

        /**
         * Notifies when request was received.
         * 
         * @param request
         *            the request
         */
        void onRequest(RtspRequest request);

        /**
         * Notifies by connection when request/response exchange is completed.
         * 
         * @param request
         *            the completed request
         * @param response
         *            the completed response
         */
        void onExchange(RtspRequest request, RtspResponse response);
        
        /**
         * Notifies when interleaved channel frame was read.
         * 
         * @param frame
         *            the interleaved frame
         */
        void onInterleaved(InterleavedFrame frame);

        /**
         * Notifies by connection when an error occurred.
         * 
         * @param info
         *            the error info
         * @param error
         *            the exception or null
         */
        void onError(String info, Exception error);

        /**
         * Notifies by connection when message received.
         * 
         * @param message
         *            the message
         */
        void onMessage(final String message);

    }
}
