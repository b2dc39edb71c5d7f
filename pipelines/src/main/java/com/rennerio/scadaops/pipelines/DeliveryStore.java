/*
 * Keeps a durable outbound queue, dead letters, named counters, per-stage checkpoints and a capped
 * history of inbound inputs in one SQLite file, all through a single connection. open builds the
 * schema and returns the store. Callers queue records with enqueue or commit, poll them with due,
 * and settle each one with succeed, retry or deadLetter; deadLetters, replay and discard then work
 * on the dead table. Every method is synchronized because they share the connection and several of
 * them switch its auto-commit flag off for a transaction and back on afterwards. Any SQL error
 * reaches the caller as a Failure with code UNAVAILABLE.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.sqlite.JDBC;

/**
 * The durable delivery queue and dead-letter store, kept in one SQLite file.
 */
final class DeliveryStore implements AutoCloseable {

    /**
     * The one connection that every method uses. Multi-statement writes turn its auto-commit off
     * and back on, so calls must not interleave; the synchronized methods prevent that.
     */
    private final Connection db;

    private DeliveryStore(Connection db) {
        this.db = db;
    }

    static DeliveryStore open(Path file) {
        try {
            // The path is made absolute first, so a bare file name still has a parent directory to
            // create. getParent returns null only for a root path, which has nothing to create.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The SQLite driver is instantiated directly. Under the JDBC Driver contract, connect
            // returns null instead of throwing when it does not handle the URL, so the next check
            // turns that into an error.
            Connection db = new JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
            if (db == null) {
                throw new SQLException("SQLite driver did not accept the queue URL");
            }
            try (Statement s = db.createStatement()) {
                // WAL mode lets reads run beside a writer. busy_timeout makes a statement wait up
                // to 5000 ms for a lock held by another connection instead of failing at once.
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=NORMAL");
                s.execute("PRAGMA busy_timeout=5000");
                // All times are stored as epoch milliseconds in INTEGER columns. next_at is the
                // earliest moment a record may be attempted; the queue_due index supports the
                // next_at filter in due.
                s.execute("CREATE TABLE IF NOT EXISTS queue("
                    + "id INTEGER PRIMARY KEY, pipeline TEXT NOT NULL, run TEXT NOT NULL, "
                    + "destination TEXT NOT NULL, payload TEXT NOT NULL, "
                    + "attempts INTEGER NOT NULL DEFAULT 0, next_at INTEGER NOT NULL, "
                    + "created_at INTEGER NOT NULL, last_error TEXT)");
                s.execute("CREATE INDEX IF NOT EXISTS queue_due ON queue(next_at)");
                s.execute("CREATE INDEX IF NOT EXISTS queue_pipeline ON queue(pipeline)");
                // A dead row keeps the attempt count and the original created_at, so replay can
                // restore the record's age and deadLetters can report both.
                s.execute("CREATE TABLE IF NOT EXISTS dead("
                    + "id INTEGER PRIMARY KEY, pipeline TEXT NOT NULL, run TEXT NOT NULL, "
                    + "destination TEXT NOT NULL, payload TEXT NOT NULL, reason TEXT NOT NULL, "
                    + "attempts INTEGER NOT NULL, created_at INTEGER NOT NULL, failed_at INTEGER NOT NULL)");
                s.execute("CREATE INDEX IF NOT EXISTS dead_pipeline ON dead(pipeline, id)");
                // Holds one value per pipeline and counter name; bump adds to it with an upsert.
                s.execute("CREATE TABLE IF NOT EXISTS counters("
                    + "pipeline TEXT NOT NULL, name TEXT NOT NULL, value INTEGER NOT NULL, "
                    + "PRIMARY KEY(pipeline, name))");
                // Databases created without the `target` column get it added here.
                addColumn(db, "queue", "target");
                // Both calls run after the CREATE statements, so the tables always exist. Those
                // statements never declare target, so a freshly created file also gains the column
                // through ALTER TABLE.
                addColumn(db, "dead", "target");
                // One row per pipeline and stage. state is NOT NULL, so a cleared stage has no row
                // at all.
                s.execute("CREATE TABLE IF NOT EXISTS stage_state("
                    + "pipeline TEXT NOT NULL, stage TEXT NOT NULL, kind TEXT NOT NULL, "
                    + "config_hash TEXT NOT NULL, state TEXT NOT NULL, updated_at INTEGER NOT NULL, "
                    + "PRIMARY KEY(pipeline, stage))");
                // The INTEGER PRIMARY KEY id grows with each insert. recordInput uses that order
                // to trim old rows, and recordedInputs uses it to list them newest first.
                s.execute("CREATE TABLE IF NOT EXISTS recorded_input("
                    + "id INTEGER PRIMARY KEY, pipeline TEXT NOT NULL, invocation TEXT NOT NULL, "
                    + "trigger TEXT NOT NULL, kind TEXT NOT NULL, events TEXT, "
                    + "count INTEGER NOT NULL, redact TEXT NOT NULL, recorded_at INTEGER NOT NULL)");
                s.execute("CREATE INDEX IF NOT EXISTS recorded_input_pipeline ON recorded_input(pipeline, id)");
            } catch (SQLException e) {
                db.close();
                throw e;
            }
            // Auto-commit is set explicitly, so every single-statement method commits immediately.
            // The transactional methods also restore it to true when they finish.
            db.setAutoCommit(true);
            return new DeliveryStore(db);
        } catch (SQLException | IOException e) {
            // Errors from creating the directory and from SQL are reported the same way, as
            // UNAVAILABLE.
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot open the pipeline delivery store: " + e.getMessage());
        }
    }

