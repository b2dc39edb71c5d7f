/*
 * Declares an optional capability for importing alarm journal history under the SERVICE id. Each
 * Event is validated when constructed, and only ACTIVE, CLEAR and ACK kinds are allowed. The
 * implementation supplies retainedFrom and append, and append returns counts of events admitted
 * and treated as duplicates. Both calls take an Invocation, and append also takes an import id.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Optional alarm journal import capability. */
public interface AlarmJournalImport {
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops/alarms.journalImport");

    NamespacedId IMPORT = new NamespacedId("com.rennerio.scadaops/alarms.import");

    String IMPORTED = "imported";

    String SOURCE = "importSource";
    String SOURCE_EVENT = "sourceEventId";
    String IMPORT_ID = "importId";

    /** Maximum number of events in one append. */
    int MAX_EVENTS = 1000;

    /**
     * Only these three kinds pass the Event constructor. Shelving, note, enable, disable and
     * removal events cannot be imported.
     */
    Set<AlarmEvent.Kind> KINDS = Set.of(AlarmEvent.Kind.ACTIVE, AlarmEvent.Kind.CLEAR, AlarmEvent.Kind.ACK);

    record Event(
            UUID eventId,
            Instant time,
            AlarmEvent.Kind kind,
            UUID alarmId,
            UUID occurrenceId,
            UUID definitionId,
            UUID sourceSignalId,
            UUID providerId,
            String sourcePath,
            String name,
            String label,
            AlarmPriority priority,
            AlarmState stateAfter,
            TypedValue value,
            String actorLabel,
            String note,
            String displayPath,
            String source,
            String sourceEventId) {
        /**
         * Unlike AlarmEvent, an imported event must name its occurrence, definition, provider,
         * state after, source and source event id. Label, value, actor label, note and display
         * path stay optional.
         */
        public Event {
            Objects.requireNonNull(eventId);
            Objects.requireNonNull(time);
            Objects.requireNonNull(kind);
            if (!KINDS.contains(kind)) {
                throw new IllegalArgumentException("Imported events are ACTIVE, CLEAR or ACK");
            }
            Objects.requireNonNull(alarmId);
            Objects.requireNonNull(occurrenceId);
            Objects.requireNonNull(definitionId);
            Objects.requireNonNull(sourceSignalId);
            Objects.requireNonNull(providerId);
            Objects.requireNonNull(sourcePath);
            Objects.requireNonNull(name);
            Objects.requireNonNull(priority);
            Objects.requireNonNull(stateAfter);
            Objects.requireNonNull(source);
            Objects.requireNonNull(sourceEventId);
            if (note != null && note.length() > 4096) throw new IllegalArgumentException("Note too long");
            // Source and source event id are already known to be non-null here, so only their
            // length is checked.
            if (source.length() > 256 || sourceEventId.length() > 256) {
                throw new IllegalArgumentException("Source identities are at most 256 characters");
            }
        }
    }

    /**
     * The two counts reported back for one append call.
     */
    record Result(int admitted, int duplicates) {}

    Instant retainedFrom(Invocation invocation);

    /**
     * Each call carries at most MAX_EVENTS events under the given import id.
     */
    Result append(Invocation invocation, String importId, List<Event> events);
}
