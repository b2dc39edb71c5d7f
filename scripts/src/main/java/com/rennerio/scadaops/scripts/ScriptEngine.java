/*
 * Runs the scripts of many projects, each on its own worker process and single-thread executor,
 * and turns timer cadences, tag value changes, alarm transitions and direct calls or runs into
 * jobs. submitJob applies the per-script queue policy under the project's jobs monitor. One drain
 * task at a time then runs the oldest pending job on the worker, through a Broker that serves the
 * script's system calls, and records the run. tick resumes drains, reloads dirty projects, fires
 * timers, expires overdue jobs and re-resolves triggers. Editor checks and test runs use throwaway
 * workers outside the queues, and stopScripts runs SHUTDOWN scripts before close tears everything
 * down.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.InstancePage;
import com.rennerio.scadaops.sdk.models.InstanceQuery;
import com.rennerio.scadaops.sdk.models.InstanceSummary;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.models.ResolvedInstance;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.TypeSummary;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Hosts the scripts of every project: one {@link Worker} and one
 * single-threaded executor per project, timer, tag-change and alarm
 * triggers, and the broker that serves the scripts' system calls.
 */
final class ScriptEngine implements AutoCloseable {

    /** Jobs waiting on one project's queue at most. */
    static final int PROJECT_PENDING_LIMIT = 50_000;
    /** Above this many pending jobs a project's timers are not queued. */
    static final int TIMER_COALESCE = 64;
    /** Test runs at once. */
    static final int MAX_PREVIEWS = 2;
    /** Concurrent syntax checks. */
    static final int MAX_CHECKS = 4;
    /** Breakpoints one test run holds. */
    static final int MAX_BREAKPOINTS = 100;
    /**
     * Snapshots one test run keeps; Broker.snapshot silently drops breakpoint hits beyond this
     * count rather than failing the run.
     */
    static final int MAX_BREAKPOINT_HITS = 100;
    /** Default timeout of a test run. */
    static final Duration PREVIEW_TIMEOUT = Duration.ofSeconds(10);
    /** The longest timeout a test run may ask for. */
    static final Duration MAX_PREVIEW_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Bound given to the throwaway worker's compile check in check; a test run instead gives its
     * check whatever remains of its own deadline.
     */
    static final Duration CHECK_TIMEOUT = Duration.ofSeconds(10);
    /** The id checks and test runs start their workers under. */
    static final UUID PREVIEW_WORKER = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.scripts/preview".getBytes(StandardCharsets.UTF_8));

    /** How long a project may take to load. */
    static final Duration LOAD_TIMEOUT = Duration.ofSeconds(60);
    /** Backoff after a failed load, so a broken project doesn't respawn a
     *  worker every tick. */
    static final Duration RETRY_AFTER = Duration.ofSeconds(10);
    /** Trigger re-resolution cadence. */
    static final Duration RESOLVE_EVERY = Duration.ofSeconds(30);
    /** Bound for all projects' SHUTDOWN scripts when the engine stops. */
    static final Duration SHUTDOWN_BOUND = Duration.ofSeconds(30);

    /**
     * Creates worker processes: the long-lived worker of each project in load, and, under
     * PREVIEW_WORKER, the throwaway workers of check and preview, which are closed by
     * try-with-resources after one use.
     */
    interface Launcher {
        /** Spawn a worker for the project. */
        Worker start(UUID projectId);
    }

    private static final System.Logger LOG =
            System.getLogger(ScriptEngine.class.getName());

    private final Services services;
    private final EventStore store;
    private final Clock clock;
    private final Launcher launcher;
    /**
     * Subscribes to the signals listed in wanted and hands each batch of readings to onValues; it
     * is reconciled and polled on every tick.
     */
    private final TriggerFeed feed;
    /**
     * Extension namespaces offered to scripts through the ext call; any change to them marks every
     * project dirty so its worker reloads with the new items.
     */
    private final Namespaces namespaces;

    /** Run counters and timings of one script. */
    static final class Stats {
        long runs;
        long failures;
        Instant lastRunAt;
        double lastDurationMs;
        double avgDurationMs;
        double avgOverheadMs;
        String lastError;
        boolean lastFailed;

        /**
         * Updates the counters under the Stats monitor. Averages are exponential with weight 0.1,
         * seeded by the first run: wall times of 100 ms and then 200 ms give avgDurationMs 100 and
         * then 110. Overhead is wall time minus the worker's own time, floored at zero. A null
         * error marks the run successful but leaves lastError untouched, so the last message
         * survives later good runs.
         */
        synchronized void record(Instant at, double wallMs, double insideMs, String error) {
            runs += 1;
            lastRunAt = at;
            lastDurationMs = wallMs;
            avgDurationMs = runs == 1 ? wallMs : avgDurationMs * 0.9 + wallMs * 0.1;
            double overhead = Math.max(0.0, wallMs - insideMs);
            avgOverheadMs = runs == 1 ? overhead : avgOverheadMs * 0.9 + overhead * 0.1;
            lastFailed = error != null;
            if (error != null) {
                failures += 1;
                lastError = error;
            }
        }

        synchronized boolean lastFailed() {
            return lastFailed;
        }

        /** A saved change clears the failed state of the last run. */
        synchronized void savedAnew() {
            // Only the flag clears; runs, failures and lastError stay, so status shows RUNNING
            // again until the next failing run.
            lastFailed = false;
        }

        /**
         * Builds a sorted snapshot under the monitor; the averages are rounded to three decimals
         * while lastDurationMs is reported as measured, and a missing lastRunAt or lastError is
         * left out rather than put as null.
         */
        synchronized Map<String, Object> metrics() {
            Map<String, Object> m = new TreeMap<>();
            m.put("runs", runs);
            m.put("failures", failures);
            if (lastRunAt != null) {
                m.put("lastRunAt", lastRunAt);
            }
            m.put("lastDurationMs", lastDurationMs);
            m.put("avgDurationMs", round(avgDurationMs));
            m.put("avgOverheadMs", round(avgOverheadMs));
            if (lastError != null) {
                m.put("lastError", lastError);
            }
            return m;
        }

        private static double round(double v) {
            // Rounds half up to three decimals: 12.34567 becomes 12346 thousandths, that is
            // 12.346.
            return Math.round(v * 1000.0) / 1000.0;
        }
    }

    /** The last reading of one tag signal. */
    private record Last(Object value, String quality, String time, String sourceTime) {}

    /** Per-project live state. */
    private final class Project {
        final UUID id;
        /**
         * Definitions keyed by script id, in insertion order; read and written while holding the
         * engine's lock.
         */
        final Map<UUID, ScriptDef> scripts = new LinkedHashMap<>();
        /**
         * Concurrent so status and the project thread can create and read counters without taking
         * the engine lock.
         */
        final Map<UUID, Stats> stats = new ConcurrentHashMap<>();
        /** Next fire per timer script. */
        final Map<UUID, Long> nextDue = new HashMap<>();
        /**
         * Provider id to open signal session, shared by every run's Broker on this project;
         * cleared when a new worker is launched and closed when the worker stops or the project
         * shuts down.
         */
        final Map<UUID, UUID> sessions = new HashMap<>();
        /**
         * Loads, drains and stop tasks all run on this one thread in submission order, which is
         * how a stop or reload waits behind the job already running.
         */
        final ThreadPoolExecutor executor;

        /**
         * Starts true so the first tick loads the project; set again whenever definitions,
         * namespaces or worker health change.
         */
        volatile boolean dirty = true;
        /**
         * When set, tick skips the reload until this instant; a failed load sets it RETRY_AFTER
         * ahead, and edits or enabling clear it.
         */
        volatile Instant retryAt;
        volatile Worker worker;
        /**
         * True only after a successful load on a live worker; timer firing and every attempt check
         * it before touching the worker.
         */
        volatile boolean loaded;
        /**
         * Ids of the enabled scripts sent in the last successful load, including those that failed
         * to compile.
         */
        volatile Set<UUID> loadedIds = Set.of();
        /**
         * Script id string to traceback for scripts that failed in the last load; keyed by string
         * because that is how the worker reports them.
         */
        volatile Map<String, String> loadErrors = Map.of();
        /**
         * Message of the last failed load; a successful load clears it, and while set every
         * enabled script of the project reports FAILED with it.
         */
        volatile String workerError;
        volatile String pythonVersion;
        /**
         * Shown as the status start time; set when the project is created and again after each
         * successful load.
         */
        volatile Instant since;
        /**
         * Mirrors the project's enabled flag; while false, triggers, timers and new submissions
         * are refused and a queued load does nothing.
         */
        volatile boolean active;
        /** Timer scripts with a fire queued or running. */
        final Set<UUID> timersInFlight = ConcurrentHashMap.newKeySet();

        /** The revision of each script of this project, as last given. */
        final Map<UUID, String> revisions = new HashMap<>();
        /** The revisions the worker has loaded. */
        volatile Map<UUID, String> loadedRevisions = Map.of();

        /* Queue accounting: the counters and the queues move together under
         * one lock. */
        final Object jobs = new Object();
        /**
         * Every queued job of the project in arrival order; drain always takes the first, so jobs
         * run oldest first across all scripts.
         */
        final LinkedHashSet<ScriptJob> pending = new LinkedHashSet<>();
        /**
         * The same queued jobs split per script, which the per-script queue limit, overflow policy
         * and expiry work on.
         */
        final Map<UUID, ArrayDeque<ScriptJob>> byScript = new HashMap<>();
        /**
         * Per-script counters of accepted, queued, running and ended jobs, changed only while
         * holding jobs.
         */
        final Map<UUID, ScriptJob.Accounting> accounting = new HashMap<>();
        /**
         * True while a drain task is queued or running; guarded by jobs, it keeps at most one
         * drain in the executor at a time.
         */
        boolean draining;

