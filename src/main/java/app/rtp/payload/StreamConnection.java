package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stream connection.
 */
public interface StreamConnection {

    /**
     * Returns connection identifier.
     * 
     * @return the connection id
     */
    String getName();

    /**
     * Returns traffic meter specified bytes TCP transmission.
     * 
     * @return TCP transmission bandwidth stats
     */
    TrafficMeter getStats();

    /**
     * Returns options.
     * 
     * @return the connection options
     */
    Map<String, Object> getOptions();

    /**
     * Connects a socket with specified parameters.
     * 
     * @param handler
     *            the stream listeners
     */
    void connect(StreamListener handler) throws IOException;

    /**
     * Returns the output stream for this connection.
     * 
     * @return the output stream
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Closes this connection.
     */
    void close();

    // inner

    /**
     * Enumeration of socket option keys.
     */
    final class SocketOptions {

        /**
         * Holds constants only and is never instantiated.
         */
        private SocketOptions() {
        }

        /**
         * These are key names for the map returned by getOptions.
         */
        public static final String SOCKET_ENABLE_CONFIGURATION = "socketEnableConfiguration";

        public static final String SOCKET_BIND_ADDRESS = "socketBindAddress";

        public static final String SOCKET_SO_RCV_BUF = "socketSoRcvBuf";

        public static final String SOCKET_SO_SND_BUF = "socketSoSndBuf";

        public static final String SOCKET_TCP_NO_DELAY = "socketTcpNoDelay";
 
        public static final String SOCKET_TRAFFIC_CLASS = "socketTrafficClass";

        public static final String IO_TIMEOUT = "IOTimeout";

        public static final String PROXY = "proxy";

    }

    /**
     * Client listener for the stream connection.
     */
    interface StreamListener {

        /**
         * Notifies when stream connection has been opened.
         */
        void onOpen();

        /**
         * Occurs when data received from input stream.
         * 
         * @param inputStream
         *            the input stream
         * @param length
         *            the approximate number of bytes available
         */
        void onData(InputStream inputStream, int length);

        /**
         * Occurs when error occurred during connecting.
         * 
         * @param info
         *            the error information
         */
        void onError(String info);

    }

}
