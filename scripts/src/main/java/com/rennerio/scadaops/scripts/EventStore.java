/*
 * Stores script events and run records in a single SQLite connection, opened either from a file
 * through open or in memory through inMemory. append writes events and page reads them back with
 * an id cursor, while record, runs and run do the same for the runs table with a seq cursor. Every
 * method that touches the connection is synchronized on this object, and each statement commits by
 * itself. SQL errors become Failure UNAVAILABLE, except count, which returns 0, and close, which
 * swallows them. Trimming is driven by per-instance insert counters that span all projects.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.scripts.ScriptService.Event;
import com.rennerio.scadaops.sdk.scripts.ScriptService.EventPage;
import com.rennerio.scadaops.sdk.scripts.ScriptService.Frame;
import com.rennerio.scadaops.sdk.scripts.ScriptService.Run;
import com.rennerio.scadaops.sdk.scripts.ScriptService.RunPage;
import com.rennerio.scadaops.sdk.scripts.ScriptService.RunQuery;
import com.rennerio.scadaops.sdk.scripts.ScriptService.Trigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.sqlite.JDBC;

/**
 * Persistent script event log and run history, backed by SQLite. Per project it keeps the most
 * recent {@value #KEEP_PER_PROJECT} events, trimmed every {@value #TRIM_EVERY} inserts.
 *
 * <p>Messages are capped at {@value #MAX_MESSAGE} characters. Every row can carry the {@code actor}
 * it belongs to; a viewer only reads rows without an actor or with its own, see {@link #page}.
 */
final class EventStore implements AutoCloseable {

    /** Most recent events kept per project; older ones are deleted. */
    static final int KEEP_PER_PROJECT = 20_000;

    /** Hard cap on an event message, even if a subsystem sends more. */
    static final int MAX_MESSAGE = 4096;

    /** Cap for the data payload; larger payloads are not stored. */
    static final int MAX_DATA = 65_536;

    /**
     * The counter spans all projects, so only the project whose insert lands on a multiple of 500
     * is trimmed; between trims a project can hold more than KEEP_PER_PROJECT rows.
     */
    private static final int TRIM_EVERY = 500;

    /**
     * One connection shared by every method; access is serialized by the synchronized methods.
     */
    private final Connection db;
    /**
     * In-memory only, so it restarts from zero each time a store is opened.
     */
    private int inserts;

    private EventStore(Connection db) {
        this.db = db;
    }

    /** Opens (creating if needed) the event log database at {@code file}. */
    static EventStore open(Path file) {
        try {
            // Made absolute so a bare relative file name still yields a parent directory to
            // create.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            // The driver's connect returns null for a URL it does not accept, hence the explicit
            // check below.
            Connection db = new JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
            if (db == null) throw new SQLException("SQLite driver did not accept the event log URL");
            try (Statement s = db.createStatement()) {
                // WAL journalling with NORMAL sync; busy_timeout makes a locked database wait up
                // to 5000 ms before failing.
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=NORMAL");
                s.execute("PRAGMA busy_timeout=5000");
                // id is an INTEGER PRIMARY KEY, so it grows with each insert and serves as the
                // paging cursor and the trim order.
                s.execute("CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY, project TEXT NOT NULL,"
                        + " script TEXT, run TEXT, time INTEGER NOT NULL, level TEXT NOT NULL,"
                        + " category TEXT NOT NULL, message TEXT NOT NULL, data TEXT)");
                s.execute("CREATE INDEX IF NOT EXISTS events_project ON events(project, id)");
                s.execute("CREATE INDEX IF NOT EXISTS events_script ON events(script, id)");
                // Runs after the events table is known to exist, so table_info can inspect it.
                addActorColumn(s); // for logs created before the actor column existed
                s.execute(RUNS_TABLE);
                s.execute("CREATE INDEX IF NOT EXISTS runs_project ON runs(project, seq)");
                s.execute("CREATE INDEX IF NOT EXISTS runs_script ON runs(script, seq)");
            } catch (SQLException e) {
                try {
                    db.close();
                } catch (SQLException closing) {
                    e.addSuppressed(closing);
                }
                throw e;
            }
            // Each insert, delete and update is committed as its own transaction.
            db.setAutoCommit(true);
            return new EventStore(db);
        } catch (SQLException | IOException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot open the script event log: " + e.getMessage());
        }
    }

