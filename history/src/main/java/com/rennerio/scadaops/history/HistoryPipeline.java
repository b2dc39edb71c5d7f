/*
 * Turns store, signal-provider and tag history configuration, fed in by resource watchers and the
 * model catalog, into running per-store shard pipelines, and serves routing, status and query
 * access to those stores. Watcher and catalog callbacks only update input maps under one lock and
 * raise a dirty flag. A single loop thread copies those inputs in reconcile and rebuilds stores
 * and shards. Each tick then pumps samples into per-shard outboxes, drains them to the store's
 * provider, probes, enforces retention, writes signal paths and removes drained files. Other
 * threads read only volatile snapshots and concurrent maps; start must run before any tick, and
 * close stops the loop before tearing stores down.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Reconciles durable history configuration into running sampling and
 * delivery loops and exposes the routed history provider surface.
 */
final class HistoryPipeline implements AutoCloseable {

    /** Maximum signals in one shard. */
    static final int SHARD_SIZE = 256;

    private static final System.Logger LOG =
            System.getLogger(HistoryPipeline.class.getName());
    /**
     * Shared by every shard and leftover outbox this pipeline opens, so all outboxes of all stores
     * are created with the same limits.
     */
    private static final HistoryOutbox.Limits OUTBOX_LIMITS =
            new HistoryOutbox.Limits(256L * 1024L * 1024L, 200_000, 64L * 1024L * 1024L);
    /**
     * Width of the sliding window over delivery confirmations that Store.rate averages over;
     * confirmations older than this no longer count toward the rate.
     */
    private static final Duration RATE_WINDOW = Duration.ofSeconds(10);

    private final ModuleContext context;
    private final HistorianModule.Environment environment;
    /**
     * Lock guarding the watcher-fed inputs (storeHeads, providerHeads, tags, members, paths) and
     * the dirty writes that go with them; callbacks and reconcile's copy step both synchronize on
     * it, so reconcile always sees a consistent set.
     */
    private final Object inputs = new Object();
    /**
     * Live, non-retired store resource revisions by resource id; when a running Store's revision
     * differs from its head here, reconcile closes and rebuilds it.
     */
    private final Map<UUID, ResourceRevision> storeHeads = new HashMap<>();
    /**
     * Live signal provider revisions by resource id; reconcile turns each into the
     * SignalProvider.Provider definition that shards of that source are built against.
     */
    private final Map<UUID, ResourceRevision> providerHeads = new HashMap<>();
    /**
     * History settings from tag resources, keyed by resource id; in reconcile these override
     * member settings that carry the same signal id.
     */
    private final Map<UUID, HistoryConfig.TagHistory> tags = new HashMap<>();
    /** History settings of model members, keyed by signal id. */
    private final Map<UUID, HistoryConfig.TagHistory> members = new HashMap<>();
    /** Member signal path by signal id, used for naming. */
    private final Map<UUID, String> paths = new ConcurrentHashMap<>();
    /**
     * Raised by every input change and by failed or postponed builds, and cleared at the start of
     * reconcile inside the inputs lock; a change arriving after the copy raises it again, so the
     * next tick reconciles and no change is lost.
     */
    private volatile boolean dirty = true;
    /**
     * Signal id to the id of the store it is routed to; concurrent because directory callers on
     * other threads read it while the loop and the tag watcher rewrite it.
     */
    private final Map<UUID, UUID> storeOfSignal = new ConcurrentHashMap<>();
    /**
     * Immutable copy of stores taken at each reconcile; the only view of the running stores that
     * threads other than the loop read.
     */
    private volatile Map<UUID, Store> published = Map.of();
    /**
     * Latest store status list, replaced as a whole by publishStatus at the end of each tick and
     * handed out unchanged.
     */
    private volatile List<HistoryDirectory.StoreStatus> status = List.of();
    /**
     * Open query sessions by session id, mapped to the provider that opened them; filled by
     * router().open and pruned by session close or by closing the owning store.
     */
    private final Map<UUID, PostgresHistoryProvider> sessions = new ConcurrentHashMap<>();
    /**
     * Running stores by id, used only by the loop thread, or by close after the loop stopped;
     * insertion order sets the order stores are served in a tick.
     */
    private final Map<UUID, Store> stores = new LinkedHashMap<>();
    /**
     * Cached signal provider view; null until the service is found, and shards cannot be built
     * while it is null.
     */
    private SignalProvider source;
    /** Catalog subscription closer; {@code null} until the catalog is found. */
    private AutoCloseable catalogWatch;
    /**
     * System.nanoTime deadline before which attachCatalog makes no new catalog lookup.
     */
    private long catalogRetryAt;
    private Thread loop;
    private volatile boolean running;
    /**
     * nanoTime of the last reconcile, used to force one every 30 seconds even when no input
     * changed.
     */
    private long lastReconcile;
    /**
     * Last log time per warn key; only touched inside the synchronized warn.
     */
    private final Map<String, Long> lastWarning = new HashMap<>();

    HistoryPipeline(ModuleContext context, HistorianModule.Environment environment) {
        this.context = context;
        this.environment = environment;
    }

    ResourceWatcher storeWatcher() {
        return watcher(storeHeads);
    }

    ResourceWatcher providerWatcher() {
        return watcher(providerHeads);
    }

    /**
     * Builds a watcher mirroring one resource family into the given heads map. Retired revisions
     * are dropped, so the map only ever holds live resources, and every callback raises dirty so
     * the loop reconciles on its next tick.
     */
    private ResourceWatcher watcher(Map<UUID, ResourceRevision> heads) {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> current) {
                synchronized (inputs) {
                    // A snapshot replaces the whole map, so resources missing from it disappear
                    // just as if they had been retired.
                    heads.clear();
                    for (ResourceRevision head : current) {
                        if (!head.retired()) {
                            heads.put(head.content().resourceId(), head);
                        }
                    }
                    dirty = true;
                }
            }

            @Override
            public void applied(ResourceRevision revision) {
                synchronized (inputs) {
                    if (revision.retired()) {
                        heads.remove(revision.content().resourceId());
                    } else {
                        heads.put(revision.content().resourceId(), revision);
                    }
                    dirty = true;
                }
            }

