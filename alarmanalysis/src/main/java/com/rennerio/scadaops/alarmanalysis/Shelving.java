/*
 * Builds per-alarm shelving intervals from alarm events, then reports how many milliseconds of
 * shelving fall inside a time range. accept routes SHELVE events into the open-interval maps, and
 * routes UNSHELVE and SHELVE_EXPIRED events to closing them, clipped at any shelvedUntil.
 * overlapMs reads only closed intervals, so finish must run after the last event or shelves still
 * open are not counted.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Tracks shelve intervals per alarm. */
final class Shelving {

    private final Instant windowFrom;
    private final Map<UUID, List<Interval>> closed = new HashMap<>();
    private final Map<UUID, Instant> openFrom = new HashMap<>();
    private final Map<UUID, Instant> openUntil = new HashMap<>();
    /**
     * Marks alarms that have had any shelve-related event, so an unshelve with no earlier event is
     * read as a shelve starting at windowFrom just once.
     */
    private final Map<UUID, Boolean> seen = new HashMap<>();

    Shelving(Instant windowFrom) {
        this.windowFrom = windowFrom;
    }

    void accept(AlarmEvent event) {
        switch (event.kind()) {
            case SHELVE -> shelve(event);
            case UNSHELVE, SHELVE_EXPIRED -> unshelve(event.alarmId(), event.time());
            default -> { }
        }
    }

    private void shelve(AlarmEvent event) {
        UUID alarmId = event.alarmId();
        closeOpen(alarmId, event.time());   // re-shelving closes any prior interval
        seen.put(alarmId, true);
        openFrom.put(alarmId, event.time());
        if (event.shelvedUntil() != null) {
            openUntil.put(alarmId, event.shelvedUntil());
        }
    }

    private void unshelve(UUID alarmId, Instant at) {
        // Read before the put below, otherwise the check would always find the alarm.
        boolean knew = seen.containsKey(alarmId);
        seen.put(alarmId, true);
        if (openFrom.containsKey(alarmId)) {
            closeOpen(alarmId, at);
        } else if (!knew) {
            // alarm was already shelved when the window opened
            add(alarmId, windowFrom, at);
        }
    }

    private void closeOpen(UUID alarmId, Instant at) {
        Instant from = openFrom.remove(alarmId);
        Instant until = openUntil.remove(alarmId);
        if (from == null) {
            return;
        }
        // Shelved at 10:00 until 10:30 and unshelved at 11:00 gives 10:00 to 10:30.
        Instant to = (until != null && until.isBefore(at)) ? until : at;
        add(alarmId, from, to);
    }

    private void add(UUID alarmId, Instant from, Instant to) {
        // Empty or reversed intervals, such as an unshelve exactly at windowFrom, are dropped.
        if (!from.isBefore(to)) {
            return;
        }
        closed.computeIfAbsent(alarmId, k -> new ArrayList<>()).add(new Interval(from, to));
    }

    /** Close any still-open shelving at the end of the analysis. */
    void finish(Instant horizon) {
        // Copying the keys is needed because closeOpen removes entries from openFrom while the
        // loop runs.
        for (UUID alarmId : List.copyOf(openFrom.keySet())) {
            closeOpen(alarmId, horizon);
        }
    }

    /** Milliseconds of shelving for {@code alarmId} overlapping [from, to). */
    long overlapMs(UUID alarmId, Instant from, Instant to) {
        if (from == null || to == null || !from.isBefore(to)) {
            return 0L;
        }
        long total = 0;
        for (Interval interval : closed.getOrDefault(alarmId, List.of())) {
            // Clips each interval to the range: 09:00 to 10:00 against 09:30 to 11:00 adds
            // 1,800,000 ms.
            Instant start = interval.from().isAfter(from) ? interval.from() : from;
            Instant end = interval.to().isBefore(to) ? interval.to() : to;
            if (start.isBefore(end)) {
                total += Duration.between(start, end).toMillis();
            }
        }
        return total;
    }

    private record Interval(Instant from, Instant to) { }
}
