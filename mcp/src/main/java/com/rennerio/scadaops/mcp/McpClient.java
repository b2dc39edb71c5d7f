/*
 * Talks JSON-RPC to one MCP endpoint, negotiating a session on first use and then sending requests
 * such as tool listings and tool calls, each bounded by a caller-supplied deadline. connect runs
 * initialize under the lock. initialize tries a Streamable HTTP POST and, when that answer says
 * the transport is wrong, opens a LegacyStream whose background reader completes futures keyed by
 * request id. request funnels through send, which either posts the message and reads the reply
 * from a JSON body or an event stream, or hands the message to the legacy stream. A dropped
 * session surfaces as Expired and is retried once after reset. The fields session, sessionId and
 * legacy are shared under lock, and every network step turns deadlines, HTTP statuses and I/O
 * errors into Failure codes.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * A minimal Model Context Protocol client over Streamable HTTP with the
 * legacy HTTP+SSE transport as a fallback.
 *
 * <p>A connection starts at Streamable HTTP: POST {@code initialize} first,
 * and <em>only a 400/404/405 answer</em> falls back to the legacy GET
 * stream to discover the message endpoint. Timeouts and reachability
 * errors propagate instead.</p>
 *
 * <p>Server-initiated requests are answered with {@code ping} or "method
 * not found"; notifications and malformed lines are ignored. A 404 on a
 * request that carried a session id means the server dropped the session,
 * so the caller re-initializes once and replays.</p>
 */
final class McpClient implements AutoCloseable {

    /**
     * Only DEBUG entries are written, for failures that are otherwise mapped to Failure codes or
     * swallowed.
     */
    private static final System.Logger LOG = System.getLogger(McpClient.class.getName());

    /** Protocol versions this client speaks, newest first. */
    static final List<String> SUPPORTED =
            List.of("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05");
    /** Cap on one parsed JSON-RPC message or stream event. */
    static final int MAX_MESSAGE_BYTES = 8 * 1024 * 1024;
    /** Total bytes accepted from one streamed answer. */
    static final long MAX_STREAM_BYTES = 32L * 1024 * 1024;
    /** Bounds a cursor-following listing against a server that never ends. */
    static final int MAX_PAGES = 100;
    /**
     * Total tools accepted across all pages of one listTools call: the 1000th is kept and the
     * 1001st fails.
     */
    static final int MAX_TOOLS = 1000;

    /** How an initialized session talks. */
    enum Transport { STREAMABLE_HTTP, HTTP_SSE }

    /** A session's negotiated state. Available after {@link #connect}. */
    record Session(Transport transport, String protocolVersion, String serverName) { }

