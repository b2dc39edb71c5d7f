/*
 * Reports how the history `sample` table is stored in PostgreSQL, either as TimescaleDB chunks or
 * as per-day buckets of a plain table, and previews what a retention cutoff would remove.
 * `partitions` picks `chunkPartitions` or `dayPartitions` by the `timescale` flag fixed at
 * construction, then adds the bucket range of the `sample_1m` rollup. `previewRetention` counts
 * the partitions, rows and oldest surviving timestamps for a given `now` and retention. `signals`
 * pages per-series summaries with a numeric cursor. Every method runs on a caller-supplied
 * `Connection` that is never closed here, while each statement and result set is closed by
 * try-with-resources.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.history.HistoryOperations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no per-call state beyond the schema helper, the raw schema name and the storage mode, so
 * one instance can serve many calls and connections.
 */
final class HistoryStorageInfo {
    private static final Duration DAY = Duration.ofDays(1);
    private final HistorySchema schema;
    private final String schemaName;
    private final boolean timescale;

    /**
     * `relation()` double-quotes both parts, e.g. schema `h` and name `c1` give `"h"."c1"`, so
     * mixed-case or reserved names stay intact.
     */
    record Chunk(String schema, String name, Instant from, Instant to, boolean compressed) {
        String relation() {
            return "\"" + schema + "\".\"" + name + "\"";
        }
    }

    HistoryStorageInfo(PostgresHistoryProvider provider, boolean timescale) {
        this.schema = provider.schema();
        // Kept as plain text because it is compared with `hypertable_schema` in the information
        // view, whereas `schema.table(...)` yields names to splice into SQL.
        this.schemaName = provider.settings().schema();
        this.timescale = timescale;
    }

    HistoryOperations.Partitions partitions(Connection connection) throws SQLException {
        var partitions = timescale ? chunkPartitions(connection) : dayPartitions(connection);
        var rollupRange = rollupRange(connection);
        // Both rollup bounds are null when there is no rollup, because `rollupRange` then returns
        // an empty two-element array.
        return new HistoryOperations.Partitions(
                timescale ? "TIMESCALE" : "PLAIN", partitions, rollupRange[0], rollupRange[1]);
    }

    /**
     * `where` is appended verbatim after the hypertable filter, so it must be empty or start with
     * " AND". Results are ordered by `range_start`, which `previewRetention` relies on when it
     * takes the last dropped chunk.
     */
    List<Chunk> chunks(Connection connection, String where) throws SQLException {
        try (var statement = connection.prepareStatement("""
                SELECT chunk_schema,chunk_name,range_start,range_end,is_compressed
                  FROM timescaledb_information.chunks
                 WHERE hypertable_schema=? AND hypertable_name='sample'
                """ + where + " ORDER BY range_start")) {
            statement.setString(1, schemaName);
            try (var rows = statement.executeQuery()) {
                var out = new ArrayList<Chunk>();
                while (rows.next()) out.add(new Chunk(rows.getString(1), rows.getString(2),
                        HistoryJobLedger.instant(rows, "range_start"), HistoryJobLedger.instant(rows, "range_end"),
                        rows.getBoolean(5)));
                return out;
            }
        }
    }

    private List<HistoryOperations.Partition> chunkPartitions(Connection connection) throws SQLException {
        // Total bytes per chunk, keyed by chunk name so they can be matched to the chunk list
        // below.
        var total = sizes(connection, "SELECT chunk_name,total_bytes FROM chunks_detailed_size(?::regclass)");
        var compression = compressionSizes(connection);
        var out = new ArrayList<HistoryOperations.Partition>();
        for (var chunk : chunks(connection, "")) {
            // One count query per chunk over the half-open range [from, to).
            long rows = count(connection, chunk.from(), chunk.to());
            var compressed = compression.get(chunk.name());
            // A chunk flagged compressed but missing from the compression stats falls back to its
            // total size and is reported as uncompressed.
            if (chunk.compressed() && compressed != null)
                out.add(new HistoryOperations.Partition(chunk.from(), chunk.to(), rows,
                        compressed[0], compressed[1], true));
            else out.add(new HistoryOperations.Partition(chunk.from(), chunk.to(), rows,
                    total.getOrDefault(chunk.name(), 0L), null, false));
        }
        return out;
    }

    /**
     * The SQL must have exactly one placeholder, which is bound to the `sample` table name and
     * cast to `regclass`. A repeated name keeps the last value.
     */
    private Map<String, Long> sizes(Connection connection, String sql) throws SQLException {
        var out = new HashMap<String, Long>();
        try (var statement = connection.prepareStatement(sql)) {
            statement.setString(1, schema.table("sample"));
            try (var rows = statement.executeQuery()) {
                while (rows.next()) out.put(rows.getString(1), rows.getLong(2));
            }
        }
        return out;
    }

