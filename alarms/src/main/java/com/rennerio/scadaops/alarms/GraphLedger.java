/*
 * Stores the graph engine's pipeline work in three tables of the alarm store, which the
 * constructor creates when they are absent. Pending transitions are parked with addEntries, read
 * back with entries, and consumed by enter. In one transaction, enter writes instance rows, saves
 * the instances' first tokens and deletes the entry. Tokens are then listed, upserted, split into
 * branches or deleted, each call in its own transaction. forget finally drops the instance rows of
 * occurrences that have no tokens and no entries left. Ids, transition names, snapshots and
 * properties are stored as text; wake times are stored as epoch milliseconds.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The graph engine's durable records, kept in the alarm store.
 *
 * <p>{@code notify_entry} holds transitions awaiting a pipeline: it is filled by
 * {@link #addEntries} and drained by entering pipelines on the transition ({@link #enter}).
 * {@code notify_instance} is one row per {@code (occurrence, transition, pipeline)} that started.
 * {@code notify_token} holds the threads of control of the started instances.
 */
final class GraphLedger {

    /** One started instance. */
    record Key(UUID occurrenceId, TransitionPipelines.Transition transition, UUID pipelineId) {
    }

    /** A transition awaiting a pipeline, with everything its start reads. */
    record Entry(
        UUID occurrenceId,
        TransitionPipelines.Transition transition,
        GraphSnapshot snapshot) {
    }

    /** One thread of control inside an instance. */
    static final class Token {
        final UUID id;
        final Key instance;
        /**
         * pipelineId is mutable and stored in its own pipeline_id column. instance.pipelineId goes
         * to origin_id instead. So a token can move to another pipeline while it still belongs to
         * the instance that started it.
         */
        UUID pipelineId;
        /** The block this thread executes. */
        String block;
        /** When this thread is due again, or {@code null} when it is ready now. */
        Instant wake;
        /** The thread's properties. */
        Map<String, TypedValue> properties;
        /** Steps taken so far. */
        int steps;
        /** Whether this thread has started. */
        boolean started;

        /**
         * Properties are copied into a new TreeMap. Later changes to the caller's map therefore
         * never reach the token, and iteration follows key order.
         */
        Token(
            UUID id,
            Key instance,
            UUID pipelineId,
            String block,
            Instant wake,
            Map<String, TypedValue> properties,
            int steps,
            boolean started) {
            this.id = id;
            this.instance = instance;
            this.pipelineId = pipelineId;
            this.block = block;
            this.wake = wake;
            this.properties = new TreeMap<>(properties);
            this.steps = steps;
            this.started = started;
        }

        /** A new thread at {@code next}, starting with a copy of this one's properties. */
        Token branch(String next) {
            // The branch gets a fresh random id, no wake time (ready now) and started false. It
            // keeps the instance, pipelineId and step count. The constructor copies the
            // properties, so parent and branch never share a map.
            return new Token(
                UUID.randomUUID(), instance, pipelineId, next, null, properties, steps, false);
        }
    }

    private final AlarmStore store;

    GraphLedger(AlarmStore store) {
        this.store = store;
        // Tables are created in a transaction before the constructor returns, so every other
        // method can assume they exist.
        store.transact(db -> createTables(db, store.dialect()));
    }

    private static Void createTables(Connection db, AlarmStore.Dialect dialect) throws SQLException {
        boolean pg = dialect == AlarmStore.Dialect.POSTGRES;
        try (Statement s = db.createStatement()) {
            s.execute(
                "CREATE TABLE IF NOT EXISTS notify_entry(occurrence_id TEXT NOT NULL,"
                    + " transition TEXT NOT NULL, snapshot TEXT NOT NULL,"
                    + " PRIMARY KEY(occurrence_id, transition))");
            s.execute(
                "CREATE TABLE IF NOT EXISTS notify_instance(occurrence_id TEXT NOT NULL,"
                    + " transition TEXT NOT NULL, pipeline_id TEXT NOT NULL,"
                    + " snapshot TEXT NOT NULL, entered TEXT NOT NULL,"
                    + " PRIMARY KEY(occurrence_id, transition, pipeline_id))");
            // On Postgres a BIGSERIAL ord column records insertion order, which tokens() sorts by.
            // Other dialects sort by the implicit rowid. The {int} placeholders become BIGINT on
            // Postgres and INTEGER elsewhere, so wake_ms can hold epoch milliseconds.
            String serial = pg ? ", ord BIGSERIAL" : "";
            s.execute(
                ("CREATE TABLE IF NOT EXISTS notify_token(id TEXT PRIMARY KEY,"
                    + " occurrence_id TEXT NOT NULL, transition TEXT NOT NULL,"
                    + " origin_id TEXT NOT NULL, pipeline_id TEXT NOT NULL, block TEXT NOT NULL,"
                    + " wake_ms {int}, properties TEXT NOT NULL, steps {int} NOT NULL,"
                    + " started {int} NOT NULL" + serial + ")")
                .replace("{int}", pg ? "BIGINT" : "INTEGER"));
        }
        return null;
    }

