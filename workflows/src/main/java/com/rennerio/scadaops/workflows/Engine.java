/*
 * Drives chart instances whose whole state lives in InstanceStore rows, so every unit of work
 * re-reads the row and ends in a checkpoint, and restart repair only rewrites rows. tick() hands
 * each due row of this engine's epoch to the executor. advance() then calls step() repeatedly;
 * step() picks one token and routes it through enter, run and outcome, waiting or transition. A
 * failure or cancel replaces all tokens with a compensation plan, which compensate() works off one
 * effect at a time before end() closes the run. Operator calls (signal, pause, resume, cancel,
 * reconcile, migrate, inspect) work on the same rows. Variables carry the ids of the tags that
 * produced each value, so inspect and history can hide values per viewer.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.workflows.StepInstance;
import com.rennerio.scadaops.sdk.workflows.StepType;
import com.rennerio.scadaops.sdk.workflows.WorkflowService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;

/// The executor of chart instances. It advances **every** instance whose
/// token is due — including instances a *previous* incarnation left behind.
/// A checkpoint is the source of truth, and a restart is the same code path
/// as normal operation.
final class Engine implements AutoCloseable {

    /// Re-check interval for steps waiting on a signal, a child or a condition.
    static final Duration POLL = Duration.ofMillis(250);
    /// Re-check interval while a step kind is not registered.
    static final Duration KIND_POLL = Duration.ofSeconds(1);
    /// Per-effect attempts during compensation before the instance goes to
    /// `ATTENTION`.
    static final int MAX_COMPENSATION_ATTEMPTS = 3;
    /// Units of work taken per `advance` call before yielding to the executor,
    /// so one busy instance cannot monopolise its worker.
    static final int UNITS_PER_ADVANCE = 64;
    /// Due instances taken from the store per tick.
    static final int DUE_BATCH = 100;

    private static final System.Logger LOG = System.getLogger(Engine.class.getName());

    /**
     * Durable rows, effects, events and signals; every change an instance goes through is written
     * with its checkpoint, and each unit of work starts from a fresh read of the row.
     */
    private final InstanceStore store;
    private final StepRegistry registry;
    private final Services services;
    private final java.time.Clock clock;
    private final Executor executor;
    /**
     * Passed through to step hosts as Host.development(); the engine itself does not branch on it.
     */
    private final boolean development;
    /**
     * Reaches steps only through host(), which hands each secret id to this function.
     */
    private final java.util.function.Function<UUID, String> secrets;
    /**
     * Evaluates transition conditions and step expressions against the function set from services.
     */
    private final Conditions conditions;
    private final Tags tags;

    /**
     * The body is kept with its parsed definition so a new instance can store the exact text it
     * runs, which defOf parses again once the cached revision has moved on.
     */
    record Chart(UUID id, String revision, String body, ChartDef def) {}

    /**
     * Only the current revision of each chart, keyed by chart id; instances on older revisions
     * read their definition from their own row.
     */
    private final Map<UUID, Chart> charts = new ConcurrentHashMap<>();
    /**
     * Ids of instances with an advance queued or running; putIfAbsent in tick keeps a second task
     * for the same instance off the executor.
     */
    private final Map<UUID, Boolean> inFlight = new ConcurrentHashMap<>();
    /**
     * Live step instances keyed "<instanceId>/<stepId>", created by instance() and closed by
     * closeSteps() or close().
     */
    private final Map<String, StepInstance> steps = new ConcurrentHashMap<>();
    /**
     * Taken from the store once per construction; due() is asked only for rows of this epoch, and
     * advance() refuses any other.
     */
    private final long epoch;
    /**
     * Cleared by close(); tick and the advance loop check it and stop taking work.
     */
    private volatile boolean running = true;

    /// Why dispatch is refused right now, or `null`. Checked before anything
    /// is dispatched.
    private volatile java.util.function.Supplier<String> runtimeRefusal = () -> null;

    /**
     * The supplier is asked on every tick, every advance unit and every start, so it should be
     * cheap and answer at once.
     */
    void runtimeRefusal(java.util.function.Supplier<String> supplier) {
        this.runtimeRefusal = supplier;
    }

    /**
     * Used by start(); tick and advance do not throw but simply stop when a refusal is present.
     */
    private void requireRuntime() {
        String refusal = runtimeRefusal.get();
        if (refusal != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, refusal);
        }
    }

    /**
     * Builds the tag reader and condition evaluator, takes a new epoch, then repairs live rows
     * before any tick can run.
     */
    Engine(InstanceStore store, StepRegistry registry, Services services, java.time.Clock clock,
           Executor executor, boolean development, java.util.function.Function<UUID, String> secrets) {
        this.store = store;
        this.registry = registry;
        this.services = services;
        this.clock = clock;
        this.executor = executor;
        this.development = development;
        this.secrets = secrets;
        this.conditions = new Conditions(services.functions());
        this.tags = new Tags(services, clock);
        // The epoch is taken before recover() so that rows repaired here are scheduled under this
        // engine's generation.
        this.epoch = store.takeEpoch();
        recover();
    }

    /// The shared tag reader.
    Tags tags() {
        return tags;
    }

    /// Epoch of this incarnation; rows of other epochs are not advanced here.
    long epoch() {
        return epoch;
    }

    /**
     * Parsing happens here, once per revision; a body that does not parse throws and leaves the
     * previous revision registered.
     */
    void chart(UUID id, String revision, String body) {
        charts.put(id, new Chart(id, revision, body, ChartDef.parse(body)));
    }

    /**
     * Instances already running keep going, because defOf falls back to the body stored in their
     * row.
     */
    void chartRetired(UUID id) {
        charts.remove(id);
    }

    Chart chart(UUID id) {
        return charts.get(id);
    }

    /**
     * A snapshot, so callers cannot add or remove charts behind the engine.
     */
    Map<UUID, Chart> charts() {
        return Map.copyOf(charts);
    }

    // --- recovery ---

    /// Repair what a gateway that died mid-step left behind. Pure steps run
    /// again; in-flight effects become `INDETERMINATE` and wait for a human,
    /// because the engine cannot know whether a world effect happened.
    private void recover() {
        Instant now = clock.instant();
        for (InstanceStore.Row row : store.live()) {
            try {
                // Each row is repaired on its own and written once at most; tokens are changed in
                // this list and rendered back at the end.
                List<Token> tokens = Token.parse(row.tokens());
                List<InstanceStore.Effect> effects = new ArrayList<>();
                List<InstanceStore.Event> events = new ArrayList<>();
                // Set when any token had an effect in flight; the whole instance then goes to
                // ATTENTION and is not scheduled.
                boolean attention = false;

                ChartDef def = defOf(row);
                for (Token t : tokens) {
                    // A pure step entered before the crash is entered again.
                    // A compensation token with an effect follows the same rule.
                    if (t.status != Token.Status.RUNNING
                            && !(t.status == Token.Status.COMPENSATE && t.effectId != null)) {
                        continue;
                    }
                    // A step that cannot be resolved counts as not pure, so such a token is left
                    // as it was rather than re-run.
                    ChartDef.Step step = def == null ? null : def.step(t.step);
                    // For a compensation token the kind is that of the compensating step, since
                    // that is what was executing.
                    StepType type = step == null ? null : registry.type(kindOf(def, step, t));
                    boolean pure = type != null && type.descriptor().effect() == StepType.Effect.PURE;
                    // Only a token holding an effect id can have been mid-effect; both forward
                    // RUNNING tokens of EFFECT steps and dispatched compensation tokens carry one.
                    InstanceStore.Effect effect = t.effectId == null ? null : store.effect(t.effectId);
                    // A pure token is set back to WAITING_STEP with retryAt now, so run() executes
                    // it again with the same attempt and effect id on the first advance; so is a
                    // token of an unregistered kind with no effect row, which run() then parks.
                    if ((pure || (step != null && type == null && effect == null))
                            && t.status == Token.Status.RUNNING) {
                        t.status = Token.Status.WAITING_STEP;
                        t.retryAt = now;
                        events.add(new InstanceStore.Event(
                                0, now, "restart", t.step, null, "pure step runs again"));
                        continue;
                    }
                    // An effect in flight cannot survive the process.
                    if (effect != null && effect.state().equals("DISPATCHED")) {
                        // The effect keeps its receipt; the instance will not move until
                        // reconcile() records what the operator found.
                        effects.add(withState(effect, "INDETERMINATE", effect.receipt(),
                                "The gateway restarted while the effect was in flight", now, null));
                        attention = true;
                        events.add(new InstanceStore.Event(0, now, "attention", t.step, null,
                                "effect in flight at restart is indeterminate"));
                    }
                }
                // Rows with nothing in flight are not written, so a clean restart changes no rows.
                if (!attention && events.isEmpty()) {
                    continue;
                }
                // ATTENTION wins over the stored state, and nextDue becomes null so tick never
                // picks the row; otherwise nextDue is now and the re-run happens at once.
                WorkflowService.State state = attention ? WorkflowService.State.ATTENTION : row.state();
                store.checkpoint(row.with(state, row.variables(), Token.render(tokens), row.transitions(),
                        now, null, row.error(), row.pauseRequested(), row.cancelRequested(), row.pausedAt(),
                        row.skipBreakpoint(), row.outcome(),
                        attention ? null : now), effects, events);
            } catch (RuntimeException failure) {
                // A row that cannot be parsed or repaired is logged and skipped so the others are
                // still recovered.
                LOG.log(System.Logger.Level.WARNING, "Instance " + row.id()
                        + " not recovered", failure);
            }
        }
    }

    // --- driving ---

    /// One tick: advance every instance whose token is due, up to the
    /// parallelism of the executor, then fire due chart triggers.
    void tick() {
        // A refusal or a closed engine skips both instance work and chart triggers for this tick.
        if (!running || runtimeRefusal.get() != null) {
            return;
        }
        Instant now = clock.instant();
        // At most DUE_BATCH rows per tick; the rest remain due and are taken on later ticks.
        for (UUID id : store.due(now, epoch, DUE_BATCH)) {
            // An instance still being advanced from an earlier tick is skipped rather than run
            // twice in parallel.
            if (inFlight.putIfAbsent(id, Boolean.TRUE) != null) {
                continue;
            }
            // Failures are logged per instance, and the finally block always frees the id so the
            // next tick can schedule it again.
            executor.execute(() -> {
                try {
                    advance(id);
                } catch (RuntimeException failure) {
                    LOG.log(System.Logger.Level.ERROR, "Instance " + id + " failed to advance", failure);
                } finally {
                    inFlight.remove(id);
                }
            });
        }
        // Triggers run on the calling thread after the due rows have been handed off.
        triggers(now);
    }

    /// Fire `RUN_ALWAYS` and scheduled triggers that are due. A start that
    /// fails is logged and re-checked on the next tick.
    private void triggers(Instant now) {
        // Live counts are read once per tick, so a RUN_ALWAYS chart started here is not seen as
        // live until the next tick.
        Map<UUID, Long> live = store.liveCounts();
        for (Chart chart : charts.values()) {
            ChartDef def = chart.def();
            if (!def.enabled()) {
                continue;
            }
            try {
                // A RUN_ALWAYS chart is restarted only when no instance of it is live.
                if (def.mode() == ChartDef.Mode.RUN_ALWAYS
                        && live.getOrDefault(chart.id(), 0L) == 0) {
                    Instant ended = store.lastEnded(chart.id());
                    // Example: restartDelayMs 5000 and the last run ended at 10:00:00; at 10:00:04
                    // the restart time is still after now and nothing starts, at 10:00:05 it is
                    // not after now and a run starts. A chart that never ran starts at once.
                    if (ended == null || !ended.plusMillis(def.restartDelayMs()).isAfter(now)) {
                        start(chart.id(), "{}", StepRegistry.MODULE_ACTOR, null, null, 0);
                    }
                }
                if (def.schedule() != null) {
                    // The store remembers the last slot that fired; the next slot is computed from
                    // it, not from now.
                    Instant last = store.lastSlot(chart.id());
                    if (last == null) {
                        // Anchor the schedule at first sight instead of
                        // starting at once.
                        store.slot(chart.id(), now);
                        continue;
                    }
                    Schedule schedule = def.schedule();
                    // Only one slot fires per tick, so after a long pause the missed slots are
                    // caught up one per tick, each with its own start.
                    Instant slot = schedule.next(last).orElse(null);
                    if (slot != null && !slot.isAfter(now)) {
                        // The slot is recorded before the start, so it fires once.
                        store.slot(chart.id(), slot);
                        start(chart.id(), "{}", StepRegistry.MODULE_ACTOR, null, null, 0);
                    }
                }
            } catch (Failure failure) {
                // Only Failure is caught; the slot stays recorded, so a scheduled start that
                // failed is not retried for that slot.
                LOG.log(System.Logger.Level.WARNING,
                        "Chart " + chart.id() + " not started: " + failure.getMessage());
            }
        }
    }

    /// Hold every tag the chart reads or writes to the starting operator.
    private void holdAtStart(ChartDef def, UUID startedBy) {
        // Without a hold set for the operator nothing is held.
        Set<String> heldTo = tags.heldTo(startedBy);
        if (heldTo == null) return;
        for (ChartDef.Step step : def.steps()) {
            // Writes and reads are told apart so Tags.hold gets the direction; every other step
            // kind is skipped.
            boolean writing = step.kind().equals("com.rennerio.scadaops/write-tags");
            Map<String, String> paths;
            try {
                if (writing) {
                    // For writes the keys of the parsed assignment are the tag paths.
                    paths = BuiltInSteps.parseAssign(step.settingsJson(), "writes", false);
                } else if (step.kind().equals("com.rennerio.scadaops/read-tags")) {
                    paths = new LinkedHashMap<>();
                    // For reads the values are the tag paths; they are copied into a map keyed by
                    // path so both kinds of step are walked the same way below.
                    for (String path : BuiltInSteps.parseAssign(step.settingsJson(), "reads")
                            .values()) {
                        paths.put(path, path);
                    }
                } else {
                    continue;
                }
            } catch (RuntimeException unparsed) {
                continue;                        // unreadable settings hold nothing
            }
            for (String path : paths.keySet()) {
                SignalDescriptor d;
                try {
                    // A path that does not resolve is skipped rather than failing the start.
                    d = tags.describe(path);
                } catch (Failure unresolved) {
                    continue;                    // an unresolved path holds nothing
                }
                Tags.hold(d, path, heldTo, writing);
            }
        }
    }

    /// Start a run of a chart. A call step passes its instance as the parent
    /// together with the child's call depth.
    UUID start(UUID chartId, String variablesJson, UUID startedBy, UUID parentId,
               String parentToken, int depth) {
        // Top-level and trigger starts pass no input tags.
        return start(chartId, variablesJson, startedBy, parentId, parentToken, depth, Map.of());
    }

    UUID start(UUID chartId, String variablesJson, UUID startedBy, UUID parentId,
               String parentToken, int depth, Map<String, Set<UUID>> inputTags) {
        // Checks run in order: runtime refusal, chart present, chart enabled, call depth, then the
        // variables; any of them throws before a row exists.
        requireRuntime();
        Chart chart = charts.get(chartId);
        if (chart == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No chart " + chartId);
        }
        ChartDef def = chart.def();
        if (!def.enabled()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The chart is disabled");
        }
        // Depth 0 is a top-level run. Example: maxCallDepth 2 allows a depth-2 child and refuses
        // depth 3 with CAPACITY_EXHAUSTED.
        if (depth > def.maxCallDepth()) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "Call depth " + depth + " exceeds the chart's limit");
        }
        // Unknown or ill-typed variables throw here, naming the variable.
        Variables variables = initialVariables(def, variablesJson);
        // A child's inputs arrive carrying the tags that produced them.
        for (Map.Entry<String, Set<UUID>> e : inputTags.entrySet()) {
            // Tags are attached only to declared variables; input tags for a name the chart does
            // not declare are dropped.
            if (variables.containsKey(e.getKey())) {
                variables.tag(e.getKey(), e.getValue());
            }
        }
        // Holds are placed before the row is written, so they cover the run from its first step.
        holdAtStart(def, startedBy);
        Instant now = clock.instant();
        UUID id = UUID.randomUUID();
        // The run starts with a single token at the entry step.
        Token entry = Token.fresh(def.entryStep(), now);
        // The row starts RUNNING at checkpoint 0 and zero transitions, under this engine's epoch,
        // with the breakpoint list "[]" and nextDue now, so the next tick picks it up.
        InstanceStore.Row row = new InstanceStore.Row(id, chartId, def.name(), chart.revision(),
                chart.body(), WorkflowService.State.RUNNING, renderVariables(variables),
                Token.render(List.of(entry)), parentId, parentToken, depth, 0, epoch, 0, startedBy,
                now, now, null, null, false, false, null, "[]", null, null, now);
        store.insert(row);
        // The started event is written by a separate checkpoint after the insert; a child's event
        // names its parent.
        store.checkpoint(row, List.of(), List.of(new InstanceStore.Event(
                0, now, "started", def.entryStep(), null,
                parentId == null ? null : "child of " + parentId)));
        return id;
    }

    /// Queue a signal for an instance's waiting step. A `signalId` given by
    /// the caller is used as the signal's identity; otherwise one is generated.
    /// Returns whether the store accepted the signal.
    boolean signal(UUID instanceId, String name, String payloadJson, String signalId) {
        // Throws NOT_FOUND or CONFLICT for a missing or ended instance before anything is checked.
        InstanceStore.Row row = live(instanceId);
        if (!ChartDef.ID.matcher(name).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Signal name must match " + ChartDef.ID.pattern());
        }
        // A missing payload is stored as the JSON literal null.
        String payload = payloadJson == null ? "null" : payloadJson;
        // The payload is bounded at 64 * 1024 and must parse as JSON before anything is stored.
        TypedValue.text(payload, 64 * 1024);
        Json.parse(payload);
        // A caller-supplied id lets the same signal be sent again under one identity; the id is
        // bounded at 128.
        String id = signalId == null || signalId.isBlank() ? UUID.randomUUID().toString() : signalId;
        TypedValue.text(id, 128);
        // Only a signal the store accepts is written to the history.
        boolean accepted = store.signal(row.id(), id, name, payload, clock.instant());
        if (accepted) {
            note(instanceId, "signal-sent", by("signal " + name));
        }
        return accepted;
    }

    // --- the authoring view's provenance ---

    // The caller of the current request, for the event log.
    private final ThreadLocal<UUID> actor = new ThreadLocal<>();
    static final String DENIED = "ACCESS_DENIED";

    /// Run `request` with `who` recorded as the actor of any audited action it takes.
    @SuppressWarnings("overloads")
    <T> T as(UUID who, java.util.function.Supplier<T> request) {
        // The actor is removed in finally so a pooled thread does not carry it into the next
        // request.
        actor.set(who);
        try {
            return request.get();
        } finally {
            actor.remove();
        }
    }

    /// Append the current actor, if any, to an audit `detail`.
    private String by(String detail) {
        // Outside as() no actor is set and the detail is returned unchanged, even when it is null.
        UUID who = actor.get();
        if (who == null) {
            return detail;
        }
        // Example: by("signal open") gives "signal open by <uuid>", and by(null) gives "by
        // <uuid>".
        return (detail == null ? "" : detail + " ") + "by " + who;
    }

    /// Record an audit event on an instance outside a step.
    private void note(UUID instanceId, String kind, String detail) {
        // The row is read fresh so the event checkpoint does not write back an older copy; a
        // vanished row records nothing.
        InstanceStore.Row fresh = store.find(instanceId);
        if (fresh == null) {
            return;
        }
        store.checkpoint(fresh, List.of(),
                List.of(new InstanceStore.Event(0, clock.instant(), kind, null, null, detail)));
    }

    /// Request a pause: the instance stops once no world effect is in flight.
    void pause(UUID instanceId) {
        // Ended or missing instances throw; a compensating one cannot pause because compensation
        // must finish.
        InstanceStore.Row row = live(instanceId);
        if (row.state() == WorkflowService.State.COMPENSATING) {
            throw new Failure(Failure.Code.CONFLICT, "A compensating instance cannot pause");
        }
        // Only the flag is set here; step() enters PAUSED once no token is RUNNING, and a null
        // breakpoint list is passed because only breakpoints() supplies one.
        store.request(row.id(), true, row.cancelRequested(), null);
        note(instanceId, "pause-requested", by(null));
    }

    /**
     * Only a PAUSED instance can be resumed; ATTENTION needs reconcile() instead.
     */
    void resume(UUID instanceId) {
        InstanceStore.Row row = live(instanceId);
        if (row.state() != WorkflowService.State.PAUSED) {
            throw new Failure(Failure.Code.CONFLICT, "The instance is " + row.state());
        }
        Instant now = clock.instant();
        // pauseRequested is cleared, pausedAt becomes null and its old value becomes
        // skipBreakpoint, so a run stopped at a breakpoint enters that step once without stopping
        // again; nextDue now schedules it at once.
        store.checkpoint(row.with(WorkflowService.State.RUNNING, row.variables(), row.tokens(),
                row.transitions(), now, null, row.error(), false, row.cancelRequested(),
                null, row.pausedAt(), row.outcome(), now),
                List.of(), List.of(new InstanceStore.Event(
                0, now, "resumed", row.pausedAt(), null, by(null))));
    }

    /// Request cancellation: compensation still runs, and children are
    /// cancelled along with the parent.
    void cancel(UUID instanceId) {
        // Allowed in any live state; the actual cancel happens in step() once no effect is in
        // flight.
        InstanceStore.Row row = live(instanceId);
        // The pause flag is passed as false here.
        store.request(row.id(), false, true, null);
        Instant now = clock.instant();
        // The row is read again after the request, so the event checkpoint carries the cancel flag
        // just set instead of the copy read before it.
        InstanceStore.Row fresh = store.find(instanceId);
        store.checkpoint(fresh, List.of(), List.of(new InstanceStore.Event(
                0, now, "cancel-requested", null, null, by(null))));
    }

    /// Declare or clear breakpoints while the instance is alive.
    void breakpoints(UUID instanceId, List<String> steps) {
        // Every id must name a step of the definition this instance runs; one unknown id rejects
        // the whole list.
        InstanceStore.Row row = live(instanceId);
        ChartDef def = defOf(row);
        for (String s : steps) {
            if (def.step(s) == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No step '" + s + "'");
            }
        }
        // The list is stored as a JSON array; enter() reads it each time a step is entered.
        store.request(row.id(), row.pauseRequested(), row.cancelRequested(), Json.render(List.copyOf(steps)));
    }

    /// Resolve an indeterminate effect or a failed compensation. The gateway
    /// cannot know whether a world effect happened, so the operator's answer
    /// is recorded verbatim.
    void reconcile(UUID instanceId, UUID effectId, String outcome, String note) {
        // Preconditions in order: the instance is live, it is in ATTENTION, the effect belongs to
        // it, the effect awaits a decision, and the outcome is DONE, FAILED or RETRY.
        InstanceStore.Row row = live(instanceId);
        if (row.state() != WorkflowService.State.ATTENTION) {
            throw new Failure(Failure.Code.CONFLICT,
                    "The instance is " + row.state() + ", not waiting for a decision");
        }
        InstanceStore.Effect effect = store.effect(effectId);
        if (effect == null || !effect.instanceId().equals(instanceId)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No effect " + effectId + " of this instance");
        }
        if (!effect.state().equals("INDETERMINATE") && !effect.state().equals("COMPENSATION_FAILED")) {
            throw new Failure(Failure.Code.CONFLICT, "Effect is " + effect.state());
        }
        if (!Set.of("DONE", "FAILED", "RETRY").contains(outcome)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "outcome must be DONE, FAILED or RETRY");
        }
        Instant now = clock.instant();
        // The token is found by its current effect id; if several matched, the last one in list
        // order is used.
        List<Token> tokens = Token.parse(row.tokens());
        Token token = null;
        for (Token t : tokens) {
            if (effectId.equals(t.effectId)) {
                token = t;
            }
        }
        if (token == null) {
            throw new Failure(Failure.Code.CONFLICT, "No token waits on this effect");
        }
        List<InstanceStore.Event> events = new ArrayList<>();
        String noteText = note == null ? "" : note;
        WorkflowService.State state;
        InstanceStore.Effect updated;
        // Forward effects and compensation effects resolve differently; the effect's own flag
        // decides.
        if (!effect.compensation()) {
            // DONE moves the token on to its transitions.
            // RETRY puts the token back to run the step again — the honest
            // outcome when the operator verified that nothing happened.
            switch (outcome) {
                // The step counts as done without running again; no step output variables are
                // written by this path.
                case "DONE" -> {
                    updated = withState(effect, "DONE", effect.receipt(), null, now,
                            "reconciled as done: " + noteText);
                    token.status = Token.Status.AT_TRANSITION;
                    state = WorkflowService.State.RUNNING;
                }
                case "RETRY" -> {
                    // The effect row is kept as FAILED for the record, and the token enters the
                    // step again with a new effect id.
                    updated = withState(effect, "FAILED", effect.receipt(),
                            "reconciled: did not take effect", now, noteText);
                    // The attempt count is not reset, so this retry still counts towards the
                    // step's retries if later attempts fail.
                    token.status = Token.Status.ENTERING;
                    token.effectId = null;
                    state = WorkflowService.State.RUNNING;
                }
                default -> {
                    // Marked FAILED rather than DONE, so beginCompensation does not plan a
                    // compensation for it.
                    InstanceStore.Effect failedEffect = withState(effect, "FAILED", effect.receipt(),
                            "reconciled as failed", now, noteText);
                    state = WorkflowService.State.RUNNING;
                    events.add(new InstanceStore.Event(0, now, "reconciled", token.step, null,
                            outcome + " " + noteText));
                    // The decision is written first with the instance back in RUNNING, so fail()
                    // starts from that checkpoint.
                    InstanceStore.Row checkpointed = store.checkpoint(rowWith(row, state,
                            row.variables(), tokens, now, null, row.error(), row.pausedAt(),
                            row.skipBreakpoint(), row.outcome(), now),
                            List.of(failedEffect), events);
                    // Tokens are parsed again from the returned row so fail() works on the state
                    // just stored.
                    fail(checkpointed, defOf(row), Token.parse(checkpointed.tokens()),
                            variablesOf(checkpointed),
                            "Step " + token.step + " failed (reconciled)", now);
                    return;
                }
            }
        } else {
            // An abandoned compensation is recorded as COMPENSATION_FAILED
            // and compensation goes on with the remaining effects.
            switch (outcome) {
                // Removing the token lets compensate() move on to the next effect in the plan.
                case "DONE" -> {
                    updated = withState(effect, "DONE", effect.receipt(), null, now,
                            "reconciled as done: " + noteText);
                    tokens.remove(token);
                }
                case "RETRY" -> {
                    updated = withState(effect, "FAILED", effect.receipt(), "reconciled: retry",
                            now, noteText);
                    // Resetting the attempt gives the compensation a full
                    // MAX_COMPENSATION_ATTEMPTS again, and retryAt now makes it due at once.
                    token.attempt = 0;
                    token.effectId = null;
                    token.retryAt = now;
                }
                default -> {
                    // The effect's previous error is kept, and the operator's note is recorded as
                    // abandoned.
                    updated = withState(effect, "COMPENSATION_FAILED", effect.receipt(),
                            effect.error(), now, "abandoned: " + noteText);
                    tokens.remove(token);
                }
            }
            // Every compensation decision returns the instance to COMPENSATING so the remaining
            // plan runs.
            state = WorkflowService.State.COMPENSATING;
        }
        events.add(new InstanceStore.Event(0, now, "reconciled", token.step, null, outcome + " " + noteText));
        // nextDue now schedules the instance on the next tick.
        store.checkpoint(rowWith(row, state, row.variables(), tokens, now, null, row.error(),
                row.pausedAt(), row.skipBreakpoint(), row.outcome(), now), List.of(updated), events);
    }

    /// Migrate an instance to the chart's current revision. Allowed only
    /// when every token waits at a step with the same ID and kind, no effect
    /// is in flight, and every variable the instance holds still fits;
    /// everything else refuses with the reasons.
    void migrate(UUID instanceId) {
        // Migration is refused for a chart that is gone, an instance already on the current
        // revision, or one that is compensating.
        InstanceStore.Row row = live(instanceId);
        Chart chart = charts.get(row.chartId());
        if (chart == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "The chart no longer exists");
        }
        if (chart.revision().equals(row.revision())) {
            throw new Failure(Failure.Code.CONFLICT, "The instance already runs the current revision");
        }
        if (row.state() == WorkflowService.State.COMPENSATING) {
            throw new Failure(Failure.Code.CONFLICT, "A compensating instance cannot migrate");
        }
        ChartDef old = defOf(row);
        ChartDef fresh = chart.def();
        List<String> reasons = new ArrayList<>();
        // All reasons are collected before refusing, so the operator sees every obstacle at once.
        for (Token t : Token.parse(row.tokens())) {
            ChartDef.Step was = old.step(t.step);
            ChartDef.Step now = fresh.step(t.step);
            if (now == null) {
                reasons.add("step '" + t.step + "' no longer exists");
            } else if (was != null && !was.kind().equals(now.kind())) {
                reasons.add("step '" + t.step + "' changed kind from " + was.kind() + " to " + now.kind());
            }
            // A RUNNING token means a step call was in progress.
            if (t.status == Token.Status.RUNNING) {
                reasons.add("step '" + t.step + "' has an effect in flight");
            }
        }
        Map<String, TypedValue> variables = variablesOf(row);
        // Only variables the new revision declares are compared; a stored NULL fits any type.
        for (Map.Entry<String, ChartDef.Variable> e : fresh.variables().entrySet()) {
            TypedValue current = variables.get(e.getKey());
            if (current != null && current.type() != TypedValue.Kind.NULL
                    && current.type() != e.getValue().type()) {
                reasons.add("variable '" + e.getKey() + "' changed type from " + current.type()
                        + " to " + e.getValue().type());
            }
        }
        if (!reasons.isEmpty()) {
            throw new Failure(Failure.Code.CONFLICT, "Unsafe migration: " + String.join("; ", reasons));
        }
        // New variables take their declared defaults.
        for (Map.Entry<String, ChartDef.Variable> e : fresh.variables().entrySet()) {
            // Variables the instance already holds keep their values and tags; only newly declared
            // ones get their default.
            if (!variables.containsKey(e.getKey())) {
                variables.put(e.getKey(), defaultValue(e.getValue()));
            }
        }
        Instant now = clock.instant();
        // Tokens are carried over unchanged; the event shows the first 12 characters of the old
        // and new revision.
        store.migrate(row.id(), chart.revision(), chart.body(), renderVariables(variables), row.tokens(),
                new InstanceStore.Event(0, now, "migrated", null, null,
                        row.revision().substring(0, 12) + " -> " + chart.revision().substring(0, 12)));
        // Step instances built from the old revision's settings are closed and made again on use.
        closeSteps(row.id());
    }

    List<WorkflowService.Summary> instances(UUID chartId, boolean endedToo, int limit) {
        List<WorkflowService.Summary> out = new ArrayList<>();
        // The limit is clamped to 1..500, so 0 becomes 1 and 10000 becomes 500.
        for (InstanceStore.Row r : store.list(chartId, endedToo, Math.min(Math.max(limit, 1), 500))) {
            out.add(r.summary());
        }
        return out;
    }

    Map<UUID, Long> liveCounts() {
        return store.liveCounts();
    }

    Instant lastEnded(UUID chartId) {
        return store.lastEnded(chartId);
    }

    Map<String, Object> inspect(UUID instanceId) {
        return inspect(instanceId, null);
    }

    /// The roles a caller reads with, as an operator or a module call.
    Set<String> viewer(UUID actor, boolean moduleCall) {
        return tags.viewer(actor, moduleCall);
    }

    /**
     * Ended instances can be inspected too; the roles decide which tagged values are hidden, and
     * the one-argument form passes null.
     */
    Map<String, Object> inspect(UUID instanceId, Set<String> roles) {
        InstanceStore.Row row = store.find(instanceId);
        if (row == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No instance " + instanceId);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("instanceId", row.id().toString());
        out.put("chartId", row.chartId().toString());
        out.put("chartName", row.chartName());
        out.put("chartRevision", row.revision());
        // currentRevision lets a viewer compare the instance's revision with the chart's latest.
        Chart current = charts.get(row.chartId());
        out.put("currentRevision", current == null ? null : current.revision());
        out.put("state", row.state().name());
        out.put("startedBy", row.startedBy().toString());
        out.put("startedAt", row.startedAt().toString());
        out.put("updatedAt", row.updatedAt().toString());
        out.put("endedAt", row.endedAt() == null ? null : row.endedAt().toString());
        out.put("parentId", row.parentId() == null ? null : row.parentId().toString());
        // Every number in this view is a BigDecimal.
        out.put("depth", BigDecimal.valueOf(row.depth()));
        out.put("transitions", BigDecimal.valueOf(row.transitions()));
        out.put("checkpoint", BigDecimal.valueOf(row.seq()));
        out.put("epoch", BigDecimal.valueOf(row.epoch()));
        out.put("error", row.error());
        out.put("outcome", row.outcome());
        out.put("pauseRequested", row.pauseRequested());
        out.put("cancelRequested", row.cancelRequested());
        out.put("pausedAt", row.pausedAt());
        out.put("breakpoints", Json.parse(row.breakpoints()));
        // A variable produced through a tag the viewer may not see is shown
        // with a null value and an `access` marker.
        Variables values = variablesOf(row);
        // All tags of all variables are checked in one call to the tag reader.
        Set<UUID> denied = tags.denied(values.allTags(), roles);
        Map<String, Object> variables = new LinkedHashMap<>();
        for (Map.Entry<String, TypedValue> e : values.entrySet()) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("type", e.getValue().type().name());
            // A variable with any denied tag keeps its type but hides its value and is marked
            // ACCESS_DENIED.
            if (deniedAny(values.tagsOf(e.getKey()), denied)) {
                v.put("value", null);
                v.put("access", DENIED);
            } else {
                v.put("value", Values.json(e.getValue()));
            }
            variables.put(e.getKey(), v);
        }
        out.put("variables", variables);
        List<Object> tokens = new ArrayList<>();
        for (Token t : Token.parse(row.tokens())) {
            tokens.add(t.json());
        }
        out.put("tokens", tokens);
        List<Object> effects = new ArrayList<>();
        // Every effect of the instance is listed, forward and compensation, with its receipt
        // parsed back from JSON.
        for (InstanceStore.Effect e : store.effects(instanceId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("effectId", e.id().toString());
            m.put("stepId", e.stepId());
            m.put("attempt", BigDecimal.valueOf(e.attempt()));
            m.put("kind", e.kind());
            m.put("compensation", e.compensation());
            m.put("state", e.state());
            m.put("receipt", e.receipt() == null ? null : Json.parse(e.receipt()));
            m.put("error", e.error());
            m.put("note", e.note());
            m.put("dispatchedAt", e.dispatchedAt().toString());
            m.put("endedAt", e.endedAt() == null ? null : e.endedAt().toString());
            effects.add(m);
        }
        out.put("effects", effects);
        List<Object> children = new ArrayList<>();
        for (InstanceStore.Row c : store.children(instanceId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("instanceId", c.id().toString());
            m.put("chartName", c.chartName());
            // parentToken has the form "<tokenId>/<stepId>", so the part after the first slash is
            // the calling step's id.
            m.put("stepId", c.parentToken() == null ? null : c.parentToken().split("/", 2)[1]);
            m.put("state", c.state().name());
            children.add(m);
        }
        out.put("children", children);
        out.put("pendingSignals", BigDecimal.valueOf(store.pendingSignals(instanceId)));
        // The embedded history is the first 200 events, redacted for the same roles.
        out.put("history", history(instanceId, 0, 200, roles));
        return out;
    }

    /// `true` if any of `ids` is denied to the viewer.
    private static boolean deniedAny(Set<UUID> ids, Set<UUID> denied) {
        for (UUID id : ids) {
            if (denied.contains(id)) {
                return true;
            }
        }
        return false;
    }

    List<Object> history(UUID instanceId, long after, int limit) {
        return history(instanceId, after, limit, null);
    }

    List<Object> history(UUID instanceId, long after, int limit, Set<String> roles) {
        // The limit is clamped to 1..500 like instances(), and only events after seq `after` are
        // returned.
        List<InstanceStore.Event> events = store.history(instanceId, after, Math.min(Math.max(limit, 1), 500));
        Set<UUID> from = new LinkedHashSet<>();
        for (InstanceStore.Event e : events) {
            from.addAll(logTags(e));
        }
        // Denied tags are resolved once for the whole page rather than per event.
        Set<UUID> denied = tags.denied(from, roles);
        List<Object> out = new ArrayList<>();
        for (InstanceStore.Event e : events) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("seq", BigDecimal.valueOf(e.seq()));
            m.put("time", e.time().toString());
            m.put("kind", e.kind());
            m.put("stepId", e.stepId());
            // The tag list a log step recorded is not an addressable target.
            boolean log = "log".equals(e.kind());
            // A log event's target holds its tag list, which is never shown as a target.
            m.put("target", log ? null : e.target());
            // Only log events are redacted; other events show their detail to every viewer.
            if (log && deniedAny(logTags(e), denied)) {
                m.put("detail", null);
                m.put("access", DENIED);
            } else {
                m.put("detail", e.detail());
            }
            out.add(m);
        }
        return out;
    }

    /// Prefix of a log event's target that lists the tags its message read.
    static final String LOG_TAGS = "tags:";

    /**
     * Example: kind "log" with target "tags:<a>, <b>,," yields the two UUIDs a and b; blank pieces
     * are skipped, and a piece that is not a UUID makes UUID.fromString throw.
     */
    private static Set<UUID> logTags(InstanceStore.Event e) {
        if (!"log".equals(e.kind()) || e.target() == null || !e.target().startsWith(LOG_TAGS)) {
            return Set.of();
        }
        Set<UUID> out = new LinkedHashSet<>();
        for (String id : e.target().substring(LOG_TAGS.length()).split(",")) {
            if (!id.isBlank()) {
                out.add(UUID.fromString(id.strip()));
            }
        }
        return out;
    }

    // --- the advance loop ---

    /// Advance one instance until it must wait (for time, an effect, or a
    /// signal) or ends, taking at most `UNITS_PER_ADVANCE` units of work.
    void advance(UUID id) {
        // The row is re-read at the start of every unit, so each unit works from the last
        // checkpoint, and close or a runtime refusal stops the loop between units.
        for (int unit = 0; unit < UNITS_PER_ADVANCE && running && runtimeRefusal.get() == null; unit++) {
            InstanceStore.Row row = store.find(id);
            // An ended or deleted instance needs no more work.
            if (row == null || row.ended()) {
                return;
            }
            if (row.epoch() != epoch) {
                // A row of another epoch belongs to another engine
                // generation; advancing it here would split the brain.
                LOG.log(System.Logger.Level.WARNING, "Instance " + id
                        + " belongs to epoch " + row.epoch() + "; this engine is " + epoch);
                return;
            }
            ChartDef def;
            try {
                // A body that does not parse stops this instance only; it stays due and is logged
                // again on later ticks.
                def = defOf(row);
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.ERROR, "Instance " + id
                        + " has an unreadable chart body: " + failure.getMessage());
                return;
            }
            // A false result means the instance now waits, so the remaining units are not spent.
            boolean progressed = step(row, def);
            if (!progressed) {
                return;
            }
        }
    }

    /// Take at most one durable unit of work. Returns whether another unit
    /// is worth taking.
    private boolean step(InstanceStore.Row row, ChartDef def) {
        Instant now = clock.instant();
        List<Token> tokens = Token.parse(row.tokens());
        Map<String, TypedValue> variables = variablesOf(row);

        // Cooperative cancellation: never interrupt a world effect. A cancel
        // while already compensating is a no-op.
        boolean inFlight = tokens.stream().anyMatch(t -> t.status == Token.Status.RUNNING);
        // Cancel is checked before the ATTENTION and PAUSED cases, so it also applies to a waiting
        // or paused instance, with children cancelled first.
        if (row.cancelRequested() && !inFlight
                && row.state() != WorkflowService.State.COMPENSATING) {
            cancelChildren(row.id());
            beginCompensation(row, def, tokens, variables, "CANCELED", row.error(), now, "cancel-requested");
            return true;
        }

        // An instance awaiting reconcile or resume gets nextDue null and is left alone.
        if (row.state() == WorkflowService.State.ATTENTION) {
            rest(row, tokens, variables, null);
            return false;
        }
        if (row.state() == WorkflowService.State.PAUSED) {
            rest(row, tokens, variables, null);
            return false;
        }
        // While compensating only the plan runs; breakpoints, pause and forward tokens are not
        // looked at.
        if (row.state() == WorkflowService.State.COMPENSATING) {
            return compensate(row, def, tokens, variables, now);
        }

        // The pause happens at the unit boundary; rowWith clears pauseRequested because the state
        // is PAUSED, and nextDue null stops scheduling.
        if (row.pauseRequested() && !inFlight) {
            store.checkpoint(rowWith(row, WorkflowService.State.PAUSED, row.variables(), tokens,
                    now, null, row.error(), null, row.skipBreakpoint(), row.outcome(), null),
                    List.of(), List.of(new InstanceStore.Event(0, now, "paused", null, null, null)));
            return false;
        }

        // No tokens left means every branch has ended, so the run completes.
        if (tokens.isEmpty()) {
            end(row, def, variables, WorkflowService.State.COMPLETED, null, now);
            return false;
        }

        // JOIN: all incoming branches meet before it runs.
        if (mergeJoins(def, tokens, now)) {
            // Merging counts as progress and uses a unit of its own before any token runs.
            checkpoint(row, def, tokens, variables, row.transitions(), now, List.of(),
                    List.of(new InstanceStore.Event(0, now, "join", null, null, null)));
            return true;
        }

        // The first due token in order goes next.
        boolean poked = Instant.EPOCH.equals(row.nextDue());
        // When poked and no token is due, the first runnable token is taken even if its retry time
        // lies ahead, so for example a child's end wakes a call step waiting on its poll.
        Token token = pick(tokens, now);
        if (token == null && poked) {
            token = pick(tokens, null);
        }
        if (token == null) {
            // Nothing is due: only the next due time is recorded and the loop stops.
            rest(row, tokens, variables, nextDue(tokens));
            return false;
        }

        return switch (token.status) {
            case ENTERING, WAITING_KIND -> enter(row, def, tokens, variables, token, now);
            case WAITING_STEP -> run(row, def, tokens, variables, token, now);
            case WAITING -> waiting(row, def, tokens, variables, token, now);
            case AT_TRANSITION -> transition(row, def, tokens, variables, token, now);
            case RUNNING -> {
                // A RUNNING token with instance state RUNNING is a step whose
                // dispatch was lost with the process; run it again.
                token.status = Token.Status.WAITING_STEP;
                yield run(row, def, tokens, variables, token, now);
            }
            default -> {
                rest(row, tokens, variables, nextDue(tokens));
                yield false;
            }
        };
    }

    /// The token to run next: the first runnable token that is due. A `null`
    /// instant selects regardless of due time (after a poke).
    private Token pick(List<Token> tokens, Instant now) {
        // List order, not earliest due time, decides: a later token that is due loses to an
        // earlier one that is also due.
        for (Token t : tokens) {
            switch (t.status) {
                case ENTERING, WAITING_KIND, WAITING_STEP, WAITING, AT_TRANSITION -> {
                    if (now != null && t.retryAt != null && t.retryAt.isAfter(now)) {
                        continue;
                    }
                    return t;
                }
                default -> {}
            }
        }
        return null;
    }

    /**
     * Example: tokens due at 10:05 and 10:02 give 10:02; a token with no retryAt gives EPOCH;
     * join-waiting and RUNNING tokens are ignored, and with none left the result is null.
     */
    private static Instant nextDue(List<Token> tokens) {
        Instant due = null;
        for (Token t : tokens) {
            if (t.status == Token.Status.WAITING_JOIN || t.status == Token.Status.RUNNING) {
                continue;
            }
            Instant at = t.retryAt == null ? Instant.EPOCH : t.retryAt;
            if (due == null || at.isBefore(due)) {
                due = at;
            }
        }
        return due;
    }

    /// Record the next due time, writing only when it changed.
    private void rest(InstanceStore.Row row, List<Token> tokens,
                      Map<String, TypedValue> variables, Instant due) {
        // Equal due times skip the write, so polling steps that find nothing new cost no
        // checkpoint.
        if (java.util.Objects.equals(row.nextDue(), due)) {
            return;
        }
        // updatedAt is kept because only scheduling changed; the stored variables are written
        // back, while the in-memory tokens carry the new retry times.
        store.checkpoint(rowWith(row, row.state(), row.variables(), tokens, row.updatedAt(),
                null, row.error(), row.pausedAt(), row.skipBreakpoint(),
                row.outcome(), due), List.of(), List.of());
    }

    /**
     * Waiting tokens are grouped by join step in list order, and at most one join is merged per
     * call.
     */
    private boolean mergeJoins(ChartDef def, List<Token> tokens, Instant now) {
        Map<String, List<Token>> waiting = new LinkedHashMap<>();
        for (Token t : tokens) {
            if (t.status == Token.Status.WAITING_JOIN) {
                waiting.computeIfAbsent(t.step, k -> new ArrayList<>()).add(t);
            }
        }
        for (Map.Entry<String, List<Token>> e : waiting.entrySet()) {
            // Incoming edges are counted over the whole chart, so two edges from one step to the
            // join count as two.
            int incoming = 0;
            for (ChartDef.Step s : def.steps()) {
                for (ChartDef.Transition t : s.next()) {
                    if (t.to().equals(e.getKey())) {
                        incoming++;
                    }
                }
            }
            // Example: a join with 3 incoming edges merges when its third token arrives; a join
            // with no incoming edges merges on its first.
            if (e.getValue().size() >= Math.max(incoming, 1)) {
                tokens.removeAll(e.getValue());
                // The waiting tokens are replaced by one fresh token at the join, which enter()
                // then moves straight to AT_TRANSITION.
                Token merged = Token.fresh(e.getKey(), now);
                tokens.add(merged);
                return true;
            }
        }
        return false;
    }

    // --- entering a step ---

    private boolean enter(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                          Map<String, TypedValue> variables, Token token, Instant now) {
        // A token at a step the definition does not have fails the instance and starts
        // compensation.
        ChartDef.Step step = def.step(token.step);
        if (step == null) {
            fail(row, def, tokens, variables,
                    "Step '" + token.step + "' is not in the chart", now);
            return false;
        }
        List<String> breakpoints = breakpointsOf(row);
        // Stopping at a breakpoint writes PAUSED with both pausedAt and skipBreakpoint set to the
        // step id and nextDue null; the skip lets the step be entered once after resume.
        if (breakpoints.contains(step.id()) && !step.id().equals(row.skipBreakpoint())) {
            store.checkpoint(rowWith(row, WorkflowService.State.PAUSED, row.variables(), tokens,
                    now, null, row.error(), step.id(), step.id(), row.outcome(), null), List.of(),
                    List.of(new InstanceStore.Event(0, now, "breakpoint", step.id(), null, null)));
            return false;
        }
        // The breakpoint is consumed once its step is entered.
        String skip = step.id().equals(row.skipBreakpoint()) ? null : row.skipBreakpoint();

        List<InstanceStore.Event> events = new ArrayList<>();
        // Retries re-enter with attempt above 0, and polls for a missing kind re-enter as
        // WAITING_KIND; neither repeats the enter event.
        if (token.attempt == 0 && token.status != Token.Status.WAITING_KIND) {
            events.add(new InstanceStore.Event(0, now, "enter", step.id(), null, step.kind()));
        }

        // Control steps run inside the engine: they take no registry kind, no attempt and no
        // effect row.
        if (BuiltInSteps.CONTROL.contains(step.kind())) {
            // A control step is entered once, so its breakpoint skip is consumed here.
            row = row.with(row.state(), row.variables(), row.tokens(), row.transitions(),
                    row.updatedAt(), row.endedAt(), row.error(), row.pauseRequested(),
                    row.cancelRequested(), row.pausedAt(), skip, row.outcome(), row.nextDue());
            BuiltInSteps.Control control;
            try {
                // Bad settings fail the instance here, before the switch; some kinds read their
                // settings again later.
                control = BuiltInSteps.control(step.kind(), step.settingsJson());
            } catch (IllegalArgumentException | Failure failure) {
                fail(row, def, tokens, variables,
                        "Step " + step.id() + ": " + failure.getMessage(), now);
                return false;
            }
            switch (step.kind()) {
                case "com.rennerio.scadaops/parallel", "com.rennerio.scadaops/join" -> {
                    // Parallel and join move straight to their edges; transition() does the fork
                    // for parallel.
                    token.status = Token.Status.AT_TRANSITION;
                }
                case "com.rennerio.scadaops/delay" -> {
                    token.status = Token.Status.WAITING;
                    // Example: durationMs 30000 sets retryAt to now + 30 s; the deadline is also
                    // kept as text in token data, which waiting() compares against.
                    token.retryAt = now.plusMillis(control.durationMs());
                    token.data.put("until", token.retryAt.toString());
                    events.add(new InstanceStore.Event(0, now, "wait", step.id(), null,
                            "delay " + control.durationMs() + " ms"));
                }
                case "com.rennerio.scadaops/wait-signal" -> {
                    token.status = Token.Status.WAITING;
                    // The first signal check comes one POLL (250 ms) after entering.
                    token.retryAt = now.plus(POLL);
                    token.data.put("signal", control.signal());
                    events.add(new InstanceStore.Event(0, now, "wait", step.id(), null,
                            "signal " + control.signal()));
                }
                case "com.rennerio.scadaops/ask" -> {
                    // Settings validated above; the prompt and answers ride
                    // on the token.
                    BuiltInSteps.Ask ask = BuiltInSteps.ask(step.settingsJson());
                    token.status = Token.Status.WAITING;
                    token.retryAt = now.plus(POLL);
                    // The reply signal is named after the step's ID.
                    token.data.put("signal", step.id());
                    token.data.put("prompt", ask.prompt());
                    token.data.put("answers", ask.answers());
                    events.add(new InstanceStore.Event(0, now, "wait", step.id(), null,
                            "asks: " + ask.prompt()));
                }
                case "com.rennerio.scadaops/call" -> {
                    // This limit comes from the calling chart; start() checks the depth again
                    // against the child chart's own limit.
                    if (row.depth() + 1 > def.maxCallDepth()) {
                        fail(row, def, tokens, variables,
                                "Step " + step.id() + ": call depth " + (row.depth() + 1)
                                        + " exceeds the limit " + def.maxCallDepth(), now);
                        return false;
                    }
                    // Inputs carry the tags they were read through.
                    Map<String, Object> inputs = new LinkedHashMap<>();
                    Map<String, Set<UUID>> inputTags = new LinkedHashMap<>();
                    try {
                        for (Map.Entry<String, String> e : control.inputs().entrySet()) {
                            Set<UUID> seen = new LinkedHashSet<>();
                            // Each input keeps its own tag set, so a child variable carries only
                            // the tags its own input expression read.
                            inputs.put(e.getKey(), Values.json(evaluate(row, e.getValue(),
                                    "step " + step.id(), variables, (Variables) variables, now, seen)));
                            inputTags.put(e.getKey(), seen);
                        }
                    } catch (Failure failure) {
                        fail(row, def, tokens, variables,
                                "Step " + step.id() + ": " + failure.getMessage(), now);
                        return false;
                    }
                    UUID child;
                    try {
                        // The child is started by this instance's operator, and its parent token
                        // "<tokenId>/<stepId>" lets inspect show which step called it.
                        child = start(control.chartId(), Json.render(inputs), row.startedBy(), row.id(),
                                token.id + "/" + step.id(), row.depth() + 1, inputTags);
                    } catch (Failure failure) {
                        // A child that cannot start fails the caller.
                        fail(row, def, tokens, variables,
                                "Step " + step.id() + ": " + failure.getMessage(), now);
                        return false;
                    }
                    token.status = Token.Status.WAITING;
                    token.retryAt = now.plus(POLL);
                    token.data.put("childId", child.toString());
                    events.add(new InstanceStore.Event(0, now, "child-started", step.id(), child.toString(), null));
                }
                case "com.rennerio.scadaops/end" -> {
                    checkpoint(row, def, tokens, variables, row.transitions(), now, List.of(), events);
                    // The row is re-read after the checkpoint so fail() or end() build on the
                    // version just written.
                    InstanceStore.Row fresh = store.find(row.id());
                    if (control.outcome().equals("FAILED")) {
                        fail(fresh, def, tokens, variables,
                                control.message().isEmpty() ? "Ended as failed at " + step.id() : control.message(), now);
                    } else {
                        end(fresh, def, variables, WorkflowService.State.COMPLETED, null, now);
                    }
                    return false;
                }
                default -> throw new IllegalStateException(step.kind());
            }
            checkpoint(row, def, tokens, variables, row.transitions(), now, List.of(), events);
            // Only parallel and join continue in this advance; every waiting kind ends the unit
            // loop so due times take over.
            return token.status == Token.Status.AT_TRANSITION;
        }

        StepType type = registry.type(step.kind());
        if (type == null) {
            // A missing kind parks the instance with a warning recorded once;
            // it is not a failure.
            token.status = Token.Status.WAITING_KIND;
            token.retryAt = now.plus(KIND_POLL);
            // The waitingFor marker keeps the warning to one event however many times the kind is
            // polled.
            if (!"kind".equals(token.text("waitingFor"))) {
                token.data.put("waitingFor", "kind");
                events.add(new InstanceStore.Event(0, now, "wait", step.id(), null,
                        "kind " + step.kind() + " is not registered"));
            }
            checkpoint(row, def, tokens, variables, row.transitions(), now, List.of(), events);
            return false;
        }
        // The marker is cleared once the kind is present, so a later outage warns again.
        token.data.remove("waitingFor");
        // Attempts count from 1; each attempt gets a fresh effect id, so every attempt's effect
        // row is distinct.
        token.attempt++;
        token.effectId = UUID.randomUUID();
        token.status = Token.Status.RUNNING;
        List<InstanceStore.Effect> effects = new ArrayList<>();
        // Only EFFECT steps get a row, in DISPATCHED state; pure steps can always be run again.
        if (type.descriptor().effect() == StepType.Effect.EFFECT) {
            effects.add(new InstanceStore.Effect(token.effectId, row.id(), step.id(), token.attempt,
                    step.kind(), false, "DISPATCHED", null, null, now, null, null));
        }
        // This checkpoint is written before the step runs, so if the process dies mid-call
        // recover() finds the RUNNING token and the DISPATCHED effect.
        InstanceStore.Row checkpointed = store.checkpoint(
                rowWith(row, WorkflowService.State.RUNNING, renderVariables(variables),
                        tokens, now, null, row.error(), row.pausedAt(), skip,
                        row.outcome(), now), effects, events);
        return run(checkpointed, def, tokens, variables, token, now);
    }

    private boolean run(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                        Map<String, TypedValue> variables, Token token, Instant now) {
        ChartDef.Step step = def.step(token.step);
        // The kind is looked up again because run() is also reached straight from a WAITING_STEP
        // token in a later unit.
        StepType type = registry.type(step.kind());
        if (type == null) {
            token.status = Token.Status.WAITING_KIND;
            token.retryAt = now.plus(KIND_POLL);
            checkpoint(row, def, tokens, variables, row.transitions(), now, List.of(), List.of());
            return false;
        }
        boolean effectful = type.descriptor().effect() == StepType.Effect.EFFECT;

        // A step past its timeout fails without a retry.
        if (step.timeoutMs() > 0 && token.enteredAt.plusMillis(step.timeoutMs()).isBefore(now)) {
            // The timeout counts from when the token entered the step, across retries and waits.
            // Example: timeoutMs 5000, entered at 10:00:00, checked at 10:00:06, so it fails; the
            // "timeout" reason disables retries.
            return outcome(row, def, tokens, variables, token, step, effectful,
                    StepInstance.Outcome.failed("Step timed out after " + step.timeoutMs() + " ms"),
                    now, "timeout");
        }
        token.status = Token.Status.RUNNING;
        // The context is built before the instance so every read the step makes is folded into its
        // seen set.
        Tracked context = context(row, step, token, variables, now);
        StepInstance.Outcome outcome;
        try {
            // The cached instance is reused across attempts and waits of this step in this run.
            StepInstance instance = instance(row, def, step, type);
            outcome = instance.run(invocation(step), context);
            if (outcome == null) {
                outcome = StepInstance.Outcome.failed("Step returned no outcome");
            }
        } catch (Failure failure) {
            // For an effectful step an unavailable or timed-out call may or may not have acted, so
            // it is indeterminate; any other Failure, or any Failure of a pure step, is an
            // ordinary failure.
            outcome = effectful && (failure.code() == Failure.Code.UNAVAILABLE
                    || failure.code() == Failure.Code.TIMEOUT)
                    ? StepInstance.Outcome.indeterminate(null, failure.code() + ": " + failure.getMessage())
                    : StepInstance.Outcome.failed(failure.code() + ": " + failure.getMessage());
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Step " + step.id()
                    + " of " + row.id() + " threw", failure);
            outcome = StepInstance.Outcome.failed("Step failed: " + failure.getMessage());
        }
        // The tracked context is passed on so provenance and log targets reflect what this run
        // read.
        return outcome(row, def, tokens, variables, token, step, effectful, outcome, now, null, context);
    }

    private boolean outcome(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                            Map<String, TypedValue> variables, Token token, ChartDef.Step step,
                            boolean effectful, StepInstance.Outcome outcome, Instant now,
                            String why) {
        return outcome(row, def, tokens, variables, token, step, effectful, outcome, now, why, null);
    }

    private boolean outcome(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                            Map<String, TypedValue> variables, Token token, ChartDef.Step step,
                            boolean effectful, StepInstance.Outcome outcome, Instant now,
                            String why, Tracked tracked) {
        List<InstanceStore.Effect> effects = new ArrayList<>();
        List<InstanceStore.Event> events = new ArrayList<>();
        // Pure steps have no effect row, so no effect state is updated for them except in the
        // indeterminate case.
        InstanceStore.Effect effect = effectful ? store.effect(token.effectId) : null;

        switch (outcome.status()) {
            case DONE -> {
                try {
                    // A write that does not fit turns the outcome into a failure; the same reason
                    // is passed on, so a normal run still gets its retries.
                    applyVariables(def, variables, outcome.variables(), step.id(), from(step, tracked));
                } catch (Failure failure) {
                    return outcome(row, def, tokens, variables, token, step, effectful,
                            StepInstance.Outcome.failed(failure.getMessage()), now, why);
                }
                if (effect != null) {
                    // A null receipt keeps whatever receipt the effect already had.
                    effects.add(withState(effect, "DONE", outcome.receiptJson(), null, now, null));
                }
                token.status = Token.Status.AT_TRANSITION;
                token.retryAt = null;
                // A log step records its message, and the tags it read so the
                // log can be redacted per viewer.
                boolean log = step.kind().equals("com.rennerio.scadaops/log");
                // A log step's event carries its tag list as target and its message as detail; any
                // other step records only the warning from its receipt.
                events.add(new InstanceStore.Event(0, now, log ? "log" : "done", step.id(),
                        log ? logTarget(tracked) : null, log ? logMessage(outcome.receiptJson())
                        : BuiltInSteps.warningOf(outcome.receiptJson())));
                checkpoint(row, def, tokens, variables, row.transitions(), now, effects, events);
                return true;
            }
            case WAITING -> {
                // A step asking to wait keeps its attempt and effect id, so the next run()
                // continues the same attempt and its effect row stays DISPATCHED.
                token.status = Token.Status.WAITING_STEP;
                token.retryAt = now.plus(outcome.retryAfter());
                checkpoint(row, def, tokens, variables, row.transitions(), now, effects, events);
                return false;
            }
            case INDETERMINATE -> {
                // A pure step that reports indeterminate gets an effect row created here, so
                // reconcile() has an effect to resolve.
                if (effect == null) {
                    effect = new InstanceStore.Effect(token.effectId, row.id(), step.id(), token.attempt,
                            step.kind(), false, "DISPATCHED", null, null, now, null, null);
                }
                effects.add(withState(effect, "INDETERMINATE", outcome.receiptJson(), outcome.error(), now, null));
                events.add(new InstanceStore.Event(0, now, "attention", step.id(), null,
                        "indeterminate: " + outcome.error()));
                // ATTENTION with nextDue null: the instance is not scheduled until an operator
                // reconciles.
                store.checkpoint(rowWith(row, WorkflowService.State.ATTENTION,
                        renderVariables(variables), tokens, now, null, row.error(),
                        row.pausedAt(), row.skipBreakpoint(), row.outcome(), null),
                        effects, events);
                return false;
            }
            default -> {
                if (effect != null) {
                    effects.add(withState(effect, "FAILED", outcome.receiptJson(), outcome.error(), now, null));
                }
                // Example: retries 2 allows attempts 1 and 2 to fail and retry; attempt 3 failing
                // fails the step, so a step runs at most retries + 1 times.
                if (token.attempt <= step.retries() && why == null) {
                    token.status = Token.Status.ENTERING;
                    token.effectId = null;
                    // ENTERING makes enter() start a new attempt with a new effect id after
                    // retryDelayMs.
                    token.retryAt = now.plusMillis(step.retryDelayMs());
                    events.add(new InstanceStore.Event(0, now, "retry", step.id(), null,
                            "attempt " + token.attempt + " failed: " + outcome.error()));
                    checkpoint(row, def, tokens, variables, row.transitions(), now, effects, events);
                    return false;
                }
                events.add(new InstanceStore.Event(0, now, "failed", step.id(), null, outcome.error()));
                // The failure is written with the current state first, so fail() starts
                // compensation from that checkpoint.
                InstanceStore.Row checkpointed = store.checkpoint(rowWith(row, row.state(),
                        renderVariables(variables), tokens, now, null, row.error(), row.pausedAt(),
                        row.skipBreakpoint(), row.outcome(), now), effects, events);
                fail(checkpointed, def, tokens, variables, stepFailure(step.id(), outcome.error()), now);
                return false;
            }
        }
    }

    /// What a `log` step's event references: the tags its message read, so a
    /// viewer denied any of them cannot read the message.
    private static String logTarget(Tracked tracked) {
        // Example: two tags read give "tags:<id1>,<id2>"; nothing read gives null, and the log
        // message is then visible to every viewer.
        if (tracked == null || tracked.seen.isEmpty()) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (UUID id : List.copyOf(tracked.seen)) {
            ids.add(id.toString());
        }
        return LOG_TAGS + String.join(",", ids);
    }

    /// The `message` of a `log` receipt, else the receipt itself.
    private static String logMessage(String receipt) {
        if (receipt == null) {
            return null;
        }
        // A receipt holding a message field gives that message; any other JSON receipt is recorded
        // as its raw text.
        Object parsed = Json.parse(receipt);
        return parsed instanceof Map<?, ?> m && m.get("message") != null
                ? m.get("message").toString() : receipt;
    }

    // --- waiting steps ---

    private boolean waiting(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                            Map<String, TypedValue> variables, Token token, Instant now) {
        ChartDef.Step step = def.step(token.step);
        // A waiting step times out from when it was entered, the same way as a running one.
        if (step.timeoutMs() > 0 && token.enteredAt.plusMillis(step.timeoutMs()).isBefore(now)) {
            // Checkpoint first so the failure path reads this token's data.
            store.checkpoint(rowWith(row, row.state(), row.variables(), tokens, now, null,
                            row.error(), row.pausedAt(), row.skipBreakpoint(), row.outcome(), now), List.of(),
                    List.of(new InstanceStore.Event(0, now, "timeout", step.id(), null,
                            "waited " + step.timeoutMs() + " ms")));
            fail(store.find(row.id()), def, tokens, variables,
                    "Step " + step.id() + " timed out", now);
            return false;
        }
        List<InstanceStore.Event> events = new ArrayList<>();
        switch (step.kind()) {
            case "com.rennerio.scadaops/delay" -> {
                // A poke can wake the token early; the stored deadline puts it back to sleep until
                // the deadline.
                Instant until = Instant.parse(token.text("until"));
                if (until.isAfter(now)) {
                    token.retryAt = until;
                    rest(row, tokens, variables, nextDue(tokens));
                    return false;
                }
                token.status = Token.Status.AT_TRANSITION;
            }
            case "com.rennerio.scadaops/wait-signal" -> {
                // The signal name was stored in token data when the step was entered.
                InstanceStore.Signal signal = store.pendingSignal(row.id(), token.text("signal"));
                if (signal == null) {
                    token.retryAt = now.plus(POLL);
                    rest(row, tokens, variables, nextDue(tokens));
                    return false;
                }
                BuiltInSteps.Control control = BuiltInSteps.control(step.kind(), step.settingsJson());
                // The payload is applied before the signal is delivered; if it does not fit, the
                // instance fails and the signal stays undelivered.
                if (control.payloadVariable() != null) {
                    try {
                        applyVariables(def, variables,
                                Map.of(control.payloadVariable(), typedPayload(def, control.payloadVariable(),
                                        signal.payload())), step.id(), name -> List.of());
                    } catch (Failure failure) {
                        fail(row, def, tokens, variables,
                                "Step " + step.id() + ": " + failure.getMessage(), now);
                        return false;
                    }
                }
                // Delivery consumes the signal, so it cannot satisfy another wait.
                store.deliverSignal(row.id(), signal.signalId());
                token.status = Token.Status.AT_TRANSITION;
                events.add(new InstanceStore.Event(0, now, "signal", step.id(), signal.name(), signal.signalId()));
            }
            case "com.rennerio.scadaops/ask" -> {
                InstanceStore.Signal signal = store.pendingSignal(row.id(), token.text("signal"));
                if (signal == null) {
                    token.retryAt = now.plus(POLL);
                    rest(row, tokens, variables, nextDue(tokens));
                    return false;
                }
                BuiltInSteps.Ask ask = BuiltInSteps.ask(step.settingsJson());
                // Unlike wait-signal, the reply is consumed even when it is refused, so a bad
                // reply is not read again.
                String answer = answerOf(ask, signal.payload());
                // Delivered either way; an unusable answer is refused and the
                // step keeps asking.
                store.deliverSignal(row.id(), signal.signalId());
                // A refused answer writes a checkpoint only to record the event and the next poll
                // time; the step keeps asking.
                if (answer == null) {
                    token.retryAt = now.plus(POLL);
                    store.checkpoint(rowWith(row, row.state(), row.variables(), tokens, row.updatedAt(),
                            null, row.error(), row.pausedAt(), row.skipBreakpoint(),
                            row.outcome(), nextDue(tokens)), List.of(),
                            List.of(new InstanceStore.Event(0, now, "answer-refused", step.id(),
                                    signal.name(), "not one of " + String.join(", ", ask.answers()))));
                    return false;
                }
                // The matched answer is rendered as a JSON string, so a STRING variable receives
                // exactly the answer text.
                if (ask.answerVariable() != null) {
                    try {
                        applyVariables(def, variables,
                                Map.of(ask.answerVariable(), typedPayload(def, ask.answerVariable(),
                                        Json.render(answer))), step.id(), name -> List.of());
                    } catch (Failure failure) {
                        fail(row, def, tokens, variables,
                                "Step " + step.id() + ": " + failure.getMessage(), now);
                        return false;
                    }
                }
                token.status = Token.Status.AT_TRANSITION;
                token.data.remove("prompt");
                token.data.remove("answers");
                events.add(new InstanceStore.Event(0, now, "answered", step.id(), signal.name(), answer));
            }
            case "com.rennerio.scadaops/call" -> {
                // The child id was stored in token data when the call step started it.
                InstanceStore.Row child = store.find(UUID.fromString(token.text("childId")));
                if (child == null) {
                    fail(row, def, tokens, variables,
                            "Step " + step.id() + ": the child instance disappeared", now);
                    return false;
                }
                // Until the child ends the parent polls; the child's end() also pokes the parent
                // so it wakes sooner.
                if (!child.ended()) {
                    token.retryAt = now.plus(POLL);
                    rest(row, tokens, variables, nextDue(tokens));
                    return false;
                }
                events.add(new InstanceStore.Event(
                        0, now, "child-ended", step.id(), child.id().toString(), child.state().name()));
                // Any end other than COMPLETED fails the caller. Example: a failed child with
                // error "no power" gives "Step s: child chart failed: no power".
                if (child.state() != WorkflowService.State.COMPLETED) {
                    store.checkpoint(rowWith(row, row.state(), row.variables(), tokens, now, null,
                                    row.error(), row.pausedAt(), row.skipBreakpoint(), row.outcome(), now),
                            List.of(), events);
                    fail(store.find(row.id()), def, tokens, variables,
                            "Step " + step.id() + ": child chart "
                                    + child.state().name().toLowerCase(Locale.ROOT)
                                    + (child.error() == null ? "" : ": " + child.error()), now);
                    return false;
                }
                BuiltInSteps.Control control =
                        BuiltInSteps.control(step.kind(), step.settingsJson());
                Variables childVars = variablesOf(child);
                Map<String, TypedValue> writes = new LinkedHashMap<>();
                // Each output maps a parent variable to a child variable; a name the child does
                // not hold is skipped.
                for (Map.Entry<String, String> e : control.outputs().entrySet()) {
                    TypedValue v = childVars.get(e.getValue());
                    if (v != null) {
                        writes.put(e.getKey(), v);
                    }
                }
                try {
                    // Each parent variable takes the tags of the child variable it was copied
                    // from.
                    applyVariables(def, variables, writes, step.id(),
                            pipe -> childVars.tagsOf(control.outputs().get(pipe)));
                } catch (Failure failure) {
                    fail(row, def, tokens, variables,
                            "Step " + step.id() + ": " + failure.getMessage(), now);
                    return false;
                }
                token.status = Token.Status.AT_TRANSITION;
            }
            default -> token.status = Token.Status.AT_TRANSITION;
        }
        // Clearing retryAt makes the token due at once, so transition() runs in the next unit.
        token.retryAt = null;
        checkpoint(row, def, tokens, variables, row.transitions(), now, List.of(), events);
        return true;
    }

    /// Coerce a delivered signal payload to the named variable's declared
    /// type. A string variable takes a non-string JSON payload as its raw text.
    private TypedValue typedPayload(ChartDef def, String variable, String payload) {
        // The payload is parsed before the variable is looked up, so invalid JSON throws before an
        // undeclared name does.
        ChartDef.Variable declared = def.variables().get(variable);
        Object json = Json.parse(payload);
        if (declared == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No variable '" + variable + "'");
        }
        // Example: payload {"a":1} into a STRING variable stores the text {"a":1}; payload "open"
        // stores open.
        if (declared.type() == TypedValue.Kind.STRING && !(json instanceof String)) {
            return new TypedValue(TypedValue.Kind.STRING, payload);
        }
        return Values.typed(json, declared.type());
    }

    /// One reply against an ASK's answer set: a bare JSON string or
    /// `{"answer": "..."}`, compared case-insensitively.
    static String answerOf(BuiltInSteps.Ask ask, String payload) {
        // A reply that is not JSON is compared as raw text.
        Object given;
        try {
            given = payload == null || payload.isBlank() ? null : Json.parse(payload);
        } catch (RuntimeException notJson) {
            given = payload;
        }
        // An object without an answer field counts as an empty reply.
        if (given instanceof Map<?, ?> map) {
            given = map.get("answer");
        }
        if (given == null) {
            // An empty reply is only an answer when there is no other option.
            return ask.answers().size() == 1 ? ask.answers().get(0) : null;
        }
        String text = given.toString();
        // Example: answers Yes and No; a reply " yes " gives "Yes", a reply maybe gives null. The
        // canonical spelling is returned, not the reply.
        for (String answer : ask.answers()) {
            if (answer.equalsIgnoreCase(text.strip())) {
                return answer;
            }
        }
        return null;
    }

    /// Edge selection: the first true condition in declaration order is
    /// taken. An erroring condition is skipped and reported once per distinct
    /// error; when no edge is taken, the token waits and re-evaluates.
    private boolean transition(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                               Map<String, TypedValue> variables, Token token, Instant now) {
        ChartDef.Step step = def.step(token.step);
        List<InstanceStore.Event> events = new ArrayList<>();
        // A local counter, written only on a checkpoint, so a transition that fails the limit
        // leaves the stored count unchanged.
        long transitions = row.transitions();

        // A fork ignores edge conditions: every edge gets a new token, and each counts as one
        // transition.
        if (step.kind().equals("com.rennerio.scadaops/parallel")) {
            tokens.remove(token);
            for (ChartDef.Transition t : step.next()) {
                Token branch = Token.fresh(t.to(), now);
                // A branch that lands directly on a join waits there at once instead of entering
                // it.
                if (isJoin(def, t.to())) {
                    branch.status = Token.Status.WAITING_JOIN;
                }
                tokens.add(branch);
                transitions++;
            }
            events.add(new InstanceStore.Event(0, now, "fork", step.id(), null, step.next().size() + " branches"));
            // The limit is checked after all branches are added. Example: maxTransitions 10 with 9
            // used and a 2-way fork reaches 11 and fails.
            if (transitions > def.maxTransitions()) {
                fail(row, def, tokens, variables,
                        "Transition limit " + def.maxTransitions() + " reached", now);
                return false;
            }
            checkpoint(row, def, tokens, variables, transitions, now, List.of(), events);
            return true;
        }

        // A step with no edges ends its branch; when it was the last token, step() completes the
        // run next.
        if (step.next().isEmpty()) {
            tokens.remove(token);
            events.add(new InstanceStore.Event(0, now, "end-of-branch", step.id(), null, null));
            checkpoint(row, def, tokens, variables, transitions, now, List.of(), events);
            return true;
        }

        for (ChartDef.Transition t : step.next()) {
            boolean take;
            // An edge without a condition is always taken, so it acts as the fallback when listed
            // last.
            if (t.when() == null) {
                take = true;
            } else {
                // Tag reads during conditions are held to the operator; the set of tags read is
                // discarded here.
                Conditions.Outcome result =
                        conditions.evaluate(t.when(), "step " + step.id(), variables,
                                heldReads(row, new HashSet<>()), now);
                if (!result.ok()) {
                    // An error is reported only when it differs from the last one stored on the
                    // token, so a failing condition does not fill the history on every poll.
                    String last = token.text("lastError");
                    if (!result.error().equals(last)) {
                        token.data.put("lastError", result.error());
                        events.add(new InstanceStore.Event(0, now, "transition-error", step.id(),
                                t.to(), result.error()));
                    }
                    take = false;
                } else {
                    take = result.truthy();
                }
            }
            if (!take) {
                continue;
            }
            // Example: maxTransitions 100 with 100 used; taking one more gives 101 and fails the
            // instance.
            transitions++;
            if (transitions > def.maxTransitions()) {
                fail(row, def, tokens, variables,
                        "Transition limit " + def.maxTransitions() + " reached", now);
                return false;
            }
            events.add(new InstanceStore.Event(0, now, "transition", step.id(), t.to(),
                    t.label().isEmpty() ? t.when() : t.label()));
            // The target token waits if the target is a join; otherwise it will be entered.
            token.moveTo(t.to(), isJoin(def, t.to()) ? Token.Status.WAITING_JOIN
                    : Token.Status.ENTERING, now);
            checkpoint(row, def, tokens, variables, transitions, now, List.of(), events);
            return true;
        }

        // No edge was true: the token re-evaluates after POLL without counting a transition.
        token.retryAt = now.plus(POLL);
        checkpoint(row, def, tokens, variables, transitions, now, List.of(), events);
        return false;
    }

    /**
     * A step id that does not exist is not a join.
     */
    private static boolean isJoin(ChartDef def, String stepId) {
        ChartDef.Step s = def.step(stepId);
        return s != null && s.kind().equals("com.rennerio.scadaops/join");
    }

    /**
     * Children are only asked to cancel; they compensate on their own, and the parent does not
     * wait for them.
     */
    private void fail(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                      Map<String, TypedValue> variables, String error, Instant now) {
        cancelChildren(row.id());
        beginCompensation(row, def, tokens, variables, "FAILED", error, now, "failed");
    }

    /**
     * Only live children not already cancelling are flagged; the flag takes effect on their next
     * advance.
     */
    private void cancelChildren(UUID parentId) {
        for (InstanceStore.Row child : store.children(parentId)) {
            if (!child.ended() && !child.cancelRequested()) {
                store.request(child.id(), false, true, null);
            }
        }
    }

    // --- compensation ---

    /// Start saga compensation: one token for every completed effect whose
    /// step can compensate, in reverse order.
    private void beginCompensation(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                                   Map<String, TypedValue> variables, String outcome,
                                   String error, Instant now, String why) {
        // The plan replaces every token, so all forward branches stop at once.
        List<Token> plan = new ArrayList<>();
        List<InstanceStore.Effect> done = new ArrayList<>(store.effects(row.id()));
        // The store's list is reversed, so the effect last in it is compensated first. Example:
        // effects A, B and C(FAILED) give the plan B, A.
        Collections.reverse(done);
        for (InstanceStore.Effect e : done) {
            // Compensation effects and effects that did not finish DONE are skipped.
            if (e.compensation() || !e.state().equals("DONE")) {
                continue;
            }
            ChartDef.Step step = def.step(e.stepId());
            if (step == null) {
                continue;
            }
            StepType type = registry.type(step.kind());
            // A step can compensate by naming a compensating step or by its kind declaring it
            // compensates; the rest are skipped.
            boolean compensable = step.compensationStep() != null
                    || (type != null && type.descriptor().compensates());
            if (!compensable) {
                continue;
            }
            // Each plan token sits at the original step and carries that step's effect id and
            // receipt in its data.
            Token c = Token.fresh(step.id(), now);
            c.status = Token.Status.COMPENSATE;
            c.data.put("effectId", e.id().toString());
            c.data.put("receipt", e.receipt());
            plan.add(c);
        }
        List<InstanceStore.Event> events = new ArrayList<>();
        events.add(new InstanceStore.Event(0, now, "compensating", null, null,
                why + (error == null ? "" : ": " + error) + "; " + plan.size()
                        + " effect(s) to compensate"));
        // The outcome is stored so compensate() knows how to end; rowWith clears cancelRequested
        // because the state is COMPENSATING.
        InstanceStore.Row checkpointed = store.checkpoint(rowWith(row, WorkflowService.State.COMPENSATING,
                renderVariables(variables), plan, now, null, error, row.pausedAt(),
                row.skipBreakpoint(), outcome, now), List.of(), events);
        // With nothing to compensate the run ends at once; outcome must name a State, FAILED or
        // CANCELED here.
        if (plan.isEmpty()) {
            end(checkpointed, def, variables, WorkflowService.State.valueOf(outcome), error, now);
        }
    }

    private boolean compensate(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                               Map<String, TypedValue> variables, Instant now) {
        // An empty plan ends with the stored outcome, or FAILED when none was stored.
        if (tokens.isEmpty()) {
            end(row, def, variables, WorkflowService.State.valueOf(
                    row.outcome() == null ? "FAILED" : row.outcome()), row.error(), now);
            return false;
        }
        // Only the head token runs, so a waiting compensation holds up the whole plan and the
        // reverse order is kept.
        Token token = tokens.get(0);
        if (token.retryAt != null && token.retryAt.isAfter(now)) {
            rest(row, tokens, variables, token.retryAt);
            return false;
        }

        ChartDef.Step step = def.step(token.step);
        // target is null when the named compensating step is not in the chart, and then
        // compensation waits like an unregistered kind.
        ChartDef.Step target = step.compensationStep() == null
                ? step : def.step(step.compensationStep());
        StepType type = target == null ? null : registry.type(target.kind());
        if (type == null) {
            // The compensating step or its kind is missing: wait —
            // compensation is never silently skipped.
            token.retryAt = now.plus(KIND_POLL);
            rest(row, tokens, variables, token.retryAt);
            return false;
        }

        // Each attempt gets a new compensation effect id, which recover() and reconcile() look for
        // on the token; an attempt resumed after a WAITING answer keeps its dispatched effect.
        token.attempt++;
        InstanceStore.Effect waited = token.effectId == null ? null : store.effect(token.effectId);
        if (waited == null || !waited.state().equals("DISPATCHED")) {
            token.effectId = UUID.randomUUID();
        }
        InstanceStore.Effect effect = new InstanceStore.Effect(token.effectId, row.id(), target.id(),
                token.attempt, target.kind(), true, "DISPATCHED", null, null, now, null,
                "compensates " + token.text("effectId"));
        // Written before the call, so a crash leaves a DISPATCHED compensation effect for
        // recover() to mark INDETERMINATE.
        InstanceStore.Row checkpointed = store.checkpoint(rowWith(row,
                WorkflowService.State.COMPENSATING, row.variables(), tokens, now, null, row.error(),
                row.pausedAt(), row.skipBreakpoint(), row.outcome(), now), List.of(effect), List.of());

        Tracked context = context(row, target, token, variables, now);
        StepInstance.Outcome outcome;
        try {
            StepInstance instance = instance(row, def, target, type);
            // A compensating step runs like a normal step; otherwise the original kind's
            // compensate gets the stored receipt.
            outcome = step.compensationStep() != null
                    ? instance.run(invocation(target), context)
                    : instance.compensate(invocation(target), context, token.text("receipt"));
            if (outcome == null) {
                outcome = StepInstance.Outcome.failed("Compensation returned no outcome");
            }
        } catch (Failure failure) {
            // Every compensation counts as a world effect, so unavailable or timed-out calls are
            // indeterminate regardless of the step's own effect kind.
            outcome = failure.code() == Failure.Code.UNAVAILABLE || failure.code() == Failure.Code.TIMEOUT
                    ? StepInstance.Outcome.indeterminate(null, failure.code() + ": " + failure.getMessage())
                    : StepInstance.Outcome.failed(failure.code() + ": " + failure.getMessage());
        } catch (RuntimeException failure) {
            outcome = StepInstance.Outcome.failed("Compensation failed: " + failure.getMessage());
        }

        List<InstanceStore.Event> events = new ArrayList<>();
        switch (outcome.status()) {
            case DONE -> {
                try {
                    applyVariables(def, variables, outcome.variables(), target.id(),
                            from(target, context));
                } catch (Failure ignored) {
                    // Compensation succeeds even when its variable writes do not apply.
                }
                // Writes that do not fit are ignored; removing the token makes the next effect the
                // head.
                tokens.remove(token);
                events.add(new InstanceStore.Event(0, now, "compensated", target.id(), token.text("effectId"), null));
                store.checkpoint(rowWith(checkpointed, WorkflowService.State.COMPENSATING,
                                renderVariables(variables), tokens, now, null, row.error(),
                                row.pausedAt(), row.skipBreakpoint(), row.outcome(), now),
                        List.of(withState(effect, "DONE", outcome.receiptJson(), null, now,
                                effect.note())), events);
                return true;
            }
            case WAITING -> {
                token.retryAt = now.plus(outcome.retryAfter());
                // The attempt is handed back, so a WAITING answer does not count towards
                // MAX_COMPENSATION_ATTEMPTS.
                token.attempt--;
                store.checkpoint(rowWith(checkpointed, WorkflowService.State.COMPENSATING,
                        row.variables(), tokens, now, null, row.error(), row.pausedAt(),
                        row.skipBreakpoint(), row.outcome(), token.retryAt), List.of(), List.of());
                return false;
            }
            case INDETERMINATE -> {
                events.add(new InstanceStore.Event(0, now, "attention", target.id(), null,
                        "compensation indeterminate: " + outcome.error()));
                // The token stays at the head with its effect id, so reconcile() can find it and
                // decide.
                store.checkpoint(rowWith(checkpointed, WorkflowService.State.ATTENTION,
                                row.variables(), tokens, now, null, row.error(), row.pausedAt(),
                                row.skipBreakpoint(), row.outcome(), null),
                        List.of(withState(effect, "INDETERMINATE", outcome.receiptJson(),
                                outcome.error(), now, effect.note())), events);
                return false;
            }
            default -> {
                // Example: attempt 1 fails and retries after 1 s, attempt 2 after 2 s, and attempt
                // 3 failing gives COMPENSATION_FAILED with the instance in ATTENTION.
                if (token.attempt < MAX_COMPENSATION_ATTEMPTS) {
                    // Bounded simple backoff.
                    token.retryAt = now.plusSeconds(token.attempt);
                    events.add(new InstanceStore.Event(0, now, "retry", target.id(), null,
                            "compensation attempt " + token.attempt + " failed: " + outcome.error()));
                    store.checkpoint(rowWith(checkpointed, WorkflowService.State.COMPENSATING,
                                    row.variables(), tokens, now, null, row.error(), row.pausedAt(),
                                    row.skipBreakpoint(), row.outcome(), token.retryAt),
                            List.of(withState(effect, "FAILED", outcome.receiptJson(),
                                    outcome.error(), now, effect.note())), events);
                    return false;
                }
                events.add(new InstanceStore.Event(0, now, "compensation-failed", target.id(),
                        token.text("effectId"), outcome.error()));
                store.checkpoint(rowWith(checkpointed, WorkflowService.State.ATTENTION,
                                row.variables(), tokens, now, null, row.error(), row.pausedAt(),
                                row.skipBreakpoint(), row.outcome(), null),
                        List.of(withState(effect, "COMPENSATION_FAILED", outcome.receiptJson(),
                                outcome.error(), now, effect.note())), events);
                return false;
            }
        }
    }

    // --- ending ---

    private void end(InstanceStore.Row row, ChartDef def, Map<String, TypedValue> variables,
                     WorkflowService.State state, String error, Instant now) {
        // The final write clears all tokens, sets endedAt and nextDue null; because endedAt is
        // set, rowWith also clears cancelRequested.
        store.checkpoint(rowWith(row, state, renderVariables(variables), List.of(), now, now,
                error, row.pausedAt(), row.skipBreakpoint(), row.outcome(),
                null), List.of(), List.of(new InstanceStore.Event(0, now, "ended", null, null,
                state.name() + (error == null ? "" : ": " + error))));
        // Step instances are closed only after the end is durable.
        closeSteps(row.id());
        // The parent's call step would notice on its own poll; the poke wakes it sooner.
        if (row.parentId() != null) {
            try {
                store.poke(row.parentId());
            } catch (Failure ignored) {
                // The parent may be gone; there is nothing to wake.
            }
        }
    }

    /// The public summary of an instance, or `null` if there is none.
    WorkflowService.Summary summary(UUID instanceId) {
        InstanceStore.Row row = store.find(instanceId);
        return row == null ? null : row.summary();
    }

    /**
     * Shared guard for operator actions: a missing instance is NOT_FOUND, an ended one is
     * CONFLICT.
     */
    private InstanceStore.Row live(UUID instanceId) {
        InstanceStore.Row row = store.find(instanceId);
        if (row == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No instance " + instanceId);
        }
        if (row.ended()) {
            throw new Failure(Failure.Code.CONFLICT, "The instance has ended");
        }
        return row;
    }

    /// The common checkpoint of a running instance: records the next due time.
    private void checkpoint(InstanceStore.Row row, ChartDef def, List<Token> tokens,
                            Map<String, TypedValue> variables, long transitions, Instant now,
                            List<InstanceStore.Effect> effects, List<InstanceStore.Event> events) {
        // Always writes state RUNNING with no endedAt and keeps pause, cancel and breakpoint
        // fields as read, so it serves forward progress only; compensation and state changes use
        // rowWith instead.
        Instant due = nextDue(tokens);
        // Only this path changes the stored transition count; it passes the row's seq on with
        // everything else.
        store.checkpoint(new InstanceStore.Row(row.id(), row.chartId(), row.chartName(),
                        row.revision(), row.body(), WorkflowService.State.RUNNING,
                        renderVariables(variables), Token.render(tokens), row.parentId(),
                        row.parentToken(), row.depth(), transitions, row.epoch(), row.seq(),
                        row.startedBy(), row.startedAt(), now, null, row.error(),
                        row.pauseRequested(), row.cancelRequested(), row.pausedAt(),
                        row.breakpoints(), row.skipBreakpoint(), row.outcome(), due),
                effects, events);
    }

    /**
     * The transition count is copied from the row; callers set state, timing, pause point, outcome
     * and due time.
     */
    private static InstanceStore.Row rowWith(InstanceStore.Row row, WorkflowService.State state,
                                             String variables, List<Token> tokens, Instant now,
                                             Instant endedAt, String error,
                                             String pausedAt, String skipBreakpoint,
                                             String outcome, Instant due) {
        // Example: a pause request ends once the state is PAUSED; a cancel request ends once
        // compensation begins or the row ends.
        return row.with(state, variables, Token.render(tokens), row.transitions(), now, endedAt, error,
                row.pauseRequested() && state != WorkflowService.State.PAUSED,
                row.cancelRequested() && state != WorkflowService.State.COMPENSATING && endedAt == null, pausedAt,
                skipBreakpoint, outcome, due);
    }

    /**
     * A null receipt or note keeps the old one; error and endedAt are always replaced, so
     * withState(e, "DONE", null, null, now, null) keeps the receipt and clears the error.
     */
    private static InstanceStore.Effect withState(InstanceStore.Effect e, String state,
                                                  String receipt, String error,
                                                  Instant endedAt, String note) {
        return new InstanceStore.Effect(e.id(), e.instanceId(), e.stepId(), e.attempt(), e.kind(),
                e.compensation(), state, receipt == null ? e.receipt() : receipt, error,
                e.dispatchedAt(), endedAt, note == null ? e.note() : note);
    }

    // --- support ---

    private List<String> breakpointsOf(InstanceStore.Row row) {
        List<String> out = new ArrayList<>();
        // The stored breakpoints are a JSON array, "[]" for a new instance.
        for (Object o : (List<?>) Json.parse(row.breakpoints())) {
            out.add(o.toString());
        }
        return out;
    }

    /// The chart definition of a row: the cached one when the row runs the
    /// current revision, else parsed from the body stored with the row.
    private ChartDef defOf(InstanceStore.Row row) {
        // An instance on an older or migrated-from revision parses its stored body on every call
        // instead of using the cache.
        Chart chart = charts.get(row.chartId());
        if (chart != null && chart.revision().equals(row.revision())) {
            return chart.def();
        }
        return ChartDef.parse(row.body());
    }

    /// During compensation the executing step is the compensating step.
    private static String kindOf(ChartDef def, ChartDef.Step step, Token token) {
        // Example: a compensating token at step A, whose compensation step B exists, reports B's
        // kind; if B is missing, A's kind is used.
        if (token.status == Token.Status.COMPENSATE && step.compensationStep() != null) {
            ChartDef.Step target = def.step(step.compensationStep());
            return target == null ? step.kind() : target.kind();
        }
        return step.kind();
    }

    private Variables initialVariables(ChartDef def, String variablesJson) {
        // A null or blank text counts as an empty object.
        Object parsed = Json.parse(variablesJson == null || variablesJson.isBlank()
                ? "{}" : variablesJson);
        if (!(parsed instanceof Map<?, ?> given)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "variables must be a JSON object");
        }
        // The size bound applies to the given text, after it has parsed as an object.
        TypedValue.text(variablesJson == null ? "" : variablesJson, 256 * 1024);
        Variables out = new Variables();
        for (Map.Entry<String, ChartDef.Variable> e : def.variables().entrySet()) {
            // An explicit JSON null is treated like an absent value and takes the default.
            Object value = given.get(e.getKey());
            if (value != null) {
                try {
                    out.put(e.getKey(), Values.typed(value, e.getValue().type()));
                } catch (Failure failure) {
                    // Name the variable whose value does not fit.
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "variables." + e.getKey() + ": " + failure.getMessage());
                }
            } else {
                // Absent values take the declared default.
                out.put(e.getKey(), defaultValue(e.getValue()));
            }
        }
        // Undeclared keys are checked after the declared ones, so a type error on a declared
        // variable is reported first.
        for (Object k : given.keySet()) {
            if (!def.variables().containsKey(k.toString())) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "variables." + k + " is not declared by the chart");
            }
        }
        return out;
    }

    static TypedValue defaultValue(ChartDef.Variable variable) {
        // A variable without a default starts as NULL.
        return variable.defaultJson() == null
                ? new TypedValue(TypedValue.Kind.NULL, null)
                : Values.typed(variable.defaultJson(), variable.type());
    }

    /// Apply a step's output variables: names must be declared, values must
    /// coerce to the declared type; anything else fails the step with a
    /// precise message. `from` names the tags that produced each value, and
    /// they are recorded with it.
    private static void applyVariables(ChartDef def, Map<String, TypedValue> variables,
                                       Map<String, TypedValue> writes, String stepId,
                                       java.util.function.Function<String, Collection<UUID>> from) {
        // The tags live on Variables, so a plain map is rejected rather than losing provenance.
        if (!(variables instanceof Variables tagged)) {
            throw new IllegalStateException("Variables without their tags");
        }
        for (Map.Entry<String, TypedValue> e : writes.entrySet()) {
            // Each write replaces the variable's tags with those that produced it.
            if (def.variables().containsKey(e.getKey())) {
                // Tags are replaced before the value is checked, and writes apply in order, so
                // earlier writes remain in the map when a later one throws.
                tagged.tag(e.getKey(), from.apply(e.getKey()));
            }
            ChartDef.Variable declared = def.variables().get(e.getKey());
            if (declared == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Step " + stepId + " writes undeclared variable '" + e.getKey() + "'");
            }
            TypedValue value = e.getValue();
            // Null, NULL and MISSING values all store as NULL whatever the declared type.
            if (value == null || value.type() == TypedValue.Kind.NULL || value.type() == TypedValue.Kind.MISSING) {
                variables.put(e.getKey(), new TypedValue(TypedValue.Kind.NULL, null));
                continue;
            }
            if (value.type() == declared.type()) {
                variables.put(e.getKey(), value);
                continue;
            }
            try {
                // A value of another kind is rendered to JSON and typed again; if that fails, the
                // error names the variable and the declared type.
                variables.put(e.getKey(), Values.typed(Values.json(value), declared.type()));
            } catch (Failure failure) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Step "
                        + stepId + ": the value for variable '" + e.getKey()
                        + "' does not fit " + declared.type());
            }
        }
    }

    /**
     * Reads the stored form {name: {type, value, tags}}; a stored text that is not an object gives
     * empty variables.
     */
    static Variables variablesOf(InstanceStore.Row row) {
        Variables out = new Variables();
        Object parsed = Json.parse(row.variables());
        if (!(parsed instanceof Map<?, ?> map)) {
            return out;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<?, ?> v = (Map<?, ?>) e.getValue();
            // The type must be a Kind name, and a null value is stored as NULL whatever type it
            // names.
            TypedValue.Kind kind = TypedValue.Kind.valueOf((String) v.get("type"));
            Object value = v.get("value");
            String name = e.getKey().toString();
            out.put(name, value == null ? new TypedValue(TypedValue.Kind.NULL, null)
                    : Values.typed(value, kind));
            List<UUID> from = new ArrayList<>();
            // The tag list is optional, since renderVariables omits empty ones.
            if (v.get("tags") instanceof List<?> ids) {
                for (Object id : ids) {
                    from.add(UUID.fromString(String.valueOf(id)));
                }
            }
            out.tag(name, from);
        }
        return out;
    }

    /// The stored form omits the tags of an untagged variable.
    static String renderVariables(Map<String, TypedValue> variables) {
        // Writes each variable as {"type": <kind name>, "value": <json>}, adding "tags" only when
        // the map is Variables with tags on that name.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, TypedValue> e : variables.entrySet()) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("type", e.getValue().type().name());
            v.put("value", Values.json(e.getValue()));
            if (variables instanceof Variables tagged && !tagged.tagsOf(e.getKey()).isEmpty()) {
                List<Object> ids = new ArrayList<>();
                for (UUID id : tagged.tagsOf(e.getKey())) {
                    ids.add(id.toString());
                }
                v.put("tags", ids);
            }
            out.put(e.getKey(), v);
        }
        return Json.render(out);
    }

    /**
     * Builds the tag-read function for conditions and expressions, recording every tag read into
     * `read`.
     */
    private java.util.function.Function<String, TypedValue> heldReads(InstanceStore.Row row,
                                                                      Set<UUID> read) {
        return path -> {
            // The read is held to the operator's set; the tag's signal id is recorded only after
            // the read returns, so a read that throws records nothing.
            TypedValue value = tags.read(path, tags.heldTo(row.startedBy()));
            read.add(tags.describe(path).signalId());
            return value;
        };
    }

    /// Evaluate an expression on behalf of the executing step, folding every
    /// tag it reads into `seen`; tag reads are held to the instance's operator.
    private TypedValue evaluate(InstanceStore.Row row, String expression, String what,
                                Map<String, TypedValue> values, Variables variables,
                                Instant now, Set<UUID> seen) {
        // The variables the expression names are known statically; their
        // tags are recorded before evaluation can fail.
        for (String reference : conditions.referencesOf(expression)) {
            if (values.containsKey(reference)) {
                seen.addAll(variables.tagsOf(reference));
            }
        }
        Conditions.Outcome result =
                conditions.evaluate(expression, what, values, heldReads(row, seen), now);
        if (!result.ok()) {
            // The value is needed now: an unknown input is a precise failure.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, result.error());
        }
        return result.value();
    }

    /**
     * The step's timeout, as converted by BuiltInSteps, travels with the invocation.
     */
    private Invocation invocation(ChartDef.Step step) {
        return services.invocation(BuiltInSteps.timeout(step.timeoutMs()));
    }

    /// Step instances are created once per run and step, and kept until the
    /// run ends or migrates.
    private StepInstance instance(InstanceStore.Row row, ChartDef def, ChartDef.Step step,
                                  StepType type) {
        // The cache is checked and then filled, so one instance serves every attempt, wait and
        // compensation of this step in this run.
        String key = row.id() + "/" + step.id();
        StepInstance cached = steps.get(key);
        if (cached != null) {
            return cached;
        }
        // State kept inside a step instance lasts from its first use until end() or migrate()
        // closes it.
        StepInstance created = type.create(step.settingsJson(), host(row, def, step));
        steps.put(key, created);
        return created;
    }

    private void closeSteps(UUID instanceId) {
        String prefix = instanceId + "/";
        // Keys are iterated over a copy while matching entries are removed.
        for (String key : List.copyOf(steps.keySet())) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            StepInstance s = steps.remove(key);
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception failure) {
                LOG.log(System.Logger.Level.DEBUG, "Step " + key
                        + " did not close: " + failure.getMessage());
            }
        }
    }

    private StepType.Host host(InstanceStore.Row row, ChartDef def, ChartDef.Step step) {
        // Everything a step gets about its chart goes through this host, including secrets.
        return new StepType.Host() {
            @Override public UUID chartId() { return row.chartId(); }

            @Override public String chartName() { return def.name(); }

            @Override public Duration timeout() { return BuiltInSteps.timeout(step.timeoutMs()); }

            @Override public boolean development() { return development; }

            @Override public String secret(UUID secretId) { return secrets.apply(secretId); }
        };
    }

    /// A step context that records the tags the step read while it ran.
    private abstract static class Tracked implements StepInstance.StepContext {
        // Synchronized because steps may read from other threads.
        final Set<UUID> seen = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    /// A fixed sentinel tag standing for reads the runtime could not
    /// enumerate.
    static final UUID UNRECORDED_READS = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.workflows/unrecorded-reads".getBytes(StandardCharsets.UTF_8));

    /// How a step's outcome carries provenance to its writes. Built-in steps
    /// other than the script step carry the tags they were seen to read; a
    /// read-tags step adds the tag each output was read from. Any other step
    /// also carries the unrecorded-reads sentinel.
    private Function<String, Collection<UUID>> from(ChartDef.Step step, Tracked tracked) {
        // A snapshot of the reads at outcome time; later reads by a still-running step are not
        // included.
        Set<UUID> seen = tracked == null ? Set.of() : Set.copyOf(tracked.seen);
        // Script steps and kinds outside the built-in namespace may read in ways the context does
        // not see, so every output gets the sentinel on top of what was seen.
        if (step.kind().equals("com.rennerio.scadaops/script")
                || !step.kind().startsWith("com.rennerio.scadaops/")) {
            // The runtime cannot enumerate these reads, so the provenance
            // cannot claim a complete set.
            Set<UUID> out = new LinkedHashSet<>(seen);
            out.add(UNRECORDED_READS);
            Set<UUID> fixed = Set.copyOf(out);
            return pipe -> fixed;
        }
        if (!step.kind().equals("com.rennerio.scadaops/read-tags")) {
            // Each output carries the step's whole read set.
            return pipe -> seen;
        }
        // A read-tags output also carries the tag it was read from.
        Map<String, String> reads = BuiltInSteps.parseAssign(step.settingsJson(), "reads");
        // Example: reads {level: "Tank/Level"} gives output level the seen set plus the signal id
        // of Tank/Level; outputs without a path get only the seen set.
        return pipe -> {
            Set<UUID> ids = new LinkedHashSet<>(seen);
            String path = reads.get(pipe);
            if (path != null) {
                ids.add(tags.describe(path).signalId());
            }
            return ids;
        };
    }

    private Tracked context(InstanceStore.Row row, ChartDef.Step step, Token token,
                            Map<String, TypedValue> variables, Instant now) {
        // The step sees the variables as they were when the context was made; its changes come
        // back only through outcome variables.
        Map<String, TypedValue> snapshot = Map.copyOf(variables);
        // The cast relies on the map being Variables, as variablesOf always returns.
        Variables tagged = (Variables) variables;
        return new Tracked() {
            @Override public UUID instanceId() { return row.id(); }
            @Override public UUID chartId() { return row.chartId(); }
            @Override public String stepId() { return step.id(); }
            @Override public UUID effectId() { return token.effectId; }
            @Override public int attempt() { return token.attempt; }
            @Override public UUID startedBy() { return row.startedBy(); }

            // Whole-map read: the step may see every tag on every variable.
            @Override public Map<String, TypedValue> variables() {
                seen.addAll(tagged.allTags());
                return snapshot;
            }

            @Override public TypedValue variable(String name) {
                seen.addAll(tagged.tagsOf(name));
                return snapshot.get(name);
            }

            @Override public String settingsJson() { return step.settingsJson(); }

            @Override public TypedValue evaluate(String expression) {
                return Engine.this.evaluate(row, expression, "step " + step.id(),
                        snapshot, tagged, now, seen);
            }
        };
    }

    @Override
    public void close() {
        // Clearing the flag stops new ticks and further units; an advance already in a unit still
        // finishes it.
        running = false;
        // Steps of every instance are closed, not only those of ended runs.
        for (String key : List.copyOf(steps.keySet())) {
            StepInstance s = steps.remove(key);
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception ignored) {
                // Step shutdown is best effort.
            }
        }
        // The tag reader is closed after the steps, which may still use it while closing.
        tags.close();
    }

    /// A failed step's message, normalised so the step ID is not doubled.
    static String stepFailure(String stepId, String error) {
        String named = "Step " + stepId + ": ";
        // Example: ("pump", "Step pump: no power") gives "Step pump failed: no power"; ("pump",
        // "timeout") gives "Step pump failed: timeout".
        if (error != null && error.startsWith(named)) {
            return "Step " + stepId + " failed: " + error.substring(named.length());
        }
        return "Step " + stepId + " failed: " + error;
    }
}
