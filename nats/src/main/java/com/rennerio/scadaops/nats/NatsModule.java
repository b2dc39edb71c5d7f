/*
 * Registers the NATS connection resource type, a status provider, a connector provider and a
 * messaging service with the host in prepare. In start it creates two single-thread daemon
 * executors, one for reconciliation and one for periodic health probes. Watcher callbacks from the
 * host become tasks on the control thread, which keep a map from resource id to NatsRuntime in
 * step with the live revisions. Bodies that fail to parse are kept in a separate problems map and
 * reported as FAILED status. Connector operations look runtimes up and may open one on demand,
 * prepare must precede start, and stop closes everything on the control thread within 60 seconds.
 */
package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/// The module composition root.
///
/// At start it contributes the connection resource type, its
/// `ResourceStatusProvider`, the `ConnectorProvider` and the
/// `MessagingService`. Each connection gets one `NatsRuntime`; the registry
/// drives reconciliation on a dedicated control thread, and the
/// connection-health probe runs on its own thread.
public final class NatsModule implements GatewayModule {

    /**
     * One logger for every message here, including failures swallowed by closeQuietly, probeAll
     * and submit.
     */
    private static final System.Logger LOG = System.getLogger(NatsModule.class.getName());

    public static final String MODULE_ID = "com.rennerio.scadaops.nats";

    /**
     * This one id is shared by the resource type, the connector key and all three extension
     * descriptors, so they advertise the same type.
     */
    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId("com.rennerio.scadaops.nats/connection");

