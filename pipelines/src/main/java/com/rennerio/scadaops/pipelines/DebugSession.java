/*
 * Runs one pipeline trigger delivery on a virtual thread through GraphRunner, with a Pausing
 * observer that feeds a Recorder and blocks the worker whenever a checkpoint applies. Worker,
 * control methods and view all share one ReentrantLock and its single Condition: step, stepEvent
 * and proceed set flags and flip PAUSED back to RUNNING, stop sets a stop reason, and each then
 * signals the condition. Callers wait in settle, for at most SETTLE, until the worker pauses again
 * or finishes. finish sets the final status, and a recorded stop reason takes precedence over
 * success or failure.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One live debug run: a single trigger delivery executed step-by-step,
 * recording at stage boundaries and pausing at breakpoints and between
 * stages. Pausing works by blocking the worker's observer callback until the
 * session is resumed or stopped.
 */
final class DebugSession {

    private static final System.Logger LOG = System.getLogger(DebugSession.class.getName());

    /** How long after a step the session waits for the next stage to pause. */
    static final java.time.Duration SETTLE = java.time.Duration.ofSeconds(10);

    final UUID id;
    final UUID owner;
    final java.time.Instant expiresAt;
    private final java.time.Clock clock;
    private final GraphCompiler.Compiled compiled;
    private final Run run;
    private final String triggerId;
    private final List<Object> events;
    private final List<PipelineService.Diagnostic> diagnostics;
    private final Recorder recorder;

    /** Lifecycle of the session; {@link #STOPPED} covers user stop and cancellation. */
    enum Status { RUNNING, PAUSED, COMPLETED, FAILED, STOPPED, EXPIRED }

    /**
     * Guards every mutable field below; changed is signalled on each status change and is awaited
     * both by the paused worker in pause and by callers in settle.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final Set<String> breakpoints = new LinkedHashSet<>();
    private Status status = Status.RUNNING;
    /**
     * Set by stop (STOPPED or EXPIRED) or by an interrupt inside pause; once it is non-null,
     * before and beforeEvent return false, and finish copies it into status.
     */
    private Status stopReason;
    /** Stage currently holding the worker paused (null when running). */
    private String pausedAt;
    /** Single-step control: pause before the next stage that starts. */
    private boolean pauseNext;
    /** Event-step control: pause before the next input within a receiving stage. */
    private boolean pauseNextEvent;
    /** Event index the worker is paused before (event checkpoints only). */
    private Integer pausedEvent;
    /**
     * Counts running time only: runningSince marks the last switch to RUNNING, and pause and
     * finish add the elapsed interval, so a run of 3 ms, then a one-minute pause, then 2 ms totals
     * 5 ms.
     */
    private long activeNanos;
    private long runningSince;
    private java.time.Instant lastAccess;
    private java.time.Instant finishedAt;
    /**
     * Written in start and read by stop, both under the lock; null means no worker was ever
     * started.
     */
    private Thread thread;

    DebugSession(UUID id, UUID owner, java.time.Clock clock, java.time.Instant expiresAt,
                 GraphCompiler.Compiled compiled, Run run, String triggerId, List<Object> events,
                 List<PipelineService.Diagnostic> diagnostics, List<String> breakpoints, boolean pauseOnStart) {
        this.id = id;
        this.owner = owner;
        this.clock = clock;
        this.expiresAt = expiresAt;
        this.compiled = compiled;
        this.run = run;
        this.triggerId = triggerId;
        // Copied into a new list before wrapping, so later changes to the caller's list do not
        // reach the run.
        this.events = java.util.Collections.unmodifiableList(new ArrayList<>(events));
        this.diagnostics = List.copyOf(diagnostics);
        this.recorder = new Recorder(compiled.order());
        this.breakpoints.addAll(breakpoints);
        // With pauseOnStart, the first stage that has pending input pauses before it runs.
        this.pauseNext = pauseOnStart;
        this.lastAccess = clock.instant();
    }

    /**
     * A session that is already FAILED: it exists only to report the
     * given diagnostics and never runs.
     */
    static DebugSession failed(UUID id, UUID owner, java.time.Clock clock, java.time.Instant expiresAt,
                               GraphCompiler.Compiled compiled, Run run,
                               List<PipelineService.Diagnostic> diagnostics) {
        // Passes a null trigger and no events, then overwrites status before returning; a later
        // start returns immediately because status is no longer RUNNING.
        var session = new DebugSession(id, owner, clock, expiresAt, compiled, run, null, List.of(),
                diagnostics, List.of(), false);
        session.status = Status.FAILED;
        session.finishedAt = clock.instant();
        return session;
    }

