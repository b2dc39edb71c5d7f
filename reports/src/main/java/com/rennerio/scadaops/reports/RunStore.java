/*
 * Keeps a bounded archive of report runs: each run row and its delivery rows live in one SQLite
 * database under the given directory, and a run's rendered output sits beside it as a file named
 * by run id and extension. open must be called first; it prepares the directory, the single
 * connection and the schema, and every method that touches that connection is synchronized on the
 * store so calls never interleave on it. insert writes the artifact file, then the row, then trims
 * older runs of the same report, removing their deliveries, rows and files. Delivery rows are
 * added as a batch per run and then rewritten one at a time as attempts progress.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;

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
import java.util.stream.Stream;

import org.sqlite.JDBC;

/** Embedded run archive: the run rows + delivery ledger in one sqlite file, the artifacts as files. */
final class RunStore implements AutoCloseable {

    /** Ceiling on one stored artifact. */
    static final long MAX_ARTIFACT_BYTES = 32L * 1024 * 1024;

    /**
     * The one connection behind all reads and writes; access is serialized by the synchronized
     * methods, not by a pool.
     */
    private final Connection db;
    /**
     * Directory holding artifact files, each named "<run id>.<extension>".
     */
    private final Path artifacts;

    private RunStore(Connection db, Path artifacts) {
        this.db = db;
        this.artifacts = artifacts;
    }

    /**
     * Any SQLException or IOException raised while opening or preparing the schema is turned into
     * an UNAVAILABLE Failure carrying the cause's message.
     */
    static RunStore open(Path directory) {
        try {
            Files.createDirectories(directory.resolve("artifacts"));
            // The driver is called directly; per the JDBC contract, connect returns null rather
            // than throwing when it rejects a URL, which is why the null check follows.
            var db = new JDBC().connect("jdbc:sqlite:" + directory.resolve("runs.db").toAbsolutePath(), new Properties());
            if (db == null) throw new SQLException("SQLite driver did not accept the URL");
            try (var s = db.createStatement()) {
                // WAL lets reads proceed while a write is in progress, and busy_timeout makes a
                // locked database wait up to 5000 ms before a statement fails.
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=NORMAL");
                s.execute("PRAGMA busy_timeout=5000");
                // Times are stored as epoch milliseconds; finished_at, artifact_sha256, error and
                // signals are the only nullable columns.
                s.execute("""
                    CREATE TABLE IF NOT EXISTS run(
                        id TEXT PRIMARY KEY, report TEXT NOT NULL, report_name TEXT NOT NULL,
                        revision TEXT NOT NULL, started_by TEXT NOT NULL, trigger TEXT NOT NULL,
                        started_at INTEGER NOT NULL, finished_at INTEGER, format TEXT NOT NULL,
                        parameters TEXT NOT NULL, sources TEXT NOT NULL, problems TEXT NOT NULL,
                        artifact_sha256 TEXT, artifact_bytes INTEGER NOT NULL, pages INTEGER NOT NULL,
                        error TEXT, signals TEXT)""");
                // Schema growth for databases created before a column existed.
                if (!columns(s, "run").contains("signals")) s.execute("ALTER TABLE run ADD COLUMN signals TEXT");
                // run_report serves per-report listing and trim, both ordered by started_at;
                // run_started serves listing across all reports.
                s.execute("CREATE INDEX IF NOT EXISTS run_report ON run(report, started_at)");
                s.execute("CREATE INDEX IF NOT EXISTS run_started ON run(started_at)");
                // One row per delivery of a run: idx is its position within the run, and state
                // plus next_at drive the retry schedule.
                s.execute("""
                    CREATE TABLE IF NOT EXISTS delivery(
                        id INTEGER PRIMARY KEY, run TEXT NOT NULL, idx INTEGER NOT NULL,
                        kind TEXT NOT NULL, target TEXT NOT NULL, attempts INTEGER NOT NULL,
                        state TEXT NOT NULL, error TEXT, last_at INTEGER, next_at INTEGER)""");
                s.execute("CREATE INDEX IF NOT EXISTS delivery_run ON delivery(run)");
                // Matches the dueDeliveries filter on state and next_at.
                s.execute("CREATE INDEX IF NOT EXISTS delivery_due ON delivery(state, next_at)");
            } catch (SQLException schema) {
                try {
                    db.close();
                } catch (SQLException closing) {
                    schema.addSuppressed(closing);
                }
                throw schema;
            }
            return new RunStore(db, directory.resolve("artifacts"));
        } catch (SQLException | IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Cannot open the report run store: " + failure.getMessage());
        }
    }

