/*
 * Supervises a set of pipelines: each id maps to a Pipeline holding its compiled graph, opened
 * destinations, trigger states, traces and counters, and every run goes through execute, which
 * refuses a second concurrent run with CONFLICT. A scheduler calls tick, which walks every active
 * pipeline once per trigger family (schedules, tag changes, namespaces, flows, SQL changes,
 * messages, external triggers, buffer flushes), reconciling subscriptions before the passes that
 * depend on them, and then drains the delivery store in bounded batches with retry and exponential
 * backoff. Each live run commits its queued deliveries and changed stage checkpoints to the
 * DeliveryStore in one admit call, or rolls stage state back when the queue has no room. Manual,
 * API, script and call-stage runs share the same path. Dry runs, debug sessions, replays, captures
 * and comparisons compile graphs afresh and run them without registering or admitting anything.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/// Pipeline supervisor: compiled configurations, trigger state and next-due times, the run path, delivery of queued
/// messages with retry and backoff, status aggregation, recent-invocation traces, dry runs, debugging, replay and
/// capture. A pipeline never runs twice at once: a run that finds it busy is refused with CONFLICT.
final class PipelineEngine implements AutoCloseable {

    /**
     * Run, subscription, restore and delivery failures inside tick are logged here and swallowed,
     * so one pipeline's failure never stops the tick for the others.
     */
    private static final System.Logger LOG = System.getLogger(PipelineEngine.class.getName());

    /**
     * Items fetched from the store per delivery batch; a batch returning fewer than this ends
     * deliver's loop, so with DELIVERY_PASSES one tick delivers at most 32 × 64 = 2048 items.
     */
    private static final int DELIVERY_BATCH = 64;
    /**
     * Tag-change and query subscriptions are re-resolved at least this often even when nothing
     * marked them dirty, which picks up catalogue changes when no catalogue watch is open.
     */
    private static final Duration RESOLVE_EVERY = Duration.ofSeconds(30);
    /// Delivery batches taken per tick at most.
    static final int DELIVERY_PASSES = 32;

    /**
     * The environment handed to every Run this engine builds; it supplies the services, the clock
     * and the destination settings.
     */
    private final Run.Env env;
    /**
     * Holds the delivery queue, dead letters, counters and stage and trigger checkpoints; each
     * Pipeline's RecordedInputs is built on it as well.
     */
    private final DeliveryStore store;
    private final Clock clock;
    /**
     * The engine's start instant, reported as the since time of every pipeline status.
     */
    private final Instant since;

    /**
     * Pipelines by id; read without locking by tick, the feed callback and status calls, while
     * upsert, remove and recompile mutate it under the engine lock.
     */
    private final Map<UUID, Pipeline> pipelines = new ConcurrentHashMap<>();
    /**
     * The tag feed delivers samples back through tagValues, which fills the tag-change, namespace
     * and flow trigger states read later in the same or a following tick.
     */
    private final TagFeed feed;
    /**
     * Open debug sessions, swept on each tick and when a session is opened.
     */
    private final DebugSessions sessions;
    /**
     * Message-trigger subscriptions and their inboxes, keyed by EventTriggers.key of pipeline id
     * and trigger id.
     */
    private final EventTriggers events = new EventTriggers();
    /**
     * Running external-trigger instances and their inboxes, keyed by
     * ExternalTrigger.Instances.key.
     */
    private final ExternalTrigger.Instances externals = new ExternalTrigger.Instances();
    /// Registered stage and trigger kinds; a change recompiles every pipeline.
    final Extensions extensions;
    /// Handles calls of API triggers.
    private final ApiTrigger api = new ApiTrigger();
    /**
     * At most one armed capture per pipeline id; capture replaces it atomically, and remove drops
     * it with the pipeline.
     */
    private final Map<UUID, LiveCapture> captures = new ConcurrentHashMap<>();

    /// A tag-change trigger watching one path; `watches` maps a signal id to these and is rebuilt on each resolution.
    private record Watch(UUID pipelineId, String triggerId, String path) {}

    /// A namespace or event-flow trigger fed by a signal.
    private record Stream(UUID pipelineId, String triggerId) {}

    /**
     * Replaced as a whole by reconcileTags rather than mutated, so tagValues can read one
     * consistent snapshot without locking.
     */
    private volatile Map<UUID, List<Watch>> watches = Map.of();
    /// Namespace and event-flow triggers keyed by the signal ids that feed them.
    private volatile Map<UUID, List<Stream>> streams = Map.of();
    /// The signal ids subscribed at the last resolution; a change marks the feed dirty.
    private Set<UUID> subscribed = Set.of();
    /**
     * The catalogue watch handle, non-null only while watchCatalog has one open; close and a watch
     * no longer wanted release it.
     */
    private AutoCloseable catalogWatch;

    /// Snapshot of every pipeline this engine holds.
    List<Pipeline> pipelines() {
        // An immutable copy, so callers never observe later upserts or removals.
        return List.copyOf(pipelines.values());
    }

    /// Why the runtime may not run right now, or null when it may.
    private volatile java.util.function.Supplier<String> runtimeRefusal = () -> null;
    /**
     * Appended after "refused: " when the roles of the starting user cannot be read.
     */
    static final String UNREAD_ROLES_WORDS = "the roles of the person who started this could not be read just now, so it was not run; try again, or ask an administrator";
    /**
     * The trace kind of script-started runs; runFromScript passes the same text.
     */
    static final String SCRIPT = "SCRIPT";

    /// Installs the refusal check consulted before runs, ticks and deliveries.
    void runtimeRefusal(java.util.function.Supplier<String> supplier) {
        // The default supplier returns null, so until this is called every run, tick and delivery
        // may proceed.
        runtimeRefusal = supplier;
    }

    /**
     * Turns the current refusal into an UNAVAILABLE failure; execute, run and the API entry points
     * call it before doing anything.
     */
    private void requireRuntime() {
        String refusal = runtimeRefusal.get();
        if (refusal != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, refusal);
        }
    }

    /**
     * Convenience constructor: builds the Run.Env with the shared HTTP client, an output directory
     * named scadaops-pipelines-output under the JVM temporary directory, and the default JDBC URL
     * and credentials.
     */
    PipelineEngine(final Services services, final DeliveryStore store, final Clock clock, final String defaultJdbcUrl,
            final String defaultUser, final String defaultPassword) {
        this(new Run.Env(services, clock, HttpDestination.client(),
                        Path.of(System.getProperty("java.io.tmpdir"), "scadaops-pipelines-output"), defaultJdbcUrl,
                        defaultUser, defaultPassword),
                store);
    }

    /// Uses the built-in extensions.
    PipelineEngine(final Run.Env env, final DeliveryStore store) {
        // Chains to the main constructor with the extensions registry that Extensions.withBuiltIns
        // returns.
        this(env, store, Extensions.withBuiltIns());
    }

    /**
     * All fields are assigned before recompile is registered as the extensions listener, so a
     * change notification finds the pipelines map and clock in place.
     */
    PipelineEngine(final Run.Env env, final DeliveryStore store, final Extensions extensions) {
        this.env = env;
        this.store = store;
        this.extensions = extensions;
        this.clock = env.clock();
        // Taken once here; status reports it unchanged for the engine's lifetime.
        this.since = clock.instant();
        // The feed is bound to tagValues, so samples flow from the feed straight into the
        // pipelines' trigger states.
        this.feed = new TagFeed(env.services(), this::tagValues);
        this.sessions = new DebugSessions(clock);
        /// Every change of the registered kinds recompiles the pipelines.
        extensions.onChange(this::recompile);
    }

    /// Compiles against this engine's extensions and clock zone.
    GraphCompiler.Compiled compile(final String bodyJson) {
        // Compiles a JSON body with the clock's zone, so cron and aligned schedules use the same
        // time zone as tick.
        return PipelineBody.compile(bodyJson, clock.getZone(), extensions);
    }

    /// Recompiles every pipeline from its current graph.
    synchronized void recompile() {
        // Synchronized like upsert and remove, so a recompile never interleaves with a
        // configuration change of the same pipeline.
        for (final Pipeline p : pipelines.values()) {
            // A pipeline whose last compilation produced no graph has nothing to recompile and
            // keeps its current state.
            if (p.compiled == null || p.compiled.graph() == null) {
                continue;
            }
            // Going through configure closes the old destinations and stages, opens new ones and
            // restores matching checkpoints, exactly as an upsert would.
            p.configure(compile(p.compiled.graph()));
        }
    }

    /**
     * Compiles an already parsed graph into a new, independent compilation; recompile, dry-run
     * calls, captures and replays use it so their stage objects never share state with the live
     * one.
     */
    private GraphCompiler.Compiled compile(final Graph graph) {
        return GraphCompiler.compile(graph, List.of(), clock.getZone(), extensions);
    }

    // ------------------------------------------------------------- configuration

    void upsert(final UUID id, final PipelineDef def) {
        // A typed definition is converted to a body and then compiled like any other body.
        upsert(id, compile(PipelineBody.convert(def)));
    }

    /// The body is compiled as given.
    void upsert(final UUID id, final String bodyJson) {
        upsert(id, compile(bodyJson));
    }

    /**
     * computeIfAbsent keeps an existing Pipeline object, so its traces, trigger run counts and
     * recorded inputs survive a reconfiguration; only configure replaces the compiled graph.
     */
    synchronized void upsert(final UUID id, final GraphCompiler.Compiled compiled) {
        final Pipeline pipeline = pipelines.computeIfAbsent(id, Pipeline::new);
        pipeline.configure(compiled);
    }

    /**
     * Order matters: destinations and stages close before the store is told to forget the
     * pipeline, and tagsDirty makes the next tick drop its subscriptions. An unknown id is a
     * no-op.
     */
    synchronized void remove(final UUID id) {
        final Pipeline pipeline = pipelines.remove(id);
        if (pipeline == null) {
            return;
        }
        pipeline.closeDestinations();
        pipeline.closeStages();
        captures.remove(id);
        store.forget(id);
        tagsDirty = true;
    }

    /**
     * Used by every public entry point that names a pipeline, so an unknown id surfaces as
     * NOT_FOUND rather than a null.
     */
    Pipeline pipeline(final UUID id) {
        final Pipeline pipeline = pipelines.get(id);
        if (pipeline == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown pipeline");
        }
        return pipeline;
    }

    // ------------------------------------------------------------------- status

    List<ResourceStatus> status(final List<UUID> ids) {
        // Unknown ids are skipped, so the result may be shorter than the request and is in request
        // order.
        final List<ResourceStatus> out = new ArrayList<>();
        for (final UUID id : ids) {
            final Pipeline p = pipelines.get(id);
            if (p != null) {
                out.add(p.status());
            }
        }
        return out;
    }

    /**
     * Lists the recent traces first, then recorded inputs that have aged out of the trace buffer,
     * so replayable invocations stay visible.
     */
    List<PipelineService.InvocationSummary> invocations(final UUID id) {
        final Pipeline p = pipeline(id);
        final List<PipelineService.InvocationSummary> recent = p.traces.recent();
        // Invocation ids already in the trace list, used to keep a recorded input from being
        // listed twice.
        final Set<UUID> traced = new HashSet<>();
        for (final PipelineService.InvocationSummary s : recent) {
            traced.add(s.invocationId());
        }
        final List<PipelineService.InvocationSummary> out = new ArrayList<>(recent);
        /// Recorded inputs no longer among the recent traces are listed with zero counts.
        for (final RecordedInputs.Entry e : p.inputs.all()) {
            // An input without a recording time is left out as well as one already traced.
            if (traced.contains(e.invocationId()) || e.recordedAt() == null) {
                continue;
            }
            // Only the recorded event count is known for such an entry; duration, queued count and
            // other totals are reported as zero and the stage list empty.
            out.add(new PipelineService.InvocationSummary(e.invocationId(), e.triggerId(), e.kind(), e.recordedAt(), 0L,
                    e.count(), 0L, 0L, List.of()));
        }
        return out;
    }

    /**
     * A LinkedHashMap keeps the requested order; unknown ids are omitted.
     */
    Map<UUID, List<PipelineService.StageCounters>> stageCounters(final List<UUID> ids) {
        final Map<UUID, List<PipelineService.StageCounters>> out = new java.util.LinkedHashMap<>();
        for (final UUID id : ids) {
            final Pipeline p = pipelines.get(id);
            if (p != null) {
                out.put(id, withHeld(p, p.traces.counters()));
            }
        }
        return out;
    }

    /// Runtime state of each trigger, keyed by pipeline: its problem, pending events and position metrics.
    Map<UUID, List<PipelineService.TriggerStatus>> triggerStatuses(final List<UUID> ids) {
        // One list per known, compiled pipeline, each holding one status per trigger of its
        // compiled graph.
        final Map<UUID, List<PipelineService.TriggerStatus>> out = new java.util.LinkedHashMap<>();
        for (final UUID id : ids) {
            final Pipeline p = pipelines.get(id);
            // A pipeline that has never been compiled has no triggers to report.
            if (p == null || p.compiled == null) {
                continue;
            }
            final List<PipelineService.TriggerStatus> statuses = new ArrayList<>();
            for (final TriggerSpec t : p.compiled.triggers().values()) {
                statuses.add(triggerStatus(p, t));
            }
            out.put(id, List.copyOf(statuses));
        }
        return out;
    }

    /**
     * The problem, pending count and position come from whichever runtime holds the trigger: the
     * message subscriptions, the SQL Changes state, the external instances, or the namespace or
     * flow state.
     */
    private PipelineService.TriggerStatus triggerStatus(final Pipeline p, final TriggerSpec t) {
        String problem = null;
        long pending = 0L;
        final Map<String, Object> position = new java.util.LinkedHashMap<>();
        if (message(t)) {
            final String key = EventTriggers.key(p.id, t.id());
            problem = events.problem(key);
            pending = events.size(key);
            position.putAll(events.position(key));
        } else if (t.kind() == TriggerSpec.Kind.SQL_CHANGES) {
            final SqlChangesTrigger.State state = p.sqlChanges.get(t.id());
            if (state != null) {
                problem = state.problem();
                state.metrics().forEach((key, value) -> position.put(key, metricValue(value)));
            }
        } else if (t.kind() == TriggerSpec.Kind.EXTERNAL) {
            problem = externals.problem(ExternalTrigger.Instances.key(p.id, t.id()));
        } else {
            // Namespace and flow states are both looked up by trigger id; when both exist the
            // flow's problem is checked second and wins.
            final NamespaceTrigger.State namespace = p.namespaces.get(t.id());
            if (namespace != null) {
                problem = namespace.problem();
            }
            final FlowTrigger.State flow = p.flows.get(t.id());
            if (flow != null) {
                problem = flow.problem();
            }
        }
        // The run count and last start come from triggerRuns, which execute and finish update; a
        // trigger that never ran reports 0 and no lastRunAt.
        final TriggerRuns fired = p.triggerRuns.get(t.id());
        position.put("runs", fired == null ? 0L : fired.runs());
        if (fired != null) {
            position.put("lastRunAt", fired.last().toString());
        }
        // The problem is cut to 1000 characters by bounded, so an oversized error text cannot
        // bloat the status.
        return new PipelineService.TriggerStatus(t.id(), t.kind().name(), problem == null ? null : bounded(problem), pending,
                position);
    }

    /// Runs of one trigger since start, and the start of the latest.
    record TriggerRuns(long runs, Instant last) {}

    /// A trigger metric in message form: booleans, strings and numbers keep their types, whole BigDecimals that fit
    /// become longs and other BigDecimals doubles, maps and lists become JSON text, anything else its string.
    private static Object metricValue(final Object value) {
        // Null passes through unchanged along with booleans and strings.
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof final java.math.BigDecimal d) {
            // At most 18 integer digits (precision minus scale) guarantees the value fits a long,
            // so longValueExact cannot throw: 42 (scale 0, precision 2) becomes 42L, 1E+3 (scale
            // -3, precision 1) becomes 1000L, and 1.5 (scale 1) becomes the double 1.5.
            return d.scale() <= 0 && (long) d.precision() - d.scale() <= 18 ? (Object) d.longValueExact() : d.doubleValue();
        }
        // Other Number types are checked after BigDecimal, so a BigDecimal never passes through
        // unconverted.
        if (value instanceof Number) {
            return value;
        }
        // Maps and lists are rendered to JSON text; any other object falls back to toString.
        return (value instanceof Map || value instanceof List) ? Json.render(value) : value.toString();
    }

    /// Adds each stage's currently held (buffered) count to its counters.
    private static List<PipelineService.StageCounters> withHeld(final Pipeline p,
            final List<PipelineService.StageCounters> counters) {
        // Rebuilds each counter with the stage's held count; a stage no longer in the compiled
        // graph gets a null held count instead of failing.
        final List<PipelineService.StageCounters> out = new ArrayList<>();
        for (final PipelineService.StageCounters c : counters) {
            final Stage stage = p.compiled.stages().get(c.stageId());
            final Long held = stage == null ? null : stage.held();
            out.add(new PipelineService.StageCounters(c.stageId(), c.in(), c.out(), c.ports(), c.errors(), c.durationMs(),
                    c.lastError(), held));
        }
        return out;
    }

    // --------------------------------------------------------------- call stages

    /// The id of the first pipeline with this name.
    java.util.Optional<java.util.UUID> pipelineByName(final String name) {
        // ConcurrentHashMap iteration order is unspecified, so when names repeat "first" means
        // whichever matching pipeline is met first, not the oldest.
        for (final Pipeline p : pipelines.values()) {
            final GraphCompiler.Compiled c = p.compiled;
            if (c != null && name.equals(c.graph().name())) {
                return java.util.Optional.of(p.id);
            }
        }
        return java.util.Optional.empty();
    }

    /// The pipelines a call stage may run: every one carrying a CALLED trigger, sorted by name then id.
    List<PipelineService.CallablePipeline> callable() {
        // Only compiled pipelines with a CALLED trigger are listed; each entry also tells whether
        // it is enabled and whether a call can return anything.
        final List<PipelineService.CallablePipeline> out = new ArrayList<>();
        for (final Pipeline p : pipelines.values()) {
            final GraphCompiler.Compiled c = p.compiled;
            if (c != null && callable(c.graph())) {
                out.add(new PipelineService.CallablePipeline(p.id, c.graph().name(), c.graph().enabled(), hasReturn(c)));
            }
        }
        // Ties on name are broken by the id's text, so the order is stable across calls even when
        // names repeat.
        out.sort(java.util.Comparator.comparing(PipelineService.CallablePipeline::name)
                .thenComparing(x -> x.id().toString()));
        return out;
    }

    /**
     * Reads the uncompiled trigger nodes and compares kind names as strings.
     */
    private static boolean callable(final Graph graph) {
        for (final Graph.TriggerNode t : graph.triggers()) {
            if (t.kind().equals(TriggerSpec.Kind.CALLED.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A disabled RETURN stage does not count, since it would never produce a return value.
     */
    private static boolean hasReturn(final GraphCompiler.Compiled compiled) {
        for (final Graph.StageNode s : compiled.graph().stages()) {
            if (s.kind().equals(Catalog.Kind.RETURN.name()) && !s.disabled()) {
                return true;
            }
        }
        return false;
    }

    /// The first call stage whose target pipeline is gone or not callable, or null.
    private String callProblem(final Pipeline p) {
        // An unreadable or missing compilation has no stages to check, so it reports no call
        // problem.
        final GraphCompiler.Compiled compiled = p.compiled;
        if (compiled == null || !compiled.readable()) {
            return null;
        }
        for (final Map.Entry<String, Stage> e : compiled.stages().entrySet()) {
            // Only call stages can name another pipeline; every other stage is skipped.
            if (!(e.getValue() instanceof ControlStages.Calling c)) {
                continue;
            }
            // The target must still be registered and readable; the first failing call stage ends
            // the scan.
            final Pipeline ch = pipelines.get(c.child());
            if (ch == null || ch.compiled == null || !ch.compiled.readable()) {
                return "stage " + e.getKey() + ": the pipeline it calls no longer exists";
            }
            if (!callable(ch.compiled.graph())) {
                return "stage " + e.getKey() + ": '" + ch.compiled.graph().name()
                        + "' cannot be called: it has no CALLED trigger";
            }
        }
        return null;
    }

    /// Cross-pipeline findings the compiler cannot see: AI prompt stage checks, and for call stages a missing or
    /// uncallable target (errors), a target without RETURN stage or a call cycle (warnings).
    List<PipelineService.Diagnostic> links(final GraphCompiler.Compiled compiled, final UUID self) {
        // Findings for every stage are gathered in stage order; errors and warnings share one list
        // with the compiler's own diagnostics at the call site.
        final List<PipelineService.Diagnostic> out = new ArrayList<>();
        for (final Map.Entry<String, Stage> e : compiled.stages().entrySet()) {
            // AI prompt stages are checked before the call-stage filter, so they get their checks
            // whether or not anything else applies.
            if (e.getValue() instanceof final AiPromptStage ai) {
                ai.check(env.services(), out);
            }
            if (!(e.getValue() instanceof ControlStages.Calling c)) {
                continue;
            }
            final UUID child = c.child();
            final Pipeline p = pipelines.get(child);
            // A target that is not registered or not readable is an error, and no further checks
            // of that stage follow.
            if (p == null || p.compiled == null || !p.compiled.readable()) {
                out.add(Graph.error(null, e.getKey(), null, "pipelineId", "names no pipeline"));
                continue;
            }
            final Graph graph = p.compiled.graph();
            if (!callable(graph)) {
                out.add(Graph.error(null, e.getKey(), null, "pipelineId",
                        "'" + graph.name() + "' cannot be called: it has no CALLED trigger"));
                continue;
            }
            // A target without RETURN is only a warning, and the cycle check below still runs for
            // it.
            if (!hasReturn(p.compiled)) {
                out.add(Graph.warning(null, e.getKey(), null, "pipelineId",
                        "'" + graph.name() + "' has no RETURN stage: calls return nothing"));
            }
            // `self` is null for an unsaved body, in which case only cycles among registered
            // pipelines can be found.
            final List<UUID> cycle = cycle(self, child);
            if (cycle != null) {
                out.add(Graph.warning(null, e.getKey(), null, "pipelineId",
                        "calls form a cycle (" + names(cycle) + "); recursion is stopped by the call depth limit"));
            }
        }
        return out;
    }

    /// A cycle through the call stages of the registered pipelines, starting at `self` and `child`, or null. A cycle
    /// is only a warning: the runtime call depth limit stops recursion.
    private List<UUID> cycle(final UUID self, final UUID child) {
        // Seeding the path with the caller lets walk detect a cycle that leads back to it even
        // when `self` is not yet registered.
        final List<UUID> path = new ArrayList<>();
        if (self != null) {
            path.add(self);
        }
        return walk(child, path, new HashSet<>());
    }

    /**
     * Depth-first search over call stages. `path` is the chain being walked and `done` every
     * pipeline entered so far. Example: self A calls B and B calls A, so walk(B) pushes B, walk(A)
     * finds A at index 0 and returns [A, B, A].
     */
    private List<UUID> walk(final UUID at, final List<UUID> path, final Set<UUID> done) {
        // Finding `at` on the current chain closes a cycle; the returned list runs from its first
        // occurrence back to itself.
        final int index = path.indexOf(at);
        if (index >= 0) {
            final List<UUID> cycle = new ArrayList<>(path.subList(index, path.size()));
            cycle.add(at);
            return cycle;
        }
        // A pipeline already entered is not walked again, which bounds the search to one visit per
        // pipeline.
        if (!done.add(at)) {
            return null;
        }
        final Pipeline p = pipelines.get(at);
        // An unregistered or uncompiled target is a dead end rather than an error here; links
        // reports it separately.
        if (p == null || p.compiled == null) {
            return null;
        }
        // Pushed before recursing and popped after, so `path` always holds exactly the current
        // chain.
        path.add(at);
        for (final Stage s : p.compiled.stages().values()) {
            if (s instanceof ControlStages.Calling c) {
                final List<UUID> found = walk(c.child(), path, done);
                if (found != null) {
                    return found;
                }
            }
        }
        // No cycle through `at`: it leaves the chain before control returns to its caller.
        path.removeLast();
        return null;
    }

    /**
     * Joins pipeline names with arrows for the warning text; an id with no compiled pipeline
     * appears as its UUID string.
     */
    private String names(final List<UUID> ids) {
        final List<String> names = new ArrayList<>();
        for (final UUID id : ids) {
            final Pipeline p = pipelines.get(id);
            names.add(p != null && p.compiled != null ? p.compiled.graph().name() : id.toString());
        }
        return String.join(" -> ", names);
    }

    /// The child run behind a call stage: the child must exist, be valid, enabled and carry a CALLED trigger, else a
    /// named failure. Dry runs compile the child's graph fresh once per root run; live runs use the registered
    /// compilation.
    Run.Called call(final Run caller, final String stageId, final UUID childId, final Object input, final long timeoutMs) {
        // The child is validated in order: registered, valid configuration, enabled, has a CALLED
        // trigger, then call depth. Each failure is a StageFailure, so the calling stage records
        // it like any other stage error.
        final Pipeline p = pipelines.get(childId);
        if (p == null) {
            throw new StageFailure("pipeline " + childId + " does not exist");
        }
        GraphCompiler.Compiled compiled = p.compiled;
        final String name = compiled.graph().name();
        // A configuration error blocks a call even though a compiled graph exists, matching how
        // run refuses INVALID_CONFIGURATION.
        if (p.configError != null) {
            throw new StageFailure("pipeline '" + name + "' is not valid: " + p.configError);
        }
        if (!compiled.graph().enabled()) {
            throw new StageFailure("pipeline '" + name + "' is disabled");
        }
        final TriggerSpec trigger = calledTrigger(compiled);
        if (trigger == null) {
            throw new StageFailure("pipeline '" + name + "' cannot be called: it has no CALLED trigger");
        }
        // The child runs one level deeper than its caller, so with maxCallDepth 3 a caller at
        // depth 3 is refused while one at depth 2 may call.
        if (caller.depth + 1 > caller.root.maxCallDepth) {
            throw new StageFailure("call depth limit " + caller.root.maxCallDepth + " reached");
        }
        if (caller.dryRun) {
            // Cached in the root run, so a dry run that calls the same child several times
            // compiles it once and every call sees the same stage state.
            compiled = caller.root.dryRunGraphs.computeIfAbsent(childId, k -> compile(p.compiled.graph()));
        }
        final Redaction redaction = Redaction.of(compiled.graph().settings().redact());
        // putIfAbsent keeps the first redaction seen for a child in this root; dry-run results use
        // these to redact the nested traces.
        caller.root.redactions.putIfAbsent(childId, redaction);
        final Instant started = clock.instant();
        /// The child's timeout never reaches past the caller's deadline.
        final long remaining = Math.max(0L, Duration.between(started, caller.deadline).toMillis());
        // Example: with 2000 ms left, timeoutMs 5000 keeps the caller's deadline while timeoutMs
        // 500 ends the child at start plus 500 ms.
        final Instant deadline = timeoutMs >= remaining ? caller.deadline : started.plusMillis(timeoutMs);

        final UUID invocationId = UUID.randomUUID();
        // The child runs at the caller's logical time and shares its root, dry-run and script
        // flags; passing this::call lets the child's own call stages recurse through this method.
        final Run run = new Run(env, childId, name, invocationId, trigger.id(), caller.now(), caller.dryRun,
                caller.runScripts, caller.root, deadline, this::call, caller);
        run.redaction = redaction;
        run.startedBy = caller.startedBy;
        // The call input becomes the single event of the CALLED trigger.
        final GraphRunner.Result result = GraphRunner.run(compiled, run, trigger.id(), List.of(input), caller.dryRun);
        final long duration = Duration.between(started, clock.instant()).toMillis();
        if (caller.dryRun) {
            /// A dry run nests the child's trace under the calling stage.
            caller.child(stageId, childId, invocationId, Traces.trace(compiled, run, result));
        } else {
            // A live child is committed and traced like any run, then its input is recorded for
            // replay.
            finish(p, compiled, run, result, started, duration);
            remember(p, compiled, invocationId, trigger.id(), TriggerSpec.Kind.CALLED.name(), Collections.singletonList(input));
        }
        // Failures found by the validation stages are checked before the generic timeout, stop and
        // unrouted reasons.
        String failure = ValidationStages.callFailure(name, compiled, result);
        if (failure == null) {
            failure = failure(name, result, run);
        }
        if (failure != null) {
            // The failure carries the child's pipeline and invocation ids so the caller's trace
            // can link to the child run.
            throw new StageFailure(failure, childDetail(childId, invocationId));
        }
        // The returns are copied, so later changes to the child run's list cannot reach the
        // caller.
        return new Run.Called(invocationId, List.copyOf(run.returns));
    }

    /**
     * The first CALLED trigger in the compiled trigger order is the entry point of a call.
     */
    private static TriggerSpec calledTrigger(final GraphCompiler.Compiled compiled) {
        for (final TriggerSpec t : compiled.triggers().values()) {
            if (t.kind() == TriggerSpec.Kind.CALLED) {
                return t;
            }
        }
        return null;
    }

    /// Why a call produced no usable result, or null: a timeout, a stopped run, or unrouted emissions with no return.
    /// The reason names the pipeline and the first failing stage.
    private static String failure(final String name, final GraphRunner.Result result, final Run run) {
        // A stopped run counts as a timeout only when the run's clock is past its deadline; any
        // other stop reports its reason.
        if (result.stopped() != null && run.now().isAfter(run.deadline)) {
            return "pipeline '" + name + "' timed out";
        }
        if (result.stopped() != null) {
            return "pipeline '" + name + "' " + result.stopped();
        }
        // A run that routed everything, or that returned anything, is a success.
        if (result.unrouted() == 0L || !run.returns.isEmpty()) {
            return null;
        }
        // The first stage in result order with a recorded last error names the failure; with none,
        // a generic failure is reported.
        for (final Map.Entry<String, GraphRunner.Stats> e : result.stages().entrySet()) {
            final String last = e.getValue().lastError;
            if (last != null) {
                /// A nested call's failure already names its pipeline; it passes through unprefixed.
                if (last.startsWith("pipeline '") || last.startsWith("call depth limit")) {
                    return last;
                }
                return bounded("pipeline '" + name + "' failed at stage " + e.getKey() + ": " + last);
            }
        }
        return "pipeline '" + name + "' failed";
    }

    /**
     * A nested map of the form {"child": {"pipelineId", "invocationId"}} attached to the
     * StageFailure.
     */
    private static Map<String, Object> childDetail(final UUID childId, final UUID invocationId) {
        final Map<String, Object> child = new java.util.LinkedHashMap<>();
        child.put("pipelineId", childId.toString());
        child.put("invocationId", invocationId.toString());
        final Map<String, Object> detail = new java.util.LinkedHashMap<>();
        detail.put("child", child);
        return detail;
    }

    /// Commits a live child run and records its trace and counters. A commit failure is logged, not thrown.
    private void finish(final Pipeline p, final GraphCompiler.Compiled compiled, final Run run, final GraphRunner.Result result,
            final Instant started, final long duration) {
        // admit returns -1 when the queue was full, which is clamped to zero for the trace below.
        int queued;
        try {
            queued = admit(p, compiled, run);
        } catch (final Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " call not committed", failure);
            queued = 0;
        }
        // Identity comparison: any configure in the meantime installs a new compilation object,
        // even for an identical body.
        if (p.compiled != compiled) {
            /// The child was reconfigured mid-run: reload the stored state of its current configuration.
            p.restoreState(p.compiled, false);
        }
        // The trace keeps the parent invocation and depth so nested calls can be shown under their
        // caller.
        p.traces.record(run.invocationId, run.meta().get("trigger").toString(), TriggerSpec.Kind.CALLED.name(), started, duration,
                Math.max(0, queued), result, run.parentInvocationId, run.depth, run.startedBy);
        // The run count and last start are updated under the engine lock, the same lock execute
        // uses for them.
        synchronized (this) {
            p.runs += 1;
            p.lastRunAt = started;
        }
        // merge creates the first TriggerRuns or increments the existing count, always stamping
        // the latest start.
        p.triggerRuns.merge(run.meta().get("trigger").toString(), new TriggerRuns(1L, started),
                (old, one) -> new TriggerRuns(old.runs() + 1L, started));
    }

    // ------------------------------------------------------------------ triggers

    /// The next due instant of an interval trigger after `due`, or null for any other kind.
    static Instant nextDueAfter(final PipelineDef.Trigger trigger, final Instant due, final Instant now) {
        // Only interval triggers are computed here; every other kind returns null.
        if (trigger.kind() != PipelineDef.TriggerKind.INTERVAL) {
            return null;
        }
        // A throwaway spec carrying only the interval settings is built so nextAfter's alignment
        // rules apply unchanged.
        final TriggerSpec spec = new TriggerSpec("trigger", TriggerSpec.Kind.INTERVAL, trigger.everyMs(), trigger.align(), null, null,
                List.of(), false, 0L);
        return spec.nextAfter(due, now);
    }

    /// One scheduler tick: fire due schedules, reconcile subscriptions and fire tag-change, namespace, flow, SQL
    /// changes, message and external triggers of every active pipeline, flush due buffers, sweep debug sessions,
    /// then deliver.
    void tick() {
        // The refusal is checked once per tick; execute checks it again for each run.
        if (runtimeRefusal.get() != null) {
            /// Nothing runs while the runtime refuses; due work stays due.
            return;
        }
        // One instant for the whole tick, so every trigger family sees the same due times.
        final Instant now = clock.instant();
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireSchedules(p, now);
            }
        }
        // Tag subscriptions are reconciled after schedules fire and before the tag-change,
        // namespace and flow passes, which read the watch and stream tables it rebuilds.
        try {
            reconcileTags(now);
        } catch (final RuntimeException failure) {
            /// A subscription failure stops no other trigger or delivery.
            LOG.log(System.Logger.Level.WARNING, "Pipeline tag subscriptions failed", failure);
        }
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireTagChanges(p, now);
            }
        }
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireNamespaces(p, now);
            }
        }
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireFlows(p, now);
            }
        }
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireSqlChanges(p, now);
            }
        }
        try {
            // Message subscriptions are reconciled before fireEvents, so triggers added or removed
            // by a configuration change subscribe or unsubscribe before their inboxes are drained.
            reconcileEvents();
        } catch (final RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipeline message subscriptions failed", failure);
        }
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireEvents(p, now);
            }
        }
        try {
            // External trigger instances are reconciled before fireExternals for the same reason
            // as message subscriptions.
            reconcileExternals(now);
        } catch (final RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipeline external triggers failed", failure);
        }
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                fireExternals(p, now);
            }
        }
        // Buffer flushes come after every trigger pass, so a trigger run this tick can add to a
        // buffer before the flush decides whether one is due.
        for (final Pipeline p : pipelines.values()) {
            if (p.active()) {
                flushBuffers(p, now);
            }
        }
        // Expired debug sessions are swept once per tick regardless of pipeline activity.
        sessions.sweep();
        // Deliveries go last, so items admitted by this tick's runs can be delivered in the same
        // tick when already due.
        deliver(now);
    }

    /**
     * Only triggers present in `due` are scheduled; configure fills it for active pipelines only.
     */
    private void fireSchedules(final Pipeline p, final Instant now) {
        for (final TriggerSpec t : p.compiled.triggers().values()) {
            final Instant due = p.due.get(t.id());
            // A trigger without a due time, or one not yet due, is skipped.
            if (due == null || now.isBefore(due)) {
                continue;
            }
            /// A busy pipeline leaves the trigger due for a later tick.
            if (p.running.get()) {
                continue;
            }
            /// Cron and aligned triggers run at their scheduled instant, other intervals at the actual tick.
            final Instant runTime = t.kind() == TriggerSpec.Kind.CRON || t.align() ? due : now;
            final Map<String, Object> event = new java.util.LinkedHashMap<>();
            // The event carries the scheduled instant even when runTime is the tick time.
            event.put("scheduledAt", due.toString());
            try {
                execute(p, t.id(), t.kind().name(), List.of(event), runTime);
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " run failed", failure);
            } finally {
                // The next due time is computed from the previous due time, not from runTime, and
                // the finally block advances it even when the run threw, so a failing run is not
                // repeated every tick.
                final Instant next = t.nextAfter(due, now);
                if (next == null) {
                    // No further occurrence removes the trigger from the schedule entirely.
                    p.due.remove(t.id());
                } else {
                    p.due.put(t.id(), next);
                }
                // Keeps nextRunAt in the status equal to the earliest remaining due time.
                p.refreshNextRun();
            }
        }
    }

    /**
     * Each tag-change trigger runs its due events as one invocation; a busy pipeline leaves them
     * for a later tick.
     */
    private void fireTagChanges(final Pipeline p, final Instant now) {
        for (final TriggerSpec t : p.compiled.triggers().values()) {
            if (t.kind() != TriggerSpec.Kind.TAG_CHANGE || p.running.get()) {
                continue;
            }
            // Events come from the TagChanges buffer that tagValues fills; it decides when
            // collected samples are due.
            final List<Object> events = p.tags.due(t.id(), now);
            if (events.isEmpty()) {
                continue;
            }
            try {
                execute(p, t.id(), t.kind().name(), events, now);
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " tag-change run failed", failure);
            }
        }
    }

    /// Runs a trigger-less TICK invocation when any stage has a buffer due.
    private void flushBuffers(final Pipeline p, final Instant now) {
        // A busy pipeline is left alone; the buffers stay due until a later tick.
        if (p.running.get()) {
            return;
        }
        boolean due = false;
        // The non-short-circuit |= calls due on every stage, not just until the first due one.
        for (final Stage s : p.compiled.stages().values()) {
            due |= s.due(now);
        }
        if (!due) {
            return;
        }
        try {
            // A null trigger id marks a buffer flush; afterLive skips recording and capture for
            // it, and triggerRuns is not updated.
            execute(p, null, "TICK", List.of(), now);
        } catch (final RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " buffer flush failed", failure);
        }
    }

    // ----------------------------------------------------- message subscriptions

    private static boolean message(final TriggerSpec t) {
        // The trigger kinds served by the EventTriggers subscriptions.
        return t.kind() == TriggerSpec.Kind.MQTT || t.kind() == TriggerSpec.Kind.KAFKA
                || t.kind() == TriggerSpec.Kind.NATS || t.kind() == TriggerSpec.Kind.NATS_KV_WATCH;
    }

    /**
     * Builds the full desired set of subscriptions from every active pipeline; triggers of
     * inactive pipelines are absent, so reconcile can drop them.
     */
    private void reconcileEvents() {
        final Map<String, EventTriggers.Want> wanted = new HashMap<>();
        final Map<String, String> failed = new HashMap<>();
        for (final Pipeline p : pipelines.values()) {
            if (!p.active()) continue;
            for (final TriggerSpec t : p.compiled.triggers().values()) {
                if (!message(t)) continue;
                final String key = EventTriggers.key(p.id, t.id());
                /// A trigger whose subscription cannot be built is reported as its problem.
                try {
                    wanted.put(key, want(p.id, t));
                } catch (final IllegalArgumentException problem) {
                    failed.put(key, problem.getMessage());
                }
            }
        }
        // reconcile receives the wanted and failed keys and subscribe as the factory for new
        // subscriptions.
        events.reconcile(wanted, failed, this::subscribe);
    }

    /**
     * Resolves the trigger's named connection to an id and packs it with either a subscription or
     * a key-value watch; the last branch casts to the MQTT spec, the only remaining message kind.
     */
    private EventTriggers.Want want(final UUID pipelineId, final TriggerSpec t) {
        final Services services = env.services();
        if (t.options() instanceof final KafkaTrigger.Spec kafka) {
            final UUID id = Messaging.resolve(services, Messaging.KAFKA, kafka.connection());
            return new EventTriggers.Want(Messaging.KAFKA, id, kafka.subscription(pipelineId));
        }
        if (t.options() instanceof final NatsTrigger.Spec nats) {
            final UUID id = Messaging.resolve(services, Messaging.NATS, nats.connection());
            return new EventTriggers.Want(Messaging.NATS, id, nats.subscription(pipelineId, t.id()));
        }
        if (t.options() instanceof final NatsTrigger.Watch watch) {
            final UUID id = Messaging.resolve(services, Messaging.NATS, watch.connection());
            // A NATS key-value watch carries no subscription, only the watch, which makes
            // subscribe take its watch branch.
            return new EventTriggers.Want(Messaging.NATS, id, null, watch.watch(pipelineId, t.id()));
        }
        final MqttTrigger.Spec mqtt = (MqttTrigger.Spec) t.options();
        final UUID id = Messaging.resolve(services, Messaging.MQTT, mqtt.connection());
        return new EventTriggers.Want(Messaging.MQTT, id, mqtt.subscription(pipelineId, t.id()));
    }

    /**
     * Chooses watch or subscribe by whether the wanted entry carries a watch, on the messaging
     * service for its type.
     */
    private MessagingService.Handle subscribe(final EventTriggers.Want want, final MessagingService.Listener listener) {
        final MessagingService service = Messaging.service(env.services(), want.type());
        if (want.watch() != null) {
            return service.watch(env.services().invocation(), want.connection(), want.watch(), listener);
        }
        return service.subscribe(env.services().invocation(), want.connection(), want.subscription(), listener);
    }

    /// Drains one bounded batch per message trigger and runs it. The batch is acknowledged after the run, or requeued
    /// when the pipeline was busy or its delivery queue was full.
    private void fireEvents(final Pipeline p, final Instant now) {
        // Triggers are skipped while the pipeline runs or while its delivery queue is still full,
        // so inboxes keep their messages instead of building runs that could not be admitted.
        for (final TriggerSpec t : p.compiled.triggers().values()) {
            if (!message(t) || p.running.get() || queueBlocked(p)) {
                continue;
            }
            final String key = EventTriggers.key(p.id, t.id());
            // Example: maxEventsPerInvocation 5000 and a Kafka maxBatch of 200 drain at most 200
            // messages; the cap of 1000 applies whatever the settings say.
            int max = Math.min(1000, p.graph().settings().maxEventsPerInvocation());
            if (t.options() instanceof final KafkaTrigger.Spec kafka) {
                max = Math.min(max, kafka.maxBatch());
            }
            if (t.options() instanceof final NatsTrigger.Spec nats) {
                max = Math.min(max, nats.maxBatch());
            }
            if (t.options() instanceof final NatsTrigger.Watch watch) {
                max = Math.min(max, watch.maxBatch());
            }
            final EventTriggers.Batch batch = events.drain(key, max);
            // A batch that is empty and dropped nothing needs no run; one that only dropped
            // messages still runs so the drop is reported.
            if (batch.deliveries().isEmpty() && batch.dropped() == 0L) {
                continue;
            }
            // Decoders add per-message errors to options.triggerErrors, which execute turns into
            // diagnostics and possibly the pipeline's last error.
            final RunOptions options = new RunOptions();
            final List<Object> received;
            if (t.options() instanceof final KafkaTrigger.Spec kafka) {
                received = KafkaTrigger.events(batch, kafka, options.triggerErrors);
            } else if (t.options() instanceof final NatsTrigger.Spec nats) {
                received = NatsTrigger.events(batch, nats, options.triggerErrors);
            } else if (t.options() instanceof final NatsTrigger.Watch watch) {
                received = NatsTrigger.watchEvents(batch, watch, options.triggerErrors);
            } else {
                received = MqttTrigger.events(batch, (MqttTrigger.Spec) t.options(), options.triggerErrors);
            }
            // Nothing decodable and no errors: the messages are acknowledged without a run.
            if (received.isEmpty() && options.triggerErrors.isEmpty()) {
                batch.acknowledge();
                continue;
            }
            try {
                execute(p, t.id(), t.kind().name(), received, now, options);
            } catch (final Failure busy) {
                // A CONFLICT means another run holds the pipeline; the batch goes back to the
                // inbox unacknowledged and is retried next tick.
                if (busy.code() == Failure.Code.CONFLICT) {
                    events.requeue(key, batch);
                    continue;
                }
                // Any other failure is logged and the batch is still acknowledged below unless the
                // queue was full, so a failing run does not redeliver the same messages forever.
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " message run failed", busy);
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " message run failed", failure);
            }
            // A full queue means nothing was admitted and stage state was rolled back, so the
            // batch is requeued to be processed once there is room.
            if (options.queueFull) {
                events.requeue(key, batch);
                continue;
            }
            batch.acknowledge();
        }
    }

    /// Whether a pipeline whose queue was full still has no room; the flag clears once room appears.
    private boolean queueBlocked(final Pipeline p) {
        // Example: maxQueued 1000 with 1000 queued leaves room 0, so triggers stay blocked; after
        // deliveries bring it to 990 the flag clears and triggers fire again.
        if (!p.queueFull) {
            return false;
        }
        try {
            final long room = p.graph().delivery().maxQueued() - store.counts(p.id).queued();
            if (room <= 0L) {
                return true;
            }
        } catch (final Failure failure) {
            return true;
        }
        p.queueFull = false;
        return false;
    }

    /**
     * Builds the desired external trigger instances from every active pipeline; the options of an
     * EXTERNAL trigger are always cast to ExternalTrigger.Spec.
     */
    private void reconcileExternals(final Instant now) {
        final Map<String, ExternalTrigger.Want> wanted = new HashMap<>();
        for (final Pipeline p : pipelines.values()) {
            if (!p.active()) continue;
            for (final TriggerSpec t : p.compiled.triggers().values()) {
                if (t.kind() == TriggerSpec.Kind.EXTERNAL) {
                    wanted.put(ExternalTrigger.Instances.key(p.id, t.id()),
                            new ExternalTrigger.Want(p.id, t.id(), (ExternalTrigger.Spec) t.options()));
                }
            }
        }
        externals.reconcile(wanted, now);
    }

    /// Drains one bounded batch per external trigger and runs it; the batch is requeued when the pipeline was busy
    /// or its delivery queue was full.
    private void fireExternals(final Pipeline p, final Instant now) {
        // Like fireEvents, a busy pipeline or a blocked queue leaves events in the inbox.
        for (final TriggerSpec t : p.compiled.triggers().values()) {
            if (t.kind() != TriggerSpec.Kind.EXTERNAL || p.running.get() || queueBlocked(p)) {
                continue;
            }
            final String key = ExternalTrigger.Instances.key(p.id, t.id());
            // Batches are capped at 1000 events or maxEventsPerInvocation, whichever is smaller.
            final int max = Math.min(1000, p.graph().settings().maxEventsPerInvocation());
            final ExternalTrigger.Batch batch = externals.drain(key, max);
            if (batch.events().isEmpty() && batch.dropped() == 0L) {
                continue;
            }
            final RunOptions options = new RunOptions();
            // Dropped events are reported to the run as a trigger error.
            if (batch.dropped() > 0L) {
                options.triggerErrors.add("dropped " + batch.dropped() + " events (inbox full or not JSON)");
            }
            // A batch made only of drops starts no run; the drop becomes the pipeline's last error
            // instead.
            if (batch.events().isEmpty()) {
                p.lastError = bounded("trigger " + t.id() + ": " + options.triggerErrors.getFirst());
                continue;
            }
            final ExternalTrigger.Spec spec = (ExternalTrigger.Spec) t.options();
            // The run is traced under the kind named by the external spec rather than EXTERNAL.
            try {
                execute(p, t.id(), spec.kind(), batch.events(), now, options);
            } catch (final Failure busy) {
                // A CONFLICT requeues the batch for a later tick.
                if (busy.code() == Failure.Code.CONFLICT) {
                    externals.requeue(key, batch);
                    continue;
                }
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " trigger run failed", busy);
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " trigger run failed", failure);
            }
            // A full queue requeues the batch, since nothing of the run was admitted.
            if (options.queueFull) {
                externals.requeue(key, batch);
            }
        }
    }

    /// The first problem among the pipeline's triggers, or null.
    private String triggerProblem(final Pipeline p) {
        // Checks in fixed order (message subscriptions, namespace, flow, SQL Changes, then
        // external triggers) and returns the first problem, bounded to 1000 characters.
        final GraphCompiler.Compiled compiled = p.compiled;
        if (compiled == null) {
            return null;
        }
        for (final TriggerSpec t : compiled.triggers().values()) {
            if (!message(t)) {
                continue;
            }
            final String problem = events.problem(EventTriggers.key(p.id, t.id()));
            if (problem != null) {
                return bounded("trigger " + t.id() + ": " + problem);
            }
        }
        for (final Map.Entry<String, NamespaceTrigger.State> e : p.namespaces.entrySet()) {
            final String problem = e.getValue().problem();
            if (problem != null) {
                return bounded("trigger " + e.getKey() + ": " + problem);
            }
        }
        for (final Map.Entry<String, FlowTrigger.State> e : p.flows.entrySet()) {
            final String problem = e.getValue().problem();
            if (problem != null) {
                return bounded("trigger " + e.getKey() + ": " + problem);
            }
        }
        for (final Map.Entry<String, SqlChangesTrigger.State> e : p.sqlChanges.entrySet()) {
            final String problem = e.getValue().problem();
            if (problem != null) {
                return bounded("trigger " + e.getKey() + ": " + problem);
            }
        }
        for (final TriggerSpec t : compiled.triggers().values()) {
            if (t.kind() != TriggerSpec.Kind.EXTERNAL) {
                continue;
            }
            final String problem = externals.problem(ExternalTrigger.Instances.key(p.id, t.id()));
            if (problem != null) {
                return bounded("trigger " + t.id() + ": " + problem);
            }
        }
        return null;
    }

    /**
     * Describes the API endpoint of one trigger, built by ApiTrigger with this engine.
     */
    PipelineService.ApiEndpoint apiEndpoint(final UUID pipelineId, final String triggerId) {
        return ApiTrigger.endpoint(this, pipelineId, triggerId);
    }

    /**
     * The refusal check comes first, so API calls fail with UNAVAILABLE while the runtime may not
     * run.
     */
    PipelineService.ApiResult callApi(final PipelineService.ApiCall call) {
        requireRuntime();
        return api.call(this, env.services(), call);
    }

    /**
     * Same as callApi but passes true as the call's last argument.
     */
    PipelineService.ApiResult callApiAuthenticated(final PipelineService.ApiCall call) {
        requireRuntime();
        return api.call(this, env.services(), call, true);
    }

    /**
     * Exposes the RETURN-stage check to the API trigger code.
     */
    static boolean returns(final GraphCompiler.Compiled compiled) {
        return hasReturn(compiled);
    }

    Services services() {
        return env.services();
    }

    /// Runs an API trigger, waiting while the pipeline is busy until the timeout runs out.
    RunOptions runApi(final Pipeline p, final TriggerSpec trigger, final Object event, final long timeoutMs) {
        // The deadline is kept in System.nanoTime units so it is unaffected by changes to the wall
        // clock.
        final long until = System.nanoTime() + timeoutMs * 1_000_000L;
        final RunOptions options = new RunOptions();
        /// Collects what the run answers.
        options.answers = new ArrayList<>();
        while (true) {
            // Each attempt gets the time still left as its deadline; example: with 2000 ms allowed
            // and 300 ms spent waiting on a busy pipeline, the run gets about 1700 ms.
            options.deadline = clock.instant().plusNanos(Math.max(0L, until - System.nanoTime()));
            try {
                execute(p, trigger.id(), trigger.kind().name(), List.of(event), clock.instant(), options);
                return options;
            } catch (final Failure busy) {
                // Only CONFLICT is retried; every other failure goes straight to the caller.
                if (busy.code() != Failure.Code.CONFLICT) {
                    throw busy;
                }
                if (System.nanoTime() >= until) {
                    throw new Failure(Failure.Code.TIMEOUT, "The pipeline stayed busy for its timeout");
                }
                // The busy pipeline is polled every 5 ms until it frees up or the timeout expires.
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5L);
        } catch (final InterruptedException interrupted) {
            // The interrupt flag is restored before the run is abandoned with CANCELED, so the
            // caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        }
    }

    /// Set when subscriptions must be re-resolved on the next tick.
    private volatile boolean tagsDirty = true;
    /**
     * Starting at EPOCH makes the first tick resolve even if tagsDirty were clear.
     */
    private Instant resolvedAt = Instant.EPOCH;

    /// Re-resolves tag-change and query subscriptions when marked dirty or every RESOLVE_EVERY, then polls the feed.
    private void reconcileTags(final Instant now) {
        // Example: resolved at 12:00:00 and not dirty, a tick at 12:00:29 only polls while one at
        // 12:00:30 resolves again.
        if (tagsDirty || Duration.between(resolvedAt, now).compareTo(RESOLVE_EVERY) >= 0) {
            // Cleared before resolving, so a failure during this pass can set it again and force a
            // retry on the next tick.
            tagsDirty = false;
            resolvedAt = now;
            final Map<UUID, Set<UUID>> wanted = new HashMap<>();
            final Map<UUID, List<Watch>> next = new HashMap<>();
            final Map<UUID, List<Stream>> nextStreams = new HashMap<>();
            for (final Pipeline p : pipelines.values()) {
                if (p.active()) {
                    resolve(p, wanted, next);
                    resolveQueries(p, wanted, nextStreams);
                }
            }
            // The signal ids of both tables together are compared with the previous set to decide
            // whether the feed must refresh.
            final Set<UUID> keys = QueryTriggers.keys(next.keySet(), nextStreams.keySet());
            // Only a change in the subscribed signal set marks the feed dirty; re-resolving to the
            // same signals leaves it alone.
            if (!keys.equals(subscribed)) {
                feed.markDirty();
            }
            subscribed = Set.copyOf(keys);
            // Both tables are published as immutable copies, so tagValues never sees a half-built
            // map.
            watches = Map.copyOf(next);
            streams = Map.copyOf(nextStreams);
            // Hands the feed the provider to signal ids wanted by every active pipeline.
            feed.reconcile(wanted);
            /// Streamed triggers and namespace triggers need catalogue changes to re-resolve promptly.
            watchCatalog(!nextStreams.isEmpty() || anyNamespace());
        }
        // The feed is polled on every tick, whether or not subscriptions were resolved.
        feed.poll();
    }

    /**
     * Paths that do not resolve are skipped silently; the trigger simply receives no samples for
     * them.
     */
    private void resolve(final Pipeline p, final Map<UUID, Set<UUID>> wanted, final Map<UUID, List<Watch>> next) {
        for (final TriggerSpec t : p.compiled.triggers().values()) {
            if (t.kind() != TriggerSpec.Kind.TAG_CHANGE) continue;
            try {
                final UUID provider = Tags.provider(env.services(), t.provider());
                final Map<String, SignalDescriptor> found = Tags.resolve(env.services(), provider, t.paths());
                for (final String path : t.paths()) {
                    final SignalDescriptor d = found.get(path);
                    if (d == null) continue;
                    // Adds the signal to its provider's wanted set for the feed.
                    wanted.computeIfAbsent(d.providerId(), k -> new HashSet<>()).add(d.signalId());
                    // Several triggers may watch the same signal, so each signal maps to a list of
                    // watches, each carrying the path it was resolved from.
                    next.computeIfAbsent(d.signalId(), k -> new ArrayList<>()).add(new Watch(p.id, t.id(), path));
                }
            } catch (final RuntimeException failure) {
                /// Re-resolve on the next tick rather than after RESOLVE_EVERY.
                tagsDirty = true;
                LOG.log(System.Logger.Level.WARNING,
                        "Pipeline " + p.id + " trigger " + t.id() + " cannot resolve its tags", failure);
            }
        }
    }

    /// Whether any active pipeline has a namespace trigger.
    private boolean anyNamespace() {
        // Namespace triggers also want a catalogue watch, so that new or removed nodes re-resolve
        // promptly.
        for (final Pipeline p : pipelines.values()) {
            if (p.active() && !p.namespaces.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /// Resolves namespace triggers and EVENT flow triggers to the signals they stream.
    private void resolveQueries(final Pipeline p, final Map<UUID, Set<UUID>> wanted,
            final Map<UUID, List<Stream>> next) {
        // A namespace trigger whose query fails is marked failed, and whatever its state still
        // wants is streamed as before.
        for (final Map.Entry<String, NamespaceTrigger.State> e : p.namespaces.entrySet()) {
            final NamespaceTrigger.State state = e.getValue();
            try {
                QueryTriggers.resolve(env.services(), state);
            } catch (final RuntimeException failure) {
                state.failed(ReadStages.failure(failure));
                LOG.log(System.Logger.Level.WARNING,
                        "Pipeline " + p.id + " trigger " + e.getKey() + " cannot resolve its query", failure);
            }
            stream(p, e.getKey(), state.wanted(), wanted, next);
        }
        for (final Map.Entry<String, FlowTrigger.State> e : p.flows.entrySet()) {
            final FlowTrigger.State state = e.getValue();
            // Only EVENT flows are fed by samples; other flows are skipped here and evaluated in
            // fireFlows.
            if (state.spec.execution() != FlowTrigger.Execution.EVENT) continue;
            final Map<UUID, String> sources;
            try {
                sources = QueryTriggers.sources(env.services(), state);
                state.sources(sources);
            } catch (final RuntimeException failure) {
                // A failed source resolution forces another attempt next tick and drops the flow's
                // streams for now.
                tagsDirty = true;
                state.problem("cannot resolve its event sources: " + ReadStages.failure(failure));
                continue;
            }
            // All event sources of a flow are attributed to the provider named by its spec.
            final UUID provider = Tags.provider(env.services(), state.spec.provider());
            stream(p, e.getKey(), Map.of(provider, sources.keySet()), wanted, next);
        }
    }

    /// Adds one trigger's signals to the feed wants and the dispatch table.
    private static void stream(final Pipeline p, final String triggerId, final Map<UUID, Set<UUID>> signals,
            final Map<UUID, Set<UUID>> wanted, final Map<UUID, List<Stream>> next) {
        // Every signal is added both to the feed's wanted set and to the stream dispatch table
        // under its trigger.
        for (final Map.Entry<UUID, Set<UUID>> e : signals.entrySet()) {
            for (final UUID signal : e.getValue()) {
                wanted.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(signal);
                next.computeIfAbsent(signal, k -> new ArrayList<>()).add(new Stream(p.id, triggerId));
            }
        }
    }

    /// Opens the catalogue watch while it is wanted and closes it otherwise. A catalogue change only marks the
    /// subscriptions for re-resolution; without a watch they re-resolve every RESOLVE_EVERY.
    private void watchCatalog(final boolean wanted) {
        // Nothing to do when a watch is already open and wanted, or closed and unwanted.
        if (wanted == (catalogWatch != null)) {
            return;
        }
        if (!wanted) {
            closeCatalogWatch();
            return;
        }
        try {
            // Without a catalogue service no watch is opened and catalogWatch stays null, so the
            // next resolution tries again.
            final ModelCatalog catalog = env.services().catalog().orElse(null);
            if (catalog == null) {
                return;
            }
            // The listener ignores the initial snapshot and only flags changes; the next tick does
            // the actual re-resolution.
            catalogWatch = catalog.watch(env.services().invocation(), null, null, new ModelCatalog.Listener() {
                @Override
                public void snapshot(final List<SignalDescriptor> signals, final long revision) {
                }

                @Override
                public void changed(final List<SignalDescriptor> upserts, final List<UUID> removed, final long revision) {
                    tagsDirty = true;
                }
            });
        } catch (final RuntimeException failure) {
            // Logged at debug level only; the periodic RESOLVE_EVERY re-resolution still covers
            // the triggers.
            LOG.log(System.Logger.Level.DEBUG, "Namespace watch unavailable; namespace triggers re-resolve every 30 s", failure);
        }
    }

    private void closeCatalogWatch() {
        if (catalogWatch == null) {
            return;
        }
        try {
            // Close failures are ignored.
            catalogWatch.close();
        } catch (final Exception ignored) {
            /// A failed close still drops the handle.
        }
        catalogWatch = null;
    }

    /// Polls due namespace triggers and runs their pending changes; a busy pipeline gets the batch back.
    private void fireNamespaces(final Pipeline p, final Instant now) {
        // Polling happens even while the pipeline is busy, so changes keep accumulating in the
        // trigger's inbox; only the run waits.
        for (final Map.Entry<String, NamespaceTrigger.State> e : p.namespaces.entrySet()) {
            final NamespaceTrigger.State state = e.getValue();
            if (state.pollDue(now)) {
                try {
                    // Providers the feed reports as failed are passed to the poll.
                    QueryTriggers.poll(env.services(), state, feed.failedProviders(), now);
                } catch (final RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " namespace poll failed", failure);
                }
            }
            // A busy pipeline or empty inbox leaves pending changes where they are.
            if (p.running.get() || !state.pending()) {
                continue;
            }
            // At most 10,000 changes per run, or fewer when maxEventsPerInvocation is lower.
            final int max = Math.min(10_000, p.graph().settings().maxEventsPerInvocation());
            final NamespaceTrigger.State.Batch batch = state.drain(max);
            final RunOptions options = new RunOptions();
            // Coalesced changes are a note, while dropped ones are an error that can become the
            // pipeline's last error.
            if (batch.coalesced() > 0L) {
                options.triggerNotes.add(batch.coalesced() + " changes coalesced (latest value wins)");
            }
            if (batch.dropped() > 0L) {
                options.triggerErrors.add(batch.dropped() + " changes dropped: the inbox held 10000 nodes");
            }
            List<Object> events;
            try {
                // The trigger's filter runs on the drained batch; a filter failure yields an
                // error-only run with no events so the problem is reported.
                events = QueryTriggers.passing(state, batch);
            } catch (final RuntimeException failure) {
                options.triggerErrors.add("where failed: " + ReadStages.failure(failure));
                events = List.of();
            }
            // A batch filtered down to nothing with no errors starts no run.
            if (events.isEmpty() && options.triggerErrors.isEmpty()) {
                continue;
            }
            try {
                execute(p, e.getKey(), "NAMESPACE", events, now, options);
            } catch (final Failure busy) {
                if (busy.code() == Failure.Code.CONFLICT) {
                    // The drained batch goes back to the trigger on CONFLICT; other failures do
                    // not requeue it.
                    state.requeue(batch);
                    continue;
                }
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " namespace run failed", busy);
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " namespace run failed", failure);
            }
        }
    }

    /// Steps every flow trigger, stores its changed state and runs it when due. A publication is committed only after
    /// its run; a busy pipeline makes the flow retry.
    private void fireFlows(final Pipeline p, final Instant now) {
        // Every flow is stepped on every tick regardless of whether the pipeline is busy, so
        // evaluations and their dropped counts keep accruing.
        for (final Map.Entry<String, FlowTrigger.State> e : p.flows.entrySet()) {
            final FlowTrigger.State state = e.getValue();
            try {
                // The step reads current values through the flow spec's provider for the
                // references it asks for.
                state.step(now, refs -> QueryTriggers.values(env.services(), state.spec.provider(), refs));
                /// A successful evaluation of a polled flow clears an earlier problem.
                if (state.spec.execution() == FlowTrigger.Execution.POLLED) {
                    state.problem(null);
                }
            } catch (final RuntimeException failure) {
                // An evaluation failure is stored as the flow's problem and surfaces through
                // triggerProblem and triggerStatus.
                state.problem("evaluation failed: " + ReadStages.failure(failure));
            }
            // State changed by the step is persisted before any run, so a restart keeps the
            // evaluation even if the run never happens.
            checkpointFlow(p, state, now);
            // A busy pipeline skips the run without consuming the due flag.
            if (p.running.get() || !state.takeDue(now)) {
                continue;
            }
            final RunOptions options = new RunOptions();
            // takeDropped returns and resets the dropped count, so each drop is reported once.
            final long dropped = state.takeDropped();
            if (dropped > 0L) {
                options.triggerErrors.add(dropped + " flow evaluations dropped");
            }
            final FlowTrigger.Publication publication;
                try {
                    final List<String> missing = new ArrayList<>();
                    // Reference paths missing from the namespace are collected and reported as
                    // trigger errors rather than failing the run.
                    final Map<String, Map<String, Object>> current = QueryTriggers.references(env.services(), state.spec, now,
                            missing);
                    for (final String path : missing) {
                        options.triggerErrors.add("reference '" + path + "' is not in the namespace");
                    }
                    publication = state.publish(current);
                } catch (final RuntimeException failure) {
                    // A reference read failure is recorded as the flow's problem, with no run and
                    // no commit.
                    state.problem("reading references failed: " + ReadStages.failure(failure));
                    continue;
                }
                /// Nothing to publish and nothing broken: commit without a run.
                if (publication.events().isEmpty() && options.triggerErrors.isEmpty()) {
                    // Committing without a run keeps the flow's published state moving, and the
                    // change is checkpointed at once.
                    state.commit(publication);
                    checkpointFlow(p, state, now);
                    continue;
                }
                try {
                    execute(p, e.getKey(), "FLOW", publication.events(), now, options);
                    // The publication is committed only after execute returns, so a run that threw
                    // leaves it uncommitted.
                    state.commit(publication);
                } catch (final Failure busy) {
                    if (busy.code() == Failure.Code.CONFLICT) {
                        // CONFLICT schedules a retry from now; the uncommitted publication is
                        // republished later.
                        state.retry(now);
                    } else {
                        LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " flow run failed", busy);
                    }
                } catch (final RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " flow run failed", failure);
                }
            // Persists whatever commit or retry changed.
            checkpointFlow(p, state, now);
        }
    }

    /// Polls every due SQL Changes trigger. The position advances only after a run whose deliveries were admitted;
    /// failed polls, busy pipelines and a full queue retry.
    private void fireSqlChanges(final Pipeline p, final Instant now) {
        // The due check is skipped while busy or while the delivery queue is still full, so the
        // position does not advance over rows that could not be admitted.
        for (final Map.Entry<String, SqlChangesTrigger.State> e : p.sqlChanges.entrySet()) {
            final SqlChangesTrigger.State state = e.getValue();
            if (!state.due(now) || p.running.get() || queueBlocked(p)) {
                continue;
            }
            final SqlChangesTrigger.Poll poll;
            try {
                // A missing SQL service is a StageFailure, recorded below as a poll failure and
                // retried.
                final com.rennerio.scadaops.sdk.sql.SqlService sql = env.services().sql()
                        .orElseThrow(() -> new StageFailure("no SQL service is running"));
                poll = SqlChangesTrigger.poll(sql, env.services().invocation(), state);
                // A successful poll clears an earlier poll problem.
                state.problem(null);
            } catch (final RuntimeException failure) {
                // A failed poll keeps the position and schedules a retry from now.
                state.problem("poll failed: " + ReadStages.failure(failure));
                state.retry(now);
                continue;
            }
            // Marks the poll as done at this tick, whether or not it found rows.
            state.polled(now);
            if (poll.events().isEmpty()) {
                continue;
            }
            final RunOptions options = new RunOptions();
            // A truncated poll is only a note; the remaining rows are read from the advanced
            // position on the next poll.
            if (poll.truncated()) {
                options.triggerNotes.add("more rows than maxEvents (" + state.spec.maxEvents()
                        + "); the rest follow next poll");
            }
            try {
                execute(p, e.getKey(), "SQL_CHANGES", poll.events(), now, options);
            } catch (final Failure busy) {
                // CONFLICT is expected contention and not logged, but any Failure, busy or not,
                // retries from the unmoved position.
                if (busy.code() != Failure.Code.CONFLICT) {
                    LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " SQL changes run failed", busy);
                }
                state.retry(now);
                continue;
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " SQL changes run failed", failure);
                state.retry(now);
                continue;
            }
            /// Nothing was admitted: re-read from the unmoved position.
            if (options.queueFull) {
                state.retry(now);
                continue;
            }
            // Advanced only after an admitted run, by the poll's next position and the number of
            // rows run.
            state.advance(poll.next(), poll.events().size());
            if (poll.truncated()) {
                /// A full batch means backlog: poll again without waiting out the interval.
                state.retry(now.minusMillis(state.spec.everyMs()));
            }
            // Persists the new position; when nothing changed this is a no-op.
            checkpointSqlChanges(p, state, now);
        }
    }

    /**
     * takeChanged clears the changed flag, so a position is written once per change; a store
     * failure is logged and the position stays only in memory.
     */
    private void checkpointSqlChanges(final Pipeline p, final SqlChangesTrigger.State state, final Instant now) {
        if (!state.takeChanged()) {
            return;
        }
        try {
            store.checkpoint(p.id, List.of(new DeliveryStore.Checkpoint(SqlChangesTrigger.key(state.triggerId),
                    "SQL_CHANGES", state.spec.hash(), Json.render(state.checkpoint()))), now);
        } catch (final RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " SQL changes position not stored", failure);
        }
    }

    /**
     * Same pattern as SQL Changes: the flow's state is written under its trigger key, kind FLOW
     * and spec hash, which restoreFlow later matches.
     */
    private void checkpointFlow(final Pipeline p, final FlowTrigger.State state, final Instant now) {
        if (!state.takeChanged()) {
            return;
        }
        try {
            store.checkpoint(p.id, List.of(new DeliveryStore.Checkpoint(FlowTrigger.key(state.triggerId), "FLOW",
                    state.spec.hash(), Json.render(state.checkpoint()))), now);
        } catch (final RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " flow state not stored", failure);
        }
    }

    /// Feed callback: hands new samples to the namespace, flow and tag-change triggers watching their signals.
    void tagValues(final List<SignalProvider.ReadResult> results) {
        // Both tables are read once per callback, so a concurrent reconciliation cannot change
        // them halfway through a batch of results.
        final Instant now = clock.instant();
        final Map<UUID, List<Watch>> current = watches;
        final Map<UUID, List<Stream>> currentStreams = streams;
        for (final SignalProvider.ReadResult r : results) {
            // Stream entries hand the sample to the namespace or flow state of that trigger id,
            // whichever exists.
            for (final Stream s : currentStreams.getOrDefault(r.id().signalId(), List.of())) {
                final Pipeline p = pipelines.get(s.pipelineId());
                // Samples for removed or inactive pipelines are dropped.
                if (p == null || !p.active()) {
                    continue;
                }
                final NamespaceTrigger.State namespace = p.namespaces.get(s.triggerId());
                if (namespace != null) {
                    namespace.sample(r, now);
                }
                final FlowTrigger.State flow = p.flows.get(s.triggerId());
                if (flow != null) {
                    flow.sample(r);
                }
            }
            for (final Watch w : current.getOrDefault(r.id().signalId(), List.of())) {
                final Pipeline p = pipelines.get(w.pipelineId());
                if (p == null || !p.active()) {
                    continue;
                }
                // The trigger may be gone after a reconfiguration that the watch table has not
                // caught up with yet, so a missing trigger skips the sample.
                final TriggerSpec t = p.compiled.triggers().get(w.triggerId());
                if (t != null) {
                    p.tags.sample(t, w.path(), r, now);
                }
            }
        }
    }

    /**
     * The number of signals the feed currently subscribes to.
     */
    int subscribedSignals() {
        return feed.subscribedSignals();
    }

    // ----------------------------------------------------------------- run path

    /// Manual runs use the named trigger, else the first MANUAL trigger, else the first trigger.
    PipelineService.RunReceipt run(final UUID id) {
        // No trigger id and no input: trigger selects one and events builds default events.
        return run(id, null, null);
    }

    PipelineService.RunReceipt run(final UUID id, final String triggerId, final String inputJson) {
        return run(id, triggerId, inputJson, null);
    }

    /// `startedBy`: the user the run is started for; the run is refused when their roles cannot be read.
    PipelineService.RunReceipt run(final UUID id, final String triggerId, final String inputJson, final UUID startedBy) {
        return run(id, triggerId, inputJson, startedBy, null);
    }

    /// A run started from a script; the trace records it as SCRIPT.
    PipelineService.RunReceipt runFromScript(final UUID id, final String triggerId, final String inputJson,
            final UUID startedBy) {
        // The "SCRIPT" kind reaches the trace through RunOptions.via.
        return run(id, triggerId, inputJson, startedBy, "SCRIPT");
    }

    private PipelineService.RunReceipt run(final UUID id, final String triggerId, final String inputJson, final UUID startedBy,
            final String via) {
        // Refusal first, then the roles check, then the pipeline lookup, so a refused runtime
        // answers UNAVAILABLE even for unknown ids.
        requireRuntime();
        if (startedBy != null) {
            try {
                // The roles are only read here to prove they can be; the result is not used.
                env.services().roles(startedBy);
            } catch (final com.rennerio.scadaops.sdk.Failure unread) {
                throw new com.rennerio.scadaops.sdk.Failure(
                        com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED,
                        "refused: " + UNREAD_ROLES_WORDS);
            }
        }
        final Pipeline p = pipeline(id);
        // A pipeline with a configuration error cannot be run by hand.
        if (p.configError != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.configError);
        }
        final TriggerSpec trigger = trigger(p.compiled, triggerId);
        // Notes are null, so warnings about unavailable current values are dropped for live runs.
        final List<Object> events = events(trigger, inputJson, null);
        /// `via`, when set, replaces the trigger kind in the trace.
        if (startedBy == null && via == null) {
            // Without a starting user or a `via`, no RunOptions are built and the run goes through
            // the plain execute overload.
            return execute(p, trigger.id(), trigger.kind().name(), events, clock.instant());
        }
        final RunOptions options = new RunOptions();
        options.startedBy = startedBy;
        options.via = via;
        return execute(p, trigger.id(), trigger.kind().name(), events, clock.instant(), options);
    }

    /**
     * Example: with triggers [tick INTERVAL, go MANUAL], no id picks go; with no MANUAL trigger
     * the first in order is used; an empty trigger map is INVALID_CONFIGURATION.
     */
    private static TriggerSpec trigger(final GraphCompiler.Compiled compiled, final String triggerId) {
        if (triggerId != null) {
            final TriggerSpec t = compiled.triggers().get(triggerId);
            if (t == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No trigger '" + triggerId + "'");
            }
            return t;
        }
        for (final TriggerSpec t : compiled.triggers().values()) {
            if (t.kind() == TriggerSpec.Kind.MANUAL) {
                return t;
            }
        }
        return compiled.triggers().values().stream().findFirst()
                .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION, "The pipeline has no trigger"));
    }

    /// Events for a run without explicit input: a scheduledAt event for schedules, the current values for
    /// tag-change, namespace and flow triggers, otherwise one empty event.
    private List<Object> events(final TriggerSpec trigger, final String inputJson,
            final List<PipelineService.Diagnostic> notes) {
        // Explicit input always wins and becomes one event; unparsable JSON is reported as
        // INVALID_CONFIGURATION with the parser's message.
        if (inputJson != null) {
            try {
                return List.of(Json.parse(inputJson));
            } catch (final IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "input: " + e.getMessage());
            }
        }
        final Map<String, Object> event = new java.util.LinkedHashMap<>();
        switch (trigger.kind()) {
            // A scheduled trigger run by hand is stamped with the current instant as its
            // scheduledAt.
            case INTERVAL, CRON -> event.put("scheduledAt", clock.instant().toString());
            case TAG_CHANGE -> {
                return currentValues(trigger, notes);
            }
            case NAMESPACE, FLOW -> {
                return queryValues(trigger, notes);
            }
            // Every other kind gets one empty event map.
            default -> {
            }
        }
        return List.of(event);
    }

    /// The current events of a namespace or flow trigger. A failure adds a warning and yields no events.
    private List<Object> queryValues(final TriggerSpec trigger, final List<PipelineService.Diagnostic> notes) {
        // Uses one instant for the query and its references.
        final Instant now = clock.instant();
        try {
            if (trigger.options() instanceof final NamespaceTrigger.Spec spec) {
                return QueryTriggers.current(env.services(), spec, now);
            }
            // Any trigger here that is not a namespace trigger is cast to a flow spec.
            final FlowTrigger.Spec spec = (FlowTrigger.Spec) trigger.options();
            final List<String> missing = new ArrayList<>();
            final Map<String, Map<String, Object>> current = QueryTriggers.references(env.services(), spec, now, missing);
            if (notes != null) {
                for (final String path : missing) {
                    notes.add(Graph.warning(trigger.id(), null, null, "references", "'" + path + "' is not in the namespace"));
                }
            }
            // Flow events are the reference maps in their current order, copied into a new list.
            return new ArrayList<>(current.values());
        } catch (final RuntimeException failure) {
            if (notes != null) {
                notes.add(Graph.warning(trigger.id(), null, null, null, "current values unavailable: " + failure.getMessage()));
            }
            // Failures are downgraded to a warning (when notes are collected) and the run sees no
            // events.
            return List.of();
        }
    }

    private List<Object> currentValues(final TriggerSpec trigger, final List<PipelineService.Diagnostic> notes) {
        final List<Object> out = new ArrayList<>();
        Map<String, Object> values;
        try {
            // Reads all trigger paths live from the trigger's provider.
            values = Tags.readLive(env.services(), Tags.provider(env.services(), trigger.provider()), trigger.paths());
        } catch (final RuntimeException failure) {
            if (notes != null) {
                notes.add(Graph.warning(trigger.id(), null, null, null, "current values unavailable: " + failure.getMessage()));
            }
            /// Unreadable paths become BAD values.
            values = new java.util.LinkedHashMap<>();
            for (final String path : trigger.paths()) {
                values.put(path, Tags.value(null, "BAD", null));
            }
        }
        for (final Map.Entry<String, Object> e : values.entrySet()) {
            // Each value is expected to be a map with value, quality and time keys, as built by
            // Tags.value.
            final Map<String, Object> v = (Map<String, Object>) e.getValue();
            final Map<String, Object> event = new java.util.LinkedHashMap<>();
            event.put("path", e.getKey());
            event.put("value", v.get("value"));
            event.put("quality", v.get("quality"));
            event.put("time", v.get("time"));
            // A manual snapshot has no earlier sample, so previous is always null.
            event.put("previous", null);
            out.add(event);
        }
        return out;
    }

    /// Runs one invocation, admits its deliveries and stage checkpoints together, and records trace and status.
    /// A pipeline that is already running refuses with CONFLICT; `triggerId` null marks a buffer flush.
    private PipelineService.RunReceipt execute(final Pipeline p, final String triggerId, final String kind, final List<Object> events,
            final Instant runTime) {
        return execute(p, triggerId, kind, events, runTime, null);
    }

    private PipelineService.RunReceipt execute(final Pipeline p, final String triggerId, final String kind, final List<Object> events,
            final Instant runTime, final RunOptions options) {
        requireRuntime();
        // The compare-and-set is the only guard against concurrent runs of one pipeline; every
        // trigger pass checks `running` first, but this is what refuses a run that slips through.
        if (!p.running.compareAndSet(false, true)) {
            throw new Failure(Failure.Code.CONFLICT, "Pipeline is already running");
        }
        final Instant started = clock.instant();
        final UUID invocationId = UUID.randomUUID();
        // The compiled graph is read once; a configure during the run installs a new one, but this
        // run keeps stages, admission and checkpoints on the one it started with.
        final GraphCompiler.Compiled compiled = p.compiled;
        final Graph graph = compiled.graph();
        final Run run = new Run(env, p.id, graph.name(), invocationId, triggerId, runTime, false, false,
                options == null ? root(graph.settings(), 0) : options.bound(root(graph.settings(), 0)), null, this::call, null);
        run.redaction = Redaction.of(graph.settings().redact());
        if (options != null) {
            run.answers = options.answers;
            run.startedBy = options.startedBy;
            // Trigger errors are added before notes, so errors come first in the run's
            // diagnostics.
            for (final String error : options.triggerErrors) {
                run.diagnostic(triggerId, error);
            }
            for (final String note : options.triggerNotes) {
                run.diagnostic(triggerId, note);
            }
        }
        int queued = 0;
        final GraphRunner.Result result;
        try {
            // Taken before the run so a run that cannot be admitted can restore each stateful
            // stage exactly.
            final Map<Stage, Object> before = snapshotState(compiled);
            result = GraphRunner.run(compiled, run, triggerId, events, false);
            // The compiled graph, result and run are exposed to option holders such as runApi's
            // caller, even when admission later fails.
            if (options != null) {
                options.compiled = compiled;
                options.result = result;
                options.run = run;
            }
            // Deliveries and stage checkpoints are committed together; -1 means neither was.
            queued = admit(p, compiled, run);
            if (queued < 0) {
                /// Queue full: nothing was admitted, so the stage state goes back to before the run.
                rollbackState(before);
                p.queueFull = true;
                if (options != null) {
                    options.queueFull = true;
                }
            } else {
                // Any successful admission clears a full-queue flag left by an earlier run.
                p.queueFull = false;
            }
            if (p.compiled != compiled) {
                /// Reconfigured mid-run: reload the stored state of the current configuration.
                p.restoreState(p.compiled, false);
            }
        } finally {
            // Released in finally, so a failing runner or store never leaves the pipeline locked
            // as running.
            p.running.set(false);
        }
        final Instant finished = clock.instant();
        final long duration = Duration.between(started, finished).toMillis();
        // The trace is written after the lock is released; `via` replaces the trigger kind when
        // set.
        p.traces.record(invocationId, triggerId, options != null && options.via != null ? options.via : kind, started, duration,
                Math.max(0, queued), result, null, 0,
                options == null ? null : options.startedBy);
        if (triggerId != null) {
            p.triggerRuns.merge(triggerId, new TriggerRuns(1L, started),
                    (old, one) -> new TriggerRuns(old.runs() + 1L, started));
        }
        // At most 64 findings go into the receipt; later ones are dropped from it.
        final List<String> diagnostics = new ArrayList<>();
        for (final Run.Finding f : result.diagnostics()) {
            if (diagnostics.size() < 64) {
                diagnostics.add(f.toString());
            }
        }
        // A full queue is reported as the last error before any stage error.
        p.lastError = queued < 0 ? "delivery queue is full" : lastError(result);
        /// Without another error, the first trigger error is the pipeline's last error.
        if (p.lastError == null && options != null && !options.triggerErrors.isEmpty()) {
            p.lastError = bounded("trigger " + triggerId + ": " + options.triggerErrors.getFirst());
        }
        // Clamped so the trace and receipt never show the -1 marker.
        queued = Math.max(0, queued);
        final PipelineService.RunReceipt receipt = new PipelineService.RunReceipt(p.id, invocationId, started,
                finished, records(compiled, result, GraphRunner.plain(events)), queued, diagnostics);
        synchronized (this) {
            p.runs += 1;
            // lastRunAt is the run's logical time, so a cron run reports its scheduled instant
            // rather than the tick that fired it.
            p.lastRunAt = runTime;
            p.lastRun = receipt;
        }
        // Input recording and capture happen last and are best-effort, so neither can fail a run
        // that already committed.
        afterLive(p, compiled, invocationId, triggerId, kind, GraphRunner.plain(events));
        return receipt;
    }

    /**
     * Example: settings allowing 1000 events with maxEvents 50 give a root of 50; maxEvents 0
     * keeps 1000. The deadline is now plus the graph's timeout.
     */
    private Run.Root root(final Graph.Settings settings, final int maxEvents) {
        int max = settings.maxEventsPerInvocation();
        if (maxEvents > 0) {
            max = Math.min(max, maxEvents);
        }
        final Instant deadline = clock.instant().plusMillis(settings.timeoutMs());
        return new Run.Root(max, deadline, settings.maxCallDepth());
    }

    /// Commits the run's deliveries together with its changed stage checkpoints and returns the store's count; -1
    /// when the delivery queue has no room for all of them, in which case nothing is committed.
    private int admit(final Pipeline p, final GraphCompiler.Compiled compiled, final Run run) {
        // Taking the checkpoints clears each stage's changed flag even when the room check fails;
        // execute's rollback then re-establishes the baseline.
        final List<DeliveryStore.Checkpoint> checkpoints = checkpoints(compiled);
        final Graph graph = compiled.graph();
        final List<DeliveryStore.Entry> entries = new ArrayList<>();
        for (final Run.Queued q : run.queued) {
            entries.add(new DeliveryStore.Entry(q.destination(), q.target(), q.payload()));
        }
        // A run with no deliveries skips the room check and always commits its checkpoints.
        if (!entries.isEmpty()) {
            final DeliveryStore.Counts counts = store.counts(p.id);
            final long room = graph.delivery().maxQueued() - counts.queued();
            // Example: maxQueued 1000 with 990 queued leaves room 10, so a run producing 20 items
            // is refused as a whole rather than partly admitted.
            if (entries.size() > room) {
                run.diagnostic("invocation", "queue full: " + counts.queued() + " of " + graph.delivery().maxQueued()
                        + "; nothing of this run was admitted");
                return -1;
            }
        }
        // The return value is whatever count the store reports for this commit.
        return store.commit(p.id, run.invocationId, entries, checkpoints, clock.instant());
    }

    /// A deep copy of every stateful stage's state, used to roll back a run that was not admitted.
    private static Map<Stage, Object> snapshotState(final GraphCompiler.Compiled compiled) {
        final Map<Stage, Object> out = new java.util.LinkedHashMap<>();
        for (final Stage s : compiled.stages().values()) {
            if (s.stateful()) {
                final Object state = s.checkpoint();
                // The JSON round trip makes a deep copy, so later changes to the live state cannot
                // reach the snapshot.
                out.put(s, state == null ? null : Json.parse(Json.render(state)));
            }
        }
        return out;
    }

    /**
     * Each stage is restored independently; a stage that cannot be restored is logged and the rest
     * still roll back.
     */
    private static void rollbackState(final Map<Stage, Object> before) {
        for (final Map.Entry<Stage, Object> e : before.entrySet()) {
            final Stage s = e.getKey();
            try {
                s.restore(e.getValue());
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Stage " + s.id + " state rollback failed", failure);
            }
            /// The restored state is the new baseline.
            s.takeChanged();
        }
    }

    /// Checkpoints of the stateful stages whose state changed; taking them clears the changed flag.
    private static List<DeliveryStore.Checkpoint> checkpoints(final GraphCompiler.Compiled compiled) {
        // Only stateful stages whose state changed since the last checkpoint are written; a null
        // state is stored as null JSON.
        final List<DeliveryStore.Checkpoint> out = new ArrayList<>();
        for (final Stage s : compiled.stages().values()) {
            if (s.stateful() && s.takeChanged()) {
                final Object state = s.checkpoint();
                final String json = state == null ? null : Json.render(state);
                out.add(new DeliveryStore.Checkpoint(s.id, s.kind, s.configHash, json));
            }
        }
        return out;
    }

    private static String lastError(final GraphRunner.Result result) {
        // A run without errors clears the pipeline's last error.
        if (result.errors() == 0L) {
            return null;
        }
        for (final Map.Entry<String, GraphRunner.Stats> e : result.stages().entrySet()) {
            // Stages whose every error was a refusal are passed over, so only a stage with errors
            // beyond refusals names the last error.
            if (e.getValue().lastError != null && e.getValue().refusals < e.getValue().errors) {
                return bounded("stage " + e.getKey() + ": " + e.getValue().lastError);
            }
        }
        return null;
    }

    /// Records of a run: the rows emitted by read and smart-query stages when any ran, otherwise the number of
    /// trigger events.
    private static int records(final GraphCompiler.Compiled compiled, final GraphRunner.Result result,
            final List<Object> events) {
        // Example: two read stages emitting 30 and 12 rows on their out port give 42 records even
        // if 5 events triggered the run; with no read stage, 5 events give 5.
        long n = 0L;
        boolean reads = false;
        for (final Map.Entry<String, GraphRunner.Stats> e : result.stages().entrySet()) {
            final Stage s = compiled.stages().get(e.getKey());
            if (s instanceof ReadStages.Read || s instanceof SmartQueryStage) {
                reads = true;
                n += e.getValue().out.getOrDefault("out", 0L);
            }
        }
        // The sum is a long, capped at Integer.MAX_VALUE before the cast.
        return (int) Math.min(Integer.MAX_VALUE, reads ? n : events.size());
    }

    /**
     * Texts longer than 1000 characters are cut to exactly 1000; shorter ones are returned
     * unchanged.
     */
    static String bounded(final String text) {
        return text.length() > 1000 ? text.substring(0, 1000) : text;
    }

    // ----------------------------------------------------------------- testing

    /// Dry-run test of a body: compiled in memory, nothing registered or admitted.
    PipelineService.TestResult test(final PipelineService.TestRequest request) {
        // A test without inspect rights, so redacted values stay hidden.
        return test(request, false);
    }

    PipelineService.TestResult test(final PipelineService.TestRequest request, final boolean inspect) {
        // No pipeline id is passed, so the run id is derived from the graph name and links cannot
        // name the graph itself in a cycle.
        final DryRun d = dryRun(request.bodyJson(), null, request.triggerId(), request.inputJson(),
                request.runScripts(), request.maxEvents(), GraphRunner.Observer.NONE);
        return d.result(d.view(inspect));
    }

    /**
     * Everything a dry run produced; `run` and `result` are null when the graph was not valid.
     */
    private record DryRun(UUID invocationId, Instant startedAt, long durationMs, GraphCompiler.Compiled compiled,
            Run run, GraphRunner.Result result, List<PipelineService.Diagnostic> diagnostics) {

        /// The pipeline's redaction, or none when nothing ran.
        Redaction redaction() {
            return run == null ? Redaction.NONE : run.redaction;
        }

        Set<String> secrets() {
            // Secrets gathered in the root during the run, used by the view to mask their values.
            return run == null ? Set.of() : run.root.secrets;
        }

        Map<UUID, Redaction> called() {
            // Redactions of the pipelines the run called, collected by call in the root.
            return run == null ? Map.of() : run.root.redactions;
        }

        Inspection.View view(final boolean inspect) {
            return Inspection.View.of(redaction(), secrets(), inspect);
        }

        /// The test result as seen through `view`; a graph that did not run has only its diagnostics.
        PipelineService.TestResult result(final Inspection.View view) {
            if (run == null) {
                // An invalid graph gets zero duration and events and no trace, only its
                // diagnostics.
                return new PipelineService.TestResult(invocationId, startedAt, 0L, 0L, List.of(), diagnostics);
            }
            final PipelineService.TestResult raw = new PipelineService.TestResult(invocationId, startedAt, durationMs,
                    result.events(), Traces.trace(compiled, run, result), diagnostics);
            // The raw result is filtered through the view together with the redactions of called
            // pipelines.
            return Inspection.result(raw, view, called());
        }
    }

    /// Compiles and dry-runs without touching the registry or the delivery queue.
    private DryRun dryRun(final String bodyJson, final UUID pipelineId, final String triggerId, final String inputJson,
            final boolean runScripts, final int maxEvents, final GraphRunner.Observer observer) {
        // The body is compiled fresh with no recorded events.
        return dryRun(compile(bodyJson), pipelineId, triggerId, inputJson, null, runScripts, maxEvents, observer);
    }

    /// `recorded`, when set, replaces the trigger-derived events.
    private DryRun dryRun(final GraphCompiler.Compiled compiled, final UUID pipelineId, final String triggerId,
            final String inputJson, final List<Object> recorded, final boolean runScripts, final int maxEvents,
            final GraphRunner.Observer observer) {
        final Instant started = clock.instant();
        final UUID invocationId = UUID.randomUUID();
        // Starts from the compiler's diagnostics; trigger, link and run findings are appended in
        // that order.
        final List<PipelineService.Diagnostic> diagnostics = new ArrayList<>(compiled.diagnostics());
        // An invalid graph stops here, so no trigger is selected and nothing runs.
        if (!compiled.valid()) {
            return new DryRun(invocationId, started, 0L, compiled, null, null, diagnostics);
        }
        final Graph graph = compiled.graph();
        final TriggerSpec trigger = trigger(compiled, triggerId);
        // Recorded events bypass input parsing and current-value reads entirely.
        final List<Object> events = recorded != null ? recorded : events(trigger, inputJson, diagnostics);
        // Cross-pipeline checks only add diagnostics; they never stop the dry run.
        diagnostics.addAll(links(compiled, pipelineId));
        // Dry run true, so call stages compile children fresh and nothing is admitted.
        final Run run = new Run(env, dryRunId(graph, pipelineId), graph.name(), invocationId, trigger.id(), started, true, runScripts,
                root(graph.settings(), maxEvents), null, this::call, null);
        run.redaction = Redaction.of(graph.settings().redact());
        final GraphRunner.Result result = GraphRunner.run(compiled, run, trigger.id(), events, true, observer);
        // Runtime findings are translated against the compiled graph.
        diagnostics.addAll(Traces.findings(result.diagnostics(), compiled));
        final long duration = Duration.between(started, clock.instant()).toMillis();
        return new DryRun(invocationId, started, duration, compiled, run, result, diagnostics);
    }

    /// The pipeline's id, or an id derived from the graph name for an unsaved graph.
    private static UUID dryRunId(final Graph graph, final UUID pipelineId) {
        if (pipelineId != null) {
            return pipelineId;
        }
        // A name-based UUID: two unsaved graphs with the same name get the same id, and so does
        // one graph across repeated dry runs.
        return UUID.nameUUIDFromBytes(graph.name().getBytes(StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------------- debug

    /// Opens an interactive dry-run session. An invalid graph still yields a session, one that only reports its
    /// diagnostics.
    PipelineService.DebugSession debug(final UUID owner, final PipelineService.DebugRequest request, final boolean inspect) {
        // Expired sessions are cleared before a new one is opened.
        sessions.sweep();
        final Instant now = clock.instant();
        // The session's expiry is also its run deadline.
        final Instant expiresAt = now.plus(DebugSessions.LIFE);
        final UUID sessionId = UUID.randomUUID();
        final GraphCompiler.Compiled compiled = compile(request.bodyJson());
        final List<PipelineService.Diagnostic> diagnostics = new ArrayList<>(compiled.diagnostics());
        // Unknown breakpoints fail the request with INVALID_CONFIGURATION before anything runs,
        // but only when the graph is readable enough to look them up.
        if (compiled.readable()) {
            checkBreakpoints(compiled, request.breakpoints());
        }
        if (!compiled.valid()) {
            // An invalid graph's session is returned directly without being opened in the session
            // registry.
            return failedSession(sessionId, owner, expiresAt, compiled, request.pipelineId(), diagnostics).view(inspect);
        }
        final TriggerSpec trigger = trigger(compiled, request.triggerId());
        final List<Object> events = events(trigger, request.inputJson(), diagnostics);
        final DebugSession session = session(new DebugStart(sessionId, owner, expiresAt, compiled, request.pipelineId(),
                trigger, events, diagnostics, request.breakpoints(), request.pauseOnStart(),
                request.runScripts(), request.maxEvents()));
        return sessions.open(session).view(inspect);
    }

    /// Everything needed to open a debug session.
    private record DebugStart(UUID sessionId, UUID owner, Instant expiresAt, GraphCompiler.Compiled compiled,
            UUID pipelineId, TriggerSpec trigger, List<Object> events, List<PipelineService.Diagnostic> diagnostics,
            List<String> breakpoints, boolean pauseOnStart, boolean runScripts, int maxEvents) {}

    /**
     * Builds the session's run: maxEvents 0 means 1000, the root's deadline is the expiry, and
     * call stages recurse through call as dry runs.
     */
    private DebugSession session(final DebugStart s) {
        final GraphCompiler.Compiled compiled = s.compiled();
        final Graph graph = compiled.graph();
        final List<PipelineService.Diagnostic> diagnostics = new ArrayList<>(s.diagnostics());
        diagnostics.addAll(links(compiled, s.pipelineId()));
        final int maxEvents = s.maxEvents() == 0 ? 1000 : s.maxEvents();
        // The event cap is the smaller of the graph's maxEventsPerInvocation and the request's
        // maximum.
        final Run.Root root = new Run.Root(Math.min(graph.settings().maxEventsPerInvocation(), maxEvents),
                s.expiresAt(), graph.settings().maxCallDepth());
        final Run run = new Run(env, dryRunId(graph, s.pipelineId()), graph.name(), UUID.randomUUID(),
                s.trigger().id(), clock.instant(), true, s.runScripts(), root, null, this::call, null);
        run.redaction = Redaction.of(graph.settings().redact());
        return new DebugSession(s.sessionId(), s.owner(), clock, s.expiresAt(), compiled, run, s.trigger().id(),
                s.events(), diagnostics, s.breakpoints(), s.pauseOnStart());
    }

    /// Every breakpoint must name a stage of the graph.
    private static void checkBreakpoints(final GraphCompiler.Compiled compiled, final List<String> breakpoints) {
        // Fails on the first breakpoint that names no stage of the graph.
        for (final String id : breakpoints) {
            if (compiled.graph().stage(id) == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "breakpoints: no stage '" + id + "'");
            }
        }
    }

    PipelineService.DebugSession debugSession(final UUID owner, final UUID sessionId, final boolean inspect) {
        // The owner is passed with the id, so the session registry can match sessions to their
        // owner.
        return sessions.get(owner, sessionId).view(inspect);
    }

    /// One stage forward.
    PipelineService.DebugSession debugStep(final UUID owner, final UUID sessionId, final boolean inspect) {
        // Advances one stage and returns the new view.
        final DebugSession session = sessions.get(owner, sessionId);
        session.step();
        return session.view(inspect);
    }

    /// Runs until a breakpoint or the end.
    PipelineService.DebugSession debugContinue(final UUID owner, final UUID sessionId, final boolean inspect) {
        final DebugSession session = sessions.get(owner, sessionId);
        session.proceed();
        return session.view(inspect);
    }

    /// Replaces the breakpoint set; every breakpoint must name a stage of the session.
    PipelineService.DebugSession debugBreakpoints(final UUID owner, final UUID sessionId, final List<String> breakpoints,
            final boolean inspect) {
        // The size limit is checked before the session is looked up.
        if (breakpoints.size() > 128) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 128 breakpoints");
        }
        final DebugSession session = sessions.get(owner, sessionId);
        for (final String id : breakpoints) {
            // Checked against the session's own stages, so breakpoints cannot name stages the
            // session lacks.
            if (!session.hasStage(id)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "breakpoints: no stage '" + id + "'");
            }
        }
        session.breakpoints(breakpoints);
        return session.view(inspect);
    }

    void debugStop(final UUID owner, final UUID sessionId) {
        // Passes the owner as well as the session id.
        sessions.remove(owner, sessionId);
    }

    DebugSessions sessions() {
        return sessions;
    }

    /// A session over an invalid graph that only reports its diagnostics.
    private DebugSession failedSession(final UUID sessionId, final UUID owner, final Instant expiresAt,
            final GraphCompiler.Compiled compiled, final UUID pipelineId, final List<PipelineService.Diagnostic> diagnostics) {
        // A graph that could not even be read gets an empty name.
        final String name = compiled.graph() == null ? "" : compiled.graph().name();
        // The run has no trigger, no event budget, depth 1 and no call function, so it cannot
        // execute anything.
        final Run run = new Run(env, pipelineId == null ? sessionId : pipelineId, name, UUID.randomUUID(), null,
                clock.instant(), true, false, new Run.Root(0, expiresAt, 1), null, null, null);
        return DebugSession.failed(sessionId, owner, clock, expiresAt, compiled, run, diagnostics);
    }

    /// Steps by STAGE (the default) or by EVENT.
    PipelineService.DebugSession debugStep(final UUID owner, final UUID sessionId, final String granularity,
            final boolean inspect) {
        // A null granularity means STAGE.
        if (granularity == null || granularity.equals("STAGE")) {
            return debugStep(owner, sessionId, inspect);
        }
        if (!granularity.equals("EVENT")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "granularity must be STAGE or EVENT");
        }
        final DebugSession session = sessions.get(owner, sessionId);
        // Advances by one event rather than one stage.
        session.stepEvent();
        return session.view(inspect);
    }

    // -------------------------------------------------------------------- replay

    private void afterLive(final Pipeline p, final GraphCompiler.Compiled compiled, final UUID invocationId, final String triggerId,
            final String kind, final List<Object> events) {
        /// Buffer flushes have no trigger and are neither recorded nor captured.
        if (triggerId == null) {
            return;
        }
        try {
            // Recording comes before capture, so a capture failure cannot stop the input from
            // being recorded.
            remember(p, compiled, invocationId, triggerId, kind, events);
            captured(p, compiled, triggerId, events);
        } catch (final RuntimeException failure) {
            /// Both are best-effort; the run stands.
            LOG.log(System.Logger.Level.WARNING, "Pipeline " + p.id + " input recording or capture failed", failure);
        }
    }

    private void remember(final Pipeline p, final GraphCompiler.Compiled compiled, final UUID invocationId,
            final String triggerId, final String kind, final List<Object> events) {
        final Graph.Settings settings = compiled.graph().settings();
        // Recording is opt-in per graph; the inputs are stored with the graph's redaction
        // settings.
        if (!settings.recordInputs()) {
            return;
        }
        p.inputs.record(invocationId, triggerId, kind, events, settings.redact());
    }

    /// An armed capture that takes this run opens a debug session over its inputs on a fresh compilation. It is
    /// missed when the graph is no longer valid, the trigger is gone or the session cannot be opened.
    private void captured(final Pipeline p, final GraphCompiler.Compiled compiled, final String triggerId,
            final List<Object> events) {
        // take is asked with the current instant; an absent or unarmed capture leaves the run
        // alone.
        final LiveCapture capture = captures.get(p.id);
        if (capture == null || !capture.take(clock.instant())) {
            return;
        }
        // A fresh compilation keeps the debug session's stage state apart from the live
        // pipeline's.
        final GraphCompiler.Compiled copy = compile(compiled.graph());
        final TriggerSpec trigger = copy.triggers().get(triggerId);
        if (!copy.valid() || trigger == null) {
            capture.missed();
            return;
        }
        // Breakpoints for stages missing from the new compilation are dropped silently instead of
        // failing the capture.
        final List<String> breakpoints = new ArrayList<>();
        for (final String id : capture.breakpoints) {
            if (copy.graph().stage(id) != null) {
                breakpoints.add(id);
            }
        }
        // Captured sessions never run scripts and use the default event budget of 1000.
        final DebugSession session = session(new DebugStart(UUID.randomUUID(), capture.owner,
                clock.instant().plus(DebugSessions.LIFE), copy, p.id, trigger, events, copy.diagnostics(),
                breakpoints, capture.pauseOnStart, false, 0));
        try {
            sessions.open(session, false);
            // The capture is told which session it opened.
            capture.opened(session.id);
        } catch (final Failure failure) {
            capture.missed();
            LOG.log(System.Logger.Level.INFO, "Pipeline " + p.id + " capture could not open a debug session: " + failure.getMessage());
        }
    }

    /// The redaction of the pipeline's current graph, or none.
    private Redaction currentRedaction(final Pipeline p) {
        // A pipeline without a compiled graph is treated as having no redaction.
        final Graph graph = p.compiled == null ? null : p.compiled.graph();
        return graph == null ? Redaction.NONE : Redaction.of(graph.settings().redact());
    }

    List<PipelineService.InvocationInput> invocationInputs(final UUID pipelineId, final boolean withInputs,
            final boolean inspect) {
        final Pipeline p = pipeline(pipelineId);
        final Redaction current = currentRedaction(p);
        final List<PipelineService.InvocationInput> out = new ArrayList<>();
        for (final RecordedInputs.Entry e : p.inputs.all()) {
            PipelineService.Payload input = null;
            // Only kept inputs have values to show, and only when the caller asked for them.
            if (withInputs && e.kept()) {
                // The view applies the redaction stored with the entry combined with the current
                // one.
                final Inspection.View view = Inspection.View.of(e.redaction().and(current), Set.of(), inspect);
                input = view.payload(e.value());
            }
            /// `redacted` is judged against the current redaction.
            final boolean redacted = !inspect && e.redactedFor(current);
            // Entries too large to keep are flagged as such and carry no input.
            out.add(new PipelineService.InvocationInput(e.invocationId(), e.kept(), !e.kept(), e.count(), input, redacted));
        }
        return out;
    }

    /// Replays a recorded input as a dry run, in a debug session or live. An input with values at redacted paths
    /// needs inspect rights.
    PipelineService.ReplayResult replay(final UUID owner, final UUID pipelineId, final UUID invocationId,
            final PipelineService.ReplayRequest request, final boolean inspect) {
        final Pipeline p = pipeline(pipelineId);
        final RecordedInputs.Entry e = p.inputs.get(invocationId);
        // A missing entry and one recorded without its values are both NOT_FOUND, with different
        // messages.
        if (e == null || !e.kept()) {
            throw new Failure(Failure.Code.NOT_FOUND, e == null ? "No recorded input for invocation " + invocationId
                    : "The input of invocation " + invocationId + " was too large to record");
        }
        // The redaction check uses the current graph, so tightening redaction later also protects
        // older recordings.
        if (!inspect && e.redactedFor(currentRedaction(p))) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The recorded input has values at redacted paths; replaying it needs pipelines.inspect");
        }
        // Any mode other than DRY or DEBUG replays live.
        return switch (request.mode()) {
            case "DRY" -> replayDry(p, e, request, inspect);
            case "DEBUG" -> replayDebug(owner, p, e, request, inspect);
            default -> replayLive(p, e);
        };
    }

    /// The given body, or a fresh compilation of the saved graph.
    private GraphCompiler.Compiled replayGraph(final Pipeline p, final String bodyJson) {
        // A supplied body replaces the saved graph; otherwise the saved graph is compiled afresh,
        // never reused.
        if (bodyJson != null) {
            return compile(bodyJson);
        }
        final GraphCompiler.Compiled saved = p.compiled;
        if (saved == null || saved.graph() == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The pipeline has no readable graph");
        }
        return compile(saved.graph());
    }

    private PipelineService.ReplayResult replayDry(final Pipeline p, final RecordedInputs.Entry e,
            final PipelineService.ReplayRequest request, final boolean inspect) {
        // The recorded events replace the trigger's events, and maxEvents 0 keeps the graph's own
        // limit.
        final DryRun d = dryRun(replayGraph(p, request.bodyJson()), p.id, e.triggerId(), null, e.events(),
                request.runScripts(), 0, GraphRunner.Observer.NONE);
        return new PipelineService.ReplayResult("DRY", d.result(d.view(inspect)), null, null);
    }

    private PipelineService.ReplayResult replayDebug(final UUID owner, final Pipeline p, final RecordedInputs.Entry e,
            final PipelineService.ReplayRequest request, final boolean inspect) {
        // Same setup as debug, but with the recorded trigger and events instead of request input.
        sessions.sweep();
        final Instant expiresAt = clock.instant().plus(DebugSessions.LIFE);
        final UUID sessionId = UUID.randomUUID();
        final GraphCompiler.Compiled compiled = replayGraph(p, request.bodyJson());
        final List<PipelineService.Diagnostic> diagnostics = new ArrayList<>(compiled.diagnostics());
        if (compiled.readable()) {
            checkBreakpoints(compiled, request.breakpoints());
        }
        final DebugSession session;
        if (!compiled.valid()) {
            // An invalid graph yields a failed session that is not opened in the session registry.
            session = failedSession(sessionId, owner, expiresAt, compiled, p.id, diagnostics);
        } else {
            session = sessions.open(session(new DebugStart(sessionId, owner, expiresAt, compiled, p.id,
                    trigger(compiled, e.triggerId()), e.events(), diagnostics, request.breakpoints(),
                    request.pauseOnStart(), request.runScripts(), 0)));
        }
        return new PipelineService.ReplayResult("DEBUG", null, session.view(inspect), null);
    }

    private PipelineService.ReplayResult replayLive(final Pipeline p, final RecordedInputs.Entry e) {
        if (p.configError != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.configError);
        }
        // The recorded trigger id must still exist in the current configuration.
        final TriggerSpec trigger = p.compiled.triggers().get(e.triggerId());
        if (trigger == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The pipeline no longer has trigger '" + e.triggerId() + "'");
        }
        /// An ordinary run, admitted like any other, under the recorded trigger.
        final PipelineService.RunReceipt receipt = execute(p, trigger.id(), trigger.kind().name(), e.events(), clock.instant());
        LOG.log(System.Logger.Level.INFO, "Pipeline " + p.id + " invocation " + e.invocationId()
                + " replayed live as invocation " + receipt.runId());
        return new PipelineService.ReplayResult("LIVE", null, null, receipt);
    }

    // ----------------------------------------------------------------- capture

    /// Arms a capture on a live pipeline; breakpoints are checked against the readable graph, and a capture armed
    /// by another user is refused.
    PipelineService.Capture capture(final UUID owner, final UUID pipelineId, final PipelineService.CaptureRequest request) {
        // Unlike debug, an unreadable graph skips the breakpoint check instead of failing.
        final Pipeline p = pipeline(pipelineId);
        final GraphCompiler.Compiled compiled = p.compiled;
        if (compiled.readable()) {
            checkBreakpoints(compiled, request.breakpoints());
        }
        final Instant now = clock.instant();
        final LiveCapture next = new LiveCapture(owner, request.count(), now.plusMillis(request.timeoutMs()),
                request.breakpoints(), request.pauseOnStart());
        // compute makes the check and replacement atomic: another user's armed capture blocks,
        // while the caller's own capture or an expired one is replaced.
        captures.compute(pipelineId, (id, current) -> {
            if (current != null && current.armed(now) && !current.owner.equals(owner)) {
                throw new Failure(Failure.Code.CONFLICT, "Another user's capture of this pipeline is armed");
            }
            return next;
        });
        // Returns the view of the new capture as its owner sees it.
        return next.view(owner, now);
    }

    /// The pipeline's capture as seen by the caller, or NONE.
    PipelineService.Capture captureStatus(final UUID caller, final UUID pipelineId) {
        // Called only so an unknown pipeline answers NOT_FOUND.
        pipeline(pipelineId);
        final LiveCapture capture = captures.get(pipelineId);
        if (capture == null) {
            return PipelineService.Capture.NONE;
        }
        return capture.view(caller, clock.instant());
    }

    /// Disarms the caller's own capture; anything else is NOT_FOUND.
    void disarmCapture(final UUID caller, final UUID pipelineId) {
        pipeline(pipelineId);
        final LiveCapture capture = captures.get(pipelineId);
        // Another user's capture is reported as NOT_FOUND.
        if (capture == null || !capture.owner.equals(caller)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No capture of this pipeline by the caller");
        }
        capture.disarm();
        // Removes the entry only if it is still this capture, so a capture armed in between is
        // kept.
        captures.remove(pipelineId, capture);
    }

    // -------------------------------------------------------------------- compare

    /// Dry-runs a base and a changed body on the same input and compares them stage by stage: added, removed, and
    /// for stages in both, their counts and output differences.
    PipelineService.Comparison compare(final PipelineService.CompareRequest request, final boolean inspect) {
        // One recorder per side collects each stage's outputs during the dry run for the
        // differences below.
        final Recorder baseEvents = new Recorder(List.of());
        final Recorder bodyEvents = new Recorder(List.of());
        final DryRun base = dryRun(request.baseJson(), request.pipelineId(), request.triggerId(),
                request.inputJson(), request.runScripts(), 0, baseEvents);
        final DryRun body = dryRun(request.bodyJson(), request.pipelineId(), request.triggerId(),
                request.inputJson(), request.runScripts(), 0, bodyEvents);
        /// One view for both sides, with the union of their secrets and redactions.
        final Set<String> secrets = new LinkedHashSet<>(base.secrets());
        secrets.addAll(body.secrets());
        final Inspection.View view = Inspection.View.of(base.redaction().and(body.redaction()), secrets, inspect);
        final Map<UUID, Redaction> called = new LinkedHashMap<>(base.called());
        called.putAll(body.called());
        final List<PipelineService.StageComparison> stages = new ArrayList<>();
        final Map<String, String> baseKinds = kinds(base.compiled());
        final Map<String, String> bodyKinds = kinds(body.compiled());
        // Stages of the changed body come first in its order, followed by stages only the base
        // has.
        for (final Map.Entry<String, String> e : bodyKinds.entrySet()) {
            final String id = e.getKey();
            if (!baseKinds.containsKey(id)) {
                stages.add(new PipelineService.StageComparison(id, e.getValue(), "ADDED", null, counts(body, id), List.of()));
                continue;
            }
            stages.add(new PipelineService.StageComparison(id, e.getValue(), "BOTH", counts(base, id), counts(body, id),
                    differences(baseEvents, bodyEvents, id, view)));
        }
        for (final Map.Entry<String, String> e : baseKinds.entrySet()) {
            if (!bodyKinds.containsKey(e.getKey())) {
                stages.add(new PipelineService.StageComparison(e.getKey(), e.getValue(), "REMOVED",
                        counts(base, e.getKey()), null, List.of()));
            }
        }
        // Both results are built plain and then filtered through the shared view, so both sides
        // mask the same paths.
        return new PipelineService.Comparison(Inspection.result(base.result(Inspection.View.PLAIN), view, called),
                Inspection.result(body.result(Inspection.View.PLAIN), view, called), stages);
    }

    /// Stage kinds by id: the compiled order first, then the remaining stages of the graph.
    private static Map<String, String> kinds(final GraphCompiler.Compiled compiled) {
        // Stages in the compiled order come first; stages the compiler left out of the order are
        // appended in graph order. An unreadable graph gives an empty map.
        final Map<String, String> out = new java.util.LinkedHashMap<>();
        if (compiled.graph() == null) {
            return out;
        }
        for (final String id : compiled.order()) {
            final Graph.StageNode node = compiled.graph().stage(id);
            if (node != null) {
                out.put(id, node.kind());
            }
        }
        for (final Graph.StageNode node : compiled.graph().stages()) {
            out.putIfAbsent(node.id(), node.kind());
        }
        return out;
    }

    /**
     * A stage that did not run, or a dry run that did not run at all, counts as zero in and no
     * outputs.
     */
    private static PipelineService.StageCounts counts(final DryRun d, final String stageId) {
        final GraphRunner.Stats s = d.result() == null ? null : d.result().stages().get(stageId);
        if (s == null) {
            return new PipelineService.StageCounts(0, Map.of());
        }
        return new PipelineService.StageCounts(s.in, s.out);
    }

    /// Differences listed at most.
    private static final int DIFF_LIMIT = 200;

    /// The differences between a stage's outputs in the two runs, per port and position; an item present on one side
    /// only is `added` or `removed`.
    private static List<PipelineService.Difference> differences(final Recorder base, final Recorder body, final String stageId,
            final Inspection.View view) {
        // Outputs are compared position by position within each port: example: base [a, b] and
        // body [a, c, d] give a change at index 1 and an added item at index 2, while an identical
        // item gives no entry.
        final List<PipelineService.Difference> out = new ArrayList<>();
        final Recorder.StageRecord a = base.stage(stageId);
        final Recorder.StageRecord b = body.stage(stageId);
        final Map<String, List<Object>> before = a == null ? Map.of() : a.out;
        final Map<String, List<Object>> after = b == null ? Map.of() : b.out;
        // Ports of the changed side first, then ports only the base produced.
        final Set<String> ports = new LinkedHashSet<>(after.keySet());
        ports.addAll(before.keySet());
        for (final String port : ports) {
            final List<Object> x = before.getOrDefault(port, List.of());
            final List<Object> y = after.getOrDefault(port, List.of());
            for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
                // Checked before each item, so the total across all ports never exceeds
                // DIFF_LIMIT.
                if (out.size() >= DIFF_LIMIT) {
                    return out;
                }
                final List<Inspection.Raw> raw;
                if (i >= x.size()) {
                    raw = List.of(new Inspection.Raw("added", List.of(), null, y.get(i)));
                } else if (i >= y.size()) {
                    raw = List.of(new Inspection.Raw("removed", List.of(), x.get(i), null));
                } else {
                    // Items at the same position are diffed; an empty diff means equal and adds
                    // nothing.
                    raw = Inspection.diff(x.get(i), y.get(i));
                }
                if (!raw.isEmpty()) {
                    out.add(new PipelineService.Difference(port, i, Inspection.changes(raw, view)));
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ stage state

    /// Current state of one stateful stage of a saved pipeline; an unknown stage is NOT_FOUND.
    PipelineService.StageState stageState(final UUID pipelineId, final String stageId, final boolean inspect) {
        final Pipeline p = pipeline(pipelineId);
        final GraphCompiler.Compiled compiled = p.compiled;
        // Unknown stage ids are NOT_FOUND; known but stateless stages are INVALID_CONFIGURATION.
        final Stage stage = compiled.stages().get(stageId);
        if (stage == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown stage");
        }
        if (!stage.stateful()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Stage " + stageId + " (" + stage.kind + ") keeps no state");
        }
        final Redaction redaction = Redaction.of(compiled.graph().settings().redact());
        // The state is shown through the graph's redaction without secrets.
        return Inspection.state(stage, Inspection.View.of(redaction, java.util.Set.of(), inspect));
    }

    // ----------------------------------------------------------------- delivery

    /// Delivers due items in up to DELIVERY_PASSES batches of DELIVERY_BATCH, stopping after a short batch.
    int deliver(final Instant now) {
        // Example: batches of 64, 64 and 10 items deliver 138 and stop after the third pass; a
        // backlog larger than 2048 waits for the next tick.
        int taken = 0;
        for (int pass = 0; pass < DELIVERY_PASSES; pass++) {
            final int n = deliverBatch(now);
            taken += n;
            if (n < DELIVERY_BATCH) {
                break;
            }
        }
        return taken;
    }

    /// Groups due items by pipeline, run, destination and target and delivers each group.
    private int deliverBatch(final Instant now) {
        // Up to DELIVERY_BATCH due items are taken from the store for this batch.
        final List<DeliveryStore.Item> due = store.due(now, DELIVERY_BATCH);
        if (due.isEmpty()) {
            return 0;
        }
        final Map<String, List<DeliveryStore.Item>> groups = new java.util.LinkedHashMap<>();
        for (final DeliveryStore.Item item : due) {
            // Items of one run bound for the same destination and target form a group, so batching
            // destinations receive them in one call.
            groups.computeIfAbsent(item.pipelineId() + "/" + item.runId() + "/" + item.destination() + "/" + item.target(),
                    k -> new ArrayList<>()).add(item);
        }
        for (final List<DeliveryStore.Item> group : groups.values()) {
            // A refusal between groups stops delivery at once; returning 0 also ends deliver's
            // pass loop.
            if (runtimeRefusal.get() != null) {
                return 0;
            }
            deliverGroup(group, now);
        }
        return due.size();
    }

    /// SQL writes and batching HTTP writes take a group in one call, other destinations one item per call. Items of
    /// a destination that is no longer configured are dead-lettered.
    private void deliverGroup(final List<DeliveryStore.Item> group, final Instant now) {
        // All items of a group share pipeline and destination, so the first item stands for them.
        final DeliveryStore.Item first = group.getFirst();
        final Pipeline p = pipelines.get(first.pipelineId());
        // The destination key may be a stage id or a stage name.
        final Destination destination = p == null ? null : p.destination(first.destination());
        final Stage stage = p == null ? null : p.stage(first.destination());
        // Items of a removed pipeline or of a stage that no longer exists are dead-lettered rather
        // than retried.
        if (destination == null || stage == null) {
            for (final DeliveryStore.Item item : group) {
                store.deadLetter(item, "destination no longer configured", now);
            }
            return;
        }
        // Reads as WriteSql, or WriteHttp with batching on; everything else is delivered one item
        // per call.
        final boolean batch = stage instanceof WriteStages.WriteSql || stage instanceof WriteStages.WriteHttp http && http.batch;
        final List<List<DeliveryStore.Item>> calls = new ArrayList<>();
        if (batch) {
            calls.add(group);
        } else {
            for (final DeliveryStore.Item item : group) {
                calls.add(List.of(item));
            }
        }
        for (final List<DeliveryStore.Item> call : calls) {
            Destination.Outcome outcome;
            try {
                outcome = destination.deliver(call);
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline delivery to " + first.destination() + " failed", failure);
                // A thrown exception is treated as a retryable outcome with the exception text as
                // its message.
                outcome = Destination.Outcome.retry(failure.toString());
            }
            for (final DeliveryStore.Item item : call) {
                // Every item of a batched call settles with the same outcome.
                settle(p, item, outcome, now);
            }
        }
    }

    private void settle(final Pipeline p, final DeliveryStore.Item item, final Destination.Outcome outcome, final Instant now) {
        switch (outcome.status()) {
            case DELIVERED -> store.succeed(item);
            case REJECTED -> store.deadLetter(item, outcome.message(), now);
            case RETRY -> {
                final PipelineDef.Delivery policy = p.graph().delivery();
                // Example: with maxAttempts 5, an item that already had 4 attempts reaches attempt
                // 5 and is dead-lettered instead of retried.
                final int attempt = item.attempts() + 1;
                if (attempt >= policy.maxAttempts()) {
                    store.deadLetter(item, "attempts exhausted: " + outcome.message(), now);
                } else {
                    // The next attempt is scheduled at now plus the backoff for this attempt
                    // number.
                    store.retry(item, outcome.message(), now.plusMillis(backoff(policy, attempt)));
                }
            }
        }
    }

    /// Exponential backoff: initialBackoffMs * 2^max(0, attempt - 1), capped at maxBackoffMs.
    static long backoff(final PipelineDef.Delivery policy, final int attempt) {
        // Example: initialBackoffMs 500 and maxBackoffMs 10000 give 500 ms for attempt 1, 2000 ms
        // for attempt 3, and 16000 capped to 10000 for attempt 6.
        final double factor = Math.pow(2, Math.max(0, attempt - 1));
        final double millis = policy.initialBackoffMs() * factor;
        return (long) Math.min(policy.maxBackoffMs(), millis);
    }

    // ---------------------------------------------------------------- inspection

    DeliveryStore store() {
        return store;
    }

    Clock clock() {
        return clock;
    }

    @Override
    public synchronized void close() {
        // Sessions, subscriptions, external instances, the catalogue watch and the feed close
        // before the pipelines, and the store closes last after the registry is cleared.
        sessions.close();
        events.close();
        externals.close();
        closeCatalogWatch();
        feed.close();
        for (final Pipeline p : pipelines.values()) {
            p.closeDestinations();
            p.closeStages();
        }
        pipelines.clear();
        store.close();
    }

    // ---------------------------------------------------------------- internals

    final class Pipeline {
        /**
         * Per-pipeline runtime state shared by tick, delivery, status and the run path; a Pipeline
         * object lives from its first upsert until removal, across reconfigurations.
         */
        final UUID id;
        /**
         * Swapped as a whole by configure; readers that need consistency take a local copy, as
         * execute does.
         */
        volatile GraphCompiler.Compiled compiled;
        /**
         * Non-null when the last compilation was invalid or its destinations could not be opened;
         * it makes the pipeline inactive.
         */
        volatile String configError;
        /**
         * Destinations by stage id, opened by configure and closed on the next configure or
         * removal.
         */
        final Map<String, Destination> destinations = new HashMap<>();
        /**
         * Stage name to stage id, so deliveries can address a destination by either.
         */
        final Map<String, String> destinationNames = new HashMap<>();
        /**
         * Next due instant per scheduled trigger id; fireSchedules advances and removes entries,
         * configure refills them.
         */
        final Map<String, Instant> due = new ConcurrentHashMap<>();
        /**
         * The earliest value in `due`, maintained by refreshNextRun for status.
         */
        volatile Instant nextRunAt;
        volatile Instant lastRunAt;
        /**
         * Receipt of the latest live run, used for the record and diagnostic counts in status.
         */
        volatile PipelineService.RunReceipt lastRun;
        /**
         * The last run or trigger error shown in status; a clean run clears it.
         */
        volatile String lastError;
        /// Set when a run found the delivery queue full; cleared once a run is admitted or room appears.
        volatile boolean queueFull;
        /**
         * Set by execute's compare-and-set and cleared in its finally; trigger passes read it to
         * avoid runs that would meet a CONFLICT.
         */
        final AtomicBoolean running = new AtomicBoolean();
        /**
         * Recent invocation traces and stage counters, reset to the new stage order on every
         * configure.
         */
        final Traces traces = new Traces();
        /// Runs per trigger id.
        final Map<String, TriggerRuns> triggerRuns = new ConcurrentHashMap<>();
        /**
         * Pending tag-change samples, cleared on every configure.
         */
        final TagChanges tags = new TagChanges();
        /**
         * Recorded trigger inputs for replay, stored through the engine's DeliveryStore.
         */
        final RecordedInputs inputs;
        /**
         * Namespace, flow and SQL Changes trigger states by trigger id, rebuilt by queryTriggers
         * on every configure.
         */
        final Map<String, NamespaceTrigger.State> namespaces = new ConcurrentHashMap<>();
        final Map<String, FlowTrigger.State> flows = new ConcurrentHashMap<>();
        final Map<String, SqlChangesTrigger.State> sqlChanges = new ConcurrentHashMap<>();
        /**
         * Written only under the engine's lock by execute and finish.
         */
        long runs;

        Pipeline(final UUID id) {
            this.id = id;
            this.inputs = new RecordedInputs(store, id, clock);
        }

        Graph graph() {
            return compiled.graph();
        }

        /**
         * A pipeline runs triggers only when it compiled cleanly, its destinations opened and its
         * graph is enabled.
         */
        boolean active() {
            return configError == null && compiled != null && graph().enabled();
        }

        /**
         * Steps in order: close the old destinations and stages, install the new compilation, open
         * destinations or record the errors, reset traces, rebuild trigger states, restore
         * checkpoints, then recompute schedules.
         */
        void configure(final GraphCompiler.Compiled next) {
            // The old resources close before the swap, so a destination is never open twice for
            // the same stage.
            closeDestinations();
            closeStages();
            compiled = next;
            configError = null;
            if (!next.valid()) {
                // Compiler errors are joined with "; " and bounded to 1000 characters.
                configError = bounded(String.join("; ", next.errors()));
            } else {
                // Opening destinations can itself set configError, making a valid graph inactive.
                openDestinations(next);
            }
            if (configError != null) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + id + " configuration rejected: " + configError);
            }
            traces.reset(next.order());
            /// Trigger states exist before their checkpoints are restored.
            queryTriggers(next);
            if (next.valid()) {
                // Checkpoints are restored and stale ones discarded only for a valid graph; an
                // invalid one leaves the stored state untouched.
                restoreState(next, true);
            }
            /// Recorded inputs go when recording is turned off.
            if (next.graph() != null && !next.graph().settings().recordInputs()) {
                inputs.clear();
            }
            // Pending tag samples and due times of the old configuration are dropped.
            tags.clear();
            due.clear();
            final Instant now = clock.instant();
            if (active()) {
                /// Only an active pipeline has scheduled due times.
                for (final TriggerSpec t : next.triggers().values()) {
                    // Triggers with no next occurrence get no due entry.
                    if (t.scheduled() && t.next(now) != null) {
                        due.put(t.id(), t.next(now));
                    }
                }
            }
            refreshNextRun();
            // Forces the next tick to re-resolve subscriptions for the new triggers.
            tagsDirty = true;
        }

        private void queryTriggers(final GraphCompiler.Compiled next) {
            // Cleared first, so an invalid graph ends with no trigger states at all.
            namespaces.clear();
            flows.clear();
            sqlChanges.clear();
            if (!next.valid()) {
                return;
            }
            for (final TriggerSpec t : next.triggers().values()) {
                if (t.options() instanceof final NamespaceTrigger.Spec spec) {
                    namespaces.put(t.id(), new NamespaceTrigger.State(spec));
                }
                if (t.options() instanceof final FlowTrigger.Spec spec) {
                    flows.put(t.id(), new FlowTrigger.State(t.id(), spec));
                }
                if (t.options() instanceof final SqlChangesTrigger.Spec spec) {
                    sqlChanges.put(t.id(), new SqlChangesTrigger.State(t.id(), spec));
                }
            }
        }

        /// Restores every checkpoint whose stateful stage or trigger still matches by kind and config hash; with
        /// `discard`, the others are deleted.
        void restoreState(final GraphCompiler.Compiled graph, final boolean discard) {
            final List<DeliveryStore.Checkpoint> checkpoints;
            try {
                // When the checkpoints cannot be read, nothing is restored or discarded.
                checkpoints = store.checkpoints(id);
            } catch (final Failure failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + id + " stage state unreadable", failure);
                return;
            }
            for (final DeliveryStore.Checkpoint c : checkpoints) {
                /// Flow and SQL Changes checkpoints belong to triggers, not stages.
                if (FlowTrigger.isKey(c.stage())) {
                    restoreFlow(c, discard);
                    continue;
                }
                if (SqlChangesTrigger.isKey(c.stage())) {
                    restoreSqlChanges(c, discard);
                    continue;
                }
                // Stage checkpoints are matched by stage id.
                final Stage stage = graph.stages().get(c.stage());
                // A checkpoint is reused only when the stage is still stateful with the same kind
                // and configuration hash; any other change would feed it state of a different
                // shape.
                final boolean same = stage != null && stage.stateful()
                        && stage.kind.equals(c.kind()) && stage.configHash.equals(c.configHash());
                if (same) {
                    restore(stage, c);
                } else if (discard) {
                    // Without `discard` a mismatched checkpoint is kept; finish and execute use
                    // that when the graph changed mid-run.
                    discardState(c, stage == null ? "the stage was removed" : "it changed");
                }
            }
        }

        private void restoreSqlChanges(final DeliveryStore.Checkpoint c, final boolean discard) {
            // The trigger id is the checkpoint key with a prefix the length of "sqlchanges:"
            // removed.
            final SqlChangesTrigger.State state = sqlChanges.get(c.stage().substring("sqlchanges:".length()));
            // The position is kept only when the trigger still exists with kind SQL_CHANGES and an
            // unchanged spec hash.
            final boolean same = state != null && "SQL_CHANGES".equals(c.kind()) && state.spec.hash().equals(c.configHash());
            if (!same) {
                if (discard) {
                    discardState(c, state == null ? "the trigger was removed" : "it changed");
                }
                return;
            }
            try {
                // takeChanged after restore keeps the restored position from being written back as
                // a new change.
                state.restore(Json.parse(c.state()));
                state.takeChanged();
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING,
                        "Pipeline " + id + " trigger " + state.triggerId + " position could not be restored", failure);
            }
        }

        private void restoreFlow(final DeliveryStore.Checkpoint c, final boolean discard) {
            // The trigger id is the checkpoint key with a prefix the length of "trigger:" removed.
            final FlowTrigger.State flow = flows.get(c.stage().substring("trigger:".length()));
            final boolean same = flow != null && "FLOW".equals(c.kind()) && flow.spec.hash().equals(c.configHash());
            if (!same) {
                if (discard) {
                    discardState(c, flow == null ? "the trigger was removed" : "it changed");
                }
                return;
            }
            try {
                flow.restore(Json.parse(c.state()));
                flow.takeChanged();
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING,
                        "Pipeline " + id + " trigger " + c.stage() + " checkpoint could not be restored", failure);
            }
        }

        private void restore(final Stage stage, final DeliveryStore.Checkpoint c) {
            try {
                // The stored JSON is parsed back into the stage; takeChanged then clears the flag
                // so the restore is not checkpointed again.
                stage.restore(Json.parse(c.state()));
                stage.takeChanged();
            } catch (final RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + id + " stage " + c.stage()
                        + " checkpoint could not be restored", failure);
            }
        }

        private void discardState(final DeliveryStore.Checkpoint c, final String reason) {
            // Logged at info with the reason before the stored checkpoint is deleted.
            LOG.log(System.Logger.Level.INFO, "Pipeline " + id + " stage " + c.stage() + " (" + c.kind()
                    + "): checkpoint discarded because " + reason);
            try {
                // A failed delete is only logged, so the same checkpoint is met and discarded
                // again on the next restore.
                store.discardCheckpoint(id, c.stage());
            } catch (final Failure failure) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline " + id + " stage state not deleted", failure);
            }
        }

        /**
         * A Failure while opening stops at that stage and becomes the configuration error;
         * destinations opened before it stay in the map until the next configure or removal.
         */
        private void openDestinations(final GraphCompiler.Compiled next) {
            try {
                for (final Stage stage : next.stages().values()) {
                    final Destination d = stage.destination(env);
                    if (d == null) {
                        continue;
                    }
                    destinations.put(stage.id, d);
                    // Queued write stages are handed their destination.
                    if (stage instanceof final WriteStages.Queued queued) {
                        queued.opened(d);
                    }
                    /// A destination is also addressed by its stage's name; a name never displaces another.
                    final String name = next.graph().stage(stage.id).name();
                    // Example: stage "w1" named "archive" is addressable as both; a second stage
                    // also named "archive" keeps pointing at the first.
                    if (!name.equals(stage.id)) {
                        destinationNames.putIfAbsent(name, stage.id);
                    }
                }
            } catch (final Failure failure) {
                configError = failure.getMessage();
            }
        }

        /**
         * Recomputes the earliest due time; an empty schedule leaves nextRunAt null.
         */
        void refreshNextRun() {
            Instant earliest = null;
            for (final Instant at : due.values()) {
                if (earliest == null || at.isBefore(earliest)) {
                    earliest = at;
                }
            }
            nextRunAt = earliest;
        }

        void closeStages() {
            // A pipeline never compiled has no stages to close.
            if (compiled == null) {
                return;
            }
            // Each stage closes independently; one failure is logged and the rest still close.
            for (final Stage stage : compiled.stages().values()) {
                try {
                    stage.close();
                } catch (final RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING, "Closing stage " + stage.id + " failed", failure);
                }
            }
        }

        void closeDestinations() {
            // Destinations are closed in map order, then both lookup maps are cleared.
            for (final Destination d : destinations.values()) {
                d.close();
            }
            destinations.clear();
            destinationNames.clear();
        }

        /**
         * Tries the key as a stage id first, then as a stage name.
         */
        Destination destination(final String key) {
            final Destination d = destinations.get(key);
            if (d != null) {
                return d;
            }
            final String id = destinationNames.get(key);
            return id == null ? null : destinations.get(id);
        }

        /**
         * The same two-step lookup as destination, over the compiled stages.
         */
        Stage stage(final String key) {
            final Stage s = compiled.stages().get(key);
            if (s != null) {
                return s;
            }
            final String id = destinationNames.get(key);
            return id == null ? null : compiled.stages().get(id);
        }

        /**
         * Combines store counts, retry state and counters, run history and trigger and call
         * problems into one status and its metrics.
         */
        ResourceStatus status() {
            final DeliveryStore.Counts counts = store.counts(id);
            final Map<String, Object> metrics = new java.util.LinkedHashMap<>();
            metrics.put("runs", runs);
            metrics.put("queued", counts.queued());
            metrics.put("deadLetters", counts.dead());
            final DeliveryStore.Retrying retrying = store.retrying(id);
            metrics.put("retrying", retrying.count());
            // The retry reason and next attempt are reported only while something is waiting to
            // retry.
            if (retrying.count() > 0) {
                if (retrying.lastError() != null) {
                    metrics.put("retryReason", retrying.lastError());
                }
                if (retrying.nextAt() != null) {
                    metrics.put("nextRetryAt", retrying.nextAt());
                }
            }
            metrics.put("delivered", store.counter(id, "delivered"));
            metrics.put("retries", store.counter(id, "retries"));
            metrics.put("deadLettered", store.counter(id, "deadLettered"));
            metrics.put("replayed", store.counter(id, "replayed"));
            // Counts graph stage nodes, including disabled ones.
            metrics.put("stages", (long) compiled.graph().stages().size());
            if (lastRunAt != null) {
                metrics.put("lastRunAt", lastRunAt);
            }
            if (nextRunAt != null) {
                metrics.put("nextRunAt", nextRunAt);
            }
            if (lastRun != null) {
                metrics.put("lastRunRecords", (long) lastRun.records());
                metrics.put("lastRunDiagnostics", (long) lastRun.diagnostics().size());
            }
            if (lastError != null) {
                metrics.put("lastError", lastError);
            }
            final String triggerError = triggerProblem(this);
            if (triggerError != null) {
                /// A trigger problem makes an enabled pipeline degraded.
                metrics.put("triggerError", triggerError);
            }
            final String callError = callProblem(this);
            if (callError != null) {
                metrics.put("callError", callError);
            }
            // FAILED outranks DISABLED, which outranks DEGRADED; RUNNING means none of these
            // applies.
            final ResourceStatus.State state;
            final String message;
            if (configError != null) {
                state = ResourceStatus.State.FAILED;
                message = configError;
            } else if (!graph().enabled()) {
                state = ResourceStatus.State.DISABLED;
                message = null;
            } else if (counts.dead() > 0 || lastError != null || triggerError != null || callError != null || retrying.count() > 0) {
                state = ResourceStatus.State.DEGRADED;
                // The message picks the first present of call problem, last error, trigger
                // problem, retries and dead letters; example: one retrying item with reason "503"
                // reads "1 delivery was refused and waits for another attempt: 503".
                message = callError != null ? callError
                        : lastError != null ? lastError : triggerError != null ? triggerError
                        : retrying.count() > 0 ? (retrying.count() == 1 ? "1 delivery was refused and waits"
                                : retrying.count() + " deliveries were refused and wait") + " for another attempt"
                                + (retrying.lastError() == null ? "" : ": " + retrying.lastError())
                                : counts.dead() + " dead letters";
            } else {
                state = ResourceStatus.State.RUNNING;
                message = null;
            }
            // Every status carries the engine's start instant as its since time.
            return new ResourceStatus(id, state, message, since, metrics);
        }
    }
}
