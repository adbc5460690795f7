package app.rtp.payload;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The default connection factory implementation which creates
 * socket connections; the {@code rtspu} scheme is not supported.
 */
public final class DefaultConnectionFactory implements ConnectionFactory {

    /**
     * Passed to every socket connection this factory creates.
     */
    private final ScheduledExecutorService scheduler;
    
    public DefaultConnectionFactory(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }
    
    @Override
    public StreamConnection createConnection(String schema, String remoteAddress, int remotePort, Map<String, Object> options) {
        // The interface treats null as "cannot create", so rtspu requests get no connection.
        if ("rtspu".equals(schema)) {
        	return null;
        }
        return new SocketConnection(scheduler, options, remoteAddress, remotePort);
    }

}
