/*
 * Persists maintenance jobs as rows of one table in a history schema and moves them through their
 * states with guarded UPDATEs. start takes QUEUED or RUNNING rows to RUNNING, progress and finish
 * touch only RUNNING rows, cancel ends QUEUED or RUNNING ones, and retry sends FAILED back to
 * QUEUED. Request parameters and results are stored as JSON text through HistoryOpsJson and
 * rebuilt into Job records on read, with the store id taken from the ledger rather than from the
 * row. Every method works on the caller's Connection, so transactions and the advisory locks
 * handed out here belong to the caller.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.history.HistoryOperations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Durable ledger for maintenance jobs. A submit is one INSERT; every later
 * row mutation is an UPDATE conditional on the state it expects, and reports
 * whether exactly one row changed.
 *
 * <p>Maintenance is serialized per history schema through a PostgreSQL
 * transaction-scoped advisory lock, taken shared or exclusively.
 */
final class HistoryJobLedger {

    static final String TABLE = "ih_history_job";

    /**
     * Pairs a rebuilt job with its resume cursor, which is stored as text beside the Job rather
     * than inside it.
     */
    record Entry(HistoryOperations.Job job, String cursor) {
    }

    /**
     * The reported flag is not selected, so it shows only through the WHERE clause of unreported.
     */
    private static final String COLUMNS = "id,kind,state,dry_run,params,cursor,"
            + "done,total,result,error,created_by,created_at,started_at,finished_at";

    private final String table;
    private final UUID storeId;

    /**
     * The table name is resolved once through the schema and concatenated into every statement.
     */
    HistoryJobLedger(HistorySchema schema, UUID storeId) {
        table = schema.table(TABLE);
        this.storeId = storeId;
    }

    /**
     * Columns filled only by later updates have defaults, so a fresh row reads back with done 0,
     * an empty JSON object as result and reported false; a null total means the size is not known.
     */
    static String ddl(String table) {
        return "CREATE TABLE IF NOT EXISTS " + table + " (id uuid PRIMARY KEY,"
                + "kind text NOT NULL,"
                + "state text NOT NULL,"
                + "dry_run boolean NOT NULL,"
                + "params text NOT NULL,"
                + "cursor text NOT NULL DEFAULT '',"
                + "done bigint NOT NULL DEFAULT 0,"
                + "total bigint,"
                + "result text NOT NULL DEFAULT '{}',"
                + "error text,"
                + "created_by uuid NOT NULL,"
                + "created_at timestamptz NOT NULL,"
                + "started_at timestamptz,"
                + "finished_at timestamptz,"
                + "reported boolean NOT NULL DEFAULT false)";
    }

    /** Advisory lock key for the maintenance of one history schema. */
    static String lockKey(String schema) {
        return "scadaops-history-maintenance:" + schema;
    }

    /** SQL taking the shared maintenance lock until the end of the current transaction. */
    static String sharedMaintenanceLock(String schema) {
        // Returns SQL text to run elsewhere, so the key is embedded as a literal with quotes
        // doubled; hashtext maps the same key to the same integer as lockExclusively, so both
        // address one lock.
        return "SELECT pg_advisory_xact_lock_shared(hashtext('" + lockKey(schema).replace("'", "''") + "'))";
    }

    /** Takes the exclusive maintenance lock until the end of the current transaction. */
    static void lockExclusively(Connection connection, String schema) throws SQLException {
        // Both locks are released at commit or rollback, so they span several statements only when
        // the connection is not in autocommit; an exclusive holder waits for every shared holder
        // of the key.
        try (var statement = connection.prepareStatement("SELECT pg_advisory_xact_lock(hashtext(?))")) {
            statement.setString(1, lockKey(schema));
            statement.execute();
        }
    }

    /**
     * Only identity columns are written; progress, result and error of the given job are not
     * stored, and the row starts from the table defaults.
     */
    void insert(Connection connection, HistoryOperations.Job job) throws SQLException {
        try (var statement = connection.prepareStatement("INSERT INTO " + table
                + "(id,kind,state,dry_run,params,created_by,created_at) VALUES(?,?,?,?,?,?,?)")) {
            statement.setObject(1, job.id());
            statement.setString(2, job.kind().name());
            statement.setString(3, job.state().name());
            statement.setBoolean(4, job.dryRun());
            statement.setString(5, params(job.params()));
            statement.setObject(6, job.createdBy());
            statement.setObject(7, time(job.createdAt()));
            statement.executeUpdate();
        }
    }

