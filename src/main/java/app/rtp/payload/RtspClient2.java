/*
 * Runs an RTSP client over one control connection: each request is sent with a future that
 * completes when the matching reply arrives. connect builds an interceptor-wrapped transport whose
 * events are re-posted onto a callback executor and handed to ConnectionListener.
 * ConnectionListener finds the pending future by its request object and completes it. Each
 * future's parse step tells the ClientListener, checks the status and moves its Session through
 * Init, Ready, Playing and Recording. Sessions that reach Ready join a shared list, and
 * ConnectionListener sends periodic keep-alive requests for them. Interleaved frames are routed by
 * channel number to registered handlers, which write back through the same connection.
 */
package app.rtp.payload;

import app.rtp.payload.MediaConnection.MediaConnectionListener;
import app.rtp.payload.MediaConnection.NoOpConnectionListener;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.UrlInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class RtspClient2 {
	/**
	 * Builds the raw network connection that connect opens; it is created once in the constructor
	 * and bound to the timer executor.
	 */
	private final ConnectionFactory transport;
	/**
	 * Replaced on every connect by a copy with defaults filled in, so before the first connect
	 * getConfig returns what the constructor received, possibly null.
	 */
	private Map<String, Object> config = null;
	private String sessionUrl = null;
	/**
	 * Null before connect and after disconnect; a connection dropped by onError stays here until
	 * the next connect.
	 */
	private MediaConnection connection = null;
	/**
	 * Snapshot taken by disconnect, so getProtocolInfo still answers once connection is null.
	 */
	private ProtocolLayerInfo lastProtocolInfo = null;
	/**
	 * Client-level state: Disconnected until connect, then Init. It changes only through setState,
	 * so every change fires listener events.
	 */
	private AtomicReference<SessionState> state = null;
	/**
	 * Sessions that have reached Ready and not gone back to Init. Iteration over the copy-on-write
	 * list sees a snapshot, so adds and removes during a keep-alive pass don't disturb it.
	 */
	private Collection<Session> sessions = null;
	/**
	 * Futures waiting for a reply, keyed by the request object that was sent. An entry leaves when
	 * its reply arrives or when disconnect clears the map.
	 */
	private Map<RtspRequest, ResponseFuture<?>> pendingRequests = null;
	/**
	 * Handler per interleaved channel, indexed by channel number. It starts with 8 slots and is
	 * replaced by a larger copy when a higher channel is registered.
	 */
	private InterleavedHandler[] interleavedChannels = new InterleavedHandler[8];
	/**
	 * Never null, because setListener swaps a null argument for a no-op DefaultListener.
	 */
	private ClientListener listener = new DefaultListener();
	/**
	 * Method of the keep-alive request that each expired Session sends.
	 */
	private RtspMethod requestMethod = RtspMethod.GET_PARAMETER;
	private ILogger logger = null;
	/**
	 * Presentation passed to the last announce; Session.setup compares against it by identity to
	 * add record mode.
	 */
	private MediaDescription announced = null;
	private ExecutorService callbackExecutor = null;
	private ScheduledExecutorService timerExecutor = null;
	/**
	 * These flags are true when the constructor created the executor itself; shutdown stops only
	 * executors the client owns.
	 */
	private boolean ownsCallbackExecutor = false;
	private boolean ownsTimerExecutor = false;

	/**
	 * Appended to the default User-Agent that withDefaults builds.
	 */
	public static final String getVersion() {
		return "1.0.0";
	}

	public RtspClient2() {
		this(null);
	}

	public RtspClient2(Map<String, Object> config) {
		this(config, null, null);
	}

	/**
	 * Null executors are replaced by single-thread ones that the client owns, so by default all
	 * connection callbacks run one at a time on one thread. The client starts Disconnected, with
	 * no sessions and no pending requests.
	 */
	public RtspClient2(Map<String, Object> config, ExecutorService callbackExecutor, ScheduledExecutorService timerExecutor) {
		this.config = config;
		this.callbackExecutor = callbackExecutor == null ? Executors.newSingleThreadExecutor() : callbackExecutor;
		this.timerExecutor = timerExecutor == null ? Executors.newSingleThreadScheduledExecutor() : timerExecutor;
		this.ownsCallbackExecutor = callbackExecutor == null;
		this.ownsTimerExecutor = timerExecutor == null;
		this.transport = new DefaultConnectionFactory(this.timerExecutor);
		this.state = new AtomicReference<SessionState>(SessionState.Disconnected);
		this.sessions = new CopyOnWriteArrayList<Session>();
		this.pendingRequests = new ConcurrentHashMap<RtspRequest, ResponseFuture<?>>(8);
	}

	public void setListener(ClientListener listener) {
		this.listener = listener == null ? new DefaultListener() : listener;
	}

	public final ILogger getLogger() {
		return this.logger;
	}

	/**
	 * Returns the live layer info while connected. Otherwise it returns the snapshot from the last
	 * disconnect, which is null if the client never disconnected.
	 */
	public final ProtocolLayerInfo getProtocolInfo() {
		return this.connection == null ? this.lastProtocolInfo : this.connection.getLayerInfo();
	}

	public final SessionState getState() {
		return this.state.get();
	}

	public final String getUrl() {
		return this.sessionUrl;
	}

	public Map<String, Object> getConfig() {
		return this.config;
	}

	/**
	 * Rebuilds the config from the stored map on every call, so defaults are reapplied and the
	 * logger is read again. The transport's events reach a fresh ConnectionListener, with its
	 * keep-alive clock at zero, through AsyncCallbackDispatcher on the callback executor. The
	 * state moves to Init only after open returns, so if opening throws, the state is left as it
	 * was.
	 */
	public void connect(String url) throws Exception {
		if (url == null) {
			throw new IllegalArgumentException("Parameter 'url' is null");
		}

		this.config = withDefaults(this.config);
		this.sessionUrl = url;

		final UrlInfo urlInfo = UrlInfo.parseUrl(url, 554);

		final ConnectionListener connectionListener = new ConnectionListener();

		// Read after withDefaults, so this is always an ILogger; the dispatcher and
		// ConnectionListener log through this field.
		this.logger = (ILogger)this.config.get(ConfigKeys.LOGGER);
		// A connection that an error left behind is closed before it is replaced.
		if (this.connection != null) {
			this.connection.close();
		}
		this.connection = createConnection(new AsyncCallbackDispatcher(connectionListener));
		this.connection.open(this.transport.createConnection(urlInfo.protocol, urlInfo.host, urlInfo.port, this.config));

		// From Disconnected this fires onConnecting and then onSessionStateChanged; connecting
		// again while already in Init fires nothing.
		setState(SessionState.Init);
	}

	/**
	 * The new Session starts in Init, is not in the keep-alive list yet, and has no session id
	 * until a reply sets one.
	 */
	public Session createSession(MediaDescription presentation) {
		return new Session(presentation);
	}

	/**
	 * Needs the client in Init. Only SdpDescription presentations are accepted, and the state
	 * check runs before the type check. On success the presentation is stored in announced, so a
	 * later Session.setup on the same object asks for record mode.
	 */
	public ResponseFuture<StatusCode> announce(MediaDescription presentation, Map<RtspHeader, String> headers) throws IllegalStateException {
		if (presentation == null) {
			throw new IllegalArgumentException("Parameter 'presentation' is null");
		}

		checkInitState(RtspMethod.ANNOUNCE);

		final StreamedRequest request = createRequest(RtspMethod.ANNOUNCE, headers);

		if (presentation instanceof SdpDescription) {
			request.headers.put(RtspHeader.CONTENT_TYPE, "application/sdp");
			request.body = RtspMessages.toSdpBody(((SdpDescription)presentation).getDescription());
		} else {
			throw new IllegalArgumentException("Presentation 'presentation' is not supported");
		}

		this.announced = presentation;
		return submitRequest(request, new AnnounceFuture());
	}

	/**
	 * Sends to the given url rather than the connect URL and asks for SDP. The future yields the
	 * parsed description, or null when the reply has no body.
	 */
	public ResponseFuture<MediaDescription> describe(String url, Map<RtspHeader, String> headers) throws IllegalStateException {
		checkInitState(RtspMethod.DESCRIBE);

		final StreamedRequest request = createRequest(RtspMethod.DESCRIBE, url, headers);

		request.headers.put(RtspHeader.ACCEPT, "application/sdp");

		return submitRequest(request, new DescribeFuture());
	}

	/**
	 * Needs the client in Init. The future resolves to the map parsed from the reply body, or to
	 * an empty map when the reply has none.
	 */
	public ResponseFuture<Map<String, String>> getParameters(String[] parameters, Map<RtspHeader, String> headers) throws IllegalStateException {
		checkInitState(RtspMethod.GET_PARAMETER);

		final StreamedRequest request = createRequest(RtspMethod.GET_PARAMETER, headers);

		request.body = RtspMessages.textLines(parameters);

		return submitRequest(request, new GetParameterFuture());
	}

	/**
	 * Unlike most client-level calls, this makes no state check. The future resolves to the method
	 * list read from the reply headers.
	 */
	public ResponseFuture<String[]> getOptions(Map<RtspHeader, String> headers) throws IllegalStateException {
		return submitRequest(createRequest(RtspMethod.OPTIONS, headers), new OptionsFuture());
	}

	/**
	 * A blank or whitespace-only name is rejected before the state check runs. The name and value
	 * are written into the body by RtspMessages.headerLine.
	 */
	public ResponseFuture<StatusCode> setParameter(String parameter, String value, Map<RtspHeader, String> headers) throws IllegalStateException {
		if (parameter == null || parameter.trim().length() == 0) {
			throw new IllegalArgumentException("Parameter 'parameter' is null or empty");
		}
		if (value == null) {
			throw new IllegalArgumentException("Parameter 'value' is null");
		}

		checkInitState(RtspMethod.SET_PARAMETER);

		final StreamedRequest req = createRequest(RtspMethod.SET_PARAMETER, headers);

		req.body = RtspMessages.headerLine(parameter, value);

		return submitRequest(req, new SetParameterFuture());
	}

	/**
	 * Makes no state check and skips createRequest, so the User-Agent and Connection headers are
	 * not added. The future yields the whole reply and fails on 3xx, 4xx and 5xx.
	 */
	public ResponseFuture<RtspResponse> sendRequest(RtspRequest template, ResponseCallback callback) throws IllegalStateException {
		if (template == null) {
			throw new IllegalArgumentException("Parameter 'request' is null");
		}

		// The caller's request is copied into a StreamedRequest. The callback is carried in the
		// body slot passed to the connection.
		final StreamedRequest request = new StreamedRequest(template.method, template.uri, template.version, template.headers);

		request.body = callback;

		return submitRequest(request, new RawResponseFuture());
	}

	/**
	 * Accepts channels 0 to 255. Example: with the initial 8 slots, registering channel 10 builds
	 * a 26-slot array, copies the 8 old entries and stores the handler at index 10. A channel
	 * below the current length is stored in place.
	 */
	public void setInterleavedChannel(int channel, InterleavedHandler handler) {
		if (channel < 0 || channel > 255) {
			throw new IllegalArgumentException("Parameter 'channel' is invalid (" + channel + ")");
		}

		// The handler gets a writer bound to this channel before it is stored, so replies it sends
		// go out tagged with the same channel. A null handler unregisters the channel.
		if (handler != null) {
			handler.setDataSink(new InterleavedWriter(channel));
		}

		if (channel >= this.interleavedChannels.length) {
			InterleavedHandler[] newChannels = new InterleavedHandler[channel + 16];
			System.arraycopy(this.interleavedChannels, 0, newChannels, 0, this.interleavedChannels.length);
			newChannels[channel] = handler;
			this.interleavedChannels = newChannels;
		} else {
			this.interleavedChannels[channel] = handler;
		}
	}

	/**
	 * Does nothing when not connected. Layer info is captured before the connection field is
	 * cleared. Pending futures and the keep-alive list are dropped, so a later reply for a dropped
	 * request finds no future and is only logged. The state change fires onSessionStateChanged,
	 * then onDisconnected with an empty reason.
	 */
	public void disconnect() {
		if (this.connection == null) {
			return;
		}

		this.connection.close();
		this.lastProtocolInfo = this.connection.getLayerInfo();
		this.pendingRequests.clear();
		this.sessions.clear();
		this.connection = null;

		setState(SessionState.Disconnected);
	}

	/**
	 * Stops only the executors the constructor created; executors the caller supplied keep running
	 * and are the caller's to stop. Both fields are nulled either way.
	 */
	public void shutdown() {
		if (this.ownsCallbackExecutor && this.callbackExecutor != null) {
			this.callbackExecutor.shutdown();
		}
		if (this.ownsTimerExecutor && this.timerExecutor != null) {
			this.timerExecutor.shutdown();
		}
		this.callbackExecutor = null;
		this.timerExecutor = null;
	}

	/**
	 * The base transport is wrapped in an InterceptingTransport, which gets the configured
	 * interceptor and logger. withDefaults guarantees both values have the expected types, so the
	 * casts hold. The listener is attached to the wrapper, not to the base.
	 */
	private MediaConnection createConnection(MediaConnectionListener connectionListener) {
		final MediaConnection baseConnection = new ConnectionTransport();

		final RoleAdapter messageInterceptor = (RoleAdapter)this.config.get(ConfigKeys.MESSAGE_INTERCEPTOR);
		final ILogger logger = (ILogger)this.config.get(ConfigKeys.LOGGER);
		final InterceptingTransport interceptedConnection = new InterceptingTransport(baseConnection, messageInterceptor, logger);

		interceptedConnection.setListener(connectionListener);

		return interceptedConnection;
	}

	/**
	 * Refuses a request unless the client state is exactly Init, so before connect and after a
	 * disconnect or connection error it throws IllegalStateException.
	 */
	private void checkInitState(RtspMethod method) throws IllegalStateException {
		final SessionState currentState = this.state.get();
		if (currentState != SessionState.Init) {
			throw new IllegalStateException("Operation '" + method.name + "' is not allowed in the '" + currentState + "' state");
		}
	}

	/**
	 * Events fire after the new state is stored, so a listener that calls getState sees the new
	 * value. Example: Init to Disconnected fires onSessionStateChanged(null, Init, Disconnected)
	 * and then onDisconnected; Disconnected to Init fires onConnecting first. Setting the current
	 * state again fires nothing.
	 */
	private void setState(SessionState newState) {
		final SessionState prevState = this.state.get();

		if (prevState == newState) {
			return;
		}

		this.state.set(newState);

		if (prevState == SessionState.Disconnected) {
			this.listener.onConnecting();
		}

		this.listener.onSessionStateChanged(null, prevState, newState);

		if (newState == SessionState.Disconnected) {
			this.listener.onDisconnected("");
		}
	}

	/**
	 * Targets the URL given to connect.
	 */
	private StreamedRequest createRequest(RtspMethod method, Map<RtspHeader, String> headers) {
		return createRequest(method, this.sessionUrl, headers);
	}

	/**
	 * Builds an RTSP/1.0 request. User-Agent comes from the config that withDefaults filled, and
	 * Connection is always Keep-Alive; both are put after the caller's headers are loaded.
	 */
	private StreamedRequest createRequest(RtspMethod method, String url, Map<RtspHeader, String> headers) {
		final StreamedRequest request = new StreamedRequest(method, url, "RTSP/1.0", headers == null ? new ArrayMap<RtspHeader, String>() : new ArrayMap<RtspHeader, String>(headers));

		request.headers.put(RtspHeader.USER_AGENT, (String)this.config.get(ConfigKeys.USER_AGENT));
		request.headers.put(RtspHeader.CONNECTION, "Keep-Alive");

		return request;
	}

	/**
	 * Only futures tied to a Session refresh its keep-alive deadline; this runs for every reply
	 * such a future gets, whatever its status.
	 */
	private void applySessionHeader(Session session, RtspResponse response) {
		if (session == null) {
			return;
		}

		session.setTimeout(RtspMessages.getSessionTimeout(response.headers));
	}

	/**
	 * A Connection: close header in any reply, matched without regard to case, disconnects the
	 * client, which drops all pending futures and sessions.
	 */
	private void closeIfRequested(RtspResponse response) {
		if ("close".equalsIgnoreCase(response.headers.get(RtspHeader.CONNECTION))) {
			disconnect();
		}
	}

	/**
	 * The future is registered under the same request instance that is sent, because onExchange
	 * looks it up by that key, and before it is sent, so that no reply can come first.
	 */
	private <T> ResponseFuture<T> submitRequest(StreamedRequest request, ResponseFuture<T> future) {
		this.pendingRequests.put(request, future);
		this.connection.sendRequest(request, request.body);
		return future;
	}

	/**
	 * Builds a copy of the caller's map, so the caller's map is never modified. The copy takes
	 * writes, so RtspClient can put its interceptor bridge into it before a later connect.
	 */
	private static Map<String, Object> withDefaults(Map<String, Object> config) {
		// A null config yields a map that holds only the defaults.
		final Map<String, Object> newConfig = config == null ? new HashMap<String, Object>() : new HashMap<String, Object>(config);

		// ensureEntry compares classes exactly, so a non-String User-Agent, such as a
		// StringBuilder, is replaced by the default.
		ensureEntry(newConfig, ConfigKeys.USER_AGENT, String.class, "juv-rtsp-client " + getVersion());

		Object loggerValue = newConfig.get(ConfigKeys.LOGGER);
		// A missing value, or one that is not an ILogger, is replaced by a new logger, so the
		// casts in connect and createConnection hold.
		if (loggerValue == null || !(loggerValue instanceof ILogger)) {
			newConfig.put(ConfigKeys.LOGGER, Loggers.createSoLogger(2, "Logger"));
		}

		Object interceptorValue = newConfig.get(ConfigKeys.MESSAGE_INTERCEPTOR);
		// A value that is not a RoleAdapter is replaced by a PassThroughFilter, so the cast in
		// createConnection holds.
		if (interceptorValue == null || !(interceptorValue instanceof RoleAdapter)) {
			newConfig.put(ConfigKeys.MESSAGE_INTERCEPTOR, new PassThroughFilter());
		}

		return newConfig;
	}

	/**
	 * Writes the default when the key is absent, maps to null, or maps to a value whose runtime
	 * class is not exactly type; a subclass counts as a mismatch.
	 */
	private static void ensureEntry(Map<String, Object> config, String key, Class<?> type, Object defaultValue) {
		Object value = config.get(key);

		if (value == null || !value.getClass().equals(type)) {
			config.put(key, defaultValue);
		}
	}

	/**
	 * Re-posts each transport event onto callbackExecutor before passing it to ConnectionListener.
	 * With the default single-thread executor, events are handled one after another in the order
	 * they were posted. Exceptions from request, exchange, interleaved and error handling are
	 * logged, not thrown into the executor.
	 */
	final class AsyncCallbackDispatcher extends NoOpConnectionListener {
		private final MediaConnectionListener callbacks;

		public AsyncCallbackDispatcher(MediaConnectionListener callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		public void onBytesReceived(final long timestamp) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					callbacks.onBytesReceived(timestamp);
				}
			});
		}

		@Override
		public void onPacketReceived(final long packetCount, final long packetSize) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					callbacks.onPacketReceived(packetCount, packetSize);
				}
			});
		}

		@Override
		public void onRequest(final RtspRequest request) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						callbacks.onRequest(request);
					} catch (Exception e) {
						logger.log(3, "Server request processing failure", e, request);
					}
				}
			});
		}

		@Override
		public void onExchange(final RtspRequest request, final RtspResponse response) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						callbacks.onExchange(request, response);
					} catch (Exception e) {
						logger.log(3, "Server response processing failure", e, request, response);
					}
				}
			});
		}

		@Override
		public void onInterleaved(final InterleavedFrame frame) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						callbacks.onInterleaved(frame);
					} catch (Exception e) {
						logger.log(3, "Server interleaved binary data processing failure", e, frame);
					}
				}
			});
		}

		@Override
		public void onError(final String message, final Exception exception) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						callbacks.onError(message, exception);
					} catch (Exception e) {
						logger.log(3, "Server I/O error processing failure", e, message);
					}
				}
			});
		}
	}

	/**
	 * Runs on the callback executor: it completes pending futures, routes interleaved frames,
	 * drives keep-alive and turns connection errors into the Disconnected state. connect makes a
	 * new instance each time.
	 */
	final class ConnectionListener extends NoOpConnectionListener {
		/**
		 * Timestamp of the last keep-alive pass; starting at zero makes the first byte event run a
		 * pass.
		 */
		private long lastKeepAlive = 0;

		@Override
		public void onBytesReceived(long currentTimestamp) {
			// Sessions are checked for keep-alive at most every 1.5 seconds
			if (currentTimestamp - this.lastKeepAlive < 1500) {
				return;
			}
			// Example: a session whose SETUP reply gave a 60-second timeout falls due 58 seconds
			// later. The first pass at or after that point sends a keep-alive, and its reply moves
			// the deadline on again. Sessions not yet due are left alone.
			for (Session session : sessions) {
				if (session.isExpired(currentTimestamp)) {
					session.keepAlive();
				}
			}
			this.lastKeepAlive = currentTimestamp;
		}

		/**
		 * Passes only the first argument on to the client listener; packetSize is not passed on.
		 */
		@Override
		public void onPacketReceived(long currentTimestamp, long packetSize) {
			listener.onBytesReceived(currentTimestamp);
		}

		@Override
		public void onRequest(RtspRequest exchange) {

		}

		/**
		 * The future is looked up by the request object and removed in the same step, so a second
		 * reply for the same request finds nothing and is only logged. complete then runs on this
		 * thread, including the listener callbacks inside parseResponse.
		 */
		@Override
		public void onExchange(RtspRequest request, RtspResponse response) {
			if (request == null) {
				logger.log(2, "Received response for unknown request", null, request, response);
				return;
			}

			@SuppressWarnings("unchecked")
			final ResponseFuture<Object> future = (ResponseFuture<Object>)pendingRequests.remove(request);

			if (future == null) {
				logger.log(2, "Received response for non-in-progress request", null, request, response);
				return;
			}

			future.complete(request, response);
		}

		@Override
		public void onInterleaved(InterleavedFrame frame) {
			// The frame channel indexes the handler array. Frames for channels with no registered
			// handler, or beyond the array, are silently dropped.
			final InterleavedHandler[] handlers = interleavedChannels;
			// The array was read once into a local, so a concurrent setInterleavedChannel that
			// swaps in a larger array cannot change it between the length check and the index.
			final InterleavedHandler handler = frame.channel < handlers.length ? handlers[frame.channel] : null;
			if (handler == null) {
				return;
			}
			handler.handleInterleaved(frame);
		}

		/**
		 * The listener hears of the error first. The state then becomes Disconnected, which also
		 * fires onSessionStateChanged and onDisconnected. Pending futures and sessions are kept,
		 * and the connection is not closed here.
		 */
		@Override
		public void onError(String message, Exception exception) {
			listener.onConnectionError(message);
			setState(SessionState.Disconnected);
		}
	}

	/**
	 * One RTSP session on the shared connection, with a state separate from the client's. Futures
	 * bound to it call updateState on replies, and the id from the latest such reply goes into a
	 * Session header on each request the session builds.
	 */
	final class Session implements RtspSession {
		private final MediaDescription presentation;
		private String sessionId = null;
		/**
		 * Starts in Init; checkState gates play, record, pause and teardown on this value.
		 */
		private SessionState state = SessionState.Init;
		/**
		 * Time in ms at or after which isExpired returns true. It stays zero until the first bound
		 * reply sets a timeout.
		 */
		private long timeoutDeadline = 0;

		public Session(MediaDescription presentation) {
			this.presentation = presentation;
		}

		/**
		 * The session id is overwritten from each reply passed in. Moving to Init removes the
		 * session from the keep-alive list, and moving to Ready adds it once; Playing and
		 * Recording leave membership as it is. The listener hears of the change before the list is
		 * updated.
		 */
		public void updateState(SessionState newState, RtspResponse response) {
			this.sessionId = RtspMessages.getSessionId(response.headers);

			final SessionState prevState = this.state;

			this.state = newState;
			listener.onSessionStateChanged(this, prevState, newState);

			switch (newState) {
				case Init: {
					sessions.remove(this);
					break;
				}
				case Ready: {
					if (!sessions.contains(this)) {
						sessions.add(this);
					}
					break;
				}
			}
		}

		/**
		 * The timeout is in seconds. Example: 60 gives a deadline 58000 ms from now.
		 */
		public void setTimeout(int timeout) {
			// Keep-alive is due two seconds before the session timeout runs out
			this.timeoutDeadline = System.currentTimeMillis() + ((timeout - 2) * 1000);
		}

		public boolean isExpired(long currentTimestamp) {
			return currentTimestamp >= this.timeoutDeadline;
		}

		/**
		 * Sends requestMethod, GET_PARAMETER by default, with no body and with this session's id.
		 * Its future is bound to this session, so the reply refreshes the deadline.
		 */
		public void keepAlive() {
			final StreamedRequest request = createRequest(this.presentation, requestMethod);
			submitRequest(request, new GetParameterFuture(this));
		}

		@Override
		public MediaDescription getMediaInfo() {
			return this.presentation;
		}

		@Override
		public SessionState getState() {
			return this.state;
		}

		@Override
		public String getSessionId() {
			return this.sessionId;
		}

		/**
		 * Addressed to the presentation name, with no state check. The future is bound to this
		 * session, so its reply refreshes the deadline.
		 */
		@Override
		public ResponseFuture<Map<String, String>> getParameters(String parameter) throws IllegalStateException {
			final StreamedRequest request = createRequest(this.presentation, RtspMethod.GET_PARAMETER);
			request.body = RtspMessages.textLines(parameter);
			return submitRequest(request, new GetParameterFuture(this));
		}

		/**
		 * Makes the same argument checks as the client-level version but no state check. Its
		 * future has no session, so the reply neither refreshes the deadline nor changes the
		 * state.
		 */
		@Override
		public ResponseFuture<StatusCode> setParameter(String parameter, String value) throws IllegalStateException {
			if (parameter == null || parameter.trim().length() == 0) {
				throw new IllegalArgumentException("Parameter 'parameter' is null or empty");
			}
			if (value == null) {
				throw new IllegalArgumentException("Parameter 'value' is null");
			}

			final StreamedRequest request = createRequest(this.presentation, RtspMethod.SET_PARAMETER);

			request.body = RtspMessages.headerLine(parameter, value);

			return submitRequest(request, new SetParameterFuture());
		}

		/**
		 * Requires the client, not this session, to be in Init, and is addressed to the track's
		 * control URL. A reply that passes checkStatus moves the session from Init or Ready to
		 * Ready, which puts it in the keep-alive list.
		 */
		@Override
		public ResponseFuture<StatusCode> setup(MediaDescription.MediaTrack media, int port) throws IllegalStateException {
			if (media == null) {
				throw new IllegalArgumentException("Parameter 'media' is null");
			}
			if (port < 0 || port > 65535) {
				throw new IllegalArgumentException("Parameter 'port' is invalid: " + port);
			}

			checkInitState(RtspMethod.SETUP);

			final StreamedRequest request = createMediaRequest(media, RtspMethod.SETUP, null);

			// Ports below 255 are treated as interleaved channel numbers on the RTSP connection.
			// Larger ports request unicast transport. The announced presentation is set up to
			// record (RFC 2326: without a mode the server plays).
			request.headers.put(RtspHeader.TRANSPORT, (port < 255 ? TransportFactory.interleavedTransport(port) : TransportFactory.unicastTransport(port))
					+ (this.presentation == announced ? ";mode=record" : ""));

			return submitRequest(request, new SetupFuture(this));
		}

		/**
		 * Allowed from Ready, Playing or Recording; a passing reply moves the session to Playing.
		 */
		@Override
		public ResponseFuture<StatusCode> play(Object... objects) throws IllegalStateException {
			checkState(RtspMethod.PLAY, SessionState.Ready, SessionState.Playing, SessionState.Recording);
			final StreamedRequest request = createRequest(this.presentation, RtspMethod.PLAY);
			return submitRequest(request, new PlayFuture(this));
		}

		/**
		 * Allowed from Ready or Recording; a passing reply moves the session to Recording.
		 */
		@Override
		public ResponseFuture<StatusCode> record() throws IllegalStateException {
			checkState(RtspMethod.RECORD, SessionState.Ready, SessionState.Recording);
			final StreamedRequest request = createRequest(this.presentation, RtspMethod.RECORD);
			return submitRequest(request, new RecordFuture(this));
		}

		/**
		 * Allowed while Playing or Recording; a passing reply returns the session to Ready.
		 */
		@Override
		public ResponseFuture<StatusCode> pause() throws IllegalStateException {
			checkState(RtspMethod.PAUSE, SessionState.Playing, SessionState.Recording);
			final StreamedRequest request = createRequest(this.presentation, RtspMethod.PAUSE);
			return submitRequest(request, new PauseFuture(this));
		}

		/**
		 * Allowed in any of the four session states; a passing reply returns the session to Init
		 * and removes it from the keep-alive list.
		 */
		@Override
		public ResponseFuture<StatusCode> teardown() throws IllegalStateException {
			checkState(RtspMethod.TEARDOWN, SessionState.Init, SessionState.Ready, SessionState.Playing, SessionState.Recording);
			final StreamedRequest request = createRequest(this.presentation, RtspMethod.TEARDOWN);
			return submitRequest(request, new TeardownFuture(this));
		}

		/**
		 * Checks the session's own state, not the client's.
		 */
		private void checkState(RtspMethod method, SessionState... allowedStates) throws IllegalStateException {
			if (!ArrayUtils.contains(allowedStates, getState())) {
				throw new IllegalStateException("Operation '" + method.name + "' is not allowed in the '" + getState() + "' state");
			}
		}

		/**
		 * Addressed to the track's control URL; the Session header carries this session's id.
		 */
		private StreamedRequest createMediaRequest(MediaDescription.MediaTrack media, RtspMethod method, Map<RtspHeader, String> headers) {
			final StreamedRequest request = RtspClient2.this.createRequest(method, media.getControl(), headers);
			addSessionHeader(request, media.getSession());
			return request;
		}

		private StreamedRequest createRequest(MediaDescription presentation, RtspMethod method) {
			return createRequest(presentation, method, null);
		}

		private StreamedRequest createRequest(MediaDescription presentation, RtspMethod method, Map<RtspHeader, String> headers) {
			final StreamedRequest request = RtspClient2.this.createRequest(method, presentation.getName(), headers);
			addSessionHeader(request, presentation);
			return request;
		}

		/**
		 * Adds nothing until a reply has given this session an id, so the first SETUP goes out
		 * without a Session header.
		 */
		private void addSessionHeader(StreamedRequest request, MediaDescription session) {
			if (this.sessionId == null) {
				return;
			}

			request.headers.put(RtspHeader.SESSION, this.sessionId);
		}
	}

	final class TeardownFuture extends ResponseFuture<StatusCode> {
		public TeardownFuture(Session session) {
			super(session);
		}

		/**
		 * onTeardown is called before checkStatus, so it sees failing replies too; only a passing
		 * reply returns the session to Init.
		 */
		protected StatusCode handleTeardown(RtspResponse response) throws ExecutionException {
			listener.onTeardown(getRequest(), response);
			checkStatus(response);
			notifySession(SessionState.Init, response);
			return response.status;
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handleTeardown(response);
		}
	}

	final class SetupFuture extends ResponseFuture<StatusCode> {
		public SetupFuture(Session session) {
			super(session);
		}

		/**
		 * A session already Playing or Recording keeps its state after a passing SETUP reply.
		 */
		protected StatusCode handleSetup(RtspResponse response) throws ExecutionException {
			listener.onSetup(getRequest(), response);

			checkStatus(response);

			switch (getSessionState()) {
				case Init:
				case Ready: {
					notifySession(SessionState.Ready, response);
					break;
				}
			}

			return response.status;
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handleSetup(response);
		}
	}

	final class SetParameterFuture extends ResponseFuture<StatusCode> {
		/**
		 * This future carries no session, so a redirect has no session state to reset.
		 */
		protected StatusCode handleSetParameter(RtspResponse response) throws ExecutionException {
			listener.onSetParameter(getRequest(), response);
			return checkStatus(response);
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handleSetParameter(response);
		}
	}

	final class RecordFuture extends ResponseFuture<StatusCode> {
		public RecordFuture(Session session) {
			super(session);
		}

		/**
		 * Recording is entered only after checkStatus passes; a redirect resets the session to
		 * Init instead.
		 */
		protected StatusCode handleRecord(RtspResponse response) throws ExecutionException {
			listener.onRecord(getRequest(), response);
			checkStatus(response);
			notifySession(SessionState.Recording, response);
			return response.status;
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handleRecord(response);
		}
	}

	final class PlayFuture extends ResponseFuture<StatusCode> {
		public PlayFuture(Session session) {
			super(session);
		}

		/**
		 * Playing is entered only after checkStatus passes; a redirect resets the session to Init
		 * instead.
		 */
		protected StatusCode handlePlay(RtspResponse response) throws ExecutionException {
			listener.onPlay(getRequest(), response);
			checkStatus(response);
			notifySession(SessionState.Playing, response);
			return response.status;
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handlePlay(response);
		}
	}

	final class PauseFuture extends ResponseFuture<StatusCode> {
		public PauseFuture(Session session) {
			super(session);
		}

		/**
		 * A passing reply returns the session to Ready, where it stays in the keep-alive list.
		 */
		protected StatusCode handlePause(RtspResponse response) throws ExecutionException {
			listener.onPause(getRequest(), response);
			checkStatus(response);
			notifySession(SessionState.Ready, response);
			return response.status;
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handlePause(response);
		}
	}

	final class OptionsFuture extends ResponseFuture<String[]> {
		/**
		 * Methods are read from the reply headers before the status check, so the listener gets
		 * them even for an error reply while the future fails.
		 */
		protected String[] handleOptions(RtspResponse response) throws ExecutionException {
			final String[] methods = RtspMessages.getPublicMethods(response.headers);
			listener.onOptionsResult(getRequest(), response, methods);
			checkStatus(response);
			return methods;
		}

		@Override
		protected String[] parseResponse(RtspResponse response) throws ExecutionException {
			return handleOptions(response);
		}
	}

	final class GetParameterFuture extends ResponseFuture<Map<String, String>> {
		public GetParameterFuture() {
		}

		public GetParameterFuture(Session session) {
			super(session);
		}

		/**
		 * A reply without a body yields an empty map. When the future is bound to a Session, as
		 * for keep-alive, a redirect resets that session to Init.
		 */
		protected Map<String, String> handleGetParameter(RtspResponse response) throws ExecutionException {
			final Map<String, String> headerParameters = (response instanceof BodiedResponse) ? RtspMessages.parseBodyParameters((BodiedResponse)response) : new HashMap<String, String>(1);
			listener.onGetParameterResult(getRequest(), response, headerParameters);
			checkStatus(response);
			return headerParameters;
		}

		@Override
		protected Map<String, String> parseResponse(RtspResponse response) throws ExecutionException {
			return handleGetParameter(response);
		}
	}

	final class DescribeFuture extends ResponseFuture<MediaDescription> {
		/**
		 * Parses SDP only when the reply has a body. The listener gets the result, possibly null,
		 * before checkStatus can fail the future.
		 */
		protected MediaDescription handleDescribe(RtspResponse response) throws ExecutionException {
			MediaDescription describe = (response instanceof BodiedResponse) ? RtspMessages.parseSdpFromResponse(response) : null;
			listener.onDescribeResult(getRequest(), response, describe);
			checkStatus(response);
			return describe;
		}

		@Override
		protected MediaDescription parseResponse(RtspResponse response) throws ExecutionException {
			return handleDescribe(response);
		}
	}

	final class AnnounceFuture extends ResponseFuture<StatusCode> {
		/**
		 * The listener is told before the status is checked; this future has no session for a
		 * redirect to reset.
		 */
		protected StatusCode handleAnnounce(RtspResponse response) throws ExecutionException {
			listener.onAnnounce(getRequest(), response);
			return checkStatus(response);
		}

		@Override
		protected StatusCode parseResponse(RtspResponse response) throws ExecutionException {
			return handleAnnounce(response);
		}
	}


	final class RawResponseFuture extends ResponseFuture<RtspResponse> {
		/**
		 * Returns the reply itself, so only the status check can fail the future.
		 */
		protected RtspResponse handleRawResponse(RtspResponse response) throws ExecutionException {
			checkStatus(response);
			return response;
		}

		@Override
		protected RtspResponse parseResponse(RtspResponse response) throws ExecutionException {
			return handleRawResponse(response);
		}
	}

	/**
	 * Reads the connection field on each write, so after a reconnect handlers send on the new
	 * connection. Each frame is tagged with the channel fixed at registration.
	 */
	final class InterleavedWriter implements InterleavedHandler.DataSink {
		private final int channel;

		public InterleavedWriter(int channel) {
			this.channel = channel;
		}

		public void onData(byte[] data, int offset, int length) {
			connection.sendInterleaved(new InterleavedFrame(this.channel, data, offset, length));
		}
	}

	/**
	 * No-op listener used when none is set. Its request callbacks answer with an empty map and an
	 * empty method list.
	 */
	public static class DefaultListener implements ClientListener {

		@Override
		public void onConnecting() {
		}

		@Override
		public void onSessionStateChanged(RtspSession session, SessionState oldState, SessionState newState) {
		}

		@Override
		public void onBytesReceived(long currentTimestamp) {
		}

		@Override
		public void onConnectionError(String error) {
		}

		@Override
		public void onDisconnected(String reason) {
		}

		@Override
		public void onResponse(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onAnnounce(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onDescribeResult(RtspRequest request, RtspResponse response, MediaDescription result) {
		}

		@Override
		public void onGetParameterResult(RtspRequest request, RtspResponse response, Map<String, String> result) {
		}

		@Override
		public void onOptionsResult(RtspRequest request, RtspResponse response, String[] methods) {
		}

		@Override
		public void onPause(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onPlay(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onRecord(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onSetParameter(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onSetup(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onTeardown(RtspRequest request, RtspResponse response) {
		}

		@Override
		public void onRequest(RtspRequest request) throws ErrorResponseException {
		}

		@Override
		public void onAnnounceRequest(RtspRequest request, MediaDescription mediaDescription) throws ErrorResponseException {
		}

		@Override
		public Map<String, String> onGetParameterRequest(RtspRequest request, String[] parameters) throws ErrorResponseException {
			return new HashMap<String, String>();
		}

		@Override
		public String[] onOptionsRequest(RtspRequest request) throws ErrorResponseException {
			return new String[0];
		}

		@Override
		public void onSetParameterRequest(RtspRequest request, String parameter, String value) throws ErrorResponseException {
		}

	}

	/**
	 * Carries the status that a request callback wants sent back.
	 */
	public static class ErrorResponseException extends Exception {
		private static final long serialVersionUID = -4117894276191564732L;
		public final StatusCode status;

		public ErrorResponseException(StatusCode status) {
			this.status = status;
		}
	}

	/**
	 * Keys of the config map. withDefaults fills USER_AGENT, LOGGER and MESSAGE_INTERCEPTOR when
	 * they are missing or have the wrong type.
	 */
	public static final class ConfigKeys {
		public static final String USER_AGENT = "userAgent";
		public static final String MESSAGE_INTERCEPTOR = "messageInterceptor";
		public static final String LOGGER = "logger";
		public static final String PROXY = "proxy";
		private ConfigKeys() {
		}
	}

	/**
	 * Reply callbacks run on the callback executor inside each future's parse step, before the
	 * status check, so they also see failing replies.
	 */
	public interface ClientListener {
		public void onConnecting();
		public void onSessionStateChanged(RtspSession session, SessionState oldState, SessionState newState);
		public void onBytesReceived(long currentTimestamp);
		public void onConnectionError(String error);
		public void onDisconnected(String reason);
		public void onResponse(RtspRequest request, RtspResponse response);
		public void onAnnounce(RtspRequest request, RtspResponse response);
		public void onDescribeResult(RtspRequest request, RtspResponse response, MediaDescription result);
		public void onGetParameterResult(RtspRequest request, RtspResponse response, Map<String, String> result);
		public void onOptionsResult(RtspRequest request, RtspResponse response, String[] methods);
		public void onPause(RtspRequest request, RtspResponse response);
		public void onPlay(RtspRequest request, RtspResponse response);
		public void onRecord(RtspRequest request, RtspResponse response);
		public void onSetParameter(RtspRequest request, RtspResponse response);
		public void onSetup(RtspRequest request, RtspResponse response);
		public void onTeardown(RtspRequest request, RtspResponse response);
		public void onRequest(RtspRequest request) throws ErrorResponseException;
		public void onAnnounceRequest(RtspRequest request, MediaDescription mediaDescription) throws ErrorResponseException;
		public Map<String, String> onGetParameterRequest(RtspRequest request, String[] parameters) throws ErrorResponseException;
		public String[] onOptionsRequest(RtspRequest request) throws ErrorResponseException;
		public void onSetParameterRequest(RtspRequest request, String parameter, String value) throws ErrorResponseException;
	}

	/**
	 * setDataSink is called at registration with a writer for that channel; handleInterleaved
	 * receives inbound frames on the callback executor.
	 */
	public interface InterleavedHandler {
		public void setDataSink(DataSink dataSink);
		public void handleInterleaved(InterleavedFrame frame);

		public interface DataSink {
			void onData(byte[] data, int offset, int length);
		}	}

	/**
	 * Completed once by ConnectionListener when the matching reply arrives, and never cancellable.
	 * isDone means a reply was stored even if parsing failed, so get throws the stored
	 * ExecutionException while awaitResponse still returns the reply.
	 */
	public abstract class ResponseFuture<T> implements Future<T> {
		private final Object lock = new Object();

		private Session session = null;
		private volatile RtspRequest request = null;
		private volatile RtspResponse response = null;
		/**
		 * failure and result are written before response is set under the lock in complete, so a
		 * waiter that sees isDone finds them in place.
		 */
		private ExecutionException failure = null;
		private T result = null;

		public ResponseFuture() {
		}

		public ResponseFuture(Session session) {
			this.session = session;
		}

		/**
		 * Waits only for the reply and ignores any parse failure, so it never throws
		 * ExecutionException.
		 */
		public final RtspResponse awaitResponse() throws InterruptedException, ExecutionException {
			synchronized (this.lock) {
				while (!isDone()) {
					this.lock.wait();
				}
			}
			return this.response;
		}

		public final RtspResponse awaitResponseWithTimeout(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// The wait ends timeout + 1 ms from now for the same reason as in get(long, TimeUnit).
			// A zero timeout must not turn into an unbounded wait(0).
			long waitTime = unit.toMillis(timeout) + 1;
			final long deadline = java.lang.System.currentTimeMillis() + waitTime;
			synchronized (this.lock) {
				while (waitTime > 0 && !isDone()) {
					this.lock.wait(waitTime);
					waitTime = deadline - java.lang.System.currentTimeMillis();
				}
			}

			// A timeout is detected by a still-null response, not by the elapsed time.
			if (this.response == null) {
				throw new TimeoutException();
			}

			return this.response;
		}

		public RtspResponse getResponse() {
			return this.response;
		}

		@Override
		public final boolean isCancelled() {
			return false;
		}

		@Override
		public final boolean isDone() {
			return this.response != null;
		}

		@Override
		public final boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public final T get() throws InterruptedException, ExecutionException {
			synchronized (this.lock) {
				while (!isDone()) {
					this.lock.wait();
				}
			}
			if (this.failure != null) {
				throw this.failure;
			}

			return this.result;
		}

		@Override
		public final T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			final long startTime = java.lang.System.currentTimeMillis();

			// Example: a timeout of 0 gives waitTime 1, so the wait lasts about 1 ms instead of
			// becoming wait(0), which blocks until notified.
			long waitTime = unit.toMillis(timeout) + 1;

			while (waitTime > 0 && !isDone()) {
				synchronized (this.lock) {
					this.lock.wait(waitTime);
				}
				waitTime -= (java.lang.System.currentTimeMillis() - startTime);
			}

			// A reply that arrived but failed parsing is reported as ExecutionException, not as a
			// timeout.
			if (this.response == null) {
				throw new TimeoutException();
			}
			if (this.failure != null) {
				throw this.failure;
			}

			return this.result;
		}

		protected final RtspRequest getRequest() {
			return this.request;
		}

		/**
		 * Order matters here. The request is stored first because the parse handlers read
		 * getRequest(). The session timeout is refreshed before parsing. A Connection: close
		 * disconnect runs after the result or failure is recorded. The response, which isDone()
		 * keys off, is stored last under the lock as the waiters are woken, so they find the
		 * result in place.
		 */
		protected void complete(RtspRequest request, RtspResponse response) {
			this.request = request;

			applySessionHeader(this.session, response);

			try {
				this.result = parseResponse(response);
			} catch (ExecutionException e) {
				this.failure = e;
			}

			closeIfRequested(response);

			synchronized (this.lock) {
				this.response = response;
				this.lock.notifyAll();
			}
		}

		/**
		 * Runs on the thread that calls complete. It returns the typed result or throws
		 * ExecutionException, which get rethrows.
		 */
		abstract protected T parseResponse(RtspResponse response) throws ExecutionException;

		/**
		 * Example: 302 gives 3, so the bound session goes to Init and the request fails; 404 and
		 * 503 fail without a state change; 200 gives 2 and its status is returned, as are 1xx
		 * codes.
		 */
		protected StatusCode checkStatus(RtspResponse response) throws ExecutionException {
			// Redirects reset the session; client and server errors only fail the request
			switch (response.status.code / 100) {
				case 3: {
					notifySession(SessionState.Init, response);
					break;
				}
				case 4:
				case 5: {
					break;
				}
				default: {
					return response.status;
				}
			}
			throw new ExecutionException("Status code is " + response.status, null);
		}

		/**
		 * Reports Init for futures that have no session.
		 */
		protected SessionState getSessionState() {
			return this.session == null ? SessionState.Init : this.session.getState();
		}

		/**
		 * Futures with no session make no state change.
		 */
		protected void notifySession(SessionState state, RtspResponse response) {
			if (this.session == null) {
				return;
			}
			this.session.updateState(state, response);
		}

	}
}
