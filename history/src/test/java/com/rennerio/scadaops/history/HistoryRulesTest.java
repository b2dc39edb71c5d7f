package com.rennerio.scadaops.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennerio.scadaops.lab.LabPolicy;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.history.HistoryOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** The rules the historian's jobs rest on: store settings, the Lab gate, the release check, the job JSON and archive files. */
class HistoryRulesTest {

    @Test
    void storeSettingsAndTheLabGate() {
        // Outside the Lab profile, a postgresql JDBC URL is accepted and a mysql one is refused
        // with INVALID_CONFIGURATION.
        var type = new HistorianModule.StoreType();
        type.validate("{\"name\":\"plant\",\"jdbcUrl\":\"jdbc:postgresql://127.0.0.1:5432/test\"}");
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> type.validate("{\"name\":\"plant\",\"jdbcUrl\":\"jdbc:mysql://db/plant\"}")).code());
        // Under the Lab profile, a store body without jdbcUrl validates, and one naming a
        // different database is refused with PERMISSION_DENIED.
        System.setProperty("scadaops.lab.profile", "true");
        System.setProperty("scadaops.lab.jdbcUrl", "jdbc:postgresql://127.0.0.1:5432/demo");
        System.setProperty("scadaops.lab.dbUser", "demo");
        try {
            type.validate("{\"name\":\"plant\"}");
            assertEquals(Failure.Code.PERMISSION_DENIED, assertThrows(Failure.class,
                    () -> type.validate("{\"name\":\"plant\",\"jdbcUrl\":\"jdbc:postgresql://127.0.0.1:5432/test\"}")).code());
            // requireDemoDatabase accepts the configured demo URL and user, and refuses another
            // URL with the same user.
            LabPolicy.requireDemoDatabase("jdbc:postgresql://127.0.0.1:5432/demo", "demo");
            assertEquals(Failure.Code.PERMISSION_DENIED, assertThrows(Failure.class,
                    () -> LabPolicy.requireDemoDatabase("jdbc:postgresql://127.0.0.1:5432/test", "demo")).code());
        } finally {
            // Cleared in finally so the Lab profile cannot leak into other tests in the same JVM.
            System.clearProperty("scadaops.lab.profile");
            System.clearProperty("scadaops.lab.jdbcUrl");
            System.clearProperty("scadaops.lab.dbUser");
        }
    }

    @Test
    void aPostgresqlOtherThan18IsRefused() {
        // The loopback PostgreSQL of the build machine (BUILD.md) is release 15.
        String url = "jdbc:postgresql://127.0.0.1:5432/test";
        UUID store = UUID.randomUUID();
        // Destination and provider both use the per-store schema from schemaFor, as the module
        // would build them.
        var destination = HistoryConfig.destination(store, url, HistoryConfig.schemaFor(store));
        var provider = new PostgresHistoryProvider(destination, new PostgresHistoryProvider.Settings(url, "postgres", "",
                HistoryConfig.schemaFor(store), Duration.ofSeconds(5), 4, 4, Duration.ofMinutes(1)), Clock.systemUTC());
        try {
            var invocation = new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(30), () -> false);
            // open refuses the server release with UNSUPPORTED instead of opening a session.
            assertEquals(Failure.Code.UNSUPPORTED,
                    assertThrows(Failure.class, () -> provider.open(invocation, destination)).code());
        } finally {
            // Closed in finally so the provider's resources are released even when the assertion
            // fails.
            provider.close();
        }
    }

    @Test
    void aRollupTrendKeepsItsPointBudget() {
        // From half past a minute the rollup origin moves back to the whole minute, and the
        // buckets still number at most maxPoints.
        Instant from = Instant.parse("2026-01-01T00:00:30Z"), to = from.plus(Duration.ofMinutes(3000));
        // Over 3000 minutes with a 3000-point budget, the planner picks the one-minute continuous
        // aggregate.
        var plan = TrendPlanner.plan(from, to, 3000, false, true);
        assertEquals(TrendPlanner.CAGG_1M, plan.source());
        // Counts buckets from the plan's origin to `to` by ceiling division. The origin moves back
        // 30 s, so the range becomes 3000.5 minutes. With 60 s buckets that gives 3001, so the
        // assertion holds only if the plan widened its bucket.
        long buckets = (TrendPlanner.rangeMicros(plan.origin(), to) + plan.bucketMicros() - 1) / plan.bucketMicros();
        assertTrue(buckets <= 3000, buckets + " buckets");
    }

    @Test
    void jobResultsRoundTripThroughTheLedgerJson() {
        var result = new HistoryOperations.JobResult(4L, Map.of(UUID.randomUUID(), 4L), 1L, null, "history-1.ndjson.gz");
        // A result written to ledger JSON and read back equals the original, including the
        // per-signal row map and archive name.
        assertEquals(result, HistoryJobLedger.result(HistoryJobLedger.result(result)));
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> HistoryJobLedger.result("{\"rows\":1.5}")).code());
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> HistoryArchive.manifest("{\"format\":")).code());
    }

    @Test
    void anOverlongArchiveLineFailsBeforeItIsReadWhole() throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var gzip = new GZIPOutputStream(bytes)) {
            // One line of MAX_LINE + 1 MiB bytes with no newline, so the whole payload is a single
            // line.
            gzip.write("a".repeat(HistoryArchive.MAX_LINE + (1 << 20)).getBytes(StandardCharsets.UTF_8));
        }
        // The upload is cut off where the line is already far past MAX_LINE.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 100);
        var archive = new HistoryArchive(Files.createTempDirectory("archives"));
        // The upload fails with the line-length message, not with an error about the cut gzip
        // stream, so the length is checked while reading and before the stream ends.
        assertEquals("An archive line is too long", assertThrows(Failure.class,
                () -> archive.store(new ByteArrayInputStream(cut), Instant.now())).getMessage());
    }

    @Test
    void aRefusedUploadLeavesNoFileOpen() throws Exception {
        var archive = new HistoryArchive(Files.createTempDirectory("archives"));
        long open;
        // Counts entries under /proc/self/fd, which exists only on Linux. Both listings include
        // their own directory handle, so the two counts compare like for like.
        try (var files = Files.list(Path.of("/proc/self/fd"))) {
            open = files.count();
        }
        // Three bytes strings that are not gzip are refused. An unchanged descriptor count
        // afterwards shows each refusal closed every file it opened.
        for (int i = 0; i < 3; i++) {
            assertThrows(Failure.class, () -> archive.store(new ByteArrayInputStream(
                    "not gzip".getBytes(StandardCharsets.UTF_8)), Instant.now()));
        }
        try (var files = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(open, files.count());
        }
    }
}