    public static final ServiceKey<ConnectorProvider> CONNECTOR_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);

    /**
     * The status key reuses ConnectorProvider.READ as its third argument, the same value the
     * connector key uses.
     */
    public static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
            new ServiceKey<>(
                    new NamespacedId("com.rennerio.scadaops.nats/status"),
                    ResourceStatusProvider.class,
                    ConnectorProvider.READ);

    /**
     * The messaging key takes MessagingService.NATS_USE rather than the READ value used by the
     * other two keys.
     */
    public static final ServiceKey<MessagingService> MESSAGING_KEY =
            new ServiceKey<>(
                    new NamespacedId("com.rennerio.scadaops.nats/messaging"),
                    MessagingService.class,
                    MessagingService.NATS_USE);

    /// A stable UUID standing in for the module as an actor where no calling
    /// user exists.
    static final UUID MODULE_ACTOR =
            UUID.nameUUIDFromBytes(("module:" + MODULE_ID).getBytes(StandardCharsets.UTF_8));

    /// How often the connection health probe runs.
    static final Duration PROBE_EVERY = Duration.ofSeconds(30);

    /// The JSON schema of a connection body; its digest is advertised with it.
    private static final String CONNECTION_SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n \"$id\":\"https://vendor.example/schemas/nats/connection-1.json\",\n \"title\":\"NATS connection\",\"type\":\"object\",\"additionalProperties\":false,\n \"required\":[\"name\",\"servers\"],\n \"properties\":{\n  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\n  \"enabled\":{\"type\":\"boolean\",\"default\":true},\n  \"servers\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":2048,\n    \"description\":\"host:port[,host:port...], each optionally with a nats:// or tls:// scheme\"},\n  \"mode\":{\"enum\":[\"CORE\",\"JETSTREAM\"],\"default\":\"CORE\",\n    \"description\":\"CORE: at-most-once core NATS; JETSTREAM: durable streams with acknowledgements (the server must have JetStream enabled)\"},\n  \"auth\":{\"enum\":[\"NONE\",\"USER_PASSWORD\",\"TOKEN\",\"CREDENTIALS\"],\"default\":\"NONE\"},\n  \"username\":{\"type\":[\"string\",\"null\"],\"maxLength\":256},\n  \"passwordSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"uuid\"},\n  \"tokenSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"uuid\"},\n  \"credentialsSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"uuid\",\n    \"description\":\"A .creds file (user JWT and NKey seed) stored as a secret\"},\n  \"tls\":{\"type\":\"boolean\",\"default\":false},\n  \"caCertificateSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"uuid\"},\n  \"clientName\":{\"type\":[\"string\",\"null\"],\"minLength\":1,\"maxLength\":200},\n  \"connectTimeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":300000,\"default\":10000},\n  \"requestTimeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":300000,\"default\":30000},\n  \"reconnectWaitMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":60000,\"default\":2000},\n  \"ackWaitMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":3600000,\"default\":30000,\n    \"description\":\"JETSTREAM: how long a delivery may stay unacknowledged before the server redelivers it\"}}}\n";

    /**
     * The clients factory, clock and probe period that the module takes from outside; a module
     * built with null takes them from fromSystem during prepare.
     */
    record Environment(NatsClient.Factory clients, Clock clock, Duration probeEvery) {
        static Environment fromSystem() {
            // Defaults: the JNATS client factory, the UTC system clock and the 30-second
            // PROBE_EVERY period.
            return new Environment(NatsClient.JNATS, Clock.systemUTC(), PROBE_EVERY);
        }
    }

    /// The revision and body of one live connection resource.
    private record Head(Digest revision, String body) {}

    /**
     * Null for the public constructor; prepare resolves it into env, so env is only usable after
     * prepare.
     */
    private final Environment configured;
    private Environment env;
    private ModuleContext context;
    private NatsConnector connector;
    private NatsMessaging messaging;
    /**
     * Both executors stay null until start; stop and submit test for null so they work on a module
     * that was never started.
     */
    private ScheduledExecutorService control;
    private ScheduledExecutorService health;

    /// The registry of open runtimes and of connections whose body could not
    /// be parsed.
    private final Map<UUID, NatsRuntime> connections = new ConcurrentHashMap<>();
    /**
     * Holds the parse error message for each id whose latest body was rejected; a later successful
     * parse or a retirement clears it.
     */
    private final Map<UUID, String> problems = new ConcurrentHashMap<>();
    /**
     * Volatile because the health thread, the control thread, host callbacks and the fallback
     * invocation's cancel check all read it.
     */
    private volatile boolean stopped;

    public NatsModule() {
        this(null);
    }

    /**
     * A null environment selects the system defaults when prepare runs.
     */
    NatsModule(Environment environment) {
        this.configured = environment;
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        this.env = configured != null ? configured : Environment.fromSystem();
        // The object returned by context.own is used as the connector; its Runtimes
        // argument gives it lookup into, and on-demand opening of, this module's registry.
        this.connector = context.own(new NatsConnector(new Runtimes(), env.clock()));
        // Messaging resolves runtimes through connections::get, so it always sees the current map
        // entry rather than a captured runtime.
        this.messaging = new NatsMessaging(connections::get, env.clock());
        // Computed once and shared by the three descriptors; ConnectionType derives the same
        // digest from the same text.
        Digest schema = digest(CONNECTION_SCHEMA);
        context.register(new ConnectionType());
        context.register(CONNECTOR_KEY, connector);
        context.register(STATUS_KEY, this::status);
        context.register(MESSAGING_KEY, messaging);
        context.register(new ExtensionDescriptor(
                CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2", schema, Set.of()));
        context.register(new ExtensionDescriptor(
                CONNECTION_TYPE, ResourceStatusProvider.FAMILY, "0.2", schema, Set.of()));
        context.register(new ExtensionDescriptor(
                CONNECTION_TYPE, MessagingService.FAMILY, "0.1", schema, Set.of()));
    }

    @Override
    public void start() {
        // prepare is the only place that sets context, so start refuses to run before it.
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        control = executor("scadaops-nats-control");
        health = executor("scadaops-nats-health");
        // With fixed delay the first probe runs one full period after start, and each later one a
        // period after the previous sweep ends, so slow sweeps never overlap.
        long every = env.probeEvery().toMillis();
        health.scheduleWithFixedDelay(this::probeAll, every, every, TimeUnit.MILLISECONDS);
        try {
            // The watch is registered only after control exists, because submit drops every task
            // while control is null and an early snapshot would be lost.
            context.watch(CONNECTION_TYPE, new Watcher());
        } catch (Failure e) {
            // Only UNSUPPORTED is tolerated; any other host failure aborts start.
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            // Without a live watch, connections are opened on demand by
            // connector operations.
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unavailable; NATS connections open on demand");
        }
    }

    private static ScheduledExecutorService executor(String name) {
        // Daemon threads do not keep the JVM alive, and the module's class loader becomes the
        // context loader for code that resolves classes on these threads.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.setContextClassLoader(NatsModule.class.getClassLoader());
            return t;
        });
    }

    @Override
    public void stop() {
        // Set first so submit drops new events and probeAll skips its remaining runtimes from this
        // point on.
        stopped = true;
        if (health != null) {
            // shutdownNow interrupts a probe sweep in progress and cancels the scheduled ones.
            health.shutdownNow();
        }
        if (control == null) {
            return;
        }
        // Running shutdown as a control task orders it after every reconciliation task already
        // queued; on timeout, interruption or failure it is only logged and control is shut down
        // anyway.
        Future<?> done = control.submit(this::shutdown);
        try {
            done.get(60L, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "NATS shutdown incomplete", e);
        }
        control.shutdownNow();
    }

    private void shutdown() {
        // Messaging and connector are closed before the runtimes they may still reference.
        messaging.close();
        connector.close();
        synchronized (connections) {
            for (NatsRuntime runtime : connections.values()) {
                closeQuietly(runtime);
            }
            connections.clear();
        }
    }

    // ---- package accessors ----------------------------------------------------

    NatsMessaging messaging() {
        return messaging;
    }

    NatsRuntime runtime(UUID id) {
        return connections.get(id);
    }

    // ---- the connection resource type ----------------------------------------

    /// The advertised type. Its digest is computed from the schema text
    /// itself, so digest and schema always describe the same text.
    static final class ConnectionType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return CONNECTION_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            // Recomputed on each call from the same constant, so it always equals the digest used
            // in the descriptors.
            return digest(CONNECTION_SCHEMA);
        }

        @Override
        public String schemaJson() {
            return CONNECTION_SCHEMA;
        }

        /**
         * Returns an empty set for every body that parses; a parse failure becomes
         * INVALID_CONFIGURATION carrying the parser's message.
         */
        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // A body that does not parse into settings is an invalid
            // configuration.
            try {
                NatsSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }
    }

    // ---- live reconciliation --------------------------------------------------

    private final class Watcher implements ResourceWatcher {

        @Override
        public void snapshot(List<ResourceRevision> current) {
            // LinkedHashMap keeps the host's order for apply; retired revisions are left out, so
            // replace will close them.
            Map<UUID, Head> heads = new LinkedHashMap<>();
            for (ResourceRevision revision : current) {
                if (!revision.retired()) {
                    heads.put(revision.content().resourceId(),
                            new Head(revision.revision(), revision.content().bodyJson()));
                }
            }
            // The map is built on the host's thread and handed over whole; all registry changes
            // happen on the control thread.
            submit(() -> replace(heads));
        }

        @Override
        public void applied(ResourceRevision revision) {
            UUID id = revision.content().resourceId();
            // A retired revision maps to a null head, which apply treats the same as retired(id).
            Head head = revision.retired()
                    ? null
                    : new Head(revision.revision(), revision.content().bodyJson());
            submit(() -> apply(id, head));
        }

        @Override
        public void retired(UUID resourceId) {
            submit(() -> apply(resourceId, null));
        }
    }

    private void submit(Runnable task) {
        // Events arriving before start or after stop are dropped.
        if (stopped || control == null) {
            return;
        }
        try {
            control.execute(() -> {
                try {
                    synchronized (connections) {
                        task.run();
                    }
                } catch (RuntimeException e) {
                    LOG.log(System.Logger.Level.ERROR, "NATS reconciliation failed", e);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Racing stop; the connections close in shutdown().
        }
    }

    /// Adopts an authoritative snapshot. Runs on the control thread.
    private void replace(Map<UUID, Head> heads) {
        // Any connection missing from the snapshot is closed.
        for (UUID existing : List.copyOf(connections.keySet())) {
            if (!heads.containsKey(existing)) {
                apply(existing, null);
            }
        }
        problems.keySet().removeIf(existing -> !heads.containsKey(existing));
        // Unchanged revisions return early inside apply, so re-applying a full snapshot reopens
        // only changed connections.
        heads.forEach(this::apply);
    }

    /// Applies one change. Runs on the control thread.
    private void apply(UUID id, Head head) {
        if (head == null) {
            // Removed from the map first so lookups stop finding it, then the problem and the
            // messaging binding are dropped, then the runtime is closed.
            NatsRuntime old = connections.remove(id);
            problems.remove(id);
            messaging.retire(id);
            if (old != null) {
                closeQuietly(old);
            }
            return;
        }
        NatsRuntime old = connections.get(id);
        // A repeated snapshot carrying the same revision digest leaves the running connection
        // untouched instead of reconnecting.
        if (old != null && old.revision().equals(head.revision())) {
            return; // this revision is already being served
        }
        NatsSettings settings;
        try {
            settings = NatsSettings.parse(head.body());
        } catch (IllegalArgumentException e) {
            // Surfaced as a status, never a crash; an existing connection
            // stays as it is.
            problems.put(id, "Invalid configuration: " + e.getMessage());
            LOG.log(System.Logger.Level.WARNING, "NATS connection " + id + " ignored: " + e.getMessage());
            return;
        }
        // A body that parses again clears any problem recorded for an earlier revision.
        problems.remove(id);
        NatsRuntime runtime = newRuntime(id, head.revision(), settings);
        // Stored before open, so lookups during open already get the new runtime; if open throws,
        // rebinding and closing the old runtime are skipped and submit logs the exception.
        connections.put(id, runtime);
        // The new runtime is opened and bound before the old one is closed.
        runtime.open();
        messaging.rebind(id, runtime);
        if (old != null) {
            closeQuietly(old);
        }
    }

    private NatsRuntime newRuntime(UUID id, Digest revision, NatsSettings settings) {
        // Each secret read gets a fresh invocation with a 30-second timeout, from the host or the
        // module-actor fallback.
        return new NatsRuntime(id, revision, settings, env.clients(),
                // Secrets are read under the module's own invocation.
                secretId -> context.secrets().read(invocation(Duration.ofSeconds(30)), secretId),
                env.clock());
    }

    /// Runs the connection health probe over every runtime. Runs on the health
    /// thread, not the control thread.
    private void probeAll() {
        // Works on a copy; the identity check skips a runtime that reconciliation replaced or
        // removed after the copy was taken.
        for (NatsRuntime runtime : List.copyOf(connections.values())) {
            if (stopped || connections.get(runtime.id()) != runtime) {
                continue; // replaced or retired mid-sweep
            }
            try {
                runtime.probe();
            } catch (RuntimeException failure) {
                // A failed probe is only logged.
                LOG.log(System.Logger.Level.WARNING, "NATS probe of " + runtime.id() + " failed", failure);
            }
        }
    }

    /// Runtime lookup for the connector operations. Opens a runtime on demand
    /// when none exists for the connection yet.
    private final class Runtimes implements NatsConnector.Runtimes {

        @Override
        public NatsRuntime runtime(ConnectorProvider.Connection connection) {
            // Lock-free fast path for the common case where the runtime already exists.
            NatsRuntime runtime = connections.get(connection.resourceId());
            if (runtime != null) {
                return runtime;
            }
            // On demand: the reconciler may not have opened it yet, for
            // instance when the watch was unsupported at start.
            synchronized (connections) {
                runtime = connections.get(connection.resourceId());
                if (runtime != null) {
                    return runtime;
                }
                if (stopped) {
                    throw new Failure(Failure.Code.UNAVAILABLE, "The NATS module is stopping");
                }
                NatsSettings settings;
                try {
                    settings = NatsSettings.parse(connection.bodyJson());
                } catch (IllegalArgumentException e) {
                    // The caller receives INVALID_CONFIGURATION and nothing is stored, neither a
                    // runtime nor a problem entry.
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
                }
                runtime = newRuntime(connection.resourceId(), connection.revision(), settings);
                // Stored before open, as in apply, so concurrent lookups see this runtime while it
                // connects.
                connections.put(connection.resourceId(), runtime);
                runtime.open();
                return runtime;
            }
        }

        @Override
        public NatsRuntime runtime(UUID connectionId) {
            // Never opens anything and returns null when the id has no runtime.
            return connections.get(connectionId);
        }
    }

    // ---- availability: reported by the runtimes themselves --------------------

    private List<ResourceStatus> status(Invocation invocation, List<UUID> ids) {
        // The caller's invocation is checked against the module clock before any work.
        invocation.check(env.clock());
        // Requests of up to 1024 ids are served; 1025 or more are rejected outright.
        if (ids.size() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many ids");
        }
        // The result follows the order of ids but may be shorter: for ids [a, b, c] where only a
        // has a runtime and c a problem, it holds two entries.
        List<ResourceStatus> out = new ArrayList<>();
        for (UUID id : ids) {
            NatsRuntime runtime = connections.get(id);
            if (runtime != null) {
                out.add(runtime.status());
                continue;
            }
            String problem = problems.get(id);
            if (problem != null) {
                // Known to be broken, and said so — not mistaken for
                // "not found".
                out.add(new ResourceStatus(id, ResourceStatus.State.FAILED, problem,
                        env.clock().instant(), new HashMap<>()));
            }
            // Otherwise unknown: this module has not seen the body — stay
            // silent.
        }
        return out;
    }

    /// A host invocation for a call the module originates itself. Host
    /// failures propagate; where the host does not support such invocations,
    /// a local one under the module actor is used instead.
    Invocation invocation(Duration timeout) {
        try {
            // The host's invocation is preferred; only UNSUPPORTED triggers the local fallback
            // below.
            return context.invocation(timeout);
        } catch (Failure e) {
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            // Fallback: the module actor, a random id, a deadline of now plus timeout (clock at t,
            // timeout 30 s gives t + 30 s) and a cancel check that turns true once stop has begun.
            return new Invocation(
                    MODULE_ACTOR,
                    UUID.randomUUID(),
                    env.clock().instant().plus(timeout),
                    () -> stopped);
        }
    }

    // ---- shared mechanics ------------------------------------------------------

    private static void closeQuietly(AutoCloseable closeable) {
        // Failures are logged and never propagated, so shutdown and replacement go on closing the
        // remaining runtimes.
        try {
            closeable.close();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "NATS close failed", e);
        }
    }

    /**
     * SHA-256 over the UTF-8 bytes, formatted by HexFormat as 64 lowercase hex characters; the
     * checked lookup exception is wrapped as IllegalStateException.
     */
    static Digest digest(String text) {
        try {
            return new Digest(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
