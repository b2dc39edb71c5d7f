package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * The alarm-load report of one analysis. Each per-object list holds at most 100 entries; the
 * count beside it is the full size.
 */
public record LoadReport(
        LoadParams params,
        Coverage coverage,
        Analysis.Reconciliation reconciliation,
        List<Bucket> buckets,
        Totals totals,
        List<BadActor> badActors,
        List<Chatter> chattering,
        int chatteringCount,
        List<OccurrenceRecord> stale,
        int staleCount,
        List<OccurrenceRecord> standing,
        int standingCount,
        List<Flood> floods) {

    public LoadReport {
        buckets = List.copyOf(buckets);
        badActors = List.copyOf(badActors);
        chattering = List.copyOf(chattering);
        stale = List.copyOf(stale);
        standing = List.copyOf(standing);
        floods = List.copyOf(floods);
    }

    /** Activations in a bucket, and the occurrences standing at its end (null past the horizon). */
    public record Bucket(Instant start, Instant end, long activations, Long standing) {}

    /** Window totals; the rates run over the observed span, and the peak is the busiest bucket. */
    public record Totals(
            long activations,
            int occurrences,
            double perHour,
            double perTenMinutes,
            long peakBucketActivations,
            Instant peakBucketStart) {}

    /** An alarm ranked by activations, with its percentage share of all of them. */
    public record BadActor(
            UUID alarmId, String name, String sourcePath, AlarmPriority priority, long activations, double share) {}

    /** A chattering alarm: its total activations and its densest window. */
    public record Chatter(
            UUID alarmId,
            String name,
            String sourcePath,
            AlarmPriority priority,
            long activations,
            int maxInWindow,
            Instant burstStart) {}

    /** A flood episode of one path group. */
    public record Flood(String group, Instant start, Instant end, int peak, int activations) {}
}
