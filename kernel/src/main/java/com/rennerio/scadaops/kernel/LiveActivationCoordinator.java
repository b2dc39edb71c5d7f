/*
 * Replaces the deployed module set one generation at a time and recovers interrupted replacements
 * from a durable activation journal. An activation records PREPARED intent, builds a Generation,
 * disposes the old one, records QUIESCED, stages checkpoint migrations, starts modules, and then
 * commits checkpoints and COMMITTED in one journal transaction before making the new generation
 * current. Service entry points read the volatile current generation and state once, and refuse
 * unless a committed, admitted generation is RUNNING. Authority, the ownership token and the audit
 * chain are re-checked at each durable step. A failure after intent leaves the coordinator BLOCKED
 * until recover or abortBlocked.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

/** Canonical atomic generation replacement and journal-driven crash recovery. */
public final class LiveActivationCoordinator implements AutoCloseable {
    /**
     * Used only by deferToRestart, to warn that a committed deployment waits for a process
     * restart.
     */
    private static final System.Logger LOG =
            System.getLogger(LiveActivationCoordinator.class.getName());

    /**
     * Lifecycle gate read by every entry point. Only RUNNING admits service calls, and ACTIVATING
     * admits only the starting generation's registry. BLOCKED, STOPPED and ACTIVATING refuse new
     * activations, and STOPPED also refuses recovery.
     */
    public enum State { IDLE, ACTIVATING, RUNNING, BLOCKED, STOPPED }

    /**
     * Permission checked against the gateway module for preview, activation, recovery and the live
     * probe; it also names the activation audit events.
     */
    public static final NamespacedId ACTIVATE = new NamespacedId(
            "com.rennerio.scadaops/deployments.activate");
    /**
     * Permission required by abortBlocked, and used as the action of its audit events.
     */
    public static final NamespacedId RECONCILE = new NamespacedId(
            "com.rennerio.scadaops/deployments.reconcile");

    private final SqliteActivationJournal journal;
    private final DurableAudit audit;
    private final SessionAuthority authority;
    private final StandaloneOwnership ownership;
    private final StandaloneOwnership.Token token;
    private final ResourceStore resources;
    private final DeploymentAdmission admission;
    private final Clock clock;
    private final Duration timeout;
    /**
     * Copied once at construction. Each Generation builds its pools from it, and executionLoad
     * reports only the lanes present here.
     */
    private final Map<ManagedExecution.Lane, ManagedPools.Budget> budgets;
    /**
     * Written under the coordinator monitor, and also under the journal monitor at intent, commit
     * and close. Service paths read it without locks, so it is volatile.
     */
    private volatile State state = State.IDLE;
    /**
     * The committed generation serving calls. It is null before the first commit and while an old
     * generation is being disposed, and it is set only after the commit transaction succeeds.
     */
    private volatile Generation current;
    /**
     * Generations whose modules reported RESTART_REQUIRED during dispose. Their loaders and
     * packages stay open, and while the list is not empty, recover and abortBlocked refuse and
     * close fails.
     */
    private final List<Generation> retained = new ArrayList<>();
    /**
     * Operation id of the deployment this process committed. The live probe and checkpoint writes
     * require the journal's active entry to carry this id.
     */
    private UUID activeOperation;
    /**
     * May be null. When it is, no generation gets a Host, so watches, secrets, module invocations
     * and module principals are not provided.
     */
    private final LiveServices live;

    /**
     * One kernel-owned service with its key and descriptor, kept so it can be published into each
     * new generation's registry.
     */
    private record HostService(
            com.rennerio.scadaops.sdk.ServiceKey<?> key,
            Object service,
            com.rennerio.scadaops.sdk.ExtensionDescriptor descriptor) {}

