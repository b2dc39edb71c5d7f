/*
 * Turns replicated configuration resources (tag providers, folders, tag groups, tags, model types
 * and instances, and the connections of each transport) into signals bound on one in-memory
 * provider per local tag provider, and keeps their values current. Resource watchers change the
 * definition maps under the lock and queue at most one reconcile on the scheduler. A reconcile
 * resolves paths and instances, defines, relocates or withdraws signals, applies sources, links
 * and orders computed tags, rebuilds indexes, publishes the catalog diff and returns device link
 * specs, which are synced after the lock is released. After that, values arrive through device
 * callbacks, rate ticks, the expression poll, query outcomes, the system poller and simulation
 * injections. Each publication is pushed to dependents in topological order. Writes are handled
 * per source, and device writes are batched per connection and submitted outside the lock.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.HistorySettings;
import com.rennerio.scadaops.sdk.models.InstanceSummary;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.ModelIds;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.SignalDiagnostics;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.models.SystemMetrics;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;
import com.rennerio.scadaops.signals.MemorySignalProvider;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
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
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The runtime of the tags module: it watches the configuration resources, reconciles them into
 * signals of per-provider {@link MemorySignalProvider}s, evaluates computed tags, drives the
 * device links and publishes the catalog.
 *
 * <p>All mutable state is guarded by {@code lock}; reconciliation runs on the scheduler.
 */
final class TagRuntime implements AutoCloseable, DeviceLinks.Sink, TagSignalProvider.Writer {
    private static final System.Logger LOG = System.getLogger(TagRuntime.class.getName());
    /**
     * Path prefix used to park a signal while a cycle of renames is untangled in defineAll; the
     * tag id is appended, so each parked path belongs to exactly one tag.
     */
    private static final String MOVING = "~moving/";
    /**
     * The single monitor for all mutable state. It is also the condition awaitType waits on:
     * publishCatalog calls notifyAll on it whenever a new view is installed.
     */
    private final Object lock = new Object();
    private final ExpressionEngine engine;
    private final MemoryValueStore store;
    private final Clock clock;
    private final Scheduler scheduler;
    /**
     * Aggregates the running TagSignalProviders: reconcileProviders adds and removes entries,
     * service() exposes it, and close closes it.
     */
    private final TagsService service = new TagsService();
    /**
     * Owns the connector links. It is synced with the specs from deviceSpecs outside the lock, and
     * it reports back through values, health, down and up, because this runtime is its Sink.
     */
    private final DeviceLinks devices;
    /** Set by the module: a non-null reason pauses the polled evaluations. */
    private Supplier<String> runtimeRefusal = () -> null;

    /**
     * Installs the same refusal check here and in the device links. pollTick reads the supplier on
     * every tick, so a new refusal takes effect at the next tick without rescheduling.
     */
    void runtimeRefusal(Supplier<String> refusal) {
        runtimeRefusal = refusal;
        devices.runtimeRefusal(refusal);
    }
    /**
     * Runs query tags on the executor from Extras and hands each outcome to queryOutcome, which
     * applies it under the lock.
     */
    private final QueryTags queries;
    /**
     * Handed unchanged to every TagSignalProvider created in reconcileProviders; with Extras.none
     * it accepts every id.
     */
    private final Predicate<UUID> leasing;
    /** Rate groups and their conditions. */
    private final GroupRates rates = new GroupRates();
    /** Subscribers per signal, guarded by {@code lock}: [all, leased]. */
    private final Map<UUID, int[]> subscribers = new HashMap<>();

    /** Timed tags per rate, guarded by {@code lock}; rebuilt whenever targets change. */
    private Map<Duration, Set<UUID>> timed = Map.of();
    /** Rates that have a tick scheduled. */
    private final Set<Duration> timers = new HashSet<>();
    /**
     * Coalesces replans of device monitors and timers: set when retarget is queued, cleared at the
     * start of retarget, so bursts of condition or lease changes cost one replan.
     */
    private boolean retargetQueued;

    // ----- declarative tag configuration, guarded by {@code lock} -----
    /** Local providers only; remote ones are not run here. */
    private final Map<UUID, ProviderHead> providers = new HashMap<>();
    /**
     * Folder, group and tag definitions by resource id. installSystem also writes the system
     * catalog's folders and tags into these maps on every reconcile.
     */
    private final Map<UUID, FolderDef> folders = new HashMap<>();
    private final Map<UUID, TagGroupDef> groups = new HashMap<>();
    private final Map<UUID, TagDef> tags = new HashMap<>();

    // ----- model catalogs, guarded by {@code lock} -----
    private final Map<UUID, TypeHead> types = new HashMap<>();
    /**
     * Instance definitions with their revision digests; resolveModels turns them into
     * InstanceResults on each reconcile.
     */
    private final Map<UUID, InstanceHead> instances = new HashMap<>();
    /**
     * Node metadata per kind and resource id, kept only for folders, tags and instances whose body
     * yields a non-empty map; nodeMetadata merges it for the published view.
     */
    private final Map<Kind, Map<UUID, Map<String, String>>> metadata = new EnumMap<>(Kind.class);
    /** Connections, all types: device signals read whichever transport the tag is configured for. */
    private final Map<UUID, ConnectorProvider.Connection> connections = new HashMap<>();
    /** Resolved instances; the OK ones contribute their member signals to reconciliation. */
    private Map<UUID, InstanceResult> models = Map.of();

    // ----- published catalog, replaced atomically under {@code lock} -----
    private long catalogRevision;
    /**
     * Regenerated by rebuildIndexes when the provider set or any index changes; publishCatalog
     * compares it with the view's value to decide whether to republish. It starts different from
     * the empty view's random value, so the first publishCatalog always installs a view.
     */
    private UUID namespaceRevision = UUID.randomUUID();
    /**
     * Volatile so that view() and readers of CatalogView need no lock; it is always replaced as a
     * whole.
     */
    private volatile CatalogView view = CatalogView.empty();
    /**
     * Executor on which catalog watch events reach their listeners; the shorter constructors use a
     * direct executor.
     */
    private final Executor deliveries;
    /**
     * Limits applied to every MemorySignalProvider that reconcileProviders creates.
     */
    private final MemorySignalProvider.Limits limits;

    // ----- live tag state, guarded by {@code lock} -----
    private final Map<UUID, TagSignalProvider> live = new HashMap<>();
    /**
     * Runtime state per signal id, for direct tags and instance members alike. An entry survives
     * while its id is desired, even when unbound, and is dropped only when the definition
     * disappears.
     */
    private final Map<UUID, TagState> states = new HashMap<>();
    /** Tag signal id -> the tags that read it, and the topological evaluation order. */
    private Map<UUID, List<TagState>> dependents = Map.of();
    /**
     * Signal id to position in the last topological sort. propagate uses it as a priority, so a
     * dependent is evaluated only after every sorted input that changed before it. Cyclic tags
     * have no position.
     */
    private Map<UUID, Integer> order = Map.of();
    /** Device subscriptions: signals per (connection, poll interval) and the latest health per slot. */
    private final Map<Slot, Set<UUID>> slots = new HashMap<>();
    /**
     * Latest health per (connection, rate) slot. deviceSpecs drops entries whose slot no longer
     * exists, and health ignores callbacks for unknown slots.
     */
    private final Map<Slot, ConnectorProvider.Health> health = new HashMap<>();
    /**
     * Connections reported down, with their diagnostic. deviceSpecs uses it to mark newly planned
     * signals on that connection as not connected; up removes the entry.
     */
    private final Map<UUID, String> down = new HashMap<>();
    /**
     * Coalesces reconcile requests: at most one reconcile waits on the scheduler at any time.
     */
    private boolean queued;
    /**
     * Becomes true once every kind has delivered its first snapshot. Until then, new watches wait
     * in pendingWatches and receive no snapshot of a half-loaded catalog.
     */
    private boolean loaded;
    private boolean closed;

    // ----- model catalogs, guarded by {@code lock} (declared with the rest) -----
    private Map<UUID, NamespaceIndex> namespaces = Map.of();
    /**
     * Descriptors of all bound signals as last published; the difference to the next set becomes
     * the upserts and removals sent to watches.
     */
    private Map<UUID, SignalDescriptor> descriptors = Map.of();
    /**
     * Watches that already received their snapshot and now receive change events.
     */
    private final List<CatalogWatch> watches = new ArrayList<>();
    /**
     * Kinds that delivered a snapshot; loading completes once all six kinds are present.
     */
    private final Set<Kind> snapshotted = EnumSet.noneOf(Kind.class);
    /**
     * Watches opened before loading completed; publishCatalog moves them to watches and sends
     * their snapshot at that point.
     */
    private final List<CatalogWatch> pendingWatches = new ArrayList<>();

    // ----- system tags, guarded by {@code lock}; see SystemTags -----
    private final SystemPoller systemPoller;
    /**
     * Catalog built from the latest metric list; installSystem copies its folders and tags into
     * the definition maps.
     */
    private SystemTags.Catalog systemCatalog = SystemTags.Catalog.empty();
    /**
     * The catalog installed by the last reconcile, kept so that the next install can remove
     * folders and tags the new catalog no longer has.
     */
    private SystemTags.Catalog installedSystem = SystemTags.Catalog.empty();
    /**
     * Latest metrics sample; applySystemSample publishes its values to the bound system tags.
     */
    private SystemMetrics.Sample systemSample;
    /**
     * Diagnostic while the metrics service is unavailable; the next sample clears it.
     */
    private String systemDown;

    // ----- data-provider simulation, guarded by {@code lock}; see TagSimulator -----
    /** Tags held by a simulation run. */
    private final Map<UUID, TagSimulator.Run> simulated = new HashMap<>();
    /** Values restored on release. */
    private final Map<UUID, Snapshot> snapshots = new HashMap<>();
    /** Set while an injected sample is published, which a hold would otherwise drop. */
    private boolean injecting;
    /** Guarded by {@code lock}; set for the duration of the one module write being handled. */
    private Invocation writeInvocation;
    /**
     * Drives simulation runs and calls back into hold, inject and release.
     */
    private final TagSimulator simulator;

    /**
     * Published state captured when a run takes hold of a tag; restore republishes it when the run
     * releases the tag.
     */
    private record Snapshot(TypedValue value, Quality quality, Instant sourceTime) {}

    /**
     * Uses a direct executor for watch deliveries, the default provider limits and no extras.
     */
    TagRuntime(ExpressionEngine engine, MemoryValueStore store, Clock clock, Scheduler scheduler,
               Function<NamespacedId, Optional<ServiceHandle<ConnectorProvider>>> connectors,
               Supplier<Invocation> invocations) {
        // A direct executor means watch events are delivered on the thread that publishes the
        // catalog.
        this(engine, store, clock, scheduler, connectors, invocations, Runnable::run,
                MemorySignalProvider.Limits.defaults());
    }

    /** Catalog watch events go to their listeners on {@code deliveries}. */
    TagRuntime(ExpressionEngine engine, MemoryValueStore store, Clock clock, Scheduler scheduler,
               Function<NamespacedId, Optional<ServiceHandle<ConnectorProvider>>> connectors,
               Supplier<Invocation> invocations, Executor deliveries, MemorySignalProvider.Limits limits) {
        // Delegates with Extras.none(): no SQL service, no metrics service and a leasing predicate
        // that accepts every id.
        this(engine, store, clock, scheduler, connectors, invocations, deliveries, limits, Extras.none());
    }

    /**
     * Optional collaborators: the SQL service behind query tags, the executor queries run on, the
     * leasing predicate for providers and the metrics service behind system tags.
     */
    record Extras(Supplier<Optional<ServiceHandle<SqlService>>> sql, Executor queries,
            Predicate<UUID> leasing,
            Supplier<Optional<ServiceHandle<SystemMetrics>>> systemMetrics) {
        /**
         * The three-argument form has no metrics service, so system tags never receive samples.
         */
        Extras(Supplier<Optional<ServiceHandle<SqlService>>> sql, Executor queries,
                Predicate<UUID> leasing) { this(sql, queries, leasing, Optional::empty); }
        /**
         * Queries run on the calling thread, and every id passes the leasing predicate.
         */
        static Extras none() { return new Extras(Optional::empty, Runnable::run, p -> true); }
    }

    TagRuntime(ExpressionEngine engine, MemoryValueStore store, Clock clock, Scheduler scheduler,
               Function<NamespacedId, Optional<ServiceHandle<ConnectorProvider>>> connectors,
               Supplier<Invocation> invocations, Executor deliveries, MemorySignalProvider.Limits limits,
               Extras extras) {
        // QueryTags receives the SQL supplier and the query executor from the extras; its results
        // come back through queryOutcome.
        this.queries = new QueryTags(extras.sql(), invocations, extras.queries());
        this.leasing = extras.leasing();
        this.engine = Objects.requireNonNull(engine);
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
        this.scheduler = Objects.requireNonNull(scheduler);
        this.deliveries = Objects.requireNonNull(deliveries);
        this.limits = Objects.requireNonNull(limits);
        // DeviceLinks receives this runtime as its Sink, so device results arrive in values,
        // health, down and up.
        this.devices = new DeviceLinks(connectors, invocations, scheduler, this);
        // Metric lists, samples and outages arrive through SystemSink, which changes system state
        // under the lock.
        this.systemPoller = new SystemPoller(extras.systemMetrics(), invocations, scheduler, new SystemSink());
        // The simulator receives this runtime and calls hold, inject and release on it.
        this.simulator = new TagSimulator(this, scheduler, clock);
    }

    TagSimulator simulator() { return simulator; }

    /**
     * Starts the metric poller; until it reports, system tags show only their initial quality.
     */
    void startSystem() { systemPoller.start(); }

    SignalProvider service() { return service; }
    Optional<TagSignalProvider> provider(UUID configurationId) { return service.provider(configurationId); }
    /**
     * The number of device monitors currently held by the device links.
     */
    int monitorCount() { return devices.monitorCount(); }

    /** Feeds one resource kind's snapshot/apply/retire into reconciliation. */
    ResourceWatcher watcher(Kind kind) {
        // One watcher per kind. Each callback changes the definition maps under the lock and then
        // queues a reconcile outside it, so a burst of events leads to one reconciliation.
        return new ResourceWatcher() {
            // A snapshot replaces the whole kind: clearing first removes resources absent from it.
            // Retired revisions are skipped, and marking the kind as snapshotted lets
            // publishCatalog release pending watches once all kinds have loaded.
            @Override public void snapshot(List<ResourceRevision> revisions) {
                synchronized (lock) {
                    clear(kind);
                    for (ResourceRevision revision : revisions) {
                        if (revision.retired()) {
                            continue;
                        }
                        put(kind, revision);
                    }
                    snapshotted.add(kind);
                }
                // Called after the lock is released; requestReconcile takes the lock itself and
                // the reconcile runs later on the scheduler.
                requestReconcile();
            }

            // A retired revision removes the resource; any other revision is parsed and replaces
            // the earlier one under the same id.
            @Override public void applied(ResourceRevision revision) {
                synchronized (lock) {
                    if (revision.retired()) {
                        remove(kind, revision.content().resourceId());
                    } else {
                        put(kind, revision);
                    }
                }
                requestReconcile();
            }

            // Removes both the definition and its metadata.
            @Override public void retired(UUID resourceId) {
                synchronized (lock) {
                    remove(kind, resourceId);
                }
                requestReconcile();
            }
        };
    }

    /** A transport's connections catalog: device tags read whichever connection they name. */
    ResourceWatcher connectionWatcher(NamespacedId typeId) {
        // One watcher per transport type; connections of all types share one map, since device
        // tags name their connection by id only.
        return new ResourceWatcher() {
            // Drops only the connections of this watcher's type before reloading, leaving other
            // transports' connections in place.
            @Override public void snapshot(List<ResourceRevision> revisions) {
                synchronized (lock) {
                    connections.values().removeIf(connection -> connection.typeId().equals(typeId));
                    for (ResourceRevision revision : revisions) {
                        if (!revision.retired()) {
                            connection(typeId, revision);
                        }
                    }
                }
                requestReconcile();
            }

            // A retired revision drops the connection; reconcile then marks its device tags as
            // having no connection.
            @Override public void applied(ResourceRevision revision) {
                synchronized (lock) {
                    if (revision.retired()) {
                        connections.remove(revision.content().resourceId());
                    } else {
                        connection(typeId, revision);
                    }
                }
                requestReconcile();
            }

            @Override public void retired(UUID resourceId) {
                synchronized (lock) {
                    connections.remove(resourceId);
                }
                requestReconcile();
            }
        };
    }

    /**
     * Records a connection with its revision and raw body as the ConnectorProvider.Connection the
     * links are built from. A revision whose type differs from the watcher's is ignored, so one
     * transport's watcher cannot replace another's entry.
     */
    private void connection(NamespacedId typeId, ResourceRevision revision) {
        ResourceWrite content = revision.content();
        if (!content.typeId().equals(typeId)) {
            return;
        }
        connections.put(content.resourceId(), new ConnectorProvider.Connection(
                content.resourceId(), typeId, revision.revision(), content.bodyJson()));
    }

