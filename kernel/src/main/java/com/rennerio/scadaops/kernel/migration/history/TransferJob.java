/*
 * An immutable record holds one transfer's state, plan, checkpoint, counters, capped rejection
 * samples and optional reconciliation. Every change returns a new job. started creates one,
 * progressed advances the checkpoint and totals after a batch, at moves the checkpoint without
 * writing, withState changes the lifecycle state, and reconciled attaches a comparison result.
 * Each of these stamps updatedAt with the caller's now, and the checkpoint is what a resumed run
 * reads to know where to continue.
 */
package com.rennerio.scadaops.kernel.migration.history;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One transfer as it moves. The plan is kept with the job; progress lives beside
 * it, not inside it.
 */
public record TransferJob(
        UUID id,
        UUID actorId,
        Instant createdAt,
        Instant updatedAt,
        State state,
        TransferPlan plan,
        Checkpoint checkpoint,
        Counters counters,
        List<String> rejections,
        String error,
        Instant completedAt,
        Reconciliation reconciliation) {

    /**
     * Only PAUSED and FAILED report resumable, and RUNNING and the finished states do not.
     */
    public enum State {
        RUNNING, PAUSED, FAILED, CANCELLED, COMPLETED, ACCEPTED;

        /** Paused and failed jobs can be resumed. */
        public boolean resumable() { return this == PAUSED || this == FAILED; }
    }

    /**
     * Where the next run starts. {@code time} is null at the start of a partition;
     * {@code tagId} orders rows within that instant.
     */
    public record Checkpoint(int partition, Long time, long tagId) {
        /**
         * A new job starts at partition 0, and a null time marks the start of a partition rather
         * than a time within it.
         */
        static Checkpoint start() { return new Checkpoint(0, null, 0L); }

        /** Moves to the start of the next partition. */
        Checkpoint nextPartition() { return new Checkpoint(partition + 1, null, 0L); }
    }

    /**
     * Running totals. {@code rejected} counts rows the destination refused, separate
     * from {@code duplicates}, which are rows already present.
     */
    public record Counters(long read, long admitted, long duplicates, long rejected, long merged, long batches) {
        /**
         * All six totals start at zero, and each batch adds to them through plus.
         */
        static Counters zero() { return new Counters(0, 0, 0, 0, 0, 0); }

        /**
         * Each call counts as one batch. For example, 500 rows read and a Written of 480 admitted,
         * 15 duplicates and 5 refused, with no merges, adds 500, 480, 15, 5, 0 and 1. rejected
         * grows by the full size of the refused list, even when progressed keeps none of those
         * rows as samples.
         */
        Counters plus(long readCount, TargetHistory.Written written, long mergedCount) {
            return new Counters(
                    read + readCount,
                    admitted + written.admitted(),
                    duplicates + written.duplicates(),
                    rejected + written.rejected().size(),
                    merged + mergedCount,
                    batches + 1);
        }
    }

    /** Rejection samples kept on the job record. */
    static final int MAX_REJECTIONS = 20;

    /**
     * actorId, error, completedAt and reconciliation may be null, while the other fields are
     * required and rejections must be a non-null list.
     */
    public TransferJob {
        Objects.requireNonNull(id);
        Objects.requireNonNull(createdAt);
        Objects.requireNonNull(updatedAt);
        Objects.requireNonNull(state);
        Objects.requireNonNull(plan);
        Objects.requireNonNull(checkpoint);
        Objects.requireNonNull(counters);
        rejections = List.copyOf(rejections);
    }

    /**
     * A job starts RUNNING at the first checkpoint with zero counters, and createdAt and updatedAt
     * are both now.
     */
    static TransferJob started(UUID id, UUID actorId, TransferPlan plan, Instant now) {
        return new TransferJob(id, actorId, now, now, State.RUNNING, plan,
                Checkpoint.start(), Counters.zero(), List.of(), null, null, null);
    }

    TransferJob withState(State next, String error, Instant now) {
        // completedAt is set only when moving to COMPLETED. Any other state keeps the earlier
        // value, so a later move to ACCEPTED keeps the completion time.
        Instant done = next == State.COMPLETED ? now : completedAt;
        return new TransferJob(id, actorId, createdAt, now, next, plan,
                checkpoint, counters, rejections, error, done, reconciliation);
    }

    /**
     * The counters are not summed here; total must already include this batch, typically from
     * counters().plus(...).
     */
    TransferJob progressed(Checkpoint next, Counters total, List<TargetHistory.Rejection> refused, Instant now) {
        List<String> all = new ArrayList<>(rejections);
        for (TargetHistory.Rejection row : refused) {
            // The cap of 20 applies to all batches together. With 18 samples kept and 5 new
            // refusals, only 2 are added, and once the list is full, later refusals are counted in
            // Counters but not described.
            if (all.size() >= MAX_REJECTIONS) {
                break;
            }
            // A sample is kept as one string of the form "time code: message".
            all.add(row.time() + " " + row.code() + ": " + row.message());
        }
        return new TransferJob(id, actorId, createdAt, now, state, plan, next, total, all,
                error, completedAt, reconciliation);
    }

    /** Moves the checkpoint with nothing written. */
    TransferJob at(Checkpoint next, Instant now) {
        // The counters pass through unchanged and the list of refusals is empty, so only the
        // checkpoint and updatedAt change.
        return progressed(next, counters, List.of(), now);
    }

    /**
     * Attaching a result leaves the state unchanged, and a later call replaces the earlier result.
     */
    TransferJob reconciled(Reconciliation result, Instant now) {
        return new TransferJob(id, actorId, createdAt, now, state, plan, checkpoint, counters,
                rejections, error, completedAt, result);
    }
}
