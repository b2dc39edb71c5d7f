/*
 * Copies a planned historian transfer into the target history batch by batch, so that a restart
 * resumes from the last saved checkpoint. run walks the partitions starting at the job's
 * checkpoint and asks the schema for rows from a (time, tag id) cursor. Each non-empty batch goes
 * to write, which maps the rows to points, drops points a merging signal already holds, writes the
 * rest and saves the progressed job. The save consumer therefore sees every batch, every partition
 * boundary, and the final stopped or completed state. pace throttles the loop after each batch.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Moves planned samples one batch at a time. The checkpoint is saved after each batch lands, so
 * a crash repeats at most one batch. The context is fetched anew for every batch.
 */
final class TransferRunner {

    /** A located historian and the stored history the transfer writes into. */
    record Context(HistorianSchema schema, TargetHistory target) {
    }

    /** Waits out the rows-per-second cap. */
    interface Pacer {

        /**
         * Blocks for the given duration; pace turns an interrupt here into a CANCELED failure.
         */
        void pause(Duration duration) throws InterruptedException;
    }

    /**
     * Called once per batch attempt, so each batch reads and writes through whatever context is
     * current at that moment.
     */
    private final Supplier<Context> contexts;
    /**
     * Receives every progressed, boundary, stopped and completed job, each carrying the newest
     * checkpoint.
     */
    private final Consumer<TransferJob> save;
    private final Clock clock;
    private final Pacer pacer;

    TransferRunner(Supplier<Context> contexts, Consumer<TransferJob> save, Clock clock, Pacer pacer) {
        this.contexts = contexts;
        this.save = save;
        this.clock = clock;
        this.pacer = pacer;
    }

    /**
     * Drains every transferred partition from the recorded checkpoint, resuming a stopped job
     * rather than restarting it. {@code requested} is consulted between batches, so pausing or
     * canceling never cuts a batch in half.
     */
    TransferJob run(TransferJob job, Supplier<TransferJob.State> requested) {
        TransferPlan plan = job.plan();
        // Maps each source id to its plan tag; an id listed under two tags keeps the later one,
        // because put overwrites.
        Map<Long, TransferPlan.Tag> byId = new HashMap<>();
        for (TransferPlan.Tag tag : plan.transferred()) {
            for (long id : tag.sourceIds()) byId.put(id, tag);
        }
        // Sorted copy of the ids, handed to every row query.
        Set<Long> ids = new TreeSet<>(byId.keySet());
        // Under MERGE, colliding signals skip the points the target already holds.
        Set<UUID> merging = merging(plan);

        TransferJob current = job;
        TransferJob.Checkpoint cursor = job.checkpoint();
        // Partitions before the checkpoint's index are skipped entirely.
        for (int i = cursor.partition(); i < plan.partitions().size(); i++) {
            HistorianSchema.Partition partition = plan.partitions().get(i).partition();
            // Only the resumed partition starts from the checkpoint's time and tag id; later
            // partitions start from a null time and id 0. For example, checkpoint (2, 1000, 7)
            // resumes partition 2 at (1000, 7), and partition 3 starts at (null, 0).
            Long atTime = i == cursor.partition() ? cursor.time() : null;
            long atId = i == cursor.partition() ? cursor.tagId() : 0;
            HistorianSchema.Batch batch;
            do {
                // Checked before every batch, including the first, so a non-null request ends the
                // run between batches.
                TransferJob.State stop = requested.get();
                if (stop != null) return stopped(current, stop);
                Context active = contexts.get();
                batch = active.schema().dataTypes(plan.dataTypes()).rows(partition, ids,
                        plan.request().from().toEpochMilli(), plan.request().to().toEpochMilli(),
                        atTime, atId, plan.request().batchSize());
                // An empty batch ends the partition even if more rows were signalled.
                if (batch.rows().isEmpty()) break;
                current = write(current, active.target(), batch, byId, merging, i);
                // The cursor moves to the last row of the batch just written.
                atTime = current.checkpoint().time();
                atId = current.checkpoint().tagId();
                pace(batch.rows().size(), plan.request().rowsPerSecond());
            } while (batch.more());
            // Checkpoint the start of the next partition.
            current = current.at(new TransferJob.Checkpoint(i + 1, null, 0), clock.instant());
            // Saving here means a resume skips the drained partition; after the last partition,
            // the index equals the partition count.
            save.accept(current);
        }
        // Reached only when every partition has drained without a stop request.
        current = current.withState(TransferJob.State.COMPLETED, null, clock.instant());
        save.accept(current);
        return current;
    }

    private TransferJob stopped(TransferJob job, TransferJob.State state) {
        // Keeps the current checkpoint and counters, so a later run resumes where this one
        // stopped.
        TransferJob next = job.withState(state, null, clock.instant());
        save.accept(next);
        return next;
    }

