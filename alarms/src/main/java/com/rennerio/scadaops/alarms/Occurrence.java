/*
 * Holds one alarm occurrence as an immutable value. Each transition (state change, clear,
 * acknowledgement, note, relabel) returns a new copy through one private copy method, which keeps
 * the identity fields, activeTime, displayPath and properties unchanged. The compact constructor
 * enforces which fields may be null and normalizes properties for every instance, copies included.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One occurrence of an alarm definition, with its state, its active, clear
 * and acknowledgement times and the values captured for it.
 */
record Occurrence(
        UUID occurrenceId,
        UUID alarmId,
        UUID definitionId,
        UUID sourceSignalId,
        UUID providerId,
        /** Source path identifying the monitored provider/signal. */
        String sourcePath,
        String name,
        String label,
        AlarmPriority priority,
        AlarmState state,
        Instant activeTime,
        /** Set once the condition has cleared. */
        Instant clearTime,
        /** Set once someone has acknowledged the occurrence. */
        Instant ackTime,
        /** Identity of the acknowledging actor. */
        UUID ackActorId,
        /** Display label for the acknowledging actor. */
        String ackActorLabel,
        TypedValue value,
        /** Number of notes on the occurrence. */
        int noteCount,
        /** Event sequence of the latest change. */
        long eventSeq,
        /** Captured address context used for display. */
        String displayPath,
        /** Property values captured for the occurrence. */
        Map<String, TypedValue> properties) {

    /**
     * label, clearTime, ackTime, the two ack actor fields and displayPath may be null; every other
     * reference field is required.
     */
    Occurrence {
        Objects.requireNonNull(occurrenceId);
        Objects.requireNonNull(alarmId);
        Objects.requireNonNull(definitionId);
        Objects.requireNonNull(sourceSignalId);
        Objects.requireNonNull(providerId);
        Objects.requireNonNull(sourcePath);
        Objects.requireNonNull(name);
        Objects.requireNonNull(priority);
        Objects.requireNonNull(state);
        Objects.requireNonNull(activeTime);
        Objects.requireNonNull(value);
        // Copied into a sorted, unmodifiable map, so later changes to the caller's map do not show
        // here and keys iterate in order. A null map becomes empty, and a null key makes TreeMap
        // throw.
        properties = properties == null
                ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(properties));
    }

    /** The display path and captured properties as resolved annotations. */
    Annotations.Resolved annotation() {
        // The third component is always null when built from an occurrence.
        return new Annotations.Resolved(displayPath, properties, null);
    }

    /** A copy in the given state at the given sequence. */
    Occurrence withState(AlarmState next, long seq) {
        // Only the state and eventSeq change; clear and acknowledgement data carry over.
        return copy(sourcePath, name, label, priority, next, clearTime, ackTime, ackActorId,
                ackActorLabel, value, noteCount, seq);
    }

    Occurrence cleared(AlarmState next, Instant time, TypedValue at, long seq) {
        // Sets the clear time and replaces the value with the one captured at clearing;
        // acknowledgement data is kept, so an occurrence acknowledged before clearing stays
        // acknowledged.
        return copy(sourcePath, name, label, priority, next, time, ackTime, ackActorId, ackActorLabel, at, noteCount, seq);
    }

    Occurrence acknowledged(
            AlarmState next, Instant time, UUID actor, String actorLabel, boolean noted,
            long seq) {
        // When noted, the acknowledgement also adds one to noteCount, as noted() does on its own.
        return copy(sourcePath, name, label, priority, next, clearTime, time, actor, actorLabel, value,
                noteCount + (noted ? 1 : 0), seq);
    }

    Occurrence noted(long seq) {
        // The state is unchanged; only the note count and the sequence move.
        return copy(sourcePath, name, label, priority, state, clearTime, ackTime, ackActorId, ackActorLabel, value, noteCount + 1, seq);
    }

    Occurrence relabeled(String path, String newName, String newLabel, AlarmPriority newPriority) {
        // eventSeq is kept, so a relabel does not move the occurrence in sequence order.
        return copy(path, newName, newLabel, newPriority, state, clearTime, ackTime, ackActorId, ackActorLabel, value, noteCount, eventSeq);
    }

    private Occurrence copy(
            String path, String newName, String newLabel, AlarmPriority newPriority,
            AlarmState newState, Instant newClearTime, Instant newAckTime,
            UUID newAckActorId, String newAckActorLabel, TypedValue newValue, int newNoteCount,
            long newEventSeq) {
        // Goes through the canonical constructor, so every copy is checked again and its
        // properties are copied again.
        return new Occurrence(
                occurrenceId, alarmId, definitionId, sourceSignalId, providerId, path, newName, newLabel, newPriority, newState, activeTime,
                newClearTime, newAckTime, newAckActorId, newAckActorLabel, newValue, newNoteCount, newEventSeq,
                displayPath, properties);
    }
}
