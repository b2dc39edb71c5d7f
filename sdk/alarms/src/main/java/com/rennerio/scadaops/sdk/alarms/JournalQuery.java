/*
 * Validates a journal request at construction: a required, strictly increasing time range,
 * defaults for an absent filter and sets, and bounds on id count, cursor length and page size.
 */
package com.rennerio.scadaops.sdk.alarms;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Bounded journal request. */
public record JournalQuery(
        Instant from,
        Instant to,
        AlarmFilter filter,
        Set<AlarmEvent.Kind> kinds,
        Set<UUID> alarmIds,
        String after,
        int limit,
        boolean ascending) {
    public static final int MAX_LIMIT = 1000;

    public JournalQuery {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        // Equal instants are rejected too, so a range whose ends are the same instant throws.
        if (!from.isBefore(to)) {
            throw new IllegalArgumentException("Journal query needs from < to");
        }
        // A null filter becomes AlarmFilter.ALL, and null sets become empty immutable sets.
        filter = filter == null ? AlarmFilter.ALL : filter;
        kinds = kinds == null ? Set.of() : Set.copyOf(kinds);
        alarmIds = alarmIds == null ? Set.of() : Set.copyOf(alarmIds);
        if (alarmIds.size() > MAX_LIMIT) {
            throw new IllegalArgumentException("Too many alarm ids");
        }
        if (after != null && after.length() > 256) {
            throw new IllegalArgumentException("Bad cursor");
        }
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new IllegalArgumentException("Limit 1 to 1000");
        }
    }
}
