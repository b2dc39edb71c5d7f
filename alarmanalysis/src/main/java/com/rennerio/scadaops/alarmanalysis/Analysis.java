/*
 * Holds the outcome of one journal scan, folded into occurrence records plus a flat list of
 * activations. read passes a private Folder's accept method to JournalScan as the per-event
 * callback, then calls finish with the coverage that the scan returns. Each event first goes to
 * the shelving tracker and is then routed by kind and occurrence id to an occurrence builder.
 * finish closes the shelving tracker at the horizon, builds every record and sorts them by ORDER.
 * The ACTIVE count, the activation list and the occurrences are kept side by side so that
 * reconcile can check them against each other.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Folds a journal scan into occurrences.
 *
 * <p>ACTIVE opens an occurrence; other transitions carrying an
 * occurrence id join the occurrence that id names, opening one when
 * the id is not yet known.  Non-ACTIVE transitions without an
 * occurrence id are not grouped.
 */
public record Analysis(
        AnalysisWindow window,
        Coverage coverage,
        List<OccurrenceRecord> occurrences,
        List<Analysis.Activation> activations,
        long activeTransitions) {
    public Analysis {
        // The lists are copied on construction, so callers cannot change a finished Analysis
        // through the lists they passed in.
        occurrences = List.copyOf(occurrences);
        activations = List.copyOf(activations);
    }

    /** One activation: the occurrence source without the occurrence. */
    public record Activation(Instant time, UUID alarmId, String name, String sourcePath, AlarmPriority priority) {}

    /** Output order: sort time, occurrence id as tiebreak. */
    public static final Comparator<OccurrenceRecord> ORDER = Comparator.comparing(
                    OccurrenceRecord::sortTime)
            .thenComparing(OccurrenceRecord::occurrenceId);

    /** Scan and fold. */
    public static Analysis read(JournalReader reader, AnalysisWindow window, Instant now, int maxEvents) {
        // One Folder serves exactly one scan; it keeps state across events and is finished once.
        var folder = new Folder(window.from());
        var coverage = JournalScan.scan(reader, window, now, maxEvents, folder::accept);
        // finish must run after the scan, because it needs the coverage horizon that the scan
        // produces.
        return folder.finish(window, coverage);
    }

    /** Scan and fold with the default event budget. */
    public static Analysis read(JournalReader reader, AnalysisWindow window, Instant now) {
        return read(reader, window, now, 200_000);
    }

    /**
     * Cross-check: journal ACTIVE transitions against the occurrences
     * activated in the window, the activation list and the per-bucket
     * activation sum.
     */
    public Reconciliation reconcile(long bucketActivations) {
        long occurrenceActivations =
                occurrences.stream().filter(OccurrenceRecord::activatedInWindow).count();
        return new Reconciliation(activeTransitions, occurrenceActivations, activations.size(), bucketActivations);
    }

    /**
     * Four numbers that must be equal: journal ACTIVE transitions,
     * occurrence activations, the raw activation list, and the
     * per-bucket activation sum.  A negative bucket sum is not checked.
     */
    public record Reconciliation(
            long activeTransitions, long occurrenceActivations, long listedActivations, long bucketActivations) {
        public boolean balanced() {
            // Three figures are compared against the journal ACTIVE count; a negative bucket sum
            // means the bucket figure was not supplied and is skipped.
            return occurrenceActivations == activeTransitions
                    && listedActivations == activeTransitions
                    && (bucketActivations < 0 || bucketActivations == activeTransitions);
        }
    }

    private static final class Folder {
        private final Shelving shelving;
        /** occurrence id → its builder, across every occurrence. */
        private final Map<UUID, OccurrenceBuilder> byOccurrence = new HashMap<>();
        /** creation order, for the final list. */
        private final List<OccurrenceBuilder> builders = new ArrayList<>();

        private final List<Activation> activations = new ArrayList<>();
        private long activeTransitions;

        Folder(Instant windowFrom) {
            this.shelving = new Shelving(windowFrom);
        }

        void accept(AlarmEvent event) {
            // Shelving sees every event, including non-ACTIVE ones that have no occurrence id and
            // are never grouped.
            shelving.accept(event);
            if (event.kind() == AlarmEvent.Kind.ACTIVE) {
                activated(event);
            } else if (event.occurrenceId() != null) {
                existing(event);
            }
        }

        private void activated(AlarmEvent event) {
            // Every ACTIVE is counted and listed before any grouping, so within this fold
            // activeTransitions always equals the activation list size.
            activeTransitions++;
            activations.add(new Activation(
                    event.time(), event.alarmId(), event.name(), event.sourcePath(), event.priority()));
            // An ACTIVE joins a known occurrence only when that
            // occurrence has not been activated yet.  Otherwise it opens
            // a new occurrence; one for a repeated occurrence id is
            // keyed on the event id, so two builders never share an
            // occurrence id.
            var id = event.occurrenceId();
            // For example, an ACK with id X that arrives first opens an unactivated builder for X,
            // which the next ACTIVE for X joins; a later ACTIVE for X opens a new builder keyed on
            // its own event id.
            var builder = id == null ? null : byOccurrence.get(id);
            if (builder == null || builder.activated()) {
                builder = begin(id, event, builder != null);
            }
            builder.accept(event);
        }

        private OccurrenceBuilder begin(UUID id, AlarmEvent event, boolean repeated) {
            // An event with no occurrence id, or a repeat of a known id, is keyed on its event id;
            // otherwise the builder is keyed on the occurrence id.
            UUID key = id == null || repeated ? event.eventId() : id;
            var builder = new OccurrenceBuilder(key, event);
            builders.add(builder);
            // A repeat replaces the map entry, so later transitions carrying that occurrence id
            // join the newest occurrence.
            if (id != null) byOccurrence.put(id, builder);
            return builder;
        }

        private void existing(AlarmEvent event) {
            var builder = byOccurrence.get(event.occurrenceId());
            if (builder == null) {
                builder = begin(event.occurrenceId(), event, false);
            }
            builder.accept(event);
        }

        Analysis finish(AnalysisWindow window, Coverage coverage) {
            // Shelving is closed at the horizon before any record is built, since build reads from
            // it.
            shelving.finish(coverage.horizon());
            var records = new ArrayList<OccurrenceRecord>(builders.size());
            for (var builder : builders) {
                records.add(builder.build(window.from(), coverage.horizon(), shelving));
            }
            // Builders were kept in creation order; the final list is re-sorted by sort time, with
            // occurrence id as the tiebreak.
            records.sort(ORDER);
            return new Analysis(window, coverage, records, activations, activeTransitions);
        }
    }
}
