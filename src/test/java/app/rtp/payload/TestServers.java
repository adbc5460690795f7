package app.rtp.payload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * Starts the real servers of the tests (Debian's GStreamer RTSP server and coturn) on free ports
 * of 127.0.0.1, and stops them.
 */
public final class TestServers implements AutoCloseable {

    public final int port;

    private final Process process;

    private TestServers(final int port, final String ready, final String... command) throws IOException {
        this.port = port;
        this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.contains(ready)) {
        }
        if (line == null) {
            throw new IOException("Server did not start: " + String.join(" ", command));
        }
        // keep draining its output so that it never blocks on a full pipe
        final Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                }
            } catch (IOException e) {
                // the server is gone
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** GStreamer's RTSP server: mode "play" mounts /test, "record" mounts /live and /av. */
    public static TestServers rtsp(final String mode) throws IOException {
        final int port = freeTcpPort();
        return new TestServers(port, "ready", "/usr/bin/python3", "src/test/resources/rtsp_server.py", "" + port, mode);
    }

    /** coturn as a plain STUN server. */
    public static TestServers stun() throws IOException {
        final int port = freeUdpPort(1);
        return new TestServers(port, "Total General servers", "turnserver", "-n", "--listening-ip=127.0.0.1",
                "--listening-port=" + port, "--stun-only", "--no-cli", "--no-tls", "--no-dtls", "--log-file=stdout",
                "--simple-log", "--pidfile=" + System.getProperty("java.io.tmpdir") + "/turnserver-" + port + ".pid");
    }

    public String url(final String path) {
        return "rtsp://127.0.0.1:" + port + path;
    }

    public static int freeTcpPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A free UDP port that is a multiple of the given step, with the one after it free too. */
    public static int freeUdpPort(final int step) throws IOException {
        for (int port = 20000 + step * (int) (System.nanoTime() % 1000); ; port += step) {
            try (DatagramSocket first = new DatagramSocket(port); DatagramSocket second = new DatagramSocket(port + 1)) {
                return port;
            } catch (IOException e) {
                // taken: try the next
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
