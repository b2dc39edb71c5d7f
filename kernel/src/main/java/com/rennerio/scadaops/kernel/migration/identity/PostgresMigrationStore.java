/*
 * Persists migration sessions through plain JDBC over a DataSource, together with each session's
 * identity mappings, user choices, pending plan, report and capped audit history. Every public
 * operation goes through run, which borrows a connection, forces autocommit, creates the four
 * tables once per store instance, runs one lambda and closes the connection. Any SQLException
 * becomes a Failure that carries only the SQL state. The row readers map result-set columns by
 * position, so their order must track the column lists and SELECT statements. The pending request,
 * its digest and the report sit in extra columns of the session row and are written and read apart
 * from the session upsert.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Table-backed {@link MigrationStore}: sessions, identities, choices and audit
 * history are kept in the database.
 *
 * <p>The tables are bootstrapped by the store itself, idempotently, on first use.
 * An identity re-point is an upsert keyed on
 * {@code (session_id, scope, kind, source_path)} and a choice re-declaration an
 * upsert keyed on {@code (session_id, scope, item_key)}. Statements run with
 * autocommit, except the batch that saves a session's identities, which runs in
 * its own explicit transaction.
 */
public final class PostgresMigrationStore implements MigrationStore {

    private static final System.Logger LOG = System.getLogger(PostgresMigrationStore.class.getName());

    /**
     * Each DDL uses IF NOT EXISTS, so running it again from a new store instance is harmless. The
     * three child tables reference the session row with ON DELETE CASCADE.
     */
    static final String SESSIONS = "CREATE TABLE IF NOT EXISTS ih_migration_session (id uuid PRIMARY KEY, name text NOT NULL, source_kind text NOT NULL, source_gateway text, source_version text, created_at timestamptz NOT NULL, updated_at timestamptz NOT NULL, last_plan_digest text, last_applied_at timestamptz, pending_request text, pending_digest text, report text)";
    static final String IDENTITIES = "CREATE TABLE IF NOT EXISTS ih_migration_identity (session_id uuid NOT NULL REFERENCES ih_migration_session(id) ON DELETE CASCADE, scope text NOT NULL, kind text NOT NULL, source_path text NOT NULL, source_id text, resource_id uuid NOT NULL, resource_type text NOT NULL, signal_id uuid, digest text NOT NULL, target_name text, imported_at timestamptz NOT NULL, PRIMARY KEY (session_id, scope, kind, source_path))";
    static final String CHOICES = "CREATE TABLE IF NOT EXISTS ih_migration_choice (session_id uuid NOT NULL REFERENCES ih_migration_session(id) ON DELETE CASCADE, scope text NOT NULL, item_key text NOT NULL, choice text NOT NULL, name text, existing_id uuid, decided_at timestamptz NOT NULL, PRIMARY KEY (session_id, scope, item_key))";
    static final String HISTORY = "CREATE TABLE IF NOT EXISTS ih_migration_session_history (id uuid PRIMARY KEY, session_id uuid NOT NULL REFERENCES ih_migration_session(id) ON DELETE CASCADE, action text NOT NULL, at timestamptz NOT NULL, actor_id uuid, import_kind text, plan_digest text, outcome text NOT NULL, counts text, items integer NOT NULL, reason text)";

    /**
     * This order fixes the parameter positions in save and the reader positions in
     * session(ResultSet). pending_request, pending_digest and report are not listed, so the
     * session upsert and session reads never touch them.
     */
    private static final String SESSION_COLUMNS =
            "id,name,source_kind,source_gateway,source_version,created_at,updated_at,last_plan_digest,last_applied_at";
    /**
     * There are eleven columns. insert derives its placeholder count from this list, and bind and
     * identity(ResultSet) use positions 1 to 11 in the same order.
     */
    private static final String IDENTITY_COLUMNS =
            "session_id,scope,kind,source_path,source_id,resource_id,resource_type,signal_id,digest,target_name,imported_at";

    private final DataSource source;
    /**
     * Set only after all four CREATE statements succeed, so a failed bootstrap is retried on the
     * next call. Two threads starting together may both run the DDL, which IF NOT EXISTS
     * tolerates.
     */
    private final AtomicBoolean ensured = new AtomicBoolean();

    /** Opens the store over a datasource; tables are bootstrapped on first use. */
    public PostgresMigrationStore(DataSource source) {
        this.source = Objects.requireNonNull(source);
    }

