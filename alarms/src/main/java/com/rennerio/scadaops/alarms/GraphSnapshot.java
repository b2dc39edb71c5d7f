/*
 * The state of one occurrence transition as a pipeline graph saw it when the transition was
 * entered: the alarm's status right after the event, and which transition it was. The graph
 * ledger keeps it as JSON text (encode and decode). While the occurrence is open the runner reads
 * the live status instead (status), so expressions see its current state.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.alarms.TransitionPipelines.Transition;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One occurrence transition with the alarm status it produced. */
record GraphSnapshot(AlarmStatus base, Transition transition) {

    /** The status a committed journal record produced, completed from the last known status. */
    static GraphSnapshot of(JournalRecord record, Transition transition, AlarmStatus last) {
        AlarmEvent e = record.event();
        // A last status from a different occurrence is dropped. Without this, a new occurrence
        // would inherit clear and ack times and the note count of an earlier one.
        if (last != null && !last.occurrenceId().equals(e.occurrenceId())) last = null;
        Instant at = e.time();
        // The state comes from the event's stateAfter first, then from the last status, and only
        // then from a default per transition. For example, a CLEAR record with neither yields
        // CLEAR_UNACKED.
        AlarmState state = e.stateAfter() != null ? e.stateAfter() : last != null ? last.state()
                : switch (transition) {
                    case ACTIVE -> AlarmState.ACTIVE_UNACKED;
                    case CLEAR -> AlarmState.CLEAR_UNACKED;
                    case ACK -> AlarmState.ACTIVE_ACKED;
                };
        // When neither the event nor the last status has a value, the value becomes a MISSING
        // TypedValue holding null.
        TypedValue value = e.value() != null ? e.value() : last != null ? last.value()
                : new TypedValue(TypedValue.Kind.MISSING, null);
        // Quality falls back to the last input quality, then to GOOD with no further detail.
        Quality quality = e.quality() != null ? e.quality() : last != null ? last.inputQuality()
                : Quality.of(QualityCode.GOOD, null, null);
        boolean ack = transition == Transition.ACK;
        // activeTime is the event time on ACTIVE or when there is no last status, and is otherwise
        // carried over. clearTime changes only on CLEAR, and the ack fields only on ACK. The
        // snapshot is never shelved. noteCount is carried over or starts at 0, and eventSeq is the
        // record's seq.
        AlarmStatus status = new AlarmStatus(e.alarmId(), e.occurrenceId(), record.definitionId(), e.sourceSignalId(),
                record.providerId(), e.sourcePath(), e.name(), record.label(), e.priority(), state,
                transition == Transition.ACTIVE || last == null ? at : last.activeTime(),
                transition == Transition.CLEAR ? at : last == null ? null : last.clearTime(),
                ack ? at : last == null ? null : last.ackTime(),
                ack ? e.actorId() : last == null ? null : last.ackActorId(),
                ack ? e.actorLabel() : last == null ? null : last.ackActorLabel(),
                value, quality, false, null, last == null ? 0 : last.noteCount(), e.seq(),
                e.displayPath(), e.properties());
        return new GraphSnapshot(status, transition);
    }

    /** A tracked alarm entered without a journal record, as active since activeTime. */
    static GraphSnapshot of(AlarmStatus status, Transition transition, Instant activeTime) {
        AlarmStatus s = status;
        // Every field of the given status is kept except activeTime, which is replaced.
        return new GraphSnapshot(new AlarmStatus(s.alarmId(), s.occurrenceId(), s.definitionId(),
                s.sourceSignalId(), s.providerId(), s.sourcePath(), s.name(), s.label(), s.priority(), s.state(),
                activeTime, s.clearTime(), s.ackTime(), s.ackActorId(), s.ackActorLabel(), s.value(),
                s.inputQuality(), s.shelved(), s.shelvedUntil(), s.noteCount(), s.eventSeq(), s.displayPath(),
                s.properties()), transition);
    }

    /**
     * These accessors read the kept base even when a live status exists. Use status(live) where
     * current values matter.
     */
    UUID alarmId() { return base.alarmId(); }

    UUID occurrenceId() { return base.occurrenceId(); }

    AlarmPriority priority() { return base.priority(); }

    String sourcePath() { return base.sourcePath(); }

    Instant activeTime() { return base.activeTime(); }

    /** The live status while the occurrence is open, else the one this snapshot kept. */
    AlarmStatus status(AlarmStatus live) {
        return live != null ? live : base;
    }

