/*
 * Holds one Kafka connection's client configuration, the producers it has built and the health its
 * probes have recorded. properties() copies a cached base map that reads the password and CA
 * certificate through Credentials once, and adds a fresh client.id. producer() and probe() both
 * start from that map and turn an unreadable secret into failed(). probe() runs a cluster describe
 * through KafkaClients and records the outcome through connected() or disconnected(); status()
 * turns that volatile state into a ResourceStatus. close() marks the runtime closed, so later
 * producer() calls fail, and closes every producer built so far.
 */
package com.rennerio.scadaops.kafka;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.Producer;

/**
 * A running Kafka cluster connection. Creating one builds no client and
 * contacts nothing: reachability is established by {@link #probe}, and
 * producers are built only when a publish needs one.
 */
final class KafkaRuntime implements AutoCloseable {

    /**
     * Used for probe failures at DEBUG and for failed producer closes at WARNING.
     */
    private static final System.Logger LOG = System.getLogger(KafkaRuntime.class.getName());

    /**
     * Static, so client.id suffixes are unique across every runtime in the process: the first
     * admin clients of two runtimes get suffixes 1 and 2.
     */
    private static final AtomicLong CLIENTS = new AtomicLong();

    /** The vault the password and the CA certificate are read from. */
    interface Credentials {

        /** The secret, {@link Optional#empty() absent} when it is not stored. @throws Failure as the vault reports it. */
        Optional<byte[]> secret(UUID secretId);

    }

    private final UUID id;
    private final Digest revision;
    private final KafkaSettings settings;
    /**
     * Builds every producer and runs the describe that probe relies on; this class never
     * constructs a Kafka client directly.
     */
    private final KafkaClients clients;
    private final Credentials credentials;
    /**
     * The source of every timestamp kept here (since, lastProbeAt, lastConnectedAt).
     */
    private final Clock clock;

    // One producer per acks level, reused by every publish until close().
    private final Map<MessagingService.Acks, Producer<byte[], byte[]>> producers
            = new EnumMap<>(MessagingService.Acks.class);

    /** The common client configuration, cached — its TLS trust is read once, not per client. */
    private Map<String, Object> base;
    /**
     * Written by connected(), disconnected() and close(). Read without the lock by isConnected,
     * health and status.
     */
    private volatile boolean connected;
    /**
     * Stays false until the first probe records a result, which is what lets status report
     * STARTING instead of DEGRADED.
     */
    private volatile boolean probed;
    private volatile String clusterId;
    private volatile int brokers;
    /**
     * Holds the configuration fault set by failed(). Only a successful probe clears it, whereas
     * problem holds the reason the last probe failed.
     */
    private volatile String failure;
    private volatile String problem;
    /**
     * Marks when the current state began. It is set at construction, on a connect or disconnect
     * transition, and on every failed().
     */
    private volatile java.time.Instant since;
    private volatile java.time.Instant lastConnectedAt;
    private volatile java.time.Instant lastProbeAt;
    private volatile boolean closed;

    /**
     * The counters below are fed by callers through subscription, received, committed and
     * published, and are only read by status.
     */
    private final AtomicLong subscriptions = new AtomicLong();

    private final AtomicLong received = new AtomicLong();

    private final AtomicLong committed = new AtomicLong();

    private final AtomicLong published = new AtomicLong();

    private final AtomicLong publishFailures = new AtomicLong();

    KafkaRuntime(UUID id, Digest revision, KafkaSettings settings, KafkaClients clients,
                 Credentials credentials, Clock clock) {
        this.id = id;
        this.revision = revision;
        this.settings = settings;
        this.clients = clients;
        this.credentials = credentials;
        this.clock = clock;
        // Gives the STARTING status a start time before any probe has run.
        this.since = clock.instant();
    }

    UUID id() {
        return id;
    }

    Digest revision() {
        return revision;
    }

