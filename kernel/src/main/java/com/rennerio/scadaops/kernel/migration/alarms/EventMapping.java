/*
 * Turns one source journal row and its matched target alarm into an import event. Event and
 * occurrence ids are name-based UUIDs built from a fixed prefix, the datasource id and the row's
 * ids, so reading the same row again gives the same ids. Progress is fed a signal's event kinds in
 * journal order and returns the four-state alarm state after each one. Free text from the row
 * passes through as it is, or is capped at 4096 characters for values and notes.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Transformation of an alarm source row into the import event: the ids are
 * derived deterministically from the datasource and the row, and a priority
 * code outside the target scale falls back to the definition's.
 */
final class EventMapping {

    private EventMapping() {
    }

    /** Maps the source's event type column; {@code null} for a value it does not define. */
    static AlarmEvent.Kind kind(int state) {
        // 0 becomes ACTIVE, 1 becomes CLEAR and 2 becomes ACK; any other code, such as 3 or -1,
        // gives null, which the caller must handle.
        return switch (state) {
            case 0 -> AlarmEvent.Kind.ACTIVE;
            case 1 -> AlarmEvent.Kind.CLEAR;
            case 2 -> AlarmEvent.Kind.ACK;
            default -> null;
        };
    }

    /** The source's priority code into the target scale, or the fallback when out of range. */
    static AlarmPriority priority(int code, AlarmPriority fallback) {
        AlarmPriority[] scale = AlarmPriority.values();
        // The code indexes the enum in declaration order. A negative code, or one equal to or
        // above the number of constants, takes the fallback.
        return code >= 0 && code < scale.length ? scale[code] : fallback;
    }

    /**
     * Folds a signal's events, consumed in journal order, into the
     * four-state scale, starting from the given clear and ack counts.
     */
    static final class Progress {

        boolean cleared;
        boolean acked;

        /**
         * Any positive starting count sets its flag; zero starts it unset.
         */
        Progress(int clearedCount, int ackedCount) {
            this.cleared = clearedCount > 0;
            this.acked = ackedCount > 0;
        }

        /**
         * Trace from counts (0, 0): ACTIVE gives ACTIVE_UNACKED, ACK gives ACTIVE_ACKED, CLEAR
         * gives CLEAR_ACKED, and a new ACTIVE resets both flags to give ACTIVE_UNACKED. The
         * default branch handles ACK.
         */
        AlarmState apply(AlarmEvent.Kind kind) {
            switch (kind) {
                case ACTIVE -> {
                    // A new activation is neither cleared nor acknowledged.
                    this.cleared = false;
                    this.acked = false;
                }
                case CLEAR -> this.cleared = true;
                default -> this.acked = true;
            }
            if (cleared) {
                return acked ? AlarmState.CLEAR_ACKED : AlarmState.CLEAR_UNACKED;
            }
            return acked ? AlarmState.ACTIVE_ACKED : AlarmState.ACTIVE_UNACKED;
        }
    }

    /** The source event token: {@code eventId/id}. */
    static String sourceEventId(AlarmJournalSource.SourceEvent row) {
        return row.eventId() + "/" + row.id();
    }

    /** Deterministic per source row — a re-delivered batch yields the same ids. */
    static UUID eventId(UUID datasourceId, AlarmJournalSource.SourceEvent row) {
        // The datasource id is part of the seed, so two source databases with identical row ids
        // still get different event UUIDs.
        return uuid("scadaops-alarm-import:" + datasourceId + ':' + row.id() + ':' + row.eventId());
    }

    static UUID occurrenceId(UUID datasourceId, String eventId, UUID alarmId) {
        // This is keyed by the source eventId and the target alarm rather than the row id, so
        // every row that shares an eventId for one alarm maps to the same occurrence.
        return uuid("scadaops-alarm-import-occurrence:" + datasourceId + ':' + eventId + ':' + alarmId);
    }

    private static UUID uuid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    static AlarmJournalImport.Event event(
            UUID datasourceId, AlarmPlan.Source target, AlarmJournalSource.SourceEvent source,
            AlarmEvent.Kind kind, AlarmState state, Map<String, Object> row) {
        // The plan's priority must be an AlarmPriority constant name, or valueOf throws
        // IllegalArgumentException. It is used only when the row's code is out of range.
        AlarmPriority fallback = AlarmPriority.valueOf(target.priority());
        String sourceLabel = text(row.get("label"));
        // A label in the row overrides the definition's label, and the acknowledging user is kept
        // only on ACK events.
        return new AlarmJournalImport.Event(
                eventId(datasourceId, source), source.time(), kind,
                target.alarmId(), occurrenceId(datasourceId, source.eventId(), target.alarmId()),
                target.definitionId(), target.signalId(), target.providerId(),
                target.targetPath(), target.targetAlarm(),
                sourceLabel != null ? sourceLabel : target.label(),
                priority(source.priority(), fallback), state,
                value(row.get("eventValue")),
                kind == AlarmEvent.Kind.ACK ? text(row.get("ackUser")) : null,
                note(row.get("ackNotes")),
                source.displayPath(), AlarmPlan.sourceKey(datasourceId), sourceEventId(source));
    }

    /** The source's event value, typed when it is a long or a finite double. */
    static TypedValue value(Object raw) {
        if (raw == null) {
            return null;
        }
        // Only Long and finite Double are typed. An Integer, a BigDecimal, NaN or an infinity ends
        // up as its text.
        if (raw instanceof Long integral) {
            return new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(integral));
        }
        if (raw instanceof Double real && Double.isFinite(real)) {
            return new TypedValue(TypedValue.Kind.FLOAT64, real);
        }
        // Anything else is kept as text, capped at 4096 characters.
        String text = raw.toString();
        return new TypedValue(TypedValue.Kind.STRING, text.length() > 4096 ? text.substring(0, 4096) : text);
    }

    private static String note(Object comment) {
        String note = text(comment);
        // A null or blank note is dropped as null; anything longer than 4096 characters is cut to
        // that length.
        return note == null || note.isBlank() ? null
                : note.length() > 4096 ? note.substring(0, 4096) : note;
    }

    static String text(Object raw) {
        return raw == null ? null : raw.toString();
    }
}