    /** In-memory event log. */
    static EventStore inMemory() {
        try {
            Connection db = new JDBC().connect("jdbc:sqlite::memory:", new Properties());
            try (Statement s = db.createStatement()) {
                s.execute("CREATE TABLE events(id INTEGER PRIMARY KEY, project TEXT NOT NULL, script TEXT,"
                        + " run TEXT, time INTEGER NOT NULL, level TEXT NOT NULL, category TEXT NOT NULL,"
                        + " message TEXT NOT NULL, data TEXT, actor TEXT)");
                s.execute(RUNS_TABLE);
            }
            return new EventStore(db);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot open the in-memory event log");
        }
    }

    /** Appends one event with no actor. */
    synchronized long append(UUID project, UUID script, UUID run, Instant time, String level,
                             String category, String message, String dataJson) {
        // A null actor makes the event visible to every viewer in page.
        return append(project, script, run, null, time, level, category, message, dataJson);
    }

    /**
     * Appends one event. {@code message} is bounded to {@link #MAX_MESSAGE} chars, {@code category}
     * to 128 chars, and {@code dataJson} is dropped when longer than {@link #MAX_DATA} chars. Every
     * {@link #TRIM_EVERY} inserts the project is pruned.
     */
    synchronized long append(UUID project, UUID script, UUID run, UUID actor, Instant time, String level,
                             String category, String message, String dataJson) {
        // A null message is stored as empty because the column is NOT NULL. Example: a
        // 5000-character message keeps its first 4096 characters plus an ellipsis, 4097 in all.
        String text = message == null ? "" : message;
        if (text.length() > MAX_MESSAGE) text = text.substring(0, MAX_MESSAGE) + "…";
        // Oversized data is dropped entirely rather than cut, so stored data is never a partial
        // JSON text.
        String data = dataJson != null && dataJson.length() > MAX_DATA ? null : dataJson;
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO events(project, script, run, time, level, category, message, data, actor)"
                        + " VALUES(?,?,?,?,?,?,?,?,?) RETURNING id")) {
            ps.setString(1, project.toString());
            ps.setString(2, script == null ? null : script.toString());
            ps.setString(3, run == null ? null : run.toString());
            ps.setLong(4, time.toEpochMilli());
            ps.setString(5, level);
            // Category is cut to 128 characters without an ellipsis.
            ps.setString(6, category.length() > 128 ? category.substring(0, 128) : category);
            ps.setString(7, text);
            ps.setString(8, data);
            ps.setString(9, actor == null ? null : actor.toString());
            long id;
            // RETURNING id gives the new row's id as a one-row result, which is why executeQuery
            // is used for an insert.
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
            if (++inserts % TRIM_EVERY == 0) trim(project);
            return id;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot append to the event log");
        }
    }

    private void trim(UUID project) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "DELETE FROM events WHERE project = ? AND id <= (SELECT id FROM events WHERE project = ?"
                        + " ORDER BY id DESC LIMIT 1 OFFSET ?)")) {
            ps.setString(1, project.toString());
            ps.setString(2, project.toString());
            ps.setInt(3, KEEP_PER_PROJECT);
            ps.executeUpdate();
        }
    }

    /**
     * One cursor-paginated page, oldest-first after {@code after} (null = from the start). Optional
     * {@code project} / {@code script} filters (either, both, or none). Pass a negative {@code after}
     * for the newest page (still in chronological order).
     */
    synchronized EventPage page(UUID project, UUID script, Long after, int limit) {
        // A null viewer reads every row.
        return page(project, script, after, limit, null);
    }

    /**
     * {@link #page(UUID, UUID, Long, int)} under what {@code viewer} is allowed to read: with a
     * viewer, only rows without an actor or with the viewer as actor are returned.
     */
    synchronized EventPage page(UUID project, UUID script, Long after, int limit, UUID viewer) {
        // The constant true condition lets each optional filter be appended as "AND ..."; every
        // value is bound as a parameter.
        StringBuilder sql = new StringBuilder("SELECT * FROM events WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (viewer != null) {
            sql.append(" AND (actor IS NULL OR actor = ?)");
            params.add(viewer.toString());
        }
        if (project != null) {
            sql.append(" AND project = ?");
            params.add(project.toString());
        }
        if (script != null) {
            sql.append(" AND script = ?");
            params.add(script.toString());
        }
        // Any negative after selects the newest page; its actual value is not used.
        boolean newest = after != null && after < 0;
        if (after != null && !newest) {
            sql.append(" AND id > ?");
            params.add(after);
        }
        sql.append(newest ? " ORDER BY id DESC LIMIT ?" : " ORDER BY id ASC LIMIT ?");
        // One extra row is fetched so the page can tell whether more rows follow without counting.
        params.add(limit + 1);
        try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            List<Event> items = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) items.add(read(rs));
            }
            boolean more = items.size() > limit;
            if (more) items = items.subList(0, limit);
            if (newest) {
                // Copied before reversing so the subList view of the query result is not modified.
                // The newest page never returns a cursor, even when older rows exist.
                items = new ArrayList<>(items);
                Collections.reverse(items); // return chronological ascending
                return new EventPage(items, null);
            }
            // The cursor is the last returned id, to be passed back as after. With limit 0 any
            // match sets more but leaves items empty, so the cursor is null.
            return new EventPage(items, more && !items.isEmpty() ? items.getLast().id() : null);
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read the event log");
        }
    }

    /** Total events stored for a project; 0 when the log cannot be read. */
    synchronized long count(UUID project) {
        try (PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) FROM events WHERE project = ?")) {
            ps.setString(1, project.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Read errors and a missing row both report 0.
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            return 0;
        }
    }

    private static Event read(ResultSet rs) throws SQLException {
        // The actor column is not read back; Event carries no actor.
        String script = rs.getString("script");
        String run = rs.getString("run");
        return new Event(rs.getLong("id"), UUID.fromString(rs.getString("project")),
                script == null ? null : UUID.fromString(script),
                run == null ? null : UUID.fromString(run),
                Instant.ofEpochMilli(rs.getLong("time")), rs.getString("level"),
                rs.getString("category"), rs.getString("message"), rs.getString("data"));
    }

    /** Adds the actor column to an events table that does not have it yet. */
    private static void addActorColumn(Statement s) throws SQLException {
        boolean present = false;
        // table_info returns one row per column of the table, with the column name in "name".
        try (ResultSet rs = s.executeQuery("PRAGMA table_info(events)")) {
            while (rs.next()) if ("actor".equals(rs.getString("name"))) present = true;
        }
        if (!present) s.execute("ALTER TABLE events ADD COLUMN actor TEXT");
    }

    // ---- run history ------------------------------------------------------------------------

    /** Most recent runs kept per project; older ones are deleted. */
    static final int KEEP_RUNS_PER_PROJECT = 10_000;

    /** Cap for a run's traceback and its event / result snippets. */
    static final int MAX_RUN_TEXT = 16_384;

    /** The run table, created by both ways of opening the log. */
    private static final String RUNS_TABLE = "CREATE TABLE IF NOT EXISTS runs(seq INTEGER PRIMARY KEY,"
            + " run TEXT NOT NULL UNIQUE, project TEXT NOT NULL, script TEXT, name TEXT,"
            + " trigger TEXT NOT NULL, revision TEXT, actor TEXT, queued INTEGER NOT NULL,"
            + " started INTEGER, finished INTEGER, outcome TEXT NOT NULL, error TEXT, traceback TEXT,"
            + " frames TEXT, duration REAL, event TEXT, result TEXT, logs TEXT)";

    /**
     * Counted across all projects like TRIM_EVERY, and reset whenever a store is opened.
     */
    private static final int TRIM_RUNS_EVERY = 200;
    private int runInserts;

    /** Triggers whose runs are private to the account that launched them. */
    static boolean privateTrigger(Trigger trigger) {
        // Must match the trigger names listed literally in the viewer filter of runs.
        return trigger == Trigger.MANUAL || trigger == Trigger.CALL || trigger == Trigger.PREVIEW;
    }

    /** Stores one run record, replacing an earlier record with the same run id. */
    synchronized void record(Run run) {
        // A conflict on the UNIQUE run column deletes the old row and inserts a new one with a
        // fresh seq, so a re-recorded run moves to the newest position, and each call still counts
        // toward run trimming.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT OR REPLACE INTO runs(run, project, script, name, trigger, revision, actor,"
                        + " queued, started, finished, outcome, error, traceback, frames, duration,"
                        + " event, result, logs) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, run.runId().toString());
            ps.setString(2, run.projectId().toString());
            ps.setString(3, run.scriptId() == null ? null : run.scriptId().toString());
            ps.setString(4, run.scriptName());
            ps.setString(5, run.trigger().name());
            ps.setString(6, run.scriptRevision());
            ps.setString(7, run.actorId() == null ? null : run.actorId().toString());
            ps.setLong(8, run.queuedAt().toEpochMilli());
            setTime(ps, 9, run.startedAt());
            setTime(ps, 10, run.finishedAt());
            ps.setString(11, run.outcome().name());
            ps.setString(12, bounded(run.error(), MAX_MESSAGE));
            ps.setString(13, bounded(run.traceback(), MAX_RUN_TEXT));
            // Frames are stored as a JSON list of maps that readFrames parses back.
            ps.setString(14, Json.render(frames(run.frames())));
            // A missing duration is stored as SQL NULL so readRun can map it back to null instead
            // of 0.
            if (run.durationMs() == null) ps.setNull(15, Types.REAL);
            else ps.setDouble(15, run.durationMs());
            ps.setString(16, boundedJson(run.eventJson()));
            ps.setString(17, boundedJson(run.resultJson()));
            ps.setString(18, Json.render(run.logs()));
            ps.executeUpdate();
            // Same trimming scheme as trim, on seq, keeping the newest KEEP_RUNS_PER_PROJECT runs.
            if (++runInserts % TRIM_RUNS_EVERY == 0) trimRuns(run.projectId());
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot store the run record");
        }
    }

    private static void setTime(PreparedStatement ps, int index, Instant time) throws SQLException {
        if (time == null) ps.setNull(index, Types.INTEGER);
        else ps.setLong(index, time.toEpochMilli());
    }

    private static String bounded(String text, int max) {
        if (text == null || text.length() <= max) return text;
        return text.substring(0, max) + "…";
    }

    /** A JSON snippet longer than {@link #MAX_RUN_TEXT} is replaced by a truncation marker. */
    private static String boundedJson(String json) {
        if (json == null || json.length() <= MAX_RUN_TEXT) return json;
        // Example: a 20,000-character result is stored as {"truncated":true,"length":20000}.
        return "{\"truncated\":true,\"length\":" + json.length() + "}";
    }

    private static List<Object> frames(List<Frame> frames) {
        List<Object> out = new ArrayList<>();
        for (Frame f : frames) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("file", f.file());
            // Stored as a long; readFrames accepts any Number when reading it back.
            item.put("line", (long) f.line());
            item.put("function", f.function());
            item.put("own", f.own());
            out.add(item);
        }
        return out;
    }

    private void trimRuns(UUID project) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "DELETE FROM runs WHERE project = ? AND seq <= (SELECT seq FROM runs WHERE project = ?"
                        + " ORDER BY seq DESC LIMIT 1 OFFSET ?)")) {
            ps.setString(1, project.toString());
            ps.setString(2, project.toString());
            ps.setInt(3, KEEP_RUNS_PER_PROJECT);
            ps.executeUpdate();
        }
    }

    /**
     * One page of run records, newest first, filtered by project/script/outcome/viewer and paged on
     * the insertion sequence.
     */
    synchronized RunPage runs(RunQuery query) {
        StringBuilder sql = new StringBuilder("SELECT * FROM runs WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (query.projectId() != null) {
            sql.append(" AND project = ?");
            params.add(query.projectId().toString());
        }
        if (query.scriptId() != null) {
            sql.append(" AND script = ?");
            params.add(query.scriptId().toString());
        }
        if (query.outcome() != null) {
            sql.append(" AND outcome = ?");
            params.add(query.outcome().name());
        }
        if (query.before() != null) {
            sql.append(" AND seq < ?");
            params.add(query.before());
        }
        // A private run is readable only by the account that launched it.
        if (query.viewer() != null) {
            // Public triggers are visible to every viewer, while private ones only when actor
            // equals the viewer; a private run with no actor is hidden, because comparing NULL
            // never matches.
            sql.append(" AND (actor = ? OR trigger NOT IN ('MANUAL', 'CALL', 'PREVIEW'))");
            params.add(query.viewer().toString());
        }
        sql.append(" ORDER BY seq DESC LIMIT ?");
        // One extra row is fetched to detect a further page.
        params.add(query.limit() + 1);
        try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            List<Run> items = new ArrayList<>();
            List<Long> seqs = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(readRun(rs));
                    seqs.add(rs.getLong("seq"));
                }
            }
            if (items.size() <= query.limit()) return new RunPage(items, null);
            // Example: limit 20 with 21 rows returns the first 20 and the seq of the 20th as the
            // cursor, to be passed back as before.
            return new RunPage(items.subList(0, query.limit()), seqs.get(query.limit() - 1));
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read the run records");
        }
    }

    /** One run record; null when the id is unknown. */
    synchronized Run run(UUID runId) {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM runs WHERE run = ?")) {
            ps.setString(1, runId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readRun(rs) : null;
            }
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot read the run record");
        }
    }

    private static Run readRun(ResultSet rs) throws SQLException {
        String script = rs.getString("script");
        String actor = rs.getString("actor");
        double duration = rs.getDouble("duration");
        // getDouble returns 0 for NULL, so wasNull is what separates a missing duration from a
        // real zero.
        Double durationMs = rs.wasNull() ? null : duration;
        return new Run(UUID.fromString(rs.getString("run")),
                UUID.fromString(rs.getString("project")),
                script == null ? null : UUID.fromString(script),
                rs.getString("name"), ScriptService.Trigger.valueOf(rs.getString("trigger")),
                rs.getString("revision"), actor == null ? null : UUID.fromString(actor),
                Instant.ofEpochMilli(rs.getLong("queued")), time(rs, "started"), time(rs, "finished"),
                ScriptService.Outcome.valueOf(rs.getString("outcome")), rs.getString("error"),
                rs.getString("traceback"), readFrames(rs.getString("frames")), durationMs,
                rs.getString("event"), rs.getString("result"), readLogs(rs.getString("logs")));
    }

    private static Instant time(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        // Same NULL check as the duration, so unstarted or unfinished runs read back as null
        // times.
        return rs.wasNull() ? null : Instant.ofEpochMilli(value);
    }

    private static List<Frame> readFrames(String json) {
        List<Frame> out = new ArrayList<>();
        // A null or non-list value yields no frames. A missing line becomes 0, missing file or
        // function become the string "null", and own is true only for a literal true.
        if (json == null || !(Json.parse(json) instanceof List<?> items)) return out;
        for (Object item : items) if (item instanceof Map<?, ?> m) {
            out.add(new Frame(String.valueOf(m.get("file")),
                    m.get("line") instanceof Number n ? n.intValue() : 0,
                    String.valueOf(m.get("function")), Boolean.TRUE.equals(m.get("own"))));
        }
        return out;
    }

    private static List<String> readLogs(String json) {
        List<String> out = new ArrayList<>();
        if (json == null || !(Json.parse(json) instanceof List<?> items)) return out;
        // Each log entry is turned into a string, whatever JSON type it parsed as.
        for (Object item : items) out.add(String.valueOf(item));
        return out;
    }

    @Override
    public synchronized void close() {
        try {
            // Closing ends the database connection, after which every other method fails with
            // UNAVAILABLE.
            db.close();
        } catch (SQLException e) {
            // Nothing useful to do when closing fails.
        }
    }
}