    KafkaSettings settings() {
        return settings;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Client properties for {@code role}. Each call gets its own {@code client.id},
     * numbered from a process-wide counter.
     *
     * @throws IllegalArgumentException the password or the CA certificate cannot be read
     */
    synchronized Map<String, Object> properties(String role) {
        // Built lazily under the lock, so the vault is read once. If base() throws, base stays
        // null and the next call reads the secrets again.
        if (base == null) {
            base = base();
        }
        // A copy, so per-client keys such as client.id and the producer settings never land in the
        // shared base map.
        Map<String, Object> out = new LinkedHashMap<>(base);
        // Example: no clientId, an id beginning 1a2b3c4d, role admin and a counter at 6 give
        // scadaops-1a2b3c4d-admin-7.
        out.put(org.apache.kafka.clients.CommonClientConfigs.CLIENT_ID_CONFIG,
                settings.effectiveClientId(id) + "-" + role + "-" + CLIENTS.incrementAndGet());
        return out;
    }

    /**
     * The password is read before the CA certificate. Either one failing throws
     * IllegalArgumentException before anything is cached.
     */
    private Map<String, Object> base() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put(org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, settings.servers());
        p.put(org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG,
                settings.securityProtocol().name());
        p.put(org.apache.kafka.clients.CommonClientConfigs.REQUEST_TIMEOUT_MS_CONFIG,
                settings.requestTimeoutMs());
        // Never below ten seconds: a 3000 ms request timeout gives 10000, while 30000 gives 30000.
        p.put("default.api.timeout.ms",
                Math.max(settings.requestTimeoutMs(), 10_000));
        // Reconnect attempts back off from one second up to at most thirty seconds.
        p.put(org.apache.kafka.clients.CommonClientConfigs.RECONNECT_BACKOFF_MS_CONFIG, 1000);
        p.put(org.apache.kafka.clients.CommonClientConfigs.RECONNECT_BACKOFF_MAX_MS_CONFIG, 30_000);
        // parse guarantees a username and passwordSecretId whenever the protocol is SASL, so both
        // are present here.
        if (settings.securityProtocol().sasl()) {
            String password = text(settings.passwordSecretId(), "Password");
            p.put("sasl.mechanism", settings.saslMechanism().text);
            p.put("sasl.jaas.config",
                    jaas(settings.saslMechanism(), settings.username(), password));
        }
        // The CA reference is optional under TLS. Without it, no truststore keys are set at all.
        if (settings.securityProtocol().tls() && settings.caCertificateSecretId() != null) {
            String pem = text(settings.caCertificateSecretId(), "CA certificate");
            // Only checks that a PEM certificate header is present. The certificate itself is
            // parsed by the client, not here.
            if (!pem.contains("-----BEGIN CERTIFICATE-----")) {
                throw new IllegalArgumentException(
                        "CA certificate secret holds no CERTIFICATE block");
            }
            p.put("ssl.truststore.type", "PEM");
            // Surrounding whitespace is stripped before the PEM text goes into the client
            // configuration.
            p.put("ssl.truststore.certificates", pem.strip());
        }
        return p;
    }

    /**
     * Both SCRAM variants share one login module; which variant is used is set separately through
     * sasl.mechanism. Example: username a"b and password p\q give username="a\"b" password="p\\q".
     */
    static String jaas(KafkaSettings.Mechanism mechanism, String username, String password) {
        String module = mechanism == KafkaSettings.Mechanism.PLAIN
                ? "org.apache.kafka.common.security.plain.PlainLoginModule"
                : "org.apache.kafka.common.security.scram.ScramLoginModule";
        return module + " required username=\"" + quote(username)
                + "\" password=\"" + quote(password) + "\";";
    }

