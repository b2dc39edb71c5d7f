/*
 * Moves stored samples for a job's signals and time range in three resumable ways: exporting them
 * into an archive file, importing an archive into the job's own store, and copying them into
 * another configured store. Export and copy both read through forEachPage, which walks the series
 * one after another with a keyset saved in the job cursor, while import scans archive lines
 * starting from the count already done. Every page or batch ends in run.checkpoint(), and
 * run.done, run.cursor and run.result carry all progress between restarts, so a resumed run
 * continues from the last checkpoint instead of starting over. A fresh export or copy first counts
 * the rows to be moved into run.total, and a fresh export also writes a manifest member before any
 * samples.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;
import com.rennerio.scadaops.sdk.history.HistoryOperations;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

final class HistoryTransferJobs {
    /**
     * Limit on the manifest text length in characters; startExport rejects a larger manifest
     * before any archive file is written.
     */
    private static final int MAX_MANIFEST = 1_000_000;

    /**
     * One stored sample as read by page: microsecond timestamp, its sub-microsecond remainder,
     * event id and encoded payload. key() reuses it with a null payload as the resume position.
     */
    record Row(Instant ts, short ns, java.util.UUID event, byte[] payload) {
    }

    /**
     * Receives each non-empty page of one series; export and copy pass different sinks to the same
     * paging loop.
     */
    @FunctionalInterface
    interface PageSink {
        void accept(HistoryMaintenanceJobs.Series series, List<Row> rows) throws IOException;
    }

    /**
     * Row limit per page query; a page that comes back this full makes forEachPage ask for
     * another.
     */
    private final int page;

    /**
     * Number of archive lines buffered during import before they are admitted and checkpointed.
     */
    private final int admitBatch;

    private final HistoryArchive archive;

    private final Supplier<Invocation> invocation;

    /**
     * Looks up a store by id for copy; a null answer is reported as NOT_FOUND.
     */
    private final Function<UUID, HistoryOperationsService.Store> stores;

    HistoryTransferJobs(int page, int admitBatch, HistoryArchive archive, Supplier<Invocation> invocation,
                        Function<UUID, HistoryOperationsService.Store> stores) {
        this.page = page;
        this.admitBatch = admitBatch;
        this.archive = archive;
        this.invocation = invocation;
        this.stores = stores;
    }

    /**
     * Only a fresh run creates the archive; a resumed run reads the archive name, its byte length
     * and per-signal counts back from the cursor and result, and appends after them. On success
     * the partial file is finished under the same name with the total row count.
     */
    HistoryOperations.JobResult export(HistoryJobRun run) throws IOException {
        SampleRange range = range(run);
        List<HistoryMaintenanceJobs.Series> series = series(run);
        if (run.fresh()) {
            startExport(run, series, range);
        }
        String name = HistoryOpsJson.string(run.cursor, "name");
        Path partial = archive.partial(name);
        Map<UUID, Long> perSignal = perSignal(run);
        try {
            forEachPage(run, series, range, (s, rows) -> {
                List<String> lines = new ArrayList<>(rows.size());
                for (Row row : rows) {
                    lines.add(line(s, row));
                }
                // Each page becomes one archive member appended at the byte length recorded so
                // far; the returned length is saved so the next page, or a resumed run, appends at
                // the right offset.
                long bytes = HistoryArchive.appendMember(partial, bytes(run), lines);
                run.cursor.put("bytes", bytes);
                count(run, perSignal, s.signal(), rows.size());
            });
            archive.finish(name, bytes(run), run.done);
        } catch (HistoryJobRun.Canceled canceled) {
            // A canceled export leaves no partial archive behind
            Files.deleteIfExists(partial);
            throw canceled;
        }
        run.result = new HistoryOperations.JobResult(run.done, perSignal, null, null, name);
        return run.result;
    }

    /**
     * Runs once per export: gathers series metadata, builds the manifest, writes it as the first
     * member at offset 0, then records the name, byte length and row total and checkpoints, so
     * later pages append after the manifest.
     */
    private void startExport(HistoryJobRun run, List<HistoryMaintenanceJobs.Series> series, SampleRange range) throws IOException {
        HistorySchema schema = run.store.provider().schema();
        Instant now = run.clock.instant();
        List<Map<String, Object>> signals = MaintenanceSql.transaction(
                run.store.provider(), HistoryJobRun.STEP_TIMEOUT, c -> manifestSignals(c, schema, series));
        String manifest = HistoryArchive.manifest(run.store.id(), range.from(), range.to(), signals, now);
        // The size check comes before naming or writing the archive, so an oversized request
        // leaves no file behind.
        if (manifest.length() > MAX_MANIFEST) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many signals for one archive; export fewer");
        }
        String name = HistoryArchive.newName("history", now);
        long bytes = HistoryArchive.appendMember(archive.partial(name), 0, List.of(manifest));
        countTotal(run, series, range);
        run.cursor.put("name", name);
        run.cursor.put("bytes", bytes);
        run.result = new HistoryOperations.JobResult(0L, null, null, null, name);
        run.checkpoint();
    }

    /**
     * Builds one manifest entry per series with its signal, provider id and every metadata
     * revision in revision order, issuing one query per series inside the caller's transaction.
     */
    private static List<Map<String, Object>> manifestSignals(Connection connection,
                                                             HistorySchema schema, List<HistoryMaintenanceJobs.Series> series) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (HistoryMaintenanceJobs.Series s : series) {
            List<Map<String, Object>> metadata = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT revision,type,unit FROM " + schema.table("series_metadata")
                            + " WHERE series_id=? ORDER BY revision")) {
                statement.setLong(1, s.id());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        metadata.add(HistoryOpsJson.object(
                                "revision", rows.getString(1), "type", rows.getString(2), "unit", rows.getString(3)));
                    }
                }
            }
            out.add(HistoryOpsJson.object(
                    "signal", s.signal(), "providerId", s.providerId(), "metadata", metadata));
        }
        return out;
    }

    private static String line(HistoryMaintenanceJobs.Series series, Row row) {
        // The payload is decoded only to learn the receive time and whether a source time exists;
        // the raw payload bytes go into the line unchanged.
        HistoryProvider.Point point = HistoryEncoding.decode(row.payload());
        return HistoryArchive.sampleLine(row.event(), series.signal(), point.sample().receiveTime(),
                point.sample().sourceTime() != null, row.payload());
    }

    private static long bytes(HistoryJobRun run) {
        return HistoryOpsJson.number(run.cursor, "bytes");
    }

    /**
     * Verifies the whole archive first and takes its row count as the job total, then admits lines
     * through one session on this job's own store. run.done counts lines already admitted, so a
     * resumed import scans past them.
     */
    HistoryOperations.JobResult importArchive(HistoryJobRun run) throws IOException {
        Path file = archive.file(run.job.params().archive());
        HistoryArchive.Verified verified = archive.verify(file);
        run.total = verified.rows();
        Map<UUID, Long> perSignal = perSignal(run);
        PostgresHistoryProvider target = run.store.provider();
        UUID session = target.open(invocation.get(), target.definition());
        try {
            // Shared with the scan callback: admitLines empties it after each batch, so it never
            // holds more than admitBatch lines.
            List<HistoryArchive.SampleLine> buffer = new ArrayList<>();
            try {
                // Resumes after the lines already admitted
                archive.scan(file, run.done, line -> {
                    buffer.add(line);
                    if (buffer.size() >= admitBatch) {
                        admitLines(run, target, session, buffer, perSignal);
                    }
                });
            } catch (UncheckedIOException failure) {
                // The scan callback cannot throw IOException directly, so it arrives wrapped;
                // unwrapping it here lets callers see the original IOException.
                throw failure.getCause();
            }
            // Flushes the tail shorter than admitBatch. The run.done == 0 case covers an archive
            // with no sample lines: admitLines then runs on an empty list, which admits nothing
            // but still records a zero result and checkpoints.
            if (!buffer.isEmpty() || run.done == 0) {
                admitLines(run, target, session, buffer, perSignal);
            }
        } finally {
            // The session is closed even when scanning or admitting fails.
            target.close(session);
        }
        return run.result;
    }

    /**
     * perSignal counts every line for its signal whether it was admitted or reported as a
     * duplicate, while record keeps those two apart in run.result.
     */
    private void admitLines(HistoryJobRun run, PostgresHistoryProvider target, UUID session,
                            List<HistoryArchive.SampleLine> lines, Map<UUID, Long> perSignal) {
        List<HistoryProvider.Point> points = new ArrayList<>(lines.size());
        for (HistoryArchive.SampleLine line : lines) {
            points.add(line.point());
        }
        long[] outcome = admit(target, session, points);
        for (HistoryArchive.SampleLine line : lines) {
            perSignal.merge(line.signal(), 1L, Long::sum);
        }
        record(run, perSignal, lines.size(), outcome);
        // Clearing matters because this is the same buffer the scan keeps filling; without it
        // every later batch would admit these lines again.
        lines.clear();
        run.checkpoint();
    }

    /**
     * Reads from this job's store and admits into the store named by the target id; a fresh run
     * counts the rows and starts rows and duplicates at zero so record can add to them.
     */
    HistoryOperations.JobResult copy(HistoryJobRun run) throws IOException {
        java.util.UUID targetId = run.job.params().targetStoreId();
        HistoryOperationsService.Store targetStore = stores.apply(targetId);
        if (targetStore == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "The target history store is not configured");
        }
        PostgresHistoryProvider target = targetStore.provider();
        SampleRange range = range(run);
        List<HistoryMaintenanceJobs.Series> series = series(run);
        if (run.fresh()) {
            countTotal(run, series, range);
            run.result = new HistoryOperations.JobResult(0L, null, 0L, null, null);
            run.checkpoint();
        }
        Map<java.util.UUID, Long> perSignal = perSignal(run);
        UUID session = target.open(invocation.get(), target.definition());
        try {
            forEachPage(run, series, range, (s, rows) -> {
                List<HistoryProvider.Point> points = new ArrayList<>(rows.size());
                for (Row row : rows) {
                    points.add(HistoryEncoding.decode(row.payload()));
                }
                long[] outcome = admit(target, session, points);
                // Counts rows read for this signal, including ones the target reports as
                // duplicates.
                perSignal.merge(s.signal(), (long) rows.size(), Long::sum);
                record(run, perSignal, rows.size(), outcome);
            });
        } finally {
            target.close(session);
        }
        return run.result;
    }

    /** Admits points in chunks of 4096, each split into batches of 256; returns {admitted, duplicates}. */
    private long[] admit(PostgresHistoryProvider target, UUID session, List<HistoryProvider.Point> points) {
        long[] outcome = new long[2];
        for (int start = 0; start < points.size(); start += 4096) {
            int end = Math.min(points.size(), start + 4096);
            List<List<HistoryProvider.Point>> batches = new ArrayList<>();
            for (int i = start; i < end; i += 256) {
                batches.add(points.subList(i, Math.min(end, i + 256)));
            }
            for (HistoryProvider.Receipt receipt : target.admitAll(invocation.get(), session, batches)) {
                outcome[0] += receipt.admitted();
                outcome[1] += receipt.duplicates();
            }
        }
        return outcome;
    }

    /**
     * run.done grows by the lines or rows processed, while result rows and duplicates add this
     * outcome to the previous totals, a null previous value counting as zero. Example: 100
     * admitted and 4 duplicates so far plus outcome {250, 6} gives 350 and 10. The archive name is
     * not carried into this result.
     */
    private static void record(HistoryJobRun run, Map<java.util.UUID, Long> perSignal, int processed, long[] outcome) {
        run.done += processed;
        long admitted = (run.result.rows() == null ? 0L : run.result.rows()) + outcome[0];
        long duplicates = (run.result.duplicates() == null ? 0L : run.result.duplicates()) + outcome[1];
        run.result = new HistoryOperations.JobResult(admitted, perSignal, duplicates, null, null);
    }

    /** Walks each series page by page with a (ts, ts_ns, event_id) keyset kept in the job cursor. */
    private void forEachPage(HistoryJobRun run, List<HistoryMaintenanceJobs.Series> series, SampleRange range,
                             PageSink sink) throws IOException {
        HistorySchema schema = run.store.provider().schema();
        long after = number(run, "series");
        for (HistoryMaintenanceJobs.Series s : series) {
            if (s.id() < after) {
                continue;
            }
            if (s.id() > after) {
                clearKey(run, s.id());
            }
            List<Row> rows;
            // A page shorter than the limit ends the series; after a full page one more query runs
            // and returns empty if nothing remains. With page 1000 and 2000 rows, that is two full
            // pages and an empty third query.
            do {
                Row key = key(run);
                rows = MaintenanceSql.transaction(run.store.provider(), HistoryJobRun.STEP_TIMEOUT,
                        c -> page(c, schema, s, range, key));
                if (rows.isEmpty()) {
                    break;
                }
                sink.accept(s, rows);
                // The key advances only after the sink has taken the page, so the checkpointed
                // cursor never lies past rows not yet handed on.
                Row last = rows.getLast();
                run.cursor.put("ts", last.ts().toString());
                run.cursor.put("ns", (long) last.ns());
                run.cursor.put("event", last.event().toString());
                run.checkpoint();
            } while (rows.size() >= page);
        }
    }

    /**
     * Marks a new series as current and drops its key so paging starts at the first row of that
     * series.
     */
    private static void clearKey(HistoryJobRun run, long series) {
        run.cursor.put("series", series);
        run.cursor.remove("ts");
        run.cursor.remove("ns");
        run.cursor.remove("event");
    }

    /**
     * No saved timestamp means no key, so page reads from the first row in range.
     */
    private static Row key(HistoryJobRun run) {
        Instant ts = HistoryOpsJson.instant(run.cursor, "ts");
        return ts == null ? null : new Row(ts, (short) number(run, "ns"),
                HistoryOpsJson.uuid(run.cursor, "event"), null);
    }

    private List<Row> page(Connection connection, HistorySchema schema, HistoryMaintenanceJobs.Series series,
                           SampleRange range, Row after) throws SQLException {
        // The tuple comparison uses the same column order as ORDER BY, so each page starts
        // strictly after the last row of the one before and that row is not returned again.
        String key = after == null ? "" : " AND (ts,ts_ns,event_id)>(?,?,?)";
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT ts,ts_ns,event_id,payload FROM " + schema.table("sample")
                        + " WHERE series_id=?" + range.sql() + key + " ORDER BY ts,ts_ns,event_id LIMIT ?")) {
            statement.setLong(1, series.id());
            // Parameter order is series id, range bounds, key, then limit. With both range bounds
            // set, bind fills 2..7 and returns 8, so the key takes 8, 9 and 10 and the limit 11;
            // without a key the limit takes 8.
            int index = range.bind(statement, 2);
            if (after != null) {
                HistoryJobLedger.bind(statement, index++, after.ts());
                statement.setShort(index++, after.ns());
                statement.setObject(index++, after.event());
            }
            statement.setInt(index, page);
            try (ResultSet rows = statement.executeQuery()) {
                List<Row> out = new ArrayList<>();
                while (rows.next()) {
                    out.add(new Row(HistoryJobLedger.instant(rows, "ts"), rows.getShort(2),
                            rows.getObject(3, java.util.UUID.class), rows.getBytes(4)));
                }
                return out;
            }
        }
    }

    private static SampleRange range(HistoryJobRun run) {
        return new SampleRange(run.job.params().from(), run.job.params().to());
    }

    private static List<HistoryMaintenanceJobs.Series> series(HistoryJobRun run) {
        HistorySchema schema = run.store.provider().schema();
        return MaintenanceSql.transaction(run.store.provider(), HistoryJobRun.STEP_TIMEOUT,
                c -> HistoryMaintenanceJobs.series(c, schema, run.job.params().signals()));
    }

    /**
     * Totals the rows to move across all series for progress, and sets "series" to 0 so
     * forEachPage clears the key for the first series it meets.
     */
    private static void countTotal(HistoryJobRun run, List<HistoryMaintenanceJobs.Series> series, SampleRange range) {
        HistorySchema schema = run.store.provider().schema();
        Map<UUID, Long> counts = MaintenanceSql.transaction(run.store.provider(), HistoryJobRun.STEP_TIMEOUT,
                c -> HistoryMaintenanceJobs.counts(c, schema, series, List.of(), range));
        run.total = HistoryMaintenanceJobs.sum(counts);
        run.cursor.put("series", 0L);
    }

    /**
     * Copies the counts from the last checkpointed result so a resumed run keeps adding to them;
     * LinkedHashMap keeps signals in first-seen order.
     */
    private static Map<UUID, Long> perSignal(HistoryJobRun run) {
        Map<UUID, Long> out = new LinkedHashMap<>();
        if (run.result.perSignal() != null) {
            out.putAll(run.result.perSignal());
        }
        return out;
    }

    /**
     * Used by export, where every row read is written, so result rows simply equal run.done and
     * the archive name stays in the result.
     */
    private static void count(HistoryJobRun run, Map<UUID, Long> perSignal, UUID signal, int rows) {
        perSignal.merge(signal, (long) rows, Long::sum);
        run.done += rows;
        run.result = new HistoryOperations.JobResult(run.done, perSignal, null, null,
                HistoryOpsJson.string(run.cursor, "name"));
    }

    /**
     * A missing cursor entry reads as 0.
     */
    private static long number(HistoryJobRun run, String key) {
        Long value = HistoryOpsJson.number(run.cursor, key);
        return value == null ? 0L : value;
    }
}
