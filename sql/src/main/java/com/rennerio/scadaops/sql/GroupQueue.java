/*
 * Keeps a durable SQLite store of sampled rows per transaction group, keyed by the group UUID in
 * the grp column, alongside group_state and executions tables that other code reaches through
 * db(). enqueue and enqueueBlock append rows tagged with a blk sequence, and peek reads the head
 * without splitting a block. mark stamps a batch ticket before delivery, inFlight recovers stamped
 * rows after an interruption, unmark releases them and remove deletes acknowledged ones. Every
 * operation synchronizes on the instance because all share one connection, whose auto-commit is
 * switched off for multi-statement work and always restored. Row values travel as JSON through
 * encode and decode.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.sqlite.JDBC;

/**
 * Durable per-group queue of sampled rows (SQLite, WAL journal, synchronous=NORMAL). Rows
 * accumulate between insert attempts and survive gateway restarts; the oldest are dropped past the
 * group's max-queued cap.
 *
 * <p>Rows handed to the database but not yet acknowledged carry a {@code batch} ticket, so an
 * interrupted attempt can be found again and its rows re-sent or released.
 */
final class GroupQueue implements AutoCloseable {

    /** One queued row; {@code id} is the queue key, used to acknowledge. */
    record Entry(long id, SqlRuntime.Row row) {}

    /** The not-yet-acknowledged head rows marked with their batch ticket. */
    record InFlight(String batch, List<Entry> entries) {}

    /**
     * The single connection used by every method; synchronized methods serialize access to it.
     */
    private final Connection db;

    private GroupQueue(Connection db) {
        this.db = db;
    }

