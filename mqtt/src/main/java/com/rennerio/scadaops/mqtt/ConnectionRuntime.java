/*
 * Owns one MQTT connection: it builds connect options from the settings and secrets, starts the
 * transport, and acts as the transport's listener. Link callbacks update volatile status fields
 * and fan out to the registered listeners. status and health derive the resource state from those
 * fields and from lease counters that other users increment. With a state topic, the will and the
 * clean-shutdown farewell carry an offline payload stamped when the will is built, and each new
 * session publishes an online payload with the same stamp. start and close are synchronized, and
 * close sends the farewell before closing the transport.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * One MQTT connection: its transport, the published link status, and the lease counts
 * that feed the resource's own status.
 *
 * <p><b>Threading.</b> The status fields are written from the client's IO thread (the
 * listener callbacks) and read from the status pass, hence {@code volatile}.
 */
final class ConnectionRuntime implements MqttTransport.Listener, AutoCloseable {

    private static final System.Logger LOG = System.getLogger(ConnectionRuntime.class.getName());

    private final UUID id;

    /** The definition digest this runtime was built from. */
    private final Digest revision;

    private final ConnectionSettings settings;
    private final MqttTransport.Factory factory;
    private final Credentials credentials;
    private final Clock clock;

    /** Link-state observers. */
    private final List<MqttTransport.Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null before start and after close; start checks it, so a second start does nothing.
     */
    private volatile MqttTransport transport;

    /** Built once from the settings and reused across reconnects. */
    private volatile Tls.Material tls;

    // -------- status, written by the client thread --------

    private volatile boolean connected;

    /** Trouble reported while connected: health then reads DEGRADED instead of CONNECTED. */
    private volatile boolean degraded;

    /**
     * problem holds transient trouble (disconnect reason, password lookup, STATE publish) and is
     * cleared on connect; failure holds a start-time settings error that kept the transport from
     * being created.
     */
    private volatile String problem;
    private volatile String failure;
    private volatile Instant since;
    private volatile Instant lastConnectedAt;
    /**
     * Counts connected callbacks, which lets status tell "never connected" apart from "lost the
     * link".
     */
    private volatile long sessions;
    private volatile boolean closed;
    /** Connection-level LWT, also the farewell when no state topic is configured. */
    private MqttTransport.Message willMessage;

    // -------- state timestamp and lease counts --------

    private volatile long stateTimestamp;
    /**
     * Counters kept for other users of this connection, reported as the messaging metrics.
     */
    private final AtomicLong lentSubscriptions = new AtomicLong();
    private final AtomicLong lentReceived = new AtomicLong();
    private final AtomicLong lentPublished = new AtomicLong();
    private final AtomicLong lentPublishFailures = new AtomicLong();

    ConnectionRuntime(UUID id, Digest revision, ConnectionSettings settings, MqttTransport.Factory factory,
                      Credentials credentials, Clock clock) {
        this.id = id;
        this.revision = revision;
        this.settings = settings;
        this.factory = factory;
        this.credentials = credentials;
        this.clock = clock;
        // since starts at construction, so a STARTING status already has a time.
        this.since = clock.instant();
    }

    UUID id() {
        return id;
    }

    Digest revision() {
        return revision;
    }

    ConnectionSettings settings() {
        return settings;
    }

    /**
     * Open the client. No-op when closed, already started, or disabled. Unusable TLS
     * secrets are recorded as a failure rather than thrown.
     */
    synchronized void start() {
        if (closed || transport != null || !settings.enabled()) {
            return;
        }
        try {
            // Own secrets first: a malformed or unreadable certificate is a settings
            // problem on THIS connection.
            tls = settings.tlsEnabled() ? tlsMaterial() : null;
        } catch (IllegalArgumentException e) {
            failure = e.getMessage();
            since = clock.instant();
            LOG.log(System.Logger.Level.WARNING, "MQTT connection " + id + ": " + e.getMessage());
            return;
        }
        // A successful secrets load clears a failure recorded by an earlier start.
        failure = null;
        ConnectionSettings.Will will = settings.will();
        willMessage = will == null
                ? null
                : new MqttTransport.Message(will.topic(), will.payload().getBytes(StandardCharsets.UTF_8),
                will.qos(), will.retain());
        // A will supplier is passed only when a will or a state topic is configured, so the state
        // message is stamped when the transport asks for it.
        transport = factory.create(options(settings.effectiveClientId(id), settings.cleanStart(),
                settings.sessionExpirySeconds(),
                willMessage == null && settings.stateTopic() == null ? null : this::will));
        // This runtime registers as the transport's listener, which feeds the status fields below.
        transport.start(this);
    }

    /**
     * The LWT supplier: with a state topic, a fresh offline state message stamped now;
     * otherwise the configured will.
     */
    private MqttTransport.Message will() {
        String stateTopic = settings.stateTopic();
        if (stateTopic == null) {
            return willMessage;
        }
        // Stamped with the time the will is built, not the disconnect time.
        stateTimestamp = clock.millis();
        return new MqttTransport.Message(stateTopic, ConnectionSettings.statePayload(false, stateTimestamp),
                1, true);
    }