    // ----- declarative configuration -----

    enum Kind { PROVIDER, FOLDER, GROUP, TAG, TYPE, INSTANCE }

    record TypeHead(Models.TypeDef def, Digest revision) {}

    record InstanceHead(Models.InstanceDef def, Digest revision) {}

    /** Present on signals that belong to an instance, not on direct tags. */
    record MemberInfo(
            UUID instanceId, UUID typeId, String memberPath, String description, UUID declaredBy) {}

    /**
     * What reconcile wants bound for one signal id: the definition, its resolved path (null when
     * the provider or folder chain does not resolve), and member info for instance members.
     */
    private record Desired(TagDef def, String path, MemberInfo member) {}

    /**
     * Outcome of resolving one instance: OK with a model, a path and the revision of every type
     * used; INVALID with the resolver's message and no model; or UNBOUND with no path at all.
     */
    record InstanceResult(
            UUID id, InstanceHead head, String path, InstanceSummary.Status status,
            String diagnostic, ModelResolver.InstanceModel model,
            Map<UUID, Digest> typeRevisions) {
        /**
         * Member ids are derived from the instance id and the plan's ids, so a member keeps its
         * signal id across reconciles and restarts.
         */
        UUID signalId(ModelResolver.MemberPlan plan) {
            return ModelIds.memberSignalId(id, plan.ids());
        }
    }

    /**
     * A running provider's name and namespace index as they appear in the published view.
     */
    record ProviderView(UUID id, String name, NamespaceIndex index) {}

    /** The immutable published catalog view: rebuilt under {@code lock}, read lock-free. */
    record CatalogView(
            long revision, UUID namespaceRevision,
            Map<UUID, ProviderView> providers,
            Map<UUID, TypeHead> types,
            Map<UUID, InstanceResult> instances,
            Map<UUID, SignalDescriptor> descriptors,
            Map<UUID, String> folderPaths,
            Map<UUID, UUID> folderProviders,
            Map<UUID, Map<String, String>> metadata) {
        /**
         * Revision 0 and a random namespace revision, which never equals the runtime's own random
         * start value, so the first publication always replaces this view.
         */
        static CatalogView empty() {
            return new CatalogView(0, UUID.randomUUID(), Map.of(), Map.of(), Map.of(), Map.of(),
                    Map.of(), Map.of(), Map.of());
        }
    }

    /**
     * The body is kept because it is passed to each new MemorySignalProvider together with the
     * revision.
     */
    private record ProviderHead(TagProviderDef def, Digest revision, String body) {}

    /**
     * One device monitor group: a connection with a poll rate, or with ONE_SHOT for reads on a
     * trigger.
     */
    private record Slot(UUID connectionId, Duration rate) {}

    /**
     * Rate marking device tags that are read when a one-shot group fires instead of being
     * monitored. Addresses with this rate are never put into a link plan, but they do occupy a
     * slot.
     */
    static final Duration ONE_SHOT = Duration.ZERO;

    /**
     * Drops every definition and the metadata of one kind before a snapshot refills it.
     */
    private void clear(Kind kind) {
        metadata.remove(kind);
        switch (kind) {
            case PROVIDER -> providers.clear();
            case FOLDER -> folders.clear();
            case GROUP -> groups.clear();
            case TAG -> tags.clear();
            case TYPE -> types.clear();
            case INSTANCE -> instances.clear();
        }
    }

    /**
     * Removes one resource's definition and metadata; an unknown id changes nothing.
     */
    private void remove(Kind kind, UUID id) {
        Map<UUID, Map<String, String>> byEntry = metadata.get(kind);
        if (byEntry != null) {
            byEntry.remove(id);
        }
        switch (kind) {
            case PROVIDER -> providers.remove(id);
            case FOLDER -> folders.remove(id);
            case GROUP -> groups.remove(id);
            case TAG -> tags.remove(id);
            case TYPE -> types.remove(id);
            case INSTANCE -> instances.remove(id);
        }
    }

    /**
     * Parses the body by kind and stores the result. A parse Failure, or a resource that claims
     * the system provider, removes the entry in the catch, so an earlier revision of the same id
     * does not linger either.
     */
    private void put(Kind kind, ResourceRevision revision) {
        UUID id = revision.content().resourceId();
        String body = revision.content().bodyJson();
        try {
            switch (kind) {
                // A remote provider is removed instead of stored; see putProvider.
                case PROVIDER -> putProvider(id, TagCodec.provider(body), revision.revision(), body);
                case FOLDER -> folders.put(id, TagCodec.folder(body));
                case GROUP -> groups.put(id, TagCodec.group(body));
                case TAG -> tags.put(id, TagCodec.tag(body));
                case TYPE -> types.put(id, new TypeHead(ModelCodec.type(body), revision.revision()));
                case INSTANCE -> instances.put(
                        id, new InstanceHead(ModelCodec.instance(body), revision.revision()));
            }
            // Checked after storing because systemOwned reads the definition just put. The Failure
            // thrown here is handled by the catch below, which removes the entry again.
            if (systemOwned(kind, id)) {
                throw new Failure(Failure.Code.CONFLICT, "System is read-only");
            }
            putMetadata(kind, id, body);
        } catch (Failure ex) {
            // An invalid body must not wedge the others: leave it unmodeled.
            LOG.log(System.Logger.Level.WARNING,
                    "Ignoring invalid " + kind + " resource " + id + ": " + ex.getMessage());
            // Removes definition and metadata together, so a rejected revision leaves the id
            // unmodeled rather than at its previous revision.
            remove(kind, id);
        }
    }

    /**
     * A provider turning remote is removed, so the next reconcile stops its running local provider
     * and unbinds its tags.
     */
    private void putProvider(UUID id, TagProviderDef def, Digest revision, String body) {
        if (def.isRemote()) {
            // Remote providers are not run locally.
            providers.remove(id);
        } else {
            providers.put(id, new ProviderHead(def, revision, body));
        }
    }

    /**
     * True when the resource is the system provider or names it as its provider. Groups carry no
     * provider here and are never system-owned. It expects the entry for the id to be stored
     * already.
     */
    private boolean systemOwned(Kind kind, UUID id) {
        return switch (kind) {
            case PROVIDER -> SystemTags.owns(id);
            case FOLDER -> SystemTags.owns(folders.get(id).providerId());
            case GROUP -> false;
            case TAG -> SystemTags.owns(tags.get(id).providerId());
            case TYPE -> SystemTags.owns(types.get(id).def().providerId());
            case INSTANCE -> SystemTags.owns(instances.get(id).def().providerId());
        };
    }

    /**
     * Only folders, tags and instances carry node metadata; an empty result removes the entry, so
     * the published map holds only non-empty maps.
     */
    private void putMetadata(Kind kind, UUID id, String body) {
        if (kind != Kind.FOLDER && kind != Kind.TAG && kind != Kind.INSTANCE) {
            return;
        }
        Map<String, String> values = NodeMetadata.ofBody(body);
        Map<UUID, Map<String, String>> byEntry = metadata.computeIfAbsent(kind, k -> new HashMap<>());
        if (values.isEmpty()) {
            byEntry.remove(id);
        } else {
            byEntry.put(id, values);
        }
    }

    /**
     * Merges the per-kind maps into one immutable map by resource id. EnumMap iterates in
     * declaration order, so if one id appeared under several kinds, INSTANCE would override TAG,
     * which overrides FOLDER.
     */
    private Map<UUID, Map<String, String>> nodeMetadata() {
        Map<UUID, Map<String, String>> result = new HashMap<>();
        for (Map<UUID, Map<String, String>> all : metadata.values()) {
            result.putAll(all);
        }
        return Map.copyOf(result);
    }

    /** Drops every compiled program so the next reconcile recompiles it. */
    void functionsChanged() {
        // A reference to a local function changes no replicated resource, so the configuration
        // revisions cannot catch it: every expression is recompiled against the new registry.
        synchronized (lock) {
            if (closed) {
                return;
            }
            // clearPrograms nulls program and compiledText, so compile cannot take its cached path
            // on the next reconcile.
            for (TagState state : states.values()) {
                clearPrograms(state);
            }
        }
        requestReconcile();
    }

    /**
     * Only the first request before a reconcile starts schedules one. Later requests are absorbed,
     * which is enough because reconcile clears the flag before reading state and so sees their
     * changes.
     */
    void requestReconcile() {
        synchronized (lock) {
            if (queued || closed) {
                return;
            }
            queued = true;
        }
        // Scheduled outside the lock; reconcile takes the lock itself.
        scheduler.execute(this::reconcile);
    }

    /**
     * Clears the flag first so that a change arriving during this pass queues another one. Device
     * links are synced after the lock is released, using the specs computed under it.
     */
    private void reconcile() {
        Map<UUID, DeviceLinks.LinkSpec> links;
        synchronized (lock) {
            queued = false;
            if (closed) {
                return;
            }
            links = reconcileLocked();
        }
        devices.sync(links);
    }

    /**
     * The steps follow their dependencies: system entries and providers first, because paths need
     * live providers; then folder, tag and instance paths; withdrawal of undesired signals;
     * definition and source application; system values; expression linking and evaluation;
     * indexes; the catalog; and last the device plan and timers. deviceSpecs must run before
     * syncTimers because it sets every state's rate.
     */
    private Map<UUID, DeviceLinks.LinkSpec> reconcileLocked() {
        installSystem();
        reconcileProviders();
        Map<UUID, String> folderPaths = folderPaths();
        Map<UUID, Desired> desired = new HashMap<>();
        // Paths taken per provider by folders and tags; instances may not reuse them.
        Map<UUID, Set<String>> taken = new HashMap<>();
        // Folders claim their paths first and tags second, so an instance that collides with
        // either becomes UNBOUND instead of displacing them.
        for (Map.Entry<UUID, String> folder : folderPaths.entrySet()) {
            taken.computeIfAbsent(folders.get(folder.getKey()).providerId(), k -> new HashSet<>())
                    .add(folder.getValue());
        }
        for (Map.Entry<UUID, TagDef> entry : tags.entrySet()) {
            TagDef def = entry.getValue();
            // A null path means the provider is not running or the folder chain does not resolve;
            // the tag stays desired but unbound.
            String path = path(def.providerId(), def.folderId(), def.name(), folderPaths);
            desired.put(entry.getKey(), new Desired(def, path, null));
            if (path != null) {
                taken.computeIfAbsent(def.providerId(), k -> new HashSet<>()).add(path);
            }
        }
        // Adds the member signals of every resolved instance to desired.
        resolveModels(folderPaths, taken, desired);
        // States whose id is no longer desired are withdrawn and dropped. A memory tag's stored
        // value goes with it, except for a member of an instance that currently fails to resolve,
        // whose value waits until the instance resolves again.
        for (var iterator = states.values().iterator(); iterator.hasNext(); ) {
            TagState state = iterator.next();
            if (desired.containsKey(state.id)) {
                continue;
            }
            if (state.bound != null) {
                withdraw(state);
            }
            if (state.def != null
                    && state.def.source() instanceof TagDef.MemorySource
                    && !keepsValue(state)) {
                store.remove(state.id);
            }
            iterator.remove();
        }
        // Read every definition before the first relocation: a rename into a slot vacated
        // later in the same batch must not fail the conflict check, and a swap of paths must
        // not be refused on publish order.
        List<TagState> pending = new ArrayList<>();
        // next and nextPath stage the new definition, while def and path still describe what is
        // bound; apply and defineAll adopt the staged values.
        for (Map.Entry<UUID, Desired> entry : desired.entrySet()) {
            TagState state = states.computeIfAbsent(entry.getKey(), TagState::new);
            Desired wish = entry.getValue();
            TagDef def = wish.def();
            state.next = def;
            state.nextPath = wish.path();
            state.member = wish.member();
            // No path means no signal at all for this tag.
            SignalProvider.SignalId wanted = state.nextPath == null
                    ? null
                    : new SignalProvider.SignalId(def.providerId(), state.id);
            // A provider change or a data type change cannot be done by redefinition: the signal
            // is withdrawn and defined afresh. A plain rename keeps the binding and is relocated
            // by defineAll.
            if (state.bound != null && (!state.bound.equals(wanted) || state.type != def.dataType())) {
                withdraw(state);
            }
            // With no resolvable path the definition is adopted anyway, so diagnostics and
            // providersOf see it; no conflict is recorded because there is no path to compete for.
            if (wanted == null) {
                state.def = def;
                state.conflict = null;
            } else if (state.bound == null || !state.nextPath.equals(state.path)) {
                pending.add(state);
            }
        }
        defineAll(pending);
        // Every bound state is applied, including those just defined; apply reacts only to a fresh
        // binding, a source change or an enable toggle.
        for (TagState state : states.values()) {
            if (state.bound != null) {
                apply(state);
            }
        }
        // System values need bound states, so they are applied after definition and before
        // expressions read them.
        applySystemSample();
        rebuildExpressions();
        rebuildIndexes(folderPaths);
        publishCatalog(folderPaths);
        Map<UUID, DeviceLinks.LinkSpec> linkSpecs = deviceSpecs();
        syncTimers();
        return linkSpecs;
    }

    /** System is owned: it replaces whatever a store edit left under its subtree. */
    private void installSystem() {
        // The system provider is written on every pass, replacing any stored resource with the
        // same id.
        providers.put(SystemTags.PROVIDER_ID,
                new ProviderHead(new TagProviderDef("System"),
                        SystemTags.REVISION, SystemTags.BODY));
        // Folders and tags of the previous system catalog that the current one lacks are removed,
        // both those installed and any store edits with the same ids.
        for (UUID stale : installedSystem.folders().keySet()) {
            if (!systemCatalog.folders().containsKey(stale)) {
                folders.remove(stale);
            }
        }
        for (UUID stale : installedSystem.tags().keySet()) {
            if (!systemCatalog.tags().containsKey(stale)) {
                tags.remove(stale);
            }
        }
        // putAll overwrites any store-supplied entry with the same id, so system folders and tags
        // always come from the catalog.
        folders.putAll(systemCatalog.folders());
        tags.putAll(systemCatalog.tags());
        // Remembered so that the next install knows which entries it placed.
        installedSystem = systemCatalog;
    }

    /** Publishes the latest system sample to the system tags, or marks why there is none. */
    private void applySystemSample() {
        // Runs under the lock from reconcile and from every poller callback; only bound tags whose
        // source is a system metric are touched.
        for (UUID id : systemCatalog.tags().keySet()) {
            TagState state = states.get(id);
            if (state == null || state.bound == null
                    || !(state.def.source() instanceof TagDef.SystemSource source)) {
                continue;
            }
            // An outage marks every system tag and skips values; the diagnostic is the one from
            // the poller.
            if (systemDown != null) {
                setQualityIfChanged(state, QualityCode.BAD_NOT_CONNECTED, systemDown);
                continue;
            }
            // Before the first sample nothing is published, so freshly bound system tags keep
            // their initial quality.
            if (systemSample != null) {
                applySystemValue(state, systemSample.values().get(source.metric()));
            }
        }
    }

    /**
     * Counts the evaluation even when nothing is published. A metric missing from the sample marks
     * BAD_NOT_CONNECTED, and a value that cannot be conformed to the tag type marks
     * BAD_TYPE_MISMATCH with the metric's type in the diagnostic.
     */
    private void applySystemValue(TagState state, TypedValue raw) {
        state.evaluations++;
        if (raw == null) {
            setQualityIfChanged(state, QualityCode.BAD_NOT_CONNECTED, "The metric is unavailable");
            return;
        }
        TypedValue value = Structured.conform(raw, state.type, null, false);
        if (value == null) {
            setQualityIfChanged(state, QualityCode.BAD_TYPE_MISMATCH, "The metric is " + raw.type());
            return;
        }
        Quality quality = Values.good();
        // A steady metric with good quality publishes nothing, so an unchanged sample adds no
        // updates.
        if (value.equals(state.value) && quality.equals(state.quality)) {
            return;
        }
        // The sample's time becomes the source time, and publish propagates the value to
        // dependents.
        publish(state, value, quality, systemSample.time(), SignalProvider.Freshness.FRESH);
    }

    /**
     * Poller callbacks. A new metric list changes the set of system tags and needs a reconcile;
     * samples and outages only change values and are applied in place under the lock.
     */
    private final class SystemSink implements SystemPoller.Sink {
        @Override
        public void systemCatalog(List<SystemMetrics.Metric> metrics) {
            SystemTags.Catalog catalog = SystemTags.catalog(metrics);
            synchronized (lock) {
                if (closed) {
                    return;
                }
                // Only the catalog is stored here; installSystem applies it in the reconcile
                // queued below.
                systemCatalog = catalog;
            }
            requestReconcile();
        }

        @Override
        public void systemSample(SystemMetrics.Sample sample) {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                // A sample ends an outage, so the down diagnostic is cleared before values are
                // applied.
                systemSample = sample;
                systemDown = null;
                applySystemSample();
            }
        }