    private static List<String> columns(Statement s, String table) throws SQLException {
        var out = new ArrayList<String>();
        try (var r = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (r.next()) out.add(r.getString("name"));
        }
        return out;
    }

    // ---- runs -------------------------------------------------------------------------------------------

    synchronized void insert(Run run, byte[] artifact, String extension, int keep) {
        try {
            // The file is written before the row, so a failed write leaves no row; a null artifact
            // writes no file at all.
            if (artifact != null) Files.write(artifactPath(run.id(), extension), artifact);
            try (var p = db.prepareStatement("INSERT INTO run(id, report, report_name, revision, started_by, trigger, started_at, finished_at, format, parameters, sources, problems, artifact_sha256, artifact_bytes, pages, error, signals) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                p.setString(1, run.id().toString());
                p.setString(2, run.reportId().toString());
                p.setString(3, run.reportName());
                p.setString(4, run.revision());
                p.setString(5, run.startedBy().toString());
                p.setString(6, run.trigger());
                p.setLong(7, run.startedAt().toEpochMilli());
                // A null finishedAt is stored as SQL NULL, which run() turns back into null
                // through wasNull.
                if (run.finishedAt() == null) p.setNull(8, java.sql.Types.INTEGER); else p.setLong(8, run.finishedAt().toEpochMilli());
                p.setString(9, run.format());
                p.setString(10, run.parameters());
                p.setString(11, run.sources());
                p.setString(12, run.problems());
                p.setString(13, run.artifactSha256());
                p.setLong(14, run.artifactBytes());
                p.setInt(15, run.pages());
                p.setString(16, run.error());
                p.setString(17, run.signals());
                p.executeUpdate();
            }
            // Trimming happens after the insert, so the new row is ranked with the rest; e.g. keep
            // 3 with five rows for the report deletes the two with the oldest started_at.
            trim(run.reportId(), keep);
        } catch (SQLException | IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Run store write failed: " + failure.getMessage());
        }
    }

    /** One stored report run; {@code signals} holds the read signal ids as JSON text, or null. */
    record Run(
        UUID id,
        UUID reportId,
        String reportName,
        String revision,
        UUID startedBy,
        String trigger,
        Instant startedAt,
        Instant finishedAt,
        String format,
        String parameters,
        String sources,
        String problems,
        String artifactSha256,
        long artifactBytes,
        int pages,
        String error,
        String signals
    ) {
        /**
         * Success depends only on error being null, not on finishedAt.
         */
        boolean succeeded() {
            return error == null;
        }

        /** The signals read back; null when none were recorded or the recorded text is not a list. */
        List<UUID> signalIds() {
            // Each list element is turned into text and parsed with UUID.fromString, so an element
            // that is not a UUID throws IllegalArgumentException instead of yielding null.
            if (signals == null) return null;
            var parsed = Json.parse(signals);
            if (parsed instanceof List<?> list) {
                var out = new ArrayList<UUID>();
                for (var id : list) out.add(UUID.fromString(String.valueOf(id)));
                return out;
            }
            return null;
        }

        /** The JSON text recording a list of signal ids. */
        static String signals(List<UUID> read) {
            var out = new ArrayList<Object>();
            // Ids are stored as strings so that signalIds can parse them back with
            // UUID.fromString.
            for (var id : read) out.add(id.toString());
            return Json.render(out);
        }
    }

    /**
     * One ledger row; id is the key the table assigns, lastAt and nextAt are null when unset, and
     * index orders deliveries within a run.
     */
    record Delivery(
        long id,
        UUID runId,
        int index,
        String kind,
        String target,
        int attempts,
        String state,
        String error,
        Instant lastAt,
        Instant nextAt
    ) {
    }

    // ---- deliveries -------------------------------------------------------------------------------------

    synchronized void deliveries(UUID runId, List<Delivery> deliveries) {
        // Every row gets runId from the argument and a table-assigned id, so the record's own id
        // and runId are not written; all rows go out in a single batch.
        try (var p = db.prepareStatement("INSERT INTO delivery(run, idx, kind, target, attempts, state, error, last_at, next_at) VALUES(?,?,?,?,?,?,?,?,?)")) {
            for (var d : deliveries) {
                p.setString(1, runId.toString());
                p.setInt(2, d.index());
                p.setString(3, d.kind());
                p.setString(4, d.target());
                p.setInt(5, d.attempts());
                p.setString(6, d.state());
                p.setString(7, d.error());
                if (d.lastAt() == null) p.setNull(8, java.sql.Types.INTEGER); else p.setLong(8, d.lastAt().toEpochMilli());
                if (d.nextAt() == null) p.setNull(9, java.sql.Types.INTEGER); else p.setLong(9, d.nextAt().toEpochMilli());
                p.addBatch();
            }
            p.executeBatch();
        } catch (SQLException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Run store write failed: " + failure.getMessage());
        }
    }

    synchronized void delivery(long id, int attempts, String state, String error, Instant lastAt, Instant nextAt) {
        // Overwrites every mutable field of the row with this id; an unknown id updates nothing
        // and raises no error.
        try (var p = db.prepareStatement("UPDATE delivery SET attempts=?, state=?, error=?, last_at=?, next_at=? WHERE id=?")) {
            p.setInt(1, attempts);
            p.setString(2, state);
            p.setString(3, error);
            if (lastAt == null) p.setNull(4, java.sql.Types.INTEGER); else p.setLong(4, lastAt.toEpochMilli());
            if (nextAt == null) p.setNull(5, java.sql.Types.INTEGER); else p.setLong(5, nextAt.toEpochMilli());
            p.setLong(6, id);
            p.executeUpdate();
        } catch (SQLException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Run store write failed: " + failure.getMessage());
        }
    }

    synchronized List<Delivery> dueDeliveries(Instant now, int limit) {
        // SQLite sorts NULL before any value in ascending order, so rows with no next_at come
        // ahead of timed retries; limit caps how many are returned per call.
        return query("SELECT * FROM delivery WHERE state IN ('PENDING','RETRY') AND (next_at IS NULL OR next_at <= ?) ORDER BY next_at LIMIT ?",
            p -> {p.setLong(1, now.toEpochMilli()); p.setInt(2, limit);},
            r -> {
                var out = new ArrayList<Delivery>();
                while (r.next()) out.add(delivery(r));
                return out;
            });
    }

    /**
     * Rows come back in idx order; an unknown run gives an empty list.
     */
    synchronized List<Delivery> deliveriesOf(UUID runId) {
        return query("SELECT * FROM delivery WHERE run=? ORDER BY idx", p -> p.setString(1, runId.toString()),
            r -> {
                var out = new ArrayList<Delivery>();
                while (r.next()) out.add(delivery(r));
                return out;
            });
    }

    synchronized Delivery deliveryOf(UUID runId, int index) {
        // The table does not enforce one row per (run, idx); when several match, only the first
        // returned is mapped.
        return query("SELECT * FROM delivery WHERE run=? AND idx=?",
            p -> {p.setString(1, runId.toString()); p.setInt(2, index);},
            r -> r.next() ? delivery(r) : null);
    }

    // ---- queries ----------------------------------------------------------------------------------------

    synchronized Run find(UUID id) {
        // Null when no run has this id.
        return query("SELECT * FROM run WHERE id=?", p -> p.setString(1, id.toString()), r -> r.next() ? run(r) : null);
    }

    synchronized List<Run> runs(UUID reportId, int limit) {
        return runs(reportId, limit, 0);
    }

    synchronized List<Run> runs(UUID reportId, int limit, int offset) {
        // The optional WHERE shifts the parameter positions, which is why i counts them: with no
        // reportId, limit binds at 1 and offset at 2; otherwise at 2 and 3.
        var sql = "SELECT * FROM run" + (reportId == null ? "" : " WHERE report=?") + " ORDER BY started_at DESC LIMIT ? OFFSET ?";
        return query(sql, p -> {
                int i = 1;
                if (reportId != null) p.setString(i++, reportId.toString());
                p.setInt(i++, limit);
                p.setInt(i, offset);
            },
            r -> {
                var out = new ArrayList<Run>();
                while (r.next()) out.add(run(r));
                return out;
            });
    }

    synchronized Run lastRun(UUID reportId) {
        // The newest run by started_at; a null reportId gives the newest across all reports. The
        // nested synchronized call reenters the lock it already holds.
        var runs = runs(reportId, 1);
        return runs.isEmpty() ? null : runs.getFirst();
    }

    /**
     * Left unsynchronized because it reads only files. Returns null when the run recorded no
     * artifact hash, and NOT_FOUND when a hashed run's file is gone or unreadable.
     */
    byte[] artifact(Run run) {
        if (run.artifactSha256() == null) return null;
        var file = artifactFile(run.id());
        if (file == null) throw new Failure(Failure.Code.NOT_FOUND, "The artifact is no longer stored");
        try {
            return Files.readAllBytes(file);
        } catch (IOException failure) {
            throw new Failure(Failure.Code.NOT_FOUND, "The artifact is no longer stored");
        }
    }

    private Path artifactFile(UUID runId) {
        // The row does not record the extension, so the file is found by its "<id>." prefix; the
        // first match in listing order wins, and a listing failure counts as absent.
        try (Stream<Path> files = Files.list(artifacts)) {
            return files.filter(f -> f.getFileName().toString().startsWith(runId + ".")).findFirst().orElse(null);
        } catch (IOException failure) {
            return null;
        }
    }

    Path artifactPath(UUID runId, String extension) {
        // Only builds the path; nothing is created or checked here.
        return artifacts.resolve(runId + "." + extension);
    }

    private void trim(UUID reportId, int keep) throws SQLException {
        var old = new ArrayList<String[]>();
        // LIMIT -1 means no limit in SQLite, so OFFSET keep skips the newest keep runs and selects
        // all the rest; keep 0 selects every run of the report.
        try (var p = db.prepareStatement("SELECT id, format FROM run WHERE report=? ORDER BY started_at DESC LIMIT -1 OFFSET ?")) {
            p.setString(1, reportId.toString());
            p.setInt(2, keep);
            try (var r = p.executeQuery()) {
                while (r.next()) old.add(new String[] {r.getString(1), r.getString(2)});
            }
        }
        // The ids are gathered and the result set closed before any delete runs.
        for (var o : old) {
            // Deliveries are removed before their run row so no ledger rows outlive the run.
            try (var p = db.prepareStatement("DELETE FROM delivery WHERE run=?")) {
                p.setString(1, o[0]);
                p.executeUpdate();
            }
            try (var p = db.prepareStatement("DELETE FROM run WHERE id=?")) {
                p.setString(1, o[0]);
                p.executeUpdate();
            }
            // A file that is not found or fails to delete is left in place and the loop goes on.
            var file = artifactFile(UUID.fromString(o[0]));
            if (file != null) try {
                Files.deleteIfExists(file);
            } catch (IOException swept) {
                // A failed artifact delete is ignored.
            }
        }
    }

    // ---- mapping ----------------------------------------------------------------------------------------

    private static Run run(ResultSet r) throws SQLException {
        // getLong returns 0 for NULL, so wasNull must be checked right after reading finished_at,
        // before any other getter.
        long finished = r.getLong("finished_at");
        boolean noFinish = r.wasNull();
        return new Run(UUID.fromString(r.getString("id")), UUID.fromString(r.getString("report")),
            r.getString("report_name"), r.getString("revision"), UUID.fromString(r.getString("started_by")),
            r.getString("trigger"), Instant.ofEpochMilli(r.getLong("started_at")),
            noFinish ? null : Instant.ofEpochMilli(finished), r.getString("format"),
            r.getString("parameters"), r.getString("sources"), r.getString("problems"),
            r.getString("artifact_sha256"), r.getLong("artifact_bytes"), r.getInt("pages"), r.getString("error"),
            r.getString("signals"));
    }

    private static Delivery delivery(ResultSet r) throws SQLException {
        // Each wasNull is checked immediately after its own getLong, since the next read resets
        // it.
        long last = r.getLong("last_at");
        boolean noLast = r.wasNull();
        long next = r.getLong("next_at");
        boolean noNext = r.wasNull();
        return new Delivery(r.getLong("id"), UUID.fromString(r.getString("run")), r.getInt("idx"),
            r.getString("kind"), r.getString("target"), r.getInt("attempts"), r.getString("state"),
            r.getString("error"), noLast ? null : Instant.ofEpochMilli(last), noNext ? null : Instant.ofEpochMilli(next));
    }

    /**
     * Sets a statement's parameters; lets query take lambdas that throw SQLException.
     */
    private interface Binder {
        void bind(PreparedStatement p) throws SQLException;
    }

    /**
     * Maps an open result set; it must consume every row it needs before returning, since query
     * closes the set afterwards.
     */
    private interface Reader<T> {
        T read(ResultSet r) throws SQLException;
    }

    /**
     * Opens, binds, runs and closes a statement around reader; an SQLException becomes an
     * UNAVAILABLE Failure, while exceptions thrown by the mapping, such as a bad UUID, pass
     * through unchanged.
     */
    private <T> T query(String sql, Binder binder, Reader<T> reader) {
        try (var p = db.prepareStatement(sql)) {
            binder.bind(p);
            try (var r = p.executeQuery()) {
                return reader.read(r);
            }
        } catch (SQLException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Run store read failed: " + failure.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        try {
            db.close();
        } catch (SQLException closing) {
            // Close failures are ignored.
        }
    }
}
