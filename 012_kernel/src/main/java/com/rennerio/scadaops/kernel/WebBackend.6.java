/*
 * WebBackend serves operator requests: each public method first checks the invocation against a
 * permission id, then reads from or delegates to the gateway service, the live activation
 * coordinator and the resource store. Health, status and the security posture are built from these
 * sources, and a failure in one part leaves a default in place so the report still renders.
 * Connector operations go through a per-client Workspace that caches open connector and signal
 * sessions, reopens them when the stored revision changes, and drops them when a call fails as
 * UNAVAILABLE. Log-level changes and secret writes are recorded through service.record only after
 * the work itself has returned.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.remote.RemoteProvider;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.kernel.ops.ReleaseInstaller;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WebBackend {
    /**
     * Permission ids passed to authorize; every public method except health checks one of these,
     * or a ConnectorProvider or ResourceAdministration permission, before it does anything else.
     */
    public static final NamespacedId SERVICE_READ = new NamespacedId(
        "com.rennerio.scadaops/service.read");
    public static final NamespacedId SECRETS_WRITE = new NamespacedId(
        "com.rennerio.scadaops/secrets.write");
    public static final NamespacedId DIAGNOSTICS_READ = new NamespacedId(
        "com.rennerio.scadaops/diagnostics.read");
    public static final NamespacedId SETTINGS_EDIT = new NamespacedId(
        "com.rennerio.scadaops/settings.edit");
    private final GatewayService service;
    private final LiveActivationCoordinator coordinator;
    private final ResourceStore store;
    private final Clock clock;
    private final ModuleServices modules;
    private final RemoteProviders remoteProviders;
    /**
     * Volatile so that a value set by one thread is seen by request threads without locking.
     */
    private volatile Embedding embedding;

    // Operator-visible summary of the security-relevant controls of this host.
    public ObjectNode securityPosture(
        Invocation invocation, SecurityPosture.HttpListener http
    ) {
        // The resource argument is null because the posture covers the whole host, not one
        // resource.
        authorize(invocation, DIAGNOSTICS_READ, null);
        boolean dualControl;
        try {
            dualControl = service.modules().approvers().configured();
        } catch (RuntimeException ex) {
            // An unreadable approver policy counts as active dual control.
            dualControl = true;
        }
        // The scripts mode comes from a system property and is null when that property is unset;
        // the other controls are read live on every call.
        SecurityPosture.Controls controls = new SecurityPosture.Controls(
            System.getProperty("scadaops.scripts.mode"),
            dualControl,
            sharedSecrets().size(),
            moduleUploadsEnabled(),
            auditLevel().name(),
            plainPublishAllowed(),
            service.secrets().keyStatus()
        );
        SecurityPosture posture = new SecurityPosture(
            service.resourceAdministration(), invocation, clock.instant()
        );
        // Stays false when the distribution root cannot be resolved or the file check throws, so a
        // lookup error reports no development publisher.
        boolean developmentPublisher = false;
        try {
            developmentPublisher = Files.exists(
                DistributionIntegrity.currentRoot().resolve("modules/publisher.development")
            );
        } catch (Exception ignored) {}
        posture.release(ReleaseInstaller.pinned(), developmentPublisher);
        // The admin socket path is resolved under the service home directory.
        ObjectNode result = posture.build(http, service.files().home.resolve("admin.sock"), controls);
        posture.plainNotify(plainNotifyAllowed());
        posture.embedding(embedding());
        return result;
    }

    /**
     * An empty logger name means the root logger and a null level means inherit; logger must not
     * be null, since isEmpty is called on it.
     */
    public LogLevels.LoggerLevel setLogLevel(Invocation invocation, String logger, String level) {
        authorize(invocation, SETTINGS_EDIT, null);
        LogLevels.LoggerLevel result = LogLevels.set(logger, level);
        // Map.of rejects null values, so the null level is replaced by INHERIT before the audit
        // map is built; nothing is recorded or logged if LogLevels.set throws.
        service.record(invocation, SETTINGS_EDIT, "succeeded",
            Map.of("logger", logger.isEmpty() ? "(root)" : logger,
                "level", level == null ? "INHERIT" : level));
        System.getLogger(WebBackend.class.getName()).log(
            System.Logger.Level.INFO,
            "Logger " + (logger.isEmpty() ? "(root)" : logger) + " set to "
                + (level == null ? "inherit" : level)
        );
        return result;
    }

    public record ModuleState(String id, String version, String state, String message) {}

    /**
     * blockedReason is null when the service had no startup failure.
     */
    public record SystemStatus(
        String version,
        Instant startedAt,
        String activationState,
        String blockedReason,
        List<ModuleState> modules,
        int watches
    ) {}

    /**
        Returns UP, DEGRADED or DOWN.
    */
    public String health() {
        // Stopping wins over every other condition, so a stopping host reports DOWN even if all
        // modules run.
        if (service.stopping()) return "DOWN";
        LiveActivationCoordinator.State activation = coordinator.state();
        // Any one condition is enough: a non-empty startup failure, a BLOCKED activation, or a
        // module in any state but RUNNING. An empty module list does not degrade the result.
        boolean degraded = !service.startupFailure().isEmpty()
            || activation == LiveActivationCoordinator.State.BLOCKED
            || coordinator.modules().stream().anyMatch(
                module -> module.state() != ModuleRuntime.State.RUNNING
            );
        return degraded ? "DEGRADED" : "UP";
    }

    public SystemStatus status(Invocation invocation) {
        authorize(invocation, SERVICE_READ, null);
        // Filled only for modules whose installed digest equals the digest the active plan lists
        // for them; a module installed with another digest, or with no active plan, gets an empty
        // version.
        Map<String, String> versions = new HashMap<>();
        try {
            Optional<SqliteActivationJournal.Entry> active = service.journal().active();
            if (active.isPresent()) {
                for (ModuleAdministration.Installed installed : service.modules().inventory()) {
                    if (active.get().plan().packages().containsKey(installed.moduleId())
                        && active.get().plan().packages().get(installed.moduleId())
                            .equals(installed.digest()))
                        versions.put(installed.moduleId(), installed.version());
                }
            }
        } catch (RuntimeException ignored) {}
        List<ModuleState> modules = coordinator.modules().stream().map(
            module -> new ModuleState(
                module.moduleId(),
                versions.getOrDefault(module.moduleId(), ""),
                module.state().name(),
                module.failures().isEmpty() ? null : String.join("; ", module.failures())
            )
        ).toList();
        String failure = service.startupFailure();
        // blockedReason is null without a startup failure, the failure alone without a detail, or
        // both joined: failure "X" with detail "Y" gives "X: Y".
        return new SystemStatus(
            GatewayVersion.HOST.toString(),
            service.startedAt(),
            coordinator.state().name(),
            failure.isEmpty() ? null
                : service.startupDetail().isEmpty() ? failure
                    : failure + ": " + service.startupDetail(),
            modules,
            service.dispatcher().watchCount()
        );
    }

    /**
        Stores a secret value and returns its id. The audit record holds only the id.
    */
    public UUID storeSecret(
        Invocation invocation, String purpose, byte[] value, String scope
    ) {
        authorize(invocation, SECRETS_WRITE, null);
        // The caller's actor id is passed along with purpose, scope and value; if store throws, no
        // audit entry is written.
        UUID id = service.secrets().store(
            invocation.actorId(), purpose, scope, value
        );
        service.record(invocation, SECRETS_WRITE, "succeeded",
            Map.of("secretId", id.toString()));
        return id;
    }

    public Optional<byte[]> readSecret(Invocation invocation, UUID secretId) {
        authorize(invocation, SECRETS_WRITE, null);
        // The read is made under the fixed views module id, the same value ViewsTypes.MODULE
        // holds.
        return service.secrets().read(secretId, "com.rennerio.scadaops.views");
    }

    private static final class ViewsTypes {
        static final String MODULE = "com.rennerio.scadaops.views";
    }

    /**
        Holds one client's cached connector and signal sessions. A connector is reused only
        while the stored revision it was opened from is still current, and a signal session
        only while its remote provider's revision is unchanged. Closing the workspace closes
        every session it holds.
    */
    public final class Workspace implements AutoCloseable {
        /**
         * Keyed by connection resource id; values are open sessions owned by this workspace until
         * discarded or closed.
         */
        private final Map<UUID, ConnectorAccess> connectors = new ConcurrentHashMap<>();
        private final Map<UUID, SignalAccess> signals = new ConcurrentHashMap<>();
        /**
         * The provider revision each signal session was opened under, keyed like signals, used to
         * spot a changed provider.
         */
        private final Map<UUID, Object> signalRevisions = new ConcurrentHashMap<>();
        /**
         * Volatile so a close on one thread makes later lookups on other threads fail at once.
         */
        private volatile boolean closed;

        private ConnectorAccess connector(Invocation invocation, UUID connection) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Session closed");
            }
            // A cached connector is kept only while the head exists, is not retired, and has the
            // same revision the connector was opened from; any other outcome, including a store
            // failure, drops and closes it.
            ConnectorAccess cached = connectors.get(connection);
            if (cached != null) {
                try {
                    ResourceRevision current = store.head(connection).orElse(null);
                    if (current != null && !current.retired()
                        && current.revision().equals(
                            cached.connection().revision())) return cached;
                } catch (Failure ignored) {}
                connectors.remove(connection);
                closeQuietly(cached);
            }
            // Opening happens without a lock, so two threads may open the same connection;
            // putIfAbsent keeps the first one stored and the loser closes its own copy.
            ConnectorAccess opened = openConnector(invocation, connection);
            ConnectorAccess raced = connectors.putIfAbsent(connection, opened);
            if (raced != null) {
                closeQuietly(opened);
                return raced;
            }
            return opened;
        }

        private SignalAccess signals(Invocation invocation, UUID provider) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Session closed");
            }
            SignalAccess cached = signals.get(provider);
            // When the provider is not known, a cached session is returned unchecked, because
            // there is no revision to compare.
            RemoteProvider remote = remoteProviders.provider(provider).orElse(null);
            if (cached != null && remote != null) {
                if (remote.revision().equals(signalRevisions.get(provider)))
                    return cached;
                // The conditional remove closes the old session only if no other thread has
                // already replaced it.
                if (signals.remove(provider, cached)) closeQuietly(cached);
                cached = null;
            }
            if (cached != null) return cached;
            SignalAccess opened = openSignals(invocation, provider);
            // No revision is stored when the provider is unknown; a later call that finds the
            // provider then compares against a missing entry, which never matches, and reopens.
            if (remote != null) signalRevisions.put(provider, remote.revision());
            SignalAccess raced = signals.putIfAbsent(provider, opened);
            if (raced != null) {
                closeQuietly(opened);
                return raced;
            }
            return opened;
        }

        /**
         * Conditional removes, so a session that another thread has already replaced is never
         * closed by mistake.
         */
        private void discardConnector(UUID id, ConnectorAccess access) {
            if (connectors.remove(id, access)) closeQuietly(access);
        }

        private void discardSignals(UUID id, SignalAccess access) {
            if (signals.remove(id, access)) closeQuietly(access);
        }

        @Override
        public void close() {
            // The flag is set before closing so new lookups fail instead of caching sessions that
            // are being closed.
            closed = true;
            connectors.values().forEach(WebBackend::closeQuietly);
            signals.values().forEach(WebBackend::closeQuietly);
            connectors.clear();
            signals.clear();
        }
    }

    public Workspace workspace() {
        return new Workspace();
    }

    /**
     * Exceptions from close are swallowed so one failing session does not stop the rest from
     * closing.
     */
    static void closeQuietly(AutoCloseable value) {
        try { value.close(); } catch (Exception ignored) {}
    }

    public record ConnectionSummary(
        UUID resourceId, NamespacedId typeId, String name, Digest revision,
        String health, String message, Instant since
    ) {}

    /**
        Every connector type the live catalog runs a provider for.
    */
    private List<NamespacedId> connectionTypes() {
        // Several catalog offers may name the same type, hence distinct; only types with a running
        // ConnectorProvider service key are kept.
        return coordinator.catalog().types().stream()
            .map(offer -> offer.type().typeId())
            .distinct()
            .filter(typeId -> coordinator.serviceKey(
                ConnectorProvider.FAMILY, typeId, ConnectorProvider.class
            ).isPresent())
            .toList();
    }

    private ConnectorAccess openConnector(Invocation invocation, UUID connection) {
        // Missing and retired connections both fail as NOT_FOUND, and a type without a running
        // provider fails as UNAVAILABLE; testConnection relies on these codes.
        ResourceRevision revision = store.head(connection)
            .filter(head -> !head.retired())
            .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Connection not found"));
        ServiceKey<ConnectorProvider> key = coordinator.serviceKey(
            ConnectorProvider.FAMILY, revision.content().typeId(), ConnectorProvider.class
        )
            .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No running connector for this type"));
        return coordinator.openConnector(invocation, key, connection);
    }

    public List<ConnectionSummary> connections(
        Invocation invocation, Workspace workspace
    ) {
        return connections(invocation, workspace, connectionTypes());
    }

    /**
        One connector type only; a type without a running connector yields an empty list.
    */
    public List<ConnectionSummary> connections(
        Invocation invocation, Workspace workspace, NamespacedId type
    ) {
        // A type outside the running set gives an empty type list, so the listing is empty rather
        // than an error.
        return connections(invocation, workspace,
            connectionTypes().contains(type) ? List.of(type) : List.of());
    }

    private List<ConnectionSummary> connections(
        Invocation invocation, Workspace workspace, List<NamespacedId> types
    ) {
        // Checked once for the whole listing, with no resource id.
        authorize(invocation, ConnectorProvider.READ, null);
        List<ConnectionSummary> result = new ArrayList<>();
        for (NamespacedId type : types) {
            UUID after = null;
            for (;;) {
                // Pages of up to 1000, each starting after the last resource id seen: 2500
                // connections are read as 1000, 1000 and 500, and exactly 1000 cost one more,
                // empty page.
                List<ResourceStore.Listed> page = store.list(
                    type, null, after, 1000, false
                );
                for (ResourceStore.Listed listed : page) {
                    ResourceRevision head = listed.revision();
                    UUID id = head.content().resourceId();
                    String name = listed.name() == null ? id.toString() : listed.name();
                    JsonNode revisionBody = CanonicalJson.object(head.content().bodyJson());
                    JsonNode enabledNode = revisionBody.path("enabled");
                    // Only an explicit boolean false counts as disabled and skips every status
                    // lookup; a missing or non-boolean enabled field is treated as enabled.
                    if (enabledNode.isBoolean() && !enabledNode.booleanValue()) {
                        result.add(new ConnectionSummary(
                            id, type, name, head.revision(),
                            "DISABLED", null, null
                        ));
                        continue;
                    }
                    // The reported connection status comes first, then the module's own
                    // resource status, and only then the workspace connector itself.
                    String health = "UNKNOWN";
                    String message = null;
                    Instant since = null;
                    Map<String, String> status = connectionStatus(invocation, id);
                    if (!status.isEmpty()) {
                        // A reported DISABLED state overrides health; a health outside the three
                        // known values leaves UNKNOWN.
                        if ("DISABLED".equals(status.get("state")))
                            health = "DISABLED";
                        else if (status.get("health") != null
                            && Set.of("CONNECTED", "DEGRADED", "DISCONNECTED").contains(status.get("health")))
                            health = status.get("health");
                        String reportedState = status.get("state");
                        // State and message are joined as "state: message", or either alone when
                        // the other is null.
                        message = reportedState == null
                            ? status.get("message")
                            : status.get("message") == null
                                ? reportedState
                                : reportedState + ": " + status.get("message");
                        // An unparseable since value is ignored and leaves since null.
                        try {
                            if (status.get("since") != null) since = Instant.parse(status.get("since"));
                        } catch (RuntimeException ignored) {}
                    } else {
                        // The instanceof pattern also rejects a null status, so a module without
                        // status falls through to the connector check.
                        ResourceStatus module = moduleStatus(invocation, type, id);
                        if (module instanceof ResourceStatus reported
                            && reported.metrics() != null
                            && reported.metrics().get("health") instanceof String moduleHealth
                            && Set.of("CONNECTED", "DEGRADED", "DISCONNECTED").contains(moduleHealth)) {
                            health = moduleHealth;
                            since = reported.since();
                            if (!"CONNECTED".equals(health)) message = reported.message();
                        } else {
                            // Last resort: ask the workspace connector for its health.
                            try {
                                // This may open a connector and reach the device; a failed open
                                // leaves only the failure code as message.
                                ConnectorAccess access = workspace.connector(invocation, id);
                                try {
                                    health = access.health(invocation).name();
                                    if (!"CONNECTED".equals(health))
                                        message = lastError(invocation, id);
                                } catch (Failure failed) {
                                    // A failed health call drops the cached connector so the next
                                    // listing opens a fresh one.
                                    workspace.discardConnector(id, access);
                                    message = failed.code().name();
                                }
                            } catch (Failure failed) {
                                message = failed.code().name();
                            }
                        }
                    }
                    result.add(new ConnectionSummary(
                        id, type, name, head.revision(), health, message, since
                    ));
                }
                if (page.size() < 1000) break;
                after = page.getLast().revision().content().resourceId();
            }
        }
        // Sorted by name, which falls back to the id string for unnamed connections; the copy is
        // immutable.
        result.sort(Comparator.comparing(ConnectionSummary::name));
        return List.copyOf(result);
    }

    private ResourceStatus moduleStatus(Invocation invocation, NamespacedId type, UUID id) {
        try {
            // Null when the module reports nothing for this id or throws.
            return resourceStatuses(invocation, type, List.of(id)).get(id);
        } catch (RuntimeException ignored) {
            // The list must render even when one module misbehaves.
            return null;
        }
    }

    /**
     * latencyMs covers opening the connector and the health call.
     */
    public record TestResult(boolean ok, String health, String message, long latencyMs) {}

    /**
        Opens a fresh connector for the saved configuration, checks its health and closes it
        again.
    */
    public TestResult testConnection(Invocation invocation, UUID id) {
        authorize(invocation, ConnectorProvider.READ, id);
        long started = System.nanoTime();
        try {
            // A fresh connector outside any workspace cache, closed by try-with-resources even
            // when health throws.
            try (ConnectorAccess access = openConnector(invocation, id)) {
                ConnectorProvider.Health health = access.health(invocation);
                // Nanoseconds to milliseconds by integer division: 2_500_000 ns gives 2 ms.
                long latency = (System.nanoTime() - started) / 1_000_000L;
                Map<String, String> status = connectionStatus(invocation, id);
                String message = status.get("state") == null
                    ? status.get("message")
                    : status.get("message") == null
                        ? status.get("state")
                        : status.get("state") + ": " + status.get("message");
                boolean connected = health == ConnectorProvider.Health.CONNECTED;
                // Surface the provider's own failure reason rather than a
                // generic health label when it reports one.
                if (!connected && message == null) {
                    message = lastError(invocation, id);
                }
                return new TestResult(connected, health.name(), message, latency);
            }
        } catch (Failure failure) {
            // A missing connection or a denied permission from the open or health call propagates,
            // so the caller sees that error rather than a failed test.
            if (failure.code() == Failure.Code.NOT_FOUND
                || failure.code() == Failure.Code.PERMISSION_DENIED)
                throw failure;
            // Any other failure is reported as a failed test.
            return new TestResult(false, "UNKNOWN",
                ResourceAdministration.message(failure),
                (System.nanoTime() - started) / 1_000_000L);
        }
    }

    /**
        The provider's last failure reason, read from the module's resource status.
        Null when there is none; never throws.
    */
    private String lastError(Invocation invocation, UUID id) {
        try {
            ResourceRevision head = store.head(id)
                .filter(revision -> !revision.retired())
                .orElse(null);
            if (head == null) return null;
            ResourceStatus status = resourceStatuses(
                invocation, head.content().typeId(), List.of(id)
            ).get(id);
            if (status == null) return null;
            Object reported = status.metrics() == null
                ? null : status.metrics().get("lastError");
            // The lastError metric wins when present, converted with toString; otherwise the
            // status message is used, which may also be null.
            return reported != null ? reported.toString() : status.message();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public ConnectorProvider.NodePage browse(
        Invocation invocation, Workspace workspace, UUID id, String nodeId,
        String continuation, int limit
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Errors from getting the connector propagate as they are; only an UNAVAILABLE error from
        // the browse itself drops the cached connector, and other codes keep it.
        ConnectorAccess access = workspace.connector(invocation, id);
        try {
            return access.browseNodes(invocation, nodeId, continuation, limit);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    public ConnectorTree.Result browseTree(
        Invocation invocation, Workspace workspace, UUID id,
        String nodeId, int max, int depth
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        ConnectorAccess access = workspace.connector(invocation, id);
        // Adapts the cached workspace connector to the device interface ConnectorTree walks, bound
        // to this invocation.
        ConnectorTree.Device device = new ConnectorTree.Device() {
            @Override public ConnectorProvider.NodePage browse(
                String node, String continuation, int pageLimit
            ) {
                return access.browseNodes(invocation, node, continuation, pageLimit);
            }

            @Override public void release(String continuation) {
                access.releaseContinuation(continuation);
            }

            @Override public List<ConnectorProvider.ReadResult> read(
                List<ConnectorProvider.Address> addresses
            ) {
                return access.read(invocation, addresses);
            }
        };
        try {
            return ConnectorTree.walk(
                device, nodeId, max, depth,
                System.nanoTime() + 120_000_000_000L
            );
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    /**
        Resolved point types for a selection of addresses, read from the connector itself.
    */
    public List<ConnectorTree.Point> pointTypes(
        Invocation invocation, Workspace workspace, UUID id,
        List<ConnectorProvider.Address> addresses
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        ConnectorAccess access = workspace.connector(invocation, id);
        try {
            // The adapter refuses browsing, so typesOf can resolve types only by reading the given
            // addresses.
            return ConnectorTree.typesOf(new ConnectorTree.Device() {
                @Override public ConnectorProvider.NodePage browse(
                    String node, String continuation, int pageLimit
                ) {
                    throw new Failure(Failure.Code.UNSUPPORTED, "No browse here");
                }

                @Override public void release(String continuation) {}

                @Override public List<ConnectorProvider.ReadResult> read(
                    List<ConnectorProvider.Address> reads
                ) {
                    return access.read(invocation, reads);
                }
            }, addresses);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    public List<ConnectorProvider.ReadResult> readAddresses(
        Invocation invocation, Workspace workspace, UUID id, List<String> addresses
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Reading live values requires both read and edit permission on the connection.
        authorize(invocation, ResourceAdministration.EDIT, id);
        // Between 1 and 20 addresses: an empty list or 21 entries is rejected before any connector
        // is opened.
        if (addresses.isEmpty() || addresses.size() > 20)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "addresses must hold 1 to 20 items");
        ConnectorAccess access = workspace.connector(invocation, id);
        List<ConnectorProvider.AddressCheck> checks = access.validate(invocation, addresses);
        List<ConnectorProvider.Address> normalized = new ArrayList<>();
        // One invalid address fails the whole request, naming the input and the connector's
        // diagnostic when it gives one.
        for (ConnectorProvider.AddressCheck check : checks) {
            if (check.normalized() == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    check.input() + ": " + (check.diagnostic() == null
                        ? "not an address" : check.diagnostic()));
            }
            normalized.add(check.normalized());
        }
        // Only a failed read drops the connector; a validation failure above leaves it cached.
        try {
            return access.read(invocation, normalized);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    public void releaseContinuation(
        Invocation invocation, Workspace workspace, UUID id, String continuation
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Looks only in the cache without opening anything, so after a discard or close this does
        // nothing.
        ConnectorAccess access = workspace.connectors.get(id);
        if (access != null) access.releaseContinuation(continuation);
    }

    public List<ConnectorProvider.AddressCheck> validateAddresses(
        Invocation invocation, Workspace workspace, UUID id, List<String> addresses
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Failures propagate without dropping the cached connector.
        return workspace.connector(invocation, id).validate(invocation, addresses);
    }

    /* Optional certificate hooks that a connector type may offer. */

    public static final NamespacedId CERTIFICATES_FAMILY = new NamespacedId(
        "com.rennerio.scadaops/connector-certificates"
    );

    /**
     * Empty when the connection is missing or retired; otherwise the certificate-family service
     * key found by method name for the connection's type, cast unchecked to Object.
     */
    @SuppressWarnings("unchecked")
    private Optional<ServiceKey<Object>> hook(UUID id, String method) {
        ResourceRevision head = store.head(id).filter(value -> !value.retired()).orElse(null);
        if (head == null) return Optional.empty();
        Optional<ServiceKey<Object>> key = coordinator.serviceKeyByMethod(
            CERTIFICATES_FAMILY, head.content().typeId(), method
        ).map(value -> (ServiceKey<Object>) value);
        return key;
    }

    private Object reflect(Object target, String name, Object... arguments) {
        // Takes the first public method with the given name and argument count; when several such
        // overloads exist, getMethods gives no fixed order.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name)
                || method.getParameterCount() != arguments.length) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, arguments);
            } catch (InvocationTargetException wrapped) {
                // Errors thrown by the target are unwrapped: a Failure or other runtime exception
                // propagates as it is, a checked exception becomes UNAVAILABLE.
                if (wrapped.getCause() instanceof Failure failure) throw failure;
                if (wrapped.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new Failure(Failure.Code.UNAVAILABLE, "Connector hook failed");
            } catch (ReflectiveOperationException | RuntimeException incompatible) {
                // Argument mismatches and access errors are reported as an incompatible hook, as
                // is the case where no method matches.
                throw new Failure(Failure.Code.UNSUPPORTED, "Connector hook is incompatible");
            }
        }
        throw new Failure(Failure.Code.UNSUPPORTED, "Connector hook is incompatible");
    }

    private static Map<String, String> stringMap(Object value) {
        // Anything but a Map gives an empty map; entries with a null key or value are dropped, and
        // the rest keep their order as strings.
        if (!(value instanceof Map<?, ?> map)) return Map.of();
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((key, item) -> {
            if (key != null && item != null) result.put(key.toString(), item.toString());
        });
        return result;
    }

}
