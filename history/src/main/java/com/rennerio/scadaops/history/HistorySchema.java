/*
 * Creates or upgrades a PostgreSQL history schema on the caller's connection. initialize first
 * decides whether TimescaleDB is usable, then creates the version, target, definition, series,
 * metadata, commit-log, job and sample tables. After that it either adds Timescale compression, a
 * one-minute continuous aggregate and policies, or leaves sample as a plain table. A singleton
 * version row decides between the current layout and a one-time migration of version 1 event rows.
 * That migration decodes the rows, streams them through COPY into a session temp table and inserts
 * them into sample one commit at a time. The savepoint used while installing the extension works
 * only inside a transaction block, so the caller must have a transaction open.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashMap;

import org.postgresql.PGConnection;

/**
 * Creates and migrates the dedicated PostgreSQL/Timescale history schema.
 */
final class HistorySchema {

    /**
     * Layout version written for fresh schemas; initialize accepts a stored 1, which it migrates,
     * or this value, and rejects anything else.
     */
    static final int VERSION = 2;
    private static final System.Logger LOG = System.getLogger(HistorySchema.class.getName());
    private final String schema;
    private final PostgresHistoryProvider.Storage storage;
    /**
     * Session-local staging table whose rows are cleared at commit; it has sample's columns except
     * commit_seq, plus ord and batch_no, and must exist in the session before copy runs.
     */
    static final String STAGE_DDL = "CREATE TEMP TABLE IF NOT EXISTS ih_history_stage(ord integer NOT NULL,batch_no integer NOT NULL,"
            + "series_id bigint NOT NULL,ts timestamptz NOT NULL,ts_ns smallint NOT NULL,receive_time timestamptz NOT NULL,"
            + "receive_ns smallint NOT NULL,source_known boolean NOT NULL,event_id uuid NOT NULL,value_f64 double precision,"
            + "value_text text,payload bytea NOT NULL,quality smallint NOT NULL,severity smallint NOT NULL,"
            + "origin_epoch uuid NOT NULL,origin_seq numeric(20,0) NOT NULL) ON COMMIT DELETE ROWS";
    /**
     * In COPY text format, fields are matched to this column list by position, so the lines passed
     * to copy must follow exactly this order.
     */
    static final String STAGE_COPY = "COPY ih_history_stage(ord,batch_no,series_id,ts,ts_ns,receive_time,receive_ns,"
            + "source_known,event_id,value_f64,value_text,payload,quality,severity,origin_epoch,origin_seq) FROM STDIN";

    /**
     * Result of initialize: TIMESCALE when sample is actually a hypertable, PLAIN otherwise.
     */
    enum Backend {
        TIMESCALE,
        PLAIN
    }

    HistorySchema(String schema, PostgresHistoryProvider.Storage storage) {
        this.schema = schema;
        this.storage = storage;
    }

    /**
     * Qualifies a relation by plain concatenation; the same string is used in DDL text and as a
     * regclass argument.
     */
    String table(String name) {
        return schema + "." + name;
    }

