package com.quanoria.uv.client.rtsp;

import app.rtp.payload.MediaDescription;
import app.rtp.payload.Presentation;
import app.rtp.payload.RoleAdapter;
import app.rtp.payload.RtspClient2;
import app.rtp.payload.RtspClient2.ResponseFuture;
import app.rtp.payload.RtspMethod;
import app.rtp.payload.SessionState;
import app.rtp.payload.StatusCode;
import app.rtp.payload.TransportFactory;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The class <code>RtspClient</code> is the public class that provides the way
 * to communicate with an RTSP server.
 */
public final class RtspClient {

	/**
	 * Describes available configuration options.
	 */
	public static final class Configuration {

		/**
		 * Indicates if socket should be configurated.
		 */
		public static final String SOCKET_ENABLE_CONFIGURATION = "socketEnableConfiguration";

		/**
		 * Socket option key: SO_TCPNODELAY.
		 */
		public static final String SOCKET_TCP_NO_DELAY = "socketTcpNoDelay";

		/**
		 * Socket option key: SO_RCVBUF.
		 */
		public static final String SOCKET_SO_RCVBUF = "socketSoRcvBuf";

		/**
		 * Socket option key: SO_SNDBUF.
		 */
		public static final String SOCKET_SO_SNDBUF = "socketSoSndBuf";

		/**
		 * Socket option key: TrafficClass.
		 */
		public static final String SOCKET_TRAFFIC_CLASS = "socketTrafficClass";

		/**
		 * IO operation timeout.
		 */
		public static final String IO_TIMEOUT = "IOTimeout";

		/**
		 * Receive buffer size.
		 */
		public static final String RECEIVE_BUFFER_SIZE = "rcvBufSize";

		/**
		 * Response timeout in seconds (Integer).
		 */
		public static final String RESPONSE_TIMEOUT = "responseTimeout";

		/**
		 * STUN server.
		 */
		public static final String STUN_SERVER = "stunServer";

		/**
		 * User agent.
		 */
		public static final String USER_AGENT = "userAgent";

		/**
		 * Message interceptor ({@link IMessageInterceptor}).
		 */
		public static final String MESSAGE_INTERCEPTOR = "messageInterceptor";

		/**
		 * Logger instance.
		 */
		public static final String LOGGER = "logger";

		/**
		 * Like every key here, this one is read from the map passed to the constructor, which is
		 * handed to the connection.
		 */
		public static final String PROXY = "proxy";

		/**
		 * Disabled constructor.
		 */
		private Configuration() {
		}

	} // class Configuration

	/**
	 * <code>RtspClient</code> state: not connected.
	 */
	public static final int STATE_DISCONNECTED = SessionState.Disconnected.getCode();

	/**
	 * <code>RtspClient</code> state: connected.
	 */
	public static final int STATE_INIT = SessionState.Init.getCode();

	/**
	 * <code>RtspClient</code> state: ready.
	 */
	public static final int STATE_READY = SessionState.Ready.getCode();

	/**
	 * <code>RtspClient</code> state: playing.
	 */
	public static final int STATE_PLAYING = SessionState.Playing.getCode();

	/**
	 * <code>RtspClient</code> state: recording.
	 */
	public static final int STATE_RECORDING = SessionState.Recording.getCode();

	/**
	 * Creates a presentation from an SDP description.
	 * 
	 * @param uri
	 *            URI of the presentation
	 * @param sdpBytes
	 *            SDP description of the presentation
	 * @return
	 */
	public static IPresentation createSdpPresentation(
			final String uri, final byte[] sdpBytes) {
		return Presentation.parse(uri, sdpBytes);
	}

	public static IPresentation createSdpPresentation(
			final String uri, final MediaTrackInfo[] tracks) {
		return Presentation.fromTracks(uri, tracks);
	}

	/**
	 * RTSP connection abstraction.
	 */
	private RtspClient2 connection = null;

	/**
	 * Session supported options.
	 */
	private String[] supportedOptions = NO_OPTIONS;

	/**
	 * All sessions created by this client share this one transport factory.
	 */
	private TransportFactory transportFactory = new TransportFactory();

	/**
	 * Timeout value in seconds: used when waiting for response after sending
	 * request.
	 */
	private int responseTimeout = 5;

	/**
	 * Shared empty array used before OPTIONS succeeds and after close(), so every method-support
	 * check fails then.
	 */
	private static final String[] NO_OPTIONS = new String[0];

	public RtspClient() {
		this(new HashMap<String, Object>());
	} // RtspClient()

	public RtspClient(final Map<String, Object> cfg) {
		this(cfg, null, null);
	} // RtspClient(Map<String, Object>)

