/*
 * Records one alarm journal entry, ordered by a non-negative sequence number. The event id, time,
 * kind, alarm id, source signal and path, name and priority are required. The occurrence, state
 * after, value, quality, actor, note, shelve deadline and display path may be null. Properties are
 * stored as a sorted, read-only copy. The shorter constructor records no display path and no
 * properties.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

public record AlarmEvent(
        long seq,
        UUID eventId,
        Instant time,
        Kind kind,
        UUID alarmId,
        UUID occurrenceId,
        UUID sourceSignalId,
        String sourcePath,
        String name,
        AlarmPriority priority,
        AlarmState stateAfter,
        TypedValue value,
        Quality quality,
        UUID actorId,
        String actorLabel,
        String note,
        Instant shelvedUntil,
        String displayPath,
        Map<String, TypedValue> properties) {
    public enum Kind {
        ACTIVE,
        CLEAR,
        ACK,
        SHELVE,
        UNSHELVE,
        SHELVE_EXPIRED,
        NOTE,
        ENABLED,
        DISABLED,
        REMOVED
    }

    public AlarmEvent {
        // Zero is a valid sequence and only negative values are rejected.
        if (seq < 0) {
            throw new IllegalArgumentException("Invalid journal sequence");
        }
        Objects.requireNonNull(eventId);
        Objects.requireNonNull(time);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(alarmId);
        Objects.requireNonNull(sourceSignalId);
        Objects.requireNonNull(sourcePath);
        Objects.requireNonNull(name);
        Objects.requireNonNull(priority);
        if (note != null && note.length() > 4096) {
            throw new IllegalArgumentException("Note too long");
        }
        // The TreeMap copy orders properties by name and cuts the link to the caller's map. A null
        // key makes the TreeMap copy throw.
        properties = properties == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(properties));
    }

    /**
     * Builds an event without a display path or properties, delegating so the same checks run.
     */
    public AlarmEvent(
            long seq,
            UUID eventId,
            Instant time,
            Kind kind,
            UUID alarmId,
            UUID occurrenceId,
            UUID sourceSignalId,
            String sourcePath,
            String name,
            AlarmPriority priority,
            AlarmState stateAfter,
            TypedValue value,
            Quality quality,
            UUID actorId,
            String actorLabel,
            String note,
            Instant shelvedUntil) {
        this(
                seq,
                eventId,
                time,
                kind,
                alarmId,
                occurrenceId,
                sourceSignalId,
                sourcePath,
                name,
                priority,
                stateAfter,
                value,
                quality,
                actorId,
                actorLabel,
                note,
                shelvedUntil,
                null,
                Map.of());
    }
}
