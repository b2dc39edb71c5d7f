/*
 * Adds SQL support to the gateway host: prepare registers six resource types, the SQL and status
 * services and versioned extension descriptors, and start builds an engine, a persistent group
 * queue and a runtime over them. Resource watchers parse each revision body and upsert it into, or
 * remove it from, the engine or the runtime. A single daemon thread calls pass every 500 ms to
 * probe datasources and then tick the runtime. Engine, runtime, queue and loop live in volatile
 * fields that stop clears, and every service, watcher and loop path reads them once into a local
 * and treats null as stopped. prepare must run before start; quiesce halts passes, and stop shuts
 * the loop and closes the engine and queue.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SQL gateway module: datasources, named queries, table definitions,
 * migrations, transaction groups and reports, served through the SQL service and
 * a status service, with a loop that probes datasources and ticks the runtime.
 */
public final class SqlModule implements GatewayModule {

    /** The module's id. */
    public static final String MODULE_ID = "com.rennerio.scadaops.sql";

    /** The datasource resource type. */
    public static final NamespacedId DATASOURCE_TYPE = new NamespacedId(
            "com.rennerio.scadaops.sql/datasource");

    /** The query resource type. */
    public static final NamespacedId QUERY_TYPE = new NamespacedId(
            "com.rennerio.scadaops.sql/query");

    /** The table-definition type. */
    public static final NamespacedId ENTITY_TYPE = new NamespacedId(
            "com.rennerio.scadaops.sql/entity");

    /** The migration type. */
    public static final NamespacedId MIGRATION_TYPE = new NamespacedId(
            "com.rennerio.scadaops.sql/migration");
    /** The transaction-group type. */
    public static final NamespacedId TRANSACTION_GROUP_TYPE = new NamespacedId(
            "com.rennerio.scadaops.sql/transactionGroup");
    /** The report type. */
    public static final NamespacedId REPORT_TYPE = new NamespacedId(
            "com.rennerio.scadaops.sql/report");
    /**
     * A views project resource, which a query, migration, table definition,
     * transaction group or report may be scoped to.
     */
    public static final NamespacedId PROJECT_TYPE = new NamespacedId(
            "com.rennerio.scadaops.views/project");

    /** The tag provider resource type, watched into the provider map and required of a transaction group. */
    static final NamespacedId TAG_PROVIDER_TYPE = new NamespacedId("com.rennerio.scadaops.tags/provider");

    /** The service family the signal provider is found in. */
    static final NamespacedId SIGNALS_FAMILY = new NamespacedId("com.rennerio.scadaops/signals");

    /** Loop tick: datasource probes and runtime ticks. */
    static final java.time.Duration TICK = java.time.Duration.ofMillis(500);

    /**
     * Shared by the loop, the watchers and dataDirectory; it records failed passes, failed
     * watches, rejected bodies and the temp-directory fallback.
     */
    private static final System.Logger LOG = System.getLogger(SqlModule.class.getName());