    /**
     * RUNNING rows are accepted too, so a resumed job can start again; coalesce keeps the first
     * started_at on such a repeat.
     */
    boolean start(Connection connection, UUID id, Instant now) throws SQLException {
        return update(connection,
                "state='RUNNING',started_at=coalesce(started_at,?) WHERE id=? AND state IN ('QUEUED','RUNNING')",
                time(now), id);
    }

    boolean progress(Connection connection, UUID id, long done, Long total, String cursor,
                     HistoryOperations.JobResult result) throws SQLException {
        // A row that was canceled or finished meanwhile no longer matches, so this returns false
        // and writes nothing.
        return update(connection,
                "done=?,total=?,cursor=?,result=? WHERE id=? AND state='RUNNING'",
                done, total, cursor, result(result), id);
    }

    boolean finish(Connection connection, UUID id, HistoryOperations.JobState state,
                   HistoryOperations.JobResult result, String error, Instant now) throws SQLException {
        return update(connection,
                "state=?,result=?,error=?,finished_at=? WHERE id=? AND state='RUNNING'",
                state.name(), result(result), error, time(now), id);
    }

    /**
     * Terminal rows are left untouched, so canceling a finished job returns false.
     */
    boolean cancel(Connection connection, UUID id, Instant now) throws SQLException {
        return update(connection,
                "state='CANCELED',finished_at=? WHERE id=? AND state IN ('QUEUED','RUNNING')",
                time(now), id);
    }

    /** Re-queues one failed job in place, so its id keeps resolving. */
    boolean retry(Connection connection, UUID id) throws SQLException {
        // Clearing reported lets the retried job be reported again after it next finishes;
        // started_at, progress and result are kept.
        return update(connection,
                "state='QUEUED',error=NULL,finished_at=NULL,reported=false WHERE id=? AND state='FAILED'",
                id);
    }

    /** Marks a job as reported. */
    void reported(Connection connection, UUID id) throws SQLException {
        // Unconditional, and the changed-row count is ignored.
        update(connection, "reported=true WHERE id=?", id);
    }

    /**
     * values bind to placeholders in their order in set, WHERE included; for finish that is state,
     * result, error, finished_at and id as parameters 1 to 5.
     */
    private boolean update(Connection connection, String set, Object... values) throws SQLException {
        try (var statement = connection.prepareStatement("UPDATE " + table + " SET " + set)) {
            for (var i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // True only when exactly one row matched, so a state that has already moved on reports
            // false instead of throwing.
            return statement.executeUpdate() == 1;
        }
    }

    Optional<Entry> find(Connection connection, UUID id) throws SQLException {
        var found = select(connection, "WHERE id=?", 1, id);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.getFirst());
    }

    List<Entry> newest(Connection connection, int limit) throws SQLException {
        // id breaks ties between equal creation times, so the order stays stable across calls.
        return select(connection, "ORDER BY created_at DESC,id", limit);
    }

