/*
 * Moves one alarm job's events from the source journal to the target page by page, starting after
 * the job's checkpoint. Each page is filtered, mapped to import events with alarm state carried
 * over from earlier rows, and written. The job is then saved with a new checkpoint and counters.
 * Between pages it checks for a stop request and paces itself to the requested event rate.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.kernel.migration.history.TransferJob;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.AlarmState;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Pumps each journal page into the target: maps the page to source events, writes them to the
 * target and saves the job with the new checkpoint after each page.
 */
final class AlarmRunner {

    /** A source plus the target it writes to. */
    record Context(AlarmJournalSource source, AlarmTarget target) {}

    private final Supplier<Context> contexts;
    private final Consumer<AlarmJob> save;
    private final Clock clock;
    private final AlarmTransfers.Pacer pacer;

    AlarmRunner(Supplier<Context> contexts, Consumer<AlarmJob> save, Clock clock,
                AlarmTransfers.Pacer pacer) {
        this.contexts = contexts;
        this.save = save;
        this.clock = clock;
        this.pacer = pacer;
    }

    /** Pumps from the job's checkpoint to the end of the window; returns the job in its final state. */
    AlarmJob run(AlarmJob job, Supplier<TransferJob.State> requested) {
        AlarmPlan plan = job.plan();
        // Only transferring sources are keyed. Their paths both narrow the source query and filter
        // the rows in write.
        Map<String, AlarmPlan.Source> bySource = new HashMap<>();
        for (AlarmPlan.Source source : plan.transferring()) {
            bySource.put(source.sourcePath(), source);
        }
        AlarmJob current = job;
        while (true) {
            // The stop request is checked only before a page, so a page that has started is
            // written and saved before a stop takes effect.
            TransferJob.State stop = requested.get();
            if (stop != null) {
                return stopped(current, stop);
            }
            Context context = contexts.get();
            AlarmRequest request = plan.request();
            AlarmJournalSource.Batch batch = context.source().events(
                    request.from(), request.to(), current.checkpoint(), bySource.keySet(), request.batchSize());
            // An empty page ends the run, as does a page whose batch reports no more; both end in
            // COMPLETED.
            if (batch.events().isEmpty()) {
                break;
            }
            current = write(current, context, batch, bySource);
            pace(batch.events().size(), request.eventsPerSecond());
            if (!batch.more()) {
                break;
            }
        }
        current = current.withState(TransferJob.State.COMPLETED, null, clock.instant());
        save.accept(current);
        return current;
    }

    private AlarmJob stopped(AlarmJob job, TransferJob.State state) {
        AlarmJob next = job.withState(state, null, clock.instant());
        save.accept(next);
        return next;
    }

    private AlarmJob write(
            AlarmJob job, Context context, AlarmJournalSource.Batch batch,
            Map<String, AlarmPlan.Source> bySource) {
        List<AlarmJournalSource.SourceEvent> rows = new ArrayList<>();
        for (AlarmJournalSource.SourceEvent row : batch.events()) {
            // Rows of other sources, or of event types with no mapped kind, are dropped but still
            // counted as read and as skipped.
            if (bySource.containsKey(row.source()) && EventMapping.kind(row.eventType()) != null) {
                rows.add(row);
            }
        }
        List<AlarmJournalImport.Event> events = events(job, context.source(), rows, bySource);
        // A page with no kept rows skips the target write and counts nothing admitted.
        AlarmJournalImport.Result result = events.isEmpty()
                ? new AlarmJournalImport.Result(0, 0)
                : context.target().write(job.id().toString(), events);
        // The checkpoint is the last id of the whole page, dropped rows included, so those rows
        // are not fetched again when the run resumes.
        long last = batch.events().getLast().id();
        AlarmJob.Counters counters = job.counters().plus(
                batch.events().size(), result.admitted(), result.duplicates(),
                batch.events().size() - rows.size());
        AlarmJob progressed = job.progressed(last, counters, clock.instant());
        save.accept(progressed);
        return progressed;
    }

    private static List<AlarmJournalImport.Event> events(
            AlarmJob job, AlarmJournalSource source, List<AlarmJournalSource.SourceEvent> rows,
            Map<String, AlarmPlan.Source> bySource) {
        if (rows.isEmpty()) {
            return List.of();
        }
        List<Long> ids = new ArrayList<>();
        Set<String> groups = new LinkedHashSet<>();
        for (AlarmJournalSource.SourceEvent row : rows) {
            ids.add(row.id());
            groups.add(row.eventId());
        }
        Map<Long, Map<String, Object>> payloads = source.data(ids);
        // prior returns counts per event id from rows before this page's first id. Ids missing
        // from it start at zero.
        Map<String, int[]> running = source.prior(groups, rows.getFirst().id());
        Map<String, EventMapping.Progress> progress = new HashMap<>();
        UUID datasource = job.plan().request().datasourceId();
        List<AlarmJournalImport.Event> out = new ArrayList<>();
        for (AlarmJournalSource.SourceEvent row : rows) {
            AlarmEvent.Kind kind = EventMapping.kind(row.eventType());
            int[] prior = running.getOrDefault(row.eventId(), new int[2]);
            // One Progress per event id is seeded from those counts once, then applied to the
            // page's rows in order. Later rows of the same id in the page therefore see the state
            // left by earlier ones.
            AlarmState state = progress
                    .computeIfAbsent(row.eventId(), key -> new EventMapping.Progress(prior[0], prior[1]))
                    .apply(kind);
            out.add(EventMapping.event(
                    datasource, bySource.get(row.source()), row, kind, state,
                    payloads.getOrDefault(row.id(), Map.of())));
        }
        return out;
    }

    private void pace(int rows, int perSecond) {
        if (perSecond <= 0) {
            return;
        }
        try {
            // The pause is the page's share of a second at the requested rate, e.g. 500 rows at
            // 200 per second wait 2500 ms. The long multiplier keeps rows times 1000 from
            // overflowing an int.
            pacer.pause(Duration.ofMillis(rows * 1_000L / perSecond));
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the run is abandoned with CANCELED.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "The transfer was interrupted");
        }
    }
}
