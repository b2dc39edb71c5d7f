/*
 * Runs one OPC UA server that publishes the signals of configured tag providers as variable nodes
 * and their alarms as events, and filters browse, read, write, history reads and event delivery by
 * the account each session resolves to. boot runs on the single worker thread: it loads passwords,
 * builds the server with its endpoints and client certificate check, starts the GatewayNamespace,
 * then opens one ProviderFeed and one AlarmFeed per exposure. stopServer undoes this, and close()
 * runs it on the worker before shutting the worker down. Feeds change the namespace only on the
 * worker, while the server's own threads read it through locate, sees and the overridden service
 * methods. Refused writes are audited and counted for the panel, and status() reports DEGRADED
 * while a feed has a problem or a refusal is under an hour old.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.health.ContributedService;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.PersonWrites;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AccessContext;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.EndpointConfig;
import org.eclipse.milo.opcua.sdk.server.EventListener;
import org.eclipse.milo.opcua.sdk.server.EventNotifier;
import org.eclipse.milo.opcua.sdk.server.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfigLimits;
import org.eclipse.milo.opcua.sdk.server.Session;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.Identity;
import org.eclipse.milo.opcua.sdk.server.identity.IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.model.objects.AlarmConditionTypeNode;
import org.eclipse.milo.opcua.sdk.server.model.objects.BaseEventTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.sdk.server.servicesets.impl.AccessController;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.security.CertificateStore;
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultApplicationGroup;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.MemoryCertificateQuarantine;
import org.eclipse.milo.opcua.stack.core.security.MemoryCertificateStore;
import org.eclipse.milo.opcua.stack.core.security.MemoryTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.RsaSha256CertificateFactory;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.AddReferencesItem;
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.DeleteNodesItem;
import org.eclipse.milo.opcua.stack.core.types.structured.DeleteReferencesItem;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransport;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransportConfig;

/**
 * One OPC UA server exposing a selection of tag providers on its endpoints.
 *
 * <p>What each session may see and write is decided by the account resolved
 * for it: a configured user, a configured client certificate, or the
 * anonymous account.
 *
 * <p>Feeds, the namespace and the server are built and torn down on one
 * single-threaded worker.
 */
