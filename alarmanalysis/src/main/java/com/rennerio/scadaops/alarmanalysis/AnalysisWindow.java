/*
 * Validates and holds the interval and selection for one analysis. The constructor rejects
 * reversed or over-long intervals and state filters, and replaces a null filter or null id set
 * with the empty default, so later code never sees nulls there. page turns the fixed window into
 * one JournalQuery per scan page, varying only the cursor and limit.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The analysis window: an interval, a journal filter, and an optional
 * alarm selection, validated at construction.
 */
public record AnalysisWindow(Instant from, Instant to, AlarmFilter filter, Set<UUID> alarmIds) {

    /** Longer windows are rejected. */
    public static final Duration MAX_SPAN = Duration.ofDays(400);

    public AnalysisWindow {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        // An empty interval (from == to) is rejected together with a reversed one.
        if (!from.isBefore(to)) {
            throw new IllegalArgumentException("The window needs from < to");
        }
        // A span of exactly 400 days is accepted; only a longer span fails.
        if (Duration.between(from, to).compareTo(MAX_SPAN) > 0) {
            throw new IllegalArgumentException("The window is longer than 400 days");
        }
        filter = filter == null ? AlarmFilter.ALL : filter;
        // Occurrence analysis needs the ACTIVE transitions that open
        // occurrences; a state filter would strand the other
        // transitions from their opening ACTIVE.
        if (!filter.states().isEmpty()) {
            throw new IllegalArgumentException(
                    "State filters do not apply to occurrence analysis; "
                            + "filter by priority, path or text");
        }
        // The id set is copied into an immutable set; an empty set means no alarm selection.
        alarmIds = alarmIds == null ? Set.of() : Set.copyOf(alarmIds);
        // More than 1000 selected ids is rejected; exactly 1000 passes.
        if (alarmIds.size() > 1000) {
            throw new IllegalArgumentException("Too many alarm ids");
        }
    }

    /** A window over every alarm with no filter. */
    public static AnalysisWindow of(Instant from, Instant to) {
        return new AnalysisWindow(from, to, AlarmFilter.ALL, Set.of());
    }

    /** The journal query for one scan page. */
    JournalQuery page(String cursor, int limit) {
        // Only the cursor and limit change between pages; the interval, filter and id set come
        // from the validated window.
        return new JournalQuery(from, to, filter, Set.of(), alarmIds, cursor, limit, true);
    }
}
