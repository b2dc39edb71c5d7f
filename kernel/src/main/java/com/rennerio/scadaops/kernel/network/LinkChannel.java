/*
 * Keeps one outbound gateway link alive. A virtual connector thread, started in the constructor,
 * loops through connect, handshake, waiting for the end of the connection, and backoff. It
 * publishes each state change to registered listeners. Caller threads read the volatile session
 * pointer to route calls and streams through the live ClientSession. Configuration updates and
 * close both bump the change counter under the wake lock, which ends any pending wait so the loop
 * rereads the configuration. Counters, the id source and the peer gateway id outlive a session,
 * while the session pointer is cleared whenever an attempt or a connected period ends.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.PinnedTrust;

import java.net.ConnectException;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;

/**
 * One configured outbound link: a state machine driving a reconnect worker, plus the mutable pointer
 * to the live {@link ClientSession}. Reconnects back off exponentially with jitter; counters and the
 * state survive reconnects, the session does not.
 */
public final class LinkChannel implements PeerChannel, AutoCloseable {
    private static final System.Logger LOG = System.getLogger(LinkChannel.class.getName());
    /**
     * Bounds the HTTP connect, the websocket connect and each awaitHandshake wait; the websocket
     * future itself is given 15 s (this plus 5).
     */
    static final Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Caps the backoff before jitter, so once capped a wait lasts between 30 and 60 s.
     */
    static final Duration BACKOFF_MAX = Duration.ofSeconds(60);

    /**
     * A handshake refusal carrying a machine reason (DENIED, PENDING_APPROVAL, INCOMPATIBLE,
     * PEER_KEY_MISMATCH, CLOSED, TIMEOUT, PROTOCOL or whatever a rejected frame names), which
     * refusedState turns into a link state and a counter entry.
     */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String reason;