    Backend initialize(Connection connection) throws SQLException {
        // Runs before any DDL because it may install the extension, which create_hypertable needs
        // when sample is created below.
        var timescale = timescale(connection);
        try (var statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            statement.execute("CREATE TABLE IF NOT EXISTS " + table("ih_history_version")
                    + " (singleton boolean PRIMARY KEY CHECK(singleton),version integer NOT NULL)");
            // When the v1 event table is present, a first-time version row records 1 so the
            // migration runs; ON CONFLICT DO NOTHING keeps any row already stored.
            var legacyTables = exists(connection, "ih_history_event");
            statement.execute("INSERT INTO " + table("ih_history_version") + " VALUES(true,"
                    + (legacyTables ? 1 : VERSION) + ") ON CONFLICT DO NOTHING");
            int version;
            // The boolean primary key with CHECK(singleton) allows at most one row, and the insert
            // above guarantees there is one, so next() is not checked.
            try (var rows = statement.executeQuery("SELECT version FROM " + table("ih_history_version") + " WHERE singleton")) {
                rows.next();
                version = rows.getInt(1);
            }
            // For example, a stored version 3 stops initialization here before any further objects
            // are created.
            if (version != 1 && version != VERSION) {
                throw new Failure(Failure.Code.UNSUPPORTED, "Unsupported history schema version");
            }
            statement.execute("CREATE TABLE IF NOT EXISTS " + table("ih_history_target")
                    + " (target uuid PRIMARY KEY,commit_sequence bigint NOT NULL CHECK(commit_sequence>=0))");
            statement.execute("CREATE TABLE IF NOT EXISTS " + table("ih_history_definition")
                    + " (target uuid NOT NULL REFERENCES " + table("ih_history_target")
                    + ",revision text NOT NULL,body_json text NOT NULL,PRIMARY KEY(target,revision))");
            statement.execute("CREATE TABLE IF NOT EXISTS " + table("series")
                    + " (series_id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,target uuid NOT NULL REFERENCES "
                    + table("ih_history_target") + ",source_provider uuid NOT NULL,signal uuid NOT NULL,UNIQUE(target,source_provider,signal))");
            // Both helpers alter series, so they must run after its CREATE TABLE.
            receiveRowsFlag(connection, statement);
            pathColumn(connection, statement);
            statement.execute("CREATE TABLE IF NOT EXISTS " + table("series_metadata")
                    + " (series_id bigint NOT NULL REFERENCES " + table("series")
                    + ",revision text NOT NULL,type text NOT NULL,unit text,PRIMARY KEY(series_id,revision))");
            statement.execute("CREATE TABLE IF NOT EXISTS " + table("commit_log")
                    + " (target uuid NOT NULL,commit_seq bigint NOT NULL,target_revision text NOT NULL,"
                    + "committed_at timestamptz NOT NULL DEFAULT now(),admitted integer NOT NULL,PRIMARY KEY(target,commit_seq),"
                    + "FOREIGN KEY(target,target_revision) REFERENCES " + table("ih_history_definition") + "(target,revision))");
            statement.execute(HistoryJobLedger.ddl(table("ih_history_job")));
            // Only a newly created sample gets the hypertable conversion and indexes; an existing
            // table is left in its current form.
            var createdSampleTable = !exists(connection, "sample");
            if (createdSampleTable) {
                statement.execute("CREATE TABLE " + table("sample")
                        + " (series_id bigint NOT NULL,ts timestamptz NOT NULL,ts_ns smallint NOT NULL CHECK(ts_ns BETWEEN 0 AND 999),"
                        + "receive_time timestamptz NOT NULL,receive_ns smallint NOT NULL CHECK(receive_ns BETWEEN 0 AND 999),"
                        + "source_known boolean NOT NULL,event_id uuid NOT NULL,value_f64 double precision,value_text text,"
                        + "payload bytea NOT NULL CHECK(octet_length(payload)<=4194304),"
                        + "quality smallint NOT NULL,severity smallint NOT NULL CHECK(severity BETWEEN 0 AND 2),"
                        + "origin_epoch uuid NOT NULL,origin_seq numeric(20,0) NOT NULL,commit_seq bigint NOT NULL)");
                // Convert to a hypertable before the indexes are created.
                if (timescale) {
                    // Default indexes are disabled so that only the three indexes below exist; the
                    // chunk width comes from the storage settings, formatted by interval.
                    try (var convert = connection.prepareStatement(
                            "SELECT create_hypertable(?::regclass,by_range('ts',?::interval),create_default_indexes=>false)")) {
                        convert.setString(1, table("sample"));
                        convert.setString(2, interval(storage.chunkInterval()));
                        convert.execute();
                    }
                }
                // The only unique index on sample, so it is what makes the migration's ON CONFLICT
                // DO NOTHING skip a repeated (series_id, ts, event_id).
                statement.execute("CREATE UNIQUE INDEX sample_key ON " + table("sample") + "(series_id,ts,event_id)");
                statement.execute("CREATE INDEX sample_receive ON " + table("sample") + "(series_id,receive_time)");
                statement.execute("CREATE INDEX sample_commit ON " + table("sample") + "(commit_seq)");
            }
            // The backend is decided by the table's real state, not by the timescale flag, so an
            // existing plain table stays PLAIN even when the extension is present.
            var backend = hypertable(connection) ? Backend.TIMESCALE : Backend.PLAIN;
            if (backend == Backend.PLAIN && timescale && !createdSampleTable) {
                LOG.log(System.Logger.Level.WARNING,
                        "History store schema " + schema + " was created without timescaledb and stays a plain"
                                + " table; trends use date_bin and retention runs as periodic deletes");
            }
            // Runs on every initialize so that the policies are brought in line with the current
            // storage settings.
            if (backend == Backend.TIMESCALE) {
                timescaleObjects(connection, statement);
            }
            // Runs last, because the migration fills series, series_metadata, commit_log and
            // sample created above.
            if (version == 1) {
                migrateV1(connection);
            }
            return backend;
        }
    }

