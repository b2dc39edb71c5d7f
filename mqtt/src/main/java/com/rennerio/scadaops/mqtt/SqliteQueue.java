/*
 * The durable MessageQueue of store-and-forward: one SQLite file per publisher (WAL journal), with
 * the semantics of MemoryQueue. Rows are kept in id order, the head is the smallest id, input over
 * the limits is refused or evicts from the head, LATEST keeps one row per topic, and named
 * counters survive restarts. Row count and bytes are kept in memory beside the file. Every public
 * method is synchronized; a database error is a StorageException.
 */
package com.rennerio.scadaops.mqtt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Wraps one SQLite connection; size, bytes and nextId are read from the table when the queue opens
 * and then kept in step by insert and removeRow alone, so any other change to the messages table
 * would make them disagree with the file.
 */
final class SqliteQueue implements MessageQueue {

    private final Connection db;
    private MessageQueue.Limits limits;
    /**
     * Id for the next append, one above the largest id seen at open; prepend takes ids below the
     * head instead, so stored ids can be zero or negative.
     */
    private long nextId;
    private long size;
    private long bytes;
    /**
     * Counts refused and evicted messages since this queue was opened; it is not stored in the
     * file.
     */
    private long dropped;

    private SqliteQueue(Connection db, MessageQueue.Limits limits) throws SQLException {
        this.db = db;
        this.limits = Objects.requireNonNull(limits);
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=NORMAL");
            // Weight is stored per row so bytes can be summed again at open without re-weighing
            // payloads, and removeRow can subtract it exactly.
            s.execute("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, topic TEXT NOT NULL,"
                    + " payload BLOB NOT NULL, qos INTEGER NOT NULL, retain INTEGER NOT NULL,"
                    + " tag INTEGER NOT NULL, weight INTEGER NOT NULL)");
            s.execute("CREATE INDEX IF NOT EXISTS messages_topic ON messages (topic)");
            s.execute("CREATE TABLE IF NOT EXISTS counters (key TEXT PRIMARY KEY, value INTEGER NOT NULL)");
            // COALESCE turns the sums of an empty table into 0, so a new file starts with size 0,
            // bytes 0 and nextId 1.
            try (ResultSet r = s.executeQuery(
                    "SELECT COUNT(*), COALESCE(SUM(weight), 0), COALESCE(MAX(id), 0) FROM messages")) {
                r.next();
                size = r.getLong(1);
                bytes = r.getLong(2);
                nextId = r.getLong(3) + 1;
            }
        }
    }

    /**
     * Trims right after opening because the file may hold more than the limits now given allow; on
     * any failure the half-opened connection is closed and the cause is wrapped in a
     * StorageException.
     */
    static SqliteQueue open(Path file, MessageQueue.Limits limits) {
        Connection db = null;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
            SqliteQueue queue = new SqliteQueue(db, limits);
            queue.trim();
            return queue;
        } catch (Exception e) {
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException ignored) {
                    // The open failure is what is reported.
                }
            }
            throw new StorageException("Cannot open the queue " + file, e);
        }
    }

    @Override
    public synchronized boolean append(MqttTransport.Message message, long tag) {
        long weight = MessageQueue.weight(message);
        // A message heavier than maxBytes could never fit, so it is refused even when overflow
        // evicts; otherwise the loop below would empty the queue for nothing.
        if (weight > limits.maxBytes()) {
            dropped++;
            return false;
        }
        try {
            if (limits.mode() == PublisherSettings.QueueMode.LATEST) {
                List<Long> weights = ids("SELECT weight FROM messages WHERE topic = ?", message.topic());
                long freed = 0;
                for (long w : weights) freed += w;
                // The REJECT_NEW check runs before the old rows are deleted, so a refused message
                // leaves the topic's earlier row in place.
                if (limits.overflow() == PublisherSettings.Overflow.REJECT_NEW
                        && (size - weights.size() + 1 > limits.maxRecords()
                        || bytes - freed + weight > limits.maxBytes())) {
                    dropped++;
                    return false;
                }
                for (long old : ids("SELECT id FROM messages WHERE topic = ?", message.topic())) removeRow(old);
            }
            if (!fits(weight)) {
                if (limits.overflow() == PublisherSettings.Overflow.REJECT_NEW) {
                    dropped++;
                    return false;
                }
                // Evicts from the head, oldest id first, counting each eviction as dropped; the
                // size guard stops the loop once the table is empty.
                while (size > 0 && !fits(weight)) {
                    removeRow(head());
                    dropped++;
                }
            }
            insert(nextId++, message, tag);
            return true;
        } catch (SQLException e) {
            throw new StorageException("Cannot append to the queue", e);
        }
    }

    @Override
    public synchronized void prepend(List<MqttTransport.Message> messages, long tag) {
        try {
            List<MqttTransport.Message> kept = new ArrayList<>();
            for (MqttTransport.Message m : messages) {
                if (limits.mode() != PublisherSettings.QueueMode.LATEST
                        || ids("SELECT id FROM messages WHERE topic = ?", m.topic()).isEmpty()) {
                    kept.add(m);
                }
            }
            // On an empty table the head query would give 0, so nextId is used instead.
            long id = (size == 0 ? nextId : Math.min(head(), nextId)) - kept.size();
            for (MqttTransport.Message m : kept) insert(id++, m, tag);
            trim();
        } catch (SQLException e) {
            throw new StorageException("Cannot prepend to the queue", e);
        }
    }

    @Override
    public synchronized List<MessageQueue.Entry> peek(long afterId, int limit) {
        try (PreparedStatement s = db.prepareStatement(
                "SELECT id, topic, payload, qos, retain, tag FROM messages WHERE id > ? ORDER BY id LIMIT ?")) {
            s.setLong(1, afterId);
            s.setInt(2, limit);
            List<MessageQueue.Entry> out = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    out.add(new MessageQueue.Entry(r.getLong(1), new MqttTransport.Message(r.getString(2),
                            r.getBytes(3), r.getInt(4), r.getInt(5) != 0), r.getLong(6)));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new StorageException("Cannot read the queue", e);
        }
    }

    @Override
    public synchronized void remove(long id) {
        try {
            removeRow(id);
        } catch (SQLException e) {
            throw new StorageException("Cannot remove from the queue", e);
        }
    }

    @Override
    public synchronized long size() {
        return size;
    }

    @Override
    public synchronized long bytes() {
        return bytes;
    }

    @Override
    public synchronized long dropped() {
        return dropped;
    }

    @Override
    public synchronized void limits(MessageQueue.Limits limits) {
        this.limits = Objects.requireNonNull(limits);
        try {
            trim();
        } catch (SQLException e) {
            throw new StorageException("Cannot trim the queue", e);
        }
    }

    @Override
    public synchronized long counter(String key, long fallback) {
        try (PreparedStatement s = db.prepareStatement("SELECT value FROM counters WHERE key = ?")) {
            s.setString(1, key);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getLong(1) : fallback;
            }
        } catch (SQLException e) {
            throw new StorageException("Cannot read the counter " + key, e);
        }
    }

    @Override
    public synchronized void saveCounter(String key, long value) {
        try (PreparedStatement s = db.prepareStatement(
                "INSERT INTO counters (key, value) VALUES (?, ?) ON CONFLICT (key) DO UPDATE SET value = excluded.value")) {
            s.setString(1, key);
            s.setLong(2, value);
            s.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Cannot save the counter " + key, e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            db.close();
        } catch (SQLException e) {
            System.getLogger(SqliteQueue.class.getName()).log(System.Logger.Level.WARNING,
                    "MQTT queue close failed", e);
        }
    }

    /**
     * Checks room for one more row of the given weight: with maxRecords 100, size 99, maxBytes
     * 1000, bytes 900 and weight 150, the record test passes but 1050 > 1000 fails.
     */
    private boolean fits(long weight) {
        return size + 1 <= limits.maxRecords() && bytes + weight <= limits.maxBytes();
    }

    private void trim() throws SQLException {
        while (size > 0 && (size > limits.maxRecords() || bytes > limits.maxBytes())) {
            removeRow(head());
            dropped++;
        }
    }

    /**
     * MIN over an empty table is NULL, which getLong reads as 0; every caller checks size first.
     */
    private long head() throws SQLException {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT MIN(id) FROM messages")) {
            r.next();
            return r.getLong(1);
        }
    }

    /**
     * Runs a query with one string parameter and collects its first column as longs; append also
     * uses it to read weights.
     */
    private List<Long> ids(String sql, String parameter) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            s.setString(1, parameter);
            List<Long> out = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(r.getLong(1));
            }
            return out;
        }
    }

    /**
     * Size and bytes grow only after the row is written, so a failed insert leaves them matching
     * the table.
     */
    private void insert(long id, MqttTransport.Message m, long tag) throws SQLException {
        long weight = MessageQueue.weight(m);
        try (PreparedStatement s = db.prepareStatement(
                "INSERT INTO messages (id, topic, payload, qos, retain, tag, weight) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            s.setLong(1, id);
            s.setString(2, m.topic());
            s.setBytes(3, m.payload());
            s.setInt(4, m.qos());
            s.setInt(5, m.retain() ? 1 : 0);
            s.setLong(6, tag);
            s.setLong(7, weight);
            s.executeUpdate();
        }
        size++;
        bytes += weight;
    }

    private void removeRow(long id) throws SQLException {
        // RETURNING hands back the weight of the deleted row in the same statement, so bytes drops
        // by exactly what was stored for it.
        try (PreparedStatement s = db.prepareStatement("DELETE FROM messages WHERE id = ? RETURNING weight")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                if (r.next()) {
                    size--;
                    bytes -= r.getLong(1);
                }
            }
        }
    }
}
