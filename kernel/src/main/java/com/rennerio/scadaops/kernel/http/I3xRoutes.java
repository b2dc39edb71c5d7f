/*
 * Serves the I3X protocol over HTTP under /i3x/v1. It checks that the server is enabled, admits
 * the request's credential and binds a short-deadline call to it, then passes method, path, query
 * and body to I3xServer and writes the reply as JSON, gzipped when the client accepts it. The
 * streaming endpoint holds its credential for up to an hour and pumps subscription updates as
 * Server-Sent Events, re-binding the credential for every batch. A virtual thread sweeps server
 * subscriptions every five seconds until close() interrupts it. The static host() and auth()
 * adapters connect I3xServer to WebBackend, the live-value hub and HttpServer's credential checks.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.kernel.GatewayVersion;
import com.rennerio.scadaops.kernel.I3xSettings;
import com.rennerio.scadaops.kernel.LoginThrottle;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.TypeSummary;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

/**
 * The HTTP presentation of the I3X server: header handling, content
 * negotiation, credential admission and streams.
 *
 * <p>The protocol itself lives in {@link I3xServer}; operations are addressed
 * by path after the version segment and handed over to it.</p>
 */
final class I3xRoutes implements AutoCloseable {

    /**
     * Logs sweep failures, unexpected request errors and streams the client closed.
     */
    private static final System.Logger LOG = System.getLogger(I3xRoutes.class.getName());

    /** The version segment every path begins with. */
    static final String BASE = "/i3x/v1";

    /** The deadline of one bound request. */
    static final Duration REQUEST_DEADLINE = Duration.ofSeconds(30);

    /** How long an open stream's credential is held. */
    static final Duration STREAM_LIFETIME = Duration.ofHours(1);

    /** How often an idle stream says it is still there. */
    static final Duration KEEP_ALIVE = Duration.ofSeconds(15);

    private final I3xServer server;
    private final Auth auth;
    private final Supplier<I3xSettings> settings;
    private final Thread sweeper;

    /**
     * Starts the sweeper thread at once, so every instance must be closed to stop it.
     */
    I3xRoutes(I3xServer server, Auth auth, Supplier<I3xSettings> settings) {
        this.server = server;
        this.auth = auth;
        this.settings = settings;
        this.sweeper = Thread.ofVirtual().name("scadaops-i3x-subscriptions")
                .start(this::sweep);
    }

    /** The wired I3X server over the web backend. */
    static I3xRoutes create(WebBackend backend, LiveValueHub hub, HttpServer http) {
        // The settings supplier reads the backend live, so each request sees the current enabled
        // flag.
        return new I3xRoutes(new I3xServer(host(backend, hub)), auth(backend, http),
                backend::i3xSettings);
    }

