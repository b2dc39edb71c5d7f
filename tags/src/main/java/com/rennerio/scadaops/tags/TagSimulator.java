/*
 * Plays parsed simulation scenarios onto tags through a scheduler. start parses the definition,
 * refuses the System provider, asks the runtime to hold the targets, registers the Run and plays
 * its first tick at elapsed 0. Each tick advances the run's elapsed time by tickMs, gathers every
 * due target sample into one batch for runtime.inject, and schedules the next tick. A run ends
 * when elapsed reaches endMs, when stop is called or when the simulator closes. end flips active
 * exactly once and releases the hold. The runs map is guarded by the simulator's monitor and keeps
 * at most KEEP_ENDED ended runs.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays simulation scenarios onto tags. A run holds its targets through {@link TagRuntime#hold},
 * injects samples at each target's rate, and ends after the scenario duration, or after
 * {@link #LOOP_CAP} for a looping scenario. The semantics live in {@link Scenarios}; this class
 * wires them to scheduling.
 */
final class TagSimulator implements AutoCloseable {
    private final TagRuntime runtime;
    private final Scheduler scheduler;
    private final Clock clock;
    /**
     * Insertion-ordered, so trim drops the oldest ended runs first; read and written only under
     * this simulator's monitor.
     */
    private final Map<UUID, Run> runs = new LinkedHashMap<>();
    private boolean closed;

    TagSimulator(TagRuntime runtime, Scheduler scheduler, Clock clock) {
        this.runtime = runtime;
        this.scheduler = scheduler;
        this.clock = clock;
    }

    /** One simulation run; all runs end when the simulator closes. */
    final class Run {
        final UUID id;
        final UUID scenarioId;
        final Instant startedAt;
        final Scenarios.ScenarioDef def;
        /**
         * Period between ticks, taken from the fastest target rate.
         */
        final long tickMs;
        final long endMs; // playback window; for a looping run the loop cap
        final String status;
        /**
         * Assigned from runtime.hold before the run is registered or ticked.
         */
        List<Bound> targets = List.of();
        private final AtomicLong samples = new AtomicLong();
        private final AtomicLong targetWrites = new AtomicLong();
        private final AtomicLong blockedWrites = new AtomicLong();
        /**
         * Bounded to the 500 most recent captured writes; guarded by synchronizing on the deque
         * itself.
         */
        private final Deque<SignalSimulation.CapturedWrite> writes = new ArrayDeque<>();
        /**
         * Written to false only inside end under the run's lock; ticks check it to stop
         * rescheduling.
         */
        private volatile boolean active = true;
        private volatile Instant endedAt;
        private long elapsedMs;

        Run(UUID id, UUID scenarioId, Scenarios.ScenarioDef def) {
            this.id = id;
            this.scenarioId = scenarioId;
            this.def = def;
            this.startedAt = clock.instant();
            this.tickMs = fastest(def);
            // A 30-second one-shot gives 30000 ms, and any looping run gives 28,800,000 ms.
            this.endMs = def.loop() ? LOOP_CAP.toMillis() : Duration.ofSeconds(def.durationSeconds()).toMillis();
            this.status = "simulated:" + id;
        }

        SignalSimulation.Mark mark() {
            return new SignalSimulation.Mark(id, scenarioId, def.name());
        }

        /** Records a write made to a target of this run; device writes are also counted as blocked. */
        void capture(UUID tagId, String path, TypedValue value, Invocation invocation, boolean device,
                String via) {
            // Every captured write is counted; device writes also raise the blocked count.
            targetWrites.incrementAndGet();
            if (device) blockedWrites.incrementAndGet();
            UUID actor = invocation == null ? null : invocation.actorId();
            UUID correlation = invocation == null ? null : invocation.correlationId();
            SignalSimulation.CapturedWrite captured = new SignalSimulation.CapturedWrite(tagId, path,
                    value, actor, clock.instant(), via, correlation);
            // Once the deque holds 500 entries, each new write evicts the oldest one.
            synchronized (writes) {
                writes.addLast(captured);
                while (writes.size() > 500) writes.removeFirst();
            }
        }