    /**
     * Copy-on-write, so hostService can append while a Generation constructor iterates. A service
     * registered after a generation was built reaches only the generations built later.
     */
    private final List<HostService> hostServices =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Registers a kernel-owned service with every generation's registry. */
    public <T> void hostService(
            com.rennerio.scadaops.sdk.ServiceKey<T> key,
            T service,
            com.rennerio.scadaops.sdk.ExtensionDescriptor descriptor) {
        java.util.Objects.requireNonNull(key);
        java.util.Objects.requireNonNull(descriptor);
        // The service must be an instance of the key's contract class, so registries can hand it
        // out under that type. A null service also fails this check.
        if (!key.contract().isInstance(service)) {
            throw new IllegalArgumentException("Host service does not implement its contract");
        }
        // Duplicates are detected by key id, not by key identity. A second key with the same id
        // and a different contract still conflicts.
        if (hostServices.stream().anyMatch(
                e -> e.key().id().equals(key.id()))) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CONFLICT, "Host service already registered");
        }
        hostServices.add(new HostService(key, service, descriptor));
    }

    /**
     * Publishes every host service, in registration order, as one batch owned by the gateway
     * module id. With none registered, the registry is left untouched.
     */
    private void publishHostServices(ExtensionRegistry registry) {
        if (hostServices.isEmpty()) return;
        java.util.Map<com.rennerio.scadaops.sdk.ServiceKey<?>, Object> staged
                = new java.util.LinkedHashMap<>();
        java.util.List<com.rennerio.scadaops.sdk.ExtensionDescriptor> descriptors =
                new java.util.ArrayList<>();
        for (HostService host : hostServices) {
            staged.put(host.key(), host.service());
            descriptors.add(host.descriptor());
        }
        registry.publish("com.rennerio.scadaops.gateway", staged, descriptors, List.of());
    }

    private volatile ModuleWrites moduleWrites;
    private volatile DeviceWriteGuard deviceWrites;
    /**
     * The default supplier returns null, which means the runtime is allowed until a caller
     * installs another source.
     */
    private volatile Supplier<String> runtimeRefusal = () -> null;

    /** Sets the source of the runtime refusal reason; null means the runtime is allowed. */
    public void runtimeRefusal(Supplier<String> supplier) {
        runtimeRefusal = Objects.requireNonNull(supplier);
    }

    private String runtimeRefusal() {
        return runtimeRefusal.get();
    }

    /**
     * Called only by openConnector. A non-null refusal string becomes the message of the
     * UNAVAILABLE failure.
     */
    private void requireRuntime() {
        String refusal = runtimeRefusal();
        if (refusal != null) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, refusal);
        }
    }
    /**
     * Null until configured. Host.entitlements then falls back to an unprotected evaluation for
     * each module.
     */
    private volatile Function<String, com.rennerio.scadaops.sdk.entitlements.Entitlements>
            entitlements;

    /** Configures the entitlement source used by module hosts. */
    public void entitlements(
            Function<String, com.rennerio.scadaops.sdk.entitlements.Entitlements> source) {
        entitlements = source;
    }

    /** Sets the module write gate shared by every generation. */
    public void moduleWrites(ModuleWrites gate) {
        // Registries read this gate through a supplier rather than a copy, so a later call also
        // reaches generations already built.
        moduleWrites = gate;
    }

    /** Shares the device write guard across every generation. */
    public void deviceWrites(DeviceWriteGuard guard) {
        deviceWrites = guard;
    }

    /** Returns live module status when a generation is running. */
    public List<ModuleRuntime.Status> modules() {
        // Reports the status of whatever generation is current, even one that live has
        // de-admitted. The list is empty while no generation is installed, which includes the time
        // an old one is being disposed.
        Generation generation = current;
        return generation == null ? List.of() : generation.runtime.status();
    }

    /**
     * Builds the coordinator without live services, so its generations run modules with no Host.
     */
    public LiveActivationCoordinator(
            SqliteActivationJournal journal,
            DurableAudit audit,
            SessionAuthority authority,
            StandaloneOwnership ownership,
            StandaloneOwnership.Token token,
            ResourceStore resources,
            PackageRepository packages,
            Clock clock,
            Duration timeout,
            Map<ManagedExecution.Lane, ManagedPools.Budget> budgets) {
        this(journal, audit, authority, ownership, token, resources, packages,
                clock, timeout, budgets, null);
    }

    /** Creates fixed-owner admission for this installation. */
    public LiveActivationCoordinator(
            SqliteActivationJournal journal,
            DurableAudit audit,
            SessionAuthority authority,
            StandaloneOwnership ownership,
            StandaloneOwnership.Token token,
            ResourceStore resources,
            PackageRepository packages,
            Clock clock,
            Duration timeout,
            Map<ManagedExecution.Lane, ManagedPools.Budget> budgets,
            LiveServices live) {
        this.live = live;
        this.journal = java.util.Objects.requireNonNull(journal);
        this.audit = java.util.Objects.requireNonNull(audit);
        this.authority = java.util.Objects.requireNonNull(authority);
        this.ownership = java.util.Objects.requireNonNull(ownership);
        this.token = java.util.Objects.requireNonNull(token);
        this.resources = java.util.Objects.requireNonNull(resources);
        this.clock = java.util.Objects.requireNonNull(clock);
        this.timeout = java.util.Objects.requireNonNull(timeout);
        // Map.copyOf rejects a null map, null keys and null values, and fixes the budgets for
        // every later generation.
        this.budgets = Map.copyOf(budgets);
        // All control services must share one installation and one journal; otherwise construction
        // fails before any state is derived.
        if (audit.journal() != journal || !ownership.belongsTo(journal, authority)
                || !journal.installationId().equals(authority.installationId()))
            throw new IllegalArgumentException("Control services must share an installation/journal");
        // Admission resolves plans through its own registry, which is kept apart from every
        // generation's registry.
        ExtensionRegistry admissionRegistry =
                new ExtensionRegistry(authority, clock);
        this.admission = new DeploymentAdmission(resources,
                new ResourceRegistry(resources, clock, authority, admissionRegistry),
                packages, journal, authority, clock);
        // A journal with an active deployment, or with an unfinished PREPARED, QUIESCED or BLOCKED
        // entry, starts the coordinator BLOCKED. recover or abortBlocked must then run before
        // activate is accepted.
        if (journal.active().isPresent()
                || journal.entries().stream().anyMatch(entry -> entry.state()
                == SqliteActivationJournal.State.PREPARED
                || entry.state() == SqliteActivationJournal.State.QUIESCED
                || entry.state() == SqliteActivationJournal.State.BLOCKED))
            state = State.BLOCKED;
    }

    /**
     * The default listener ignores writes. The checkpoint write path calls the listener only after
     * its journal transaction has returned.
     */
    private volatile java.util.function.BiConsumer<String,
            com.rennerio.scadaops.sdk.checkpoints.Checkpoint> checkpointWritten =
            (module, checkpoint) -> {};
    /**
     * Set to true by dispose when a module needs a process restart, and never cleared within this
     * object.
     */
    private volatile boolean restartRequired;

    /** Publishes SDK checkpoint writes to local subscribers after durable commit. */
    void onCheckpointWritten(java.util.function.BiConsumer<String,
            com.rennerio.scadaops.sdk.checkpoints.Checkpoint> listener) {
        checkpointWritten = Objects.requireNonNull(listener);
    }

    /** Returns the number of committed generations. */
    public long generation() {
        // The counter grows only on an in-place commit. A deployment deferred to restart does not
        // increment it.
        return generations.get();
    }

    /** Returns the current lifecycle state. */
    public State state() {
        return state;
    }

    /** Reports whether module loaders are retained until process restart. */
    public boolean restartRequired() {
        return restartRequired;
    }

    /** A resolved resource revision within one generation, pinned by the plan or live. */
    private record Target(Generation generation,
                          ResourceRevision resource,
                          boolean pinned) {}
    /**
     * Holds the last successful read for each key: either id@revision for a pinned revision, or
     * the bare id for the head. Each successful read replaces the entry.
     */
    private final java.util.concurrent.ConcurrentHashMap<String,
            Optional<ResourceRevision>> lastReads
            = new java.util.concurrent.ConcurrentHashMap<>();

    /** Reads and remembers a revision; falls back to the last known value when the store is unavailable. */
    private Optional<ResourceRevision> lastRead(
            String key, java.util.function.Supplier<Optional<
                    ResourceRevision>> read) {
        try {
            Optional<ResourceRevision> value = read.get();
            lastReads.put(key, value);
            return value;
        } catch (com.rennerio.scadaops.sdk.Failure failure) {
            if (failure.code() != com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE
                    && failure.code() != com.rennerio.scadaops.sdk.Failure.Code.TIMEOUT)
                throw failure;
            // Only UNAVAILABLE and TIMEOUT fall back. An empty Optional read earlier is also
            // returned as the fallback, so a pinned lookup can then end in NOT_FOUND.
            Optional<ResourceRevision> known
                    = lastReads.get(key);
            // With no earlier read for this key there is nothing to fall back to, so the store
            // failure propagates.
            if (known == null) throw failure;
            return known;
        }
    }

    /**
     * Resolves the revision a call acts on. A resource pinned by the current plan uses its exact
     * revision. Otherwise the head is used, but only if it is not retired and its type is
     * published by this generation with LIVE activation. For example, an id absent from
     * plan.resources() whose head type is published with a different activation yields NOT_FOUND,
     * as does an unpublished type.
     */
    private Target target(
            Invocation invocation,
            NamespacedId permission,
            UUID resourceId) {
        // Copied into a local first, so every check and the returned Target refer to one
        // generation even if an activation swaps current meanwhile.
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "No live deployment");
        }
        // Authorization is per resource, against the gateway module, and the ownership token must
        // still be held afterwards.
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", permission, resourceId);
        ownership.require(token);
        Digest revision =
                candidate.plan.resources().get(resourceId);
        if (revision != null) {
            // The cache key joins the id and the revision hex, so each pinned revision has a
            // fallback entry separate from the head entry.
            return new Target(candidate, lastRead(resourceId + "@" + revision.hex(),
                    () -> resources.revision(resourceId, revision)).orElseThrow(() ->
                    new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                            "Pinned resource missing")), true);
        }
        ResourceRevision head =
                lastRead(resourceId.toString(), () -> resources.head(resourceId))
                .filter(value -> !value.retired()).orElseThrow(() ->
                new com.rennerio.scadaops.sdk.Failure(
                        com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                        "Resource is not pinned or live"));
        boolean liveType = candidate.registry.publishedType(
                head.content().typeId(), head.content().schemaVersion()).map(type ->
                type.type().activation()
                        == ResourceType.Activation.LIVE)
                .orElse(false);
        if (!liveType) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                "Resource is not pinned in this deployment");
        return new Target(candidate, head, false);
    }

    /**
     * The admission supplier handed to the registry closes over this generation and re-reads head
     * retirement through lastRead. It turns false once another generation is current, the
     * generation is de-admitted, the state leaves RUNNING, or the resource head is retired. The
     * head check also applies to pinned targets.
     */
    private <T> ExtensionRegistry.HostService<T> service(Target target,
            com.rennerio.scadaops.sdk.ServiceKey<T> key, UUID resourceId) {
        Generation candidate = target.generation();
        return candidate.registry.hostService(key, resourceId,
                () -> current == candidate && candidate.admitted
                && state == State.RUNNING && lastRead(
                resourceId.toString(), () -> resources.head(resourceId))
                .map(head -> !head.retired()).orElse(false));
    }

    public ConnectorAccess openConnector(
            Invocation invocation,
            com.rennerio.scadaops.sdk.ServiceKey<
                    com.rennerio.scadaops.sdk.connectors.ConnectorProvider> key,
            UUID resourceId) {
        // Only the connector READ permission is accepted. A key carrying any other permission is
        // refused before authorization.
        if (!key.permission().equals(
                com.rennerio.scadaops.sdk.connectors.ConnectorProvider.READ))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                    "Connector permission mismatch");
        Target target = target(invocation, key.permission(), resourceId);
        // Of the resource-backed open methods, only connector access checks the runtime refusal up
        // front. The returned access is also given the device write guard and the refusal source.
        requireRuntime();
        var resource = target.resource().content();
        return ConnectorAccess.open(
                service(target, key, resourceId), invocation,
                new com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Connection(resourceId,
                        resource.typeId(), target.resource().revision(), resource.bodyJson()),
                target.pinned()).guarded(deviceWrites, this::runtimeRefusal);
    }

    public SignalAccess openSignals(
            Invocation invocation,
            com.rennerio.scadaops.sdk.ServiceKey<
                    com.rennerio.scadaops.sdk.signals.SignalProvider> key,
            UUID resourceId) {
        if (!key.permission().equals(com.rennerio.scadaops.sdk.signals.SignalProvider.READ))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                    "Signal permission mismatch");
        // Signals follow the connector path without the runtime refusal check, and the pinned flag
        // from the Target is passed on.
        Target target = target(invocation, key.permission(), resourceId);
        return SignalAccess.open(
                service(target, key, resourceId), authority, invocation,
                new com.rennerio.scadaops.sdk.signals.SignalProvider.Provider(resourceId,
                        target.resource().revision(), target.resource().content().bodyJson()),
                target.pinned());
    }

    /**
     * Opens a signal provider that is not backed by a stored resource.
     */
    public SignalAccess openBuiltInSignals(
            Invocation invocation, com.rennerio.scadaops.sdk.ServiceKey<
            com.rennerio.scadaops.sdk.signals.SignalProvider> key, UUID providerId,
            Digest revision, String body) {
        if (!key.permission().equals(com.rennerio.scadaops.sdk.signals.SignalProvider.READ))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                    "Signal permission mismatch");
        // Without a stored resource there is nothing to pin or retire. The admission supplier
        // checks only the generation, its admission and the state, and the access is opened
        // unpinned with the revision and body the caller gave.
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted)
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "No live deployment");
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", key.permission(),
                providerId);
        ownership.require(token);
        var service = candidate.registry.hostService(key, providerId,
                () -> current == candidate && candidate.admitted && state == State.RUNNING);
        return SignalAccess.open(service, authority,
                invocation, new com.rennerio.scadaops.sdk.signals.SignalProvider.Provider(
                        providerId, revision, body), false);
    }

    /** Adapts a kernel-owned in-process provider. */
    public SignalAccess openKernelSignals(
            Invocation invocation, com.rennerio.scadaops.sdk.ServiceKey<
            com.rennerio.scadaops.sdk.signals.SignalProvider> key,
            com.rennerio.scadaops.sdk.signals.SignalProvider implementation,
            com.rennerio.scadaops.sdk.signals.SignalProvider.Provider provider) {
        if (!key.permission().equals(com.rennerio.scadaops.sdk.signals.SignalProvider.READ))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                    "Signal permission mismatch");
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted)
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "No live deployment");
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", key.permission(),
                provider.resourceId());
        ownership.require(token);
        // The caller's implementation is registered as a kernel service for this generation rather
        // than looked up among module publications. Authorization uses the provider's resource id.
        var service = candidate.registry.kernelService(key, implementation,
                provider.resourceId(),
                () -> current == candidate && candidate.admitted && state == State.RUNNING);
        return SignalAccess.open(service,
                authority, invocation, provider, false);
    }

    public HistoryAccess openHistory(
            Invocation invocation,
            com.rennerio.scadaops.sdk.ServiceKey<
                    com.rennerio.scadaops.sdk.history.HistoryProvider> key,
            UUID resourceId) {
        // History accepts either READ or INGEST, and the chosen permission is passed on to the
        // opened access.
        if (!key.permission().equals(com.rennerio.scadaops.sdk.history.HistoryProvider.READ)
                && !key.permission().equals(com.rennerio.scadaops.sdk.history.HistoryProvider.INGEST))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                    "History permission mismatch");
        Target target = target(invocation, key.permission(), resourceId);
        return HistoryAccess.open(
                service(target, key, resourceId), authority, invocation,
                new com.rennerio.scadaops.sdk.history.HistoryProvider.Provider(resourceId,
                        target.resource().revision(), target.resource().content().bodyJson()),
                key.permission());
    }

    public HistoryAnalysisAccess openHistoryAnalysis(
            Invocation invocation,
            com.rennerio.scadaops.sdk.ServiceKey<
                    com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider> key,
            UUID resourceId) {
        // History analysis accepts only QUERY, and reuses the history provider descriptor for the
        // resolved revision.
        if (!key.permission().equals(
                com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.QUERY))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                    "History analysis permission mismatch");
        Target target = target(invocation, key.permission(), resourceId);
        return HistoryAnalysisAccess.open(
                service(target, key, resourceId), authority, invocation,
                new com.rennerio.scadaops.sdk.history.HistoryProvider.Provider(resourceId,
                        target.resource().revision(), target.resource().content().bodyJson()));
    }

    public <T, R> R call(
            Invocation invocation,
            com.rennerio.scadaops.sdk.ServiceKey<T> key,
            UUID resourceId,
            java.util.function.Function<T, R> action) {
        // Generic path: the key's own permission is authorized against the target resource, and
        // the action runs through the registry's host service.
        Target target = target(invocation, key.permission(), resourceId);
        return service(target, key, resourceId).call(invocation, action);
    }

    /**
     * Calls a host service with no resource target.
     */
    public <T, R> R callModule(
            Invocation invocation, com.rennerio.scadaops.sdk.ServiceKey<T> key,
            java.util.function.Function<T, R> action) {
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted)
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "No live deployment");
        // Without a resource, authorization passes a null resource, and the admission supplier
        // below leaves out the head retirement check.
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", key.permission(), null);
        ownership.require(token);
        var service = candidate.registry.hostService(key, null,
                () -> current == candidate && candidate.admitted && state == State.RUNNING);
        return service.call(invocation, action);
    }

    /** Direct-target keys for one service family. */
    public <T> List<com.rennerio.scadaops.sdk.ServiceKey<T>> serviceKeys(
            NamespacedId family, Class<T> contract) {
        // Walks every published type and keeps the first key found for each key id. A key serving
        // several types therefore appears once, in published-type order. The result is empty
        // unless a committed generation is running.
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted) return List.of();
        Map<NamespacedId, com.rennerio.scadaops.sdk.ServiceKey<T>> keys =
                new java.util.LinkedHashMap<>();
        for (ExtensionRegistry.PublishedType type : candidate.registry.publishedTypes())
            candidate.registry.findKey(family, type.type().typeId(), contract)
                    .ifPresent(key -> keys.putIfAbsent(key.id(), key));
        return List.copyOf(keys.values());
    }

    /** Everything the current generation published for one contract. */
    public <T> List<ExtensionRegistry.OwnedKey<T>> ownedServiceKeys(Class<T> contract) {
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted) return List.of();
        return candidate.registry.ownedKeys(contract);
    }

    /** Configured budget beside the lane's current metrics. */
    public record LaneLoad(ManagedPools.Budget budget, ManagedPools.Metrics metrics) {}

    /**
     * Unlike the service paths, this does not require RUNNING; it reports on any generation that
     * is still current. Lanes without a configured budget are skipped.
     */
    public Map<ManagedExecution.Lane, LaneLoad> executionLoad() {
        Generation candidate = current;
        if (candidate == null) return Map.of();
        Map<ManagedExecution.Lane, LaneLoad> load =
                new java.util.EnumMap<>(ManagedExecution.Lane.class);
        for (ManagedExecution.Lane lane : ManagedExecution.Lane.values()) {
            ManagedPools.Budget budget = budgets.get(lane);
            if (budget == null) continue;
            try {
                load.put(lane, new LaneLoad(budget, candidate.pools.metrics(lane)));
            } catch (RuntimeException unbounded) {
                // A lane whose metrics cannot be read is omitted.
            }
        }
        return load;
    }

    /**
     * Exposes target resolution on its own, with the same authorization, ownership and pinning
     * rules, without opening a service.
     */
    public ResourceRevision resolved(
            Invocation invocation,
            NamespacedId permission,
            UUID resourceId) {
        return target(invocation, permission, resourceId).resource();
    }

    public <T> Optional<com.rennerio.scadaops.sdk.ServiceKey<T>> serviceKey(
            NamespacedId family,
            NamespacedId typeId,
            Class<T> contract) {
        Generation candidate = current;
        // Key lookup is not authorized here; only the state and the generation's admission gate
        // it.
        return state == State.RUNNING && candidate != null && candidate.admitted
                ? candidate.registry.findKey(family, typeId, contract) : Optional.empty();
    }

    /** Finds a service key by family, type and method. */
    public Optional<com.rennerio.scadaops.sdk.ServiceKey<?>> serviceKeyByMethod(
            NamespacedId family, NamespacedId typeId, String methodId) {
        Generation candidate = current;
        return state == State.RUNNING && candidate != null && candidate.admitted
                ? candidate.registry.findKeyByMethod(family, typeId, methodId) : Optional.empty();
    }

    /**
     * The returned catalog captures this generation's registry, so it keeps answering from that
     * registry even after a later activation replaces the generation.
     */
    public TypeCatalog catalog() {
        Generation candidate = current;
        if (state != State.RUNNING || candidate == null || !candidate.admitted)
            return TypeCatalog.EMPTY;
        ExtensionRegistry registry = candidate.registry;
        return new TypeCatalog() {
            @Override public List<ExtensionRegistry.PublishedType> types() {
                return registry.publishedTypes();
            }
            @Override public java.util.Optional<ExtensionRegistry.PublishedType> type(
                    NamespacedId id, Integer version) {
                // A null version uses the one-argument lookup; any other value requests that exact
                // schema version.
                return version == null ? registry.publishedType(id)
                        : registry.publishedType(id, version);
            }
            @Override public Optional<java.util.Set<UUID>> validate(
                    NamespacedId id, int version, String body) {
                return registry.validateResource(id, version, body);
            }
            @Override public Optional<java.util.Set<UUID>> validate(
                    NamespacedId id, int version, UUID resourceId, String body,
                    ResourceLookup lookup) {
                return registry.validateResource(id, version, resourceId, body, lookup);
            }
        };
    }

    /**
     * The provider map is copied once and limited to 256 entries. Each routed call goes through
     * openSignals, so generation, authorization and pinning are checked per call, not when the
     * router is built.
     */
    public SignalRouter signals(
            Map<UUID, com.rennerio.scadaops.sdk.ServiceKey<
                    com.rennerio.scadaops.sdk.signals.SignalProvider>> providers) {
        Map<UUID, com.rennerio.scadaops.sdk.ServiceKey<
                com.rennerio.scadaops.sdk.signals.SignalProvider>> selected = Map.copyOf(providers);
        if (selected.size() > 256)
            throw new IllegalArgumentException("Provider routing bound exceeded");
        return new SignalRouter((invocation, id) -> {
            var key = selected.get(id);
            if (key == null) throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                    "Signal provider not registered");
            return openSignals(invocation, key, id);
        }, clock);
    }

    /**
     * Packages are resolved only for the length of the preview. The review runs inside a journal
     * transaction with no expected digest and without requiring compatibility, so an incompatible
     * checkpoint report is returned rather than thrown. The returned JSON embeds the digest that
     * activateReviewed must later receive.
     */
    public synchronized String preview(Invocation invocation, ActivationPlan plan)
            throws IOException {
        require(invocation, ACTIVATE);
        try (DeploymentAdmission.Resolved resolved = admission.resolvePackages(plan)) {
            // The deadline is checked after resolution, so an expired invocation does no journal
            // work.
            invocation.check(clock);
            return journal.atomic(connection ->
                    review(invocation, plan, resolved, null, false).canonicalJson());
        }
    }

    public synchronized void activateReviewed(
            Invocation invocation, UUID operation, UUID parent,
            ActivationPlan plan, Digest reviewDigest) throws IOException {
        // The digest from preview is required. Activation fails as stale if the actor, policy
        // revision, ownership epoch, installation or checkpoint report differ from what was
        // reviewed.
        activateInternal(invocation, operation, parent, plan,
                Objects.requireNonNull(reviewDigest));
    }

    public synchronized void activate(
            Invocation invocation, UUID operation, UUID parent, ActivationPlan plan)
            throws IOException {
        // With no digest, activation checks checkpoint compatibility directly instead of matching
        // a review.
        activateInternal(invocation, operation, parent, plan, null);
    }

    /**
     * Re-verifies authorization, ownership, resolved packages and pinned resources between the
     * durable steps, because any of them can change while old modules stop and new ones start.
     * Before intent is recorded, a failure only releases the packages. After that, every failure
     * ends BLOCKED with both generations disposed.
     */
    private void activateInternal(
            Invocation invocation, UUID operation, UUID parent, ActivationPlan plan,
            Digest expectedReview) throws IOException {
        require(invocation, ACTIVATE);
        // Only IDLE and RUNNING may start an activation. Replacing a running deployment is
        // allowed, but a BLOCKED coordinator must go through recover or abortBlocked first.
        if (state == State.BLOCKED || state == State.STOPPED
                || state == State.ACTIVATING) throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.CONFLICT, "Gateway activation/recovery is blocked");
        // Operation ids act as idempotency keys: an id already in the journal, in any state, is
        // refused instead of run again.
        if (journal.entries().stream().anyMatch(entry -> entry.operationId().equals(operation)))
            throw new com.rennerio.scadaops.sdk.Failure(com.rennerio.scadaops.sdk.Failure.Code.CONFLICT,
                    "Operation already recorded; inspect its receipt");
        // Resolution happens before the try, so a resolution failure needs no cleanup. From here
        // on, the catch closes the resolved packages unless a Generation has taken them over.
        DeploymentAdmission.Resolved resolved = admission.resolvePackages(plan);
        Generation next = null;
        boolean intent = false;
        // The policy revision is captured once and stamped on every audit event of this operation,
        // even if policy changes during the activation.
        long revision = authority.policyRevision(invocation);
        try {
            // Validate authority and checkpoint compatibility before any durable intent.
            require(invocation, ACTIVATE);
            // This pre-intent check avoids recording PREPARED for a plan that would be refused
            // anyway. The same check is repeated inside the transaction below.
            if (expectedReview != null)
                review(invocation, plan, resolved, expectedReview, true);
            else requireCompatible(
                    CheckpointPreflight.inspect(journal, plan, resolved.candidates()));
            // Durably record the intended operation before the candidate generation is built.
            synchronized (journal) {
                // If this transaction throws, intent stays false. The catch then blocks only for
                // an INDETERMINATE failure and otherwise just releases the packages.
                journal.atomic(connection -> {
                    requireChecked(invocation, ACTIVATE);
                    if (expectedReview != null)
                        review(invocation, plan, resolved, expectedReview, true);
                    else requireCompatible(CheckpointPreflight.inspect(
                            journal, plan, resolved.candidates()));
                    audit.append(event(
                            invocation, operation, ACTIVATE, "intent", "accepted",
                            revision, plan, "PREPARED"));
                    // The parent id is stored with the PREPARED entry; recover passes the
                    // previously active operation here.
                    journal.prepare(operation, parent, plan);
                    return null;
                });
                intent = true;
                state = State.ACTIVATING;
            }
            // Building the generation already creates pools, registry, host and module runtime and
            // ensures module principals, but nothing is current or admitted yet.
            next = new Generation(resolved, plan);
            // Prepare the candidate before the outgoing generation closes.
            next.runtime.prepareForActivation(resolved.candidates());
            // Pinned resources must still validate before the old generation closes.
            next.runtime.validatePreparedResources(readResources(plan));
            // Checked once more just before the running deployment is torn down.
            require(invocation, ACTIVATE);
            if (current != null) {
                Generation old = current;
                // Clearing current first makes every service path answer UNAVAILABLE while the old
                // modules shut down, instead of reaching a closing generation.
                current = null;
                try {
                    dispose(old);
                } catch (Failure failed) {
                    // Only the retained-for-restart failure from dispose is deferred. Any other
                    // disposal failure falls through to the blocking catch.
                    if (!retained.contains(old)) throw failed;
                    // Deferral commits the plan for the next restart and returns without starting
                    // the candidate, leaving the state BLOCKED.
                    deferToRestart(invocation, operation, plan, revision, next, failed);
                    return;
                }
            }
            // Durably record that the outgoing generation is quiesced.
            journal.atomic(connection -> {
                // Runs only after the old generation is gone, so QUIESCED in the journal means no
                // previous modules are running.
                journal.transition(operation, SqliteActivationJournal.State.PREPARED,
                        SqliteActivationJournal.State.QUIESCED);
                audit.append(event(
                        invocation, operation, new NamespacedId(
                                "com.rennerio.scadaops/deployments.quiesce"),
                        "outcome", "succeeded", revision, plan, "QUIESCED"));
                return null;
            });
            // Pinned revisions are re-read because they may have been removed or retired while the
            // old generation was shutting down.
            next.runtime.validatePreparedResources(readResources(plan));
            require(invocation, ACTIVATE);
            resolved.candidates();
            // This report is the reference the commit transaction compares against. With a review
            // digest, building it also re-proves that the review still matches.
            CheckpointPreflight.Report startReport = expectedReview == null
                    ? CheckpointPreflight.inspect(journal, plan, resolved.candidates())
                    : review(invocation, plan, resolved, expectedReview, true).report();
            requireCompatible(startReport);
            // Stage checkpoint migrations while still quiesced, before modules start.
            next.stageCheckpoints(invocation);
            // While starting, the registry admits calls only as long as activation is in progress.
            next.starting = true;
            // The callback handed to startPrepared repeats the authorization and package checks,
            // so they can also run while modules start.
            next.runtime.startPrepared(() -> {
                require(invocation, ACTIVATE);
                resolved.candidates();
            });
            require(invocation, ACTIVATE);
            // Verify every prepared package and pinned revision again after startup and before
            // the final owner/policy check and commit boundary.
            resolved.candidates();
            readResources(plan);
            // Commit runs under the journal monitor, like intent, so state and current change
            // inside the same critical section that records COMMITTED.
            synchronized (journal) {
                Generation committing = next;
                // Authority is re-checked in the same transaction that records COMMITTED.
                journal.atomic(connection -> {
                    requireChecked(invocation, ACTIVATE);
                    // The committing preflight must match the one checked before start.
                    resolved.candidates();
                    CheckpointPreflight.Report commitReport = expectedReview == null
                            ? CheckpointPreflight.inspect(
                            journal, plan, resolved.candidates())
                            : review(invocation, plan, resolved, expectedReview, true).report();
                    requireCompatible(commitReport);
                    // A digest mismatch means checkpoint state or contracts moved between start
                    // and commit. The transaction then rolls back and nothing is committed.
                    if (!startReport.digest().equals(commitReport.digest()))
                        throw new com.rennerio.scadaops.sdk.Failure(
                                com.rennerio.scadaops.sdk.Failure.Code.CONFLICT,
                                "Checkpoint preflight changed during activation");
                    // Checkpoint transitions commit in the same transaction as the deployment.
                    committing.commitCheckpoints(operation, invocation);
                    // This final authorization runs after the checkpoint transitions, inside the
                    // same transaction, so a revocation seen here undoes those transitions as
                    // well.
                    requireChecked(invocation, ACTIVATE);
                    resolved.candidates();
                    journal.transition(operation, SqliteActivationJournal.State.QUIESCED,
                            SqliteActivationJournal.State.COMMITTED);
                    audit.append(event(
                            invocation, operation, ACTIVATE, "outcome", "succeeded",
                            revision, plan, "COMMITTED"));
                    return null;
                });
                // Clearing the overlay switches checkpoint reads from the staged migrations to the
                // committed store rows.
                committing.checkpointOverlay = null;
                // Order matters here. current, activeOperation and RUNNING are set before
                // admitted, so service paths keep refusing until the last flag flips. generations
                // is bumped only for this in-place commit.
                current = committing;
                activeOperation = operation;
                state = State.RUNNING;
                next.admitted = true;
                generations.incrementAndGet();
            }
            // Watches registered during startup attach only after commit.
            if (next.host != null) next.host.open();
        } catch (IOException | RuntimeException exception) {
            // Before intent, only an INDETERMINATE failure is treated as possibly durable. After
            // intent, every failure counts as blocking, including one after COMMITTED such as a
            // failing host open.
            if (intent || exception instanceof Failure failure
                    && failure.code() == Failure.Code.INDETERMINATE) {
                state = State.BLOCKED;
                // The disposed flag keeps a candidate from being disposed twice, for example when
                // deferral disposed it and its journal transaction then failed.
                if (next != null && !next.disposed) {
                    try { dispose(next); } catch (IOException | RuntimeException nested) {
                        exception.addSuppressed(nested); }
                }
                // The outgoing generation may still be current; close it as well.
                if (current != null) {
                    Generation old = current;
                    current = null;
                    try { dispose(old); } catch (IOException | RuntimeException nested) {
                        exception.addSuppressed(nested); }
                }
                // A failure to record BLOCKED is attached to the original exception instead of
                // replacing it; the in-memory state is already BLOCKED.
                try {
                    journal.atomic(connection -> {
                        SqliteActivationJournal.Entry entry = journal.entries().stream()
                                .filter(candidate -> candidate.operationId().equals(operation))
                                .findFirst().orElseThrow();
                        // Only a PREPARED or QUIESCED entry moves to BLOCKED. A COMMITTED entry
                        // keeps its state, while the indeterminate audit event is appended in
                        // either case.
                        if (entry.state() == SqliteActivationJournal.State.PREPARED
                                || entry.state() == SqliteActivationJournal.State.QUIESCED)
                            journal.transition(operation, entry.state(),
                                    SqliteActivationJournal.State.BLOCKED);
                        audit.append(event(
                                invocation, operation, ACTIVATE, "outcome", "indeterminate",
                                revision, plan, "BLOCKED"));
                        return null;
                    });
                } catch (RuntimeException durableBlockFailure) {
                    exception.addSuppressed(durableBlockFailure);
                }
            }
            // Once a generation owns the resolved packages, only its disposal releases them.
            if (next == null) {
                // Closing failures are suppressed onto the original exception, which is always
                // rethrown.
                try { resolved.close(); } catch (IOException nested) {
                    exception.addSuppressed(nested); }
            }
            throw exception;
        }
    }

    /** Commits the new deployment for the next restart when the running modules cannot unload. */
    private void deferToRestart(
            Invocation invocation, UUID operation, ActivationPlan plan, long policy,
            Generation prepared, Failure failure) throws IOException {
        LOG.log(System.Logger.Level.WARNING,
                () -> "The running modules could not unload; the new deployment is committed"
                        + " and starts after a restart: operation=" + operation, failure);
        // The unstarted candidate is unloaded too. If it also retains loaders, dispose has already
        // added it to the retained list and set restartRequired, so the failure is only logged.
        try { dispose(prepared); } catch (IOException | RuntimeException disposeFailure) {
            LOG.log(System.Logger.Level.WARNING,
                    "The prepared generation could not unload either; it is retained until"
                            + " restart", disposeFailure);
        }
        // Both transitions run in one transaction, taking the entry from PREPARED straight to
        // COMMITTED, so it never stays QUIESCED with no generation running.
        journal.atomic(connection -> {
            requireChecked(invocation, ACTIVATE);
            journal.transition(operation, SqliteActivationJournal.State.PREPARED,
                    SqliteActivationJournal.State.QUIESCED);
            journal.transition(operation, SqliteActivationJournal.State.QUIESCED,
                    SqliteActivationJournal.State.COMMITTED);
            audit.append(event(invocation, operation, ACTIVATE, "outcome",
                    "succeeded", policy, plan, "RESTART_REQUIRED"));
            return null;
        });
        // activeOperation names the committed plan, but the state stays BLOCKED and current stays
        // null. Nothing serves calls, and recover refuses while loaders are retained.
        activeOperation = operation;
        state = State.BLOCKED;
    }

    /** Checkpoint diagnostics plus the exact confirmation evidence reviewed by the operator. */
    private record Review(String canonicalJson, Digest digest,
            CheckpointPreflight.Report report) {}

    /**
     * Builds the evidence an operator confirms: the checkpoint report plus actor, policy revision,
     * ownership epoch and installation, digested before reviewDigest is added to the body. A
     * change to any of these alters the digest; a policy revision moving from 7 to 8 makes
     * activateReviewed fail as stale. Grants are checked both before and after the build, so a
     * revocation during it is caught.
     */
    private Review review(Invocation invocation, ActivationPlan plan,
            DeploymentAdmission.Resolved resolved, Digest expectedDigest,
            boolean requireGeneration) {
        requireChecked(invocation, ACTIVATE);
        java.util.List<ModuleRuntime.Candidate> candidates = resolved.candidates();
        CheckpointPreflight.Report report = CheckpointPreflight.inspect(
                journal, plan, candidates);
        // Reading checkpoints needs READ on every module in the report. Each candidate that
        // declares a checkpoint contract also needs WRITE, since activation may migrate its
        // checkpoints.
        for (String module : report.modules())
            authority.authorizeChecked(invocation, module,
                    com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints.READ, null);
        for (ModuleRuntime.Candidate candidate : candidates)
            if (candidate.checkpointContract() != null)
                authority.authorizeChecked(invocation, candidate.descriptor().id(),
                        com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints.WRITE, null);
        com.fasterxml.jackson.databind.JsonNode body =
                CanonicalJson.object(
                CanonicalJson.encode(
                java.util.Map.of(
                "formatVersion", 1,
                "actorId", invocation.actorId().toString(),
                "policyRevision", authority.policyRevision(invocation),
                "ownershipEpoch", token.epoch(),
                "installationId", journal.installationId().toString(),
                "report", CanonicalJson.object(
                        report.canonicalJson()))));
        Digest digest =
                CanonicalJson.digestObject(body.toString());
        // Re-check owner, policy, packages and module grants after building the review.
        requireChecked(invocation, ACTIVATE);
        resolved.candidates();
        for (String module : report.modules())
            authority.authorizeChecked(invocation, module,
                    com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints.READ, null);
        for (ModuleRuntime.Candidate candidate : candidates)
            if (candidate.checkpointContract() != null)
                authority.authorizeChecked(invocation, candidate.descriptor().id(),
                        com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints.WRITE, null);
        // Staleness is checked only when a digest is supplied; preview passes null.
        if (expectedDigest != null && !expectedDigest.equals(digest))
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CONFLICT, "Activation review is stale");
        // Preview passes false, so an incompatible report still yields reviewable JSON.
        if (requireGeneration) requireCompatible(report);
        ((com.fasterxml.jackson.databind.node.ObjectNode) body)
                .put("reviewDigest", digest.hex());
        return new Review(
                CanonicalJson.canonicalObject(body.toString()),
                digest, report);
    }

    private static void requireCompatible(CheckpointPreflight.Report report) {
        if (!report.compatible())
            throw new Failure(Failure.Code.UNSUPPORTED, "Checkpoint preflight blocks activation");
    }

    /**
     * Closes the deployment gate under the journal monitor, without touching the current
     * generation or any journal entry.
     */
    synchronized void recoveryOnly() {
        synchronized (journal) { state = State.BLOCKED; }
    }

    /**
     * Replays the journal's active deployment into an empty host. Interrupted entries reported by
     * recoverInterrupted are audited and leave the coordinator BLOCKED. Otherwise the state
     * becomes IDLE, and if an active entry exists a new activation runs with the recovery id as
     * its operation and the active entry's id as its parent.
     */
    public synchronized void recover(Invocation invocation, UUID recovery) throws IOException {
        require(invocation, ACTIVATE);
        // A current generation or retained loaders mean modules may still be loaded, so recovery
        // refuses rather than start a second set.
        if (current != null || !retained.isEmpty() || state == State.STOPPED)
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CONFLICT, "Recovery requires a clean host");
        long revision = authority.policyRevision(invocation);
        boolean blocked = journal.atomic(connection -> {
            var interrupted = journal.recoverInterrupted();
            if (!interrupted.isEmpty())
                audit.append(new DurableAudit.Event(recovery, invocation.actorId(),
                        invocation.correlationId(), new NamespacedId(
                        "com.rennerio.scadaops/deployments.recovery"), "outcome",
                        "indeterminate", token.epoch(), revision, Map.of("state", "BLOCKED")));
            return !interrupted.isEmpty();
        });
        if (blocked) { state = State.BLOCKED; return; }
        // Recovery replays the journal's active plan, never one supplied by the caller.
        Optional<SqliteActivationJournal.Entry> active = journal.active();
        state = State.IDLE;
        // With no active entry the coordinator simply becomes IDLE, ready for a first activation.
        if (active.isPresent()) try {
            activate(invocation, recovery,
                    active.get().operationId(), active.get().plan());
        } catch (IOException | RuntimeException replayFailure) {
            // A failed replay must leave the deployment gate closed.
            state = State.BLOCKED;
            throw replayFailure;
        }
    }

    /** Aborts a blocked activation after operator reconciliation. */
    public synchronized void abortBlocked(Invocation invocation, UUID reconciliation) {
        require(invocation, RECONCILE);
        // Reconciliation requires no current or retained generation and a BLOCKED coordinator, so
        // it cannot discard an entry whose modules are still loaded.
        if (current != null || !retained.isEmpty() || state != State.BLOCKED)
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CONFLICT, "Restart or lifecycle cleanup required before reconciliation");
        long revision = authority.policyRevision(invocation);
        journal.atomic(connection -> {
            audit.append(new DurableAudit.Event(reconciliation, invocation.actorId(),
                    invocation.correlationId(), RECONCILE, "intent", "accepted", token.epoch(),
                    revision, Map.of("reason", "operator-confirmed-lifecycle-reconciliation")));
            // The reconciliation id is the journal operation moved from BLOCKED to ABORTED, so it
            // must be the id of the blocked entry. The intent and outcome events share this
            // transaction.
            journal.transition(reconciliation, SqliteActivationJournal.State.BLOCKED,
                    SqliteActivationJournal.State.ABORTED);
            audit.append(new DurableAudit.Event(reconciliation, invocation.actorId(),
                    invocation.correlationId(), RECONCILE, "outcome", "succeeded",
                    token.epoch(), revision, Map.of("state", "ABORTED")));
            return null;
        });
        // Stay blocked while an active deployment still needs recovery.
        state = journal.active().isPresent() ? State.BLOCKED : State.IDLE;
    }

    /**
     * Health probe for the running deployment. A denied authorization simply answers false. A lost
     * token, a failed audit verification or a journal read failure also de-admits the generation
     * and blocks the coordinator. A different active operation answers false without blocking.
     */
    public synchronized boolean live(Invocation invocation) {
        if (state != State.RUNNING || current == null || !current.admitted) return false;
        try {
            authority.authorize(invocation, "com.rennerio.scadaops.gateway", ACTIVATE, null);
        } catch (RuntimeException denied) {
            return false;
        }
        try {
            ownership.require(token);
            audit.verify();
            return journal.active().map(entry -> entry.operationId().equals(activeOperation))
                    .orElse(false);
        } catch (RuntimeException unproven) {
                state = State.BLOCKED;
                current.admitted = false;
            return false;
        }
    }

    /** Reads every pinned revision; fails if one is missing or retired. */
    private List<ResourceRevision> readResources(ActivationPlan plan) {
        // Pins are read in plan map order. The first missing revision gives NOT_FOUND, a retired
        // head gives CONFLICT, and an absent head makes orElseThrow raise NoSuchElementException.
        List<ResourceRevision> result = new ArrayList<>();
        for (Map.Entry<UUID, Digest> pin : plan.resources().entrySet()) {
            ResourceRevision value = resources
                    .revision(pin.getKey(), pin.getValue()).orElseThrow(() ->
                    new com.rennerio.scadaops.sdk.Failure(com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                            "Pinned resource missing"));
            if (resources.head(pin.getKey()).orElseThrow().retired())
                throw new com.rennerio.scadaops.sdk.Failure(com.rennerio.scadaops.sdk.Failure.Code.CONFLICT,
                        "Pinned resource retired");
            result.add(value);
        }
        return result;
    }

    /**
     * Used inside journal transactions and review: authorizeChecked, then the ownership token,
     * then audit verification.
     */
    private void requireChecked(Invocation invocation, NamespacedId action) {
        authority.authorizeChecked(invocation, "com.rennerio.scadaops.gateway", action, null);
        ownership.require(token);
        audit.verify();
    }

    /**
     * The same three checks with plain authorize, used outside the journal transactions.
     */
    private void require(Invocation invocation, NamespacedId action) {
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", action, null);
        ownership.require(token);
        audit.verify();
    }

    /**
     * Each event carries the plan digest and a journal state label, the ownership epoch at the
     * time of the event, and the policy revision captured by the caller.
     */
    private DurableAudit.Event event(
            Invocation invocation, UUID operation, NamespacedId action, String phase,
            String outcome, long revision, ActivationPlan plan, String state) {
        return new DurableAudit.Event(operation, invocation.actorId(), invocation.correlationId(),
                action, phase, outcome, token.epoch(), revision, Map.of(
                "planDigest", CanonicalJson
                        .digestObject(plan.canonicalJson()).hex(), "state", state));
    }

    /**
     * Flags are set before the runtime closes. admitted=false shuts service admission, disposed
     * stops pending watches from attaching, and quiescing keeps module invocations and checkpoint
     * writes usable only while close runs. Pools and packages are released only if no module
     * reports RESTART_REQUIRED; otherwise the generation is retained and the failure tells the
     * caller its loaders are still open.
     */
    private void dispose(Generation generation) throws IOException {
        generation.admitted = false;
        generation.disposed = true;
        generation.quiescing = true;
        try {
            generation.runtime.close();
        } catch (Exception closeFailure) {
            // A failed close still releases pools and packages unless a module needs a restart,
            // in which case the generation is retained like below.
            if (generation.runtime.status().stream().anyMatch(status ->
                    status.state() == ModuleRuntime.State.RESTART_REQUIRED)) {
                if (!retained.contains(generation))
                    retained.add(generation);
                restartRequired = true;
            } else {
                try {
                    generation.pools.close();
                } catch (Exception nested) {
                    closeFailure.addSuppressed(nested);
                }
                try {
                    generation.resolved.close();
                } catch (Exception nested) {
                    closeFailure.addSuppressed(nested);
                }
            }
            throw closeFailure;
        } finally {
            generation.quiescing = false;
        }
        if (generation.runtime.status().stream().anyMatch(status ->
                status.state() == ModuleRuntime.State.RESTART_REQUIRED)) {
            // Keep the loaders and packages open when a module still needs a process restart.
            if (!retained.contains(generation))
                retained.add(generation);
            restartRequired = true;
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Module cleanup requires process restart; loaders retained");
        }
        generation.pools.close();
        generation.resolved.close();
    }

    @Override
    public synchronized void close() throws IOException {
        synchronized (journal) {
            // Stop admission before the current generation is disposed.
            state = State.STOPPED;
        }
        if (current != null) {
            Generation old = current;
            current = null;
            dispose(old);
        }
        if (!retained.isEmpty()) throw new Failure(Failure.Code.UNAVAILABLE,
                "Uncooperative modules retained until process exit");
    }

    /**
     * Incremented only after an in-place commit, and read by generation().
     */
    private final AtomicLong generations = new AtomicLong();
    /**
     * Permissions that each Host secret operation checks against the calling module.
     */
    private static final NamespacedId
            SECRETS_READ = new NamespacedId("com.rennerio.scadaops/secrets.read"),
            SECRETS_WRITE = new NamespacedId("com.rennerio.scadaops/secrets.write");

    /** Module host services bound to one generation. */
    private final class Host implements ModuleHost {
        /**
         * The generation whose disposal ends the watches and invocations this host hands out.
         */
        private final Generation generation;
        private final ReentrantLock sessionsLock = new ReentrantLock();
        /**
         * Sessions by module id, guarded by sessionsLock. A session that has closed is replaced on
         * the next invocation request.
         */
        private final java.util.Map<String, SessionAuthority.Session> sessions
                = new java.util.HashMap<>();

        Host(Generation generation) { this.generation = generation; }

        // Watches stay pending until the owning activation commits.
        private final List<Runnable> pending = new ArrayList<>();
        /**
         * Set once by open; after that, watches attach at once instead of queuing.
         */
        private boolean opened;

        /**
         * Copies and clears the queue under the monitor, then runs the attaches outside it. Watch
         * registration therefore never runs with the host lock held, and a watch closed meanwhile
         * is skipped through its own closed flag.
         */
        void open() {
            List<Runnable> start;
            synchronized (this) {
                opened = true;
                start = List.copyOf(pending);
                pending.clear();
            }
            start.forEach(Runnable::run);
        }

        /**
         * Queues the dispatcher registration until the owning activation opens the host, then
         * attaches. The returned handle can close the watch whether it is still pending, already
         * attached, or racing an attach.
         */
        @Override public AutoCloseable watch(
                com.rennerio.scadaops.sdk.ModuleDescriptor module, ClassLoader loader,
                NamespacedId family, com.rennerio.scadaops.sdk.ResourceWatcher watcher,
                java.util.function.BooleanSupplier current) {
            // live holds the dispatcher registration once attached; closed lets the handle and a
            // late attach agree on who closes it.
            AtomicReference<AutoCloseable> live = new AtomicReference<>();
            AtomicBoolean closed = new AtomicBoolean();
            Runnable attach = () -> {
                // A closed watch or a disposed generation does not attach.
                if (closed.get() || generation.disposed) return;
                // The dispatcher's condition adds !generation.disposed to the module's own
                // condition, so disposing the generation also turns it false.
                live.set(LiveActivationCoordinator.this.live.dispatcher().watch(module.id(),
                        loader, family, watcher,
                        () -> current.getAsBoolean() && !generation.disposed));
                // Covers a close that raced with this attach: the handle may have found live still
                // empty, so the attach closes its own registration.
                if (closed.get()) closeQuietly(live.get());
            };
            boolean deferred;
            synchronized (this) {
                deferred = !opened;
                if (deferred) pending.add(attach);
            }
            if (!deferred) attach.run();
            return () -> {
                closed.set(true);
                // Inside this lambda, this still means the Host, so removal uses the same monitor
                // as open and the queuing above.
                synchronized (this) { pending.remove(attach); }
                closeQuietly(live.get());
            };
        }

        private void closeQuietly(AutoCloseable value) {
            if (value == null) return;
            // Close failures are swallowed, so closing a watch never throws to its caller.
            try { value.close(); } catch (Exception ignored) { }
        }

        /**
         * The source is read when the module asks, and a null source falls back to an unprotected
         * evaluation. The scadaops:runtime namespace is answered from runtimeRefusal at each
         * evaluate call: VALID and allowed when it is null, otherwise RESTRICTED with STOP and the
         * refusal text. all and limit delegate unchanged, so all does not include this runtime
         * override.
         */
        @Override public com.rennerio.scadaops.sdk.entitlements.Entitlements entitlements(
                com.rennerio.scadaops.sdk.ModuleDescriptor module) {
            Function<String, com.rennerio.scadaops.sdk.entitlements.Entitlements> source
                    = LiveActivationCoordinator.this.entitlements;
            com.rennerio.scadaops.sdk.entitlements.Entitlements evaluation
                    = source == null
                    ? com.rennerio.scadaops.kernel.entitlements.EntitlementService
                    .unprotected(module.id())
                    : source.apply(module.id());
            return new com.rennerio.scadaops.sdk.entitlements.Entitlements() {
                @Override public com.rennerio.scadaops.sdk.entitlements.EvaluationStatus evaluate(
                        String namespace) {
                    if (!"scadaops:runtime".equals(namespace)) return evaluation.evaluate(namespace);
                    String refusal = runtimeRefusal();
                    return new com.rennerio.scadaops.sdk.entitlements.EvaluationStatus(
                            module.id(), namespace,
                            refusal == null ? com.rennerio.scadaops.sdk.entitlements.EntitlementState.VALID
                            : com.rennerio.scadaops.sdk.entitlements.EntitlementState.RESTRICTED,
                            refusal == null,
                            com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior.STOP, null,
                            null, null, false, refusal);
                }

                @Override public java.util.List<com.rennerio.scadaops.sdk.entitlements.EvaluationStatus>
                all() { return evaluation.all(); }

                @Override public java.util.OptionalLong limit(String namespace) {
                    return evaluation.limit(namespace);
                }
            };
        }

        /**
         * The store is fetched once, when the scope is created, and a missing store fails creation
         * with UNSUPPORTED. Every operation checks the invocation deadline, then that the module
         * scope still runs, then authorizes the module's secret permission before touching the
         * store.
         */
        @Override public com.rennerio.scadaops.sdk.Secrets secrets(
                com.rennerio.scadaops.sdk.ModuleDescriptor module,
                java.util.function.BooleanSupplier running) {
            SecretStore store = LiveActivationCoordinator.this.live.secrets();
            if (store == null) throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNSUPPORTED, "Secrets unavailable");
            return new com.rennerio.scadaops.sdk.Secrets() {
                @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                    // A null id is refused before any deadline or authorization check.
                    if (id == null) throw new NullPointerException();
                    invocation.check(clock);
                    if (!running.getAsBoolean())
                        throw new com.rennerio.scadaops.sdk.Failure(
                                com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "Closed module scope");
                    authority.authorize(invocation, module.id(), SECRETS_READ, id);
                    return store.read(id, module.id());
                }

                @Override public UUID store(
                        Invocation invocation, String purpose, byte[] value) {
                    invocation.check(clock);
                    if (!running.getAsBoolean())
                        throw new com.rennerio.scadaops.sdk.Failure(
                                com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "Closed module scope");
                    authority.authorize(invocation, module.id(), SECRETS_WRITE, null);
                    return store.store(invocation.actorId(), purpose, module.id(), value);
                }

                @Override public Optional<UUID> find(Invocation invocation, String purpose) {
                    invocation.check(clock);
                    if (!running.getAsBoolean())
                        throw new com.rennerio.scadaops.sdk.Failure(
                                com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "Closed module scope");
                    authority.authorize(invocation, module.id(), SECRETS_READ, null);
                    return store.find(module.id(), purpose, HostPrincipals.actors(module.id()));
                }
            };
        }

        /**
         * Ensures the module's principal exists, reuses its open session, and binds a fresh
         * invocation with a random id and a deadline of clock time plus timeout: a 30-second
         * timeout at time T gives a deadline of T+30s. The invocation reports closed once the
         * module stops running, or once its generation is disposed and no longer quiescing.
         */
        @Override public Invocation invocation(
                com.rennerio.scadaops.sdk.ModuleDescriptor module, Duration timeout,
                java.util.function.BooleanSupplier running) {
            SessionAuthority.Session session;
            sessionsLock.lock();
            try {
                IdentityDirectory.Principal principal
                        = LiveActivationCoordinator.this.live.principals().ensureModule(module);
                session = sessions.get(module.id());
                if (session == null || !session.open()) {
                    // Reuse the module's session until it closes.
                    session = authority.hostSession(principal.id());
                    sessions.put(module.id(), session);
                }
            } finally {
                sessionsLock.unlock();
            }
            return session.bind(UUID.randomUUID(), clock.instant().plus(timeout),
                    // A disposed generation stays usable only while it is still quiescing.
                    () -> !running.getAsBoolean()
                            || generation.disposed && !generation.quiescing).invocation();
        }

        /**
         * The session is removed under the lock but closed outside it, so closing never runs while
         * the lock is held.
         */
        @Override public void release(String moduleId) {
            SessionAuthority.Session session;
            sessionsLock.lock();
            try {
                session = sessions.remove(moduleId);
            } finally {
                sessionsLock.unlock();
            }
            if (session != null) session.close();
        }
    }

    /**
     * One deployed module set: resolved packages, execution pools, extension registry, runtime and
     * optional host, plus checkpoint state staged during activation. starting and admitted advance
     * during activation, and disposed and quiescing during dispose. Services consult these flags
     * through admission suppliers. stageCheckpoints fills the snapshots, replacements and source
     * contracts, and commitCheckpoints verifies them.
     */
    private final class Generation {
        final DeploymentAdmission.Resolved resolved;
        final ManagedPools pools;
        final ModuleRuntime runtime;
        final ExtensionRegistry registry;
        final ActivationPlan plan;
        volatile boolean admitted;
        volatile boolean starting;
        volatile boolean disposed;
        volatile boolean quiescing;
        Host host;
        /**
         * Checkpoint contract for each module that declares one, in candidate order; only these
         * modules are staged and committed.
         */
        final Map<String, CheckpointContract> contracts = new java.util.LinkedHashMap<>();
        Map<String, Map<String, com.rennerio.scadaops.sdk.checkpoints.Checkpoint>>
                checkpointSnapshots = Map.of();
        Map<String, java.util.List<
                com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite>>
                checkpointReplacements = Map.of();
        /**
         * Contract digest seen at staging; commit refuses if the journal's current contract
         * differs.
         */
        final Map<String, Digest> sourceContracts = new java.util.LinkedHashMap<>();
        /**
         * Non-null from staging until commit, and while set, module reads are served from it; null
         * sends reads to the store.
         */
        volatile Map<String, Map<String,
                com.rennerio.scadaops.sdk.checkpoints.Checkpoint>> checkpointOverlay;

        /**
         * Staging and commit need both READ and WRITE on the module, plus the ownership token.
         */
        private void authorizeCheckpoints(Invocation invocation, String module) {
            authority.authorizeChecked(invocation, module,
                    com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints.READ, null);
            authority.authorizeChecked(invocation, module,
                    com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints.WRITE, null);
            ownership.require(token);
        }
        /** Snapshots each module's checkpoints and previews their migrations before start. */
        void stageCheckpoints(Invocation invocation) {
            // Each module is snapshotted in its own transaction, together with its current source
            // contract. The runtime then computes migrations from the immutable snapshots. Each
            // replacement is previewed against the revision of the key it replaces, which builds
            // the overlay that module reads see during startup.
            ModuleCheckpointStore store = new ModuleCheckpointStore(journal);
            Map<String, Map<String,
                    com.rennerio.scadaops.sdk.checkpoints.Checkpoint>> snapshots
                    = new java.util.LinkedHashMap<>();
            for (String module : contracts.keySet())
                journal.atomic(connection -> {
                    authorizeCheckpoints(invocation, module);
                    snapshots.put(module, store.snapshot(module));
                    new CheckpointTransitions(journal).currentContract(module)
                            .ifPresent(digest -> sourceContracts.put(module, digest));
                    return null;
                });
            checkpointSnapshots = Map.copyOf(snapshots);
            checkpointReplacements = runtime.migrateCheckpoints(checkpointSnapshots);
            Map<String, Map<String,
                    com.rennerio.scadaops.sdk.checkpoints.Checkpoint>> overlay
                    = new java.util.LinkedHashMap<>();
            for (String module : contracts.keySet()) {
                Map<String, com.rennerio.scadaops.sdk.checkpoints.Checkpoint> values =
                        new java.util.LinkedHashMap<>(snapshots.get(module));
                for (var replacement : checkpointReplacements.getOrDefault(module, java.util.List.of()))
                    values.put(replacement.key(), store.preview(module, replacement,
                            values.get(replacement.key()).revision()));
                overlay.put(module, Map.copyOf(values));
            }
            checkpointOverlay = Map.copyOf(overlay);
        }

        /** Applies staged checkpoint transitions; runs inside the commit transaction. */
        void commitCheckpoints(UUID operation, Invocation authorization) {
            // Runs inside the commit transaction, so any CONFLICT here aborts the whole deployment
            // commit.
            CheckpointTransitions transitions = new CheckpointTransitions(journal);
            // The package digests of the previously active plan are the transition source; a first
            // deployment has none.
            Map<String, Digest> previousPackages = journal.active()
                    .map(entry -> entry.plan().packages()).orElse(Map.of());
            // Current source contracts are read once, before the loop applies any transition.
            java.util.HashMap<String, Digest> observedSources = new java.util.HashMap<>();
            for (String module : contracts.keySet())
                transitions.currentContract(module).ifPresent(
                        digest -> observedSources.put(module, digest));
            for (var entry : contracts.entrySet()) {
                String module = entry.getKey();
                authorizeCheckpoints(authorization, module);
                // The source contract must not have changed since staging.
                if (!Objects.equals(sourceContracts.get(module), observedSources.get(module)))
                    throw new Failure(Failure.Code.CONFLICT, "Checkpoint source contract changed");
                Map<String, com.rennerio.scadaops.sdk.checkpoints.Checkpoint> current =
                        new ModuleCheckpointStore(journal).snapshot(module);
                Map<String, com.rennerio.scadaops.sdk.checkpoints.Checkpoint> expected =
                        checkpointSnapshots.get(module);
                // The namespace must match the staged snapshot exactly, with the same keys and the
                // same revision per key, so any checkpoint write since staging aborts the commit.
                if (!current.keySet().equals(expected.keySet())
                        || current.entrySet().stream().anyMatch(changed ->
                        !changed.getValue().revision().equals(
                                expected.get(changed.getKey()).revision())))
                    throw new Failure(Failure.Code.CONFLICT, "Module checkpoint namespace changed");
                // Skips a module with nothing to record: the same package digest as before, a
                // contract digest equal to the staged source, and no migrations. A module whose
                // package digest changed still gets a transition, even when its contract and data
                // did not change.
                if (Objects.equals(previousPackages.get(module), plan.packages().get(module))
                        && entry.getValue().digest().equals(sourceContracts.get(module))
                        && checkpointReplacements.getOrDefault(module, java.util.List.of()).isEmpty())
                    continue;
                transitions.apply(operation, module, previousPackages.get(module),
                        plan.packages().get(module), sourceContracts.get(module),
                        entry.getValue().digest(), checkpointSnapshots.get(module),
                        checkpointReplacements.getOrDefault(module, java.util.List.of()));
                // Re-check checkpoint grants after each durable transition.
                authorizeCheckpoints(authorization, module);
            }
        }

        /**
         * Checkpoint API handed to one module through the runtime. Every call re-checks the
         * module's grant, the ownership token and the audit chain.
         */
        private com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints
                checkpoints(com.rennerio.scadaops.sdk.ModuleDescriptor descriptor) {
            ModuleCheckpointStore store = new ModuleCheckpointStore(journal);
            return new com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints() {
                private void require(Invocation invocation, NamespacedId action, boolean write) {
                    // Writes also require this generation to be running or quiescing, under the
                    // journal's active operation.
                    authority.authorizeChecked(invocation, descriptor.id(), action, null);
                    ownership.require(token);
                    audit.verify();
                    if (write) {
                        // Writes need this generation current, admitted and RUNNING, or else
                        // quiescing during dispose, and the journal's active entry must still be
                        // this process's committed operation. During startup neither holds, so
                        // modules can read staged values but cannot write.
                        boolean admitted = current == Generation.this && Generation.this.admitted
                                && state == State.RUNNING;
                        if (!admitted && !quiescing
                                || journal.active().map(entry -> !entry.operationId()
                                .equals(activeOperation)).orElse(true))
                            throw new com.rennerio.scadaops.sdk.Failure(
                                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                                    "Checkpoint deployment admission closed");
                    }
                }

                @Override public Optional<com.rennerio.scadaops.sdk.checkpoints.Checkpoint> read(
                        Invocation invocation, String key) {
                    return journal.atomic(connection -> {
                        // The grant is checked on both sides of the read, so a revocation during
                        // the read still denies the result.
                        require(invocation, READ, false);
                        // While migrations are staged, reads see the staged overlay.
                        Map<String, Map<String,
                                com.rennerio.scadaops.sdk.checkpoints.Checkpoint>> overlay
                                = checkpointOverlay;
                        Optional<com.rennerio.scadaops.sdk.checkpoints.Checkpoint> value =
                                overlay != null && overlay.containsKey(descriptor.id())
                                ? Optional.ofNullable(overlay.get(descriptor.id()).get(key))
                                : store.read(descriptor.id(), key);
                        require(invocation, READ, false);
                        return value;
                    });
                }

                @Override public com.rennerio.scadaops.sdk.checkpoints.Checkpoint write(
                        Invocation invocation,
                        com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite value,
                        Digest expectedRevision) {
                    com.rennerio.scadaops.sdk.checkpoints.Checkpoint written =
                            commit(invocation, value, expectedRevision);
                    // Listeners are notified only of committed writes.
                    checkpointWritten.accept(descriptor.id(), written);
                    return written;
                }

                private com.rennerio.scadaops.sdk.checkpoints.Checkpoint commit(
                        Invocation invocation,
                        com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite value,
                        Digest expectedRevision) {
                    // The intent audit, the store write conditioned on expectedRevision, a second
                    // grant check and the outcome audit share one transaction. Each write gets its
                    // own random audit operation id.
                    return journal.atomic(connection -> {
                        require(invocation, WRITE, true);
                        long revision = authority.policyRevision(invocation);
                        UUID operation = UUID.randomUUID();
                        audit.append(new DurableAudit.Event(operation, invocation.actorId(),
                                invocation.correlationId(), WRITE, "intent", "accepted",
                                token.epoch(), revision, Map.of(
                                "checkpointModule", descriptor.id(),
                                "checkpointKey", value.key())));
                        var written = store.write(descriptor.id(), value, expectedRevision);
                        // Revocation observed after the row changes still rolls it back.
                        require(invocation, WRITE, true);
                        audit.append(new DurableAudit.Event(operation, invocation.actorId(),
                                invocation.correlationId(), WRITE, "outcome", "succeeded",
                                token.epoch(), revision, Map.of(
                                "checkpointModule", descriptor.id(),
                                "checkpointKey", value.key(),
                                "checkpointRevision", written.revision().hex())));
                        return written;
                    });
                }
            };
        }

        /**
         * Builds everything a generation needs without starting modules. The runtime comes last
         * because it needs the registry, pools, host and checkpoint factory.
         */
        Generation(DeploymentAdmission.Resolved resolved, ActivationPlan plan) {
            this.resolved = resolved;
            this.plan = plan;
            for (ModuleRuntime.Candidate candidate : resolved.candidates())
                if (candidate.checkpointContract() != null)
                    contracts.put(candidate.descriptor().id(), candidate.checkpointContract());
            this.pools = new ManagedPools(budgets, clock, timeout);
            // Registry admission accepts calls from an admitted generation while RUNNING, or from
            // a starting generation while the coordinator is ACTIVATING, and then authorizes the
            // module's action on the resource.
            this.registry = new ExtensionRegistry((invocation, module, action, resource) -> {
                // Registry calls are admitted while running, or while starting during activation.
                boolean admitted = this.admitted && state == State.RUNNING
                        || starting && LiveActivationCoordinator.this.state
                        == State.ACTIVATING;
                if (!admitted)
                    throw new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                            "Deployment service admission closed");
                authority.authorize(invocation, module, action, resource);
                ownership.require(token);
            }, clock);
            // Write gates and the runtime refusal are handed over as suppliers, so later changes
            // on the coordinator reach this registry too.
            registry.moduleWrites(() -> moduleWrites);
            registry.deviceWrites(() -> deviceWrites);
            registry.runtimeRefusal(LiveActivationCoordinator.this::runtimeRefusal);
            // Host services registered so far are published before any module starts.
            publishHostServices(registry);
            // Without live services, modules run without a host.
            this.host = live == null ? null : new Host(this);
            if (live != null)
                for (ModuleRuntime.Candidate candidate : resolved.candidates())
                    // Each module gets a principal before it starts.
                    live.principals().ensureModule(candidate.descriptor());
            this.runtime = new ModuleRuntime(registry, pools, timeout, this::checkpoints, host);
        }
    }
}
