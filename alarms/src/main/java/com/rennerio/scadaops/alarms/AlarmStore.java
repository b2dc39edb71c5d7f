/*
 * Persists the alarm service's state either in a local SQLite file guarded by an exclusive lock
 * file, or in a PostgreSQL schema, behind one synchronized API. Callers fill a Changes batch and
 * pass it to commit, which writes occurrences, alarm rows and journal events in one transaction
 * and only then updates the in-memory outbox counters. peek and confirm drain the outbox in
 * local_seq order. Every method that touches the database runs check first, which refuses a closed
 * store and reopens a PostgreSQL connection marked broken. On PostgreSQL each writing path calls
 * fence, so once another node has started and bumped the epoch, writes here fail with CONFLICT.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.postgresql.Driver;
import org.sqlite.JDBC;

/**
 * The alarm service's own durable state: SQLite in a local file, or
 * PostgreSQL in a dedicated schema. It holds open occurrences, the journal
 * outbox, per-pipeline notification progress, alarm-row overrides, used
 * link nonces and, on PostgreSQL, the epoch that fences out a stale node.
 */
@SuppressWarnings("PMD.GodClass")
final class AlarmStore implements AutoCloseable {
    /** Ceilings for the journal outbox; events beyond them are dropped and counted. */
    record Limits(long maxEvents, long maxBytes) {
        /**
         * 1,000,000 events and 512 MiB (536,870,912 bytes) of outbox rows, with bytes counted
         * including the per-row overhead that write adds.
         */
        static final Limits DEFAULT = new Limits(1_000_000, 512L * 1024 * 1024);

        /**
         * Both ceilings must be at least 1, so a zero or negative limit is rejected here and write
         * never compares against a non-positive value.
         */
        Limits {
            if (maxEvents < 1 || maxBytes < 1) {
                throw new IllegalArgumentException("Invalid limits");
            }
        }
    }

    /** Everything a freshly started service needs: open occurrences, alarm rows, counters. */
    record Restored(List<Occurrence> occurrences, List<AlarmRow> alarms,
                    long eventSeq, long dropped) {}

    /** A batch of changes, committed in a single transaction. */
    static final class Changes {
        /**
         * Keyed by occurrence id, so a second upsert of the same occurrence replaces the first
         * while insertion order is kept for the batch.
         */
        final Map<UUID, Occurrence> occurrences = new LinkedHashMap<>();
        /**
         * Ids to delete; upsert and close keep this list disjoint from the occurrences map, so one
         * batch never both writes and deletes the same occurrence.
         */
        final List<UUID> closed = new ArrayList<>();
        final Map<UUID, AlarmRow> alarms = new LinkedHashMap<>();
        final List<UUID> alarmsRemoved = new ArrayList<>();
        final List<JournalRecord> events = new ArrayList<>();

        /**
         * Cancels any pending close of the same id, so the last call in a batch wins.
         */
        void upsert(Occurrence occurrence) {
            closed.remove(occurrence.occurrenceId());
            occurrences.put(occurrence.occurrenceId(), occurrence);
        }

        /**
         * Drops any pending upsert of the id and records the id only once, so closing the same
         * occurrence twice still yields a single delete.
         */
        void close(UUID occurrenceId) {
            occurrences.remove(occurrenceId);
            if (!closed.contains(occurrenceId)) {
                closed.add(occurrenceId);
            }
        }

        /**
         * A null row, or one that reports it is not needed, becomes a delete of the alarm row.
         * Otherwise the row is queued for upsert and any pending delete is cancelled. As with
         * occurrences, the later call for an id wins.
         */
        void alarm(UUID alarmId, AlarmRow row) {
            if (row == null || !row.needed()) {
                alarms.remove(alarmId);
                if (!alarmsRemoved.contains(alarmId)) {
                    alarmsRemoved.add(alarmId);
                }
            } else {
                alarmsRemoved.remove(alarmId);
                alarms.put(alarmId, row);
            }
        }

        /**
         * True only when all five collections are empty; commit then returns without opening a
         * transaction or fencing.
         */
        boolean empty() {
            return occurrences.isEmpty() && closed.isEmpty() && alarms.isEmpty()
                    && alarmsRemoved.isEmpty() && events.isEmpty();
        }
    }

    private static final System.Logger LOG = System.getLogger(AlarmStore.class.getName());

    /**
     * When this bundle loads its own SQLite driver (not the one the SDK sees),
     * the instances that driver registers with DriverManager are removed and
     * the store connects through its own instance only.
     */
    private static final Object DRIVER_LOCK = new Object();
    /**
     * True only when the SQLite JDBC class shares this class's loader and that loader differs from
     * the one that loaded AlarmService.
     */
    private static final boolean PRIVATE_DRIVER = JDBC.class.getClassLoader() == AlarmStore.class.getClassLoader()
            && JDBC.class.getClassLoader() != AlarmService.class.getClassLoader();

    /** The schema used for the alarm service's tables when none is configured. */
    static final String DEFAULT_SCHEMA = "scadaops_alarms";

    /** Advisory lock key that serializes schema setup and import on PostgreSQL. */
    private static final long SCHEMA_LOCK = 71983241012L;

    enum Dialect {SQLITE, POSTGRES}

    /** Opens the store's connection, and reopens it after the connection was lost. */
    interface Opener {
        Connection open() throws SQLException;
    }

    private final Path file;
    private final Limits limits;
    /**
     * Open channel on the sibling ".lock" file and the exclusive lock taken on it; both are null
     * for PostgreSQL and both are released in close.
     */
    private final FileChannel ownership;
    private final FileLock lock;
    private final Dialect dialect;
    private final Opener opener;
    private final String description;

