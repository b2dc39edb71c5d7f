/*
 * Runs the workflow engine as a gateway module through a fixed lifecycle: prepare registers the
 * chart resource type, services and descriptors, start opens the instance store and builds the
 * engine, and quiesce and stop take them down again. Between start and stop, a single scheduled
 * thread ticks the engine, while resource watchers feed chart revisions into the engine and tag
 * providers into a shared map. Host services such as catalog, signals, scripts and identities are
 * resolved lazily through the module context. The engine, store and executors live in volatile
 * fields so the loop, watcher callbacks and service calls see start and stop. Chart status is
 * derived on demand from the enabled flag, fresh validation and the time a chart was first loaded.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.expressions.ExpressionFunctions;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.scripts.ScriptExtensions;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.workflows.WorkflowExtensions;
import com.rennerio.scadaops.sdk.workflows.WorkflowService;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The module token: services offered, watchers registered, extensions added
 * and a reference to the engine.  Watches chart and provider revisions as
 * they change.
 */
public final class WorkflowsModule implements GatewayModule {

    public static final String MODULE_ID = "com.rennerio.scadaops.workflows";
    public static final NamespacedId CHART_TYPE =
            new NamespacedId("com.rennerio.scadaops.workflows/chart");
    static final NamespacedId PROJECT_TYPE =
            new NamespacedId("com.rennerio.scadaops.views/project");
    static final NamespacedId TAG_PROVIDER_TYPE =
            new NamespacedId("com.rennerio.scadaops.tags/provider");
    static final NamespacedId SCRIPT_TYPE =
            new NamespacedId("com.rennerio.scadaops.scripts/script");
    static final ServiceKey<WorkflowService> SERVICE_KEY =
            new ServiceKey<>(WorkflowService.SERVICE, WorkflowService.class, WorkflowService.READ);
    static final ServiceKey<WorkflowExtensions> EXTENSIONS_KEY =
            new ServiceKey<>(WorkflowExtensions.SERVICE, WorkflowExtensions.class, WorkflowExtensions.EXTEND);
    static final ServiceKey<ResourceStatusProvider> STATUS_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.workflows/status"),
            ResourceStatusProvider.class, WorkflowService.READ);
    /**
     * Delay between the end of one loop pass and the start of the next, used both as the initial
     * delay and as the fixed delay.
     */
    static final Duration TICK = Duration.ofMillis(100);

    private static final Logger LOG = System.getLogger(WorkflowsModule.class.getName());

    private final StepRegistry registry = new StepRegistry();
    /**
     * Tag provider bodies keyed by resource id, kept current by the provider watcher and handed
     * out live (not copied) through HostServices.providers().
     */
    private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();
    /** When a chart's current revision was first seen, process-local. */
    private final Map<UUID, Instant> since = new ConcurrentHashMap<>();
    private final Path configuredData;
    private final Clock clock;
    /**
     * Assigned once in prepare and read everywhere afterwards, so prepare must run before start or
     * any service call.
     */
    private ModuleContext context;
    /**
     * The engine, store and executors are written by start and stop and read from the loop thread,
     * watcher callbacks and service calls, hence volatile.
     */
    private volatile Engine engine;
    private volatile InstanceStore store;
    private volatile ScheduledExecutorService loop;
    private volatile ExecutorService workers;
    /**
     * Replaced as a whole list and never mutated; stays empty until expression functions are
     * bound.
     */
    private volatile List<FunctionType> functions = List.of();
    private volatile boolean running;

    /**
     * Passes a null data directory through to StoreSettings.fromSystem and uses the system UTC
     * clock.
     */
    public WorkflowsModule() { this(null, Clock.systemUTC()); }
    /**
     * The clock given here drives the first-seen timestamps, fallback invocation deadlines and the
     * engine itself.
     */
    WorkflowsModule(Path dataDirectory, Clock clock) {
        this.configuredData = dataDirectory;
        this.clock = clock;
    }

    /**
     * The runtime entitlement's refusal reason, or null when it is effective
     * or the host does not support entitlements.
     */
    private String runtimeRefusal() {
        // The engine calls this through the supplier registered in start; an effective entitlement
        // yields null and a refused one yields its reason.
        try {
            var status = context.entitlements().evaluate("scadaops:runtime");
            return status.effective() ? null : status.reason();
        } catch (Failure failure) {
            // A host that cannot evaluate entitlements is treated as permitting the runtime; any
            // other failure propagates to the caller.
            if (failure.code() == Failure.Code.UNSUPPORTED) {
                return null;
            }
            throw failure;
        }
    }

    @Override
    public void prepare(ModuleContext context) {
        // Stored first because every later registration and the lambdas built below read this
        // field.
        this.context = context;
        // The tag supplier resolves the engine only when a step asks for it, so using it before
        // start or after stop throws UNAVAILABLE.
        BuiltInSteps.registerAll(registry, () -> engineOrFail().tags(), new HostServices());
        context.register(new ChartType());
        context.register(SERVICE_KEY, new Service());
        context.register(EXTENSIONS_KEY, registry);
        context.register(STATUS_KEY, new Status());
        // One digest is computed and shared by both extension descriptors, which differ only in
        // family.
        var schema = ChartDef.schemaDigest();
        context.register(new ExtensionDescriptor(
                CHART_TYPE, WorkflowService.FAMILY, "0.1", schema, java.util.Set.of()));
        context.register(new ExtensionDescriptor(
                CHART_TYPE, ResourceStatusProvider.FAMILY, "0.1", schema, java.util.Set.of()));
    }

    @Override
    public void start() {
        // Calling start without prepare fails immediately, before any thread or store is created.
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        // Set before binding functions so a fallback invocation created during start is not
        // already cancelled, since its cancellation check is !running.
        running = true;
        bindFunctions();
        // A failure opening the store propagates out of start before the engine or loop exist.
        store = StoreSettings.fromSystem(configuredData).open();
        LOG.log(Level.INFO, "Workflow instance store: " + store.description());
        // Four daemon worker threads, all with the same name, handed to the engine and drained in
        // stop.
        workers = Executors.newFixedThreadPool(4, r -> {
            var worker = new Thread(r, "scadaops-workflows-worker");
            worker.setDaemon(true);
            return worker;
        });
        // Development mode is on only when the variable is exactly "1"; any other value or absence
        // leaves it off.
        boolean development = "1".equals(System.getenv("SCADAOPS_DEV"));
        // The engine receives this::secret, so secret reads go through the module context with a
        // 10-second invocation.
        engine = new Engine(store, registry, new HostServices(), clock, workers, development, this::secret);
        engine.runtimeRefusal(this::runtimeRefusal);
        // Providers are watched before charts; a failed watch is only logged, and start continues
        // without that feed.
        watch(TAG_PROVIDER_TYPE, providerWatcher());
        watch(CHART_TYPE, chartWatcher());
        registerRoutes();
        registerScriptNamespace();
        // A single thread means passes never overlap, and a slow tick delays the next one rather
        // than running concurrently.
        var executor = Executors.newSingleThreadScheduledExecutor(r -> {
            var thread = new Thread(r, "scadaops-workflows-loop");
            thread.setDaemon(true);
            return thread;
        });
        this.loop = executor;
        // With the 100 ms tick, the first pass runs 100 ms after start and each later pass 100 ms
        // after the previous one returns.
        executor.scheduleWithFixedDelay(this::pass, TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * One turn of the loop.  A RuntimeException escaping a scheduled task
     * cancels every future execution of it, so the pass absorbs and logs its
     * own failures, and checks the flag itself because quiesce can land
     * between two turns.
     */
    private void pass() {
        // The engine is read once into a local, so stop clearing the field mid-pass cannot cause a
        // null dereference here.
        var current = engine;
        if (current == null || !running) {
            return;
        }
        try {
            current.tick();
        } catch (RuntimeException failure) {
            LOG.log(Level.ERROR, "Workflow loop pass failed", failure);
        }
    }

    /** Binds the expression functions charts validate against and follows their changes. */
    private void bindFunctions() {
        try {
            // An absent functions service leaves the list empty and skips the watch.
            var found = context.find(ExpressionFunctions.FAMILY, ExpressionFunctions.SERVICE,
                    ExpressionFunctions.class);
            if (found.isEmpty()) {
                return;
            }
            var handle = found.get();
            var invocation = invocation(java.time.Duration.ofSeconds(10));
            // One 10-second invocation serves both the initial fetch and the watch registration;
            // the watch result is handed to context.own.
            functions = handle.call(invocation, f -> f.functions(invocation));
            context.own(handle.call(invocation, f -> f.watch(invocation, this::refreshFunctions)));
        } catch (Failure failure) {
            LOG.log(Level.INFO, "Expression functions not bound: " + failure.getMessage());
        }
    }

    /**
     * Called on each functions change; it refetches the whole list, and both an absent service and
     * a Failure leave the previous list in place.
     */
    private void refreshFunctions() {
        try {
            context.find(ExpressionFunctions.FAMILY, ExpressionFunctions.SERVICE, ExpressionFunctions.class)
                    .ifPresent(h -> {
                        var invocation = invocation(java.time.Duration.ofSeconds(10));
                        functions = h.call(invocation, f -> f.functions(invocation));
                    });
        } catch (Failure ignored) {
            // Keep the last good list.
        }
    }

    /**
     * Offers the workflow namespace to scripts.  A host without the script
     * extension service only logs that it is not offered.
     */
    private void registerScriptNamespace() {
        try {
            // require throws a Failure when the extension service is absent, which lands in the
            // catch below.
            var handle = context.require(new ServiceKey<>(
                    ScriptExtensions.SERVICE, ScriptExtensions.class, ScriptExtensions.EXTEND));
            var invocation = invocation(java.time.Duration.ofSeconds(10));
            // WorkflowScripts gets a supplier of the engine field rather than the engine, so after
            // stop it observes null.
            context.own(handle.call(invocation,
                    x -> x.register(invocation, new WorkflowScripts(() -> engine, clock))));
        } catch (Failure failure) {
            LOG.log(Level.INFO, "system.workflow is not offered to scripts: " + failure.getMessage());
        }
    }

    /** The instance store's kind, for operators reading the status panel. */
    Map<String, Object> storeInfo() {
        // Throws UNAVAILABLE once the module is stopped, before any store field is read.
        var current = engineOrFail();
        var s = store;
        var m = new java.util.LinkedHashMap<String, Object>();
        // A POSTGRES dialect reports DATABASE and any other dialect FILE; with no store, kind and
        // description are null.
        m.put("kind", s == null ? null : s.dialect() == InstanceStore.Dialect.POSTGRES
                ? "DATABASE" : "FILE");
        m.put("description", s == null ? null : s.description());
        // Epoch is wrapped as BigDecimal; failover is true only for a Postgres store.
        m.put("epoch", BigDecimal.valueOf(current.epoch()));
        m.put("failover", s != null && s.dialect() == InstanceStore.Dialect.POSTGRES);
        return m;
    }

    /** The web-UI routes. */
    private void registerRoutes() {
        try {
            var invocation = invocation(java.time.Duration.ofSeconds(10));
            context.find(RouteContribution.FAMILY, RouteExtensions.SERVICE, RouteExtensions.class)
                    .ifPresent(handle -> {
                        // Each route is registered and owned separately; a Failure on one route
                        // skips the remaining routes, while already registered ones stay owned.
                        for (var route : new Routes(this).all()) {
                            context.own(handle.call(invocation, h -> h.register(invocation, route)));
                        }
                    });
        } catch (Failure failure) {
            LOG.log(Level.INFO, "Workflow routes not mounted: "
                    + failure.code() + " " + failure.getMessage());
        }
    }

    /**
     * Returns whether the watch was accepted; start ignores the result.
     */
    private boolean watch(NamespacedId type, ResourceWatcher watcher) {
        try {
            context.watch(type, watcher);
            return true;
        } catch (Failure failure) {
            LOG.log(Level.WARNING, "Workflows cannot watch " + type + ": "
                    + failure.code() + " " + failure.getMessage());
            return false;
        }
    }

    private ResourceWatcher chartWatcher() {
        return new ResourceWatcher() {
            // Each head is replayed through applied; charts missing from the snapshot are not
            // removed here, only by a retirement.
            @Override public void snapshot(List<ResourceRevision> heads) {
                heads.forEach(this::applied);
            }

            @Override public void applied(ResourceRevision revision) {
                // Revisions arriving after stop are ignored because the engine field is null.
                var current = engine;
                if (current == null) {
                    return;
                }
                var id = revision.content().resourceId();
                if (revision.retired()) {
                    current.chartRetired(id);
                    since.remove(id);
                    return;
                }
                try {
                    // The revision hash is passed as hex along with the raw body; a rejected body
                    // throws a Failure and never reaches the first-seen map.
                    current.chart(id, revision.revision().hex(), revision.content().bodyJson());
                    since.putIfAbsent(id, clock.instant());
                } catch (Failure failure) {
                    // A rejected body is logged and the revision is not loaded.
                    LOG.log(Level.WARNING, "Chart " + id + " body rejected: "
                            + failure.getMessage());
                }
            }

            @Override public void retired(UUID resourceId) {
                var current = engine;
                if (current != null) {
                    current.chartRetired(resourceId);
                }
                since.remove(resourceId);
            }
        };
    }

    private ResourceWatcher providerWatcher() {
        return new ResourceWatcher() {
            @Override public void snapshot(List<ResourceRevision> heads) {
                // A snapshot is a full replacement of the provider map; providers dropped this way
                // are not passed to forget.
                providers.clear();
                heads.forEach(this::applied);
            }

            @Override public void applied(ResourceRevision revision) {
                var id = revision.content().resourceId();
                if (revision.retired()) {
                    providers.remove(id);
                    forget(id);
                } else {
                    // A newer revision of the same provider replaces the older entry under the
                    // same id.
                    providers.put(id, new SignalProvider.Provider(id, revision.revision(),
                            revision.content().bodyJson()));
                }
            }

            @Override public void retired(UUID resourceId) {
                providers.remove(resourceId);
                forget(resourceId);
            }

            // Tells the engine's tag layer to drop state for a retired provider; skipped when the
            // engine is stopped.
            private void forget(UUID id) {
                var current = engine;
                if (current != null) {
                    current.tags().forget(id);
                }
            }
        };
    }

    @Override
    public void quiesce() {
        // Quiesce only halts the loop; workers, engine and store stay open until stop, and the
        // loop field is kept so stop still reaches it.
        running = false;
        var executor = loop;
        if (executor != null) {
            executor.shutdown();
            try {
                // If the loop has not finished within 10 seconds, quiesce returns anyway.
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void stop() {
        // Teardown order matters: the loop first so no new ticks start, then workers drained for
        // up to 10 seconds, then the engine, then the store it writes to, and the step registry
        // last.
        running = false;
        var executor = loop;
        loop = null;
        if (executor != null) {
            executor.shutdownNow();
        }
        var pool = workers;
        workers = null;
        if (pool != null) {
            pool.shutdown();
            try {
                pool.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        var current = engine;
        // The field is cleared before close so concurrent callers get UNAVAILABLE instead of a
        // closing engine.
        engine = null;
        if (current != null) {
            current.close();
        }
        var s = store;
        store = null;
        if (s != null) {
            s.close();
        }
        registry.close();
    }

    /** The live engine.  Exposed within the module. */
    Engine engine() {
        return engineOrFail();
    }

    /** The step registry. */
    StepRegistry registry() {
        return registry;
    }

    /** The expression functions currently bound. */
    List<FunctionType> functionTypes() {
        return functions;
    }

    /** A validator wired to the registered steps and the live functions. */
    Validator validator() {
        // A new validator per call, capturing whatever function list is current at that moment.
        return new Validator(registry, functions);
    }

    private Engine engineOrFail() {
        var current = engine;
        if (current == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Workflows module is stopped");
        }
        return current;
    }

    /** A real invocation, or a module-scoped stand-in when none arrives. */
    Invocation invocation(java.time.Duration timeout) {
        // Any Failure from the context, not only an unsupported one, leads to the locally built
        // invocation.
        try {
            return context.invocation(timeout);
        } catch (Failure unsupported) {
            // Uses the module actor, a random invocation id and a deadline of now plus the
            // timeout, and reports cancellation once running is false; for example, a 10-second
            // timeout at 12:00:00 expires at 12:00:10.
            return new Invocation(
                    StepRegistry.MODULE_ACTOR,
                    UUID.randomUUID(),
                    clock.instant().plus(timeout),
                    () -> !running);
        }
    }

    /**
     * Secret bytes are decoded as UTF-8; an empty result becomes PERMISSION_DENIED.
     */
    private String secret(UUID secretId) {
        try {
            return context.secrets().read(invocation(java.time.Duration.ofSeconds(10)), secretId)
                    .map(value -> new String(value, java.nio.charset.StandardCharsets.UTF_8))
                    // Unbound is the same refusal as absent: the chart has no
                    // business learning which.
                    .orElseThrow(() -> new Failure(Failure.Code.PERMISSION_DENIED,
                            "Secret is not bound to this chart"));
        } catch (Failure failure) {
            // Failures from the host pass through unchanged; any other runtime exception becomes a
            // generic PERMISSION_DENIED that reveals nothing about its cause.
            throw failure;
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Secret is not readable");
        }
    }

    /** Live statuses for every chart. */
    List<Object> chartStatuses(UUID actor) {
        // Live counts and the viewer's roles are fetched once per call and reused for every chart.
        var current = engineOrFail();
        var live = current.liveCounts();
        var roles = current.viewer(actor, false);
        // Shared across all charts in this call, so each tag path is checked for visibility at
        // most once.
        var hidden = new java.util.HashMap<String, Boolean>();
        var out = new ArrayList<Object>();
        for (var chart : current.charts().values()) {
            var m = new java.util.LinkedHashMap<String, Object>();
            var status = status(chart, live);
            m.put("chartId", chart.id().toString());
            m.put("name", chart.def().name());
            m.put("enabled", chart.def().enabled());
            m.put("mode", chart.def().mode().name());
            m.put("scheduled", chart.def().schedule() != null);
            m.put("revision", chart.revision());
            // Charts with no live instances report zero.
            m.put("live", BigDecimal.valueOf(live.getOrDefault(chart.id(), 0L)));
            // A chart touching a path hidden from the viewer does not reveal
            // when it last ended.
            var ended = touchesHidden(chart.def(), roles, current.tags(), hidden)
                    ? null : current.lastEnded(chart.id());
            m.put("lastEndedAt", ended == null ? null : ended.toString());
            m.put("state", status.state().name());
            m.put("message", status.message());
            out.add(m);
        }
        return out;
    }

    /** Does the chart read or write any path the viewer cannot see? */
    static boolean touchesHidden(ChartDef def, java.util.Set<String> roles, Tags reader,
                                 java.util.Map<String, Boolean> cache) {
        // Null roles mean no visibility filtering applies, so nothing counts as hidden.
        if (roles == null) {
            return false;
        }
        for (var step : def.steps()) {
            java.util.Collection<String> paths;
            try {
                // For read steps the values of the "reads" assignment are the paths checked; for
                // write steps the keys of "writes"; every other step kind touches no path here.
                if ("com.rennerio.scadaops/read-tags".equals(step.kind())) {
                    paths = BuiltInSteps.parseAssign(step.settingsJson(), "reads").values();
                } else if ("com.rennerio.scadaops/write-tags".equals(step.kind())) {
                    paths = BuiltInSteps.parseAssign(step.settingsJson(), "writes", false).keySet();
                } else {
                    continue;
                }
            } catch (RuntimeException unreadable) {
                continue; // unreadable settings are skipped here
            }
            for (var path : paths) {
                // The first hidden path ends the search; for example, if one read path is hidden,
                // later steps are never examined.
                if (cache.computeIfAbsent(path, p -> reader.hiddenFrom(p, roles))) {
                    return true;
                }
            }
        }
        return false;
    }

    private ResourceStatus status(Engine.Chart chart, Map<UUID, Long> live) {
        // A chart with no first-seen entry reports the current instant.
        var at = since.getOrDefault(chart.id(), clock.instant());
        Map<String, Object> metrics = new java.util.LinkedHashMap<>();
        metrics.put("live", live.getOrDefault(chart.id(), 0L));
        // Disabled charts skip validation entirely and report no message.
        if (!chart.def().enabled()) {
            return new ResourceStatus(chart.id(), ResourceStatus.State.DISABLED, null, at, metrics);
        }
        // Validation runs afresh on every status request against the current step registry and
        // functions.
        var problems = validator().validate(chart.id(), chart.def());
        if (Validator.hasErrors(problems)) {
            // The message is the first ERROR problem, prefixed by its step id when present, e.g.
            // "s2: message"; it is "invalid" when no problem matches.
            var first = problems.stream()
                    .filter(p -> p.severity().equals("ERROR"))
                    .findFirst()
                    .map(p -> (p.stepId() == null ? "" : p.stepId() + ": ") + p.message())
                    .orElse("invalid");
            return new ResourceStatus(chart.id(), ResourceStatus.State.DEGRADED, first, at, metrics);
        }
        return new ResourceStatus(chart.id(), ResourceStatus.State.RUNNING, null, at, metrics);
    }

    /** The resource type: schema, invariants, validation hook, activation. */
    final class ChartType implements ResourceType {
        @Override public NamespacedId typeId() { return CHART_TYPE; }
        @Override public int schemaVersion() { return 1; }
        @Override public Digest schemaDigest() { return ChartDef.schemaDigest(); }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // Without a resource id or lookup, project existence goes unchecked and validation
            // uses a random id.
            return validate(null, canonicalBodyJson, null);
        }

        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson, ResourceLookup lookup) {
            var def = ChartDef.parse(canonicalBodyJson);
            var references = new HashSet<UUID>();
            if (def.projectId() != null) {
                // A chart cannot claim membership in a project that does not
                // exist here.
                if (lookup != null) {
                    var project = lookup.find(def.projectId());
                    // The project must exist and be of the project type; any other resource under
                    // that id is refused.
                    if (project.isEmpty() || !project.get().typeId().equals(PROJECT_TYPE)) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "chart.projectId: no such project");
                    }
                }
                // The project is recorded as a reference even when no lookup was available to
                // check it.
                references.add(def.projectId());
            }
            // A chart with validation errors is refused.
            var problems = validator().validate(
                    resourceId == null ? UUID.randomUUID() : resourceId, def);
            for (var problem : problems) {
                if (problem.severity().equals("ERROR")) {
                    // Only the first ERROR problem is reported, formatted as "step id.field:
                    // message" when step and field are known; warnings never refuse a chart.
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            (problem.stepId() == null ? ""
                                    : "step " + problem.stepId()
                                            + (problem.field() == null ? "" : "." + problem.field()) + ": ")
                                    + problem.message());
                }
            }
            // Call steps reference the charts they call.
            for (var step : def.steps()) {
                // Each call step adds the chart it calls; the set collapses repeated targets into
                // one reference.
                if (step.kind().equals("com.rennerio.scadaops/call")) {
                    references.add(BuiltInSteps.control(step.kind(), step.settingsJson()).chartId());
                }
            }
            return references;
        }

        @Override public Activation activation() { return Activation.LIVE; }

        @Override
        public String schemaJson() {
            // The trailing backslash joins the last line to the closing quotes, so the schema text
            // ends without a newline; it bounds restartDelayMs to 1000 through 86400000 and step
            // ids to a letter followed by at most 63 more characters.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Sequential function chart",
                     "type":"object","required":["name","steps","entryStep"],"additionalProperties":false,
                     "properties":{
                      "name":{"type":"string","minLength":1,"maxLength":256},
                      "description":{"type":"string","maxLength":4096},
                      "enabled":{"type":"boolean","default":true},
                      "projectId":{"type":["string","null"],"format":"uuid"},
                      "mode":{"enum":["CALLABLE","RUN_ALWAYS"],"default":"CALLABLE"},
                      "schedule":{"type":["object","null"],"description":"A shared schedule that starts an instance at each slot"},
                      "restartDelayMs":{"type":"integer","minimum":1000,"maximum":86400000,"default":5000},
                      "variables":{"type":"object","maxProperties":256,"additionalProperties":{"type":"object",
                        "required":["type"],"additionalProperties":false,"properties":{
                        "type":{"enum":["BOOLEAN","STRING","ENUM","TIMESTAMP","DURATION","INT8","UINT8","INT16","UINT16","INT32","UINT32","INT64","UINT64","DECIMAL","FLOAT32","FLOAT64"]},
                        "default":{},"input":{"type":"boolean"},"output":{"type":"boolean"}}}},
                      "steps":{"type":"array","minItems":1,"maxItems":1000,"items":{"type":"object",
                        "required":["id","kind"],"additionalProperties":false,"properties":{
                        "id":{"type":"string","pattern":"^[A-Za-z][A-Za-z0-9_-]{0,63}$"},
                        "label":{"type":"string","maxLength":128},
                        "kind":{"type":"string","pattern":"^[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}$"},
                        "settings":{"type":"object"},
                        "next":{"type":"array","maxItems":100,"items":{"anyOf":[{"type":"string"},{"type":"object",
                          "required":["to"],"additionalProperties":false,"properties":{
                          "to":{"type":"string"},"when":{"type":["string","null"],"maxLength":4096},"label":{"type":"string","maxLength":128}}}]}},
                        "compensationStep":{"type":["string","null"]},
                        "timeoutMs":{"type":"integer","minimum":0,"maximum":86400000,"default":0},
                        "retries":{"type":"integer","minimum":0,"maximum":10,"default":0},
                        "retryDelayMs":{"type":"integer","minimum":0,"maximum":3600000,"default":1000}}}},
                      "entryStep":{"type":"string"},
                      "maxCallDepth":{"type":"integer","minimum":1,"maximum":32,"default":4},
                      "maxTransitions":{"type":"integer","minimum":1,"maximum":1000000,"default":10000}}}\
                    """;
        }
    }

    final class Service implements WorkflowService {
        @Override public UUID start(Invocation invocation, UUID chartId, String variablesJson) {
            // Starts with the caller's actor id; the remaining arguments are passed as null, null
            // and 0.
            return engineOrFail().start(chartId, variablesJson, invocation.actorId(), null, null, 0);
        }

        @Override public boolean signal(Invocation invocation, UUID instanceId,
                                        String name, String payloadJson, String signalId) {
            // The caller's signal id is forwarded unchanged along with the name and payload.
            return engineOrFail().signal(instanceId, name, payloadJson, signalId);
        }

        @Override public void pause(Invocation invocation, UUID instanceId) {
            engineOrFail().pause(instanceId);
        }

        @Override public void resume(Invocation invocation, UUID instanceId) {
            engineOrFail().resume(instanceId);
        }

        @Override public void cancel(Invocation invocation, UUID instanceId) {
            engineOrFail().cancel(instanceId);
        }

        @Override public String inspect(Invocation invocation, UUID instanceId) {
            var current = engineOrFail();
            // The engine's view is built for the caller's actor with the flag true, then rendered
            // as JSON.
            return Json.render(current.inspect(instanceId, current.viewer(invocation.actorId(), true)));
        }

        @Override public List<Summary> instances(Invocation invocation, UUID chartId,
                                                 boolean endedToo, int limit) {
            return engineOrFail().instances(chartId, endedToo, limit);
        }
    }

    final class Status implements ResourceStatusProvider {
        @Override public List<ResourceStatus> status(Invocation invocation, List<UUID> resourceIds) {
            // Unlike the other services, a stopped module yields an empty list instead of
            // throwing, and ids with no loaded chart are left out.
            var current = engine;
            var out = new ArrayList<ResourceStatus>();
            if (current == null) {
                return out;
            }
            var live = current.liveCounts();
            for (var id : resourceIds) {
                var chart = current.chart(id);
                if (chart != null) {
                    out.add(WorkflowsModule.this.status(chart, live));
                }
            }
            return out;
        }
    }

    /** Host services, bound lazily on first use. */
    private final class HostServices implements Services {
        /**
         * Each lookup result is cached only when found; a null result is retried on the next call,
         * and concurrent first calls may both look up, with the last write kept.
         */
        private volatile ModelCatalog catalog;
        private volatile SignalProvider signals;
        private volatile ScriptService scripts;

        @Override public Optional<ModelCatalog> catalog() {
            if (catalog == null) {
                catalog = find(ModelCatalog.FAMILY, TAG_PROVIDER_TYPE, ModelCatalog.class);
            }
            return Optional.ofNullable(catalog);
        }

        @Override public Optional<SignalProvider> signals() {
            if (signals == null) {
                signals = find(new NamespacedId("com.rennerio.scadaops/signals"),
                        TAG_PROVIDER_TYPE, SignalProvider.class);
            }
            return Optional.ofNullable(signals);
        }

        @Override public Optional<ScriptService> scripts() {
            if (scripts == null) {
                scripts = find(ScriptService.FAMILY, SCRIPT_TYPE, ScriptService.class);
            }
            return Optional.ofNullable(scripts);
        }

        private <T> T find(NamespacedId family, NamespacedId type, Class<T> contract) {
            try {
                // The wrapped handle is given a supplier of 30-second invocations rather than a
                // single fixed invocation.
                return context.find(family, type, contract)
                        .map(handle -> ServiceCalls.through(handle, contract,
                                () -> invocation(Duration.ofSeconds(30))))
                        .orElse(null);
            } catch (Failure failure) {
                // Absent host support is not an error.
                LOG.log(Level.DEBUG, contract.getSimpleName()
                        + " unavailable to workflows: " + failure.getMessage());
                // Absence is reported as null, which the Optional accessors turn into empty
                // without caching it.
                return null;
            }
        }

        @Override public Map<UUID, SignalProvider.Provider> providers() {
            return providers;
        }

        @Override public List<FunctionType> functions() {
            return functions;
        }

        @Override public Invocation invocation(java.time.Duration timeout) {
            return WorkflowsModule.this.invocation(timeout);
        }

        /**
         * Empty when the identity service is absent or does not know the actor; a Failure from it
         * becomes UNAVAILABLE instead of an answer without roles.
         */
        @Override public Optional<java.util.Set<String>> roles(UUID actorId) {
            try {
                return context.find(com.rennerio.scadaops.sdk.Identities.FAMILY,
                                com.rennerio.scadaops.sdk.Identities.SERVICE,
                                com.rennerio.scadaops.sdk.Identities.class)
                        .map(handle -> ServiceCalls.through(handle,
                                com.rennerio.scadaops.sdk.Identities.class,
                                () -> invocation(Duration.ofSeconds(30))))
                        .flatMap(identities -> identities.user(
                                invocation(Duration.ofSeconds(30)), actorId))
                        .map(com.rennerio.scadaops.sdk.Identities.User::roles);
            } catch (Failure failure) {
                // Refuse rather than answer without the caller's roles.
                LOG.log(Level.WARNING, "Identity service unavailable to workflows", failure);
                throw new Failure(Failure.Code.UNAVAILABLE, "The identity service did not answer");
            }
        }
    }

}