            @Override
            public void retired(UUID resourceId) {
                synchronized (inputs) {
                    heads.remove(resourceId);
                    dirty = true;
                }
            }
        };
    }

    /**
     * Watcher over tag resources that parses each revision body into history settings; a tag that
     * is retired, enables no history or has invalid settings ends up absent from tags and so
     * unrecorded.
     */
    ResourceWatcher tagWatcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                synchronized (inputs) {
                    tags.clear();
                    for (ResourceRevision head : heads) {
                        apply(head);
                    }
                    dirty = true;
                }
            }

            @Override
            public void applied(ResourceRevision revision) {
                synchronized (inputs) {
                    apply(revision);
                    dirty = true;
                }
            }

            @Override
            public void retired(UUID resourceId) {
                synchronized (inputs) {
                    tags.remove(resourceId);
                    // Routing is dropped at once so storeFor stops answering for a removed tag
                    // before the next reconcile runs.
                    storeOfSignal.remove(resourceId);
                    dirty = true;
                }
            }

            private void apply(ResourceRevision head) {
                UUID id = head.content().resourceId();
                if (head.retired()) {
                    tags.remove(id);
                    storeOfSignal.remove(id);
                    return;
                }
                try {
                    // A null result means the body enables no history; only a Failure counts as
                    // invalid settings and is logged, and in both cases the signal leaves tags.
                    HistoryConfig.TagHistory history = HistoryConfig.tag(id,
                            head.content().bodyJson());
                    if (history == null) {
                        tags.remove(id);
                    } else {
                        tags.put(id, history);
                    }
                } catch (Failure invalid) {
                    tags.remove(id);
                    LOG.log(System.Logger.Level.WARNING,
                            "Ignoring history settings of tag " + id + ": " + invalid.getMessage());
                }
            }
        };
    }

    /**
     * Bridges model catalog member snapshots into the history
     * reconciliation.
     */
    final class MemberListener implements com.rennerio.scadaops.sdk.models.ModelCatalog.Listener {

        @Override
        public void snapshot(List<com.rennerio.scadaops.sdk.models.SignalDescriptor> signals,
                long revision) {
            synchronized (inputs) {
                // A snapshot replaces all member state, so members absent from it lose both their
                // settings and their stored path.
                members.clear();
                paths.clear();
                for (com.rennerio.scadaops.sdk.models.SignalDescriptor signal : signals) {
                    apply(signal);
                }
                dirty = true;
            }
        }

        @Override
        public void changed(List<com.rennerio.scadaops.sdk.models.SignalDescriptor> upserts,
                List<UUID> removed, long revision) {
            synchronized (inputs) {
                // Removals are applied before upserts, so a signal both removed and upserted in
                // one change stays present with the new settings.
                for (UUID id : removed) {
                    members.remove(id);
                    paths.remove(id);
                }
                for (com.rennerio.scadaops.sdk.models.SignalDescriptor signal : upserts) {
                    apply(signal);
                }
                dirty = true;
            }
        }

        private void apply(com.rennerio.scadaops.sdk.models.SignalDescriptor signal) {
            // Paths are kept only for members with a path and enabled history; Store.unnamed reads
            // this map to queue path writes.
            if (signal.path() == null || signal.history() == null || !signal.history().enabled()) {
                paths.remove(signal.signalId());
            } else {
                paths.put(signal.signalId(), signal.path());
            }
            try {
                HistoryConfig.TagHistory history = HistoryConfig.member(signal);
                if (history == null) {
                    members.remove(signal.signalId());
                } else {
                    members.put(signal.signalId(), history);
                }
            } catch (RuntimeException invalid) {
                members.remove(signal.signalId());
                LOG.log(System.Logger.Level.WARNING,
                        "Ignoring history settings of member " + signal.path()
                                + ": " + invalid.getMessage());
            }
        }
    }

    /**
     * Looks up the model catalog once it appears and subscribes to it;
     * lookups are retried no more than once per {@link #CATALOG_RETRY}.
     */
    private void attachCatalog() {
        // Once subscribed, lookups stop for good; the subscription ends only in close.
        if (catalogWatch != null) {
            return;
        }
        long now = System.nanoTime();
        if (now < catalogRetryAt) {
            return;
        }
        // The deadline is set before the lookup, so a missing catalog and a failing lookup both
        // wait CATALOG_RETRY (2 s) before the next try, although attachCatalog runs every tick.
        catalogRetryAt = now + CATALOG_RETRY.toNanos();
        try {
            var handle = context.find(com.rennerio.scadaops.sdk.models.ModelCatalog.FAMILY,
                    HistorianModule.TAG_PROVIDER_TYPE,
                    com.rennerio.scadaops.sdk.models.ModelCatalog.class);
            if (handle.isEmpty()) {
                return;
            }
            // One invocation serves both the lookup call and the watch; the listener's callbacks
            // then feed members and paths under the inputs lock.
            Invocation invocation = invocation();
            MemberListener listener = new MemberListener();
            catalogWatch = handle.get().call(invocation,
                    catalog -> catalog.watch(invocation, null, null, listener));
            LOG.log(System.Logger.Level.INFO,
                    "Historian follows model instance member history");
        } catch (Failure catalogAbsent) {
            warn("catalog", "Model catalog unavailable: " + catalogAbsent.code(), null);
        }
    }

    // Worker count for parallel shard work within one store; used only
    // when a store holds several shards.
    static final int WORKERS =
            Math.max(1, Integer.getInteger("scadaops.history.workers", 8));

    /** Null when {@link #WORKERS} is 1 and shards are pumped serially. */
    private ExecutorService workers;

    void start() {
        // Set before any thread starts so the loop condition holds from the first iteration. With
        // WORKERS above 1 a daemon pool of that size serves parallel shard work; a property of 0
        // or 1 gives 1 and no pool.
        running = true;
        if (WORKERS > 1) {
            workers = Executors.newFixedThreadPool(WORKERS,
                    Thread.ofPlatform().daemon().name("scadaops-history-worker-", 0L).factory());
        }
        // One tick per environment.tick() period: a tick taking 200 ms of a 1 s period sleeps 800
        // ms, and an overrunning tick starts the next one at once.
        loop = new Thread(() -> {
            while (running) {
                long started = System.nanoTime();
                try {
                    tick();
                } catch (RuntimeException failure) {
                    // A runtime failure of one tick is logged and the loop continues, so a single
                    // bad iteration does not stop history collection.
                    warn("tick", "History loop iteration failed", failure);
                }
                long sleep = environment.tick().toNanos()
                        - (System.nanoTime() - started);
                if (sleep <= 0) {
                    continue;
                }
                try {
                    Thread.sleep(Duration.ofNanos(sleep));
                } catch (InterruptedException interrupted) {
                    // An interrupt while still running only cuts the sleep short; stopLoop clears
                    // running before interrupting, which ends the thread here.
                    if (!running) {
                        return;
                    }
                }
            }
        }, "scadaops-history-loop");
        loop.setDaemon(true);
        loop.start();
    }

    void stopLoop() {
        // Clearing running also ends the pump and drain loops early; the loop thread then gets up
        // to 30 s to finish. Joining is skipped when called from the loop thread itself, which
        // would otherwise wait on itself.
        running = false;
        Thread thread = loop;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(30_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // The pool is detached first so a tick still running sees null and falls back to serial
        // pumping; it then gets 30 s to finish before being forced down.
        ExecutorService pool = workers;
        workers = null;
        if (pool != null) {
            pool.shutdown();
            try {
                if (!pool.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException interrupted) {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    void tick() {
        // Reconciles when inputs changed or 30 s have passed, then per store samples every shard,
        // delivers outboxes and runs maintenance, and finally publishes status; only the loop
        // thread calls this.
        attachCatalog();
        long now = System.nanoTime();
        if (dirty || now - lastReconcile > Duration.ofSeconds(30).toNanos()) {
            lastReconcile = now;
            reconcile();
        }
        for (Store store : stores.values()) {
            List<Shard> shards = store.shards();
            ExecutorService pool = workers;
            // Serial path, used without a pool or for a single shard: every shard is sampled
            // first, then deliver drains all outboxes in one pass.
            if (pool == null || shards.size() < 2) {
                for (Shard shard : shards) {
                    pump(store, shard);
                }
                deliver(store);
            } else {
                parallel(pool, store, shards);
            }
            maintain(store);
        }
        publishStatus();
    }

    /**
     * Runs one store's shard pipelines concurrently: each worker
     * samples its shard and delivers its shard outbox.
     */
    private void parallel(ExecutorService pool, Store store, List<Shard> shards) {
        // Deliverability is decided once before any task starts; a store in backoff or without a
        // provider only samples during this tick.
        boolean deliverable = store.provider != null && System.nanoTime() >= store.backoffUntil;
        // Shared by the workers: after one drain fails and backs the store off, workers that have
        // not yet drained skip delivery for this tick.
        AtomicBoolean failed = new AtomicBoolean();
        java.util.List<java.util.concurrent.Future<?>> tasks = new java.util.ArrayList<>();
        for (Shard shard : shards) {
            tasks.add(pool.submit(() -> {
                pump(store, shard);
                if (deliverable && !failed.get() && shard.dispatcher != null
                        && !drain(store, shard.dispatcher)) {
                    failed.set(true);
                }
            }));
        }
        // Waits for every task before maintenance runs on this store; a task's exception is logged
        // and the remaining tasks are still awaited.
        for (var task : tasks) {
            try {
                task.get();
            } catch (java.util.concurrent.ExecutionException failure) {
                warn("worker", "History shard task failed", failure.getCause());
            } catch (InterruptedException interrupted) {
                // On interrupt the flag is restored and the method returns, skipping leftover
                // draining and the health update for this tick.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Leftover outboxes drain here on the loop thread after all shard tasks, and the store
        // counts healthy only when every drain returned true.
        if (deliverable && !failed.get()) {
            for (Leftover leftover : store.draining) {
                if (!drain(store, leftover.dispatcher)) {
                    return;
                }
            }
            store.healthy();
        }
    }

    private Invocation invocation() {
        // Every call makes a fresh invocation, so each SDK call in this class gets its own
        // INVOCATION_TIMEOUT budget of 30 s.
        return context.invocation(INVOCATION_TIMEOUT);
    }

    private UUID actor() {
        return invocation().actorId();
    }

    private void reconcile() {
        // Copies inputs under the lock, closes stores whose configuration changed or vanished,
        // opens stores for new configurations, routes each configured signal to a store, then has
        // each store align its shards per signal source.
        Map<UUID, ResourceRevision> storeConfig;
        Map<UUID, ResourceRevision> providerConfig;
        Map<UUID, HistoryConfig.TagHistory> tagConfig;
        synchronized (inputs) {
            dirty = false;
            storeConfig = new HashMap<>(storeHeads);
            providerConfig = new HashMap<>(providerHeads);
            // Members first and tags over them: a signal with both a tag resource and member
            // settings uses the tag resource's settings.
            tagConfig = new HashMap<>(members);
            tagConfig.putAll(tags);
        }
        Iterator<Map.Entry<UUID, Store>> it = stores.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Store> entry = it.next();
            ResourceRevision head = storeConfig.get(entry.getKey());
            // A changed revision closes the old Store; the next loop then builds a new one from
            // the new head, since its id is no longer in stores.
            if (head == null || !head.revision().equals(entry.getValue().revision)) {
                entry.getValue().close();
                it.remove();
            }
        }
        for (ResourceRevision head : storeConfig.values()) {
            UUID id = head.content().resourceId();
            if (stores.containsKey(id)) {
                continue;
            }
            try {
                stores.put(id, new Store(head));
            } catch (RuntimeException failure) {
                warn("store:" + id, "Cannot configure history store " + id, failure);
            }
        }
        // Published only after stores settle, so other threads never see a half-updated set.
        published = Map.copyOf(stores);
        // Tags without a store id go to the single store when exactly one is configured; with none
        // or several configured they are skipped.
        UUID fallback = storeConfig.size() == 1
                ? storeConfig.keySet().iterator().next() : null;
        // Nested map of store id, then signal source id, then signal id in sorted order, to that
        // signal's settings.
        Map<UUID, Map<UUID, SortedMap<UUID, HistoryConfig.TagHistory>>> desired = new HashMap<>();
        Set<UUID> routed = new HashSet<>();
        for (HistoryConfig.TagHistory tag : tagConfig.values()) {
            UUID store = tag.storeId() != null ? tag.storeId() : fallback;
            // Signals aimed at an unknown store or one that failed to configure get no routing.
            if (store == null || !stores.containsKey(store)) {
                continue;
            }
            storeOfSignal.put(tag.signalId(), store);
            routed.add(tag.signalId());
            desired.computeIfAbsent(store, key -> new HashMap<>())
                    .computeIfAbsent(tag.providerId(), key -> new TreeMap<>())
                    .put(tag.signalId(), tag);
        }
        // Signals that lost their routing, for example because their store failed to build, stop
        // resolving through storeFor.
        storeOfSignal.keySet().retainAll(routed);
        SignalProvider signals = source();
        for (Store store : stores.values()) {
            Map<UUID, SortedMap<UUID, HistoryConfig.TagHistory>> wanted =
                    desired.getOrDefault(store.id, Map.of());
            // Sources that already have shards are visited even when nothing wants them, so assign
            // receives an empty map and retires their shards.
            Set<UUID> sources = new HashSet<>(store.bySource.keySet());
            sources.addAll(wanted.keySet());
            for (UUID sourceId : sources) {
                ResourceRevision head = providerConfig.get(sourceId);
                // A source without a provider resource yields a null definition; assign then
                // leaves its shards unbuilt and raises dirty.
                SignalProvider.Provider definition = head == null ? null
                        : new SignalProvider.Provider(sourceId, head.revision(),
                                head.content().bodyJson());
                store.assign(sourceId, definition,
                        wanted.getOrDefault(sourceId, new TreeMap<>()), signals);
            }
            // After shards settle, unowned outbox files are adopted to drain, and signal paths not
            // yet written are queued for naming.
            store.adoptLeftovers();
            store.unnamed(wanted);
        }
    }

    private SignalProvider source() {
        // Looked up lazily and cached once found; while the service is missing dirty stays raised,
        // so every tick reconciles and retries the lookup.
        if (source != null) {
            return source;
        }
        try {
            Optional<ServiceHandle<SignalProvider>> handle = context.find(
                    HistorianModule.SIGNALS_FAMILY, HistorianModule.TAG_PROVIDER_TYPE,
                    SignalProvider.class);
            if (handle.isPresent()) {
                source = new HandleSignals(handle.get());
            } else {
                dirty = true;
            }
        } catch (Failure failure) {
            warn("source", "Tags signal provider unavailable: " + failure.code(), null);
            dirty = true;
        }
        return source;
    }

    private void pump(Store store, Shard shard) {
        if (shard.ingestor == null) {
            return;
        }
        try {
            // Up to 16 pump rounds per tick for one shard, ending early when the source reports
            // idle or the pipeline stops.
            for (int i = 0; i < 16 && running; i++) {
                BufferedHistoryIngestor.Result result = shard.ingestor.pump(invocation());
                // On a source gap the shard resynchronizes, the store's gap count grows, and
                // pumping continues within the same 16-round budget.
                if (result.status() == BufferedHistoryIngestor.Status.GAP) {
                    LOG.log(System.Logger.Level.INFO, "History source gap "
                            + result.reason() + "; resynchronizing shard " + shard.stream);
                    shard.ingestor.resynchronize(invocation());
                    store.gap();
                    continue;
                }
                if (result.status() == BufferedHistoryIngestor.Status.IDLE) {
                    return;
                }
            }
        } catch (Failure failure) {
            warn("pump:" + shard.stream,
                    "History sampling failed: " + failure.code(), failure);
        }
    }

    private void deliver(Store store) {
        // Skipped without a provider or during backoff. Shard outboxes drain before leftovers, and
        // the first failing dispatcher ends the pass, since its failure already backed the store
        // off.
        if (store.provider == null || System.nanoTime() < store.backoffUntil) {
            return;
        }
        List<HistoryDispatcher> dispatchers = new ArrayList<>();
        for (Shard shard : store.shards()) {
            if (shard.dispatcher != null) {
                dispatchers.add(shard.dispatcher);
            }
        }
        for (Leftover leftover : store.draining) {
            dispatchers.add(leftover.dispatcher);
        }
        for (HistoryDispatcher dispatcher : dispatchers) {
            if (!drain(store, dispatcher)) {
                return;
            }
        }
        // Reached only when every dispatcher drained without a backing-off failure; this resets
        // the backoff and clears the problem text.
        store.healthy();
    }

    /** Returns false when the store must be backed off. */
    private boolean drain(Store store, HistoryDispatcher dispatcher) {
        try {
            // At most 64 drain calls per dispatcher per tick, each passed 4096; a call returning
            // no batches means the outbox is empty, and confirmed points feed the delivery rate.
            for (int i = 0; i < 64 && running; i++) {
                HistoryDispatcher.Drain drained = dispatcher.drain(invocation(), 4096);
                if (drained.batches() == 0) {
                    return true;
                }
                store.confirmed(drained.points(), environment.clock().instant());
            }
            return true;
        } catch (Failure failure) {
            // Capacity exhaustion returns true, so the store is neither backed off nor marked
            // unhealthy; any other failure marks it unhealthy with doubling backoff and returns
            // false.
            if (failure.code() == Failure.Code.CAPACITY_EXHAUSTED) {
                // The data stays in the outbox and delivery continues later.
                warn("deliver:" + store.id, "History delivery to " + store.name
                        + " deferred: " + failure.getMessage(), failure);
                return true;
            }
            store.unhealthy("Deliveries to this store fail: " + said(failure),
                    environment.clock().instant());
            warn("deliver:" + store.id, "History delivery to " + store.name
                    + " failed: " + failure.code(), failure);
            return false;
        }
    }

    private void maintain(Store store) {
        // Upkeep for stores with a provider: a reachability probe, hourly retention, path naming
        // and removal of drained leftovers; retention and naming wait for a successful probe.
        if (store.provider == null) {
            return;
        }
        long now = System.nanoTime();
        // The probe opens and closes one session; it repeats only after unhealthy clears probed
        // and the backoff deadline has passed.
        if (!store.probed && now >= store.backoffUntil) {
            try {
                Invocation invocation = invocation();
                UUID session = store.provider.open(invocation, store.destination);
                store.provider.close(session);
                store.probed = true;
                store.healthy();
            } catch (Failure failure) {
                store.unhealthy("The gateway cannot reach this store: "
                        + said(failure), environment.clock().instant());
                warn("probe:" + store.id, "History store " + store.name
                        + " unavailable: " + failure.code(), failure);
            }
        }
        // Retention runs at most once an hour by nanoTime, and only while the last probe
        // succeeded.
        if (store.probed && now - store.lastRetention > Duration.ofHours(1).toNanos()) {
            store.lastRetention = now;
            try {
                store.provider.enforceRetention(invocation());
            } catch (Failure failure) {
                warn("retention:" + store.id,
                        "History retention failed: " + failure.code(), failure);
            }
        }
        // Naming runs at most every NAMING_PERIOD while paths are queued; a failed round keeps the
        // queue intact for the next round.
        if (store.probed && !store.unnamed.isEmpty()
                && now - store.lastNaming > NAMING_PERIOD.toNanos()) {
            store.lastNaming = now;
            try {
                store.name();
            } catch (Failure failure) {
                warn("naming:" + store.id,
                        "History signal paths not stored: " + failure.code(), failure);
            }
        }
        // A leftover whose outbox reports no pending points is closed and its files deleted; a
        // failed check leaves it draining and is retried next tick.
        Iterator<Leftover> it = store.draining.iterator();
        while (it.hasNext()) {
            Leftover leftover = it.next();
            try {
                if (leftover.outbox.pendingPoints(invocation()) == 0) {
                    leftover.close();
                    leftover.delete();
                    it.remove();
                }
            } catch (Failure failure) {
                warn("drain:" + leftover.file, "History outbox drain check failed", failure);
            }
        }
    }

    private void publishStatus() {
        // Builds one status row per store, with the pending point count summed over its shard and
        // leftover outboxes, delivery rate, last commit time and health, then swaps in an
        // immutable list sorted by name.
        List<HistoryDirectory.StoreStatus> result = new ArrayList<>();
        Instant now = environment.clock().instant();
        for (Store store : stores.values()) {
            long depth = 0L;
            List<HistoryOutbox> outboxes = new ArrayList<>();
            for (Shard shard : store.shards()) {
                if (shard.outbox != null) {
                    outboxes.add(shard.outbox);
                }
            }
            for (Leftover leftover : store.draining) {
                outboxes.add(leftover.outbox);
            }
            for (HistoryOutbox outbox : outboxes) {
                try {
                    depth += outbox.pendingPoints(invocation());
                } catch (Failure failure) {
                    // the depth is best effort
                }
            }
            // The boolean is true only when the store has a provider whose reported backend equals
            // TIMESCALE.
            result.add(new HistoryDirectory.StoreStatus(store.id, store.name, store.connected,
                    depth, store.rate(now), store.lastCommitAt,
                    store.provider != null
                            && store.provider.backend().map("TIMESCALE"::equals).orElse(false),
                    store.problem, store.problemSince));
        }
        result.sort(java.util.Comparator.comparing(HistoryDirectory.StoreStatus::name));
        status = List.copyOf(result);
    }

    HistoryDirectory directory() {
        // Read-only view for other threads; it relies only on the volatile snapshots and the
        // concurrent routing map, never on stores.
        return new HistoryDirectory() {
            @Override
            public List<HistoryDirectory.StoreStatus> status(Invocation invocation) {
                invocation.check(environment.clock());
                return status;
            }

            @Override
            public Optional<HistoryProvider.Provider> storeFor(Invocation invocation, UUID signalId) {
                invocation.check(environment.clock());
                // Answers from routing and published; a signal routed to a store not yet in
                // published gives empty.
                UUID store = storeOfSignal.get(signalId);
                Store runtime = store == null ? null : published.get(store);
                return runtime == null ? Optional.empty() : Optional.of(runtime.destination);
            }

            @Override
            public Optional<HistoryDirectory.Kept> kept(Invocation invocation, UUID signalId) {
                invocation.check(environment.clock());
                if (storeOfSignal.containsKey(signalId)) {
                    // A routed signal is resolved by storeFor.
                    return Optional.empty();
                }
                // For signals no longer routed, stores are asked in turn for their latest kept
                // series; iteration order over a Map.copyOf is unspecified, so when several stores
                // hold the signal any of them may answer.
                for (Store store : published.values()) {
                    if (store.provider == null || store.provider.backend().isEmpty()) {
                        continue;
                    }
                    try {
                        Optional<HistoryDirectory.Kept> kept = store.kept(signalId);
                        if (kept.isPresent()) {
                            return kept;
                        }
                    } catch (Failure failure) {
                        // an unreachable store is skipped: another may
                        // hold the signal's kept history
                        LOG.log(System.Logger.Level.DEBUG, "Kept history of " + signalId
                                + " not read from store " + store.name, failure);
                    }
                }
                return Optional.empty();
            }
        };
    }

    HistoryAnalysisProvider router() {
        // Query surface over all stores: open picks a store and records the session's provider,
        // and every later call for that session goes to that same provider.
        return new HistoryAnalysisProvider() {
            @Override
            public UUID open(Invocation invocation, HistoryProvider.Provider provider) {
                for (Store store : published.values()) {
                    if (store.provider == null) {
                        continue;
                    }
                    // Accept either the destination handed out by
                    // storeFor or the store's configured identity and
                    // revision.
                    if (store.destination.equals(provider)
                            || (store.id.equals(provider.resourceId())
                                && store.revision.equals(provider.revision()))) {
                        // The session always opens with the store's own destination, even when the
                        // caller matched only by id and revision.
                        UUID session = store.provider.open(invocation, store.destination);
                        sessions.put(session, store.provider);
                        return session;
                    }
                }
                // No store with a provider matches the requested identity.
                throw new Failure(Failure.Code.NOT_FOUND, "History store not configured");
            }

            @Override
            public HistoryProvider.Receipt admit(Invocation invocation, UUID session,
                    List<HistoryProvider.Point> points) {
                return provider(session).admit(invocation, session, points);
            }

            @Override
            public HistoryProvider.Page query(Invocation invocation, UUID session,
                    HistoryProvider.Query query) {
                return provider(session).query(invocation, session, query);
            }

            @Override
            public HistoryAnalysis.Result analyze(Invocation invocation, UUID session,
                    HistoryAnalysis.Query query) {
                return provider(session).analyze(invocation, session, query);
            }

            @Override
            public HistoryAnalysisProvider.TrendResult trend(Invocation invocation, UUID session,
                    HistoryAnalysisProvider.TrendQuery query) {
                return provider(session).trend(invocation, session, query);
            }

            @Override
            public void close(UUID session) {
                // Unknown sessions are ignored; known ones are forgotten before their provider
                // closes them.
                PostgresHistoryProvider provider = sessions.remove(session);
                if (provider != null) {
                    provider.close(session);
                }
            }

            @Override
            public void close() {
                // sessions belong to each PostgresHistoryProvider,
                // closed with its store
            }

            private PostgresHistoryProvider provider(UUID session) {
                PostgresHistoryProvider provider = sessions.get(session);
                if (provider == null) {
                    // A session not in the map, whether never opened, already closed or dropped
                    // with its store, is refused.
                    throw new Failure(Failure.Code.PERMISSION_DENIED, "History session unavailable");
                }
                return provider;
            }
        };
    }

    @Override
    public void close() {
        // The loop stops first so no tick touches stores while they close; then the catalog
        // subscription ends and every store closes, retiring its shards and closing its provider.
        stopLoop();
        AutoCloseable watch = catalogWatch;
        catalogWatch = null;
        if (watch != null) {
            try {
                watch.close();
            } catch (Exception failure) {
                warn("catalog-close", "Model catalog watch close incomplete", failure);
            }
        }
        for (Store store : stores.values()) {
            store.close();
        }
        stores.clear();
        published = Map.of();
        sessions.clear();
    }

    List<HistoryOperationsService.Store> operationStores() {
        // Only stores that have a provider, read from the published snapshot so the loop thread is
        // not disturbed.
        List<HistoryOperationsService.Store> out = new ArrayList<>();
        for (Store store : published.values()) {
            if (store.provider != null) {
                out.add(new HistoryOperationsService.Store(store.id, store.name, store.provider));
            }
        }
        return out;
    }

    List<HistoryDirectory.StoreStatus> status() {
        return status;
    }

    /** Short failure text: code and message, capped at 300 characters. */
    static String said(Failure failure) {
        String message = failure.getMessage();
        // A blank message gives just the code name. Longer texts keep 299 characters plus an
        // ellipsis, so a 500-character text becomes exactly 300.
        String text = message == null || message.isBlank()
                ? failure.code().name() : failure.code().name() + ": " + message;
        return text.length() <= 300 ? text : text.substring(0, 299) + "…";
    }

    /** Logs a warning at most once per 30 seconds per key. */
    private synchronized void warn(String key, String message, Throwable failure) {
        // Keys group repeats: all warnings with the same key, for instance deliver: plus one store
        // id, are logged once per 30 s whatever their message.
        long now = System.nanoTime();
        Long last = lastWarning.get(key);
        if (last != null && now - last < Duration.ofSeconds(30).toNanos()) {
            return;
        }
        lastWarning.put(key, now);
        LOG.log(System.Logger.Level.WARNING, message, failure);
    }

    /**
     * Minimum gap between naming rounds of one store.
     */
    static final Duration NAMING_PERIOD = Duration.ofSeconds(5);
    /**
     * Largest number of paths one naming statement writes; the rest wait for later rounds.
     */
    static final int NAMING_BATCH = 2_000;

    /**
     * Queued path write: the signal source id the series row is matched on, and the path to store.
     */
    record Name(UUID providerId, String path) {
    }

    static final Duration INVOCATION_TIMEOUT = Duration.ofSeconds(30);
    static final Duration CATALOG_RETRY = Duration.ofSeconds(2);
    /**
     * Fixed name-based UUID, the same on every run, handed to each outbox beside the current
     * actor.
     */
    static final UUID LEGACY_OUTBOX_ACTOR = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.history/service".getBytes(StandardCharsets.UTF_8));

    /** Null when the name is missing or unknown. */
    private static com.rennerio.scadaops.sdk.data.TypedValue.Kind kind(String name) {
        if (name == null) {
            return null;
        }
        try {
            // valueOf throws for names outside Kind; that becomes null rather than failing the
            // kept lookup.
            return com.rennerio.scadaops.sdk.data.TypedValue.Kind.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** One configured store and its shard pipelines. */
    private final class Store {
        final UUID id;
        final Digest revision;
        final String name;
        final HistoryProvider.Provider destination;
        final PostgresHistoryProvider provider;
        final Path directory;
        /** Shards by signal source. */
        final Map<UUID, List<Shard>> bySource = new HashMap<>();
        final List<Leftover> draining = new ArrayList<>();
        /**
         * Delivery confirmations as {epoch milliseconds, points}, appended by confirmed and
         * trimmed by rate; guarded by the Store monitor because worker threads append.
         */
        final java.util.ArrayDeque<long[]> confirmations = new java.util.ArrayDeque<>();
        boolean connected;
        /**
         * True after a successful probe; unhealthy clears it so a new probe must pass before
         * retention and naming resume.
         */
        boolean probed;
        volatile String problem;
        volatile Instant problemSince;
        Instant lastCommitAt;
        /**
         * System.nanoTime before which neither delivery nor probing runs; 0 means no backoff.
         */
        long backoffUntil;
        long lastRetention;
        long lastNaming;
        long gaps;
        /** Signal paths already written, kept so unchanged signals never resend. */
        final Map<UUID, String> named = new HashMap<>();
        /** Paths waiting for the next naming round. */
        final Map<UUID, Name> unnamed = new LinkedHashMap<>();
        /**
         * Current backoff step in milliseconds, 0 while healthy.
         */
        int backoffMillis;

        Store(ResourceRevision head) {
            // Resolves URL, user and password from store settings with environment fallbacks, and
            // prepares the store's own outbox directory under the data directory, named by the
            // store id, so a rebuilt store with the same id finds earlier files.
            id = head.content().resourceId();
            revision = head.revision();
            HistoryConfig.Store config = HistoryConfig.store(head.content().bodyJson());
            name = config.name();
            String url = config.jdbcUrl() != null ? config.jdbcUrl()
                    : environment.jdbcUrl();
            String schema = HistoryConfig.schemaFor(id);
            // Creating the directory first lets toRealPath succeed; any I/O failure becomes
            // UNAVAILABLE and the store is not configured.
            try {
                Path wanted = environment.dataDirectory().resolve(id.toString());
                Files.createDirectories(wanted);
                directory = wanted.toRealPath();
            } catch (java.io.IOException failure) {
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "History outbox directory unavailable");
            }
            if (url == null) {
                // Without a database the store has no provider.
                destination = HistoryConfig.destination(id, "unconfigured", schema);
                provider = null;
                LOG.log(System.Logger.Level.ERROR, "History store " + name
                        + " has no database: set scadaops.history.jdbcUrl"
                        + " or the store jdbcUrl");
                return;
            }
            destination = HistoryConfig.destination(id, url, schema);
            String user = config.user() != null ? config.user() : environment.user();
            String password = environment.password();
            // A configured secret replaces the environment password; a missing secret fails the
            // store, and the secret bytes are zeroed right after the String copy.
            if (config.passwordSecretId() != null) {
                byte[] secret = context.secrets().read(invocation(),
                        config.passwordSecretId()).orElseThrow(
                        () -> new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "History password secret missing"));
                password = new String(secret, StandardCharsets.UTF_8);
                java.util.Arrays.fill(secret, (byte) 0);
            }
            // Defaults when unset: user scadaops, empty password and sslMode prefer.
            provider = new PostgresHistoryProvider(destination,
                    new PostgresHistoryProvider.Settings(url,
                            user == null ? "scadaops" : user,
                            password == null ? "" : password, schema,
                            Duration.ofSeconds(2), 64, 256, Duration.ofMinutes(5),
                            config.sslMode() == null ? "prefer" : config.sslMode(),
                            config.poolSize(), config.storage()),
                    environment.clock());
        }

        List<Shard> shards() {
            // A fresh flat list across all sources on every call.
            List<Shard> all = new ArrayList<>();
            for (List<Shard> list : bySource.values()) {
                all.addAll(list);
            }
            return all;
        }

        /** Collects routed signals whose path is not yet stored. */
        void unnamed(Map<UUID, SortedMap<UUID, HistoryConfig.TagHistory>> wanted) {
            // The queue is rebuilt from scratch at each reconcile, so signals no longer wanted
            // drop out of it.
            unnamed.clear();
            for (Map.Entry<UUID, SortedMap<UUID, HistoryConfig.TagHistory>> bySourceId : wanted.entrySet()) {
                for (UUID signal : bySourceId.getValue().keySet()) {
                    String path = paths.get(signal);
                    // A path equal to the one already written is skipped, while a renamed path
                    // differs and is queued again: named holds a/b and paths now has a/c, so a/c
                    // is queued.
                    if (path == null || path.equals(named.get(signal))) {
                        continue;
                    }
                    unnamed.put(signal, new Name(bySourceId.getKey(), path));
                }
            }
        }

        /** Persists the paths of a bounded batch; failures retry next round. */
        void name() {
            List<UUID> signals = new ArrayList<>();
            List<UUID> providers = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Map.Entry<UUID, Name> entry : unnamed.entrySet()) {
                // Takes at most NAMING_BATCH entries in queue order; with 4500 queued and all rows
                // present, rounds write 2000, 2000 and 500.
                if (signals.size() == NAMING_BATCH) {
                    break;
                }
                signals.add(entry.getKey());
                providers.add(entry.getValue().providerId());
                names.add(entry.getValue().path());
            }
            // One UPDATE joins the three parallel arrays by position through unnest against series
            // rows matched on source provider and signal, and returns the signals it changed.
            List<UUID> written = MaintenanceSql.transaction(provider, Duration.ofSeconds(10),
                    connection -> {
                        try (var statement = connection.prepareStatement(
                                "UPDATE " + provider.schema().table("series") + " r"
                                        + " SET path=u.path"
                                        + " FROM unnest(?::uuid[],?::uuid[],?::text[])"
                                        + " AS u(provider,signal,path)"
                                        + " WHERE r.source_provider=u.provider AND r.signal=u.signal"
                                        + " RETURNING r.signal")) {
                            statement.setArray(1, connection.createArrayOf("uuid",
                                    providers.toArray()));
                            statement.setArray(2, connection.createArrayOf("uuid",
                                    signals.toArray()));
                            statement.setArray(3, connection.createArrayOf("text",
                                    names.toArray()));
                            List<UUID> out = new ArrayList<>();
                            try (var rows = statement.executeQuery()) {
                                while (rows.next()) {
                                    out.add(rows.getObject(1, UUID.class));
                                }
                            }
                            return out;
                        }
                    });
            // Only returned signals move to named; queued signals with no series row yet stay
            // queued for a later round.
            for (UUID signal : written) {
                Name name = unnamed.remove(signal);
                if (name != null) {
                    named.put(signal, name.path());
                }
            }
        }

        /**
         * Latest stored series of a signal in this store, with its
         * source provider, path and kind.
         */
        Optional<HistoryDirectory.Kept> kept(UUID signal) {
            // Newest series row of the signal by highest series_id, with its source provider, path
            // and the type of one of its metadata rows; no row gives empty.
            return MaintenanceSql.transaction(provider, Duration.ofSeconds(5), connection -> {
                try (var statement = connection.prepareStatement(
                        "SELECT r.source_provider,r.path,"
                                + "(SELECT m.type FROM "
                                + provider.schema().table("series_metadata")
                                + " m WHERE m.series_id=r.series_id LIMIT 1)"
                                + " FROM " + provider.schema().table("series") + " r"
                                + " WHERE r.signal=? ORDER BY r.series_id DESC LIMIT 1")) {
                    statement.setObject(1, signal);
                    try (var rows = statement.executeQuery()) {
                        if (!rows.next()) {
                            return Optional.empty();
                        }
                        return Optional.of(new HistoryDirectory.Kept(destination,
                                rows.getObject(1, UUID.class), rows.getString(2),
                                kind(rows.getString(3))));
                    }
                }
            });
        }

        /**
         * Aligns this store's shards with one source's desired signals.
         * Assignment fills existing shards before creating one.
         */
        void assign(UUID sourceId, SignalProvider.Provider definition,
                SortedMap<UUID, HistoryConfig.TagHistory> wanted,
                SignalProvider signals) {
            // Shards already hosting each wanted signal with identical settings are recorded in
            // placed, so only new or changed signals are placed again.
            List<Shard> shards = bySource.computeIfAbsent(sourceId, key -> new ArrayList<>());
            Set<UUID> placed = new HashSet<>();
            for (Shard shard : shards) {
                // A changed or missing definition forces a rebuild of every shard of this source.
                if (!java.util.Objects.equals(shard.definition, definition)) {
                    shard.dirty = true;
                }
                Iterator<Map.Entry<UUID, HistoryConfig.TagHistory>> it =
                        shard.members.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, HistoryConfig.TagHistory> member = it.next();
                    HistoryConfig.TagHistory target = wanted.get(member.getKey());
                    // Members absent from wanted or with changed settings leave the shard and mark
                    // it for rebuild; unchanged ones count as placed.
                    if (!member.getValue().equals(target)) {
                        it.remove();
                        shard.dirty = true;
                    }
                    if (target != null && target.equals(member.getValue())) {
                        placed.add(member.getKey());
                    }
                }
                if (shard.ingestor == null && !shard.members.isEmpty()) {
                    // A shard with members but no running ingestor is retried.
                    shard.dirty = true;
                }
            }
            // Unplaced signals prefer a shard already due for rebuild, then any shard with room,
            // then a new shard, so clean shards are disturbed as little as possible; 600 new
            // signals with no shards yield shards of 256, 256 and 88.
            for (Map.Entry<UUID, HistoryConfig.TagHistory> entry : wanted.entrySet()) {
                if (placed.contains(entry.getKey())) {
                    continue;
                }
                Shard home = null;
                for (Shard shard : shards) {
                    if (shard.dirty && shard.members.size() < SHARD_SIZE) {
                        home = shard;
                        break;
                    }
                }
                if (home == null) {
                    for (Shard shard : shards) {
                        if (shard.members.size() < SHARD_SIZE) {
                            home = shard;
                            break;
                        }
                    }
                }
                if (home == null) {
                    home = new Shard(sourceId);
                    shards.add(home);
                }
                home.members.put(entry.getKey(), entry.getValue());
                home.dirty = true;
            }
            // Dirty shards are retired before rebuilding, so their outbox either drains as a
            // leftover or is deleted when empty.
            Iterator<Shard> it = shards.iterator();
            while (it.hasNext()) {
                Shard shard = it.next();
                if (!shard.dirty) {
                    continue;
                }
                shard.retire(this);
                if (shard.members.isEmpty()) {
                    it.remove();
                    continue;
                }
                if (definition == null || signals == null || provider == null) {
                    // Built once the provider definition, the signal
                    // source and the database are available.
                    dirty = true;
                    continue;
                }
                try {
                    shard.build(this, definition, signals);
                    shard.dirty = false;
                } catch (java.io.IOException | RuntimeException failure) {
                    // A build failure retires the half-built shard and raises the pipeline's dirty
                    // flag, so the next tick reconciles and tries again.
                    warn("shard:" + id + ":" + sourceId, "Cannot start history shard",
                            failure);
                    shard.retire(this);
                    dirty = true;
                }
            }
            // A source with no shards left is forgotten, which keeps bySource limited to active
            // sources.
            if (shards.isEmpty()) {
                bySource.remove(sourceId);
            }
        }

        /**
         * Opens outbox files in this store's directory that no shard or
         * leftover holds, so they drain; files that do not open for this
         * destination are kept.
         */
        void adoptLeftovers() {
            // Files only drain through a provider, so stores without one leave their files alone.
            if (provider == null || !Files.isDirectory(directory)) {
                return;
            }
            Set<Path> open = new HashSet<>();
            for (Shard shard : shards()) {
                if (shard.file != null) {
                    open.add(shard.file);
                }
            }
            for (Leftover leftover : draining) {
                open.add(leftover.file);
            }
            try (java.util.stream.Stream<Path> files = Files.list(directory)) {
                for (Path file : files.toList()) {
                    String name = file.getFileName().toString();
                    // Only names of 64 lowercase hex digits plus .outbox, the form Shard.build
                    // writes, are considered; files already held open are skipped, and the name
                    // without extension becomes the stream digest.
                    if (!name.matches("[0-9a-f]{64}\\.outbox") || open.contains(file)) {
                        continue;
                    }
                    Digest stream = new Digest(name.substring(0, 64));
                    try {
                        HistoryOutbox outbox = new HistoryOutbox(file, destination,
                                actor(), LEGACY_OUTBOX_ACTOR, stream, OUTBOX_LIMITS,
                                environment.clock());
                        draining.add(new Leftover(file, outbox, new HistoryDispatcher(outbox,
                                provider, destination, environment.clock())));
                    } catch (java.io.IOException | RuntimeException failure) {
                        // A file that fails to open stays on disk; the warning repeats at most
                        // once per 30 s for that file.
                        warn("orphan:" + file, "History outbox " + file
                                + " belongs to another destination or is damaged; it"
                                + " is kept for inspection", failure);
                    }
                }
            } catch (java.io.IOException failure) {
                warn("scan:" + id, "Cannot scan history outbox directory " + directory,
                        failure);
            }
        }

        /**
         * Counts source gaps; synchronized because worker threads call it.
         */
        synchronized void gap() {
            gaps++;
        }

        synchronized void confirmed(int points, Instant at) {
            confirmations.addLast(new long[]{at.toEpochMilli(), points});
            lastCommitAt = at;
        }

        synchronized double rate(Instant now) {
            // Drops confirmations older than RATE_WINDOW, then divides the remaining points by its
            // seconds: 4000, 4000 and 2000 points within the last 10 s give 1000 points per
            // second.
            long horizon = now.minus(RATE_WINDOW).toEpochMilli();
            while (!confirmations.isEmpty() && confirmations.peekFirst()[0] < horizon) {
                confirmations.removeFirst();
            }
            long points = 0L;
            for (long[] c : confirmations) {
                points += c[1];
            }
            return points / (double) RATE_WINDOW.toSeconds();
        }

        synchronized void healthy() {
            // Synchronized with unhealthy because parallel workers and the loop thread both change
            // health.
            connected = true;
            problem = null;
            problemSince = null;
            backoffMillis = 0;
            backoffUntil = 0L;
        }

        synchronized void unhealthy(String why, Instant at) {
            // Backoff doubles from 1 s up to 30 s, giving 1, 2, 4, 8, 16, 30, 30 seconds;
            // problemSince keeps the time of the first failure until healthy clears it.
            problem = why;
            if (problemSince == null) {
                problemSince = at;
            }
            connected = false;
            probed = false;
            backoffMillis = backoffMillis == 0 ? 1_000
                    : Math.min(30_000, backoffMillis * 2);
            backoffUntil = System.nanoTime() + backoffMillis * 1_000_000L;
        }

        void close() {
            // Retiring moves non-empty outboxes into draining, then all leftovers close; files
            // with pending points stay on disk for a later store with the same id to adopt.
            for (Shard shard : shards()) {
                shard.retire(this);
            }
            bySource.clear();
            for (Leftover leftover : draining) {
                leftover.close();
            }
            draining.clear();
            // Forget the sessions of this store's provider, which closes next.
            sessions.values().removeIf(p -> p == provider);
            if (provider != null) {
                try {
                    provider.close();
                } catch (RuntimeException failure) {
                    warn("close:" + id, "History store close incomplete", failure);
                }
            }
        }
    }

    /** One bounded group of a source's signals with its own outbox. */
    private final class Shard {
        final UUID sourceId;
        final SortedMap<UUID, HistoryConfig.TagHistory> members = new TreeMap<>();
        /**
         * Definition the running pipeline was built with; assign compares it to spot provider
         * changes.
         */
        SignalProvider.Provider definition;
        /**
         * Digest naming this shard's outbox file; null until built.
         */
        Digest stream;
        Path file;
        HistoryOutbox outbox;
        BufferedHistoryIngestor ingestor;
        HistoryDispatcher dispatcher;
        /**
         * New shards start dirty so assign builds them.
         */
        boolean dirty = true;

        Shard(UUID sourceId) {
            this.sourceId = sourceId;
        }

        void build(Store store, SignalProvider.Provider source, SignalProvider signals)
                throws java.io.IOException {
            // Order matters: the digest names the file, any leftover still holding that file is
            // closed first so it is never open twice, then outbox, ingestor and dispatcher are
            // created on it.
            definition = source;
            // Identical store, source and member settings give the same digest and so reopen the
            // same outbox file with its pending points.
            stream = digest(store, source);
            Files.createDirectories(store.directory);
            file = store.directory.resolve(stream.hex() + ".outbox");
            Iterator<Leftover> it = store.draining.iterator();
            while (it.hasNext()) {
                Leftover leftover = it.next();
                if (leftover.file.equals(file)) {
                    leftover.close();
                    it.remove();
                }
            }
            outbox = new HistoryOutbox(file, store.destination, actor(),
                    LEGACY_OUTBOX_ACTOR, stream, OUTBOX_LIMITS, environment.clock());
            List<HistoryIngestor.Binding> bindings = new ArrayList<>();
            // Each binding resolves metadata per sample through metadata() with that member's own
            // settings.
            for (HistoryConfig.TagHistory member : members.values()) {
                HistoryIngestor.MetadataResolver metadata =
                        sample -> HistoryPipeline.metadata(member, sample);
                bindings.add(new HistoryIngestor.Binding(
                        new SignalProvider.SignalId(sourceId, member.signalId()),
                        member.policy(), metadata));
            }
            ingestor = new BufferedHistoryIngestor(signals, source, outbox, bindings,
                    HistoryIngestor.Options.defaults(), environment.clock());
            dispatcher = new HistoryDispatcher(outbox, store.provider, store.destination,
                    environment.clock());
        }

        void retire(Store store) {
            // Closes the ingestor, then hands the outbox over: empty outboxes are closed and
            // deleted, non-empty ones keep draining when the store has a provider and the shard a
            // dispatcher, and otherwise they are closed but left on disk.
            if (ingestor != null) {
                try {
                    ingestor.close();
                } catch (RuntimeException failure) {
                    warn("retire:" + stream, "History ingestor close incomplete", failure);
                }
            }
            ingestor = null;
            if (outbox != null) {
                Leftover leftover = new Leftover(file, outbox, dispatcher);
                boolean empty;
                try {
                    // A failed count is treated as non-empty, so this method never deletes an
                    // outbox it could not check.
                    empty = outbox.pendingPoints(invocation()) == 0L;
                } catch (RuntimeException failure) {
                    empty = false;
                }
                if (empty || store.provider == null || dispatcher == null) {
                    leftover.close();
                    if (empty) {
                        leftover.delete();
                    }
                } else {
                    store.draining.add(leftover);
                }
            }
            outbox = null;
            dispatcher = null;
            file = null;
            // The shard stays dirty so assign rebuilds it, or drops it when no members remain.
            dirty = true;
        }

        private Digest digest(Store store, SignalProvider.Provider source) {
            // Hashes a versioned text of store id, destination revision, source id and revision,
            // the source body hash and, in member id order, each member's type, unit and sampling
            // policy; any change there yields a new file name.
            StringBuilder text = new StringBuilder("scadaops-history-shard-v1|");
            text.append(store.id).append('|').append(store.destination.revision().hex())
                    .append('|');
            text.append(source.resourceId()).append('|').append(source.revision().hex())
                    .append('|');
            text.append(HistoryConfig.sha256(source.bodyJson()).hex());
            for (HistoryConfig.TagHistory member : members.values()) {
                SamplingPolicy policy = member.policy();
                text.append('|').append(member.signalId()).append(',')
                        .append(member.dataType()).append(',').append(member.unit())
                        .append(',').append(policy.mode()).append(',')
                        .append(policy.period()).append(',')
                        .append(policy.deadband().toPlainString()).append(',')
                        .append(policy.maxInterval());
            }
            return HistoryConfig.sha256(text.toString());
        }
    }

    /** Metadata of a sample; null and missing values take the tag's declared type. */
    static HistoryProvider.Metadata metadata(HistoryConfig.TagHistory tag, Sample sample) {
        // NULL and MISSING samples take the tag's declared type, so they share a metadata revision
        // with regular samples of that tag.
        TypedValue.Kind kind = sample.value().type();
        if (kind == TypedValue.Kind.NULL || kind == TypedValue.Kind.MISSING) {
            kind = tag.dataType();
        }
        return new HistoryProvider.Metadata(HistoryConfig.metadataRevision(kind, tag.unit()),
                kind, tag.unit());
    }

    /** A retired shard draining its leftover outbox into its store. */
    private final class Leftover {
        final Path file;
        final HistoryOutbox outbox;
        final HistoryDispatcher dispatcher;

        Leftover(Path file, HistoryOutbox outbox, HistoryDispatcher dispatcher) {
            this.file = file;
            this.outbox = outbox;
            this.dispatcher = dispatcher;
        }

        void close() {
            // Dispatcher closes before outbox; a failure of either is logged and the other still
            // closes, and a null dispatcher is skipped.
            try {
                if (dispatcher != null) {
                    dispatcher.close();
                }
            } catch (RuntimeException failure) {
                warn("close:" + file, "History dispatcher close incomplete", failure);
            }
            try {
                outbox.close();
            } catch (RuntimeException failure) {
                warn("close:" + file, "History outbox close incomplete", failure);
            }
        }

        void delete() {
            // Removes the outbox file and its -wal, -shm and .owner companions; files already gone
            // are ignored and each delete failure is only warned about.
            for (String suffix : List.of("", "-wal", "-shm", ".owner")) {
                try {
                    Files.deleteIfExists(Path.of(file + suffix));
                } catch (java.io.IOException failure) {
                    warn("delete:" + file, "Cannot delete drained history outbox", failure);
                }
            }
        }
    }

    /** SignalProvider view over a service handle. */
    private final class HandleSignals implements SignalProvider {
        private final ServiceHandle<SignalProvider> handle;

        HandleSignals(ServiceHandle<SignalProvider> handle) {
            this.handle = handle;
        }

        private <R> R call(Invocation invocation, Function<SignalProvider, R> action) {
            // Every call goes through the service handle with the caller's invocation.
            return handle.call(invocation, action);
        }

        @Override
        public UUID open(Invocation invocation, Provider provider) {
            return call(invocation, p -> p.open(invocation, provider));
        }

        @Override
        public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
            return call(invocation, p -> p.browse(invocation, session, cursor, limit));
        }

        @Override
        public List<ReadResult> read(Invocation invocation, UUID session, List<SignalId> signals) {
            return call(invocation, p -> p.read(invocation, session, signals));
        }

        @Override
        public Snapshot snapshotSubscribe(Invocation invocation, UUID session,
                List<SignalId> signals, int capacity) {
            return call(invocation, p -> p.snapshotSubscribe(invocation, session, signals, capacity));
        }

        @Override
        public Resume resume(Invocation invocation, UUID session, List<SignalId> signals,
                Cursor after, int capacity) {
            return call(invocation, p -> p.resume(invocation, session, signals, after, capacity));
        }

        @Override
        public Batch poll(Invocation invocation, UUID session, UUID subscription,
                Cursor after, int limit) {
            return call(invocation, p -> p.poll(invocation, session, subscription, after, limit));
        }

        @Override
        public void unsubscribe(UUID session, UUID subscription) {
            // unsubscribe and close receive no invocation, so a fresh pipeline invocation carries
            // them.
            call(HistoryPipeline.this.invocation(), p -> {
                p.unsubscribe(session, subscription);
                return null;
            });
        }

        @Override
        public void close(UUID session) {
            call(HistoryPipeline.this.invocation(), p -> {
                p.close(session);
                return null;
            });
        }

        /**
         * The handle is not owned by this view, so closing it does nothing.
         */
        @Override
        public void close() {
        }
    }
}
