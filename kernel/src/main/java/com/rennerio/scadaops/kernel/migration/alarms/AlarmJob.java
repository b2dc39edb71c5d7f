/*
 * Holds one alarm transfer job as an immutable record. Each change to state, progress or
 * reconciliation returns a new copy with updatedAt set to the given time and every other field
 * carried over. A job starts RUNNING at checkpoint zero with zero counters. Counters add each
 * batch's figures onto the earlier ones, so the stored totals cover the whole run.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.kernel.migration.history.TransferJob;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** The durable shape of one alarm history transfer job, and its progress counters. */
public record AlarmJob(
        UUID id,
        UUID actorId,
        Instant createdAt,
        Instant updatedAt,
        TransferJob.State state,
        AlarmPlan plan,
        long checkpoint,
        Counters counters,
        String error,
        Instant completedAt,
        AlarmReconciliation reconciliation) {

    /**
     * actorId, error, completedAt and reconciliation may be null; every other component must be
     * set.
     */
    public AlarmJob {
        Objects.requireNonNull(id);
        Objects.requireNonNull(createdAt);
        Objects.requireNonNull(updatedAt);
        Objects.requireNonNull(state);
        Objects.requireNonNull(plan);
        Objects.requireNonNull(counters);
    }

    static AlarmJob started(UUID id, UUID actor, AlarmPlan plan, Instant now) {
        return new AlarmJob(id, actor, now, now, TransferJob.State.RUNNING, plan, 0, Counters.zero(), null, null, null);
    }

    AlarmJob withState(TransferJob.State next, String reason, Instant now) {
        // completedAt is stamped only on a move to COMPLETED; other states keep the earlier value.
        // The reason replaces error, so passing null clears it.
        Instant completed = next == TransferJob.State.COMPLETED ? now : completedAt;
        return new AlarmJob(id, actorId, createdAt, now, next,
                plan, checkpoint, counters, reason, completed, reconciliation);
    }

    /**
     * The checkpoint and counters are replaced, not added: callers pass the new checkpoint and the
     * already summed totals.
     */
    AlarmJob progressed(long next, Counters total, Instant now) {
        return new AlarmJob(id, actorId, createdAt, now, state, plan, next, total,
                error, completedAt, reconciliation);
    }

    AlarmJob reconciled(AlarmReconciliation result, Instant now) {
        return new AlarmJob(id, actorId, createdAt, now, state, plan, checkpoint, counters,
                error, completedAt, result);
    }

    /** Cumulative over every batch; each {@code plus} counts one more batch. */
    public record Counters(long read, long admitted, long duplicates, long skipped, long batches) {
        static Counters zero() {
            return new Counters(0, 0, 0, 0, 0);
        }

        /**
         * Example: zero().plus(10, 7, 2, 1) gives read 10, admitted 7, duplicates 2, skipped 1,
         * batches 1; a second plus(5, 5, 0, 0) makes it 15, 12, 2, 1, 2.
         */
        Counters plus(long read, long admitted, long duplicates, long skipped) {
            return new Counters(this.read + read, this.admitted + admitted,
                    this.duplicates + duplicates, this.skipped + skipped, batches + 1);
        }
    }
}
