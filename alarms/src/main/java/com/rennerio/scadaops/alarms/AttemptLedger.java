/*
 * Keeps each notification send attempt in the notify_attempt table, together with the owner
 * working on it, so the attempt outlasts the process. The constructor creates the table. plan
 * inserts new rows, sending and retry change a row's state and attempt count, and adopt moves a
 * row to another owner. orphans and all read rows back in creation order through row.
 */
package com.rennerio.scadaops.alarms;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Send attempts kept in the notify_attempt table, each with the owner that is working on it. */
final class AttemptLedger {
    /**
     * Stored by name; row() maps it back with valueOf, so renaming a constant makes stored rows
     * fail to load.
     */
    enum State { PENDING, SENDING, RETRY }

    record Row(UUID id, String owner, State state, int attempts, int maxAttempts, String lastError, String jobJson, Instant created) {
    }

    private final AlarmStore store;

    AttemptLedger(AlarmStore store) {
        this.store = store;
        // The table exists before any other method runs, and IF NOT EXISTS keeps repeated
        // construction harmless.
        store.transact(AttemptLedger::createTable);
    }

    private static Void createTable(java.sql.Connection db) throws java.sql.SQLException {
        try (java.sql.Statement s = db.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS notify_attempt(id TEXT PRIMARY KEY, owner TEXT NOT NULL,"
                    + " state TEXT NOT NULL, attempts INTEGER NOT NULL, max_attempts INTEGER NOT NULL,"
                    + " last_error TEXT, job TEXT NOT NULL, created TEXT NOT NULL)");
        }
        return null;
    }

    /**
     * Every row is inserted in one batch inside one transaction, so all planned attempts are
     * stored or none are. An empty list returns before any transaction opens.
     */
    void plan(List<Row> rows) {
        if (rows.isEmpty()) {
            return;
        }
        store.transact(db -> {
            // The positional VALUES list depends on the CREATE TABLE column order, and the eight
            // setters below follow that order.
            try (java.sql.PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO notify_attempt VALUES(?,?,?,?,?,?,?,?)")) {
                for (Row row : rows) {
                    insert.setString(1, row.id().toString());
                    insert.setString(2, row.owner());
                    insert.setString(3, row.state().name());
                    insert.setInt(4, row.attempts());
                    insert.setInt(5, row.maxAttempts());
                    insert.setString(6, row.lastError());
                    insert.setString(7, row.jobJson());
                    insert.setString(8, row.created().toString());
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            return null;
        });
    }

    /**
     * Passing null clears the error left by an earlier retry.
     */
    void sending(UUID id, int attempt) {
        update(id, State.SENDING, attempt, null);
    }

    /**
     * The attempt count is written as given; nothing here increments it.
     */
    void retry(UUID id, int attempt, String error) {
        update(id, State.RETRY, attempt, error);
    }

    /**
     * Only the owner changes, so an adopted row keeps its state and its last attempt count.
     */
    void adopt(UUID id, String owner) {
        store.transact(db -> {
            try (java.sql.PreparedStatement u = db.prepareStatement(
                    "UPDATE notify_attempt SET owner=? WHERE id=?")) {
                u.setString(1, owner);
                u.setString(2, id.toString());
                u.executeUpdate();
            }
            return null;
        });
    }

    private void update(UUID id, State state, int attempts, String error) {
        store.transact(db -> {
            try (java.sql.PreparedStatement u = db.prepareStatement(
                    "UPDATE notify_attempt SET state=?, attempts=?, last_error=? WHERE id=?")) {
                u.setString(1, state.name());
                u.setInt(2, attempts);
                u.setString(3, error);
                u.setString(4, id.toString());
                u.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Takes the caller's connection, so the delete joins a transaction that the caller already
     * holds.
     */
    static void delete(java.sql.Connection db, UUID id) throws java.sql.SQLException {
        try (java.sql.PreparedStatement d = db.prepareStatement("DELETE FROM notify_attempt WHERE id=?")) {
            d.setString(1, id.toString());
            d.executeUpdate();
        }
    }

    /**
     * Returns every row whose owner is not the given one, oldest created first, with id breaking
     * ties.
     */
    List<Row> orphans(String owner) {
        return store.transact(db -> {
            List<Row> out = new ArrayList<>();
            try (java.sql.PreparedStatement q = db.prepareStatement(
                    "SELECT * FROM notify_attempt WHERE owner<>? ORDER BY created, id")) {
                q.setString(1, owner);
                try (java.sql.ResultSet r = q.executeQuery()) {
                    while (r.next()) {
                        out.add(row(r));
                    }
                }
            }
            return out;
        });
    }

    List<Row> all() {
        return store.transact(db -> {
            List<Row> out = new ArrayList<>();
            try (java.sql.Statement s = db.createStatement();
                    java.sql.ResultSet r = s.executeQuery("SELECT * FROM notify_attempt ORDER BY created, id")) {
                while (r.next()) {
                    out.add(row(r));
                }
            }
            return out;
        });
    }

    /**
     * Reads columns by name, so the column order of SELECT * does not matter here, unlike the
     * INSERT in plan.
     */
    private static Row row(java.sql.ResultSet r) throws java.sql.SQLException {
        return new Row(UUID.fromString(r.getString("id")), r.getString("owner"),
                State.valueOf(r.getString("state")), r.getInt("attempts"), r.getInt("max_attempts"),
                r.getString("last_error"), r.getString("job"), Instant.parse(r.getString("created")));
    }
}