    /** Parks a transition's facts for a later-starting pipeline to read. */
    void addEntries(List<Entry> entries) {
        // An empty list returns early, without opening a transaction.
        if (entries.isEmpty()) {
            return;
        }
        store.transact(
            db -> {
                try (PreparedStatement p =
                    db.prepareStatement(
                        "INSERT INTO notify_entry VALUES(?,?,?) ON CONFLICT DO NOTHING")) {
                    for (Entry e : entries) {
                        p.setString(1, e.occurrenceId().toString());
                        p.setString(2, e.transition().name());
                        p.setString(3, e.snapshot().encode());
                        p.addBatch();
                    }
                    p.executeBatch();
                }
                return null;
            });
    }

    /**
     * Returns every parked entry in no particular order. A stored transition name that is not in
     * the enum makes valueOf throw.
     */
    List<Entry> entries() {
        return store.transact(
            db -> {
                List<Entry> out = new ArrayList<>();
                try (Statement s = db.createStatement();
                    ResultSet r =
                        s.executeQuery(
                            "SELECT occurrence_id, transition, snapshot FROM notify_entry")) {
                    while (r.next()) {
                        out.add(
                            new Entry(
                                UUID.fromString(r.getString(1)),
                                TransitionPipelines.Transition.valueOf(r.getString(2)),
                                GraphSnapshot.decode(r.getString(3))));
                    }
                }
                return out;
            });
    }

    /**
     * Keys are rebuilt from the first three columns. Each value is the snapshot that was stored
     * when that instance started.
     */
    Map<Key, GraphSnapshot> instances() {
        return store.transact(
            db -> {
                Map<Key, GraphSnapshot> out = new HashMap<>();
                try (Statement s = db.createStatement();
                    ResultSet r =
                        s.executeQuery(
                            "SELECT occurrence_id, transition, pipeline_id, snapshot"
                                + " FROM notify_instance")) {
                    while (r.next()) {
                        out.put(key(r, 1), GraphSnapshot.decode(r.getString(4)));
                    }
                }
                return out;
            });
    }

    /**
     * Starts the instances of a set of pipelines on one entry, and removes the entry — one
     * transaction, so a crash leaves either the entry or its instances, never both.
     */
    void enter(
        Entry from,
        Map<Key, Token> started,
        GraphSnapshot snapshot,
        Instant now) {
        store.transact(
            db -> {
                try (PreparedStatement p =
                    db.prepareStatement(
                        "INSERT INTO notify_instance VALUES(?,?,?,?,?) ON CONFLICT DO NOTHING")) {
                    // All keys in one call get the same snapshot and the same entered time. An
                    // instance row that already exists is left as it is. Its token in started is
                    // still upserted by save, though, so calling enter again overwrites that token
                    // with the passed state.
                    for (Key key : started.keySet()) {
                        p.setString(1, key.occurrenceId().toString());
                        p.setString(2, key.transition().name());
                        p.setString(3, key.pipelineId().toString());
                        p.setString(4, snapshot.encode());
                        p.setString(5, now.toString());
                        p.addBatch();
                    }
                    p.executeBatch();
                }
                for (Token token : started.values()) {
                    save(db, token);
                }
                // from may be null. Instances are then started without consuming any parked entry.
                if (from != null) {
                    deleteEntry(db, from);
                }
                return null;
            });
    }

    private static void deleteEntry(Connection db, Entry entry) throws SQLException {
        try (PreparedStatement p =
            db.prepareStatement("DELETE FROM notify_entry WHERE occurrence_id=? AND transition=?")) {
            p.setString(1, entry.occurrenceId().toString());
            p.setString(2, entry.transition().name());
            p.executeUpdate();
        }
    }

    /**
     * Drops the instance rows of occurrences that have neither tokens nor pending entries left,
     * except those still in {@code open}.
     */
    void forget(Set<UUID> open) {
        // The candidates are occurrences with no token and no parked entry. The open set is
        // checked in Java, not in SQL, so an occurrence listed in open keeps its instance rows
        // until a later call runs without it.
        store.transact(
            db -> {
                List<String> stale = new ArrayList<>();
                try (Statement s = db.createStatement();
                    ResultSet r =
                        s.executeQuery(
                            "SELECT DISTINCT occurrence_id FROM notify_instance"
                                + " WHERE occurrence_id NOT IN"
                                + " (SELECT occurrence_id FROM notify_token)"
                                + " AND occurrence_id NOT IN"
                                + " (SELECT occurrence_id FROM notify_entry)")) {
                    while (r.next()) {
                        stale.add(r.getString(1));
                    }
                }
                try (PreparedStatement p =
                    db.prepareStatement("DELETE FROM notify_instance WHERE occurrence_id=?")) {
                    for (String id : stale) {
                        if (!open.contains(UUID.fromString(id))) {
                            p.setString(1, id);
                            p.executeUpdate();
                        }
                    }
                }
                return null;
            });
    }