    /** The colliding signals whose existing points are skipped under the MERGE policy. */
    private static Set<UUID> merging(TransferPlan plan) {
        Set<UUID> out = new HashSet<>();
        // Any other policy yields an empty set, which turns off the existing-point filter in
        // write.
        if (plan.request().policy() != TransferRequest.Policy.MERGE) return out;
        for (TransferPlan.Tag tag : plan.tags()) {
            // Scans all plan tags, not only the transferred ones.
            if (tag.status() == TransferPlan.Status.COLLISION) out.add(tag.signal());
        }
        return out;
    }

    private TransferJob write(TransferJob job, TargetHistory target, HistorianSchema.Batch batch,
            Map<Long, TransferPlan.Tag> byId, Set<UUID> merging, int partition) {
        List<TargetHistory.Point> points = new ArrayList<>();
        for (HistorianSchema.SourceRow row : batch.rows()) {
            points.add(point(row, byId.get(row.tagId())));
        }
        // Points the target already holds are dropped before the write.
        int before = points.size();
        // Skips the target reads entirely when no signal is merging.
        if (!merging.isEmpty()) points = withoutExisting(points, merging, target);
        // If every point was filtered out, the target is not called and a zero result stands in.
        TargetHistory.Written written = points.isEmpty()
                ? new TargetHistory.Written(0, 0, List.of()) : target.write(points);
        // The checkpoint comes from the last row of the unfiltered batch, so dropped points still
        // advance the cursor.
        HistorianSchema.SourceRow last = batch.rows().getLast();
        TransferJob.Checkpoint next = new TransferJob.Checkpoint(partition, last.time(), last.tagId());
        // The skip count is the number filtered out; for example, 500 rows with 120 already held
        // gives 380 written and 120 skipped.
        TransferJob.Counters counters = job.counters().plus(
                batch.rows().size(), written, before - points.size());
        TransferJob progressed = job.progressed(next, counters, written.rejected(), clock.instant());
        // Saved before returning, so a crash after this line repeats at most the next batch.
        save.accept(progressed);
        return progressed;
    }

    /** Maps one copied row onto the kernel's typed point. */
    static TargetHistory.Point point(HistorianSchema.SourceRow row, TransferPlan.Tag tag) {
        // Enum valueOf throws IllegalArgumentException when the tag's kind names no Kind constant.
        TypedValue.Kind kind = TypedValue.Kind.valueOf(tag.kind());
        return new TargetHistory.Point(tag.signal(), Instant.ofEpochMilli(row.time()),
                SourceValues.json(row.value(), kind), SourceValues.severity(row.integrity()));
    }

    /**
     * Drops the points a merged signal already holds so a re-read batch lands as a no-op. One raw
     * window is read per signal.
     */
    private static List<TargetHistory.Point> withoutExisting(
            List<TargetHistory.Point> points, Set<UUID> merging, TargetHistory target) {
        // Groups only the merging signals' points, keeping their batch order.
        Map<UUID, List<TargetHistory.Point>> bySignal = new HashMap<>();
        for (TargetHistory.Point point : points) {
            if (merging.contains(point.signal())) {
                bySignal.computeIfAbsent(point.signal(), s -> new ArrayList<>()).add(point);
            }
        }
        Set<String> existing = new HashSet<>();
        for (var entry : bySignal.entrySet()) {
            List<TargetHistory.Point> mine = entry.getValue();
            Instant from = mine.getFirst().time();
            // The window runs from the signal's first point in batch order to one millisecond past
            // its last, so the last point's time is covered even if the end bound is exclusive.
            Instant to = mine.getLast().time().plusMillis(1);
            TargetHistory.Window window = target.window(entry.getKey(), from, to);
            // A window that is not raw cannot list every held point.
            if (!window.raw()) {
                // Throwing here fails the batch before anything is written.
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "The target history is too dense to merge into");
            }
            for (TargetHistory.Point held : window.points()) {
                // Matches on signal and instant only, so a held point at the same time drops the
                // new point whatever its value.
                existing.add(entry.getKey() + "@" + held.time());
            }
        }
        List<TargetHistory.Point> out = new ArrayList<>();
        for (TargetHistory.Point point : points) {
            // Points of signals that are not merging always pass through.
            if (!existing.contains(point.signal() + "@" + point.time())) out.add(point);
        }
        return out;
    }

    /** Pauses in proportion to the rows just copied, keeping to the rows-per-second cap. */
    private void pace(int rows, int rowsPerSecond) {
        // A zero or negative cap turns pacing off.
        if (rowsPerSecond <= 0) return;
        try {
            // For example, 500 rows at 200 rows per second gives a 2500 ms pause; the long
            // arithmetic keeps rows times 1000 from overflowing an int.
            pacer.pause(Duration.ofMillis(rows * 1000L / rowsPerSecond));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before reporting the stop as a CANCELED failure.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "The transfer was interrupted");
        }
    }
}