        SignalSimulation.Progress progress() {
            List<SignalSimulation.CapturedWrite> capturedCopy;
            // The copy is taken under the lock so progress reports a stable list while captures
            // continue.
            synchronized (writes) { capturedCopy = List.copyOf(writes); }
            return new SignalSimulation.Progress(id, active, endedAt, samples.get(), targetWrites.get(),
                    blockedWrites.get(), capturedCopy);
        }

        boolean active() { return active; }
    }

    static final class Bound {
        final UUID tagId;
        final String path;
        final Scenarios.Target spec;
        final UUID connectionId;
        final String address;
        long nextDueMs;   // elapsed time at which the next sample is due
        long index;       // the sample position passed to the scenario value

        Bound(UUID tagId, String path, Scenarios.Target spec, UUID connectionId, String address) {
            this.tagId = tagId;
            this.path = path;
            this.spec = spec;
            this.connectionId = connectionId;
            this.address = address;
        }

        SignalSimulation.Target target() {
            return new SignalSimulation.Target(tagId, path, connectionId, address);
        }
    }

    /** The fastest rate any target asks for, capped at one minute; the run ticks at this period. */
    private static long fastest(Scenarios.ScenarioDef def) {
        // For target rates of 250 and 1000 ms this gives 250. No targets, or only rates above a
        // minute, give 60000.
        long ms = 60000L;
        for (Scenarios.Target target : def.targets()) ms = Math.min(ms, target.rateMs());
        return ms;
    }

    /** The longest a looping run plays before it ends. */
    static final Duration LOOP_CAP = Duration.ofHours(8L);
    /** How many ended runs are kept for progress queries. */
    static final int KEEP_ENDED = 50;