    /**
     * Single entry point for database work: one connection per call, closed by try-with-resources
     * even when the work throws. Only SQLException is translated; runtime exceptions from the
     * lambda pass through unchanged.
     */
    private <T> T run(Work<T> work) {
        try (Connection c = source.getConnection()) {
            // Pooled connections may arrive in either commit mode, so this makes each statement
            // commit on its own. saveIdentities turns it off again inside its own work.
            c.setAutoCommit(true);
            ensure(c);
            return work.run(c);
        } catch (SQLException ex) {
            // The caller only sees the SQL state; the full exception goes to the log.
            LOG.log(System.Logger.Level.WARNING, "Migration session storage failed", ex);
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Migration sessions unavailable (SQL state " + ex.getSQLState() + ")");
        }
    }

    /**
     * Runs before every unit of work but is a cheap flag check once bootstrapping has succeeded.
     * It must precede the work because every query assumes the tables exist.
     */
    private void ensure(Connection c) throws SQLException {
        if (ensured.get()) {
            return;
        }
        try (Statement s = c.createStatement()) {
            s.execute(SESSIONS);
            s.execute(IDENTITIES);
            s.execute(CHOICES);
            s.execute(HISTORY);
        }
        ensured.set(true);
    }

    @Override
    public List<MigrationSession> sessions() {
        // Sessions come back newest first, as an unmodifiable copy. An empty table yields an empty
        // list.
        return run(c -> {
            var sql = "SELECT " + SESSION_COLUMNS + " FROM ih_migration_session ORDER BY created_at DESC";
            try (PreparedStatement s = c.prepareStatement(sql); ResultSet r = s.executeQuery()) {
                var out = new ArrayList<MigrationSession>();
                while (r.next()) {
                    out.add(session(r));
                }
                return List.copyOf(out);
            }
        });
    }