        Refused(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    private final NetworkIdentity identity;
    private final Clock clock;
    private final String version;
    private final int protocol;
    private final Duration backoffMin;
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter handed to every ClientSession this channel creates, so it is shared across
     * reconnects.
     */
    private final AtomicLong ids = new AtomicLong();
    private final LinkCounters counters = new LinkCounters();
    /**
     * Copy-on-write so state() can iterate on the worker thread while other threads add or remove
     * listeners; as a set it keeps a listener registered twice only once.
     */
    private final Set<Consumer<State>> listeners = new CopyOnWriteArraySet<>();
    /**
     * Monitor guarding changes: waitForChange sleeps on it and wakeConnector notifies it.
     */
    private final Object wake = new Object();

    private volatile LinkConfig config;
    /**
     * Generation counter: the worker snapshots it at each loop start and treats any difference as
     * an update or close; written only under wake, volatile so awaitEnd's unlocked reads see new
     * values.
     */
    private volatile long changes;
    private volatile boolean closed;
    private volatile State state;
    private volatile UUID peerGatewayId;
    /**
     * Non-null only while the worker holds a connected session; readers copy it to a local once so
     * the live check and the use hit the same object.
     */
    private volatile ClientSession session;
    private final Thread connector;

    public LinkChannel(NetworkIdentity identity, LinkConfig config, Clock clock, String version) {
        this(identity, config, clock, version, 1, Duration.ofSeconds(1));
    }

    LinkChannel(NetworkIdentity identity, LinkConfig config, Clock clock, String version,
            int protocol, Duration backoffMin) {
        this.identity = identity;
        this.config = config;
        this.clock = clock;
        this.version = version;
        this.protocol = protocol;
        this.backoffMin = backoffMin;
        // Set here so state() has a value before the worker's first transition.
        this.state = config.enabled() ? State.CONNECTING : State.DISABLED;
        // The worker runs from construction on, so every instance must be closed to stop its
        // thread.
        this.connector = Thread.ofVirtual()
                .name("scadaops-link-connector-" + config.id()).start(this::run);
    }

    // --- PeerChannel ----------------------------------------------------------------------------

    @Override
    public UUID linkId() {
        return config.id();
    }

    @Override
    public String name() {
        return config.name();
    }

    @Override
    public UUID peerGatewayId() {
        return peerGatewayId;
    }

    @Override
    public State state() {
        return state;
    }

    @Override
    public long epoch() {
        ClientSession current = session;
        // 0 whenever there is no live session, the same as before any connection.
        return current != null && current.live() ? current.epoch() : 0;
    }

    @Override
    public Set<String> capabilities() {
        ClientSession current = session;
        return current != null && current.live() ? current.capabilities() : Set.of();
    }

    public LinkConfig config() {
        return config;
    }

    public LinkCounters counters() {
        return counters;
    }

    @Override
    public CompletableFuture<JsonNode> call(String op, ObjectNode args, Caller caller,
            Duration timeout) {
        ClientSession current = session;
        if (current == null || !current.live()) {
            return CompletableFuture.failedFuture(unavailable());
        }
        // Only operations in the capability set negotiated by the handshake are sent; any other is
        // counted under UNSUPPORTED and failed locally.
        if (!current.capabilities().contains(op)) {
            counters.refused(NetworkException.Code.UNSUPPORTED.name());
            return CompletableFuture.failedFuture(new NetworkException(
                    NetworkException.Code.UNSUPPORTED, "The peer does not support " + op));
        }
        ObjectNode frame = routed("call", op, args, caller);
        // Null means routed found the peer already on the route; it has counted the refusal.
        if (frame == null) {
            return loop();
        }
        // Null, zero or negative timeouts fall back to callTimeoutMs (10000 ms by default); a
        // positive timeout passes unchanged.
        Duration deadline = timeout == null || timeout.isNegative() || timeout.isZero()
                ? Duration.ofMillis(config.callTimeoutMs()) : timeout;
        return current.call(frame, deadline);
    }

    @Override
    public Stream open(String op, ObjectNode args, Caller caller, StreamListener listener) {
        ClientSession current = session;
        if (current == null || !current.live()) {
            // Failures before anything is sent end the listener at once and return an inert
            // stream, so callers always receive a Stream.
            return endedStream(listener, unavailable());
        }
        if (!current.capabilities().contains(op)) {
            return endedStream(listener, new NetworkException(
                    NetworkException.Code.UNSUPPORTED, "The peer does not support " + op));
        }
        ObjectNode frame = routed("open", op, args, caller);
        if (frame == null) {
            return endedStream(listener, new NetworkException(
                    NetworkException.Code.LOOP, "The call would loop"));
        }
        // Streams carry the configured call timeout, not a caller-chosen one.
        frame.put("timeoutMs", config.callTimeoutMs());
        // The number of requested signals is the size of args.ids, e.g. ["a","b","c"] gives 3; a
        // missing or non-array ids gives 0.
        int signals = args != null && args.path("ids").isArray() ? args.path("ids").size() : 0;
        return current.open(frame, listener, signals);
    }

    @Override
    public AutoCloseable onStateChange(Consumer<State> listener) {
        listeners.add(listener);
        // The returned handle unregisters the listener; closing it again is harmless.
        return () -> listeners.remove(listener);
    }

    /**
     * Builds the frame that forwards a call or stream one hop onward, or returns null when
     * forwarding would revisit the peer.
     */
    private ObjectNode routed(String type, String op, ObjectNode args, Caller caller) {
        NetworkRoute route = NetworkRoute.current();
        UUID peer = peerGatewayId;
        // Before the first hello the peer id is null, so no loop check is possible yet.
        if (peer != null && route.path().contains(peer)) {
            counters.refused(NetworkException.Code.LOOP.name());
            return null;
        }
        // Hops grow only when the current route was served by this gateway: route hops 2 with
        // served true gives 3, with served false stays 2.
        int hops = route.hops() + (route.served() ? 1 : 0);
        List<UUID> path = new ArrayList<>(route.path());
        path.add(identity.gatewayId());
        ObjectNode frame = Frames.frame(type);
        frame.put("op", op);
        frame.put("hops", hops);
        frame.set("path", Frames.path(path));
        // An explicit caller wins; otherwise the caller of the current route travels on.
        frame.set("caller", Frames.caller(caller != null ? caller : route.caller()));
        frame.set("args", args == null ? Frames.object() : args);
        return frame;
    }

    private CompletableFuture<JsonNode> loop() {
        return CompletableFuture.failedFuture(new NetworkException(NetworkException.Code.LOOP,
                "The call has already passed through " + name()));
    }

    private NetworkException unavailable() {
        return new NetworkException(NetworkException.Code.UNAVAILABLE, "The link to " + name() + " is " + state);
    }

    /**
     * The listener is ended before the stream is returned; a failing listener is logged so the
     * caller still gets the stream, whose id is -1, epoch 0 and close does nothing.
     */
    private static Stream endedStream(StreamListener listener, NetworkException error) {
        try {
            listener.end(error);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Link stream listener failed", ex);
        }
        return new Stream() {
            @Override
            public long id() {
                return -1L;
            }

            @Override
            public long epoch() {
                return 0L;
            }

            @Override
            public void close() {}
        };
    }

    // --- lifecycle ------------------------------------------------------------------------------

    /** Applies a new configuration; a live session is closed so the worker reconnects with it. */
    public void update(LinkConfig next) {
        // Record equality compares every component, including the pin list, so reapplying an
        // identical configuration keeps the live session.
        if (next.equals(config)) {
            return;
        }
        config = next;
        // The wake makes waitForChange return and awaitEnd exit within 250 ms, after which run
        // closes the session as "The link changed" and connects with the new configuration.
        wakeConnector();
    }

    private void wakeConnector() {
        synchronized (wake) {
            changes++;
            wake.notifyAll();
        }
    }

    @Override
    public void close() {
        // Set before waking and interrupting so every wait loop sees it on its next check.
        closed = true;
        wakeConnector();
        // The interrupt breaks blocking handshake waits, which do not watch the change counter.
        connector.interrupt();
        ClientSession current = session;
        if (current != null) {
            current.close("The link was closed");
        }
        try {
            // Bounded join: close returns after about 5 s at most even if the worker is still
            // stopping.
            connector.join(Duration.ofSeconds(5));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    // --- the reconnect state machine ------------------------------------------------------------

    private void run() {
        // Consecutive failures sizing the backoff; reset to 0 on each successful connection.
        int attempt = 0;
        boolean connectedBefore = false;
        while (!closed) {
            // Snapshot taken before reading config, so an update arriving during connect or while
            // connected leaves changes different from seen and ends the next wait at once.
            long seen = changes;
            LinkConfig current = config;
            if (!current.enabled()) {
                state(State.DISABLED);
                // A disabled link sleeps with no timeout until it is enabled again or closed.
                waitForChange(seen, null);
                continue;
            }
            state(State.CONNECTING);
            boolean terminal = false;
            try {
                ClientSession connected = connect(current);
                if (connectedBefore) {
                    counters.reconnects.incrementAndGet();
                }
                connectedBefore = true;
                attempt = 0;
                session = connected;
                state(State.CONNECTED);
                awaitEnd(connected, seen);
                // Reached whether the peer ended the connection, the configuration changed or the
                // channel is closing.
                connected.close(closed ? "The gateway is stopping" : "The link changed");
            } catch (Refused refused) {
                terminal = refusedState(refused);
            } catch (InterruptedException ex) {
                if (closed) {
                    break;
                }
            } catch (Exception ex) {
                LOG.log(System.Logger.Level.DEBUG, () -> "Link " + current.name() + " did not connect", ex);
                counters.error(message(ex), clock.instant());
            } finally {
                // Cleared on every path so call and open stop using a finished session.
                session = null;
            }
            if (closed) {
                break;
            }
            // DENIED and PENDING_APPROVAL stay visible during the backoff instead of being
            // overwritten; they are not terminal, so the link keeps retrying.
            if (!terminal && state != State.PENDING_APPROVAL && state != State.DENIED) {
                state(State.DISCONNECTED);
            }
            // Terminal refusals wait only for a configuration change. After a dropped session
            // attempt is 0, so with the default 1 s minimum the wait is 0.5 to 1 s.
            waitForChange(seen, terminal ? null : backoff(attempt++));
        }
        state(State.DISABLED);
    }

    private boolean refusedState(Refused refused) {
        counters.error(refused.getMessage(), clock.instant());
        counters.refused(refused.reason);
        // Returns true only for INCOMPATIBLE and PEER_KEY_MISMATCH, which stop retrying; CLOSED,
        // TIMEOUT, PROTOCOL and unknown reasons land on DISCONNECTED and retry.
        switch (refused.reason) {
            case "DENIED" -> state(State.DENIED);
            case "PENDING_APPROVAL" -> state(State.PENDING_APPROVAL);
            case "INCOMPATIBLE" -> {
                state(State.INCOMPATIBLE);
                return true;
            }
            case "PEER_KEY_MISMATCH" -> {
                state(State.PEER_KEY_MISMATCH);
                return true;
            }
            default -> state(State.DISCONNECTED);
        }
        return false;
    }

    /** The exception message a link failure reports: the reason, never the transport detail. */
    private static String message(Exception ex) {
        // Walks to the root cause; the self-reference test stops on an exception that is its own
        // cause.
        Throwable cause = ex;
        while (cause.getCause() != null && cause != cause.getCause()) {
            cause = cause.getCause();
        }
        if (cause instanceof SSLHandshakeException) {
            return "The peer's TLS certificate is not trusted";
        }
        if (cause instanceof ConnectException) {
            return "The peer refused the connection";
        }
        if (cause instanceof HttpTimeoutException) {
            return "The peer did not answer in time";
        }
        if (cause instanceof WebSocketHandshakeException) {
            return "The peer does not serve gateway links";
        }
        // Unrecognised failures report only the class name, e.g. "The link failed: IOException".
        return "The link failed: " + cause.getClass().getSimpleName();
    }

    /** Exponential, jittered backoff: roughly 1 s doubling to 60 s. */
    Duration backoff(int attempt) {
        // With a 1000 ms minimum: attempt 0 gives 1000, attempt 3 gives 8000, attempt 6 gives
        // 64000, which is capped to 60000; the shift stops at 16 so it cannot overflow for small
        // minimums.
        long base = backoffMin.toMillis() << Math.min(attempt, 16);
        long capped = Math.min(BACKOFF_MAX.toMillis(), Math.max(1, base));
        // Uniform in [capped/2, capped): attempt 3 waits between 4000 and 8000 ms.
        long jittered = capped / 2 + (long) (random.nextDouble() * (capped / 2.0));
        return Duration.ofMillis(Math.max(1, jittered));
    }

    private void waitForChange(long seen, Duration timeout) {
        // A null timeout means no deadline.
        long until = timeout == null ? Long.MAX_VALUE : System.nanoTime() + timeout.toNanos();
        synchronized (wake) {
            while (!closed && changes == seen) {
                // Recomputed on each pass so a wakeup that leaves the counter unchanged resumes
                // with only the remaining time.
                long left = until == Long.MAX_VALUE ? 0 : until - System.nanoTime();
                if (until != Long.MAX_VALUE && left <= 0) {
                    return;
                }
                try {
                    if (until == Long.MAX_VALUE) {
                        wake.wait();
                    } else {
                        TimeUnit.NANOSECONDS.timedWait(wake, left);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt without close is absorbed and the wait continues.
                    if (closed) {
                        return;
                    }
                }
            }
        }
    }

    /** Waits for the connection to end or until a configuration change interrupts the wait. */
    private void awaitEnd(ClientSession connected, long seen) throws InterruptedException {
        CompletableFuture<String> ended = connected.ended();
        while (!closed && changes == seen && !ended.isDone()) {
            try {
                // Polls every 250 ms so the loop rechecks closed and changes; exceptional
                // completion below also counts as the end.
                ended.get(250, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException ignored) {
                // keep waiting
            } catch (ExecutionException ex) {
                return;
            }
        }
    }

    private void state(State next) {
        // Repeating the current state notifies nobody.
        if (state == next) {
            return;
        }
        state = next;
        // Listeners run synchronously on the calling thread, usually the worker; a failing one is
        // logged and the rest still run.
        for (Consumer<State> listener : listeners) {
            try {
                listener.accept(next);
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Link state listener failed", ex);
            }
        }
    }

    // --- one connection attempt -----------------------------------------------------------------

    private ClientSession connect(LinkConfig current) throws Exception {
        // Missed pings restart from zero on each attempt.
        counters.missedPings.set(0);
        ClientSession session = new ClientSession(current, counters, clock, ids);
        HttpClient http = client(current);
        try {
            WebSocket socket = http.newWebSocketBuilder()
                    .connectTimeout(HANDSHAKE_TIMEOUT)
                    .buildAsync(current.linkUri(), session)
                    .get(HANDSHAKE_TIMEOUT.toSeconds() + 5, TimeUnit.SECONDS);
            session.socket(socket);
            // The HttpClient lives as long as the session: closed when the session ends, or below
            // if the handshake fails.
            session.ended().whenComplete((reason, error) -> http.close());
            handshake(current, session);
            return session;
        } catch (Exception ex) {
            // Any failure opening the socket or handshaking aborts the session and closes the
            // client before rethrowing, so Refused still reaches run.
            session.abort("The handshake did not complete");
            http.close();
            throw ex;
        }
    }

    /** A client that trusts the pinned certificates when any are configured. */
    private static HttpClient client(LinkConfig current) {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(HANDSHAKE_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER);
        // With no pins the client keeps its default trust.
        if (!current.trustedCertificates().isEmpty()) {
            builder.sslContext(new PinnedTrust(current.trustedCertificates()).context());
        }
        return builder.build();
    }

    private void handshake(LinkConfig current, ClientSession session) throws Exception {
        // hello, from the server: its reachable network identity.
        ObjectNode hello = expect(session.awaitHandshake(HANDSHAKE_TIMEOUT), "hello");
        // A hello with another protocol, or none (read as -1), is refused as INCOMPATIBLE only
        // while this channel speaks protocol 1.
        if (hello.path("protocol").asInt(-1) != protocol && protocol == 1) {
            throw new Refused("INCOMPATIBLE", "The peer speaks link protocol "
                    + hello.path("protocol"));
        }
        String serverKey = hello.path("publicKey").asText("");
        // The peer proves its key by signing the challenge below with it; the fingerprint check
        // rejects a swapped key before anything is accepted from it.
        if (!current.peerFingerprint().equals(NetworkIdentity.fingerprintOf(serverKey))) {
            throw new Refused("PEER_KEY_MISMATCH",
                    "The peer's network key does not match the pinned fingerprint");
        }
        // A missing or malformed gatewayId becomes a PROTOCOL refusal.
        UUID server = uuid(hello.path("gatewayId").asText(""));
        // Published from the hello, before the welcome is verified; routed and status read it.
        peerGatewayId = server;

        // hello, from the client: our identity and a signature over the server's challenge.
        String nonce = NetworkIdentity.nonce(random);
        // Echoes a signature over the server's nonce and sends a fresh nonce that the peer must
        // sign in turn.
        session.send(clientHello(hello.path("nonce").asText(""), server, nonce));

        ObjectNode welcome = expect(session.awaitHandshake(HANDSHAKE_TIMEOUT), "welcome");
        String signature = welcome.path("signature").asText("");
        // The signature must cover our nonce plus both gateway ids, so a welcome replayed for
        // another nonce or gateway fails.
        if (!NetworkIdentity.verifyChallenge(serverKey, signature, nonce, server,
                identity.gatewayId())) {
            throw new Refused("PEER_KEY_MISMATCH",
                    "The peer did not prove its pinned network key");
        }

        Set<String> capabilities = new HashSet<>();
        for (JsonNode capability : welcome.path("capabilities")) {
            capabilities.add(capability.asText());
        }
        // Keeps only capabilities this gateway knows, so call and open never send operations
        // outside Frames.CAPABILITIES.
        capabilities.retainAll(Frames.CAPABILITIES);
        long epoch = welcome.path("epoch").asLong();
        counters.epoch.set(epoch);
        counters.connected(clock.instant());
        // Established last, after the epoch and connect time are recorded.
        session.establish(epoch, capabilities, current.name());
    }

    /** The hello this gateway sends: its identity, a signature over the server's nonce and its own nonce. */
    private ObjectNode clientHello(String serverNonce, UUID server, String nonce) {
        ObjectNode hello = Frames.frame("hello");
        hello.put("protocol", protocol);
        hello.put("gatewayId", identity.gatewayId().toString());
        hello.put("name", identity.name());
        hello.put("version", version);
        hello.put("publicKey", identity.publicKey());
        hello.put("nonce", nonce);
        ArrayNode capabilities = hello.putArray("capabilities");
        Frames.CAPABILITIES.forEach(capabilities::add);
        hello.put("signature", identity.signChallenge(serverNonce, server));
        return hello;
    }

    /** The next handshake frame, or the peer's reason for not giving one. */
    private static ObjectNode expect(ObjectNode frame, String type) throws Refused {
        String actual = frame.path("type").asText();
        if (actual.equals(type)) {
            return frame;
        }
        if (actual.equals("rejected")) {
            // A rejection without a reason is treated as DENIED.
            String reason = frame.path("reason").asText("DENIED");
            throw new Refused(reason, "The peer refused the link: " + reason);
        }
        if (actual.equals("closed")) {
            throw new Refused("CLOSED", "The peer closed the link");
        }
        if (actual.equals("timeout")) {
            throw new Refused("TIMEOUT", "The peer did not complete the handshake in time");
        }
        // Any other frame is a protocol error, e.g. a "welcome" where "hello" was expected.
        throw new Refused("PROTOCOL", "The peer sent " + actual + " during the handshake");
    }

    private static UUID uuid(String text) throws Refused {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            throw new Refused("PROTOCOL", "The peer sent no gateway id");
        }
    }

    /** The operator-facing status document. */
    public ObjectNode status() {
        // Counters first, then configuration fields; capabilities are sorted and empty unless a
        // session is live.
        ObjectNode node = counters.toJson();
        node.put("id", config.id().toString());
        node.put("name", config.name());
        node.put("endpoint", config.endpoint().toString());
        node.put("enabled", config.enabled());
        node.put("state", state.name());
        node.put("peerFingerprint", config.peerFingerprint());
        UUID peer = peerGatewayId;
        if (peer == null) {
            node.putNull("peerGatewayId");
        } else {
            node.put("peerGatewayId", peer.toString());
        }
        ArrayNode caps = node.putArray("capabilities");
        capabilities().stream().sorted().forEach(caps::add);
        return node;
    }
}