    /**
     * Not final because reconnect replaces it after a PostgreSQL connection is found dead.
     */
    private Connection db;
    /**
     * Set by unavailable when a PostgreSQL connection fails its validity test; the next check call
     * reopens the connection before any statement runs.
     */
    private boolean broken;
    /**
     * The ownership epoch this node took at startup; it stays zero on SQLite, where fence never
     * reads it.
     */
    private long epoch;
    /**
     * In-memory mirror of the outbox row count and byte total. counters seeds it, commit advances
     * it only after a successful commit, and confirm recounts it.
     */
    private long pending;
    private long pendingBytes;
    /**
     * Events refused because the outbox was full, mirrored in the meta row 'dropped'.
     */
    private long dropped;
    /**
     * Highest local sequence handed out or stored. nextSeq advances it in memory, and write
     * persists it into meta.
     */
    private long eventSeq;
    private boolean closed;

    /**
     * SQLite constructor. There is no opener, and broken is only ever set on PostgreSQL, so
     * reconnect is never reached for this dialect.
     */
    private AlarmStore(Path file, Limits limits, FileChannel ownership, FileLock lock, Connection db) {
        this.file = file;
        this.limits = limits;
        this.ownership = ownership;
        this.lock = lock;
        this.db = db;
        dialect = Dialect.SQLITE;
        opener = null;
        description = "FILE " + file;
    }

    /**
     * PostgreSQL constructor. There is no lock file; the opener is kept so reconnect can build a
     * new connection with the same settings.
     */
    private AlarmStore(Limits limits, Opener opener, String description, Connection db) {
        file = null;
        this.limits = limits;
        ownership = null;
        lock = null;
        this.db = db;
        dialect = Dialect.POSTGRES;
        this.opener = opener;
        this.description = description;
    }