	/**
	 * Null executors are passed on to the connection unchanged.
	 */
	public RtspClient(final Map<String, Object> cfg, final ExecutorService userExec, final ScheduledExecutorService scheduler) {
		// SET CONFIGURATION
		this.responseTimeout = (Integer) getConfigValue(cfg, Configuration.RESPONSE_TIMEOUT, Integer.class, this.responseTimeout);

		// The connection keeps the cfg map; configuration() returns the connection's config, and
		// connect() writes the interceptor entry into it.
		this.connection = new RtspClient2(cfg, userExec, scheduler);
	} // RtspClient(Map<String, Object>, ExecutorService, ScheduledExecutorService)

	/**
	 * Returns RTSP session state.
	 * 
	 * @return RTSP session state.
	 */
	public final int getState() {
		if (this.connection == null)
			return STATE_DISCONNECTED;
		return this.connection.getState().getCode();
	} // getState()

	public final String[] getSupportedOptions() {
		return this.supportedOptions;
	} // getSupportedOptions()

	public Map<String, Object> configuration() {
		return this.connection.getConfig();
	} // configuration()

	/**
	 * The order is: license check, state check, interceptor wrapping, connect, then OPTIONS. Only
	 * an OPTIONS timeout resets the connection; any other failure propagates as is.
	 */
	public void connect(final String url) throws Exception {
		validateLicenseKey(licenseKey);

		// 1. Check out protocol status
		if (getState() != RtspClient.STATE_DISCONNECTED)
			throw new IllegalStateException("Connection is established already");

		// 2. Connect to RTSP server
		configuration().put(Configuration.MESSAGE_INTERCEPTOR, new MessageInterceptorBridge(getMessageInterceptor()));
		this.connection.connect(url);

		// 3. Now we need to retrieve OPTIONS
		final ResponseFuture future = this.connection.getOptions(null);
		// The OPTIONS reply is the list of method names that ensureMethodSupported checks against.
		try {
			// get response from server
			supportedOptions = (String[]) future.get(this.responseTimeout, TimeUnit.SECONDS);
		} catch (final TimeoutException E) {
			this.connection.disconnect(); // reset connection
			throw new Exception("Failed to connect to the " + url);
		}
	} // connect(String)