    /**
     * Runs on the sweeper thread, calling server.sweep() about every five seconds until the thread
     * is interrupted.
     */
    private void sweep() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // An interrupt during the sleep ends the loop through the catch below. An
                // interrupt raised while server.sweep() runs is seen by the loop check or by the
                // next sleep.
                Thread.sleep(Duration.ofSeconds(5));
            } catch (InterruptedException ex) {
                return;
            }
            try {
                // A failing sweep is logged and the loop goes on, so one bad pass does not stop
                // later sweeps.
                server.sweep();
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "I3X subscription sweep failed", ex);
            }
        }
    }

    @Override
    public void close() {
        // Interrupts first so no new sweep starts, then closes the server. A sweep already running
        // may overlap the close.
        sweeper.interrupt();
        server.close();
    }

    I3xServer server() {
        return server;
    }

    // -------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------

    /**
     * Register the settings endpoints under the given API base, then the
     * protocol routes.
     */
    void register(RoutesConfig r, String base, HttpServer http, WebBackend backend) {
        // The settings endpoints sit under the gateway's own API base and use its authenticated
        // handler, not the I3X credential path below.
        r.get(base + "/system/i3x", http.authed(q ->
                settingsJson(q, http, backend.i3xSettings(q.invocation()))));
        r.put(base + "/system/i3x", http.authed(q -> settingsJson(q, http,
                backend.updateI3xSettings(q.invocation(), q.body()))));
        registerProtocol(r);
    }

    /** Register the protocol operations. */
    void registerProtocol(RoutesConfig r) {
        // These exact routes are registered before the /<path> wildcards that would also match
        // their paths.
        r.get(BASE + "/info", this::info);
        r.post(BASE + "/subscriptions/stream", this::stream);
        // Every other GET, POST, PUT and DELETE under the base goes to handle(), which dispatches
        // on the path left after BASE.
        r.get(BASE + "/<path>", this::handle);
        r.post(BASE + "/<path>", this::handle);
        r.put(BASE + "/<path>", this::handle);
        r.delete(BASE + "/<path>", this::handle);
    }

    private static Object settingsJson(HttpServer.Request q, HttpServer http, I3xSettings value) {
        String host = q.http().header("Host");
        String scheme = http.config().tls() ? "https://" : "http://";
        return value.toJson().put("baseUrl", host == null ? BASE : scheme + host + BASE);
    }

    // -------------------------------------------------------------------
    // Requests
    // -------------------------------------------------------------------

    /** {@code GET /i3x/v1/info}, the one operation reachable without credentials. */
    private void info(Context ctx) {
        // Gives the common gateway headers even to the disabled reply.
        HttpServer.headers(ctx);
        // A disabled server answers 404, as if the endpoint did not exist.
        if (!settings.get().enabled()) {
            write(ctx, 404, I3xWire.failure(404, "The I3X server is disabled"));
            return;
        }
        write(ctx, 200, server.info());
    }

    /** Every other operation: authenticate, bind, and hand over to the server. */
    private void handle(Context ctx) {
        HttpServer.headers(ctx);
        if (!settings.get().enabled()) {
            write(ctx, 404, I3xWire.failure(404, "The I3X server is disabled"));
            return;
        }
        // For "/i3x/v1/objects/value" the server receives "/objects/value".
        String path = ctx.path().substring(BASE.length());
        String method = ctx.method().name();
        // Every method other than GET counts as mutating for admission. A null caller means
        // admit() has already written the error. try-with-resources skips closing a null resource.
        try (Caller caller = admit(ctx, !method.equals("GET"))) {
            if (caller == null) {
                return;
            }
            // GET never reads a body. Other methods always pass a JsonNode, an empty object when
            // the body is blank.
            JsonNode body = method.equals("GET") ? null : body(ctx);
            // The bound call carries the 30-second deadline and is closed before the catches below
            // write any error.
            try (Bound call = caller.bind(REQUEST_DEADLINE)) {
                if (call == null) {
                    // A session that closed between admission and binding is answered like a
                    // missing credential, with 401.
                    throw new HttpServer.Unauthenticated();
                }
                I3xServer.Reply reply = server.handle(new I3xServer.Request(call.invocation(),
                        call.reader()), method, path, ctx.queryParamMap(), body);
                write(ctx, reply.status(), reply.body());
            }
        } catch (I3xWire.Problem problem) {
            // Protocol problems, including a malformed body from body(), keep their own status and
            // message.
            write(ctx, problem.status, I3xWire.failure(problem.status, problem.getMessage()));
        } catch (HttpServer.Unauthenticated ex) {
            unauthorized(ctx);
        } catch (RuntimeException ex) {
            // Any other runtime failure is logged with the path and returned as a generic 500, so
            // internal detail stays out of the reply body.
            LOG.log(System.Logger.Level.ERROR, "I3X request failed: path=" + ctx.path(), ex);
            write(ctx, 500, I3xWire.failure(500, "Internal error"));
        }
    }

    /**
     * A null or blank body becomes an empty object. Unparseable JSON becomes a 400 problem that
     * handle() answers.
     */
    private static JsonNode body(Context ctx) {
        String text = ctx.body();
        if (text == null || text.isBlank()) {
            return WireJson.object();
        }
        try {
            return WireJson.MAPPER.readTree(text);
        } catch (Exception ex) {
            throw I3xWire.badRequest("Malformed JSON request body");
        }
    }

    /**
     * Admit the credential. Failures are answered with the I3X error body and
     * yield {@code null}.
     */
    private Caller admit(Context ctx, boolean mutating) {
        // Turns each admission failure into its own reply and returns null, so callers only need
        // to check for null.
        try {
            return auth.open(ctx, REQUEST_DEADLINE, mutating);
        } catch (HttpServer.Unauthenticated ex) {
            unauthorized(ctx);
        } catch (LoginThrottle.Throttled throttled) {
            // Rounds the throttle wait up to whole seconds, at least 1. A 2.4 s wait gives
            // toSeconds 2, sent as "3". A 0.3 s wait gives "1".
            ctx.header("Retry-After", Long.toString(
                    Math.max(1, throttled.retryAfter().toSeconds() + 1)));
            write(ctx, 429, I3xWire.failure(429, "Too many refused API keys; retry later"));
        } catch (Failure failure) {
            // The failure's code picks the HTTP status, and its message is the detail. With no
            // message, the code's name is used.
            int status = I3xWire.status(failure.code());
            String detail = failure.getMessage() == null ? failure.code().name() : failure.getMessage();
            write(ctx, status, I3xWire.failure(status, detail));
        }
        return null;
    }

    private void unauthorized(Context ctx) {
        // The Bearer challenge goes with every 401 from this class, from admission and from
        // binding alike.
        ctx.header("WWW-Authenticate", "Bearer realm=\"scadaops\"");
        write(ctx, 401, I3xWire.failure(401, "Authentication required"));
    }

    /**
     * Serializes the body to UTF-8 before choosing the encoding. Vary is always set, so a cache
     * keeps gzipped and plain replies apart.
     */
    static void write(Context ctx, int status, ObjectNode body) {
        byte[] bytes = WireJson.write(body).getBytes(StandardCharsets.UTF_8);
        ctx.status(status);
        ctx.contentType("application/json");
        ctx.header("Vary", "Accept-Encoding");
        if (gzip(ctx)) {
            ctx.header("Content-Encoding", "gzip");
            bytes = gzip(bytes);
        }
        ctx.result(bytes);
    }

    /** Whether the caller accepts gzip, honouring {@code q=0}. */
    static boolean gzip(Context ctx) {
        // A missing Accept-Encoding header means identity encoding.
        String accept = ctx.header("Accept-Encoding");
        if (accept == null) {
            return false;
        }
        // Matching is case-insensitive and per comma-separated entry. The first entry whose token
        // is exactly "gzip" decides. "*" and "x-gzip" never count.
        for (String part : accept.toLowerCase(Locale.ROOT).split(",")) {
            String[] fields = part.trim().split(";");
            if (!fields[0].trim().equals("gzip")) {
                continue;
            }
            // A q=0 means "no"; a missing or non-zero q is honoured.
            for (int n = 1; n < fields.length; n++) {
                String parameter = fields[n].trim().replace(" ", "");
                // "gzip;q=0", "gzip; q = 0.000" and "gzip;q=0." refuse gzip, while "gzip;q=0.5" or
                // a bare "gzip" accepts it. Spaces are removed before matching.
                if (parameter.matches("q=0(\\.0*)?")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static byte[] gzip(byte[] bytes) {
        // The initial capacity only guesses at a quarter of the input. The buffer grows if the
        // output is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, bytes.length / 4));
        // Closing the stream writes the gzip trailer, so the bytes are read only after the try
        // block.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        } catch (IOException ex) {
            // A ByteArrayOutputStream does not raise I/O errors, so this wraps a checked exception
            // that does not occur in practice.
            throw new IllegalStateException(ex);
        }
        return out.toByteArray();
    }

    // -------------------------------------------------------------------
    // Streams
    // -------------------------------------------------------------------

    /**
     * The streaming operation, answered as Server-Sent Events. The credential
     * is held for the stream's whole lifetime.
     */
    private void stream(Context ctx) {
        HttpServer.headers(ctx);
        if (!settings.get().enabled()) {
            write(ctx, 404, I3xWire.failure(404, "The I3X server is disabled"));
            return;
        }
        // The stream always counts as mutating, and its credential is held for STREAM_LIFETIME
        // rather than one request's deadline. It is released when the stream ends.
        try (Caller caller = auth.open(ctx, STREAM_LIFETIME, true)) {
            // A null subscription means open() has already written the problem reply.
            I3xSubscriptions.Subscription subscription = open(ctx, caller);
            if (subscription == null) {
                return;
            }
            // A null Stream means the subscription went away before it could be attached, answered
            // as 404.
            I3xSubscriptions.Stream open = subscription.open();
            if (open == null) {
                write(ctx, 404, I3xWire.failure(404, "Subscription not found"));
                return;
            }
            try {
                pump(ctx, caller, subscription, open);
            } finally {
                // Detaches this stream from the subscription however pumping ends: client
                // disconnect, end of the subscription, or loss of the credential.
                subscription.close(open);
            }
        } catch (HttpServer.Unauthenticated ex) {
            unauthorized(ctx);
        } catch (LoginThrottle.Throttled throttled) {
            write(ctx, 429, I3xWire.failure(429, "Too many refused API keys; retry later"));
        } catch (Failure failure) {
            int status = I3xWire.status(failure.code());
            // Admission failures on streams carry a fixed "Not allowed" detail instead of the
            // failure's message.
            write(ctx, status, I3xWire.failure(status, "Not allowed"));
        } catch (I3xWire.Problem problem) {
            write(ctx, problem.status, I3xWire.failure(problem.status, problem.getMessage()));
        }
    }

    /**
     * Binds a short-deadline call only to create or look up the subscription from the request
     * body. That call is closed before pumping starts, and send() binds again for each batch.
     */
    private I3xSubscriptions.Subscription open(Context ctx, Caller caller) {
        I3xSubscriptions.Subscription subscription;
        try (Bound call = caller.bind(REQUEST_DEADLINE)) {
            if (call == null) {
                throw new HttpServer.Unauthenticated();
            }
            I3xServer.Request request = new I3xServer.Request(call.invocation(), call.reader());
            try {
                // A problem from the body or the server is written here and signalled by null, so
                // stream() does not write a second reply.
                subscription = server.streamed(request, body(ctx));
            } catch (I3xWire.Problem problem) {
                write(ctx, problem.status, I3xWire.failure(problem.status, problem.getMessage()));
                return null;
            }
        }
        return subscription;
    }

    private void pump(Context ctx, Caller caller, I3xSubscriptions.Subscription subscription,
                      I3xSubscriptions.Stream open) {
        // Status and content type are set before the first write, because the headers are
        // committed once the first bytes are flushed.
        ctx.status(200);
        ctx.contentType("text/event-stream");
        boolean zipped = gzip(ctx);
        if (zipped) {
            ctx.header("Content-Encoding", "gzip");
        }
        try {
            OutputStream raw = ctx.res().getOutputStream();
            // The gzip stream is built with syncFlush true, so each flush pushes the compressed
            // bytes to the client instead of holding them in the deflater.
            try (OutputStream out = zipped ? new GZIPOutputStream(raw, true) : raw) {
                // Commit the headers before the first update arrives.
                out.write(": i3x stream\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                ctx.res().flushBuffer();
                for (;;) {
                    // Waits up to KEEP_ALIVE for updates. Null ends the stream, and an empty list
                    // means the wait timed out.
                    List<ObjectNode> updates = subscription.take(open, KEEP_ALIVE);
                    if (updates == null) {
                        return;
                    }
                    if (!send(out, caller, subscription, updates)) {
                        return;
                    }
                }
            }
        } catch (IOException ex) {
            // A write failure is taken as the client going away, so it is logged only at DEBUG and
            // ends the pump quietly.
            LOG.log(System.Logger.Level.DEBUG, "I3X stream closed by the client", ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the thread that owns the request can see it.
            Thread.currentThread().interrupt();
        }
    }

    /** @return whether the stream is still open */
    private boolean send(OutputStream out, Caller caller, I3xSubscriptions.Subscription subscription,
                         List<ObjectNode> updates) throws IOException {
        // An empty batch is the KEEP_ALIVE timeout from take(). A comment line keeps proxies and
        // clients from closing the idle connection.
        if (updates.isEmpty()) {
            // Keep an idle connection from being closed between updates.
            out.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        }
        List<ObjectNode> admitted;
        // Each batch is re-bound to the held credential with a 10-second deadline. A closed
        // session (null) or a Failure ends the stream, rather than sending updates the caller may
        // no longer see.
        try (Bound call = caller.bind(Duration.ofSeconds(10))) {
            if (call == null) {
                return false;
            }
            // The server filters the batch against this caller's current permissions and may drop
            // all of it.
            admitted = server.admit(new I3xServer.Request(call.invocation(), call.reader()),
                    subscription, updates);
        } catch (Failure failure) {
            return false;
        }
        // A fully filtered batch writes nothing but keeps the stream open.
        if (admitted.isEmpty()) {
            return true;
        }
        ArrayNode event = WireJson.array();
        admitted.forEach(event::add);
        // All admitted updates go out as one SSE event whose data is a JSON array, ended by the
        // blank line SSE requires.
        out.write(("data: " + WireJson.write(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return true;
    }

    // -------------------------------------------------------------------
    // Authentication
    // -------------------------------------------------------------------

    /** One request's admitted credential. */
    interface Caller extends AutoCloseable {
        /**
         * Bind a call to the credential held by this caller.
         *
         * @return the bound authority, or {@code null} when the session is no
         *         longer open
         */
        Bound bind(Duration deadline);

        @Override
        void close();
    }

    /**
     * One call bound to a Caller's credential, with a deadline. It supplies the Invocation and a
     * Reader scoped to that call and must be closed to release the call.
     */
    interface Bound extends AutoCloseable {
        Invocation invocation();

        I3xServer.Reader reader();

        @Override
        void close();
    }

    /** Opens a {@link Caller} for a request. */
    @FunctionalInterface
    interface Auth {
        /**
         * Opens the credential for a request. Lifetime sets how long it is held, and mutating says
         * whether the operation changes state. Admission failures are raised as exceptions.
         */
        Caller open(Context ctx, Duration lifetime, boolean mutating);
    }

    /** Credential admission through {@link HttpServer}, as I3X needs it. */
    static Auth auth(WebBackend backend, HttpServer http) {
        // Each Caller wraps one HttpServer.Caller, and every bind() checks that the underlying
        // session is still valid.
        return (ctx, lifetime, mutating) -> {
            HttpServer.Caller caller = http.caller(ctx, lifetime, mutating);
            return new Caller() {
                @Override
                public Bound bind(Duration deadline) {
                    SessionAuthority.Session session = caller.web().session();
                    // Binding fails with null, not an exception, when the session is no longer
                    // open or the web caller is closed. Callers map that to 401 or to the end of a
                    // stream.
                    if (!session.open() || caller.web().closed()) {
                        return null;
                    }
                    // The deadline is measured on the backend's clock, the same clock the rest of
                    // the gateway uses.
                    Instant deadlineAt = backend.clock().instant().plus(deadline);
                    // Each bind gets a fresh random call id. The supplier given here always
                    // answers false.
                    SessionAuthority.Call call = session.bind(UUID.randomUUID(), deadlineAt, () -> false);
                    Invocation invocation = call.invocation();
                    return new Bound() {
                        @Override
                        public Invocation invocation() {
                            return invocation;
                        }

                        @Override
                        public I3xServer.Reader reader() {
                            // The reader reads with this bound call's invocation and the caller's
                            // workspace, so live reads carry the same authority as the protocol
                            // call.
                            return signals -> read(backend, invocation, caller.web().workspace,
                                    signals);
                        }

                        @Override
                        public void close() {
                            call.close();
                        }
                    };
                }

                @Override
                public void close() {
                    caller.close();
                }
            };
        };
    }

    /**
     * Converts backend signal reads to wire values, all stamped with one shared "now". A read
     * without a result becomes an unavailable entry carrying its error.
     */
    private static List<ObjectNode> read(WebBackend backend, Invocation invocation,
                                         WebBackend.Workspace workspace, List<UUID> signals) {
        Instant now = backend.clock().instant();
        List<ObjectNode> out = new ArrayList<>();
        for (WebBackend.SignalRead read : backend.readSignals(invocation, workspace, signals)) {
            out.add(read.result() == null
                    ? WireJson.unavailable(read.signal(), read.error(), now)
                    : WireJson.signalValue(read.result(), now));
        }
        return out;
    }

    // -------------------------------------------------------------------
    // The protocol's view of the gateway
    // -------------------------------------------------------------------

    /**
     * How {@link WebBackend}'s surfaces are exposed to the I3X server, each
     * invoked with the caller's own invocation.
     */
    static I3xServer.Host host(WebBackend backend, LiveValueHub hub) {
        // Each method passes the caller's own Invocation through, so the backend enforces the
        // caller's permissions, not the gateway's.
        return new I3xServer.Host() {
            @Override
            public I3xSettings settings() {
                return backend.i3xSettings();
            }

            @Override
            public Clock clock() {
                return backend.clock();
            }

            @Override
            public String version() {
                return GatewayVersion.HOST.toString();
            }

            @Override
            public UUID installation() {
                return backend.authority().installationId();
            }

            @Override
            public void authorize(Invocation invocation, NamespacedId permission, UUID resource) {
                backend.authorizeResource(invocation, permission, resource);
            }

            @Override
            public NamespacePage browse(Invocation invocation, UUID provider, String path,
                                        String cursor, int limit) {
                return backend.features().browse(invocation, provider, path, cursor, limit);
            }

            @Override
            public List<TypeSummary> types(Invocation invocation) {
                // Lists types with no filter argument.
                return backend.features().types(invocation, null);
            }

            @Override
            public Optional<ResolvedType> type(Invocation invocation, UUID type) {
                // A missing type becomes an empty Optional so the server can answer 404. Any other
                // failure, such as a permission failure, is rethrown.
                try {
                    return Optional.of(backend.features().type(invocation, type));
                } catch (Failure failure) {
                    if (failure.code() != Failure.Code.NOT_FOUND) {
                        throw failure;
                    }
                    return Optional.empty();
                }
            }

            @Override
            public List<SignalDescriptor> describe(Invocation invocation, List<UUID> signals) {
                return backend.features().describe(invocation, signals);
            }

            @Override
            public Map<UUID, Map<String, String>> metadata(Invocation invocation, List<UUID> signals) {
                return backend.features().metadata(invocation, signals);
            }

            @Override
            public I3xServer.History history(Invocation invocation, UUID signal, Instant from, Instant to) {
                return I3xRoutes.history(backend, invocation, signal, from, to);
            }

            @Override
            public Set<String> roles(Invocation invocation) {
                return backend.tagSecurity().reader(invocation).roles();
            }

            @Override
            public Commands commands() {
                return backend.commands();
            }

            @Override
            public I3xSubscriptions.Live live() {
                // The live view is a thin adapter over the hub. subscribe returns the hub's
                // initial values for the signals.
                return new I3xSubscriptions.Live() {
                    @Override
                    public List<ObjectNode> subscribe(List<UUID> signals, LiveValueHub.Sink sink) {
                        return hub.subscribe(signals, sink);
                    }

                    @Override
                    public void unsubscribe(Collection<UUID> signals, LiveValueHub.Sink sink) {
                        hub.unsubscribe(signals, sink);
                    }
                };
            }
        };
    }

    /**
     * Recorded history for one signal, through {@link WebBackend#queryHistory}.
     *
     * @return {@code null} when the signal is not found or its series could not
     *         be read
     */
    private static I3xServer.History history(WebBackend backend, Invocation invocation, UUID signal,
                                             Instant from, Instant to) {
        // An interval with from equal to or after to returns an empty raw history without asking
        // the backend.
        if (!from.isBefore(to)) {
            // An empty interval has no values.
            return new I3xServer.History(List.of(), true);
        }
        List<WebBackend.HistorySeries> series;
        try {
            // Asks for one signal, with at most 10000 points and no aggregates.
            series = backend.queryHistory(invocation, List.of(signal), from, to, true,
                    10000, EnumSet.noneOf(HistoryAnalysisProvider.Aggregate.class));
        } catch (Failure failure) {
            // NOT_FOUND becomes null, which the caller treats as a missing signal. Other failures
            // propagate.
            if (failure.code() == Failure.Code.NOT_FOUND) {
                return null;
            }
            throw failure;
        }
        WebBackend.HistorySeries found = series.isEmpty() ? null : series.getFirst();
        // A series that came back with an error is treated like a missing one, and both return
        // null.
        if (found == null || found.error() != null) {
            return null;
        }
        List<ObjectNode> values = new ArrayList<>();
        for (HistoryProvider.Point point : found.series().points()) {
            values.add(WireJson.signalValue(signal, point.sample()));
        }
        // The result counts as raw only when the backend returned no buckets, so bucketed data is
        // reported as not raw.
        boolean raw = found.series().buckets().isEmpty();
        return new I3xServer.History(values, raw);
    }

}