    /**
     * Only chunks whose status is 'Compressed' are kept, each as {bytes before, bytes after}
     * compression.
     */
    private Map<String, long[]> compressionSizes(Connection connection) throws SQLException {
        var out = new HashMap<String, long[]>();
        try (var statement = connection.prepareStatement("""
                SELECT chunk_name,before_compression_total_bytes,after_compression_total_bytes
                  FROM chunk_compression_stats(?::regclass)
                 WHERE compression_status='Compressed'
                """)) {
            statement.setString(1, schema.table("sample"));
            try (var rows = statement.executeQuery()) {
                while (rows.next()) out.put(rows.getString(1), new long[] {
                    rows.getLong(2), rows.getLong(3)
                });
            }
        }
        return out;
    }

    /**
     * Without chunks, rows are grouped into UTC-midnight days, and the table's total size is split
     * across the days in proportion to their row counts.
     */
    private List<HistoryOperations.Partition> dayPartitions(Connection connection) throws SQLException {
        var days = new ArrayList<Instant>();
        var counts = new ArrayList<Long>();
        long all = 0;
        try (var statement = connection.createStatement(); var rows = statement.executeQuery("""
                SELECT date_bin('1 day',ts,timestamptz '2000-01-01 00:00:00+00') AS day,count(*)
                  FROM\s""" + schema.table("sample") + " GROUP BY 1 ORDER BY 1")) {
            while (rows.next()) {
                days.add(HistoryJobLedger.instant(rows, "day"));
                counts.add(rows.getLong(2));
                all += rows.getLong(2);
            }
        }
        // `pg_total_relation_size` includes indexes and TOAST, so the shares below cover those
        // too.
        long bytes = relationBytes(connection);
        var out = new ArrayList<HistoryOperations.Partition>();
        for (int i = 0; i < days.size(); i++) {
            // Each share is rounded on its own, so the shares need not add up to `bytes`. For
            // example, 1000 bytes over counts 1, 1 and 1 gives 333 each, which totals 999.
            long share = all == 0 ? 0 : Math.round((double) bytes * counts.get(i) / all);
            out.add(new HistoryOperations.Partition(
                    days.get(i), days.get(i).plus(DAY), counts.get(i), share, null, false));
        }
        return out;
    }

    private long relationBytes(Connection connection) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT pg_total_relation_size(?::regclass)")) {
            statement.setString(1, schema.table("sample"));
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /**
     * Returns {min, max} of the rollup buckets, or two nulls unless TimescaleDB is in use and
     * `schema.rollup` reports a rollup.
     */
    private Instant[] rollupRange(Connection connection) throws SQLException {
        if (!timescale || !schema.rollup(connection)) return new Instant[2];
        try (var statement = connection.createStatement();
                var rows = statement.executeQuery(
                        "SELECT min(bucket) AS low,max(bucket) AS high FROM "
                                + schema.table("sample_1m"))) {
            // An aggregate without GROUP BY always yields one row, so the result of `next()` is
            // not checked.
            rows.next();
            return new Instant[] { HistoryJobLedger.instant(rows, "low"), HistoryJobLedger.instant(rows, "high") };
        }
    }

    /**
     * A null `retention` means nothing is dropped from `sample`: zero partitions and rows, and
     * `oldestKept` is the oldest sample overall.
     */
    HistoryOperations.RetentionPreview previewRetention(
            Connection connection, Instant now, Duration retention, Duration rollupRetention)
            throws SQLException {
        int partitions = 0;
        Instant boundary = null;
        if (retention != null) {
            var cutoff = now.minus(retention);
            if (timescale) {
                // The cutoff is inlined with `literal` because `chunks` takes its extra condition
                // as text and binds only the schema parameter. Only chunks that end at or before
                // the cutoff are counted.
                var dropped = chunks(connection, " AND range_end<=" + literal(cutoff));
                partitions = dropped.size();
                // Rows are later counted up to the end of the last dropped chunk, not up to the
                // cutoff itself.
                if (!dropped.isEmpty()) boundary = dropped.getLast().to();
            } else {
                partitions = wholeDaysBefore(connection, cutoff);
                // On a plain table the row boundary is the exact cutoff, while `partitions` counts
                // only whole days.
                boundary = cutoff;
            }
        }
        // Uses half-open `ts < boundary`, matching the chunk and day ranges.
        long rows = boundary == null ? 0 : count(connection, null, boundary);
        var oldestKept = oldest(connection, "sample", "ts", boundary);
        // A null `rollupRetention` gives zero rollup rows, and the oldest bucket is taken over the
        // whole rollup.
        if (timescale && schema.rollup(connection)) {
            var rollupCut = rollupRetention == null ? null : now.minus(rollupRetention);
            long rollupRows = rollupCut == null ? 0 : rollupRows(connection, rollupCut);
            return new HistoryOperations.RetentionPreview(partitions, rows, oldestKept, rollupRows,
                    oldest(connection, "sample_1m", "bucket", rollupCut));
        }
        return new HistoryOperations.RetentionPreview(partitions, rows, oldestKept, null, null);

    }

