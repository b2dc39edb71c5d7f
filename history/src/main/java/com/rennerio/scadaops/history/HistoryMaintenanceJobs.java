/*
 * Implements the history maintenance jobs: deleting samples of chosen signals within a time range,
 * enforcing retention, and compressing old chunks. Every job receives a HistoryJobRun and makes
 * its changes through run.step, so each batch commits together with updated done, total, result
 * and cursor. An interrupted job can then resume from the stored cursor. Deletes and row-based
 * retention remove at most batch rows per step and take the schema's exclusive lock in each step.
 * On TimescaleDB, retention drops whole chunks in one step and compression handles one chunk per
 * step.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.history.HistoryOperations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HistoryMaintenanceJobs {
    private static final System.Logger LOG = System.getLogger(HistoryMaintenanceJobs.class.getName());
    /**
     * Maximum rows removed per delete step; a step that removes fewer ends the loop for that
     * series or cutoff.
     */
    private final int batch;

    HistoryMaintenanceJobs(int batch) {
        this.batch = batch;
    }

    HistoryOperations.JobResult delete(HistoryJobRun run, boolean timescale) {
        var schema = run.store.provider().schema();
        var range = new SampleRange(run.job.params().from(), run.job.params().to());
        var requested = run.job.params().signals();
        // Series are read again on every call, including resumed ones, in series_id order.
        var series = MaintenanceSql.transaction(run.store.provider(), HistoryJobRun.STEP_TIMEOUT,
                connection -> series(connection, schema, requested));
        // Only a run with no stored cursor counts first, so a resumed run keeps the totals and
        // per-signal figures it already had.
        if (run.fresh()) {
            countFirst(run, series, requested, range);
        }
        // A dry run stops after counting; its result holds the counts that would be deleted.
        if (run.job.dryRun()) {
            return run.result;
        }
        var deleted = perSignal(run, requested);
        // The cursor holds the first series id still to process, and lower ids are finished.
        // Example: cursor 42 skips ids 17 and 41 and resumes at 42.
        long after = HistoryOpsJson.number(run.cursor, "series") == null
                ? 0L : HistoryOpsJson.number(run.cursor, "series").longValue();
        for (var current : series) {
            if (current.id() >= after) {
                deleteSeries(run, current, range, deleted);
            }
        }
        // The refresh runs after all series, so the rollup reflects every deletion in the range.
        refreshRollup(run, timescale, range);
        return run.result;
    }

    HistoryOperations.JobResult retention(HistoryJobRun run, boolean timescale) {
        var storage = run.store.provider().settings().storage();
        // Without a configured retention nothing is removed, and the job reports zero rows.
        if (storage.retention() == null) {
            return new HistoryOperations.JobResult(0L, null, null, 0L, null);
        }
        return timescale ? dropChunks(run, storage) : retentionDeletes(run, storage.retention());
    }

    HistoryOperations.JobResult compress(HistoryJobRun run) {
        var compressAfter = run.store.provider().settings().storage().compressAfter();
        var cutoff = run.clock.instant().minus(compressAfter);
        var info = new HistoryStorageInfo(run.store.provider(), true);
        var pending = MaintenanceSql.transaction(run.store.provider(), HistoryJobRun.STEP_TIMEOUT,
                connection -> info.chunks(connection, " AND NOT is_compressed AND range_end<="
                        + HistoryStorageInfo.literal(cutoff)));
        // On resume, done already counts chunks compressed earlier, which the NOT is_compressed
        // filter leaves out of pending, so total stays done plus what remains. Example: 3 done and
        // 5 pending gives a total of 8.
        run.total = run.done + pending.size();
        for (var chunk : pending) {
            run.step(connection -> {
                // With if_not_compressed, a chunk compressed in the meantime is a no-op rather
                // than an error.
                try (var statement = connection.prepareStatement(
                        "SELECT compress_chunk(?::regclass,if_not_compressed=>true)")) {
                    statement.setString(1, chunk.relation());
                    statement.execute();
                }
                run.done++;
                run.result = new HistoryOperations.JobResult(null, null, null, run.done, null);
                return null;
            });
        }
        // No step ran, so the result is set here; otherwise it would keep whatever the ledger
        // entry held.
        if (pending.isEmpty()) {
            run.result = new HistoryOperations.JobResult(null, null, null, run.done, null);
        }
        return run.result;
    }

    private void countFirst(HistoryJobRun run, List<Series> series, List<UUID> requested, SampleRange range) {
        var schema = run.store.provider().schema();
        var counts = MaintenanceSql.transaction(run.store.provider(), HistoryJobRun.STEP_TIMEOUT,
                connection -> counts(connection, schema, series, requested, range));
        // The total counts in-range samples over all matched series, and the deletion steps move
        // done toward it.
        run.total = sum(counts);
        // Storing a cursor makes later calls non-fresh, so counting happens once per job.
        run.cursor.put("series", 0L);
        if (run.job.dryRun()) {
            run.done = run.total;
            run.result = new HistoryOperations.JobResult(run.total, counts, null, null, null);
        } else {
            // Every counted signal starts at zero deleted, so the first result already lists them
            // all.
            var zeros = new LinkedHashMap<UUID, Long>();
            for (var signal : counts.keySet()) {
                zeros.put(signal, 0L);
            }
            run.result = new HistoryOperations.JobResult(0L, zeros, null, null, null);
        }
        // Persists total, result and cursor before any deletion step.
        run.checkpoint();
    }

    /**
     * Starts from the per-signal counts already recorded, so a resumed run keeps adding to them,
     * and adds zero for requested signals missing there.
     */
    private static Map<UUID, Long> perSignal(HistoryJobRun run, List<UUID> requested) {
        var map = new LinkedHashMap<UUID, Long>();
        if (run.result.perSignal() != null) {
            map.putAll(run.result.perSignal());
        }
        for (var signal : requested) {
            map.putIfAbsent(signal, 0L);
        }
        return map;
    }

    private void deleteSeries(HistoryJobRun run, Series current, SampleRange range, Map<UUID, Long> deleted) {
        var schema = run.store.provider().schema();
        // The inner select picks up to batch keys of this series within the range; deleting by
        // those keys bounds the size of each step.
        var sql = "DELETE FROM " + schema.table("sample")
                + " WHERE series_id=? AND (ts,event_id) IN (SELECT ts,event_id FROM "
                + schema.table("sample") + " WHERE series_id=?" + range.sql() + " LIMIT ?)";
        // Seeded with batch so the loop runs at least once. Example with batch 1000: 2500 rows go
        // as 1000, 1000 and 500, and the 500 ends the loop; exactly 2000 rows need a third step
        // that deletes 0.
        long[] removed = {batch};
        while (removed[0] >= batch) {
            // Set before each step so a resume restarts this series, whose remaining rows still
            // match.
            run.cursor.put("series", current.id());
            run.step(connection -> {
                // Each batch takes the schema-wide exclusive lock within its own step transaction.
                HistoryJobLedger.lockExclusively(connection, run.schemaName());
                try (var statement = connection.prepareStatement(sql)) {
                    statement.setLong(1, current.id());
                    statement.setLong(2, current.id());
                    // bind fills the range parameters from index 3 and returns the next free
                    // index, which receives the LIMIT.
                    int next = range.bind(statement, 3);
                    statement.setInt(next, batch);
                    removed[0] = statement.executeUpdate();
                }
                deleted.merge(current.signal(), removed[0], Long::sum);
                run.done += removed[0];
                run.result = new HistoryOperations.JobResult(run.done, deleted, null, null, null);
                return null;
            });
        }
        // Marks the series as finished, so a resume from here skips it.
        run.cursor.put("series", current.id() + 1);
    }

    private static void refreshRollup(HistoryJobRun run, boolean timescale, SampleRange range) {
        // A refresh happens only on TimescaleDB and only when the range has both bounds.
        if (!timescale || range.from() == null || range.to() == null) {
            return;
        }
        // The window widens to whole minutes that cover the range. Example: 10:02:30 to 10:05:10
        // refreshes 10:02:00 to 10:06:00.
        var from = range.from().truncatedTo(ChronoUnit.MINUTES);
        var to = range.to().truncatedTo(ChronoUnit.MINUTES).plus(Duration.ofMinutes(1));
        try {
            // The refresh runs in its own autocommit session, outside the step transactions.
            MaintenanceSql.autocommit(run.store.provider(), HistoryJobRun.STEP_TIMEOUT, connection -> {
                // Skips the refresh when the schema reports no rollup on this connection.
                if (!run.store.provider().schema().rollup(connection)) {
                    return null;
                }
                try (var statement = connection.prepareStatement(
                        "CALL refresh_continuous_aggregate(?::regclass,?,?)")) {
                    statement.setString(1, run.store.provider().schema().table("sample_1m"));
                    HistoryJobLedger.bind(statement, 2, from);
                    HistoryJobLedger.bind(statement, 3, to);
                    statement.execute();
                }
                return null;
            });
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "History rollup refresh after deletion failed; it catches up with the refresh policy", failure);
        }
    }

    private HistoryOperations.JobResult dropChunks(HistoryJobRun run, PostgresHistoryProvider.Storage storage) {
        // now is read once, so the sample and rollup cutoffs come from the same instant.
        var now = run.clock.instant();
        var info = new HistoryStorageInfo(run.store.provider(), true);
        run.step(connection -> {
            HistoryJobLedger.lockExclusively(connection, run.schemaName());
            var cutoff = now.minus(storage.retention());
            var dropped = info.chunks(connection, " AND range_end<=" + HistoryStorageInfo.literal(cutoff));
            // Rows are counted up to the end of the last droppable chunk before the drop; with no
            // chunk due, the count is zero.
            var rows = dropped.isEmpty() ? 0L : info.count(connection, null, dropped.getLast().to());
            var removed = drop(connection, run.store.provider().schema().table("sample"), cutoff);
            if (storage.rollupRetention() != null && run.store.provider().schema().rollup(connection)) {
                drop(connection, run.store.provider().schema().table("sample_1m"),
                        now.minus(storage.rollupRetention()));
            }
            // Everything happens in one step, so done and total both equal the row count; the
            // fourth result field carries the number of sample chunks dropped.
            run.done = rows;
            run.total = rows;
            run.result = new HistoryOperations.JobResult(rows, null, null, removed, null);
            return null;
        });
        return run.result;
    }

    private static long drop(Connection connection, String relation, Instant olderThan) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT count(*) FROM drop_chunks(?::regclass,older_than=>?::timestamptz)")) {
            statement.setString(1, relation);
            HistoryJobLedger.bind(statement, 2, olderThan);
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    private HistoryOperations.JobResult retentionDeletes(HistoryJobRun run, Duration retention) {
        // The cutoff is fixed on the first call and kept in the cursor, so a resumed run deletes
        // up to the same instant instead of a later one.
        var cutoff = HistoryOpsJson.instant(run.cursor, "cutoff");
        if (cutoff == null) {
            cutoff = run.clock.instant().minus(retention);
            run.cursor.put("cutoff", cutoff.toString());
        }
        var table = run.store.provider().schema().table("sample");
        // Unlike delete, this spans all series and picks up to batch keys older than the cutoff
        // per step.
        var sql = "DELETE FROM " + table + " WHERE (series_id,ts,event_id) IN (SELECT series_id,ts,event_id FROM "
                + table + " WHERE ts<? LIMIT ?)";
        // An effectively final copy that the step lambda can capture.
        var bound = cutoff;
        long[] removed = {batch};
        // Same batch loop as deleteSeries: a step removing fewer than batch rows is the last one.
        while (removed[0] >= batch) {
            run.step(connection -> {
                HistoryJobLedger.lockExclusively(connection, run.schemaName());
                try (var statement = connection.prepareStatement(sql)) {
                    HistoryJobLedger.bind(statement, 1, bound);
                    statement.setInt(2, batch);
                    removed[0] = statement.executeUpdate();
                }
                run.done += removed[0];
                run.result = new HistoryOperations.JobResult(run.done, null, null, null, null);
                return null;
            });
        }
        return run.result;
    }

    static List<Series> series(Connection connection, HistorySchema schema, List<UUID> signals) throws SQLException {
        // An empty signal list selects every series; the ordering by series_id is what the delete
        // cursor relies on.
        var where = signals.isEmpty() ? "" : " WHERE signal=ANY(?)";
        try (var statement = connection.prepareStatement(
                "SELECT series_id,signal,source_provider FROM " + schema.table("series") + where
                        + " ORDER BY series_id")) {
            if (!signals.isEmpty()) {
                statement.setArray(1, connection.createArrayOf("uuid", signals.toArray()));
            }
            try (var rows = statement.executeQuery()) {
                var out = new ArrayList<Series>();
                while (rows.next()) {
                    out.add(new Series(rows.getLong(1), rows.getObject(2, UUID.class),
                            rows.getObject(3, UUID.class)));
                }
                return out;
            }
        }
    }

    static long count(Connection connection, HistorySchema schema, long series, SampleRange range) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT count(*) FROM " + schema.table("sample")
                + " WHERE series_id=?" + range.sql())) {
            statement.setLong(1, series);
            range.bind(statement, 2);
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    static Map<UUID, Long> counts(Connection connection, HistorySchema schema, List<Series> series,
            List<UUID> requested, SampleRange range) throws SQLException {
        var out = new LinkedHashMap<UUID, Long>();
        // Requested signals start at zero so they appear even without a series, and a signal with
        // several series sums their counts.
        for (var signal : requested) {
            out.put(signal, 0L);
        }
        for (var full : series) {
            out.merge(full.signal(), count(connection, schema, full.id(), range), Long::sum);
        }
        return out;
    }

    static long sum(Map<UUID, Long> counts) {
        long total = 0;
        for (long count : counts.values()) {
            total += count;
        }
        return total;
    }

    record Series(long id, UUID signal, UUID providerId) {
    }
}
