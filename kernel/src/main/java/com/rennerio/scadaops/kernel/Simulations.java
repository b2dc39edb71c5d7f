/*
 * Turns a stored scenario into a supervised run. start parses the scenario's checks, asks the
 * Engine to begin, holds the targets in the write guard, and registers a Live record plus
 * per-signal marks. A single background ticker then calls watch for each Live: engine progress and
 * observer data are read outside the lock, then folded into observations and check results under
 * the instance monitor. finish settles a run exactly once, whether it is reached from the tick,
 * from stop or from close, and moves the run into the bounded ended history. Store writes and
 * audit records happen after the lock is released, and their failures are logged, never thrown.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs tag simulation scenarios, supervises them, and keeps their results.
 *
 * <p>A scenario drives tag values through the engine and watches alarms and values for a bounded
 * time to check whether something was reached. Checks are evaluated only against alarms bound to the
 * run's signals, named by its checks, or tagged with its run id. While a run is active its targets
 * are held by the {@link DeviceWriteGuard}. On shutdown every active run is ended as interrupted, and
 * on first use any run a previous instance left active is recorded as interrupted. */
public final class Simulations implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(Simulations.class.getName());

    /** Resource type of scenarios in audit records. */
    public static final NamespacedId SCENARIO = new NamespacedId("com.rennerio.scadaops.tags/simulation");

    /** Permission required to run or stop a scenario. */
    public static final NamespacedId RUN = SignalSimulation.RUN;

    /** Permission required to view runs. */
    public static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/signals.read");

    /** Property that turns scenario execution off on a gateway. */
    public static final String ENABLED_PROPERTY = "scadaops.simulation.enabled";

    /** How many finished runs are kept for display. */
    static final int KEEP = 100;

    /** Cap on alarm observations recorded against one run. A chatty alarm source must not grow memory. */
    static final int MAX_OBSERVED = 200;

    /** Cap on write correlations remembered at once. */
    static final int MAX_ATTRIBUTIONS = 1000;

    /** How often running plans are supervised. */
    static final Duration TICK = Duration.ofMillis(500);

    /** Recorded when a run was still running while the gateway stopped. */
    static final String INTERRUPTED = "Interrupted: the gateway stopped during the run";

    /** How a run ended and how the UI classifies it. */
    public enum State { RUNNING, PASSED, FAILED, STOPPED, ENDED }

    /** The outcome of one check. */
    public enum Outcome { PENDING, PASSED, FAILED }

    /** Starts, stops and reports on simulation runs. */
    public interface Engine {
        /**
         * Must report the provider, end time and targets of the run. A Failure thrown here is
         * audited as a failed start and then rethrown by start.
         */
        SignalSimulation.Started start(Invocation invocation, UUID runId, UUID scenarioId, String json);

        /**
         * An empty result leaves the run's last known progress in place.
         */
        Optional<SignalSimulation.Progress> stop(Invocation invocation, UUID runId);

        /**
         * watch treats an empty result, or a Progress whose active flag is false, as the engine
         * having ended the run.
         */
        Optional<SignalSimulation.Progress> progress(UUID runId);
    }

    /** Loads a scenario body from the catalog. */
    @FunctionalInterface
    public interface ScenarioStore {
        Optional<String> body(UUID scenarioId);
    }

    /** Reads what the node has observed and where its tags stand, for evaluation and for the UI. */
    public interface Observer {
        /**
         * watch passes the run's startedAt, and observe still drops any event timed before it.
         */
        List<AlarmEvent> events(UUID providerId, Instant since);

        /** Alarm occurrences as currently retained. */
        List<AlarmStatus> statuses(UUID providerId);

        /** Current values of the named paths. */
        Map<String, TypedValue> values(UUID providerId, Collection<String> paths);
    }

    /** Checks that an invocation holds a permission. */
    @FunctionalInterface
    public interface Authorizer {
        void authorize(Invocation invocation, NamespacedId permission);
    }

    /** Durable storage for runs. */
    public interface Records {
        /**
         * A RuntimeException thrown here is logged and swallowed by keep.
         */
        void save(Run run);

        /**
         * load asks for KEEP rows, once, and inserts them in reverse of the returned order.
         */
        List<Run> recent(int limit);
    }

    /** What a scenario verifies. Field names are part of the stored scenario format. */
    public record Check(String kind, String alarm, String path, int withinSeconds, JsonNode value) {
    }

    /** Result of one check. */
    public record CheckResult(Check check, Outcome outcome, String detail, Instant at) {
    }

    /** An alarm occurrence observed while a run was active. */
    public record Observed(
            Instant time,
            String kind,
            UUID alarmId,
            String name,
            String sourcePath,
            String priority,
            String value,
            boolean simulated,
            boolean computed) {
    }

    /** One scenario-caused tag change, with the actor that caused it. */
    public record Write(
            UUID signalId,
            String path,
            TypedValue value,
            UUID actorId,
            String module,
            Instant time,
            String via,
            UUID connectionId,
            String address) {
    }

    /** A run as the UI shows it. */
    public record Run(
            UUID id,
            UUID scenarioId,
            String scenario,
            UUID providerId,
            UUID actorId,
            Instant startedAt,
            Instant endsAt,
            Instant endedAt,
            State state,
            boolean active,
            boolean interrupted,
            List<SignalSimulation.Target> targets,
            long samples,
            long writesCaptured,
            long deviceWritesBlocked,
            List<Write> writes,
            List<CheckResult> checks,
            List<Observed> alarms) {

        /**
         * List.copyOf rejects null lists and null elements and yields immutable lists, so later
         * changes to a Live never reach a Run already handed out or stored.
         */
        public Run {
            targets = List.copyOf(targets);
            writes = List.copyOf(writes);
            checks = List.copyOf(checks);
            alarms = List.copyOf(alarms);
        }
    }

    /** Remembered module and actor for one tag write the engine accepted. */
    private record Attribution(String module, UUID actorId) {
    }

    /** Mutable supervision state of one running scenario. */
    private final class Live {

        final UUID id;
        final UUID scenarioId;
        final String scenario;
        final UUID providerId;
        final UUID actorId;
        final Instant startedAt;
        final Instant endsAt;
        final List<SignalSimulation.Target> targets;
        /**
         * Target signal ids. Alarms from these tags are always relevant, and a simulated alarm
         * from any other source is flagged as computed.
         */
        final Set<UUID> signals = new HashSet<>();

        /**
         * One result per parsed check, in scenario order. The index is also the key into
         * firstValues, so results are replaced in place and never reordered.
         */
        final List<CheckResult> checks = new ArrayList<>();
        /**
         * Keyed by occurrence id and kind. Insertion order is the display order.
         */
        final Map<String, Observed> alarms = new LinkedHashMap<>();
        /** First observed value per check index, for the "reached" checks. */
        final Map<Integer, BigDecimal> firstValues = new HashMap<>();

        /**
         * Leaves RUNNING early when every check settles, otherwise in settleAtEnd. settleAtEnd
         * reads any non-RUNNING state as a verdict that is already fixed.
         */
        State state = State.RUNNING;
        /**
         * Cleared only by finish, under the lock. watch and stop test it so that a run is settled
         * only once.
         */
        boolean active = true;
        /**
         * Set by close just before finish, so settleAtEnd fails pending checks and ends the run as
         * ENDED.
         */
        boolean interrupted;
        Instant endedAt;
        /**
         * Replaced by every non-empty engine report.
         */
        SignalSimulation.Progress progress;

        Live(UUID scenarioId, String scenario, UUID actorId, SignalSimulation.Started started) {
            this.id = started.runId();
            this.scenarioId = scenarioId;
            this.scenario = scenario;
            this.providerId = started.providerId();
            this.actorId = actorId;
            // The start time comes from this instance's clock, not from the engine. Check
            // deadlines and alarm cutoffs are measured from the moment the engine call returned.
            this.startedAt = clock.instant();
            this.endsAt = started.endsAt();
            this.targets = started.targets();
            for (var target : targets) {
                signals.add(target.signalId());
            }
            // Placeholder progress (active, zero counts, no writes) so that view and settle work
            // before the first report arrives.
            this.progress = new SignalSimulation.Progress(id, true, null, 0, 0, 0, List.of());
        }

        Run view() {
            // The guard's count is added to both the captured and the blocked totals. With engine
            // counts of 4 captured and 3 blocked and a guard count of 2, the view shows 6 and 5.
            final long connection = guard.count(id);
            return new Run(
                    id,
                    scenarioId,
                    scenario,
                    providerId,
                    actorId,
                    startedAt,
                    endsAt,
                    endedAt,
                    state,
                    active,
                    interrupted,
                    targets,
                    progress.samples(),
                    progress.writesCaptured() + connection,
                    progress.deviceWritesBlocked() + connection,
                    writes(this),
                    checks,
                    List.copyOf(alarms.values()));
        }
    }

    private final Engine engine;
    private final ScenarioStore scenarios;
    private final Observer observer;
    private final Authorizer authorizer;
    private final AuditSink audit;
    private final Clock clock;
    /**
     * Fixed at construction. When it is false, start refuses to run, but reads still work.
     */
    private final boolean enabled;
    private final Records records;
    /**
     * Holds targets while a run is active. finish releases the hold before building the final
     * view, and forgets the run only after that view has read its counts and captures.
     */
    private final DeviceWriteGuard guard;

    /**
     * Supervised runs in start order. tick snapshots this map, and runs() reverses it.
     */
    private final Map<UUID, Live> runs = new LinkedHashMap<>();
    /** Recent runs that are no longer supervised. Loaded from the store before first use. */
    private final Map<UUID, Run> ended = new LinkedHashMap<>();
    /** Active run mark per targeted signal. */
    private final Map<UUID, SignalSimulation.Mark> marks = new HashMap<>();

    /** Which module and actor made each accepted tag write, by the write's correlation id.
     *  The eldest entries are dropped beyond {@link #MAX_ATTRIBUTIONS}. */
    private final Map<UUID, Attribution> attributions = new LinkedHashMap<>() {
        // Insertion order, not access order, decides the eldest. Putting an id again replaces its
        // value without making it younger, and the 1001st distinct id evicts the first.
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Attribution> eldest) {
            return size() > MAX_ATTRIBUTIONS;
        }
    };

    /**
     * Set before the store is read, so a failing read is not retried and the history stays empty.
     */
    private boolean loaded;

    /**
     * Created by the first start and shut down by close.
     */
    private ScheduledExecutorService ticker;

    /**
     * Once true, the ticker is never created. Both close and manualTicks set it.
     */
    private boolean closed;

    public Simulations(
            Engine engine,
            ScenarioStore scenarios,
            Observer observer,
            Authorizer authorizer,
            AuditSink audit,
            Clock clock,
            boolean enabled) {
        // Uses the in-memory record store and a write guard on the same clock.
        this(engine, scenarios, observer, authorizer, audit, clock, enabled, SimulationRecords.memory(),
                new DeviceWriteGuard(clock));
    }

    public Simulations(
            Engine engine,
            ScenarioStore scenarios,
            Observer observer,
            Authorizer authorizer,
            AuditSink audit,
            Clock clock,
            boolean enabled,
            Records records,
            DeviceWriteGuard guard) {

        this.engine = Objects.requireNonNull(engine);
        this.scenarios = Objects.requireNonNull(scenarios);
        this.observer = Objects.requireNonNull(observer);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.audit = Objects.requireNonNull(audit);
        this.clock = Objects.requireNonNull(clock);
        this.enabled = enabled;
        this.records = Objects.requireNonNull(records);
        this.guard = Objects.requireNonNull(guard);
    }

    /** Whether the process property or environment leaves scenario execution on. */
    public static boolean enabledByDefault() {
        // The system property wins over the environment variable, even when the property is blank.
        String value = System.getProperty(ENABLED_PROPERTY);
        if (value == null) {
            value = System.getenv("SCADAOPS_SIMULATION_ENABLED");
        }
        // Only the word false, in any case and with surrounding whitespace, turns execution off: "
        // FALSE " turns it off, while unset, "0" or "no" leave it on.
        return value == null || !value.strip().equalsIgnoreCase("false");
    }

    /** Whether this gateway was built to execute scenarios. */
    public boolean enabled() {
        return enabled;
    }

    /** The write guard that holds the targets of active runs. */
    public DeviceWriteGuard guard() {
        return guard;
    }

    /** Starts a scenario. */
    public Run start(Invocation invocation, UUID scenarioId) {
        // An unauthorized caller gets the authorizer's failure before a disabled gateway is
        // reported.
        authorizer.authorize(invocation, RUN);
        if (!enabled) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Simulation is turned off on this gateway");
        }
        final String body = scenarios
                .body(scenarioId)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Scenario not found"));
        final JsonNode json = CanonicalJson.object(body);
        // A missing or null name becomes the empty string.
        final String name = json.path("name").asText("");
        final List<Check> checks = checks(json.path("checks"));
        // The id is chosen here and handed to the engine. Live takes its id from the engine's
        // reply, started.runId().
        final UUID runId = UUID.randomUUID();

        final SignalSimulation.Started started;
        try {
            started = engine.start(invocation, runId, scenarioId, body);
        } catch (Failure failure) {
            // The failed start is audited with zero signals and the failure code as the reason,
            // and then the same Failure reaches the caller.
            record(invocation, "failed", scenarioId, 0, State.FAILED.name(), failure.code().name());
            throw failure;
        }
        final Live live = new Live(scenarioId, name, invocation.actorId(), started);
        for (var check : checks) {
            // Every check starts PENDING, with no detail and no time.
            live.checks.add(new CheckResult(check, Outcome.PENDING, null, null));
        }
        // Hold this run's targets before the run is visible as active.
        guard.hold(live.id, live.targets);

        final Run view;
        synchronized (this) {
            // Like every reader, start loads the history under the lock before touching the maps.
            load();
            runs.put(live.id, live);
            final SignalSimulation.Mark mark = new SignalSimulation.Mark(live.id, scenarioId, name);
            for (var target : live.targets) {
                // A signal already marked by another active run is re-marked for this one. finish
                // removes a mark only while the mark still names its own run.
                marks.put(target.signalId(), mark);
            }
            // Only the first call creates the ticker. The call does nothing after close or
            // manualTicks.
            startTicker();
            view = live.view();
        }
        // Persisting and auditing happen after the lock is released, and a failure in either
        // leaves the run started.
        keep(view);
        record(invocation, "succeeded", scenarioId, live.targets.size(), State.RUNNING.name(), "started");
        return view;
    }

    /** Stops a run, or returns it as it ended if it is no longer supervised. */
    public Run stop(Invocation invocation, UUID runId) {
        authorizer.authorize(invocation, RUN);
        final Live live;
        Run done;
        synchronized (this) {
            load();
            live = runs.get(runId);
            // A run is in at most one of these maps, because finish moves it from runs to ended
            // within a single locked step.
            done = ended.get(runId);
        }
        if (live == null && done == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Run not found");
        }
        if (live != null) {
            // The engine is called without the lock, so the tick may finish the run in the
            // meantime. The second locked block checks for that.
            final Optional<SignalSimulation.Progress> progress = engine.stop(invocation, runId);
            // Finalize the in-memory row under the lock; the history write happens after the lock is
            // released so a slow store does not stall the supervision tick.
            final boolean supervised;
            synchronized (this) {
                progress.ifPresent(value -> live.progress = value);
                supervised = live.active;
                // If the tick settled the run first, its ended row is returned unchanged and not
                // saved again. live.view() is the fallback when trim has already dropped that row.
                done = supervised ? finish(live, true) : ended.getOrDefault(runId, live.view());
            }
            if (supervised) {
                keep(done);
            }
        }
        // Stopping a run that had already ended still returns it, audited as succeeded with its
        // final state.
        record(invocation, "succeeded", done.scenarioId(), done.targets().size(), done.state().name(), "stopped");
        return done;
    }

    /** Recent runs, active first, newest first. */
    public List<Run> runs(Invocation invocation) {
        authorizer.authorize(invocation, READ);
        final List<Run> active = new ArrayList<>();
        final List<Run> past;
        synchronized (this) {
            load();
            for (var live : runs.values()) {
                active.add(live.view());
            }
            past = new ArrayList<>(ended.values());
            Collections.reverse(past);
        }
        // runs is in start order, so reversing it puts the newest active run first.
        final List<Run> out = new ArrayList<>(active.reversed());
        // The sort is stable, so runs with equal start times keep the reversed insertion order.
        past.sort(Comparator.comparing(Run::startedAt).reversed());
        out.addAll(past);
        return out;
    }

    /** One run in full. */
    public Run run(Invocation invocation, UUID runId) {
        authorizer.authorize(invocation, READ);
        synchronized (this) {
            load();
            final Live live = runs.get(runId);
            if (live != null) {
                return live.view();
            }
            final Run done = ended.get(runId);
            if (done == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "Run not found");
            }
            return done;
        }
    }

    /** The active run per signal, for the tag views. */
    public synchronized Map<UUID, SignalSimulation.Mark> marks(Collection<UUID> signals) {
        // When no run is active, this returns an immutable empty map without walking the ids.
        if (marks.isEmpty()) {
            return Map.of();
        }
        final Map<UUID, SignalSimulation.Mark> out = new LinkedHashMap<>();
        // Ids without an active run are left out, and the result follows the caller's order.
        for (var id : signals) {
            final SignalSimulation.Mark mark = marks.get(id);
            if (mark != null) {
                out.put(id, mark);
            }
        }
        return out;
    }

    /** Remembers which module and actor caused a tag write the engine accepted. */
    public synchronized void attribute(UUID correlationId, String module, UUID actorId) {
        // A null actorId is still remembered, and it then replaces the engine's actor in convert.
        if (correlationId == null || module == null) {
            return;
        }
        attributions.put(correlationId, new Attribution(module, actorId));
    }

    /** Captured writes for display, the engine's and the guard's, oldest first. Only the newest 500
     *  are kept. */
    private List<Write> writes(Live live) {
        final List<Write> out = new ArrayList<>();
        for (var write : live.progress.writes()) {
            out.add(convert(write));
        }
        out.addAll(guard.captured(live.id));
        out.sort(Comparator.comparing(Write::time));
        // Only the newest 500 by time are kept. With 620 writes, from is 120, so entries 120 to
        // 619 survive.
        final int from = Math.max(0, out.size() - 500);
        return List.copyOf(out.subList(from, out.size()));
    }

    private Write convert(SignalSimulation.CapturedWrite write) {
        // Without a matching attribution, the engine's actor stands and module stays null.
        final Attribution by = write.correlationId() == null ? null : attributions.get(write.correlationId());
        return new Write(
                write.signalId(),
                write.path(),
                write.value(),
                by == null ? write.actorId() : by.actorId(),
                by == null ? null : by.module(),
                write.time(),
                write.via(),
                null,
                null);
    }

    // -- Supervision ----------------------------------------------------------------------------

    /** One supervision cycle, run by the ticker. */
    void tick() {
        final List<Live> active;
        synchronized (this) {
            // Snapshot under the lock. The engine and observer calls in watch run without it.
            active = new ArrayList<>(runs.values());
        }
        for (var live : active) {
            try {
                watch(live);
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Watching simulation run " + live.id + " failed", ex);
            }
        }
    }

    /** Observes one supervised run and evaluates its checks. */
    private void watch(Live live) {
        // External reads happen before the lock. If the run was stopped meanwhile, they are
        // discarded.
        final Optional<SignalSimulation.Progress> progress = engine.progress(live.id);
        final List<AlarmEvent> events = observer.events(live.providerId, live.startedAt);
        final List<AlarmStatus> statuses = observer.statuses(live.providerId);
        // Only paths that VALUE_REACHED checks watch are requested, and the list may be empty.
        final Map<String, TypedValue> values = observer.values(live.providerId, valuePaths(live));
        final Run finished;
        synchronized (this) {
            // Results are also maintained by explicit stop; only one owner settles the run.
            if (!live.active) {
                return;
            }
            progress.ifPresent(value -> live.progress = value);
            observe(live, events, statuses);
            evaluate(live, values);
            // The fresh progress is stored before finish, so the final row carries the engine's
            // last counts.
            final boolean over = progress.isEmpty() || !progress.get().active();
            finished = over ? finish(live, false) : null;
        }
        // The finish row is written outside the lock so the supervision tick never waits on the store.
        if (finished != null) {
            keep(finished);
        }
    }

    /** Tag paths whose values some "reached" check watches. */
    private static List<String> valuePaths(Live live) {
        // Duplicate paths are dropped while the checks' order is kept.
        final Set<String> paths = new LinkedHashSet<>();
        for (var result : live.checks) {
            if (result.check().kind().equals("VALUE_REACHED")) {
                paths.add(result.check().path());
            }
        }
        return List.copyOf(paths);
    }

    /** Records alarm observations relevant to this run. */
    private void observe(Live live, List<AlarmEvent> events, List<AlarmStatus> statuses) {
        for (var event : events) {
            // Repeats the observer's since cutoff, so nothing timed before the run's start is
            // recorded.
            if (event.time().isBefore(live.startedAt)) {
                continue;
            }
            if (!relevant(live, event.sourceSignalId(), event.name(), event.sourcePath(), event.properties())) {
                continue;
            }
            // An alarm counts as simulated when the property is present, whatever its value.
            final boolean mark = event.properties().containsKey("simulated");
            put(
                    live,
                    event.occurrenceId() + "/" + event.kind(),
                    new Observed(
                            event.time(),
                            event.kind().name(),
                            event.alarmId(),
                            event.name(),
                            event.sourcePath(),
                            event.priority().name(),
                            text(event.value()),
                            mark,
                            mark && !live.signals.contains(event.sourceSignalId())));
        }
        for (var status : statuses) {
            // Retained statuses are re-read on every tick. They supply activations and clearances
            // even when no event was returned, and keyed puts make the repeats harmless.
            observeStatus(live, status);
        }
    }

    /** Records retained activation and clearance as independent observations. The occurrence id
     *  keeps repeated status reads idempotent. */
    private void observeStatus(Live live, AlarmStatus status) {
        if (!relevant(live, status.sourceSignalId(), status.name(), status.sourcePath(), status.properties())) {
            return;
        }
        final boolean mark = status.properties().containsKey("simulated");
        final boolean computed = mark && !live.signals.contains(status.sourceSignalId());
        // An occurrence that was already active before the start is not recorded as an activation,
        // but its clearance after the start still is.
        if (!status.activeTime().isBefore(live.startedAt)) {
            put(live, status.occurrenceId() + "/ACTIVE", observed(status, "ACTIVE", mark, computed));
        }
        if (status.clearTime() != null && !status.clearTime().isBefore(live.startedAt)) {
            put(live, status.occurrenceId() + "/CLEAR", observed(status, "CLEAR", mark, computed));
        }
    }

    private static Observed observed(AlarmStatus status, String kind, boolean mark, boolean computed) {
        // ACTIVE takes activeTime, and any other kind takes clearTime.
        return new Observed(
                kind.equals("ACTIVE") ? status.activeTime() : status.clearTime(),
                kind,
                status.alarmId(),
                status.name(),
                status.sourcePath(),
                status.priority().name(),
                text(status.value()),
                mark,
                computed);
    }

    private static void put(Live live, String key, Observed observed) {
        // The first observation for a key wins and is never updated. Once 200 keys exist, new
        // occurrences are dropped for the rest of the run.
        if (!live.alarms.containsKey(key) && live.alarms.size() < MAX_OBSERVED) {
            live.alarms.put(key, observed);
        }
    }

    /** True when an alarm belongs to the run: a bound tag, an alarm a check named, or one tagged with
     *  the run's id. This is what keeps ordinary alarms from passing a check. */
    private static boolean relevant(
            Live live, UUID source, String name, String path, Map<String, TypedValue> properties) {
        // Bound tags and named alarms are accepted without looking at properties.
        if (!live.signals.contains(source) && !named(live, name, path)) {
            // Otherwise the simulationRun property's data, as text, must equal the run id's string
            // form. A missing map or a missing property makes the alarm irrelevant.
            final TypedValue run = properties == null ? null : properties.get("simulationRun");
            return run != null && live.id.toString().equals(String.valueOf(run.data()));
        }
        return true;
    }

    /** True for an alarm a check explicitly named. */
    private static boolean named(Live live, String name, String path) {
        for (var result : live.checks) {
            if (matches(result.check(), name, path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Check check, String name, String path) {
        // Only ALARM_ kinds name alarms, so VALUE_REACHED and NO_DEVICE_WRITE checks never make an
        // alarm relevant.
        if (!check.kind().startsWith("ALARM_")) {
            return false;
        }
        // A null or blank alarm or path matches anything. An ALARM_ check with alarm HighLevel and
        // a blank path matches HighLevel on any source, and a check with both blank matches every
        // alarm.
        final boolean nameOk = check.alarm() == null || check.alarm().isBlank() || check.alarm().equals(name);
        final boolean pathOk = check.path() == null || check.path().isBlank() || check.path().equals(path);
        return nameOk && pathOk;
    }

    /** Settles pending checks, and re-checks NO_DEVICE_WRITE ones, against what was observed. */
    private void evaluate(Live live, Map<String, TypedValue> values) {
        // One timestamp serves the whole pass, so every result settled in it shares the same time
        // and the same deadline test.
        final Instant now = clock.instant();
        for (int i = 0; i < live.checks.size(); i++) {
            final CheckResult result = live.checks.get(i);
            // NO_DEVICE_WRITE is settled again on every tick even after it passed, which refreshes
            // the count in its detail.
            final boolean ongoing = result.check().kind().equals("NO_DEVICE_WRITE");
            if (result.outcome() != Outcome.PENDING && !ongoing) {
                continue;
            }
            live.checks.set(i, settle(live, i, result.check(), values, now));
        }
        // Only tested while RUNNING, so an early verdict is never recomputed. A run without checks
        // is left for settleAtEnd.
        if (live.state == State.RUNNING && !live.checks.isEmpty() && settled(live)) {
            // All checks settled before the plan ended: the verdict is already known.
            live.state = verdict(live);
        }
    }

    private CheckResult settle(
            Live live, int index, Check check, Map<String, TypedValue> values, Instant now) {
        final String passed =
                switch (check.kind()) {
                    case "ALARM_ACTIVE" -> alarmSeen(live, check, "ACTIVE");
                    case "ALARM_CLEARED" -> alarmSeen(live, check, "CLEAR");
                    case "VALUE_REACHED" -> reached(live, index, check, values.get(check.path()));
                    case "NO_DEVICE_WRITE" ->
                            live.progress.deviceWritesBlocked() + guard.count(live.id) + " writes kept from reaching a device";
                    // An unknown kind never passes, so it stays pending until its deadline and
                    // then fails.
                    default -> null;
                };
        if (passed != null) {
            return new CheckResult(check, Outcome.PASSED, passed, now);
        }
        // With withinSeconds 30, an unmet check is still pending exactly 30 s after startedAt and
        // fails on the first pass after that.
        final Instant deadline = live.startedAt.plusSeconds(check.withinSeconds());
        if (now.isAfter(deadline)) {
            return new CheckResult(check, Outcome.FAILED, "Not reached within " + check.withinSeconds() + " s", now);
        }
        return new CheckResult(check, Outcome.PENDING, null, null);
    }

    private static String alarmSeen(Live live, Check check, String kind) {
        // Only observations at or before the deadline count, even when a later tick is the one
        // evaluating them.
        final Instant deadline = live.startedAt.plusSeconds(check.withinSeconds());
        for (var observed : live.alarms.values()) {
            if (observed.kind().equals(kind)
                    && !observed.time().isAfter(deadline)
                    && matches(check, observed.name(), observed.sourcePath())) {
                // Millisecond precision: an activation 2,500 ms after startedAt reads "active
                // after 2.5 s".
                final double seconds = Duration.between(live.startedAt, observed.time()).toMillis() / 1000.0;
                return observed.name()
                        + " on "
                        + observed.sourcePath()
                        + (kind.equals("ACTIVE") ? " active after " : " cleared after ")
                        + seconds
                        + " s";
            }
        }
        return null;
    }

    private static String reached(Live live, int index, Check check, TypedValue value) {
        // With no current value or no expected value, the check stays pending.
        if (value == null || check.value() == null) {
            return null;
        }
        final BigDecimal target = number(check.value());
        final BigDecimal current = number(value);
        if (target != null && current != null) {
            // The first numeric reading for this check fixes the side the value started on, and
            // later readings never replace it.
            final BigDecimal first = live.firstValues.computeIfAbsent(index, ignored -> current);
            final int from = first.compareTo(target);
            final int now = current.compareTo(target);
            // Reached only once it has crossed: standing still on the far side from which the ramp
            // started is not the ramp arriving.
            final boolean crossed = now == 0 || (from < 0 && now > 0) || (from > 0 && now < 0);
            // With target 50 and a first value of 20, a reading of 49 is not reached, while 50,
            // 50.0 (compareTo ignores scale) or 51 is. Had the first value been 60, a reading of
            // 70 would not count.
            return crossed ? check.path() + " reached " + current.toPlainString() : null;
        }
        // If either side is not numeric, the texts must match: expected JSON true and a Boolean
        // true both give "true".
        final String expected = check.value().asText();
        return expected.equals(text(value)) ? check.path() + " is " + expected : null;
    }

    private static BigDecimal number(JsonNode node) {
        // Integral and floating JSON numbers both become BigDecimal. A string such as "50" does
        // not, so it is compared as text.
        return node.isNumber() ? node.decimalValue() : null;
    }

    private static BigDecimal number(TypedValue value) {
        if (value.data() instanceof Number number) {
            try {
                // Going through toString keeps the decimal the number prints, so a Double 0.1
                // becomes 0.1. NaN and the infinities throw here and yield null.
                return new BigDecimal(number.toString());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    private static String text(TypedValue value) {
        // Null data gives null rather than the string "null", so it never equals an expected text.
        return value == null || value.data() == null ? null : String.valueOf(value.data());
    }

    /**
     * An empty list counts as settled, which is why evaluate and settleAtEnd test for no checks
     * separately.
     */
    private static boolean settled(Live live) {
        for (var result : live.checks) {
            if (result.outcome() == Outcome.PENDING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any FAILED or still PENDING check makes the whole run FAILED.
     */
    private static State verdict(Live live) {
        for (var result : live.checks) {
            if (result.outcome() != Outcome.PASSED) {
                return State.FAILED;
            }
        }
        return State.PASSED;
    }

    private Run finish(Live live, boolean stopped) {
        // Callers hold the instance lock. Clearing active first makes any later watch or stop
        // leave the run alone.
        live.active = false;
        live.endedAt = clock.instant();
        for (var target : live.targets) {
            final SignalSimulation.Mark mark = marks.get(target.signalId());
            // If a later run on the same signal owns the mark, it is left in place.
            if (mark != null && mark.runId().equals(live.id)) {
                marks.remove(target.signalId());
            }
        }
        // Release before the store write: manual writes must not wait on the history record.
        guard.release(live.id);
        settleAtEnd(live, stopped);
        // The view is built while the guard still remembers the run, so the guard's counts and
        // captured writes reach the final row. forget comes after.
        final Run view = live.view();
        guard.forget(live.id);
        runs.remove(live.id);
        // Added at the end of ended's order, so trim drops this row last.
        ended.put(live.id, view);
        trim();
        return view;
    }

    /** Settles what the ending run could not. A run must never leave pending results behind it:
     *  that would be "not yet" presented as an answer. */
    private void settleAtEnd(Live live, boolean stopped) {
        // Interruption overrides an early verdict: even a run already PASSED ends as ENDED.
        if (live.interrupted) {
            failOpenChecks(live, INTERRUPTED);
            live.state = State.ENDED;
            return;
        }
        if (live.state != State.RUNNING) {
            return; // the verdict is already set
        }
        if (stopped) {
            live.state = State.STOPPED;
            return;
        }
        // A run that ended on its own fails whatever is still pending. Its verdict is then FAILED
        // unless every check had already passed.
        failOpenChecks(live, "Not reached before the run ended");
        live.state = live.checks.isEmpty() ? State.ENDED : verdict(live);
    }

    private void failOpenChecks(Live live, String reason) {
        for (int i = 0; i < live.checks.size(); i++) {
            final CheckResult result = live.checks.get(i);
            if (result.outcome() == Outcome.PENDING) {
                // Failed checks take the run's end time.
                live.checks.set(i, new CheckResult(result.check(), Outcome.FAILED, reason, live.endedAt));
            }
        }
    }

    /** Bounds the finished runs kept in memory, dropping the oldest. */
    private void trim() {
        // Rows are dropped in insertion order: with 103 rows, the three inserted first are
        // removed.
        final Iterator<UUID> iterator = ended.keySet().iterator();
        while (ended.size() > KEEP && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /** Reads the recent runs once. Any run the previous instance left active stopped being
     *  supervised when that instance stopped, so it is ended as interrupted. */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        final List<Run> kept;
        try {
            kept = records.recent(KEEP);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Recent simulation runs not read", ex);
            return;
        }
        // Insert in reverse of the store's order so the first runs it returned are inserted last.
        for (var run : kept.reversed()) {
            // A stored row for a run this instance already supervises is skipped, so the live row
            // wins.
            if (runs.containsKey(run.id())) {
                continue;
            }
            // A row still flagged active has no supervisor after a restart, so it is converted,
            // and interrupted saves it back.
            ended.put(run.id(), run.active() ? interrupted(run) : run);
        }
        // The reversed insertion means that, when more than KEEP rows arrive, trim drops the ones
        // at the end of the store's list first.
        trim();
    }

    private Run interrupted(Run run) {
        final List<CheckResult> checks = new ArrayList<>();
        for (var result : run.checks()) {
            // Pending checks fail with no time, since no end was observed.
            checks.add(result.outcome() == Outcome.PENDING
                    ? new CheckResult(result.check(), Outcome.FAILED, INTERRUPTED, null)
                    : result);
        }
        final Run done = new Run(
                run.id(),
                run.scenarioId(),
                run.scenario(),
                run.providerId(),
                run.actorId(),
                run.startedAt(),
                run.endsAt(),
                run.endedAt(),
                State.ENDED,
                false,
                true,
                run.targets(),
                run.samples(),
                run.writesCaptured(),
                run.deviceWritesBlocked(),
                run.writes(),
                checks,
                run.alarms());
        // Saving the converted row means later loads find it inactive and do not convert it again.
        keep(done);
        return done;
    }

    private void keep(Run run) {
        try {
            // The in-memory row stays as it is whether or not the save succeeds.
            records.save(run);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Simulation run " + run.id() + " not recorded", ex);
        }
    }

    private void startTicker() {
        if (ticker != null || closed) {
            return;
        }
        // One daemon thread, so supervision never keeps the JVM alive and ticks never overlap.
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
            final Thread thread = new Thread(task, "scadaops-simulations");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay: each tick starts 500 ms after the previous one returns, however long slow
        // engine or observer calls took.
        executor.scheduleWithFixedDelay(this::tick, TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
        ticker = executor;
    }

    /** Keeps the ticker from starting, so ticks are driven by hand. */
    synchronized void manualTicks() {
        // Reuses closed, so after this call no ticker is created and tick must be called directly.
        closed = true;
    }

    @Override
    public void close() {
        final List<Run> done = new ArrayList<>();
        final ScheduledExecutorService running;
        synchronized (this) {
            // Set under the lock, so any later start finds it and creates no ticker.
            closed = true;
            running = ticker;
            ticker = null;
            // Iterates over a copy, because finish removes each run from runs.
            for (var live : List.copyOf(runs.values())) {
                live.interrupted = true;
                done.add(finish(live, false));
            }
        }
        if (running != null) {
            // Shut down after the lock is released. An in-flight tick then finds every run
            // inactive and returns.
            running.shutdownNow();
        }
        for (var run : done) {
            // Rows are saved outside the lock, as with every other finish.
            keep(run);
        }
    }

    // -- Scenario parsing -----------------------------------------------------------------------

    /** Parses the checks of a scenario body; a node that is not an array gives none. */
    static List<Check> checks(JsonNode node) {
        final List<Check> checks = new ArrayList<>();
        // A missing checks field is a MissingNode, not an array, so the scenario simply has no
        // checks.
        if (!node.isArray()) {
            return checks;
        }
        for (var item : node) {
            checks.add(new Check(
                    item.path("kind").asText(""),
                    textOrNull(item.path("alarm")),
                    path(textOrNull(item.path("path"))),
                    item.path("withinSeconds").asInt(8 * 60 * 60),
                    item.has("value") && !item.get("value").isNull() ? item.get("value") : null));
        }
        return checks;
    }

    private static String textOrNull(JsonNode node) {
        return node.isTextual() ? node.textValue() : null;
    }

    private static String path(String path) {
        if (path == null) {
            return null;
        }
        // Whitespace is stripped first, then leading and trailing slashes: " /Area/Tank1/ "
        // becomes "Area/Tank1", and "///" becomes blank, which matches treats as a wildcard.
        String p = path.strip();
        int start = 0;
        int end = p.length();
        while (start < end && p.charAt(start) == '/') {
            start++;
        }
        while (end > start && p.charAt(end - 1) == '/') {
            end--;
        }
        return p.substring(start, end);
    }

    private void record(
            Invocation invocation, String outcome, UUID scenarioId, int signals, String state, String reason) {
        // Audit failures are logged and never thrown, so they cannot undo a start or a stop.
        try {
            audit.record(
                    invocation,
                    RUN,
                    outcome,
                    Map.of(
                            "resourceId", scenarioId.toString(),
                            "resourceType", SCENARIO.value(),
                            "signalCount", Integer.toString(signals),
                            "state", state,
                            "reason", reason));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Auditing a simulation run failed", ex);
        }
    }
}
