/*
 * Owns one NATS connection's client and keeps its live state for messaging and status reports.
 * open() resolves credentials through Credentials, asks the client factory to connect, and
 * registers event() as the listener. Events move the connected flag, the last problem and the
 * since timestamp through connectedNow() and disconnected(), while failed() records a failure that
 * client() and status() then report. probe() opens lazily and reconciles the flags with the
 * client's own view, and status() snapshots everything into a ResourceStatus. close() detaches the
 * client so later opens and client() calls stop.
 */
package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/// One NATS connection's open resources: the client and its live status.
/// Thread-safe: the client reports connection events from its own threads,
/// messaging paths read the current session out of the lifecycle lock, and
/// status reads walk both without blocking anything.
final class NatsRuntime implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(NatsRuntime.class.getName());

    /// The secret source credentials resolve through.
    interface Credentials {
        Optional<byte[]> secret(UUID secretId);
    }

    private final UUID id;
    private final Digest revision;
    private final NatsSettings settings;
    private final NatsClient.Factory clients;
    private final Credentials credentials;
    private final Clock clock;

    /**
     * Null until open() succeeds and again after close(). It is written only under the monitor and
     * read without it through this volatile field.
     */
    private volatile NatsClient client;
    /**
     * Tracks what the client last reported. everConnected stays true once set, which lets status()
     * tell STARTING apart from DEGRADED.
     */
    private volatile boolean connected;
    private volatile boolean everConnected;
    /// A problem the client cannot retry away: each retry would fail the
    /// same way (JetStream missing, credentials unreadable). A later
    /// open() whose connect succeeds clears it.
    private volatile String failure;
    /// The last transient problem the client reported.
    private volatile String problem;
    /**
     * When the current state began. It is set at construction, on a connected or disconnected
     * transition and on failure, but not on repeated events of the same kind.
     */
    private volatile Instant since;
    private volatile Instant lastConnectedAt;
    private volatile Instant lastEventAt;
    /**
     * Set by close() and never cleared, so a closed runtime never opens again.
     */
    private volatile boolean closed;

    /**
     * Messaging counters reported by status(). subscriptions moves by signed deltas, and the
     * others add whatever their recorders are passed.
     */
    private final AtomicLong subscriptions = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong acknowledged = new AtomicLong();
    private final AtomicLong published = new AtomicLong();
    private final AtomicLong publishFailures = new AtomicLong();
    private final AtomicLong reconnects = new AtomicLong();

    NatsRuntime(UUID id, Digest revision, NatsSettings settings, NatsClient.Factory clients,
                Credentials credentials, Clock clock) {
        this.id = id;
        this.revision = revision;
        this.settings = settings;
        this.clients = clients;
        this.credentials = credentials;
        this.clock = clock;
        this.since = clock.instant();
    }

    UUID id() {
        return id;
    }

    Digest revision() {
        return revision;
    }

    NatsSettings settings() {
        return settings;
    }

    boolean isConnected() {
        return connected;
    }

    /// Opens the session. Credentials are resolved first; a closed, already
    /// open or disabled connection opens nothing. Unusable credentials and
    /// connect errors land on the status as the failure.
    synchronized void open() {
        // The guard runs under the monitor, so two concurrent open() or probe() calls cannot both
        // connect.
        if (closed || client != null || !settings.enabled()) {
            return;
        }
        NatsClient.Credentials resolved;
        try {
            // Credentials are resolved before connecting, so a missing or malformed secret fails
            // without any network attempt and becomes the session failure.
            resolved = resolve();
        } catch (IllegalArgumentException unusable) {
            failed(unusable.getMessage());
            return;
        }
        try {
            // Listener callbacks from other threads that reach connectedNow() block on this
            // monitor until open() returns, and by then client is set. The check below covers a
            // client that is already connected when connect returns.
            client = clients.connect(settings, settings.effectiveClientName(id), resolved, this::event);
            failure = null;
            if (client.connected()) {
                connectedNow();
            }
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "NATS connection " + id + " cannot open", e);
            // After a connect exception client stays null, so the next probe() tries open() again
            // while the failure text stays on the status.
            failed("Cannot open the NATS session: " + NatsClient.Jnats.describe(e));
        }
    }

    private NatsClient.Credentials resolve() {
        String username = null;
        String password = null;
        String token = null;
        byte[] jwt = null;
        String ca = null;

        // Only the secret the declared auth uses is read and the other values stay null. NONE
        // reads no secret at all.
        switch (settings.auth()) {
            case USER_PASSWORD -> {
                username = settings.username();
                password = text(settings.passwordSecretId(), "Password");
            }
            case TOKEN -> token = text(settings.tokenSecretId(), "Token");
            case CREDENTIALS -> jwt = bytes(settings.credentialsSecretId(), "Credentials");
            case NONE -> {
            }
        }
        // The CA secret must contain a PEM CERTIFICATE marker, which is checked before surrounding
        // whitespace is stripped. Without tls or a CA secret id, ca stays null.
        if (settings.tls() && settings.caCertificateSecretId() != null) {
            ca = text(settings.caCertificateSecretId(), "CA certificate");
            if (!ca.contains("-----BEGIN CERTIFICATE-----")) {
                throw new IllegalArgumentException("CA certificate secret holds no CERTIFICATE block");
            }
            ca = ca.strip();
        }
        return new NatsClient.Credentials(username, password, token, jwt, ca);
    }

    private byte[] bytes(UUID secretId, String what) {
        Optional<byte[]> secret;
        try {
            // A Failure from the secret source and an empty Optional both become
            // IllegalArgumentException, which open() turns into the session failure. The message
            // carries only the label and the failure code, never the secret bytes.
            secret = credentials.secret(secretId);
        } catch (Failure unreadable) {
            throw new IllegalArgumentException(what + " secret unreadable: " + unreadable.code());
        }
        return secret.orElseThrow(() -> new IllegalArgumentException(what + " secret not found"));
    }

    private String text(UUID secretId, String what) {
        return new String(bytes(secretId, what), StandardCharsets.UTF_8);
    }

    /// The live session for messaging, or a Failure naming why there is none.
    NatsClient client() {
        // Checks run from the most to the least lasting reason: closed, disabled, failed, then not
        // yet open. The connected flag is not checked, so a session that exists but has lost its
        // server is still returned.
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The NATS connection was replaced");
        }
        if (!settings.enabled()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The NATS connection is disabled");
        }
        String f = failure;
        if (f != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, f);
        }
        NatsClient c = client;
        if (c == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The NATS session is not open");
        }
        return c;
    }

    /**
     * The listener handed to the client factory runs on the client's threads. lastEventAt is
     * stamped for every event, including names it does not know, which change nothing else.
     */
    private void event(String event, String reason) {
        lastEventAt = clock.instant();
        switch (event) {
            case "CONNECTED", "RECONNECTED" -> {
                if (event.equals("RECONNECTED")) {
                    // Only RECONNECTED counts, because the first CONNECTED is not a reconnect.
                    reconnects.incrementAndGet();
                }
                connectedNow();
            }
            // CLOSED is handled like a disconnect and sets the reason or the server list as the
            // problem.
            case "DISCONNECTED", "CLOSED" -> disconnected(unreachable(reason));
            case "LAME_DUCK" -> problem = "The server entered lame duck mode";
            case "ERROR" -> {
                if (reason != null) {
                    // An ERROR without a reason keeps the earlier problem text but is still
                    // logged.
                    problem = reason;
                }
                LOG.log(System.Logger.Level.WARNING, "NATS connection " + id + ": " + reason);
            }
            default -> {
            }
        }
    }

    /// The status text every disconnect path shares: the reported reason,
    /// or, when there is none, the servers that were tried.
    private String unreachable(String reason) {
        // With servers [a:4222, b:4222] and no reason, this gives "no server answered at
        // a:4222,b:4222. Check the servers and that one listens there".
        return reason != null ? reason
            : "no server answered at " + String.join(",", settings.servers())
                + ". Check the servers and that one listens there";
    }

    private synchronized void connectedNow() {
        NatsClient c = client;
        NatsClient.Info info = c == null ? null : c.info();
        // In JETSTREAM mode, a server without JetStream is a failure rather than a connection:
        // connected is forced false and failed() sets failure. When info is null the check is
        // skipped and the session counts as connected.
        if (settings.durable() && info != null && !info.jetStream()) {
            connected = false;
            failed("JetStream is not available on this server; the connection mode is JETSTREAM");
            return;
        }
        boolean was = connected;
        connected = true;
        everConnected = true;
        problem = null;
        lastConnectedAt = clock.instant();
        // since moves only on a false-to-true transition, so a CONNECTED that follows RECONNECTED
        // keeps the earlier start time.
        if (!was) {
            since = lastConnectedAt;
        }
    }

    private synchronized void disconnected(String reason) {
        boolean was = connected;
        connected = false;
        problem = reason;
        // Likewise, since moves only when the flag actually drops from true.
        if (was) {
            since = clock.instant();
        }
    }

    /**
     * Records the failure and restarts since. It leaves connected and the client as they are.
     */
    synchronized void failed(String message) {
        failure = message;
        since = clock.instant();
    }

    String failure() {
        return failure;
    }

    /// The problem status reports name: a rejected session is the failure,
    /// a retryable one the last disconnect reason.
    String problem() {
        return failure != null ? failure : problem;
    }

    /// Opens the session if it is not open yet and settles the live state
    /// against what the client reports.
    ConnectorProvider.Health probe() {
        // A disabled or closed runtime reports DISCONNECTED without touching the client.
        if (!settings.enabled() || closed) {
            return ConnectorProvider.Health.DISCONNECTED;
        }
        NatsClient c = client;
        if (c == null) {
            open();
            c = client;
        }
        // Reconciles missed events. A connected client is promoted unless a failure stands, so a
        // JetStream rejection is not undone. A flag still set while the client is down is cleared
        // with a generic reason.
        if (c != null && c.connected() && !connected && failure == null) {
            connectedNow();
        } else if (c != null && !c.connected() && connected) {
            disconnected("the client lost the server");
        }
        return health();
    }

    ConnectorProvider.Health health() {
        return connected ? ConnectorProvider.Health.CONNECTED : ConnectorProvider.Health.DISCONNECTED;
    }

    void subscription(int delta) {
        subscriptions.addAndGet(delta);
    }

    void received(int count) {
        received.addAndGet(count);
    }

    void acknowledged(int count) {
        acknowledged.addAndGet(count);
    }

    void published(boolean ok) {
        if (ok) {
            published.incrementAndGet();
        } else {
            publishFailures.incrementAndGet();
        }
    }

    ResourceStatus status() {
        // Insertion order keeps report keys stable. Optional keys are left out rather than stored
        // as null.
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("connected", connected);
        metrics.put("health", health().name());
        metrics.put("servers", String.join(",", settings.servers()));
        metrics.put("mode", settings.mode().name());
        metrics.put("auth", settings.auth().name());
        metrics.put("tls", settings.tls());

        // client is read once into a local, so a concurrent close() cannot null it between the
        // checks below.
        NatsClient c = client;
        NatsClient.Info info = c == null ? null : c.info();
        if (c != null && c.connectedUrl() != null) {
            metrics.put("connectedUrl", c.connectedUrl());
        }
        if (info != null) {
            metrics.put("serverName", info.serverName());
            metrics.put("serverVersion", info.version());
            metrics.put("jetStreamAvailable", info.jetStream());
            metrics.put("maxPayload", info.maxPayload());
        }
        if (lastConnectedAt != null) {
            metrics.put("lastConnectedAt", lastConnectedAt);
        }
        if (lastEventAt != null) {
            metrics.put("lastEventAt", lastEventAt);
        }
        metrics.put("reconnects", reconnects.get());

        String error = problem();
        if (error != null) {
            metrics.put("lastError", truncate(error));
        }

        metrics.put("messagingSubscriptions", subscriptions.get());
        metrics.put("messagingReceived", received.get());
        metrics.put("messagingAcknowledged", acknowledged.get());
        metrics.put("messagingPublished", published.get());
        metrics.put("messagingPublishFailures", publishFailures.get());

        ResourceStatus.State status;
        String message;
        // The first match wins: DISABLED, FAILED, RUNNING, STARTING, then DEGRADED. For example, a
        // fresh runtime whose first attempt reported DISCONNECTED has a problem set, so it shows
        // DEGRADED rather than STARTING.
        if (!settings.enabled()) {
            status = ResourceStatus.State.DISABLED;
            message = "Disabled";
        } else if (failure != null) {
            status = ResourceStatus.State.FAILED;
            message = truncate(failure);
        } else if (connected) {
            status = ResourceStatus.State.RUNNING;
            message = "Connected to " + (c != null && c.connectedUrl() != null ? c.connectedUrl() : "the server")
                + (info == null ? "" : " (server " + info.serverName() + " " + info.version()
                    + ", JetStream " + (info.jetStream() ? "available" : "unavailable") + ")");
        } else if (!everConnected && problem == null) {
            status = ResourceStatus.State.STARTING;
            message = "Connecting to " + String.join(",", settings.servers());
        } else {
            status = ResourceStatus.State.DEGRADED;
            message = "Disconnected" + (problem == null ? "" : ": " + truncate(problem));
        }
        return new ResourceStatus(id, status, message, since, metrics);
    }

    static String truncate(String text) {
        // Keeps the first 512 chars and passes null through, so a 600-char reason becomes 512
        // chars.
        return text != null && text.length() > 512 ? text.substring(0, 512) : text;
    }

    @Override
    public void close() {
        NatsClient c;
        // The swap happens under the monitor, so open() sees closed and cannot reconnect. The
        // client's own close runs outside the monitor, so listener callbacks that take it can
        // still run while the client shuts down.
        synchronized (this) {
            closed = true;
            c = client;
            client = null;
        }
        if (c != null) {
            try {
                // A failing close is logged and swallowed, so close() always completes and
                // connected ends false.
                c.close();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "NATS close failed", e);
            }
        }
        connected = false;
    }

    /// Caps d at max.
    static Duration bounded(Duration d, Duration max) {
        // Equal durations return d. For example, 45s capped at 30s gives 30s and 10s stays 10s.
        return d.compareTo(max) > 0 ? max : d;
    }
}
