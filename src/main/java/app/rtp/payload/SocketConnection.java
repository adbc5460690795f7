/*
 * Wraps one TCP socket as a stream connection, either opening the socket itself on connect or
 * adopting one that is already connected. connect wraps the socket's streams through the inherited
 * wrap hooks and, when given a listener, schedules a ReadTask at a fixed rate on the supplied
 * scheduler. Each run tells the listener how many bytes are available. While polling is active,
 * close only sets the volatile closing flag; the next run, after delivering data, cancels polling,
 * closes the streams and socket, clears them and reports onError(null).
 */
package app.rtp.payload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SocketConnection extends PropertyHolder implements StreamConnection {

    private String host = null;
    private int port = 0;
    private String remoteHost = null;
    private int remotePort = 0;
    private Socket socket = null;
    private InputStream input = null;
    private OutputStream output = null;
    private Runnable readTask = null;
    private ScheduledExecutorService scheduler = null;
    private ScheduledFuture<?> pollFuture = null;
    private volatile boolean closing = false;

    public SocketConnection(final ScheduledExecutorService scheduler, final String host, final int port) {
        this(scheduler, new HashMap<String, Object>(), host, port);
    }

    public SocketConnection(final ScheduledExecutorService scheduler, final Map<String, Object> params, final String host, final int port) {
        super(params);
        this.scheduler = scheduler;
        this.host = host;
        this.port = port;
    }

    public SocketConnection(final ScheduledExecutorService scheduler, final Socket socket) {
        // Local host and port come from the socket and the remote endpoint from its peer address.
        // Because socket is already set, connect does not open a new one.
        this(scheduler, socket.getLocalAddress().getHostName(), socket.getLocalPort());
        this.socket = socket;
        remoteHost = socket.getInetAddress().getHostName();
        remotePort = socket.getPort();
    }

    public SocketConnection(final ScheduledExecutorService scheduler, final Map<String, Object> params, final Socket socket) {
        this(scheduler, params, socket.getLocalAddress().getHostName(), socket.getLocalPort());
        this.socket = socket;
        remoteHost = socket.getInetAddress().getHostName();
        remotePort = socket.getPort();
    }

    /**
     * connect wraps this input stream instead of the socket's own.
     */
    public SocketConnection(final ScheduledExecutorService scheduler, final Map<String, Object> params, final Socket socket, final InputStream input) {
        this(scheduler, params, socket.getLocalAddress().getHostName(), socket.getLocalPort());
        this.socket = socket;
        this.input = input;
        remoteHost = socket.getInetAddress().getHostName();
        remotePort = socket.getPort();
    }

    public final String getRemoteHost() {
        return remoteHost;
    }

    public final int getRemotePort() {
        return remotePort;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    @Override
    public void connect(final StreamListener callback) throws IOException {
        // Only a connection built from host and port opens a socket here. The new socket goes
        // through getProxy and configureSocket before it connects.
        if (socket == null) {
            try {
                socket = new Socket(getProxy());
                configureSocket(socket);
                socket.connect(new InetSocketAddress(host, port));
            } catch (final Exception ex) {
                // the unconnected socket goes, so that a later connect makes a new one
                close();
                socket = null;
                throw new IOException("Failed to connect to the '" + host + ":" + port + "'");
            }
        }
        input = wrapInputStream(input == null ? socket.getInputStream() : input);
        output = wrapOutputStream(socket.getOutputStream());
        if (callback != null)
            readTask = new ReadTask(callback);
        if (readTask != null)
            pollFuture = scheduler.scheduleAtFixedRate(readTask, 0, getIoTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Null until connect has run.
        return output;
    }

    @Override
    public void close() {
        // Without a read task the socket closes immediately. With one, teardown is left to the
        // task, which runs it after a poll's onData call rather than during one.
        if (readTask == null) {
            try {
                if (socket != null)
                    socket.close();
            } catch (final Exception ex) {
                // Ignore
            }
        } else
            closing = true;
    }

    final class ReadTask implements Runnable {

        private final StreamListener callback;

        public ReadTask(final StreamListener callback) {
            this.callback = callback;
            // onOpen fires as soon as connect builds the task, before the first poll is scheduled.
            this.callback.onOpen();
        }

        @Override
        public void run() {
            // After teardown input is null, so a run that still fires does nothing.
            if (input == null)
                return;
            int available = 0;
            try {
                available = input.available();
            } catch (final Exception ex) {
                // Ignore
            }
            // available is 0 when the stream cannot report it; the listener reads from input
            // itself.
            callback.onData(input, available);
            if (closing) {
                // The null check ensures teardown runs only once.
                if (pollFuture != null) {
                    pollFuture.cancel(true);
                    pollFuture = null;
                    try {
                        if (input != null)
                            input.close();
                    } catch (final Exception ex) {
                        // Ignore
                    }
                    try {
                        if (output != null)
                            output.close();
                    } catch (final Exception ex) {
                        // Ignore
                    }
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (final Exception ex) {
                        // Ignore
                    }
                    input = null;
                    output = null;
                    socket = null;
                    scheduler = null;
                    // A null error tells the listener the connection ended through close.
                    callback.onError(null);
                }
            }
        }

    } // ReadTask

}