    /** Idempotently adds the receive_rows flag column to series, defaulting to false for new rows. */
    private void receiveRowsFlag(Connection connection, Statement statement) throws SQLException {
        // A matching row in information_schema means the column is already there, which makes
        // repeated calls harmless.
        try (var probe = connection.prepareStatement(
                "SELECT 1 FROM information_schema.columns WHERE table_schema=? AND table_name='series'"
                        + " AND column_name='receive_rows'")) {
            probe.setString(1, schema);
            try (var rows = probe.executeQuery()) {
                if (rows.next()) {
                    return;
                }
            }
        }
        // The column is added without a default and the default is set afterwards, so existing
        // rows keep null and only new rows get false.
        statement.execute("ALTER TABLE " + table("series") + " ADD COLUMN receive_rows boolean");
        statement.execute("ALTER TABLE " + table("series") + " ALTER COLUMN receive_rows SET DEFAULT false");
    }

    /** Idempotently adds the path column and a signal index to series. */
    private void pathColumn(Connection connection, Statement statement) throws SQLException {
        try (var probe = connection.prepareStatement(
                "SELECT 1 FROM information_schema.columns WHERE table_schema=? AND table_name='series'"
                        + " AND column_name='path'")) {
            probe.setString(1, schema);
            try (var rows = probe.executeQuery()) {
                if (rows.next()) {
                    return;
                }
            }
        }
        statement.execute("ALTER TABLE " + table("series") + " ADD COLUMN path text");
        // The signal index is created only on the run that adds path; a schema that already has
        // path is not checked for the index.
        statement.execute("CREATE INDEX IF NOT EXISTS series_signal ON " + table("series") + "(signal)");
    }

    /**
     * Whether timescaledb is usable; installs the extension when the server offers it and
     * otherwise falls back according to the configured backend mode.
     */
    private boolean timescale(Connection connection) throws SQLException {
        // PLAIN mode never probes or installs the extension.
        if (storage.backend() == PostgresHistoryProvider.Storage.Mode.PLAIN) {
            return false;
        }
        try (var statement = connection.createStatement()) {
            // An already installed extension is used without attempting CREATE EXTENSION.
            try (var rows = statement.executeQuery("SELECT 1 FROM pg_extension WHERE extname='timescaledb'")) {
                if (rows.next()) {
                    return true;
                }
            }
            var available = false;
            try (var rows = statement.executeQuery("SELECT 1 FROM pg_available_extensions WHERE name='timescaledb'")) {
                available = rows.next();
            }
            if (!available) {
                return fallback("extension not installed on the server");
            }
            // A failed CREATE EXTENSION would abort the enclosing transaction; rolling back to
            // this savepoint keeps it usable for the DDL that follows.
            statement.execute("SAVEPOINT ih_history_extension");
            try {
                statement.execute("CREATE EXTENSION IF NOT EXISTS timescaledb");
                statement.execute("RELEASE SAVEPOINT ih_history_extension");
                return true;
            } catch (SQLException unavailable) {
                statement.execute("ROLLBACK TO SAVEPOINT ih_history_extension");
                return fallback(unavailable.getMessage());
            }
        }
    }

    /**
     * In TIMESCALE mode a missing extension is fatal; in any other mode the store logs a warning
     * and proceeds as plain.
     */
    private boolean fallback(String reason) {
        if (storage.backend() == PostgresHistoryProvider.Storage.Mode.TIMESCALE) {
            throw new Failure(Failure.Code.UNSUPPORTED, "History store requires the timescaledb extension");
        }
        LOG.log(System.Logger.Level.WARNING, "timescaledb extension unavailable (" + reason
                + "); history store " + schema + " falls back to a plain PostgreSQL table with date_bin trends");
        return false;
    }