    /** Every token, in insertion order. */
    List<Token> tokens() {
        // Sorts by ord on Postgres and by rowid elsewhere. save updates an existing row in place,
        // so updating a token keeps its original position; only new tokens go to the end.
        return store.transact(
            db -> {
                List<Token> out = new ArrayList<>();
                try (Statement s = db.createStatement();
                    ResultSet r =
                        s.executeQuery(
                            "SELECT occurrence_id, transition, origin_id, id, pipeline_id,"
                                + " block, wake_ms, properties, steps, started FROM notify_token"
                                + " ORDER BY "
                                + (store.dialect() == AlarmStore.Dialect.POSTGRES ? "ord" : "rowid"))) {
                    while (r.next()) {
                        out.add(token(r));
                    }
                }
                return out;
            });
    }

    void save(Token token) {
        store.transact(
            db -> {
                save(db, token);
                return null;
            });
    }

    /** Replaces one token with a family, one transaction, so a crash loses neither. */
    void split(Token parent, List<Token> branches) {
        store.transact(
            db -> {
                // The parent is deleted before the branches are saved. A branch that reuses the
                // parent's id is therefore simply written again, not lost.
                delete(db, parent);
                for (Token branch : branches) {
                    save(db, branch);
                }
                return null;
            });
    }

    void delete(Token token) {
        store.transact(
            db -> {
                delete(db, token);
                return null;
            });
    }

    private static void delete(Connection db, Token token) throws SQLException {
        try (PreparedStatement p =
            db.prepareStatement("DELETE FROM notify_token WHERE id=?")) {
            p.setString(1, token.id.toString());
            p.executeUpdate();
        }
    }

    /**
     * Upsert keyed on id. A new token is inserted, and an existing one has every other column
     * overwritten. The same call therefore handles a token's first save and every later step.
     */
    private static void save(Connection db, Token t) throws SQLException {
        try (PreparedStatement p =
            db.prepareStatement(
                "INSERT INTO notify_token(id, occurrence_id, transition, origin_id, pipeline_id,"
                    + " block, wake_ms, properties, steps, started)"
                    + " VALUES(?,?,?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET"
                    + " occurrence_id=excluded.occurrence_id, transition=excluded.transition,"
                    + " origin_id=excluded.origin_id, pipeline_id=excluded.pipeline_id,"
                    + " block=excluded.block, wake_ms=excluded.wake_ms,"
                    + " properties=excluded.properties, steps=excluded.steps,"
                    + " started=excluded.started")) {
            p.setString(1, t.id.toString());
            p.setString(2, t.instance.occurrenceId().toString());
            p.setString(3, t.instance.transition().name());
            p.setString(4, t.instance.pipelineId().toString());
            p.setString(5, t.pipelineId.toString());
            p.setString(6, t.block);
            wake(p, 7, t.wake);
            p.setString(
                8,
                ValueJson.write(new TypedValue(TypedValue.Kind.STRUCT, new TreeMap<>(t.properties))));
            p.setInt(9, t.steps);
            p.setInt(10, t.started ? 1 : 0);
            p.executeUpdate();
        }
    }

    /**
     * Null is stored as SQL NULL, meaning ready now. Otherwise the time is stored as epoch
     * milliseconds, so any precision below a millisecond is dropped.
     */
    private static void wake(PreparedStatement p, int index, Instant wake) throws SQLException {
        if (wake == null) {
            p.setNull(index, Types.INTEGER);
        } else {
            p.setLong(index, wake.toEpochMilli());
        }
    }

    private static Token token(ResultSet r) throws SQLException {
        long wake = r.getLong(7);
        // getLong returns 0 for SQL NULL. wasNull tells a stored NULL (ready now) apart from a
        // real epoch-0 wake time.
        Instant at = r.wasNull() ? null : Instant.ofEpochMilli(wake);
        TypedValue props = ValueJson.read(r.getString(8));
        @SuppressWarnings("unchecked")
        Map<String, TypedValue> properties = (Map<String, TypedValue>) props.data();
        return new Token(
            UUID.fromString(r.getString(4)),
            key(r, 1),
            UUID.fromString(r.getString(5)),
            r.getString(6),
            at,
            properties,
            r.getInt(9),
            r.getInt(10) == 1);
    }

    /**
     * Reads occurrence, transition and pipeline id from three consecutive columns starting at
     * first. In token() the third of these is origin_id, so the key carries the instance's
     * pipeline, not the token's current one.
     */
    private static Key key(ResultSet r, int first) throws SQLException {
        return new Key(
            UUID.fromString(r.getString(first)),
            TransitionPipelines.Transition.valueOf(r.getString(first + 1)),
            UUID.fromString(r.getString(first + 2)));
    }
}
