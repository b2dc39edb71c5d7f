/*
 * Brings one PostgreSQL schema up to the alarm-journal layout on a connection the caller supplies
 * and reports whether the journal ended up as a timescaledb hypertable or as a plain table.
 * initialize first decides whether the extension can be used, through timescale and fallback, and
 * then runs the DDL. After that it reads the real backend back from the database through
 * hypertable. For hypertables only, it installs the compression and retention jobs through
 * policies and ensure. Each step checks before it changes anything, so initialize can be rerun on
 * an existing journal, and a version mismatch or an unusable TIMESCALE request aborts with a
 * Failure.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;

/**
 * Idempotent self-management of one journal schema: schema, fixed format version,
 * table (hypertable when Timescale is usable), indexes, and policies compared with
 * {@code jobs} by their configured interval; a change to retention/compression
 * replaces the policy. Without the timescaledb extension the table is ordinary.
 * An existing hypertable keeps its Timescale policies even in PLAIN mode.
 */
final class JournalSchema {

    private static final System.Logger LOG = System.getLogger(JournalSchema.class.getName());

    /** Supported journal schema version. */
    static final int VERSION = 1;

    enum Backend {
        TIMESCALE,
        PLAIN
    }

    /**
     * Concatenated into every SQL text, which is why the constructor restricts its form.
     */
    private final String schema;
    private final JournalConfig.Backend mode;
    private final Duration retention;
    private final Duration compressAfter;

    JournalSchema(String schema, JournalConfig.Backend mode, Duration retention, Duration compressAfter) {
        // Accepts only lowercase identifiers of 1 to 63 characters that start with a letter:
        // "alarms_1" passes, while "Alarms" and "1x" throw.
        if (schema == null || !schema.matches("[a-z][a-z0-9_]{0,62}")) {
            throw new IllegalArgumentException("Safe PostgreSQL schema required");
        }
        this.schema = schema;
        this.mode = Objects.requireNonNull(mode);
        this.retention = Objects.requireNonNull(retention);
        this.compressAfter = Objects.requireNonNull(compressAfter);
    }

    String name() {
        return schema;
    }

    /**
     * Example: schema "ops" with "alarm_event" gives "ops.alarm_event".
     */
    String table(String name) {
        return schema + "." + name;
    }

