/*
 * Reads a seven-event in-memory journal through Analysis.read and checks the results: occurrence
 * folding, occurrence paging and summary, the load report, CSV and JSON-lines export, and coverage
 * when an event budget stops reading early. JOURNAL is filled once by the static initializer,
 * which runs after the JOURNAL field and before READER in textual order. READER serves that list
 * to every test. Because each test only reads the list, the tests share it without depending on
 * their order.
 */
package com.rennerio.scadaops.alarmanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AlarmAnalysisTest {

    /**
     * The window is the first hour after T0. NOW lies an hour past the window, so occurrences
     * still open are measured to the window end, not to NOW.
     */
    private static final Instant T0 = Instant.parse("2026-01-01T00:00:00Z");
    private static final AnalysisWindow WINDOW = AnalysisWindow.of(T0, T0.plus(Duration.ofHours(1)));
    private static final Instant NOW = T0.plus(Duration.ofHours(2));
    /**
     * The ids are random on each run, so assertions compare ids by identity and never by value.
     */
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    private static final UUID O1 = UUID.randomUUID();
    private static final UUID O2 = UUID.randomUUID();
    private static final UUID O3 = UUID.randomUUID();
    private static final UUID OB = UUID.randomUUID();
    private static final List<AlarmEvent> JOURNAL = new ArrayList<>();

    static {
        // B was raised before the window and clears in it, still unacknowledged.
        event(5, AlarmEvent.Kind.CLEAR, B, OB, AlarmState.CLEAR_UNACKED, null);
        // Alarm A has three occurrences. O1 runs the full cycle: active at 10 s, acked at 20 s,
        // cleared at 30 s. O2 becomes active at 40 s and O3 at 50 s, and O3 gets a note at 55 s.
        event(10, AlarmEvent.Kind.ACTIVE, A, O1, AlarmState.ACTIVE_UNACKED, null);
        event(20, AlarmEvent.Kind.ACK, A, O1, AlarmState.ACTIVE_ACKED, "op");
        event(30, AlarmEvent.Kind.CLEAR, A, O1, AlarmState.CLEAR_ACKED, null);
        event(40, AlarmEvent.Kind.ACTIVE, A, O2, AlarmState.ACTIVE_UNACKED, null);
        event(50, AlarmEvent.Kind.ACTIVE, A, O3, AlarmState.ACTIVE_UNACKED, null);
        event(55, AlarmEvent.Kind.NOTE, A, O3, null, "op");
    }

    private static void event(int second, AlarmEvent.Kind kind, UUID alarm, UUID occurrence, AlarmState after,
            String actor) {
        // The sequence number is the list size plus one, so sequences run from 1 to 7 in insertion
        // order. The source path depends only on whether the alarm is A.
        JOURNAL.add(new AlarmEvent(JOURNAL.size() + 1, UUID.randomUUID(), T0.plusSeconds(second), kind, alarm,
                occurrence, UUID.randomUUID(), alarm == A ? "Plant/L1/A" : "Plant/L2/B", alarm == A ? "A" : "B",
                AlarmPriority.HIGH, after, null, null, null, actor, null, null));
    }

    /** Pages the journal by index cursor; retention begins a day before the window. */
    private static final JournalReader READER = query -> {
        // The cursor is the decimal index of the next entry, and a null cursor starts at index 0.
        int from = query.after() == null ? 0 : Integer.parseInt(query.after());
        // The end index is clamped to the list size. The next cursor is null only once the last
        // entry has been served.
        int to = Math.min(JOURNAL.size(), from + query.limit());
        return new JournalPage(JOURNAL.subList(from, to), to < JOURNAL.size() ? Integer.toString(to) : null,
                T0.minus(Duration.ofDays(1)), 0);
    };

    private static OccurrenceRecord find(Analysis analysis, UUID id) {
        // orElseThrow makes a test fail at once when an expected occurrence is absent.
        return analysis.occurrences().stream().filter(r -> r.occurrenceId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void foldsEventsIntoOccurrences() {
        Analysis analysis = Analysis.read(READER, WINDOW, NOW);
        // Occurrences appear in the order of their first event. OB comes first because its CLEAR
        // at 5 s precedes everything else.
        assertEquals(List.of(OB, O1, O2, O3), analysis.occurrences().stream().map(OccurrenceRecord::occurrenceId).toList());
        OccurrenceRecord b = find(analysis, OB);
        assertTrue(b.startedBeforeWindow() && b.openAtEnd() && b.unacknowledgedAtEnd());
        // OB was raised before the window, so its observed activity runs from the window start to
        // its clear at 5 s, which is 5,000 ms.
        assertEquals(5_000, b.observedActiveMs());
        OccurrenceRecord o1 = find(analysis, O1);
        assertEquals("op", o1.ackedBy());
        // Time to ack is 20 s minus 10 s, or 10,000 ms. Active time and time to close are both 30
        // s minus 10 s, or 20,000 ms.
        assertEquals(List.of(10_000L, 20_000L, 20_000L), List.of(o1.timeToAckMs(), o1.activeMs(), o1.timeToCloseMs()));
        assertEquals(AlarmEvent.Kind.CLEAR, o1.endedBy());
        assertTrue(!o1.openAtEnd() && !o1.unacknowledgedAtEnd());
        // O2 stays open, so its observed activity is clipped at the window end: one hour minus 40
        // s.
        assertEquals(3_600_000 - 40_000, find(analysis, O2).observedActiveMs());
        assertEquals(1, find(analysis, O3).notes());
        assertTrue(analysis.reconcile(-1).balanced());

        // With three items per page, the first page holds OB, O1 and O2, and its cursor leads to
        // O3.
        Occurrences.Page first = Occurrences.page(analysis, null, 3);
        Occurrences.Page rest = Occurrences.page(analysis, first.nextCursor(), 3);
        assertEquals(List.of(O3), rest.items().stream().map(OccurrenceRecord::occurrenceId).toList());
        assertNull(rest.nextCursor());
        assertThrows(IllegalArgumentException.class, () -> Occurrences.page(analysis, "not-a-cursor", 3));
        Occurrences.Summary summary = Occurrences.summary(analysis);
        // There are three activations because OB's ACTIVE falls before the window. Only O1 was
        // acknowledged. OB, O2 and O3 are open at the end.
        assertEquals(List.of(4L, 3L, 1L, 3L), List.of((long) summary.occurrences(), summary.activations(),
                summary.acknowledged(), summary.openAtEnd()));
        // The mean time to ack comes from O1 alone: 10,000 ms.
        assertEquals(10_000L, summary.meanTimeToAckMs());
    }

    @Test
    void computesLoadReport() {
        LoadParams params = new LoadParams(Duration.ofMinutes(10), 10, 3, null, Duration.ofMinutes(30), 2,
                Duration.ofMinutes(1), 1);
        LoadReport report = AlarmLoad.compute(Analysis.read(READER, WINDOW, NOW), params);
        // The one-hour window yields six buckets, and the first constructor argument is ten
        // minutes.
        assertEquals(6, report.buckets().size());
        // All three activations, at 10, 40 and 50 s, fall in the first bucket.
        assertEquals(3, report.buckets().getFirst().activations());
        assertTrue(report.reconciliation().balanced());
        assertEquals(3, report.totals().activations());
        LoadReport.BadActor actor = report.badActors().getFirst();
        // A owns every in-window activation, so its share is 100.0.
        assertEquals(List.of(A, 3L, 100.0), List.of(actor.alarmId(), actor.activations(), actor.share()));
        assertEquals(1, report.chatteringCount());
        // A's three activations span 40 s, which fits inside the one-minute window given as the
        // seventh argument.
        assertEquals(3, report.chattering().getFirst().maxInWindow());
        // Only O2 and O3 are listed. OB is unacknowledged but already cleared.
        assertEquals(List.of(O2, O3), report.stale().stream().map(OccurrenceRecord::occurrenceId).toList());
        assertEquals(3, report.standingCount());
        assertEquals(List.of(new LoadReport.Flood("Plant", T0.plusSeconds(10), T0.plusSeconds(50), 3, 3)),
                report.floods());
        assertEquals(Duration.ofMinutes(1), params.chatterWindow());
        // The constructor rejects this combination, which has a one-second first duration, with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new LoadParams(Duration.ofSeconds(1), 10, 3, null, null, 10, null, 1));
    }

    @Test
    void exportsCsvAndJsonLines() throws Exception {
        Analysis analysis = Analysis.read(READER, WINDOW, NOW);
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // A limit of 100 exceeds the four occurrences, so every row is written and the result is
        // not truncated.
        JournalExport.Result all = JournalExport.occurrences(analysis.occurrences(), JournalExport.Format.CSV, 100, csv);
        // CSV rows are separated by CRLF.
        String[] lines = csv.toString(StandardCharsets.UTF_8).split("\r\n");
        assertEquals(new JournalExport.Result(4, false), all);
        assertEquals(String.join(",", JournalExport.OCCURRENCE_COLUMNS), lines[0]);
        // Row 2 is O1's, since row 1 is OB's. The empty field after the source path is the null
        // display path.
        assertTrue(lines[2].startsWith(O1 + "," + A + ",A,Plant/L1/A,,HIGH,"), lines[2]);

        ByteArrayOutputStream jsonl = new ByteArrayOutputStream();
        // A limit of 2 writes two transitions and then a trailer line that marks the output as
        // truncated.
        JournalExport.Result cut = JournalExport.transitions(READER, WINDOW, JournalExport.Format.JSONL, 2, jsonl);
        lines = jsonl.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals(new JournalExport.Result(2, true), cut);
        assertEquals(3, lines.length);
        assertTrue(lines[1].startsWith("{\"time\":\"" + T0.plusSeconds(10) + "\",\"seq\":2,\"kind\":\"ACTIVE\""), lines[1]);
        assertEquals("{\"truncated\":true,\"rows\":2}", lines[2]);
    }

    @Test
    void eventBudgetCutsTheHorizon() {
        // A budget of three events stops reading after the events at 5, 10 and 20 s, so the
        // horizon lands at 20 s.
        Coverage coverage = Analysis.read(READER, WINDOW, NOW, 3).coverage();
        assertTrue(coverage.truncated() && coverage.partial());
        assertEquals(T0.plusSeconds(20), coverage.horizon());
        assertEquals(List.of(new Coverage.Gap(T0.plusSeconds(20), WINDOW.to(), Coverage.Reason.TRUNCATED)),
                coverage.gaps());
        // The window reaches 60 s past NOW, and that tail is reported as NOT_HELD. Retention
        // starts a day before T0, so no gap opens at the start.
        Coverage future = JournalScan.retention(READER, AnalysisWindow.of(T0, NOW.plusSeconds(60)), NOW);
        assertEquals(List.of(new Coverage.Gap(NOW, NOW.plusSeconds(60), Coverage.Reason.NOT_HELD)), future.gaps());
    }
}
