/*
 * The exactly-once ledger of a transaction group's destination: one scadaops_commits row per
 * flushed batch, written in the same transaction as the batch's rows. After an interruption, a
 * batch whose ledger row exists was committed with its rows; one without was not.
 */
package com.rennerio.scadaops.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

/** The scadaops_commits table of a destination database. */
final class CommitLedger {

    /** The ledger table each destination carries. */
    static final String TABLE = "scadaops_commits";

    private CommitLedger() {
    }

    /** Creates the ledger table when the database lacks it. */
    static void ensure(Connection c) throws SQLException {
        try (var s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "batch VARCHAR(36) NOT NULL PRIMARY KEY, "
                    + "group_id VARCHAR(36) NOT NULL, "
                    + "row_count INTEGER NOT NULL, "
                    + "committed_at TIMESTAMP NOT NULL)");
        }
    }

    /** Records a batch; the caller's transaction commits it together with the rows. */
    static void record(Connection c, String batch, UUID groupId, int rows, Instant at) throws SQLException {
        try (var s = c.prepareStatement("INSERT INTO " + TABLE
                + " (batch, group_id, row_count, committed_at) VALUES (?, ?, ?, ?)")) {
            s.setString(1, batch);
            s.setString(2, groupId.toString());
            s.setInt(3, rows);
            s.setTimestamp(4, Timestamp.from(at));
            s.executeUpdate();
        }
    }

    /** Whether the batch was committed. */
    static boolean has(Connection c, String batch) throws SQLException {
        try (var s = c.prepareStatement("SELECT 1 FROM " + TABLE + " WHERE batch = ?")) {
            s.setString(1, batch);
            try (var rs = s.executeQuery()) {
                return rs.next();
            }
        }
    }
}
