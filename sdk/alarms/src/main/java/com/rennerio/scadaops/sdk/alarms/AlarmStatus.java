/*
 * Holds an immutable snapshot of one alarm occurrence in the current view, covering source,
 * priority, state, timing, acknowledging actor, value, shelving and notes. The full constructor
 * rejects missing required fields, a shelved flag that disagrees with its expiry, and negative
 * counters, then stores a sorted, read-only copy of the properties. The shorter constructor
 * delegates to it with no display path and no properties.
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

/**
 * Immutable current-alarm view. {@code properties} is kept sorted by key.
 */
public record AlarmStatus(
        UUID alarmId,
        UUID occurrenceId,
        UUID definitionId,
        UUID sourceSignalId,
        UUID providerId,
        String sourcePath,
        String name,
        String label,
        AlarmPriority priority,
        AlarmState state,
        Instant activeTime,
        Instant clearTime,
        Instant ackTime,
        UUID ackActorId,
        String ackActorLabel,
        TypedValue value,
        Quality inputQuality,
        boolean shelved,
        Instant shelvedUntil,
        int noteCount,
        long eventSeq,
        String displayPath,
        Map<String, TypedValue> properties) {
    /**
     * As a full canonical constructor rather than a compact one, it must assign every field
     * itself; leaving one out fails to compile.
     */
    public AlarmStatus(UUID alarmId, UUID occurrenceId, UUID definitionId, UUID sourceSignalId,
            UUID providerId, String sourcePath, String name, String label, AlarmPriority priority,
            AlarmState state, Instant activeTime, Instant clearTime, Instant ackTime,
            UUID ackActorId, String ackActorLabel, TypedValue value, Quality inputQuality,
            boolean shelved, Instant shelvedUntil, int noteCount, long eventSeq, String displayPath,
            Map<String, TypedValue> properties) {
        // label, clearTime, ackTime, ackActorId, ackActorLabel, shelvedUntil and displayPath may
        // be null; each reference checked here throws NullPointerException when absent.
        Objects.requireNonNull(alarmId);
        Objects.requireNonNull(occurrenceId);
        Objects.requireNonNull(definitionId);
        Objects.requireNonNull(sourceSignalId);
        Objects.requireNonNull(providerId);
        Objects.requireNonNull(sourcePath);
        Objects.requireNonNull(name);
        Objects.requireNonNull(priority);
        Objects.requireNonNull(state);
        Objects.requireNonNull(activeTime);
        Objects.requireNonNull(value);
        Objects.requireNonNull(inputQuality);
        // Shelving and expiry must agree: shelved true with a null shelvedUntil throws, and so
        // does shelved false with any shelvedUntil set.
        if (shelved != (shelvedUntil != null)) {
            throw new IllegalArgumentException("Shelved alarms require exactly one expiry");
        }
        // Zero is allowed for both counters; only negatives are rejected.
        if (noteCount < 0 || eventSeq < 0) {
            throw new IllegalArgumentException("Invalid alarm status");
        }
        // A null map becomes an empty one; otherwise entries go into a TreeMap, which orders them
        // by natural String order, detaches them from the caller's map and throws on a null key,
        // before being wrapped read-only. Keys b, a, c therefore iterate as a, b, c.
        properties = properties == null
                ? Map.of()
                : Collections.unmodifiableMap(new TreeMap<>(properties));
        this.properties = properties;
        this.alarmId = alarmId;
        this.occurrenceId = occurrenceId;
        this.definitionId = definitionId;
        this.sourceSignalId = sourceSignalId;
        this.providerId = providerId;
        this.sourcePath = sourcePath;
        this.name = name;
        this.label = label;
        this.priority = priority;
        this.state = state;
        this.activeTime = activeTime;
        this.clearTime = clearTime;
        this.ackTime = ackTime;
        this.ackActorId = ackActorId;
        this.ackActorLabel = ackActorLabel;
        this.value = value;
        this.inputQuality = inputQuality;
        this.shelved = shelved;
        this.shelvedUntil = shelvedUntil;
        this.noteCount = noteCount;
        this.eventSeq = eventSeq;
        this.displayPath = displayPath;
    }

    /** Convenience constructor without display path and properties. */
    public AlarmStatus(UUID alarmId, UUID occurrenceId, UUID definitionId, UUID sourceSignalId,
            UUID providerId, String sourcePath, String name, String label, AlarmPriority priority,
            AlarmState state, Instant activeTime, Instant clearTime, Instant ackTime,
            UUID ackActorId, String ackActorLabel, TypedValue value, Quality inputQuality,
            boolean shelved, Instant shelvedUntil, int noteCount, long eventSeq) {
        // Passes Map.of() rather than null; both end as an empty read-only map, this one through
        // the TreeMap copy.
        this(alarmId, occurrenceId, definitionId, sourceSignalId, providerId, sourcePath, name,
                label, priority, state, activeTime, clearTime, ackTime, ackActorId, ackActorLabel,
                value, inputQuality, shelved, shelvedUntil, noteCount, eventSeq, null,
                Map.of());
    }
}