    /** Creates the schema/table/indexes/policies; returns the usable backend. */
    Backend initialize(Connection connection) throws SQLException {
        // Runs before any DDL so that an extension created here exists before the table does and
        // the new table can be converted.
        boolean timescale = timescale(connection);
        try (java.sql.Statement s = connection.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            s.execute("CREATE TABLE IF NOT EXISTS " + table("ih_alarm_version")
                    + " (version int NOT NULL)");
            // Inserts a row only when the table is empty, so reruns keep a single version row.
            s.execute("INSERT INTO " + table("ih_alarm_version")
                    + " SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM "
                    + table("ih_alarm_version") + ")");
            // A schema stamped with any other version aborts here, before alarm_event is touched.
            try (var rows = s.executeQuery("SELECT max(version) FROM " + table("ih_alarm_version"))) {
                rows.next();
                if (rows.getInt(1) != VERSION) {
                    throw new Failure(Failure.Code.UNSUPPORTED, "Unsupported alarm journal schema version");
                }
            }
            // Captured before the table is created, so the later warning concerns only tables that
            // already existed.
            boolean created = !exists(connection, "alarm_event");
            if (created) {
                // event_time is in both the primary key and the unique constraint, because unique
                // indexes on a hypertable must contain its partitioning column.
                s.execute("CREATE TABLE " + table("alarm_event") + " ("
                        + "seq bigint GENERATED ALWAYS AS IDENTITY,"
                        + "event_id uuid NOT NULL,"
                        + "event_time timestamptz NOT NULL,"
                        + "recorded_at timestamptz NOT NULL DEFAULT now(),"
                        + "kind text NOT NULL,"
                        + "alarm_id uuid NOT NULL,"
                        + "occurrence_id uuid,"
                        + "definition_id uuid NOT NULL,"
                        + "source_signal uuid NOT NULL,"
                        + "provider_id uuid NOT NULL,"
                        + "source_path text NOT NULL,"
                        + "alarm_name text NOT NULL,"
                        + "label text,"
                        + "priority smallint NOT NULL,"
                        + "state_after text,"
                        + "value jsonb,"
                        + "quality smallint,"
                        + "actor_id uuid,"
                        + "actor_label text,"
                        + "note text,"
                        // Shelve deadline, if any.
                        + "shelved_until timestamptz,"
                        + "PRIMARY KEY(event_time,seq),"
                        + "UNIQUE(event_time,event_id))");
                if (timescale) {
                    // Converted to a hypertable only when the table is first created.
                    try (var p = connection.prepareStatement(
                            "SELECT create_hypertable(?::regclass,by_range('event_time',"
                            + "INTERVAL '7 days'),create_default_indexes=>false)")) {
                        p.setString(1, table("alarm_event"));
                        p.execute();
                    }
                }
            }
            // Append-only schema changes, applied to existing journals too so a
            // database written by an older adapter stays usable without a
            // manual migration.
            s.execute("ALTER TABLE " + table("alarm_event")
                    + " ADD COLUMN IF NOT EXISTS display_path text,"
                    + " ADD COLUMN IF NOT EXISTS properties jsonb");
            // Index names are unqualified, and PostgreSQL creates an index in its table's schema,
            // so each journal schema gets its own set.
            s.execute("CREATE INDEX IF NOT EXISTS alarm_event_alarm ON "
                    + table("alarm_event") + " (alarm_id,event_time DESC)");
            s.execute("CREATE INDEX IF NOT EXISTS alarm_event_occurrence ON "
                    + table("alarm_event") + " (occurrence_id) WHERE occurrence_id IS NOT NULL");
            s.execute("CREATE INDEX IF NOT EXISTS alarm_event_path ON "
                    + table("alarm_event") + " (source_path text_pattern_ops,event_time DESC)");
            s.execute("CREATE INDEX IF NOT EXISTS alarm_event_time ON "
                    + table("alarm_event") + " (event_time DESC,seq DESC)");
            s.execute("CREATE TABLE IF NOT EXISTS " + table("occurrence_summary") + " ("
                    + "occurrence_id uuid PRIMARY KEY,"
                    + "alarm_id uuid NOT NULL,"
                    + "source_path text NOT NULL,"
                    + "alarm_name text NOT NULL,"
                    + "priority smallint NOT NULL,"
                    + "state text NOT NULL,"
                    + "active_time timestamptz NOT NULL,"
                    + "clear_time timestamptz,"
                    + "ack_time timestamptz,"
                    + "ack_actor_id uuid,"
                    + "ack_actor_label text,"
                    + "last_seq bigint NOT NULL)");
            // The actual backend is read from the database after all table DDL;
            // TIMESCALE over a plain table is refused.
            Backend backend = hypertable(connection) ? Backend.TIMESCALE : Backend.PLAIN;
            // Example: mode TIMESCALE on a journal first created as a plain table. Existing tables
            // are never converted, so initialize refuses.
            if (backend == Backend.PLAIN && mode == JournalConfig.Backend.TIMESCALE) {
                throw new Failure(Failure.Code.UNSUPPORTED, "Alarm journal " + schema
                        + " exists as a plain table; TIMESCALE cannot be applied");
            }
            // A table created now while the extension is present is always converted, so this
            // warning only concerns an older plain table.
            if (backend == Backend.PLAIN && timescale && !created) {
                LOG.log(System.Logger.Level.WARNING, "Alarm journal " + schema
                        + " was created without timescaledb and stays a plain table"
                        + " with periodic retention deletes");
            }
            // In PLAIN mode timescale() skips the extension, but hypertable() reads the catalogue
            // directly, so an existing hypertable is still found and its policies are still
            // maintained.
            if (backend == Backend.TIMESCALE && mode == JournalConfig.Backend.PLAIN) {
                LOG.log(System.Logger.Level.WARNING, "Alarm journal " + schema
                        + " is already a hypertable; keeping TimescaleDB policies");
            }
            if (backend == Backend.TIMESCALE) {
                policies(connection, s);
            }
            return backend;
        }
    }

    private boolean timescale(Connection connection) throws SQLException {
        // PLAIN mode never queries or installs the extension.
        if (mode == JournalConfig.Backend.PLAIN) {
            return false;
        }
        try (java.sql.Statement s = connection.createStatement()) {
            try (var rows = s.executeQuery("SELECT 1 FROM pg_extension WHERE extname='timescaledb'")) {
                if (rows.next()) {
                    return true;
                }
            }
            // The extension is not installed in this database but is available on the server, so
            // an install is attempted.
            try (var rows = s.executeQuery(
                    "SELECT 1 FROM pg_available_extensions WHERE name='timescaledb'")) {
                if (rows.next()) {
                    // In PostgreSQL a failed statement aborts the surrounding transaction. The
                    // savepoint lets the rollback undo only CREATE EXTENSION, and this requires
                    // the connection to be inside a transaction block.
                    s.execute("SAVEPOINT ih_alarm_extension");
                    try {
                        s.execute("CREATE EXTENSION IF NOT EXISTS timescaledb");
                        s.execute("RELEASE SAVEPOINT ih_alarm_extension");
                        return true;
                    } catch (SQLException unavailable) {
                        // Creating the extension may be refused; fall back instead of aborting.
                        s.execute("ROLLBACK TO SAVEPOINT ih_alarm_extension");
                    }
                    return fallback("extension cannot be created");
                }
            }
            return fallback("extension not installed on the server");
        }
    }

