import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.client.rtsp.License;
import com.quanoria.uv.client.rtsp.RtspClient;
import com.quanoria.uv.client.rtsp.RtspPlaySession;
import com.quanoria.uv.client.rtsp.video.FlvVideo;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Plays an RTSP presentation for some seconds into an FLV file:
 * java -cp target/classes examples/PlayToFlv.java KEY URL OUT.flv [SECONDS]
 */
public class PlayToFlv {

	public static void main(final String[] args) throws Exception {
		// The first argument is the product key, set before any client is made. The arguments in
		// order are KEY, URL, OUT.flv and SECONDS.
		License.setKey(args[0]);
		// the caller owns these executors and shuts them down, so the program can end
		final ExecutorService callbacks = Executors.newSingleThreadExecutor();
		final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
		final RtspClient client = new RtspClient(new HashMap<String, Object>(), callbacks, timers);
		try {
			// refuses here without a valid product key
			client.connect(args[1]);
			final IPresentation presentation = client.describe(args[1]);
			final RtspPlaySession session = client.createPlaySession(presentation);
			session.setup(0);
			final FlvVideo video = new FlvVideo("file:" + args[2]);
			session.play(video);
			// Plays for the given seconds, five when none is given. A non-number throws here, and
			// the finally block still closes everything.
			Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 5));
			session.teardown();
			video.release();
		} finally {
			// Closes the client even when a step failed.
			client.close();
			callbacks.shutdown();
			timers.shutdown();
		}
	}
}
