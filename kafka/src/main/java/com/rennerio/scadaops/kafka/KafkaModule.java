/*
 * Registers a Kafka connection resource type with the host, together with connector, status and
 * messaging services and their descriptors, and keeps one KafkaRuntime per live connection
 * resource in a shared map. The calls must come in the order prepare, start, stop. Watcher
 * callbacks are queued onto a single control thread, where replace and apply swap runtimes in and
 * out of that map and record parse failures in a problems map. A separate health thread probes
 * every runtime on a fixed delay, and status reports from both maps. When the host cannot watch
 * resources, Runtimes creates runtimes on demand instead.
 */
package com.rennerio.scadaops.kafka;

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

/** Kafka connection resources, reconciliation, messaging, and status. */
public final class KafkaModule implements GatewayModule {
    private static final System.Logger LOG = System.getLogger(KafkaModule.class.getName());
    public static final String MODULE_ID = "com.rennerio.scadaops.kafka";
    /**
     * Resource type id, also used as the namespace for the connector key and all three extension
     * descriptors.
     */
    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId(MODULE_ID + "/connection");
    public static final ServiceKey<ConnectorProvider> CONNECTOR_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);
    public static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
            new ServiceKey<>(new NamespacedId(MODULE_ID + "/status"),
                    ResourceStatusProvider.class, ConnectorProvider.READ);
    public static final ServiceKey<MessagingService> MESSAGING_KEY =
            new ServiceKey<>(new NamespacedId(MODULE_ID + "/messaging"),
                    MessagingService.class, MessagingService.KAFKA_USE);
    /** Stable actor for invocations the module creates itself. */
    static final UUID MODULE_ACTOR = UUID.nameUUIDFromBytes(
            ("module:" + MODULE_ID).getBytes(StandardCharsets.UTF_8));
    /**
     * Default interval between probe rounds; start uses it as both the initial delay and the fixed
     * delay.
     */
    static final Duration PROBE_EVERY = Duration.ofSeconds(30);

    /**
     * Bundles the client factory, clock and probe interval; a null passed to the package-private
     * constructor makes prepare fall back to fromSystem.
     */
    record Environment(KafkaClients clients, Clock clock, Duration probeEvery) {
        static Environment fromSystem() {
            return new Environment(KafkaClients.APACHE, Clock.systemUTC(), PROBE_EVERY);
        }
    }

    private final Environment configured;
    /**
     * Resolved only in prepare, so start and everything after it depend on prepare having run
     * first.
     */
    private Environment env;
    private ModuleContext context;
    private KafkaConnector connector;
    private KafkaMessaging messaging;
    private ScheduledExecutorService control;
    private ScheduledExecutorService health;

    /**
     * Revision digest and body of one live resource; apply compares the digest to skip unchanged
     * revisions.
     */
    private record Head(Digest revision, String body) {}

    /**
     * One runtime per resource id, written on the control thread and by on-demand creation in
     * Runtimes, and read by messaging, probes and status.
     */
    private final Map<UUID, KafkaRuntime> connections = new ConcurrentHashMap<>();
    /**
     * Last parse failure per id; it is reported as FAILED only while no runtime exists for that
     * id.
     */
    private final Map<UUID, String> problems = new ConcurrentHashMap<>();
    /**
     * Volatile so that submit, probeSoon, probe and local invocations on other threads see a stop
     * promptly.
     */
    private volatile boolean stopped;

    public KafkaModule() {
        this(null);
    }

    KafkaModule(Environment environment) {
        this.configured = environment;
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        this.env = configured != null ? configured : Environment.fromSystem();
        this.connector = context.own(new KafkaConnector(new Runtimes(), env.clock()));
        // Messaging resolves runtimes through connections::get, so it always sees the current map
        // entry.
        this.messaging = new KafkaMessaging(connections::get, env.clients(), env.clock());
        // Computed once and shared by all three descriptors below.
        Digest schema = digest(new ConnectionType().schemaJson());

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
        if (context == null) throw new IllegalStateException("Module not prepared");
        control = executor("scadaops-kafka-control");
        health = executor("scadaops-kafka-health");
        // The first probe runs one full interval after start, and because the delay is fixed, a
        // slow round pushes the next one back instead of overlapping it.
        long every = env.probeEvery().toMillis();
        health.scheduleWithFixedDelay(this::probeAll, every, every, TimeUnit.MILLISECONDS);
        try {
            context.watch(CONNECTION_TYPE, new Watcher());
        } catch (Failure e) {
            // Only UNSUPPORTED is tolerated; no reconciliation then runs, and runtimes come from
            // Runtimes when a connector first asks.
            if (e.code() != Failure.Code.UNSUPPORTED) throw e;
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unavailable; Kafka connections open on demand");
        }
    }

    /**
     * Single daemon thread, so it never holds the JVM open; class lookups through the thread
     * context loader on it use the module's own loader.
     */
    private static ScheduledExecutorService executor(String name) {
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.setContextClassLoader(KafkaModule.class.getClassLoader());
            return thread;
        });
    }

    @Override
    public void stop() {
        // Set first so submit and probeSoon stop queuing work and any queued probe returns early.
        stopped = true;
        if (health != null) health.shutdownNow();
        if (control == null) return;
        // Runs after any reconciliation tasks already queued on the control thread, so it never
        // races apply over the map. The wait is bounded at 60 seconds, after which the executor is
        // forced down anyway.
        Future<?> done = control.submit(this::shutdown);
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "Kafka shutdown incomplete", e);
        }
        control.shutdownNow();
    }

    private void shutdown() {
        messaging.close();
        connector.close();
        // Empties the map after closing, so runtime(id) returns null afterwards.
        synchronized (connections) {
            for (KafkaRuntime runtime : connections.values()) closeQuietly(runtime);
            connections.clear();
        }
    }

    KafkaMessaging messaging() { return messaging; }

    KafkaRuntime runtime(UUID id) { return connections.get(id); }

    static final class ConnectionType implements ResourceType {
        @Override public NamespacedId typeId() { return CONNECTION_TYPE; }
        @Override public int schemaVersion() { return 1; }
        @Override public Digest schemaDigest() { return digest(schemaJson()); }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                KafkaSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            return Set.of();
        }

        @Override public Activation activation() { return Activation.LIVE; }

        @Override
        public String schemaJson() {
            // Its digest is both schemaDigest and the descriptor digest, so any edit here, even
            // whitespace, changes both.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema",
                     "$id":"https://vendor.example/schemas/kafka/connection-1.json",
                     "title":"Kafka connection","type":"object","additionalProperties":false,
                     "required":["name","bootstrapServers"],
                     "properties":{
                      "name":{"type":"string","minLength":1,"maxLength":256},
                      "enabled":{"type":"boolean","default":true},
                      "bootstrapServers":{"type":"string","minLength":1,"maxLength":2048,
                        "description":"host:port[,host:port...]"},
                      "securityProtocol":{"enum":["PLAINTEXT","SSL","SASL_PLAINTEXT","SASL_SSL"],
                        "default":"PLAINTEXT"},
                      "saslMechanism":{"enum":["PLAIN","SCRAM-SHA-256","SCRAM-SHA-512"],"default":"PLAIN"},
                      "username":{"type":["string","null"],"maxLength":256},
                      "passwordSecretId":{"type":["string","null"],"format":"uuid"},
                      "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                      "clientId":{"type":["string","null"],"minLength":1,"maxLength":200},
                      "requestTimeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000}}}
                    """;
        }
    }

    /**
     * Each callback captures only immutable data and hands the work to the control thread, so
     * reconciliation runs serially in callback order.
     */
    private final class Watcher implements ResourceWatcher {
        @Override
        public void snapshot(java.util.List<ResourceRevision> revisions) {
            // Keeps the snapshot's order for apply; retired entries are left out, so replace
            // closes their runtimes.
            Map<UUID, Head> heads = new LinkedHashMap<>();
            for (ResourceRevision r : revisions) {
                if (!r.retired()) {
                    heads.put(r.content().resourceId(),
                            new Head(r.revision(), r.content().bodyJson()));
                }
            }
            submit(() -> replace(heads));
        }

        @Override
        public void applied(ResourceRevision r) {
            final UUID id = r.content().resourceId();
            // A retired revision delivered through applied is handled like retired, with a null
            // head.
            final Head head = r.retired() ? null
                    : new Head(r.revision(), r.content().bodyJson());
            submit(() -> apply(id, head));
        }

        @Override
        public void retired(UUID resourceId) {
            submit(() -> apply(resourceId, null));
        }
    }

    /**
     * Does nothing before start or after stop. The RuntimeException catch logs a failed task so
     * the control thread keeps running later ones.
     */
    private void submit(Runnable task) {
        if (stopped || control == null) return;
        try {
            control.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.log(System.Logger.Level.ERROR, "Kafka reconciliation failed", e);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // stop won a race.
        }
    }

    /**
     * Example: the map holds A and B and the snapshot has B and C. A is closed, B is kept if its
     * revision matches, and C is created. Iteration uses a copy because apply removes keys.
     */
    private void replace(Map<UUID, Head> heads) {
        for (UUID id : List.copyOf(connections.keySet())) {
            if (!heads.containsKey(id)) apply(id, null);
        }
        heads.forEach(this::apply);
    }

    private void apply(UUID id, Head head) {
        // Removal drops the runtime, its problem and its messaging binding, and closes the old
        // runtime last.
        if (head == null) {
            KafkaRuntime old = connections.remove(id);
            problems.remove(id);
            messaging.retire(id);
            if (old != null) closeQuietly(old);
            return;
        }

        KafkaRuntime old = connections.get(id);
        // An unchanged revision keeps the running connection; a new one is
        // closed only after its replacement is registered and bound.
        if (old != null && old.revision().equals(head.revision())) return;
        final KafkaSettings settings;
        try {
            settings = KafkaSettings.parse(head.body());
        } catch (IllegalArgumentException e) {
            problems.put(id, "Invalid configuration: " + e.getMessage());
            LOG.log(System.Logger.Level.WARNING,
                    "Kafka connection " + id + " ignored: " + e.getMessage());
            return;
        }
        problems.remove(id);
        // The replacement goes into the map and is rebound before the old one is closed, so
        // lookups never find a gap.
        KafkaRuntime runtime = newRuntime(id, head.revision(), settings);
        old = connections.put(id, runtime);
        messaging.rebind(id, runtime);
        if (old != null) closeQuietly(old);
        probeSoon(runtime);
    }

    private KafkaRuntime newRuntime(UUID id, Digest revision, KafkaSettings settings) {
        // Secrets are read lazily, and each read asks the host with a fresh 30-second invocation.
        return new KafkaRuntime(id, revision, settings, env.clients(),
                secretId -> context.secrets().read(invocation(Duration.ofSeconds(30)), secretId),
                env.clock());
    }

    /**
     * Queues one immediate probe of a new runtime on the health thread, outside the fixed
     * schedule.
     */
    private void probeSoon(KafkaRuntime runtime) {
        if (stopped || health == null) return;
        try {
            health.execute(() -> probe(runtime));
        } catch (RejectedExecutionException ignored) {
            // stop won a race.
        }
    }

    private void probeAll() {
        // Iterates a copy so that concurrent reconciliation cannot disturb the loop.
        for (KafkaRuntime runtime : List.copyOf(connections.values())) probe(runtime);
    }

    private void probe(KafkaRuntime runtime) {
        // Skips runtimes that were replaced or removed since the probe was queued.
        if (stopped || connections.get(runtime.id()) != runtime) return;
        try {
            // The timeout is capped at 15 s: the default 30000 ms gives 15000 ms, while 5000 gives
            // 5000. A failure is logged and does not stop the round.
            runtime.probe(Duration.ofMillis(Math.min(
                    runtime.settings().requestTimeoutMs(), 15_000)));
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "Kafka probe of " + runtime.id() + " failed", failure);
        }
    }

    /**
     * Fast path without a lock; a miss is checked again under a lock on connections, so concurrent
     * first requests for one id create a single runtime.
     */
    private final class Runtimes implements KafkaConnector.Runtimes {
        @Override
        public KafkaRuntime runtime(ConnectorProvider.Connection connection) {
            KafkaRuntime runtime = connections.get(connection.resourceId());
            if (runtime != null) return runtime;
            synchronized (connections) {
                runtime = connections.get(connection.resourceId());
                if (runtime != null) return runtime;
                if (stopped) throw new Failure(Failure.Code.UNAVAILABLE, "The Kafka module is stopping");
                final KafkaSettings settings;
                try {
                    settings = KafkaSettings.parse(connection.bodyJson());
                } catch (IllegalArgumentException e) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
                }
                runtime = newRuntime(
                        connection.resourceId(), connection.revision(), settings);
                connections.put(connection.resourceId(), runtime);
                return runtime;
            }
        }

        /**
         * Lookup only; this overload never creates a runtime.
         */
        @Override public KafkaRuntime runtime(UUID connectionId) {
            return connections.get(connectionId);
        }
    }

    private java.util.List<ResourceStatus> status(Invocation invocation, java.util.List<UUID> ids) {
        // The invocation is checked against the clock before any work is done; more than 1024 ids
        // are rejected.
        invocation.check(env.clock());
        if (ids.size() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many ids");
        }
        List<ResourceStatus> out = new java.util.ArrayList<>();
        // Ids with neither a runtime nor a problem are omitted, so the result need not line up
        // with the input: for [a, b, c] with only a running, one entry comes back. Duplicate ids
        // yield duplicate entries.
        for (UUID id : ids) {
            KafkaRuntime runtime = connections.get(id);
            if (runtime != null) {
                out.add(runtime.status());
                continue;
            }
            String problem = problems.get(id);
            if (problem != null) {
                out.add(new ResourceStatus(id, ResourceStatus.State.FAILED, problem,
                        env.clock().instant(), new HashMap<>()));
            }
        }
        return out;
    }

    Invocation invocation(Duration timeout) {
        try {
            return context.invocation(timeout);
        } catch (Failure e) {
            // Any code other than UNSUPPORTED propagates.
            if (e.code() != Failure.Code.UNSUPPORTED) throw e;
            // The host cannot issue invocations: create a local one that is
            // cancelled once the module stops.
            return new Invocation(MODULE_ACTOR, UUID.randomUUID(),
                    env.clock().instant().plus(timeout), () -> stopped);
        }
    }

    /**
     * Logs and continues, so one failing close does not abort shutdown or a replacement.
     */
    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "Kafka close failed", e);
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; checked exceptions are
     * wrapped in IllegalStateException.
     */
    static Digest digest(String text) {
        try {
            return new Digest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