    /** The clean-shutdown farewell, carrying the current session's timestamp. */
    private MqttTransport.Message last() {
        // Unlike will, this reuses the existing stamp instead of taking a new one.
        String stateTopic = settings.stateTopic();
        if (stateTopic == null) {
            return willMessage;
        }
        return new MqttTransport.Message(stateTopic, ConnectionSettings.statePayload(false, stateTimestamp),
                1, true);
    }

    /** The LWT timestamp of the current session (0 when no STATE topic is configured). */
    long stateTimestamp() {
        return stateTimestamp;
    }

    /** Fresh connect options with the given client identity. */
    MqttTransport.Options options(String clientId, boolean cleanStart, long expirySeconds,
                                  Supplier<MqttTransport.Message> will) {
        // Uses resume false.
        return options(clientId, cleanStart, expirySeconds, will, false);
    }

    /** Fresh connect options; {@code resume} is passed through to the transport. */
    MqttTransport.Options options(String clientId, boolean cleanStart, long expirySeconds,
                                  Supplier<MqttTransport.Message> will, boolean resume) {
        Tls.Material material = tls;
        // Built lazily when start did not build it; a secret error here propagates as
        // IllegalArgumentException instead of being recorded.
        if (material == null && settings.tlsEnabled()) {
            material = tls = tlsMaterial();
        }
        UUID passwordId = settings.passwordSecretId();
        // The secret is read each time the transport calls the supplier; a missing or unreadable
        // secret yields null and sets problem instead of throwing.
        Supplier<byte[]> password = passwordId == null ? null : () -> {
            Optional<byte[]> secret;
            try {
                secret = credentials.secret(passwordId);
            } catch (RuntimeException e) {
                // An unreadable secret is reported as a problem, not thrown.
                problem = "Password secret unreadable";
                return null;
            }
            if (secret.isEmpty()) {
                problem = "Password secret not found";
            }
            return secret.orElse(null);
        };
        return new MqttTransport.Options(settings.endpoint(), settings.mqttVersion(), clientId,
                settings.keepAliveSeconds(), cleanStart, expirySeconds, settings.username(),
                password, material, will,
                settings.connectTimeoutMs(), settings.reconnectMinMs(), settings.reconnectMaxMs(),
                resume);
    }

    private Tls.Material tlsMaterial() {
        ConnectionSettings.Tls t = settings.tls();
        // Secret ids that are not set pass null for that part of the TLS material.
        return Tls.material(read(t.caCertificateSecretId(), "CA certificate"),
                read(t.clientCertificateSecretId(), "client certificate"),
                read(t.clientKeySecretId(), "client key"),
                t.verifyHostname());
    }

    private byte[] read(UUID secretId, String what) {
        if (secretId == null) {
            return null;
        }
        // A missing secret or a Failure becomes an IllegalArgumentException naming the secret,
        // which start records as the failure.
        try {
            return credentials.secret(secretId)
                    .orElseThrow(() -> new IllegalArgumentException("TLS " + what + " secret not found"));
        } catch (Failure e) {
            throw new IllegalArgumentException("TLS " + what + " secret unreadable: " + e.code());
        }
    }

    /** The live transport, or null when not started. */
    MqttTransport transport() {
        return transport;
    }

    /** True while a broker session is established. */
    boolean isConnected() {
        return connected;
    }

    // -------- lease counts --------

    void lentSubscription(int delta) {
        // A negative delta releases subscriptions.
        lentSubscriptions.addAndGet(delta);
    }

    void lentReceived() {
        lentReceived.incrementAndGet();
    }

    void lentPublished(boolean ok) {
        if (ok) {
            lentPublished.incrementAndGet();
        } else {
            lentPublishFailures.incrementAndGet();
        }
    }

    /** Subscribe to link events. */
    void addListener(MqttTransport.Listener listener) {
        listeners.add(listener);
    }

