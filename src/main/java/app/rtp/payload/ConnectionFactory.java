package app.rtp.payload;

import java.util.Map;

/**
 * A factory of byte stream connections. 
 */
public interface ConnectionFactory {

    /**
     * Creates a connection to the given remote address and port. The options are
     * normally passed to the newly created connection.
     * 
     * @param scheme
     *            the scheme as {@code rtsp} or {@code rtspu}
     * @param remoteAddress
     *            the remote IP address
     * @param remotePort
     *            the remote port number
     * @param options
     *            the options map
     * @return
     *            the created connection or {@code null} if connection cannot be created
     */
    StreamConnection createConnection(String scheme, String remoteAddress, int remotePort, Map<String, Object> options);

}