    private static void addColumn(Connection db, String table, String column) throws SQLException {
        try (Statement s = db.createStatement()) {
            try (ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (rs.next()) {
                    if (rs.getString("name").equals(column)) {
                        return;
                    }
                }
            }
        }
        try (Statement s = db.createStatement()) {
            s.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " TEXT");
        }
    }

    /** One queued record. `target` may be null. */
    record Item(long id, UUID pipelineId, UUID runId, String destination, String payload, int attempts,
        Instant createdAt, String lastError, String target) {}

    /** A record to queue for `destination`; `target` may be null. */
    record Entry(String destination, String target, String payload) {}

    /** A stage's saved state. A null state clears the stage's marker. */
    record Checkpoint(String stage, String kind, String configHash, String state) {}

    /** A recorded inbound input. `events` may be null. */
    record RecordedInput(UUID invocationId, String triggerId, String kind, String events, int count,
        String redact, Instant recordedAt) {}

    /**
     * Queue every payload for every destination, in one transaction. Returns how many records were
     * stored.
     */
    synchronized int enqueue(UUID pipelineId, UUID runId, List<String> destinations, List<String> payloads, Instant now) {
        // Builds the full cross product, grouped by destination. For example, destinations [a, b]
        // and payloads [p, q, r] give six entries: a/p, a/q, a/r, b/p, b/q, b/r. All have a null
        // target. If either list is empty, nothing is stored and the result is 0.
        List<Entry> entries = new ArrayList<>();
        for (String destination : destinations) {
            for (String payload : payloads) {
                entries.add(new Entry(destination, null, payload));
            }
        }
        return enqueue(pipelineId, runId, entries, now);
    }

    /** Queue the given entries in one transaction. Returns how many records were stored. */
    synchronized int enqueue(UUID pipelineId, UUID runId, List<Entry> entries, Instant now) {
        // With no checkpoints, commit returns 0 at once when entries is empty.
        return commit(pipelineId, runId, entries, List.of(), now);
    }

    /**
     * Queue a run's records and save its stage checkpoints in one transaction: either both are
     * stored, or neither is.
     *
     * <p>A checkpoint whose state is null clears that stage's marker instead.
     */
    synchronized int commit(UUID pipelineId, UUID runId, List<Entry> entries, List<Checkpoint> checkpoints, Instant now) {
        // When there is nothing to write, this returns before auto-commit is touched, so a call
        // with two empty lists starts no transaction.
        if (entries.isEmpty() && checkpoints.isEmpty()) {
            return 0;
        }
        try {
            // Turning auto-commit off makes the queue insert and the checkpoint writes one
            // transaction. The finally block turns auto-commit back on however the block exits.
            db.setAutoCommit(false);
            try {
                // The returned count covers queued entries only, so a commit that only saves
                // checkpoints returns 0.
                int n = insert(pipelineId, runId, entries, now);
                save(pipelineId, checkpoints, now);
                db.commit();
                return n;
            } catch (SQLException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot queue pipeline records: " + e.getMessage());
        }
    }

    /**
     * All rows go through one prepared statement as a JDBC batch. n counts the rows added to the
     * batch, not the update counts that executeBatch returns, so the result equals entries.size().
     */
    private int insert(UUID pipelineId, UUID runId, List<Entry> entries, Instant now) throws SQLException {
        if (entries.isEmpty()) {
            return 0;
        }
        try (PreparedStatement ps = db.prepareStatement(
            "INSERT INTO queue(pipeline, run, destination, payload, attempts, next_at, created_at, target) "
                + "VALUES(?,?,?,?,0,?,?,?)")) {
            int n = 0;
            for (Entry entry : entries) {
                ps.setString(1, pipelineId.toString());
                ps.setString(2, runId.toString());
                ps.setString(3, entry.destination());
                ps.setString(4, entry.payload());
                // next_at equals created_at equals now, so a new record is due at once: any due
                // call with a time at or after now returns it.
                ps.setLong(5, now.toEpochMilli());
                ps.setLong(6, now.toEpochMilli());
                ps.setString(7, entry.target());
                ps.addBatch();
                n++;
            }
            ps.executeBatch();
            return n;
        }
    }

    private void save(UUID pipelineId, List<Checkpoint> checkpoints, Instant now) throws SQLException {
        if (checkpoints.isEmpty()) {
            return;
        }
        // state is NOT NULL; a null state is a request to CLEAR, written as a delete not a value.
        try (PreparedStatement upsert = db.prepareStatement(
                "INSERT INTO stage_state(pipeline, stage, kind, config_hash, state, updated_at) "
                    + "VALUES(?,?,?,?,?,?) "
                    + "ON CONFLICT(pipeline, stage) DO UPDATE SET kind = excluded.kind, "
                    + "config_hash = excluded.config_hash, state = excluded.state, updated_at = excluded.updated_at");
             PreparedStatement delete = db.prepareStatement(
                "DELETE FROM stage_state WHERE pipeline = ? AND stage = ?")) {
            // Checkpoints are applied in list order, so if one stage appears twice, the later
            // entry decides the final row. The upsert keeps the row's primary key and overwrites
            // kind, config_hash, state and updated_at.
            for (Checkpoint c : checkpoints) {
                if (c.state() == null) {
                    delete.setString(1, pipelineId.toString());
                    delete.setString(2, c.stage());
                    delete.executeUpdate();
                    continue;
                }
                upsert.setString(1, pipelineId.toString());
                upsert.setString(2, c.stage());
                upsert.setString(3, c.kind());
                upsert.setString(4, c.configHash());
                upsert.setString(5, c.state());
                upsert.setLong(6, now.toEpochMilli());
                upsert.executeUpdate();
            }
        }
    }

    /** Save checkpoints without queueing any records. */
    synchronized void checkpoint(UUID pipelineId, List<Checkpoint> checkpoints, Instant now) {
        // commit requires a run id, but with no entries that id is never written, so a random one
        // is enough.
        commit(pipelineId, UUID.randomUUID(), List.of(), checkpoints, now);
    }

    /** Every saved checkpoint for a pipeline. */
    synchronized List<Checkpoint> checkpoints(UUID pipelineId) {
        // Rows come back ordered by stage name, not by the order they were saved in.
        try (PreparedStatement ps = db.prepareStatement(
            "SELECT stage, kind, config_hash, state FROM stage_state WHERE pipeline = ? ORDER BY stage")) {
            ps.setString(1, pipelineId.toString());
            List<Checkpoint> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Checkpoint(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read pipeline stage state: " + e.getMessage());
        }
    }

    /** Discard one stage's checkpoint. */
    synchronized void discardCheckpoint(UUID pipelineId, String stage) {
        // Deleting a stage that has no row changes nothing and is not an error.
        try (PreparedStatement ps = db.prepareStatement(
            "DELETE FROM stage_state WHERE pipeline = ? AND stage = ?")) {
            ps.setString(1, pipelineId.toString());
            ps.setString(2, stage);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot discard pipeline stage state: " + e.getMessage());
        }
    }

    /** Record one inbound input and keep only the newest [capacity]. One transaction: never half. */
    synchronized void recordInput(UUID pipelineId, RecordedInput input, int capacity, Instant now) {
        try {
            // The insert and the trim run as one transaction, so the table never holds the new row
            // without the trim having been applied.
            db.setAutoCommit(false);
            try (PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO recorded_input(pipeline, invocation, trigger, kind, events, count, redact, recorded_at) "
                        + "VALUES(?,?,?,?,?,?,?,?)");
                 PreparedStatement trim = db.prepareStatement(
                    "DELETE FROM recorded_input WHERE pipeline = ? AND id NOT IN ("
                        + "SELECT id FROM recorded_input WHERE pipeline = ? ORDER BY id DESC LIMIT ?)")) {
                insert.setString(1, pipelineId.toString());
                insert.setString(2, input.invocationId().toString());
                insert.setString(3, input.triggerId());
                insert.setString(4, input.kind());
                // events may be null; setString binds SQL NULL into the nullable column.
                insert.setString(5, input.events());
                insert.setInt(6, input.count());
                insert.setString(7, input.redact());
                insert.setLong(8, now.toEpochMilli());
                insert.executeUpdate();
                // The pipeline is bound in both the outer delete and the subquery, so rows of
                // other pipelines are neither deleted nor counted toward the cap.
                trim.setString(1, pipelineId.toString());
                trim.setString(2, pipelineId.toString());
                trim.setInt(3, capacity);
                trim.executeUpdate();
                db.commit();
            } catch (SQLException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot record a pipeline input: " + e.getMessage());
        }
    }

    /** The recorded inputs for a pipeline, newest first. */
    synchronized List<RecordedInput> recordedInputs(UUID pipelineId) {
        // Newest first by id, which is insertion order. recorded_at comes back from epoch
        // milliseconds.
        try (PreparedStatement ps = db.prepareStatement(
            "SELECT invocation, trigger, kind, events, count, redact, recorded_at "
                + "FROM recorded_input WHERE pipeline = ? ORDER BY id DESC")) {
            ps.setString(1, pipelineId.toString());
            List<RecordedInput> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new RecordedInput(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getInt(5), rs.getString(6), Instant.ofEpochMilli(rs.getLong(7))));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read recorded pipeline inputs: " + e.getMessage());
        }
    }

    /** Remove every stored input for a pipeline. */
    synchronized void forgetInputs(UUID pipelineId) {
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM recorded_input WHERE pipeline = ?")) {
            ps.setString(1, pipelineId.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot delete recorded pipeline inputs: " + e.getMessage());
        }
    }

    /** Queued records whose delivery time has come, oldest first. */
    synchronized List<Item> due(Instant now, int limit) {
        // The condition next_at <= now includes records scheduled for exactly now. Ordering by id
        // returns the oldest inserts first across all pipelines and destinations. Rows are not
        // marked or locked, so a second call before succeed, retry or deadLetter returns the same
        // items again.
        try (PreparedStatement ps = db.prepareStatement(
            "SELECT id, pipeline, run, destination, payload, attempts, created_at, last_error, target "
                + "FROM queue WHERE next_at <= ? ORDER BY id LIMIT ?")) {
            ps.setLong(1, now.toEpochMilli());
            ps.setInt(2, limit);
            List<Item> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Item(rs.getLong(1), UUID.fromString(rs.getString(2)),
                        UUID.fromString(rs.getString(3)), rs.getString(4), rs.getString(5), rs.getInt(6),
                        Instant.ofEpochMilli(rs.getLong(7)), rs.getString(8), rs.getString(9)));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read the pipeline queue: " + e.getMessage());
        }
    }

    /** The destination accepted the record: remove it from the queue. */
    synchronized void succeed(Item item) {
        // The delete and the counter bump run under auto-commit, so each commits on its own.
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM queue WHERE id = ?")) {
            ps.setLong(1, item.id());
            ps.executeUpdate();
            bump(item.pipelineId(), "delivered", 1);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot acknowledge a pipeline record: " + e.getMessage());
        }
    }

    /** A retryable failure: push the record's next attempt out. */
    synchronized void retry(Item item, String error, Instant nextAt) {
        // attempts is incremented in SQL, so the Item passed in still carries the old count
        // afterwards. next_at becomes the caller's nextAt, and due skips the row until then.
        try (PreparedStatement ps = db.prepareStatement(
            "UPDATE queue SET attempts = attempts + 1, next_at = ?, last_error = ? WHERE id = ?")) {
            ps.setLong(1, nextAt.toEpochMilli());
            // truncate caps the error at 1024 characters and stores "unknown" for null.
            ps.setString(2, truncate(error));
            ps.setLong(3, item.id());
            ps.executeUpdate();
            bump(item.pipelineId(), "retries", 1);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot reschedule a pipeline record: " + e.getMessage());
        }
    }

    /** Move a record to the dead letter table, removing it from the queue in the same transaction. */
    synchronized void deadLetter(Item item, String reason, Instant now) {
        // The insert into dead, the delete from queue and the counter bump commit together.
        try {
            db.setAutoCommit(false);
            try (PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO dead(pipeline, run, destination, payload, reason, attempts, created_at, failed_at, target) "
                        + "VALUES(?,?,?,?,?,?,?,?,?)");
                 PreparedStatement delete = db.prepareStatement("DELETE FROM queue WHERE id = ?")) {
                insert.setString(1, item.pipelineId().toString());
                insert.setString(2, item.runId().toString());
                insert.setString(3, item.destination());
                insert.setString(4, item.payload());
                insert.setString(5, truncate(reason));
                // One is added to count the failing attempt that led here, which the Item's
                // snapshot does not include yet. For example, an item that was retried twice
                // (attempts 2) and then rejected is stored with 3.
                insert.setInt(6, item.attempts() + 1);
                insert.setLong(7, item.createdAt().toEpochMilli());
                insert.setLong(8, now.toEpochMilli());
                // target is carried over so that replay can restore it.
                insert.setString(9, item.target());
                insert.executeUpdate();
                delete.setLong(1, item.id());
                delete.executeUpdate();
                bump(item.pipelineId(), "deadLettered", 1);
                db.commit();
            } catch (SQLException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot dead-letter a pipeline record: " + e.getMessage());
        }
    }

    /** One page of a pipeline's dead letters in id order. `after` is the last id already returned. */
    synchronized PipelineService.DeadLetterPage deadLetters(UUID pipelineId, Long after, int limit) {
        try (PreparedStatement ps = db.prepareStatement(
            "SELECT id, run, destination, payload, reason, attempts, created_at, failed_at "
                + "FROM dead WHERE pipeline = ? AND id > ? ORDER BY id LIMIT ?")) {
            ps.setString(1, pipelineId.toString());
            // A null cursor becomes Long.MIN_VALUE, so id > ? matches every row and the first page
            // starts at the lowest id.
            ps.setLong(2, after == null ? Long.MIN_VALUE : after);
            // One extra row is fetched to learn whether another page exists.
            ps.setInt(3, limit + 1);
            List<PipelineService.DeadLetter> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new PipelineService.DeadLetter(rs.getLong(1), pipelineId,
                        UUID.fromString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getInt(6), Instant.ofEpochMilli(rs.getLong(7)), Instant.ofEpochMilli(rs.getLong(8))));
                }
            }
            Long next = null;
            // For example, with limit 2 and three rows found, the page keeps the first two and
            // next is the second row's id, which the caller passes back as after. With exactly two
            // rows found, next stays null, which marks the last page.
            if (out.size() > limit) {
                out = out.subList(0, limit);
                next = out.getLast().id();
            }
            return new PipelineService.DeadLetterPage(out, next);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read pipeline dead letters: " + e.getMessage());
        }
    }

    /** Requeue dead letters for another attempt. Returns how many were requeued. */
    synchronized int replay(UUID pipelineId, List<Long> ids, Instant now) {
        int n = 0;
        try {
            db.setAutoCommit(false);
            // The select is scoped to the pipeline, so an id that belongs to another pipeline or
            // no longer exists is skipped. It is not counted and not deleted.
            try (PreparedStatement select = db.prepareStatement(
                    "SELECT run, destination, payload, created_at, target FROM dead WHERE pipeline = ? AND id = ?");
                 PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO queue(pipeline, run, destination, payload, attempts, next_at, created_at, last_error, target) "
                        + "VALUES(?,?,?,?,0,?,?,NULL,?)");
                 PreparedStatement delete = db.prepareStatement("DELETE FROM dead WHERE id = ?")) {
                for (long id : ids) {
                    select.setString(1, pipelineId.toString());
                    select.setLong(2, id);
                    try (ResultSet rs = select.executeQuery()) {
                        if (!rs.next()) {
                            continue;
                        }
                        insert.setString(1, pipelineId.toString());
                        insert.setString(2, rs.getString(1));
                        insert.setString(3, rs.getString(2));
                        insert.setString(4, rs.getString(3));
                        insert.setLong(5, now.toEpochMilli());
                        insert.setLong(6, rs.getLong(4));
                        insert.setString(7, rs.getString(5));
                        insert.executeUpdate();
                    }
                    // The delete matches by id alone; that is enough because the select above has
                    // already confirmed the id belongs to this pipeline. If the same id is listed
                    // twice, the second pass finds nothing and is skipped.
                    delete.setLong(1, id);
                    delete.executeUpdate();
                    n++;
                }
                // The counter is bumped inside the transaction, so it commits with the moves. bump
                // does nothing when n is 0.
                bump(pipelineId, "replayed", n);
                db.commit();
            } catch (SQLException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(true);
            }
            return n;
        } catch (SQLException e) {
            rollback();
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot replay pipeline dead letters: " + e.getMessage());
        }
    }

    /** Discard dead letters without delivery. Returns how many were removed. */
    synchronized int discard(UUID pipelineId, List<Long> ids) {
        // The result sums the update counts. Ids that are missing, belong to another pipeline or
        // repeat an earlier id add 0.
        int n = 0;
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM dead WHERE pipeline = ? AND id = ?")) {
            for (long id : ids) {
                ps.setString(1, pipelineId.toString());
                ps.setLong(2, id);
                n += ps.executeUpdate();
            }
            return n;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot discard pipeline dead letters: " + e.getMessage());
        }
    }

    /** Records a pipeline took at least one failed attempt on — not yet delivered, not yet dead. */
    record Retrying(long count, String lastError, Instant nextAt) {}

    /**
     * Counts queued records with at least one failed attempt and reports the earliest next_at
     * among them. It also returns the last_error of the row scheduled latest, taking the higher id
     * on ties. For example, with next_at values 100 and 200, nextAt is 100 and lastError comes
     * from the 200 row.
     */
    synchronized Retrying retrying(UUID pipelineId) {
        try (PreparedStatement q = db.prepareStatement(
                "SELECT COUNT(*), MIN(next_at) FROM queue WHERE pipeline = ? AND attempts > 0");
             PreparedStatement e = db.prepareStatement(
                "SELECT last_error FROM queue WHERE pipeline = ? AND attempts > 0 "
                    + "ORDER BY next_at DESC, id DESC LIMIT 1")) {
            q.setString(1, pipelineId.toString());
            e.setString(1, pipelineId.toString());
            Instant next = null;
            long count;
            try (ResultSet rs = q.executeQuery()) {
                // COUNT always yields exactly one row, so the result of next is not checked.
                rs.next();
                count = rs.getLong(1);
                // When no rows match, MIN is NULL and getLong would read it as 0; checking count
                // first leaves next null instead of giving the epoch.
                if (count > 0) {
                    next = Instant.ofEpochMilli(rs.getLong(2));
                }
            }
            String error = null;
            // The error query runs only when the count shows at least one matching row.
            if (count > 0) {
                try (ResultSet rs = e.executeQuery()) {
                    if (rs.next()) {
                        error = rs.getString(1);
                    }
                }
            }
            return new Retrying(count, error, next);
        } catch (SQLException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot count pipeline records: " + ex.getMessage());
        }
    }

    /** Record counts for one pipeline. */
    record Counts(long queued, long dead) {}

    /**
     * COUNT always returns one row, so each result set is read without checking next. The two
     * counts come from separate statements.
     */
    synchronized Counts counts(UUID pipelineId) {
        try (PreparedStatement q = db.prepareStatement("SELECT COUNT(*) FROM queue WHERE pipeline = ?");
             PreparedStatement d = db.prepareStatement("SELECT COUNT(*) FROM dead WHERE pipeline = ?")) {
            q.setString(1, pipelineId.toString());
            d.setString(1, pipelineId.toString());
            long queued;
            try (ResultSet rs = q.executeQuery()) {
                rs.next();
                queued = rs.getLong(1);
            }
            long dead;
            try (ResultSet rs = d.executeQuery()) {
                rs.next();
                dead = rs.getLong(1);
            }
            return new Counts(queued, dead);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot count pipeline records: " + e.getMessage());
        }
    }

    /** A named delivery counter's value, 0 when it was never bumped. */
    synchronized long counter(UUID pipelineId, String name) {
        try (PreparedStatement ps = db.prepareStatement(
            "SELECT value FROM counters WHERE pipeline = ? AND name = ?")) {
            ps.setString(1, pipelineId.toString());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read pipeline counters: " + e.getMessage());
        }
    }

    /** Drop every trace of a pipeline — queue, dead letters, counters, stage state and recorded inputs. */
    synchronized void forget(UUID pipelineId) {
        try (PreparedStatement q = db.prepareStatement("DELETE FROM queue WHERE pipeline = ?");
             PreparedStatement d = db.prepareStatement("DELETE FROM dead WHERE pipeline = ?");
             PreparedStatement c = db.prepareStatement("DELETE FROM counters WHERE pipeline = ?");
             PreparedStatement s = db.prepareStatement("DELETE FROM stage_state WHERE pipeline = ?");
             PreparedStatement r = db.prepareStatement("DELETE FROM recorded_input WHERE pipeline = ?")) {
            // The five deletes run under auto-commit in the order queue, dead, counters,
            // stage_state, recorded_input, each committing on its own. If one fails, the deletes
            // before it stay in effect.
            for (PreparedStatement ps : List.of(q, d, c, s, r)) {
                ps.setString(1, pipelineId.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot forget a pipeline: " + e.getMessage());
        }
    }

    /**
     * The upsert adds by to an existing value, or inserts by as the first value. A zero amount
     * writes nothing, so no row is created for it. The method throws SQLException to its caller,
     * so inside a caller's transaction it commits or rolls back together with that transaction.
     */
    private void bump(UUID pipelineId, String name, long by) throws SQLException {
        if (by == 0) {
            return;
        }
        try (PreparedStatement ps = db.prepareStatement(
            "INSERT INTO counters(pipeline, name, value) VALUES(?,?,?) "
                + "ON CONFLICT(pipeline, name) DO UPDATE SET value = value + excluded.value")) {
            ps.setString(1, pipelineId.toString());
            ps.setString(2, name);
            ps.setLong(3, by);
            ps.executeUpdate();
        }
    }

    /**
     * Errors are swallowed because this runs while a Failure is already being raised. Auto-commit
     * is turned back on so that later single-statement calls commit again.
     */
    private void rollback() {
        try {
            db.rollback();
            db.setAutoCommit(true);
        } catch (SQLException ignored) {
            // Best effort.
        }
    }

    /**
     * null becomes "unknown" because the dead table's reason column is NOT NULL. Longer text is
     * cut to its first 1024 UTF-16 characters; for example, a 1500-character message keeps 1024.
     */
    private static String truncate(String text) {
        if (text == null) {
            return "unknown";
        }
        return text.length() > 1024 ? text.substring(0, 1024) : text;
    }

    @Override
    public synchronized void close() {
        try {
            db.close();
        } catch (SQLException ignored) {
            // Best effort.
        }
    }
}