	/**
	 * Returns null if the reply has no value for name. An ExecutionException becomes an exception
	 * with the server status; a timeout or any other failure becomes the cause.
	 */
	public String getParameter(final String name) throws IllegalStateException, RtspMethodException {
		final RtspMethod method = RtspMethod.GET_PARAMETER;

		ensureConnected();
		ensureMethodSupported(method);

		final ResponseFuture future = this.connection.getParameters(new String[] {name}, null);
		try {
			final Map<?, ?> params = (Map<?, ?>) future.get(this.responseTimeout, TimeUnit.SECONDS);

			return (String) params.get(name);
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(method.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(method.name, E);
		}
	} // getParameter(String)

	/**
	 * The reply body is ignored; only a failure is reported.
	 */
	public void setParameter(final String name, final String value) throws IllegalStateException, RtspMethodException {
		final RtspMethod method = RtspMethod.SET_PARAMETER;

		ensureConnected();
		ensureMethodSupported(method);

		final ResponseFuture future = this.connection.setParameter(name, value, null);
		try {
			future.get(this.responseTimeout, TimeUnit.SECONDS);
			// nothing to do
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(method.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(method.name, E);
		}
	} // setParameter(String, String)

	/**
	 * The SDP in the DESCRIBE reply is wrapped as a presentation; failures map as in getParameter.
	 */
	public IPresentation describe(final String uri) throws IllegalStateException, RtspMethodException {
		final RtspMethod method = RtspMethod.DESCRIBE;

		ensureConnected();
		ensureMethodSupported(method);

		final ResponseFuture future = this.connection.describe(uri, null);
		try {
			final MediaDescription sdp = (MediaDescription) future.get(this.responseTimeout, TimeUnit.SECONDS);

			return new Presentation(sdp);
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(method.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(method.name, E);
		}
	} // describe(String)

	/**
	 * Only checks for null; nothing is sent, and SETUP is left to RtspPlaySession.setup.
	 */
	public RtspPlaySession createPlaySession(final IPresentation p) throws IllegalArgumentException {
		ensurePresentation(p);

		// We don't perform SETUP here!
		return new RtspPlaySession(this.connection, p, this.transportFactory);
	} // createPlaySession(IPresentation)

	/**
	 * The presentation must be a Presentation. That cast runs outside the try, so a
	 * ClassCastException escapes unwrapped.
	 */
	public RtspRecordSession announce(final IPresentation presentation) throws IllegalStateException, RtspMethodException {
		final RtspMethod method = RtspMethod.ANNOUNCE;

		ensurePresentation(presentation);
		ensureConnected();
		ensureMethodSupported(method);

		final Presentation sp = (Presentation) presentation;

		final ResponseFuture future = this.connection.announce(sp.getData(), null);
		try {
			// 1. Wait for ANNOUNCE response
			future.get(this.responseTimeout, TimeUnit.SECONDS);

			// 2. Session initialization
			return new RtspRecordSession(this.connection, presentation, this.transportFactory);
		} catch (final ExecutionException E) { // error
			throw new RtspMethodException(method.name, future);
		} catch (final Exception E) {
			throw new RtspMethodException(method.name, E);
		}
	} // announce(IPresentation)

	/**
	 * Options are cleared first, so no method passes ensureMethodSupported after close.
	 */
	public void close() {
		this.supportedOptions = NO_OPTIONS;

		this.connection.disconnect();
	} // close()

	//
	// //////////////////////////////////////////////////
	//

	private void ensureConnected() throws IllegalStateException {
		// Any state other than disconnected counts as connected.
		if (getState() == STATE_DISCONNECTED)
			throw new IllegalStateException("Connection is not established yet");
	} // ensureConnected()

	/**
	 * An exact, case-sensitive match against the names returned by OPTIONS.
	 */
	private void ensureMethodSupported(final RtspMethod method) throws RtspMethodException {
		for (final String value : this.supportedOptions)
			if (method.name.equals(value))
				return;

		throw new RtspMethodException("Method '" + method.name + "' is not supported ", StatusCode.METHOD_NOT_ALLOWED);
	} // ensureMethodSupported(RtspMethod)

	private void ensurePresentation(final IPresentation presentation) {
		if (presentation == null)
			throw new IllegalArgumentException("Parameter 'presentation' is null");
	} // ensurePresentation(IPresentation)

	/**
	 * A missing value or one of another type is overwritten with null, and the bridge then passes
	 * messages through untouched. The bridge of an earlier connect gives back the interceptor it wraps.
	 */
	private IMessageInterceptor getMessageInterceptor() {
		final Object value = configuration().get(Configuration.MESSAGE_INTERCEPTOR);

		if (value instanceof MessageInterceptorBridge)
			return ((MessageInterceptorBridge) value).interceptor;
		if ((value == null) || !(value instanceof IMessageInterceptor))
			configuration().put(Configuration.MESSAGE_INTERCEPTOR, null);
		else
			return (IMessageInterceptor) value;

		return null;
	} // getMessageInterceptor()

	/**
	 * The class must match exactly: a Long 10 for an Integer key, or a subclass, gives defval.
	 */
	private static Object getConfigValue(final Map<String, Object> cfg, final String name, final Class type, final Object defval) {
		final Object value = cfg.get(name);

		return ((value == null) || !value.getClass().equals(type)) ? defval : value;
	} // getConfigValue(Map<String, Object>, String, Class, Object)

	/**
	 * Wraps each message for the user's interceptor. The original message object is always
	 * returned, so only in-place edits made through the wrapper can affect it.
	 */
	final class MessageInterceptorBridge implements RoleAdapter {
		private final IMessageInterceptor interceptor;

		public MessageInterceptorBridge(final IMessageInterceptor interceptor) {
			this.interceptor = interceptor;
		}

		@Override
		public app.rtp.payload.RtspRequest adaptRequest(final RoleAdapter.Role who, final app.rtp.payload.RtspRequest request) {
			if (this.interceptor == null)
				return request;

			// Only the CLIENT role gets a wrapper whose headers may be changed.
			final RtspRequest newRequest = new RtspRequest(who == RoleAdapter.Role.CLIENT, request);
			this.interceptor.onRequest(who.name(), newRequest);
			return request;
		}

		@Override
		public app.rtp.payload.RtspResponse adaptResponse(final RoleAdapter.Role who, final app.rtp.payload.RtspResponse response) {
			if (this.interceptor == null)
				return response;

			final RtspResponse newResponse = new RtspResponse(who == RoleAdapter.Role.CLIENT, response);
			this.interceptor.onResponse(who.name(), newResponse);
			return response;
		}
	} // class MessageInterceptorBridge

	private static final int CHECK_SEED = 23;
	private static final int CHECK_SHIFT = 9;

	/**
	 * Byte order used when unpacking strings.
	 */
	private static final int[] keyPermutation = { 5, 2, 7, 1, 0, 3, 6, 4 };

	/**
	 * Default license key.
	 */
	private static byte[] licenseKey = { 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x08, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf,
										0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19 };

	/**
	 * Sets license key; keys that are not 25 bytes long are ignored.
	 * 
	 * @param key
	 */
	public static void setLicenseKey(final byte[] key) {
		// A null key or one of the wrong length is ignored silently. The array is stored without
		// copying, so later edits by the caller change the key.
		if ((key == null) || (key.length != 25))
			return;

		licenseKey = key;
	} // setLicenseKey(byte[])

	/**
	 * Validates the license key and throws if it is not valid.
	 * 
	 * @param key
	 */
	private static void validateLicenseKey(final byte[] key) throws IllegalArgumentException {
		// 1) Checksum
		final int crc = checksum(key) & 0xFF;
		// The low nibble of key[1] is the first slot, 0 to 15, of the walk below.
		final int keyb = key[1] & 0xF;
		if ((((key[0] & 0xFF) != (byte) ((crc >> 0) & 0xF)) || ((key[key.length - 1] & 0xFF) != (byte) ((crc >> 4) & 0xF)))
				|| ((key[1] + key[key.length - 2]) != 15))
			throwForLicenseError(0x10);

		// 2) Derange
		final boolean[] used = new boolean[21];
		int pos = keyb;
		int step = 1;
		final byte[] real = new byte[8];
		for (int i = 0, i_ = real.length; i < i_; i++) {
			// find not used position
			while (used[pos % used.length])
				pos++;

			// writing char
			used[pos % used.length] = true;
			real[i] = key[2 + (pos % used.length)];
			pos += step += 2;
		}

		// 3) Ok?
		if ((real[1] & 0xF) != 7)
			throwForLicenseError(0x20);

		// 4) Trial or non-trial?
		final boolean trial = (real[3] & 0xF) >= 8;
		if (((trial ? real[3] - 8 : real[3]) & 0xF) < 1)
			throwForLicenseError(1);

		// 5) Date
		if (trial) {
			// 5.1 date:
			final Calendar d = Calendar.getInstance();
			// Year is 2000 plus 0 to 15, the month nibble is 1-based and is turned into Calendar's
			// 0-based month, and the day is built from two nibbles, so 1 and 14 give 30.
			// Out-of-range values roll over under Calendar's default lenient mode.
			d.set(Calendar.YEAR, 2000 + (real[4] & 0xF));
			d.set(Calendar.MONTH, (real[5] & 0xF) - 1);
			d.set(Calendar.DAY_OF_MONTH, ((real[6] & 0xF) << 4) + (real[7] & 0xF));

			// 5.2 check for exceed:
			final long delta = (System.currentTimeMillis() - d.getTimeInMillis());
			if (delta > 0) // i.e. now is bigger than d
				throwForLicenseError(18);
		}
	} // validateLicenseKey(byte[])

	/**
	 * Checksum for array.
	 * 
	 * @param data
	 * @return sum
	 */
	private static int checksum(final byte[] data) {
		// The unsigned sum of all bytes except the first and the last.
		int sum = 0;

		for (int i=1, i_=data.length - 1; i<i_; i++)
			sum += data[i] & 0xFF;

		return sum;
	} // checksum(byte[])

	/**
	 * Throws an exception for the given license error code.
	 * 
	 * @param code
	 */
	private static void throwForLicenseError(final int code) {
		// Only the low nibble selects a message. Codes whose nibble is 3 to 15 return normally, so
		// validation goes on.
		switch ((code) & 0xF) {
			case 0:
				throw new IllegalArgumentException(unpackString(new long[] { 8460391658548064800L, 8315163859177334048L,
																			8319872964449869929L, 7205878151055483136L }));
			case 1:
				throw new IllegalArgumentException(unpackString(new long[] { 8460391658548064800L, 8315163859177334048L,
																			8319309735340351598L, 7811060823377406308L,
																			7162256601089340786L, 8532478991051810162L,
																			120946281218048L }));
			case 2:
				throw new IllegalArgumentException(unpackString(new long[] { 8462924959242482208L, 2314957309810076517L,
																			2335505025909089656L, 2378011653932580864L }));
			default:
				break;
		}
	} // throwForLicenseError(int)

	/**
	 * See <code>RtspClient.keyPermutation</code>.
	 * 
	 * @param data
	 * @return decoded string
	 */
	private static String unpackString(final long[] data) {
		// Each long gives up to 8 bytes; a zero byte stops reading that long, and the next long is
		// still read.
		int pos = 0;

		final byte[] buf = new byte[data.length * Long.SIZE / Byte.SIZE];

		for (int i = 0, i_ = data.length; i < i_; i++)
			for (int j = 0, j_ = Long.SIZE / Byte.SIZE; j < j_; j++) {
				byte b = (byte) ((data[i] >> (keyPermutation[j] * 8)) & 0xFF);
				if (b == 0) // null termination
					break;

				buf[i * 8 + j] = b;
				pos++;
			}

		// Decoded with the platform default charset.
		return new String(buf, 0, pos);
	} // unpackString(long[])

} // class RtspClient
