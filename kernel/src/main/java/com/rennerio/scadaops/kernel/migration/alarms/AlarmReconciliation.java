/*
 * Holds the outcome of one reconciliation: a per-source result list plus the count of each verdict
 * and an overall acceptable flag. of derives the counts and the flag from the results. The
 * canonical constructor takes them as given; it only rejects a null instant or oracle and copies
 * the source list, treating null as empty.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The verification verdict: per source, are imported event, active-event, clear and acknowledgement
 * totals, their time bounds and sampled events identical to the source, compared in whole
 * milliseconds.
 */
public record AlarmReconciliation(
        Instant at, String oracle, int matched, int mismatched, int unresolved,
        boolean acceptable, List<SourceResult> sources) {

    public enum Verdict { MATCH, MISMATCH, UNRESOLVED }

    /** One side of the comparison. */
    public record Side(long events, long actives, long clears, long acks, Instant first, Instant last) {}

    /** A sampled event occurrence, compared in readable terms. */
    public record Sample(String sourceEventId, String source, String target, boolean same) {}

    public record SourceResult(
            String sourcePath, UUID alarmId, Verdict verdict, String reason,
            Side source, Side target, List<Sample> samples, List<String> differences) {
        public SourceResult {
            Objects.requireNonNull(sourcePath);
            Objects.requireNonNull(verdict);
            // Null lists become empty and other lists are copied, so later changes to a caller's
            // list do not reach the result.
            samples = samples == null ? List.of() : List.copyOf(samples);
            differences = differences == null ? List.of() : List.copyOf(differences);
        }
    }

    public AlarmReconciliation {
        Objects.requireNonNull(at);
        Objects.requireNonNull(oracle);
        sources = sources == null ? List.of() : List.copyOf(sources);
    }

    /** Builds the verdict from the source results, summing the counts. */
    static AlarmReconciliation of(
            Instant at, String oracle, List<SourceResult> sources) {
        int matched = 0;
        int mismatched = 0;
        int unresolved = 0;
        for (SourceResult source : sources) {
            switch (source.verdict()) {
                case MATCH -> matched++;
                case MISMATCH -> mismatched++;
                case UNRESOLVED -> unresolved++;
            }
        }
        // A run with no results at all is not acceptable, because matched must be above zero. A
        // single MISMATCH or UNRESOLVED source also makes it unacceptable.
        boolean acceptable = matched > 0 && mismatched == 0 && unresolved == 0;
        return new AlarmReconciliation(at, oracle, matched, mismatched, unresolved, acceptable, sources);
    }
}
