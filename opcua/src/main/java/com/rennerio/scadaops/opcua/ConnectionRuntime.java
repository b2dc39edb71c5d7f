/*
 * Keeps one OPC UA client connected for the current configuration and serves reads, writes,
 * browsing and address checks over it. Configuration and trust changes are queued onto the worker,
 * where attempt discovers endpoints over an unsecured channel, picks one, checks the server
 * certificate, opens a session and binds every registered monitor; any failure goes through
 * classify, which picks a state and schedules the next attempt. When an active session drops, a
 * TCP probe watches the endpoint and reopens the client after three successful connects in a row.
 * Reads, writes, browse and validation run on the caller's thread against a Link snapshot and
 * answer with not-connected results or an UNAVAILABLE failure while no session is active. The
 * volatile fields are what those callers and the status methods read, while retry, attempts,
 * closed and the probe fields are written only from worker tasks.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.milo.opcua.sdk.client.DiscoveryClient;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.UaSession;
import org.eclipse.milo.opcua.sdk.client.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.identity.X509IdentityProvider;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseNextResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.GetEndpointsResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransport;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransportConfig;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransportConfigBuilder;

/// Runtime for one configured connection.
///
/// All mutable lifecycle work is serialized on a single worker thread. Session activity callbacks
/// carry the client generation they were registered with, so callbacks from a replaced client are
/// ignored.
///
/// Infrastructure faults retry with capped exponential backoff; trust, configuration and identity
/// rejections retry every 30 seconds, and a trust change retries an untrusted server at once.
final class ConnectionRuntime {
    private static final System.Logger LOG = System.getLogger(ConnectionRuntime.class.getName());

    /**
     * Lifecycle states returned by state() and mapped onto ResourceStatus states in
     * resourceStatus(). attempt uses CONNECTING until a first session has been opened and
     * RECONNECTING after that, and sessionLost also uses RECONNECTING.
     */
    enum State {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, UNTRUSTED_SERVER, SECURITY_REJECTED,
        AUTHENTICATION_FAILED, CONFIGURATION_ERROR, DISABLED, CLOSED
    }

    final UUID id;
    /**
     * Random for each runtime instance and stamped into every sample's origin next to the sequence
     * number, so two runtimes for the same connection id never produce the same origin even though
     * both count from zero.
     */
    final UUID epoch = UUID.randomUUID();
    private final OpcUaConnector owner;
    private final ExecutorService worker;
    /**
     * Sample sequence counter, shared by every thread that builds samples; getAndIncrement keeps
     * numbers unique without a lock.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Concurrent set because monitors are added and removed from caller threads while worker tasks
     * iterate it to bind, unbind, restore and notify them.
     */
    private final Set<RuntimeMonitor> monitors = ConcurrentHashMap.newKeySet();
    /**
     * Data type and array flag per node, filled by describe and used only to build write variants.
     * It is cleared whenever a session is opened or restored, because a reread namespace table can
     * change what a NodeId means.
     */
    private final Map<NodeId, NodeInfo> nodeInfo = new ConcurrentHashMap<>();

    /**
     * Null until a valid configuration is applied, and set back to null by a configuration error;
     * written only on the worker but read from caller and scheduler threads.
     */
    private volatile OpcUaConnectionConfig config;
    private volatile Digest revision;
    private volatile State state = State.CONNECTING;
    private volatile String diagnostic;
    private volatile Instant stateSince = Instant.now();
    private volatile OpcUaClient client;
    /**
     * Counts clients created by attempt; each client's SessionListener keeps the value it had when
     * that client was created.
     */
    private volatile long generation;
    /**
     * True only from a successful connect or session restore until the next teardown or session
     * loss; connected(), link(), health() and activeClient() all require it.
     */
    private volatile boolean sessionActive;
    private volatile NodeId uaSession;
    /**
     * Set from the discovered endpoint and again by the validator during connect; teardown leaves
     * it in place, so status output and trustChanged can still judge the last server seen.
     */
    private volatile X509Certificate serverCertificate;
    /**
     * Set after the first successful connect and never cleared, so later attempts report
     * RECONNECTING instead of CONNECTING.
     */
    private volatile boolean everConnected;
    /**
     * The one pending scheduled attempt, if any; schedule always cancels the previous one before
     * storing a new one.
     */
    private ScheduledFuture<?> retry;
    /**
     * Consecutive failures feeding backoff(); reset to zero on success, on a reopening apply, and
     * on a trust-driven or probe-driven reopen.
     */
    private int attempts;
    /**
     * Set once by close; attempt, schedule and the probe tasks stop doing work once it is true.
     */
    private boolean closed;

    /**
     * Each runtime owns a single-thread executor on a virtual thread named after the connection
     * id; nothing connects until apply queues the first task.
     */
    ConnectionRuntime(UUID id, OpcUaConnector owner) {
        this.id = id;
        this.owner = owner;
        worker = Executors.newSingleThreadExecutor(
                Thread.ofVirtual().name("scadaops-opcua-connection-" + id).factory());
    }

    /**
     * Parsing runs on the caller's thread, and the worker then records the revision whatever the
     * outcome. A parse failure tears the client down and reports CONFIGURATION_ERROR to monitors
     * without scheduling any retry. A valid configuration reopens only when nothing was applied
     * before, when requiresReopen says the change needs it, or when no client exists; any other
     * change just replaces config, and later requests pick up its timeouts.
     */
    void apply(Digest nextRevision, String bodyJson) {
        OpcUaConnectionConfig parsed = null;
        String error = null;
        try {
            parsed = OpcUaConnectionConfig.parse(bodyJson);
        } catch (Failure failure) {
            error = failure.getMessage();
        }
        // Effectively final copies so the queued lambda can capture the parse result and error
        // text.
        OpcUaConnectionConfig next = parsed;
        String failure = error;
        enqueue(() -> {
            revision = nextRevision;
            if (next == null) {
                teardown();
                config = null;
                setState(State.CONFIGURATION_ERROR, failure);
                notifyDown(QualityCode.BAD_CONFIGURATION, failure, StatusCodes.Bad_ConfigurationError);
                return;
            }
            OpcUaConnectionConfig previous = config;
            config = next;
            if (previous == null || previous.requiresReopen(next) || client == null) {
                teardown();
                attempts = 0;
                attempt();
            }
        });
    }

    Digest revision() {
        return revision;
    }

    /// The configuration last applied.
    OpcUaConnectionConfig config() {
        return config;
    }

    /**
     * Queued reaction to a change in the owner's trust list. An UNTRUSTED_SERVER connection is
     * retried at once with the backoff reset. A live secured client whose recorded server
     * certificate is no longer trusted is torn down and retried without resetting attempts.
     * Connections with policy None are left alone.
     */
    void trustChanged() {
        enqueue(() -> {
            OpcUaConnectionConfig cfg = config;
            if (cfg == null || closed) return;
            if (state == State.UNTRUSTED_SERVER) {
                // The operator trusted the certificate the validator refused; try now rather than at the next retry.
                teardown();
                attempts = 0;
                attempt();
            } else if (client != null && cfg.securityPolicy() != OpcUaConnectionConfig.Policy.None
                    && serverCertificate != null && !owner.trust().trusted(serverCertificate)) {
                // The new attempt runs the trust check again and stops with UNTRUSTED_SERVER
                // before any session request is sent.
                teardown();
                attempt();
            }
        });
    }

    /// Stop retrying, tear down the client and terminate every monitor, waiting up to 30 seconds for
    /// the worker before shutting it down. A retired connection also publishes a terminal state.
    void close(boolean retired) {
        // The closing task queues behind any work already on the worker. If the worker already
        // rejects tasks, enqueue returns null and only the shutdown below happens.
        Future<?> done = enqueue(() -> {
            closed = true;
            cancelRetry();
            teardown();
            setState(State.CLOSED, retired ? "Connection retired" : "Connection closed");
            if (retired) {
                notifyDown(QualityCode.BAD_REFERENCE_NOT_FOUND, "Connection retired",
                        StatusCodes.Bad_NotConnected);
            }
            // Terminated only after teardown has unbound them and, for a retired connection, after
            // the final down notification has been delivered.
            for (RuntimeMonitor monitor : monitors) monitor.terminate();
            monitors.clear();
        });
        try {
            // A timeout or failure is only logged. shutdown still lets an already queued close
            // task finish, but it rejects later submissions, so enqueue returns null from then on.
            if (done != null) done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "OPC UA connection " + id + " close incomplete", e);
        }
        worker.shutdown();
    }

    /**
     * Every lifecycle change goes through this method. A RuntimeException from the task is logged
     * and swallowed, so the returned future completes normally and later queued tasks still run.
     * Once the worker has shut down, submission is rejected and null is returned, so callers must
     * allow for a null future.
     */
    Future<?> enqueue(Runnable task) {
        try {
            return worker.submit(() -> {
                try { task.run(); }
                catch (RuntimeException e) {
                    LOG.log(System.Logger.Level.WARNING, "OPC UA connection " + id + " task failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /**
     * stateSince moves only on a real change of state, so repeated failures with new messages keep
     * the time the state was first entered; the diagnostic is replaced every time, including with
     * null.
     */
    private void setState(State next, String message) {
        if (state != next) stateSince = Instant.now();
        state = next;
        diagnostic = message;
    }

    // Lifecycle -------------------------------------------------------------------------------------

    private void attempt() {
        // Without this, a retry that is still pending would fire a second attempt after this one.
        cancelRetry();
        // A closed runtime, or one without a valid configuration, neither connects nor schedules
        // anything here.
        if (closed) return;
        OpcUaConnectionConfig cfg = config;
        if (cfg == null) return;
        // A disabled connection reports BAD_DISABLED to monitors and creates no client, so the
        // next apply always reopens.
        if (!cfg.enabled()) {
            setState(State.DISABLED, "Connection disabled");
            notifyDown(QualityCode.BAD_DISABLED, "Connection disabled", StatusCodes.Bad_NotConnected);
            return;
        }
        setState(everConnected ? State.RECONNECTING : State.CONNECTING, null);
        OpcUaClient created = null;
        try {
            // Discovery opens and closes its own unsecured channel; a failure there lands in the
            // catch below and is classified like any connect failure.
            List<EndpointDescription> endpoints = discover(cfg);
            EndpointDescription endpoint = select(cfg, endpoints);
            // No endpoint matched the configured policy and mode, so a fixed 30 s retry is
            // scheduled, since retrying sooner could not change the server's offer.
            if (endpoint == null) {
                fail(State.SECURITY_REJECTED, "Server offers no " + cfg.securityPolicy()
                        + "/" + cfg.securityMode() + " endpoint", 30_000);
                return;
            }
            // The endpoint's certificate bytes may hold a chain; leaf keeps the first certificate
            // that parses, or null.
            X509Certificate certificate = leaf(endpoint.getServerCertificate());
            // For a secured policy, a missing or untrusted certificate stops the attempt with a
            // fixed 30 s retry. With policy None the certificate is recorded only for status
            // output.
            if (cfg.securityPolicy() != OpcUaConnectionConfig.Policy.None) {
                if (certificate == null) {
                    fail(State.SECURITY_REJECTED, "Server endpoint has no certificate", 30_000);
                    return;
                }
                serverCertificate = certificate;
                // Trust is checked before any session request is issued.
                if (!owner.trust().trusted(certificate)) {
                    fail(State.UNTRUSTED_SERVER, "Server certificate " + Certificates.sha1(certificate)
                            + " is not trusted", 30_000);
                    return;
                }
            } else if (certificate != null) {
                serverCertificate = certificate;
            }
            // The gateway's own key pair and certificate for this configuration, used to sign and
            // encrypt the secure channel.
            Certificates.ApplicationIdentity application = owner.applicationIdentity(cfg);
            CertificateValidator validator = validator();
            // The same validator is handed to a username identity, so it also checks the
            // certificate used to protect the password.
            IdentityProvider identity = identityProvider(cfg, validator);
            URI uri = cfg.uri();
            // Connect to the configured host and port rather than the host the server advertises.
            EndpointDescription target = EndpointUtil.updateUrl(endpoint, uri.getHost(),
                    uri.getPort() < 0 ? 4840 : uri.getPort());
            // Keep-alive requests use the request timeout as their own timeout and allow one
            // failure, and the client certificate is sent as a chain of one.
            OpcUaClientConfig clientConfig = OpcUaClientConfig.builder()
                    .setEndpoint(target)
                    .setApplicationUri(application.applicationUri())
                    .setApplicationName(LocalizedText.english("SCADAOps Gateway"))
                    .setProductUri("urn:scadaops:gateway")
                    .setKeyPair(application.keyPair())
                    .setCertificate(application.certificate())
                    .setCertificateChain(new X509Certificate[]{application.certificate()})
                    .setCertificateValidator(validator)
                    .setIdentityProvider(identity)
                    .setRequestTimeout(Unsigned.uint(cfg.requestTimeoutMs()))
                    .setSessionTimeout(Unsigned.uint(cfg.sessionTimeoutMs()))
                    .setKeepAliveInterval(Unsigned.uint(cfg.keepAliveIntervalMs()))
                    .setKeepAliveTimeout(Unsigned.uint(cfg.requestTimeoutMs()))
                    .setKeepAliveFailuresAllowed(Unsigned.uint(1))
                    .build();
            // The session transport is configured by the same helper as the discovery transport,
            // with the same connect and request timeouts.
            created = OpcUaClient.create(clientConfig,
                    transportBuilder -> owner.resources().configure(transportBuilder,
                            cfg.connectTimeoutMs(), cfg.requestTimeoutMs()));
            // The generation is raised before the listener is registered, but boundGeneration
            // takes this value only after the session is up, so activity callbacks fired during
            // connectAsync are dropped.
            long gen = ++generation;
            created.addSessionActivityListener(new SessionListener(gen));
            // The connect budget covers the TCP connect plus two request round trips; for example,
            // a 5000 ms connect timeout and a 3000 ms request timeout allow 11000 ms.
            created.connectAsync().get(cfg.connectTimeoutMs() + 2L * cfg.requestTimeoutMs(),
                    TimeUnit.MILLISECONDS);
            // The namespace table is read before the client is published, so resolve() never maps
            // namespace URIs against an empty or stale table.
            created.readNamespaceTableAsync().get(cfg.requestTimeoutMs(), TimeUnit.MILLISECONDS);
            // Published only after connect and the namespace read both succeed; every field
            // callers read is set before the state turns CONNECTED.
            client = created;
            uaSession = created.getSession().getSessionId();
            nodeInfo.clear();
            sessionActive = true;
            boundGeneration = gen;
            everConnected = true;
            attempts = 0;
            setState(State.CONNECTED, null);
            LOG.log(System.Logger.Level.INFO, "OPC UA connection " + id + " connected to "
                    + target.getEndpointUrl());
            // Monitors are bound only after the runtime is fully CONNECTED, so a monitor that
            // reads back through the runtime sees a usable link.
            for (RuntimeMonitor monitor : monitors) {
                monitor.bind(created);
                monitor.health(ConnectorProvider.Health.CONNECTED);
            }
        } catch (Exception e) {
            // A half-opened client is disconnected so its socket and session are not left open;
            // the interrupt flag is restored before classification so the worker thread still sees
            // it.
            if (created != null) {
                disconnect(created);
                if (client == created) client = null;
            }
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            classify(e, cfg);
        }
    }

    /**
     * Every failure path shares this sequence: record the state, tell monitors their values are
     * BAD_NOT_CONNECTED, then schedule the next attempt.
     */
    private void fail(State next, String message, long delayMs) {
        setState(next, message);
        notifyDown(QualityCode.BAD_NOT_CONNECTED, message, StatusCodes.Bad_NotConnected);
        schedule(delayMs);
    }

    /**
     * Maps the failure's status class to a state and retry delay, checking the branches in order.
     * Configuration, trust and identity rejections retry after a fixed 30 s, while
     * certificate-time, channel-security and all other faults use the growing backoff. A
     * Bad_CertificateUntrusted whose server certificate is trusted here falls through to the
     * SECURITY_REJECTED branch, whose message points at the server refusing this gateway's
     * certificate.
     */
    private void classify(Exception e, OpcUaConnectionConfig cfg) {
        long status = status(e);
        // Masking keeps the top 16 bits and drops the low info bits, so a status 0x80XX00YY is
        // compared as 0x80XX0000 against the StatusCodes constants.
        long cls = status & 0xFFFF0000L;
        // Uses the symbolic name when StatusCodes knows the code, otherwise the raw text from
        // UaQuality.
        String name = StatusCodes.lookup(status).map(text -> text[0]).orElse(UaQuality.raw(status));
        // Configuration faults carry their own reason.
        if (e instanceof Failure failure && failure.code() == Failure.Code.INVALID_CONFIGURATION) {
            fail(State.CONFIGURATION_ERROR, failure.getMessage(), 30_000);
        // Untrusted-certificate failures may also come from the validator callback during connect.
        } else if (cls == StatusCodes.Bad_CertificateUntrusted
                && serverCertificate != null && !owner.trust().trusted(serverCertificate)) {
            fail(State.UNTRUSTED_SERVER, "Server certificate " + Certificates.sha1(serverCertificate)
                    + " is not trusted", 30_000);
        } else if (cls == StatusCodes.Bad_UserAccessDenied || cls == StatusCodes.Bad_IdentityTokenInvalid
                || cls == StatusCodes.Bad_IdentityTokenRejected || cls == StatusCodes.Bad_UserSignatureInvalid) {
            fail(State.AUTHENTICATION_FAILED, "Server rejected the user identity (" + name + ")", 30_000);
        } else if (cls == StatusCodes.Bad_CertificateTimeInvalid
                || cls == StatusCodes.Bad_CertificateIssuerTimeInvalid) {
            fail(State.SECURITY_REJECTED, timeInvalid(serverCertificate,
                    owner.clientCertificate(cfg).orElse(null), Instant.now(), name), backoff());
        } else if (cls == StatusCodes.Bad_SecurityChecksFailed
                || cls == StatusCodes.Bad_SecurityPolicyRejected
                || cls == StatusCodes.Bad_CertificateUntrusted
                || cls == StatusCodes.Bad_CertificateTimeInvalid
                || cls == StatusCodes.Bad_CertificateUriInvalid) {
            fail(State.SECURITY_REJECTED, "Secure channel rejected (" + name
                    + "); the server may not trust the client certificate", backoff());
        } else {
            fail(State.DISCONNECTED, "Connection failed (" + name + ")", backoff());
        }
        // Logged after the state is set, so the message names the state this failure produced.
        LOG.log(System.Logger.Level.DEBUG, "OPC UA connection " + id + " to "
                + cfg.endpointUrl() + " failed: " + state, e);
    }

    /// Describe a certificate time rejection using the certificates' validity dates.
    ///
    /// The server certificate is checked first, then this gateway's client certificate; if neither is
    /// outside its dates a general hint is returned.
    static String timeInvalid(X509Certificate server, X509Certificate client, Instant now, String name) {
        // The server certificate is blamed first because a server-side expiry is the more common
        // case here. If it is past NotAfter the message gives the expiry instant, otherwise it
        // must be before NotBefore and the message gives that start.
        if (server != null && outside(server, now)) {
            String window = now.isAfter(server.getNotAfter().toInstant())
                    ? " expired on " + server.getNotAfter().toInstant()
                    : " is not valid before " + server.getNotBefore().toInstant();
            return "The server's certificate " + Certificates.sha1(server) + window + " (" + name
                    + "): renew it on the server, then trust the new one here";
        }
        if (client != null && outside(client, now)) {
            return "This gateway's client certificate " + Certificates.sha1(client)
                    + " is outside its dates (" + name + "): check this computer's clock";
        }
        return "A certificate is outside its dates (" + name
                + "): check the server's certificate and both computers' clocks";
    }

    /**
     * Both comparisons are strict, so an instant exactly equal to NotBefore or NotAfter counts as
     * inside the dates.
     */
    private static boolean outside(X509Certificate certificate, Instant now) {
        return now.isAfter(certificate.getNotAfter().toInstant())
                || now.isBefore(certificate.getNotBefore().toInstant());
    }

    /// Exponential reconnect delay starting at 1 s and capped at 30 s.
    private long backoff() {
        // Successive failures give 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s, because 1000 shifted by 5
        // is 32000 and the cap applies; clamping the exponent at 5 keeps the shift small however
        // high attempts climbs.
        int exponent = Math.min(attempts++, 5);
        return Math.min(30_000L, 1_000L << exponent);
    }

    /// Status of the first `UaException` in the cause chain; `Bad_Timeout` for a timeout, otherwise
    /// `Bad_CommunicationError`.
    static long status(Throwable failure) {
        // The first UaException anywhere in the chain wins, even when a TimeoutException wraps it.
        // Only a chain with no UaException is checked for a timeout, and anything else counts as a
        // communication error.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof UaException ua) return ua.getStatusCode().getValue();
        }
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof TimeoutException) return StatusCodes.Bad_Timeout;
        }
        return StatusCodes.Bad_CommunicationError;
    }

    /**
     * The timer fires on the owner's shared scheduler but only queues attempt onto the worker, so
     * attempt always runs serialized with other lifecycle work; after close the enqueue is
     * rejected and the tick does nothing.
     */
    private void schedule(long delayMs) {
        cancelRetry();
        if (closed) return;
        retry = owner.resources().scheduler()
                .schedule(() -> enqueue(this::attempt), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) never interrupts a tick already running, which at most queues an attempt that
     * then sees the current state.
     */
    private void cancelRetry() {
        if (retry != null) retry.cancel(false);
        retry = null;
    }

    /**
     * The client reference and boundGeneration are cleared before the old client is disconnected,
     * so session callbacks that arrive during its disconnect are ignored. Monitors are unbound
     * before the disconnect, so they stop using the client first.
     */
    private void teardown() {
        cancelRetry();
        stopProbe();
        OpcUaClient current = client;
        client = null;
        boundGeneration = -1L;
        sessionActive = false;
        uaSession = null;
        for (RuntimeMonitor monitor : monitors) monitor.unbind();
        if (current != null) disconnect(current);
    }

    private void disconnect(OpcUaClient target) {
        OpcUaConnectionConfig cfg = config;
        // Without a configuration, after a configuration error, the disconnect wait falls back to
        // 5000 ms.
        long timeout = cfg == null ? 5_000 : cfg.requestTimeoutMs();
        try {
            // Best effort: close the session, bounded by the request timeout.
            target.disconnectAsync().get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.DEBUG, "OPC UA disconnect incomplete", e);
        }
    }

    // Endpoint discovery ----------------------------------------------------------------------------

    private List<EndpointDescription> discover(OpcUaConnectionConfig cfg) throws Exception {
        // Only the binary UA-TCP profile is requested, matching the only transport this runtime
        // builds.
        String profile = TransportProfile.TCP_UASC_UABINARY.getUri();
        // Endpoints are discovered over an unsecured channel.
        EndpointDescription endpoint = new EndpointDescription(cfg.endpointUrl(), null, null,
                MessageSecurityMode.None, SecurityPolicy.None.getUri(), null, profile, Unsigned.ubyte(0));
        // The discovery transport gets the same timeout settings as the session transport built
        // later in attempt.
        OpcTcpClientTransportConfigBuilder builder = OpcTcpClientTransportConfig.newBuilder();
        owner.resources().configure(builder, cfg.connectTimeoutMs(), cfg.requestTimeoutMs());
        DiscoveryClient discovery = new DiscoveryClient(endpoint, new OpcTcpClientTransport(builder.build()));
        try {
            // Connect budget for discovery is the connect timeout plus one request timeout,
            // widened to long before adding.
            discovery.connectAsync().get((long) cfg.connectTimeoutMs() + cfg.requestTimeoutMs(),
                    TimeUnit.MILLISECONDS);
            // The configured URL is sent as the endpoint URL, while attempt later rewrites the
            // chosen endpoint to the configured host and port anyway.
            GetEndpointsResponse response = discovery.getEndpoints(cfg.endpointUrl(), new String[0],
                    new String[]{profile}).get(cfg.requestTimeoutMs(), TimeUnit.MILLISECONDS);
            // A null endpoint array becomes an empty list, so select returns null and attempt
            // reports that no matching endpoint exists.
            return List.of(Objects.requireNonNullElse(response.getEndpoints(), new EndpointDescription[0]));
        } finally {
            // The discovery channel is always closed, even when GetEndpoints failed; a failing
            // close is only logged so it cannot hide the original error.
            try {
                discovery.disconnectAsync().get(cfg.requestTimeoutMs(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LOG.log(System.Logger.Level.DEBUG, "OPC UA discovery disconnect incomplete", e);
            }
        }
    }

    /// First endpoint matching the selected UA policy, mode, identity token, and binary UA-TCP profile.
    /// Falls back to the first endpoint matching policy and mode so a wrong identity is reported by
    /// the server instead of as "server offers none".
    static EndpointDescription select(OpcUaConnectionConfig cfg, List<EndpointDescription> all) {
        // Maps the configuration's enums to Milo's by constant name, so the two enums must keep
        // the same constant names or valueOf throws.
        String policy = SecurityPolicy.valueOf(cfg.securityPolicy().name()).getUri();
        MessageSecurityMode mode = MessageSecurityMode.valueOf(cfg.securityMode().name());
        // The token type the configured identity needs; an endpoint offering it is preferred over
        // one that only matches policy and mode.
        UserTokenType token = switch (cfg.identity()) {
            case OpcUaConnectionConfig.Anonymous anonymous -> UserTokenType.Anonymous;
            case OpcUaConnectionConfig.Username username -> UserTokenType.UserName;
            case OpcUaConnectionConfig.Certificate certificate -> UserTokenType.Certificate;
        };
        EndpointDescription fallback = null;
        for (EndpointDescription candidate : all) {
            if (!policy.equals(candidate.getSecurityPolicyUri()) || candidate.getSecurityMode() != mode) continue;
            String profile = candidate.getTransportProfileUri();
            // A missing or empty transport profile is accepted as binary UA-TCP; any other profile
            // skips the endpoint.
            if (profile != null && !profile.isEmpty()
                    && !profile.equals(TransportProfile.TCP_UASC_UABINARY.getUri())) continue;
            // Remembers the first policy-and-mode match, which is returned when no endpoint also
            // offers the needed token type.
            if (fallback == null) fallback = candidate;
            for (UserTokenPolicy tokenPolicy : Objects.requireNonNullElse(
                    candidate.getUserIdentityTokens(), new UserTokenPolicy[0])) {
                if (tokenPolicy.getTokenType() == token) return candidate;
            }
        }
        return fallback;
    }

    /**
     * Parses every certificate in the bytes and returns the first one. Empty or unparseable bytes
     * yield null rather than an exception, so a secured policy then reports that the endpoint has
     * no certificate.
     */
    private static X509Certificate leaf(ByteString bytes) {
        if (bytes == null || bytes.isNull() || bytes.length() == 0) return null;
        try {
            Collection<? extends java.security.cert.Certificate> all =
                    java.security.cert.CertificateFactory.getInstance("X.509")
                            .generateCertificates(new java.io.ByteArrayInputStream(bytes.bytesOrEmpty()));
            return all.isEmpty() ? null : (X509Certificate) all.iterator().next();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called by the client while the secure channel is set up. Trust is checked before the
     * validity dates, so an expired untrusted certificate is reported as untrusted. The
     * UNTRUSTED_SERVER state is set here, and classify sets it again with its retry once the
     * thrown exception surfaces from connect.
     */
    private CertificateValidator validator() {
        return (chain, applicationUri, hostnames) -> {
            if (chain == null || chain.isEmpty()) {
                throw new UaException(StatusCodes.Bad_CertificateInvalid, "No server certificate");
            }
            X509Certificate leaf = chain.get(0);
            serverCertificate = leaf;
            if (!owner.trust().trusted(leaf)) {
                setState(State.UNTRUSTED_SERVER, "Server certificate " + Certificates.sha1(leaf)
                        + " is not trusted");
                throw new UaException(StatusCodes.Bad_CertificateUntrusted, "Server certificate untrusted");
            }
            try {
                leaf.checkValidity();
            } catch (Exception e) {
                throw new UaException(StatusCodes.Bad_CertificateTimeInvalid, "Server certificate expired");
            }
        };
    }

    /**
     * Loads identity secrets through the owner while attempt is building the client. Username
     * secret bytes are zeroed once decoded. For a certificate identity without a separate key
     * secret, the certificate secret text is also parsed for the private key. Parse errors are
     * rethrown through OpcUaConnectionConfig.invalid and then classified by attempt.
     */
    private IdentityProvider identityProvider(OpcUaConnectionConfig cfg, CertificateValidator validator) {
        return switch (cfg.identity()) {
            case OpcUaConnectionConfig.Anonymous anonymous -> new AnonymousProvider();
            case OpcUaConnectionConfig.Username username -> {
                byte[] password = owner.secret(username.passwordSecretId());
                String text = new String(password, StandardCharsets.UTF_8);
                Arrays.fill(password, (byte) 0);
                yield new UsernameProvider(username.username(), text, validator);
            }
            case OpcUaConnectionConfig.Certificate certificate -> {
                String cert = new String(owner.secret(certificate.certificateSecretId()), StandardCharsets.UTF_8);
                String key = certificate.privateKeySecretId() == null ? cert
                        : new String(owner.secret(certificate.privateKeySecretId()), StandardCharsets.UTF_8);
                try {
                    yield new X509IdentityProvider(Certificates.certificate(cert), Certificates.privateKey(key));
                } catch (IllegalArgumentException e) {
                    throw OpcUaConnectionConfig.invalid("User certificate secret: " + e.getMessage());
                }
            }
        };
    }

    // Session listener and state publication --------------------------------------------------------

    /// Forwards session activity of one client generation to the worker; callbacks from a client that
    /// is no longer bound are ignored.
    private final class SessionListener implements SessionActivityListener {
        /**
         * Generation of the client this listener was registered on, compared with boundGeneration
         * on every callback.
         */
        private final long gen;

        SessionListener(long gen) {
            this.gen = gen;
        }

        @Override
        public void onSessionActive(UaSession session) {
            // Stale callbacks are dropped here without queueing; sessionRestored and sessionLost
            // check again on the worker, because a teardown may run between the callback and the
            // task.
            if (gen != boundGeneration) return;
            enqueue(() -> sessionRestored(gen, session));
        }

        @Override
        public void onSessionInactive(UaSession session) {
            if (gen != boundGeneration) return;
            enqueue(() -> sessionLost(gen));
        }
    }

    /**
     * Only the first inactive callback for an active session acts. The client is kept so it can
     * reactivate the session itself, which sessionRestored then handles, while the probe covers
     * the case where it does not.
     */
    private void sessionLost(long gen) {
        if (gen != boundGeneration || !sessionActive) return;
        sessionActive = false;
        setState(State.RECONNECTING, "Session lost; reconnecting");
        notifyDown(QualityCode.BAD_NOT_CONNECTED, "Connection lost", StatusCodes.Bad_NotConnected);
        startProbe(gen);
    }

    /// While the session is lost, a TCP probe checks the endpoint every second; once three consecutive
    /// probes connect, the client is torn down and reopened.
    private ScheduledFuture<?> probe;
    /**
     * Consecutive successful probe connects; reset to zero by any failed probe and by startProbe.
     */
    private int probeHits;
    /**
     * Generation of the client whose session is in use, or -1 when none is; session callbacks and
     * probe ticks carrying any other value are ignored.
     */
    private volatile long boundGeneration = -1;

    /**
     * The socket test runs on the scheduler thread so a slow connect never blocks the worker, and
     * only the counting is queued. Ticks start 1 s after the call and follow each other 1 s after
     * the previous tick ends. For example, reachable, reachable, unreachable resets the count to
     * 0; three reachable ticks in a row reopen.
     */
    private void startProbe(long gen) {
        stopProbe();
        probeHits = 0;
        probe = owner.resources().scheduler().scheduleWithFixedDelay(() -> {
            OpcUaConnectionConfig cfg = config;
            // A cheap check on the scheduler thread that skips the socket connect once the session
            // is back or the client was replaced.
            if (cfg == null || sessionActive || gen != boundGeneration) return;
            boolean reachable = reachable(cfg);
            enqueue(() -> {
                // Checked again on the worker, where the session may have been restored or the
                // client replaced after the probe ran.
                if (sessionActive || gen != boundGeneration || closed) {
                    stopProbe();
                    return;
                }
                // Three consecutive answers; a single accepted connection is not enough.
                probeHits = reachable ? probeHits + 1 : 0;
                if (probeHits >= 3) {
                    stopProbe();
                    LOG.log(System.Logger.Level.INFO,
                            "OPC UA connection " + id + " endpoint reachable again; reopening");
                    // The client is replaced rather than waiting for it to reactivate; teardown
                    // also stops the probe and clears boundGeneration, so late ticks and callbacks
                    // from the old client do nothing.
                    teardown();
                    attempts = 0;
                    attempt();
                }
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void stopProbe() {
        if (probe != null) probe.cancel(false);
        probe = null;
    }

    /**
     * Only tests that a TCP connection to the configured host and port is accepted; it uses port
     * 4840 when the URI has none and waits at most 1000 ms or the connect timeout, whichever is
     * smaller.
     */
    private static boolean reachable(OpcUaConnectionConfig cfg) {
        URI uri = cfg.uri();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(),
                            uri.getPort() < 0 ? 4840 : uri.getPort()),
                    Math.min(1_000, cfg.connectTimeoutMs()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ignored for a replaced generation, a torn-down client, or a session that is already active.
     * A failed namespace refresh is only logged, and the session is still marked active with the
     * previous table.
     */
    private void sessionRestored(long gen, UaSession session) {
        OpcUaClient current = client;
        if (gen != boundGeneration || current == null || sessionActive) return;
        stopProbe();
        // Reactivation can change the namespace array; refresh before resolving NodeIds again.
        OpcUaConnectionConfig cfg = config;
        try {
            current.readNamespaceTableAsync().get(cfg.requestTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.DEBUG, "Namespace table refresh failed", e);
        }
        // The new session id makes earlier Link snapshots fail current(), since they captured the
        // old id.
        uaSession = session.getSessionId();
        nodeInfo.clear();
        sessionActive = true;
        setState(State.CONNECTED, null);
        for (RuntimeMonitor monitor : monitors) {
            // Monitors are restored on the same client rather than bound again, unlike after a
            // full connect.
            monitor.restore(current);
            monitor.health(ConnectorProvider.Health.CONNECTED);
        }
    }

    /**
     * Each monitor first receives the quality for its values, then the DISCONNECTED health.
     */
    private void notifyDown(QualityCode code, String message, long status) {
        for (RuntimeMonitor monitor : monitors) {
            monitor.down(code, message, status);
            monitor.health(ConnectorProvider.Health.DISCONNECTED);
        }
    }

    // Accessors -------------------------------------------------------------------------------------

    State state() {
        return state;
    }

    String diagnostic() {
        return diagnostic;
    }

    Instant stateSince() {
        return stateSince;
    }

    /**
     * Both conditions are needed: during a short window state can say CONNECTED while
     * sessionActive is false, and sessionActive alone says nothing about the published state.
     */
    ConnectorProvider.Health health() {
        return sessionActive && state == State.CONNECTED
                ? ConnectorProvider.Health.CONNECTED : ConnectorProvider.Health.DISCONNECTED;
    }

    /// The most recently observed server certificate.
    X509Certificate serverCertificate() {
        return serverCertificate;
    }

    boolean connected() {
        return sessionActive && client != null;
    }

    /// Snapshot of the live client, its generation, and activated session, captured together so a
    /// concurrent reconnect cannot splice two different sessions into one request.
    record Link(OpcUaClient client, long generation, NodeId uaSession) {}

    /**
     * Each volatile is read once into a local, so the check and the returned record see the same
     * client and session even if a reconnect runs concurrently.
     */
    Link link() {
        OpcUaClient current = client;
        NodeId session = uaSession;
        if (!sessionActive || current == null || session == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "OPC UA connection is not connected" + (diagnostic == null ? "" : ": " + diagnostic));
        }
        return new Link(current, generation, session);
    }

    /// Whether the captured link still names the active client and session.
    boolean current(Link link) {
        // Compares the client by identity and the session by id, so a reactivated session on the
        // same client also makes the link stale.
        return sessionActive && client == link.client() && Objects.equals(uaSession, link.uaSession());
    }

    /**
     * Falls back to 5000 ms while no configuration is applied.
     */
    long timeoutMs() {
        OpcUaConnectionConfig cfg = config;
        return cfg == null ? 5_000L : cfg.requestTimeoutMs();
    }

    /// Build a sample stamped with the current revision and the next sequence number.
    Sample sample(ConnectorProvider.Address address, TypedValue value, Quality quality, Instant sourceTime) {
        // Revision is read once so the sample carries a single consistent value; sequence numbers
        // start at 0 and increase for every sample built, including failed results.
        Digest current = revision;
        return new Sample(address.signalId(), value, quality, sourceTime, Instant.now(),
                new Sample.Origin(id, epoch, BigInteger.valueOf(sequence.getAndIncrement())),
                current == null ? "0".repeat(64) : current.hex());
    }

    /**
     * UaValues turns the DataValue into a typed value, quality and source time for the address's
     * declared type; the result is always marked FRESH.
     */
    ConnectorProvider.ReadResult result(ConnectorProvider.Address address, DataValue value) {
        UaValues.Reading reading = UaValues.reading(value, address.type());
        return new ConnectorProvider.ReadResult(address, sample(address, reading.value(),
                reading.quality(), reading.sourceTime()), ConnectorProvider.Freshness.FRESH, null);
    }

    /**
     * A failed read carries a MISSING value, no source time and STALE freshness, with the quality
     * built from the given code, message and status.
     */
    ConnectorProvider.ReadResult failed(ConnectorProvider.Address address, QualityCode code,
                                        String message, long status) {
        return new ConnectorProvider.ReadResult(address, sample(address,
                new TypedValue(TypedValue.Kind.MISSING, null),
                UaQuality.quality(code, message, status), null), ConnectorProvider.Freshness.STALE, null);
    }

    // Monitors --------------------------------------------------------------------------------------

    RuntimeMonitor monitor(Duration rate, List<ConnectorProvider.Address> addresses,
                           ConnectorProvider.Observer observer) {
        // The monitor is registered immediately so the worker's bind, notify and close loops reach
        // it. The queued task binds it only if a session is active, and hands addNow either that
        // client or null; a runtime closed meanwhile terminates it.
        RuntimeMonitor monitor = new RuntimeMonitor(this, rate, observer);
        monitors.add(monitor);
        enqueue(() -> {
            if (closed) {
                monitor.terminate();
                return;
            }
            OpcUaClient current = client;
            if (current != null && sessionActive) {
                monitor.bind(current);
                monitor.health(ConnectorProvider.Health.CONNECTED);
            } else {
                monitor.health(ConnectorProvider.Health.DISCONNECTED);
            }
            monitor.addNow(addresses, current != null && sessionActive ? current : null);
        });
        return monitor;
    }

    /**
     * Only drops the monitor from the set; unbinding and terminating are left to the caller.
     */
    void removed(RuntimeMonitor monitor) {
        monitors.remove(monitor);
    }

    OpcUaClient activeClient() {
        return sessionActive ? client : null;
    }

    boolean isClosed() {
        return closed;
    }

    String stateMessage() {
        return diagnostic == null ? "Not connected" : diagnostic;
    }

    // Reads -----------------------------------------------------------------------------------------

    List<ConnectorProvider.ReadResult> read(List<ConnectorProvider.Address> addresses) {
        // While not connected, every address fails with the current diagnostic, or "Not connected"
        // when there is none.
        if (!connected()) {
            List<ConnectorProvider.ReadResult> down = new java.util.ArrayList<>();
            for (ConnectorProvider.Address address : addresses) {
                down.add(failed(address, QualityCode.BAD_NOT_CONNECTED, stateMessage(),
                        StatusCodes.Bad_NotConnected));
            }
            return down;
        }
        // link() still throws UNAVAILABLE if the session drops between the connected() check and
        // this call.
        Link link = link();
        ConnectorProvider.ReadResult[] results = new ConnectorProvider.ReadResult[addresses.size()];
        // index maps each resolved node back to its result slot; for addresses [a, bad, c], nodes
        // holds [a, c] and index holds [0, 2].
        List<Integer> index = new java.util.ArrayList<>();
        List<NodeId> nodes = new java.util.ArrayList<>();
        for (int i = 0; i < addresses.size(); i++) {
            Optional<NodeId> node = resolve(link.client(), addresses.get(i).id());
            if (node.isEmpty()) {
                results[i] = failed(addresses.get(i), QualityCode.BAD_ADDRESS_INVALID,
                        "Unknown node or namespace", StatusCodes.Bad_NodeIdUnknown);
            } else {
                index.add(i);
                nodes.add(node.get());
            }
        }
        // Chunking bounds response size; one failed chunk must not discard independent successes.
        for (int start = 0; start < nodes.size(); start += CHUNK) {
            // For 2500 resolved nodes the requests cover 0 to 1000, 1000 to 2000 and 2000 to 2500.
            int end = Math.min(nodes.size(), start + CHUNK);
            List<DataValue> values;
            try {
                // A max age of 0 asks the server for a fresh value rather than a cached one, with
                // source and server timestamps both returned.
                values = link.client().readValuesAsync(0.0, TimestampsToReturn.Both,
                        nodes.subList(start, end)).get(timeoutMs(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Every node of the failed chunk gets the same status; results from earlier or
                // later chunks are kept.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                long status = status(e);
                for (int k = start; k < end; k++) {
                    results[index.get(k)] = failed(addresses.get(index.get(k)),
                            UaQuality.code(status), "Read failed", status);
                }
                continue;
            }
            for (int k = start; k < end; k++) {
                // Values arrive in request order, so the chunk offset k - start picks the value
                // for the k-th resolved node.
                results[index.get(k)] = result(addresses.get(index.get(k)), values.get(k - start));
            }
        }
        return List.of(results);
    }

    /**
     * Malformed addresses and unknown namespaces both become empty, so callers report them as
     * unknown nodes instead of throwing.
     */
    static Optional<NodeId> resolve(OpcUaClient client, String address) {
        try {
            return UaAddresses.resolve(address, client.getNamespaceTable());
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    // Writes ----------------------------------------------------------------------------------------

    /// Unresolvable, untyped or mistyped writes are rejected before sending. A failed batch is
    /// indeterminate when its status means the request may have reached the server, and rejected
    /// otherwise.
    List<ConnectorProvider.WriteResult> write(List<ConnectorProvider.Write> writes) {
        // Results are filled by slot in input order; a slot that is still null when the batching
        // starts is one still to be sent.
        ConnectorProvider.WriteResult[] results = new ConnectorProvider.WriteResult[writes.size()];
        if (!connected()) {
            for (int i = 0; i < writes.size(); i++) {
                results[i] = new ConnectorProvider.WriteResult(writes.get(i).address(),
                        ConnectorProvider.WriteStatus.REJECTED, QualityCode.BAD_NOT_CONNECTED,
                        UaQuality.raw(StatusCodes.Bad_NotConnected));
            }
            return List.of(results);
        }
        Link link = link();
        // Resolve every target and collect the nodes whose data type is not cached yet.
        NodeId[] nodes = new NodeId[writes.size()];
        // Nodes needing a type lookup, each listed once, so describe asks the server about every
        // node only a single time.
        List<NodeId> unknown = new java.util.ArrayList<>();
        for (int i = 0; i < writes.size(); i++) {
            Optional<NodeId> node = resolve(link.client(), writes.get(i).address().id());
            if (node.isEmpty()) {
                results[i] = rejected(writes.get(i), QualityCode.BAD_ADDRESS_INVALID,
                        StatusCodes.Bad_NodeIdUnknown);
            } else {
                nodes[i] = node.get();
                if (!nodeInfo.containsKey(node.get()) && !unknown.contains(node.get())) unknown.add(node.get());
            }
        }
        // Fills nodeInfo for the unknown nodes and returns a status for each one that could not be
        // described.
        Map<NodeId, Long> infoErrors = describe(link, unknown);
        List<Integer> index = new java.util.ArrayList<>();
        List<WriteValue> values = new java.util.ArrayList<>();
        for (int i = 0; i < writes.size(); i++) {
            if (results[i] != null) continue;
            Long error = infoErrors.get(nodes[i]);
            NodeInfo info = nodeInfo.get(nodes[i]);
            // A node without cached info is rejected with Bad_NodeIdUnknown when describe reported
            // no error for it.
            if (error != null || info == null) {
                long status = error == null ? StatusCodes.Bad_NodeIdUnknown : error;
                results[i] = rejected(writes.get(i), UaQuality.code(status), status);
                continue;
            }
            Variant variant;
            try {
                // The value is converted to the node's cached built-in type and array shape; any
                // conversion exception becomes a type mismatch and the write is not sent.
                variant = UaValues.variant(writes.get(i).value(), info.builtin(), info.array());
            } catch (RuntimeException e) {
                results[i] = rejected(writes.get(i), QualityCode.BAD_TYPE_MISMATCH,
                        StatusCodes.Bad_TypeMismatch);
                continue;
            }
            index.add(i);
            // Writes only the value, with no status or timestamps, to the Value attribute.
            values.add(new WriteValue(nodes[i], AttributeId.Value.uid(), null, DataValue.valueOnly(variant)));
        }
        // Write requests are chunked like reads; a failing chunk affects only its own writes.
        for (int start = 0; start < values.size(); start += CHUNK) {
            int end = Math.min(values.size(), start + CHUNK);
            try {
                WriteResponse response = link.client().writeAsync(values.subList(start, end))
                        .get(timeoutMs(), TimeUnit.MILLISECONDS);
                StatusCode[] statuses = response.getResults();
                for (int k = start; k < end; k++) {
                    ConnectorProvider.Write write = writes.get(index.get(k));
                    // A result count that does not match the request cannot be lined up with the
                    // writes, so every write in the chunk gets Bad_UnexpectedError.
                    long status = statuses == null || statuses.length != end - start
                            ? StatusCodes.Bad_UnexpectedError : statuses[k - start].getValue();
                    ConnectorProvider.WriteStatus outcome = UaQuality.writeStatus(status);
                    // An INDETERMINATE outcome is always reported with BAD_TIMEOUT quality; any
                    // other outcome takes the quality mapped from the status.
                    QualityCode code = outcome == ConnectorProvider.WriteStatus.INDETERMINATE
                            ? QualityCode.BAD_TIMEOUT : UaQuality.code(status);
                    results[index.get(k)] = new ConnectorProvider.WriteResult(write.address(),
                            outcome, code, UaQuality.raw(status));
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                long status = status(e);
                // Whether the failed request may still have reached the server; such writes are
                // reported as INDETERMINATE, the rest as rejected.
                boolean sent = indeterminate(status);
                for (int k = start; k < end; k++) {
                    ConnectorProvider.Write write = writes.get(index.get(k));
                    results[index.get(k)] = sent
                            ? new ConnectorProvider.WriteResult(write.address(),
                                    ConnectorProvider.WriteStatus.INDETERMINATE,
                                    QualityCode.BAD_TIMEOUT, UaQuality.raw(status))
                            : rejected(write, UaQuality.code(status), status);
                }
            }
        }
        return List.of(results);
    }

    /**
     * Status classes after which a write may already have been applied: timeouts, closed
     * connections or secure channels, communication errors, not-connected, and two more classes
     * given as raw values. Every other status counts as a plain rejection.
     */
    private static boolean indeterminate(long status) {
        long cls = status & 0xFFFF0000L;
        return cls == StatusCodes.Bad_Timeout || cls == 0x80850000L
                || cls == StatusCodes.Bad_ConnectionClosed || cls == StatusCodes.Bad_SecureChannelClosed
                || cls == 0x80260000L || cls == StatusCodes.Bad_CommunicationError
                || cls == StatusCodes.Bad_NotConnected;
    }

    private static ConnectorProvider.WriteResult rejected(ConnectorProvider.Write write,
                                                          QualityCode code, long status) {
        return new ConnectorProvider.WriteResult(write.address(),
                ConnectorProvider.WriteStatus.REJECTED, code, UaQuality.raw(status));
    }

    /// Read data type, value rank, and current value of the given nodes into the type cache; returns
    /// the status for each node that could not be described.
    private Map<NodeId, Long> describe(Link link, List<NodeId> nodes) {
        // Chunks hold a quarter of CHUNK, 250 nodes, because each node costs three reads
        // (DataType, ValueRank and Value) in that order, for 750 reads per request; the results
        // are read back at 3i, 3i + 1 and 3i + 2.
        Map<NodeId, Long> errors = new HashMap<>();
        for (int start = 0; start < nodes.size(); start += CHUNK / 4) {
            List<NodeId> part = nodes.subList(start, Math.min(nodes.size(), start + CHUNK / 4));
            List<ReadValueId> reads = new java.util.ArrayList<>();
            for (NodeId node : part) {
                reads.add(new ReadValueId(node, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE));
                reads.add(new ReadValueId(node, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE));
                reads.add(new ReadValueId(node, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE));
            }
            DataValue[] values;
            try {
                values = link.client().readAsync(0.0, TimestampsToReturn.Neither, reads)
                        .get(timeoutMs(), TimeUnit.MILLISECONDS).getResults();
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                long status = status(e);
                // A failed request marks every node of the chunk with the same status, and those
                // writes are rejected.
                for (NodeId node : part) errors.put(node, status);
                continue;
            }
            for (int i = 0; i < part.size(); i++) {
                DataValue dataType = values[3 * i];
                DataValue rank = values[3 * i + 1];
                DataValue value = values[3 * i + 2];
                // Only a bad DataType status excludes the node; a bad ValueRank or Value read just
                // leaves that hint out.
                if (dataType.getStatusCode() != null && !dataType.getStatusCode().isGood()) {
                    errors.put(part.get(i), dataType.getStatusCode().getValue());
                    continue;
                }
                Object raw = value.getValue() == null ? null : value.getValue().getValue();
                // DataType first; the current value covers servers omitting it.
                int builtin = UaValues.builtin(dataType.getValue().getValue() instanceof NodeId type ? type : null);
                if (builtin == 0) builtin = UaValues.builtin(raw);
                // With neither the DataType nor the current value giving a built-in type, the node
                // cannot be written and is reported as a type mismatch.
                if (builtin == 0) {
                    errors.put(part.get(i), StatusCodes.Bad_TypeMismatch);
                    continue;
                }
                // A ValueRank of 1 or more, or a current value that is a Java array, marks the
                // node as an array; other ranks count as arrays only through their current value.
                boolean array = rank.getValue().getValue() instanceof Integer r && r >= 1
                        || raw != null && raw.getClass().isArray();
                nodeInfo.put(part.get(i), new NodeInfo(builtin, array));
            }
        }
        return errors;
    }

    private record NodeInfo(int builtin, boolean array) {}

    // Discovery -------------------------------------------------------------------------------------

    /// One Browse or BrowseNext page, resolved to durable addresses and enriched with variable
    /// attributes read in a single request.
    record Page(List<ConnectorProvider.Node> nodes, ByteString continuation) {}

    /**
     * Browses forward along hierarchical references and their subtypes, returning only objects,
     * variables, methods and views with every result field. A null parent starts at the Objects
     * folder, and an unresolvable parent fails as NOT_FOUND before any request is sent.
     */
    Page browse(Link link, String parentNodeId, int limit) {
        NodeId parent;
        if (parentNodeId == null) {
            parent = NodeIds.ObjectsFolder;
        } else {
            parent = resolve(link.client(), parentNodeId)
                    .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown node or namespace"));
        }
        BrowseDescription description = new BrowseDescription(parent, BrowseDirection.Forward,
                NodeIds.HierarchicalReferences, true,
                Unsigned.uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()
                        | NodeClass.Method.getValue() | NodeClass.View.getValue()),
                Unsigned.uint(BrowseResultMask.All.getValue()));
        BrowseResponse response;
        try {
            response = link.client().browseAsync(
                    new ViewDescription(NodeId.NULL_VALUE, DateTime.NULL_VALUE, Unsigned.uint(0)),
                    Unsigned.uint(limit), List.of(description))
                    .get(timeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw unavailable(e, "Browse failed");
        }
        // Exactly one result is expected for the single browse description; anything else is
        // treated as malformed.
        if (response.getResults() == null || response.getResults().length != 1) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Malformed browse response");
        }
        return page(link, response.getResults()[0]);
    }

    Page browseNext(Link link, ByteString continuation) {
        BrowseNextResponse response;
        try {
            // Passing false asks for the next page rather than releasing the continuation point.
            response = link.client().browseNextAsync(false, List.of(continuation))
                    .get(timeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw unavailable(e, "Browse failed");
        }
        if (response.getResults() == null || response.getResults().length != 1) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Malformed browse response");
        }
        BrowseResult result = response.getResults()[0];
        // A continuation the server no longer knows becomes CONFLICT, so the caller restarts from
        // browse instead of retrying browseNext.
        if ((result.getStatusCode().getValue() & 0xFFFF0000L) == StatusCodes.Bad_ContinuationPointInvalid) {
            throw new Failure(Failure.Code.CONFLICT, "Browse continuation is no longer valid; restart the browse");
        }
        return page(link, result);
    }

    /// Best-effort release of an abandoned continuation point; does nothing once the link is no longer
    /// current.
    void releaseContinuation(Link link, ByteString continuation) {
        if (!current(link)) return;
        // Sent without waiting; true asks the server to release the point, and a failure is only
        // logged at debug level.
        link.client().browseNextAsync(true, List.of(continuation)).exceptionally(e -> {
            LOG.log(System.Logger.Level.DEBUG, "Continuation release failed", e);
            return null;
        });
    }

    /**
     * Only a Bad_Timeout status class becomes TIMEOUT; every other failure becomes UNAVAILABLE,
     * with the status name in the message.
     */
    private Failure unavailable(Exception e, String message) {
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        long status = status(e);
        String name = StatusCodes.lookup(status).map(text -> text[0]).orElse(UaQuality.raw(status));
        if ((status & 0xFFFF0000L) == StatusCodes.Bad_Timeout) {
            return new Failure(Failure.Code.TIMEOUT, message + " (" + name + ")");
        }
        return new Failure(Failure.Code.UNAVAILABLE, message + " (" + name + ")");
    }

    private Page page(Link link, BrowseResult result) {
        StatusCode status = result.getStatusCode();
        // Unknown or invalid node ids become NOT_FOUND; any other bad browse status becomes
        // UNAVAILABLE with the raw status text.
        if (status != null && status.isBad()) {
            long cls = status.getValue() & 0xFFFF0000L;
            if (cls == StatusCodes.Bad_NodeIdInvalid || cls == StatusCodes.Bad_NodeIdUnknown) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
            }
            throw new Failure(Failure.Code.UNAVAILABLE, "Browse failed (" + UaQuality.raw(status.getValue()) + ")");
        }
        ReferenceDescription[] references =
                Objects.requireNonNullElse(result.getReferences(), new ReferenceDescription[0]);
        NamespaceTable namespaces = link.client().getNamespaceTable();
        // Keep references and resolved ids position-aligned; dropping one without the other would
        // shift every attribute read onto the wrong node.
        List<ReferenceDescription> kept = new java.util.ArrayList<>();
        List<NodeId> ids = new java.util.ArrayList<>();
        for (ReferenceDescription reference : references) {
            // References to other servers, or to namespaces missing from the local table, are
            // dropped before any attribute is read.
            Optional<NodeId> node = reference.getNodeId().isLocal()
                    ? reference.getNodeId().toNodeId(namespaces) : Optional.empty();
            if (node.isEmpty()) continue;
            kept.add(reference);
            ids.add(node.get());
        }
        // variables lists the positions in kept of variable nodes, and each gets five reads in a
        // fixed order: DataType, ValueRank, UserAccessLevel, Description, Value.
        List<Integer> variables = new java.util.ArrayList<>();
        List<ReadValueId> reads = new java.util.ArrayList<>();
        for (int i = 0; i < kept.size(); i++) {
            if (kept.get(i).getNodeClass() != NodeClass.Variable) continue;
            variables.add(i);
            for (AttributeId attribute : List.of(AttributeId.DataType, AttributeId.ValueRank,
                    AttributeId.UserAccessLevel, AttributeId.Description, AttributeId.Value)) {
                reads.add(new ReadValueId(ids.get(i), attribute.uid(), null, QualifiedName.NULL_VALUE));
            }
        }
        // Stays empty when the page has no variables, so no read request is sent.
        DataValue[] attributes = new DataValue[0];
        if (!reads.isEmpty()) {
            try {
                attributes = link.client().readAsync(0.0, TimestampsToReturn.Neither, reads)
                        .get(timeoutMs(), TimeUnit.MILLISECONDS).getResults();
            } catch (Exception e) {
                // A failed attribute read fails the whole page rather than returning variables
                // without their attributes.
                throw unavailable(e, "Attribute read failed");
            }
        }
        List<ConnectorProvider.Node> nodes = new java.util.ArrayList<>();
        for (int i = 0; i < kept.size(); i++) {
            ReferenceDescription reference = kept.get(i);
            String nodeId = UaAddresses.durable(ids.get(i), namespaces).orElse(null);
            // Nodes whose durable id cannot be built or exceeds 4096 characters are left out of
            // the page.
            if (nodeId == null || nodeId.length() > 4096) continue;
            // The display name is preferred, then the browse name, then the node id, and the
            // result is cut to 1024 characters.
            String display = reference.getDisplayName() != null && reference.getDisplayName().getText() != null
                    ? reference.getDisplayName().getText() : reference.getBrowseName().getName();
            if (display == null || display.isEmpty()) display = nodeId;
            if (display.length() > 1024) display = display.substring(0, 1024);
            // Views are shown as folders, and objects count as folders only when their type
            // definition is FolderType itself.
            ConnectorProvider.NodeKind kind = switch (reference.getNodeClass()) {
                case Variable -> ConnectorProvider.NodeKind.VARIABLE;
                case Method -> ConnectorProvider.NodeKind.METHOD;
                case View -> ConnectorProvider.NodeKind.FOLDER;
                default -> NodeIds.FolderType.expanded().equals(reference.getTypeDefinition())
                        ? ConnectorProvider.NodeKind.FOLDER : ConnectorProvider.NodeKind.OBJECT;
            };
            ConnectorProvider.Address address = null;
            boolean writable = false;
            String description = null;
            if (kind == ConnectorProvider.NodeKind.VARIABLE) {
                // The variable's slot among variables times five gives its first attribute; for
                // kept entries [object, variable, variable], the second variable has index 1, so v
                // is 5.
                int v = variables.indexOf(i) * 5;
                // Guards against a server returning fewer results than were requested.
                if (v + 4 < attributes.length) {
                    Object dataType = value(attributes[v]);
                    Object rank = value(attributes[v + 1]);
                    Object access = value(attributes[v + 2]);
                    Object text = value(attributes[v + 3]);
                    Object current = value(attributes[v + 4]);
                    TypedValue.Kind type = kindOf(dataType, rank, current);
                    // Variables with node ids longer than 1024 characters are still listed, but
                    // without an address.
                    if (nodeId.length() <= 1024) {
                        address = new ConnectorProvider.Address(nodeId, placeholder(nodeId), type);
                    }
                    // Bit 0x02 of UserAccessLevel is the current-write bit, so writable reflects
                    // what this session's user may write.
                    writable = access instanceof UByte level && (level.intValue() & 0x02) != 0;
                    if (text instanceof LocalizedText localized
                            && localized.getText() != null && !localized.getText().isEmpty()) {
                        description = localized.getText().length() > 4096
                                ? localized.getText().substring(0, 4096) : localized.getText();
                    }
                }
            }
            // Folders and objects are offered as expandable without checking for children;
            // variables, methods and views are not.
            boolean hasChildren = kind == ConnectorProvider.NodeKind.FOLDER
                    || kind == ConnectorProvider.NodeKind.OBJECT;
            nodes.add(new ConnectorProvider.Node(nodeId, display, kind, address, hasChildren,
                    writable, description));
        }
        ByteString continuation = result.getContinuationPoint();
        // An empty or null continuation point becomes null, marking the last page.
        if (continuation == null || continuation.isNull() || continuation.length() == 0) continuation = null;
        return new Page(nodes, continuation);
    }

    /**
     * Values with a bad or uncertain status are treated as absent, so later code falls back to
     * other hints.
     */
    private static Object value(DataValue value) {
        if (value == null || value.getValue() == null) return null;
        if (value.getStatusCode() != null && !value.getStatusCode().isGood()) return null;
        return value.getValue().getValue();
    }

    /// Domain type of a variable from its metadata: ARRAY by rank or current value, otherwise the
    /// built-in type of the DataType or, failing that, of the current value, and STRING when neither
    /// is known.
    static TypedValue.Kind kindOf(Object dataType, Object rank, Object current) {
        // For example, a ValueRank of 1 gives ARRAY whatever the DataType; a scalar whose DataType
        // and current value are both unknown gives STRING.
        if (rank instanceof Integer r && r >= 1 || current != null && current.getClass().isArray()) {
            return TypedValue.Kind.ARRAY;
        }
        int builtin = UaValues.builtin(dataType instanceof NodeId type ? type : null);
        if (builtin == 0) builtin = UaValues.builtin(current);
        TypedValue.Kind kind = UaValues.kind(builtin);
        return kind == null ? TypedValue.Kind.STRING : kind;
    }

    /// Deterministic placeholder signal ID derived from the connection ID and the node ID, so a
    /// rebrowse yields the same ID.
    UUID placeholder(String nodeId) {
        // nameUUIDFromBytes builds a name-based UUID from the connection id, a slash and the node
        // id, so the same pair always yields the same signal id.
        return UUID.nameUUIDFromBytes((id + "/" + nodeId).getBytes(StandardCharsets.UTF_8));
    }

    // Address validation ----------------------------------------------------------------------------

    List<ConnectorProvider.AddressCheck> validate(List<String> inputs) {
        // Returns one check per input, in input order. Syntax is always checked; resolving the
        // namespace and reading the node class and type need a session, and one failing attribute
        // request aborts the whole call with TIMEOUT or UNAVAILABLE.
        List<ConnectorProvider.AddressCheck> checks = new java.util.ArrayList<>();
        // The link is captured once, so every input is resolved against the same session.
        Link link = connected() ? link() : null;
        // Resolve the whole set first: one rejected input must not discard independent results.
        List<Integer> pending = new java.util.ArrayList<>();
        List<NodeId> nodes = new java.util.ArrayList<>();
        String[] normalized = new String[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            String input = inputs.get(i);
            // Reserves the slot so the list stays aligned with inputs while results are filled out
            // of order.
            checks.add(null);
            try {
                UaAddresses.parse(input);
            } catch (IllegalArgumentException e) {
                checks.set(i, error(input, Failure.Code.INVALID_CONFIGURATION, "Malformed node ID"));
                continue;
            }
            if (link == null) {
                // Without a session the node type cannot be resolved; only the syntax was checked.
                checks.set(i, error(input, Failure.Code.UNAVAILABLE, "Syntax valid; connect to resolve the node type"));
                continue;
            }
            Optional<NodeId> node = resolve(link.client(), input);
            Optional<String> durable = node.flatMap(n -> UaAddresses.durable(n, link.client().getNamespaceTable()));
            // An unknown namespace, an id that cannot be made durable, and a durable id over 1024
            // characters are all reported as a namespace not on the server.
            if (node.isEmpty() || durable.isEmpty() || durable.get().length() > 1024) {
                checks.set(i, error(input, Failure.Code.NOT_FOUND, "Namespace is not on the server"));
                continue;
            }
            normalized[i] = durable.get();
            pending.add(i);
            nodes.add(node.get());
        }
        // Metadata reads use a quarter of CHUNK, so 250 nodes with four attribute reads each,
        // NodeClass, DataType, ValueRank and Value, fill one request of 1000.
        for (int start = 0; start < nodes.size(); start += CHUNK / 4) {
            int end = Math.min(nodes.size(), start + CHUNK / 4);
            List<ReadValueId> reads = new java.util.ArrayList<>();
            for (NodeId node : nodes.subList(start, end)) {
                for (AttributeId attribute : List.of(AttributeId.NodeClass, AttributeId.DataType,
                        AttributeId.ValueRank, AttributeId.Value)) {
                    reads.add(new ReadValueId(node, attribute.uid(), null, QualifiedName.NULL_VALUE));
                }
            }
            DataValue[] values;
            try {
                values = link.client().readAsync(0.0, TimestampsToReturn.Neither, reads)
                        .get(timeoutMs(), TimeUnit.MILLISECONDS).getResults();
            } catch (Exception e) {
                throw unavailable(e, "Address validation failed");
            }
            for (int k = start; k < end; k++) {
                int i = pending.get(k);
                // The chunk offset times four gives the node's first result; the second node of a
                // chunk starts at 4.
                int v = (k - start) * 4;
                DataValue nodeClass = values[v];
                // A bad NodeClass status means the node itself is missing; any other NodeClass
                // that is not Variable is rejected as not a variable.
                if (nodeClass.getStatusCode() != null && nodeClass.getStatusCode().isBad()) {
                    checks.set(i, error(inputs.get(i), Failure.Code.NOT_FOUND, "Node does not exist"));
                } else if (!(value(nodeClass) instanceof Integer c
                        && c == NodeClass.Variable.getValue())) {
                    checks.set(i, error(inputs.get(i), Failure.Code.INVALID_CONFIGURATION, "Node is not a variable"));
                } else {
                    // The check returns the durable form of the id, not the raw input, with a
                    // signal id derived the same way browse derives it.
                    TypedValue.Kind kind = kindOf(value(values[v + 1]), value(values[v + 2]), value(values[v + 3]));
                    checks.set(i, new ConnectorProvider.AddressCheck(inputs.get(i),
                            new ConnectorProvider.Address(normalized[i], placeholder(normalized[i]), kind), null, null));
                }
            }
        }
        return checks;
    }

    /**
     * Echoed input longer than 4096 characters is cut, so an oversized input cannot bloat the
     * response.
     */
    private static ConnectorProvider.AddressCheck error(String input, Failure.Code code, String message) {
        String text = input.length() > 4096 ? input.substring(0, 4096) : input;
        return new ConnectorProvider.AddressCheck(text, null, code, message);
    }

    // Status ----------------------------------------------------------------------------------------

    Map<String, String> status() {
        // A LinkedHashMap keeps the keys in the order they are added here.
        Map<String, String> status = new LinkedHashMap<>();
        status.put("state", state.name());
        status.put("health", health().name());
        status.put("since", stateSince.toString());
        if (diagnostic != null) status.put("message", diagnostic);
        OpcUaConnectionConfig cfg = config;
        if (cfg != null) {
            status.put("endpointUrl", cfg.endpointUrl());
            status.put("securityPolicy", cfg.securityPolicy().name());
            status.put("securityMode", cfg.securityMode().name());
        }
        X509Certificate certificate = serverCertificate;
        if (certificate != null) {
            status.put("serverCertificateThumbprint", Certificates.sha1(certificate));
            // Trust is evaluated when status is requested, so it reflects the current trust list
            // rather than the one seen at connect time.
            status.put("serverCertificateTrusted", Boolean.toString(owner.trust().trusted(certificate)));
        }
        owner.clientCertificate(cfg).ifPresent(client ->
                status.put("clientCertificateThumbprint", Certificates.sha1(client)));
        return status;
    }

    ResourceStatus resourceStatus() {
        State current = this.state;
        // CONNECTED maps to RUNNING only while the session is active; otherwise it is DEGRADED,
        // like the reconnecting and disconnected states.
        ResourceStatus.State state = switch (current) {
            case CONNECTING -> ResourceStatus.State.STARTING;
            case CONNECTED -> health() == ConnectorProvider.Health.CONNECTED
                    ? ResourceStatus.State.RUNNING : ResourceStatus.State.DEGRADED;
            case RECONNECTING, DISCONNECTED -> ResourceStatus.State.DEGRADED;
            case UNTRUSTED_SERVER, SECURITY_REJECTED, AUTHENTICATION_FAILED, CONFIGURATION_ERROR ->
                    ResourceStatus.State.FAILED;
            case DISABLED -> ResourceStatus.State.DISABLED;
            case CLOSED -> ResourceStatus.State.STOPPED;
        };
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("state", current.name());
        metrics.put("health", health().name());
        // Stored as a long rather than an int.
        metrics.put("monitors", (long) monitors.size());
        OpcUaConnectionConfig cfg = config;
        if (cfg != null) metrics.put("endpointUrl", truncate(cfg.endpointUrl()));
        X509Certificate certificate = serverCertificate;
        if (certificate != null) {
            metrics.put("serverCertificateThumbprint", Certificates.sha1(certificate));
            metrics.put("serverCertificateTrusted", owner.trust().trusted(certificate));
        }
        owner.clientCertificate(cfg).ifPresent(client ->
                metrics.put("clientCertificateThumbprint", Certificates.sha1(client)));
        String message = diagnostic;
        // The diagnostic is read once and cut to 1024 characters, like the endpoint URL in the
        // metrics.
        return new ResourceStatus(id, state, truncate(message), stateSince, metrics);
    }

    /**
     * Null passes through unchanged; longer text is cut to its first 1024 characters.
     */
    private static String truncate(String text) {
        return text != null && text.length() > 1024 ? text.substring(0, 1024) : text;
    }

    /// Maximum nodes per read or write request; metadata reads use a quarter of it.
    static final int CHUNK = 1000;

    /**
     * Counts registered monitors, including ones whose bind task has not run yet.
     */
    int monitorCount() {
        return monitors.size();
    }
}
