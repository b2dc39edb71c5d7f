/*
 * Runs the alarm journal against a PostgreSQL server on loopback. The test first checks that a
 * journal resource with an unknown backend is rejected, then stores a valid one with 30-day
 * retention, drives the alarm active and clear, and reads both transitions back through
 * AlarmService.journal. It then appends one legacy event through the import service twice under
 * the same job id, expecting the second append to count as a duplicate. The finally block drops
 * the journal's schema whatever the outcome.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The alarm journal (alarms/journal resource, PostgreSQL on loopback) and the journal import that
 * the kernel's alarm migration calls.
 */
class JournalTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @TempDir
    Path dir;

    @Test
    void journalRecordsTransitionsAndTakesImports() throws Exception {
        // These JVM-wide properties are set before the Host is built and stay set for any later
        // test in the same JVM.
        System.setProperty("scadaops.history.jdbcUrl", URL);
        System.setProperty("scadaops.history.user", "postgres");
        UUID journalId = UUID.randomUUID();
        try (Host host = new Host(dir, List.of())) {
            // Rejected by the journal type's validation, so nothing is stored under this random
            // id.
            Failure bad = assertThrows(Failure.class, () -> host.put(AlarmsModule.JOURNAL_TYPE, UUID.randomUUID(),
                    "{\"name\":\"main\",\"backend\":\"FAST\"}"));
            assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
            // Written after prepare and before start. Its retention of 30 days is checked through
            // retainedFrom below.
            host.put(AlarmsModule.JOURNAL_TYPE, journalId, "{\"name\":\"main\",\"backend\":\"PLAIN\",\"retentionDays\":30}");
            host.start();
            host.level(60);
            host.await(() -> host.status() != null, "the alarm to go active");
            host.level(10);
            // The alarm was never acknowledged, so after the level drops to 10 it stays listed as
            // CLEAR_UNACKED instead of disappearing from status.
            host.await(() -> host.status().state() == AlarmState.CLEAR_UNACKED, "the alarm to clear");
            var alarms = host.service(AlarmsModule.SERVICE_KEY);
            // The window runs from two days back to one minute ahead with a limit of 100, which
            // also covers the legacy event dated one day back.
            JournalQuery query = new JournalQuery(Instant.now().minus(Duration.ofDays(2)), Instant.now().plusSeconds(60),
                    null, Set.of(), Set.of(), null, 100, true);
            host.await(() -> alarms.journal(Host.invocation(), query).events().size() >= 2, "the journal");
            assertEquals(List.of(AlarmEvent.Kind.ACTIVE, AlarmEvent.Kind.CLEAR),
                    alarms.journal(Host.invocation(), query).events().stream().map(AlarmEvent::kind).toList());

            AlarmJournalImport imports = host.service(AlarmsModule.IMPORT_KEY);
            Instant retained = imports.retainedFrom(Host.invocation());
            // With 30 days of retention, retainedFrom must lie more than 29 days back; the one-day
            // margin absorbs timing.
            assertTrue(retained.isBefore(Instant.now().minus(Duration.ofDays(29))));
            var legacy = new AlarmJournalImport.Event(UUID.randomUUID(), Instant.now().minus(Duration.ofDays(1)),
                    AlarmEvent.Kind.ACTIVE, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                    Host.PROVIDER, "legacy/pump", "Trip", null, AlarmPriority.HIGH, AlarmState.ACTIVE_UNACKED,
                    null, null, null, null, "legacy", "42");
            // A new event yields Result(1, 0). Sending the same event again under "job-1" yields
            // Result(0, 1), so a repeated import run adds no rows.
            assertEquals(new AlarmJournalImport.Result(1, 0), imports.append(Host.invocation(), "job-1", List.of(legacy)));
            assertEquals(new AlarmJournalImport.Result(0, 1), imports.append(Host.invocation(), "job-1", List.of(legacy)));
            var events = alarms.journal(Host.invocation(), query).events();
            // Two live transitions plus the one imported event.
            assertEquals(3, events.size());
            // getFirst is the imported event only if the journal returns the oldest events first,
            // since that event is a day older than the two live ones.
            assertTrue(Imported.marked(events.getFirst().properties()));
        } finally {
            // Runs even after a failed assertion. schemaFor derives the schema name from the
            // journal id, and CASCADE drops everything inside that schema.
            try (var c = DriverManager.getConnection(URL, "postgres", "");
                 var s = c.createStatement()) {
                s.execute("DROP SCHEMA IF EXISTS " + JournalConfig.schemaFor(journalId) + " CASCADE");
            }
        }
    }
}