    /** The next job to execute, running ones first. */
    Optional<Entry> next(Connection connection) throws SQLException {
        // state='RUNNING' DESC sorts true first, so a job left running is resumed before the
        // oldest queued one.
        var found = select(connection,
                "WHERE state IN ('RUNNING','QUEUED') ORDER BY state='RUNNING' DESC,created_at,id", 1);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.getFirst());
    }

    /** Terminal jobs not yet marked as reported, oldest finished first. */
    List<Entry> unreported(Connection connection, int limit) throws SQLException {
        return select(connection,
                "WHERE state IN ('SUCCEEDED','FAILED','CANCELED') AND NOT reported ORDER BY finished_at,id",
                limit);
    }

    private List<Entry> select(Connection connection, String where, int limit,
                               Object... values) throws SQLException {
        // limit is an int concatenated into the SQL, and values bind to the placeholders in where
        // in order.
        try (var statement = connection.prepareStatement("SELECT " + COLUMNS + " FROM " + table
                + " " + where + " LIMIT " + limit)) {
            for (var i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (var rows = statement.executeQuery()) {
                var out = new ArrayList<Entry>();
                while (rows.next()) {
                    out.add(entry(rows));
                }
                return out;
            }
        }
    }

    private Entry entry(ResultSet rows) throws SQLException {
        var kind = HistoryOperations.JobKind.valueOf(rows.getString("kind"));
        var dryRun = rows.getBoolean("dry_run");
        // getLong returns 0 for SQL NULL, so wasNull is what tells an unknown total from zero.
        var total = rows.getLong("total");
        Long totalOrNull = rows.wasNull() ? null : Long.valueOf(total);
        // The request is rebuilt from params together with the kind and dry_run columns, which
        // params does not hold.
        var job = new HistoryOperations.Job(
                rows.getObject("id", UUID.class),
                storeId,
                kind,
                HistoryOperations.JobState.valueOf(rows.getString("state")),
                dryRun,
                request(kind, dryRun, rows.getString("params")),
                new HistoryOperations.Progress(rows.getLong("done"), totalOrNull),
                result(rows.getString("result")),
                rows.getString("error"),
                rows.getObject("created_by", UUID.class),
                instant(rows, "created_at"),
                instant(rows, "started_at"),
                instant(rows, "finished_at"));
        return new Entry(job, rows.getString("cursor"));
    }

    /**
     * kind and dryRun are left out because they have their own columns; signal ids are written as
     * strings.
     */
    static String params(HistoryOperations.JobRequest request) {
        return HistoryOpsJson.write(HistoryOpsJson.object(
                "signals", request.signals().stream().map(UUID::toString).toList(),
                "from", request.from(),
                "to", request.to(),
                "archive", request.archive(),
                "targetStoreId", request.targetStoreId()));
    }

    private HistoryOperations.JobRequest request(HistoryOperations.JobKind kind, boolean dryRun,
                                                 String json) {
        var values = HistoryOpsJson.parseObject(json);
        return new HistoryOperations.JobRequest(
                storeId, kind, HistoryOpsJson.uuids(values, "signals"),
                HistoryOpsJson.instant(values, "from"), HistoryOpsJson.instant(values, "to"),
                dryRun, HistoryOpsJson.string(values, "archive"),
                HistoryOpsJson.uuid(values, "targetStoreId"));
    }

    static String result(HistoryOperations.JobResult result) {
        // Map keys become strings for JSON; a null perSignal stays null rather than becoming an
        // empty object.
        Map<String, Object> perSignal = null;
        if (result.perSignal() != null) {
            perSignal = new LinkedHashMap<>();
            for (var entry : result.perSignal().entrySet()) {
                perSignal.put(entry.getKey().toString(), entry.getValue());
            }
        }
        return HistoryOpsJson.write(HistoryOpsJson.object(
                "rows", result.rows(),
                "perSignal", perSignal,
                "duplicates", result.duplicates(),
                "partitions", result.partitions(),
                "archive", result.archive()));
    }

    static HistoryOperations.JobResult result(String json) {
        var values = HistoryOpsJson.parseObject(json);
        return new HistoryOperations.JobResult(
                HistoryOpsJson.number(values, "rows"),
                HistoryOpsJson.counts(values, "perSignal"),
                HistoryOpsJson.number(values, "duplicates"),
                HistoryOpsJson.number(values, "partitions"),
                HistoryOpsJson.string(values, "archive"));
    }

    /**
     * Instants are bound as UTC OffsetDateTime for the timestamptz columns; null passes through
     * for the nullable ones.
     */
    static OffsetDateTime time(Instant instant) {
        return instant == null ? null : OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    static Instant instant(ResultSet rows, String column) throws SQLException {
        // getTimestamp yields null for SQL NULL, which becomes a null Instant, such as the
        // started_at of a job that never started.
        var value = rows.getTimestamp(column);
        return value == null ? null : value.toInstant();
    }

    static void bind(PreparedStatement statement, int index, Instant instant) throws SQLException {
        statement.setObject(index, time(instant));
    }
}