    /**
     * Parses the scenario, holds the targets, registers the run, and plays the first tick. Parsing
     * and the provider check run before anything is held.
     */
    SignalSimulation.Started start(UUID runId, UUID scenarioId, String definitionJson) {
        // Parsing and the provider check come before any state change, so a bad definition leaves
        // nothing held or registered.
        Scenarios.ScenarioDef def = Scenarios.parse(definitionJson);
        if (SystemTags.owns(def.providerId())) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The System provider is read-only");
        }
        Run run = new Run(runId, scenarioId, def);
        // The closed and duplicate checks run under the lock, but the lock is released across
        // runtime.hold.
        synchronized (this) {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
            if (runs.containsKey(runId)) throw new Failure(Failure.Code.CONFLICT, "Run already exists");
        }
        run.targets = runtime.hold(run);
        Failure refused = null;
        synchronized (this) {
            if (closed) refused = new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
            else if (runs.containsKey(runId)) refused = new Failure(Failure.Code.CONFLICT, "Run already exists");
            else {
                runs.put(runId, run);
                trim();
            }
        }
        if (refused != null) {
            end(run); // releases the hold taken above, outside the simulator lock
            throw refused;
        }
        // Ticking inline with advance false injects the elapsed-0 samples before start returns.
        tick(run, false); // the first sample is due at elapsed 0
        // The reported end time is the start plus endMs, that is, the loop cap for a looping run.
        return new SignalSimulation.Started(runId, def.providerId(),
                run.targets.stream().map(Bound::target).toList(),
                run.startedAt.plusMillis(run.endMs));
    }

    /** Ends a run and returns its progress, or empty for an unknown run. */
    Optional<SignalSimulation.Progress> stop(UUID runId) {
        Run run;
        synchronized (this) {
            run = runs.get(runId);
        }
        if (run == null) return Optional.empty();
        end(run);
        return Optional.of(run.progress());
    }

    Optional<SignalSimulation.Progress> progress(UUID runId) {
        synchronized (this) {
            Run run = runs.get(runId);
            return run == null ? Optional.empty() : Optional.of(run.progress());
        }
    }

    private void end(Run run) {
        // The run's lock makes end idempotent across stop, close and a tick reaching the end, so
        // release is called once.
        synchronized (run) {
            if (!run.active) return;
            run.active = false; // later ticks see this and stop
        }
        runtime.release(run);
        // Set after release, so a progress read in between can show an inactive run with no end
        // time.
        run.endedAt = clock.instant();
    }

    /** Ended runs beyond {@link #KEEP_ENDED} drop their oldest entry; live runs are never dropped. */
    private void trim() {
        // With 52 ended runs, the loop skips live runs and removes the first two ended ones in
        // insertion order.
        int ended = 0;
        for (Run run : runs.values()) if (!run.active()) ended++;
        Iterator<Run> it = runs.values().iterator();
        while (ended > KEEP_ENDED && it.hasNext()) {
            if (it.next().active()) continue;
            it.remove();
            ended--;
        }
    }

    @Override
    public void close() {
        List<Run> live;
        synchronized (this) {
            closed = true; // no run may start and hold tags after this
            live = new ArrayList<>(runs.values());
        }
        // Runs are ended outside the simulator lock, because end calls into the runtime.
        for (Run run : live) end(run);
    }

    private void tick(Run run, boolean advance) {
        if (!run.active()) return;
        // Advance first, so a run that reached its end stops instead of injecting again.
        if (advance) run.elapsedMs += run.tickMs;
        // With tickMs 250 and endMs 1000, samples are injected at elapsed 0, 250, 500 and 750. The
        // next advance reaches 1000 and ends the run.
        if (run.elapsedMs >= run.endMs) {
            end(run);
            return;
        }
        // Collect the whole tick's samples so the runtime injects them as one batch.
        List<Injection> batch = new ArrayList<>();
        Instant now = clock.instant();
        for (Bound bound : run.targets) {
            Injection injection = due(run, bound, now);
            if (injection != null) batch.add(injection);
        }
        if (!batch.isEmpty()) run.samples.addAndGet(runtime.inject(run, batch));
        // The next tick is scheduled even when nothing was due, so slower targets are reached
        // later.
        scheduler.schedule(() -> tick(run, true), Duration.ofMillis(run.tickMs));
    }

    /**
     * The latest due sample of one target at this tick, or null if none is due or the target is
     * stale. Due times passed since the last tick advance the target's index and are skipped.
     */
    private Injection due(Run run, Bound bound, Instant now) {
        // The target is not due yet at this elapsed time.
        if (bound.nextDueMs > run.elapsedMs) return null;
        long index = bound.index;
        long sourceMs = bound.nextDueMs;
        // With rate 300 and tick 250, elapsed 500 consumes due time 300 as index 1 and moves the
        // next due time to 600. Every due time up to elapsed is consumed, and the last one
        // supplies the time and index.
        while (bound.nextDueMs <= run.elapsedMs) {
            sourceMs = bound.nextDueMs;
            index = bound.index;
            bound.nextDueMs += bound.spec.rateMs();
            bound.index++;
        }
        // The sample time is the due time, not the tick's elapsed time.
        double sourceSeconds = sourceMs / 1000.0;
        // For a looping 60-second scenario, a due time of 75 s maps to 15 s in the window.
        double windowSeconds = windowTime(run, sourceSeconds);
        if (Scenarios.stale(bound.spec, windowSeconds)) return null;
        Object raw = Scenarios.value(bound.spec.value(), sourceSeconds, index);
        QualityCode code = Scenarios.quality(bound.spec, windowSeconds);
        // A scenario quality of null means GOOD; every simulated sample carries the DIAGNOSTIC
        // text and the run's status string.
        Quality quality = Quality.of(code == null ? QualityCode.GOOD : code, DIAGNOSTIC, run.status);
        // A positive offset is a future timestamp, a negative one a late packet.
        long offsetMs = Math.round(bound.spec.timeOffsetSeconds() * 1000.0);
        return new Injection(bound.tagId, typed(raw), quality, now.plusMillis(offsetMs));
    }

    /** Elapsed run time folded into its scenario window for a looping run; unchanged for a one-shot. */
    private static double windowTime(Run run, double elapsedSeconds) {
        if (!run.def.loop()) return elapsedSeconds;
        return elapsedSeconds % run.def.durationSeconds();
    }

    /** One due sample, handed to the runtime as a unit so the tick's targets batch together. */
    record Injection(UUID tagId, TypedValue value, Quality quality, Instant sourceTime) {
    }

    /**
     * BigDecimal becomes a decimal value and Boolean a boolean value. Anything else, including
     * null, becomes its String.valueOf text, so null becomes "null".
     */
    static TypedValue typed(Object value) {
        if (value instanceof BigDecimal decimal) return Values.decimal(decimal);
        if (value instanceof Boolean bool) return new TypedValue(TypedValue.Kind.BOOLEAN, bool);
        return new TypedValue(TypedValue.Kind.STRING, String.valueOf(value));
    }

    static final String DIAGNOSTIC = "Simulated";
}