    /**
     * The names a graph expression reads: the alarm's own properties, then name, sourcePath,
     * priority, state, active, acknowledged, value and transition of the current status.
     */
    Map<String, TypedValue> expressionProperties(AlarmStatus live) {
        AlarmStatus s = status(live);
        // The alarm's own properties come first. The fixed names put afterwards overwrite any
        // property of the same name, so a property called "state" is replaced by the state's name.
        Map<String, TypedValue> out = new LinkedHashMap<>(s.properties());
        out.put("name", text(s.name()));
        out.put("sourcePath", text(s.sourcePath()));
        out.put("priority", text(s.priority().name()));
        out.put("state", text(s.state().name()));
        // active and acknowledged are BOOLEAN values derived from the state, not stored flags.
        out.put("active", new TypedValue(TypedValue.Kind.BOOLEAN, s.state().active()));
        out.put("acknowledged", new TypedValue(TypedValue.Kind.BOOLEAN, s.state().acknowledged()));
        out.put("value", s.value());
        // The transition comes from this snapshot, even when the live status is further along.
        out.put("transition", text(transition.name()));
        return out;
    }

    private static TypedValue text(String s) {
        return new TypedValue(TypedValue.Kind.STRING, s);
    }

    /** The JSON text the graph ledger stores. */
    String encode() {
        // Only the kept base is encoded, never a live status.
        AlarmStatus s = base;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("transition", transition);
        out.put("alarmId", s.alarmId());
        out.put("occurrenceId", s.occurrenceId());
        out.put("definitionId", s.definitionId());
        out.put("sourceSignalId", s.sourceSignalId());
        out.put("providerId", s.providerId());
        out.put("sourcePath", s.sourcePath());
        out.put("name", s.name());
        out.put("label", s.label());
        out.put("priority", s.priority());
        out.put("state", s.state());
        out.put("activeTime", s.activeTime());
        out.put("clearTime", s.clearTime());
        out.put("ackTime", s.ackTime());
        out.put("ackActorId", s.ackActorId());
        out.put("ackActorLabel", s.ackActorLabel());
        // Value and properties are rendered by ValueJson and parsed back into nodes, so they nest
        // as JSON objects rather than as quoted strings.
        out.put("value", Json.parse(ValueJson.write(s.value())));
        // Only the normalized quality code is stored, and decode rebuilds the quality from that
        // code alone.
        out.put("quality", s.inputQuality().normalized().code());
        // The shelved flag is not stored. decode derives it from whether shelvedUntil is present.
        out.put("shelvedUntil", s.shelvedUntil());
        out.put("noteCount", s.noteCount());
        out.put("eventSeq", s.eventSeq());
        out.put("displayPath", s.displayPath());
        out.put("properties", Json.parse(ValueJson.writeMap(s.properties())));
        return Json.render(out);
    }

    static GraphSnapshot decode(String text) {
        // Numbers come back as BigDecimal. The exact conversions throw ArithmeticException on
        // fractions or overflow, and valueOf throws on unknown enum names.
        Map<String, Object> j = Json.object(text);
        Instant shelvedUntil = instant(j.get("shelvedUntil"));
        AlarmStatus s = new AlarmStatus(uuid(j.get("alarmId")), uuid(j.get("occurrenceId")),
                uuid(j.get("definitionId")), uuid(j.get("sourceSignalId")), uuid(j.get("providerId")),
                (String) j.get("sourcePath"), (String) j.get("name"), (String) j.get("label"),
                AlarmPriority.valueOf((String) j.get("priority")), AlarmState.valueOf((String) j.get("state")),
                instant(j.get("activeTime")), instant(j.get("clearTime")), instant(j.get("ackTime")),
                uuid(j.get("ackActorId")), (String) j.get("ackActorLabel"), ValueJson.readNode(j.get("value")),
                AlarmStore.quality(((BigDecimal) j.get("quality")).intValueExact()), shelvedUntil != null,
                shelvedUntil, ((BigDecimal) j.get("noteCount")).intValueExact(),
                ((BigDecimal) j.get("eventSeq")).longValueExact(), (String) j.get("displayPath"),
                ValueJson.readMapNode(j.get("properties")));
        return new GraphSnapshot(s, Transition.valueOf((String) j.get("transition")));
    }

    /**
     * Absent optional ids, such as ackActorId, stay null.
     */
    private static UUID uuid(Object text) {
        return text == null ? null : UUID.fromString((String) text);
    }

    private static Instant instant(Object text) {
        // Absent times, such as clearTime before a clear, stay null.
        return text == null ? null : Instant.parse((String) text);
    }
}
