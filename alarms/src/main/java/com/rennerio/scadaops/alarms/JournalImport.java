/*
 * The journal import service that the kernel's alarm migration calls: it writes history from
 * another system straight into the active alarm journal. Each event is marked imported, with its
 * source, source event id and import id, so that it starts no notification. The journal's append
 * skips events it already holds; append here finds those first, through a journal query over the
 * batch's alarms and time span, so it can report them as duplicates.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

/** Appends imported alarm history to the active journal. */
final class JournalImport implements AlarmJournalImport {

    private final Supplier<AlarmJournal> journal;
    private final Clock clock;

    JournalImport(Supplier<AlarmJournal> journal, Clock clock) {
        this.journal = journal;
        this.clock = clock;
    }

    private AlarmJournal journal(Invocation invocation) {
        invocation.check(clock);
        AlarmJournal active = journal.get();
        if (active == null) throw new Failure(Failure.Code.UNAVAILABLE, "No alarm journal is active");
        return active;
    }

    @Override
    public Instant retainedFrom(Invocation invocation) {
        return journal(invocation).retainedFrom();
    }

    @Override
    public Result append(Invocation invocation, String importId, List<Event> events) {
        if (importId == null || importId.isBlank() || importId.length() > 256)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An import id of 1 to 256 characters is required");
        if (events.size() > MAX_EVENTS)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_EVENTS + " events per append");
        AlarmJournal target = journal(invocation);
        if (events.isEmpty()) return new Result(0, 0);
        Set<UUID> seen = held(target, events);
        List<JournalRecord> records = new ArrayList<>();
        int duplicates = 0;
        for (Event e : events) {
            if (!seen.add(e.eventId())) {
                duplicates++;
                continue;
            }
            Map<String, TypedValue> properties = new TreeMap<>();
            properties.put(IMPORTED, new TypedValue(TypedValue.Kind.BOOLEAN, Boolean.TRUE));
            properties.put(SOURCE, new TypedValue(TypedValue.Kind.STRING, e.source()));
            properties.put(SOURCE_EVENT, new TypedValue(TypedValue.Kind.STRING, e.sourceEventId()));
            properties.put(IMPORT_ID, new TypedValue(TypedValue.Kind.STRING, importId));
            AlarmEvent event = new AlarmEvent(records.size() + 1, e.eventId(), e.time(), e.kind(), e.alarmId(),
                    e.occurrenceId(), e.sourceSignalId(), e.sourcePath(), e.name(), e.priority(), e.stateAfter(),
                    e.value(), null, null, e.actorLabel(), e.note(), null, e.displayPath(), properties);
            records.add(new JournalRecord(records.size() + 1, event, e.definitionId(), e.providerId(), e.label()));
        }
        target.append(records);
        return new Result(records.size(), duplicates);
    }

    /** The ids of the batch's events that the journal already holds. */
    private static Set<UUID> held(AlarmJournal target, List<Event> events) {
        Set<UUID> ids = new HashSet<>();
        Set<UUID> alarms = new HashSet<>();
        Instant from = events.getFirst().time();
        Instant to = from;
        for (Event e : events) {
            ids.add(e.eventId());
            alarms.add(e.alarmId());
            if (e.time().isBefore(from)) from = e.time();
            if (e.time().isAfter(to)) to = e.time();
        }
        Set<UUID> held = new HashSet<>();
        String after = null;
        do {
            JournalPage page = target.query(new JournalQuery(from.minusMillis(1), to.plusMillis(1), null, KINDS,
                    alarms, after, JournalQuery.MAX_LIMIT, true), 0);
            for (AlarmEvent e : page.events()) if (ids.contains(e.eventId())) held.add(e.eventId());
            after = page.nextCursor();
        } while (after != null);
        return held;
    }
}