    /** Open (creating if needed) the queue database file. */
    static GroupQueue open(Path file) {
        try {
            // Missing parent directories are created first, since SQLite creates the database file
            // but not its directories.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            // Driver.connect returns null for a URL the driver does not accept, which the next
            // line turns into an SQLException.
            Connection db = new JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
            if (db == null) throw new SQLException("SQLite driver did not accept the queue URL");
            try (var s = db.createStatement()) {
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=NORMAL");
                // busy_timeout makes SQLite wait up to 5000 ms for a lock instead of failing at
                // once.
                s.execute("PRAGMA busy_timeout=5000");
                s.execute("CREATE TABLE IF NOT EXISTS rows(id INTEGER PRIMARY KEY,"
                        + " grp TEXT NOT NULL, ts INTEGER NOT NULL, payload TEXT NOT NULL)");
                s.execute("CREATE INDEX IF NOT EXISTS rows_group ON rows(grp, id)");
                // blk and batch are added separately so a database created without these columns
                // gains them in place; its existing rows keep NULL in both.
                addColumn(s, "blk", "INTEGER");
                addColumn(s, "batch", "TEXT");
                s.execute("CREATE TABLE IF NOT EXISTS group_state(grp TEXT PRIMARY KEY,"
                        + " shape TEXT NOT NULL, payload TEXT NOT NULL)");
                s.execute("CREATE TABLE IF NOT EXISTS executions(seq INTEGER PRIMARY KEY,"
                        + " grp TEXT NOT NULL, id TEXT NOT NULL, payload TEXT NOT NULL)");
                s.execute("CREATE INDEX IF NOT EXISTS executions_group ON executions(grp, seq)");
                db.setAutoCommit(true);
            } catch (SQLException e) {
                try { db.close(); } catch (SQLException ignored) {}
                throw e;
            }
            return new GroupQueue(db);
        } catch (SQLException | IOException e) {
            // Directory and SQL failures alike surface as UNAVAILABLE with the raw message.
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot open the transaction group queue: "
                    + e.getMessage());
        }
    }

    /** Add the column to the rows table when an older database lacks it. */
    private static void addColumn(Statement s, String name, String type) throws SQLException {
        try (var rs = s.executeQuery("PRAGMA table_info(rows)")) {
            while (rs.next()) if (name.equals(rs.getString("name"))) return;
        }
        s.execute("ALTER TABLE rows ADD COLUMN " + name + " " + type);
    }

    /** Append a row to the group's queue, dropping the oldest rows past {@code maxQueued}. Returns how many were dropped. */
    synchronized int enqueue(UUID id, SqlRuntime.Row row, int maxQueued) {
        return enqueueBlock(id, List.of(row), maxQueued);
    }

    /**
     * Append the rows of one trigger execution as a block sharing one sequence number: rows of a
     * block are inserted, peeked and dropped together. Returns how many pre-existing rows were dropped
     * to honor {@code maxQueued} (the new block is never split to fit the cap).
     */
    synchronized int enqueueBlock(UUID id, List<SqlRuntime.Row> block, int maxQueued) {
        // An empty block returns 0 without opening a transaction.
        if (block.isEmpty()) return 0;
        try {
            // Dropping and inserting share one transaction, so a failure rolls back the drop too
            // and old rows are never lost without the new block being stored.
            db.setAutoCommit(false);
            int dropped = 0;
            long size = size(id);
            // Example: size 8, block 3, maxQueued 10 gives excess 1, so the oldest row and the
            // rest of its block go. When the block alone exceeds the cap, at most size rows are
            // dropped and the block is still inserted whole.
            long excess = size + block.size() - maxQueued;
            if (excess > 0 && size > 0) dropped = dropOldest(id, Math.min(excess, size));
            // Read after the drop, so numbering follows the remaining rows and restarts at 1 once
            // the group's queue is empty.
            long seq = nextBlock(id);
            try (var s = db.prepareStatement("INSERT INTO rows(grp, ts, payload, blk) VALUES (?, ?, ?, ?)")) {
                for (SqlRuntime.Row row : block) {
                    s.setString(1, id.toString());
                    s.setLong(2, row.time().toEpochMilli());
                    // encode tags timestamps and byte arrays so they survive the JSON round trip.
                    s.setString(3, Json.render(encode(row.values())));
                    s.setLong(4, seq);
                    s.addBatch();
                }
                s.executeBatch();
            }
            db.commit();
            // The count comes from dropOldest and can exceed excess, because whole blocks are
            // removed.
            return dropped;
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot queue a sampled row: " + e.getMessage());
        } finally {
            // Restored on every path so later single statements, such as unmark and size, commit
            // immediately.
            autoCommit();
        }
    }

    /** Delete the oldest {@code count} rows, together with the rest of the boundary row's block. */
    private int dropOldest(UUID id, long count) throws SQLException {
        long boundaryId;
        Long boundaryBlock;
        try (var s = db.prepareStatement(
                "SELECT id, blk FROM rows WHERE grp = ? ORDER BY id LIMIT 1 OFFSET ?")) {
            s.setString(1, id.toString());
            // OFFSET count-1 picks the count-th oldest row. For example, count 3 selects the third
            // row by id; with fewer rows nothing is deleted and 0 is returned.
            s.setLong(2, count - 1);
            try (var rs = s.executeQuery()) {
                if (!rs.next()) return 0;
                boundaryId = rs.getLong(1);
                boundaryBlock = rs.getObject(2) == null ? null : rs.getLong(2);
            }
        }
        // Never split a block: rows sharing the boundary row's sequence go too.
        String where = boundaryBlock == null ? "" : " OR blk = ?";
        // id <= boundary removes every earlier row, and the OR clause also removes later rows of
        // the boundary's block.
        try (var s = db.prepareStatement("DELETE FROM rows WHERE grp = ? AND (id <= ?" + where + ")")) {
            s.setString(1, id.toString());
            s.setLong(2, boundaryId);
            if (boundaryBlock != null) s.setLong(3, boundaryBlock);
            return s.executeUpdate();
        }
    }

    /** The next insert's block sequence number: one past the group's highest queued block. */
    private long nextBlock(UUID id) throws SQLException {
        // Taken per group; a group with no rows yields 1.
        try (var s = db.prepareStatement("SELECT COALESCE(MAX(blk), 0) + 1 FROM rows WHERE grp = ?")) {
            s.setString(1, id.toString());
            try (var rs = s.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 1;
            }
        }
    }

    /**
     * Up to {@code limit} rows from the head of the group's queue in insert order, the tail extended to
     * include its sequence's remaining rows: a limit boundary that fell mid-block would otherwise split a
     * trigger execution's rows across two deliveries.
     */
    synchronized List<Entry> peek(UUID id, int limit) {
        try {
            List<Entry> out = new ArrayList<>();
            Long lastBlock = null;
            long lastId = 0;
            try (var s = db.prepareStatement(
                    "SELECT id, ts, payload, blk FROM rows WHERE grp = ? ORDER BY id LIMIT ?")) {
                s.setString(1, id.toString());
                s.setInt(2, limit);
                try (var rs = s.executeQuery()) {
                    while (rs.next()) {
                        out.add(entry(rs));
                        lastId = rs.getLong(1);
                        // Only the last row's id and block are kept, because they mark where the
                        // limit cut the head.
                        lastBlock = rs.getObject(4) == null ? null : rs.getLong(4);
                    }
                }
            }
            // The head is extended only when the limit was reached and the last row has a block.
            // For example, limit 100 ending inside block 7 adds block 7's higher-id rows, so the
            // result can exceed limit.
            if (lastBlock == null || out.size() < limit) return out;
            try (var s = db.prepareStatement(
                    "SELECT id, ts, payload, blk FROM rows WHERE grp = ? AND blk = ? AND id > ?"
                            + " ORDER BY id")) {
                s.setString(1, id.toString());
                s.setLong(2, lastBlock);
                s.setLong(3, lastId);
                try (var rs = s.executeQuery()) {
                    while (rs.next()) out.add(entry(rs));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read queued rows: " + e.getMessage());
        }
    }

    private static Entry entry(ResultSet rs) throws SQLException {
        // Columns are read by position: 1 id, 2 ts, 3 payload. Any blk or batch column the query
        // also selected is ignored here.
        Instant time = Instant.ofEpochMilli(rs.getLong(2));
        List<Object> values = decode(Json.parse(rs.getString(3)));
        return new Entry(rs.getLong(1), new SqlRuntime.Row(time, values));
    }

    /** Tag the given rows as dispatched to the database under the given batch ticket. */
    synchronized void mark(List<Entry> entries, String ticket) {
        try {
            db.setAutoCommit(false);
            // Rows are matched by queue id alone, and all updates commit together, so a failed
            // mark leaves no row stamped.
            try (var s = db.prepareStatement("UPDATE rows SET batch = ? WHERE id = ?")) {
                for (Entry e : entries) {
                    s.setString(1, ticket);
                    s.setLong(2, e.id());
                    s.addBatch();
                }
                s.executeBatch();
            }
            db.commit();
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot mark queued rows: " + e.getMessage());
        } finally {
            autoCommit();
        }
    }

    /** Forget any batch tickets: in-flight rows are buffered again for the next attempt. */
    synchronized void unmark(UUID id) {
        // One auto-commit statement clears every ticket of the group, so all in-flight rows are
        // eligible for peek again.
        try (var s = db.prepareStatement("UPDATE rows SET batch = NULL WHERE grp = ? AND batch IS NOT NULL")) {
            s.setString(1, id.toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot unmark queued rows: " + e.getMessage());
        }
    }

    /** The rows carrying a batch ticket, or null when there are none. */
    synchronized InFlight inFlight(UUID id) {
        try (var s = db.prepareStatement(
                "SELECT id, ts, payload, blk, batch FROM rows WHERE grp = ? AND batch IS NOT NULL"
                        + " ORDER BY id")) {
            s.setString(1, id.toString());
            List<Entry> out = new ArrayList<>();
            String ticket = null;
            try (var rs = s.executeQuery()) {
                while (rs.next()) {
                    out.add(entry(rs));
                    // The reported ticket is the one on the highest-id stamped row.
                    ticket = rs.getString(5);
                }
            }
            // null rather than an empty InFlight means nothing is outstanding.
            return out.isEmpty() ? null : new InFlight(ticket, out);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read queued rows: " + e.getMessage());
        }
    }

    /** Acknowledge (delete) the given rows. */
    synchronized void remove(List<Entry> entries) {
        if (entries.isEmpty()) return;
        try {
            db.setAutoCommit(false);
            // Deletes by queue id in one transaction, so an acknowledgement applies to all the
            // given rows or none.
            try (var s = db.prepareStatement("DELETE FROM rows WHERE id = ?")) {
                for (Entry e : entries) {
                    s.setLong(1, e.id());
                    s.addBatch();
                }
                s.executeBatch();
            }
            db.commit();
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot acknowledge queued rows: " + e.getMessage());
        } finally {
            autoCommit();
        }
    }

    synchronized long size(UUID id) {
        // Counts every row of the group, stamped or not; enqueueBlock calls this inside its
        // transaction.
        try (var s = db.prepareStatement("SELECT count(*) FROM rows WHERE grp = ?")) {
            s.setString(1, id.toString());
            try (var rs = s.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot count queued rows: " + e.getMessage());
        }
    }

    /** The store connection, which also holds the group_state and executions tables. */
    Connection db() {
        return db;
    }

    /** Drop every record (rows, group state, executions) belonging to a group. */
    synchronized void forget(UUID id) {
        try {
            // Each delete commits on its own in auto-commit mode, so a failure on a later table
            // leaves earlier deletions in place.
            for (String table : new String[]{"rows", "group_state", "executions"}) {
                try (var s = db.prepareStatement("DELETE FROM " + table + " WHERE grp = ?")) {
                    s.setString(1, id.toString());
                    s.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot forget queued rows: " + e.getMessage());
        }
    }

    /** Values to a JSON-serializable form; timestamps and bytes are tagged and restored on read. */
    static List<Object> encode(List<Object> values) {
        List<Object> out = new ArrayList<>(values.size());
        for (Object v : values) {
            // Timestamps become {"$ts": ISO-8601 instant} and byte arrays {"$bytes": Base64}; a
            // Float is widened to double.
            if (v instanceof Timestamp t) out.add(Map.of("$ts", t.toInstant().toString()));
            else if (v instanceof byte[] b) out.add(Map.of("$bytes", Base64.getEncoder().encodeToString(b)));
            else if (v instanceof Float f) out.add(f.doubleValue());
            else if (v instanceof Number || v instanceof Boolean || v instanceof String || v == null) out.add(v);
            else out.add(v.toString()); // any other type is stored as text
        }
        return out;
    }

    /** The JSON form of a row's values back to JDBC objects. */
    static List<Object> decode(Object json) {
        if (json instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object v : list) {
                // Only maps with a $ts or $bytes key are converted back; any other value passes
                // through as parsed.
                if (v instanceof Map<?, ?> m && m.containsKey("$ts")) {
                    out.add(Timestamp.from(Instant.parse(m.get("$ts").toString())));
                } else if (v instanceof Map<?, ?> m && m.containsKey("$bytes")) {
                    out.add(Base64.getDecoder().decode(m.get("$bytes").toString()));
                } else if (v instanceof BigDecimal d) {
                    // Decimal numbers are narrowed by number() to Long or Double.
                    out.add(number(d));
                } else out.add(v);
            }
            return out;
        }
        throw new IllegalStateException("Queued row is not a list");
    }

    /** Integral decimals come back as Long; fractional or out-of-range ones as Double. */
    private static Object number(BigDecimal d) {
        // For example, 5 and 5.00 (which strips to scale 0) give Long 5, and 5.5 gives Double. A
        // value of 1e30 is integral but overflows long, so longValueExact throws and Double is
        // returned.
        if (d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0) {
            try { return d.longValueExact(); } catch (ArithmeticException e) { return d.doubleValue(); }
        }
        return d.doubleValue();
    }

    private void rollback() {
        // Rollback errors are swallowed so the caller's Failure carries the original SQLException.
        try { db.rollback(); } catch (SQLException ignored) {}
    }

    private void autoCommit() {
        try { db.setAutoCommit(true); } catch (SQLException ignored) {}
    }

    @Override
    public synchronized void close() {
        // Synchronized, so close waits for any running operation to finish; close errors are
        // ignored.
        try { db.close(); } catch (SQLException ignored) {}
    }
}