    private void timescaleObjects(Connection connection, Statement statement) throws SQLException {
        // Compression settings are applied only once, while the hypertable still reports
        // compression as off.
        if (!compressionEnabled(connection)) {
            statement.execute("ALTER TABLE " + table("sample") + " SET (timescaledb.compress,"
                    + "timescaledb.compress_segmentby='series_id',timescaledb.compress_orderby='ts')");
        }
        if (!exists(connection, "sample_1m")) {
            // Minute buckets cover only source_known rows; min, max, sum, count, first and last
            // use only severity 0 values, sample_count counts every row, and worst is the highest
            // severity; with materialized_only=false, queries also see recent raw data not yet
            // materialized.
            statement.execute("CREATE MATERIALIZED VIEW " + table("sample_1m")
                    + " WITH (timescaledb.continuous,timescaledb.materialized_only=false) AS SELECT series_id,"
                    + "time_bucket(INTERVAL '1 minute',ts) AS bucket,min(value_f64) FILTER (WHERE severity=0) AS min_v,"
                    + "max(value_f64) FILTER (WHERE severity=0) AS max_v,sum(value_f64) FILTER (WHERE severity=0) AS sum_v,"
                    + "count(value_f64) FILTER (WHERE severity=0) AS num_count,"
                    + "first(value_f64,ts) FILTER (WHERE severity=0 AND value_f64 IS NOT NULL) AS first_v,"
                    + "last(value_f64,ts) FILTER (WHERE severity=0 AND value_f64 IS NOT NULL) AS last_v,"
                    + "count(*) AS sample_count,count(*) FILTER (WHERE severity=0) AS good_count,max(severity) AS worst "
                    + "FROM " + table("sample") + " WHERE source_known GROUP BY series_id,bucket WITH NO DATA");
        }
        // A null duration from storage removes the matching policy instead of adding one.
        ensure(connection, "policy_compression", "sample", "compress_after", storage.compressAfter(),
                "remove_compression_policy", "add_compression_policy", "");
        ensure(connection, "policy_retention", "sample", "drop_after", storage.retention(),
                "remove_retention_policy", "add_retention_policy", "");
        ensure(connection, "policy_retention", "sample_1m", "drop_after", storage.rollupRetention(),
                "remove_retention_policy", "add_retention_policy", "");
        // The refresh start offset is 8 days, or the raw retention when that is shorter, so
        // refresh never reaches back past data already dropped.
        var refresh = refreshWindow(storage);
        ensure(connection, "policy_refresh_continuous_aggregate", "sample_1m", "start_offset", refresh,
                "remove_continuous_aggregate_policy", "add_continuous_aggregate_policy",
                ",end_offset=>interval '1 minute',schedule_interval=>interval '1 minute'");
    }

    /**
     * Reconciles one Timescale job: matches stays null when no job exists, otherwise it tells
     * whether the configured interval equals value. Example: a stored drop_after of 30 days with
     * value 7 days gives false, so the job is removed and re-added with 7 days.
     */
    private void ensure(Connection connection, String procedure, String relation, String argument, Duration value,
                        String remove, String add, String extra) throws SQLException {
        Boolean matches = null;
        try (var statement = connection.prepareStatement("SELECT (config->>?)::interval=?::interval FROM "
                + "timescaledb_information.jobs WHERE proc_name=? AND ((hypertable_schema=? AND hypertable_name=?) OR "
                + "(hypertable_schema,hypertable_name) IN (SELECT materialization_hypertable_schema,"
                + "materialization_hypertable_name FROM timescaledb_information.continuous_aggregates "
                + "WHERE view_schema=? AND view_name=?))")) {
            statement.setString(1, argument);
            // With a null value, "0" only keeps the cast valid; the result is ignored because a
            // null value never keeps an existing job.
            statement.setString(2, value == null ? "0" : interval(value));
            statement.setString(3, procedure);
            statement.setString(4, schema);
            statement.setString(5, relation);
            statement.setString(6, schema);
            statement.setString(7, relation);
            try (var rows = statement.executeQuery()) {
                if (rows.next()) {
                    matches = rows.getBoolean(1);
                }
            }
        }
        // Keeps the job only when it exists, its interval matches, and a value is still
        // configured.
        if (matches != null && matches && value != null) {
            return;
        }
        if (matches != null) {
            try (var statement = connection.prepareStatement("SELECT " + remove + "(?::regclass,if_exists=>true)")) {
                statement.setString(1, table(relation));
                statement.execute();
            }
        }
        if (value == null) {
            return;
        }
        try (var statement = connection.prepareStatement("SELECT " + add + "(?::regclass," + argument + "=>?::interval" + extra + ")")) {
            statement.setString(1, table(relation));
            statement.setString(2, interval(value));
            statement.execute();
        }
    }