    /** The SQL service key. */
    static final ServiceKey<SqlService> SERVICE_KEY = new ServiceKey<>(
            SqlService.SERVICE, SqlService.class, SqlService.QUERY);
    /** The status service key. */
    static final ServiceKey<ResourceStatusProvider> STATUS_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.sql/status"),
            ResourceStatusProvider.class, SqlService.QUERY);

    /** The actor of the fallback invocation when the host cannot issue one. */
    static final UUID SERVICE_ACTOR =
            UUID.nameUUIDFromBytes("com.rennerio.scadaops.sql/service".getBytes(StandardCharsets.UTF_8));

    /**
     * Source of every instant the module creates; the engine and runtime receive it too, so a
     * clock passed to the package-private constructor governs the fallback deadline and both of
     * them.
     */
    private final Clock clock;
    /**
     * Keyed by tag-provider resource id and written from the host's watch callbacks while the
     * runtime reads it, hence a concurrent map. HostServices hands out this same instance rather
     * than a copy, so the runtime sees every later put or remove.
     */
    private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();
    /**
     * Set once by prepare and never cleared; start, invocation, password and the signal lookup all
     * dereference it, so none of them may run before prepare.
     */
    private ModuleContext context;
    /**
     * Volatile because stop clears these fields on the host's thread while the loop thread,
     * watcher callbacks and service calls read them; each reader copies the field into a local
     * once and treats null as stopped.
     */
    private volatile SqlEngine engine;
    private volatile SqlRuntime runtime;
    /**
     * Swapped to null before shutdown, so a second stop finds no executor and does nothing with
     * the loop.
     */
    private volatile ScheduledExecutorService loop;
    /** The group queue's store, opened on the data directory at start and closed at stop. */
    private volatile GroupQueue queue;
    /**
     * True from start until quiesce or stop; pass skips its work when false, and fallback
     * invocations report cancellation through it.
     */
    private volatile boolean running;

    /** A module over the system clock. */
    public SqlModule() {
        // Production constructor: instants come from the system clock in UTC.
        this(Clock.systemUTC());
    }

    /**
     * Package-private so a fixed or offset clock can be injected; the argument is stored without a
     * null check.
     */
    SqlModule(Clock clock) {
        this.clock = clock;
    }

    /**
     * Registration only: nothing here starts a thread, opens a file or reads a resource, all of
     * which wait for start.
     */
    @Override
    public void prepare(ModuleContext context) {
        // Kept for start and every later host call; types and services are registered before start
        // runs.
        this.context = context;
        // Six resource types; each one's validate parses the body with the matching Def class and
        // fails on a body the parser rejects.
        context.register(new DatasourceType());
        context.register(new QueryType());
        context.register(new TransactionGroupType());
        context.register(new ReportType());
        context.register(new EntityType());
        context.register(new MigrationType());
        // Both services exist from prepare on, but their calls reach the engine or runtime only
        // after start; before start or after stop the service methods throw UNAVAILABLE and status
        // returns an empty list.
        context.register(SERVICE_KEY, new Service());
        context.register(STATUS_KEY, new Status());
        // Each definition is offered on the SQL family and on the status family,
        // with the digest of the schema it is parsed by.
        final java.util.Map<NamespacedId, Digest> schemas = java.util.Map.of(
                DATASOURCE_TYPE, DatasourceDef.schemaDigest(),
                QUERY_TYPE, QueryDef.schemaDigest(),
                TRANSACTION_GROUP_TYPE, com.rennerio.scadaops.sql.TransactionGroupDef.schemaDigest(),
                REPORT_TYPE, com.rennerio.scadaops.sql.ReportDef.schemaDigest(),
                MIGRATION_TYPE, com.rennerio.scadaops.sql.MigrationDef.schemaDigest());
        // Map.of gives no iteration order, so descriptors are registered in an unspecified order;
        // each of the five types in the map yields two descriptors, ten in all, each at version
        // 0.1 with an empty set.
        for (java.util.Map.Entry<NamespacedId, Digest> entry : schemas.entrySet()) {
            // Carries the same type id and digest as the matching ResourceType's schemaDigest, so
            // the descriptor and the registered type name one schema.
            context.register(new com.rennerio.scadaops.sdk.ExtensionDescriptor(
                    entry.getKey(), com.rennerio.scadaops.sdk.sql.SqlService.FAMILY,
                    "0.1", entry.getValue(), java.util.Set.of()));
            // The same type and digest again, this time on the status family that the Status
            // service registered above answers for.
            context.register(new com.rennerio.scadaops.sdk.ExtensionDescriptor(
                    entry.getKey(), com.rennerio.scadaops.sdk.ResourceStatusProvider.FAMILY,
                    "0.1", entry.getValue(), java.util.Set.of()));
        }
    }

    @Override
    public void start() {
        // Stops a start without prepare here rather than later on a null context.
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        // Set before anything issues an invocation, so a fallback invocation created during start
        // does not report itself cancelled.
        running = true;
        // The engine gets this module's password method, so a datasource password is read from the
        // secrets service by id when needed instead of from the stored record.
        final SqlEngine started = new SqlEngine(this::password, clock);
        // The engine refuses new work with the returned reason while the runtime
        // entitlement is not effective.
        started.runtimeRefusal(() -> {
            // The engine calls this supplier when it consults it, not once here, so a change in
            // the entitlement takes effect without a restart.
            try {
                final com.rennerio.scadaops.sdk.entitlements.EvaluationStatus status =
                        context.entitlements().evaluate("scadaops:runtime");
                // Null means the engine may take new work; otherwise the status's reason is the
                // text the engine refuses with.
                return status.effective() ? null : status.reason();
            } catch (com.rennerio.scadaops.sdk.Failure failure) {
                // Only an unsupported entitlement service means no restriction;
                // any other failure propagates.
                if (failure.code() != com.rennerio.scadaops.sdk.Failure.Code.UNSUPPORTED) {
                    throw failure;
                }
                return null;
            }
        });
        // Published only after the refusal hook is installed, so no reader of the field ever gets
        // an engine without it.
        engine = started;
        // The group queue persists in this module's data directory, opened before
        // the first tick runs.
        final GroupQueue opened = GroupQueue.open(dataDirectory().resolve("group-queue.db"));
        // Held in a field only so stop can close it; the runtime receives this same instance.
        queue = opened;
        // The runtime gets the engine, the host callbacks, the clock, an HTTP client and the open
        // queue. The client gives up connecting after 10 seconds and hands back redirect responses
        // as they are instead of following them.
        final SqlRuntime rt = new SqlRuntime(started, new HostServices(), clock,
                java.net.http.HttpClient.newBuilder()
                        .connectTimeout(java.time.Duration.ofSeconds(10))
                        .followRedirects(java.net.http.HttpClient.Redirect.NEVER)
                        .build(),
                opened);
        // Published before the watchers below are bound, since their callbacks call methods on
        // this runtime.
        runtime = rt;
        // The tag providers, folded into the provider map the runtime reads.
        watch(TAG_PROVIDER_TYPE, providerWatcher());
        // These upsert and remove lambdas ignore the engine argument and act on the runtime
        // captured as rt, but watcher still checks engine first, so such revisions are dropped
        // once stop has cleared the engine.
        watch(TRANSACTION_GROUP_TYPE, watcher(TransactionGroupDef::parse, (e, entry) ->
                rt.upsertGroup(entry.getKey(), entry.getValue()), (e, id) -> rt.removeGroup(id)));
        watch(MIGRATION_TYPE, watcher(MigrationDef::parse, (e, entry) ->
                rt.upsertMigration(entry.getKey(), entry.getValue()), (e, id) -> rt.removeMigration(id)));
        watch(REPORT_TYPE, watcher(ReportDef::parse, (e, entry) ->
                rt.upsertReport(entry.getKey(), entry.getValue()), (e, id) -> rt.removeReport(id)));
        // One thread, so passes never overlap; as a daemon it does not hold the JVM open on its
        // own.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "scadaops-sql-loop");
            t.setDaemon(true);
            return t;
        });
        // Stored before scheduling, so stop can always find the executor that runs the passes.
        loop = executor;
        // Fixed rate with a 500 ms initial delay and period; a pass that runs longer than 500 ms
        // makes the next one start as soon as it ends, never concurrently, because the executor
        // has one thread.
        executor.scheduleAtFixedRate(this::pass, TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
        // SqlEngine::removeDatasource and SqlEngine::removeQuery fit the remove argument directly,
        // since each takes the engine and an id.
        watch(DATASOURCE_TYPE, watcher(DatasourceDef::parse, (e, entry) ->
                e.upsertDatasource(entry.getKey(), entry.getValue()), SqlEngine::removeDatasource));
        // A query refers to its datasource by id; QueryType's lookup validation checked at
        // authoring that the id names a datasource.
        watch(QUERY_TYPE, watcher(QueryDef::parse, (e, entry) ->
                e.upsertQuery(entry.getKey(), entry.getValue()), SqlEngine::removeQuery));
    }

    /**
     * One loop pass: the engine probes datasources, then the runtime ticks; a
     * failed tick is logged.
     */
    private void pass() {
        // Read once, so a stop that clears the field during this pass cannot make it null between
        // the check and the tick.
        final SqlRuntime current = runtime;
        // A quiesced module skips its work here although the executor keeps firing until stop
        // shuts it down.
        if (current == null || !running) {
            return;
        }
        final SqlEngine datasources = engine;
        if (datasources != null) {
            // Probing runs first in each pass and outside the try below, so only a failed tick is
            // caught and logged here.
            datasources.probeDatasources();
        }
        try {
            // Catching keeps the scheduled task alive: scheduleAtFixedRate suppresses all later
            // runs of a task once one run throws.
            current.tick();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.ERROR, "SQL loop pass failed", failure);
        }
    }

    /**
     * Folds tag-provider records into the provider map the runtime reads; a
     * retired record leaves the map.
     */
    private com.rennerio.scadaops.sdk.ResourceWatcher providerWatcher() {
        // Unlike watcher(), this one does not check the engine, so provider records are folded
        // into the map even while the engine field is null.
        return new com.rennerio.scadaops.sdk.ResourceWatcher() {
            @Override
            public void snapshot(List<com.rennerio.scadaops.sdk.ResourceRevision> heads) {
                // A snapshot is folded as a run of applied revisions, so a retired head in it
                // removes its entry just as a live retirement would.
                heads.forEach(this::applied);
            }

            @Override
            public void applied(com.rennerio.scadaops.sdk.ResourceRevision revision) {
                // The resource id is the key, so a newer revision of the same provider replaces
                // the older entry.
                final java.util.UUID id = revision.content().resourceId();
                if (revision.retired()) {
                    // A retired revision drops the provider, so the runtime no longer finds it in
                    // the map.
                    providers.remove(id);
                } else {
                    // Stores the id, revision number and raw body JSON; the body is not parsed
                    // here.
                    providers.put(id, new com.rennerio.scadaops.sdk.signals.SignalProvider.Provider(
                            id, revision.revision(), revision.content().bodyJson()));
                }
            }

            @Override
            public void retired(java.util.UUID resourceId) {
                // Removal by id alone, for a retirement delivered without a revision; an id
                // already absent leaves the map unchanged.
                providers.remove(resourceId);
            }
        };
    }

    /**
     * The runtime's host: the signal provider discovered through the registry,
     * the provider records this module's watcher folds, this module's invocation,
     * and passwords from the secrets service.
     */
    private final class HostServices implements SqlRuntime.Host {

        /** The resolved signal provider, cached once found. */
        private volatile com.rennerio.scadaops.sdk.signals.SignalProvider signals;

        @Override
        public Optional<com.rennerio.scadaops.sdk.signals.SignalProvider> signals() {
            // Only a found provider is cached; while none is registered every call repeats the
            // lookup, so a signal provider that appears later is still picked up.
            if (signals == null) {
                // The handle found on the signals family is wrapped by ServiceCalls.through with
                // this module's invocation method as supplier, so calls through it carry this
                // module's invocations.
                this.signals = context
                        .find(SIGNALS_FAMILY, TAG_PROVIDER_TYPE,
                                com.rennerio.scadaops.sdk.signals.SignalProvider.class)
                        .map(h -> ServiceCalls.through(
                                h, com.rennerio.scadaops.sdk.signals.SignalProvider.class, SqlModule.this::invocation))
                        .orElse(null);
            }
            // Empty until a provider has been found; the runtime must cope with its absence.
            return java.util.Optional.ofNullable(signals);
        }

        @Override
        public java.util.Map<UUID, com.rennerio.scadaops.sdk.signals.SignalProvider.Provider> providers() {
            return providers;
        }

        @Override
        public Invocation invocation() {
            // Runtime work gets the host's invocation, or the same fallback the module itself
            // uses.
            return SqlModule.this.invocation();
        }

        @Override
        public Optional<String> secret(UUID secretId) {
            // Same path as the engine's passwords: read through the secrets service, decode, then
            // zero the bytes.
            return SqlModule.this.password(secretId);
        }
    }

    /** Reads a secret as text and zeroes the bytes it was read into. */
    private Optional<String> password(UUID secretId) {
        // Each read carries a newly issued invocation, which may be the fallback with
        // SERVICE_ACTOR.
        final Optional<byte[]> value = context.secrets().read(invocation(), secretId);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        // The returned array is overwritten after decoding, so only the String keeps the value,
        // and a Java String cannot be zeroed.
        final byte[] bytes = value.get();
        // Decoded as UTF-8; by the String constructor's rules, malformed byte sequences become
        // replacement characters and do not throw.
        final String password = new String(bytes, StandardCharsets.UTF_8);
        Arrays.fill(bytes, (byte) 0);
        return Optional.of(password);
    }

    /** The host's invocation for this module, or a fallback one if the host cannot issue it. */
    Invocation invocation() {
        try {
            // Asks the host for a 60-second invocation; any Failure code falls back here, unlike
            // the entitlement check in start, which rethrows all but UNSUPPORTED.
            return context.invocation(java.time.Duration.ofSeconds(60));
        } catch (com.rennerio.scadaops.sdk.Failure unsupported) {
            // Fallback: this module's own actor, a 60-second deadline, and
            // cancellation once the module stops running.
            return new com.rennerio.scadaops.sdk.Invocation(
                    SERVICE_ACTOR, UUID.randomUUID(), clock.instant().plusSeconds(60), () -> !running);
        }
    }

    /** Binds one watcher, logging a failure instead of failing startup. */
    private void watch(NamespacedId type, com.rennerio.scadaops.sdk.ResourceWatcher watcher) {
        // A failed watch is logged and skipped, so start still completes with that type unwatched,
        // and its records then never reach the engine or runtime.
        try {
            context.watch(type, watcher);
        } catch (com.rennerio.scadaops.sdk.Failure failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "SQL cannot watch " + type + ": " + failure.code() + " " + failure.getMessage());
        }
    }

    /**
     * Folds one resource family into the engine: a revision's body is parsed and
     * upserted; a retired revision removes.
     */
    private <D> com.rennerio.scadaops.sdk.ResourceWatcher watcher(
            java.util.function.Function<String, D> parser,
            java.util.function.BiConsumer<SqlEngine, java.util.Map.Entry<UUID, D>> upsert,
            java.util.function.BiConsumer<SqlEngine, UUID> remove) {
        // One consumer serves snapshot heads and applied revisions alike, so both follow the same
        // retire-or-parse rule.
        final java.util.function.Consumer<com.rennerio.scadaops.sdk.ResourceRevision> apply = revision -> {
            // A revision that arrives before start publishes the engine, or after stop clears it,
            // is dropped, not queued.
            final SqlEngine current = engine;
            if (current == null) {
                return;
            }
            // A retired revision is removed by id, and its body is never parsed.
            final UUID id = revision.content().resourceId();
            if (revision.retired()) {
                // remove gets the current engine; for transaction groups, migrations and reports
                // that lambda ignores it and goes to the runtime.
                remove.accept(current, id);
                return;
            }
            try {
                // The parse happens inside the try, so a body the Def parser rejects with Failure
                // is logged and skipped; only Failure is caught, and any other exception from
                // parsing or upsert reaches the host's callback.
                upsert.accept(current, java.util.Map.entry(
                        id, parser.apply(revision.content().bodyJson())));
            } catch (com.rennerio.scadaops.sdk.Failure failure) {
                // A rejected body is logged and skipped; the other definitions go on.
                LOG.log(System.Logger.Level.WARNING,
                        "SQL resource " + id + " body rejected: " + failure.getMessage());
            }
        };
        return new com.rennerio.scadaops.sdk.ResourceWatcher() {
            @Override
            public void snapshot(List<com.rennerio.scadaops.sdk.ResourceRevision> heads) {
                // Heads apply one by one, and since apply catches per revision, one rejected head
                // does not stop the rest of the snapshot.
                heads.forEach(apply);
            }

            @Override
            public void applied(com.rennerio.scadaops.sdk.ResourceRevision revision) {
                apply.accept(revision);
            }

            @Override
            public void retired(UUID resourceId) {
                // Same stopped check as apply: with no engine the removal is dropped.
                final SqlEngine current = engine;
                if (current != null) {
                    remove.accept(current, resourceId);
                }
            }
        };
    }

    @Override
    public void quiesce() {
        // Only halts work: passes return early and fallback invocations report cancellation, while
        // the engine, runtime, queue and loop stay in place until stop.
        running = false;
    }

    /**
     * Teardown runs in a fixed order: halt passes, cancel the loop, drop the runtime, close the
     * engine, then close the queue.
     */
    @Override
    public void stop() {
        // Cleared first, so a pass already running on the loop thread and any fallback invocation
        // see the stop.
        running = false;
        final ScheduledExecutorService executor = loop;
        loop = null;
        if (executor != null) {
            // shutdownNow cancels the periodic task, so no further pass starts after this.
            executor.shutdownNow();
            // A pass already running gets up to ten seconds to finish before the engine and queue
            // are closed below.
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // The queue closes only after the loop that writes to it has stopped.
        runtime = null;
        // The runtime is cleared before the engine, so from here on a report, execution or settle
        // call fails with UNAVAILABLE even while the engine is still closing.
        final SqlEngine current = engine;
        engine = null;
        if (current != null) {
            // The engine closes before the queue, the reverse of the order start opened them in.
            current.close();
        }
        final GroupQueue rows = queue;
        queue = null;
        // The null check makes a repeated stop, or one after a start that failed before the queue
        // was opened, leave the queue alone.
        if (rows != null) {
            rows.close();
        }
    }

    /**
     * The directory for this module's own files: {@code scadaops.sql.dataDir},
     * then {@code SCADAOPS_SQL_DATA_DIR}, then {@code sql} under
     * {@code scadaops.home}, else a directory under the temp directory.
     */
    static java.nio.file.Path dataDirectory() {
        // System property first, then the environment variable, then scadaops.home; a blank value
        // counts as unset at every step.
        String dir = System.getProperty("scadaops.sql.dataDir");
        if (dir == null || dir.isBlank()) {
            dir = System.getenv("SCADAOPS_SQL_DATA_DIR");
        }
        if (dir == null || dir.isBlank()) {
            final String home = System.getProperty("scadaops.home");
            if (home == null || home.isBlank()) {
                // With none of the three set the result is scadaops-sql under java.io.tmpdir, and
                // the warning is logged on every call.
                final java.nio.file.Path fallback = java.nio.file.Path.of(
                        System.getProperty("java.io.tmpdir"), "scadaops-sql");
                LOG.log(System.Logger.Level.WARNING,
                        "No SQL data directory configured; using " + fallback);
                return fallback;
            }
            // For example, scadaops.home set to H and nothing else set gives H/sql.
            return java.nio.file.Path.of(home, "sql");
        }
        // The path is returned as given, without being created or checked.
        return java.nio.file.Path.of(dir);
    }

    /** The current runtime, or null when the module is stopped. */
    SqlRuntime runtime() {
        // Package-private accessor; it returns null rather than throwing once stopped.
        return runtime;
    }

    /** The running runtime, or a {@code UNAVAILABLE} fault when the module has stopped. */
    private SqlRuntime runtimeOrFail() {
        // One read of the volatile field, as in pass.
        final SqlRuntime current = runtime;
        if (current == null) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "SQL module is stopped");
        }
        return current;
    }

    /** The current engine, or null when the module is stopped. */
    SqlEngine engine() {
        return engine;
    }

    /**
     * Same contract as runtimeOrFail, for the engine: UNAVAILABLE once stopped.
     */
    private SqlEngine engineOrFail() {
        final SqlEngine current = engine;
        if (current == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "SQL module is stopped");
        }
        return current;
    }

    /** The SQL service, over the running engine and runtime. */
    private final class Service implements SqlService {
        @Override
        public QueryResult run(Invocation invocation, UUID queryId, Map<String, Object> params) {
            // At most 64 parameters per call.
            if (params != null && params.size() > 64) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many parameters");
            }
            // The cap is checked before engineOrFail, so 65 parameters fail with
            // INVALID_CONFIGURATION even when the module is stopped; null params pass the check
            // and reach the engine as null.
            return engineOrFail().run(queryId, params);
        }

        @Override
        public List<QueryResult> transaction(Invocation invocation, List<Call> calls) {
            // Every call's parameters are checked before any call reaches the engine, so one call
            // with 65 parameters rejects the whole transaction and none of its calls run.
            for (Call call : calls) {
                if (call.params().size() > 64) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many parameters");
                }
            }
            return engineOrFail().transaction(calls);
        }

        @Override
        public ReportReceipt runReport(Invocation invocation, UUID reportId) {
            // Reports run in the runtime, not the engine, so this needs a live runtime.
            return runtimeOrFail().runReport(reportId);
        }

        @Override
        public java.util.Optional<UUID> resolve(Invocation invocation, UUID projectId, String name) {
            // Finds a query id by project and name through the live engine.
            return engineOrFail().resolve(projectId, name);
        }

        @Override
        public void test(Invocation invocation, UUID datasourceId) {
            engineOrFail().test(datasourceId);
        }

        @Override
        public String check(Invocation invocation, UUID queryId, Map<String, Object> params) {
            // Same 64-parameter cap and null allowance as run.
            if (params != null && params.size() > 64) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many parameters");
            }
            return engineOrFail().check(queryId, params);
        }

        @Override
        public PreviewResult preview(Invocation invocation, PreviewRequest request) {
            // Same 64-entry cap as run; SqlPreview builds the preview over the live engine.
            if (request.params().size() > 64) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many parameters");
            }
            return SqlPreview.run(engineOrFail(), request);
        }

        @Override
        public List<GroupExecution> executions(Invocation invocation, UUID groupId) {
            // Owned by the runtime, like reports: the executions of one transaction group, looked
            // up by its id.
            return runtimeOrFail().executions(groupId);
        }

        @Override
        public int commandsSettled(Invocation invocation, Map<UUID, Boolean> tookEffect) {
            // Hands the runtime the map of command id to whether it took effect and returns the
            // runtime's count.
            return runtimeOrFail().commandsSettled(tookEffect);
        }
    }

    /** The status service: the engine's statuses, then the runtime's. */
    private final class Status implements com.rennerio.scadaops.sdk.ResourceStatusProvider {
        @Override
        public List<com.rennerio.scadaops.sdk.ResourceStatus> status(
                Invocation invocation, List<UUID> resourceIds) {
            // Capped at 1024 ids; 1025 fails with INVALID_CONFIGURATION before the stopped check
            // runs.
            if (resourceIds.size() > 1024) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many resource ids");
            }
            // Both fields are read once up front, so a concurrent stop cannot change them between
            // the two status calls.
            final SqlEngine current = engine;
            final SqlRuntime rt = runtime;
            if (current == null) {
                // A stopped module reports no statuses.
                return List.of();
            }
            // Engine statuses come first, then runtime statuses; each call gets its own immutable
            // copy of the ids, and List.copyOf throws on a null id.
            final List<com.rennerio.scadaops.sdk.ResourceStatus> out =
                    new java.util.ArrayList<>(current.status(java.util.List.copyOf(resourceIds)));
            // The runtime can be null while the engine is not, during stop between clearing the
            // two; then only engine statuses are returned.
            if (rt != null) {
                out.addAll(rt.status(java.util.List.copyOf(resourceIds)));
            }
            return out;
        }
    }

    /** The datasource type: literal schema, validated record. */
    static final class DatasourceType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return DATASOURCE_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return com.rennerio.scadaops.sql.DatasourceDef.schemaDigest();
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // Validation is parsing: any body DatasourceDef.parse accepts is valid, and the
            // returned set is always empty.
            DatasourceDef.parse(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Activation activation() {
            // LIVE, as for every type in this module.
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // The backslash after the first line of the text block joins it to the title line. The
            // schema has no password field: a password is named by passwordSecretId and read from
            // the secrets service.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema",\
                    "title":"com.rennerio.scadaops.sql/datasource",
                     "type":"object","required":["name","jdbcUrl"],"additionalProperties":false,
                     "properties":{
                      "name":{"type":"string","maxLength":128},
                      "enabled":{"type":"boolean","default":true},
                      "jdbcUrl":{"type":"string","maxLength":2048,"description":"jdbc:postgresql:..., jdbc:sqlite:... or jdbc:sqlserver:...; no password"},
                      "user":{"type":"string","maxLength":256},
                      "passwordSecretId":{"type":"string","format":"uuid"},
                      "maxPoolSize":{"type":"integer","minimum":1,"maximum":32,"default":4},
                      "connectTimeoutMs":{"type":"integer","minimum":250,"maximum":60000,"default":5000},
                      "validationQuery":{"type":"string","maxLength":1024},
                      "readOnly":{"type":"boolean","default":false},
                      "description":{"type":"string","maxLength":4096}}}
                    """;
        }
    }

    /** The query type: a datasource binding and a parameter schema, none of it a password. */
    static final class QueryType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return QUERY_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return com.rennerio.scadaops.sql.QueryDef.schemaDigest();
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // Without a lookup only the body's shape is checked.
            QueryDef.parse(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            // Parsed first, so a malformed body fails before any reference is looked up.
            final QueryDef def = QueryDef.parse(canonicalBodyJson);
            // With a null lookup the reference checks are skipped and only parsing applies.
            if (lookup != null) {
                // A dangling reference fails at authoring.
                final Optional<com.rennerio.scadaops.sdk.ResourceWrite> ds =
                        lookup.find(def.datasourceId());
                // The id must exist and be a datasource: a query whose datasourceId names a
                // project fails here just like one that names nothing.
                if (ds.isEmpty() || !ds.get().typeId().equals(DATASOURCE_TYPE)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "query.datasourceId: no such datasource");
                }
                // A project-scoped query must name an existing project.
                if (def.projectId() != null) {
                    final Optional<com.rennerio.scadaops.sdk.ResourceWrite> project =
                            lookup.find(def.projectId());
                    // The same exist-and-match rule as the datasource check, applied to the
                    // optional project.
                    if (project.isEmpty() || !project.get().typeId().equals(PROJECT_TYPE)) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "query.projectId: no such project");
                    }
                }
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // The params array holds at most 64 items, the same cap the SQL service enforces per
            // call; maxRows runs 1 to 10000 with default 1000, and timeoutMs runs 100 to 600000
            // with default 10000.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema",\
                    "title":"com.rennerio.scadaops.sql/query",
                     "type":"object","required":["datasourceId","name","sql"],"additionalProperties":false,
                     "properties":{
                      "projectId":{"type":"string","format":"uuid","description":"Absent for gateway-scope queries"},
                      "datasourceId":{"type":"string","format":"uuid"},
                      "name":{"type":"string","maxLength":128},
                      "kind":{"enum":["QUERY","UPDATE","SCALAR","CALL"],"default":"QUERY"},
                      "enabled":{"type":"boolean","default":true},
                      "sql":{"type":"string","maxLength":65536,"description":"SQL with :name parameters"},
                      "params":{"type":"array","maxItems":64,"items":{"type":"object","required":["name"],"additionalProperties":false,
                        "properties":{"name":{"type":"string"},"type":{"enum":["STRING","INT64","FLOAT64","BOOLEAN","TIMESTAMP","DATE","UUID"],"default":"STRING"},"nullable":{"type":"boolean","default":false,"description":"B2: an empty value (none, or a blank text) is SQL NULL"},
                                      "required":{"type":"boolean","default":true},"default":{},"description":{"type":"string"}}}},
                      "maxRows":{"type":"integer","minimum":1,"maximum":10000,"default":1000},
                      "timeoutMs":{"type":"integer","minimum":100,"maximum":600000,"default":10000},
                      "cacheTtlMs":{"type":"integer","minimum":0,"maximum":3600000,"default":0},
                      "roles":{"type":"array","maxItems":32,"uniqueItems":true,"items":{"type":"string","format":"uuid"},"description":"Who may run it, by role id; empty or absent, everyone who may run named queries"},
                      "entity":{"type":"object","additionalProperties":false,"required":["id","operation"],"description":"B2: the table definition and operation the gateway made this query for",
                        "properties":{"id":{"type":"string","format":"uuid"},"operation":{"enum":["list","get","insert","update","delete"]}}},
                      "description":{"type":"string","maxLength":4096}}}
                    """;
        }
    }

    /** The migration type: ordered SQL steps, each applied once to a datasource. */
    static final class MigrationType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return MIGRATION_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return com.rennerio.scadaops.sql.MigrationDef.schemaDigest();
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            com.rennerio.scadaops.sql.MigrationDef.parse(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            final com.rennerio.scadaops.sql.MigrationDef def =
                    com.rennerio.scadaops.sql.MigrationDef.parse(canonicalBodyJson);
            if (lookup != null) {
                // require does the lookup and type check that QueryType writes inline; the field
                // label names which reference failed, such as migration.datasourceId.
                require(lookup, def.datasourceId(), DATASOURCE_TYPE, "migration.datasourceId");
                if (def.projectId() != null) {
                    require(lookup, def.projectId(), PROJECT_TYPE, "migration.projectId");
                }
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // Steps number 1 to 200, each with an id of 1 to 64 letters, digits, underscores, dots
            // or hyphens and SQL of at most 65536 characters.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema",
                     "$id":"https://schemas.example/sql/migration-1.json",
                     "title":"SCADAOps datasource migration (B2)",
                     "type":"object","required":["datasourceId","name","steps"],"additionalProperties":false,
                     "properties":{
                      "projectId":{"type":"string","format":"uuid"},
                      "datasourceId":{"type":"string","format":"uuid"},
                      "name":{"type":"string","maxLength":128},
                      "enabled":{"type":"boolean","default":true},
                      "steps":{"type":"array","minItems":1,"maxItems":200,"description":"Applied in order, each once; the gateway records each in scadaops_migrations of the database with the SHA-256 of its SQL",
                        "items":{"type":"object","required":["id","sql"],"additionalProperties":false,
                          "properties":{"id":{"type":"string","pattern":"^[A-Za-z0-9_.-]{1,64}$"},"sql":{"type":"string","maxLength":65536},"description":{"type":"string","maxLength":1024}}}},
                      "description":{"type":"string","maxLength":4096}}}
                    """;
        }
    }

    /** The table-definition type: the form's fields, named in one place. */
    static final class EntityType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return ENTITY_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return com.rennerio.scadaops.sql.EntityDef.schemaDigest();
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            com.rennerio.scadaops.sql.EntityDef.parse(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            final com.rennerio.scadaops.sql.EntityDef def =
                    com.rennerio.scadaops.sql.EntityDef.parse(canonicalBodyJson);
            if (lookup != null) {
                // A table definition needs an existing datasource and, when scoped, an existing
                // project.
                require(lookup, def.datasourceId(), DATASOURCE_TYPE, "entity.datasourceId");
                if (def.projectId() != null) {
                    require(lookup, def.projectId(), PROJECT_TYPE, "entity.projectId");
                }
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // Columns number 1 to 64; the roles object points each operation at the shared roles
            // array in $defs, at most 32 unique role ids.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema",
                     "$id":"https://schemas.example/sql/entity-1.json",
                     "title":"SCADAOps table definition (B2)",
                     "type":"object","required":["datasourceId","name","table","key","columns"],"additionalProperties":false,
                     "properties":{
                      "projectId":{"type":"string","format":"uuid"},
                      "datasourceId":{"type":"string","format":"uuid"},
                      "name":{"type":"string","pattern":"^[A-Za-z_][A-Za-z0-9_]{0,62}$"},
                      "label":{"type":"string","maxLength":128},
                      "table":{"type":"string","description":"table or schema.table"},
                      "key":{"type":"string","description":"The key column, one of the columns"},
                      "keyGenerated":{"type":"boolean","default":true,"description":"The database makes the key: an insert leaves it out"},
                      "columns":{"type":"array","minItems":1,"maxItems":64,"items":{"type":"object","required":["name"],"additionalProperties":false,
                        "properties":{"name":{"type":"string"},"label":{"type":"string","maxLength":128},
                          "type":{"enum":["STRING","INT64","FLOAT64","BOOLEAN","TIMESTAMP","DATE","UUID"],"default":"STRING"},
                          "required":{"type":"boolean","default":false},"editable":{"type":"boolean","default":true},"listed":{"type":"boolean","default":true},
                          "maxLength":{"type":"integer","minimum":1,"maximum":100000},"min":{"type":"number"},"max":{"type":"number"},
                          "pattern":{"type":"string","maxLength":256},"options":{"type":"array","maxItems":200}}}},
                      "orderBy":{"type":"string"},"descending":{"type":"boolean","default":false},
                      "maxRows":{"type":"integer","minimum":1,"maximum":10000,"default":500},
                      "roles":{"type":"object","additionalProperties":false,"description":"Who may list, create, edit and delete rows; absent or empty, everyone who may run named queries",
                        "properties":{"list":{"$ref":"#/$defs/roles"},"create":{"$ref":"#/$defs/roles"},"edit":{"$ref":"#/$defs/roles"},"delete":{"$ref":"#/$defs/roles"}}},
                      "description":{"type":"string","maxLength":4096}},
                     "$defs":{"roles":{"type":"array","maxItems":32,"uniqueItems":true,"items":{"type":"string","format":"uuid","description":"A role's id"}}}}
                    """;
        }
    }

    /** The transaction-group type: tag values moved between a tag provider and a datasource. */
    static final class TransactionGroupType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return TRANSACTION_GROUP_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return com.rennerio.scadaops.sql.TransactionGroupDef.schemaDigest();
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            TransactionGroupDef.parse(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            final TransactionGroupDef def = TransactionGroupDef.parse(canonicalBodyJson);
            if (lookup != null) {
                // A dangling reference fails at authoring.
                require(lookup, def.datasourceId(), DATASOURCE_TYPE, "transactionGroup.datasourceId");
                // The provider id must name a record of the tag provider type, the same type the
                // provider watcher folds into the map the runtime reads.
                require(lookup, def.providerId(), TAG_PROVIDER_TYPE, "transactionGroup.providerId");
                if (def.projectId() != null) {
                    require(lookup, def.projectId(), PROJECT_TYPE, "transactionGroup.projectId");
                }
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // everyMs runs 1000 to 86400000 with default 60000; items number 1 to 256, and a BLOCK
            // item's rows hold 1 to 100 signal ids.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema",\
                    "title":"com.rennerio.scadaops.sql/transactionGroup",
                     "type":"object","required":["datasourceId","providerId","name","items"],"additionalProperties":false,
                     "$defs":{"scalar":{"type":["number","boolean","string"]}},
                     "properties":{
                      "projectId":{"type":"string","format":"uuid"},
                      "datasourceId":{"type":"string","format":"uuid"},
                      "providerId":{"type":"string","format":"uuid","description":"The tag provider of every signal"},
                      "name":{"type":"string","maxLength":128},
                      "enabled":{"type":"boolean","default":true},
                      "mode":{"enum":["HISTORICAL","STANDARD","BLOCK","STORED_PROCEDURE"],"default":"HISTORICAL"},
                      "table":{"type":"string","maxLength":256,"description":"Identifier, optionally schema-qualified; required except for STORED_PROCEDURE"},
                      "timestampColumn":{"type":"string","default":"ts","description":"Always written by inserts; STANDARD and BLOCK UPDATE write it only when set"},
                      "everyMs":{"type":"integer","minimum":1000,"maximum":86400000,"default":60000},
                      "items":{"type":"array","minItems":1,"maxItems":256,"items":{"type":"object","additionalProperties":false,
                        "properties":{"column":{"type":"string","description":"HISTORICAL, STANDARD, BLOCK"},
                          "signalId":{"type":"string","format":"uuid","description":"HISTORICAL, STANDARD, STORED_PROCEDURE"},
                          "rows":{"type":"array","minItems":1,"maxItems":100,"items":{"type":"string","format":"uuid"},"description":"BLOCK: one signal per row"},
                          "param":{"type":"string","description":"STORED_PROCEDURE: the parameter name"},
                          "out":{"type":"boolean","default":false,"description":"STORED_PROCEDURE: written from the OUT parameter or the first result row"}}}},
                      "maxQueued":{"type":"integer","minimum":1,"maximum":100000,"default":10000},
                      "commitLedger":{"type":"boolean","default":true,"description":"HISTORICAL and BLOCK INSERT: record each flushed batch in the destination's scadaops_commits table in the same transaction, so rows a crash interrupted are written exactly once"},
                      "direction":{"enum":["TAG_TO_DB","DB_TO_TAG","BIDIRECTIONAL"],"default":"TAG_TO_DB","description":"STANDARD"},
                      "key":{"type":"object","additionalProperties":false,"required":["column","value"],"properties":{
                        "column":{"type":"string"},"value":{"$ref":"#/$defs/scalar"}},"description":"STANDARD: the row"},
                      "keyMode":{"enum":["KEY","FIRST"],"description":"STANDARD: KEY when key is set; FIRST is the table's only row"},
                      "insertIfMissing":{"type":"boolean","default":false,"description":"STANDARD TAG_TO_DB and BIDIRECTIONAL"},
                      "conflict":{"enum":["TAG_WINS","DB_WINS"],"default":"TAG_WINS","description":"STANDARD BIDIRECTIONAL"},
                      "blockMode":{"enum":["INSERT","UPDATE"],"default":"INSERT","description":"BLOCK"},
                      "blockIdColumn":{"type":"string","default":"block_id","description":"BLOCK INSERT"},
                      "rowIndexColumn":{"type":"string","default":"row_index","description":"BLOCK: 1..n"},
                      "procedure":{"type":"string","maxLength":256,"description":"STORED_PROCEDURE"},
                      "trigger":{"type":"object","additionalProperties":false,"properties":{
                        "kind":{"enum":["TIMER","TAG_CHANGE","CONDITION"],"default":"TIMER"},
                        "signalId":{"type":"string","format":"uuid","description":"TAG_CHANGE and CONDITION: read every everyMs"},
                        "op":{"enum":[">",">=","<","<=","=","!="],"description":"CONDITION"},
                        "value":{"$ref":"#/$defs/scalar","description":"CONDITION"},
                        "onlyOnChange":{"type":"boolean","default":false,"description":"CONDITION: execute once per rising edge"},
                        "resetTrigger":{"type":"object","additionalProperties":false,"required":["value"],"properties":{
                          "value":{"$ref":"#/$defs/scalar"}},"description":"Written to the trigger signal after an execution"}}},
                      "handshake":{"type":"object","additionalProperties":false,"required":["signalId","successValue"],"properties":{
                        "signalId":{"type":"string","format":"uuid"},
                        "successValue":{"$ref":"#/$defs/scalar"},
                        "failureValue":{"$ref":"#/$defs/scalar"}}},
                      "description":{"type":"string","maxLength":4096}}}
                    """;
        }
    }

    /** The report type: run on demand by id through the service. */
    static final class ReportType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return REPORT_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return com.rennerio.scadaops.sql.ReportDef.schemaDigest();
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            com.rennerio.scadaops.sql.ReportDef.parse(canonicalBodyJson);
            return Set.of();
        }

        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            final com.rennerio.scadaops.sql.ReportDef def =
                    com.rennerio.scadaops.sql.ReportDef.parse(canonicalBodyJson);
            if (lookup != null) {
                // A report must name an existing query rather than a datasource, plus a project
                // when scoped.
                require(lookup, def.queryId(), QUERY_TYPE, "report.queryId");
                if (def.projectId() != null) {
                    require(lookup, def.projectId(), PROJECT_TYPE, "report.projectId");
                }
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // The schema text comes from ReportDef.SCHEMA, beside that class's parser and digest,
            // rather than from a literal here.
            return com.rennerio.scadaops.sql.ReportDef.SCHEMA;
        }
    }

    /** A dangling reference fails at authoring, naming both its field and what it must point at. */
    private static void require(com.rennerio.scadaops.sdk.ResourceLookup lookup, UUID id,
            NamespacedId type, String field) {
        // Shared by migration, table-definition, transaction-group and report validation.
        final Optional<com.rennerio.scadaops.sdk.ResourceWrite> found = lookup.find(id);
        // A present resource of the wrong type fails like a missing one: report.queryId naming a
        // datasource fails with report.queryId: no such, followed by the query type's value.
        if (found.isEmpty() || !found.get().typeId().equals(type)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    field + ": no such " + type.value());
        }
    }
}
