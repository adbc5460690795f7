/*
 * Wraps another MediaConnection so RTSP messages pass through a RoleAdapter. Outgoing requests and
 * responses are adapted with role CLIENT before delegation, and incoming ones with role SERVER by
 * an InterceptingListener placed between the inner transport and the caller's listener. Everything
 * else, including interleaved frames, byte counters, open and close, is forwarded unchanged. An
 * adapter that throws or returns null never stops a message: the failure is logged and the
 * unmodified message is used.
 */
package app.rtp.payload;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.ProtocolLayerInfo;

import java.io.IOException;

/**
 * A transport which passes outgoing and incoming messages of the underlying transport
 * through an interceptor.
 */
public final class InterceptingTransport implements MediaConnection {

    private final MediaConnection transport;
    private final RoleAdapter interceptor;
    private final ILogger logger;

    /**
     * Creates new RTSP transport which augments a given pass-through transport with message
     * interception capabilities.
     * 
     * @param transport
     *            the transport to make intercepting
     * @param interceptor
     *            the adapter which performs the actual interception
     * @param logger
     *            the logger which is invoked on errors during the interception
     */
    public InterceptingTransport(MediaConnection transport, RoleAdapter interceptor, ILogger logger) {
        this.transport = transport;
        this.interceptor = interceptor;
        this.logger = logger;
    }
    
    // MediaConnection

    @Override
    public void setListener(MediaConnectionListener listener) {
        // The caller's listener is wrapped so incoming messages are intercepted too; null is
        // passed through so the inner transport applies its own handling of a missing listener.
        transport.setListener(listener == null ? null : new InterceptingListener(listener));
    }
    
    @Override
    public void open(StreamConnection connection) throws IOException {
        transport.open(connection);
    }
    
    @Override
    public TrafficMeter getStats() {
        return transport.getStats();
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        return transport.getLayerInfo();
    }

    @Override
    public void send(byte[] bytes) {
        transport.send(bytes);
    }
    
    @Override
    public void sendRequest(RtspRequest request, ResponseCallback responseWriter) {
        transport.sendRequest(interceptRequest(RoleAdapter.Role.CLIENT, request), responseWriter);
    }
    
    @Override
    public void sendResponse(RtspResponse response, ResponseCallback requestWriter) {
        // Outgoing responses are adapted with the CLIENT role, the same as outgoing requests.
        transport.sendResponse(interceptResponse(RoleAdapter.Role.CLIENT, response), requestWriter);
    }

    @Override
    public void sendInterleaved(InterleavedFrame segment) {
        // Interleaved frames bypass the interceptor in both directions.
        transport.sendInterleaved(segment);
    }

    @Override
    public void close() {
        transport.close();
    }
    
    // private helper methods
    private RtspRequest interceptRequest(RoleAdapter.Role role, RtspRequest request) {
        // On an exception or a null result the event is logged at level 2 with the role and
        // request, and the original request is returned so it is still sent or delivered.
        try {
            final RtspRequest intercepted = interceptor.adaptRequest(role, request);
            if (intercepted != null) {
                return intercepted;
            }
            if (intercepted == null) {
                logger.log(2, "IMessageInterceptor#onRequest() returned null", null, role, request);
            }
        }
        catch (Exception e) {
            logger.log(2, "Exception thrown in IMessageInterceptor#onRequest()", e, role, request);
        }
        return request;
    }

    private RtspResponse interceptResponse(RoleAdapter.Role role, RtspResponse response) {
        // Same fallback as interceptRequest, applied to responses.
        try {
            final RtspResponse intercepted = interceptor.adaptResponse(role, response);
            if (intercepted != null) {
                return intercepted;
            }
            if (intercepted == null) {
                logger.log(2, "IMessageInterceptor#onResponse() returned null", null, role, response);
            }
        }
        catch (Exception e) {
            logger.log(2, "Exception thrown in IMessageInterceptor#onResponse()", e, role, response);
        }
        return response;
    }

    // helper classes
    final class InterceptingListener implements MediaConnection.MediaConnectionListener {

        /**
         * The caller's listener; every callback forwards to it, adapting messages on the way.
         */
        private final MediaConnectionListener listener;
        
        public InterceptingListener(MediaConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBytesSent(long bytes) {
            listener.onBytesSent(bytes);
        }

        @Override
        public void onPacketSent(long timestamp, long bytes) {
            listener.onPacketSent(timestamp, bytes);
        }

        @Override
        public void onBytesReceived(long bytes) {
            listener.onBytesReceived(bytes);
        }
        
        @Override
        public void onPacketReceived(long timestamp, long bytes) {
            listener.onPacketReceived(timestamp, bytes);
        }
        
        @Override
        public void onRequest(RtspRequest request) {
            // Incoming requests are adapted with the SERVER role.
            listener.onRequest(interceptRequest(RoleAdapter.Role.SERVER, request));
        }
    
        @Override
        public void onExchange(RtspRequest request, RtspResponse response) {
            // Only the response is adapted; the matched request, which may be null, is passed on
            // unchanged.
            listener.onExchange(request, interceptResponse(RoleAdapter.Role.SERVER, response));
        }
        
        @Override
        public void onInterleaved(InterleavedFrame segment) {
            listener.onInterleaved(segment);
        }

        @Override
        public void onError(String source, Exception error) {
            listener.onError(source, error);
        }
        
        @Override
        public void onMessage(String message) {
            listener.onMessage(message);
        }

    }
}
