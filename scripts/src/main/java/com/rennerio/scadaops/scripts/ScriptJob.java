/*
 * Carries one queued script run: inputs fixed at construction, a random runId, the future the
 * submitter waits on, and the volatile outcome and startedAt fields that the running side updates
 * while other threads read them. overdue() measures how long the job has waited since queuedAt
 * against the definition's queue deadline. Accounting is a set of plain counters for accepted,
 * rejected and ended jobs. It copies them into a metrics map under accounting.* keys.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.scripts.ScriptService;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * One accepted queue item: the definition and its provenance, the
 * arguments, the completion the caller awaits, the end hook, and the
 * time it was queued.
 */
final class ScriptJob {
    /**
     * Generated per constructed job, so two jobs for the same script never share a run id.
     */
    final UUID runId = UUID.randomUUID();
    final UUID projectId;
    final UUID scriptId;
    final ScriptDef def;
    final ScriptService.Trigger trigger;
    final UUID actorId;
    final Instant queuedAt;
    final String function;
    final Object args;
    final Map<String, Object> event;
    /**
     * Created incomplete; the submitter waits on it until another part of the engine completes it
     * with the run's receipt.
     */
    final CompletableFuture<ScriptService.Receipt> done = new CompletableFuture<>();
    /** Run when the job ends; a no-op if none was given. */
    final Runnable onEnd;
    /** The caller's note on where the job came from, or null. */
    final String from;

    /**
     * Every job starts QUEUED; volatile lets threads other than the runner see each later outcome.
     */
    volatile ScriptService.Outcome outcome = ScriptService.Outcome.QUEUED;
    volatile Instant startedAt;

    ScriptJob(UUID scriptId, ScriptDef def, ScriptService.Trigger trigger, UUID actorId, Instant queuedAt,
              String function, Object args, Map<String, Object> event, Runnable onEnd) {
        this(scriptId, def, trigger, actorId, queuedAt, function, args, event, onEnd, null);
    }

    ScriptJob(UUID scriptId, ScriptDef def, ScriptService.Trigger trigger, UUID actorId, Instant queuedAt,
              String function, Object args, Map<String, Object> event, Runnable onEnd,
              String from) {
        this.from = from;
        // Derived from def rather than passed in, so def must be non-null and decides the job's
        // project.
        this.projectId = def.projectId();
        this.scriptId = scriptId;
        this.def = def;
        this.trigger = trigger;
        this.actorId = actorId;
        this.queuedAt = queuedAt;
        this.function = function;
        this.args = args;
        this.event = event;
        // A null hook is replaced with a no-op, so code ending a job can call onEnd.run() without
        // a null check.
        this.onEnd = onEnd != null ? onEnd : () -> { };
    }

    /** Whether this job has waited longer than its queue deadline. */
    boolean overdue(Instant now) {
        // A deadline of zero or less disables the check. The comparison is strict: with a 5000 ms
        // deadline, a job is overdue at 5001 ms of waiting but not at 5000.
        long deadline = def.jobs().deadlineMs();
        return deadline > 0 && now.toEpochMilli() - queuedAt.toEpochMilli() > deadline;
    }

    /** Dispatcher and overflow counters, surfaced as metrics. */
    static final class Accounting {
        long accepted;
        long completed;
        long failed;
        long refused;
        long timedOut;
        long expired;
        long cancelled;
        long queued;
        long running;
        /**
         * TreeMap keeps per-reason metrics in sorted key order. The first reject of a reason
         * creates its entry with a count of 1.
         */
        final Map<String, Long> rejected = new TreeMap<>();

        void reject(String reason) {
            rejected.merge(reason, 1L, Long::sum);
        }

        long rejectedTotal() {
            long total = 0;
            for (long n : rejected.values()) total += n;
            return total;
        }

        /** Counts a finished job by its outcome. */
        void ended(ScriptService.Outcome outcome) {
            ended(outcome, false);
        }

        /**
         * {@code deniedByRoles} counts a failure as a refusal by the
         * library's roles instead of a failure.
         */
        void ended(ScriptService.Outcome outcome, boolean deniedByRoles) {
            // Only a FAILED outcome is turned into a refusal; deniedByRoles is ignored for every
            // other outcome.
            if (outcome == ScriptService.Outcome.FAILED && deniedByRoles) {
                refused++;
                return;
            }
            switch (outcome) {
                case COMPLETED -> completed++;
                case FAILED -> failed++;
                case TIMED_OUT -> timedOut++;
                case EXPIRED -> expired++;
                case CANCELLED -> cancelled++;
                // Outcomes that are not ends, such as QUEUED, throw instead of being counted.
                default -> throw new IllegalArgumentException("Not an end: " + outcome);
            }
        }

        /**
         * With rejected {full=3, closed=1}, this writes accounting.rejected=4,
         * accounting.rejected.closed=1 and accounting.rejected.full=3, next to the other counters.
         */
        void put(Map<String, Object> metrics) {
            metrics.put("accounting.accepted", accepted);
            metrics.put("accounting.completed", completed);
            metrics.put("accounting.failed", failed);
            metrics.put("accounting.refused", refused);
            metrics.put("accounting.timedOut", timedOut);
            metrics.put("accounting.expired", expired);
            metrics.put("accounting.cancelled", cancelled);
            metrics.put("accounting.queued", queued);
            metrics.put("accounting.running", running);
            metrics.put("accounting.rejected", rejectedTotal());
            rejected.forEach((reason, n) -> metrics.put("accounting.rejected." + reason, n));
        }
    }
}