    /**
     * Opens PostgreSQL-backed state in the given schema. A fresh database
     * imports the local SQLite store at {@code importFrom}, if there is one,
     * and every open takes a new {@link #epoch}.
     */
    static AlarmStore openDatabase(String jdbcUrl, String user, String password,
                                   String schema, Limits limits, Path importFrom) {
        // Only the PostgreSQL URL form is accepted. Anything else, including null, fails as
        // invalid configuration before any connection attempt.
        if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:postgresql://")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The alarm state store needs a PostgreSQL JDBC URL");
        }
        String target = schema == null || schema.isBlank() ? DEFAULT_SCHEMA : schema;
        // The name is spliced into CREATE SCHEMA and SET search_path. The pattern limits it to a
        // lowercase letter or underscore followed by up to 62 lowercase letters, digits or
        // underscores, 63 characters in all.
        if (!target.matches("[a-z_][a-z0-9_]{0,62}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Bad alarm state schema name");
        }
        // Each call builds a fresh connection with the same credentials, schema and search path,
        // so reconnect gets the same setup as the first open.
        Opener opener = () -> {
            Properties properties = new Properties();
            if (user != null) {
                properties.setProperty("user", user);
            }
            if (password != null) {
                properties.setProperty("password", password);
            }
            properties.setProperty("ApplicationName", "scadaops-alarms");
            // Bound connect and socket waits so an unreachable database fails fast.
            properties.setProperty("connectTimeout", "5");
            properties.setProperty("socketTimeout", "30");
            // Connects through a driver instance directly rather than through DriverManager.
            // connect returns null when the driver does not accept the URL, and that case is
            // turned into an SQLException.
            Connection c = new Driver().connect(jdbcUrl, properties);
            if (c == null) {
                throw new SQLException("PostgreSQL driver did not accept the store URL");
            }
            // Auto-commit is on here so the schema creation and search path take effect at once;
            // initializeDatabase and reconnect switch it off afterwards.
            c.setAutoCommit(true);
            try (Statement s = c.createStatement()) {
                s.execute("CREATE SCHEMA IF NOT EXISTS " + target);
                s.execute("SET search_path TO " + target);
            }
            return c;
        };
        String host = jdbcUrl.replaceFirst("\\?.*$", "");
        Connection connection = null;
        try {
            connection = opener.open();
            AlarmStore store = new AlarmStore(limits, opener,
                    "DATABASE " + host + " schema " + target, connection);
            // Table setup, the optional import and the epoch bump all run in one transaction.
            store.initializeDatabase(importFrom);
            return store;
        } catch (SQLException failure) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ignored) {
                // best effort
            }
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Alarm state database unavailable: " + failure.getMessage());
        } catch (RuntimeException failure) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ignored) {
                // best effort
            }
            throw failure;
        }
    }

    Dialect dialect() {
        return dialect;
    }

    String description() {
        return description;
    }

    synchronized long epoch() {
        return epoch;
    }

    /**
     * Column type substituted for {int} in TABLES; SQLite INTEGER holds 64-bit values, matching
     * PostgreSQL BIGINT.
     */
    String integer() {
        return dialect == Dialect.POSTGRES ? "BIGINT" : "INTEGER";
    }

    /**
     * Opens the SQLite store at file. The order matters: the parent directory is created, the lock
     * file is locked, and only then is the database opened. A second process, or a second open in
     * this JVM, therefore fails with CONFLICT without touching the database. On any failure
     * everything acquired so far is released.
     */
    static AlarmStore open(Path file, Limits limits) {
        FileChannel channel = null;
        FileLock acquired = null;
        Connection connection = null;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            channel = FileChannel.open(Path.of(file + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                // tryLock returns null when another process holds the lock, and the overlapping
                // exception means this JVM already holds it. Both cases end in CONFLICT.
                acquired = channel.tryLock();
            } catch (OverlappingFileLockException owned) {
                acquired = null;
            }
            if (acquired == null) {
                throw new Failure(Failure.Code.CONFLICT, "Alarm state database is in use");
            }
            JDBC driver;
            // DRIVER_LOCK serializes driver creation and deregistration across concurrent opens.
            // With a private driver, every registered instance of exactly this JDBC class is
            // removed from DriverManager, and connect goes only through the local instance.
            synchronized (DRIVER_LOCK) {
                driver = new JDBC();
                if (PRIVATE_DRIVER) {
                    Enumeration<java.sql.Driver> registered = DriverManager.getDrivers();
                    while (registered.hasMoreElements()) {
                        java.sql.Driver candidate = registered.nextElement();
                        if (candidate.getClass() == JDBC.class) {
                            DriverManager.deregisterDriver(candidate);
                        }
                    }
                }
            }
            // SQLite creates the database file when it does not exist yet.
            connection = driver.connect("jdbc:sqlite:" + file, new Properties());
            AlarmStore store = new AlarmStore(file, limits, channel, acquired, connection);
            store.initialize();
            return store;
        } catch (IOException | SQLException failure) {
            close(connection, acquired, channel);
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Alarm state database unavailable: " + failure.getMessage());
        } catch (RuntimeException failure) {
            close(connection, acquired, channel);
            throw failure;
        }
    }

    /**
     * Releases in reverse order of acquisition. Each step swallows its own failure, so a failed
     * connection close still releases the lock.
     */
    private static void close(Connection connection, FileLock lock, FileChannel channel) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
            // best effort
        }
        try {
            if (lock != null) {
                lock.release();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
            // best effort
        }
    }

    private void initialize() throws SQLException {
        try (Statement s = db.createStatement()) {
            // A writer blocked by another connection waits up to 1000 ms before failing.
            s.execute("PRAGMA busy_timeout=1000");
            // The store refuses to open unless the journal mode reply is "wal". Any other mode
            // raises an SQLException, which open reports as UNAVAILABLE.
            try (ResultSet r = s.executeQuery("PRAGMA journal_mode=WAL")) {
                if (!r.next() || !"wal".equalsIgnoreCase(r.getString(1))) {
                    throw new SQLException("WAL mode unavailable");
                }
            }
            // FULL synchronous mode together with fullfsync makes each commit durable, at the cost
            // of extra syncs.
            s.execute("PRAGMA synchronous=FULL");
            s.execute("PRAGMA fullfsync=ON");
            // Checkpoints the write-ahead log every 256 pages and caps a left-over log file at
            // 4,194,304 bytes.
            s.execute("PRAGMA wal_autocheckpoint=256");
            s.execute("PRAGMA journal_size_limit=4194304");
            // quick_check answers a single "ok" row when it finds no problem; any other answer
            // stops the open.
            try (ResultSet r = s.executeQuery("PRAGMA quick_check")) {
                if (!r.next() || !"ok".equalsIgnoreCase(r.getString(1))) {
                    throw new SQLException("Alarm state database is corrupt");
                }
            }
            for (String ddl : TABLES) {
                s.execute(ddl.replace("{int}", integer()));
            }
            // Tables created before display_path and properties existed gain them here. addColumn
            // skips a column that is already present, so reopening changes nothing.
            addColumn(s, "occurrence", "display_path", "TEXT");
            addColumn(s, "occurrence", "properties", "TEXT");
            // ON CONFLICT DO NOTHING keeps existing counters on reopen and only seeds them in a
            // new file.
            s.execute("INSERT INTO meta VALUES('version',1) ON CONFLICT DO NOTHING");
            s.execute("INSERT INTO meta VALUES('event_seq',0) ON CONFLICT DO NOTHING");
            s.execute("INSERT INTO meta VALUES('dropped',0) ON CONFLICT DO NOTHING");
            // Loads pending, pendingBytes, eventSeq and dropped from the stored tables.
            counters(s);
        }
        db.setAutoCommit(false);
    }

    /**
     * DDL shared by both dialects; "{int}" is replaced by integer() before each statement runs.
     * Priority is stored as the enum ordinal and times as ISO-8601 text.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value {int} NOT NULL)",
            "CREATE TABLE IF NOT EXISTS occurrence(occurrence_id TEXT PRIMARY KEY, alarm_id TEXT NOT NULL, "
                    + "definition_id TEXT NOT NULL, source_signal TEXT NOT NULL, provider_id TEXT NOT NULL, "
                    + "source_path TEXT NOT NULL, alarm_name TEXT NOT NULL, label TEXT, priority {int} NOT NULL, "
                    + "state TEXT NOT NULL, active_time TEXT NOT NULL, clear_time TEXT, ack_time TEXT, "
                    + "ack_actor_id TEXT, ack_actor_label TEXT, value TEXT NOT NULL, note_count {int} NOT NULL, "
                    + "event_seq {int} NOT NULL)",
            "CREATE TABLE IF NOT EXISTS alarm(alarm_id TEXT PRIMARY KEY, definition_id TEXT NOT NULL, "
                    + "source_signal TEXT NOT NULL, provider_id TEXT NOT NULL, source_path TEXT NOT NULL, "
                    + "alarm_name TEXT NOT NULL, label TEXT, priority {int} NOT NULL, "
                    + "enabled {int} NOT NULL, shelved_until TEXT)",
            "CREATE TABLE IF NOT EXISTS outbox(local_seq {int} PRIMARY KEY, bytes {int} NOT NULL, "
                    + "payload TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS notified(occurrence_id TEXT NOT NULL, pipeline_id TEXT NOT NULL, "
                    + "stage {int} NOT NULL, outcome TEXT NOT NULL, at TEXT NOT NULL, "
                    + "PRIMARY KEY(occurrence_id, pipeline_id, stage))",
            "CREATE TABLE IF NOT EXISTS link_used(nonce TEXT PRIMARY KEY, expires TEXT NOT NULL)"
    };

    /**
     * PostgreSQL setup in a single transaction that holds a transaction-scoped advisory lock. Two
     * nodes starting together therefore create tables, import and bump the epoch one after the
     * other. Everything, the import included, rolls back on failure.
     */
    private void initializeDatabase(Path importFrom) throws SQLException {
        db.setAutoCommit(false);
        try (Statement s = db.createStatement()) {
            // Serialize creation and import on a shared PostgreSQL schema.
            s.execute("SELECT pg_advisory_xact_lock(" + SCHEMA_LOCK + ")");
            // Tested before the CREATE statements run, so "fresh" means the meta table did not
            // exist in this schema when this node started.
            boolean fresh;
            try (ResultSet r = s.executeQuery(
                    "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = 'meta'")) {
                r.next();
                fresh = r.getLong(1) == 0L;
            }
            for (String ddl : TABLES) {
                s.execute(ddl.replace("{int}", integer()));
            }
            s.execute("ALTER TABLE occurrence ADD COLUMN IF NOT EXISTS display_path TEXT");
            s.execute("ALTER TABLE occurrence ADD COLUMN IF NOT EXISTS properties TEXT");
            // The epoch key is seeded only here; SQLite never seeds or reads it.
            for (String key : List.of("version", "event_seq", "dropped", "epoch")) {
                s.execute("INSERT INTO meta VALUES('" + key + "',"
                        + (key.equals("version") ? 1 : 0) + ") ON CONFLICT DO NOTHING");
            }
            // Import node-local SQLite state only into a newly created database.
            if (fresh && importFrom != null && Files.exists(importFrom)) {
                // The import runs on this connection inside the open transaction and commits
                // together with the epoch bump.
                importSqlite(importFrom);
            }
            // Every start takes a new epoch; a node still holding an older one is fenced out.
            s.execute("UPDATE meta SET value = value + 1 WHERE key = 'epoch'");
            // Read back after the increment. For example, a stored 4 becomes 5, and this node
            // keeps 5 until it stops; a node still holding 4 fails its next fence.
            epoch = meta(s, "epoch");
            // Recomputed after the import, so the counters include imported outbox rows.
            counters(s);
            db.commit();
        } catch (SQLException | RuntimeException failure) {
            db.rollback();
            throw failure;
        }
    }

    /**
     * The outbox row count and byte sum feed the limit checks in write. The in-memory eventSeq is
     * the larger of the stored counter and the highest outbox sequence; for example, meta 40 with
     * an outbox row 42 gives 42, so nextSeq never reissues a sequence still in the outbox.
     */
    private void counters(Statement s) throws SQLException {
        try (ResultSet r = s.executeQuery("SELECT count(*), coalesce(sum(bytes),0) FROM outbox")) {
            r.next();
            pending = r.getLong(1);
            pendingBytes = r.getLong(2);
        }
        eventSeq = meta(s, "event_seq");
        dropped = meta(s, "dropped");
        try (ResultSet r = s.executeQuery("SELECT coalesce(max(local_seq),0) FROM outbox")) {
            r.next();
            eventSeq = Math.max(eventSeq, r.getLong(1));
        }
    }

    /**
     * Opens the SQLite file through open, which takes its lock file, so an import while another
     * process holds that file fails with CONFLICT. Open occurrences, alarm rows and the whole
     * outbox are copied through write, which does not fence; the epoch is not set yet at this
     * point.
     */
    private void importSqlite(Path source) throws SQLException {
        AlarmStore local = AlarmStore.open(source, limits);
        try {
            Restored restored = local.restore();
            Changes changes = new Changes();
            for (Occurrence o : restored.occurrences()) {
                changes.upsert(o);
            }
            for (AlarmRow row : restored.alarms()) {
                changes.alarm(row.alarmId(), row);
            }
            changes.events.addAll(local.outbox());
            // Seeds eventSeq so the meta update in write stores at least the SQLite counter.
            eventSeq = restored.eventSeq();
            write(changes);
            LOG.log(System.Logger.Level.INFO, "Alarm state imported from " + source
                    + ": " + restored.occurrences().size() + " open occurrences, "
                    + restored.alarms().size() + " alarm rows, "
                    + changes.events.size() + " buffered journal events");
        } finally {
            local.close();
        }
    }

    /** Aborts if another node changed active ownership since startup. */
    private void fence() throws SQLException {
        // SQLite has a single owner through its lock file, so only PostgreSQL checks the epoch.
        if (dialect != Dialect.POSTGRES) {
            return;
        }
        long current;
        // FOR SHARE holds a row lock until the current transaction ends. A starting node's UPDATE
        // of the epoch waits for that lock, so the takeover cannot slip between this check and the
        // commit of the same transaction.
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery("SELECT value FROM meta WHERE key = 'epoch' FOR SHARE")) {
            // A missing epoch row reads as -1, which never matches a started node's epoch, so
            // every write fails.
            current = r.next() ? r.getLong(1) : -1L;
        }
        if (current != epoch) {
            throw new Failure(Failure.Code.CONFLICT,
                    "Another gateway took the alarm state over (epoch "
                            + current + ", this node " + epoch + ")");
        }
    }

    /**
     * Scans the column list from table_info and runs ALTER TABLE only when the column is absent,
     * so calling it on an already migrated table does nothing.
     */
    private static void addColumn(Statement s, String table, String column, String type)
            throws SQLException {
        try (ResultSet r = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (r.next()) {
                if (column.equals(r.getString("name"))) {
                    return;
                }
            }
        }
        s.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }

    /**
     * A missing key reads as 0; only fixed key names from this class are passed in.
     */
    private static long meta(Statement s, String key) throws SQLException {
        try (ResultSet r = s.executeQuery("SELECT value FROM meta WHERE key='" + key + "'")) {
            return r.next() ? r.getLong(1) : 0L;
        }
    }

    Path file() {
        return file;
    }

    /**
     * Reads open occurrences ordered by activation time then id, and alarm rows ordered by id. The
     * commit ends the read transaction opened under manual commit mode. The counters come from
     * memory, not from the tables.
     */
    synchronized Restored restore() {
        check();
        List<Occurrence> occurrences = new ArrayList<>();
        List<AlarmRow> alarms = new ArrayList<>();
        try (Statement s = db.createStatement()) {
            try (ResultSet r = s.executeQuery("SELECT * FROM occurrence ORDER BY active_time, occurrence_id")) {
                while (r.next()) {
                    occurrences.add(occurrence(r));
                }
            }
            try (ResultSet r = s.executeQuery("SELECT * FROM alarm ORDER BY alarm_id")) {
                while (r.next()) {
                    // Priority is read back by ordinal, so the mapping depends on AlarmPriority
                    // keeping the constant order it had when the row was written. An out-of-range
                    // ordinal throws, and failed rethrows it unchanged after the rollback.
                    alarms.add(new AlarmRow(UUID.fromString(r.getString("alarm_id")),
                            UUID.fromString(r.getString("definition_id")),
                            UUID.fromString(r.getString("source_signal")),
                            UUID.fromString(r.getString("provider_id")), r.getString("source_path"),
                            r.getString("alarm_name"), r.getString("label"),
                            AlarmPriority.values()[r.getInt("priority")],
                            r.getInt("enabled") != 0, instant(r.getString("shelved_until"))));
                }
            }
            db.commit();
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
        return new Restored(occurrences, alarms, eventSeq, dropped);
    }

    /**
     * Maps one occurrence row. Nullable columns go through instant and uuid, which turn SQL NULL
     * into null, while required columns throw on null.
     */
    private static Occurrence occurrence(ResultSet r) throws SQLException {
        return new Occurrence(UUID.fromString(r.getString("occurrence_id")), UUID.fromString(r.getString("alarm_id")),
                UUID.fromString(r.getString("definition_id")), UUID.fromString(r.getString("source_signal")),
                UUID.fromString(r.getString("provider_id")), r.getString("source_path"), r.getString("alarm_name"),
                r.getString("label"), AlarmPriority.values()[r.getInt("priority")],
                AlarmState.valueOf(r.getString("state")), Instant.parse(r.getString("active_time")),
                instant(r.getString("clear_time")), instant(r.getString("ack_time")),
                uuid(r.getString("ack_actor_id")), r.getString("ack_actor_label"),
                ValueJson.read(r.getString("value")), r.getInt("note_count"), r.getLong("event_seq"),
                r.getString("display_path"), ValueJson.readMap(r.getString("properties")));
    }

    /**
     * Advances only the in-memory counter, which reaches meta when a later commit writes it. For
     * example, eventSeq 41 returns 42.
     */
    synchronized long nextSeq() {
        return ++eventSeq;
    }

    synchronized long eventSeq() {
        return eventSeq;
    }

    /**
     * Counters change only after db.commit succeeds, so a rolled-back batch leaves pending,
     * pendingBytes and dropped as they were.
     */
    synchronized void commit(Changes changes) {
        check();
        // An empty batch opens no transaction and runs no fence.
        if (changes.empty()) {
            return;
        }
        Written written;
        try {
            fence();
            written = write(changes);
            db.commit();
        } catch (SQLException | RuntimeException failure) {
            // A Failure such as CONFLICT from fence passes through unchanged. Any other failure,
            // even an unchecked one, becomes UNAVAILABLE, which may mark the connection broken.
            try {
                db.rollback();
            } catch (SQLException ignored) {
                // best effort
            }
            if (failure instanceof Failure known) {
                throw known;
            }
            throw unavailable(failure);
        }
        pending += written.events();
        pendingBytes += written.bytes();
        dropped += written.dropped();
    }

    /**
     * What one write added to the outbox and how many events it refused.
     */
    private record Written(long events, long bytes, long dropped) {}

    /** Work run on the store's connection inside one fenced transaction. */
    interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Applies a batch in this order: occurrence upserts, occurrence deletes, alarm-row upserts,
     * alarm-row deletes, outbox inserts, then the meta counters. It runs in the caller's
     * transaction and never commits. Changes keeps upserts and deletes for one id disjoint, so the
     * order between them does not decide the result.
     */
    private Written write(Changes changes) throws SQLException {
        long addedEvents = 0;
        long addedBytes = 0;
        long newlyDropped = 0;
        try (PreparedStatement upsert = db.prepareStatement(
                "INSERT INTO occurrence(occurrence_id,alarm_id,definition_id,source_signal,provider_id,"
                        + "source_path,alarm_name,label,priority,state,active_time,clear_time,ack_time,"
                        + "ack_actor_id,ack_actor_label,value,note_count,event_seq,display_path,properties) "
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                        + "ON CONFLICT(occurrence_id) DO UPDATE SET alarm_id=excluded.alarm_id,"
                        + "definition_id=excluded.definition_id,source_signal=excluded.source_signal,"
                        + "provider_id=excluded.provider_id,source_path=excluded.source_path,"
                        + "alarm_name=excluded.alarm_name,label=excluded.label,priority=excluded.priority,"
                        + "state=excluded.state,active_time=excluded.active_time,clear_time=excluded.clear_time,"
                        + "ack_time=excluded.ack_time,ack_actor_id=excluded.ack_actor_id,"
                        + "ack_actor_label=excluded.ack_actor_label,value=excluded.value,"
                        + "note_count=excluded.note_count,event_seq=excluded.event_seq,"
                        + "display_path=excluded.display_path,properties=excluded.properties")) {
            for (Occurrence o : changes.occurrences.values()) {
                upsert.setString(1, o.occurrenceId().toString());
                upsert.setString(2, o.alarmId().toString());
                upsert.setString(3, o.definitionId().toString());
                upsert.setString(4, o.sourceSignalId().toString());
                upsert.setString(5, o.providerId().toString());
                upsert.setString(6, o.sourcePath());
                upsert.setString(7, o.name());
                text(upsert, 8, o.label());
                // The ordinal is stored, not the name, so the order of AlarmPriority constants is
                // part of the stored format.
                upsert.setInt(9, o.priority().ordinal());
                upsert.setString(10, o.state().name());
                upsert.setString(11, o.activeTime().toString());
                text(upsert, 12, o.clearTime());
                text(upsert, 13, o.ackTime());
                text(upsert, 14, o.ackActorId());
                text(upsert, 15, o.ackActorLabel());
                upsert.setString(16, ValueJson.write(o.value()));
                upsert.setInt(17, o.noteCount());
                upsert.setLong(18, o.eventSeq());
                text(upsert, 19, o.displayPath());
                // An empty properties map is stored as NULL, and restore reads it back through
                // ValueJson.readMap.
                text(upsert, 20, o.properties().isEmpty() ? null
                        : ValueJson.writeMap(o.properties()));
                upsert.addBatch();
            }
            upsert.executeBatch();
        }
        try (PreparedStatement delete = db.prepareStatement(
                "DELETE FROM occurrence WHERE occurrence_id=?")) {
            for (UUID id : changes.closed) {
                delete.setString(1, id.toString());
                delete.addBatch();
            }
            delete.executeBatch();
        }
        try (PreparedStatement upsert = db.prepareStatement(
                "INSERT INTO alarm(alarm_id,definition_id,source_signal,provider_id,source_path,"
                        + "alarm_name,label,priority,enabled,shelved_until) "
                        + "VALUES(?,?,?,?,?,?,?,?,?,?) ON CONFLICT(alarm_id) DO UPDATE SET "
                        + "definition_id=excluded.definition_id,source_signal=excluded.source_signal,"
                        + "provider_id=excluded.provider_id,source_path=excluded.source_path,"
                        + "alarm_name=excluded.alarm_name,label=excluded.label,priority=excluded.priority,"
                        + "enabled=excluded.enabled,shelved_until=excluded.shelved_until")) {
            for (AlarmRow row : changes.alarms.values()) {
                upsert.setString(1, row.alarmId().toString());
                upsert.setString(2, row.definitionId().toString());
                upsert.setString(3, row.sourceSignalId().toString());
                upsert.setString(4, row.providerId().toString());
                upsert.setString(5, row.sourcePath());
                upsert.setString(6, row.name());
                text(upsert, 7, row.label());
                upsert.setInt(8, row.priority().ordinal());
                upsert.setInt(9, row.enabled() ? 1 : 0);
                text(upsert, 10, row.shelvedUntil());
                upsert.addBatch();
            }
            upsert.executeBatch();
        }
        try (PreparedStatement delete = db.prepareStatement("DELETE FROM alarm WHERE alarm_id=?")) {
            for (UUID id : changes.alarmsRemoved) {
                delete.setString(1, id.toString());
                delete.addBatch();
            }
            delete.executeBatch();
        }

        // Tracks the highest sequence in the batch, including refused events, so meta still
        // advances past them.
        long maxSeq = 0;
        try (PreparedStatement insert = db.prepareStatement(
                "INSERT INTO outbox VALUES(?,?,?)")) {
            for (JournalRecord record : changes.events) {
                maxSeq = Math.max(maxSeq, record.localSeq());
                String payload = encode(record);
                // Each row counts its UTF-8 payload length plus a fixed 64 against maxBytes; for
                // example, a 300-byte payload counts as 364.
                long bytes = payload.getBytes(StandardCharsets.UTF_8).length + 64L;
                // An event is refused when one more row would exceed maxEvents or its bytes would
                // exceed maxBytes. With maxEvents 1,000,000 and 999,999 pending, the first event
                // of a batch fits and the second is dropped. Because the loop continues, a later
                // smaller event can still fit after a larger one was refused.
                if (pending + addedEvents + 1 > limits.maxEvents()
                        || pendingBytes + addedBytes + bytes > limits.maxBytes()) {
                    newlyDropped++;
                    continue;
                }
                insert.setLong(1, record.localSeq());
                insert.setLong(2, bytes);
                insert.setString(3, payload);
                insert.addBatch();
                addedEvents++;
                addedBytes += bytes;
            }
            insert.executeBatch();
        }
        // The stored counters never move backwards.
        try (PreparedStatement meta = db.prepareStatement(
                "UPDATE meta SET value = CASE WHEN value > ? THEN value ELSE ? END WHERE key = ?")) {
            // For example, a batch maximum of 42 with eventSeq 45 writes 45, and the CASE keeps
            // any stored value larger than that.
            long seq = Math.max(maxSeq, eventSeq);
            meta.setLong(1, seq);
            meta.setLong(2, seq);
            meta.setString(3, "event_seq");
            meta.addBatch();
            // Uses the in-memory dropped, which commit raises only after this transaction commits.
            meta.setLong(1, dropped + newlyDropped);
            meta.setLong(2, dropped + newlyDropped);
            meta.setString(3, "dropped");
            meta.addBatch();
            meta.executeBatch();
        }
        return new Written(addedEvents, addedBytes, newlyDropped);
    }

    /**
     * Returns up to max records, oldest first, without removing them; confirm removes them once
     * delivered. The commit ends the read transaction.
     */
    synchronized List<JournalRecord> peek(int max) {
        check();
        List<JournalRecord> records = new ArrayList<>();
        try {
            try (PreparedStatement select = db.prepareStatement(
                    "SELECT payload FROM outbox ORDER BY local_seq LIMIT ?")) {
                select.setInt(1, max);
                try (ResultSet r = select.executeQuery()) {
                    while (r.next()) {
                        records.add(decode(r.getString(1)));
                    }
                }
                db.commit();
            }
            return records;
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
    }

    /**
     * Deletes every outbox row up to and including localSeq, so confirming 10 also removes 3 and
     * 7. The delete commits before the recount, so a failure in the recount keeps the delete and
     * leaves the old counters until the next successful confirm.
     */
    synchronized void confirm(long localSeq) {
        check();
        try {
            try (PreparedStatement delete = db.prepareStatement(
                    "DELETE FROM outbox WHERE local_seq<=?")) {
                fence();
                delete.setLong(1, localSeq);
                delete.executeUpdate();
                db.commit();
                // Recounts from the table instead of subtracting, which keeps the mirror exact
                // even when some rows below localSeq were already gone.
                try (Statement s = db.createStatement();
                     ResultSet r = s.executeQuery("SELECT count(*), coalesce(sum(bytes),0) FROM outbox")) {
                    r.next();
                    pending = r.getLong(1);
                    pendingBytes = r.getLong(2);
                }
                db.commit();
            }
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
    }

    /**
     * Returns "pipelineId/stage" keys; for example, pipeline p with stage 2 gives "p/2". The set
     * is empty when nothing was recorded.
     */
    synchronized Set<String> notifiedStages(UUID occurrenceId) {
        check();
        try {
            try (PreparedStatement q = db.prepareStatement(
                    "SELECT pipeline_id, stage FROM notified WHERE occurrence_id=?")) {
                q.setString(1, occurrenceId.toString());
                Set<String> stages = new HashSet<>();
                try (ResultSet r = q.executeQuery()) {
                    while (r.next()) {
                        stages.add(r.getString(1) + "/" + r.getInt(2));
                    }
                }
                db.commit();
                return stages;
            }
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
    }

    /**
     * Upserts by occurrence, pipeline and stage, so recording the same stage again overwrites its
     * outcome and time.
     */
    synchronized void recordStage(UUID occurrenceId, UUID pipelineId, int stage, String outcome, Instant at) {
        check();
        try {
            try (PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO notified VALUES(?,?,?,?,?) ON CONFLICT(occurrence_id, pipeline_id, stage) "
                            + "DO UPDATE SET outcome=excluded.outcome, at=excluded.at")) {
                fence();
                insert.setString(1, occurrenceId.toString());
                insert.setString(2, pipelineId.toString());
                insert.setInt(3, stage);
                insert.setString(4, outcome);
                insert.setString(5, at.toString());
                insert.executeUpdate();
                db.commit();
            }
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
    }

    /** Forgets notification progress for every occurrence not in {@code keep}. */
    synchronized void forgetStages(Collection<UUID> keep) {
        // The fence runs in its own try block but in the same transaction, so its row lock is held
        // until the deletes commit.
        check();
        try {
            fence();
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
        // Loads every occurrence id with recorded progress, keeps those absent from keep, and
        // deletes them one by one in a single transaction. An empty keep clears the whole table.
        try {
            try (Statement s = db.createStatement();
                 ResultSet r = s.executeQuery("SELECT DISTINCT occurrence_id FROM notified")) {
                List<String> stale = new ArrayList<>();
                Set<String> kept = new HashSet<>();
                for (UUID id : keep) {
                    kept.add(id.toString());
                }
                while (r.next()) {
                    if (!kept.contains(r.getString(1))) {
                        stale.add(r.getString(1));
                    }
                }
                try (PreparedStatement delete = db.prepareStatement(
                        "DELETE FROM notified WHERE occurrence_id=?")) {
                    for (String id : stale) {
                        delete.setString(1, id);
                        delete.executeUpdate();
                    }
                }
                db.commit();
            }
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
    }

    /** Records a notification-link nonce as used; false means replay. */
    synchronized boolean useLink(String nonce, Instant expires, Instant now) {
        // Expired nonces are pruned before the insert, so the table holds only unexpired ones. The
        // insert affects one row for a new nonce and none when the nonce already exists, and that
        // case returns false.
        check();
        try {
            try (PreparedStatement prune = db.prepareStatement("DELETE FROM link_used WHERE expires<?");
                 PreparedStatement insert = db.prepareStatement(
                         "INSERT INTO link_used VALUES(?,?) ON CONFLICT DO NOTHING")) {
                fence();
                prune.setString(1, now.toString());
                prune.executeUpdate();
                insert.setString(1, nonce);
                insert.setString(2, expires.toString());
                boolean fresh = insert.executeUpdate() == 1;
                db.commit();
                return fresh;
            }
        } catch (SQLException | RuntimeException failure) {
            throw failed(failure);
        }
    }

    /**
     * Runs caller work in one fenced transaction on the store's connection, which commits only
     * after work returns. Failure passes through, an SQLException becomes UNAVAILABLE and may mark
     * the connection broken, and other unchecked exceptions propagate unchanged after the
     * rollback.
     */
    synchronized <T> T transact(Work<T> work) {
        check();
        try {
            fence();
            T result = work.run(db);
            db.commit();
            return result;
        } catch (SQLException | RuntimeException failure) {
            try {
                db.rollback();
            } catch (SQLException ignored) {
                // best effort
            }
            if (failure instanceof Failure known) {
                throw known;
            }
            if (failure instanceof SQLException sql) {
                throw unavailable(sql);
            }
            throw (RuntimeException) failure;
        }
    }

    synchronized long pending() {
        return pending;
    }

    synchronized long dropped() {
        return dropped;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        close(db, lock, ownership);
    }

    /**
     * Called first by every method that touches the database, so a broken connection is replaced
     * before the caller's statements run.
     */
    private void check() {
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Alarm state database closed");
        }
        if (broken) {
            reconnect();
        }
    }

    /**
     * Reached only on PostgreSQL, where the opener exists. The new connection runs the schema
     * statements again but keeps this node's epoch, so a takeover during the outage still fails
     * the next fence.
     */
    private void reconnect() {
        try {
            try {
                db.close();
            } catch (SQLException ignored) {
                // best effort
            }
            db = opener.open();
            db.setAutoCommit(false);
            broken = false;
            LOG.log(System.Logger.Level.INFO, "Alarm state database connection reopened");
        } catch (SQLException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Alarm state database unavailable: " + failure.getMessage());
        }
    }

    /**
     * Rolls back the open transaction. Failure and other unchecked exceptions are returned as they
     * are, and an SQLException is wrapped as UNAVAILABLE.
     */
    private RuntimeException failed(Exception failure) {
        try {
            db.rollback();
        } catch (SQLException ignored) {
            // best effort
        }
        if (failure instanceof Failure known) {
            return known;
        }
        if (failure instanceof RuntimeException unexpected && !(failure instanceof Failure)) {
            return unexpected;
        }
        return unavailable(failure);
    }

    /**
     * On PostgreSQL, tests the connection with a 2-second validity check, and an invalid or
     * failing connection is marked broken so the next check reconnects. SQLite connections are
     * never marked.
     */
    private Failure unavailable(Exception failure) {
        if (dialect == Dialect.POSTGRES) {
            try {
                if (!db.isValid(2)) {
                    broken = true;
                }
            } catch (SQLException lost) {
                broken = true;
            }
        }
        return new Failure(Failure.Code.UNAVAILABLE,
                "Alarm state database failed: " + failure.getMessage());
    }

    /**
     * Binds SQL NULL for null and toString otherwise; used for optional text, UUID and Instant
     * columns.
     */
    private static void text(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value.toString());
        }
    }

    private static Instant instant(String text) {
        return text == null ? null : Instant.parse(text);
    }

    private static UUID uuid(String text) {
        return text == null ? null : UUID.fromString(text);
    }

    /** Encodes a journal record as the JSON payload kept in the outbox. */
    static String encode(JournalRecord record) {
        // Builds the JSON by hand. field skips nulls, writes either quoted text or a raw value,
        // and appends a comma after each field; the last comma then becomes the closing brace.
        // localSeq is always written, so there is always a comma to replace. Output begins like
        // {"localSeq":7,"eventId":"...".
        AlarmEvent e = record.event();
        StringBuilder out = new StringBuilder("{");
        field(out, "localSeq", Long.toString(record.localSeq()), false);
        field(out, "eventId", e.eventId(), true);
        field(out, "time", e.time(), true);
        field(out, "kind", e.kind(), true);
        field(out, "alarmId", e.alarmId(), true);
        field(out, "occurrenceId", e.occurrenceId(), true);
        field(out, "sourceSignalId", e.sourceSignalId(), true);
        field(out, "sourcePath", e.sourcePath(), true);
        field(out, "name", e.name(), true);
        field(out, "priority", e.priority(), true);
        field(out, "stateAfter", e.stateAfter(), true);
        if (e.value() != null) {
            // value and properties are already JSON from ValueJson and go in unquoted, and quality
            // goes in as its normalized numeric code.
            field(out, "value", ValueJson.write(e.value()), false);
        }
        if (e.quality() != null) {
            field(out, "quality", Integer.toString(e.quality().normalized().code()), false);
        }
        field(out, "actorId", e.actorId(), true);
        field(out, "actorLabel", e.actorLabel(), true);
        field(out, "note", e.note(), true);
        field(out, "shelvedUntil", e.shelvedUntil(), true);
        field(out, "displayPath", e.displayPath(), true);
        if (!e.properties().isEmpty()) {
            field(out, "properties", ValueJson.writeMap(e.properties()), false);
        }
        field(out, "definitionId", record.definitionId(), true);
        field(out, "providerId", record.providerId(), true);
        field(out, "label", record.label(), true);
        out.setCharAt(out.length() - 1, '}');
        return out.toString();
    }

    private static void field(StringBuilder out, String name, Object value, boolean quoted) {
        if (value == null) {
            return;
        }
        out.append(Json.quote(name)).append(':');
        if (quoted) {
            out.append(Json.quote(value.toString()));
        } else {
            out.append(value);
        }
        out.append(',');
    }

    /**
     * Parses an outbox payload. Numbers come back as BigDecimal, so localSeq and quality are
     * converted exactly, and a fractional or out-of-range number throws ArithmeticException.
     * Optional fields map to null when absent.
     */
    static JournalRecord decode(String payload) {
        Map<String, Object> json = Json.object(payload);
        long seq = ((BigDecimal) json.get("localSeq")).longValueExact();
        Object value = json.get("value");
        Object quality = json.get("quality");
        AlarmEvent event = new AlarmEvent(seq, UUID.fromString(str(json, "eventId")),
                Instant.parse(str(json, "time")), AlarmEvent.Kind.valueOf(str(json, "kind")),
                UUID.fromString(str(json, "alarmId")), uuid(str(json, "occurrenceId")),
                UUID.fromString(str(json, "sourceSignalId")), str(json, "sourcePath"), str(json, "name"),
                AlarmPriority.valueOf(str(json, "priority")),
                str(json, "stateAfter") == null ? null : AlarmState.valueOf(str(json, "stateAfter")),
                value == null ? null : ValueJson.readNode(value),
                quality == null ? null : quality(((BigDecimal) quality).intValueExact()),
                uuid(str(json, "actorId")), str(json, "actorLabel"), str(json, "note"),
                instant(str(json, "shelvedUntil")), str(json, "displayPath"),
                ValueJson.readMapNode(json.get("properties")));
        // localSeq serves as the sequence of both the event and the record.
        return new JournalRecord(seq, event, UUID.fromString(str(json, "definitionId")),
                UUID.fromString(str(json, "providerId")), str(json, "label"));
    }

    /**
     * Maps a stored quality code. A code unknown to QualityCode falls back to the generic code for
     * that code's severity, and the other two Quality arguments are null.
     */
    static Quality quality(int code) {
        QualityCode known;
        try {
            known = QualityCode.ofCode(code);
        } catch (IllegalArgumentException unknown) {
            known = QualityCode.generic(QualityCode.severityOf(code));
        }
        return Quality.of(known, null, null);
    }

    private static String str(Map<String, Object> json, String key) {
        return (String) json.get(key);
    }

    /**
     * Reads the whole outbox through peek with no practical limit; importSqlite uses it to copy
     * buffered events.
     */
    synchronized Collection<JournalRecord> outbox() {
        return peek(Integer.MAX_VALUE);
    }
}