    private boolean fallback(String reason) {
        // TIMESCALE mode throws here; any other mode except PLAIN logs and continues with a plain
        // table.
        if (mode == JournalConfig.Backend.TIMESCALE) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Alarm journal requires the timescaledb extension");
        }
        LOG.log(System.Logger.Level.WARNING, "timescaledb unavailable (" + reason + "); alarm journal "
                + schema + " falls back to a plain PostgreSQL table");
        return false;
    }

    private void policies(Connection connection, java.sql.Statement s) throws SQLException {
        // Compressed segments per alarm, ordered like the time index (event_time, seq).
        if (!compressionEnabled(connection)) {
            s.execute("ALTER TABLE " + table("alarm_event") + " SET ("
                    + "timescaledb.compress,timescaledb.compress_segmentby='alarm_id',"
                    + "timescaledb.compress_orderby='event_time DESC, seq DESC')");
        }
        ensure(connection, "policy_compression", "compress_after", compressAfter,
                "remove_compression_policy", "add_compression_policy");
        ensure(connection, "policy_retention", "drop_after", retention,
                "remove_retention_policy", "add_retention_policy");
    }

    /** Adds the policy, replacing an existing one only when its interval differs. */
    private void ensure(Connection connection, String procedure, String argument,
            Duration value, String remove, String add) throws SQLException {
        // Three outcomes: null when this hypertable has no such job, TRUE when the job's interval
        // equals value, and FALSE when it differs.
        Boolean matches = null;
        try (var p = connection.prepareStatement(
                "SELECT (config->>?)::interval=?::interval FROM timescaledb_information.jobs"
                + " WHERE proc_name=? AND hypertable_schema=? AND hypertable_name='alarm_event'")) {
            p.setString(1, argument);
            p.setString(2, interval(value));
            p.setString(3, procedure);
            p.setString(4, schema);
            try (var rows = p.executeQuery()) {
                if (rows.next()) {
                    matches = rows.getBoolean(1);
                }
            }
        }
        if (Boolean.TRUE.equals(matches)) {
            return;
        }
        // Example: a retention job with drop_after 30 days against a configured 90 days gives
        // FALSE, so the old job is removed and one with "90 days" is added. When no job exists,
        // only the add runs.
        if (matches != null) {
            try (var p = connection.prepareStatement("SELECT " + remove + "(?::regclass,if_exists=>true)")) {
                p.setString(1, table("alarm_event"));
                p.execute();
            }
        }
        // Function and argument names come from the fixed strings passed by policies; only the
        // table and the interval are bound.
        try (var p = connection.prepareStatement("SELECT " + add + "(?::regclass," + argument + "=>?::interval)")) {
            p.setString(1, table("alarm_event"));
            p.setString(2, interval(value));
            p.execute();
        }
    }

    private boolean exists(Connection connection, String relation) throws SQLException {
        // to_regclass returns null, not an error, for a missing relation.
        try (var p = connection.prepareStatement("SELECT to_regclass(?) IS NOT NULL")) {
            p.setString(1, table(relation));
            try (var rows = p.executeQuery()) {
                rows.next();
                return rows.getBoolean(1);
            }
        }
    }

    private boolean hypertable(Connection connection) throws SQLException {
        // The timescaledb_information views exist only when the extension is installed, so without
        // this check the query below would fail.
        try (java.sql.Statement probe = connection.createStatement();
                var rows = probe.executeQuery(
                        "SELECT 1 FROM pg_extension WHERE extname='timescaledb'")) {
            if (!rows.next()) {
                return false;
            }
        }
        try (var p = connection.prepareStatement(
                "SELECT 1 FROM timescaledb_information.hypertables"
                + " WHERE hypertable_schema=? AND hypertable_name='alarm_event'")) {
            p.setString(1, schema);
            try (var rows = p.executeQuery()) {
                return rows.next();
            }
        }
    }

    private boolean compressionEnabled(Connection connection) throws SQLException {
        try (var p = connection.prepareStatement(
                "SELECT compression_enabled FROM timescaledb_information.hypertables"
                + " WHERE hypertable_schema=? AND hypertable_name='alarm_event'")) {
            p.setString(1, schema);
            try (var rows = p.executeQuery()) {
                // No row, meaning alarm_event is not a hypertable, counts as not enabled.
                return rows.next() && rows.getBoolean(1);
            }
        }
    }

    /**
     * Example: Duration.ofDays(30) gives "30 days", while Duration.ofHours(36) gives "129600000000
     * microseconds". Any sub-microsecond remainder is truncated, zero gives "0 days", and toNanos
     * throws ArithmeticException when the duration exceeds a long of nanoseconds.
     */
    static String interval(Duration value) {
        // Whole days are written as days, anything else in microseconds.
        if (value.toNanos() % Duration.ofDays(1).toNanos() == 0) {
            return (value.toDays()) + " days";
        }
        return (value.toNanos() / 1000) + " microseconds";
    }
}
