/*
 * Folds the events of one occurrence. The alarm's active and acknowledged flags follow each
 * event's stateAfter when the journal carries it, otherwise the event kind. An occurrence closes
 * when it is both cleared and acknowledged, and ends there or at a REMOVED or DISABLED event;
 * events after its end change nothing but the note count.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/** Folds the events of one occurrence into an {@link OccurrenceRecord}. */
final class OccurrenceBuilder {

    private final UUID key;
    private final UUID alarmId;
    private final Instant firstSeen;
    private String name;
    private String sourcePath;
    private String displayPath;
    private AlarmPriority priority;
    private boolean activated;
    /** Before any ACTIVE is seen the occurrence was raised before the window and is taken as active. */
    private boolean active = true;
    private boolean acked;
    private Instant activeAt;
    private Instant ackedAt;
    private String ackedBy;
    private Instant clearedAt;
    private Instant closedAt;
    private Instant endedAt;
    private AlarmEvent.Kind endedBy;
    private int notes;

    OccurrenceBuilder(UUID key, AlarmEvent first) {
        this.key = key;
        this.alarmId = first.alarmId();
        this.firstSeen = first.time();
    }

    boolean activated() {
        return activated;
    }

    void accept(AlarmEvent event) {
        name = event.name();
        sourcePath = event.sourcePath();
        if (event.displayPath() != null) displayPath = event.displayPath();
        priority = event.priority();
        if (event.kind() == AlarmEvent.Kind.NOTE) {
            notes++;
            return;
        }
        if (endedAt != null) return;
        Instant at = event.time();
        switch (event.kind()) {
            case ACTIVE -> {
                activated = true;
                activeAt = at;
                active = true;
                acked = false;
            }
            case CLEAR -> {
                active = false;
                if (clearedAt == null) clearedAt = at;
            }
            case ACK -> {
                acked = true;
                if (ackedAt == null) {
                    ackedAt = at;
                    ackedBy = event.actorLabel();
                }
            }
            case REMOVED, DISABLED -> {
                active = false;
                end(at, event.kind());
                return;
            }
            default -> {
                return;
            }
        }
        if (event.stateAfter() != null) {
            active = event.stateAfter().active();
            acked = event.stateAfter().acknowledged();
        }
        if (!active && acked) {
            closedAt = at;
            end(at, event.kind());
        }
    }

    private void end(Instant at, AlarmEvent.Kind kind) {
        endedAt = at;
        endedBy = kind;
    }

    OccurrenceRecord build(Instant windowFrom, Instant horizon, Shelving shelving) {
        Instant start = activeAt != null ? activeAt : windowFrom;
        // The active span ends at the clear, else at the end, else at the horizon while still active.
        Instant activeEnd = clearedAt != null ? clearedAt : endedAt != null ? endedAt : active ? horizon : start;
        Instant to = endedAt != null ? endedAt : horizon;
        return new OccurrenceRecord(
                key, alarmId, name, sourcePath, displayPath, priority, firstSeen,
                activeAt, ackedAt, ackedBy, clearedAt, closedAt, endedAt, endedBy,
                !activated,
                endedAt == null,
                endedAt == null && ackedAt == null && !acked,
                between(activeAt, clearedAt),
                between(activeAt, ackedAt),
                between(activeAt, closedAt),
                shelving.overlapMs(alarmId, start, to),
                Math.max(0L, between(later(start, windowFrom), earlier(activeEnd, horizon))),
                notes);
    }

    private static Long between(Instant from, Instant to) {
        return from == null || to == null ? null : Duration.between(from, to).toMillis();
    }

    private static Instant later(Instant a, Instant b) {
        return a.isAfter(b) ? a : b;
    }

    private static Instant earlier(Instant a, Instant b) {
        return a.isBefore(b) ? a : b;
    }
}