    void removeListener(MqttTransport.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Raises (non-null) or clears (null) the degraded flag; a non-null message replaces
     * the displayed problem.
     */
    void degraded(String message) {
        // Clearing leaves the last problem text in place; it still shows as lastError.
        degraded = message != null;
        if (message != null) {
            problem = message;
        }
    }

    // -------- status --------

    ConnectorProvider.Health health() {
        if (!connected) {
            return ConnectorProvider.Health.DISCONNECTED;
        }
        return degraded ? ConnectorProvider.Health.DEGRADED : ConnectorProvider.Health.CONNECTED;
    }

    ResourceStatus status() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("connected", connected);
        metrics.put("health", health().name());
        metrics.put("broker", settings.endpoint().toString());
        metrics.put("sessions", sessions);
        metrics.put("messagingSubscriptions", lentSubscriptions.get());
        MqttTransport t = transport;
        // Read from the live transport; 0 when not started or closed.
        metrics.put("subscriptions", t == null ? 0L : t.subscriptionCount());
        metrics.put("messagingReceived", lentReceived.get());
        metrics.put("messagingPublished", lentPublished.get());
        metrics.put("messagingPublishFailures", lentPublishFailures.get());
        if (settings.sparkplugHostId() != null) {
            metrics.put("sparkplugHostId", settings.sparkplugHostId());
        }
        if (lastConnectedAt != null) {
            metrics.put("lastConnectedAt", lastConnectedAt);
        }
        // A settings failure outranks a transient problem for lastError.
        String error = failure != null ? failure : problem;
        if (error != null) {
            metrics.put("lastError", truncate(error));
        }

        ResourceStatus.State state;
        String message;
        // Checked in order: disabled, failure, connected, never connected, then previously
        // connected. Example: enabled, no failure, not connected, sessions 0 and problem "refused"
        // give DEGRADED "Cannot connect to <endpoint>: refused".
        if (!settings.enabled()) {
            state = ResourceStatus.State.DISABLED;
            message = "Disabled";
        } else if (failure != null) {
            state = ResourceStatus.State.FAILED;
            message = truncate(failure);
        } else if (connected) {
            state = degraded ? ResourceStatus.State.DEGRADED : ResourceStatus.State.RUNNING;
            message = degraded ? truncate(problem) : "Connected to " + settings.endpoint();
        } else if (sessions == 0 && problem == null) {
            state = ResourceStatus.State.STARTING;
            message = "Connecting to " + settings.endpoint();
        } else if (sessions == 0) {
            state = ResourceStatus.State.DEGRADED;
            message = "Cannot connect to " + settings.endpoint() + ": " + truncate(problem);
        } else {
            state = ResourceStatus.State.DEGRADED;
            message = "Disconnected" + (problem == null ? "" : ": " + truncate(problem));
        }
        return new ResourceStatus(id, state, message, since, metrics);
    }

    static String truncate(String text) {
        // Texts over 512 characters are cut to 512; null passes through.
        return text == null || text.length() <= 512 ? text : text.substring(0, 512);
    }

    // -------- MqttTransport.Listener (the client's IO thread) --------

    @Override
    public void connected(long session) {
        connected = true;
        // A new session clears any degraded flag and problem left from the previous one.
        degraded = false;
        problem = null;
        sessions++;
        lastConnectedAt = since = clock.instant();
        // The online state is published before the listeners are told of the session.
        publishState();
        for (MqttTransport.Listener l : listeners) {
            safely(() -> l.connected(session));
        }
    }

    /** Online state publication on every fresh session (the retained LWT covers deaths). */
    private void publishState() {
        String stateTopic = settings.stateTopic();
        MqttTransport t = transport;
        if (stateTopic == null || t == null) {
            return;
        }
        t.publish(new MqttTransport.Message(stateTopic,
                        ConnectionSettings.statePayload(true, stateTimestamp),
                        1, true))
                .whenComplete((ok, e) -> {
                    if (e != null) {
                        // A failed STATE publish keeps the link connected but marks it degraded.
                        degraded("STATE publish failed: " + HiveMqTransport.describe(e));
                    }
                });
    }

    @Override
    public void disconnected(String reason) {
        boolean was = connected;
        connected = false;
        problem = reason;
        if (was) {
            // since moves only on the transition from connected, so repeated failed attempts keep
            // the time of the first loss.
            since = clock.instant();
        }
        for (MqttTransport.Listener l : listeners) {
            safely(() -> l.disconnected(reason));
        }
    }

    @Override
    public void message(MqttTransport.Inbound message) {
        for (MqttTransport.Listener l : listeners) {
            safely(() -> l.message(message));
        }
    }

    /**
     * One failing listener does not stop the others or break the IO thread.
     */
    private static void safely(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "MQTT listener failed", e);
        }
    }

    /** Orderly shutdown. */
    @Override
    public synchronized void close() {
        // Once set, start returns early, so a closed runtime is never reopened.
        closed = true;
        MqttTransport t = transport;
        // Cleared before shutdown, so publishState and the subscription metric see no transport
        // from here on.
        transport = null;
        if (t != null) {
            try {
                // The clean-shutdown farewell, rebuilt here so the current-session
                // timestamp is used.
                t.shutdown(last()).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Best-effort: close() below tears the socket down regardless.
            }
            t.close();
        }
        // Emits a disconnected event if still flagged connected, so listeners and status see the
        // close.
        if (connected) {
            disconnected("Connection closed");
        }
    }

    /** The credential lookup by secret id. */
    interface Credentials {
        /**
         * Empty when the secret does not exist; read maps a Failure to a TLS error, and the
         * password supplier catches any runtime exception.
         */
        Optional<byte[]> secret(UUID secretId);
    }
}
