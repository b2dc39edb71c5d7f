/*
 * Checks a transfer source by source. For each planned source that transfers, it compares the
 * source journal's totals over the request window with the events the target reports as imported
 * from that datasource. It then compares a few individual occurrences in readable form. Sources
 * the plan does not transfer become UNRESOLVED with the plan's reason. Every timestamp on both
 * sides is cut to whole milliseconds first, so sub-millisecond precision never causes a mismatch.
 * The per-source results are folded into one AlarmReconciliation, stamped with the caller's
 * instant and a text naming what was compared.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Compares each transferred alarm with the import. All comparisons happen in whole milliseconds.
 */
final class AlarmReconciler {

    /** Event occurrences per source compared in detail, from each boundary of the window. */
    static final int SAMPLES = 3;

    private AlarmReconciler() {}

    static AlarmReconciliation reconcile(
            AlarmPlan plan, AlarmJournalSource source, AlarmTarget target, Instant now) {
        AlarmRequest request = plan.request();
        // Totals for every source are read in one call for the whole window and looked up by
        // source path below. A source with no row gets null, which side turns into all-zero
        // counts.
        Map<String, AlarmJournalSource.Totals> counted = source.totals(request.from(), request.to());
        List<AlarmReconciliation.SourceResult> results = new ArrayList<>();
        for (AlarmPlan.Source alarm : plan.sources()) {
            if (!alarm.transfers()) {
                results.add(unresolved(alarm));
                continue;
            }
            AlarmJournalSource.Totals left = counted.get(alarm.sourcePath());
            // The target query is narrowed to events carrying this datasource's key, so events
            // imported from elsewhere for the same alarm are not counted.
            List<AlarmEvent> imported = target.imported(
                    alarm.alarmId(), request.from(), request.to(), AlarmPlan.sourceKey(request.datasourceId()));
            results.add(compare(plan, alarm, left, imported, source));
        }
        return AlarmReconciliation.of(now, oracle(plan), results);
    }

    /**
     * Names exactly what is compared.
     */
    private static String oracle(AlarmPlan plan) {
        AlarmRequest request = plan.request();
        // The text is kept with the verdict so a reader can tell which datasource, window and zone
        // the counts came from.
        return "Source: alarm_events and alarm_event_data on datasource "
                + request.datasourceId() + " over [" + request.from() + ", " + request.to()
                + ") in " + request.sourceZone() + "; target: the SCADAOps alarm journal query of "
                + "each alarm, events imported from that datasource";
    }

    private static AlarmReconciliation.SourceResult unresolved(AlarmPlan.Source alarm) {
        // Unresolved results carry no alarm id and no sides, only the path and the plan's reason.
        return new AlarmReconciliation.SourceResult(alarm.sourcePath(), null,
                AlarmReconciliation.Verdict.UNRESOLVED, alarm.reason(), null, null, List.of(), List.of());
    }

    private static AlarmReconciliation.SourceResult compare(
            AlarmPlan plan, AlarmPlan.Source alarm, AlarmJournalSource.Totals left,
            List<AlarmEvent> imported, AlarmJournalSource source) {
        AlarmReconciliation.Side leftSide = side(left);
        AlarmReconciliation.Side rightSide = side(imported);
        List<String> differences = new ArrayList<>();
        // Each field that differs adds one line naming both values, e.g. "clear events: source 4,
        // target 3". The verdict is MATCH only when neither these checks nor the samples added a
        // line.
        differ(differences, "events", leftSide.events(), rightSide.events());
        differ(differences, "active events", leftSide.actives(), rightSide.actives());
        differ(differences, "clear events", leftSide.clears(), rightSide.clears());
        differ(differences, "acknowledgements", leftSide.acks(), rightSide.acks());
        differ(differences, "first event", leftSide.first(), rightSide.first());
        differ(differences, "last event", leftSide.last(), rightSide.last());
        List<AlarmReconciliation.Sample> samples = samples(plan, alarm, imported, source);
        for (AlarmReconciliation.Sample sample : samples) {
            if (!sample.same()) {
                differences.add("sample " + sample.sourceEventId() + " differs");
            }
        }
        AlarmReconciliation.Verdict verdict = differences.isEmpty()
                ? AlarmReconciliation.Verdict.MATCH : AlarmReconciliation.Verdict.MISMATCH;
        return new AlarmReconciliation.SourceResult(alarm.sourcePath(), alarm.alarmId(), verdict,
                null, leftSide, rightSide, samples, differences);
    }

    private static void differ(List<String> out, String what, Object left, Object right) {
        // Objects.equals treats a null first or last time on both sides as equal, which is what
        // two empty sides produce.
        if (!Objects.equals(left, right)) {
            out.add(what + ": source " + left + ", target " + right);
        }
    }