    private static String quote(String value) {
        // Backslashes are escaped first. Reversing the order would double the backslash just added
        // before each quote.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Turns both a vault Failure (reported by its code only) and a missing secret into
     * IllegalArgumentException, which producer and probe pass to failed(). The bytes are decoded
     * as UTF-8.
     */
    private String text(UUID secretId, String what) {
        Optional<byte[]> secret;
        try {
            secret = credentials.secret(secretId);
        } catch (Failure unreadable) {
            throw new IllegalArgumentException(
                    what + " secret unreadable: " + unreadable.code());
        }
        return new String(secret.orElseThrow(
                        () -> new IllegalArgumentException(what + " secret not found")),
                StandardCharsets.UTF_8);
    }

    /**
     * The producer for {@code acks}, built at most once per acks level and closed
     * by {@link #close()}.
     *
     * @throws Failure when the runtime is closed, or the connection itself is unusable
     */
    synchronized Producer<byte[], byte[]> producer(MessagingService.Acks acks) {
        // Checked under the same lock that close() takes, so no producer can be added after close
        // has emptied the map.
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The Kafka connection was replaced");
        }
        Producer<byte[], byte[]> producer = producers.get(acks);
        if (producer != null) {
            return producer;
        }
        Map<String, Object> p;
        try {
            // The role becomes producer-all, producer-one or producer-none, for example giving a
            // client.id ending in producer-all-3.
            p = properties("producer-" + acks.name().toLowerCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException unusable) {
            // Records the fault so status shows FAILED, then surfaces it to the publisher as
            // UNAVAILABLE.
            failed(unusable.getMessage());
            throw new Failure(Failure.Code.UNAVAILABLE, unusable.getMessage());
        }
        p.put(org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG, switch (acks) {
            case ALL -> "all";
            case ONE -> "1";
            case NONE -> "0";
        });
        // Idempotence is enabled only with acks all, the only level Kafka accepts it with.
        p.put(org.apache.kafka.clients.producer.ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG,
                acks == MessagingService.Acks.ALL);
        // Caps how long a send may block on metadata or buffer space at ten seconds: a 30000 ms
        // timeout gives 10000, while 5000 gives 5000.
        p.put(org.apache.kafka.clients.producer.ProducerConfig.MAX_BLOCK_MS_CONFIG,
                Math.min(settings.requestTimeoutMs(), 10_000));
        // Kafka requires the delivery timeout to be at least linger plus request timeout. With
        // linger at 0, a 30000 ms timeout gives 35000, which satisfies this.
        p.put(org.apache.kafka.clients.producer.ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG,
                settings.requestTimeoutMs() + 5_000);
        // Each record is sent without waiting to fill a batch, and without compression.
        p.put(org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG, 0);
        p.put(org.apache.kafka.clients.producer.ProducerConfig.COMPRESSION_TYPE_CONFIG, "none");
        producer = clients.producer(p);
        // Cached, so every later call with the same acks returns this same instance until close().
        producers.put(acks, producer);
        return producer;
    }

    /**
     * Reaches the cluster and records what was learned: a metadata round-trip is
     * what proves a broker answers.
     */
    ConnectorProvider.Health probe(Duration timeout) {
        // A disabled or closed runtime contacts nothing and leaves the recorded state untouched.
        if (!settings.enabled() || closed) {
            return ConnectorProvider.Health.DISCONNECTED;
        }
        Map<String, Object> p;
        try {
            // Every probe builds a fresh admin configuration, so each probe uses up one number
            // from the client counter.
            p = properties("admin");
        } catch (IllegalArgumentException unusable) {
            failed(unusable.getMessage());
            return ConnectorProvider.Health.DISCONNECTED;
        }
        // A timeout below one second is raised to one second.
        Duration bounded = timeout.compareTo(Duration.ofSeconds(1)) < 0 ? Duration.ofSeconds(1) : timeout;
        try {
            KafkaClients.Cluster cluster = clients.describe(p, bounded);
            // Only this path clears failure. A configuration fault therefore persists until a
            // probe actually reaches a broker.
            connected(cluster);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            disconnected("interrupted");
        } catch (Exception unreachable) {
            LOG.log(System.Logger.Level.DEBUG,
                    "Kafka connection " + id + " probe failed", unreachable);
            // Unwraps ExecutionException and CompletionException so the message names the real
            // cause.
            var why = describe(unreachable);
            // A refused sign-in points the operator at the credentials, not the address.
            disconnected(refusedCredentials(unreachable)
                    ? "The broker at " + settings.servers() + " refused the sign-in:"
                    + " check the user name, the password and the SASL mechanism ("
                    + why + ")"
                    : "No broker answered at " + settings.servers() + ". Check the bootstrap"
                    + " servers and that a broker listens there (" + why + ")");
        }
        // Reports the connection state the branch above just recorded.
        return health();
    }

    /**
     * Whether the failure, or any of its causes, is a broker turning the credentials
     * away, judged by class name and message.
     */
    static boolean refusedCredentials(Throwable failure) {
        // Walks the cause chain from the outermost exception inward. Class names are matched
        // as-is, while messages are matched in lower case.
        for (Throwable t = failure; t != null; t = t.getCause()) {
            String name = t.getClass().getSimpleName();
            String said = t.getMessage() == null ? "" : t.getMessage().toLowerCase(java.util.Locale.ROOT);
            if (name.contains("Authentication") || name.contains("SaslAuthentication")
                    || said.contains("authentication failed") || said.contains("invalid credentials")
                    || said.contains("invalid username or password")) {
                return true;
            }
            // Stops at an exception that names itself as its cause.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /**
     * since moves only on a transition from disconnected. Repeated successful probes therefore
     * keep the time the connection was first established.
     */
    private synchronized void connected(KafkaClients.Cluster cluster) {
        if (closed) {
            return;
        }
        boolean was = connected;
        connected = true;
        probed = true;
        failure = null;
        problem = null;
        clusterId = cluster.clusterId();
        brokers = cluster.brokers();
        lastProbeAt = clock.instant();
        lastConnectedAt = lastProbeAt;
        if (!was) {
            since = lastProbeAt;
        }
    }

    /**
     * Leaves failure as it is. since moves only when a live connection was lost, so repeated
     * failed probes keep the original outage time.
     */
    private synchronized void disconnected(String reason) {
        boolean was = connected;
        connected = false;
        probed = true;
        problem = reason;
        lastProbeAt = clock.instant();
        if (was || since == null) {
            since = lastProbeAt;
        }
    }

    /** Records a configuration fault; it takes precedence over {@link #problem} until a probe connects. */
    synchronized void failed(String message) {
        // Does not touch connected, so a fault can be reported while an earlier probe's connection
        // still counts as up.
        failure = message;
        since = clock.instant();
    }

    String failure() {
        return failure;
    }

    /** What is wrong, for the operator reading the status and the logs. */
    String problem() {
        // A configuration fault is reported ahead of the last probe's reason.
        return failure != null ? failure : problem;
    }

    /** The result of the last probe. */
    ConnectorProvider.Health health() {
        return connected ? ConnectorProvider.Health.CONNECTED : ConnectorProvider.Health.DISCONNECTED;
    }

    /** The class and message of the failure, unwrapped from execution and completion wrappers. */
    static String describe(Throwable failure) {
        // Example: an ExecutionException wrapping a TimeoutException with message x gives
        // "TimeoutException: x". Other wrapper types are left as they are.
        Throwable t = failure;
        while ((t instanceof java.util.concurrent.ExecutionException
                || t instanceof java.util.concurrent.CompletionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getClass().getSimpleName()
                + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    /** Counts subscriptions opened (positive delta) and closed (negative delta). */
    void subscription(int delta) {
        subscriptions.addAndGet(delta);
    }

    void received(int count) {
        received.addAndGet(count);
    }

    void committed(int count) {
        committed.addAndGet(count);
    }

    void published(boolean ok) {
        (ok ? published : publishFailures).incrementAndGet();
    }

    ResourceStatus status() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("connected", connected);
        metrics.put("health", health().name());
        metrics.put("bootstrapServers", settings.servers());
        metrics.put("securityProtocol", settings.securityProtocol().name());
        // clusterId survives a disconnect and keeps showing the last cluster reached.
        if (clusterId != null) {
            metrics.put("clusterId", clusterId);
        }
        // The broker count is shown only while connected, since it goes stale after a disconnect.
        if (probed && connected) {
            metrics.put("brokers", (long) brokers);
        }
        if (lastConnectedAt != null) {
            metrics.put("lastConnectedAt", lastConnectedAt);
        }
        if (lastProbeAt != null) {
            metrics.put("lastProbeAt", lastProbeAt);
        }
        var error = problem();
        if (error != null) {
            metrics.put("lastError", truncate(error));
        }
        metrics.put("messagingSubscriptions", subscriptions.get());
        metrics.put("messagingReceived", received.get());
        metrics.put("messagingCommitted", committed.get());
        metrics.put("messagingPublished", published.get());
        metrics.put("messagingPublishFailures", publishFailures.get());

        ResourceStatus.State state;
        String message;
        // Precedence runs disabled, configuration fault, connected, never probed, then
        // unreachable. A fault therefore shows FAILED even while connected.
        if (!settings.enabled()) {
            state = ResourceStatus.State.DISABLED;
            message = "Disabled";
        } else if (failure != null) {
            state = ResourceStatus.State.FAILED;
            message = truncate(failure);
        } else if (connected) {
            state = ResourceStatus.State.RUNNING;
            message = "Connected to cluster " + clusterId + " (" + brokers + " brokers)";
        } else if (!probed) {
            state = ResourceStatus.State.STARTING;
            message = "Connecting to " + settings.servers();
        } else {
            state = ResourceStatus.State.DEGRADED;
            message = "Unreachable" + (problem == null ? ""
                    : ": " + truncate(problem));
        }
        return new ResourceStatus(id, state, message, since, metrics);
    }

    /** Caps an error text at 512 characters. */
    static String truncate(String text) {
        // A null text passes through unchanged; any longer text keeps exactly its first 512
        // characters.
        return text == null || text.length() <= 512 ? text : text.substring(0, 512);
    }

    @Override
    public void close() {
        // The producers are taken out of the map under the lock, so a second close
        // finds it empty and closes nothing twice.
        Map<MessagingService.Acks, Producer<byte[], byte[]>> open;
        synchronized (this) {
            // Set before the producers are taken, so a concurrent producer() call either sees
            // closed or finishes before this block runs.
            closed = true;
            open = new EnumMap<>(producers);
            producers.clear();
        }
        for (Producer<byte[], byte[]> producer : open.values()) {
            try {
                // Each producer gets up to five seconds to flush and shut down.
                producer.close(Duration.ofSeconds(5));
            } catch (RuntimeException failure) {
                // A failed close is logged and does not stop closing the others.
                LOG.log(System.Logger.Level.WARNING,
                        "Kafka producer close failed", failure);
            }
        }
        // Set outside the lock, after every producer has been closed.
        connected = false;
    }

}