    @Override
    public Optional<MigrationSession> session(UUID id) {
        return run(c -> {
            var sql = "SELECT " + SESSION_COLUMNS + " FROM ih_migration_session WHERE id=?";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, id);
                try (ResultSet r = s.executeQuery()) {
                    // id is the primary key, so at most one row can match. A missing id yields
                    // empty rather than a failure.
                    return r.next() ? Optional.of(session(r)) : Optional.<MigrationSession>empty();
                }
            }
        });
    }

    @Override
    public void save(MigrationSession session) {
        run(c -> {
            // Upsert on id. source_kind and created_at are left out of the UPDATE list, so they
            // keep the values from the first insert, while the other listed columns take the new
            // values.
            var sql = "INSERT INTO ih_migration_session(" + SESSION_COLUMNS
                    + ") VALUES (?,?,?,?,?,?,?,?,?) "
                    + "ON CONFLICT (id) DO UPDATE SET name=EXCLUDED.name, source_gateway=EXCLUDED.source_gateway, "
                    + "source_version=EXCLUDED.source_version, updated_at=EXCLUDED.updated_at, "
                    + "last_plan_digest=EXCLUDED.last_plan_digest, last_applied_at=EXCLUDED.last_applied_at";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, session.id());
                s.setString(2, session.name());
                s.setString(3, session.sourceKind());
                s.setString(4, session.sourceGateway());
                s.setString(5, session.sourceVersion());
                s.setTimestamp(6, Timestamp.from(session.createdAt()));
                s.setTimestamp(7, Timestamp.from(session.updatedAt()));
                s.setString(8, session.lastPlanDigest());
                // lastAppliedAt is the only nullable instant here. timestamp() turns null into SQL
                // NULL, whereas Timestamp.from on the other fields expects non-null values.
                s.setTimestamp(9, timestamp(session.lastAppliedAt()));
                s.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void delete(UUID id) {
        // Each DELETE commits separately under autocommit. Deleting an unknown id affects no rows
        // and raises no error.
        run(c -> {
            // Child rows first (history, choices, identities), then the session itself.
            try (PreparedStatement s = c.prepareStatement("DELETE FROM ih_migration_session_history WHERE session_id=?")) {
                s.setObject(1, id);
                s.executeUpdate();
            }
            // Children are removed before the parent so no referencing row is left when the
            // session row goes, whatever the cascade does.
            for (String table : List.of("ih_migration_choice", "ih_migration_identity")) {
                try (PreparedStatement s = c.prepareStatement("DELETE FROM " + table + " WHERE session_id=?")) {
                    s.setObject(1, id);
                    s.executeUpdate();
                }
            }
            try (PreparedStatement s = c.prepareStatement("DELETE FROM ih_migration_session WHERE id=?")) {
                s.setObject(1, id);
                s.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public List<Identity> identities(UUID sessionId) {
        return run(c -> {
            var sql = "SELECT " + IDENTITY_COLUMNS
                    + " FROM ih_migration_identity WHERE session_id=? ORDER BY scope, kind, source_path";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, sessionId);
                try (ResultSet r = s.executeQuery()) {
                    var out = new ArrayList<Identity>();
                    while (r.next()) {
                        out.add(identity(r));
                    }
                    return List.copyOf(out);
                }
            }
        });
    }

    @Override
    public void saveIdentities(UUID sessionId, List<Identity> identities) {
        // An empty list returns before any connection is taken, so it doesn't even trigger the
        // table bootstrap.
        if (identities.isEmpty()) {
            return;
        }
        run(c -> {
            // All upserts in the batch commit together or not at all.
            c.setAutoCommit(false);
            try {
                insert(c, identities);
                c.commit();
            } catch (SQLException ex) {
                // Roll back first so none of the batch is kept, then rethrow so run logs the error
                // and converts it into a Failure.
                c.rollback();
                throw ex;
            }
            return null;
        });
    }

    private static void insert(Connection c, List<Identity> identities) throws SQLException {
        // marks is 11 here. "?,".repeat(11) yields eleven "?," pairs, and the regex strips only
        // the trailing comma, giving exactly 11 placeholders.
        var marks = IDENTITY_COLUMNS.split(",").length;
        var sql = "INSERT INTO ih_migration_identity(" + IDENTITY_COLUMNS + ") VALUES "
                + "(" + "?,".repeat(marks).replaceAll(",$", "") + ") "
                + "ON CONFLICT (session_id, scope, kind, source_path) DO UPDATE SET "
                + "source_id=EXCLUDED.source_id, resource_id=EXCLUDED.resource_id, "
                + "resource_type=EXCLUDED.resource_type, signal_id=EXCLUDED.signal_id, "
                + "digest=EXCLUDED.digest, target_name=EXCLUDED.target_name, imported_at=EXCLUDED.imported_at";
        try (PreparedStatement s = c.prepareStatement(sql)) {
            // Parameters are rebound for each identity and queued. A repeated (session_id, scope,
            // kind, source_path) key overwrites the earlier row through the ON CONFLICT clause.
            for (var identity : identities) {
                bind(s, identity);
                s.addBatch();
            }
            s.executeBatch();
        }
    }

    /**
     * Positions match IDENTITY_COLUMNS. sessionId, resourceId and signalId go through setObject as
     * UUIDs; signalId may be null because the column allows it.
     */
    private static void bind(PreparedStatement s, Identity identity) throws SQLException {
        s.setObject(1, identity.sessionId());
        s.setString(2, identity.scope());
        s.setString(3, identity.kind());
        s.setString(4, identity.sourcePath());
        s.setString(5, identity.sourceId());
        s.setObject(6, identity.resourceId());
        s.setString(7, identity.resourceType());
        s.setObject(8, identity.signalId());
        s.setString(9, identity.digest());
        s.setString(10, identity.targetName());
        s.setTimestamp(11, Timestamp.from(identity.importedAt()));
    }

    @Override
    public void savePending(UUID sessionId, MigrationStore.Pending pending) {
        // update binds the two strings as parameters 1 and 2 and the session id as parameter 3,
        // matching the placeholder order in this SQL.
        update(sessionId, "UPDATE ih_migration_session SET pending_request=?, pending_digest=? WHERE id=?",
                pending.requestJson(), pending.planDigest());
    }

    @Override
    public Optional<MigrationStore.Pending> pending(UUID sessionId) {
        return run(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT pending_request, pending_digest FROM ih_migration_session WHERE id=?")) {
                s.setObject(1, sessionId);
                try (ResultSet r = s.executeQuery()) {
                    // Pending counts as absent when the row is missing or pending_request is null,
                    // even if a digest is still stored.
                    if (!r.next() || r.getString(1) == null) {
                        return Optional.<MigrationStore.Pending>empty();
                    }
                    return Optional.of(new MigrationStore.Pending(r.getString(1), r.getString(2)));
                }
            }
        });
    }

    @Override
    public void saveReport(UUID sessionId, String reportJson) {
        update(sessionId, "UPDATE ih_migration_session SET report=? WHERE id=?", reportJson);
    }

    @Override
    public Optional<String> report(UUID sessionId) {
        return run(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT report FROM ih_migration_session WHERE id=?")) {
                s.setObject(1, sessionId);
                try (ResultSet r = s.executeQuery()) {
                    // A missing session and a session with no report both yield empty.
                    return r.next() ? Optional.ofNullable(r.getString(1)) : Optional.<String>empty();
                }
            }
        });
    }

    @Override
    public void removeIdentities(UUID sessionId, String scope, List<String> keys) {
        if (keys.isEmpty()) {
            return;
        }
        run(c -> {
            var sql = "DELETE FROM ih_migration_identity WHERE session_id=? AND scope=? AND kind=? AND source_path=?";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                // Each key is split at its first colon. For "tag:a/b:c", cut is 3, kind is "tag"
                // and source_path is "a/b:c". For a key with no colon, cut is -1, kind becomes ""
                // and source_path is the whole key.
                for (var key : keys) {
                    // key is "kind:sourcePath".
                    var cut = key.indexOf(':');
                    s.setObject(1, sessionId);
                    s.setString(2, scope);
                    // Math.max keeps the end index at 0 when cut is -1, because substring(0, -1)
                    // would throw.
                    s.setString(3, key.substring(0, Math.max(cut, 0)));
                    s.setString(4, key.substring(cut + 1));
                    s.addBatch();
                }
                // Keys that match no row are simply no-ops within the batch.
                s.executeBatch();
            }
            return null;
        });
    }

    @Override
    public List<MigrationStore.Choice> choices(UUID sessionId) {
        // Rows are sorted by scope and then item_key, so callers get a stable order.
        return run(c -> {
            var sql = "SELECT session_id, scope, item_key, choice, name, existing_id, decided_at"
                    + " FROM ih_migration_choice WHERE session_id=? ORDER BY scope, item_key";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, sessionId);
                try (ResultSet r = s.executeQuery()) {
                    var out = new ArrayList<MigrationStore.Choice>();
                    while (r.next()) {
                        out.add(choice(r));
                    }
                    return List.copyOf(out);
                }
            }
        });
    }

    @Override
    public void saveChoice(MigrationStore.Choice choice) {
        run(c -> {
            // Re-declaring a choice for the same (session, scope, key) replaces its value, name,
            // existing id and timestamp in place.
            var sql = "INSERT INTO ih_migration_choice(session_id, scope, item_key, choice, name, existing_id, decided_at)"
                    + " VALUES (?,?,?,?,?,?,?)"
                    + " ON CONFLICT (session_id, scope, item_key) DO UPDATE SET"
                    + " choice=EXCLUDED.choice, name=EXCLUDED.name, existing_id=EXCLUDED.existing_id,"
                    + " decided_at=EXCLUDED.decided_at";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, choice.sessionId());
                s.setString(2, choice.scope());
                // The record's key component is stored in the item_key column.
                s.setString(3, choice.key());
                s.setString(4, choice.choice());
                s.setString(5, choice.name());
                s.setObject(6, choice.existingId());
                s.setTimestamp(7, Timestamp.from(choice.decidedAt()));
                s.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public boolean deleteChoice(UUID sessionId, String scope, String key) {
        return run(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "DELETE FROM ih_migration_choice WHERE session_id=? AND scope=? AND item_key=?")) {
                s.setObject(1, sessionId);
                s.setString(2, scope);
                s.setString(3, key);
                // Returns true only when a row was actually removed. An unknown key gives false.
                return s.executeUpdate() > 0;
            }
        });
    }

    @Override
    public List<MigrationStore.HistoryEntry> history(UUID sessionId) {
        return run(c -> {
            var sql = "SELECT id, session_id, action, at, actor_id, import_kind, plan_digest, outcome, counts, items, reason"
                    + " FROM ih_migration_session_history WHERE session_id=? ORDER BY at DESC, id LIMIT 200";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, sessionId);
                try (ResultSet r = s.executeQuery()) {
                    var out = new ArrayList<MigrationStore.HistoryEntry>();
                    while (r.next()) {
                        out.add(historyEntry(r));
                    }
                    return List.copyOf(out);
                }
            }
        });
    }

    @Override
    public void saveHistory(MigrationStore.HistoryEntry entry) {
        run(c -> {
            var sql = "INSERT INTO ih_migration_session_history(id, session_id, action, at, actor_id,"
                    + " import_kind, plan_digest, outcome, counts, items, reason)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement s = c.prepareStatement(sql)) {
                s.setObject(1, entry.id());
                s.setObject(2, entry.sessionId());
                s.setString(3, entry.action());
                s.setTimestamp(4, Timestamp.from(entry.at()));
                s.setObject(5, entry.actorId());
                s.setString(6, entry.importKind());
                s.setString(7, entry.planDigest());
                s.setString(8, entry.outcome());
                s.setString(9, entry.countsJson());
                s.setInt(10, entry.items());
                s.setString(11, entry.reason());
                s.executeUpdate();
            }
            // Keep only the newest 200 history rows of the session.
            prune(c, entry.sessionId());
            return null;
        });
    }

    private static void prune(Connection c, UUID sessionId) throws SQLException {
        // The inner query picks the newest 200 ids for the session and deletes every other row of
        // that session. With 201 rows, only the oldest one goes; with 200 or fewer, nothing is
        // deleted.
        var sql = "DELETE FROM ih_migration_session_history WHERE session_id=?"
                + " AND id NOT IN (SELECT id FROM ih_migration_session_history"
                + " WHERE session_id=? ORDER BY at DESC, id LIMIT 200)";
        try (PreparedStatement s = c.prepareStatement(sql)) {
            s.setObject(1, sessionId);
            s.setObject(2, sessionId);
            s.executeUpdate();
        }
    }

    /**
     * Reads columns by position in the order of the history SELECT. Only actor_id and the text
     * columns may be null; a null at would throw on toInstant.
     */
    private static MigrationStore.HistoryEntry historyEntry(ResultSet r) throws SQLException {
        return new MigrationStore.HistoryEntry(
                r.getObject(1, UUID.class), r.getObject(2, UUID.class), r.getString(3),
                r.getTimestamp(4).toInstant(), r.getObject(5, UUID.class), r.getString(6),
                r.getString(7), r.getString(8), r.getString(9), r.getInt(10), r.getString(11));
    }

    /**
     * Positions follow the choices SELECT. existing_id and name may be null, but decided_at is NOT
     * NULL in the schema, so toInstant is safe to call on it.
     */
    private static MigrationStore.Choice choice(ResultSet r) throws SQLException {
        return new MigrationStore.Choice(
                r.getObject(1, UUID.class), r.getString(2), r.getString(3), r.getString(4),
                r.getString(5), r.getObject(6, UUID.class), r.getTimestamp(7).toInstant());
    }

    /**
     * The values are bound as parameters 1..n and the session id always as parameter n+1. Any SQL
     * passed here must therefore end with "WHERE id=?". For saveReport, n is 1 and id is parameter
     * 2.
     */
    private void update(UUID sessionId, String sql, String... values) {
        run(c -> {
            try (PreparedStatement s = c.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    s.setString(i + 1, values[i]);
                }
                s.setObject(values.length + 1, sessionId);
                s.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Maps the SESSION_COLUMNS order. last_applied_at is the only nullable timestamp, so it alone
     * goes through instant().
     */
    private static MigrationSession session(ResultSet r) throws SQLException {
        return new MigrationSession(
                r.getObject(1, UUID.class), r.getString(2), r.getString(3), r.getString(4),
                r.getString(5), r.getTimestamp(6).toInstant(), r.getTimestamp(7).toInstant(),
                r.getString(8), instant(r.getTimestamp(9)));
    }

    /**
     * Column positions follow IDENTITY_COLUMNS. signal_id, source_id and target_name may come back
     * null.
     */
    private static Identity identity(ResultSet r) throws SQLException {
        return new Identity(
                r.getObject(1, UUID.class), r.getString(2), r.getString(3), r.getString(4),
                r.getString(5), r.getObject(6, UUID.class), r.getString(7),
                r.getObject(8, UUID.class), r.getString(9), r.getString(10),
                r.getTimestamp(11).toInstant());
    }

    /**
     * Null-tolerant converters used only for the nullable last_applied_at column.
     */
    private static Timestamp timestamp(Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    private static Instant instant(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }
}