    private static AlarmReconciliation.Side side(AlarmJournalSource.Totals totals) {
        // No totals means the source had no events in the window, so the side has zero counts and
        // no time bounds.
        if (totals == null) {
            return new AlarmReconciliation.Side(0, 0, 0, 0, null, null);
        }
        return new AlarmReconciliation.Side(totals.events(), totals.actives(), totals.clears(),
                totals.acks(), millis(totals.first()), millis(totals.last()));
    }

    private static AlarmReconciliation.Side side(List<AlarmEvent> imported) {
        long actives = 0;
        long clears = 0;
        long acks = 0;
        Instant first = null;
        Instant last = null;
        for (AlarmEvent event : imported) {
            // Only ACTIVE, CLEAR and ACK events are counted. Any other kind skips both the
            // counters and the time bounds, so the events total is always the sum of the three.
            switch (event.kind()) {
                case ACTIVE -> actives++;
                case CLEAR -> clears++;
                case ACK -> acks++;
                default -> {
                    continue;
                }
            }
            // Truncation comes before the min/max so the bounds are comparable with the source
            // side, which is truncated too.
            Instant time = millis(event.time());
            if (first == null || time.isBefore(first)) {
                first = time;
            }
            if (last == null || time.isAfter(last)) {
                last = time;
            }
        }
        return new AlarmReconciliation.Side(actives + clears + acks, actives, clears, acks, first, last);
    }

    private static List<AlarmReconciliation.Sample> samples(
            AlarmPlan plan, AlarmPlan.Source alarm, List<AlarmEvent> imported, AlarmJournalSource source) {
        AlarmRequest request = plan.request();
        Map<UUID, AlarmEvent> importedById = new HashMap<>();
        for (AlarmEvent event : imported) {
            importedById.put(event.eventId(), event);
        }
        // A TreeMap keyed by source id removes overlap between the two ends and orders the samples
        // by id. With four mappable events and SAMPLES at 3, the first-end ids 1, 2, 3 and the
        // last-end ids 2, 3, 4 merge into 1, 2, 3, 4.
        Map<Long, AlarmJournalSource.SourceEvent> picked = new TreeMap<>();
        for (boolean last : new boolean[] {false, true}) {
            for (AlarmJournalSource.SourceEvent sourceEvent :
                    source.ends(alarm.sourcePath(), request.from(), request.to(), SAMPLES, last)) {
                // Source events whose type has no mapped kind are dropped, so a window end can
                // yield fewer than SAMPLES samples.
                if (EventMapping.kind(sourceEvent.eventType()) != null) {
                    picked.put(sourceEvent.id(), sourceEvent);
                }
            }
        }
        // Only the acknowledgements among the sampled events need the payload.
        Map<Long, Map<String, Object>> payloads =
                picked.isEmpty() ? Map.of() : source.data(picked.keySet());
        List<AlarmReconciliation.Sample> samples = new ArrayList<>();
        for (AlarmJournalSource.SourceEvent sourceEvent : picked.values()) {
            String left = describe(sourceEvent, payloads.getOrDefault(sourceEvent.id(), Map.of()));
            // The source event is mapped to the id the import gives it. If the target has no event
            // with that id, right stays null and the sample counts as differing.
            AlarmEvent landed = importedById.get(EventMapping.eventId(request.datasourceId(), sourceEvent));
            String right = landed == null ? null : describe(landed);
            samples.add(new AlarmReconciliation.Sample(
                    EventMapping.sourceEventId(sourceEvent), left, right, left.equals(right)));
        }
        return samples;
    }

    private static String describe(AlarmJournalSource.SourceEvent event, Map<String, Object> data) {
        AlarmEvent.Kind kind = EventMapping.kind(event.eventType());
        // Only acknowledgements carry an actor, read from the ackUser payload entry. The target
        // side is described with its own actor label instead.
        String actor = kind == AlarmEvent.Kind.ACK ? EventMapping.text(data.get("ackUser")) : null;
        return describe(kind, millis(event.time()), actor);
    }

    private static String describe(AlarmEvent event) {
        return describe(event.kind(), millis(event.time()), event.actorLabel());
    }

    private static String describe(AlarmEvent.Kind kind, Instant time, String actor) {
        // The text is the kind, a space and the ISO-8601 millisecond instant, followed by " by "
        // and the actor when there is one. Both sides go through here, so their strings are equal
        // exactly when kind, time and actor agree.
        StringBuilder text = new StringBuilder().append(kind).append(' ').append(time);
        if (actor != null) {
            text.append(" by ").append(actor);
        }
        return text.toString();
    }

    private static Instant millis(Instant time) {
        // Drops anything below a millisecond, e.g. a time ending in .123456789 seconds becomes
        // .123. A null passes through unchanged for absent bounds.
        return time == null ? null : time.truncatedTo(ChronoUnit.MILLIS);
    }
}