        @Override
        public void systemUnavailable(String diagnostic) {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                // The sample is kept, so values resume from it once the poller reports again.
                systemDown = diagnostic;
                applySystemSample();
            }
        }
    }

    /** True for a member of an instance that did not resolve: its stored value is kept. */
    private boolean keepsValue(TagState state) {
        // A direct tag has no member info and never keeps its value.
        if (state.member == null) {
            return false;
        }
        InstanceResult result = models.get(state.member.instanceId());
        return result != null && result.status() != InstanceSummary.Status.OK;
    }

    // ----- model instances -----

    private void resolveModels(
            Map<UUID, String> folderPaths, Map<UUID, Set<String>> taken,
            Map<UUID, Desired> desired) {
        // Types are looked up in the current definitions, so a resolution reflects the type edits
        // received so far.
        ModelResolver resolver = new ModelResolver(typeId -> Optional.ofNullable(types.get(typeId))
                .map(TypeHead::def));
        // The previous results let unchanged instances be reused and decide the claim order below.
        Map<UUID, InstanceResult> previous = models;
        // Instances that were bound before claim their paths first, so they keep them.
        List<UUID> ids = new ArrayList<>(instances.keySet());
        // Boolean false sorts first, so instances that had a path last time claim before new ones,
        // each group in id order. This keeps the winner of a path collision stable across
        // reconciles.
        ids.sort(Comparator.<UUID, Boolean>comparing(id -> previous.get(id) == null || previous.get(id).path() == null)
                .thenComparing(Comparator.naturalOrder()));
        Map<UUID, InstanceResult> built = new HashMap<>();
        // Paths claimed by instances during this pass, per provider.
        Map<UUID, Set<String>> paths = new HashMap<>();
        for (UUID id : ids) {
            InstanceHead head = instances.get(id);
            Models.InstanceDef def = head.def();
            String path = path(def.providerId(), def.folderId(), def.name(), folderPaths);
            InstanceResult result;
            if (path == null) {
                result = unbound(id, head, "Provider or folder chain is not resolved");
            } else if (taken.getOrDefault(def.providerId(), Set.of()).contains(path)
                    || !paths.computeIfAbsent(def.providerId(), k -> new HashSet<>()).add(path)) {
                result = unbound(id, head, "Path " + path + " is used by another folder, tag or instance");
            } else {
                // The previous result is reused only when nothing it depended on changed: it was
                // OK and has the same instance revision, the same path and the same revision of
                // every type it resolved against. Otherwise the instance is resolved again.
                InstanceResult previously = previous.get(id);
                result = previously != null
                        && previously.status() == InstanceSummary.Status.OK
                        && previously.head().revision().equals(head.revision())
                        && path.equals(previously.path())
                        && unchanged(previously.typeRevisions())
                        ? previously
                        : resolve(resolver, id, head, path);
            }
            built.put(id, result);
            // Only OK instances contribute member signals; UNBOUND and INVALID ones are still kept
            // in models for the catalog.
            if (result.status() != InstanceSummary.Status.OK) {
                continue;
            }
            // Each member is desired at the instance path plus its member path, with MemberInfo so
            // that keepsValue, descriptors and the indexes can tell it is a member.
            for (ModelResolver.MemberPlan plan : result.model().expansion().signals()) {
                desired.put(result.signalId(plan), new Desired(
                        plan.tag(),
                        path + "/" + plan.memberPath(),
                        new MemberInfo(id, def.typeId(), plan.memberPath(),
                                plan.description(), plan.declaredBy())));
            }
        }
        // An immutable copy, because models is published as is in the CatalogView.
        models = Map.copyOf(built);
    }

    /**
     * Records every type the model used with its current revision, so that unchanged can detect a
     * later edit of any of them. A resolver Failure produces an INVALID result that keeps the path
     * but has no model.
     */
    private InstanceResult resolve(
            ModelResolver resolver, UUID id, InstanceHead head, String path) {
        try {
            ModelResolver.InstanceModel model = resolver.instance(
                    head.def(), path, ModelResolver.Check.NONE);
            Map<UUID, Digest> revisions = new HashMap<>();
            for (UUID typeId : model.types()) {
                revisions.put(typeId, types.get(typeId).revision());
            }
            return new InstanceResult(
                    id, head, path, InstanceSummary.Status.OK, null, model,
                    Map.copyOf(revisions));
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.WARNING,
                    "Instance " + id + " is invalid: " + ex.getMessage());
            return new InstanceResult(
                    id, head, path, InstanceSummary.Status.INVALID, ex.getMessage(), null, Map.of());
        }
    }

    /**
     * An unbound instance has no path, no model and no type revisions, so it is always resolved
     * again once it can bind.
     */
    private static InstanceResult unbound(UUID id, InstanceHead head, String diagnostic) {
        return new InstanceResult(
                id, head, null, InstanceSummary.Status.UNBOUND, diagnostic, null, Map.of());
    }

    /** True when every type the instance was resolved against still has the same revision. */
    private boolean unchanged(Map<UUID, Digest> expected) {
        for (Map.Entry<UUID, Digest> dependency : expected.entrySet()) {
            TypeHead current = types.get(dependency.getKey());
            if (current == null || !current.revision().equals(dependency.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops providers whose definition disappeared or turned remote; their states are only
     * unbound, since the whole provider is closed. Then a new provider is started for each id that
     * has none. A running provider whose revision changed is left running.
     */
    private void reconcileProviders() {
        for (var iterator = live.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            if (providers.containsKey(entry.getKey())) {
                continue;
            }
            TagSignalProvider running = entry.getValue();
            // Removed from live before closing, so path() treats its tags as unresolved from now
            // on.
            iterator.remove();
            service.remove(running);
            running.close();
            for (TagState state : states.values()) {
                if (state.bound != null && state.bound.providerId().equals(entry.getKey())) {
                    unbind(state);
                }
            }
        }
        for (Map.Entry<UUID, ProviderHead> entry : providers.entrySet()) {
            if (live.containsKey(entry.getKey())) {
                continue;
            }
            ProviderHead head = entry.getValue();
            // A new in-memory provider starts with no signals; defineAll adds them later in the
            // same reconcile.
            MemorySignalProvider memory = new MemorySignalProvider(
                    new SignalProvider.Provider(entry.getKey(), head.revision(), head.body()),
                    List.of(), limits, clock);
            // subscriptionsChanged is passed as the callback through which the provider reports
            // subscriber count changes.
            TagSignalProvider added = new TagSignalProvider(
                    memory, this, this::subscriptionsChanged, leasing);
            live.put(entry.getKey(), added);
            service.add(added);
        }
    }

    /**
     * Resolves every folder's full path. Results and failures are cached across the loop, so each
     * chain is walked only once.
     */
    private Map<UUID, String> folderPaths() {
        Map<UUID, String> paths = new HashMap<>();
        Set<UUID> invalid = new HashSet<>();
        for (UUID id : folders.keySet()) {
            folderPath(id, paths, invalid, new LinkedHashSet<>());
        }
        return paths;
    }

    /**
     * Returns the cached path, or null for a folder already known to be invalid. A folder resolves
     * when it has no parent, or when its parent exists in the same provider and resolves too. A
     * missing parent, a parent in another provider, a cycle, a chain deeper than 64 or a path over
     * 1024 characters makes it invalid. Example: root A, child B, grandchild C gives A/B/C.
     */
    private String folderPath(UUID id, Map<UUID, String> paths, Set<UUID> invalid, Set<UUID> trail) {
        if (paths.containsKey(id)) {
            return paths.get(id);
        }
        if (invalid.contains(id)) {
            return null;
        }
        FolderDef folder = folders.get(id);
        String path = null;
        // The depth cap bounds the trail before the next recursion, and the trail breaks cycles.
        if (folder != null && trail.add(id) && trail.size() <= 64) {
            if (folder.parentId() == null) {
                path = folder.name();
            } else {
                FolderDef parent = folders.get(folder.parentId());
                String parentPath = parent != null && parent.providerId().equals(folder.providerId())
                        ? folderPath(folder.parentId(), paths, invalid, trail) : null;
                path = parentPath == null ? null : parentPath + "/" + folder.name();
            }
            // Removed on the way back, so that a sibling chain may pass through the same folder
            // without being taken for a cycle.
            trail.remove(id);
        }
        // Failures are cached too, so each folder below an invalid one is looked up only once.
        if (path == null || path.length() > 1024) {
            invalid.add(id);
            return null;
        }
        paths.put(id, path);
        return path;
    }

    /**
     * The full path of a tag or instance. It is null when the provider is not running, or when the
     * folder is unknown, unresolved or in another provider, or when the result is longer than 1024
     * characters. Example: folder path A/B and name Level give A/B/Level.
     */
    private String path(UUID providerId, UUID folderId, String name, Map<UUID, String> folderPaths) {
        if (!live.containsKey(providerId)) {
            return null;
        }
        if (folderId == null) {
            return name;
        }
        FolderDef folder = folders.get(folderId);
        String parent = folderPaths.get(folderId);
        if (folder == null || parent == null || !folder.providerId().equals(providerId)) {
            return null;
        }
        String path = parent + "/" + name;
        return path.length() > 1024 ? null : path;
    }

    /**
     * Establishes every pending signal, relocating by retargeting rather than recreating, and
     * without transiently removing a path another tag of the same batch still occupies.
     */
    private void defineAll(List<TagState> pending) {
        settle(pending);
        if (pending.isEmpty()) {
            return;
        }
        // A cycle in one batch: park every mover on an id-derived path nothing else can claim,
        // then place them all; whatever still cannot be placed is unbound as a conflict.
        for (TagState state : pending) {
            if (state.bound != null) {
                define(state, MOVING + state.id, state.next.dataType());
            }
        }
        // Each successful placement removes its state from pending, so what remains could not be
        // placed even after parking.
        settle(pending);
        // Whatever is still pending has lost its path to another tag. It is withdrawn, adopts its
        // definition and records the conflict that conflict() reports.
        for (TagState state : pending) {
            if (state.bound != null) {
                withdraw(state);
            }
            state.def = state.next;
            state.conflict = "Path " + state.nextPath + " is used by another tag";
            LOG.log(System.Logger.Level.WARNING,
                    "Tag " + state.id + " is unbound: path " + state.nextPath + " is already used");
        }
    }

    /**
     * Repeats full passes until one places nothing, because placing one tag can free the path
     * another one needs. Each productive pass removes at least one state, so the loop ends.
     */
    private void settle(List<TagState> pending) {
        boolean moved = true;
        while (moved && !pending.isEmpty()) {
            moved = false;
            for (var iterator = pending.iterator(); iterator.hasNext(); ) {
                TagState state = iterator.next();
                if (define(state, state.nextPath, state.next.dataType())) {
                    iterator.remove();
                    moved = true;
                }
            }
        }
    }

    /** True when the signal was defined; a failure leaves the current binding untouched. */
    private boolean define(TagState state, String path, TypedValue.Kind type) {
        // The id combines the staged definition's provider with the tag's own id.
        SignalProvider.SignalId id = new SignalProvider.SignalId(state.next.providerId(), state.id);
        try {
            live.get(id.providerId()).memory()
                    .define(new SignalProvider.Signal(id, path, type));
        } catch (Failure rejected) {
            // INVALID_CONFIGURATION is not logged; any other rejection is.
            if (rejected.code() != Failure.Code.INVALID_CONFIGURATION) {
                // Any rejection leaves the state bound as before, or unbound;
                // INVALID_CONFIGURATION rejections are frequent during relocation, which is why
                // they are not logged.
                LOG.log(System.Logger.Level.WARNING, "Tag " + state.id
                        + " cannot be defined: " + rejected.getMessage());
            }
            return false;
        }
        // A state bound for the first time, or again after an unbind, makes apply publish an
        // initial value.
        if (state.bound == null) {
            state.fresh = true; // newly bound: apply publishes its first value
        }
        state.bound = id;
        state.path = path;
        state.type = type;
        state.conflict = null;
        return true;
    }

    /**
     * Removes the signal from its provider when that provider still runs, then clears every field
     * tied to the binding.
     */
    private void withdraw(TagState state) {
        TagSignalProvider running = live.get(state.bound.providerId());
        if (running != null) {
            running.memory().withdraw(state.bound);
        }
        unbind(state);
    }

    /**
     * Resets everything tied to the binding, so a later define starts fresh and apply publishes an
     * initial value. Inputs and the device key are cleared, so evaluation and device callbacks
     * skip the state.
     */
    private void unbind(TagState state) {
        state.bound = null;
        state.path = null;
        state.type = null;
        state.value = null;
        state.quality = null;
        state.sourceTime = null;
        state.sourceKey = null;
        state.device = null;
        state.cyclic = false;
        state.inputs = List.of();
    }

    /** True when the held value is just the previous memory definition's initial value. */
    private static boolean untouched(TagDef previous, TypedValue held) {
        return previous != null && previous.source() instanceof TagDef.MemorySource remembered
                && held.equals(remembered.initial());
    }

    /**
     * Adopts the staged definition and acts only on what changed: the first application after
     * binding, a different source key, or an enable toggle. Anything else, such as a new unit or
     * description, publishes nothing and only reaches the descriptors.
     */
    private void apply(TagState state) {
        TagDef previous = state.def;
        TagDef def = state.next;
        state.def = def;
        boolean fresh = state.fresh;
        state.fresh = false;
        String key = sourceKey(def);
        // The first application always counts as a source change.
        boolean sourceChanged = fresh || !key.equals(state.sourceKey);
        state.sourceKey = key;
        boolean enabledChanged = fresh || previous == null || previous.enabled() != def.enabled();
        // A fresh disabled tag publishes MISSING with BAD_DISABLED so that it has a value at all;
        // an already bound one only has its quality changed and keeps its held value.
        if (!def.enabled()) {
            if (fresh) {
                publishRaw(state, missing(), quality(QualityCode.BAD_DISABLED, "Tag disabled"));
            } else if (enabledChanged || sourceChanged) {
                setQuality(state, QualityCode.BAD_DISABLED, "Tag disabled");
            }
            return;
        }
        // Nothing about the source changed, so the tag keeps its value, quality and scaling state.
        if (!sourceChanged && !enabledChanged) {
            return;
        }
        // Resets the scaling state kept on the tag before the new source supplies values.
        Scaling.reset(state);
        switch (def.source()) {
            case TagDef.MemorySource memory -> {
                // The held value is kept only if it conforms to the new type; otherwise the
                // configured initial value takes its place and is saved back, so storage and the
                // published value agree.
                Optional<TypedValue> held = store.load(state.id);
                Optional<TypedValue> stored = held
                        .filter(value -> Structured.conforms(value, def.dataType(), def.elementType()));
                TypedValue value = stored.orElse(memory.initial());
                Quality quality = Values.good();
                if (stored.isEmpty() && memory.persistent() && store.oversized(state.id)) {
                    // The stored value was too large to persist: the configured initial stands,
                    // and the quality says why.
                    quality = quality(QualityCode.UNCERTAIN_INITIAL_VALUE,
                            "The persisted value was too large to keep across a restart");
                } else if (stored.isEmpty() && held.isPresent() && !untouched(previous, held.get())) {
                    // A held value the new type could not take was replaced by the initial value.
                    quality = quality(QualityCode.UNCERTAIN_INITIAL_VALUE,
                            "The data type changed: the value held before was replaced by the initial value");
                }
                // Saved even when unchanged, so the store always holds what was published, with
                // the current persistence setting.
                store.save(state.id, value, memory.persistent());
                publish(state, value, quality, clock.instant(), SignalProvider.Freshness.FRESH);
            }
            // Device values come later through values; until then the tag waits for initial data,
            // keeping its old value when already bound.
            case TagDef.DeviceSource device -> {
                if (fresh) {
                    publishRaw(state, missing(), quality(QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null));
                } else {
                    setQuality(state, QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null);
                }
            }
            // Queries run on their timer or group trigger; until the first outcome the tag waits
            // for initial data.
            case TagDef.QuerySource query -> {
                if (fresh) {
                    publishRaw(state, missing(), quality(QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null));
                } else {
                    setQuality(state, QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null);
                }
            }
            // Expression, reference, derived and system tags get their values from later steps of
            // the reconcile; only a fresh binding needs a placeholder value.
            default -> {
                if (fresh) {
                    publishRaw(state, missing(), quality(QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null));
                }
            }
        }
    }

    /**
     * Example: a persistent memory tag of type T with no element type gives M|T|true|null.
     * Flipping persistence or the element type changes the key, so apply reloads the source.
     */
    private static String sourceKey(TagDef def) {
        // The element type is part of the source's identity: changing it counts as a source change.
        return sourceText(def) + "|" + def.elementType();
    }

    /**
     * Each source kind contributes the settings that decide where its value comes from; settings
     * outside the key, such as alarms or history, never reapply the source.
     */
    private static String sourceText(TagDef def) {
        return switch (def.source()) {
            case TagDef.DeviceSource source -> "D|" + source.connectionId() + "|"
                    + source.address() + "|" + def.dataType();
            case TagDef.MemorySource memory -> "M|" + def.dataType() + "|" + memory.persistent();
            case TagDef.ExpressionSource expression -> "E|" + expression.expression() + "|"
                    + expression.execution() + "|" + def.dataType();
            case TagDef.ReferenceSource reference -> "R|" + reference.targetId() + "|"
                    + reference.targetPath() + "|" + def.dataType();
            case TagDef.DerivedSource derivation -> "V|" + derivation.sourceId() + "|"
                    + derivation.sourcePath() + "|" + derivation.read() + "|"
                    + derivation.write() + "|" + def.dataType();
            case TagDef.QuerySource query -> "Q|" + query.queryId() + "|" + query.params() + "|"
                    + def.dataType();
            case TagDef.SystemSource source -> "S|" + source.metric() + "|" + def.dataType();
        };
    }

    // ----- expressions: references resolved to live neighbour states -----

    private void rebuildExpressions() {
        Map<UUID, Map<String, TagState>> byPath = namespaceByPath();
        Map<UUID, List<TagState>> dependents = new HashMap<>();
        List<TagState> computed = new ArrayList<>();
        for (TagState state : states.values()) {
            // Cycle marks and inputs are rebuilt from scratch on every pass, so a cycle that was
            // broken stops marking its tags.
            state.cyclic = false;
            state.inputs = List.of();
            if (state.bound == null || !state.def.enabled()) {
                clearPrograms(state);
                continue;
            }
            // References resolve only within the tag's own provider.
            Map<String, TagState> view = byPath.getOrDefault(state.bound.providerId(), Map.of());
            if (!link(state, view)) {
                continue;
            }
            // A tag that reads one input twice depends on it once; null entries are unresolved
            // references and create no dependency.
            for (TagState neighbour : new LinkedHashSet<>(state.inputs)) {
                if (neighbour != null) {
                    List<TagState> list = dependents.computeIfAbsent(neighbour.id, k -> new ArrayList<>());
                    if (!list.contains(state)) {
                        list.add(state);
                    }
                }
            }
            computed.add(state);
        }
        // Evaluating in sorted order means every tag sees inputs that were already recomputed in
        // this pass.
        List<TagState> sorted = sort(computed, dependents);
        for (TagState state : sorted) {
            evaluate(state);
        }
        // Conditions resolve their tag paths through conditionTarget, which can reach other
        // providers by name.
        rates.rebuild(groups, states.values(),
                (provider, path) -> conditionTarget(byPath, provider, path), engine);
        // Each condition is stepped once, so its on state reflects the inputs just evaluated
        // before rates are planned.
        for (GroupRates.Condition condition : rates.conditions()) {
            conditionChanged(condition);
        }
        markComputed();
    }

    /** Bound tags per provider and path. */
    private Map<UUID, Map<String, TagState>> namespaceByPath() {
        // A provider's bound tags by path; unbound states are left out, so references to them do
        // not resolve.
        Map<UUID, Map<String, TagState>> byProvider = new HashMap<>();
        for (TagState state : states.values()) {
            if (state.bound != null) {
                byProvider.computeIfAbsent(state.bound.providerId(), k -> new HashMap<>())
                        .put(state.path, state);
            }
        }
        return byProvider;
    }

    /** Resolves a tag's inputs; true when it joins the evaluation order. */
    private boolean link(TagState state, Map<String, TagState> view) {
        switch (state.def.source()) {
            // One input slot per program reference, null where the path does not resolve, so
            // positions match the program's references.
            case TagDef.ExpressionSource expression -> {
                compile(state, expression.expression(), view);
                if (state.program == null) {
                    return false;
                }
                List<TagState> inputs = new ArrayList<>();
                for (String reference : state.program.references()) {
                    inputs.add(view.get(reference));
                }
                state.inputs = inputs;
                return true;
            }
            // A reference has exactly one input, which may be null when the target is missing;
            // mirror reports that case.
            case TagDef.ReferenceSource reference -> {
                clearPrograms(state);
                state.inputs = Collections.singletonList(
                        target(state, reference.targetId(), reference.targetPath(), view));
                return true;
            }
            // A derived tag reads one source, and its read and write programs are compiled against
            // it.
            case TagDef.DerivedSource derivation -> {
                TagState source = target(state, derivation.sourceId(), derivation.sourcePath(), view);
                state.inputs = Collections.singletonList(source);
                DerivedTags.compile(engine, state, derivation, source);
                return true;
            }
            // Parameters are compiled relative to the tag's folder; their inputs count for
            // security and simulation but not for the evaluation order.
            case TagDef.QuerySource query -> {
                clearPrograms(state);
                state.params = QueryTags.compile(engine, query, parent(state.path), view::get);
                return false; // executed, not evaluated: kept out of the evaluation order
            }
            // Memory, device and system tags have no program; clearing keeps old programs from
            // outliving a source change.
            default -> {
                clearPrograms(state);
                return false;
            }
        }
    }

    /**
     * Nulling compiledText also defeats compile's cache check, so the next compile always runs.
     */
    private static void clearPrograms(TagState state) {
        state.program = null;
        state.compiledText = null;
        state.writeProgram = null;
        state.params = null;
    }

    /**
     * An explicit target id takes precedence over the path and must be bound; otherwise the path
     * is resolved against the tag's own path within the provider's view.
     */
    private TagState target(
            TagState state, UUID targetId, String targetPath, Map<String, TagState> view) {
        if (targetId != null) {
            TagState byId = states.get(targetId);
            return byId != null && byId.bound != null ? byId : null;
        }
        String path = reference(state.path, targetPath);
        return path == null ? null : view.get(path);
    }

    /**
     * Resolves a condition's path; a {@code [Provider]} prefix selects another provider by name.
     * 'null' when the provider or the tag is not found.
     */
    private TagState conditionTarget(
            Map<UUID, Map<String, TagState>> byProvider, UUID localProvider, String path) {
        UUID provider = localProvider;
        String rest = path;
        // The index test requires at least one character between the brackets, so a path starting
        // with [] is looked up as it is.
        if (path.startsWith("[") && path.indexOf(']') > 1) {
            String name = path.substring(1, path.indexOf(']'));
            rest = Names.normalize(path.substring(path.indexOf(']') + 1));
            provider = null;
            for (Map.Entry<UUID, ProviderHead> entry : providers.entrySet()) {
                if (entry.getValue().def().name().equals(name)) {
                    provider = entry.getKey();
                }
            }
            if (provider == null) {
                return null;
            }
        }
        return byProvider.getOrDefault(provider, Map.of()).get(rest);
    }

    /** Sorts and returns the evaluation order; tags left out of it are marked cyclic. */
    private List<TagState> sort(List<TagState> computed, Map<UUID, List<TagState>> dependents) {
        Map<UUID, Integer> indegree = new HashMap<>();
        for (TagState state : computed) {
            indegree.put(state.id, 0);
        }
        for (TagState state : computed) {
            for (TagState neighbour : new LinkedHashSet<>(state.inputs)) {
                if (neighbour != null && indegree.containsKey(neighbour.id)) {
                    indegree.merge(state.id, 1, Integer::sum);
                }
            }
        }
        ArrayDeque<TagState> ready = new ArrayDeque<>();
        for (TagState state : computed) {
            if (indegree.get(state.id) == 0) {
                ready.add(state);
            }
        }
        Map<UUID, Integer> positions = new HashMap<>();
        List<TagState> sorted = new ArrayList<>();
        while (!ready.isEmpty()) {
            TagState state = ready.poll();
            // Positions are the order in which tags became ready; propagate later uses them as
            // priorities.
            positions.put(state.id, positions.size());
            sorted.add(state);
            for (TagState dependent : dependents.getOrDefault(state.id, List.of())) {
                if (indegree.containsKey(dependent.id)
                        && indegree.merge(dependent.id, -1, Integer::sum) == 0) {
                    ready.add(dependent);
                }
            }
        }
        for (TagState state : computed) {
            if (!positions.containsKey(state.id)) {
                state.cyclic = true;
            }
        }
        // Chained reference and derived tags are checked after the cyclic marks exist.
        for (TagState state : computed) {
            if (DerivedTags.chained(state)) {
                DerivedTags.checkChain(state);
            }
        }
        // Replaced only here, so propagate always uses a dependency map and an order that belong
        // together.
        this.dependents = dependents;
        this.order = positions;
        return sorted;
    }

    /** Marks the qualities of computed tags that cannot evaluate and plans the clock poll. */
    private void markComputed() {
        List<TagState> fixed = new ArrayList<>();
        Duration fastest = null;
        // Only bound, enabled tags are marked; others received their quality from apply or were
        // unbound.
        for (TagState state : states.values()) {
            if (state.bound == null || !state.def.enabled()) {
                continue;
            }
            switch (state.def.source()) {
                case TagDef.ExpressionSource expression -> {
                    if (state.program == null) {
                        // A compile failure is a quality, not silence: without it the tag keeps
                        // whatever it last published.
                        setQualityIfChanged(state, state.compileCode, state.compileError);
                        continue;
                    }
                    if (state.cyclic) {
                        setQualityIfChanged(state, QualityCode.BAD_EXPRESSION_ERROR, "Circular tag reference");
                        continue;
                    }
                    // Programs with a poll interval are re-evaluated on the clock; the fastest
                    // interval sets the poll.
                    if (state.program.pollInterval().isPresent() && !expression.fixedRate()) {
                        fixed.add(state);
                        Duration minimum = state.program.pollInterval().get();
                        if (fastest == null || minimum.compareTo(fastest) < 0) {
                            fastest = minimum;
                        }
                    }
                }
                // For a reference only a cycle is flagged here; a missing target is reported by
                // mirror.
                case TagDef.ReferenceSource reference -> markChain(state);
                case TagDef.DerivedSource derivation -> {
                    // A derived tag outside a cycle whose program failed to compile shows its
                    // compile error.
                    if (!markChain(state) && state.program == null) {
                        setQualityIfChanged(state, state.compileCode, state.compileError);
                    }
                }
                case TagDef.QuerySource query -> {
                    if (state.params != null && state.params.code() != null) {
                        // Parameter problems are apparent without a connector round trip.
                        setQualityIfChanged(state, state.params.code(), state.params.error());
                    }
                }
                default -> { }
            }
        }
        // polled holds only expressions with a poll interval that are not fixed-rate; all run at
        // the fastest interval. Example: intervals of 5s and 2s make every polled tag evaluate
        // every 2s.
        polled = List.copyOf(fixed);
        // Without any interval the poll defaults to one second.
        pollEvery = fastest == null ? Duration.ofSeconds(1) : fastest;
        // The loop is started only when none is running; pollTick stops it by clearing polling
        // once nothing is polled.
        if (!polled.isEmpty() && !polling) {
            polling = true;
            scheduler.schedule(this::pollTick, pollEvery);
        }
    }

    /** True when the tag is part of a cycle; marks it bad. */
    private boolean markChain(TagState state) {
        if (!state.cyclic) {
            return false;
        }
        setQualityIfChanged(state, QualityCode.BAD_CONFIGURATION, state.compileError);
        return true;
    }

    // ----- computed re-evaluation: dependency-driven push plus the poll for clock reads -----
    /** The polled tags, evaluated every {@code pollEvery} whether or not an input changed. */

    private List<TagState> polled = List.of();
    private Duration pollEvery = Duration.ofSeconds(1);
    private boolean polling;

    /**
     * Evaluates the polled tags, pushes changes to their dependents and reschedules at the
     * interval read under the lock, so a new fastest interval takes effect from the following
     * tick.
     */
    private void pollTick() {
        Duration next;
        synchronized (lock) {
            if (closed || polled.isEmpty()) {
                polling = false;
                return;
            }
            // A runtime refusal pauses the polled evaluations.
            if (runtimeRefusal.get() == null) {
                for (TagState state : polled) {
                    if (evaluate(state)) {
                        propagate(state);
                    }
                }
            }
            next = pollEvery;
        }
        // Scheduled outside the lock; a refusal only skips evaluation, so the loop keeps running
        // until nothing is polled.
        scheduler.schedule(this::pollTick, next);
    }

    /**
     * Recompiles only when the text, the element type, the condition flag, the folder or the tag
     * type changed, or when a reference now resolves to a tag of another type. The folder is part
     * of the check because relative references resolve against it.
     */
    private void compile(TagState state, String text, Map<String, TagState> view) {
        String folder = parent(state.path);
        // A condition compiles without a result type, so the flag joins the cache key.
        boolean gated = conditionOf(state) != null;
        // Example: text a+b with element type null and a condition gives a+b, NUL, null, NUL,
        // condition as the cache key.
        String key = text + "\0" + state.def.elementType() + (gated ? "\0condition" : "");
        if (state.program != null
                && key.equals(state.compiledText)
                && folder.equals(state.compiledFolder)
                && state.type == state.compiledType
                && referencesUnchanged(state, view)) {
            return; // nothing the program depends on has changed
        }
        // A condition compiles with no result type because its result is stepped as a number or
        // boolean, not conformed to the tag's type.
        Evaluations.Compiled compiled = Evaluations.compile(
                engine, text, folder, view::get, gated ? null : state.type, state.def.elementType());
        state.compiledText = key;
        state.compiledFolder = folder;
        state.compiledType = state.type;
        state.program = compiled.program();
        state.compileCode = compiled.code();
        state.compileError = compiled.error();
        // The input type keys are recorded only for a successful compile, for referencesUnchanged
        // to compare against.
        if (compiled.ok()) {
            state.referenceKeys = referenceTypes(compiled.inputs());
        }
    }

    /** Type keys the analyzer compiled against, in reference order. */
    private static List<String> referenceTypes(List<TagState> inputs) {
        // One key per input as type and element type, for example T/E, in reference order.
        List<String> keys = new ArrayList<>();
        for (TagState input : inputs) {
            keys.add(input.type + "/" + Evaluations.elementType(input));
        }
        return List.copyOf(keys);
    }

    /** True when every reference still resolves to a tag of the same type and element type. */
    private static boolean referencesUnchanged(TagState state, Map<String, TagState> view) {
        // A reference that no longer resolves forces a recompile, even if the program could still
        // run.
        List<String> references = state.program.references();
        List<TagState> inputs = new ArrayList<>();
        for (String reference : references) {
            TagState target = view.get(reference);
            if (target == null) {
                return false;
            }
            inputs.add(target);
        }
        return referenceTypes(inputs).equals(state.referenceKeys);
    }

    /** Resolves a relative reference path against the owner's folder ({@code null} when it escapes). */
    static String reference(String source, String reference) {
        if (!reference.equals(".")
                && !reference.equals("..")
                && !reference.startsWith("./")
                && !reference.startsWith("../")) {
            return reference;
        }
        List<String> segments = new ArrayList<>();
        String parent = NamespaceIndex.parent(source);
        if (!parent.isEmpty()) {
            segments.addAll(List.of(parent.split("/")));
        }
        for (String segment : reference.split("/")) {
            if (segment.equals(".") || segment.isEmpty()) {
                continue;
            }
            if (segment.equals("..")) {
                if (segments.isEmpty()) {
                    return null;
                }
                segments.remove(segments.size() - 1);
                continue;
            }
            segments.add(segment);
        }
        if (reference.equals(".")) {
            return source;
        }
        return segments.isEmpty() ? null : String.join("/", segments);
    }

    /**
     * Returns true only when something was published, which is how propagate decides whether to
     * continue. References mirror their target instead of running a program.
     */
    private boolean evaluate(TagState state) {
        if (state.bound == null || state.cyclic || !state.def.enabled()) {
            return false;
        }
        if (state.def.source() instanceof TagDef.ReferenceSource) {
            return mirror(state);
        }
        if (state.program == null) {
            return false;
        }
        // The evaluation time is kept for diagnostics.
        long start = System.nanoTime();
        // A derived tag whose program reads no references evaluates without inputs.
        List<TagState> inputs = state.def.source() instanceof TagDef.DerivedSource
                        && state.program.references().isEmpty()
                ? List.of()
                : state.inputs;
        // The context binds the program's references to the inputs' current values and to the
        // clock.
        Result result = state.program.evaluate(Evaluations.context(state.program, inputs, clock));
        state.evaluations++;
        state.lastEvaluationNanos = System.nanoTime() - start;
        Conditions.Spec condition = conditionOf(state);
        if (condition != null) {
            return stepCondition(state, condition, result);
        }
        if (result.error() != null || result.value().type() == TypedValue.Kind.MISSING) {
            // A fault is never a good value. A runtime error is recorded as such; otherwise the
            // input that caused the quality is recorded.
            QualityCode code = result.quality().normalized();
            if (code.severity() == Quality.Severity.GOOD) {
                code = QualityCode.BAD_EXPRESSION_ERROR;
            }
            String diagnostic = result.error() != null ? result.error() : result.quality().diagnostic();
            if (result.error() != null) {
                state.error(result.error(), clock.instant());
            } else {
                culprit(state, code.name());
            }
            return setComputedQuality(state, code, diagnostic);
        }
        // Conforming the result to the tag type; null means it cannot be represented.
        TypedValue value = Structured.conform(result.value(), state.type, state.def.elementType(), false);
        if (value == null) {
            return setComputedQuality(state, QualityCode.BAD_TYPE_MISMATCH,
                    "The result is not " + Structured.describe(state.type, state.def.elementType()));
        }
        // A simulated input marks the computed quality as simulated too.
        Quality quality = Quality.of(result.quality().normalized(), null, simulatedInput(state));
        // An identical value with identical quality publishes nothing and stops propagation here.
        if (value.equals(state.value) && quality.equals(state.quality)) {
            return false;
        }
        // A non-good result records the input that caused it, unless the tag already shows that
        // code.
        if (quality.severity() != Quality.Severity.GOOD && !hasCode(state, quality.normalized())) {
            culprit(state, quality.code());
        }
        return publishComputed(state, value, quality, result.sourceTime());
    }

    /** The spec when an expression tag has a condition; 'null' for every other source. */
    private static Conditions.Spec conditionOf(TagState state) {
        return state.def != null && state.def.source()
                        instanceof TagDef.ExpressionSource expression
                ? expression.condition()
                : null;
    }

    /** Advances the condition's state machine and publishes its boolean. */
    private boolean stepCondition(TagState state, Conditions.Spec spec, Result result) {
        if (state.condition == null || !state.condition.spec.equals(spec)) {
            boolean fresh = state.condition == null;
            state.condition = new Conditions.State(spec);
            if (fresh && spec.retain()) {
                // A retained condition starts from its stored boolean.
                store.load(state.id)
                        .filter(value -> value.type() == TypedValue.Kind.BOOLEAN)
                        .ifPresent(value -> state.condition.seed((Boolean) value.data()));
            }
        }
        // The result becomes a number or a bad code. Example: true gives 1.0, a decimal 3.5 gives
        // 3.5, and text gives BAD_TYPE_MISMATCH.
        Double number = null;
        QualityCode bad = null;
        String diagnostic = null;
        if (result.error() != null || result.value().type() == TypedValue.Kind.MISSING) {
            bad = result.quality().normalized();
            if (bad.severity() == Quality.Severity.GOOD) {
                bad = QualityCode.BAD_EXPRESSION_ERROR;
            }
            diagnostic = result.error() != null ? result.error() : result.quality().diagnostic();
        } else if (result.quality().severity() == Quality.Severity.BAD) {
            bad = result.quality().normalized();
            diagnostic = result.quality().diagnostic();
        } else if (result.value().data() instanceof Boolean boolLevel) {
            number = boolLevel ? 1.0 : 0.0;
        } else {
            // NULL gives no input; anything that is not a number is a type mismatch.
            BigDecimal level = result.value().type() == TypedValue.Kind.NULL
                    ? null : numberOrNull(result.value());
            if (level == null) {
                bad = QualityCode.BAD_TYPE_MISMATCH;
                diagnostic = "A condition's expression must give a number or a boolean";
            } else {
                number = level.doubleValue();
            }
        }
        // The previous state decides whether a retained condition needs saving.
        boolean wasActive = state.condition.active();
        Conditions.Outcome outcome =
                state.condition.step(clock.instant(), number, bad, diagnostic);
        // A null active means the machine gives no boolean; the tag takes the outcome's quality
        // and keeps its value.
        if (outcome.active() == null) {
            if (result.error() != null) {
                state.error(result.error(), clock.instant());
            } else {
                culprit(state, outcome.quality().name());
            }
            return setComputedQuality(state, outcome.quality(), outcome.diagnostic());
        }
        // A retained condition is stored on every transition and on its first publication after
        // binding, when value is still null.
        if (spec.retain() && (outcome.active() != wasActive || state.value == null)) {
            store.save(state.id, new TypedValue(TypedValue.Kind.BOOLEAN, outcome.active()), true);
        }
        TypedValue value = new TypedValue(TypedValue.Kind.BOOLEAN, outcome.active());
        // A good outcome still carries the inputs' non-good quality.
        QualityCode motive = outcome.quality();
        if (motive == QualityCode.GOOD && result.quality().severity() != Quality.Severity.GOOD) {
            motive = result.quality().normalized();
        }
        Quality quality = Quality.of(motive, outcome.diagnostic(), simulatedInput(state));
        if (value.equals(state.value) && quality.equals(state.quality)) {
            return false;
        }
        return publishComputed(state, value, quality, result.sourceTime());
    }

    /** The provider status of the first simulated input or query parameter, if any. */
    private static String simulatedInput(TagState state) {
        String status = simulatedStatus(state.inputs);
        if (status == null && state.params != null) {
            return simulatedStatus(state.params.inputs());
        }
        return status;
    }

    /**
     * The first simulated input wins; its provider status is what the computed quality carries.
     */
    private static String simulatedStatus(Collection<TagState> inputs) {
        for (TagState input : inputs) {
            if (SignalSimulation.simulated(input.quality)) {
                return input.quality.providerStatus();
            }
        }
        return null;
    }

    /** Marks a computed tag's quality, keeping or clearing the simulated flag as its inputs say. */
    private boolean setComputedQuality(TagState state, QualityCode code, String diagnostic) {
        // Once a tag has shown a simulated status, its quality is rebuilt here so the status is
        // cleared when no input is simulated any more; setQuality would otherwise carry the old
        // status forward.
        String status = simulatedInput(state);
        if (status == null && !SignalSimulation.simulated(state.quality)) {
            return setQualityIfChanged(state, code, diagnostic);
        }
        Quality quality = new Quality(
                code.severity(), code.name(), diagnostic(diagnostic), status);
        if (quality.equals(state.quality)) {
            return false;
        }
        // The held value is kept; a tag that never published gets MISSING.
        TypedValue value = state.value == null ? missing() : state.value;
        return publishRaw(state, value, quality, state.sourceTime, SignalProvider.Freshness.FRESH);
    }

    /**
     * Any runtime failure to read a number is treated as not a number.
     */
    private static BigDecimal numberOrNull(TypedValue value) {
        try {
            return Values.number(value);
        } catch (RuntimeException notANumber) {
            return null;
        }
    }

    /**
     * Finds the input whose quality carries the code and records an error naming its path.
     * Example: input Area/Level with BAD_NOT_CONNECTED and the diagnostic Connection lost records
     * Input Area/Level is BAD_NOT_CONNECTED: Connection lost.
     */
    private void culprit(TagState state, String code) {
        TagState input = Evaluations.culprit(state.inputs, code);
        if (input == null) {
            return;
        }
        String cause = input.quality.diagnostic();
        state.error("Input " + input.path + " is " + code
                + (cause == null ? "" : ": " + cause), clock.instant());
    }

    /** Copies the target's value and quality as published. */
    private boolean mirror(TagState state) {
        state.evaluations++;
        TagState target = state.target();
        if (target == null || target.bound == null) {
            return setQualityIfChanged(state, QualityCode.BAD_REFERENCE_NOT_FOUND, "Reference target not found");
        }
        TypedValue.Kind targetElement = target.def == null ? null : target.def.elementType();
        TypedValue.Kind elementType = state.def.elementType();
        // Both the type and the element type must match. Example: a target holding a number behind
        // a tag declared as text reports the target is number, not text, as rendered by
        // Structured.describe.
        if (target.type != state.type || targetElement != elementType) {
            return setQualityIfChanged(state, QualityCode.BAD_TYPE_MISMATCH, "The target is "
                    + Structured.describe(target.type, targetElement) + ", not "
                    + Structured.describe(state.type, elementType));
        }
        // A target without a published value yet leaves the reference waiting.
        if (target.value == null || target.quality == null) {
            return setQualityIfChanged(state, QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null);
        }
        // The source time is compared too, so a republished equal value with a newer time still
        // flows through.
        if (target.value.equals(state.value)
                && target.quality.equals(state.quality)
                && Objects.equals(target.sourceTime, state.sourceTime)) {
            return false;
        }
        return publishComputed(state, target.value, target.quality, target.sourceTime);
    }

    /** Publishes a computed value unless its deadband suppresses it. */
    private boolean publishComputed(TagState state, TypedValue value, Quality quality, Instant sourceTime) {
        // A suppressed value keeps the previous one, and propagation stops here.
        if (Deadbands.suppressed(state, value, quality)) {
            return false;
        }
        return publishRaw(state, value, quality, sourceTime, SignalProvider.Freshness.FRESH);
    }

    /** Fixed-rate expressions never follow their inputs: they evaluate on their rate only. */
    private static boolean fixedRate(TagState state) {
        // Such tags evaluate on their rate timer or when their one-shot group fires.
        return state.def.source() instanceof TagDef.ExpressionSource expression
                && expression.fixedRate();
    }

    /**
     * Evaluates the dependents of {@code changed} in topological order, following only those that
     * actually published.
     */
    private void propagate(TagState changed) {
        // Conditions watching the changed tag are re-evaluated first.
        List<GroupRates.Condition> conditions = rates.watching(changed.id);
        if (conditions != null) {
            for (GroupRates.Condition condition : conditions) {
                conditionChanged(condition);
            }
        }
        List<TagState> seeded = dependents.get(changed.id);
        if (seeded == null) {
            return;
        }
        // The TreeMap keyed by sort position acts as a priority queue: a tag reached along two
        // paths is queued once and runs after everything ahead of it in order, so it sees all
        // updated inputs. Tags without a position, such as cyclic ones, are skipped.
        TreeMap<Integer, TagState> queue = new TreeMap<>();
        for (TagState dependent : seeded) {
            Integer position = order.get(dependent.id);
            if (position != null) {
                queue.put(position, dependent);
            }
        }
        while (!queue.isEmpty()) {
            TagState next = queue.pollFirstEntry().getValue();
            // A fixed-rate expression also stops the walk, so its own dependents are not reached
            // through it.
            if (fixedRate(next)) {
                continue; // value changes do not reach a fixed-rate expression
            }
            // Only a dependent that published carries the change further; an unchanged result ends
            // that branch.
            if (!evaluate(next)) {
                continue;
            }
            for (TagState further : dependents.getOrDefault(next.id, List.of())) {
                Integer position = order.get(further.id);
                if (position != null) {
                    queue.put(position, further);
                }
            }
        }
    }

    /** Re-evaluates one group condition and acts on its first evaluation or a transition. */
    private void conditionChanged(GroupRates.Condition condition) {
        // Acts on a transition or on the first evaluation: a continuous group replans rates, and a
        // one-shot group reads once when its condition turns on.
        boolean wasOn = condition.on();
        GroupRates.evaluate(condition, clock);
        boolean on = condition.on();
        if (wasOn == on && condition.seen) {
            return;
        }
        condition.seen = true;
        TagGroupDef group = groups.get(condition.key.groupId());
        if (group == null) {
            return;
        }
        // A group that is not one-shot reacts on every transition; a one-shot group ignores
        // transitions to off.
        if (!group.oneShot()) {
            requestRetarget();
        } else if (on) {
            oneShot(condition.key);
        }
    }

    // ----- one-shot driving on group-rate conditions -----

    private void oneShot(GroupRates.Key key) {
        // Scheduled because the caller holds the lock, while device reads and query runs must
        // start outside it.
        scheduler.execute(() -> fireOneShot(key));
    }

    /**
     * Collects under the lock, then reads per connection and runs the queries after the lock is
     * released.
     */
    private void fireOneShot(GroupRates.Key key) {
        Map<UUID, List<ConnectorProvider.Address>> groups = new LinkedHashMap<>();
        List<UUID> requests = new ArrayList<>();
        synchronized (lock) {
            if (closed) {
                return;
            }
            collectOneShot(key, groups, requests);
        }
        for (Map.Entry<UUID, List<ConnectorProvider.Address>> group : groups.entrySet()) {
            devices.readOnce(group.getKey(), ONE_SHOT, group.getValue());
        }
        runQueries(requests);
    }

    /**
     * Selects bound, enabled tags of the group in the condition's provider: one-shot devices are
     * read, queries run, and fixed-rate expressions evaluate and propagate right away under the
     * lock.
     */
    private void collectOneShot(
            GroupRates.Key key, Map<UUID, List<ConnectorProvider.Address>> groups,
            List<UUID> requests) {
        for (TagState state : states.values()) {
            if (state.bound == null || !state.def.enabled()
                    || !key.groupId().equals(state.def.groupId())
                    || !key.providerId().equals(state.bound.providerId())) {
                continue;
            }
            switch (state.def.source()) {
                case TagDef.DeviceSource device -> {
                    // Only devices currently planned as one-shot are read.
                    if (state.device != null && ONE_SHOT.equals(state.device.rate())) {
                        groups.computeIfAbsent(
                                state.device.connectionId(), k -> new ArrayList<>())
                                .add(state.device.address());
                    }
                }
                // Queries of the group run whatever their planned rate.
                case TagDef.QuerySource query -> requests.add(state.id);
                case TagDef.ExpressionSource expression -> {
                    // A fixed-rate expression evaluates when its group fires.
                    if (!expression.fixedRate() || !evaluate(state)) {
                        break;
                    }
                    propagate(state);
                }
                default -> { }
            }
        }
    }

    // ----- group-rate timers, retarget and device signal navigation -----

    /** Queues one replan of the device monitors and timers. */
    private void requestRetarget() {
        // The caller holds the lock.
        if (retargetQueued || closed) {
            return;
        }
        retargetQueued = true;
        scheduler.execute(this::retarget);
    }

    /**
     * Replans device monitors and timers without a full reconcile; used when conditions or leases
     * change rates but no definition changed.
     */
    private void retarget() {
        Map<UUID, DeviceLinks.LinkSpec> links;
        synchronized (lock) {
            retargetQueued = false;
            if (closed) {
                return;
            }
            links = deviceSpecs();
            syncTimers();
        }
        devices.sync(links);
    }


    /**
     * Maintains the subscriber counters and requests a replan only when the leased count of a
     * tag in a leased group crosses zero.
     */
    private void subscriptionsChanged(Collection<UUID> signals, boolean leased, int delta) {
        synchronized (lock) {
            if (closed) {
                return;
            }
            boolean crossed = false;
            for (UUID id : signals) {
                int[] counts = subscribers.computeIfAbsent(id, k -> new int[2]);
                counts[0] += delta;
                if (leased) {
                    boolean wasLeased = counts[1] > 0;
                    counts[1] += delta;
                    // Only tags whose rate depends on leasing trigger a replan; other tags just
                    // keep their counts.
                    if (wasLeased != counts[1] > 0 && leasedGroup(states.get(id))) {
                        crossed = true;
                    }
                }
                if (counts[0] <= 0 && counts[1] <= 0) {
                    subscribers.remove(id);
                }
            }
            if (crossed) {
                requestRetarget();
            }
        }
    }

    private boolean leasedGroup(TagState state) {
        // A tag counts only when its group exists, is in leased mode and the tag takes part in
        // grouping.
        if (state == null || state.def == null || state.def.groupId() == null) {
            return false;
        }
        TagGroupDef group = groups.get(state.def.groupId());
        return group != null && group.mode() == TagGroupDef.Mode.LEASED && state.def.grouped();
    }

    private boolean leased(TagState state) {
        // No entry means no leased subscriber.
        int[] counts = subscribers.get(state.id);
        return counts != null && counts[1] > 0;
    }

    /** Groups queries, fixed-rate expressions and filtered tags by rate; one tick per rate. */
    private void syncTimers() {
        Map<Duration, Set<UUID>> desired = new HashMap<>();
        for (TagState state : states.values()) {
            // state.rate is set by deviceSpecs, so this must run after it in the same pass.
            if (state.bound == null || !state.def.enabled() || state.rate == null) {
                continue;
            }
            boolean query = state.def.source() instanceof TagDef.QuerySource;
            // Only queries, fixed-rate expressions and filtered tags run on a rate timer; device
            // tags are monitored by their links instead.
            if (!query && !fixedRate(state) && !Scaling.filtered(state)) {
                continue;
            }
            // A tag naming a missing group is not timed.
            if (state.def.groupId() != null && !groups.containsKey(state.def.groupId())) {
                setQualityIfChanged(state, QualityCode.BAD_REFERENCE_NOT_FOUND, "Tag group not found");
                continue;
            }
            desired.computeIfAbsent(state.rate, k -> new LinkedHashSet<>()).add(state.id);
        }
        // Replaced whole; a rate no longer present keeps its scheduled tick, which finds no entry
        // and ends.
        timed = desired;
        for (Duration rate : desired.keySet()) {
            // One tick loop per rate: timers remembers which rates already have one.
            if (timers.add(rate)) {
                scheduler.schedule(() -> tick(rate), rate);
            }
        }
    }

    /**
     * Evaluates or resamples the due tags under the lock, runs the due queries after releasing it
     * and schedules the next tick at the same rate.
     */
    private void tick(Duration rate) {
        List<UUID> queries = new ArrayList<>();
        synchronized (lock) {
            Set<UUID> due = timed.get(rate);
            if (closed || due == null) {
                // The loop for a rate ends here, and syncTimers may start a new one later.
                timers.remove(rate);
                return;
            }
            for (UUID id : due) {
                TagState state = states.get(id);
                if (state == null || state.bound == null) {
                    continue;
                }
                if (state.def.source() instanceof TagDef.QuerySource) {
                    queries.add(id);
                    continue;
                }
                // A filtered device tag republishes its resampled value instead of being
                // evaluated.
                if (Scaling.filtered(state)) {
                    resampleFilter(state);
                    continue;
                }
                if (evaluate(state)) {
                    propagate(state);
                }
            }
        }
        // Queries are prepared under the lock and run outside it.
        runQueries(queries);
        scheduler.schedule(() -> tick(rate), rate);
    }

    private void resampleFilter(TagState state) {
        // Nothing to resample until a device value has arrived.
        if (state.device == null || state.quality == null) {
            return;
        }
        // A bad signal keeps its quality instead of a resampled value.
        if (state.quality.severity() == Quality.Severity.BAD) {
            return;
        }
        TypedValue value = Scaling.resample(state);
        if (value != null && !value.equals(state.value)) {
            publish(state, value, state.filterQuality, state.sourceTime,
                    SignalProvider.Freshness.FRESH);
        }
    }

    /** Prepares the due queries under the lock and runs them outside it. */
    private void runQueries(List<UUID> due) {
        // Any outcome that is available at once is applied under the lock inside prepareQuery.
        List<QueryTags.Job> started = new ArrayList<>();
        synchronized (lock) {
            if (closed) {
                return;
            }
            for (UUID id : due) {
                prepareQuery(states.get(id), started);
            }
        }
        for (QueryTags.Job job : started) {
            queries.run(job, this::queryOutcome);
        }
    }

    private void prepareQuery(TagState state, List<QueryTags.Job> started) {
        // A query still running for this tag blocks another start, so slow queries never overlap.
        if (state == null || state.bound == null || !state.def.enabled() || state.queryRunning) {
            return;
        }
        if (!(state.def.source() instanceof TagDef.QuerySource source)) {
            return;
        }
        // prepare returns either a finished outcome or a job to run.
        Object prepared = QueryTags.prepare(state, source, clock);
        if (prepared instanceof QueryTags.Outcome immediate) {
            applyQuery(state, immediate);
        } else {
            state.queryRunning = true;
            started.add((QueryTags.Job) prepared);
        }
    }

    private void queryOutcome(QueryTags.Job job, QueryTags.Outcome outcome) {
        synchronized (lock) {
            TagState state = states.get(job.tagId());
            if (closed || state == null) {
                return;
            }
            state.queryRunning = false;
            // The tag may have changed while the query ran: its outcome only applies when the
            // tag's current definition still matches the job.
            if (state.bound == null || !state.def.enabled()
                    || !(state.def.source() instanceof TagDef.QuerySource source)
                    || !source.queryId().equals(job.queryId())
                    || state.type != job.type()) {
                return;
            }
            state.evaluations++;
            state.lastEvaluationNanos = outcome.nanos();
            applyQuery(state, outcome);
        }
    }

    /**
     * A failed outcome records the error and marks only the quality, keeping the held value; a
     * success publishes with the current time as source time unless unchanged or suppressed by the
     * deadband.
     */
    private void applyQuery(TagState state, QueryTags.Outcome outcome) {
        Quality quality = outcome.quality();
        if (outcome.failed()) {
            state.error(quality.diagnostic(), clock.instant());
            setQualityIfChanged(state, quality.normalized(), quality.diagnostic());
            return;
        }
        if (outcome.value().equals(state.value) && quality.equals(state.quality)) {
            return;
        }
        if (Deadbands.suppressed(state, outcome.value(), quality)) {
            return;
        }
        publish(state, outcome.value(), quality, clock.instant(), SignalProvider.Freshness.FRESH);
    }

    /** Rebuilds every provider's namespace index from the current bindings. */
    private void rebuildIndexes(Map<UUID, String> folderPaths) {
        // Every running provider gets an index, even one with no folders or signals.
        Map<UUID, NamespaceIndex.Builder> views = new HashMap<>();
        for (UUID providerId : live.keySet()) {
            views.put(providerId, new NamespaceIndex.Builder(providerId));
        }
        // Folders of providers that are not running are left out.
        for (Map.Entry<UUID, String> folder : folderPaths.entrySet()) {
            NamespaceIndex.Builder view = views.get(folders.get(folder.getKey()).providerId());
            if (view != null) {
                view.folder(folder.getValue(), folder.getKey());
            }
        }
        // Instances with a path appear as nodes even when INVALID; only resolved models add nested
        // instance nodes.
        for (InstanceResult result : models.values()) {
            if (result.path() == null) {
                continue;
            }
            NamespaceIndex.Builder view = views.get(result.head().def().providerId());
            if (view == null) {
                continue;
            }
            TypeHead type = types.get(result.head().def().typeId());
            view.instance(result.path(), result.id(), result.head().def().typeId(),
                    type == null ? null : type.def().name());
            if (result.model() == null) {
                continue;
            }
            for (ModelResolver.NestedNode nested
                    : result.model().expansion().nested()) {
                view.instance(result.path() + "/" + nested.memberPath(),
                        ModelIds.memberSignalId(result.id(), nested.ids()),
                        nested.typeId(), nested.typeName());
            }
        }
        // Bound signals are added last, after folders and instances, so member folders not yet
        // present can be detected.
        for (TagState state : states.values()) {
            if (state.bound == null) {
                continue;
            }
            NamespaceIndex.Builder view = views.get(state.bound.providerId());
            // Every folder between the instance root and a member gets a node with an id
            // derived from the instance and the folder's member path.
            if (state.member != null) {
                // Example: path Plant/Pump1/Motor/Speed with member path Motor/Speed gives
                // instance path Plant/Pump1; the loop then adds Plant/Pump1/Motor as a folder if
                // it is not already a node.
                String instancePath = state.path.substring(
                        0, state.path.length() - state.member.memberPath().length() - 1);
                String parent = NamespaceIndex.parent(state.member.memberPath());
                while (!parent.isEmpty()) {
                    String ancestor = instancePath + "/" + parent;
                    if (!view.contains(ancestor)) {
                        // A name-based UUID, so a given instance and member folder always get the
                        // same id across reconciles.
                        view.folder(ancestor, UUID.nameUUIDFromBytes(("scadaops-member-folder:"
                                + state.member.instanceId() + "/" + parent)
                                .getBytes(StandardCharsets.UTF_8)));
                    }
                    parent = NamespaceIndex.parent(parent);
                }
            }
            view.signal(new SignalProvider.Signal(state.bound, state.path, state.type));
        }
        Map<UUID, NamespaceIndex> next = new HashMap<>();
        // Adding or removing a provider is a change even when the remaining indexes are identical.
        boolean changed = !namespaces.keySet().equals(views.keySet());
        for (Map.Entry<UUID, NamespaceIndex.Builder> entry : views.entrySet()) {
            NamespaceIndex previous = namespaces.get(entry.getKey());
            // Identity comparison: any index object other than the previous one counts as a
            // change.
            NamespaceIndex index = entry.getValue().build(previous);
            if (index != previous) {
                changed = true;
            }
            next.put(entry.getKey(), index);
            // The provider's folder index is replaced only when its tree changed.
            TagSignalProvider provider = live.get(entry.getKey());
            Map<String, List<SignalProvider.Node>> tree = index.folderTree();
            // The provider's folder index gets a new random id only when the tree differs, so
            // browsers can cache it until then.
            if (!tree.equals(provider.index().children())) {
                provider.index(new TagSignalProvider.FolderIndex(UUID.randomUUID(), tree));
            }
        }
        // The namespace revision changes only when something in the indexes did.
        namespaces = Map.copyOf(next);
        if (changed) {
            namespaceRevision = UUID.randomUUID();
        }
    }

    /**
     * Member fields come from MemberInfo and are null for direct tags; history settings are copied
     * field by field when present.
     */
    private SignalDescriptor descriptor(TagState state, SignalDescriptor.Security security) {
        TagDef def = state.def;
        MemberInfo member = state.member;
        TagDef.HistoryDef history = def.history();
        return new SignalDescriptor(
                state.id, state.bound.providerId(), state.path, state.type, def.descriptorKind(),
                def.writable(), def.enabled(), def.unit(),
                member == null ? null : member.description(),
                member == null ? null : member.instanceId(),
                member == null ? null : member.typeId(),
                member == null ? null : member.memberPath(),
                def.alarms(),
                history == null ? null : new HistorySettings(
                        history.enabled(), history.storeId(), history.mode().name(),
                        history.deadband(), history.maxInterval()),
                def.writeLimits(), def.display(), security);
    }

    /** The effective security of every bound tag, recomputed with every published change. */
    private Map<UUID, SignalDescriptor.Security> effectiveSecurity() {
        // Only bound tags receive an effective security.
        List<TagState> bound = new ArrayList<>();
        for (TagState state : states.values()) {
            if (state.bound != null) {
                bound.add(state);
            }
        }
        // Each tag's own and folder security is combined with that of the tags it reads, using the
        // evaluation order; instance members look up their instance's folder.
        return ComputedSecurity.effective(bound,
                state -> FolderSecurity.effective(state.def, state.member, folders,
                        instance -> {
                            InstanceHead head = instances.get(instance);
                            return head == null ? null : head.def().folderId();
                        }),
                order, TagRuntime::reads);
    }

    /**
     * What a tag reads: its inputs plus the inputs of its query parameters.
     */
    private static Collection<TagState> reads(TagState state) {
        if (state.params == null) {
            return state.inputs;
        }
        List<TagState> all = new ArrayList<>(state.inputs);
        all.addAll(state.params.inputs());
        return all;
    }

    private void publishCatalog(Map<UUID, String> folderPaths) {
        // Descriptors exist only for bound signals, with their effective security.
        Map<UUID, SignalDescriptor> next = new HashMap<>();
        Map<UUID, SignalDescriptor.Security> effective = effectiveSecurity();
        for (TagState state : states.values()) {
            if (state.bound != null) {
                next.put(state.id, descriptor(state, effective.get(state.id)));
            }
        }
        List<SignalDescriptor> upserts = new ArrayList<>();
        for (SignalDescriptor descriptor : next.values()) {
            // A descriptor is upserted whenever any field differs from the last published one,
            // including security.
            if (!descriptor.equals(descriptors.get(descriptor.signalId()))) {
                upserts.add(descriptor);
            }
        }
        List<UUID> removed = new ArrayList<>();
        for (UUID id : descriptors.keySet()) {
            if (!next.containsKey(id)) {
                removed.add(id);
            }
        }
        descriptors = Map.copyOf(next);
        // The catalog revision advances only when descriptors changed; metadata or index changes
        // publish a new view under the same revision.
        boolean changed = !upserts.isEmpty() || !removed.isEmpty();
        if (changed) {
            catalogRevision++;
            for (CatalogWatch watch : watches) {
                watch.changed(upserts, removed, catalogRevision);
            }
        }
        // Snapshots wait until every configuration kind has had its first snapshot.
        if (!loaded && snapshotted.size() == Kind.values().length) {
            loaded = true;
            for (CatalogWatch watch : pendingWatches) {
                watches.add(watch);
                watch.snapshot(descriptors.values(), catalogRevision);
            }
            pendingWatches.clear();
        }
        // The view also changes when metadata, the namespace, the instances or the types changed
        // without any descriptor changing.
        CatalogView previous = view;
        Map<UUID, Map<String, String>> nodeMetadata = nodeMetadata();
        // A new view is published only when something in it changed.
        if (changed || !previous.metadata().equals(nodeMetadata)
                || !previous.namespaceRevision().equals(namespaceRevision)
                || !previous.instances().equals(models) || !sameTypes(previous.types())) {
            Map<UUID, ProviderView> providers = new HashMap<>();
            for (Map.Entry<UUID, NamespaceIndex> entry : namespaces.entrySet()) {
                ProviderHead head = this.providers.get(entry.getKey());
                providers.put(entry.getKey(),
                        new ProviderView(entry.getKey(), head.def().name(), entry.getValue()));
            }
            Map<UUID, UUID> folderProviders = new HashMap<>();
            folders.forEach((folderId, folder) -> folderProviders.put(folderId, folder.providerId()));
            view = new CatalogView(catalogRevision, namespaceRevision, Map.copyOf(providers),
                    Map.copyOf(types), models, descriptors, Map.copyOf(folderPaths),
                    Map.copyOf(folderProviders), nodeMetadata);
            // Wakes awaitType callers, which check whether their type has appeared.
            lock.notifyAll();
        }
    }

    private boolean sameTypes(Map<UUID, TypeHead> previous) {
        return previous.equals(types);
    }

    /** The current published view; never blocks. */
    CatalogView view() {
        return view;
    }

    /**
     * The view once {@code typeId} is part of it; after the timeout, on close or on interrupt,
     * the latest view.
     */
    CatalogView awaitType(UUID typeId, Duration timeout) {
        // Math.max turns a negative timeout into zero, and a zero timeout returns the current view
        // at once.
        long deadline = System.nanoTime() + Math.max(0, timeout.toNanos());
        synchronized (lock) {
            while (!view.types().containsKey(typeId) && !closed) {
                // In milliseconds for wait; less than one millisecond left counts as expired,
                // since wait(0) would wait without limit.
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0) {
                    break;
                }
                try {
                    lock.wait(remaining);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return view;
        }
    }

    /** Opens a scoped watch with its snapshot, or waits for the first one on a fresh start. */
    AutoCloseable watch(UUID providerId, String subtree, ModelCatalog.Listener listener) {
        synchronized (lock) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
            }
            // Open and pending watches together are capped at 256.
            if (watches.size() + pendingWatches.size() >= 256) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many catalog watches");
            }
            // The watch detaches itself from both lists when it closes.
            CatalogWatch[] slot = new CatalogWatch[1];
            // The close action needs the watch itself, which does not exist yet when the lambda is
            // created; the one-element array passes it in afterwards.
            CatalogWatch watch = new CatalogWatch(
                    providerId, subtree, listener, deliveries, () -> {
                        synchronized (lock) {
                            watches.remove(slot[0]);
                            pendingWatches.remove(slot[0]);
                        }
                    });
            slot[0] = watch;
            // After loading the watch receives its snapshot at once; before that it waits for
            // publishCatalog to deliver it.
            if (loaded) {
                watches.add(watch);
                watch.snapshot(descriptors.values(), catalogRevision);
            } else {
                pendingWatches.add(watch);
            }
            return watch;
        }
    }

    /** The number of bound members with bad quality, per instance. */
    Map<UUID, Integer> badMembers() {
        // Counted under the lock; instances with no bad members are absent from the result.
        Map<UUID, Integer> counts = new HashMap<>();
        synchronized (lock) {
            for (TagState state : states.values()) {
                if (state.member != null && state.bound != null
                        && state.quality != null
                        && state.quality.severity() == Quality.Severity.BAD) {
                    counts.merge(state.member.instanceId(), 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /** The provider of each known signal: the bound one, or else the one it is defined for. */
    Map<UUID, UUID> providersOf(Collection<UUID> signalIds) {
        // Unknown ids are absent, and a state whose definition is still staged reports its next
        // provider.
        Map<UUID, UUID> providers = new HashMap<>();
        synchronized (lock) {
            for (UUID signalId : signalIds) {
                TagState state = states.get(signalId);
                if (state == null) {
                    continue;
                }
                if (state.bound != null) {
                    providers.put(signalId, state.bound.providerId());
                } else if (state.next != null) {
                    providers.put(signalId, state.next.providerId());
                }
            }
        }
        return providers;
    }

    static String parent(String path) { return NamespaceIndex.parent(path); }
    static String leaf(String path) { return NamespaceIndex.leaf(path); }

    // ----- device signals: connection/rate groups and health fan-in -----

    /**
     * One link per connection, each with its current per-rate monitor sets. Health entries for
     * vanished slots are dropped, and every bound device signal is marked for its current target.
     */
    private Map<UUID, DeviceLinks.LinkSpec> deviceSpecs() {
        // Slots are rebuilt from scratch on every plan.
        slots.clear();
        Map<UUID, Map<Duration, Set<ConnectorProvider.Address>>> wanted = new HashMap<>();
        // Every state's rate is recomputed, not only device tags, because syncTimers and
        // collectOneShot read it.
        for (TagState state : states.values()) {
            if (state.bound == null) {
                state.rate = null;
                state.rateState = TagState.RateState.IDLE;
            } else {
                TagGroupDef grouping = state.def.groupId() == null ? null : groups.get(state.def.groupId());
                GroupRates.Rate rate = rates.rate(state, grouping, leased(state));
                state.rate = rate.rate();
                state.rateState = rate.state();
            }
            if (state.bound == null || !state.def.enabled()
                    || !(state.def.source() instanceof TagDef.DeviceSource device)) {
                state.device = null;
                continue;
            }
            ConnectorProvider.Connection connection = connections.get(device.connectionId());
            TagGroupDef group = state.def.groupId() == null ? null : groups.get(state.def.groupId());
            if (connection == null
                    || (state.def.groupId() != null && group == null)) {
                state.device = null;
                setQualityIfChanged(
                        state, QualityCode.BAD_REFERENCE_NOT_FOUND,
                        connection == null ? "Connection not found" : "Tag group not found");
                continue;
            }
            // A one-shot tag is tracked under the ONE_SHOT rate and left out of the link plan.
            Duration rate = state.rateState == TagState.RateState.ONE_SHOT ? ONE_SHOT : state.rate;
            ConnectorProvider.Address address =
                    new ConnectorProvider.Address(device.address(), state.id, state.type);
            // A state without a device key is newly planned; a dangling reference left from before
            // is replaced by waiting for data.
            boolean rebound = state.device == null;
            state.device = new TagState.DeviceKey(connection.resourceId(), rate, address);
            Map<Duration, Set<ConnectorProvider.Address>> plan =
                    wanted.computeIfAbsent(connection.resourceId(), k -> new HashMap<>());
            if (!ONE_SHOT.equals(rate)) {
                plan.computeIfAbsent(rate, k -> new LinkedHashSet<>()).add(address);
            }
            Slot slot = new Slot(connection.resourceId(), rate);
            slots.computeIfAbsent(slot, k -> new HashSet<>()).add(state.id);
            // A down connection, or a slot last seen disconnected, marks the signal not connected
            // unless it is disabled.
            String halted = down.get(connection.resourceId());
            if (halted == null && health.get(slot) == ConnectorProvider.Health.DISCONNECTED) {
                halted = "Connection lost";
            }
            if (halted != null && !QualityCode.BAD_DISABLED.name().equals(state.quality.code())) {
                setQualityIfChanged(state, QualityCode.BAD_NOT_CONNECTED, halted);
            } else if (rebound && hasCode(state, QualityCode.BAD_REFERENCE_NOT_FOUND)) {
                // A rebound signal no longer has a dangling reference.
                setQuality(state, QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null);
            }
        }
        // Health of slots that no longer exist is forgotten, so a later callback for them is
        // ignored.
        health.keySet().retainAll(slots.keySet());
        Map<UUID, DeviceLinks.LinkSpec> specs = new LinkedHashMap<>();
        // Only connections with at least one device tag get a link spec.
        for (Map.Entry<UUID, Map<Duration, Set<ConnectorProvider.Address>>> plan : wanted.entrySet()) {
            specs.put(plan.getKey(),
                    new DeviceLinks.LinkSpec(connections.get(plan.getKey()), plan.getValue()));
        }
        return specs;
    }

    @Override
    public void values(
            UUID connectionId, Duration rate, List<ConnectorProvider.ReadResult> values) {
        // A batch of read results for one slot, applied under the lock; each result is checked
        // against the tag's current binding.
        synchronized (lock) {
            if (closed) {
                return;
            }
            for (ConnectorProvider.ReadResult item : values) {
                TagState state = states.get(item.address().signalId());
                // Verifying the full binding keeps results that were in flight during a retarget
                // from overwriting a signal whose binding has changed.
                if (state == null || state.device == null || state.bound == null
                        || !state.device.connectionId().equals(connectionId)
                        || !state.device.rate().equals(rate)
                        || !state.device.address().equals(item.address())) {
                    continue;
                }
                state.evaluations++;
                Sample sample = item.sample();
                // A missing sample is a read failure: readQuality maps the error code to a quality
                // and the held value stays.
                if (sample == null) {
                    setQuality(
                            state, readQuality(item.error()),
                            "Read failed: " + String.valueOf(item.error()));
                    continue;
                }
                // A MISSING sample with a non-good quality keeps the held value and only marks
                // the sample's quality.
                if (sample.value().type() == TypedValue.Kind.MISSING
                        && sample.quality().severity() != Quality.Severity.GOOD
                        && state.value != null
                        && state.value.type() != TypedValue.Kind.MISSING) {
                    // The scaling state is reset, because the next good sample starts a new
                    // series.
                    Scaling.reset(state);
                    setQuality(state, sample.quality().normalized(), sample.quality().diagnostic(),
                            SignalProvider.Freshness.valueOf(item.freshness().name()));
                    continue;
                }
                // Structured types are conformed; scalar types go through scaling, where null
                // means out of range.
                TypedValue value = deviceValue(state, sample);
                if (value == null) {
                    setQuality(state, QualityCode.BAD_TYPE_MISMATCH, deviceMismatch(state));
                    continue;
                }
                // Structured values pass through unscaled with the sample's own quality.
                Quality quality = Structured.structured(state.type) ? sample.quality()
                        : Scaling.held(state, sample.value(), sample.quality());
                // A suppressed value keeps the previous one and notifies nobody.
                if (Deadbands.suppressed(state, value, quality)) {
                    continue;
                }
                // publish propagates to computed dependents.
                publish(state, value, quality, sample.sourceTime(),
                        SignalProvider.Freshness.valueOf(item.freshness().name()));
            }
        }
    }

    private static TypedValue deviceValue(TagState state, Sample sample) {
        // Conforming with the final argument true, as for writes, unlike the system and expression
        // paths.
        if (Structured.structured(state.type)) {
            return Structured.conform(sample.value(), state.type, state.def.elementType(), true);
        }
        return Scaling.read(state, sample.value(), sample.quality());
    }

    private static String deviceMismatch(TagState state) {
        if (!Structured.structured(state.type)) {
            return "Scaled value out of range";
        }
        return "The device value is not "
                + Structured.describe(state.type, state.def.elementType());
    }

    @Override
    public void health(
            UUID connectionId, Duration rate, ConnectorProvider.Health value) {
        // Decided under the lock, acted on outside it.
        boolean connected;
        synchronized (lock) {
            if (closed) {
                return;
            }
            Slot slot = new Slot(connectionId, rate);
            // A late callback from a slot dissolved by retarget must not resurrect its entry.
            if (!slots.containsKey(slot)) {
                return;
            }
            // put returns the previous health, which decides whether this is a recovery.
            ConnectorProvider.Health previous = health.put(slot, value);
            // Only the recovery edge triggers a refresh.
            connected = value == ConnectorProvider.Health.CONNECTED
                    && previous == ConnectorProvider.Health.DISCONNECTED;
            if (value == ConnectorProvider.Health.DISCONNECTED) {
                for (UUID signalId : slots.get(slot)) {
                    TagState state = states.get(signalId);
                    if (state != null && state.bound != null && state.device != null) {
                        setQualityIfChanged(state, QualityCode.BAD_NOT_CONNECTED, "Connection lost");
                    }
                }
            }
        }
        if (connected) {
            // A recovered slot is refreshed outside the lock, so its signals get current values
            // again.
            scheduler.execute(() -> devices.refresh(connectionId, rate));
        }
    }

    @Override
    public void down(UUID connectionId, String diagnostic) {
        // Every slot of the connection is marked, whatever its rate.
        synchronized (lock) {
            if (closed) {
                return;
            }
            down.put(connectionId, diagnostic);
            for (Map.Entry<Slot, Set<UUID>> slot : slots.entrySet()) {
                if (!slot.getKey().connectionId().equals(connectionId)) {
                    continue;
                }
                for (UUID signalId : slot.getValue()) {
                    TagState state = states.get(signalId);
                    if (state != null && state.bound != null && state.device != null) {
                        setQualityIfChanged(state, QualityCode.BAD_NOT_CONNECTED, diagnostic);
                    }
                }
            }
        }
    }

    @Override
    public void up(UUID connectionId) {
        // Qualities recover with the next samples; this only forgets the down reason.
        synchronized (lock) {
            down.remove(connectionId);
        }
    }

    /**
     * Example: a TIMEOUT failure becomes BAD_TIMEOUT; codes without a mapping become plain BAD.
     */
    private static QualityCode readQuality(Failure.Code error) {
        return switch (error) {
            case NOT_FOUND -> QualityCode.BAD_ADDRESS_INVALID;
            case INVALID_CONFIGURATION, UNSUPPORTED -> QualityCode.BAD_CONFIGURATION;
            case PERMISSION_DENIED -> QualityCode.BAD_ACCESS_DENIED;
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case UNAVAILABLE -> QualityCode.BAD_NOT_CONNECTED;
            case CAPACITY_EXHAUSTED -> QualityCode.BAD_DEVICE_BUSY;
            default -> QualityCode.BAD;
        };
    }

    // ----- device writes: grouped per connection, scaled, submitted, optional optimism -----

    private record PendingWrite(
            int index, ConnectorProvider.Write write, UUID tagId, TypedValue value) {}

    /**
     * Runs in three phases: validate and complete non-device writes under the lock; submit device
     * batches per connection outside it; then wait for each batch until the invocation deadline. A
     * queued device write leaves a null result in the first phase, which the later phases fill.
     */
    @Override
    public List<SignalProvider.WriteResult> write(
            TagSignalProvider provider, Invocation invocation, List<SignalProvider.WriteRequest> requests) {
        SignalProvider.WriteResult[] results = new SignalProvider.WriteResult[requests.size()];
        // Device work is grouped by connection and submitted outside the lock; every result
        // still lands in the caller's original request order.
        Map<UUID, List<PendingWrite>> deviceWrites = new LinkedHashMap<>();
        synchronized (lock) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
            }
            // Recorded for simulation captures made while handling this write.
            writeInvocation = invocation;
            for (int index = 0; index < requests.size(); index++) {
                SignalProvider.WriteRequest request = requests.get(index);
                SignalProvider.SignalId signal = request.id();
                TagState state = states.get(signal.signalId());
                // The signal must belong to the calling provider and match the tag's current
                // binding; an id left stale by a relocation or provider change is rejected as not
                // found.
                if (!signal.providerId().equals(provider.providerId())
                        || state == null || !signal.equals(state.bound)) {
                    results[index] = rejected(signal, QualityCode.BAD_REFERENCE_NOT_FOUND);
                    continue;
                }
                results[index] = writeOne(signal, state, request.value(), index, deviceWrites, 0);
            }
        }

        Map<UUID, CompletableFuture<List<ConnectorProvider.WriteResult>>> inFlight = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<PendingWrite>> batch : deviceWrites.entrySet()) {
            List<ConnectorProvider.Write> writes = batch.getValue().stream()
                    .map(PendingWrite::write)
                    .toList();
            try {
                // Submission failures turn every write of that batch into a rejection; other
                // batches are unaffected.
                inFlight.put(batch.getKey(), devices.write(batch.getKey(), invocation, writes));
            } catch (Failure unavailable) {
                QualityCode code = switch (unavailable.code()) {
                    case PERMISSION_DENIED -> QualityCode.BAD_ACCESS_DENIED;
                    case UNAVAILABLE -> QualityCode.BAD_NOT_CONNECTED;
                    default -> QualityCode.BAD_WRITE_REJECTED;
                };
                for (PendingWrite pending : batch.getValue()) {
                    SignalProvider.SignalId signal = requests.get(pending.index()).id();
                    results[pending.index()] = new SignalProvider.WriteResult(
                            signal, SignalProvider.WriteStatus.REJECTED, code, unavailable.code());
                }
            }
        }

        // Batches are awaited one after another, each up to the same invocation deadline.
        for (Map.Entry<UUID, CompletableFuture<List<ConnectorProvider.WriteResult>>> future : inFlight.entrySet()) {
            List<PendingWrite> pending = deviceWrites.get(future.getKey());
            List<ConnectorProvider.WriteResult> delivered = await(future.getValue(), invocation);
            for (int slot = 0; slot < pending.size(); slot++) {
                int index = pending.get(slot).index();
                SignalProvider.SignalId signal = requests.get(index).id();
                if (delivered == null || delivered.size() != pending.size()) {
                    // An expired or short reply is not a terminal failure.
                    results[index] = new SignalProvider.WriteResult(
                            signal, SignalProvider.WriteStatus.INDETERMINATE,
                            QualityCode.BAD_TIMEOUT,
                            delivered == null ? Failure.Code.TIMEOUT : Failure.Code.INDETERMINATE);
                    continue;
                }
                ConnectorProvider.WriteResult delivery = delivered.get(slot);
                // The connector's status maps to the provider's status by name.
                SignalProvider.WriteStatus status = SignalProvider.WriteStatus.valueOf(delivery.status().name());
                QualityCode code = delivery.code();
                Failure.Code error = switch (status) {
                    case CONFIRMED, ACCEPTED -> null;
                    case REJECTED -> writeError(delivery.code());
                    case INDETERMINATE -> Failure.Code.INDETERMINATE;
                };
                results[index] = new SignalProvider.WriteResult(signal, status, code, error);
            }
        }
        // Follow-up runs only when some device write was queued.
        if (!deviceWrites.isEmpty()) {
            followUp(deviceWrites, inFlight.keySet(), results);
        }
        return List.of(results);
    }

    /**
     * Recurses through reference and derived tags, passing the depth to DerivedTags.through.
     * Returns null for a device write queued for batching.
     */
    private SignalProvider.WriteResult writeOne(
            SignalProvider.SignalId signal, TagState state, TypedValue requested, int index,
            Map<UUID, List<PendingWrite>> deviceWrites, int depth) {
        TagDef def = state.def;
        if (!def.enabled()) {
            return rejected(signal, QualityCode.BAD_DISABLED);
        }
        if (!def.writable()) {
            return rejected(signal, QualityCode.BAD_READ_ONLY);
        }
        // Conforming with the final argument true, as for device reads; MISSING is refused as
        // well.
        TypedValue value = Structured.conform(requested, state.type, def.elementType(), true);
        if (value == null || value.type() == TypedValue.Kind.MISSING) {
            return rejected(signal, QualityCode.BAD_TYPE_MISMATCH);
        }
        // A write to a simulated tag is captured by its run instead of reaching the source.
        TagSimulator.Run holding = simulated.get(state.id);
        if (holding != null) {
            return captured(signal, state, value, holding);
        }
        switch (def.source()) {
            // A memory write is confirmed at once: saved, published and propagated under the lock.
            case TagDef.MemorySource memory -> {
                store.save(state.id, value, memory.persistent());
                publish(state, value, Values.good(), clock.instant(), SignalProvider.Freshness.FRESH);
                return new SignalProvider.WriteResult(
                        signal, SignalProvider.WriteStatus.CONFIRMED, QualityCode.GOOD, null);
            }
            case TagDef.DeviceSource ignored -> {
                return queueDevice(signal, state, value, index, deviceWrites);
            }
            // A reference passes the same value on to its resolved target.
            case TagDef.ReferenceSource reference -> {
                TagState target = DerivedTags.through(state, depth);
                return target == null
                        ? rejected(signal, DerivedTags.chainFailure(state))
                        : writeOne(signal, target, value, index, deviceWrites, depth + 1);
            }
            case TagDef.DerivedSource derivation -> {
                return writeDerived(signal, state, value, index, deviceWrites, depth);
            }
            default -> {
                return rejected(signal, QualityCode.BAD_READ_ONLY);
            }
        }
    }

    /** Records a write to a simulated tag with its run and reports it as accepted. */
    private SignalProvider.WriteResult captured(
            SignalProvider.SignalId signal, TagState state, TypedValue value, TagSimulator.Run run) {
        // A device-sourced tag is captured as a device write, anything else as a tag write.
        boolean device = state.def.source() instanceof TagDef.DeviceSource;
        run.capture(state.id, state.path, value, writeInvocation, device, "TAG");
        return new SignalProvider.WriteResult(
                signal, SignalProvider.WriteStatus.ACCEPTED, QualityCode.GOOD_OVERRIDE, null);
    }

    /**
     * The run that simulates a tag on the same connection and address as the writer, if any:
     * two tags on one address are one point.
     */
    private TagSimulator.Run heldAddress(TagState writer) {
        // Looks for a run holding any tag on the same connection and address id, so that writing
        // through a second tag cannot reach a simulated point.
        if (simulated.isEmpty() || writer.device == null) {
            return null;
        }
        UUID connection = writer.device.connectionId();
        String address = writer.device.address().id();
        for (Map.Entry<UUID, TagSimulator.Run> run : simulated.entrySet()) {
            TagState held = states.get(run.getKey());
            if (held != null && held.device != null
                    && held.device.connectionId().equals(connection)
                    && held.device.address().id().equals(address)) {
                return run.getValue();
            }
        }
        return null;
    }

    /**
     * Runs the write program backward onto the source, then writes the result to the source
     * like a direct write.
     */
    private SignalProvider.WriteResult writeDerived(
            SignalProvider.SignalId signal, TagState state, TypedValue value, int index,
            Map<UUID, List<PendingWrite>> deviceWrites, int depth) {
        // Resolves the source through the chain before running the write program.
        TagState source = DerivedTags.through(state, depth);
        if (source == null) {
            return rejected(signal, DerivedTags.chainFailure(state));
        }
        Program program = state.writeProgram;
        if (program == null) {
            return rejected(signal, QualityCode.BAD_CONFIGURATION);
        }
        Result shown = DerivedTags.write(program, value, source, clock);
        // Rejected on a program error, or when a non-empty requested value becomes an empty source
        // value.
        if (shown.error() != null || Values.isEmpty(shown.value()) && !Values.isEmpty(value)) {
            return rejected(signal, QualityCode.BAD_WRITE_REJECTED);
        }
        return writeOne(signal, source, shown.value(), index, deviceWrites, depth + 1);
    }

    private SignalProvider.WriteResult queueDevice(
            SignalProvider.SignalId signal, TagState state, TypedValue value, int index,
            Map<UUID, List<PendingWrite>> deviceWrites) {
        // A device tag without a device key, for example one with no connection, cannot be
        // written.
        if (state.device == null) {
            return rejected(signal, QualityCode.BAD_NOT_CONNECTED);
        }
        // Address-scoped: a write to an address a run simulates is captured by that run.
        TagSimulator.Run run = heldAddress(state);
        if (run != null) {
            run.capture(state.id, state.path, value, writeInvocation, true, "ADDRESS");
            return new SignalProvider.WriteResult(
                    signal, SignalProvider.WriteStatus.ACCEPTED, QualityCode.GOOD_OVERRIDE, null);
        }
        // Scaling converts the engineering value back to the raw device value; null or NULL means
        // it cannot be represented.
        TypedValue raw = Scaling.write(state, value);
        if (raw == null || raw.type() == TypedValue.Kind.NULL) {
            return rejected(signal, QualityCode.BAD_TYPE_MISMATCH);
        }
        ConnectorProvider.Write write = new ConnectorProvider.Write(state.device.address(), raw);
        deviceWrites.computeIfAbsent(state.device.connectionId(), k -> new ArrayList<>())
                .add(new PendingWrite(index, write, state.id, value));
        // Null marks the result slot as pending; the device phase of write fills it in.
        return null;
    }

    /**
     * After the writes: optimistic groups publish confirmed values, and read-after-write groups
     * read back the addresses of submitted connections.
     */
    private void followUp(
            Map<UUID, List<PendingWrite>> deviceWrites, Set<UUID> acknowledged,
            SignalProvider.WriteResult[] results) {
        Map<Slot, List<ConnectorProvider.Address>> reads = new LinkedHashMap<>();
        // Runs under the lock after all replies; tags may have changed since, so each is looked up
        // again.
        synchronized (lock) {
            if (closed) {
                return;
            }
            for (Map.Entry<UUID, List<PendingWrite>> batch : deviceWrites.entrySet()) {
                for (PendingWrite pending : batch.getValue()) {
                    TagState state = states.get(pending.tagId());
                    TagGroupDef group = writeGroup(state);
                    if (group == null) {
                        continue;
                    }
                    // Optimistic publication happens only for CONFIRMED writes.
                    if (group.optimisticWrites() && results[pending.index()].status()
                            == SignalProvider.WriteStatus.CONFIRMED) {
                        publish(state, pending.value(), Values.good(), clock.instant(),
                                SignalProvider.Freshness.FRESH);
                    }
                    // Read-back covers connections whose batch was submitted, even if its reply
                    // later timed out.
                    if (group.readAfterWrite() && acknowledged.contains(batch.getKey())) {
                        reads.computeIfAbsent(new Slot(batch.getKey(), state.device.rate()), k -> new ArrayList<>())
                                .add(state.device.address());
                    }
                }
            }
        }
        for (Map.Entry<Slot, List<ConnectorProvider.Address>> read : reads.entrySet()) {
            Slot slot = read.getKey();
            scheduler.execute(() -> devices.readOnce(
                    slot.connectionId(), slot.rate(), read.getValue()));
        }
    }

    private TagGroupDef writeGroup(TagState state) {
        // Only bound device tags in an existing group have write follow-ups.
        return state == null || state.bound == null || state.device == null
                ? null : state.def.groupId() == null ? null : groups.get(state.def.groupId());
    }

    private List<ConnectorProvider.WriteResult> await(
            CompletableFuture<List<ConnectorProvider.WriteResult>> future, Invocation invocation) {
        // Remaining time until the invocation deadline; at least 1 ms is waited even when it has
        // passed.
        long millis = Duration.between(clock.instant(), invocation.deadline()).toMillis();
        try {
            // A timed-out or failed future gives null, which write reports as INDETERMINATE with a
            // timeout code.
            return future.get(Math.max(1L, millis), TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException timedOut) {
            return null;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static SignalProvider.WriteResult rejected(SignalProvider.SignalId signal, QualityCode code) {
        return new SignalProvider.WriteResult(
                signal, SignalProvider.WriteStatus.REJECTED, code, writeError(code));
    }

    /**
     * Example: BAD_READ_ONLY gives UNSUPPORTED; codes without a mapping give UNAVAILABLE.
     */
    static Failure.Code writeError(QualityCode code) {
        return switch (code) {
            case BAD_REFERENCE_NOT_FOUND -> Failure.Code.NOT_FOUND;
            case BAD_ACCESS_DENIED -> Failure.Code.PERMISSION_DENIED;
            case BAD_READ_ONLY -> Failure.Code.UNSUPPORTED;
            case BAD_TYPE_MISMATCH, BAD_ADDRESS_INVALID, BAD_CONFIGURATION,
                    BAD_WRITE_REJECTED -> Failure.Code.INVALID_CONFIGURATION;
            case BAD_TIMEOUT -> Failure.Code.TIMEOUT;
            default -> Failure.Code.UNAVAILABLE;
        };
    }

    // ----- publication helpers (caller holds {@code lock}) -----

    private static TypedValue missing() {
        return new TypedValue(TypedValue.Kind.MISSING, null);
    }

    private static Quality quality(QualityCode code, String diagnostic) {
        return Quality.of(code, diagnostic(diagnostic), null);
    }

    private static String diagnostic(String value) {
        // Diagnostics are cut to 1024 characters.
        return value == null || value.length() <= 1024
                ? value : value.substring(0, 1024);
    }

    /** Publishes and, on change, propagates to dependents. */
    private void publish(
            TagState state, TypedValue value, Quality quality, Instant sourceTime,
            SignalProvider.Freshness freshness) {
        // Propagation follows only when something was actually published.
        if (publishRaw(state, value, quality, sourceTime, freshness)) {
            propagate(state);
        }
    }

    /** Publishes without propagation and without a source time. */
    private void publishRaw(TagState state, TypedValue value, Quality quality) {
        // No propagation; used for placeholders and restores, where the caller decides whether to
        // propagate.
        publishRaw(state, value, quality, null, SignalProvider.Freshness.FRESH);
    }

    /** A simulated tag takes only the run's injections. */
    private boolean held(TagState state) {
        // The injecting flag lets a run's own injection through while every other source is held
        // back.
        return !injecting && simulated.containsKey(state.id);
    }

    private boolean publishRaw(
            TagState state, TypedValue value, Quality quality, Instant sourceTime,
            SignalProvider.Freshness freshness) {
        // While held, the tag's state keeps whatever the run last injected.
        if (held(state)) {
            return false;
        }
        Instant now = clock.instant();
        // The provider and the state copy are updated together, so later change checks compare
        // against what subscribers actually received.
        live.get(state.bound.providerId()).memory()
                .publish(state.id, value, quality, sourceTime, now, freshness);
        state.value = value;
        state.quality = quality;
        state.sourceTime = sourceTime;
        state.updates++;
        state.updatedAt = now;
        return true;
    }

    private boolean setQuality(TagState state, QualityCode code, String cause) {
        return setQuality(state, code, cause, null);
    }

    /** Marks the quality, with the given freshness when it is not {@code null}. */
    private boolean setQuality(
            TagState state, QualityCode code, String cause, SignalProvider.Freshness freshness) {
        // Held tags ignore quality changes from their real sources too.
        if (held(state)) {
            return false;
        }
        String diagnostic = diagnostic(cause);
        MemorySignalProvider memory = live.get(state.bound.providerId()).memory();
        Instant now = clock.instant();
        if (freshness == null) {
            memory.markQuality(state.id, code.severity(), code.name(), diagnostic, now);
        } else {
            memory.markQuality(
                    state.id, code.severity(), code.name(), diagnostic, now, freshness);
        }
        state.updates++;
        state.updatedAt = now;
        // The provider status is carried over from the previous quality.
        state.quality = new Quality(
                code.severity(), code.name(), diagnostic,
                state.quality == null ? null : state.quality.providerStatus());
        // A quality change cascades to dependents like a value change.
        propagate(state);
        return true;
    }

    /** Marks the quality only when the code or the diagnostic changed. */
    private boolean setQualityIfChanged(TagState state, QualityCode code, String cause) {
        // Compares code and shortened diagnostic; an unchanged quality publishes and propagates
        // nothing.
        if (state.quality != null
                && state.quality.code().equals(code.name())
                && Objects.equals(state.quality.diagnostic(), diagnostic(cause))) {
            return false;
        }
        return setQuality(state, code, cause);
    }

    private static boolean hasCode(TagState state, QualityCode code) {
        return state.quality != null && state.quality.code().equals(code.name());
    }

    // ----- data-provider simulation hooks (see TagSimulator) -----

    /** Holds all targets of a run or none: a target that cannot be held fails the whole call. */
    List<TagSimulator.Bound> hold(TagSimulator.Run run) {
        synchronized (lock) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
            }
            // All targets must be in the run's provider, which must be running.
            UUID providerId = run.def.providerId();
            if (!live.containsKey(providerId)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The tag provider is not running");
            }
            // Targets are looked up by path among the provider's bound tags.
            Map<String, TagState> byPath = namespaceByPath().getOrDefault(providerId, Map.of());
            // Two passes: nothing is held until every target resolves.
            List<TagSimulator.Bound> resolved = new ArrayList<>();
            for (Scenarios.Target target : run.def.targets()) {
                resolved.add(holdable(byPath, target, run));
            }
            // The snapshot keeps the published state from before the hold, for release to restore.
            for (TagSimulator.Bound bound : resolved) {
                TagState state = states.get(bound.tagId);
                simulated.put(bound.tagId, run);
                snapshots.put(bound.tagId, new Snapshot(
                        state.value, state.quality, state.sourceTime));
            }
            return List.copyOf(resolved);
        }
    }

    private TagSimulator.Bound holdable(
            Map<String, TagState> byPath, Scenarios.Target target, TagSimulator.Run run) {
        // An unbound path has no entry, so only bound tags can be held.
        TagState state = byPath.get(target.path());
        if (state == null || state.def == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "No tag at " + target.path() + " in the provider");
        }
        TagSimulator.Run holder = simulated.get(state.id);
        // Holding again by the same run is allowed; another run holding the tag fails the whole
        // call.
        if (holder != null && holder != run) {
            throw new Failure(Failure.Code.CONFLICT, target.path()
                    + " is already simulated by the run of " + holder.def.name());
        }
        // The device connection and address are recorded so address-level captures and release
        // reads can find the point.
        UUID connection = state.device == null ? null : state.device.connectionId();
        String address = state.device == null ? null : state.device.address().id();
        return new TagSimulator.Bound(state.id, state.path, target, connection, address);
    }

    /** Publishes the injections that conform to their tags; returns how many did. */
    int inject(TagSimulator.Run run, List<TagSimulator.Injection> values) {
        // Stops early on close and counts only conforming injections.
        int injected = 0;
        synchronized (lock) {
            if (closed) {
                return 0;
            }
            for (TagSimulator.Injection value : values) {
                if (injectOne(run, value)) {
                    injected++;
                }
            }
            return injected;
        }
    }

    private boolean injectOne(TagSimulator.Run run, TagSimulator.Injection value) {
        TagState state = states.get(value.tagId());
        // An injection counts only for a tag that this run currently holds and that is still
        // bound.
        if (simulated.get(value.tagId()) != run || state == null
                || state.bound == null) {
            return false;
        }
        // A sample that does not conform to the tag's type publishes nothing.
        TypedValue coerced = Structured.conform(value.value(), state.type, state.def.elementType(), false);
        if (coerced == null || coerced.type() == TypedValue.Kind.MISSING) {
            return false;
        }
        // Lets the run's own value through held for the duration of this publication; the finally
        // clears the flag even when publishing fails.
        injecting = true;
        try {
            publishRaw(state, coerced, value.quality(), value.sourceTime(),
                    SignalProvider.Freshness.FRESH);
        } finally {
            injecting = false;
        }
        propagate(state);
        return true;
    }

    void release(TagSimulator.Run run) {
        // Collects the slots to refresh under the lock and refreshes them after it is released.
        Set<Slot> reads = new LinkedHashSet<>();
        synchronized (lock) {
            for (TagSimulator.Bound bound : run.targets) {
                // Tags already released or taken over by another run are skipped.
                if (simulated.get(bound.tagId) != run) {
                    continue;
                }
                simulated.remove(bound.tagId);
                Snapshot snapshot = snapshots.remove(bound.tagId);
                TagState state = states.get(bound.tagId);
                // Without a bound state, or after close, only the hold and the snapshot are
                // dropped.
                if (state == null || state.bound == null || closed) {
                    continue;
                }
                restore(state, snapshot);
                if (state.device != null) {
                    reads.add(new Slot(state.device.connectionId(), state.device.rate()));
                }
            }
        }
        for (Slot slot : reads) {
            scheduler.execute(() -> devices.refresh(slot.connectionId(), slot.rate()));
        }
    }

    private void restore(TagState state, Snapshot snapshot) {
        // Without a full snapshot the tag goes back to waiting for initial data.
        if (snapshot == null || snapshot.value() == null || snapshot.quality() == null) {
            publishRaw(state, missing(),
                    quality(QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null));
        } else {
            publishRaw(state, snapshot.value(), snapshot.quality(), snapshot.sourceTime(),
                    SignalProvider.Freshness.FRESH);
        }
        // A computed tag is recomputed at once instead of showing the value from before the run.
        if (state.program != null || state.def.source() instanceof TagDef.ReferenceSource) {
            // Computed tags recompute from their current inputs.
            evaluate(state);
        }
        // Dependents of the restored tag are re-evaluated too.
        propagate(state);
    }

    /** The simulation mark of each currently simulated tag among {@code platformIds}. */
    Map<UUID, SignalSimulation.Mark> marks(Collection<UUID> platformIds) {
        // Ids not held by any run are absent from the result.
        Map<UUID, SignalSimulation.Mark> marks = new LinkedHashMap<>();
        synchronized (lock) {
            for (UUID tagId : platformIds) {
                TagSimulator.Run run = simulated.get(tagId);
                if (run != null) {
                    marks.put(tagId, run.mark());
                }
            }
        }
        return marks;
    }

    Optional<SignalDiagnostics> diagnostics(UUID signalId) {
        synchronized (lock) {
            TagState state = states.get(signalId);
            if (state == null || state.bound == null || state.def == null) {
                return Optional.empty();
            }
            // A missing group shows as null in the report.
            TagGroupDef group = state.def.groupId() == null ? null : groups.get(state.def.groupId());
            List<TagState> reads = new ArrayList<>(state.inputs);
            if (state.params != null) {
                reads.addAll(state.params.inputs());
            }
            int[] counts = subscribers.get(signalId);
            // The report includes the tag's reads, its dependents and its total subscriber count.
            return Optional.of(DiagnosticsReport.of(
                    state, group, reads, dependents.getOrDefault(signalId, List.of()),
                    counts == null ? 0 : counts[0]));
        }
    }

    Optional<String> path(UUID definitionId) {
        synchronized (lock) {
            TagState state = states.get(definitionId);
            // Empty when the tag is unknown or unbound.
            return Optional.ofNullable(state == null ? null : state.path);
        }
    }

    Optional<String> conflict(UUID definitionId) {
        synchronized (lock) {
            TagState state = states.get(definitionId);
            // Set when defineAll could not place the tag on its path.
            return Optional.ofNullable(state == null ? null : state.conflict);
        }
    }

    Collection<UUID> providerIds() {
        synchronized (lock) {
            // A copy, so callers can iterate without the lock.
            return List.copyOf(live.keySet());
        }
    }

    /**
     * Marks closed first so that every callback and queued task returns early. Watches, simulator,
     * poller, scheduler, device links and service are closed outside the lock, and finally the
     * in-memory providers are closed under it.
     */
    @Override
    public void close() {
        List<CatalogWatch> remaining;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            remaining = new ArrayList<>(watches);
            remaining.addAll(pendingWatches);
            watches.clear();
            pendingWatches.clear();
        }
        // Closing a watch runs its detach action, which takes the lock; the lists were already
        // cleared above.
        for (CatalogWatch watch : remaining) {
            watch.close();
        }
        simulator.close();
        systemPoller.close();
        scheduler.close();
        devices.close();
        service.close();
        synchronized (lock) {
            for (TagSignalProvider running : live.values()) {
                running.close();
            }
            live.clear();
        }
    }
}