    /**
     * The cutoff is first binned down to its UTC midnight. For example, a cutoff at 15:00 counts
     * only days before that day, so the partly expired day is not included.
     */
    private int wholeDaysBefore(Connection connection, Instant cutoff) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT count(DISTINCT date_bin('1 day',ts,timestamptz '2000-01-01 00:00:00+00')) FROM "
                + schema.table("sample")
                + " WHERE ts<date_bin('1 day',?::timestamptz,timestamptz '2000-01-01 00:00:00+00')"
        )) {
            HistoryJobLedger.bind(statement, 1, cutoff);
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    /**
     * Strict `bucket < cutoff`, so a bucket that starts exactly at the cutoff is kept.
     */
    private long rollupRows(Connection connection, Instant cutoff) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT count(*) FROM " + schema.table("sample_1m") + " WHERE bucket<?")) {
            HistoryJobLedger.bind(statement, 1, cutoff);
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /**
     * `relation` and `column` are concatenated into the SQL, and callers pass only fixed names. A
     * null `from` takes the minimum over the whole relation.
     */
    private Instant oldest(Connection connection, String relation, String column, Instant from)
            throws SQLException {
        var where = from == null ? "" : " WHERE " + column + ">=?";
        try (var statement = connection.prepareStatement(
                "SELECT min(" + column + ") AS oldest FROM " + schema.table(relation) + where)) {
            if (from != null) HistoryJobLedger.bind(statement, 1, from);
            try (var rows = statement.executeQuery()) {
                rows.next();
                return HistoryJobLedger.instant(rows, "oldest");
            }
        }

    }

    /**
     * `WHERE true` lets each optional bound be appended with AND. Parameters are bound in the same
     * order as the clauses: `from` first, then `to`.
     */
    long count(Connection connection, Instant from, Instant to) throws SQLException {
        var where = (from == null ? "" : " AND ts>=?") + (to == null ? "" : " AND ts<?");
        try (var statement = connection.prepareStatement(
                "SELECT count(*) FROM " + schema.table("sample") + " WHERE true" + where)) {
            int index = 1;
            if (from != null) HistoryJobLedger.bind(statement, index++, from);
            if (to != null) HistoryJobLedger.bind(statement, index, to);
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /**
     * `Instant.toString` gives ISO-8601 in UTC with a trailing Z, which PostgreSQL reads as an
     * absolute timestamptz.
     */
    static String literal(Instant instant) {
        return "'" + instant + "'::timestamptz";
    }

    /**
     * Keyset paging on `series_id`: each series gets a lateral count and min/max of its samples. A
     * non-empty `filter` restricts results to those signal UUIDs, passed as one uuid array.
     */
    HistoryOperations.SignalPage signals(Connection connection, List<UUID> filter, String cursor, int limit)
            throws SQLException {
        long after = cursorValue(cursor);
        var restrict = filter.isEmpty() ? "" : " AND r.signal=ANY(?)";
        try (var statement = connection.prepareStatement(
                "SELECT r.series_id,r.signal,r.source_provider,x.n,x.low,x.high,r.path FROM "
                + schema.table("series")
                + " r CROSS JOIN LATERAL (SELECT count(*) AS n,min(ts) AS low,max(ts) AS high FROM "
                + schema.table("sample") + " s WHERE s.series_id=r.series_id) x WHERE r.series_id>?" + restrict
                + " ORDER BY r.series_id LIMIT ?"
        )) {
            int index = 1;
            statement.setLong(index++, after);
            if (!filter.isEmpty())
                statement.setArray(index++, connection.createArrayOf("uuid", filter.toArray()));
            // One row more than `limit` is fetched only to tell whether another page exists.
            statement.setInt(index, limit + 1);
            return signalPage(statement.executeQuery(), limit);
        }
    }

    private static HistoryOperations.SignalPage signalPage(ResultSet rows, int limit) throws SQLException {
        // Closes the result set received from the caller.
        try (rows) {
            var out = new ArrayList<HistoryOperations.SignalSummary>();
            long last = 0;
            boolean more = false;
            while (rows.next()) {
                // For example, with limit 2 and ids 5, 7 and 9, ids 5 and 7 are returned with
                // cursor "7", and the next call resumes at `series_id > 7`.
                if (out.size() == limit) {
                    more = true;
                    break;
                }
                last = rows.getLong(1);
                out.add(new HistoryOperations.SignalSummary(rows.getObject(2, UUID.class),
                        rows.getObject(3, UUID.class), rows.getLong(4), HistoryJobLedger.instant(rows, "low"),
                        HistoryJobLedger.instant(rows, "high"), rows.getString(7)));
            }
            return new HistoryOperations.SignalPage(out, more ? Long.toString(last) : null);
        }
    }

    /**
     * A null or empty cursor starts at 0, so the first page covers every series_id above 0. Text
     * that is not a number throws the exception built by `Json.invalid`.
     */
    private static long cursorValue(String cursor) {
        if (cursor == null || cursor.isEmpty()) return 0;
        try {
            return Long.parseLong(cursor);
        } catch (NumberFormatException invalid) {
            throw Json.invalid("Invalid signals cursor");
        }
    }
}