    /** The server dropped the session; reset and replay once. */
    private static final class Expired extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Expired() {
            // No message, cause, suppression or stack trace is recorded, because these exceptions
            // only signal between methods of this class and are never shown to a user.
            super(null, null, false, false);
        }
    }

    /** The endpoint has no Streamable HTTP transport; try the legacy one. */
    private static final class Legacy extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Legacy() {
            super(null, null, false, false);
        }
    }

    /** Cancels a hard read timeout once the stream body was consumed. */
    interface Watchdog extends AutoCloseable {
        /**
         * Narrowed to throw nothing, so it can be closed in a finally block without handling
         * IOException.
         */
        @Override
        void close();
    }

    private final HttpClient http;
    private final URI endpoint;
    /**
     * May be null, meaning no Authorization header; otherwise it is asked again for every request
     * built, and a null token also skips the header.
     */
    private final Supplier<String> bearer;
    /**
     * All deadline checks read this clock, so a fixed clock makes timeouts deterministic.
     */
    private final Clock clock;
    /**
     * Runs the watchdog tasks that close a response body once its deadline passes.
     */
    private final ScheduledExecutorService timer;
    /**
     * Request ids start at 1 and come from this single counter for both transports, so a pending
     * legacy id is never reused while its request is still waiting.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Guards session, sessionId and legacy; Java monitors are reentrant, so reset can be called
     * from code already holding it.
     */
    private final Object lock = new Object();

    /**
     * Null until initialize succeeds, and again after reset or close.
     */
    private Session session;
    /**
     * Set only from an initialize answer over Streamable HTTP, and only when the server sent the
     * header.
     */
    private String sessionId;
    /**
     * Non-null only while the session uses the HTTP_SSE transport.
     */
    private LegacyStream legacy;
    private volatile boolean closed;

    McpClient(HttpClient http, URI endpoint, Supplier<String> bearer, Clock clock,
            ScheduledExecutorService timer) {
        this.http = Objects.requireNonNull(http);
        this.endpoint = Objects.requireNonNull(endpoint);
        // Not checked for null, because a null supplier means the server needs no credentials.
        this.bearer = bearer;
        this.clock = Objects.requireNonNull(clock);
        this.timer = Objects.requireNonNull(timer);
    }

    /** Connects on first use; returns promptly afterwards. */
    Session connect(Instant deadline) {
        // Holding the lock across the whole handshake makes concurrent first callers wait and then
        // share one session. If initialize throws, session stays null and the next caller tries
        // again.
        synchronized (lock) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "the client is closed");
            }
            if (session == null) {
                initialize(deadline);
            }
            return session;
        }
    }

    /** Reads {@code tools/list}, following cursors. */
    List<Map<String, Object>> listTools(Instant deadline) {
        var tools = new ArrayList<Map<String, Object>>();
        String cursor = null;
        // A page is one request: a first call without a cursor, then one per cursor, so at most
        // MAX_PAGES round trips are made.
        for (var page = 0; page < MAX_PAGES; page++) {
            Map<String, Object> params = new LinkedHashMap<>();
            if (cursor != null) {
                params.put("cursor", cursor);
            }
            var result = request("tools/list", params, deadline);
            // A missing or non-array tools field fails the whole listing, even on a later page,
            // and discards the tools already collected.
            if (!(result.get("tools") instanceof List<?> listed)) {
                throw malformed("tools/list answered without a tools array");
            }
            for (var t : listed) {
                if (!(t instanceof Map<?, ?> tool)) {
                    throw malformed("tools/list answered a non-object");
                }
                // The check runs before the add, so exactly MAX_TOOLS entries are accepted.
                if (tools.size() == MAX_TOOLS) {
                    throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                            "the server lists over " + MAX_TOOLS + " tools");
                }
                tools.add(cast(tool));
            }
            // A missing, non-string or empty nextCursor ends the listing. For example, pages
            // answering cursors "a", then "b", then none make three requests.
            if (!(result.get("nextCursor") instanceof String next) || next.isEmpty()) {
                return tools;
            }
            cursor = next;
        }
        // Reached only when the 100th page still named a next cursor.
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                "the server lists over " + MAX_PAGES + " pages of tools");
    }

    /** Sends {@code tools/call}; the caller decides how to read the result. */
    Map<String, Object> callTool(String name, Object arguments, Instant deadline) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", name);
        // Passed through unchanged, so the caller's value must be something Json.render can
        // serialize.
        params.put("arguments", arguments);
        return request("tools/call", params, deadline);
    }

    /**
     * Sends a request on a connected session, returning the {@code result}
     * object; a 404 on a session-carrying request resets the session and
     * replays exactly once.
     */
    Map<String, Object> request(String method, Map<String, Object> params, Instant deadline) {
        // Remembers which session this attempt used, so that an expiry only tears down that
        // session.
        var current = connect(deadline);
        try {
            return send(current, method, params, deadline);
        } catch (Expired expired) {
            synchronized (lock) {
                // Identity comparison: if another thread already reset and reconnected, its fresh
                // session is kept rather than discarded.
                if (session == current) {
                    reset();
                }
            }
            // The replay sits outside the try, so a second Expired or any other failure reaches
            // the caller. The request is therefore sent at most twice, each time with a new id
            // from send.
            return send(connect(deadline), method, params, deadline);
        }
    }

    /**
     * Returns null before the first connect and after reset or close.
     */
    Session session() {
        synchronized (lock) {
            return session;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Set first, so connect rejects new work even while the session is being torn down.
            closed = true;
            if (session != null && session.transport() == Transport.STREAMABLE_HTTP
                    && sessionId != null) {
                // Only a Streamable HTTP session with a server-assigned id has something to end on
                // the server. The DELETE is fired asynchronously so that close never waits on the
                // network.
                terminate(sessionId);
            }
            // Also closes a legacy stream, which makes its reader thread fail every pending
            // request.
            reset();
        }
    }

    /** Forgets the session so the next {@link #connect} starts fresh. */
    void reset() {
        synchronized (lock) {
            session = null;
            sessionId = null;
            // Closing the stream ends the reader thread; its finally block completes any waiting
            // futures exceptionally.
            if (legacy != null) {
                legacy.close();
            }
            legacy = null;
        }
    }

    /* ---- connection ---- */

    private void initialize(Instant deadline) {
        Map<String, Object> params = new LinkedHashMap<>();
        // Offers the newest version; the server may answer with any older one, which is accepted
        // when it is in SUPPORTED.
        params.put("protocolVersion", SUPPORTED.get(0));
        params.put("capabilities", Map.of());
        params.put("clientInfo", Map.of("name", "SCADAOps", "version", "0.1"));

        Map<String, Object> result;
        Transport transport;
        try {
            // Throws Legacy only for a 400, 404 or 405 answer; timeouts, 401 and 429 propagate
            // from here and end the connect attempt.
            result = postInitialize(params, deadline);
            transport = Transport.STREAMABLE_HTTP;
        } catch (Legacy legacyOnly) {
            // Assigned to the field before the initialize request, so a reset after a bad version
            // answer still closes the stream.
            legacy = LegacyStream.open(this, deadline);
            // The legacy path takes its id from the shared counter, the same as every other
            // request.
            try {
                result = legacy.request(message(ids.incrementAndGet(), "initialize", params), deadline);
            } catch (RuntimeException e) {
                reset();
                throw e;
            }
            transport = Transport.HTTP_SSE;
        }

        var version = result.get("protocolVersion") instanceof String v ? v : null;
        // A missing, non-string or unlisted version resets the state (closing any legacy stream)
        // and fails with UNSUPPORTED, quoting at most 32 cleaned characters of the answer.
        if (version == null || !SUPPORTED.contains(version)) {
            reset();
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "the server answered an unsupported protocol version " + text(version, 32));
        }
        String server = null;
        // The server name is optional and stays null when serverInfo or its name is absent or not
        // a string.
        if (result.get("serverInfo") instanceof Map<?, ?> info
                && info.get("name") instanceof String n) {
            server = text(n, 128);
        }
        // Recorded before the notification is sent, so later requests carry the negotiated version
        // header.
        session = new Session(transport, version, server);

        // The lifecycle requires this notification before anything else.
        Map<String, Object> initialized = new LinkedHashMap<>();
        initialized.put("jsonrpc", "2.0");
        initialized.put("method", "notifications/initialized");
        try {
            if (transport == Transport.STREAMABLE_HTTP) {
                // any is false, so an answer other than 200, 202 or 204 fails the connect.
                post(session, initialized, deadline, false);
            } else {
                legacy.post(initialized, deadline);
            }
        } catch (RuntimeException e) {
            reset();
            throw e;
        }
    }

    /** Streamable-HTTP initialize; only a 400/404/405 means "wrong
     *  transport", everything else (including 401/429) is a real answer. */
    private Map<String, Object> postInitialize(Map<String, Object> params, Instant deadline) {
        var id = ids.incrementAndGet();
        // Neither a session id nor a version header is sent, since nothing has been negotiated
        // yet.
        var request = postRequest(null, null, message(id, "initialize", params), deadline);
        var response = send(request, deadline);
        var status = response.statusCode();
        // Example: a 405 is drained and becomes Legacy, while a 401 goes on to answer and becomes
        // PERMISSION_DENIED.
        if (status == 400 || status == 404 || status == 405) {
            drain(response);
            throw new Legacy();
        }
        // Read before the body, so a badly formed session header fails the handshake even if the
        // body is valid.
        try {
            sessionId = sessionHeader(response);
        } catch (Failure f) {
            drain(response);
            throw f;
        }
        // A null session means server requests arriving on an initialize event stream are skipped
        // instead of answered.
        return answer(null, response, id, deadline);
    }

    private String sessionHeader(HttpResponse<?> response) {
        var id = response.headers().firstValue("Mcp-Session-Id").orElse(null);
        if (id == null) {
            return null;
        }
        // Rejects an empty value, anything over 1024 characters, spaces, control characters and
        // non-ASCII. Only code points 0x21 to 0x7E pass.
        if (id.isEmpty() || id.length() > 1024 || !id.chars().allMatch(c -> c >= 0x21 && c < 0x7f)) {
            throw malformed("the session id is not visible ASCII");
        }
        return id;
    }

    /* ---- requests ---- */

    private Map<String, Object> send(Session current, String method,
            Map<String, Object> params, Instant deadline) {
        // Every attempt takes a fresh id, so a replay after Expired never reuses the id of the
        // failed attempt.
        var id = ids.incrementAndGet();
        var message = message(id, method, params);
        if (current.transport() == Transport.HTTP_SSE) {
            LegacyStream stream;
            // Only the reference is read under the lock; the wait for the reply happens outside
            // it, so other callers are not blocked meanwhile.
            synchronized (lock) {
                stream = legacy;
            }
            // A stream that ended is treated like an expired session, which makes request reset it
            // and reconnect once.
            if (stream == null || stream.ended()) {
                throw new Expired();
            }
            return stream.request(message, deadline);
        }
        // May send no session header at all if the server never assigned an id.
        var request = postRequest(current, currentSessionId(), message, deadline);
        var response = send(request, deadline);
        // A 404 counts as expiry only if this request actually carried a session id. Otherwise it
        // reaches answer and becomes an UNAVAILABLE failure.
        if (response.statusCode() == 404 && request.headers().firstValue("Mcp-Session-Id").isPresent()) {
            drain(response);
            throw new Expired();
        }
        return answer(current, response, id, deadline);
    }

    private String currentSessionId() {
        synchronized (lock) {
            return sessionId;
        }
    }

    /** A POST whose body the caller expects to ignore (202/204 notices). */
    private void post(Session current, Map<String, Object> message, Instant deadline, boolean any) {
        var request = postRequest(current, currentSessionId(), message, deadline);
        var response = send(request, deadline);
        // Drained before the status is checked, so the connection is released on both paths.
        drain(response);
        var status = response.statusCode();
        if (status != 202 && status != 200 && status != 204 && !any) {
            throw status(status);
        }
    }

    private HttpRequest postRequest(Session current, String session,
            Map<String, Object> message, Instant deadline) {
        // remaining throws TIMEOUT if the deadline has already passed, so no request is started
        // late. Both content types are accepted because the server may answer either way.
        var b = HttpRequest.newBuilder(endpoint)
                .timeout(remaining(deadline))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(Json.render(message)));
        if (session != null) {
            b.header("Mcp-Session-Id", session);
        }
        // Plain string comparison: the supported versions share one fixed-width format, so later
        // versions sort higher, and only those at or after the threshold get the header.
        if (current != null && current.protocolVersion().compareTo("2025-06-18") >= 0) {
            b.header("MCP-Protocol-Version", current.protocolVersion());
        }
        authorize(b);
        return b.build();
    }

    /** Reads the single answer to a request from a POST response. */
    private Map<String, Object> answer(Session current, HttpResponse<InputStream> response,
            long id, Instant deadline) {
        var status = response.statusCode();
        // Any non-2xx status is drained and mapped by status(), for example 403 to
        // PERMISSION_DENIED and 500 to UNAVAILABLE.
        if (status < 200 || status >= 300) {
            drain(response);
            throw status(status);
        }
        // Lowercased and matched by prefix, so parameters such as a charset suffix are tolerated.
        var type = response.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT);
        try (var in = response.body()) {
            // The watchdog closes the body at the deadline, so a read blocked on a silent server
            // fails with IOException. readFailure then reports TIMEOUT, because by then the clock
            // has passed the deadline.
            var watchdog = watch(in, deadline);
            try {
                if (type.startsWith("text/event-stream")) {
                    return fromStream(current, in, id, deadline);
                }
                if (type.startsWith("application/json")) {
                    return fromJson(in, id);
                }
                throw malformed("the server answered " + text(type, 64));
            } finally {
                // Cancelled before try-with-resources closes the body, so a timely answer is never
                // followed by a stray close task.
                watchdog.close();
            }
        } catch (IOException e) {
            throw readFailure(e, deadline);
        }
    }

    private static Map<String, Object> fromJson(InputStream in, long id) throws IOException {
        // Reading one byte past the cap detects oversize without buffering more: exactly 8 MiB is
        // accepted, and 8 MiB plus one byte fails with CAPACITY_EXHAUSTED.
        var bytes = in.readNBytes(MAX_MESSAGE_BYTES + 1);
        if (bytes.length > MAX_MESSAGE_BYTES) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "the server's answer is over 8 MiB");
        }
        var parsed = parse(new String(bytes, StandardCharsets.UTF_8));
        // In a batch, the first object whose id matches wins and the other items are ignored.
        if (parsed instanceof List<?> batch) {
            for (var item : batch) {
                if (item instanceof Map<?, ?> m && matches(m, id)) {
                    return result(cast(m));
                }
            }
            throw malformed("the server's answer has no response to the request");
        }
        if (parsed instanceof Map<?, ?> m && matches(m, id)) {
            return result(cast(m));
        }
        throw malformed("the server's answer is not the response to the request");
    }

    private Map<String, Object> fromStream(Session current, InputStream in, long id,
            Instant deadline) throws IOException {
        // Each event is capped at MAX_MESSAGE_BYTES and the whole stream at MAX_STREAM_BYTES.
        var sse = new Sse(in, MAX_MESSAGE_BYTES, MAX_STREAM_BYTES);
        for (var event = sse.next(); event != null; event = sse.next()) {
            if (!event.event().equals("message") || event.data().isEmpty()) {
                continue;
            }
            // Unlike the legacy reader, invalid JSON here throws malformed and abandons the
            // request rather than skipping the event.
            var parsed = parse(event.data());
            if (!(parsed instanceof Map<?, ?> m)) {
                continue;
            }
            if (matches(m, id)) {
                return result(cast(m));
            }
            // A server request on the reply stream is answered inline, which blocks further
            // reading until the reply POST returns. Without a session (during initialize) it is
            // skipped.
            if (m.get("method") instanceof String method && m.containsKey("id") && current != null) {
                respond(current, m.get("id"), method, deadline);
            }
        }
        // The stream ended cleanly without any event whose id matched.
        throw new Failure(Failure.Code.UNAVAILABLE, "the server closed the stream without an answer");
    }

    /** Answers a server-initiated request best-effort. */
    private void respond(Session current, Object requestId, String method, Instant deadline) {
        var reply = reply(requestId, method);
        try {
            // any is true, so a non-2xx reply status is ignored; only a transport failure is
            // caught below.
            post(current, reply, deadline, true);
        } catch (Failure failure) {
            // Logs only the failure code, not the server's text.
            LOG.log(System.Logger.Level.DEBUG, "Reply to a server request failed: " + failure.code());
        }
    }

    /** {@code ping} gets an empty result, everything else "method not found". */
    static Map<String, Object> reply(Object requestId, String method) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jsonrpc", "2.0");
        reply.put("id", requestId);
        // Example: a ping with id 3 yields a result of an empty object for id 3, and any other
        // method name yields error -32601.
        if (method.equals("ping")) {
            reply.put("result", Map.of());
        } else {
            reply.put("error", Map.of("code", -32601, "message", "Method not found"));
        }
        return reply;
    }

    private void terminate(String session) {
        // Uses a fixed two-second timeout, independent of any caller deadline, since close has no
        // deadline of its own.
        var b = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(2))
                .header("Mcp-Session-Id", session)
                .DELETE();
        authorize(b);
        // The future is not awaited; a failure is logged and then dropped.
        http.sendAsync(b.build(), HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    LOG.log(System.Logger.Level.DEBUG, "Ending the MCP session failed", e);
                    return null;
                });
    }

    /* ---- transport helpers (package-visible for the legacy stream) ---- */

    HttpResponse<InputStream> send(HttpRequest request, Instant deadline) {
        // Every body arrives as a stream, so callers must drain or close it to free the
        // connection.
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, "the MCP server did not answer in time");
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, "MCP request failed", e);
            // An I/O error past the deadline counts as a timeout.
            if (!clock.instant().isBefore(deadline)) {
                throw new Failure(Failure.Code.TIMEOUT, "the MCP server did not answer in time");
            }
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "cannot reach the MCP server: " + e.getClass().getSimpleName());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "interrupted");
        }
    }

    void authorize(HttpRequest.Builder b) {
        if (bearer == null) {
            return;
        }
        var token = bearer.get();
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
    }

    Duration remaining(Instant deadline) {
        // Example: a deadline 1.5 s away yields 1.5 s; a deadline now or in the past throws
        // TIMEOUT.
        var left = Duration.between(clock.instant(), deadline);
        if (left.isNegative() || left.isZero()) {
            throw new Failure(Failure.Code.TIMEOUT, "the MCP server did not answer in time");
        }
        return left;
    }

    URI endpoint() {
        return endpoint;
    }

    HttpClient http() {
        return http;
    }

    Clock clock() {
        return clock;
    }

    Watchdog watch(InputStream in, Instant deadline) {
        // At least one millisecond: a deadline 250 ms away schedules the close after 250 ms, and
        // one already past closes the stream about 1 ms later.
        var delay = Math.max(1, Duration.between(clock.instant(), deadline).toMillis());
        var task = timer.schedule(() -> {
            try {
                in.close();
            } catch (IOException ignored) {
                // Already closed by the normal path.
            }
        }, delay, TimeUnit.MILLISECONDS);
        // Passing false lets a close that has already started finish rather than interrupting it.
        return () -> task.cancel(false);
    }

    Failure readFailure(IOException e, Instant deadline) {
        // An I/O error at or after the deadline is usually the watchdog's close, so it is reported
        // as TIMEOUT.
        if (!clock.instant().isBefore(deadline)) {
            return new Failure(Failure.Code.TIMEOUT, "the MCP server did not answer in time");
        }
        LOG.log(System.Logger.Level.DEBUG, "Reading the MCP answer failed", e);
        return new Failure(Failure.Code.UNAVAILABLE, "the MCP answer could not be read");
    }

    static void drain(HttpResponse<InputStream> response) {
        try (var in = response.body()) {
            // Reads at most 64 KiB and then closes the body, so a larger body is cut off unread.
            in.readNBytes(64 * 1024);
        } catch (IOException ignored) {
            // Best effort; the caller already has its verdict.
        }
    }

    static Failure status(int status) {
        // Example: 401 and 403 become PERMISSION_DENIED, 429 becomes CAPACITY_EXHAUSTED, and any
        // other code such as 502 becomes UNAVAILABLE.
        if (status == 401 || status == 403) {
            return new Failure(Failure.Code.PERMISSION_DENIED,
                    "the MCP server refused the credentials (" + status + ")");
        }
        if (status == 429) {
            return new Failure(Failure.Code.CAPACITY_EXHAUSTED, "the MCP server is rate limiting (429)");
        }
        return new Failure(Failure.Code.UNAVAILABLE, "the MCP server answered HTTP " + status);
    }

    /* ---- JSON-RPC helpers ---- */

    static Map<String, Object> message(long id, String method, Map<String, Object> params) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("jsonrpc", "2.0");
        // Stored as a long, which LegacyStream.request reads back through Number.
        message.put("id", id);
        message.put("method", method);
        message.put("params", params);
        return message;
    }

    /** Whether a parsed value answers the request {@code id} — exactly,
     *  never by truncation. */
    static boolean matches(Map<?, ?> message, long id) {
        // A message with a method is a server request or notification even if its id equals ours.
        if (message.containsKey("method")) {
            return false; // a request or notification, never an answer
        }
        var value = message.get("id");
        if (value instanceof BigDecimal d) {
            // Example for id 7: a numeric 7 matches, 7.0 has scale 1 and does not, and 7.5
            // truncates to 7 but is also rejected by its scale.
            return d.longValue() == id && d.scale() <= 0;
        }
        // A string id must equal the decimal text exactly, so "7" matches and "07" does not.
        return value instanceof String s && s.equals(Long.toString(id));
    }

    /** Returns an answer's {@code result} object or maps its error object. */
    static Map<String, Object> result(Map<String, Object> response) {
        // The error branch is checked first, so an answer carrying both an error and a result is a
        // failure.
        if (response.get("error") instanceof Map<?, ?> error) {
            // A missing or non-numeric code reads as 0 and falls to UNAVAILABLE; for example,
            // -32602 becomes INVALID_CONFIGURATION.
            var code = error.get("code") instanceof BigDecimal d ? d.intValue() : 0;
            var message = error.get("message") instanceof String s ? text(s, 300) : "";
            throw new Failure(switch (code) {
                case -32602 -> Failure.Code.INVALID_CONFIGURATION; // invalid params
                case -32601 -> Failure.Code.UNSUPPORTED;           // method not found
                default -> Failure.Code.UNAVAILABLE;
            }, "the MCP server answered error " + code + ": " + message);
        }
        if (response.get("result") instanceof Map<?, ?> result) {
            return cast(result);
        }
        throw malformed("the response has no result object");
    }

    static Object parse(String text) {
        try {
            // Only IllegalArgumentException is mapped to malformed; any other exception from the
            // parser propagates as it is.
            return Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw malformed("the server sent malformed JSON");
        }
    }

    static Failure malformed(String message) {
        // Malformed answers share UNAVAILABLE with unreachable servers, since the caller cannot
        // act differently on either.
        return new Failure(Failure.Code.UNAVAILABLE, message);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Map<?, ?> map) {
        // Unchecked: the keys are not verified to be strings.
        return (Map<String, Object>) map;
    }

    /** Collapses control characters and caps length of server-supplied text. */
    static String text(String value, int max) {
        if (value == null) {
            return "";
        }
        // Example: "a\nb" with max 128 becomes "a b", and a 40-character value with max 32 becomes
        // its first 32 characters plus an ellipsis.
        var clean = value.replaceAll("\\p{Cntrl}", " ");
        return clean.length() > max ? clean.substring(0, max) + "…" : clean;
    }

    /**
     * HTTP+SSE: the GET stream delivers an {@code endpoint} event naming
     * the POST URL (which must stay on the configured origin), and every
     * reply arrives on the stream itself.
     */
    static final class LegacyStream {

        private final McpClient client;
        /**
         * Futures keyed by request id, each put in by request and completed by the reader thread
         * when a matching answer arrives.
         */
        private final Map<Long, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
        /**
         * Completed once, either by the first acceptable endpoint event or exceptionally by a bad
         * event or the end of the stream.
         */
        private final CompletableFuture<URI> messages = new CompletableFuture<>();
        /**
         * Volatile because open sets it while close may read it from another thread.
         */
        private volatile InputStream in;
        /**
         * Set by the reader when the stream ends and by close. send checks it to treat a dead
         * stream as an expired session.
         */
        private volatile boolean ended;

        private LegacyStream(McpClient client) {
            this.client = client;
        }

        /**
         * Makes the GET, starts the reader, then blocks until the endpoint event arrives or the
         * deadline passes.
         */
        static LegacyStream open(McpClient client, Instant deadline) {
            var stream = new LegacyStream(client);
            var b = HttpRequest.newBuilder(client.endpoint())
                    .timeout(client.remaining(deadline))
                    .header("Accept", "text/event-stream")
                    .GET();
            client.authorize(b);
            var response = client.send(b.build(), deadline);
            var type = response.headers().firstValue("Content-Type").orElse("");
            // A 200 that is not an event stream means the endpoint speaks neither transport. Any
            // other status is mapped by status().
            if (response.statusCode() != 200
                    || !type.toLowerCase(Locale.ROOT).startsWith("text/event-stream")) {
                drain(response);
                if (response.statusCode() != 200) {
                    throw status(response.statusCode());
                }
                throw malformed("the server offers neither MCP transport");
            }
            stream.in = response.body();
            // A virtual thread reads the long-lived stream for as long as it stays open,
            // independent of any request.
            Thread.ofVirtual().name("scadaops-mcp-sse").start(stream::read);
            try {
                stream.endpoint(deadline);
                return stream;
            } catch (RuntimeException e) {
                // Closing the body here ends the reader thread, so a failed open leaves no thread
                // behind.
                stream.close();
                throw e;
            }
        }

        private void endpoint(Instant deadline) {
            try {
                // Waits only for the time left before the deadline; remaining throws TIMEOUT if
                // none is left.
                messages.get(client.remaining(deadline).toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new Failure(Failure.Code.TIMEOUT, "the MCP server sent no endpoint event in time");
            } catch (ExecutionException e) {
                // Passes on the specific failure from resolve, such as a different origin, or the
                // reader's end-of-stream failure.
                if (e.getCause() instanceof Failure f) {
                    throw f;
                }
                throw new Failure(Failure.Code.UNAVAILABLE, "the MCP event stream ended");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Failure(Failure.Code.CANCELED, "interrupted");
            }
        }

        private void read() {
            try {
                // No total byte cap, because this stream lives as long as the session; each event
                // is still capped at MAX_MESSAGE_BYTES.
                var sse = new Sse(in, MAX_MESSAGE_BYTES, Long.MAX_VALUE);
                for (var event = sse.next(); event != null; event = sse.next()) {
                    dispatch(event);
                }
            } catch (IOException | RuntimeException e) {
                // After close(), ended is already true, so a deliberate shutdown is not logged.
                if (!ended) {
                    LOG.log(System.Logger.Level.DEBUG, "MCP event stream ended", e);
                }
            } finally {
                ended = true;
                var gone = new Failure(Failure.Code.UNAVAILABLE, "the MCP event stream ended");
                // Has no effect if the endpoint was already known; otherwise it wakes open with
                // the failure.
                messages.completeExceptionally(gone);
                // Fails every waiting request at once, so none waits out its deadline on a dead
                // stream.
                pending.values().forEach(f -> f.completeExceptionally(gone));
            }
        }

        private void dispatch(Sse.Event event) {
            if (event.event().equals("endpoint")) {
                // The first endpoint event wins; later ones are ignored.
                if (!messages.isDone()) {
                    resolve(event.data().strip());
                }
                return;
            }
            if (!event.event().equals("message")) {
                return;
            }
            Object parsed;
            try {
                parsed = parse(event.data());
            } catch (Failure malformed) {
                return;
            }
            if (!(parsed instanceof Map<?, ?> m)) {
                return;
            }
            if (m.get("method") instanceof String method) {
                // Server requests are answered only once the POST URL is known, since replies must
                // be posted there.
                if (m.containsKey("id") && messages.isDone()) {
                    answerServer(m.get("id"), method);
                }
                return;
            }
            // Only numeric ids are routed here; an answer with a string id is dropped.
            if (m.get("id") instanceof BigDecimal d) {
                var waiting = pending.remove(d.longValue());
                if (waiting != null) {
                    waiting.complete(cast(m));
                }
            }
        }

        private void resolve(String data) {
            var base = client.endpoint();
            URI target;
            try {
                // A relative value resolves against the configured endpoint, which keeps that
                // endpoint's scheme, host and port.
                target = base.resolve(data);
            } catch (IllegalArgumentException e) {
                messages.completeExceptionally(malformed("the endpoint event is not a URL"));
                return;
            }
            // All three parts must match exactly; a missing port reads as -1 on both URIs.
            var sameOrigin = Objects.equals(target.getScheme(), base.getScheme())
                    && Objects.equals(target.getHost(), base.getHost())
                    && target.getPort() == base.getPort();
            if (!sameOrigin) {
                messages.completeExceptionally(new Failure(Failure.Code.PERMISSION_DENIED,
                        "the endpoint event names another origin"));
                return;
            }
            messages.complete(target);
        }

        private void answerServer(Object requestId, String method) {
            // A fixed five-second budget. This runs on the reader thread, so no further events are
            // read until the reply POST returns.
            var deadline = client.clock().instant().plusSeconds(5);
            try {
                post(reply(requestId, method), deadline);
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.DEBUG, "Reply to a server request failed: " + failure.code());
            }
        }

        Map<String, Object> request(Map<String, Object> message, Instant deadline) {
            // The id was stored as a long by message(), so reading it through Number is exact.
            var id = ((Number) message.get("id")).longValue();
            var answer = new CompletableFuture<Map<String, Object>>();
            // Registered before the POST, so an answer that arrives before post returns still
            // finds its future.
            pending.put(id, answer);
            try {
                if (ended) {
                    // Never wait out the deadline for a reply that cannot come.
                    throw new Failure(Failure.Code.UNAVAILABLE, "the MCP event stream ended");
                }
                post(message, deadline);
                // Waits only for the remaining time; result() then maps a JSON-RPC error object to
                // a Failure.
                return result(answer.get(client.remaining(deadline).toMillis(), TimeUnit.MILLISECONDS));
            } catch (TimeoutException e) {
                throw new Failure(Failure.Code.TIMEOUT, "the MCP server did not answer in time");
            } catch (ExecutionException e) {
                if (e.getCause() instanceof Failure f) {
                    throw f;
                }
                throw new Failure(Failure.Code.UNAVAILABLE, "the MCP event stream ended");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Failure(Failure.Code.CANCELED, "interrupted");
            } finally {
                // Always unregistered, including on timeout, so late answers for this id are
                // dropped by dispatch.
                pending.remove(id);
            }
        }

        void post(Map<String, Object> message, Instant deadline) {
            // Null until the endpoint event has been accepted.
            var target = messages.getNow(null);
            if (target == null) {
                throw new Failure(Failure.Code.UNAVAILABLE, "no MCP message endpoint");
            }
            // No Accept or session header is sent; the reply arrives on the GET stream, not in
            // this response.
            var b = HttpRequest.newBuilder(target)
                    .timeout(client.remaining(deadline))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.render(message)));
            client.authorize(b);
            var response = client.send(b.build(), deadline);
            // The body is drained and discarded, and only a non-2xx status is treated as an error.
            drain(response);
            var status = response.statusCode();
            if (status < 200 || status >= 300) {
                throw status(status);
            }
        }

        boolean ended() {
            return ended;
        }

        void close() {
            // Set before the body is closed, so the reader's failure from the close is not logged
            // as unexpected.
            ended = true;
            var stream = in;
            if (stream == null) {
                return;
            }
            try {
                stream.close();
            } catch (IOException ignored) {
                // Already down.
            }
        }
    }
}
