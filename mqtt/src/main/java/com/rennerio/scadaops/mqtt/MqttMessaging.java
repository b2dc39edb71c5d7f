package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The MQTT {@link MessagingService}.
 *
 * <p>Each {@link #subscribe} lends a dedicated MQTT session carrying the application's topic filters.
 * Each {@link #publish} publishes on the connection's shared transport and returns its own receipt, which
 * carries the topic and no identifiers.
 *
 * <p>The connection's settings are taken from a {@link ConnectionRuntime} looked up afresh per operation.
 */
final class MqttMessaging implements MessagingService, AutoCloseable {

    private static final System.Logger LOG = System.getLogger(MqttMessaging.class.getName());

    /** MQTT carries no station acknowledgement separate from the broker's publish confirmation. */
    private static final MessagingService.Acknowledgement RECEIVED = () -> {
    };

    private final java.util.function.Function<UUID, ConnectionRuntime> runtimes;
    private final MqttTransport.Factory factory;
    private final java.time.Clock clock;
    private final Map<UUID, Set<Lent>> lent = new HashMap<>();
    private long sequence;
    private boolean closed;

    MqttMessaging(java.util.function.Function<UUID, ConnectionRuntime> runtimes,
            MqttTransport.Factory factory, java.time.Clock clock) {
        this.runtimes = runtimes;
        this.factory = factory;
        this.clock = clock;
    }

    @Override
    public MessagingService.Handle subscribe(com.rennerio.scadaops.sdk.Invocation invocation, UUID connectionId,
            MessagingService.Subscription subscription, MessagingService.Listener listener) {
        invocation.check(clock);
        // MQTT subscriptions name topic filters; patterns are refused.
        if (subscription.pattern()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "MQTT subscriptions take topic filters, no pattern");
        }
        for (String filter : subscription.filters()) {
            String problem = filterProblem(filter);
            if (problem != null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Topic filter " + problem);
            }
        }
        int qos = subscription.qos() == null ? 1 : subscription.qos();
        // QoS 2 (exactly once) is not offered.
        if (qos > 1) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "MQTT QoS is 0 or 1");
        }
        ConnectionRuntime runtime = runtime(connectionId);
        // A persistent session is keyed by its subscriber, QoS and filters.
        String sessionKey = subscription.persistent()
                ? sessionKey(subscription.subscriber(), subscription.filters(), qos)
                : null;
        Lent handle;
        synchronized (this) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "The MQTT module is stopping");
            }
            if (sessionKey != null && persistentOpen(connectionId, sessionKey)) {
                // Two live holders of one clean-start:false session would take it from each other, so the
                // second is refused. An ended lend has already been forgotten and does not count.
                throw new Failure(Failure.Code.CONFLICT,
                        "The persistent session of this subscriber is already open");
            }
            handle = new Lent(connectionId, subscription.filters(), qos, listener, ++sequence, sessionKey,
                    subscription.sessionExpirySeconds());
            lent.computeIfAbsent(connectionId, id -> new LinkedHashSet<>()).add(handle);
        }
        handle.bind(runtime);
        return handle;
    }

    @Override
    public MessagingService.Receipt publish(com.rennerio.scadaops.sdk.Invocation invocation, UUID connectionId,
            MessagingService.Message message) {
        invocation.check(clock);
        try {
            Topics.checkPublishTopic(message.destination());
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
        int qos = message.qos() == null ? 1 : message.qos();
        // QoS 2 (exactly once) is not offered.
        if (qos > 1) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "MQTT QoS is 0 or 1");
        }
        ConnectionRuntime runtime = runtime(connectionId);
        MqttTransport transport = runtime.transport();
        if (transport == null || !runtime.isConnected()) {
            runtime.lentPublished(false);
            throw new Failure(Failure.Code.UNAVAILABLE, "The MQTT connection is not connected");
        }
        CompletableFuture<Void> sent = transport.publish(
                new MqttTransport.Message(message.destination(), message.payload(), qos, message.retain()));
        try {
            sent.get(remainingMillis(invocation), TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            runtime.lentPublished(false);
            throw new Failure(Failure.Code.TIMEOUT, "No MQTT acknowledgement before the deadline");
        } catch (ExecutionException failed) {
            runtime.lentPublished(false);
            throw new Failure(Failure.Code.UNAVAILABLE, "MQTT publish failed: " + describe(failed));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        }
        runtime.lentPublished(true);
        // MQTT names topics, not correlation identifiers, so the receipt carries the topic and no id.
        return new MessagingService.Receipt(message.destination(), null, null, clock.instant());
    }

    private ConnectionRuntime runtime(UUID connectionId) {
        ConnectionRuntime runtime = runtimes.apply(connectionId);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No MQTT connection");
        }
        if (!runtime.settings().enabled()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The MQTT connection is disabled");
        }
        return runtime;
    }

    private long remainingMillis(com.rennerio.scadaops.sdk.Invocation invocation) {
        long millis = Duration.between(clock.instant(), invocation.deadline()).toMillis();
        return Math.max(1L, millis);
    }

    static String describe(Throwable failure) {
        Throwable t = failure instanceof ExecutionException && failure.getCause() != null ? failure.getCause() : failure;
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    /**
     * Why a topic filter is not valid, or {@code null} when it is: 1 to 1024 characters, no NUL,
     * {@code #} only as the entire last level and {@code +} only as an entire level.
     */
    static String filterProblem(String filter) {
        if (filter.isEmpty() || filter.length() > 1024) {
            return "is empty or too long";
        }
        if (filter.indexOf('\u0000') >= 0) {
            return "contains a NUL character";
        }
        String[] levels = filter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            if (level.contains("#") && !(level.equals("#") && i == levels.length - 1)) {
                return "uses # other than as the whole last level";
            }
            if (level.contains("+") && !level.equals("+")) {
                return "uses + other than as a whole level";
            }
        }
        return null;
    }

    /** Rebind every lent session of a connection to its new runtime after a reconfiguration. */
    void rebind(UUID connectionId, ConnectionRuntime runtime) {
        for (Lent l : lentOn(connectionId)) {
            l.bind(runtime);
        }
    }

    /** End every lent session because the connection is being removed. */
    void retire(UUID connectionId) {
        for (Lent l : lentOn(connectionId)) {
            l.end("The MQTT connection was removed");
        }
    }

    /** Whether a session with this session key is already open (the persistent-session conflict gate). */
    private boolean persistentOpen(UUID connectionId, String key) {
        for (Lent l : lent.getOrDefault(connectionId, Set.of())) {
            if (key.equals(l.sessionKey)) {
                return true;
            }
        }
        return false;
    }

    /** The persistent-session ends still in flight. */
    synchronized int ending() {
        return ending.size();
    }

    synchronized int open() {
        int n = 0;
        for (Set<Lent> set : lent.values()) {
            n += set.size();
        }
        return n;
    }

    private synchronized List<Lent> lentOn(UUID connectionId) {
        return new ArrayList<>(lent.getOrDefault(connectionId, Set.of()));
    }

    private synchronized void forget(Lent handle) {
        Set<Lent> set = lent.get(handle.connectionId);
        if (set == null) {
            return;
        }
        set.remove(handle);
        if (set.isEmpty()) {
            lent.remove(handle.connectionId);
        }
    }

    @Override
    public void close() {
        List<Lent> all = new ArrayList<>();
        synchronized (this) {
            closed = true;
            for (Set<Lent> set : lent.values()) {
                all.addAll(set);
            }
        }
        for (Lent l : all) {
            l.end("The MQTT module stopped");
        }
    }

    /**
     * One lent session: an MQTT session through the shared connection's broker, subscribed to the
     * application's own topic filters.
     */
    private final class Lent implements MessagingService.Handle, MqttTransport.Listener {

        private final UUID connectionId;
        private final List<String> filters;
        private final int qos;
        private final MessagingService.Listener listener;
        private final long number;
        /** Set for a persistent session: the key that makes its client id stable. */
        private final String sessionKey;
        /** The session expiry requested on each persistent connect. */
        private final long sessionExpirySeconds;
        private final java.util.concurrent.atomic.AtomicLong received = new java.util.concurrent.atomic.AtomicLong();
        private ConnectionRuntime runtime;
        private MqttTransport transport;
        /** Set at connect time and kept after the session ends; null until this holder's first connect. */
        private volatile String clientId;
        private volatile String problem = "Connecting";
        private volatile boolean ended;

        Lent(UUID connectionId, List<String> filters, int qos, MessagingService.Listener listener, long number,
                String sessionKey, long sessionExpirySeconds) {
            this.connectionId = connectionId;
            this.filters = filters;
            this.qos = qos;
            this.listener = listener;
            this.number = number;
            this.sessionKey = sessionKey;
            this.sessionExpirySeconds = sessionExpirySeconds;
        }

        boolean persistent() {
            return sessionKey != null;
        }

        /** A persistent lend keeps one stable client id across rebinds, or its session is split in two. */
        String clientId(ConnectionRuntime on) {
            String base = on.settings().effectiveClientId(connectionId);
            return persistent() ? MqttMessaging.clientId(base, sessionKey) : MqttMessaging.clientId(base, number);
        }

        /** (Re)connects against a runtime: closes any previous session, then opens a new one and subscribes. */
        synchronized void bind(ConnectionRuntime next) {
            if (ended) {
                return;
            }
            disconnect();
            runtime = next;
            // Count this lent session on the runtime it is bound to.
            runtime.lentSubscription(1);
            if (!next.settings().enabled()) {
                problem = "The MQTT connection is disabled";
                return;
            }
            // A persistent lend's client id is stable, so its clean-start:false broker session is taken over
            // by the next connect. Connect after the previous holder's CLEAN-START:TRUE close is final:
            // otherwise that close would discard the just-opened clean-start:false session state.
            CompletableFuture<Void> previous = persistent() ? endingOf(clientId(next)) : null;
            if (previous != null) {
                problem = "Ending the previous session";
                previous.whenComplete((ok, failure) -> open(next));
                return;
            }
            connect(next);
        }

        /** Opens once a closing take-over predecessor is final (it may have been re-bound or closed since). */
        private synchronized void open(ConnectionRuntime on) {
            if (ended || runtime != on || transport != null) {
                return;
            }
            connect(on);
        }

        private void connect(ConnectionRuntime on) {
            MqttTransport.Options options;
            try {
                options = persistent()
                        ? on.options(clientId(on), false, sessionExpirySeconds, null, true)
                        : on.options(clientId(on), true, 0, null);
            } catch (IllegalArgumentException unusable) {
                // Settings that cannot make these options leave the session unconnected, with the reason.
                problem = unusable.getMessage();
                return;
            }
            problem = "Connecting";
            clientId = clientId(on);
            transport = factory.create(options);
            transport.start(this);
            for (String filter : filters) {
                transport.subscribe(filter, qos);
            }
        }

        @Override
        public Map<String, Object> position() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("transport", "MQTT");
            // The concrete client id this session connected as, so a persistent session can be found where
            // the broker holds it. Absent until the first connect (null is never stored in the position).
            if (clientId != null) {
                out.put("clientId", clientId);
            }
            out.put("persistent", persistent());
            if (persistent()) {
                out.put("sessionExpirySeconds", sessionExpirySeconds);
            }
            // The QoS the filters were subscribed with and the number of messages received so far.
            out.put("qos", qos);
            out.put("received", received.get());
            return out;
        }

        private void disconnect() {
            MqttTransport t = transport;
            transport = null;
            if (t != null) {
                try {
                    t.close();
                } catch (RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING, "MQTT lent session close failed", failure);
                }
            }
            if (runtime != null) {
                runtime.lentSubscription(-1);
            }
            runtime = null;
        }

        void end(String reason) {
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
                problem = reason;
                disconnect();
            }
            forget(this);
            try {
                listener.ended(reason);
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "MQTT messaging listener failed", failure);
            }
        }

        @Override
        public boolean ended() {
            return ended;
        }

        @Override
        public String problem() {
            return problem;
        }

        /**
         * Close the connection; a persistent session also has its broker-held session ended by a
         * clean-start:true connect.
         */
        @Override
        public void close() {
            ConnectionRuntime last;
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
                problem = "Closed";
                last = runtime;
                disconnect();
            }
            if (persistent()) {
                endSession(last, this);
            }
            forget(this);
        }

        /**
         * Release without ending: unlike close(), a persistent session's broker-held state is left in place.
         */
        @Override
        public void release() {
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
                problem = "Released";
                disconnect();
            }
            forget(this);
        }

        @Override
        public void connected(long session) {
            problem = null;
        }

        @Override
        public void disconnected(String reason) {
            if (!ended) {
                problem = "Disconnected" + (reason == null ? "" : ": " + reason);
            }
        }

        @Override
        public void message(MqttTransport.Inbound message) {
            ConnectionRuntime current;
            synchronized (this) {
                if (ended) {
                    return;
                }
                current = runtime;
            }
            if (current != null) {
                current.lentReceived();
            }
            received.incrementAndGet();
            // The broker-side acknowledgement is the transport's, so the delivery's acknowledgement does
            // nothing. The topic is the only identity there is.
            MessagingService.Delivery delivery = new MessagingService.Delivery(message.topic(), null, null,
                    null, message.payload(), Map.of(), clock.instant(), message.qos(), message.retained(),
                    MqttMessaging.RECEIVED);
            synchronized (listener) {
                try {
                    listener.delivered(delivery);
                } catch (RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING, "MQTT messaging listener failed", failure);
                }
            }
        }
    }

    /**
     * A lent session's client ID: the base client ID, cut so that the whole stays within 64 characters,
     * plus a suffix. For a transient session the suffix is a number, unique among the lent sessions; a
     * persistent lend's is its stable session key, so the same subject reopens the same broker session.
     */
    static String clientId(String base, long number) {
        return clientId(base, String.valueOf(number));
    }

    static String clientId(String base, String suffix) {
        String tail = "-m-" + suffix;
        int room = 64 - tail.length();
        return (base.length() > room ? base.substring(0, room) : base) + tail;
    }

    /**
     * The stable identity of a persistent session: the first 8 bytes, in hex, of a SHA-256 over its
     * subscriber, QoS and filters, joined by newlines.
     */
    static String sessionKey(String subscriber, List<String> filters, int qos) {
        StringBuilder text = new StringBuilder(subscriber).append('\n').append(qos);
        for (String filter : filters) {
            text.append('\n').append(filter);
        }
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(hash, 0, 8);
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The configured client-id base and the session key, joined: {@link #clientId(String, long)}'s suffix
     * scheme, but stable rather than numbered.
     */
    static String persistentClientId(String base, String subscriber, List<String> filters, int qos) {
        return clientId(base, sessionKey(subscriber, filters, qos));
    }

    // ---- persistent session ends: best-effort, bounded, and named for the session's client id ----

    private final Map<String, CompletableFuture<Void>> ending = new HashMap<>();

    /** The in-flight end of this session id, while a take-over may yet find the broker session in use. */
    private synchronized CompletableFuture<Void> endingOf(String clientId) {
        return ending.get(clientId);
    }

    /**
     * End a persistent session by connecting its client id once more with clean-start:true, bounded by
     * {@link #END_SESSION_TIMEOUT_MS}.
     */
    private void endSession(ConnectionRuntime on, Lent handle) {
        if (on == null || !on.settings().enabled()) {
            LOG.log(System.Logger.Level.INFO,
                    "MQTT persistent session left to expire: the connection is disabled or gone");
            return;
        }
        String clientId = handle.clientId(on);
        MqttTransport.Options options;
        try {
            options = on.options(clientId, true, 0, null);
        } catch (IllegalArgumentException unusable) {
            LOG.log(System.Logger.Level.WARNING, "MQTT persistent session " + clientId
                    + " left to expire: " + unusable.getMessage());
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        CompletableFuture<Void> released = new CompletableFuture<>();
        synchronized (this) {
            if (closed) {
                return; // the module stopped: the session expires under its own expiry
            }
            // Kept only until the connect settles, so a take-over against an id that is already being
            // released waits for the CLEAN-START:TRUE close instead of racing it with clean-start:false.
            ending.put(clientId, released);
        }
        MqttTransport cleaner = factory.create(options);
        done.whenComplete((ok, failure) -> ended(clientId, released, cleaner));
        done.completeOnTimeout(null, END_SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        cleaner.start(new SessionEnd(clientId, done));
    }

    private void ended(String clientId, CompletableFuture<Void> done, MqttTransport cleaner) {
        try {
            cleaner.close();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "MQTT session end close failed", failure);
        }
        synchronized (this) {
            ending.remove(clientId, done);
        }
        done.complete(null);
    }

    /** Finishes one end when its clean-start connect is up, and logs the disconnects before that. */
    private static final class SessionEnd implements MqttTransport.Listener {

        private final String clientId;
        private final CompletableFuture<Void> done;

        SessionEnd(String clientId, CompletableFuture<Void> done) {
            this.clientId = clientId;
            this.done = done;
        }

        @Override
        public void connected(long session) {
            LOG.log(System.Logger.Level.DEBUG, "MQTT persistent session " + clientId + " ended");
            done.complete(null);
        }

        @Override
        public void disconnected(String reason) {
            LOG.log(System.Logger.Level.DEBUG,
                    "MQTT persistent session " + clientId + " not ended yet: " + reason);
        }

        @Override
        public void message(MqttTransport.Inbound message) {
            // Nothing is subscribed on this connection.
        }
    }

    /**
     * How long a persistent-session end waits for the broker before its connection is closed anyway,
     * leaving the session to expire.
     */
    static final long END_SESSION_TIMEOUT_MS = 15_000;
}