    /**
     * to_regclass yields null instead of raising an error for a missing relation, so the check
     * never fails on absence.
     */
    private boolean exists(Connection connection, String relation) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT to_regclass(?) IS NOT NULL")) {
            statement.setString(1, table(relation));
            try (var rows = statement.executeQuery()) {
                rows.next();
                return rows.getBoolean(1);
            }
        }
    }

    /**
     * The extension is checked first because timescaledb_information views exist only when it is
     * installed.
     */
    private boolean hypertable(Connection connection) throws SQLException {
        try (var statement = connection.createStatement()) {
            try (var rows = statement.executeQuery("SELECT 1 FROM pg_extension WHERE extname='timescaledb'")) {
                if (!rows.next()) {
                    return false;
                }
            }
        }
        try (var statement = connection.prepareStatement("SELECT 1 FROM timescaledb_information.hypertables "
                + "WHERE hypertable_schema=? AND hypertable_name='sample'")) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Returns false when sample is not listed as a hypertable in this schema.
     */
    private boolean compressionEnabled(Connection connection) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT compression_enabled FROM timescaledb_information."
                + "hypertables WHERE hypertable_schema=? AND hypertable_name='sample'")) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                return rows.next() && rows.getBoolean(1);
            }
        }
    }

    /**
     * Whole days print as "N days"; anything else prints as whole microseconds, dropping
     * sub-microsecond nanoseconds. Example: 7 days gives "7 days", 90 minutes gives "5400000000
     * microseconds". toNanos throws ArithmeticException beyond about 292 years.
     */
    static String interval(Duration value) {
        if (value.toNanos() % Duration.ofDays(1).toNanos() == 0L) {
            return value.toDays() + " days";
        }
        return (value.toNanos() / 1_000L) + " microseconds";
    }

    // Streams prepared COPY text lines into the session's staging table.
    static void copy(Connection connection, byte[] lines) throws SQLException {
        try {
            // Requires the staging table from STAGE_DDL to exist in this session and the bytes to
            // be COPY text lines in STAGE_COPY's column order.
            connection.unwrap(PGConnection.class).getCopyAPI().copyIn(STAGE_COPY, new ByteArrayInputStream(lines));
        } catch (IOException failure) {
            // An IOException is reported as an SQLException with SQLSTATE 08006, the
            // connection-failure code.
            throw new SQLException("History staging COPY failed", "08006", failure);
        }
    }

    /**
     * Example: a retention of 3 days gives 3 days; a null retention or one of 30 days gives 8
     * days.
     */
    static Duration refreshWindow(PostgresHistoryProvider.Storage storage) {
        var window = Duration.ofDays(8);
        return storage.retention() != null && storage.retention().compareTo(window) < 0 ? storage.retention() : window;
    }

    /**
     * Tells callers whether the one-minute aggregate exists for this schema.
     */
    boolean rollup(Connection connection) throws SQLException {
        return exists(connection, "sample_1m");
    }

    private void migrateV1(Connection connection) throws SQLException {
        var started = System.nanoTime();
        try (var statement = connection.createStatement()) {
            // Each distinct (target, source_provider, signal) in v1 metadata becomes one series
            // row with a generated id.
            statement.execute("INSERT INTO " + table("series") + "(target,source_provider,signal) "
                    + "SELECT DISTINCT target,source_provider,signal FROM " + table("ih_history_metadata") + " ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO " + table("series_metadata") + " SELECT r.series_id,m.revision,m.type,m.unit FROM "
                    + table("ih_history_metadata") + " m JOIN " + table("series") + " r USING(target,source_provider,signal) "
                    + "ON CONFLICT DO NOTHING");
            // Each v1 (target, commit_sequence) becomes one commit_log entry, with the smallest
            // revision and the event count as admitted.
            statement.execute("INSERT INTO " + table("commit_log") + "(target,commit_seq,target_revision,admitted) SELECT target,"
                    + "commit_sequence,min(target_revision),count(*) FROM " + table("ih_history_event")
                    + " GROUP BY target,commit_sequence ON CONFLICT DO NOTHING");
            // The staging table is created here because copy needs it before the first batch is
            // flushed.
            statement.execute(STAGE_DDL);
        }
        // Keyed by "target/provider/signal" so decoded events can be matched to their series_id
        // without a query per row.
        var series = new HashMap<String, Long>();
        try (var statement = connection.createStatement(); var rows = statement.executeQuery(
                "SELECT series_id,target,source_provider,signal FROM " + table("series"))) {
            while (rows.next()) {
                series.put(rows.getString(2) + "/" + rows.getString(3) + "/" + rows.getString(4), rows.getLong(1));
            }
        }
        long migrated = 0L;
        // Ordering by commit_sequence keeps each commit's events contiguous, which the
        // flush-on-boundary logic depends on; the PostgreSQL driver honours the fetch size only
        // when autocommit is off.
        try (var select = connection.prepareStatement("SELECT target,commit_sequence,payload FROM " + table("ih_history_event")
                + " ORDER BY commit_sequence,event_id")) {
            select.setFetchSize(1_024);
            try (var rows = select.executeQuery()) {
                var batch = new StringBuilder();
                long currentCommit = -1L;
                var ordOffset = 0;
                while (true) {
                    // One extra pass with more false follows the last row, so the final batch is
                    // flushed before the loop exits.
                    var more = rows.next();
                    var commit = more ? rows.getLong(2) : -1L;
                    // Flush the staged batch at each commit boundary, at the end, or when it reaches 4096 rows.
                    if (ordOffset > 0 && (!more || commit != currentCommit || ordOffset >= 4096)) {
                        // Example: with commits 5, 5, 7, seeing 7 flushes the two rows of commit 5
                        // stamped with 5; a commit larger than 4096 rows is split into several
                        // batches that all carry the same commit number.
                        copy(connection, SampleRows.utf8(batch));
                        try (var insert = connection.prepareStatement("INSERT INTO " + table("sample")
                                + " SELECT series_id,ts,ts_ns,receive_time,receive_ns,source_known,event_id,value_f64,value_text,payload,"
                                + "quality,severity,origin_epoch,origin_seq,? FROM ih_history_stage ON CONFLICT DO NOTHING")) {
                            insert.setLong(1, currentCommit);
                            migrated += insert.executeUpdate();
                        }
                        try (var statement = connection.createStatement()) {
                            // Staged rows would otherwise stay until the transaction commits and
                            // be inserted again with the next batch.
                            statement.execute("TRUNCATE ih_history_stage");
                        }
                        batch.setLength(0);
                        ordOffset = 0;
                    }
                    if (!more) {
                        break;
                    }
                    currentCommit = commit;
                    var encoded = rows.getBytes(3);
                    var point = HistoryEncoding.decode(encoded);
                    // The target comes from the event row, while the provider and signal come from
                    // the decoded payload; together they form the key of the series map.
                    var seriesId = series.get(rows.getString(1) + "/" + point.sample().origin().providerId() + "/"
                            + point.sample().signalId());
                    // An event without a matching metadata triple stops the whole migration.
                    if (seriesId == null) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "History v1 event has no metadata row");
                    }
                    // The original encoded bytes are passed along with the running ordOffset and
                    // the resolved series id.
                    SampleRows.appendCopyLine(batch, ordOffset, 0, seriesId, point, encoded);
                    ordOffset++;
                }
            }
        }
        try (var statement = connection.createStatement()) {
            // Renaming keeps the v1 data, and setting the version to 2 stops the migration from
            // running again on the next initialize.
            statement.execute("ALTER TABLE " + table("ih_history_event") + " RENAME TO ih_history_v1_event");
            statement.execute("ALTER TABLE " + table("ih_history_metadata") + " RENAME TO ih_history_v1_metadata");
            statement.execute("UPDATE " + table("ih_history_version") + " SET version=" + VERSION);
        }
        LOG.log(System.Logger.Level.INFO, "Migrated history schema " + schema + " from v1 to v" + VERSION
                + ": rows=" + migrated + " elapsedMs=" + ((System.nanoTime() - started) / 1_000_000L));
    }
}