    /** Start the virtual-thread worker; returns once the run pauses, ends, or {@link #SETTLE} passes. */
    void start() {
        start(true);
    }

    /**
     * Start the worker. With {@code wait}, blocks until the first pause,
     * completion, or {@link #SETTLE}; otherwise returns right away.
     */
    void start(boolean wait) {
        lock.lock();
        try {
            // A FAILED session, or one stopped before it started, never spawns a worker.
            if (status != Status.RUNNING) return;
            runningSince = System.nanoTime();
            thread = Thread.ofVirtual().name("pipeline-debug-" + id).start(this::execute);
        } finally {
            lock.unlock();
        }
        if (wait) settle();
    }

    private void execute() {
        RuntimeException failure = null;
        try {
            // Pausing receives every observation from the runner, and its false return values
            // report that a stop was requested.
            GraphRunner.run(compiled, run, triggerId, events, true, new Pausing());
        } catch (RuntimeException e) {
            failure = e;
            LOG.log(System.Logger.Level.WARNING, "Pipeline debug session " + id + " failed", e);
        } finally {
            finish(failure);
        }
    }

    /**
     * Runs once when the worker returns, or from stop when no worker exists; the signalAll call
     * wakes any caller blocked in settle.
     */
    private void finish(RuntimeException failure) {
        lock.lock();
        try {
            if (thread != null) activeNanos += System.nanoTime() - runningSince;
            if (stopReason != null) {
                status = stopReason;
            } else {
                status = failure == null ? Status.COMPLETED : Status.FAILED;
            }
            if (failure != null) {
                // The message is added to the run's diagnostics, which view reports only once the
                // worker is no longer running.
                run.diagnostic("invocation", "the debug session failed: " + failure.getMessage());
            }
            pausedAt = null;
            pausedEvent = null;
            finishedAt = clock.instant();
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Observer that mirrors observations into the recorder and pauses at checkpoints. */
    private final class Pausing implements GraphRunner.Observer {

        @Override
        public void routed(String to, Object event) {
            recorder.routed(to, event);
        }

        @Override
        public boolean before(String stageId, int pending) {
            // Recorded before the pause decision, so a view taken while paused already shows this
            // stage's pending count.
            recorder.before(stageId, pending);
            lock.lock();
            try {
                if (stopReason != null) return false;
                // Stages with nothing pending never pause.
                if (pending == 0 || (!pauseNext && !breakpoints.contains(stageId))) return true;
                // Index 0 marks a stage-level pause rather than an event checkpoint.
                return pause(stageId, 0);
            } finally { lock.unlock(); }
        }

        @Override
        public boolean beforeEvent(String stageId, int index, int pending) {
            lock.lock();
            try {
                if (stopReason != null) return false;
                // The first event never pauses, because the stage-level checkpoint already covers
                // it; later events pause only while event stepping is on.
                if (index == 0 || !pauseNextEvent) return true;
                return pause(stageId, index);
            } finally { lock.unlock(); }
        }

        /**
         * Called with the lock held; await releases it, so resume and stop can run. The loop ends
         * when resume sets RUNNING or a stop reason appears (stop also flips PAUSED to RUNNING).
         * It returns true to continue and false to stop.
         */
        private boolean pause(String stageId, int index) {
            pausedAt = stageId;
            pausedEvent = index;
            status = Status.PAUSED;
            activeNanos += System.nanoTime() - runningSince;
            changed.signalAll();
            while (status == Status.PAUSED && stopReason == null) {
                try {
                    changed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt, which stop sends when the worker does not end within two
                    // seconds, is treated as a stop unless a reason is already set.
                    if (stopReason == null) stopReason = Status.STOPPED;
                }
            }
            pausedAt = null;
            pausedEvent = null;
            return stopReason == null;
        }

        @Override
        public void input(String stageId, Object event) {
            recorder.input(stageId, event);
        }

        @Override
        public void output(String stageId, String port, Object event) {
            recorder.output(stageId, port, event);
        }

        @Override
        public void error(String stageId, String message, Object event) {
            recorder.error(stageId, message, event);
        }

        @Override
        public void settled(String stageId) {
            recorder.settled(stageId);
        }

        @Override
        public void after(String stageId) {
            recorder.after(stageId);
        }
    }

    /** Step one whole stage, then pause again. */
    void step() {
        // Leaves pauseNext set, so the worker pauses before the next stage with pending input;
        // breakpoints still apply.
        resume(true, false);
    }

    /**
     * Step one event: run until just before the next input of whichever
     * stage receives one, then pause again.
     */
    void stepEvent() {
        // Both flags are set, so the worker pauses at whichever comes first: a later event in the
        // current stage or the next stage with pending input.
        resume(true, true);
    }

    /** Proceed to the next breakpoint or the end of the run. */
    void proceed() {
        resume(false, false);
    }

    /**
     * Valid only while PAUSED; otherwise it throws CONFLICT with the status in lower case, for
     * example "The debug session is completed". settle runs after the lock is released.
     */
    private void resume(boolean pauseAgain, boolean pauseAtEvent) {
        lock.lock();
        try {
            if (status != Status.PAUSED) {
                throw new com.rennerio.scadaops.sdk.Failure(
                        com.rennerio.scadaops.sdk.Failure.Code.CONFLICT,
                        "The debug session is " + status.name().toLowerCase());
            }
            pauseNext = pauseAgain;
            pauseNextEvent = pauseAtEvent;
            status = Status.RUNNING;
            runningSince = System.nanoTime();
            changed.signalAll();
        } finally {
            lock.unlock();
        }
        settle();
    }

    /**
     * Wait, at most {@link #SETTLE} per call, until the worker pauses
     * again or finishes.
     */
    private void settle() {
        // One budget covers all wakeups, because awaitNanos returns the time left; if the worker
        // is still RUNNING after 10 s, the caller returns while the worker goes on.
        var remaining = SETTLE.toNanos();
        lock.lock();
        try {
            while (status == Status.RUNNING && remaining > 0) {
                remaining = changed.awaitNanos(remaining);
            }
        } catch (InterruptedException e) {
            // An interrupted caller stops waiting early, and the interrupt flag is restored.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    /** Replace the breakpoint set (stage ids already resolved by the caller). */
    void breakpoints(List<String> stageIds) {
        lock.lock();
        try {
            // Takes effect at the worker's next before check, which reads the set under the same
            // lock.
            breakpoints.clear();
            breakpoints.addAll(stageIds);
        } finally {
            lock.unlock();
        }
    }

    /** Stop the session, unblocking a paused worker with the given reason. */
    void stop(Status reason) {
        // Acts only on open sessions. Flipping PAUSED to RUNNING lets the pause loop exit and
        // return false. Without a worker, finish is called directly; otherwise stop waits up to
        // two seconds for the worker and then interrupts it, without waiting again, so status may
        // stay open for a short while.
        Thread runner;
        lock.lock();
        try {
            if (!open()) return;
            stopReason = reason;
            if (status == Status.PAUSED) {
                status = Status.RUNNING;
                runningSince = System.nanoTime();
            }
            changed.signalAll();
            runner = thread;
        } finally {
            lock.unlock();
        }
        if (runner == null) {
            finish(null);
            return;
        }
        try {
            if (!runner.join(java.time.Duration.ofSeconds(2))) {
                runner.interrupt();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True while the worker is running or paused. */
    boolean open() {
        lock.lock();
        try {
            return status == Status.RUNNING || status == Status.PAUSED;
        } finally {
            lock.unlock();
        }
    }

    void touch(java.time.Instant now) {
        lock.lock();
        try {
            lastAccess = now;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The moment the session last counted as used: the later of its last
     * access (initially its creation) and its finish time.
     */
    java.time.Instant idleSince() {
        lock.lock();
        try {
            // For example, a session last accessed at minute 3 that finished at minute 5 counts as
            // idle since minute 5.
            return finishedAt != null && finishedAt.isAfter(lastAccess) ? finishedAt : lastAccess;
        } finally {
            lock.unlock();
        }
    }

    Status status() {
        lock.lock();
        try {
            return status;
        } finally {
            lock.unlock();
        }
    }

    boolean hasStage(String stageId) {
        return compiled.stages().containsKey(stageId);
    }

    /** Build the protocol view of the session, with texts and payloads passed through the redacting view. */
    PipelineService.DebugSession view(boolean inspect) {
        // Everything is read under the lock. still means PAUSED or ended, so the worker is blocked
        // or done and the run's fields can be read without racing it.
        lock.lock();
        try {
            var view = Inspection.View.of(run.redaction, List.copyOf(run.root.secrets), inspect);
            boolean still = status != Status.RUNNING;
            List<PipelineService.DebugStage> stages = new ArrayList<>();
            synchronized (recorder) {
                for (String stageId : compiled.order()) {
                    // Order entries that have no compiled stage are skipped.
                    if (!compiled.stages().containsKey(stageId)) continue;
                    stages.add(stage(stageId, view, still));
                }
            }
            List<PipelineService.Diagnostic> all = new ArrayList<>(diagnostics);
            // Diagnostics given at creation are always shown; findings from the run are added only
            // once the worker is not running.
            if (still) all.addAll(Traces.findings(run.diagnostics, compiled));
            List<PipelineService.Diagnostic> seen = new ArrayList<>();
            for (var d : all) {
                seen.add(new PipelineService.Diagnostic(d.severity(), d.triggerId(), d.stageId(),
                        d.edge(), d.field(), view.text(d.message())));
            }
            // Includes the current interval while running and is reported in whole milliseconds,
            // so 2_500_000 ns shows as 2.
            long active = activeNanos + (status == Status.RUNNING ? System.nanoTime() - runningSince : 0);
            return new PipelineService.DebugSession(id, status.name(), pausedAt,
                    List.copyOf(breakpoints), expiresAt, run.root.events, active / 1_000_000,
                    view.redacted(), stages, seen, pausedEvent);
        } finally {
            lock.unlock();
        }
    }

    private PipelineService.DebugStage stage(String stageId, Inspection.View view, boolean still) {
        Stage stage = compiled.stages().get(stageId);
        Recorder.StageRecord r = recorder.stage(stageId);
        Map<String, Long> outCount = new LinkedHashMap<>();
        Map<String, List<PipelineService.Payload>> out = new LinkedHashMap<>();
        // Every declared port appears in both maps, with a count of 0 and an empty list when
        // nothing was emitted on it.
        for (String port : stage.ports()) {
            outCount.put(port, r.emitted.getOrDefault(port, 0L));
            List<PipelineService.Payload> list = new ArrayList<>();
            for (Object event : r.out.getOrDefault(port, List.of())) list.add(view.payload(event));
            out.put(port, list);
        }
        List<PipelineService.Payload> in = new ArrayList<>();
        for (Object event : r.in) in.add(view.payload(event));
        List<PipelineService.PayloadError> errors = new ArrayList<>();
        for (Recorder.Failed f : r.errors) {
            errors.add(new PipelineService.PayloadError(view.text(f.message()),
                    f.event() == null ? null : view.payload(f.event())));
        }
        // Writes, notes, sub-runs and state are only read while the worker is not running.
        List<PipelineService.Payload> writes = new ArrayList<>();
        String note = null;
        List<PipelineService.ChildTrace> children = List.of();
        PipelineService.StageState state = null;
        if (still) {
            for (Object w : run.suppressed.getOrDefault(stageId, List.of())) {
                // At most 200 suppressed writes are listed per stage, and each rendered write is
                // passed through Inspection.bound.
                if (writes.size() < 200) writes.add(Inspection.bound(Json.render(view.write(w))));
            }
            note = run.notes.get(stageId) == null ? null : view.text(run.notes.get(stageId));
            children = Inspection.children(run.children.getOrDefault(stageId, List.of()), view,
                    run.root.redactions);
            if (stage.stateful()) state = Inspection.state(stage, view);
        }
        return new PipelineService.DebugStage(stageId, stage.kind, state(stageId, r), r.received, outCount,
                in, out, pairs(r, view), errors, writes, children, state, note);
    }

    /**
     * PAUSED for the stage holding the worker, PENDING until the recorder marks the stage
     * finished, SKIPPED when it finished with no input, output or error, otherwise DONE.
     */
    private String state(String stageId, Recorder.StageRecord r) {
        if (stageId.equals(pausedAt)) return "PAUSED";
        if (!r.finished) return "PENDING";
        boolean idle = r.received == 0 && r.emittedTotal() == 0 && r.errors.isEmpty();
        return idle ? "SKIPPED" : "DONE";
    }

    private static List<PipelineService.PayloadPair> pairs(Recorder.StageRecord r, Inspection.View view) {
        List<PipelineService.PayloadPair> out = new ArrayList<>();
        for (Recorder.Pair p : r.pairs) {
            List<PipelineService.PortPayload> outputs = new ArrayList<>();
            for (var o : p.outputs) {
                outputs.add(new PipelineService.PortPayload(o.getKey(), view.payload(o.getValue())));
            }
            List<PipelineService.Change> changes = null;
            // Changes are computed only when the input produced exactly one output that is not on
            // port "error"; two outputs or an error output leave changes null.
            if (p.produced == 1 && !p.outputs.getFirst().getKey().equals("error")) {
                changes = Inspection.changes(Inspection.diff(p.input, p.outputs.getFirst().getValue()), view);
            }
            out.add(new PipelineService.PayloadPair(view.payload(p.input), outputs, changes));
        }
        return out;
    }
}