final class UaServerRuntime implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(UaServerRuntime.class.getName());

    /**
     * The URI of the namespace GatewayNamespace registers; every node it creates has a string
     * identifier of the form "[provider]path".
     */
    static final String NAMESPACE = "urn:scadaops:tags";
    static final String APPLICATION_URI = "urn:scadaops:opcua:server";
    /**
     * The timeout of every short call made through invocation(): opening provider sessions,
     * subscribing, polling, writing and querying history.
     */
    private static final Duration OPERATION_TIMEOUT = Duration.ofSeconds(30);
    /**
     * The timeout given to the long-lived calls: the model watch, the signal attachments and the
     * alarm subscription. RENEW_MS reopens the model watch at half of it.
     */
    private static final Duration WATCH_TTL = Duration.ofHours(24);
    /**
     * The delay before boot is tried again after a failed start; the retry is not scheduled once
     * close() has run.
     */
    static final long RETRY_MS = 15_000;
    /**
     * The delay before a failed model watch, a failed signal group, a failed alarm subscription or
     * a closed alarm subscription is opened again.
     */
    static final long FEED_RETRY_MS = 5_000;
    /**
     * The delay between polls of a group whose provider cannot push batches. Each poll schedules
     * the next one only when it ends, so a slow poll stretches the interval.
     */
    static final long POLL_MS = 250;
    /** How often the model watch is opened again, well before its invocation expires. */
    static final long RENEW_MS = Duration.ofHours(12L).toMillis();

    /** The most refused writers kept in memory, oldest dropped first. */
    static final int MAX_REFUSED = 32;

    /**
     * The status a write answers when it was accepted but takes effect later:
     * the client is told that the server has it and that the outcome will be
     * given some other way.
     */
    static final long GOOD_COMPLETES_ASYNCHRONOUSLY = 0x002E0000L;

    /**
     * Certificates of clients kept for the panel. A fixed maximum so that a host
     * presenting fresh certificates can never grow the state without limit.
     */
    static final int MAX_CLIENTS = 64;

    /**
     * While no alarm service exists on the host, the alarm feed checks again this often, without
     * reporting a problem.
     */
    static final long ALARM_RETRY_MS = 30_000;

    /**
     * Everything the server needs from the gateway, supplied by the caller.
     */
    interface Services {
        /**
         * The source of the signal descriptors each exposure watches; when it is absent the
         * provider feed reports a problem and retries.
         */
        Optional<ModelCatalog> catalog();

        /**
         * Live values, subscriptions and service writes go through this provider; when it is
         * absent the feed fails with "Tag signals unavailable".
         */
        Optional<SignalProvider> signals();

        /** A provider by id, or empty when it is gone. */
        Optional<SignalProvider.Provider> provider(UUID providerId);

        /** An invocation with the given timeout. */
        Invocation invocation(Duration timeout);

        /** A stored secret, or empty. */
        Optional<byte[]> secret(UUID secretId);

        /** The certificate and key this server presents for the given hosts. */
        Certificates.ApplicationIdentity identity(List<String> hostnames);

        /** Whether a client certificate is trusted. */
        boolean clientTrusted(X509Certificate certificate);

        /** Absent where the capability is not available on this host. */
        Optional<HistoryDirectory> historyDirectory();

        /**
         * Opens and queries history sessions for History. It is fetched lazily on the first
         * history read and dropped again by closeAll.
         */
        Optional<HistoryAnalysisProvider> history();

        /** Absent where this host has no alarm capability connected. */
        Optional<AlarmService> alarms();

        /** Absent where this host has no people connected. */
        default Optional<PersonWrites> personWrites() {
            // With the default, writes as a gateway user fail with a status, and mayWrite answers
            // false for every user-mapped session.
            return Optional.empty();
        }

        /** The certificate and key used when connecting out as a client; empty where there is none. */
        default Optional<Certificates.ApplicationIdentity> clientIdentity() {
            return Optional.empty();
        }
    }

    /** Who a session writes as: a gateway user, or the service. */
    record WriteAs(UUID userId, boolean service, String label) {
    }

    /** A writer whose writes were refused. */
    record RefusedWriter(String who, Instant firstAt, Instant lastAt, long attempts, String lastNode) {
    }

    /**
     * A client certificate that was offered and seen, kept so that the panel
     * can show it. Nothing here decides anything; the trust decision is made
     * when the certificate is validated.
     */
    record ObservedClient(X509Certificate certificate, Instant firstSeen, Instant lastSeen,
                          long attempts, boolean acceptedLast) {
    }

    /**
     * Identifies this runtime in the ResourceStatus and the health it reports.
     */
    private final UUID id;
    private final Digest revision;
    private final OpcUaServerConfig config;
    private final Services services;
    private final Clock clock;
    /**
     * The one thread on which boot, stopServer, feed callbacks, retries and polls run. Because
     * they all run here, the feed fields need no locking among themselves.
     */
    private final ScheduledExecutorService worker;

    /**
     * Maps a username to its cleartext password. loadPasswords fills it on every boot, stopServer
     * clears it, and accepts reads it from server threads during session activation.
     */
    private final Map<String, String> passwords = new HashMap<>();

    /** Mutated only on the worker. */
    private final List<ProviderFeed> feeds = new CopyOnWriteArrayList<>();

    /**
     * One alarm feed per exposure, in the same order as feeds, and changed only on the worker.
     */
    private final List<AlarmFeed> alarmFeeds = new CopyOnWriteArrayList<>();

    /** Client certificates seen, by thumbprint, at most {@link #MAX_CLIENTS}. */
    private final Map<String, ObservedClient> clients = new LinkedHashMap<>();

    /**
     * Keyed by who(session). refuse removes and reinserts an entry, so iteration order runs from
     * the least recent writer to the most recent one. Guarded by synchronizing on the map itself,
     * because it can be shared with the runtime that replaces this one.
     */
    private final Map<String, RefusedWriter> refused;
    /**
     * Written by transition on the worker or in close(); volatile, together with message and
     * since, so that status() sees current values from any thread.
     */
    private volatile ResourceStatus.State state = ResourceStatus.State.STARTING;
    private volatile String message;
    private volatile Instant since;

    UaServerRuntime(UUID id, Digest revision, OpcUaServerConfig config, Services services,
                    Clock clock) {
        // A fresh map, so this runtime starts with no refused writers.
        this(id, revision, config, services, clock, new LinkedHashMap<>());
    }

    /**
     * Records refused writers in the given map, so that they can outlive this
     * runtime when it is rebuilt.
     */
    UaServerRuntime(UUID id, Digest revision, OpcUaServerConfig config, Services services,
                    Clock clock, Map<String, RefusedWriter> refused) {
        // The refused map is taken as given and not copied, so entries added here are visible to
        // whoever passed it in.
        this.refused = Objects.requireNonNull(refused);
        this.id = Objects.requireNonNull(id);
        this.revision = Objects.requireNonNull(revision);
        this.config = Objects.requireNonNull(config);
        this.services = Objects.requireNonNull(services);
        this.clock = Objects.requireNonNull(clock);
        // since starts at construction, so status() has a time to report before boot has run.
        this.since = clock.instant();
        // A daemon thread, so it never keeps the JVM alive. Its name carries the first eight
        // characters of the id, the first group of the UUID text.
        this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "scadaops-opcua-server-"
                    + id.toString().substring(0, 8));
            thread.setDaemon(true);
            return thread;
        });
    }

    Digest revision() {
        return revision;
    }

    OpcUaServerConfig config() {
        return config;
    }

    /**
     * Only queues boot on the worker. The caller returns before anything listens and learns the
     * outcome from status().
     */
    void start() {
        worker.execute(this::boot);
    }

    private void boot() {
        // close() is requested from outside this worker, possibly while a boot
        // is in flight. Once it has been asked to stop, nothing may be built or
        // scheduled again or the server outlives the gateway feeding it.
        if (closed || server != null) {
            return;
        }
        // A disabled configuration ends in DISABLED without building anything and without
        // scheduling a retry.
        if (!config.enabled()) {
            transition(ResourceStatus.State.DISABLED, "Disabled");
            return;
        }
        try {
            // Passwords are loaded before the server is built, so the username validator finds
            // them. A missing secret throws a Failure that takes the retry path below.
            loadPasswords();
            List<String> hosts = hostnames();
            // The identity is requested for all host names, so the certificate can name every host
            // that an endpoint is published on.
            Certificates.ApplicationIdentity identity = services.identity(hosts);
            // The certificate is recorded before the server starts, so status() can show its
            // thumbprint even when startup then fails.
            serverCertificate = identity.certificate();
            OpcUaServer created = build(identity, hosts);
            // The namespace is started before the server is started, so its subscription model is
            // running by the time a client can create monitored items.
            GatewayNamespace namespace = new GatewayNamespace(created);
            namespace.startup();
            // Waits at most 15 seconds. A timeout or a failed startup throws, and the catch below
            // reports FAILED and schedules another boot.
            try {
                created.startup().get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                try {
                    namespace.shutdown();
                    created.shutdown().get(10, TimeUnit.SECONDS);
                } catch (Exception suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            // server and namespace are published only after startup succeeded; until then status()
            // reports no sessions and no nodes.
            this.server = created;
            this.namespace = namespace;
            // The URLs are rebuilt from the server's configuration, one per endpoint, that is one
            // per host name and security mode.
            this.endpoints.clear();
            for (EndpointConfig endpoint : created.getConfig().getEndpoints()) {
                endpoints.add(endpoint.getEndpointUrl());
            }
            // RUNNING is set before the feeds connect. status() turns it into DEGRADED while any
            // feed reports a problem.
            transition(ResourceStatus.State.RUNNING, null);
            // Each feed is added to its list before it connects, so stopServer can tear it down
            // even if connecting only scheduled a retry.
            for (OpcUaServerConfig.Exposure exposure : config.expose()) {
                ProviderFeed feed = new ProviderFeed(exposure);
                feeds.add(feed);
                feed.connect();
                AlarmFeed alarms = new AlarmFeed(exposure);
                alarmFeeds.add(alarms);
                alarms.connect();
            }
            LOG.log(System.Logger.Level.INFO, "OPC UA server " + config.name()
                    + " listening on " + endpoints);
        } catch (Exception e) {
            // A failed future carries the reason inside the ExecutionException,
            // wrapped one level deeper, and that reason is the only clue left.
            String why = e instanceof ExecutionException && e.getCause() != null
                    ? e.getCause().toString() : e.toString();
            LOG.log(System.Logger.Level.WARNING,
                    "OPC UA server " + config.name() + " failed to start", e);
            // Only the cause of an ExecutionException goes into the message, capped at 1024
            // characters by truncate.
            transition(ResourceStatus.State.FAILED, "Start failed: " + truncate(why));
            // Tears down whatever was built before the failure: feeds, a started namespace and the
            // loaded passwords.
            stopServer();
            // A retry is never scheduled after close(), so a failed boot cannot bring the server
            // back once it has been asked to stop.
            if (!closed) {
                retry = worker.schedule(this::boot, RETRY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Loads the cleartext password of every user, failing on the first missing secret. */
    private void loadPasswords() {
        // Cleared first, so a user removed from the configuration keeps no password across a
        // reboot.
        passwords.clear();
        for (OpcUaServerConfig.User user : config.users()) {
            byte[] secret = services.secret(user.passwordSecretId()).orElseThrow(() ->
                    new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "Password secret of user " + user.username() + " does not exist"));
            // Decoded as UTF-8, after which the secret's bytes are zeroed. A second user with the
            // same username replaces the first one's password.
            passwords.put(user.username(), new String(secret, StandardCharsets.UTF_8));
            Arrays.fill(secret, (byte) 0);
        }
    }

    /** Host names for the certificate and the endpoints: the configured one, this machine's and the loopback names. */
    private List<String> hostnames() {
        // A LinkedHashSet keeps the first position of each name and drops duplicates, so a
        // configured "localhost" appears once, at the front.
        Set<String> hosts = new LinkedHashSet<>();
        if (config.hostname() != null) {
            hosts.add(config.hostname());
        }
        try {
            // Resolving the local name can fail on a host without name resolution; the configured
            // and loopback names are then used alone.
            hosts.add(InetAddress.getLocalHost().getHostName());
        } catch (Exception ignored) {
            // The local name is optional.
        }
        hosts.add("localhost");
        hosts.add("127.0.0.1");
        return List.copyOf(hosts);
    }

    private OpcUaServer build(Certificates.ApplicationIdentity identity, List<String> hosts)
            throws Exception {
        // The trust list is in memory and starts empty. Trust is decided by validateClient, which
        // asks services.clientTrusted.
        MemoryTrustListManager trustList = new MemoryTrustListManager();
        // A quarantine held in memory, sized 16.
        MemoryCertificateQuarantine quarantine = new MemoryCertificateQuarantine(16);
        MemoryCertificateStore store = new MemoryCertificateStore();
        // The store holds the identity's private key and certificate as the RSA-SHA256 application
        // certificate.
        store.set(NodeIds.RsaSha256ApplicationCertificateType, new CertificateStore.Entry(
                identity.keyPair().getPrivate(), new X509Certificate[]{identity.certificate()}));

        // Hands out the given identity's certificate instead of generating one.
        RsaSha256CertificateFactory factory = new RsaSha256CertificateFactory() {
            @Override
            protected X509Certificate[] createRsaSha256CertificateChain(KeyPair keyPair) {
                return new X509Certificate[]{identity.certificate()};
            }
        };

        // Client certificates are checked against the gateway's trust decisions.
        CertificateValidator validator = this::validateClient;
        // Ties the trust list, the store, the factory and the validator together into the one
        // application group the certificate manager uses.
        DefaultApplicationGroup group = DefaultApplicationGroup.createAndInitialize(
                trustList, store, factory, validator);
        DefaultCertificateManager certificates = new DefaultCertificateManager(quarantine, group);

        // One base per hostname, copied for each security mode.
        Set<EndpointConfig> endpointConfigs = new LinkedHashSet<>();
        // Every host name gets the same bind address, port, path and certificate; only the
        // advertised host name differs.
        for (String host : hosts) {
            EndpointConfig.Builder base = EndpointConfig.newBuilder()
                    .setBindAddress(config.bindAddress())
                    .setBindPort(config.port())
                    .setHostname(host)
                    .setPath(config.path())
                    .setCertificate(identity.certificate())
                    .setTransportProfile(TransportProfile.TCP_UASC_UABINARY);
            // The anonymous policy is added before the unsecured endpoint is copied from the base,
            // and the username policy only afterwards. So the unsecured endpoint never offers
            // username tokens, while the signed endpoints copied later offer both.
            if (config.anonymous()) {
                base.addTokenPolicies(org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS);
            }
            // An unsecured endpoint exists only when anonymous access is on and security is not
            // SIGN_AND_ENCRYPT.
            if (config.security() != OpcUaServerConfig.Security.SIGN_AND_ENCRYPT && config.anonymous()) {
                endpointConfigs.add(base.copy().setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None).build());
            }
            if (!config.users().isEmpty()) {
                base.addTokenPolicies(org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);
            }
            // For every setting other than NONE a SignAndEncrypt endpoint is added, and a Sign
            // endpoint too unless the setting is SIGN_AND_ENCRYPT.
            // For example, three host names with anonymous access, users and a setting that is
            // neither NONE nor SIGN_AND_ENCRYPT give nine endpoints.
            if (config.security() != OpcUaServerConfig.Security.NONE) {
                if (config.security() != OpcUaServerConfig.Security.SIGN_AND_ENCRYPT) {
                    endpointConfigs.add(base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                            .setSecurityMode(MessageSecurityMode.Sign).build());
                }
                endpointConfigs.add(base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                        .setSecurityMode(MessageSecurityMode.SignAndEncrypt).build());
            }
        }

        // The identity validators follow the same switches as the token policies: anonymous if
        // allowed, and username only when users are configured.
        List<IdentityValidator> validators = new ArrayList<>();
        if (config.anonymous()) {
            validators.add(AnonymousIdentityValidator.INSTANCE);
        }
        if (!config.users().isEmpty()) {
            // Usernames are checked by accepts against the passwords loaded at boot.
            validators.add(new UsernameIdentityValidator(
                    challenge -> accepts(challenge.getUsername(), challenge.getPassword())));
        }

        // When both validators exist they are combined into a composite validator; a single one is
        // used directly.
        org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig serverConfig =
                org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig.builder()
                        .setApplicationUri(identity.applicationUri())
                        .setApplicationName(LocalizedText.english("SCADAOps " + config.name()))
                        .setProductUri("urn:scadaops:opcua")
                        .setCertificateManager(certificates)
                        .setIdentityValidator(validators.size() == 1 ? validators.get(0)
                                : new CompositeValidator(validators.toArray(IdentityValidator[]::new)))
                        .setEndpoints(endpointConfigs)
                        .build();
        // Every transport profile gets a TCP transport with the default transport settings.
        return new OpcUaServer(serverConfig, profile -> new OpcTcpServerTransport(
                OpcTcpServerTransportConfig.newBuilder().build())) {

            /**
             * The default controller, wrapped so that refused writes are
             * audited; a missing controller stays missing.
             */
            private AccessController audited;

            // Synchronized so that one wrapper is created and returned on every later call;
            // wrapping is repeated only while the base controller is missing.
            @Override
            public synchronized AccessController getAccessController() {
                AccessController base = super.getAccessController();
                if (base == null) {
                    return null;
                }
                if (audited == null) {
                    audited = new AuditedAccess(base);
                }
                return audited;
            }

            // The wrapping notifier, created once on first use in the same way as the audited
            // controller.
            private EventNotifier filtered;

            @Override
            public synchronized EventNotifier getEventNotifier() {
                EventNotifier base = super.getEventNotifier();
                if (base == null) {
                    return null;
                }
                if (filtered == null) {
                    filtered = new SessionEvents(base);
                }
                return filtered;
            }
        };
    }

    /**
     * The alarm being fired on this thread, so that listeners can check the
     * receiving session against its source while the event is delivered.
     */
    private final ThreadLocal<Located> firing = new ThreadLocal<>();

    /** Delivers an alarm event only to sessions whose account may see its source. */
    private final class SessionEvents implements EventNotifier {
        /**
         * The notifier being wrapped; firing and registering go through to it.
         */
        private final EventNotifier base;
        /**
         * Maps each listener a caller registered to the one actually registered with the base
         * notifier.
         */
        private final Map<EventListener, EventListener> wrapped = new ConcurrentHashMap<>();

        SessionEvents(EventNotifier base) {
            this.base = base;
        }

        /**
         * Nothing is filtered when firing; each wrapped listener decides for its own session.
         */
        @Override
        public void fire(BaseEventTypeNode node) {
            base.fire(node);
        }

        /**
         * Only monitored items are wrapped, because only they carry a session to check; any other
         * listener receives every event.
         */
        @Override
        public void register(EventListener listener) {
            EventListener delivered = listener instanceof MonitoredItem item
                    ? event -> {
                if (delivers(item.getSession(), event)) {
                    listener.onEvent(event);
                }
            } : listener;
            // Remembered so that unregistering the original listener removes
            // the wrapper registered for it.
            wrapped.put(listener, delivered);
            base.register(delivered);
        }

        /**
         * A listener that was never registered here is passed to the base notifier as it is.
         */
        @Override
        public void unregister(EventListener listener) {
            EventListener delivered = wrapped.remove(listener);
            base.unregister(delivered == null ? listener : delivered);
        }
    }

    /**
     * Relies on firing, which fireAlarm sets on its own thread around the fire call. An event
     * delivered while firing is unset, or on another thread, passes unfiltered.
     */
    private boolean delivers(Session session, Object event) {
        Located alarm = firing.get();
        if (alarm == null || session == null) {
            // Not an alarm event, or no session to check.
            return true;
        }
        // An alarm reaches a session when the account's effective access at the alarm's source
        // path is not NONE, the same rule that decides whether a variable is visible.
        return account(session).effective(alarm.providerId(), alarm.path())
                != OpcUaServerConfig.Access.NONE;
    }

    /**
     * An unknown username or a missing password is refused. Known passwords are compared with
     * MessageDigest.isEqual, whose time does not depend on where the bytes first differ.
     */
    private boolean accepts(String username, String password) {
        String expected = username == null ? null : passwords.get(username);
        if (expected == null || password == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * since moves only when the state changes, so RUNNING followed by RUNNING with another message
     * keeps the original time. The message is always replaced, and null clears it.
     */
    private void transition(ResourceStatus.State next, String why) {
        if (state != next) {
            since = clock.instant();
        }
        state = next;
        message = why;
    }

    /** Accepts only certificates of clients this gateway trusts. */
    private void validateClient(List<X509Certificate> chain, String applicationUri,
                                String[] hostnames) throws UaException {
        // A session without a client certificate is refused with a status before the gateway is
        // asked anything.
        if (chain == null || chain.isEmpty()) {
            throw new UaException(2148663296L, "No client certificate");
        }
        // Only the leaf certificate is judged by the gateway; the rest of the chain is not looked
        // at here.
        X509Certificate leaf = chain.get(0);
        boolean trusted = services.clientTrusted(leaf);
        // Recorded before the refusal is thrown, so refused certificates also show up on the
        // panel, where they can be trusted.
        observe(leaf, trusted);
        if (!trusted) {
            throw new UaException(2149187584L, "Client certificate is not trusted");
        }
    }

    /**
     * Remembers a presented certificate, whether or not it was trusted, so that
     * the panel can ask to trust it. Bounded: a host that changes its
     * certificate every connection must not grow this server's heap without
     * limit.
     */
    private void observe(X509Certificate certificate, boolean accepted) {
        // The SHA-1 thumbprint is the key, so the same certificate offered again updates one
        // entry.
        String thumbprint = Certificates.sha1(certificate);
        Instant now = clock.instant();
        synchronized (clients) {
            // Removing and reinserting moves the entry to the end of the LinkedHashMap, so
            // iteration runs from the least recently seen client. When a 65th distinct certificate
            // arrives, the least recently seen one is dropped.
            ObservedClient previous = clients.remove(thumbprint);
            clients.put(thumbprint, new ObservedClient(certificate,
                    previous == null ? now : previous.firstSeen(), now,
                    previous == null ? 1 : previous.attempts() + 1, accepted));
            while (clients.size() > MAX_CLIENTS) {
                String oldest = clients.keySet().iterator().next();
                clients.remove(oldest);
            }
        }
    }

    /** Clients seen, most recent first. */
    List<ObservedClient> clients() {
        // Copied under the lock and sorted outside it, so validation is not held up by the sort.
        List<ObservedClient> out;
        synchronized (clients) {
            out = new ArrayList<>(clients.values());
        }
        out.sort(Comparator.comparing(ObservedClient::lastSeen).reversed());
        return out;
    }

    /** The certificate with the thumbprint, if the client is still remembered. */
    Optional<X509Certificate> client(String thumbprint) {
        // A certificate evicted by the MAX_CLIENTS limit is no longer found here, even if the
        // panel still shows it.
        synchronized (clients) {
            ObservedClient client = clients.get(thumbprint);
            return client == null ? Optional.empty() : Optional.of(client.certificate());
        }
    }

    /**
     * Who this session writes as: the gateway user of a configured user who
     * writes, or the user or service a configured client certificate is mapped
     * to. Null when the session writes as nobody.
     */
    WriteAs writeAs(Session session) {
        // A null session is a call the server makes itself, which writes as nobody.
        if (session == null) {
            // No client behind the call.
            return null;
        }
        // A user with a password writes as the configured user, a client
        // certificate as what its client entry is mapped to, and anonymous
        // does not write at all.
        Identity identity = session.getIdentity();
        // An unknown username, or a configured user without write permission, writes as nobody.
        if (identity instanceof Identity.UsernameIdentity named) {
            OpcUaServerConfig.User user = config.user(named.getUsername());
            if (user == null || !user.writes()) {
                return null;
            }
            // The label is the username, used in the channel text that person writes record.
            return new WriteAs(user.userId(), user.service(), named.getUsername());
        }
        // A session without a security configuration or client certificate is anonymous, and
        // anonymous never writes.
        X509Certificate certificate = session.getSecurityConfiguration() == null ? null
                : session.getSecurityConfiguration().getClientCertificate();
        if (certificate == null) {
            return null;
        }
        OpcUaServerConfig.Client client = config.client(Certificates.sha1(certificate));
        // A configured client writes only when it is mapped to a gateway user or flagged as the
        // service.
        if (client == null || (client.userId() == null && !client.service())) {
            return null;
        }
        return new WriteAs(client.userId(), client.service(), client.name());
    }

    /** An account that sees and writes nothing, for a user name that is not configured. */
    static final OpcUaServerConfig.Account NOBODY = new OpcUaServerConfig.Account() {
        @Override
        public boolean writes() {
            return false;
        }

        @Override
        public OpcUaServerConfig.Access access() {
            return OpcUaServerConfig.Access.NONE;
        }

        @Override
        public List<OpcUaServerConfig.Grant> grants() {
            return List.of();
        }
    };

    /**
     * The account behind this session: the configured user, the configured
     * client of its certificate, or the anonymous account.
     */
    OpcUaServerConfig.Account account(Session session) {
        // Expects a session that is not null. A username that is not configured gets NOBODY rather
        // than the anonymous account, so a mistyped user never gains anonymous grants.
        Identity identity = session.getIdentity();
        if (identity instanceof Identity.UsernameIdentity named) {
            OpcUaServerConfig.User user = config.user(named.getUsername());
            return user == null ? NOBODY : user;
        }
        X509Certificate certificate = session.getSecurityConfiguration() == null ? null
                : session.getSecurityConfiguration().getClientCertificate();
        // A certificate without a configured client falls through to the anonymous account.
        if (certificate != null) {
            OpcUaServerConfig.Client client = config.client(Certificates.sha1(certificate));
            if (client != null) {
                return client;
            }
        }
        return OpcUaServerConfig.ANONYMOUS;
    }

    /**
     * Null when the context carries no session, that is, for the server's own calls; every caller
     * treats null as unrestricted.
     */
    private OpcUaServerConfig.Account accountOf(AccessContext context) {
        return context.getSession().map(this::account).orElse(null);
    }

    /** What one namespace node is, as far as the selection and the account are concerned. */
    record Located(UUID providerId, String provider, String path, boolean folder) {
    }

    /** Where a node of this namespace sits, or null for any other node. */
    private Located locate(NodeId nodeId) {
        // The namespace is read once into a local, because stopServer on the worker can set it to
        // null while a server thread is here.
        GatewayNamespace space = namespace;
        if (nodeId == null || space == null) {
            return null;
        }
        // Nodes of other namespaces, such as the server's standard nodes, are never located and so
        // never filtered.
        if (!nodeId.getNamespaceIndex().equals(space.getNamespaceIndex())) {
            return null;
        }
        // Only string identifiers of the form "[provider]path" belong to this namespace's tree.
        if (!(nodeId.getIdentifier() instanceof String key) || !key.startsWith("[")) {
            return null;
        }
        int close = key.indexOf(']');
        if (close < 0) {
            return null;
        }
        // For example "[Plant]Area/Pump1" gives provider "Plant" and path "Area/Pump1", and a
        // provider's root folder "[Plant]" gives an empty path. A provider name that no feed
        // currently knows yields null.
        String provider = key.substring(1, close);
        UUID providerId = space.providerIds().get(provider);
        if (providerId == null) {
            return null;
        }
        // An identifier that is no longer a folder or a variable, for example after its signal was
        // removed, is not located.
        boolean folder = space.folders.containsKey(key);
        if (!folder && !space.variables.containsKey(key)) {
            return null;
        }
        return new Located(providerId, provider, key.substring(close + 1), folder);
    }

    /** True when the account may see this node. */
    private boolean sees(OpcUaServerConfig.Account account, Located at) {
        // Variables are visible by grant alone; folders follow from the variables beneath them.
        if (at.folder()) {
            // A folder is visible only through what is underneath it, so one
            // with nothing visible beneath stays out of the tree.
            return namespace.visibleFolders(account)
                    .contains(GatewayNamespace.key(at.provider(), at.path()));
        }
        return account.effective(at.providerId(), at.path()) != OpcUaServerConfig.Access.NONE;
    }

    /** Caps text at 200 characters, marking a cut with an ellipsis. */
    static String channel(String text) {
        // The cut keeps 199 characters plus the ellipsis, so a 250-character text becomes exactly
        // 200 characters.
        return text.length() <= 200 ? text : text.substring(0, 199) + '\u2026';
    }

    /** Who a session is, as far as anything a client can do over the wire goes. */
    static String who(Session session) {
        // The text of this method is also the key of the refused writers map, so it decides who
        // counts as the same writer.
        if (session == null) {
            return "a session of the server itself";
        }
        Identity identity = session.getIdentity();
        if (identity instanceof Identity.UsernameIdentity named) {
            return "user " + named.getUsername();
        }
        X509Certificate certificate = session.getSecurityConfiguration() == null ? null
                : session.getSecurityConfiguration().getClientCertificate();
        // The client address is appended for sessions without a username, so the same certificate
        // from two addresses counts as two writers.
        String from = session.getClientAddress() == null ? ""
                : " from " + session.getClientAddress().getHostAddress();
        if (certificate != null) {
            // A certificate session is called anonymous here even when a client entry maps it;
            // accountName gives that client's name instead.
            return "anonymous, client certificate " + Certificates.sha1(certificate) + from;
        }
        return "anonymous" + from;
    }

    /**
     * Records why the default controller refused writes of a tag's value; every
     * decision stays the default controller's.
     */
    private final class AuditedAccess implements AccessController {
        /**
         * The controller being wrapped; every decision stays its own.
         */
        private final AccessController base;

        AuditedAccess(AccessController base) {
            this.base = base;
        }

        @Override
        public Map<WriteValue, AccessResult> checkWriteAccess(Session session, List<WriteValue> writes) {
            // The base controller decides first; the audit below only reads its results.
            Map<WriteValue, AccessResult> results = base.checkWriteAccess(session, writes);
            // An audit line is never allowed to cost the decision it describes:
            // whatever goes wrong in here, the results are handed back.
            try {
            for (WriteValue write : writes) {
                AccessResult result = results.get(write);
                // Only denied writes of a tag's Value attribute are audited; other attributes and
                // granted writes pass silently.
                if (result == null || !result.isDenied()) {
                    continue;
                }
                if (AttributeId.from(write.getAttributeId()).orElse(null) != AttributeId.Value) {
                    continue;
                }
                // The reason is worked out again by deniedWhy from the node and account, apart
                // from the base controller's decision; with no reason nothing is audited.
                String reason = deniedWhy(session, write.getNodeId());
                if (reason != null) {
                    audit(session, label(write.getNodeId()), reason);
                }
                // A writer mapped to no gateway user is what the panel carries.
                Located at = NO_USER.equals(reason) ? locate(write.getNodeId()) : null;
                if (at != null) {
                    refuse(who(session), at.path());
                }
            }
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.DEBUG, "A refused write was not recorded", failure);
            }
            return results;
        }

        /**
         * Reads, browses, calls and reference or node changes are delegated unchanged.
         */
        @Override
        public Map<ReadValueId, AccessResult> checkReadAccess(Session session, List<ReadValueId> reads) {
            return base.checkReadAccess(session, reads);
        }

        @Override
        public Map<NodeId, AccessResult> checkBrowseAccess(Session session, List<NodeId> nodeIds) {
            return base.checkBrowseAccess(session, nodeIds);
        }

        @Override
        public Map<CallMethodRequest, AccessResult> checkCallAccess(Session session, List<CallMethodRequest> calls) {
            return base.checkCallAccess(session, calls);
        }

        @Override
        public Map<AddReferencesItem, AccessResult> checkAddReferencesAccess(Session session, List<AddReferencesItem> items) {
            return base.checkAddReferencesAccess(session, items);
        }

        @Override
        public Map<DeleteNodesItem, AccessResult> checkDeleteNodesAccess(Session session, List<DeleteNodesItem> items) {
            return base.checkDeleteNodesAccess(session, items);
        }

        @Override
        public Map<DeleteReferencesItem, AccessResult> checkDeleteReferencesAccess(Session session, List<DeleteReferencesItem> items) {
            return base.checkDeleteReferencesAccess(session, items);
        }
    }

    /** How a node is named in what an operator reads. */
    private String label(NodeId nodeId) {
        // A located node reads as "[provider]path"; any other node falls back to its NodeId's
        // text.
        Located at = locate(nodeId);
        return at == null ? String.valueOf(nodeId) : "[" + at.provider() + "]" + at.path();
    }

    /**
     * Why a write of a tag is refused, or null when there is no reason to give:
     * 'Bad_UserAccessDenied' alone leaves the client guessing.
     */
    String deniedWhy(Session session, NodeId nodeId) {
        // The checks run in a fixed order and the first that applies gives the reason: tag not
        // writable, tag not visible, read-only grant, no gateway user, then the gateway user's own
        // permission.
        Located at = locate(nodeId);
        GatewayNamespace space = namespace;
        if (at == null || at.folder() || space == null) {
            return null;
        }
        // The node's own access level says whether the tag is writable at all.
        UaVariableNode node = space.variables.get(GatewayNamespace.key(at.provider(), at.path()));
        // The CurrentWrite bit of the node's access level is set only for descriptors marked
        // writable, so its absence means no account may write the tag.
        if (node != null && (node.getAccessLevel().intValue() & AccessLevel.CurrentWrite.getValue()) == 0) {
            return READ_ONLY_TAG;
        }
        // Without a session there is no account to explain, so no reason is given.
        OpcUaServerConfig.Account account = session == null ? null : account(session);
        if (account == null) {
            return null;
        }
        if (!sees(account, at)) {
            return NOT_SHARED;
        }
        // A read-only grant is reported only to accounts that write at all; an account that does
        // not write gets NO_USER below even if its grant is only read.
        if (account.writes() && account.effective(at.providerId(), at.path())
                != OpcUaServerConfig.Access.WRITE) {
            return READ_GRANT;
        }
        if (!account.writes()) {
            return NO_USER;
        }
        // May ask the person writes service, through the cache in mayWrite.
        if (!mayWrite(session, account, at, nodeId)) {
            return USER_MAY_NOT;
        }
        return null;
    }

    /** The latest answer reached for one user and tag, kept briefly so that repeated writes do not ask each time. */
    private record MayWrite(boolean allowed, long at) {
    }

    /**
     * Keyed by "userId/providerId/signalId", with the answer and the nanoTime it was obtained.
     */
    private final Map<String, MayWrite> mayWrite = new ConcurrentHashMap<>();

    /** For how long an answer is believed. */
    static final long MAY_WRITE_TTL_NANOS = TimeUnit.SECONDS.toNanos(10);

    // The reasons given for refused writes.
    static final String NOT_SHARED = "not granted: this account does not see the tag";
    /**
     * Writer passes these same texts as literals, and audit suppresses repeats by exact text, so a
     * change here must be made there too.
     */
    static final String READ_ONLY_TAG = "read only: the tag may not be written";
    static final String READ_GRANT = "not granted: this account may only read the tag";
    static final String NO_USER = "read only: this account writes as no gateway user";
    static final String USER_MAY_NOT = "not allowed: the gateway user may not write the tag";

    /**
     * Whether the session may write this tag: the account must have write
     * access to it, and the gateway user it writes as is asked of the person
     * writes service, the answer cached for {@link #MAY_WRITE_TTL_NANOS}.
     */
    boolean mayWrite(Session session, OpcUaServerConfig.Account account, Located at, NodeId nodeId) {
        // Calls the server itself makes are always allowed.
        if (session == null) {
            // A call the server itself makes has no client to ask about.
            return true;
        }
        if (account == null || !account.writes()) {
            return false;
        }
        // Without write access to this tag at its path the answer is no, before any gateway user
        // is asked.
        if (account.effective(at.providerId(), at.path()) != OpcUaServerConfig.Access.WRITE) {
            return false;
        }
        WriteAs writeAs = writeAs(session);
        if (writeAs == null) {
            return false;
        }
        // A writer mapped to no gateway user is allowed exactly when it is the service.
        if (writeAs.userId() == null) {
            // No gateway user behind it: only the service writes.
            return writeAs.service();
        }
        // The signal id behind the node comes from the feed's byPath; a node no feed knows is
        // refused.
        Target target = target(nodeId);
        if (target == null) {
            return false;
        }
        SignalProvider.SignalId signal = new SignalProvider.SignalId(
                target.providerId(), target.descriptor().signalId());
        String key = writeAs.userId() + "/" + signal.providerId() + "/" + signal.signalId();
        // nanoTime is used for the cache age, so a change of the wall clock cannot extend or cut
        // short an answer's life.
        long now = System.nanoTime();
        MayWrite known = mayWrite.get(key);
        // An answer younger than ten seconds is reused; an older one is asked again and replaced.
        if (known != null && now - known.at() < MAY_WRITE_TTL_NANOS) {
            return known.allowed();
        }
        boolean allowed;
        try {
            // With no person writes service the answer is false. A failing service also gives
            // false, and that false is cached, so refusals continue for up to ten seconds after
            // the service recovers.
            allowed = services.personWrites()
                    .map(writes -> writes.mayWrite(invocation(), writeAs.userId(), signal))
                    .orElse(false);
        } catch (RuntimeException unavailable) {
            allowed = false;
        }
        // Past 10,000 entries the whole cache is dropped instead of evicting single entries; the
        // following calls simply ask again.
        if (mayWrite.size() > 10_000) {
            mayWrite.clear();
        }
        mayWrite.put(key, new MayWrite(allowed, now));
        return allowed;
    }

    /**
     * Suppression window for the audit of refused writes: a client that retries
     * re-issues the same rejected write every few seconds, and an identical
     * refusal is recorded once per window. At most 128 are remembered, oldest
     * evicted first.
     */
    static final Duration AUDIT_REPEAT = Duration.ofMinutes(1);
    /**
     * Maps an account, path and reason to the time that refusal was last recorded. Putting an
     * existing key again does not move it, so eviction drops the key first inserted.
     */
    private final Map<String, Instant> audited = new LinkedHashMap<>();

    /** An account as the panel names one: a configured user, a client's name, or who is behind an anonymous session. */
    String accountName(Session session) {
        // Unlike who, a certificate with a configured client is named by that client's name.
        if (session == null) {
            return "the server itself";
        }
        Identity identity = session.getIdentity();
        if (identity instanceof Identity.UsernameIdentity named) {
            return named.getUsername();
        }
        X509Certificate certificate = session.getSecurityConfiguration() == null ? null
                : session.getSecurityConfiguration().getClientCertificate();
        if (certificate != null) {
            OpcUaServerConfig.Client client = config.client(Certificates.sha1(certificate));
            if (client != null) {
                return client.name() + " (client certificate)";
            }
        }
        return who(session);
    }

    /**
     * Records a refusal with person writes, unless the same account, path and reason was recorded
     * within AUDIT_REPEAT.
     */
    void audit(Session session, String path, String reason) {
        String account = accountName(session);
        Instant now = clock.instant();
        synchronized (audited) {
            // Newlines separate the parts, so each distinct triple of account, path and reason has
            // its own key.
            String key = account + "\n" + path + "\n" + reason;
            Instant last = audited.get(key);
            // A refusal recorded at time t suppresses repeats at t+40s, while a repeat at exactly
            // t+60s is recorded again, because isBefore is false on equality.
            if (last != null && now.isBefore(last.plus(AUDIT_REPEAT))) {
                return;
            }
            audited.put(key, now);
            // At most 128 keys are kept; past that the oldest inserted keys are dropped, which can
            // let an old refusal be recorded again early.
            while (audited.size() > 128) {
                audited.remove(audited.keySet().iterator().next());
            }
        }
        // The gateway user the session writes as, if any.
        WriteAs refusedAs = session == null ? null : writeAs(session);
        try {
            // The source, account and path are capped by channel at 200 characters; the reason is
            // one of the fixed texts. A failure reaching person writes is only logged.
            services.personWrites().ifPresent(writes -> writes.refused(
                    services.invocation(Duration.ofSeconds(10)),
                    channel("OPC UA server " + config.name()),
                    channel(account), refusedAs == null ? null : refusedAs.userId(),
                    channel(path), reason));
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.DEBUG, "A refused write was not recorded", failure);
        }
    }

    /**
     * Counts a refused write of one writer, keeping at most
     * {@link #MAX_REFUSED} writers, the least recent dropped first.
     */
    void refuse(String who, String node) {
        // Counts one more refused write for the writer and records the node last tried.
        Instant now = clock.instant();
        synchronized (refused) {
            // Removed and reinserted so that the map's order stays least recent first, keeping the
            // original first time and adding one to the attempts.
            RefusedWriter before = refused.remove(who);
            refused.put(who, new RefusedWriter(who,
                    before == null ? now : before.firstAt(), now,
                    before == null ? 1 : before.attempts() + 1, node));
            // At most MAX_REFUSED writers; the least recently refused are dropped first.
            while (refused.size() > MAX_REFUSED) {
                refused.remove(refused.keySet().iterator().next());
            }
        }
    }

    /**
     * A copy made under the lock, sorted newest first, so the caller may keep it.
     */
    List<RefusedWriter> refusedWriters() {
        List<RefusedWriter> out;
        synchronized (refused) {
            out = new ArrayList<>(refused.values());
        }
        out.sort(Comparator.comparing(RefusedWriter::lastAt).reversed());
        return out;
    }

    /** The refusals as one line for the table, absent when nothing was refused. */
    private String refusedText() {
        // Shows at most the five most recent writers. With seven it gives five entries and then "2
        // more".
        List<RefusedWriter> list = refusedWriters();
        if (list.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (RefusedWriter writer : list.subList(0, Math.min(5, list.size()))) {
            // For example "user op (1 write)" or "user op (3 writes)".
            parts.add(writer.who() + " (" + writer.attempts()
                    + (writer.attempts() == 1 ? " write" : " writes") + ")");
        }
        if (list.size() > 5) {
            parts.add((list.size() - 5) + " more");
        }
        return String.join("; ", parts);
    }

    ResourceStatus status() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        // The URLs as one space-separated string, empty before the first successful boot.
        metrics.put("endpoints", String.join(" ", endpoints));
        metrics.put("port", (long) config.port());
        // Certificate metrics appear only once boot has obtained the identity.
        X509Certificate own = serverCertificate;
        if (own != null) {
            metrics.put("certificateThumbprint", Certificates.sha1(own));
            metrics.put("certificateSha256", Certificates.sha256(own));
            metrics.put("certificateNotAfter", own.getNotAfter().toInstant().toString());
        }
        OpcUaServer current = server;
        // Zero sessions while no server runs.
        metrics.put("sessions", current == null ? 0L
                : (long) current.getSessionManager().getAllSessions().size());
        GatewayNamespace space = namespace;
        // Counts variables only; folders are not counted as nodes.
        metrics.put("nodes", space == null ? 0L : (long) space.variables.size());
        int subscribed = 0;
        String problem = null;
        // The lists are copied because this may run off the worker. The first problem found wins,
        // provider feeds before alarm feeds.
        for (ProviderFeed feed : List.copyOf(feeds)) {
            subscribed += feed.subscribed;
            if (feed.problem != null && problem == null) {
                problem = feed.problem;
            }
        }
        metrics.put("signals", (long) subscribed);
        int active = 0;
        for (AlarmFeed feed : List.copyOf(alarmFeeds)) {
            active += feed.active;
            if (feed.problem != null && problem == null) {
                problem = feed.problem;
            }
        }
        metrics.put("alarms", (long) active);
        // The number of remembered client certificates, at most MAX_CLIENTS.
        synchronized (clients) {
            metrics.put("clients", (long) clients.size());
        }
        String refusals = refusedText();
        long refusedCount;
        synchronized (refused) {
            // Sums the attempts of the remembered writers only; writers evicted past MAX_REFUSED
            // no longer count.
            refusedCount = refused.values().stream().mapToLong(RefusedWriter::attempts).sum();
        }
        metrics.put("writesRefused", refusedCount);
        if (refusals != null) {
            metrics.put("writesRefusedFrom", refusals);
        }
        ResourceStatus.State reported = state;
        String text = message;
        // A feed problem replaces the message of a running server, and it takes precedence over
        // refused writes.
        if (reported == ResourceStatus.State.RUNNING && problem != null) {
            reported = ResourceStatus.State.DEGRADED;
            text = problem;
        }
        // Refused writes degrade the status only while they are recent.
        Instant degradeAfter = clock.instant().minus(REFUSAL_DEGRADES);
        boolean recent = refusedWriters().stream().anyMatch(writer -> writer.lastAt().isAfter(degradeAfter));
        if (reported == ResourceStatus.State.RUNNING && refusals != null && recent) {
            reported = ResourceStatus.State.DEGRADED;
            text = "Writes refused, no gateway user is mapped: " + refusals;
        }
        // The message is capped at 1024 characters; since is the time of the last real state
        // change.
        return new ResourceStatus(id, reported, truncate(text), since, metrics);
    }

    /** For how long a refused write keeps the status degraded. */
    static final Duration REFUSAL_DEGRADES = Duration.ofHours(1);

    /** Health built from the same status and the server's load. */
    ContributedService health() {
        // Health is built from the same status() plus load(), which is null while no server runs.
        return ServerHealth.of(id, config.name(), status(), load());
    }

    /** Usage against the server's own limits; null while no server runs. */
    ServerHealth.Load load() {
        OpcUaServer current = server;
        if (current == null) {
            return null;
        }
        // Each pair compares current usage with the configured maximum: sessions, subscriptions
        // and monitored items.
        OpcUaServerConfigLimits limits = current.getConfig().getLimits();
        return new ServerHealth.Load(
                current.getSessionManager().getAllSessions().size(), limits.getMaxSessions().longValue(),
                current.getSubscriptions().size(), limits.getMaxSubscriptions().longValue(),
                current.getMonitoredItemCount().get(), limits.getMaxMonitoredItems().longValue());
    }

    private static String truncate(String text) {
        // Cuts at 1024 characters without a marker, unlike channel.
        return text != null && text.length() > 1024 ? text.substring(0, 1024) : text;
    }

    @Override
    public void close() {
        // Set first, so a boot queued or scheduled on the worker returns at once. A boot already
        // running finishes before stopServer runs, because both use the same single thread.
        closed = true;
        // A second close() returns here, because the first one shut the worker down.
        if (worker.isShutdown()) {
            return;
        }
        try {
            // Waits at most 20 seconds for the teardown. On timeout or failure it only logs, and
            // the worker is shut down regardless.
            worker.submit(this::stopServer).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING,
                    "OPC UA server " + config.name() + " shutdown incomplete", e);
        }
        // shutdownNow drops scheduled retries, polls and renewals that have not yet run.
        worker.shutdownNow();
        transition(ResourceStatus.State.STOPPED, null);
    }

    /** Set by {@link #close()}; keeps a boot or a retry from building anything afterwards. */
    private volatile boolean closed;

    /**
     * Volatile so that status() on other threads sees the certificate boot recorded.
     */
    private volatile X509Certificate serverCertificate;

    /**
     * Written only on the worker, by boot and stopServer; other threads read it for status and
     * load.
     */
    private OpcUaServer server;
    private GatewayNamespace namespace;
    /**
     * The endpoint URLs of the running server, rebuilt on each successful boot.
     */
    private final List<String> endpoints = new ArrayList<>();
    /**
     * The pending boot retry, cancelled by stopServer.
     */
    private ScheduledFuture<?> retry;
    /**
     * One History for the whole runtime; stopServer closes its sessions, and the next read opens
     * new ones.
     */
    private final History history = new History();

    /**
     * Cancels the boot retry first, then tears the feeds down while the namespace still exists so
     * they can remove their nodes, then closes history, the namespace and the server, and finally
     * forgets the passwords.
     */
    private void stopServer() {
        if (retry != null) {
            retry.cancel(false);
        }
        retry = null;
        // Provider feeds first; their teardown leaves them closed, so a pending connect or renewal
        // does nothing.
        for (ProviderFeed feed : feeds) {
            feed.teardown();
        }
        feeds.clear();
        for (AlarmFeed feed : alarmFeeds) {
            feed.teardown();
        }
        alarmFeeds.clear();
        history.closeAll();
        // A failing namespace shutdown is logged at debug and the reference is dropped anyway.
        if (namespace != null) {
            try {
                namespace.shutdown();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "Namespace shutdown failed", e);
            }
            namespace = null;
        }
        // The server gets at most ten seconds to shut down; it is dropped even if it does not
        // finish.
        if (server != null) {
            try {
                server.shutdown().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.log(System.Logger.Level.DEBUG, "Server shutdown failed", e);
            }
            server = null;
        }
        // Passwords are forgotten while no server can ask for them; the next boot loads them
        // again.
        passwords.clear();
    }

    /**
     * The one namespace this server has. Each data provider becomes a folder
     * directly under the objects folder, so an identical path name behind two
     * of them cannot collide.
     */
    private final class GatewayNamespace extends ManagedNamespaceWithLifecycle {

        /**
         * Samples the variable nodes for monitored items; the namespace lifecycle starts and stops
         * it.
         */
        final SubscriptionModel subscriptions;
        /**
         * Both maps are keyed by "[provider]path" and are concurrent because server threads read
         * them while the worker changes them.
         */
        final Map<String, UaFolderNode> folders = new ConcurrentHashMap<>();
        final Map<String, UaVariableNode> variables = new ConcurrentHashMap<>();

        /** Bumped on every change of the tree; the visible folders of an account are cached until it changes. */
        final AtomicLong version = new AtomicLong();
        /**
         * The version that one account's visible folders were computed for.
         */
        private record Seen(long version, Set<String> folders) {
        }
        /**
         * Keyed by the account object itself; past 256 accounts the whole cache is dropped.
         */
        private final Map<OpcUaServerConfig.Account, Seen> seen = new ConcurrentHashMap<>();

        /** Provider names to ids, for the feeds that know their provider's name. */
        Map<String, UUID> providerIds() {
            // Built again on each call from a copy of the feeds. Feeds that have not yet read
            // their provider's name are left out.
            Map<String, UUID> out = new HashMap<>();
            for (ProviderFeed feed : List.copyOf(feeds)) {
                if (feed.providerName != null) {
                    out.put(feed.providerName, feed.exposure.providerId());
                }
            }
            return out;
        }

        /**
         * The folders something visible to the account sits under: a variable
         * the account sees makes every folder above it visible.
         */
        Set<String> visibleFolders(OpcUaServerConfig.Account account) {
            // The version is read before computing, so a tree change during the loop leaves an
            // outdated entry that the next call recomputes.
            long now = version.get();
            Seen cached = seen.get(account);
            if (cached != null && cached.version() == now) {
                return cached.folders();
            }
            Map<String, UUID> ids = providerIds();
            Set<String> out = new HashSet<>();
            // Iterates a copy because the worker may add or remove variables meanwhile.
            for (String key : List.copyOf(variables.keySet())) {
                int close = key.indexOf(']');
                String provider = key.substring(1, close);
                String path = key.substring(close + 1);
                UUID id = ids.get(provider);
                if (id == null) {
                    continue;
                }
                if (account.effective(id, path) == OpcUaServerConfig.Access.NONE) {
                    continue;
                }
                // A visible variable "[P]A/B/C" adds "[P]", "[P]A" and "[P]A/B", that is the
                // provider's root and every folder above the variable.
                out.add(key(provider, ""));
                for (int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1)) {
                    out.add(key(provider, path.substring(0, slash)));
                }
            }
            Set<String> frozen = Set.copyOf(out);
            // Past 256 accounts the cache is emptied instead of evicting single entries.
            if (seen.size() > 256) {
                seen.clear();
            }
            seen.put(account, new Seen(now, frozen));
            return frozen;
        }

        @Override
        public List<AddressSpace.ReferenceResult> browse(AddressSpace.BrowseContext context,
                ViewDescription view, List<NodeId> nodeIds) {
            // A node the account may not see browses as unknown, and references
            // to such nodes are dropped from the listings.
            List<AddressSpace.ReferenceResult> results = super.browse(context, view, nodeIds);
            // The server's own browses see everything.
            OpcUaServerConfig.Account account = accountOf(context);
            if (account == null) {
                return results;
            }
            List<AddressSpace.ReferenceResult> out = new ArrayList<>(results.size());
            for (int i = 0; i < results.size(); i++) {
                // Results line up with the requested node ids by index, so each result is judged
                // by the node it was asked for.
                Located at = locate(nodeIds.get(i));
                if (at == null || sees(account, at)) {
                    out.add(visible(account, results.get(i)));
                } else {
                    // A node the account may not see answers as an unknown node rather than as
                    // denied.
                    out.add(AddressSpace.ReferenceResult.unknown());
                }
            }
            return out;
        }

        @Override
        public AddressSpace.ReferenceResult.ReferenceList gather(AddressSpace.BrowseContext context,
                ViewDescription view, NodeId nodeId) {
            // The same reference filtering, for the references of one node. The cast relies on
            // visible returning a reference list when it is given one.
            AddressSpace.ReferenceResult.ReferenceList list = super.gather(context, view, nodeId);
            OpcUaServerConfig.Account account = accountOf(context);
            return account == null ? list : (AddressSpace.ReferenceResult.ReferenceList) visible(account, list);
        }

        private AddressSpace.ReferenceResult visible(OpcUaServerConfig.Account account,
                                                     AddressSpace.ReferenceResult result) {
            // Results without references are passed through unchanged.
            if (!(result instanceof AddressSpace.ReferenceResult.ReferenceList references)) {
                return result;
            }
            List<Reference> kept = new ArrayList<>(references.references().size());
            for (Reference reference : references.references()) {
                // A target that does not resolve through the namespace table becomes null, is not
                // located, and so is kept.
                NodeId target = reference.getTargetNodeId()
                        .toNodeId(getServer().getNamespaceTable()).orElse(null);
                // Only nodes of this namespace are filtered.
                Located at = locate(target);
                // References to nodes of other namespaces, and to nodes the account sees, are
                // kept; the rest are dropped from the listing.
                if (at == null || sees(account, at)) {
                    kept.add(reference);
                }
            }
            return AddressSpace.ReferenceResult.of(kept);
        }

        /**
         * Answers nodes the account may not see as unknown, and clears the
         * write bits of the user access level of a tag the session may not
         * write.
         */
        @Override
        public List<DataValue> read(AddressSpace.ReadContext context, Double maxAge,
                TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
            // The values are read by the base namespace first and then adjusted per session.
            List<DataValue> values = super.read(context, maxAge, timestamps, readValueIds);
            OpcUaServerConfig.Account account = accountOf(context);
            if (account == null) {
                return values;
            }
            // A copy, so that entries can be replaced while the original values are still
            // consulted.
            List<DataValue> out = new ArrayList<>(values);
            for (int i = 0; i < readValueIds.size(); i++) {
                Located at = locate(readValueIds.get(i).getNodeId());
                if (at == null) {
                    continue;
                }
                if (!sees(account, at)) {
                    // An invisible node answers with a status that carries no value.
                    out.set(i, new DataValue(new StatusCode(2150891520L)));
                    continue;
                }
                // UserAccessLevel keeps its write bits only when mayWrite allows this session.
                // With the standard bits CurrentRead 1, CurrentWrite 2, HistoryRead 4 and
                // HistoryWrite 8, a historized writable tag at 7 becomes 5 for a session that may
                // not write it.
                if (!at.folder()
                        && AttributeId.from(readValueIds.get(i).getAttributeId()).orElse(null)
                                == AttributeId.UserAccessLevel
                        && values.get(i).getValue().getValue() instanceof UByte level
                        && (level.intValue() & AccessLevel.CurrentWrite.getValue()) != 0
                        && !mayWrite(context.getSession().orElse(null), account, at,
                                readValueIds.get(i).getNodeId())) {
                    int masked = level.intValue()
                            & ~(AccessLevel.CurrentWrite.getValue() | AccessLevel.HistoryWrite.getValue());
                    var v = values.get(i);
                    out.set(i, new DataValue(new Variant(Unsigned.ubyte(masked)),
                            v.getStatusCode(), v.getSourceTime(), v.getServerTime()));
                }
            }
            return out;
        }

        /**
         * The subscription model is added to the lifecycle, so it starts and stops together with
         * the namespace.
         */
        GatewayNamespace(OpcUaServer server) {
            super(server, NAMESPACE);
            this.subscriptions = new SubscriptionModel(server, this);
            getLifecycleManager().addLifecycle(subscriptions);
        }

        /** Creates missing levels with identifiers derivable from {@code [provider]path}. */
        UaFolderNode folder(String provider, String path) {
            // Returns the existing folder for the key; otherwise the missing ancestors are created
            // first.
            String key = key(provider, path);
            UaFolderNode existing = folders.get(key);
            if (existing != null) {
                return existing;
            }
            UaFolderNode parent;
            String name;
            // An empty path is the provider's root folder, named after the provider.
            if (path.isEmpty()) {
                parent = null;
                name = provider;
            } else {
                int slash = path.lastIndexOf('/');
                // The recursion creates parents first; for "A/B" it creates the root, then "A",
                // then "A/B".
                parent = folder(provider, slash < 0 ? "" : path.substring(0, slash));
                name = path.substring(slash + 1);
            }
            // The node id is the key itself, so locate can parse the provider and path back out of
            // it.
            UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId(key),
                    newQualifiedName(name), LocalizedText.english(name));
            getNodeManager().addNode(folder);
            // The root folder gets an Organizes reference, marked not forward, that points at the
            // Objects folder.
            if (parent == null) {
                // A provider's root folder is organized by the objects folder.
                folder.addReference(new Reference(folder.getNodeId(), NodeIds.Organizes,
                        NodeIds.ObjectsFolder.expanded(), false));
            } else {
                parent.addOrganizes(folder);
            }
            // Creating a folder does not bump the version, since visible folders are derived from
            // variables only.
            folders.put(key, folder);
            return folder;
        }

        /** Adds the node of a signal, replacing one at the same path. */
        UaVariableNode variable(String provider, SignalDescriptor descriptor, AttributeFilter writer) {
            // An existing node at the same key is removed first, so a replaced signal never leaves
            // two nodes.
            String key = key(provider, descriptor.path());
            UaVariableNode existing = variables.get(key);
            if (existing != null) {
                remove(key);
            }
            // The parent path is everything before the last slash; a path without a slash sits
            // directly in the provider's root folder.
            int slash = descriptor.path().lastIndexOf('/');
            UaFolderNode parent = folder(provider,
                    slash < 0 ? "" : descriptor.path().substring(0, slash));
            String name = descriptor.path().substring(slash + 1);
            // Historized only when the descriptor's history settings exist and are enabled.
            boolean historized = descriptor.history() != null && descriptor.history().enabled();
            // Writable tags can be read and written, historized ones also read
            // back in history.
            Set<AccessLevel> access = EnumSet.copyOf(descriptor.writable()
                    ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY);
            // The access set was copied from the shared constant set, so HistoryRead is added for
            // this node only.
            if (historized) {
                access.add(AccessLevel.HistoryRead);
            }
            // The user access level starts equal to the access level; read() lowers it per
            // session.
            UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId(key))
                    .setBrowseName(newQualifiedName(name))
                    .setDisplayName(LocalizedText.english(name))
                    .setDescription(LocalizedText.english(
                            descriptor.description() == null ? "" : descriptor.description()))
                    .setDataType(dataType(descriptor.type()))
                    .setTypeDefinition(NodeIds.BaseDataVariableType)
                    .setAccessLevel(access)
                    .setUserAccessLevel(access)
                    .build();
            // Historizing follows the same flag that grants HistoryRead.
            node.setHistorizing(historized);
            // The node starts with a null value and a fixed status until the feed delivers its
            // first sample.
            node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(2150760448L),
                    DateTime.now(), DateTime.now()));
            // The writer filter comes last in the chain, and every write of the node passes
            // through it.
            node.getFilterChain().addLast(writer);
            getNodeManager().addNode(node);
            parent.addOrganizes(node);
            variables.put(key, node);
            // The new variable changes what accounts see, so cached visible folders are
            // recomputed.
            version.incrementAndGet();
            return node;
        }

        /**
         * Bumps the version even when no node existed, which only costs a recomputation.
         */
        void remove(String key) {
            UaVariableNode node = variables.remove(key);
            if (node != null) {
                node.delete();
            }
            version.incrementAndGet();
        }

        /** Removes every node one provider contributed, so removing a provider leaves nothing behind. */
        void removeProvider(String provider) {
            // The closing bracket is part of the prefix, so removing provider "P" leaves "[PX]..."
            // untouched.
            String prefix = "[" + provider + "]";
            for (String key : List.copyOf(variables.keySet())) {
                if (key.startsWith(prefix)) {
                    remove(key);
                }
            }
            // Folders with no variables behind them are still nodes.
            for (String key : List.copyOf(folders.keySet())) {
                if (key.startsWith(prefix)) {
                    UaFolderNode folder = folders.remove(key);
                    folder.delete();
                }
            }
            version.incrementAndGet();
        }

        /**
         * The only format of keys and node identifiers; locate, target and visibleFolders parse it
         * by the first ']'.
         */
        static String key(String provider, String path) {
            return "[" + provider + "]" + path;
        }

        // Monitored items are served by the subscription model.
        @Override
        public void onDataItemsCreated(List<DataItem> dataItems) {
            // Monitored item changes go to the subscription model, which samples the nodes'
            // values.
            subscriptions.onDataItemsCreated(dataItems);
        }

        @Override
        public void onDataItemsModified(List<DataItem> dataItems) {
            subscriptions.onDataItemsModified(dataItems);
        }

        @Override
        public void onDataItemsDeleted(List<DataItem> dataItems) {
            subscriptions.onDataItemsDeleted(dataItems);
        }

        @Override
        public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
            subscriptions.onMonitoringModeChanged(monitoredItems);
        }

        /**
         * Each requested node is answered separately, in request order.
         */
        @Override
        public List<HistoryReadResult> historyRead(AddressSpace.HistoryReadContext context,
                                                   HistoryReadDetails details,
                                                   TimestampsToReturn timestamps,
                                                   List<HistoryReadValueId> nodesToRead) {
            List<HistoryReadResult> out = new ArrayList<>();
            OpcUaServerConfig.Account account = accountOf(context);
            for (HistoryReadValueId id : nodesToRead) {
                // Every entry is checked on its own.
                Located at = account == null ? null : locate(id.getNodeId());
                if (at != null && !sees(account, at)) {
                    // A hidden node answers with the same status that read() gives for it.
                    out.add(new HistoryReadResult(new StatusCode(2150891520L),
                            ByteString.NULL_VALUE, null));
                    continue;
                }
                // The read runs under History's lock with the server's encoding context, which
                // encodes the returned data.
                out.add(UaServerRuntime.this.history.read(details, id, context.getServer()
                        .getStaticEncodingContext()));
            }
            return out;
        }

        /**
         * Fires one alarm transition of the given provider on the source node.
         * Retained states keep the condition rows of the clients; a deletion
         * clears the row with a final non-retained event.
         */
        void fireAlarm(UUID providerId, String provider, AlarmStatus status, boolean retain) {
            // Called from an AlarmFeed on the worker with the last known status of one occurrence.
            NodeId source;
            UaVariableNode node = variables.get(key(provider, status.sourcePath()));
            // The source is the tag's variable when the source path exists in this tree, otherwise
            // the Server object.
            source = node == null ? NodeIds.Server : node.getNodeId();
            // Active covers both active states, acknowledged covers ACTIVE_ACKED and CLEAR_ACKED.
            boolean active = status.state() == AlarmState.ACTIVE_UNACKED
                    || status.state() == AlarmState.ACTIVE_ACKED;
            boolean acked = status.state() == AlarmState.ACTIVE_ACKED
                    || status.state() == AlarmState.CLEAR_ACKED;
            // A deletion is reported as cleared and acknowledged.
            if (!retain) {
                active = false;
                acked = true;
            }
            // The event time is the latest transition recorded.
            Instant time = status.activeTime();
            if (status.clearTime() != null && status.clearTime().isAfter(time)) {
                time = status.clearTime();
            }
            if (status.ackTime() != null && status.ackTime().isAfter(time)) {
                time = status.ackTime();
            }
            // The label when it has text, otherwise the alarm's name.
            String text = status.label() != null && !status.label().isBlank()
                    ? status.label() : status.name();
            // For example "Pump fault active, unacknowledged" or, after a deletion, "Pump fault
            // cleared, acknowledged".
            String message = text + (active ? " active" : " cleared")
                    + (acked ? ", acknowledged" : ", unacknowledged");
            // The priority maps to severity through severity(), from 100 for DIAGNOSTIC up to 900.
            UShort severity = Unsigned.ushort(UaServerRuntime.severity(status.priority()));
            try {
                // A random UUID gives each event node an identifier of its own; the node is
                // deleted again after firing.
                BaseEventTypeNode event = getServer().getEventFactory().createEvent(
                        newNodeId(UUID.randomUUID()), NodeIds.AlarmConditionType);
                try {
                    // The event id joins the occurrence and its event sequence number, so every
                    // transition carries a distinct id.
                    event.setEventId(ByteString.of((status.occurrenceId() + ":"
                            + status.eventSeq()).getBytes(StandardCharsets.UTF_8)));
                    event.setEventType(NodeIds.AlarmConditionType);
                    event.setSourceNode(source);
                    event.setSourceName(status.sourcePath());
                    event.setTime(new DateTime(time));
                    event.setReceiveTime(DateTime.now());
                    event.setMessage(LocalizedText.english(message));
                    event.setSeverity(severity);
                    // The condition fields are set only when the factory created an alarm
                    // condition node.
                    if (event instanceof AlarmConditionTypeNode alarm) {
                        alarm.setConditionName(status.name());
                        alarm.setBranchId(NodeId.NULL_VALUE);
                        alarm.setRetain(retain);
                        alarm.setEnabledState(LocalizedText.english("Enabled"));
                        // The input quality is mapped through UaQuality to a status code.
                        alarm.setQuality(new StatusCode(UaQuality.status(status.inputQuality())));
                        alarm.setLastSeverity(severity);
                        alarm.setComment(LocalizedText.english(""));
                        // The acknowledging actor's label, or empty when none is recorded.
                        alarm.setClientUserId(status.ackActorLabel() == null
                                ? "" : status.ackActorLabel());
                        alarm.setAckedState(LocalizedText.english(
                                acked ? "Acknowledged" : "Unacknowledged"));
                        alarm.setActiveState(LocalizedText.english(
                                active ? "Active" : "Inactive"));
                        // Shelved comes from the status itself.
                        alarm.setSuppressedOrShelved(status.shelved());
                        alarm.setConditionClassId(NodeIds.BaseConditionClassType);
                        alarm.setConditionClassName(LocalizedText.english("BaseConditionClass"));
                    }
                    firing.set(new Located(providerId, provider, status.sourcePath(), false));
                    try {
                        // Fired while firing names the source, so SessionEvents can hold the event
                        // back from sessions that may not see it; the finally keeps later events
                        // from being judged against this alarm.
                        getServer().getEventNotifier().fire(event);
                    } finally {
                        firing.remove();
                    }
                } finally {
                    // Deleted after firing, or the node manager grows by one
                    // event on every transition.
                    deleteEvent(event, getServer().getNamespaceTable());
                }
            } catch (UaException | RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "Alarm event not fired", e);
            }
        }
    }

    /** Deletes an event node together with the nodes created beneath it. */
    static void deleteEvent(UaNode node, NamespaceTable namespaces) {
        // The nodes beneath an event carry its identifier as prefix.
        String prefix = node.getNodeId().getIdentifier() + "/";
        // The seen set starts empty for every deletion.
        deleteTree(node, node.getNodeId().getNamespaceIndex(), prefix, namespaces, new HashSet<>());
    }

    /** Children before their parent. */
    private static void deleteTree(UaNode node, UShort namespace,
                                   String prefix, NamespaceTable namespaces,
                                   Set<NodeId> seen) {
        // A node already visited is skipped, so a reference cycle cannot recurse forever.
        if (!seen.add(node.getNodeId())) {
            return;
        }
        for (Reference reference : node.getReferences()) {
            // Only forward references to nodes of the same namespace whose identifiers start with
            // "eventId/" are followed, so nothing outside the event is deleted.
            if (!reference.isForward()) {
                continue;
            }
            reference.getTargetNodeId().toNodeId(namespaces)
                    .filter(id -> id.getNamespaceIndex().equals(namespace))
                    .filter(id -> id.getIdentifier().toString().startsWith(prefix))
                    .flatMap(id -> node.getNodeManager().getNode(id))
                    .ifPresent(child -> deleteTree(child, namespace, prefix, namespaces, seen));
        }
        // Deleted after its children, so every child is still reachable through its references
        // when visited.
        node.delete();
    }

    /**
     * A copy, so a reboot on the worker cannot change a list the caller holds.
     */
    List<String> endpointUrls() {
        return List.copyOf(endpoints);
    }

    X509Certificate serverCertificate() {
        return serverCertificate;
    }

    /** The loaded password of a user. */
    String password(String username) {
        // Null for an unknown user and while no server runs, since stopServer clears the
        // passwords.
        return passwords.get(username);
    }

    Services services() {
        return services;
    }

    /** The running server, or null. */
    OpcUaServer server() {
        return server;
    }

    /**
     * Every priority beyond the four named ones maps to 900; for example HIGH gives 700.
     */
    static int severity(AlarmPriority priority) {
        return switch (priority) {
            case DIAGNOSTIC -> 100;
            case LOW -> 300;
            case MEDIUM -> 500;
            case HIGH -> 700;
            default -> 900;
        };
    }

    /**
     * DECIMAL is published as Double, and any kind without a case here as String.
     */
    static NodeId dataType(TypedValue.Kind kind) {
        return switch (kind) {
            case BOOLEAN -> NodeIds.Boolean;
            case INT8 -> NodeIds.SByte;
            case UINT8 -> NodeIds.Byte;
            case INT16 -> NodeIds.Int16;
            case UINT16 -> NodeIds.UInt16;
            case INT32 -> NodeIds.Int32;
            case UINT32 -> NodeIds.UInt32;
            case INT64 -> NodeIds.Int64;
            case UINT64 -> NodeIds.UInt64;
            case FLOAT32 -> NodeIds.Float;
            case FLOAT64, DECIMAL -> NodeIds.Double;
            case TIMESTAMP -> NodeIds.DateTime;
            case BYTES -> NodeIds.ByteString;
            default -> NodeIds.String;
        };
    }

    /**
     * Shared by the live updates here and by history reads in {@link History}.
     * The variant follows the declared type of the node; where the type has
     * no built-in equivalent or the value does not convert, it is sent as text.
     */
    static DataValue dataValue(Sample sample, TypedValue.Kind declared, Instant now) {
        // Quality becomes the status code; a missing source time falls back to now, which is also
        // the server time.
        StatusCode status = new StatusCode(UaQuality.status(sample.quality()));
        DateTime source = new DateTime(sample.sourceTime() == null ? now : sample.sourceTime());
        DateTime server = new DateTime(now);
        TypedValue value = sample.value();
        // NULL, MISSING and absent values are sent as a null variant that still carries the
        // quality status.
        if (value == null || value.type() == TypedValue.Kind.NULL
                || value.type() == TypedValue.Kind.MISSING) {
            return new DataValue(Variant.NULL_VALUE, status, source, server);
        }
        // A variant whose scalar type disagrees with the declared node type
        // breaks clients, so the value is coerced to the declared type.
        Variant variant;
        try {
            // A built-in type of 0 means the declared type has no variant type, and the value is
            // sent as text.
            int builtin = UaValues.builtin(dataType(declared));
            if (builtin == 0) {
                variant = new Variant(String.valueOf(value.data()));
            } else {
                // The value is coerced to the kind the node declares, so a DECIMAL arrives as
                // FLOAT64 in a Double node.
                variant = UaValues.variant(UaValues.coerce(value, kindOf(declared)), builtin, false);
            }
        } catch (RuntimeException e) {
            // Text rather than a broken node.
            variant = new Variant(String.valueOf(value.data()));
        }
        return new DataValue(variant, status, source, server);
    }

    /**
     * Must stay in step with dataType: a kind that maps to String there must map to STRING here.
     */
    private static TypedValue.Kind kindOf(TypedValue.Kind declared) {
        // A decimal travels as a double, anything without an OPC UA type as text.
        return switch (declared) {
            case BOOLEAN, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64,
                    FLOAT32, FLOAT64, TIMESTAMP, BYTES -> declared;
            case DECIMAL -> TypedValue.Kind.FLOAT64;
            default -> TypedValue.Kind.STRING;
        };
    }

    /**
     * Keeps the selected signals of one exposure current in the namespace: a
     * signal joins when it matches the exposure and leaves with it.
     */
    private final class ProviderFeed {

        /**
         * The provider, path and share rule this feed publishes.
         */
        final OpcUaServerConfig.Exposure exposure;

        /** A slice of the selection with its own subscription and cursor. */
        private final class Group {
            /**
             * The signal ids of this slice in order; subscription and cursor stay null until open
             * succeeds.
             */
            final Set<UUID> ids = new LinkedHashSet<>();
            UUID subscription;
            SignalProvider.Cursor cursor;
            AutoCloseable attachment;
            ScheduledFuture<?> poller;
            boolean closed;
        }

        /**
         * Signal id to descriptor of every shared signal. byPath is concurrent because target()
         * reads it from server threads.
         */
        final Map<UUID, SignalDescriptor> selected = new HashMap<>();
        final Map<String, SignalDescriptor> byPath = new ConcurrentHashMap<>();
        final List<Group> groups = new ArrayList<>();
        /**
         * Volatile because server threads read it through providerIds and target.
         */
        volatile String providerName;
        SignalProvider signals;
        UUID session;
        AutoCloseable watch;
        /**
         * Raised on each connect. Callbacks carry the value they were created with and are dropped
         * once it no longer matches.
         */
        long epoch;
        ScheduledFuture<?> retry;
        ScheduledFuture<?> renew;
        volatile String problem;
        volatile int subscribed;
        /**
         * Set by teardown and cleared only by connect after its own teardown, so an external
         * teardown stops every later connect, renewal and callback.
         */
        boolean closed;

        ProviderFeed(OpcUaServerConfig.Exposure exposure) {
            this.exposure = exposure;
        }

        /**
         * A feed torn down from outside stays closed here. Otherwise everything held is torn down,
         * closed is cleared, and the watch is opened again.
         */
        void connect() {
            if (closed) {
                return;
            }
            teardown();
            closed = false;
            retry = null;
            try {
                ModelCatalog catalog = services.catalog().orElse(null);
                SignalProvider provider = services.signals().orElse(null);
                SignalProvider.Provider definition = services.provider(exposure.providerId()).orElse(null);
                // Each missing piece gives its own problem text, and fail schedules another
                // connect.
                if (catalog == null || provider == null || definition == null) {
                    fail(catalog == null ? "Model catalog unavailable"
                            : provider == null ? "Tag signals unavailable" : "Tag provider not found");
                    return;
                }
                // The name is read from the provider's JSON body, falling back to the id's text.
                providerName = providerName(definition.bodyJson(), exposure.providerId());
                this.signals = provider;
                // The session is opened before the watch, so a snapshot arriving right away has a
                // session to subscribe with.
                this.session = provider.open(invocation(), definition);
                // Incremented before the watch opens, so its callbacks carry the new epoch.
                long current = ++epoch;
                watch = catalog.watch(services.invocation(WATCH_TTL), exposure.providerId(),
                        exposure.path(), new ModelCatalog.Listener() {
                            @Override
                            public void snapshot(List<SignalDescriptor> all, long revision) {
                                // Callbacks only hand work to the worker, where all feed state is
                                // changed.
                                worker.execute(() -> onSnapshot(current, all));
                            }

                            @Override
                            public void changed(List<SignalDescriptor> upserts, List<UUID> removed,
                                                long revision) {
                                worker.execute(() -> onChanged(current, upserts, removed));
                            }
                        });
                // Success clears the problem, and a renewal reconnects after RENEW_MS, before the
                // watch's own invocation expires.
                problem = null;
                // Opens the watch again before its invocation expires.
                renew = worker.schedule(this::connect, RENEW_MS, TimeUnit.MILLISECONDS);
            } catch (Failure | IllegalArgumentException e) {
                fail("Model watch failed: " + describe(e));
            }
        }

        private void fail(String why) {
            problem = why;
            // A retry is scheduled only when none is pending, and never for a closed feed.
            if (!closed && retry == null) {
                retry = worker.schedule(() -> {
                    retry = null;
                    connect();
                }, FEED_RETRY_MS, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Cancels renewal and retry, closes every group, the watch and the provider session,
         * removes the provider's nodes, forgets the selection, and leaves the feed closed.
         */
        void teardown() {
            if (renew != null) {
                renew.cancel(false);
            }
            renew = null;
            if (retry != null) {
                retry.cancel(false);
            }
            retry = null;
            for (Group group : groups) {
                closeGroup(group);
            }
            groups.clear();
            subscribed = 0;
            if (watch != null) {
                try {
                    watch.close();
                } catch (Exception ignored) {
                    // Its listener is fenced by the epoch already.
                }
            }
            watch = null;
            if (signals != null && session != null) {
                try {
                    signals.close(session);
                } catch (RuntimeException ignored) {
                    // Best effort.
                }
            }
            session = null;
            // Needs both the namespace and the provider name; a feed that never learned its name
            // has created no nodes.
            if (namespace != null && providerName != null) {
                namespace.removeProvider(providerName);
            }
            selected.clear();
            byPath.clear();
            // A watch opening later must not start producing.
            closed = true;
        }

        /**
         * Callbacks of an earlier watch, of a closed feed, or arriving with no namespace are
         * ignored.
         */
        private void onSnapshot(long current, List<SignalDescriptor> all) {
            if (current != epoch || closed || namespace == null) {
                return;
            }
            namespace.removeProvider(providerName);
            // A snapshot replaces everything: the provider's nodes are rebuilt from the shared
            // signals, and every group is closed and subscribed again.
            selected.clear();
            byPath.clear();
            for (SignalDescriptor descriptor : all) {
                // Signals outside the exposure's share rule get no node and no subscription.
                if (!exposure.shares(descriptor.path())) {
                    continue;
                }
                selected.put(descriptor.signalId(), descriptor);
                byPath.put(descriptor.path(), descriptor);
                namespace.variable(providerName, descriptor, new Writer(descriptor));
            }
            for (Group group : groups) {
                closeGroup(group);
            }
            groups.clear();
            subscribe(new ArrayList<>(selected.keySet()));
        }

        /**
         * Applies a change incrementally; the same epoch and closed fences as onSnapshot apply.
         */
        private void onChanged(long current, List<SignalDescriptor> upserts, List<UUID> removed) {
            if (current != epoch || closed || namespace == null) {
                return;
            }
            Set<UUID> stop = new LinkedHashSet<>();
            List<UUID> added = new ArrayList<>();
            for (SignalDescriptor descriptor : upserts) {
                // An upsert no longer shared loses its node and subscription, but only if it was
                // selected before.
                if (!exposure.shares(descriptor.path())) {
                    // A signal that left the selection leaves the address space.
                    SignalDescriptor gone = selected.remove(descriptor.signalId());
                    if (gone != null) {
                        namespace.remove(GatewayNamespace.key(providerName, gone.path()));
                        byPath.remove(gone.path());
                        stop.add(descriptor.signalId());
                    }
                    continue;
                }
                // put returns the previous descriptor, which tells a new signal from an updated
                // one.
                SignalDescriptor old = selected.put(descriptor.signalId(), descriptor);
                // A moved signal loses the node at its old path before a node is made at the new
                // one.
                if (old == null || !old.path().equals(descriptor.path())) {
                    if (old != null) {
                        namespace.remove(GatewayNamespace.key(providerName, old.path()));
                        byPath.remove(old.path());
                    }
                }
                byPath.put(descriptor.path(), descriptor);
                namespace.variable(providerName, descriptor, new Writer(descriptor));
                // New signals are subscribed; an updated one is stopped and subscribed again, so
                // its snapshot fills the recreated node.
                if (old == null) {
                    added.add(descriptor.signalId());
                } else {
                    stop.add(descriptor.signalId());
                    added.add(descriptor.signalId());
                }
            }
            for (UUID id : removed) {
                SignalDescriptor old = selected.remove(id);
                if (old != null) {
                    namespace.remove(GatewayNamespace.key(providerName, old.path()));
                    byPath.remove(old.path());
                    stop.add(id);
                }
            }
            // Stops before subscribing, so a retyped signal's old group is closed before its new
            // one opens.
            unsubscribe(stop);
            subscribe(added);
        }

        /** One group per 256 signals, so that a stalled transport loses one slice and not the whole selection. */
        private void subscribe(List<UUID> ids) {
            // For example 600 ids give groups of 256, 256 and 88, each opened at once.
            for (int from = 0; from < ids.size(); from += 256) {
                Group group = new Group();
                group.ids.addAll(ids.subList(from, Math.min(ids.size(), from + 256)));
                groups.add(group);
                open(group);
            }
        }

        /**
         * Removes what was deleted or updated from the groups that hold it,
         * reopening the rest of those groups. Groups holding none of it keep
         * their subscription.
         */
        private void unsubscribe(Set<UUID> ids) {
            if (ids.isEmpty()) {
                return;
            }
            // Iterates a copy because closing a group removes it from the list and subscribe adds
            // new ones.
            for (Group group : List.copyOf(groups)) {
                if (Collections.disjoint(group.ids, ids)) {
                    continue;
                }
                closeGroup(group);
                groups.remove(group);
                List<UUID> rest = new ArrayList<>(group.ids);
                rest.removeAll(ids);
                // The rest of a broken-up group is subscribed again as new groups; a group that is
                // left empty is simply dropped.
                if (!rest.isEmpty()) {
                    subscribe(rest);
                }
            }
        }

        /**
         * Skipped for a closed feed, a closed group, or a feed without a provider session.
         */
        private void open(Group group) {
            if (closed || group.closed || session == null) {
                return;
            }
            List<SignalProvider.SignalId> ids = new ArrayList<>();
            for (UUID id : group.ids) {
                ids.add(new SignalProvider.SignalId(exposure.providerId(), id));
            }
            try {
                // The snapshot seeds every node of the group before attach starts delivering later
                // batches.
                SignalProvider.Snapshot snapshot = signals.snapshotSubscribe(invocation(), session, ids, 4096);
                group.subscription = snapshot.subscription();
                group.cursor = snapshot.cursor();
                deliver(snapshot.values());
                attach(group);
                // Counts the ids of groups that hold a subscription, reported as the signals
                // metric.
                subscribed = groups.stream()
                        .filter(g -> g.subscription != null).mapToInt(g -> g.ids.size()).sum();
                problem = null;
            } catch (Failure | IllegalArgumentException e) {
                if (group.subscription != null) {
                    try {
                        signals.unsubscribe(session, group.subscription);
                    } catch (RuntimeException ignored) {
                        // Best effort.
                    }
                    group.subscription = null;
                }
                problem = "Signal subscription failed: " + describe(e);
                // The group stays in the list and is opened again after FEED_RETRY_MS; the problem
                // stays until a later open succeeds.
                worker.schedule(() -> open(group), FEED_RETRY_MS, TimeUnit.MILLISECONDS);
            }
        }

        /** Listens for batches, falling back to polling where the provider cannot push them. */
        private void attach(Group group) {
            // Errors other than UNSUPPORTED are rethrown into open's catch, which schedules the
            // group again.
            try {
                group.attachment = signals.attach(services.invocation(WATCH_TTL), session,
                        group.subscription, group.cursor, new SignalProvider.Listener() {
                            @Override
                            public void batch(SignalProvider.Batch batch) {
                                worker.execute(() -> {
                                    if (group.closed) {
                                        return;
                                    }
                                    // The cursor advances only on the worker, and only while the
                                    // group is open.
                                    group.cursor = batch.cursor();
                                    deliver(batch.events());
                                });
                            }

                            @Override
                            public void resync(SignalProvider.Cursor current) {
                                // A resync rebuilds the group from scratch through resubscribe.
                                worker.execute(() -> resubscribe(group));
                            }
                        });
            } catch (Failure e) {
                if (e.code() != Failure.Code.UNSUPPORTED) {
                    throw e;
                }
                schedulePoll(group);
            }
        }

        /**
         * Every poll schedules the next one, until the group is closed or a resync replaces it.
         */
        private void schedulePoll(Group group) {
            group.poller = worker.schedule(() -> {
                if (group.closed) {
                    return;
                }
                try {
                    SignalProvider.Batch batch = signals.poll(invocation(), session,
                            group.subscription, group.cursor, 256);
                    // A resync ends this poller; resubscribe opens new groups that poll on their
                    // own.
                    if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
                        resubscribe(group);
                        return;
                    }
                    group.cursor = batch.cursor();
                    deliver(batch.events());
                } catch (Failure e) {
                    // A failing poll records the problem and keeps polling at the same pace.
                    problem = "Signal poll failed: " + describe(e);
                }
                schedulePoll(group);
            }, POLL_MS, TimeUnit.MILLISECONDS);
        }

        /**
         * The closed flag makes a second resync of the same group do nothing, so its signals are
         * not subscribed twice.
         */
        private void resubscribe(Group group) {
            if (group.closed) {
                return;
            }
            closeGroup(group);
            groups.remove(group);
            subscribe(new ArrayList<>(group.ids));
        }

        /**
         * closed is set first, so batches and polls already queued for the group do nothing.
         */
        private void closeGroup(Group group) {
            group.closed = true;
            if (group.poller != null) {
                group.poller.cancel(false);
            }
            if (group.attachment != null) {
                try {
                    group.attachment.close();
                } catch (Exception ignored) {
                    // Fenced by the flags already.
                }
            }
            if (group.subscription != null && session != null) {
                try {
                    signals.unsubscribe(session, group.subscription);
                } catch (RuntimeException ignored) {
                    // Best effort.
                }
            }
        }

        /**
         * Values of signals no longer selected, and results without a sample, are skipped.
         */
        private void deliver(List<SignalProvider.ReadResult> results) {
            if (namespace == null) {
                return;
            }
            Instant now = clock.instant();
            for (SignalProvider.ReadResult result : results) {
                Sample sample = result.sample();
                if (sample == null) {
                    continue;
                }
                // The descriptor's declared type decides the variant type written to the node.
                SignalDescriptor descriptor = selected.get(sample.signalId());
                if (descriptor == null) {
                    continue;
                }
                UaVariableNode node = namespace.variables.get(
                        GatewayNamespace.key(providerName, descriptor.path()));
                if (node != null) {
                    node.setValue(dataValue(sample, descriptor.type(), now));
                }
            }
        }

        /**
         * Checks a write against the session's account and passes it on to
         * the provider, as the gateway user or the service it writes as.
         */
        private final class Writer implements AttributeFilter {

            /**
             * The signal whose node this filter guards.
             */
            private final SignalDescriptor descriptor;

            Writer(SignalDescriptor descriptor) {
                this.descriptor = descriptor;
            }

            /**
             * Checks visibility, writability and the grant in that order, then sends the value to
             * the provider. Returning normally leaves the node's value to be updated by the next
             * delivered sample.
             */
            @Override
            public void writeAttribute(AttributeFilterContext context, AttributeId attributeId,
                                       Object value) throws UaException {
                Session uaSession = context.getSession().orElse(null);
                OpcUaServerConfig.Account account = uaSession == null ? null
                        : account(uaSession);
                // Without a session the account is null and access counts as WRITE.
                OpcUaServerConfig.Access access = account == null
                        ? OpcUaServerConfig.Access.WRITE
                        : account.effective(exposure.providerId(), descriptor.path());
                String path = "[" + providerName + "]" + descriptor.path();
                // An invisible tag refuses every attribute, and only writes of the Value are
                // audited.
                if (access == OpcUaServerConfig.Access.NONE) {
                    if (attributeId == AttributeId.Value) {
                        audit(uaSession, path, "not granted: this account does not see the tag");
                    }
                    throw new UaException(2150891520L);
                }
                // Attributes other than Value are written to the node unchanged.
                if (attributeId != AttributeId.Value) {
                    context.writeAttribute(attributeId, value);
                    return;
                }
                // A descriptor not marked writable refuses the value with its own status.
                if (!descriptor.writable()) {
                    audit(uaSession, path, "read only: the tag may not be written");
                    throw new UaException(2151350272L);
                }
                // An account that writes but holds only a read grant is refused; one that does not
                // write at all is refused below as having no gateway user.
                if (account != null && account.writes()
                        && access != OpcUaServerConfig.Access.WRITE) {
                    audit(uaSession, path, "not granted: this account may only read the tag");
                    throw new UaException(2149515264L,
                            "This account may only read this tag");
                }
                // No gateway user and not the service: refused, audited and counted for the panel.
                WriteAs writeAs = writeAs(uaSession);
                if (writeAs == null) {
                    // Refused loudly, so that the panel shows who tried.
                    audit(uaSession, path, "read only: this account writes as no gateway user");
                    refuse(who(uaSession), descriptor.path());
                    throw new UaException(2149515264L,
                            "This client is mapped to no gateway user, so it may only read");
                }
                // Copied into locals because the feed may be torn down on the worker while this
                // runs on a server thread.
                SignalProvider provider = signals;
                UUID current = session;
                if (provider == null || current == null) {
                    throw new UaException(2148335616L, "Tag signals unavailable");
                }
                TypedValue typed;
                try {
                    // A DataValue is unwrapped to its raw value, which is converted and then
                    // coerced to the node's kind; a failure becomes a status carrying the
                    // exception's message.
                    Object raw = value instanceof DataValue data
                            ? data.getValue().getValue() : value;
                    typed = UaValues.coerce(UaValues.convert(raw), kindOf(descriptor.type()));
                } catch (RuntimeException e) {
                    throw new UaException(2155085824L, e.getMessage());
                }
                SignalProvider.WriteRequest request = new SignalProvider.WriteRequest(
                        new SignalProvider.SignalId(exposure.providerId(), descriptor.signalId()), typed);
                List<SignalProvider.WriteResult> results;
                try {
                    // A write as a gateway user goes through person writes under that user; a
                    // service write goes straight to the provider on the feed's session.
                    if (writeAs.userId() != null) {
                        PersonWrites writes = services.personWrites().orElseThrow(() ->
                                new UaException(2148335616L,
                                        "Writes for gateway users are not available on this host"));
                        results = writes.write(invocation(), writeAs.userId(),
                                channel("OPC UA server " + config.name() + " / " + writeAs.label()),
                                List.of(request));
                    } else {
                        results = provider.write(invocation(), current, List.of(request));
                    }
                } catch (Failure e) {
                    // PERMISSION_DENIED maps to the same status as the other refusals above; every
                    // other Failure code maps to one general status.
                    throw new UaException(e.code() == Failure.Code.PERMISSION_DENIED
                            ? 2149515264L : 2147614720L,
                            e.getMessage());
                }
                // One request was sent, so only the first result is read; an empty result list
                // counts as rejected.
                SignalProvider.WriteResult result = results.isEmpty() ? null : results.get(0);
                if (result != null && result.status() == SignalProvider.WriteStatus.REJECTED
                        && result.error() == Failure.Code.PERMISSION_DENIED) {
                    throw new UaException(2149515264L,
                            result.detail() == null ? "Write refused" : result.detail());
                }
                if (result == null || result.status() == SignalProvider.WriteStatus.REJECTED) {
                    throw new UaException(2155020288L,
                            result == null ? "No write result" : String.valueOf(result.code()));
                }
                // A write waiting for approval is reported with GOOD_COMPLETES_ASYNCHRONOUSLY,
                // which is carried by the thrown exception.
                if ("PENDING_APPROVAL".equals(result.detail())) {
                    // Accepted: the write reaches the device when someone
                    // approves it.
                    throw new UaException(GOOD_COMPLETES_ASYNCHRONOUSLY,
                            "The write waits for a person's approval");
                }
                // An indeterminate outcome is reported with its own status rather than as success.
                if (result.status() == SignalProvider.WriteStatus.INDETERMINATE) {
                    throw new UaException(1073741824L, "Write outcome unknown");
                }
            }
        }
    }

    /**
     * The provider id and current descriptor behind one node.
     */
    private record Target(UUID providerId, SignalDescriptor descriptor) {
    }

    /** Maps a node back to its provider and signal. */
    private Target target(NodeId nodeId) {
        // Parses the same "[provider]path" form as locate, but looks the path up in the feeds'
        // byPath maps instead of the namespace's node maps.
        if (nodeId == null || !(nodeId.getIdentifier() instanceof String key)) {
            return null;
        }
        if (!key.startsWith("[")) {
            return null;
        }
        int close = key.indexOf(']');
        if (close < 0) {
            return null;
        }
        String provider = key.substring(1, close);
        String path = key.substring(close + 1);
        // The first feed carrying the provider's name decides; a path it does not know yields null
        // without trying later feeds.
        for (ProviderFeed feed : List.copyOf(feeds)) {
            if (!provider.equals(feed.providerName)) {
                continue;
            }
            SignalDescriptor descriptor = feed.byPath.get(path);
            return descriptor == null ? null : new Target(feed.exposure.providerId(), descriptor);
        }
        return null;
    }

    /**
     * Backs the server's history reads with one history session per store.
     * The store of a tag is looked up on every read, so that a tag moved to
     * another store is read from there. Calls are serialized.
     */
    private final class History {

        /**
         * Store resource id to the history session opened for it.
         */
        private final Map<UUID, UUID> sessions = new HashMap<>();

        /** The store each session was opened for, so a changed store can close what it replaces. */
        private final Map<UUID, HistoryProvider.Provider> stores = new HashMap<>();
        /**
         * Fetched on first use and dropped by closeAll, so it is fetched again after a reboot.
         */
        private HistoryAnalysisProvider provider;

        /**
         * Synchronized, so concurrent history reads share the session maps one at a time.
         */
        synchronized HistoryReadResult read(HistoryReadDetails details, HistoryReadValueId value,
                                            EncodingContext context) {
            Target target = target(value.getNodeId());
            if (target == null) {
                return result(2150891520L);
            }
            // Only raw reads are served; modified reads and other details answer with a status.
            if (!(details instanceof ReadRawModifiedDetails raw)
                    || Boolean.TRUE.equals(raw.getIsReadModified())) {
                return result(2154954752L);
            }
            SignalDescriptor descriptor = target.descriptor();
            if (descriptor.history() == null || !descriptor.history().enabled()) {
                return result(2157641728L);
            }
            // A null, empty or zero time counts as missing; at least one bound is required.
            Instant start = instant(raw.getStartTime());
            Instant end = instant(raw.getEndTime());
            if (start == null && end == null) {
                return result(2158690304L);
            }
            Instant now = clock.instant();
            // A missing start reads from the epoch, and a missing end reads to one second past
            // now.
            if (start == null) {
                start = Instant.EPOCH;
            }
            if (end == null) {
                end = now.plusSeconds(1);
            }
            // Reversed bounds are swapped, so a read from t+10s to t covers t to t+10s.
            if (end.isBefore(start)) {
                Instant swap = start;
                start = end;
                end = swap;
            }
            // Equal bounds leave no interval and answer with a status.
            if (!start.isBefore(end)) {
                return result(2158690304L);
            }
            // At most 256 values per page: a request for 1000 gets 256, one for 10 gets 10, and 0
            // or no count gets 256.
            int limit = 256;
            if (raw.getNumValuesPerNode() != null && raw.getNumValuesPerNode().intValue() > 0) {
                limit = Math.min(limit, raw.getNumValuesPerNode().intValue());
            }
            String cursor = null;
            // The continuation point is the cursor text of the previous page, sent back as UTF-8
            // bytes.
            ByteString continuation = value.getContinuationPoint();
            if (continuation != null && continuation.isNotNull() && continuation.length() > 0) {
                cursor = new String(continuation.bytesOrEmpty(), StandardCharsets.UTF_8);
            }
            final HistoryProvider.Query query;
            try {
                // A query the history provider rejects as malformed answers with a status instead
                // of failing the read.
                query = new HistoryProvider.Query(
                        List.of(new HistoryProvider.SignalId(target.providerId(), descriptor.signalId())),
                        start, end, HistoryProvider.TimeBasis.SOURCE_TIME,
                        HistoryProvider.QualityFilter.ALL_WITH_STATUS, limit, cursor);
            } catch (IllegalArgumentException e) {
                return result(2152333312L);
            }
            HistoryProvider.Page page;
            try {
                page = query(descriptor.signalId(), query);
            } catch (Failure e) {
                LOG.log(System.Logger.Level.DEBUG, "History read failed: " + e.code(), e);
                long statusCode;
                // Each Failure code maps to its own status; any code not listed here shares the
                // default one.
                switch (e.code()) {
                    case PERMISSION_DENIED:
                        statusCode = 2149515264L;
                        break;
                    case NOT_FOUND:
                        statusCode = 2157641728L;
                        break;
                    case INVALID_CONFIGURATION:
                        statusCode = 2152333312L;
                        break;
                    case TIMEOUT:
                        statusCode = 2148139008L;
                        break;
                    case UNAVAILABLE:
                        statusCode = 2147745792L;
                        break;
                    default:
                        statusCode = 2148335616L;
                }
                return result(statusCode);
            }
            // No directory, no store for the tag, or no history provider: all answer the same
            // status as a tag without history.
            if (page == null) {
                // No history is available on this host.
                return result(2157641728L);
            }
            DataValue[] values = new DataValue[page.points().size()];
            for (int i = 0; i < values.length; i++) {
                // The stored samples are converted like live values, with now as the server time.
                values[i] = dataValue(page.points().get(i).sample(), descriptor.type(), now);
            }
            // A partial page returns its next cursor as the continuation point; a complete page
            // returns none.
            ByteString next = page.partial()
                    ? ByteString.of(page.nextCursor().getBytes(StandardCharsets.UTF_8))
                    : ByteString.NULL_VALUE;
            return new HistoryReadResult(StatusCode.GOOD, next,
                    ExtensionObject.encode(context, new HistoryData(values)));
        }

        /**
         * Returns null when the host lacks any of the pieces needed to read history.
         */
        private HistoryProvider.Page query(UUID signalId, HistoryProvider.Query query) {
            HistoryDirectory directory = services.historyDirectory().orElse(null);
            if (directory == null) {
                return null;
            }
            // Resolved per request: the tag's history store may be changed.
            HistoryProvider.Provider store = directory.storeFor(invocation(), signalId).orElse(null);
            if (store == null) {
                return null;
            }
            if (provider == null) {
                provider = services.history().orElse(null);
            }
            if (provider == null) {
                return null;
            }
            // The store changed: the session opened for the old one is closed.
            HistoryProvider.Provider known = stores.get(store.resourceId());
            if (known != null && !known.equals(store)) {
                close(store.resourceId());
            }
            // A session that went stale is closed and opened again, once.
            for (int attempt = 0; ; attempt++) {
                UUID current = sessions.get(store.resourceId());
                if (current == null) {
                    current = provider.open(invocation(), store);
                    sessions.put(store.resourceId(), current);
                    stores.put(store.resourceId(), store);
                }
                try {
                    return provider.query(invocation(), current, query);
                } catch (Failure e) {
                    boolean stale = e.code() == Failure.Code.PERMISSION_DENIED
                            || e.code() == Failure.Code.NOT_FOUND;
                    if (stale && attempt <= 0) {
                        close(store.resourceId());
                        continue;
                    }
                    throw e;
                }
            }
        }

        /**
         * Forgets the session and its store even when closing the session fails.
         */
        private void close(UUID storeId) {
            UUID closing = sessions.remove(storeId);
            stores.remove(storeId);
            if (closing != null && provider != null) {
                try {
                    provider.close(closing);
                } catch (RuntimeException ignored) {
                    // Best effort.
                }
            }
        }

        /**
         * Closes every session and drops the provider, so the next read starts fresh.
         */
        synchronized void closeAll() {
            for (UUID storeId : List.copyOf(sessions.keySet())) {
                close(storeId);
            }
            provider = null;
        }

        private HistoryReadResult result(long statusCode) {
            return new HistoryReadResult(new StatusCode(statusCode),
                    ByteString.NULL_VALUE, null);
        }

        /**
         * A zero UTC time is treated as no time at all.
         */
        private Instant instant(DateTime time) {
            return time == null || time.isNull() || time.getUtcTime() == 0L ? null : time.getJavaInstant();
        }

    }

    /**
     * Keeps the alarms of one exposure flowing to clients as events. A subscription delivers a
     * snapshot and then changes, both handled on the worker; last remembers each occurrence's
     * state, so a removal can still be sent as a final cleared event and the active count can be
     * reported.
     */
    private final class AlarmFeed {

        final OpcUaServerConfig.Exposure exposure;

        /** Most recent state per occurrence, so that a removed occurrence can still be cleared. */
        final Map<UUID, AlarmStatus> last = new HashMap<>();
        /**
         * Set by connect and cleared when the service closes the subscription.
         */
        AutoCloseable subscription;
        ScheduledFuture<?> retry;
        volatile String problem;
        volatile int active;
        boolean closed;

        AlarmFeed(OpcUaServerConfig.Exposure exposure) {
            this.exposure = exposure;
        }

        /**
         * Unlike ProviderFeed.connect, this does not reopen a torn-down feed: closed stays set
         * once teardown has run.
         */
        void connect() {
            if (closed) {
                return;
            }
            retry = null;
            AlarmService alarms;
            try {
                // A Failure from looking up the service counts as the service being absent.
                alarms = services.alarms().orElse(null);
            } catch (Failure e) {
                alarms = null;
            }
            // No problem is reported, so a host without alarms stays RUNNING while this keeps
            // checking.
            if (alarms == null) {
                // A missing alarm capability does not degrade the endpoint; it
                // is waited for.
                retry = worker.schedule(this::connect, ALARM_RETRY_MS, TimeUnit.MILLISECONDS);
                return;
            }
            try {
                // Filtered by the exposure's provider and path; exposure.shares is applied again
                // to each status in fire.
                subscription = alarms.subscribe(services.invocation(WATCH_TTL),
                        new AlarmFilter(Set.of(), null, exposure.providerId(), exposure.path(), null, true),
                        new AlarmService.Listener() {
                            @Override
                            public void snapshot(List<AlarmStatus> current, long eventSeq) {
                                worker.execute(() -> onSnapshot(current));
                            }

                            @Override
                            public void changed(List<AlarmStatus> upserts, List<UUID> removedOccurrences,
                                                long eventSeq) {
                                worker.execute(() -> onChanged(upserts, removedOccurrences));
                            }

                            @Override
                            public void closed(Failure.Code reason) {
                                // The service closing the subscription schedules a reconnect,
                                // unless the feed is closed or a retry is already pending.
                                worker.execute(() -> {
                                    subscription = null;
                                    if (!closed && retry == null) {
                                        retry = worker.schedule(AlarmFeed.this::connect,
                                                FEED_RETRY_MS, TimeUnit.MILLISECONDS);
                                    }
                                });
                            }
                        });
                // Success clears an earlier subscription problem.
                problem = null;
            } catch (Failure | IllegalArgumentException e) {
                problem = "Alarm subscription failed: " + describe(e);
                retry = worker.schedule(this::connect, FEED_RETRY_MS, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * A snapshot replaces last and fires every occurrence that is not CLEAR_ACKED as retained;
         * the ones that are CLEAR_ACKED are remembered but not sent.
         */
        private void onSnapshot(List<AlarmStatus> current) {
            if (closed) {
                return;
            }
            last.clear();
            for (AlarmStatus status : current) {
                last.put(status.occurrenceId(), status);
                if (status.state() != AlarmState.CLEAR_ACKED) {
                    fire(status, true);
                }
            }
            count();
        }

        /**
         * Upserts fire retained unless they are CLEAR_ACKED; a removed occurrence is fired once
         * more from its last state, not retained.
         */
        private void onChanged(List<AlarmStatus> upserts, List<UUID> removed) {
            if (closed) {
                return;
            }
            for (AlarmStatus status : upserts) {
                last.put(status.occurrenceId(), status);
                // A cleared and acknowledged state is no longer retained.
                fire(status, status.state() != AlarmState.CLEAR_ACKED);
            }
            for (UUID occurrence : removed) {
                AlarmStatus old = last.remove(occurrence);
                if (old != null) {
                    fire(old, false);
                }
            }
            count();
        }

        /**
         * Counts occurrences in an active state, reported as the alarms metric.
         */
        private void count() {
            int n = 0;
            for (AlarmStatus status : last.values()) {
                if (status.state() == AlarmState.ACTIVE_UNACKED
                        || status.state() == AlarmState.ACTIVE_ACKED) {
                    n++;
                }
            }
            active = n;
        }

        /**
         * Skipped while no namespace exists or when the source path is outside the exposure's
         * share rule.
         */
        private void fire(AlarmStatus status, boolean retain) {
            if (namespace == null || !exposure.shares(status.sourcePath())) {
                return;
            }
            // The provider name comes from the feed of the same provider id, the last match
            // winning; without one the id's text is used, and such a source path finds no node, so
            // the event is sourced at the Server object.
            String provider = null;
            for (ProviderFeed feed : feeds) {
                if (feed.exposure.providerId().equals(exposure.providerId())) {
                    provider = feed.providerName;
                }
            }
            namespace.fireAlarm(exposure.providerId(),
                    provider == null ? exposure.providerId().toString() : provider, status, retain);
        }

        /**
         * Cancels the retry and closes the subscription; closed makes queued callbacks do nothing.
         */
        void teardown() {
            closed = true;
            if (retry != null) {
                retry.cancel(false);
            }
            retry = null;
            if (subscription != null) {
                try {
                    subscription.close();
                } catch (Exception ignored) {
                    // The listener is fenced by closed already.
                }
            }
            subscription = null;
            last.clear();
            active = 0;
        }

    }

    /**
     * A fresh invocation with OPERATION_TIMEOUT for each call.
     */
    private Invocation invocation() {
        return services.invocation(OPERATION_TIMEOUT);
    }

    /**
     * An unreadable body, or a missing or blank "name", falls back to the provider id's text.
     */
    private static String providerName(String providerBody, UUID id) {
        try {
            Object name = Json.object(providerBody).get("name");
            if (name instanceof String text && !text.isBlank()) {
                return text;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the id.
        }
        return id.toString();
    }

    /**
     * A Failure is described by its code and message; any other exception by its message alone,
     * which may be null.
     */
    private static String describe(RuntimeException e) {
        return e instanceof Failure failure ? failure.code() + ": " + failure.getMessage() : e.getMessage();
    }

}
