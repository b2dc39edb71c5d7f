/*
 * Packages the gateway's memory tag engine as a host module and drives it through the host
 * lifecycle. `prepare` keeps the context, registers the tag resource types, builds the value store
 * and the owned `TagRuntime`, and registers the signal provider, simulation service and extension
 * descriptors. It also registers one `ModelCatalogService` under both the model-catalog and
 * directory keys. `start` then starts the store, installs the entitlement check and the resource
 * watchers, binds optional expression functions and lookups, and watches connection types.
 * `quiesce` flushes the store, and `stop` closes everything in reverse dependency order. The
 * volatile `functions` list is shared with the compiling engine wrapper, so compilations after a
 * refresh see the new list.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointContext;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.expressions.ExpressionExtensions;
import com.rennerio.scadaops.sdk.expressions.ExpressionFunctions;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.models.SystemMetrics;
import com.rennerio.scadaops.sdk.signals.SignalDirectory;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;
import com.rennerio.scadaops.signals.MemorySignalProvider;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

/// The tags module: a memory tag engine published as the gateway's own [SignalProvider],
/// together with the model catalog, the tag directory and the simulation service.
public final class TagsModule implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(TagsModule.class.getName());

    /// The gateway's own tag signal provider — registered in prepare.
    public static final ServiceKey<SignalProvider> SIGNALS =
            new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.tags/signals"), SignalProvider.class, SignalProvider.READ);

    /// Model-catalog CRUD — registered in prepare.
    public static final ServiceKey<ModelCatalog> MODELS =
            new ServiceKey<>(ModelCatalog.SERVICE, ModelCatalog.class, ModelCatalog.READ);

    /// The memory simulation provider — registered in prepare.
    public static final ServiceKey<SignalSimulation> SIMULATION =
            new ServiceKey<>(SignalSimulation.SERVICE, SignalSimulation.class, SignalSimulation.RUN);

    /// The tag directory (signal path → id) — registered in prepare.
    public static final ServiceKey<SignalDirectory> DIRECTORY =
            new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.tags/directory"), SignalDirectory.class, SignalProvider.READ);

    /// The ceilings for memory signal providers.
    static final MemorySignalProvider.Limits LIMITS = new MemorySignalProvider.Limits(
            100_000,
            64,
            4_096,
            64 << 10,
            256L << 20,
            256L << 20);

    /// The signal-provider family.
    public static final NamespacedId SIGNALS_FAMILY = new NamespacedId("com.rennerio.scadaops/signals");

    /// Connection types watched by default. Extra types can be appended at startup with the
    /// `scadaops.tags.connectionTypes` system property (comma-separated ids).
    public static final List<NamespacedId> DEFAULT_CONNECTION_TYPES = List.of(
            new NamespacedId("com.rennerio.scadaops.opcua/connection"),
            new NamespacedId("com.rennerio.scadaops.modbus/connection"),
            new NamespacedId("com.rennerio.scadaops.mqtt/connection"),
            new NamespacedId("com.rennerio.scadaops.s7/connection"),
            new NamespacedId("com.rennerio.scadaops.logix/connection"),
            new NamespacedId("com.rennerio.scadaops.i3x/connection"),
            new NamespacedId("com.rennerio.scadaops.dnp3/connection"),
            new NamespacedId("com.rennerio.scadaops.omron/connection"),
            new NamespacedId("com.rennerio.scadaops.mitsubishi/connection"),
            new NamespacedId("com.rennerio.scadaops.bacnet/connection"));

    /// The system property extending [#DEFAULT_CONNECTION_TYPES].
    public static final String CONNECTION_TYPES_PROPERTY = "scadaops.tags.connectionTypes";

    /// The timeout for the module's own service calls.
    static final Duration CALL_TIMEOUT = Duration.ofSeconds(30);

    /// Modules whose actors do not take leases.
    static final List<String> NON_LEASING_MODULES = List.of(
            "com.rennerio.scadaops.alarms",
            "com.rennerio.scadaops.historian",
            "com.rennerio.scadaops.pipelines",
            "com.rennerio.scadaops.scripts",
            "com.rennerio.scadaops.sql",
            "com.rennerio.scadaops.tags");

    /// The actor ids of [#NON_LEASING_MODULES].
    static final Set<UUID> NON_LEASING_ACTORS = nonLeasingActors();

    private final Clock clock;
    /**
     * Called once, in `prepare`, to give the runtime its own scheduler.
     */
    private final Supplier<Scheduler> schedulers;
    /**
     * Applied once in `prepare`; it either returns the injected store or builds one from the
     * context.
     */
    private final Function<ModuleContext, MemoryValueStore> stores;
    /**
     * A wrapper around the given engine, not the engine itself; every resource type and the
     * catalog compile through it.
     */
    private final ExpressionEngine engine;
    // The registered function list is refreshed so functions registered later apply
    // to compilations from that point; expressions compiled earlier keep their own signature.
    private volatile List<FunctionType> functions = List.of();
    private final List<NamespacedId> connectionTypes;
    /**
     * Handed to the runtime; the public constructor starts one virtual thread per task, while the
     * test overloads run tasks inline on the caller.
     */
    private final Executor deliveries;
    /**
     * Passed to the runtime in its `Extras` alongside the SQL service supplier.
     */
    private final Executor queries;
    /**
     * These five are assigned in `prepare` (the store scheduler inside `defaultStore`) and stay
     * null before it, which is why `quiesce` and `stop` check them.
     */
    private ModuleContext context;
    private MemoryValueStore store;
    private Scheduler storeScheduler;
    private TagRuntime runtime;
    private Modeling modeling;
    /**
     * Makes `stop` run its shutdown at most once.
     */
    private volatile boolean stopped;

    /**
     * The connection-type property is read once, here, so changing it later has no effect on this
     * instance.
     */
    public TagsModule() {
        this(Clock.systemUTC(), () -> Scheduler.daemon("scadaops-tags"), null,
                ExpressionEngine.LANGUAGE, connectionTypes(System.getProperty(CONNECTION_TYPES_PROPERTY)),
                task -> Thread.ofVirtual().name("scadaops-tags-catalog").start(task),
                task -> Thread.ofVirtual().name("scadaops-tags-query").start(task));
    }

    /**
     * Test overload: deliveries and queries both run inline on the calling thread.
     */
    TagsModule(Clock clock, Supplier<Scheduler> schedulers, MemoryValueStore store,
            ExpressionEngine engine, List<NamespacedId> connectionTypes) {
        this(clock, schedulers, store, engine, connectionTypes, Runnable::run);
    }

    TagsModule(Clock clock, Supplier<Scheduler> schedulers, MemoryValueStore store,
            ExpressionEngine engine, List<NamespacedId> connectionTypes, Executor deliveries) {
        this(clock, schedulers, store, engine, connectionTypes, deliveries, Runnable::run);
    }

    TagsModule(Clock clock, Supplier<Scheduler> schedulers, MemoryValueStore store,
            ExpressionEngine engine, List<NamespacedId> connectionTypes, Executor deliveries, Executor queries) {
        this.clock = clock;
        this.schedulers = schedulers;
        // Package overload (tests): a prepared store. Otherwise the store is backed
        // by module checkpoints when the host provides them, volatile when not.
        this.stores = store == null ? this::defaultStore : context -> store;
        // The given engine, compiled with the registered functions re-read at each compilation
        // (see #bindExpressionFunctions).
        var base = engine;
        // `functions` is read at each `compile` call, not captured here, so a refresh in
        // `bindExpressionFunctions` applies to every later compilation.
        this.engine = (source, options) -> base.compile(source, options.withFunctions(functions));
        // Copied so later changes to the caller's list, such as the mutable list from
        // `connectionTypes(String)`, cannot affect the watched types.
        this.connectionTypes = List.copyOf(connectionTypes);
        this.deliveries = deliveries;
        this.queries = queries;
    }

    /// A checkpoint-backed store when the host provides checkpoints, a volatile one otherwise.
    private MemoryValueStore defaultStore(ModuleContext context) {
        // A side effect: this sets `storeScheduler`, which `stop` closes after the store.
        if (context instanceof CheckpointContext checkpoints) {
            try {
                // The handle is taken before the scheduler is created, so a failing
                // `checkpoints()` leaves no scheduler behind. A failure thrown by the store
                // constructor still leaves one, and `stop` closes it.
                var handle = checkpoints.checkpoints();
                storeScheduler = Scheduler.daemon("scadaops-tags-checkpoints");
                return new CheckpointMemoryStore(
                        handle,
                        () -> context.invocation(CALL_TIMEOUT),
                        storeScheduler,
                        CheckpointMemoryStore.DEBOUNCE);
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.WARNING,
                        "Module checkpoints unavailable; memory values are volatile: "
                        + failure.getMessage());
            }
        }
        // Reached with no checkpoint support or after a logged checkpoint failure; values then
        // last only as long as the process.
        return MemoryValueStore.volatileStore();
    }

    /// The defaults plus the comma-separated extras, deduplicated, order preserved.
    static List<NamespacedId> connectionTypes(String extra) {
        // The set's insertion order keeps the defaults first. For example, `" x/a,
        // ,com.rennerio.scadaops.mqtt/connection"` yields the ten defaults followed by `x/a`:
        // the blank item is skipped, and the mqtt id stays at its default position.
        var types = new LinkedHashSet<>(DEFAULT_CONNECTION_TYPES);
        if (extra != null) {
            for (var item : extra.split(",")) {
                if (!item.isBlank()) {
                    types.add(new NamespacedId(item.strip()));
                }
            }
        }
        return new ArrayList<>(types);
    }

    /// Name-based actor ids derived from each non-leasing module name.
    private static Set<UUID> nonLeasingActors() {
        // Version 3 UUIDs depend only on the name bytes, so each module maps to the same actor id
        // on every run and every gateway.
        Set<UUID> actors = new LinkedHashSet<>();
        for (var module : NON_LEASING_MODULES) {
            actors.add(UUID.nameUUIDFromBytes(("scadaops-module:" + module).getBytes(StandardCharsets.UTF_8)));
        }
        return Set.copyOf(actors);
    }

    /// Whether the actor takes leases: every actor but the non-leasing modules' own.
    static boolean leases(UUID actorId) {
        // Any actor id outside the six derived ids takes leases, including ids of unknown modules.
        return !NON_LEASING_ACTORS.contains(actorId);
    }

    /// The reason routed tags are refused at runtime: the `scadaops:runtime` entitlement is not
    /// effective. Null when runtime is allowed or entitlements are unsupported.
    private String runtimeRefusal() {
        // Called by the runtime through the method reference installed in `start`, so `context` is
        // already set. A null result means routed tags may run.
        try {
            var status = context.entitlements().evaluate("scadaops:runtime");
            return status.effective() ? null : status.reason();
        } catch (Failure failure) {
            // Only an unsupported entitlement service is tolerated; any other failure propagates.
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                throw failure;
            }
            return null;
        }
    }

    @Override
    public void prepare(ModuleContext context) {
        // Stored first: the suppliers built below and every later lifecycle step read `context`.
        this.context = context;
        // Register the tag resource types.
        var types = TagResourceTypes.all(engine);
        // Types are registered before any service. The first type's schema digest is reused by
        // both extension descriptors at the end of this method.
        for (var type : types) {
            context.register(type);
        }
        // For the default store this may create the checkpoint scheduler as well.
        store = stores.apply(context);
        // The suppliers resolve connector, SQL and metrics services at each call rather than now,
        // so those modules may start or stop after this one. Ownership by the context ties the
        // runtime's lifetime to the module.
        runtime = context.own(new TagRuntime(
                engine,
                store,
                clock,
                schedulers.get(),
                typeId -> context.find(ConnectorProvider.FAMILY, typeId, ConnectorProvider.class),
                () -> context.invocation(CALL_TIMEOUT),
                deliveries,
                LIMITS,
                new TagRuntime.Extras(
                        () -> context.find(SqlService.FAMILY, SQL_QUERY_TYPE, SqlService.class),
                        queries,
                        TagsModule::leases,
                        () -> context.find(SystemMetrics.FAMILY, SystemMetrics.SERVICE, SystemMetrics.class))));
        // One catalog serves both the model catalog and the directory, sharing the modeling layer.
        var catalog = new ModelCatalogService(runtime, engine);
        // The modeling layer is built before `start`, which installs its lookup, template and
        // instance watchers.
        modeling = new Modeling(clock);
        catalog.modeling(modeling);
        // All tag providers are exposed through the single service object the runtime hands back.
        context.register(SIGNALS, runtime.service());
        context.register(MODELS, catalog);
        context.register(DIRECTORY, catalog);
        context.register(SIMULATION, new SimulationService(runtime));
        // Both descriptors carry the same provider, version and digest; only the family differs.
        context.register(new ExtensionDescriptor(
                TagResourceTypes.PROVIDER, SIGNALS_FAMILY, "0.2", types.get(0).schemaDigest(), Set.of()));
        context.register(new ExtensionDescriptor(
                TagResourceTypes.PROVIDER, ModelCatalog.FAMILY, "0.2", types.get(0).schemaDigest(), Set.of()));
    }

    @Override
    public void start() {
        // Started before any watcher is installed, so the store is running before resources are
        // delivered.
        store.start();
        // The runtime refusal check for routed tags.
        runtime.runtimeRefusal(this::runtimeRefusal);
        // One watcher per tag resource type, including the modeling layer's types.
        context.watch(TagResourceTypes.PROVIDER, runtime.watcher(TagRuntime.Kind.PROVIDER));
        context.watch(TagResourceTypes.FOLDER, runtime.watcher(TagRuntime.Kind.FOLDER));
        context.watch(TagResourceTypes.GROUP, runtime.watcher(TagRuntime.Kind.GROUP));
        context.watch(TagResourceTypes.TAG, runtime.watcher(TagRuntime.Kind.TAG));
        context.watch(TagResourceTypes.TYPE, runtime.watcher(TagRuntime.Kind.TYPE));
        // The runtime's INSTANCE watcher is wrapped by the modeling layer rather than watched
        // directly.
        context.watch(TagResourceTypes.INSTANCE, modeling.instanceWatcher(
                runtime.watcher(TagRuntime.Kind.INSTANCE)));
        // Lookups before templates.
        context.watch(TagResourceTypes.LOOKUP, modeling.lookups.watcher());
        context.watch(TagResourceTypes.TEMPLATE, modeling.templateWatcher());
        // Runs after every tag resource watcher has been installed.
        runtime.startSystem();
        // Bind the host's expression-function catalogue when the optional service is installed.
        bindExpressionFunctions();
        // Register lookup() when the expression extensions service is present.
        registerLookupFunction();
        // Start the lookup backend, which queries through the SQL module.
        modeling.lookups.start(this::runLookupQuery, clock);
        // One watcher per connection type; a failure on one type is logged and never blocks startup.
        for (var type : connectionTypes) {
            // The lookup backend above runs each query through `runLookupQuery`. The loop below
            // catches each `Failure` separately, so later types are still attempted.
            try {
                context.watch(type, runtime.connectionWatcher(type));
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.INFO,
                        "Not watching connection type " + type + ": " + failure.getMessage());
            }
        }
    }

    /// Binds the expression-function service when present: its list seeds the compiler and every
    /// change refreshes it. The watch is owned by the module context.
    private void bindExpressionFunctions() {
        // Any `Failure` in lookup, initial read or watch is logged, and `functions` keeps its
        // previous value: the empty list on first start.
        try {
            var found = context.find(
                    ExpressionFunctions.FAMILY, ExpressionFunctions.SERVICE, ExpressionFunctions.class);
            if (found.isEmpty()) {
                return;
            }
            var handle = found.get();
            // Each refresh takes a fresh invocation, so its timeout is counted from the moment of
            // the change, not from startup.
            Runnable refresh = () -> {
                var invocation = context.invocation(CALL_TIMEOUT);
                functions = handle.call(invocation, f -> f.functions(invocation));
                runtime.functionsChanged();
            };
            var invocation = context.invocation(CALL_TIMEOUT);
            // The initial read happens before the watch is registered, so the compiler has the
            // current list even if no change ever arrives.
            functions = handle.call(invocation, f -> f.functions(invocation));
            // The watch handle is owned by the context, so it is released with the module without
            // an explicit close in `stop`.
            context.own(handle.call(invocation, f -> f.watch(invocation, refresh)));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.INFO,
                    "Registered expression functions unavailable to tags: " + failure.getMessage());
        }
    }

    /// Registers the lookup functions when the expression extensions service is present.
    private void registerLookupFunction() {
        // The extensions service is looked up in the expression-function family. If the first
        // registration succeeds and the second fails, the first stays registered and owned.
        try {
            var found = context.find(
                    ExpressionFunctions.FAMILY, ExpressionExtensions.SERVICE, ExpressionExtensions.class);
            if (found.isEmpty()) {
                return;
            }
            var invocation = context.invocation(CALL_TIMEOUT);
            // Two functions: the reading and the reading's age. Both owned by the module context.
            context.own(found.get().call(invocation, x -> x.register(invocation, modeling.lookups.function())));
            context.own(found.get().call(invocation, x -> x.register(invocation, modeling.lookups.ageFunction())));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "lookup() is not registered: " + failure.getMessage(), failure);
        }
    }

    /// One lookup execution through the SQL module's query service, resolved per call.
    private SqlService.QueryResult runLookupQuery(UUID queryId, Map<String, Object> parameters) {
        // Resolved on every call, so a later SQL module start is picked up; an absent service
        // fails this one query with `UNAVAILABLE`.
        var sql = context.find(SqlService.FAMILY, SQL_QUERY_TYPE, SqlService.class)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "The SQL module is not running"));
        var invocation = context.invocation(CALL_TIMEOUT);
        return sql.call(invocation, s -> s.run(invocation, queryId, parameters));
    }

    /// The SQL module's query resource type.
    static final NamespacedId SQL_QUERY_TYPE = new NamespacedId("com.rennerio.scadaops.sql/query");

    @Override
    public void quiesce() {
        // Null when `prepare` never ran.
        if (store != null) {
            store.flush();
        }
    }

    @Override
    public void stop() {
        // Repeated calls return at once. The order is lookups, runtime, store, then scheduler,
        // each skipped if `prepare` or `defaultStore` never created it.
        if (stopped) {
            return;
        }
        stopped = true;
        if (modeling != null) {
            modeling.lookups.close();
        }
        if (runtime != null) {
            runtime.close();
        }
        if (store != null) {
            store.close();
        }
        if (storeScheduler != null) {
            // After the store, which uses this scheduler.
            storeScheduler.close();
        }
    }

    /// Test access to the modeling layer.
    Modeling modeling() {
        return modeling;
    }

    /// Test access to the runtime.
    TagRuntime runtime() {
        return runtime;
    }
}