        /**
         * Reads the enabled flag from infos at creation, so a project first created by upsert
         * starts with whatever info has already arrived, or with ProjectInfo.UNKNOWN's flag when
         * none has.
         */
        Project(UUID id) {
            this.id = id;
            this.since = clock.instant();
            this.active = info(id).enabled();
            // One core thread, no extra threads, an unbounded queue; the thread is a daemon, so a
            // stuck script cannot keep the JVM alive.
            this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                        var t = new Thread(r, "scadaops-scripts-" + id);
                        t.setDaemon(true);
                        return t;
                    });
        }

        /**
         * Created on first use, so status can report zeroed counters for a script that never ran.
         */
        Stats stats(UUID scriptId) {
            return stats.computeIfAbsent(scriptId, ignored -> new Stats());
        }

        /**
         * Callers hold jobs, since the map is a plain HashMap.
         */
        ScriptJob.Accounting accounting(UUID scriptId) {
            return accounting.computeIfAbsent(scriptId, ignored ->
                    new ScriptJob.Accounting());
        }

        /**
         * Callers hold jobs; an empty queue stays in the map after its jobs leave.
         */
        ArrayDeque<ScriptJob> queue(UUID scriptId) {
            return byScript.computeIfAbsent(scriptId, ignored -> new ArrayDeque<>());
        }
    }

    /**
     * Guarded by lock; a project is created by the first upsert of one of its scripts and dropped
     * when its last script is removed.
     */
    private final Map<UUID, Project> projects = new HashMap<>();
    /** The owning project of every loaded script. */
    private final Map<UUID, UUID> projectOf = new HashMap<>();
    /**
     * Guards projects, projectOf and each project's scripts, revisions and nextDue; it is held
     * only for short copies and map updates, and worker calls happen outside it.
     */
    private final Object lock = new Object();
    /** Trigger re-resolution needed. */
    private volatile boolean triggersDirty = true;
    /**
     * Touched only by tick; with RESOLVE_EVERY at 30 seconds, a tick 30 seconds after the last
     * resolution re-resolves even when nothing marked the triggers dirty.
     */
    private Instant resolvedAt = Instant.EPOCH;
    /** What to watch, per provider. */
    private volatile Map<UUID, Set<UUID>> wanted = Map.of();
    /** signal -> its tag-change scripts. */
    private volatile Map<UUID, List<UUID>> scriptsBySignal = Map.of();
    /**
     * Descriptor of each watched tag signal, used for the path, provider and Ignition tag path of
     * tag-change events.
     */
    private volatile Map<UUID, SignalDescriptor> descriptors = Map.of();
    /** Last reading of every triggered signal. */
    private final Map<UUID, Last> last = new ConcurrentHashMap<>();
    /** Trigger paths matching no tag or folder, per script. */
    private volatile Map<UUID, List<String>> unresolvedPaths = Map.of();
    /**
     * Delivers alarm transitions to onAlarms; tick switches it on only while some active project
     * has an enabled ALARM script.
     */
    private final AlarmFeed alarmFeed;
    /** Per-script alarm scope: the resolved source signals. */
    private volatile Map<UUID, Set<UUID>> alarmSources = Map.of();
    /** Alarm scope paths that could not be resolved. */
    private volatile Map<UUID, List<String>> alarmUnresolved = Map.of();
    /**
     * Latest info per project, kept even for projects with no scripts yet, so a project created
     * later starts with the right enabled flag.
     */
    private final Map<UUID, ProjectInfo> infos = new ConcurrentHashMap<>();
    /** Loads are held until this instant; null = no hold. */
    private volatile Instant awaitProjectsUntil;
    /**
     * Makes stopScripts run once; close calls it again and the second call returns at once.
     */
    private volatile boolean shutdownRan;
    /**
     * Once set, tick does nothing and rejection refuses every new job as stopped.
     */
    private volatile boolean closed;
    /**
     * Every queued or running job across all projects, by run id; runRecord and runs read live
     * jobs from here until they are settled and removed.
     */
    private final Map<UUID, ScriptJob> running = new ConcurrentHashMap<>();
    /**
     * Caps concurrent test runs; tryAcquire means an extra request fails at once with
     * CAPACITY_EXHAUSTED instead of waiting for a permit.
     */
    private final Semaphore previews = new Semaphore(MAX_PREVIEWS);
    /**
     * Caps concurrent editor checks in the same non-waiting way as previews.
     */
    private final Semaphore checks = new Semaphore(MAX_CHECKS);
    /** A non-null answer refuses every run with that message. */
    private volatile Supplier<String> runtimeRefusal = () -> null;

    /**
     * The supplier is asked on every tick, submission, drain and inline run; while it answers
     * non-null, ticks stop, new jobs are refused, STARTUP and SHUTDOWN scripts are skipped, and a
     * drain ends with its jobs left pending.
     */
    void runtimeRefusal(Supplier<String> refusal) {
        runtimeRefusal = refusal;
    }

    /**
     * Used by the synchronous entry point so the caller gets UNAVAILABLE with the refusal text
     * itself, before submitJob would turn it into a reason code.
     */
    private void requireRuntime() {
        String refusal = runtimeRefusal.get();
        if (refusal != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, refusal);
        }
    }

    ScriptEngine(Services services, EventStore store, Clock clock,
            Launcher launcher) {
        this(services, store, clock, launcher, new Namespaces());
    }

    /**
     * Wires the trigger feed and alarm feed to this engine's callbacks and subscribes to namespace
     * changes; nothing is watched until a tick resolves triggers and reconciles the feeds.
     */
    ScriptEngine(Services services, EventStore store, Clock clock,
            Launcher launcher, Namespaces namespaces) {
        this.services = services;
        this.store = store;
        this.clock = clock;
        this.launcher = launcher;
        this.namespaces = namespaces;
        feed = new TriggerFeed(services, this::onValues);
        alarmFeed = new AlarmFeed(services::alarms, services::invocation, clock, this::onAlarms);
        namespaces.onChange(this::namespacesChanged);
    }

    /** The namespaces changed: every project reloads. */
    private void namespacesChanged() {
        // The project list is copied under lock and each project is marked outside it; clearing
        // retryAt lets a project whose last load failed try again on the very next tick.
        List<Project> all;
        synchronized (lock) {
            all = new ArrayList<>(projects.values());
        }
        for (Project p : all) {
            p.dirty = true;
            p.retryAt = null;
        }
    }

    Namespaces namespaces() {
        return namespaces;
    }

    EventStore store() {
        return store;
    }

    Clock clock() {
        return clock;
    }

    /** Hold project loads for {@code window} (see {@link #awaitProjectsUntil}). */
    void awaitProjects(Duration window) {
        // While this instant lies ahead, tick still drains, fires timers of loaded projects and
        // expires jobs, but reloads no project; projects lifts the hold early.
        awaitProjectsUntil = clock.instant().plus(window);
    }

    /**
     * Applies every project's info and then lifts any hold set by awaitProjects, even when its
     * window has not run out.
     */
    void projects(Map<UUID, ProjectInfo> snapshot) {
        for (var e : snapshot.entrySet()) {
            project(e.getKey(), e.getValue());
        }
        awaitProjectsUntil = null;
    }

    /**
     * Stores the info and flags triggers for re-resolution even when no script of the project is
     * known yet. For a known project, a switch to disabled deactivates it, and a switch to enabled
     * marks it active and dirty with no backoff, so the next tick loads it.
     */
    void project(UUID projectId, ProjectInfo info) {
        infos.put(projectId, info);
        triggersDirty = true;
        Project p;
        synchronized (lock) {
            p = projects.get(projectId);
        }
        if (p == null) {
            return;
        }
        if (p.active && !info.enabled()) {
            deactivate(p);
        }
        if (!p.active && info.enabled()) {
            p.active = true;
            p.dirty = true;
            p.retryAt = null;
        }
    }

    /** The project left: its scripts stop as for a disabled project. */
    void projectRetired(UUID projectId) {
        // Stored through project like any other info, so a running project is deactivated; its
        // scripts stay registered, and a later enabled info would start them again.
        project(projectId, new ProjectInfo(null, false, TagPaths.Ignition.NONE));
    }

    /**
     * A project that never reported info falls back to ProjectInfo.UNKNOWN.
     */
    private ProjectInfo info(UUID projectId) {
        return infos.getOrDefault(projectId, ProjectInfo.UNKNOWN);
    }

    /** Stop a disabled project: queued work is cancelled, the worker stops
     *  behind whatever is running. */
    private void deactivate(Project project) {
        // The flag goes first, so new submissions are refused as projectDisabled and a load still
        // waiting on the executor returns without doing anything.
        project.active = false;
        dropQueued(project);
        // The stop task queues behind the job that may be running, so that run completes before
        // stopWorker runs the SHUTDOWN scripts and closes the worker.
        submit(project, () -> stopWorker(project));
    }

    /** Discard everything waiting to run, and the timer cadences. */
    private void dropQueued(Project project) {
        // Empties the executor's own queue of loads, drains and stops; tasks queued through
        // execute are plain Runnables and are simply discarded, while Future wrappers are also
        // cancelled.
        List<Runnable> stranded = new ArrayList<>();
        project.executor.getQueue().drainTo(stranded);
        for (Runnable task : stranded) {
            if (task instanceof Future<?> future) {
                future.cancel(false);
            }
        }
        // Queued jobs are settled as CANCELLED so synchronous callers wake with UNAVAILABLE; with
        // no script id this also clears draining, which matters because the drain task that would
        // have cleared it was just discarded.
        cancelPending(project, null, "The project's scripts were stopped");
        // Clearing the in-flight markers and cadences means timers are armed afresh when the
        // project returns, instead of firing at once on stale due times.
        project.timersInFlight.clear();
        synchronized (lock) {
            project.nextDue.clear();
        }
    }

    /**
     * Saving without a revision also forgets any revision stored for the script.
     */
    void upsert(UUID scriptId, ScriptDef definition) {
        upsert(scriptId, definition, null);
    }

    /**
     * Installs or replaces a definition under lock, moving ownership if the project changed,
     * resetting the script's cadence and marking the project dirty so the next tick reloads it.
     * Jobs already queued keep the definition they were submitted with; only a move or a disable
     * cancels them, and that happens after the lock is released because settling records runs,
     * completes futures and runs end hooks.
     */
    void upsert(UUID scriptId, ScriptDef definition, String revision) {
        Project previousProject = null;
        Project project;
        synchronized (lock) {
            UUID previousOwner = projectOf.put(scriptId, definition.projectId());
            if (previousOwner != null && !previousOwner.equals(definition.projectId())) {
                Project previous = projects.get(previousOwner);
                if (previous != null) {
                    /* The script moved: the old project drops it now. */
                    previous.scripts.remove(scriptId);
                    previous.dirty = true;
                    previousProject = previous;
                }
            }
            // The first script of a project creates its Project, with its executor and enabled
            // flag.
            project = projects.computeIfAbsent(definition.projectId(), Project::new);
            ScriptDef previousScript = project.scripts.put(scriptId, definition);
            String previousRevision = project.revisions.get(scriptId);
            Stats stats = project.stats.get(scriptId);
            // A save with a different definition or revision clears the failed state, so status
            // stops showing DEGRADED for an error of the old code; re-saving an identical
            // definition and revision leaves it.
            if (stats != null && (!definition.equals(previousScript)
                    || !Objects.equals(revision, previousRevision))) {
                stats.savedAnew();
            }
            if (revision == null) {
                project.revisions.remove(scriptId);
            } else {
                project.revisions.put(scriptId, revision);
            }
            /** A changed trigger starts a fresh cadence. */
            project.nextDue.remove(scriptId);
            // The reload on the next tick sends the new source; until then the worker keeps the
            // code of the last load.
            project.dirty = true;
            project.retryAt = null;
            triggersDirty = true;
        }
        if (previousProject != null) {
            // Only the moved script's jobs still queued in the old project are cancelled, with the
            // move as the reason.
            cancelPending(previousProject, scriptId, "The script moved to another project");
        }
        if (!definition.enabled()) {
            cancelPending(project, scriptId,
                    "The script was disabled");
        }
    }

    /**
     * Forgets the script with its stats, revision and cadence; an unknown id is ignored. Removing
     * a project's last script drops the project and shuts its executor and worker down at once,
     * without running SHUTDOWN scripts.
     */
    void remove(UUID scriptId) {
        Project project;
        synchronized (lock) {
            UUID owner = projectOf.remove(scriptId);
            if (owner == null) {
                return;
            }
            project = projects.get(owner);
            if (project == null) {
                return;
            }
            project.scripts.remove(scriptId);
            project.stats.remove(scriptId);
            project.revisions.remove(scriptId);
            project.nextDue.remove(scriptId);
            project.dirty = true;
            triggersDirty = true;
            if (project.scripts.isEmpty()) {
                projects.remove(owner);
                shutdown(project);
            }
        }
        // Runs outside lock; when the project was just shut down, shutdown has already cancelled
        // every pending job and this finds nothing.
        cancelPending(project, scriptId,
                "The script was removed");
        // Accounting is dropped last, after the cancellations above have counted into it.
        synchronized (project.jobs) {
            project.accounting.remove(scriptId);
        }
    }

    /**
     * Resolves a script to its project and current definition in one locked step; an unknown id
     * and a definition missing from its owner both fail as NOT_FOUND.
     */
    private Map.Entry<Project, ScriptDef> find(UUID scriptId) {
        synchronized (lock) {
            UUID owner = projectOf.get(scriptId);
            Project project = owner == null ? null : projects.get(owner);
            ScriptDef def = project == null ? null : project.scripts.get(scriptId);
            if (def == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "No such script");
            }
            return Map.entry(project, def);
        }
    }

    /** Periodic work: resume drains, reload dirty projects, fire due timers,
     *  expire overdue jobs and re-resolve triggers. */
    void tick() {
        // After close, or while runs are refused, nothing periodic happens: pending jobs wait,
        // timers do not advance and triggers are not re-resolved.
        if (closed || runtimeRefusal.get() != null) {
            return;
        }
        Instant now = clock.instant();
        List<Project> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(projects.values());
        }
        Instant grace = awaitProjectsUntil;
        // Loads are held only while a hold is set and not yet past; projects already loaded keep
        // firing timers meanwhile.
        boolean waiting = grace != null && now.isBefore(grace);
        for (Project p : snapshot) {
            if (!p.active) {
                continue;
            }
            // Restarts a drain that stopped with jobs still pending, such as one that ended under
            // a runtime refusal.
            resumeDrain(p);
            // A dirty project reloads unless its backoff is still running; with retryAt ten
            // seconds ahead, every tick before then skips it.
            if (!waiting && p.dirty
                    && (p.retryAt == null || !now.isBefore(p.retryAt))) {
                reload(p);
            }
            fireTimers(p, now);
            // Overdue jobs expire here as well as in drain, so callers of a project blocked on a
            // long run still get their expiry when their deadlines pass.
            expireOverdue(p, now);
        }
        // Triggers re-resolve when marked dirty or every RESOLVE_EVERY; the flag clears before
        // resolving, so a resolution that fails and sets it again is retried on the next tick.
        if (triggersDirty
                || Duration.between(resolvedAt, now).compareTo(RESOLVE_EVERY) >= 0) {
            triggersDirty = false;
            resolvedAt = now;
            resolveTriggers();
            feed.markDirty();
        }
        // Reconciled and polled every tick against the current wanted map, whether or not it was
        // just recomputed.
        feed.reconcile(wanted);
        feed.poll();
        // Alarm watching stays on only while an enabled ALARM script exists in an active project.
        alarmFeed.reconcile(!alarmScripts().isEmpty());
    }

    /** Send the project's enabled definitions to its worker, on the
     *  project's executor. */
    private void reload(Project project) {
        // Cleared first, so a change arriving while this load waits on the executor marks the
        // project again and causes one more reload.
        project.dirty = false;
        List<Map<String, Object>> libraries = new ArrayList<>();
        List<Map<String, Object>> entries = new ArrayList<>();
        List<UUID> startups = new ArrayList<>();
        /** The revisions are taken together with the sources they name. */
        Map<UUID, String> revisions;
        synchronized (lock) {
            revisions = Map.copyOf(project.revisions);
            for (var e : project.scripts.entrySet()) {
                ScriptDef def = e.getValue();
                // Disabled scripts never reach the worker, so they cannot be invoked until they
                // are enabled and reloaded.
                if (!def.enabled()) {
                    continue;
                }
                Map<String, Object> item = loadItem(e.getKey(), def);
                // Libraries are sent apart from the other kinds; a STARTUP script goes with the
                // entries and is also listed to run once after the load.
                if (def.kind() == ScriptDef.Kind.LIBRARY) {
                    libraries.add(item);
                } else {
                    entries.add(item);
                }
                if (def.kind() == ScriptDef.Kind.STARTUP) {
                    startups.add(e.getKey());
                }
            }
        }
        // The context is built on the ticking thread, including the namespace items at this
        // moment, before the load is queued.
        Map<String, Object> context = loadContext(project.id);
        // The load runs on the project's executor behind any job already there, so a reload never
        // replaces code under a running script.
        submit(project, () -> load(
                project, libraries, entries, context, startups, revisions));
    }

    /** One definition as the worker loads it. */
    private static Map<String, Object> loadItem(UUID scriptId, ScriptDef def) {
        // The map the worker's load expects; entry is present only when the definition names one.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", scriptId.toString());
        item.put("name", def.name());
        item.put("kind", def.kind().name());
        item.put("source", def.source());
        item.put("dialect", def.dialect().name());
        if (def.entry() != null) {
            item.put("entry", def.entry().name());
        }
        return item;
    }

    /**
     * Gives scripts the project's script name, the gateway's default zone and that zone's offset
     * at this instant, and the namespace items; the offset is fixed at load time until the next
     * load.
     */
    private Map<String, Object> loadContext(UUID projectId) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("projectName", info(projectId).scriptProjectName());
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        context.put("zone", zone.getId());
        context.put("zoneOffsetSeconds",
                zone.getRules().getOffset(clock.instant()).getTotalSeconds());
        context.put("namespaces", namespaces.loadItems());
        return context;
    }

    /**
     * Timers fire only once the project has loaded; due scripts are chosen and their cadences
     * advanced under lock, and they are submitted after it is released.
     */
    private void fireTimers(Project project, Instant now) {
        if (!project.loaded) {
            return;
        }
        List<Map.Entry<UUID, ScriptDef>> due = new ArrayList<>();
        synchronized (lock) {
            for (var entry : project.scripts.entrySet()) {
                ScriptDef def = entry.getValue();
                if (def.kind() == ScriptDef.Kind.TIMER && def.enabled()
                        && timerDue(project, entry.getKey(), def.trigger(),
                                now.toEpochMilli())) {
                    due.add(entry);
                }
            }
        }
        for (var entry : due) {
            fireTimer(project, entry.getKey(), entry.getValue(), now);
        }
    }

    /** Timer-due policy; the caller holds {@link #lock}. */
    private static boolean timerDue(Project project, UUID scriptId,
                                    ScriptDef.Trigger trigger, long now) {
        // A cron schedule takes over from everyMs when both are present.
        if (trigger.cron() != null) {
            return cronDue(project, scriptId, trigger.cron(), now);
        }
        // A fixed-delay timer parks its next due at Long.MAX_VALUE until its run ends; a
        // fixed-rate timer advances on a grid counted from its first due time.
        long every = trigger.everyMs();
        Long next = project.nextDue.get(scriptId);
        if (next == null) {
            /** First sight: arm, do not fire. */
            project.nextDue.put(scriptId, now + every);
            // Arming without firing means a timer saved with a 60000 ms interval first runs a
            // minute later, not at once.
            return false;
        }
        if (now < next) {
            return false;
        }
        if (!trigger.fixedRate()) {
            /* Parked until the run ends; timerEnded sets the next fire. */
            project.nextDue.put(scriptId, Long.MAX_VALUE);
            // The run ends through timerEnded, which replaces the parked value with end time plus
            // everyMs.
            return true;
        }
        /** Fixed rate: the next slot on the grid, skipped while a fire is
         *  still in flight. */
        long aligned = now - (now - next) % every + every;
        // Example: every 1000, next 5000, now 7300: (7300 - 5000) % 1000 is 300, so aligned is
        // 7300 - 300 + 1000 = 8000, the next slot after now; the missed slots 6000 and 7000 are
        // not made up.
        project.nextDue.put(scriptId, aligned);
        // The cadence advances even when this fire is skipped because the previous one is still in
        // flight, so an overrunning fixed-rate timer loses those slots.
        return !project.timersInFlight.contains(scriptId);
    }

    /** A timer's next fire, shown in its metrics when one is scheduled. */
    private void nextRun(Project project, UUID id, ScriptDef.Trigger trigger, Map<String, Object> metrics) {
        // Read under lock, as the cadence map is changed by fireTimers and timerEnded.
        Long next;
        synchronized (lock) {
            next = project.nextDue.get(id);
        }
        // A cron timer not yet armed shows its next slot after now; a parked fixed-delay timer, or
        // a cron schedule with no future slot, shows no next run.
        if (next == null && trigger.cron() != null) {
            next = nextCron(trigger.cron(), clock.millis());
        }
        if (next != null && next != Long.MAX_VALUE) {
            metrics.put("nextRunAt", Instant.ofEpochMilli(next));
        }
    }

    /**
     * Armed the same way as interval timers: first sight stores the next cron slot without firing.
     * When due, the next slot is computed from now, so slots missed while ticks were delayed are
     * skipped rather than fired in a burst.
     */
    private static boolean cronDue(Project project, UUID scriptId,
                                   Schedule cron, long now) {
        Long next = project.nextDue.get(scriptId);
        if (next == null) {
            project.nextDue.put(scriptId, nextCron(cron, now)); /* arm, don't fire */
            return false;
        }
        if (now < next) {
            return false;
        }
        project.nextDue.put(scriptId, nextCron(cron, now));
        // A cron fire whose previous run is still in flight is skipped, but its slot is consumed.
        return !project.timersInFlight.contains(scriptId);
    }

    /**
     * A schedule with no future slot yields Long.MAX_VALUE, which is never reached and which
     * nextRun leaves out of the metrics.
     */
    private static long nextCron(Schedule cron, long now) {
        return cron.next(Instant.ofEpochMilli(now))
                .map(Instant::toEpochMilli).orElse(Long.MAX_VALUE);
    }

    /**
     * Builds the TIMER event with the tick's instant and queues the job like any other trigger, so
     * the script's queue policy and the backlog rule apply.
     */
    private void fireTimer(Project project, UUID scriptId, ScriptDef def,
                           Instant now) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", "TIMER");
        event.put("time", now.toString());
        /** In flight until the job itself ends. */
        project.timersInFlight.add(scriptId);
        // The end hook releases the in-flight marker and, for fixed-delay timers, sets the next
        // due from the end time; it runs whether the job completes, fails, expires or is
        // cancelled.
        var submitted = submitJob(project, scriptId, def, ScriptService.Trigger.TIMER,
                null, null, null, event, () -> timerEnded(project, scriptId, def));
        // A refused submission creates no job, so its hook would never run; releasing the marker
        // and parked cadence here keeps the timer from stalling.
        if (submitted.job() == null) {
            timerEnded(project, scriptId, def);
        }
    }

    /**
     * Runs on whichever thread settles the job: usually the project thread, or the thread that
     * cancelled or expired it, or the ticking thread when the submission was refused.
     */
    private void timerEnded(Project project, UUID scriptId, ScriptDef def) {
        project.timersInFlight.remove(scriptId);
        if (def.trigger().fixedRate() || def.trigger().cron() != null) {
            /* Cron and fixed-rate timers set their next fire when they fired. */
            return;
        }
        // Fixed delay counts from the end: a run ending at 12000 with everyMs 5000 is next due at
        // 17000.
        long next = clock.millis() + def.trigger().everyMs();
        /** Only a parked cadence moves on; a removed or replaced one stays. */
        synchronized (lock) {
            // Example: after remove and re-add, the cadence is null or a new armed value, neither
            // equal to Long.MAX_VALUE, so it is left alone.
            Long current = project.nextDue.get(scriptId);
            if (current != null && current == Long.MAX_VALUE) {
                project.nextDue.put(scriptId, next);
            }
        }
    }

    /** Enqueue behind everything older; a stopped project drops the task. */
    private boolean submit(Project project, Runnable task) {
        // With an unbounded queue, execute is only rejected after shutdownNow, when the project
        // was removed or the engine closed.
        try {
            project.executor.execute(task);
            return true;
        } catch (RejectedExecutionException stopped) {
            LOG.log(System.Logger.Level.DEBUG,
                    "Project " + project.id + " scripts are stopped; task dropped");
            return false;
        }
    }

    /* ---- the load task (runs on the project's thread) ---- */

    private void load(Project project, List<Map<String, Object>> libraries,
                      List<Map<String, Object>> entries,
                      Map<String, Object> context, List<UUID> startups,
                      Map<UUID, String> revisions) {
        /* A load queued before the project was disabled does nothing. */
        if (!project.active) {
            // A stale load after deactivation leaves the worker untouched; reactivation marks the
            // project dirty and queues a fresh load.
            return;
        }
        Worker worker = project.worker;
        try {
            // A dead or missing worker is replaced before loading, closing the old process first.
            if (worker == null || !worker.alive()) {
                if (worker != null) {
                    worker.close();
                }
                // Launching may throw a Failure, which falls to the catch below and backs off like
                // a failed load.
                worker = launcher.start(project.id);
                project.worker = worker;
                project.pythonVersion = worker.pythonVersion();
                /** A new worker holds none of the old one's sessions. */
                closeSessions(project);
            }
            // Per-script failures come back keyed by id string; a Failure thrown by the call means
            // the project as a whole did not load.
            Map<String, String> errors =
                    worker.load(libraries, entries, context, LOAD_TIMEOUT);
            // Every sent script counts as loaded, including those listed in errors; status and
            // attempt consult loadErrors separately.
            Set<UUID> ready = new HashSet<>();
            for (var lib : libraries) {
                ready.add(parseUuid((String) lib.get("id")));
            }
            for (var e : entries) {
                ready.add(parseUuid((String) e.get("id")));
            }
            project.loadedIds = Set.copyOf(ready);
            project.loadedRevisions = revisions;
            project.loadErrors = errors;
            project.workerError = null;
            // Written after the other fields, so a thread that sees loaded true through this
            // volatile write also sees this load's ids, revisions and errors.
            project.loaded = true;
            project.since = clock.instant();
            /* Each failed script's load error is recorded against it. */
            for (var e : errors.entrySet()) {
                UUID scriptId = parseUuid(e.getKey());
                // Each load error is stored with no run id, the traceback's summary line as
                // message and the full traceback as data, both redacted.
                store.append(project.id, scriptId, null, clock.instant(),
                        "ERROR", "script.load", Redaction.text(firstLine(e.getValue())),
                        Json.render(Map.of("traceback", Redaction.text(e.getValue()))));
            }
            // STARTUP scripts run in definition order, inline on this thread before any queued
            // job, only when they loaded without error; one removed since the load was queued is
            // skipped.
            for (UUID scriptId : startups) {
                ScriptDef def;
                synchronized (lock) {
                    def = project.scripts.get(scriptId);
                }
                if (def != null && !errors.containsKey(scriptId.toString())) {
                    runInline(project, scriptId, def, ScriptService.Trigger.STARTUP);
                }
            }
        } catch (Failure e) {
            project.loaded = false;
            project.workerError = e.getMessage();
            project.dirty = true;
            project.retryAt = clock.instant().plus(RETRY_AFTER);
            if (project.worker != null) {
                project.worker.close();
                project.worker = null;
            }
            LOG.log(System.Logger.Level.WARNING,
                    "Project " + project.id + " scripts are not running: "
                            + e.getMessage());
        }
    }

    /**
     * Runs on the project thread. SHUTDOWN scripts need a live worker that completed a load;
     * afterwards the worker fields are reset, the process closed and every provider session of the
     * project closed.
     */
    private void stopWorker(Project project) {
        Worker worker = project.worker;
        /* SHUTDOWN scripts run before the worker stops. */
        if (worker != null && worker.alive() && project.loaded) {
            runShutdownScripts(project);
        }
        // Reset before the process closes, so anything later on this thread finds no loaded worker
        // and fails with the not-running error.
        project.loaded = false;
        project.loadedIds = Set.of();
        project.worker = null;
        if (worker != null) {
            worker.close();
        }
        closeSessions(project);
    }

    /**
     * Runs the enabled SHUTDOWN scripts inline, one after another, skipping any that were not in
     * the last load or failed in it.
     */
    private void runShutdownScripts(Project project) {
        List<Map.Entry<UUID, ScriptDef>> shutdown = new ArrayList<>();
        synchronized (lock) {
            for (var e : project.scripts.entrySet()) {
                if (e.getValue().kind() == ScriptDef.Kind.SHUTDOWN
                        && e.getValue().enabled()) {
                    shutdown.add(e);
                }
            }
        }
        for (var e : shutdown) {
            if (!project.loadedIds.contains(e.getKey())
                    || project.loadErrors.containsKey(e.getKey().toString())) {
                continue;
            }
            runInline(project, e.getKey(), e.getValue(), ScriptService.Trigger.SHUTDOWN);
        }
    }

    /**
     * Answers null for a malformed id instead of throwing; used for ids the worker reports and for
     * the type argument of model.instances.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A worker traceback's one-line summary: its last line names the error. */
    private static String firstLine(String traceback) {
        // A missing traceback gives the fixed text 'load failed'.
        if (traceback == null) {
            return "load failed";
        }
        String stripped = traceback.strip();
        // Returns the last line of the stripped text, not the first: for a traceback ending in a
        // line such as 'NameError: name x is not defined', that line is the summary.
        String[] lines = stripped.split("\n");
        return lines[lines.length - 1];
    }

    /**
     * Begins with 'refused:', the prefix the ext call checks to mark a run as refused by roles; it
     * is also the refusal text when requireAction cannot read the actor's actions.
     */
    static final String UNREAD_ROLES =
            "refused: the roles of the person who started this could not be read just now, so it was not run; try again, or ask an administrator";

    /** The roles a run is held to: none for runs no person started and for
     *  calls of functions granted gateway rights. */
    static Set<String> heldTo(ScriptService.Trigger trigger, UUID actorId,
            String function, ScriptDef def,
            java.util.function.Function<UUID, Optional<Set<String>>> roles) {
        // Runs with no actor, which includes timers, tag changes, alarms, STARTUP and SHUTDOWN,
        // are held to no roles.
        if (actorId == null) {
            return null;
        }
        // A CALL of a function listed in the library's gatewayRights runs unheld even when a
        // person started it.
        if (trigger == ScriptService.Trigger.CALL && function != null
                && def != null && def.gatewayRights().contains(function)) {
            return null;
        }
        // A Failure while reading the roles becomes PERMISSION_DENIED with UNREAD_ROLES, which
        // execute turns into a failed run that never reaches the worker.
        try {
            return roles.apply(actorId).orElse(null);
        } catch (Failure unread) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, UNREAD_ROLES);
        }
    }

    /** Why these roles may not read (or write) the signal, or null when
     *  they may. */
    static String held(SignalDescriptor d, String path, Set<String> roles,
                             boolean writing) {
        // Unheld runs, whose roles are null, and signals with no security settings are always
        // allowed.
        if (roles != null && d.security() != null) {
            SignalDescriptor.Security s = d.security();
            boolean sees = s.mayRead(roles);
            // For a write with no write roles configured, the read rule decides; once write roles
            // exist, mayWrite alone decides, whatever mayRead says.
            boolean may = writing ? (s.writeRoles().isEmpty() ? sees : s.mayWrite(roles)) : sees;
            if (may) {
                return null;
            }
            // The path is named only when the roles can see the signal, so a refusal does not
            // reveal a tag the roles cannot see.
            return sees
                    ? "your role can't write " + path
                    : "your role can't see a tag this script " + (writing ? "writes" : "reads");
        }
        return null;
    }

    /* ---- entry points ---- */

    ScriptService.Receipt call(UUID scriptId, String function, String argsJson) {
        return call(null, scriptId, function, argsJson);
    }

    ScriptService.Receipt call(UUID actorId, UUID scriptId, String function, String argsJson) {
        return call(actorId, scriptId, function, argsJson, null);
    }

    /**
     * Synchronous call of a LIBRARY function: the definition is read once, the name and arguments
     * are validated before anything is queued, and await then queues the job and blocks for its
     * receipt.
     */
    ScriptService.Receipt call(UUID actorId, UUID scriptId, String function, String argsJson, String screen) {
        Map.Entry<Project, ScriptDef> match = find(scriptId);
        ScriptDef def = match.getValue();
        if (def.kind() != ScriptDef.Kind.LIBRARY) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Only LIBRARY scripts expose callable functions");
        }
        checkFunction(function);
        Object args = callArgs(argsJson);
        return await(match.getKey(), scriptId, def, ScriptService.Trigger.CALL,
                actorId, function, args, null, screen);
    }

    /**
     * Accepts an identifier of one to 128 characters, such as read_level or _f2; a leading digit,
     * a dot or a 129th character is refused.
     */
    private static void checkFunction(String function) {
        if (function == null || !function.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "function must be a Python identifier");
        }
    }

    /**
     * Null or blank JSON means no arguments; JSON that parses to anything but an object, such as
     * [1,2], is refused before a run is queued.
     */
    private static Object callArgs(String argsJson) {
        Object args = argsJson == null || argsJson.isBlank() ? Map.of() : Json.parse(argsJson);
        if (!(args instanceof Map)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "args must be a JSON object");
        }
        return args;
    }

    /**
     * A service-started manual run with no actor.
     */
    ScriptService.Receipt run(UUID scriptId) {
        return run(null, scriptId);
    }

    /** @param actorId the person who asked, when known */
    ScriptService.Receipt run(UUID actorId, UUID scriptId) {
        // A manual run of an event kind gets the empty event of that kind and waits for its
        // receipt like a call.
        Map.Entry<Project, ScriptDef> match = find(scriptId);
        ScriptDef def = eventScript(match.getValue());
        Map<String, Object> event = manualEvent(def.kind());
        return await(match.getKey(), scriptId, def, ScriptService.Trigger.MANUAL,
                actorId, null, null, event, null);
    }

    /** Queue a manual run and answer with its run id, without waiting. */
    UUID runAsync(UUID actorId, UUID scriptId) {
        // The run id comes back as soon as the job is queued; progress and result are read later
        // through runRecord.
        Map.Entry<Project, ScriptDef> match = find(scriptId);
        ScriptDef def = eventScript(match.getValue());
        Map<String, Object> event = manualEvent(def.kind());
        var submitted = submitJob(match.getKey(), scriptId, def, ScriptService.Trigger.MANUAL,
                actorId, null, null, event, null);
        return requireExecutable(submitted).runId;
    }

    /**
     * LIBRARY scripts are entered through functions only, so a manual run of one is refused; every
     * other kind passes through unchanged.
     */
    private static ScriptDef eventScript(ScriptDef def) {
        if (def.kind() == ScriptDef.Kind.LIBRARY) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "LIBRARY scripts are called by function, not run");
        }
        return def;
    }

    /** A manual run is an event of the script's own kind with the kind's
     *  keys present and empty. */
    private Map<String, Object> manualEvent(ScriptDef.Kind kind) {
        // The event is stamped with this instant and marked manual, so a script can tell it from a
        // triggered one.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", kind.name());
        event.put("manual", true);
        event.put("time", clock.instant().toString());
        // A tag-change event gets every key a real change carries, null or empty, so scripts
        // reading any of them find a key rather than a missing one.
        if (kind == ScriptDef.Kind.TAG_CHANGE) {
            for (String key : List.of("signal", "path", "value", "quality",
                    "previousValue", "previousQuality")) {
                event.put(key, null);
            }
            event.put("initial", false);
            event.put("previousTime", null);
            event.put("provider", null);
            event.put("changes", List.of());
        }
        if (kind == ScriptDef.Kind.ALARM) {
            manualAlarmEvent(event);
        }
        return event;
    }

    /**
     * Puts the alarm keys as nulls and an empty properties map; kind, manual and time stay as
     * manualEvent set them.
     */
    private static void manualAlarmEvent(Map<String, Object> event) {
        for (String key : List.of("alarmId", "occurrenceId", "name", "source",
                "displayPath", "priority", "state", "transition", "value",
                "actor", "note")) {
            event.put(key, null);
        }
        event.put("properties", Map.of());
    }

    /** Queue one run and wait for its receipt. */
    private ScriptService.Receipt await(Project project, UUID scriptId, ScriptDef def,
                                        ScriptService.Trigger trigger, UUID actorId,
                                        String function, Object args,
                                        Map<String, Object> event, String screen) {
        // A runtime refusal fails here with its own message, before a job is created.
        requireRuntime();
        var submitted = submitJob(project, scriptId, def, trigger, actorId,
                function, args, event, null, screen);
        ScriptJob job = requireExecutable(submitted);
        /** Its own timeout, a load, and the longest it may wait in the queue. */
        long serviceBound = def.timeoutMs() + LOAD_TIMEOUT.toMillis() + def.jobs().deadlineMs();
        try {
            // Example: a 5000 ms script timeout, the 60000 ms load bound and a 30000 ms queue
            // deadline make the caller wait at most 95000 ms.
            return job.done.get(serviceBound, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Only a job still queued is cancelled; one already running is left to finish and is
            // still recorded, but no one waits for its receipt.
            cancelIfQueued(project, job, "The caller stopped waiting");
            throw new Failure(Failure.Code.TIMEOUT,
                    "The script did not finish in time");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancelIfQueued(project, job, "The caller was interrupted");
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (ExecutionException e) {
            // A Failure carried by the future, such as the cancellation or expiry set by
            // settleUnrun, reaches the caller unchanged.
            if (e.getCause() instanceof Failure failure) {
                throw failure;
            }
            LOG.log(System.Logger.Level.ERROR, "Script execution failed", e.getCause());
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Script execution failed");
        }
    }

    /**
     * Turns submitJob's refusal reason into a failure; every reason not listed, such as queueFull,
     * projectQueueFull or runtimeRestricted, lands in the default CAPACITY_EXHAUSTED.
     */
    private static ScriptJob requireExecutable(Submission submitted) {
        if (submitted.job() != null) {
            return submitted.job();
        }
        switch (submitted.reason()) {
            case "disabled" -> throw new Failure(Failure.Code.CONFLICT,
                    "The script is disabled");
            case "projectDisabled" -> throw new Failure(Failure.Code.CONFLICT,
                    "The project is disabled");
            case "stopped" -> throw new Failure(Failure.Code.UNAVAILABLE,
                    "Scripts are stopping");
            default -> throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "The script's queue is full");
        }
    }

    /**
     * Exactly one of the two is set: the queued job, or the refusal reason when nothing was
     * queued.
     */
    private record Submission(ScriptJob job, String reason) {}

    private Submission submitJob(Project project, UUID scriptId, ScriptDef def,
                      ScriptService.Trigger trigger, UUID actorId,
                      String function, Object args,
                      Map<String, Object> event, Runnable onEnd) {
        return submitJob(project, scriptId, def, trigger, actorId, function, args, event, onEnd, null);
    }

    /**
     * Refusals that need no queue lock are checked first, then the queue policy is applied and the
     * job enqueued under project.jobs. Jobs evicted by the policy are settled, and a drain
     * started, only after the lock is released, because settling records the run, completes
     * futures and runs end hooks.
     */
    private Submission submitJob(Project project, UUID scriptId, ScriptDef def,
                      ScriptService.Trigger trigger, UUID actorId,
                      String function, Object args,
                      Map<String, Object> event, Runnable onEnd, String screen) {
        String refusal = rejection(project, scriptId, def, trigger);
        List<ScriptJob> cancelled = new ArrayList<>();
        ScriptJob job = null;
        boolean wake = false;
        synchronized (project.jobs) {
            if (refusal == null) {
                refusal = admit(project, scriptId, def, trigger, cancelled);
            }
            ScriptJob.Accounting counters = project.accounting(scriptId);
            if (refusal != null) {
                // Refusals are counted per script, feeding the dropped metric.
                counters.reject(refusal);
            } else {
                job = new ScriptJob(scriptId, def, trigger, actorId,
                        clock.instant(), function, args, event, onEnd, screen);
                project.pending.add(job);
                project.queue(scriptId).addLast(job);
                counters.accepted += 1;
                counters.queued += 1;
                // Registered before the lock is released, so runRecord finds the job as soon as
                // its id can be returned.
                running.put(job.runId, job);
                // Only the submission that flips draining from false starts a drain; later ones
                // rely on the running drain to queue the next one.
                wake = !project.draining;
                project.draining = true;
            }
        }
        for (ScriptJob evicted : cancelled) {
            settleUnrun(evicted, ScriptService.Outcome.CANCELLED,
                    "Cancelled by the script's queue policy");
        }
        if (wake) {
            startDrain(project);
        }
        if (refusal != null) {
            LOG.log(System.Logger.Level.DEBUG, "Script " + scriptId
                    + " rejected a " + trigger + ": " + refusal);
        }
        return new Submission(job, refusal);
    }

    /**
     * Lock-free checks in order: engine closed, runtime refused, script disabled, project
     * disabled, then load failure for triggered runs.
     */
    private String rejection(Project project, UUID scriptId, ScriptDef def,
                             ScriptService.Trigger trigger) {
        if (closed) {
            return "stopped";
        }
        if (runtimeRefusal.get() != null) {
            return "runtimeRestricted";
        }
        if (!def.enabled()) {
            return "disabled";
        }
        if (!project.active) {
            return "projectDisabled";
        }
        // A script that failed to load still accepts manual runs and calls, which then fail with
        // its load error so the person sees why; triggered runs are refused quietly instead.
        boolean explicitInvocation =
                trigger == ScriptService.Trigger.MANUAL || trigger == ScriptService.Trigger.CALL;
        if (!explicitInvocation && project.loadErrors.containsKey(scriptId.toString())) {
            return "notLoaded";
        }
        return null;
    }

    /** The queue policy; the caller holds {@code project.jobs}. */
    private static String admit(Project project, UUID scriptId, ScriptDef def,
                                ScriptService.Trigger trigger, List<ScriptJob> cancelled) {
        // While more than 64 jobs are pending in the project, timer fires are refused as backlog:
        // 64 pending still admits a fire, 65 refuses it.
        if (trigger == ScriptService.Trigger.TIMER && project.pending.size() > TIMER_COALESCE) {
            return "backlog";
        }
        ArrayDeque<ScriptJob> queue = project.queue(scriptId);
        ScriptDef.Jobs limits = def.jobs();
        // COALESCE cancels every queued job of the script so only the newest waits: with three
        // queued and a fourth arriving, the three are cancelled and one remains.
        if (limits.overflow() == ScriptDef.Overflow.COALESCE) {
            while (!queue.isEmpty()) {
                cancelled.add(unqueue(project, queue.peekFirst(), ScriptService.Outcome.CANCELLED));
            }
        } else if (queue.size() >= limits.queueLimit()) {
            if (limits.overflow() == ScriptDef.Overflow.DROP_NEWEST) {
                return "queueFull";
            }
            cancelled.add(unqueue(project, queue.peekFirst(), ScriptService.Outcome.CANCELLED));
        }
        // The project-wide cap is checked after any eviction, so the freed slot counts; if the cap
        // still refuses, the evicted jobs stay cancelled.
        if (project.pending.size() >= PROJECT_PENDING_LIMIT) {
            return "projectQueueFull";
        }
        return null;
    }

    /**
     * Removes a queued job from both queues and counts it ended with the given outcome; the caller
     * holds jobs and settles the returned job after releasing it.
     */
    private static ScriptJob unqueue(Project project, ScriptJob job,
                                     ScriptService.Outcome outcome) {
        project.pending.remove(job);
        project.queue(job.scriptId).remove(job);
        ScriptJob.Accounting counters = project.accounting(job.scriptId);
        counters.queued -= 1;
        counters.ended(outcome);
        job.outcome = outcome;
        return job;
    }

    /**
     * Finishes a job that never ran: records it, drops it from running, fails its future with
     * TIMEOUT for an expiry and UNAVAILABLE otherwise, then runs its end hook.
     */
    private void settleUnrun(ScriptJob job, ScriptService.Outcome outcome, String message) {
        Instant now = clock.instant();
        recordRun(job, outcome, now, message, null, List.of(), null, null, List.of());
        running.remove(job.runId);
        Failure.Code code = outcome == ScriptService.Outcome.EXPIRED
                ? Failure.Code.TIMEOUT
                : Failure.Code.UNAVAILABLE;
        job.done.completeExceptionally(new Failure(code, message));
        job.onEnd.run();
    }

    /**
     * With a script id only that script's queued jobs are cancelled; with null every queued job
     * is, and draining is then cleared too.
     */
    private void cancelPending(Project project, UUID scriptId, String reason) {
        List<ScriptJob> cancelled = new ArrayList<>();
        synchronized (project.jobs) {
            // Iterates a copy because unqueue removes from pending.
            for (var job : new ArrayList<>(project.pending)) {
                if (scriptId != null && !job.scriptId.equals(scriptId)) {
                    continue;
                }
                cancelled.add(
                        unqueue(project, job, ScriptService.Outcome.CANCELLED));
            }
            if (project.pending.isEmpty() && scriptId == null) {
                project.draining = false;
            }
        }
        for (var job : cancelled) {
            settleUnrun(job, ScriptService.Outcome.CANCELLED, reason);
        }
    }

    /**
     * The outcome check under jobs settles the race with drain: a job drain has already started is
     * RUNNING and is left to finish.
     */
    private void cancelIfQueued(Project project, ScriptJob job, String reason) {
        boolean removed = false;
        synchronized (project.jobs) {
            if (job.outcome == ScriptService.Outcome.QUEUED) {
                unqueue(project, job, ScriptService.Outcome.CANCELLED);
                removed = true;
            }
        }
        if (removed) {
            settleUnrun(job, ScriptService.Outcome.CANCELLED, reason);
        }
    }

    /**
     * Looks at the head of each script's queue and expires heads while they are overdue, stopping
     * at the first one still within its deadline.
     */
    private void expireOverdue(Project project, Instant now) {
        List<ScriptJob> expired = new ArrayList<>();
        synchronized (project.jobs) {
            if (project.pending.isEmpty()) {
                return;
            }
            for (ArrayDeque<ScriptJob> queue : project.byScript.values()) {
                while (!queue.isEmpty() && queue.peekFirst().overdue(now)) {
                    expired.add(unqueue(project, queue.peekFirst(), ScriptService.Outcome.EXPIRED));
                }
            }
        }
        for (var job : expired) {
            settleUnrun(job, ScriptService.Outcome.EXPIRED, overdueMessage(job));
        }
    }

    /**
     * Uses the deadline of the definition the job was submitted with.
     */
    private static String overdueMessage(ScriptJob job) {
        return "Expired after waiting longer than its deadline of "
                + job.def.jobs().deadlineMs() + " ms";
    }

    /** Start the project's drain if work is pending and none is running. */
    private void resumeDrain(Project project) {
        // Claims draining under the lock, so tick and submitJob cannot both start a drain.
        synchronized (project.jobs) {
            if (project.draining || project.pending.isEmpty()) {
                return;
            }
            project.draining = true;
        }
        startDrain(project);
    }

    /**
     * When the executor is already shut down the drain can never run, so every pending job is
     * cancelled instead of waiting out its caller's bound.
     */
    private void startDrain(Project project) {
        try {
            project.executor.execute(() -> drain(project));
        } catch (RejectedExecutionException stopped) {
            cancelPending(project, null,
                    "The project's scripts were stopped");
        }
    }

    /** Run the next pending job, expiring overdue ones on the way, then
     *  queue the next drain while work remains. */
    private void drain(Project project) {
        List<ScriptJob> expired = new ArrayList<>();
        ScriptJob job = null;
        synchronized (project.jobs) {
            // Under a runtime refusal the jobs stay pending and draining is released; a later
            // tick's resumeDrain picks them up once the refusal lifts.
            if (runtimeRefusal.get() != null) {
                project.draining = false;
                return;
            }
            Instant now = clock.instant();
            // Walks from the oldest pending job, expiring overdue ones, until one can start; start
            // takes it out of the queues while the lock is still held.
            while (job == null && !project.pending.isEmpty()) {
                ScriptJob head = project.pending.getFirst();
                if (head.overdue(now)) {
                    expired.add(unqueue(project, head, ScriptService.Outcome.EXPIRED));
                } else {
                    job = start(project, head, now);
                }
            }
        }
        for (var item : expired) {
            settleUnrun(item, ScriptService.Outcome.EXPIRED, overdueMessage(item));
        }
        if (job != null) {
            // Runs outside the lock, so submissions and cancellations proceed while the script
            // runs.
            runJob(project, job);
        }
        // Each drain runs one job and queues a fresh drain for the next, so loads and stop tasks
        // submitted during a run get the executor between jobs.
        boolean more;
        synchronized (project.jobs) {
            more = !project.pending.isEmpty();
            if (!more) {
                project.draining = false;
            }
        }
        if (more) {
            startDrain(project);
        }
    }

    /**
     * Moves a job from queued to running in the counters and stamps its start time; the caller
     * holds jobs.
     */
    private static ScriptJob start(Project project, ScriptJob job, Instant now) {
        project.pending.remove(job);
        project.queue(job.scriptId).remove(job);
        ScriptJob.Accounting counters = project.accounting(job.scriptId);
        counters.queued -= 1;
        counters.running += 1;
        job.outcome = ScriptService.Outcome.RUNNING;
        job.startedAt = now;
        return job;
    }

    /** Run a STARTUP or SHUTDOWN script right here, outside the queue. */
    private void runInline(Project project, UUID scriptId, ScriptDef def,
                           ScriptService.Trigger trigger) {
        // Under a runtime refusal STARTUP and SHUTDOWN scripts are skipped with nothing recorded.
        if (runtimeRefusal.get() != null) {
            return;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", trigger.name());
        event.put("time", clock.instant().toString());
        // Built directly and never placed in pending, so no queue limit, overflow policy or
        // deadline applies; it still counts as accepted and running in the metrics.
        ScriptJob job = new ScriptJob(scriptId, def, trigger, null, clock.instant(),
                null, null, event, null);
        synchronized (project.jobs) {
            project.accounting(scriptId).accepted += 1;
            project.accounting(scriptId).running += 1;
            job.outcome = ScriptService.Outcome.RUNNING;
            // Start equals queue time because it never waited.
            job.startedAt = job.queuedAt;
        }
        running.put(job.runId, job);
        // Runs on the calling thread, which is the project thread when called from load or
        // stopWorker.
        runJob(project, job);
    }

    /**
     * Executes the job and always settles it: the counters move from running to ended, the receipt
     * or a failure completes the future, the job leaves running and its end hook runs. A null
     * breakdown means execute threw; the run counts as FAILED and its caller gets UNAVAILABLE.
     */
    private void runJob(Project project, ScriptJob job) {
        Execution breakdown = null;
        try {
            breakdown = execute(project, job);
        } finally {
            ScriptService.Outcome outcome =
                    breakdown == null ? ScriptService.Outcome.FAILED : breakdown.outcome();
            synchronized (project.jobs) {
                ScriptJob.Accounting counters = project.accounting(job.scriptId);
                counters.running -= 1;
                counters.ended(outcome, breakdown != null && breakdown.refusedByRoles());
                job.outcome = outcome;
            }
            if (breakdown != null) {
                finish(job, breakdown);
            } else {
                job.done.completeExceptionally(new Failure(Failure.Code.UNAVAILABLE, "Run failed"));
            }
            running.remove(job.runId);
            job.onEnd.run();
        }
    }

    /**
     * The run is recorded before the future completes, so the record exists by the time a waiting
     * caller wakes.
     */
    private void finish(ScriptJob job, Execution breakdown) {
        ScriptService.Receipt receipt = breakdown.receipt();
        recordRun(job, breakdown.outcome(), receipt.finishedAt(), receipt.error(),
                breakdown.traceback(), breakdown.frames(), breakdown.wallMs(),
                receipt.resultJson(), receipt.logs());
        job.done.complete(receipt);
    }

    /** A run's result: the receipt goes to the caller, the rest to the
     *  record. */
    private record Execution(ScriptService.Receipt receipt, ScriptService.Outcome outcome,
                             String traceback, List<ScriptService.Frame> frames,
                             double wallMs, boolean refusedByRoles) {
    }

    /**
     * Works out whose roles bind the run, makes one attempt on the worker through a fresh Broker,
     * feeds the script's Stats and builds the receipt and outcome. When the roles cannot be read,
     * it returns a FAILED execution marked as refused by roles, without touching the worker or the
     * Stats.
     */
    private Execution execute(Project project, ScriptJob job) {
        UUID scriptId = job.scriptId;
        ScriptDef def = job.def;
        long clockStart = System.nanoTime();
        List<String> logs = new ArrayList<>();
        /** Whose roles bind this run; a run whose roles cannot be read
         *  fails without running. */
        Set<String> heldTo;
        try {
            heldTo = heldTo(
                    job.trigger, job.actorId, job.function, def, services::roles);
        } catch (Failure unread) {
            logs.add("WARN system.security: " + unread.getMessage());
            // The final flag marks the receipt as refused by roles.
            var receipt = new ScriptService.Receipt(scriptId, job.runId, job.startedAt,
                    clock.instant(), null, unread.getMessage(), logs, true);
            return new Execution(receipt, ScriptService.Outcome.FAILED, null,
                    List.of(), 0, true);
        }
        // Events the Broker stores are private to the actor for private triggers, and it shares
        // the project's provider sessions.
        Broker broker = new Broker(project.id, project.sessions, scriptId,
                def.name(), def.dialect().name(), job.runId, job.actorId,
                privateActor(job), logs, false, heldTo);
        Attempt attempt = attempt(project, job, broker);
        Instant finishedAt = clock.instant();
        double wallMs = (System.nanoTime() - clockStart) / 1_000_000.0;
        // An error that follows a refusal by the held roles counts as a success in Stats, so one
        // person's refusal does not mark the script DEGRADED.
        project.stats(scriptId).record(finishedAt, wallMs, attempt.inside,
                broker.refusedByRoles && attempt.error != null ? null : attempt.error);
        // Caps the receipt's logs at 256 lines.
        if (logs.size() > 256) {
            logs = new ArrayList<>(logs.subList(0, 256));
        }
        var receipt = new ScriptService.Receipt(scriptId, job.runId, job.startedAt,
                finishedAt, attempt.result, attempt.error, logs, broker.refusedByRoles);
        // An error from a timed-out attempt gives TIMED_OUT, any other error FAILED, and no error
        // COMPLETED.
        ScriptService.Outcome outcome = attempt.error == null
                ? ScriptService.Outcome.COMPLETED
                : (attempt.timedOut
                        ? ScriptService.Outcome.TIMED_OUT
                        : ScriptService.Outcome.FAILED);
        return new Execution(receipt, outcome, attempt.traceback,
                attempt.frames, wallMs, broker.refusedByRoles);
    }

    /** What one attempt produced. */
    private static final class Attempt {
        String error;
        String result;
        String traceback;
        List<ScriptService.Frame> frames = List.of();
        /**
         * Milliseconds the worker reports spending on the call; Stats subtracts it from wall time
         * for the overhead average.
         */
        double inside;
        boolean timedOut;
    }

    /** The actor a run's events are private to, for private triggers. */
    private static UUID privateActor(ScriptJob job) {
        // Only triggers that EventStore counts as private tie stored events to the actor; others
        // are stored with no actor.
        return EventStore.privateTrigger(job.trigger) ? job.actorId : null;
    }

    /**
     * The worker is not touched when the project is disabled (except for SHUTDOWN scripts, which
     * run while a project stops), when no live loaded worker exists, or when the script failed to
     * load; otherwise the call goes through invoke.
     */
    private Attempt attempt(Project project, ScriptJob job, Broker broker) {
        var attempt = new Attempt();
        UUID scriptId = job.scriptId;
        Worker worker = project.worker;
        if (!project.active && job.def.kind() != ScriptDef.Kind.SHUTDOWN) {
            attempt.error = "The project is disabled";
        } else if (worker == null || !worker.alive() || !project.loaded) {
            // The last load failure, when known, explains why no worker runs.
            attempt.error = project.workerError != null
                    ? project.workerError
                    : "The project's script worker is not running";
        } else if (project.loadErrors.containsKey(scriptId.toString())) {
            attempt.error = "The script did not load: "
                    + firstLine(project.loadErrors.get(scriptId.toString()));
        } else {
            invoke(project, job, worker, broker, attempt);
        }
        // Every error is redacted once more here, whichever branch produced it.
        attempt.error = Redaction.text(attempt.error);
        return attempt;
    }

    /** Invoke the job on the worker and fill the attempt. */
    private void invoke(Project project, ScriptJob job, Worker worker,
                        Broker broker, Attempt attempt) {
        // The worker is passed the job's function, args and event, with the definition's timeout
        // as its bound.
        UUID scriptId = job.scriptId;
        UUID actor = privateActor(job);
        try {
            Worker.Outcome outcome = worker.invoke(scriptId, job.function,
                    job.args, job.event,
                    Duration.ofMillis(job.def.timeoutMs()), broker);
            attempt.inside = outcome.durationMs();
            if (outcome.failed()) {
                attempt.error = Redaction.text(outcome.error());
                attempt.traceback = Redaction.text(outcome.traceback());
                attempt.frames = frames(outcome.frames());
                // The traceback goes into the stored event data only when the worker gave one.
                String data = attempt.traceback == null
                        ? null : Json.render(Map.of("traceback", attempt.traceback));
                appendError(project, job, actor,
                        attempt.error, data);
            } else {
                attempt.result = Json.render(outcome.result());
            }
        } catch (Failure e) {
            // Failures of the worker call become 'CODE: message'; only TIMEOUT marks the attempt
            // as timed out.
            attempt.error = e.code() + ": " + e.getMessage();
            attempt.timedOut = e.code() == Failure.Code.TIMEOUT;
            appendError(project, job, actor,
                    attempt.error, null);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.ERROR, "Script host call failed", e);
            // Any other exception is treated as a broken worker and the worker is closed; if it
            // then reports not alive, the check below marks the project for reload.
            worker.close();
            attempt.error = "UNAVAILABLE: the gateway failed while serving the script";
            appendError(project, job, actor,
                    attempt.error, null);
        }
        // A worker that is no longer alive is dropped and the project marked dirty, so the next
        // tick relaunches and reloads it; jobs drained before then fail with the not-running
        // error.
        if (!worker.alive()) {
            project.worker = null;
            project.loaded = false;
            project.dirty = true;
        }
    }

    /**
     * Stored against the run, and for private triggers tied to the actor.
     */
    private void appendError(Project project, ScriptJob job, UUID actorId,
                             String message, String dataJson) {
        store.append(project.id, job.scriptId, job.runId, actorId,
                clock.instant(), "ERROR", "script.error",
                Redaction.text(message), dataJson);
    }

    /**
     * Converts the worker's frames, skipping entries that are not maps; a missing line becomes 0,
     * and a missing file or function becomes the text 'null' through String.valueOf.
     */
    private static List<ScriptService.Frame> frames(List<Object> raw) {
        var frames = new ArrayList<ScriptService.Frame>();
        for (Object item : raw) {
            if (item instanceof Map<?, ?> frame) {
                frames.add(new ScriptService.Frame(
                        String.valueOf(frame.get("file")),
                        frame.get("line") instanceof Number num ? num.intValue() : 0,
                        String.valueOf(frame.get("function")),
                        Boolean.TRUE.equals(frame.get("own"))));
            }
        }
        return frames;
    }

    /** Record a finished or unrun job. */
    private void recordRun(ScriptJob job, ScriptService.Outcome outcome, Instant end,
                           String error, String traceback, List<ScriptService.Frame> frames,
                           Double wallMs, String result, List<String> logs) {
        // Runs with no actor are recorded under the service actor; a job with no event records its
        // call summary instead, which is null for a run with neither.
        ScriptService.Run run = new ScriptService.Run(
                job.runId, job.projectId, job.scriptId, job.def.name(),
                job.trigger, revisionOf(job), job.actorId == null ? ScriptsModule.SERVICE_ACTOR : job.actorId,
                job.queuedAt, job.startedAt, end, outcome, Redaction.text(error), traceback, frames,
                wallMs, job.event == null ? callSummary(job)
                        : Redaction.json(Json.render(job.event)), Redaction.json(result), logs);
        // A store failure is logged and swallowed, so the receipt still reaches the caller.
        try {
            store.record(run);
        } catch (Failure e) {
            LOG.log(System.Logger.Level.WARNING, "Run " + job.runId + " not recorded", e);
        }
    }

    /**
     * Credits a run to the revision of the last successful load, or, when that load had none for
     * the script, to the revision upsert last stored; null once the project is gone.
     */
    private String revisionOf(ScriptJob job) {
        Project project;
        synchronized (lock) {
            project = projects.get(job.projectId);
        }
        if (project == null) {
            return null;
        }
        /** The loaded revision wins over a later save. */
        String loaded = project.loadedRevisions.get(job.scriptId);
        if (loaded != null) {
            return loaded;
        }
        synchronized (lock) {
            return project.revisions.get(job.scriptId);
        }
    }

    /**
     * Records a library call's function, arguments and, when set, its from field, redacted; a job
     * with no function records nothing.
     */
    private static String callSummary(ScriptJob job) {
        if (job.function == null) {
            return null;
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("function", job.function);
        call.put("args", job.args);
        if (job.from != null) {
            call.put("from", job.from);
        }
        return Redaction.json(Json.render(call));
    }

    /**
     * A run view of a job still queued or running, with no end, error, result or logs; outcome and
     * start are taken from the job's fields as they stand at this moment.
     */
    private ScriptService.Run liveRun(ScriptJob job) {
        ScriptService.Outcome status = job.outcome;
        Instant started = job.startedAt;
        return new ScriptService.Run(job.runId, job.projectId, job.scriptId, job.def.name(),
                job.trigger, revisionOf(job), job.actorId == null ? ScriptsModule.SERVICE_ACTOR
                : job.actorId, job.queuedAt, started, null,
                status, null, null, List.of(), null,
                job.event == null ? callSummary(job)
                        : Redaction.json(Json.render(job.event)), null, List.of());
    }

    /** One run by id, queued, running or finished. */
    Optional<ScriptService.Run> runRecord(UUID runId, UUID viewer) {
        // A live job takes precedence over the store; a private run is shown only to its actor,
        // while a null viewer sees every run.
        ScriptJob job = running.get(runId);
        ScriptService.Run run = job != null ? liveRun(job) : store.run(runId);
        return run != null && visible(run, viewer) ? Optional.of(run) : Optional.empty();
    }

    private static boolean visible(ScriptService.Run run, UUID viewer) {
        return viewer == null || !EventStore.privateTrigger(run.trigger())
                || viewer.equals(run.actorId());
    }

    /**
     * Live runs fill the start of the first page only (no before cursor); when they alone reach
     * the limit no store page is read and no next cursor is given. Otherwise the store fills the
     * rest: a limit of 50 with 12 live runs asks the store for 38.
     */
    ScriptService.RunPage runs(ScriptService.RunQuery query) {
        List<ScriptService.Run> live = query.before() == null ? liveRuns(query) : List.of();
        if (live.size() >= query.limit()) {
            return new ScriptService.RunPage(live.subList(0, query.limit()), null);
        }
        ScriptService.RunPage finished = store.runs(new ScriptService.RunQuery(
                query.projectId(), query.scriptId(), query.outcome(), query.before(),
                query.limit() - live.size(), query.viewer()));
        var items = new ArrayList<>(live);
        items.addAll(finished.items());
        return new ScriptService.RunPage(items, finished.nextBefore());
    }

    /**
     * Filters live jobs by project, script, outcome and visibility, newest queued first; a query
     * for a finished outcome has no live runs.
     */
    private List<ScriptService.Run> liveRuns(ScriptService.RunQuery query) {
        if (query.outcome() != null && query.outcome().finished()) {
            return List.of();
        }
        var live = new ArrayList<ScriptService.Run>();
        for (ScriptJob job : running.values()) {
            if ((query.projectId() != null && !query.projectId().equals(job.projectId))
                    || (query.scriptId() != null && !query.scriptId().equals(job.scriptId))) {
                continue;
            }
            var run = liveRun(job);
            // A finished outcome drops a job caught between runJob setting its outcome and its
            // removal from running.
            if ((query.outcome() != null && run.outcome() != query.outcome())
                    || run.outcome().finished()
                    || !visible(run, query.viewer())) {
                continue;
            }
            live.add(run);
        }
        live.sort(java.util.Comparator.comparing(ScriptService.Run::queuedAt).reversed());
        return live.size() > query.limit() ? live.subList(0, query.limit()) : live;
    }

    /**
     * Per-script queue counters, read under the project's jobs lock; an unknown script gives an
     * empty map.
     */
    Map<String, Object> accounting(UUID scriptId) {
        Project project;
        synchronized (lock) {
            UUID owner = projectOf.get(scriptId);
            project = owner == null ? null : projects.get(owner);
        }
        Map<String, Object> metrics = new TreeMap<>();
        if (project == null) {
            return metrics;
        }
        synchronized (project.jobs) {
            project.accounting(scriptId).put(metrics);
        }
        return metrics;
    }

    /* ---- trigger resolution ---- */

    private void resolveTriggers() {
        // Alarm scopes resolve before tag triggers, both from the enabled scripts of active
        // projects at this moment.
        resolveAlarmSources(scriptsOf(ScriptDef.Kind.ALARM));
        resolveTagTriggers(scriptsOf(ScriptDef.Kind.TAG_CHANGE));
    }

    /** Enabled scripts of a kind in active projects. */
    private List<Map.Entry<UUID, ScriptDef>> scriptsOf(ScriptDef.Kind kind) {
        // Collected under lock into a new list, so callers iterate without holding it.
        List<Map.Entry<UUID, ScriptDef>> out = new ArrayList<>();
        synchronized (lock) {
            for (Project p : projects.values()) {
                if (!p.active) {
                    continue;
                }
                for (var e : p.scripts.entrySet()) {
                    if (e.getValue().kind() == kind && e.getValue().enabled()) {
                        out.add(Map.entry(e.getKey(), e.getValue()));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Computed afresh on every call, including once per tick and once per alarm batch.
     */
    private List<Map.Entry<UUID, ScriptDef>> alarmScripts() {
        return scriptsOf(ScriptDef.Kind.ALARM);
    }

    /**
     * Builds fresh maps of signals to watch per provider, scripts per signal and descriptors, and
     * publishes them only after the loop. A missing catalog or a catalog Failure keeps the
     * previous maps and retries on the next tick; having no tag-change scripts clears everything
     * at once.
     */
    private void resolveTagTriggers(List<Map.Entry<UUID, ScriptDef>> triggers) {
        Map<UUID, Set<UUID>> wantedNow = new HashMap<>();
        Map<UUID, List<UUID>> bySignal = new HashMap<>();
        Map<UUID, SignalDescriptor> known = new HashMap<>();
        if (triggers.isEmpty()) {
            wanted = Map.of();
            scriptsBySignal = Map.of();
            descriptors = Map.of();
            unresolvedPaths = Map.of();
            return;
        }
        ModelCatalog catalog = services.catalog().orElse(null);
        if (catalog == null) {
            /** No catalog yet: keep the last resolution and retry. */
            triggersDirty = true;
            return;
        }
        PathTriggers paths = new PathTriggers(catalog, services::invocation, services.providers());
        Map<UUID, List<String>> missingNow = new HashMap<>();
        try {
            for (var entry : triggers) {
                ScriptDef def = entry.getValue();
                ScriptDef.Trigger trigger = def.trigger();
                List<SignalDescriptor> descriptors = new ArrayList<>();
                if (!trigger.signals().isEmpty()) {
                    // Explicit signal ids are described as given.
                    descriptors.addAll(catalog.describe(services.invocation(),
                            trigger.signals()));
                }
                // By-model triggers add the named member of every instance of the type.
                if (trigger.byModel()) {
                    descriptors.addAll(modelMembers(catalog, trigger));
                }
                if (!trigger.paths().isEmpty()) {
                    List<String> missing = new ArrayList<>();
                    // Path triggers resolve through the catalog, with paths that match nothing
                    // collected for the report.
                    descriptors.addAll(
                            paths.resolve(trigger.paths(), ignitionOf(def), missing));
                    if (!missing.isEmpty()) {
                        missingNow.put(entry.getKey(), List.copyOf(missing));
                    }
                }
                for (SignalDescriptor d : descriptors) {
                    known.put(d.signalId(), d);
                    wantedNow.computeIfAbsent(d.providerId(),
                            k -> new HashSet<>()).add(d.signalId());
                    List<UUID> owners = bySignal.computeIfAbsent(
                            d.signalId(), k -> new ArrayList<>());
                    // A script reaching the same signal twice, for example by id and by path, is
                    // listed once, so it fires once per change.
                    if (!owners.contains(entry.getKey())) {
                        owners.add(entry.getKey());
                    }
                }
            }
        } catch (Failure e) {
            /** Keep the last resolution and retry on the next tick. */
            LOG.log(System.Logger.Level.WARNING,
                    "Cannot resolve script triggers: " + e.code()
                            + " " + e.getMessage());
            triggersDirty = true;
            return;
        }
        /** Forget readings of signals no longer watched. */
        last.keySet().retainAll(known.keySet());
        // A script's unresolved paths are logged only when its list differs from last time; each
        // map is published only once complete.
        unresolvedPaths = reportUnresolved(unresolvedPaths, missingNow);
        wanted = wantedNow;
        scriptsBySignal = bySignal;
        descriptors = known;
    }

    /** Log, per script, the trigger paths that address nothing live — only
     *  when that set changed since the last resolution. */
    private static Map<UUID, List<String>> reportUnresolved(
            Map<UUID, List<String>> before, Map<UUID, List<String>> now) {
        // A script whose paths all resolved drops out of the returned map with no log line.
        for (var e : now.entrySet()) {
            if (!e.getValue().equals(before.get(e.getKey()))) {
                LOG.log(System.Logger.Level.WARNING, "Script " + e.getKey()
                        + ": trigger paths without a live tag or folder: "
                        + String.join(", ", e.getValue()));
            }
        }
        return Map.copyOf(now);
    }

    /** Resolve every scoped alarm script's source signals. */
    private void resolveAlarmSources(List<Map.Entry<UUID, ScriptDef>> scripts) {
        // Unscoped alarm scripts get no entry here, which alarmFires reads as taking every alarm.
        Map<UUID, Set<UUID>> sources = new HashMap<>();
        Map<UUID, List<String>> missingNow = new HashMap<>();
        for (var entry : scripts) {
            ScriptDef.Trigger trigger = entry.getValue().trigger();
            if (trigger.signals().isEmpty() && trigger.paths().isEmpty()) {
                continue; // "any alarm"; needs no resolution
            }
            // A scoped script's set holds its explicit ids plus resolved path signals; when every
            // path fails and no ids are given, the empty set matches no alarm.
            Set<UUID> ids = new HashSet<>(trigger.signals());
            List<String> missing = new ArrayList<>();
            if (!trigger.paths().isEmpty()) {
                ids.addAll(alarmPaths(entry.getValue(), missing));
            }
            if (!missing.isEmpty()) {
                missingNow.put(entry.getKey(), List.copyOf(missing));
            }
            sources.put(entry.getKey(), Set.copyOf(ids));
        }
        alarmUnresolved = reportUnresolved(alarmUnresolved, missingNow);
        alarmSources = Map.copyOf(sources);
    }

    /**
     * Without a catalog every path counts as missing and resolution is retried; a catalog Failure
     * keeps the signals found before it and also retries.
     */
    private List<UUID> alarmPaths(ScriptDef def, List<String> missing) {
        ModelCatalog catalog = services.catalog().orElse(null);
        if (catalog == null) {
            triggersDirty = true;
            missing.addAll(def.trigger().paths());
            return List.of();
        }
        PathTriggers paths = new PathTriggers(catalog, services::invocation, services.providers());
        var out = new ArrayList<UUID>();
        try {
            for (SignalDescriptor d : paths.resolve(def.trigger().paths(),
                    ignitionOf(def), missing)) {
                out.add(d.signalId());
            }
        } catch (Failure e) {
            triggersDirty = true;
            LOG.log(System.Logger.Level.WARNING,
                    "Cannot resolve alarm script paths: " + e.code()
                            + " " + e.getMessage());
        }
        return out;
    }

    /* ---- alarm triggers ---- */

    void onAlarms(List<AlarmFeed.Transition> transitions) {
        // Each transition is tested against every enabled alarm script of every active project.
        List<Map.Entry<UUID, ScriptDef>> scripts = alarmScripts();
        for (var transition : transitions) {
            for (var e : scripts) {
                if (alarmFires(e.getKey(), e.getValue(), transition)) {
                    queueAlarm(e.getKey(), e.getValue(), transition);
                }
            }
        }
    }

    /** Whether a transition fires the script: its events, a minimum
     *  priority, and its source scope. */
    private boolean alarmFires(UUID scriptId, ScriptDef def,
                               AlarmFeed.Transition transition) {
        // The transition's event must be among those the script listens for.
        if (!def.alarmEvents().contains(transition.event())) {
            return false;
        }
        var min = def.trigger().minPriority();
        // Priorities compare by their natural order; a transition ordered below the minimum is
        // skipped.
        if (min != null
                && transition.status().priority().compareTo(min) < 0) {
            return false;
        }
        UUID source = transition.status().sourceSignalId();
        Set<UUID> sources = alarmSources.get(scriptId);
        // Once resolved, the scope is the resolved set alone, even for a scoped script whose paths
        // found nothing.
        if (sources != null) {
            return sources.contains(source);
        }
        /** Not resolved yet: unscoped scripts take every alarm, scoped ones
         *  their listed signals. */
        ScriptDef.Trigger t = def.trigger();
        // Before resolution a path-only scope has no listed signals, so it takes no alarm.
        if (t.signals().isEmpty() && t.paths().isEmpty()) {
            return true;
        }
        return t.signals().contains(source);
    }

    /**
     * Looks the script up again so one removed, moved or whose project was disabled since the
     * batch was gathered is skipped; a refused submission is only counted and logged at DEBUG.
     */
    private void queueAlarm(UUID scriptId, ScriptDef def,
                            AlarmFeed.Transition transition) {
        var match = findQuietly(scriptId);
        if (match == null || !match.getKey().active) {
            return;
        }
        Project project = match.getKey();
        Map<String, Object> snapshot = alarmEvent(def, transition);
        submitJob(project, scriptId, def, ScriptService.Trigger.ALARM, null, null,
                null, snapshot, null);
    }

    /**
     * Starts from the alarm.query row so scripts see the same fields, then sets transition, time
     * and actor; note is null in a triggered event.
     */
    private Map<String, Object> alarmEvent(ScriptDef def,
                                           AlarmFeed.Transition transition) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", "ALARM");
        /** The same fields alarm.query returns. */
        event.putAll(AlarmCalls.row(
                transition.status(), services.providers(), ignitionOf(def)));
        // Set after the row fields, so these values win over any row key of the same name.
        event.put("transition", transition.event().name());
        event.put("time", transition.time().toString());
        event.put("actor", transition.actor());
        event.put("note", null);
        return event;
    }

    /**
     * Only scripts that opt into Ignition naming get the project's mapping; others get null and
     * use plain paths.
     */
    private TagPaths.Ignition ignitionOf(ScriptDef def) {
        return def.ignition() ? info(def.projectId()).ignition() : null;
    }

    /** The named member of every instance of the trigger's model type. */
    private List<SignalDescriptor> modelMembers(ModelCatalog catalog,
                                                ScriptDef.Trigger trigger) {
        // Matching members of all instances, in catalog order.
        var out = new ArrayList<SignalDescriptor>();
        String cursor = null;
        int instances = 0;
        do {
            // Pages of 1000 instances of the type under the optional prefix; paging stops once
            // 100,000 instances have been counted.
            InstancePage page = catalog.instances(services.invocation(), new InstanceQuery(
                    trigger.providerId(), trigger.typeId(), true,
                    trigger.pathPrefix(), cursor, 1000));
            for (var row : page.items()) {
                instances++;
                // Each instance is resolved separately to reach its members, one catalog call per
                // instance.
                var resolved = catalog.instance(services.invocation(), row.instanceId());
                if (resolved.isEmpty()) {
                    continue; // vanished between pages
                }
                for (SignalDescriptor d : resolved.get().members()) {
                    if (trigger.member().equals(memberName(d, row.path()))) {
                        out.add(d);
                    }
                }
            }
            cursor = page.nextCursor();
        } while (cursor != null && instances < 100_000);
        return out;
    }

    /** The member name of a signal under an instance: its member path, or
     *  its path below the instance's. */
    static String memberName(SignalDescriptor signal, String instancePath) {
        // Example: an instance at /Plant/Pump1 and a signal at /Plant/Pump1/Flow with no member
        // path give Flow; a path outside the instance gives null, which matches no member.
        if (signal.memberPath() != null && !signal.memberPath().isEmpty()) {
            return signal.memberPath();
        }
        String prefix = instancePath + "/";
        return signal.path().startsWith(prefix)
                ? signal.path().substring(prefix.length()) : null;
    }

    /* ---- tag-change triggers ---- */

    void onValues(List<SignalProvider.ReadResult> results) {
        /** Read once per batch, so the whole batch routes by one table. */
        Map<UUID, List<UUID>> bySignal = scriptsBySignal;
        // Descriptors come from the same snapshot taken before the loop, so a resolution published
        // mid-batch does not split it.
        Map<UUID, SignalDescriptor> known = descriptors;
        for (var result : results) {
            UUID signal = result.id().signalId();
            List<UUID> scripts = bySignal.get(signal);
            if (scripts == null || scripts.isEmpty()) {
                continue;
            }
            // A result with no sample carries a null value and BAD quality.
            Object value = result.sample() == null
                    ? null : Values.json(result.sample().value());
            String quality = result.sample() == null
                    ? (result.error() == null ? "BAD" : "BAD")
                    : Values.qualityCode(result.sample().quality());
            String sourceTime = result.sample() != null && result.sample().sourceTime() != null
                    ? result.sample().sourceTime().toString() : null;
            /** The source time when the sample has one, the receive time
             *  otherwise. */
            String time = sourceTime != null ? sourceTime : receiveTime(result);
            // The source time is kept apart from the event time, since only source time decides a
            // timestamp change.
            Last current = new Last(value, quality, time, sourceTime);
            // Stored before scripts are chosen, so the next reading compares against this one even
            // when nothing fires.
            Last previous = last.put(signal, current);
            List<String> changes = changes(previous, current);
            SignalDescriptor d = known.get(signal);
            for (UUID scriptId : scripts) {
                // The script's current definition decides whether it fires and what it runs with,
                // not the one seen at resolution.
                var match = findQuietly(scriptId);
                if (match == null || !match.getKey().active) {
                    continue;
                }
                ScriptDef def = match.getValue();
                if (!fires(def.trigger(), changes)) {
                    continue;
                }
                Map<String, Object> event = changeEvent(
                        def, signal, d, current, previous, changes);
                submitJob(match.getKey(), scriptId, def, ScriptService.Trigger.TAG_CHANGE,
                        null, null, null, event, null);
            }
        }
    }

    /**
     * Null when the result has no sample or no receive time.
     */
    private static String receiveTime(SignalProvider.ReadResult result) {
        return result.sample() != null && result.sample().receiveTime() != null
                ? result.sample().receiveTime().toString() : null;
    }

    /** The aspects that differ; the first reading counts every aspect as
     *  changed. */
    private static List<String> changes(Last previous, Last current) {
        if (previous == null) {
            return List.of("VALUE", "QUALITY", "TIMESTAMP");
        }
        List<String> changes = new ArrayList<>(3);
        // Example: the same value and source time with a new quality gives only QUALITY; a change
        // of receive time alone gives nothing.
        if (!Objects.equals(previous.value(), current.value())) {
            changes.add("VALUE");
        }
        if (!Objects.equals(previous.quality(), current.quality())) {
            changes.add("QUALITY");
        }
        if (!Objects.equals(previous.sourceTime(), current.sourceTime())) {
            changes.add("TIMESTAMP");
        }
        return changes;
    }

    /** A value change always fires; quality and timestamp changes fire only
     *  when the trigger asks for them. */
    private static boolean fires(ScriptDef.Trigger trigger, List<String> changes) {
        // A VALUE change fires every trigger, whatever its quality and timestamp options say.
        if (changes.contains("VALUE")) {
            return true;
        }
        if (trigger.onQualityChange() && changes.contains("QUALITY")) {
            return true;
        }
        return trigger.onTimestampChange() && changes.contains("TIMESTAMP");
    }

    /**
     * Builds the event from the current and previous readings; on the first reading every previous
     * field is null and initial is true. With Ignition naming it adds tagPath as the provider
     * label in brackets followed by the signal path.
     */
    private Map<String, Object> changeEvent(ScriptDef def, UUID signal,
                                            SignalDescriptor d, Last current, Last previous,
                                            List<String> changes) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", "TAG_CHANGE");
        event.put("signal", signal.toString());
        event.put("path", d == null ? null : d.path());
        event.put("value", current.value());
        event.put("quality", current.quality());
        event.put("time", current.time());
        event.put("previousValue", previous == null ? null : previous.value());
        event.put("previousQuality", previous == null ? null : previous.quality());
        event.put("initial", previous == null);
        event.put("previousTime", previous == null ? null : previous.time());
        event.put("provider", d == null ? null : d.providerId().toString());
        event.put("changes", changes);
        if (def.ignition() && d != null) {
            String label = TagPaths.label(d.providerId(), services.providers(), ignitionOf(def));
            event.put("tagPath", "[" + label + "]" + d.path());
        }
        return event;
    }

    /**
     * find without the NOT_FOUND failure; callers skip scripts that vanished.
     */
    private Map.Entry<Project, ScriptDef> findQuietly(UUID scriptId) {
        try {
            return find(scriptId);
        } catch (Failure notFound) {
            return null;
        }
    }

    /* ---- responses ---- */

    List<ResourceStatus> status(List<UUID> scriptIds) {
        // One status per known script, in request order; unknown ids are left out.
        List<ResourceStatus> out = new ArrayList<>();
        for (UUID scriptId : scriptIds) {
            Project project;
            ScriptDef def;
            synchronized (lock) {
                UUID owner = projectOf.get(scriptId);
                project = owner == null ? null : projects.get(owner);
                def = project == null ? null : project.scripts.get(scriptId);
            }
            if (def == null) {
                continue;
            }
            // Creates empty counters for a script that never ran, so its metrics still show zeros.
            Stats stats = project.stats(scriptId);
            Map<String, Object> metrics = stats.metrics();
            metrics.put("kind", def.kind().name());
            jobMetrics(project, scriptId, metrics);
            if (def.kind() == ScriptDef.Kind.TIMER && def.enabled()
                    && project.active) {
                nextRun(project, scriptId, def.trigger(), metrics);
            }
            if (project.pythonVersion != null) {
                metrics.put("python", project.pythonVersion);
            }
            // The watched-signal count scans the whole signal table for this script.
            if (def.kind() == ScriptDef.Kind.TAG_CHANGE) {
                long watched = 0;
                for (var e : scriptsBySignal.entrySet()) {
                    if (e.getValue().contains(scriptId)) {
                        watched++;
                    }
                }
                metrics.put("triggerSignals", watched);
                List<String> ghosts = unresolvedPaths.get(scriptId);
                if (ghosts != null) {
                    String list = String.join(", ", ghosts);
                    // Long lists are cut to 1000 characters.
                    metrics.put("unresolvedPaths",
                            list.length() > 1000 ? list.substring(0, 1000) : list);
                }
            }
            if (def.kind() == ScriptDef.Kind.ALARM) {
                alarmMetrics(scriptId, metrics);
            }
            // State precedence: disabled script, disabled project, worker failure, this script's
            // load error, then a loaded script is RUNNING or DEGRADED; anything else, such as
            // waiting for the first load, is STARTING.
            ResourceStatus.State state;
            String error = null;
            if (!def.enabled()) {
                state = ResourceStatus.State.DISABLED;
            } else if (!project.active) {
                state = ResourceStatus.State.DISABLED;
                error = "The project is disabled";
            } else if (project.workerError != null) {
                state = ResourceStatus.State.FAILED;
                error = project.workerError;
            } else if (project.loadErrors.containsKey(scriptId.toString())) {
                state = ResourceStatus.State.FAILED;
                error = "Load failed: " + firstLine(project.loadErrors.get(scriptId.toString()));
            } else if (project.loaded && project.loadedIds.contains(scriptId)) {
                if (def.kind() == ScriptDef.Kind.ALARM
                        && alarmFeed.problem() != null) {
                    state = ResourceStatus.State.DEGRADED;
                    error = alarmFeed.problem();
                } else if (stats.lastFailed()) {
                    /** A failing script degrades; the project keeps running. */
                    state = ResourceStatus.State.DEGRADED;
                    // The message of the last failure, kept until a later failure replaces it.
                    error = stats.lastError;
                } else {
                    state = ResourceStatus.State.RUNNING;
                }
            } else {
                state = ResourceStatus.State.STARTING;
            }
            /** Bound the message's length. */
            if (error != null && error.length() > 1000) {
                // Messages are cut to 1000 characters.
                error = error.substring(0, 1000);
            }
            out.add(new ResourceStatus(scriptId, state, error, project.since, metrics));
        }
        return out;
    }

    /** Queue accounting for this script, read under the lock that writes
     *  the counters. */
    private static void jobMetrics(Project project, UUID scriptId,
                                   Map<String, Object> metrics) {
        // queued is the counter itself; dropped adds rejections, cancellations and expiries, so 3
        // rejected, 2 cancelled and 1 expired report 6.
        synchronized (project.jobs) {
            ScriptJob.Accounting counters = project.accounting(scriptId);
            counters.put(metrics);
            metrics.put("queued", counters.queued);
            metrics.put("dropped", counters.rejectedTotal() + counters.cancelled + counters.expired);
        }
    }

    /**
     * triggerSignals is shown only for scoped scripts, as unscoped ones have no resolved set.
     */
    private void alarmMetrics(UUID scriptId, Map<String, Object> metrics) {
        Set<UUID> sources = alarmSources.get(scriptId);
        if (sources != null) {
            metrics.put("triggerSignals", (long) sources.size());
        }
        List<String> lost = alarmUnresolved.get(scriptId);
        if (lost == null) {
            return;
        }
        String list = String.join(", ", lost);
        metrics.put("unresolvedPaths",
                list.length() > 1000 ? list.substring(0, 1000) : list);
    }

    /** A named query's failure phrased about the query's name, with the
     *  database's words. */
    static String queryFailure(String query, String words) {
        // Example: query 'orders' with words 'Named query is disabled' gives "Named query 'orders'
        // is disabled"; blank words give "Named query 'orders' failed: the database refused it". A
        // null query stands for a step of a transaction.
        String name = query == null
                ? "A named query of the transaction"
                : "Named query '" + query + "'";
        String said = words == null || words.isBlank() ? "the database refused it" : words;
        if (said.startsWith("Named query is ")) {
            return name + " is " + said.substring("Named query is ".length());
        }
        return name + " failed: " + said;
    }

    /** One message per rejected or indeterminate write. */
    static List<String> refusedWrites(List<String> paths, List<Object> results) {
        // Pairs results with paths by position and skips entries that are not maps; a REJECTED
        // result for /a with code X and detail d reads 'write to /a was REJECTED (X): d'.
        var refused = new ArrayList<String>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i) instanceof Map<?, ?> result) {
                Object status = result.get("status");
                if ("REJECTED".equals(status) || "INDETERMINATE".equals(status)) {
                    Object detail = result.get("detail");
                    refused.add("write to " + paths.get(i) + " was " + status
                            + " (" + result.get("code") + ")"
                            + (detail == null ? "" : ": " + detail));
                }
            }
        }
        return refused;
    }

    /** One message per confirmed or accepted write. */
    static List<String> madeWrites(List<String> paths, List<Object> results) {
        // Same pairing by position, for CONFIRMED and ACCEPTED results; the run logs these at
        // DEBUG.
        var made = new ArrayList<String>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i) instanceof Map<?, ?> result) {
                Object status = result.get("status");
                if ("CONFIRMED".equals(status) || "ACCEPTED".equals(status)) {
                    made.add("write to " + paths.get(i) + " was " + status);
                }
            }
        }
        return made;
    }

    /**
     * Flattens a provider write result into the map shape scripts receive.
     */
    static Map<String, Object> writeStatus(
            String path, SignalProvider.WriteResult result) {
        return status(path, result.status().name(), result.code().name(),
                result.detail());
    }

    /** One write's reported outcome. */
    static Map<String, Object> status(
            String path, String status, String code, String detail) {
        // Keys go in a fixed order, and detail is put even when null.
        var fields = new LinkedHashMap<String, Object>();
        fields.put("path", path);
        fields.put("status", status);
        fields.put("code", code);
        fields.put("detail", detail);
        return fields;
    }

    /** Serves the system calls of one run. */
    private final class Broker implements Worker.Broker {

        /** Calls a test run refuses, since they can change the gateway. */
        static final Set<String> PREVIEW_REFUSED = Set.of(
                "db.query", "db.transaction",
                "alarm.acknowledge", "alarm.shelve", "alarm.unshelve",
                "history.store", "ext");

        private final UUID projectId;
        /**
         * The project's shared sessions, or for a test run a map owned by preview and closed when
         * it ends.
         */
        private final Map<UUID, UUID> sessions;
        private final UUID scriptId;
        private final String scriptName;
        private final String dialect;
        private final UUID runId;
        private final UUID actorId;
        /**
         * Actor that stored events are private to, or null.
         */
        private final UUID privateActor;
        private final List<String> logs;
        /**
         * True for test runs: writes are withheld, changing calls refused, and log lines, events
         * and query failures are not stored.
         */
        private final boolean preview;
        /** The roles this run is held to; null when it is not held. */
        private final Set<String> heldTo;
        /* Set when something was refused because of the held roles. */
        volatile boolean refusedByRoles;
        /** What this run may touch, asked by every call family. */
        final Held held = new Held() {
            // Exposes the held roles to the alarm and history helpers; null means the run is not
            // held.
            @Override public Set<String> roles() {
                return heldTo;
            }

            // Unheld runs may read everything.
            @Override public boolean mayRead(SignalDescriptor signal) {
                return heldTo == null
                        || ScriptEngine.held(
                                signal, signal.path(), heldTo, false) == null;
            }

            @Override public void check(SignalDescriptor signal, String path,
                    boolean writing) {
                String refused = ScriptEngine.held(signal, path, heldTo, writing);
                if (refused != null) {
                    throw refusal(refused, path, writing);
                }
            }

            /* An action the person who started the run must be allowed. */
            @Override public void requireAction(String area, String phrase) {
                // Actions are checked only for held runs; an action set that cannot be read
                // refuses with UNREAD_ROLES.
                if (heldTo == null) {
                    return;
                }
                java.util.Set<String> acts;
                try {
                    acts = services.actions(actorId).orElse(null);
                } catch (Failure unread) {
                    acts = null;
                }
                // The area itself must be among the actor's actions; phrase is only the refusal
                // text.
                if (acts != null && acts.contains(area)) {
                    return;
                }
                refusedByRoles = true;
                log("WARN", "system.security", area
                        + " was refused: the person who started this run"
                        + " is held to their roles"
                        + (acts == null ? " (which could not be read)" : ""));
                throw Held.refused(acts == null ? UNREAD_ROLES : phrase);
            }
        };

        /** Breakpoint snapshots of a test run. */
        final List<Object> snapshots = new ArrayList<>();

        /** Signals a held browse scans under one folder at most. */
        static final int MAX_HELD_SCAN = 2000;

        /**
         * Holds everything the calls need for one run; the session map and log list are shared
         * with the caller, not copied.
         */
        Broker(UUID projectId, Map<UUID, UUID> sessions, UUID scriptId,
               String scriptName, String dialect, UUID runId, UUID actorId,
               UUID privateActor, List<String> logs, boolean preview,
               Set<String> heldTo) {
            this.projectId = projectId;
            this.sessions = sessions;
            this.scriptId = scriptId;
            this.scriptName = scriptName;
            this.dialect = dialect;
            this.runId = runId;
            this.actorId = actorId;
            this.privateActor = privateActor;
            this.logs = logs;
            this.preview = preview;
            this.heldTo = heldTo;
        }

        /** A log line goes to the run's logs and the gateway log, and, except
         *  for DEBUG and test runs, to the event store. */
        @Override
        public void log(String level, String logger, String message) {
            // An unknown level becomes INFO, so TRACE is logged as INFO; ERROR goes to the gateway
            // log at WARNING.
            String normalized = switch (level) {
                case "ERROR", "WARN", "INFO", "DEBUG" -> level;
                default -> "INFO";
            };
            String text = Redaction.text(message);
            // The run's own list stops at 256 lines, while the gateway log and event store still
            // receive every line.
            if (logs.size() < 256) {
                logs.add(normalized + " " + logger + ": " + text);
            }
            LOG.log(normalized.equals("ERROR")
                            ? System.Logger.Level.WARNING
                            : normalized.equals("DEBUG")
                                    ? System.Logger.Level.DEBUG
                                    : System.Logger.Level.INFO,
                    "script " + scriptId + " [" + logger + "] " + text);
            if (!normalized.equals("DEBUG") && !preview) {
                store.append(projectId, scriptId, runId, privateActor,
                        clock.instant(), normalized, "log." + logger, text, null);
            }
        }

        @Override
        public void snapshot(Map<String, Object> fields) {
            // Only test runs keep breakpoint snapshots, up to MAX_BREAKPOINT_HITS.
            if (preview && snapshots.size() < MAX_BREAKPOINT_HITS) {
                snapshots.add(fields);
            }
        }

        /**
         * Serves event.log: in a test run the line only joins the run's logs; otherwise it is
         * appended to the event store with its category and the redacted data as JSON, returning
         * what the store returns.
         */
        private Object eventLog(Map<String, Object> args) {
            String level = normalizedLevel(text(args.get("level"), "INFO"));
            String category = text(args.get("category"), "event");
            String message = Redaction.text(text(args.get("message"), ""));
            if (preview) {
                if (logs.size() < 256) {
                    logs.add(level + " event." + category + ": " + message);
                }
                return null;
            }
            return store.append(projectId, scriptId, runId, privateActor,
                    clock.instant(), level, category, message,
                    args.get("data") == null ? null
                            : Json.render(Redaction.value(args.get("data"))));
        }

        /** A test run's tag.write writes nothing: every path is reported as
         *  not performed. */
        private List<Object> previewWrite(List<String> paths) {
            // Each withheld write is noted as a DEBUG line, then answered as REJECTED so the
            // script sees it did not happen.
            List<Object> out = new ArrayList<>();
            for (String path : paths) {
                log("DEBUG", "system.tag",
                        "write to " + path + " was withheld in a test run");
            }
            for (String path : paths) {
                out.add(ScriptEngine.status(path, "REJECTED", "BAD_ACCESS_DENIED",
                        "NOT_PERFORMED_IN_TEST_RUN"));
            }
            return out;
        }

        /**
         * Dispatches one system call from the worker. Ignition naming is chosen per call by its
         * ignition argument. Test runs intercept tag.write and refuse changing calls before
         * dispatch, and the alarm and history families get fresh helpers per call that share this
         * run's held rules.
         */
        @Override
        public Object call(String name, Map<String, Object> args) {
            boolean ignitionNaming = Boolean.TRUE.equals(args.get("ignition"));
            TagPaths.Ignition ignition = ignitionNaming
                    ? ScriptEngine.this.info(projectId).ignition() : null;
            if (preview && name.equals("tag.write")) {
                return previewWrite(strings(args.get("paths")));
            }
            /** A test run refuses calls that can change the gateway, except
             *  queries that check out as reads. */
            if (this.preview && PREVIEW_REFUSED.contains(name)
                    && !checkQueries(name, args)) {
                // Read-only named queries pass this check in a test run, since checkQueries
                // answers true for them.
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Not performed in a test run: "
                        + name + " can change the gateway");
            }
            return switch (name) {
                case "tag.read" -> read(strings(args.get("paths")), ignition);
                case "tag.write" -> write(strings(args.get("paths")),
                        list(args.get("values")), ignition);
                case "tag.browse" -> browse(
                        text(args.get("path"), ""), ignition);
                case "model.instances" -> instances(
                        text(args.get("type"), null),
                        text(args.get("pathPrefix"), null));
                case "model.instance" -> instance(
                        text(args.get("id"), null));
                case "db.query" -> query(
                        text(args.get("query"), null),
                        args.get("params"),
                        "dataset".equals(args.get("shape")));
                case "db.transaction" -> transaction(args.get("calls"));
                case "alarm.query", "alarm.acknowledge", "alarm.shelve",
                     "alarm.unshelve" ->
                        new AlarmCalls(services, clock, scriptName, ignition, held)
                                .call(name, args);
                case "history.query", "history.aggregate", "history.store" ->
                        new HistoryCalls(services, ignition, held).call(name, args);
                case "ext" -> {
                    Map<String, Object> caller = new LinkedHashMap<>();
                    if (args.get("args") instanceof Map<?, ?> given) {
                        given.forEach((k, v) -> caller.put(String.valueOf(k), v));
                    }
                    // A PERMISSION_DENIED whose message begins with 'refused:' counts as a refusal
                    // by the held roles, marking the run and keeping the error out of the script's
                    // failed state.
                    try {
                        yield namespaces.call(new ScriptNamespace.CallContext(
                                projectId, scriptId, runId, scriptName,
                                dialect, actorId,
                                /* The held actor, when the run is held. */
                                heldTo == null ? null : actorId),
                                text(args.get("namespace"), ""),
                                text(args.get("function"), ""), caller);
                    } catch (Failure refused) {
                        if (refused.code() == Failure.Code.PERMISSION_DENIED
                                && String.valueOf(refused.getMessage())
                                        .startsWith("refused:")) {
                            refusedByRoles = true;
                        }
                        throw refused;
                    }
                }
                case "event.log" -> eventLog(args);
                // Any other name fails the call as UNSUPPORTED.
                default -> throw new Failure(Failure.Code.UNSUPPORTED, "Unknown system call "
                        + name);
            };
        }

        /** Run one named query, by name or id. */
        private Object query(String name, Object params, boolean dataset) {
            // Resolves the name or id, runs it, logs any change at DEBUG, then shapes the result
            // as a dataset or in the converted form.
            SqlService sql = sql();
            UUID id = resolveQuery(sql, name);
            SqlService.QueryResult result;
            try {
                result = sql.run(services.invocation(), id, paramsOf(params));
            } catch (Failure failed) {
                throw queryFailed(name, failed);
            }
            madeChanges(name, List.of(result));
            return dataset ? dataset(result) : convert(result);
        }

        /**
         * Only UPDATE and CALL results are logged; an UPDATE touching 3 rows logs "named query 'x'
         * changed 3 rows", and an unknown count logs "changed data".
         */
        private void madeChanges(String name, List<SqlService.QueryResult> results) {
            for (SqlService.QueryResult result : results) {
                if (!"UPDATE".equals(result.kind()) && !"CALL".equals(result.kind())) {
                    continue;
                }
                String what = name == null
                        ? "a named query of the transaction"
                        : "named query '" + name + "'";
                log("DEBUG", "system.db", what + " changed "
                        + (result.affected() == null
                                ? "data" : result.affected() + " rows"));
            }
        }

        /** A query failure phrased around the query's name, logged and, outside
         *  test runs, recorded. */
        private Failure queryFailed(String name, Failure failed) {
            // The returned Failure keeps the original code with the rephrased message; the gateway
            // log keeps the original failure as its cause.
            String phrased = queryFailure(name, failed.getMessage());
            ScriptEngine.LOG.log(System.Logger.Level.WARNING,
                    "script " + scriptId + ": " + phrased, failed);
            if (!preview) {
                store.append(projectId, scriptId, runId, privateActor, clock.instant(),
                        "ERROR", "db", phrased, null);
            }
            return new Failure(failed.code(), phrased);
        }

        /** Whether a test run may run these queries: a single query that
         *  checks out as a read. */
        private boolean checkQueries(String call, Map<String, Object> args) {
            // For db.query the check's answer decides. For db.transaction each step is still
            // checked, so a step that cannot be resolved or checked surfaces its failure, but the
            // answer stays false and the transaction is refused.
            if (call.equals("db.query")) {
                return checkQuery(text(args.get("query"), null),
                        args.get("params"));
            }
            if (call.equals("db.transaction")
                    && args.get("calls") instanceof List<?> steps) {
                for (Object step : steps) {
                    if (step instanceof Map<?, ?> s) {
                        checkQuery(s.get("query") == null
                                ? null : s.get("query").toString(), s.get("params"));
                    }
                }
            }
            return false;
        }

        /**
         * Without the SQL module nothing checks out. An UNSUPPORTED check counts as not a read,
         * any other check failure is reported as a query failure, and only QUERY and SCALAR kinds
         * pass.
         */
        private boolean checkQuery(String name, Object params) {
            SqlService sql = services.sql().orElse(null);
            if (sql == null) {
                return false;
            }
            UUID id = resolveQuery(sql, name);
            String kind;
            try {
                kind = sql.check(services.invocation(), id, paramsOf(params));
            } catch (Failure failed) {
                if (failed.code() != Failure.Code.UNSUPPORTED) {
                    throw queryFailed(name, failed);
                }
                return false;
            }
            return "QUERY".equals(kind) || "SCALAR".equals(kind);
        }

        /** Rows as a dataset of columns and rows; rowless results as
         *  {@link #convert} shapes them. */
        private static Object dataset(SqlService.QueryResult result) {
            // UPDATE, SCALAR and column-less CALL results have no rows, so they take the converted
            // form; a CALL with columns yields rows.
            boolean rowless = result.kind().equals("UPDATE")
                    || result.kind().equals("SCALAR")
                    || (result.kind().equals("CALL")
                            && result.columns().isEmpty());
            if (rowless) {
                return convert(result);
            }
            List<String> names = new ArrayList<>();
            for (SqlService.Column column : result.columns()) {
                names.add(column.name());
            }
            var shape = new LinkedHashMap<String, Object>();
            shape.put("columns", names);
            shape.put("rows", result.rows());
            // The result is a map whose single key, dataset, holds the column names and the rows
            // as given.
            return Map.of("dataset", shape);
        }

        /** Run named queries as one transaction. */
        private Object transaction(Object callsValue) {
            // Every step is resolved and its params checked before anything runs; a failure of the
            // transaction is phrased as a transaction step failure, with no step name.
            if (!(callsValue instanceof List<?> completed)
                    || completed.isEmpty()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "calls must be a non-empty list");
            }
            SqlService sql = sql();
            List<SqlService.Call> calls = new ArrayList<>();
            for (Object item : completed) {
                if (!(item instanceof Map<?, ?> s)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "each call must be a dict with query and params");
                }
                UUID id = resolveQuery(sql, s.get("query") == null
                        ? null : s.get("query").toString());
                calls.add(new SqlService.Call(id,
                        paramsOf(s.get("params"))));
            }
            List<SqlService.QueryResult> results;
            try {
                results = sql.transaction(services.invocation(), calls);
            } catch (Failure failed) {
                throw queryFailed(null, failed);
            }
            madeChanges(null, results);
            List<Object> out = new ArrayList<>();
            for (SqlService.QueryResult r : results) {
                out.add(convert(r));
            }
            return out;
        }

        /**
         * With no SQL module running, calls fail as UNAVAILABLE.
         */
        private SqlService sql() {
            return services.sql().orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE,
                    "The SQL module is not running"));
        }

        /** A query's id: given as an id, or looked up by name in the
         *  project. */
        private UUID resolveQuery(SqlService sql, String name) {
            // A string that parses as a UUID is used as the id with no lookup; any other string is
            // looked up by name in this run's project.
            if (name == null || name.isBlank()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "query is required");
            }
            try {
                return UUID.fromString(name);
            } catch (IllegalArgumentException byName) {
                return sql.resolve(services.invocation(), projectId, name)
                        .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
                                "Named query '" + name + "' is not in the project"));
            }
        }

        /**
         * Null means no params; a map is passed on as given, and anything else is refused.
         */
        @SuppressWarnings("unchecked")
        private static Map<String, Object> paramsOf(Object params) {
            if (params != null && !(params instanceof Map)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "params must be a dict");
            }
            return params == null ? Map.of() : (Map<String, Object>) params;
        }

        /** A result as the script sees it: the affected row count, a
         *  scalar, or a list of row maps. */
        private static Object convert(SqlService.QueryResult result) {
            // Affected counts become longs, 0 when unknown; row results become maps keyed by
            // column name in column order.
            if (result.kind().equals("UPDATE")
                    || (result.kind().equals("CALL")
                            && result.columns().isEmpty())) {
                return result.affected() == null ? 0L : (long) result.affected().intValue();
            }
            if (result.kind().equals("SCALAR")) {
                return result.scalar();
            }
            List<Object> rows = new ArrayList<>(result.rows().size());
            for (List<Object> row : result.rows()) {
                Map<String, Object> record = new LinkedHashMap<>();
                for (int i = 0; i < result.columns().size(); i++) {
                    record.put(result.columns().get(i).name(), row.get(i));
                }
                rows.add(record);
            }
            return rows;
        }

        /**
         * Case-insensitive: warn gives WARN, but warning, like any unknown word, gives INFO.
         */
        private static String normalizedLevel(String level) {
            return switch (level.toUpperCase(Locale.ROOT)) {
                case "ERROR" -> "ERROR";
                case "WARN" -> "WARN";
                case "DEBUG" -> "DEBUG";
                default -> "INFO";
            };
        }

        /* ---- inventory ---- */

        private ModelCatalog catalog() {
            return services.catalog().orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE,
                    "No model catalog is running"));
        }

        private SignalProvider signals() {
            return services.signals().orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE,
                    "No signal provider is running"));
        }

        private record Address(UUID providerId, String path) {}

        /**
         * Splits an optional bracketed provider from the path and maps it to a provider id, using
         * Ignition labels when given; an empty path is refused.
         */
        private Address address(String spec, TagPaths.Ignition ignition) {
            TagPaths.Parsed parsed = parsed(spec);
            if (parsed.path().isEmpty()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A signal path is required");
            }
            return new Address(TagPaths.provider(
                    parsed.provider(), services.providers(), ignition), parsed.path());
        }

        /**
         * Any parse error is reported as an unclosed provider bracket.
         */
        private static TagPaths.Parsed parsed(String spec) {
            try {
                return TagPaths.parse(spec);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unclosed [provider]");
            }
        }

        /** Addresses in input order; with Ignition names, one that does not
         *  resolve becomes null instead of failing the whole call. */
        private List<Address> addresses(List<String> specs, TagPaths.Ignition ignition) {
            // Without Ignition names a bad spec fails the whole call; with them, a spec whose
            // provider does not map becomes null and is answered in place as not found.
            List<Address> out = new ArrayList<>(specs.size());
            for (String spec : specs) {
                if (ignition == null) {
                    out.add(address(spec, null));
                    continue;
                }
                try {
                    out.add(address(spec, ignition));
                } catch (Failure unmapped) {
                    out.add(null); // marked in the reply
                }
            }
            return out;
        }

        /**
         * Groups input positions by provider in first-seen order: specs for providers A, B, A give
         * A to [0, 2] and B to [1]; null addresses are skipped.
         */
        private static Map<UUID, List<Integer>> byProvider(List<Address> addresses) {
            Map<UUID, List<Integer>> out = new LinkedHashMap<>();
            for (int i = 0; i < addresses.size(); i++) {
                Address a = addresses.get(i);
                if (a != null) {
                    out.computeIfAbsent(a.providerId(), ignored -> new ArrayList<>()).add(i);
                }
            }
            return out;
        }

        /** The provider session, opened on first use and kept. */
        private UUID session(UUID providerId) {
            // Sessions live across runs of the project until the worker stops or the project shuts
            // down; a provider that is not live fails the call as UNAVAILABLE.
            UUID key = sessions.get(providerId);
            if (key != null) {
                return key;
            }
            SignalProvider.Provider descriptor = services.providers().get(providerId);
            if (descriptor == null) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Provider is not live");
            }
            key = signals().open(services.invocation(), descriptor);
            sessions.put(providerId, key);
            return key;
        }

        /** A refusal because of the held roles: logged, and marked on the run. */
        private Failure refusal(String detail, String path, boolean writing) {
            // Marks the run and logs a WARN line naming the path, then returns the failure for the
            // caller to throw.
            refusedByRoles = true;
            log("WARN", "system.tag", (writing ? "write to "
                    : "read of ") + path + " was refused: the person who"
                    + " started this run is held to their tag roles");
            return new Failure(Failure.Code.PERMISSION_DENIED, detail);
        }

        /** Descriptors by path within one provider, in pages of 1000. */
        private Map<String, SignalDescriptor> resolve(UUID providerId, List<String> paths) {
            // Example: 2500 paths take three catalog calls of 1000, 1000 and 500; paths not found
            // are absent from the map.
            Map<String, SignalDescriptor> out = new HashMap<>();
            ModelCatalog catalog = catalog();
            for (int i = 0; i < paths.size(); i += 1000) {
                List<String> slice = paths.subList(i, Math.min(paths.size(), i + 1000));
                out.putAll(catalog.resolve(services.invocation(), providerId, slice));
            }
            return out;
        }

        /* ---- the callback verbs ---- */

        private List<Object> read(List<String> specs, TagPaths.Ignition ignition) {
            // More than 256 paths fail the whole call.
            if (specs.size() > 256) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "At most 256 paths per read");
            }
            List<Address> addressed = addresses(specs, ignition);
            List<Object> out = new ArrayList<>(specs.size());
            // Every position is pre-filled: unmapped specs as BAD_NOT_FOUND under the original
            // spec, others as BAD under their parsed path, so a position the provider never
            // answers stays BAD.
            for (int i = 0; i < specs.size(); i++) {
                Address a = addressed.get(i);
                out.add(a == null
                        ? qualified(specs.get(i), null, "BAD_NOT_FOUND", null)
                        : qualified(a.path(), null, "BAD", null));
            }
            for (var e : byProvider(addressed).entrySet()) {
                readGroup(e.getKey(), e.getValue(), addressed, out);
            }
            return out;
        }

        /** One provider's addresses read, landed at their input positions. */
        private void readGroup(UUID providerId, List<Integer> indexes,
                               List<Address> addressed, List<Object> out) {
            // One catalog resolution and one provider read per provider group.
            List<String> fullPaths = indexes.stream().map(i -> addressed.get(i).path()).toList();
            Map<String, SignalDescriptor> resolved = resolve(providerId, fullPaths);
            List<SignalProvider.SignalId> reading = new ArrayList<>();
            List<Integer> slots = new ArrayList<>();
            for (int index : indexes) {
                String full = addressed.get(index).path();
                SignalDescriptor d = resolved.get(full);
                if (d == null) {
                    out.set(index, qualified(full, null, "BAD_NOT_FOUND", null));
                } else {
                    // For a held run one unreadable signal fails the whole read, not just its
                    // position.
                    String hidden = held(d, full, heldTo, false);
                    if (hidden != null) {
                        throw refusal(hidden, full, false);
                    }
                    reading.add(new SignalProvider.SignalId(d.providerId(), d.signalId()));
                    slots.add(index);
                }
            }
            if (reading.isEmpty()) {
                return;
            }
            List<SignalProvider.ReadResult> values = readThrough(providerId, reading);
            // Results match requests by position, never past the shorter list.
            for (int i = 0; i < slots.size() && i < values.size(); i++) {
                String full = addressed.get(slots.get(i)).path();
                out.set(slots.get(i), qualified(full, values.get(i)));
            }
        }

        /**
         * The time given is the source time, else the receive time, else null.
         */
        private static Map<String, Object> qualified(
                String path, SignalProvider.ReadResult result) {
            if (result.sample() == null) {
                return qualified(path, null, "BAD", null);
            }
            return qualified(path, Values.json(result.sample().value()),
                    Values.qualityCode(result.sample().quality()),
                    result.sample().sourceTime() != null
                            ? result.sample().sourceTime().toString() : receiveTime(result));
        }

        /** Read, retrying once on a fresh session if the read fails. */
        private java.util.List<SignalProvider.ReadResult> readThrough(
                UUID providerId, java.util.List<SignalProvider.SignalId> reading) {
            // Any Failure on the first read is taken as a lost session: the cached session is
            // dropped and the read retried once on a new one, and a second failure propagates.
            try {
                return signals().read(
                        services.invocation(), session(providerId), reading);
            } catch (Failure channelLost) {
                sessions.remove(providerId);
                return signals().read(services.invocation(),
                        session(providerId), reading);
            }
        }

        private static Map<String, Object> qualified(
                String path, Object value, String quality, String timestamp) {
            var out = new LinkedHashMap<String, Object>();
            out.put("path", path);
            out.put("value", value);
            out.put("quality", quality);
            out.put("timestamp", timestamp);
            return out;
        }

        /**
         * Checks lengths, then per provider resolves the paths, checks held write rights, converts
         * each value to the signal's type and sends the rest in one request. Positions not written
         * answer REJECTED with BAD_NOT_FOUND or BAD_TYPE_MISMATCH.
         */
        private List<Object> write(List<String> specs, List<Object> values,
                 TagPaths.Ignition ignition) {
            if (specs.size() != values.size()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "paths and values differ in length");
            }
            if (specs.size() > 256) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "At most 256 paths per write");
            }
            /** One result per path, in input order; the writes go per
             *  provider. */
            List<Object> out = new ArrayList<>();
            // Unmapped specs are answered in place, and the rest start null until their provider
            // group fills them.
            List<Address> addressed = addresses(specs, ignition);
            for (int i = 0; i < addressed.size(); i++) {
                out.add(addressed.get(i) == null
                        ? status(specs.get(i), "REJECTED", "BAD_NOT_FOUND")
                        : null);
            }
            for (var e : byProvider(addressed).entrySet()) {
                List<String> fullPaths = e.getValue().stream().map(i -> addressed.get(i).path()).toList();
                Map<String, SignalDescriptor> resolved = resolve(e.getKey(), fullPaths);
                List<SignalProvider.WriteRequest> requests = new ArrayList<>();
                List<Integer> slots = new ArrayList<>();
                for (int index : e.getValue()) {
                    String full = addressed.get(index).path();
                    SignalDescriptor d = resolved.get(full);
                    if (d == null) {
                        out.set(index, status(full, "REJECTED", "BAD_NOT_FOUND"));
                        continue;
                    }
                    String hidden = held(d, full, heldTo, true);
                    if (hidden != null) {
                        throw refusal(hidden, full, true);
                    }
                    TypedValue typed;
                    try {
                        // Only INVALID_CONFIGURATION from conversion rejects just this value; any
                        // other failure ends the call.
                        typed = Values.typed(values.get(index), d.type());
                    } catch (Failure argument) {
                        if (argument.code() != Failure.Code.INVALID_CONFIGURATION) {
                            throw argument;
                        }
                        out.set(index, ScriptEngine.status(full,
                                "REJECTED", "BAD_TYPE_MISMATCH", argument.getMessage()));
                        continue;
                    }
                    requests.add(new SignalProvider.WriteRequest(
                            new SignalProvider.SignalId(d.providerId(), d.signalId()), typed));
                    slots.add(index);
                }
                if (requests.isEmpty()) {
                    continue;
                }
                List<SignalProvider.WriteResult> results = signals().write(services.invocation(), session(e.getKey()), requests);
                // Provider results match requests by position.
                for (int i = 0; i < slots.size() && i < results.size(); i++) {
                    SignalProvider.WriteResult result = results.get(i);
                    out.set(slots.get(i), ScriptEngine.writeStatus(addressed.get(slots.get(i)).path(), result));
                }
            }
            // Refused writes become WARN lines and made writes DEBUG lines on the run.
            reportRefused(specs, out);
            return out;
        }

        /** Refused writes as warnings, made writes as debug lines. */
        private void reportRefused(
                List<String> specs, List<Object> results) {
            for (String fact : ScriptEngine.refusedWrites(specs, results)) {
                log("WARN", "system.tag", fact);
            }
            for (String audit : ScriptEngine.madeWrites(specs, results)) {
                log("DEBUG", "system.tag", audit);
            }
        }

        private static Map<String, Object> status(
                String path, String status, String code) {
            return ScriptEngine.status(path, status, code, null);
        }

        /**
         * Lists one folder in pages of 500, filtered for held runs, until the catalog has no more
         * or 10,000 entries are collected; the last page can take the count past 10,000.
         */
        private List<Object> browse(String spec, TagPaths.Ignition ignition) {
            TagPaths.Parsed parsed = parsed(spec);
            UUID providerId = TagPaths.provider(
                    parsed.provider(), services.providers(), ignition);
            Address a = new Address(providerId, parsed.path());
            /** With Ignition names, each node carries its provider label. */
            String labeled = ignition == null ? null
                    : TagPaths.label(providerId, services.providers(), ignition);
            // Entries carry name, path, kind, id and children flag, plus type and model type when
            // known.
            List<Object> out = new ArrayList<>();
            String cursor = null;
            do {
                NamespacePage page = catalog().browse(services.invocation(), a.providerId(), a.path(), cursor, 500);
                for (NamespaceNode n : visible(page.nodes())) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", n.name());
                    entry.put("path", n.path());
                    entry.put("kind", n.kind().name());
                    entry.put("id", n.id().toString());
                    if (n.dataType() != null) {
                        entry.put("type", n.dataType().name());
                    }
                    if (n.typeName() != null) {
                        entry.put("modelType", n.typeName());
                    }
                    entry.put("hasChildren", n.hasChildren());
                    if (labeled != null) {
                        entry.put("provider", labeled);
                    }
                    out.add(entry);
                }
                cursor = page.nextCursor();
            } while (cursor != null && out.size() < 10_000);
            return out;
        }

        /** The nodes a held run may see. */
        private List<NamespaceNode> visible(List<NamespaceNode> nodes) {
            // Unheld runs see every node. For held runs a signal needs a readable descriptor, and
            // a folder or instance is hidden only when every signal found under it is unreadable.
            if (heldTo == null) {
                return nodes;
            }
            ModelCatalog catalog = catalog();
            List<UUID> signalIds = new ArrayList<>();
            for (NamespaceNode n : nodes) {
                if (n.kind() == NamespaceNode.Kind.SIGNAL) {
                    signalIds.add(n.id());
                }
            }
            Set<UUID> readable = readable(catalog, signalIds);
            List<NamespaceNode> out = new ArrayList<>();
            for (NamespaceNode n : nodes) {
                String p = n.path();
                switch (n.kind()) {
                    case SIGNAL -> {
                        if (readable.contains(n.id())) {
                            out.add(n);
                        }
                    }
                    case FOLDER, INSTANCE -> {
                        if (!onlyUnreadable(catalog, n.providerId(), p)) {
                            out.add(n);
                        }
                    }
                    default -> out.add(n);
                }
            }
            return out;
        }

        /** The held-readable subset of signal ids, described in pages of 1000. */
        private Set<UUID> readable(ModelCatalog catalog, List<UUID> signalIds) {
            // Ids are described in slices of 1000; ids the catalog does not describe count as
            // unreadable.
            Set<UUID> out = new HashSet<>();
            for (int i = 0; i < signalIds.size(); i += 1000) {
                List<SignalDescriptor> described = catalog.describe(services.invocation(),
                        signalIds.subList(i, Math.min(signalIds.size(), i + 1000)));
                for (SignalDescriptor d : described) {
                    if (held.mayRead(d)) {
                        out.add(d.signalId());
                    }
                }
            }
            return out;
        }

        /** Whether every signal under the path is unreadable. A scan cut off
         *  at {@link #MAX_HELD_SCAN} counts as readable. */
        private boolean onlyUnreadable(ModelCatalog catalog,
                UUID providerId, String path) {
            // Searches the signals under the path 500 at a time and answers false at the first
            // readable one. It answers true only when signals exist and the search ended within
            // the bound, so an empty folder stays visible, as does one whose scan reached 2000
            // signals before its last page.
            boolean any = false;
            int seen = 0;
            String cursor = null;
            do {
                NamespacePage page = catalog.search(services.invocation(),
                        new NamespaceQuery(providerId, null,
                                path, Set.of(NamespaceNode.Kind.SIGNAL),
                                null, cursor, 500));
                List<UUID> ids = page.nodes().stream()
                        .map(NamespaceNode::id).toList();
                if (!readable(catalog, ids).isEmpty()) {
                    return false;
                }
                any |= !ids.isEmpty();
                seen += ids.size();
                cursor = page.nextCursor();
            } while (cursor != null && seen < MAX_HELD_SCAN);
            return any && cursor == null;
        }

        /* ---- model instances ---- */

        private List<Object> instances(String type, String pathPrefix) {
            // The type argument is tried as an id, then as an exact name, taking the first type
            // with that name.
            if (type == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "type is required");
            }
            ModelCatalog catalog = catalog();
            /** The type by id, or else by name. */
            UUID typeId = parseUuid(type);
            if (typeId == null) {
                for (TypeSummary t : catalog.types(services.invocation(), null)) {
                    if (t.name().equals(type)) {
                        typeId = t.typeId();
                        break;
                    }
                }
                if (typeId == null) {
                    throw new Failure(Failure.Code.NOT_FOUND, "No model type named " + type);
                }
            }
            List<Object> out = new ArrayList<>();
            String cursor = null;
            // Pages of 1000 across all providers, stopping once 100,000 visible instances are
            // collected.
            do {
                InstancePage page = catalog.instances(services.invocation(), new InstanceQuery(
                        null, typeId, true, pathPrefix, cursor, 1000));
                for (InstanceSummary i : page.items()) {
                    if (mayReadInstance(catalog, i)) {
                        out.add(summary(i));
                    }
                }
                cursor = page.nextCursor();
            } while (cursor != null && out.size() < 100_000);
            return out;
        }

        /** A held run sees an instance with no members, or with at least one
         *  readable member. */
        private boolean mayReadInstance(ModelCatalog catalog, InstanceSummary summary) {
            // Resolves each instance to check it, one catalog call each; an instance gone between
            // listing and resolving is hidden.
            if (heldTo == null) {
                return true;
            }
            Optional<ResolvedInstance> resolved = catalog.instance(
                    services.invocation(), summary.instanceId());
            if (resolved.isEmpty()) {
                return false;
            }
            List<SignalDescriptor> members = resolved.get().members();
            return members.isEmpty()
                    || members.stream().anyMatch(held::mayRead);
        }

        /**
         * name is the last path segment: /Plant/Area1/Pump3 gives Pump3, and a path without a
         * slash is its own name.
         */
        private static Map<String, Object> summary(InstanceSummary i) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", i.instanceId().toString());
            out.put("path", i.path());
            out.put("name", i.path().substring(i.path().lastIndexOf('/') + 1));
            out.put("type", i.typeName());
            out.put("provider", i.providerId().toString());
            out.put("enabled", i.enabled());
            out.put("status", i.status().name());
            return out;
        }

        /**
         * Members are keyed by memberName; a member whose name cannot be derived is left out.
         */
        private Map<String, Object> instance(String rawId) {
            UUID instanceId = rawId == null ? null : parseUuid(rawId);
            if (instanceId == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "id must be a UUID");
            }
            ResolvedInstance resolved = catalog()
                    .instance(services.invocation(), instanceId)
                    .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such instance"));
            /** Only readable members are shown; an instance whose members are
             *  all unreadable is not found. */
            List<SignalDescriptor> visible = resolved.members().stream()
                    .filter(held::mayRead).toList();
            if (!resolved.members().isEmpty() && visible.isEmpty()) {
                throw new Failure(Failure.Code.NOT_FOUND, "No such instance");
            }
            Map<String, Object> out = summary(resolved.summary());
            Map<String, Object> members = new LinkedHashMap<>();
            for (SignalDescriptor signal : visible) {
                String name = memberName(signal, resolved.summary().path());
                if (name == null) {
                    continue;
                }
                Map<String, Object> member = new LinkedHashMap<>();
                member.put("signal", signal.signalId().toString());
                member.put("path", signal.path());
                member.put("type", signal.type().name());
                member.put("writable", signal.writable());
                if (signal.unit() != null) {
                    member.put("unit", signal.unit());
                }
                members.put(name, member);
            }
            out.put("members", members);
            return out;
        }

        /**
         * Each item is turned into text, so the number 5 becomes "5" and null becomes "null".
         */
        private static List<String> strings(Object value) {
            if (value instanceof List<?> list) {
                List<String> out = new ArrayList<>();
                for (Object item : list) {
                    out.add(String.valueOf(item));
                }
                return out;
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "paths must be a list of strings");
        }

        private static List<Object> list(Object value) {
            if (value instanceof List<?> list) {
                return new ArrayList<>(list);
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "values must be a list");
        }

        /**
         * Non-null values are turned into text, so 3 becomes "3".
         */
        private static String text(Object value, String absent) {
            return value == null ? absent : String.valueOf(value);
        }
    }

    /* ---- editor support ---- */

    /** Compile a source on a throwaway worker and answer its diagnostics. */
    List<ScriptService.Diagnostic> check(ScriptService.CheckRequest req) {
        // The frame is validated before a permit is taken, so malformed requests fail without
        // using one; the permit is released even when launching the worker fails.
        Map<String, Object> headed = checkFrame(req.source(), req.dialect(), req.kind(), req.entry());
        if (!checks.tryAcquire()) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many checks at once; try again");
        }
        try (Worker worker = launcher.start(PREVIEW_WORKER)) {
            return diagnostics(worker.check(headed, CHECK_TIMEOUT));
        } finally {
            checks.release();
        }
    }

    /**
     * Sources that are missing or over 262144 characters are refused; dialect defaults to PYTHON
     * and kind to LIBRARY, and entry is included only when given.
     */
    private static Map<String, Object> checkFrame(String source, String dialect,
            String kind, String entry) {
        if (source == null || source.length() > 262144) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "source is required, at most 262144 characters");
        }
        var frame = new LinkedHashMap<String, Object>();
        frame.put("source", source);
        frame.put("dialect", enumName(ScriptDef.Dialect.class, dialect, "dialect", "PYTHON"));
        frame.put("kind", enumName(ScriptDef.Kind.class, kind, "kind", "LIBRARY"));
        String concreteEntry = enumName(ScriptDef.Entry.class, entry, "entry", null);
        if (concreteEntry != null) {
            frame.put("entry", concreteEntry);
        }
        return frame;
    }

    /**
     * Blank means the default; names must match exactly, so a lower-case python is refused.
     */
    private static <E extends Enum<E>> String enumName(Class<E> type, String value,
            String field, String defaultName) {
        if (value == null || value.isBlank()) {
            return defaultName;
        }
        try {
            return Enum.valueOf(type, value).name();
        } catch (IllegalArgumentException unknown) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " has unsupported value");
        }
    }

    /**
     * Line and column default to 1; severity is warning only when the worker says so, and error
     * otherwise.
     */
    private static List<ScriptService.Diagnostic> diagnostics(List<Object> raw) {
        var found = new ArrayList<ScriptService.Diagnostic>();
        for (Object item : raw) {
            if (item instanceof Map<?, ?> m) {
                found.add(new ScriptService.Diagnostic(number(m.get("line"), 1),
                        number(m.get("column"), 1),
                        m.get("endLine") instanceof Number n ? n.intValue() : null,
                        m.get("endColumn") instanceof Number n1 ? n1.intValue() : null,
                        "warning".equals(m.get("severity")) ? "warning" : "error",
                        Redaction.text(String.valueOf(m.get("message")))));
            }
        }
        return found;
    }

    /**
     * Example: 0 or -3 becomes 1, 7.9 becomes 7, and a non-number gives the fallback.
     */
    private static int number(Object value, int fallback) {
        return value instanceof Number n ? Math.max(1, n.intValue()) : fallback;
    }

    /** Run a draft on a throwaway worker, with writes withheld. */
    ScriptService.Preview preview(UUID actorId, ScriptService.PreviewRequest req) {
        // Every refusal happens in plan before a permit is taken, so bad requests never hold one.
        PreviewPlan plan = plan(req);
        if (!previews.tryAcquire()) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "At most " + MAX_PREVIEWS + " test runs run at once");
        }
        // Sessions the test run opens are its own and are closed when it ends, whatever the
        // outcome.
        var sessions = new HashMap<UUID, UUID>();
        try {
            return runPreview(actorId, req, plan, sessions);
        } finally {
            closeSessions(sessions);
            previews.release();
        }
    }

    /**
     * Everything a test run needs, settled before it runs; event is null for a library and args
     * null for every other kind.
     */
    private record PreviewPlan(ScriptDef.Kind kind, String name, UUID scriptId,
                               Map<String, Object> item, Map<String, Object> event,
                               Object args, Duration timeout) {
    }

    /* Every refusal of a request happens here, before anything runs. */
    private PreviewPlan plan(ScriptService.PreviewRequest req) {
        var check = checkFrame(req.source(), req.dialect(), req.kind(), req.entry());
        // checkFrame has already turned kind into a valid name, so this lookup cannot fail.
        ScriptDef.Kind kind = ScriptDef.Kind.valueOf(
                (String) check.get("kind"));
        String name = previewName(req, kind);
        if (req.breakpoints().size() > MAX_BREAKPOINTS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_BREAKPOINTS + " breakpoints");
        }
        for (int line : req.breakpoints()) {
            if (line < 1) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Breakpoints are lines");
            }
        }
        // A draft of a saved script keeps its id, so it stands in for that script among the
        // project's libraries; a new draft gets a random id.
        UUID scriptId = req.scriptId() != null ? req.scriptId() : UUID.randomUUID();
        Map<String, Object> item = new LinkedHashMap<>(check);
        item.put("id", scriptId.toString());
        item.put("name", name);
        /** A library runs one of its functions; every other kind runs with
         *  an event. */
        Object args = null;
        Map<String, Object> event = null;
        if (kind == ScriptDef.Kind.LIBRARY) {
            checkFunction(req.function());
            args = callArgs(req.argsJson());
        } else {
            event = previewEvent(kind, req.eventJson());
        }
        return new PreviewPlan(kind, name, scriptId, item, event, args,
                previewTimeout(req));
    }

    /**
     * Defaults to draft for a library and test run otherwise; library names must pass
     * ScriptDef.libraryName, and any name is capped at 128 characters.
     */
    private String previewName(ScriptService.PreviewRequest req,
                               ScriptDef.Kind kind) {
        String name = req.name();
        if (name == null || name.isBlank()) {
            name = kind == ScriptDef.Kind.LIBRARY ? "draft" : "test run";
        }
        if (kind == ScriptDef.Kind.LIBRARY && !ScriptDef.libraryName(name)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name must be a library name");
        }
        if (name.length() > 128) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name is too long");
        }
        return name;
    }

    /** The manual event of the kind, overlaid with the caller's fields. */
    private Map<String, Object> previewEvent(ScriptDef.Kind kind, String eventJson) {
        Map<String, Object> event = manualEvent(kind);
        // The caller's fields are laid over the kind's empty event, so they may set any key,
        // including kind, manual or preview.
        event.put("preview", true);
        if (eventJson != null && !eventJson.isBlank()) {
            Object override = Json.parse(eventJson);
            if (override instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) map;
                event.putAll(values);
            } else {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "event must be a JSON object");
            }
        }
        return event;
    }

    /** No timeout given means the default. */
    private static Duration previewTimeout(ScriptService.PreviewRequest req) {
        // Zero or less means the 10-second default; otherwise 100 to 30000 ms, so 50 is refused
        // and 30000 allowed.
        if (req.timeoutMs() <= 0) {
            return PREVIEW_TIMEOUT;
        }
        if (req.timeoutMs() < 100
                || req.timeoutMs() > MAX_PREVIEW_TIMEOUT.toMillis()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "timeoutMs must be 100 to 30000 for a test run");
        }
        return Duration.ofMillis(req.timeoutMs());
    }

    /**
     * Compiles the draft on a fresh worker, runs it only when no diagnostic is an error, then
     * records the test run and returns it with diagnostics and snapshots. One deadline covers
     * check, load and run, and any Failure on the way, the deadline included, becomes the run's
     * error.
     */
    private ScriptService.Preview runPreview(UUID actorId,
            ScriptService.PreviewRequest req, PreviewPlan plan,
            Map<UUID, UUID> sessions) {
        Instant queuedAt = clock.instant();
        long started = System.nanoTime();
        long deadline = started + plan.timeout().toNanos();
        UUID runId = UUID.randomUUID();
        List<String> logs = new ArrayList<>();
        List<ScriptService.Diagnostic> diagnostics = List.of();
        var result = new PreviewResult();
        try (Worker worker = launcher.start(PREVIEW_WORKER)) {
            diagnostics = diagnostics(worker.check(plan.item(), remaining(deadline)));
            if (diagnostics.stream().anyMatch(d -> d.severity().equals("error"))) {
                result.error = "The source does not compile: " + diagnostics.get(0).message();
            } else {
                runDraft(worker, req, plan, runId, actorId, logs, sessions, deadline, result);
            }
        } catch (Failure failure) {
            result.error = failure.code() + ": " + failure.getMessage();
            result.timedOut = failure.code() == Failure.Code.TIMEOUT;
        }
        double wallMs = (System.nanoTime() - started) / 1_000_000.0;
        var run = previewRun(runId, actorId, req, plan, queuedAt, wallMs, result, logs);
        try {
            store.record(run);
        } catch (Failure e) {
            LOG.log(System.Logger.Level.WARNING, "Test run " + runId + " not recorded", e);
        }
        return new ScriptService.Preview(run, diagnostics, result.snapshots);
    }

    /** What a test run produced. */
    private static final class PreviewResult {
        /**
         * Null means the test run completed.
         */
        String error;
        String result;
        String traceback;
        List<ScriptService.Frame> frames = List.of();
        List<ScriptService.Snapshot> snapshots = List.of();
        boolean timedOut;
    }

    /**
     * Example: with 1.2 s of a 10 s deadline left, the next step gets 1.2 s; with nothing left it
     * fails as TIMEOUT, which the test run records as TIMED_OUT.
     */
    private static Duration remaining(long deadline) {
        long nanos = deadline - System.nanoTime();
        if (nanos <= 0) {
            throw new Failure(Failure.Code.TIMEOUT, "The test run reached its deadline");
        }
        return Duration.ofNanos(nanos);
    }

    /**
     * Loads the draft with the project's libraries and invokes it with its breakpoints through a
     * test-run Broker held to the actor's roles. Snapshots are gathered in a finally block, so
     * hits before a failure or timeout are still returned. Only the draft's own load error stops
     * the run; errors of sibling libraries do not.
     */
    private void runDraft(Worker worker, ScriptService.PreviewRequest req,
            PreviewPlan plan, UUID runId, UUID actorId,
            List<String> logs, Map<UUID, UUID> sessions, long deadline,
            PreviewResult result) {
        List<Map<String, Object>> libraries = previewLibraries(req, plan);
        List<Map<String, Object>> entries = plan.kind() == ScriptDef.Kind.LIBRARY
                ? List.of() : List.of(plan.item());
        Map<String, String> errors = worker.load(libraries, entries,
                loadContext(req.projectId()), remaining(deadline));
        String draftError = errors.get(plan.scriptId().toString());
        if (draftError != null) {
            result.error = "The draft did not load: "
                    + Redaction.text(firstLine(draftError));
            result.traceback = Redaction.text(draftError);
            return;
        }
        var broker = new Broker(req.projectId(), sessions, plan.scriptId(),
                plan.name(), (String) plan.item().get("dialect"),
                runId, actorId, actorId, logs, true,
                heldTo(
                        ScriptService.Trigger.PREVIEW, actorId, null, null,
                        services::roles));
        Worker.Outcome outcome;
        try {
            outcome = worker.invoke(plan.scriptId(),
                    plan.kind() == ScriptDef.Kind.LIBRARY
                            ? req.function() : null,
                    plan.args(), plan.event(),
                    remaining(deadline), broker, req.breakpoints());
        } finally {
            result.snapshots = snapshots(broker.snapshots);
        }
        if (outcome.failed()) {
            result.error = Redaction.text(outcome.error());
            result.traceback = Redaction.text(outcome.traceback());
            result.frames = frames(outcome.frames());
        } else {
            result.result = Redaction.json(Json.render(outcome.result()));
        }
    }

    /** The project's enabled libraries, without any copy the draft
     *  replaces, plus the draft when it is a library. */
    private List<Map<String, Object>> previewLibraries(
            ScriptService.PreviewRequest req, PreviewPlan plan) {
        // A library draft replaces any sibling with its id or its name; a draft of another kind
        // only displaces a library sharing its id.
        var libraries = new ArrayList<Map<String, Object>>();
        synchronized (lock) {
            Project project = projects.get(req.projectId());
            if (project != null) {
                for (var e : project.scripts.entrySet()) {
                    ScriptDef sibling = e.getValue();
                    if (sibling.enabled()
                            && sibling.kind() == ScriptDef.Kind.LIBRARY
                            && !e.getKey().equals(plan.scriptId())
                            && (plan.kind() != ScriptDef.Kind.LIBRARY
                            || !sibling.name().equals(plan.name()))) {
                        libraries.add(loadItem(e.getKey(), sibling));
                    }
                }
            }
        }
        if (plan.kind() == ScriptDef.Kind.LIBRARY) {
            libraries.add(plan.item());
        }
        return libraries;
    }

    /** Breakpoint snapshots with their locals redacted. */
    private static List<ScriptService.Snapshot> snapshots(List<Object> raw) {
        // Locals whose names Redaction marks as secret are masked, others redacted as text; line
        // and hit default to 1.
        var out = new ArrayList<ScriptService.Snapshot>();
        for (Object item : raw) {
            if (item instanceof Map<?, ?> m) {
                Map<String, String> locals = new LinkedHashMap<>();
                if (m.get("locals") instanceof Map<?, ?> cards) {
                    cards.forEach((name, card) -> {
                        String named = String.valueOf(name);
                        locals.put(named, Redaction.secretName(named)
                                ? "[redacted]"
                                : Redaction.text(String.valueOf(card)));
                    });
                }
                out.add(new ScriptService.Snapshot(number(m.get("line"), 1),
                        number(m.get("hit"), 1), locals));
            }
        }
        return out;
    }

    /**
     * The stored record of a test run: PREVIEW trigger, no revision, started when queued, and the
     * event, or for a library the function and arguments, as its input.
     */
    private ScriptService.Run previewRun(UUID runId, UUID actorId,
            ScriptService.PreviewRequest req, PreviewPlan plan, Instant queuedAt,
            double wallMs, PreviewResult result, List<String> logs) {
        ScriptService.Outcome outcome = result.error == null
                ? ScriptService.Outcome.COMPLETED
                : (result.timedOut
                        ? ScriptService.Outcome.TIMED_OUT
                        : ScriptService.Outcome.FAILED);
        String eventJson = plan.event() != null
                ? Redaction.json(Json.render(plan.event()))
                : Redaction.json(Json.render(Map.of(
                        "function", req.function(), "args", plan.args())));
        return new ScriptService.Run(runId, req.projectId(), req.scriptId(),
                plan.name(),
                ScriptService.Trigger.PREVIEW, null, actorId, queuedAt, queuedAt,
                clock.instant(), outcome, Redaction.text(result.error),
                result.traceback, result.frames, wallMs, eventJson,
                result.result, logs.size() > 256
                        ? logs.subList(0, 256) : logs);
    }

    /* ---- lifecycle ---- */

    private void shutdown(Project project) {
        // shutdownNow interrupts a running job and discards queued tasks; pending jobs are then
        // cancelled and the worker and its sessions closed, with no SHUTDOWN scripts.
        project.executor.shutdownNow();
        cancelPending(project, null, "The project's scripts were stopped");
        Worker worker = project.worker;
        project.worker = null;
        if (worker != null) {
            worker.close();
        }
        closeSessions(project);
    }

    private void closeSessions(Project project) {
        closeSessions(project.sessions);
    }

    /**
     * Every close is attempted even when earlier ones throw; without a signal service the sessions
     * are only forgotten.
     */
    private void closeSessions(Map<UUID, UUID> sessions) {
        if (sessions.isEmpty()) {
            return;
        }
        SignalProvider provider = services.signals().orElse(null);
        if (provider != null) {
            for (UUID session : sessions.values()) {
                try {
                    provider.close(session);
                } catch (RuntimeException ignore) {
                    // closing is best effort
                }
            }
        }
        sessions.clear();
    }

    /** Run every active project's SHUTDOWN scripts and stop its worker,
     *  waiting at most {@code bound} in all. */
    void stopScripts(Duration bound) {
        // Runs once; closed is set first so no tick or submission starts new work while projects
        // stop.
        if (shutdownRan) {
            return;
        }
        shutdownRan = true;
        closed = true;
        List<Project> active;
        synchronized (lock) {
            active = new ArrayList<>(projects.values());
        }
        List<Future<?>> pending = new ArrayList<>();
        for (Project project : active) {
            // Inactive projects were stopped when they were deactivated.
            if (!project.active) {
                continue;
            }
            dropQueued(project);
            try {
                // submit rather than execute, so the stop can be awaited through its Future; it
                // runs after any job still running on that project's thread.
                pending.add(project.executor.submit(() -> stopWorker(project)));
            } catch (RejectedExecutionException stopped) {
                // the project's executor has already stopped
            }
        }
        // One deadline for all projects: the stops run at once on their own threads, and each wait
        // gets only what remains, at least one nanosecond.
        long deadline = System.nanoTime() + bound.toNanos();
        for (Future<?> shutdownTask : pending) {
            awaitStop(shutdownTask, deadline);
        }
    }

    /**
     * A late, failed or interrupted stop is logged or its interrupt restored, and the caller moves
     * on; the stop task is not cancelled.
     */
    private static void awaitStop(Future<?> shutdownTask, long deadline) {
        try {
            shutdownTask.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException late) {
            LOG.log(System.Logger.Level.WARNING,
                    "SHUTDOWN scripts did not finish before the stop bound");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException failure) {
            LOG.log(System.Logger.Level.WARNING, "SHUTDOWN scripts failed", failure);
        }
    }

    /**
     * Stops scripts within the 30-second bound, then shuts every project down, interrupting any
     * stop still running, and closes the feeds and the event store; after an earlier stopScripts
     * it goes straight to the teardown.
     */
    @Override
    public void close() {
        stopScripts(SHUTDOWN_BOUND);
        closed = true;
        List<Project> remaining;
        synchronized (lock) {
            remaining = new ArrayList<>(projects.values());
            projects.clear();
            projectOf.clear();
        }
        for (Project project : remaining) {
            shutdown(project);
        }
        feed.close();
        alarmFeed.close();
        store.close();
    }
}
