/*
 * Persists and serves time-series history points in PostgreSQL, optionally on TimescaleDB with a
 * 1-minute rollup, for one provider definition. Every public operation goes through execute, which
 * takes an operation slot, runs the work on a bounded worker pool under a Context holding the
 * deadline and cancellation state, and maps the outcome to Failure codes. Work is INDETERMINATE
 * when a commit may already have happened. open must succeed first: it initializes schema and
 * target and registers the session that admit, query, analyze and trend then check on every step.
 * Sessions and cursors are guarded by the state monitor, while series-id and metadata caches are
 * filled only after a commit succeeds.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.postgresql.Driver;

/**
 * One instance owns a connection pool, worker threads and a scheduler thread, all released by
 * close().
 */
public final class PostgresHistoryProvider implements HistoryAnalysisProvider {
    /**
     * Serializes driver construction and deregistration across all instances in this loader, since
     * deregistration acts on the global DriverManager.
     */
    private static final Object DRIVER_LOCK = new Object();

    /**
     * Remembers which actor opened a session; session() rejects calls from any other actor with
     * PERMISSION_DENIED.
     */
    private record Session(UUID actor) {}
    /**
     * Pair of source provider and signal that maps to one series_id row for this target.
     */
    private record SeriesKey(UUID provider, UUID signal) {}
    /**
     * A metadata revision is identified per series by the series id and the revision's hex string.
     */
    private record MetadataKey(long series, String revision) {}
    /**
     * Full sort position of the last row on a page, in the same field order as the query ORDER BY,
     * so a continuation resumes strictly after it.
     */
    private record Key(Instant time, short nano, UUID epoch, BigInteger sequence, UUID source, UUID signal, UUID event) {}
    /**
     * Continuation state: highwater pins the commit sequence seen by the first page, and expires
     * is inherited from that page. next records the cursor already issued from this one, so
     * repeating the same cursor returns the same continuation.
     */
    private static final class Cursor {
        final UUID session; final HistoryProvider.Query parameters; final long highwater; final Key after; final Instant expires; String next;
        Cursor(UUID session, HistoryProvider.Query parameters, long highwater, Key after, Instant expires) {
            this.session = session; this.parameters = parameters; this.highwater = highwater; this.after = after; this.expires = expires; }
    }

    /// Upper bound on the points admitted by one admitAll call across all batches.
    public static final int MAX_INGEST_BATCH = 256 * 16;

    /// A stored and a sent payload under the same event identity describe the same
    /// observation when their event ids and samples decode equal; unreadable
    /// payloads never match.
    static boolean sameObservation(byte[] stored, byte[] sent) {
        try {
            HistoryProvider.Point a = HistoryEncoding.decode(stored);
            HistoryProvider.Point b = HistoryEncoding.decode(sent);
            // Only event id and sample take part in the comparison, so two payloads whose bytes
            // differ in other fields still count as the same observation.
            return a.eventId().equals(b.eventId()) && a.sample().equals(b.sample());
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /**
     * Used by execute for storage failures and by the late-rollup path, which only logs.
     */
    private static final System.Logger LOG = System.getLogger(PostgresHistoryProvider.class.getName());

    /**
     * Validated in the compact constructor. backend and chunkInterval are required, and the three
     * durations may be null. A null retention makes enforceRetention return 0.
     */
    public record Storage(Mode backend, Duration chunkInterval, Duration compressAfter,
                          Duration retention, Duration rollupRetention) {
        public enum Mode { AUTO, TIMESCALE, PLAIN }
        public Storage {
            Objects.requireNonNull(backend);
            Objects.requireNonNull(chunkInterval);
            // Ranges: chunkInterval 10 minutes to 31 days, compressAfter at least 1 hour, both
            // retentions at least 1 day. For example, a 5-minute chunk interval or a 30-minute
            // compressAfter throws.
            if(chunkInterval.compareTo(Duration.ofMinutes(10)) < 0
                    || chunkInterval.compareTo(Duration.ofDays(31)) > 0
                    || (compressAfter != null && compressAfter.compareTo(Duration.ofHours(1)) < 0)
                    || (retention != null && retention.compareTo(Duration.ofDays(1)) < 0)
                    || (rollupRetention != null && rollupRetention.compareTo(Duration.ofDays(1)) < 0))
                throw new IllegalArgumentException("History storage policy out of range"); }
        /**
         * One-day chunks, compression after 7 days, 90-day sample retention and 730-day rollup
         * retention, with the backend chosen automatically.
         */
        public static Storage defaults() {
            return new Storage(Mode.AUTO, Duration.ofDays(1), Duration.ofDays(7), Duration.ofDays(90), Duration.ofDays(730)); } }

    /// Storage settings, governed by validated configuration rather than payloads.
    public record Settings(String jdbcUrl, String user, String password, String schema,
                           Duration timeout, int maxSessions, int maxCursors, Duration cursorTtl,
                           String sslMode, int poolSize, Storage storage) {
        /**
         * Short form for callers that accept sslmode prefer, a pool of 4 and default storage.
         */
        public Settings(String jdbcUrl, String user, String password, String schema,
                        Duration timeout, int maxSessions, int maxCursors, Duration cursorTtl) {
            this(jdbcUrl, user, password, schema, timeout, maxSessions, maxCursors,
                    cursorTtl, "prefer", 4, Storage.defaults());
        }
        /**
         * Accepted sslmode values; the one chosen is passed to the driver as a connection property
         * by DriverSource.
         */
        public static final Set<String> SSL_MODES =
                Set.of("disable", "allow", "prefer", "require", "verify-ca", "verify-full");
        public Settings {
            Objects.requireNonNull(jdbcUrl); Objects.requireNonNull(user); Objects.requireNonNull(password); Objects.requireNonNull(storage);
            // The URL must be host:port/database with a host of letters, digits, dots and hyphens
            // up to 253 characters, a 1-5 digit port, a word-character database name and an
            // optional limited query string.
            if(!jdbcUrl.matches("jdbc:postgresql://[A-Za-z0-9.-]{1,253}:[0-9]{1,5}/[A-Za-z0-9_]+(\\?[A-Za-z0-9_=&.,%-]{0,1024})?"))
                throw new IllegalArgumentException("jdbc:postgresql://host:port/database URL required");
            // Case-insensitive, so USER= or SslMode= in the query string is also rejected;
            // DriverSource supplies these from the settings fields instead.
            if(jdbcUrl.toLowerCase(Locale.ROOT).matches(".*[?&](password|user|sslmode)=.*"))
                throw new IllegalArgumentException("Credentials and sslmode belong in settings");
            // Splitting on ':' and '/' leaves the host at index 0 and the port at index 1; the URL
            // pattern above guarantees both exist.
            String[] endpoint = jdbcUrl.substring("jdbc:postgresql://".length()).split("[:/]");
            if(endpoint[0].matches("[0-9.]+")) {
                String[] octets = endpoint[0].split("\\.");
                if(octets.length != 4) throw new IllegalArgumentException("Invalid IPv4");
                for(String octet: octets)
                    if(octet.isEmpty() || !octet.equals(Integer.toString(Integer.parseInt(octet)))
                            || Integer.parseInt(octet) > 255) throw new IllegalArgumentException("Invalid IPv4");
            } else if(endpoint[0].startsWith("-") || endpoint[0].startsWith("."))
                throw new IllegalArgumentException("Invalid host");
            // The pattern limits the port to five digits, so parseInt cannot overflow; 0 and
            // values above 65535 are rejected.
            int port = Integer.parseInt(endpoint[1]);
            if(port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
            // Lowercase letter first, then up to 62 lowercase letters, digits or underscores. The
            // name is embedded in the pool name and advisory lock key and handed to HistorySchema
            // for table names.
            if(schema == null || !schema.matches("[a-z][a-z0-9_]{0,62}"))
                throw new IllegalArgumentException("Safe PostgreSQL schema required"); Objects.requireNonNull(timeout);
            Objects.requireNonNull(cursorTtl);
            if(sslMode == null || !SSL_MODES.contains(sslMode))
                throw new IllegalArgumentException("Unsupported PostgreSQL sslmode");
            // Timeout 100 ms to 10 s in whole milliseconds, so a Duration of 150,000,500 ns is
            // rejected. Sessions are limited to 1-64, cursors to 1-256, pool size to 1-32, and
            // cursor TTL to 1 s-15 min.
            if(timeout.toMillis() < 100 || timeout.toMillis() > 10_000
                    || !timeout.equals(Duration.ofMillis(timeout.toMillis())) || maxSessions < 1 || maxSessions > 64 || maxCursors < 1
                    || maxCursors > 256 || poolSize < 1 || poolSize > 32
                    || cursorTtl.compareTo(Duration.ofSeconds(1)) < 0
                    || cursorTtl.compareTo(Duration.ofMinutes(15)) > 0)
                throw new IllegalArgumentException("History resource bounds exceeded"); }
        /**
         * Excludes URL, user and password, so the settings can be logged by execute on storage
         * failures without showing credentials.
         */
        @Override public String toString() {
            return "Settings[schema="+schema+", timeout="+timeout+", sslMode="+sslMode+"]"; }
    }

    /**
     * open runs under this fixed budget instead of settings.timeout, which is at most 10 s,
     * because it may create schema objects.
     */
    private static final Duration OPEN_BUDGET = Duration.ofMinutes(10);
    private final Driver driver;
    private final HistoryProvider.Provider definition;
    private final Settings settings;
    private final Clock clock;
    /**
     * Built from the settings in the constructor; supplies table names and the initialize, rollup
     * and copy steps.
     */
    private final HistorySchema schema;
    /**
     * Pooled connections for all operations except maintenanceConnection and the late-rollup
     * refresh.
     */
    private final HikariDataSource pool;
    /**
     * Monitor guarding sessions and cursors, both plain HashMaps, and the closing of the provider.
     */
    private final Object state = new Object();
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<String, Cursor> cursors = new HashMap<>();
    /**
     * Filled only after a successful commit in admitAll, so series rows from a rolled-back
     * transaction are never cached.
     */
    private final Map<SeriesKey, Long> seriesIds = new ConcurrentHashMap<>();
    /**
     * Revisions cached here were verified against stored type and unit in a committed transaction;
     * later batches compare against them without SQL.
     */
    private final Map<MetadataKey, HistoryProvider.Metadata> verifiedMetadata = new ConcurrentHashMap<>();
    /**
     * Core and maximum size equal the pool size, so at most one running operation per pooled
     * connection.
     */
    private final ThreadPoolExecutor worker;
    /**
     * Acquired by execute before submitting and released when the task ends. The worker queue of
     * poolSize absorbs submissions that arrive while a thread is finishing, so rejection points
     * mainly to shutdown.
     */
    private final Semaphore operationSlot;
    /**
     * Lets close() detect a call from one of its own worker threads, which could never see the
     * pool terminate.
     */
    private final Set<Thread> workerThreads = ConcurrentHashMap.newKeySet();
    /**
     * Null until open commits. Until then backend() is empty, trend and rollUpLate never use the
     * rollup, and enforceRetention returns 0.
     */
    private final AtomicReference<HistorySchema.Backend> backend = new AtomicReference<>();
    /**
     * True only when open resolved TIMESCALE and schema.rollup confirmed the aggregate.
     */
    private volatile boolean rollup;
    /**
     * Volatile because rollUpLate and refreshLate read it without holding the state monitor.
     */
    private volatile boolean closed;
    // Pending span of late sample times, folded into one window so successive late
    // batches coalesce into a single refresh.
    private final AtomicReference<Instant[]> lateRange = new AtomicReference<>();
    /**
     * A single daemon thread runs delayed late-sample refreshes, so at most one refresh runs at a
     * time and it never keeps the JVM alive.
     */
    private final ScheduledExecutorService rollupLater =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "scadaops-history-late-rollup");
                t.setDaemon(true);
                return t;
            });
    /// How long to wait for a burst of late admissions to settle before refreshing
    /// the rollup once over their whole span.
    static final Duration LATE_ROLLUP_DELAY = Duration.ofSeconds(5);
    // The driver is private when this module's loader, not the SDK's, loaded it.
    private static final boolean PRIVATE_DRIVER =
            Driver.class.getClassLoader() == PostgresHistoryProvider.class.getClassLoader()
            && Driver.class.getClassLoader() != HistoryProvider.class.getClassLoader();
    /**
     * Uses the UTC system clock; the three-argument form lets tests control time for cursor
     * expiry, invocation checks and the rollup horizon.
     */
    public PostgresHistoryProvider(HistoryProvider.Provider definition, Settings settings) {
        this(definition, settings, Clock.systemUTC());
    }
    /**
     * Makes no database connection: the pool is created without an initial connection check, so a
     * down database surfaces on the first operation.
     */
    public PostgresHistoryProvider(HistoryProvider.Provider definition, Settings settings, Clock clock) {
        this.definition = Objects.requireNonNull(definition);
        this.settings = Objects.requireNonNull(settings);
        this.clock = Objects.requireNonNull(clock);
        this.schema = new HistorySchema(settings.schema(), settings.storage());
        // When this module loaded its own driver, the driver's automatic DriverManager
        // registration is undone. Connections are then made through the instance held here by way
        // of DriverSource.
        synchronized (DRIVER_LOCK) {
            this.driver = new Driver();
            if(PRIVATE_DRIVER && Driver.isRegistered())
                try {
                    Driver.deregister();
                } catch(SQLException e) {
                    throw fail(Failure.Code.UNAVAILABLE,
                            "Private history driver registration cleanup failed");
                }
        }
        // Pool and worker threads share one name with a random suffix, which tells instances apart
        // in thread dumps.
        var threads = "scadaops-history-store-"+UUID.randomUUID();
        /* Pool-managed threads run as daemons with the platform context loader. */
        ThreadFactory poolThreads = runnable -> {
            Thread thread = new Thread(runnable, threads);
            thread.setDaemon(true);
            // Code on these threads that consults the context loader resolves through the platform
            // loader rather than the caller's loader.
            thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
            return thread; };
        HikariConfig poolSettings = new HikariConfig();
        poolSettings.setPoolName("scadaops-history-"+settings.schema());
        // Every pooled connection comes from the held driver instance, with credentials and
        // sslmode from settings.
        poolSettings.setDataSource(new DriverSource(driver, settings));
        // All work commits explicitly; Borrowed.close rolls back anything left uncommitted before
        // the connection returns to the pool.
        poolSettings.setAutoCommit(false);
        poolSettings.setMaximumPoolSize(settings.poolSize());
        // Since poolSize is at least 1, this always keeps one idle connection.
        poolSettings.setMinimumIdle(Math.min(1, settings.poolSize()));
        // Floors both pool timeouts at 250 ms; for example, a 100 ms operation timeout still gives
        // the pool 250 ms to hand out or validate a connection.
        poolSettings.setConnectionTimeout(Math.max(250, settings.timeout().toMillis()));
        poolSettings.setValidationTimeout(Math.max(250, settings.timeout().toMillis()));
        // A negative value makes HikariCP skip the initial connection attempt, so construction
        // does not fail when the database is unreachable.
        poolSettings.setInitializationFailTimeout(-1);
        poolSettings.setMaxLifetime(Duration.ofMinutes(30).toMillis());
        poolSettings.setKeepaliveTime(Duration.ofMinutes(2).toMillis());
        poolSettings.setThreadFactory(poolThreads);
        this.pool = new HikariDataSource(poolSettings);
        // Permits equal worker threads, queue capacity and pool size, so an admitted operation
        // normally finds a thread and a connection.
        this.operationSlot = new Semaphore(settings.poolSize());
        this.worker = new ThreadPoolExecutor(
                settings.poolSize(), settings.poolSize(), 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(settings.poolSize()), runnable -> {
                    // The wrapper records the thread before running, so close() can recognize
                    // calls coming from inside an operation.
                    Thread thread = new Thread(() -> {
                        workerThreads.add(Thread.currentThread());
                        runnable.run();
                    }, threads);
                    thread.setDaemon(true);
                    thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
                    return thread; },
                new ThreadPoolExecutor.AbortPolicy());
    }

    public HistoryProvider.Provider definition() { return definition; }
    /**
     * Name of the backend resolved by the last successful open, empty before that.
     */
    public Optional<String> backend() {
        return Optional.ofNullable(backend.get()).map(Enum::name); }
    /// A separate, non-pooled connection to the store's own database, with
    /// autocommit off like service work.
    Connection maintenanceConnection() throws SQLException {
        // Fails with UNAVAILABLE once closed. The connection bypasses the pool, so the caller owns
        // and must close it, and it gets none of the timeouts or the shared maintenance lock that
        // connection() applies.
        live();
        Connection connection =
                new DriverSource(driver, settings).getConnection();
        connection.setAutoCommit(false);
        return connection;
    }
    HistorySchema schema() { return schema; }
    Settings settings() { return settings; }

    @Override public UUID open(Invocation invocation, HistoryProvider.Provider provider) {
        // Only the definition this provider was built with may open sessions; any other generation
        // is a CONFLICT before any database work.
        if(!definition.equals(provider)) throw fail(Failure.Code.CONFLICT, "History provider generation differs");
        return execute(invocation, OPEN_BUDGET, context -> {
            try(Borrowed owned = connection(context)) {
                Connection connection = owned.value;
                // The transaction-scoped advisory lock on the schema name serializes concurrent
                // opens, including those from other processes, until commit or the rollback in
                // Borrowed.close.
                try(PreparedStatement lock = prepare(connection, context, "SELECT pg_advisory_xact_lock(hashtext(?))")) {
                    lock.setString(1, "scadaops-history:"+settings.schema()); lock.execute(); }
                // Checked before any schema change, so an unsupported server is refused with
                // UNSUPPORTED before objects are created.
                durableProfile(connection);
                HistorySchema.Backend resolved = schema.initialize(connection);
                initializeTarget(connection, context);
                // The rollup is only considered on TimescaleDB; on plain storage materialized
                // stays false.
                boolean materialized = resolved == HistorySchema.Backend.TIMESCALE && schema.rollup(connection);
                // Marks the operation as committing before commit, so a deadline racing the commit
                // is reported as INDETERMINATE instead of a plain timeout.
                context.beginCommit();
                connection.commit();
                context.committed = true;
                // Published only after the commit succeeded, so a failed open leaves backend and
                // rollup unchanged.
                backend.set(resolved); rollup = materialized; }
            // Holding the context monitor makes registration and Context.abort exclusive: either
            // abort ran first and check throws, or the session is recorded in openedSession and a
            // later abort removes it.
            synchronized(context) {
                context.check();
                synchronized(state) {
                    live();
                    // A successful schema initialization still fails here when maxSessions
                    // sessions are open; the committed schema work stays.
                    if(sessions.size() >= settings.maxSessions())
                        throw fail(Failure.Code.CAPACITY_EXHAUSTED, "History session budget exhausted");
                    UUID session = UUID.randomUUID();
                    sessions.put(session, new Session(invocation.actorId()));
                    context.openedSession = session;
                    return session; }
            } }); }

    @Override public HistoryProvider.Receipt admit(Invocation invocation, UUID session, List<HistoryProvider.Point> input) {
        // Routed through admitAll as one batch of at most 256 points, returning its single
        // receipt.
        List<HistoryProvider.Point> points = HistoryProvider.points(input);
        HistoryProvider.bound(points.size(), 256);
        return admitAll(invocation, session, List.of(points)).getFirst(); }

    public List<HistoryProvider.Receipt> admitAll(Invocation invocation, UUID session,
                                                  List<List<HistoryProvider.Point>> input) {
        // Validation, encoding and time bounds are done on the caller thread before any worker or
        // connection is used.
        List<List<HistoryProvider.Point>> batches = new ArrayList<>();
        int total = 0;
        for(List<HistoryProvider.Point> source: List.copyOf(input)) {
            List<HistoryProvider.Point> points = HistoryProvider.points(source);
            HistoryProvider.bound(points.size(), 256);
            batches.add(points);
            total += points.size(); }
        // An empty outer list is rejected, as is a total above MAX_INGEST_BATCH: sixteen batches
        // of 256 fit exactly, and a seventeenth point fails.
        if(batches.isEmpty() || total > MAX_INGEST_BATCH)
            throw fail(Failure.Code.CAPACITY_EXHAUSTED,
                    "History ingest batch bound exceeded");
        // The session is checked here, again inside the worker, and once more just before commit,
        // because it can be closed while the operation waits.
        session(invocation, session);
        List<List<byte[]>> payloads = new ArrayList<>();
        Instant from = null;
        Instant to = null;
        for(List<HistoryProvider.Point> batch: batches) {
            List<byte[]> encoded = new ArrayList<>();
            for(HistoryProvider.Point point: batch) {
                encoded.add(HistoryEncoding.encode(point));
                Sample sample = point.sample();
                // The effective time is the source time when known, otherwise the receive time;
                // from and to span these and later bound s.ts in the duplicate joins.
                Instant effective = sample.sourceTime() == null ? sample.receiveTime() : sample.sourceTime();
                SampleRows.checkRange(effective);
                SampleRows.checkRange(sample.receiveTime());
                if(from == null || effective.isBefore(from)) from = effective;
                if(to == null || effective.isAfter(to)) to = effective; }
            payloads.add(encoded); }
        // Bounds pass through the same SampleRows.micros conversion that queries apply to the
        // microsecond ts column.
        from = SampleRows.micros(from);
        to = SampleRows.micros(to);
        // Effectively final copies for use inside the worker lambda.
        Instant queryFrom = from;
        Instant queryTo = to;
        int rows = total;
        return execute(invocation, settings.timeout(), context -> {
            session(invocation, session);
            try(Borrowed owned = connection(context)) {
                Connection connection = owned.value;
                // The temp table lives with the pooled connection, so IF NOT EXISTS reuses it
                // across operations. ON COMMIT DELETE ROWS empties it at commit, and a rollback
                // discards staged rows too.
                try(Statement create = connection.createStatement()) { create.execute(
                        "CREATE TEMP TABLE IF NOT EXISTS ih_history_stage(ord integer NOT NULL,"
                        + "batch_no integer NOT NULL,series_id bigint NOT NULL,ts timestamptz NOT NULL,"
                        + "ts_ns smallint NOT NULL,receive_time timestamptz NOT NULL,"
                        + "receive_ns smallint NOT NULL,"
                        + "source_known boolean NOT NULL,event_id uuid NOT NULL,"
                        + "value_f64 double precision,value_text text,payload bytea NOT NULL,quality smallint NOT NULL,severity smallint NOT NULL,origin_epoch uuid NOT NULL,"
                        + "origin_seq numeric(20,0) NOT NULL) ON COMMIT DELETE ROWS"); }
                long commit;
                // FOR UPDATE locks the target row until commit, so concurrent admissions assign
                // commit sequences one at a time; waiting is bounded by lock_timeout.
                try(PreparedStatement current = prepare(connection, context,
                        "SELECT commit_sequence FROM "+schema.table("ih_history_target")
                        + " WHERE target=? FOR UPDATE")) {
                    current.setObject(1, definition.resourceId());
                    try(ResultSet row = current.executeQuery()) {
                        if(!row.next()) throw fail(Failure.Code.UNAVAILABLE, "History target not initialized");
                        commit = row.getLong(1); } }
                // Guards the commit+1 used below against long overflow.
                if(commit == Long.MAX_VALUE)
                    throw fail(Failure.Code.CAPACITY_EXHAUSTED, "History commit sequence exhausted");
                // Series ids are resolved first because metadata keys and staged rows both need
                // them.
                Map<SeriesKey, Long> allSeries = series(connection, context, batches);
                Map<MetadataKey, HistoryProvider.Metadata> revisions =
                        metadata(connection, context, batches, allSeries);
                // Pre-sizes the COPY text at an estimated 256 characters per row.
                StringBuilder copy = new StringBuilder(rows * 256);
                int ordinal = 0;
                // ord runs across all batches in input order and batch_no records each row's
                // batch, so the SQL below can pick first occurrences and count duplicates per
                // receipt.
                for(int batchNo = 0; batchNo < batches.size(); batchNo++)
                    for(int index = 0; index < batches.get(batchNo).size(); index++) {
                        HistoryProvider.Point row = batches.get(batchNo).get(index);
                        SeriesKey key = new SeriesKey(row.sample().origin().providerId(), row.sample().signalId());
                        SampleRows.appendCopyLine(copy, ordinal++, batchNo, allSeries.get(key), row, payloads.get(batchNo).get(index)); }
                context.check();
                // The whole staged set is loaded in one COPY.
                HistorySchema.copy(connection, SampleRows.utf8(copy));
                // Indexed by batch_no; a batch with no result row keeps zero duplicates.
                int[] schemaDuplicates = new int[batches.size()];
                /* Repeats within the staged rows count as duplicates of their first
                 * occurrence, as do rows already stored. */
                try(PreparedStatement preflight = prepare(connection, context,
                        "SELECT t.batch_no,count(*) FILTER (WHERE s.event_id IS NOT NULL"
                        + " OR t.rn>1),coalesce(bool_or(s.payload<>t.payload),false)"
                        + " OR bool_or(t.payload<>t.first_payload)"
                        + " FROM (SELECT *,row_number() OVER w AS rn,"
                        + "first_value(payload) OVER w AS first_payload FROM ih_history_stage"
                        + " WINDOW w AS (PARTITION BY series_id,ts,event_id ORDER BY ord)) t"
                        + " LEFT JOIN "+schema.table("sample")
                        + " s ON s.series_id=t.series_id AND s.ts=t.ts AND s.event_id=t.event_id"
                        + " AND s.ts>=? AND s.ts<=? GROUP BY t.batch_no")) {
                    preflight.setObject(1, OffsetDateTime.ofInstant(queryFrom, ZoneOffset.UTC));
                    preflight.setObject(2, OffsetDateTime.ofInstant(queryTo, ZoneOffset.UTC));
                    // Per batch, column 2 counts rows that already exist in sample with the same
                    // series, ts and event id, or that repeat an earlier staged row. For example,
                    // rows A, A-again and a stored B give 2. Column 3 flags any payload that
                    // differs from the stored one or from the first staged occurrence.
                    boolean conflict = false;
                    try(ResultSet rs = preflight.executeQuery()) {
                        while(rs.next()) {
                            // A flag alone does not fail the admission; differing bytes are
                            // decoded and compared below.
                            if(rs.getBoolean(3)) {
                                conflict = true; }
                            schemaDuplicates[rs.getInt(1)] = rs.getInt(2); } }
                    if(conflict) {
                        /* Differing payloads conflict only when they decode to different
                         * observations. */
                        try(PreparedStatement compare = prepare(connection, context,
                                "SELECT s.payload,t.payload FROM ih_history_stage t"
                                + " JOIN "+schema.table("sample")
                                + " s ON s.series_id=t.series_id AND s.ts=t.ts AND s.event_id=t.event_id"
                                + " AND s.ts>=? AND s.ts<=? WHERE s.payload<>t.payload"
                                + " UNION ALL SELECT first_payload,payload FROM"
                                + " (SELECT payload,first_value(payload) OVER"
                                + " (PARTITION BY series_id,ts,event_id ORDER BY ord)"
                                + " AS first_payload FROM ih_history_stage) d"
                                + " WHERE payload<>first_payload")) {
                            // Each row is a pair of stored and staged payloads or of first and
                            // repeated staged payloads whose bytes differ. One pair decoding to
                            // different observations fails with CONFLICT, and the whole
                            // transaction rolls back.
                            compare.setObject(1, OffsetDateTime.ofInstant(queryFrom, ZoneOffset.UTC));
                            compare.setObject(2, OffsetDateTime.ofInstant(queryTo, ZoneOffset.UTC));
                            try(ResultSet rs = compare.executeQuery()) {
                                while(rs.next())
                                    if(!sameObservation(rs.getBytes(1), rs.getBytes(2)))
                                        throw fail(Failure.Code.CONFLICT, "Historical event identity has conflicting content"); } } } }
                // For example, 10 staged rows with 2 duplicates in batch 0 and 1 in batch 1 should
                // insert exactly 7.
                int expectedAccepted = rows;
                for(int count: schemaDuplicates) expectedAccepted -= count;
                int accepted;
                try(PreparedStatement commitShard = prepare(connection, context,
                        "INSERT INTO "+schema.table("sample")+" SELECT series_id,ts,ts_ns,receive_time,"
                        + "receive_ns,source_known,event_id,value_f64,value_text,payload,"
                        + "quality,severity,origin_epoch,origin_seq,? FROM ih_history_stage"
                        + " ORDER BY ord ON CONFLICT DO NOTHING")) {
                    // Every inserted row carries commit+1, the sequence published below when rows
                    // are accepted, so reads bounded by an older high-water mark skip them.
                    commitShard.setLong(1, commit+1L);
                    // ORDER BY ord makes the first staged occurrence the one inserted; later
                    // repeats and already-stored rows are skipped by ON CONFLICT.
                    accepted = commitShard.executeUpdate(); }
                // A mismatch means the stored rows changed between the preflight and the insert,
                // so the receipts would be wrong; everything rolls back with CONFLICT.
                if(accepted != expectedAccepted)
                    throw fail(Failure.Code.CONFLICT, "Concurrent history admission changed duplicates");
                // Runs even when nothing new was inserted; it flags series by what was staged.
                markReceiveRows(connection, context);
                // The sequence advances only when rows were accepted; an all-duplicate admission
                // commits no new sequence, and its receipts carry the unchanged value.
                if(accepted > 0) {
                    commit++;
                    try(PreparedStatement advance = prepare(connection, context,
                            "UPDATE "+schema.table("ih_history_target")+" SET commit_sequence=?"
                            + " WHERE target=?")) {
                        advance.setLong(1, commit); advance.setObject(2, definition.resourceId());
                        advance.executeUpdate(); }
                    // One commit_log row per advanced sequence records the definition revision and
                    // how many rows it admitted.
                    try(PreparedStatement commitLog = prepare(connection, context,
                            "INSERT INTO "+schema.table("commit_log")
                            + "(target,commit_seq,target_revision,admitted) VALUES(?,?,?,?)")) {
                        commitLog.setObject(1, definition.resourceId()); commitLog.setLong(2, commit);
                        commitLog.setString(3, definition.revision().hex()); commitLog.setInt(4, accepted);
                        commitLog.executeUpdate(); }
                }
                session(invocation, session);
                // beginCommit, commit and committed run in that order so execute can tell a
                // possibly applied commit from a failure before it.
                context.beginCommit(); connection.commit(); context.committed = true;
                // Caches are updated only now, so a rollback can never leave ids or verified
                // metadata for rows that were not stored.
                seriesIds.putAll(allSeries); verifiedMetadata.putAll(revisions); List<HistoryProvider.Receipt> receipts = new ArrayList<>();
                // Scheduled after commit and only for accepted rows, so a refresh never runs for
                // data that was rolled back.
                if(accepted > 0) rollUpLate(queryFrom, queryTo);
                // Each batch gets its own receipt with the shared commit sequence, its size minus
                // its duplicates, and its duplicates; batches of 5 and 3 with 1 and 3 duplicates
                // report 4/1 and 0/3.
                for(int batchNo = 0; batchNo < batches.size(); batchNo++)
                    receipts.add(new HistoryProvider.Receipt(definition.resourceId(), commit, batches.get(batchNo).size()-schemaDuplicates[batchNo], schemaDuplicates[batchNo]));
                return List.copyOf(receipts); } }); }


    /// Schedules one coalesced rollup refresh for admitted samples older than the
    /// trailing refresh window; spans entirely inside the window are skipped.
    void rollUpLate(Instant from, Instant to) {
        // Does nothing unless the TimescaleDB rollup is active and the span is known.
        if(!rollup || backend.get() != HistorySchema.Backend.TIMESCALE
                || from == null || to == null) return;
        // Spans starting at or after the horizon are left to the trailing refresh window. With the
        // clock at 12:00 and a one-hour window, the horizon is 11:00, and a span from 10:20:30 to
        // 11:30 yields 10:20 to 11:01.
        Instant horizon = clock.instant().minus(HistorySchema.refreshWindow(settings.storage()));
        if(!from.isBefore(horizon)) return;
        Instant low = from.truncatedTo(ChronoUnit.MINUTES);
        Instant high = (to.isBefore(horizon) ? to : horizon).truncatedTo(ChronoUnit.MINUTES)
                .plus(Duration.ofMinutes(1));
        // getAndUpdate widens the pending window atomically to cover both spans; the update
        // function may be retried under contention, so it only builds new arrays.
        Instant[] previous = lateRange.getAndUpdate(current -> current == null
                ? new Instant[]{low, high}
                : new Instant[]{current[0].isBefore(low) ? current[0] : low,
                        current[1].isAfter(high) ? current[1] : high});
        // Only the caller that found no pending window schedules a refresh, and later callers just
        // widen it; a scheduler rejected during close is ignored.
        if(previous == null && !closed) {
            try { rollupLater.schedule(this::refreshLate, LATE_ROLLUP_DELAY.toMillis(),
                    TimeUnit.MILLISECONDS); }
            catch(RejectedExecutionException closing) { }
        }
    }

    void refreshLate() {
        // getAndSet(null) claims the accumulated window, so admissions after this point start a
        // new window and schedule their own refresh.
        Instant[] range = lateRange.getAndSet(null);
        if(range == null || closed) return;
        try {
            /* Runs in its own autocommit session. */
            MaintenanceSql.autocommit(this, Duration.ofMinutes(10), c -> {
                // The rollup is rechecked on this connection; when schema.rollup reports false
                // nothing is refreshed.
                if(!schema.rollup(c)) return null;
                try(PreparedStatement call = c.prepareStatement(
                        "CALL refresh_continuous_aggregate(?::regclass,?,?)")) {
                    // The aggregate's table name is resolved through a regclass cast, and the
                    // window bounds are passed as UTC timestamps.
                    call.setString(1, schema.table("sample_1m"));
                    call.setObject(2, OffsetDateTime.ofInstant(range[0], ZoneOffset.UTC));
                    call.setObject(3, OffsetDateTime.ofInstant(range[1], ZoneOffset.UTC));
                    call.execute(); }
                return null; });
            LOG.log(System.Logger.Level.INFO, "History rollup refreshed for late samples "
                    + range[0] + " to " + range[1]);
        } catch(RuntimeException failure) {
            /* Logged only; never fatal to ingest. */
            LOG.log(System.Logger.Level.WARNING, "History rollup of late samples failed",
                    failure);
        }
    }

    /// Flags, in one statement, every staged series that received a row without a
    /// known source time.
    private void markReceiveRows(Connection connection, Context context) throws SQLException {
        // IS DISTINCT FROM true also updates NULL flags and skips series already flagged.
        // rollupCovers relies on this flag to decide whether the rollup can serve a basis.
        try(PreparedStatement statement = prepare(connection, context,
                "UPDATE "+schema.table("series")+" SET receive_rows=true"
                + " WHERE receive_rows IS DISTINCT FROM true AND series_id IN"
                + " (SELECT series_id FROM ih_history_stage WHERE NOT source_known)")) {
            statement.executeUpdate(); }
    }

    private Map<SeriesKey, Long> series(Connection connection, Context context, List<List<HistoryProvider.Point>> batches) throws SQLException {
        // Cached ids are used directly; the LinkedHashSet keeps each missing key once, in
        // first-seen order.
        Map<SeriesKey, Long> result = new HashMap<>(); Set<SeriesKey> missing = new LinkedHashSet<>();
        for(List<HistoryProvider.Point> batch: batches)
            for(HistoryProvider.Point row: batch) {
                SeriesKey key = new SeriesKey(row.sample().origin().providerId(), row.sample().signalId()); Long cached = seriesIds.get(key);
                if(cached != null) result.put(key, cached); else missing.add(key); }
        if(missing.isEmpty()) return result;
        // The two arrays are index-aligned so unnest pairs each provider with its signal.
        UUID[] providerIds = missing.stream().map(SeriesKey::provider).toArray(UUID[]::new); UUID[] signalIds = missing.stream().map(SeriesKey::signal).toArray(UUID[]::new);
        // Rows are inserted sorted by provider and signal, so concurrent registrations of
        // overlapping keys meet them in the same order. Keys that already exist are left alone.
        try(PreparedStatement insert = prepare(connection, context,
                "INSERT INTO "+schema.table("series")+"(target,source_provider,signal) SELECT ?,p,s "
                + "FROM unnest(?::uuid[],?::uuid[]) AS u(p,s) ORDER BY p,s ON CONFLICT DO NOTHING")) {
            insert.setObject(1, definition.resourceId());
            insert.setArray(2, connection.createArrayOf("uuid", providerIds)); insert.setArray(3, connection.createArrayOf("uuid", signalIds));
            insert.executeUpdate(); }
        // The insert returns nothing for keys that already existed, so ids for both new and
        // existing series are read back here, limited to this target.
        try(PreparedStatement load = prepare(connection, context,
                "SELECT r.series_id,r.source_provider,r.signal FROM "+schema.table("series")
                + " r JOIN unnest(?::uuid[],?::uuid[]) AS u(p,s) ON r.source_provider=u.p AND r.signal=u.s"
                + " WHERE r.target=?")) {
            load.setArray(1, connection.createArrayOf("uuid", providerIds)); load.setArray(2, connection.createArrayOf("uuid", signalIds)); load.setObject(3, definition.resourceId());
            try(ResultSet rows = load.executeQuery()) { while(rows.next())
                result.put(new SeriesKey(rows.getObject(2, UUID.class), rows.getObject(3, UUID.class)), rows.getLong(1)); } }
        // Every requested key must come back for this target; otherwise the admission fails with
        // UNAVAILABLE.
        if(!result.keySet().containsAll(missing)) throw fail(Failure.Code.UNAVAILABLE, "History series registration failed");
        return result; }

    /// Registers each new (series, revision) pair the batches introduce and
    /// verifies that the stored type and unit match.
    private Map<MetadataKey, HistoryProvider.Metadata> metadata(
            Connection connection, Context context, List<List<HistoryProvider.Point>> batches,
            Map<SeriesKey, Long> seriesIds) throws SQLException {
        // Collects only revisions not yet cached; the LinkedHashMap fixes one iteration order for
        // the parallel arrays below.
        Map<MetadataKey, HistoryProvider.Metadata> batch = new LinkedHashMap<>();
        for(List<HistoryProvider.Point> input: batches)
            for(HistoryProvider.Point row: input) {
                MetadataKey key = new MetadataKey(seriesIds.get(new SeriesKey(
                        row.sample().origin().providerId(), row.sample().signalId())),
                        row.metadata().revision().hex());
                HistoryProvider.Metadata verified = verifiedMetadata.get(key);
                // A cached revision must match the incoming metadata exactly; a different type or
                // unit under the same revision is a CONFLICT without SQL.
                if(verified != null) {
                    if(!verified.equals(row.metadata()))
                        throw fail(Failure.Code.CONFLICT, "Historical metadata revision is immutable");
                    continue; }
                // Within the batches, the first metadata seen for a key wins and any later
                // different one is a CONFLICT.
                HistoryProvider.Metadata previous = batch.putIfAbsent(key, row.metadata());
                if(previous != null && !previous.equals(row.metadata()))
                    throw fail(Failure.Code.CONFLICT, "Historical metadata revision is immutable"); }
        // When every revision was already verified, no SQL runs.
        if(batch.isEmpty()) return Map.of();
        // All four arrays come from the same map iteration, so index i in each describes the same
        // revision.
        Long[] series = batch.keySet().stream().map(MetadataKey::series).toArray(Long[]::new);
        String[] revisions = batch.keySet().stream().map(MetadataKey::revision).toArray(String[]::new);
        String[] types = batch.values().stream().map(m -> m.type().name()).toArray(String[]::new);
        String[] units = batch.values().stream().map(HistoryProvider.Metadata::unit).toArray(String[]::new);
        // SELECT * maps the unnest columns by position, so series_metadata's columns must be
        // series, revision, type and unit in that order.
        try(PreparedStatement shared = prepare(connection, context,
                "INSERT INTO "+schema.table("series_metadata")
                + " SELECT * FROM unnest(?::bigint[],?::text[],?::text[],?::text[]) ON CONFLICT DO NOTHING")) {
            shared.setArray(1, connection.createArrayOf("bigint", series));
            shared.setArray(2, connection.createArrayOf("text", revisions));
            shared.setArray(3, connection.createArrayOf("text", types));
            shared.setArray(4, connection.createArrayOf("text", units));
            shared.executeUpdate(); }
        // Counts revisions whose stored row is missing or differs in type or unit; a missing row
        // joins as NULL and counts too. Zero means every revision is stored as sent.
        try(PreparedStatement verify = prepare(connection, context,
                "SELECT count(*) FROM unnest(?::bigint[],?::text[],?::text[],?::text[]) AS u(id,rev,type,unit)"
                + " LEFT JOIN "+schema.table("series_metadata")
                + " m ON m.series_id=u.id AND m.revision=u.rev"
                + " WHERE m.type IS DISTINCT FROM u.type OR m.unit IS DISTINCT FROM u.unit")) {
            verify.setArray(1, connection.createArrayOf("bigint", series));
            verify.setArray(2, connection.createArrayOf("text", revisions));
            verify.setArray(3, connection.createArrayOf("text", types));
            verify.setArray(4, connection.createArrayOf("text", units));
            try(ResultSet result = verify.executeQuery()) {
                result.next();
                if(result.getLong(1) != 0)
                    throw fail(Failure.Code.CONFLICT, "Historical metadata revision is immutable"); } }
        // Returns only the newly verified revisions; admitAll caches them after commit.
        return batch; }

    public HistoryProvider.Page query(Invocation invocation, UUID session, HistoryProvider.Query query) {
        session(invocation, session); Objects.requireNonNull(query);
        return execute(invocation, settings.timeout(), context -> {
            session(invocation, session);
            // Old cursors are purged first. A supplied cursor must exist, belong to this session
            // and come from the same request with the cursor removed; otherwise CONFLICT.
            Cursor continuation; synchronized(state) { expire();
                continuation = query.cursor() != null ? cursors.get(query.cursor()) : null;
                if(query.cursor() != null && (continuation == null || !continuation.session.equals(session)
                        || !continuation.parameters.equals(query.withoutCursor())))
                    throw fail(Failure.Code.CONFLICT, "History cursor is expired or differs from its bound request"); }
            try(Borrowed owned = connection(context)) {
                Connection connection = owned.value;
                // The first page reads the current commit sequence, and continuations reuse it, so
                // all pages see one snapshot of commits up to upper.
                long upper = continuation != null ? continuation.highwater : highwater(connection, context);
                boolean sourcePlacement = query.timeBasis() == HistoryProvider.TimeBasis.SOURCE_TIME;
                String timeColumn = "s."+timeColumn(query.timeBasis());
                String nanoColumn = "s."+nanoColumn(query.timeBasis());
                // A total order matching the Key fields, so the row-value comparison below resumes
                // strictly after the last returned row without repeats or gaps.
                String order = timeColumn+","+nanoColumn+",s.origin_epoch,s.origin_seq,r.source_provider,r.signal,s.event_id";
                // The plain time bounds compare only the stored time column; the row-value bounds
                // add the sub-microsecond column, making from inclusive and to exclusive at full
                // precision.
                StringBuilder page = new StringBuilder(
                        "SELECT s.payload,"+timeColumn+","+nanoColumn+",s.origin_epoch,s.origin_seq,r.source_provider,r.signal,s.event_id FROM "
                        + schema.table("sample")+" s JOIN "+schema.table("series")
                        + " r ON r.series_id=s.series_id WHERE r.target=? AND s.commit_seq<=? AND "
                        + timeColumn+">=? AND "+timeColumn+"<=?"
                        + " AND ("+timeColumn+","+nanoColumn+")>=(?,?) AND ("+timeColumn+","+nanoColumn+")<(?,?) AND (");
                // One OR term per requested signal; placeholders are bound in the same order
                // below.
                for(int index = 0; index < query.signals().size(); index++) { if(index > 0) page.append(" OR "); page.append("(r.source_provider=? AND r.signal=?)"); }
                page.append(')');
                // A source-time query excludes rows stored without a known source time.
                if(sourcePlacement) page.append(" AND s.source_known");
                // GOOD_ONLY keeps only rows of severity 0.
                if(query.quality() == HistoryProvider.QualityFilter.GOOD_ONLY) page.append(" AND s.severity=0");
                if(continuation != null) page.append(" AND (").append(order).append(")>(?,?,?,?,?,?,?)");
                page.append(" ORDER BY ").append(order).append(" LIMIT ?");
                List<HistoryProvider.Point> points = new ArrayList<>(); Key after = null; boolean more = false; long size = 0;
                try(PreparedStatement load = prepare(connection, context, page.toString())) {
                    // index walks the placeholders in the order the SQL text was assembled; any
                    // change to the SQL must keep both in step.
                    load.setFetchSize(64); int index = 1;
                    load.setObject(index++, definition.resourceId()); load.setLong(index++, upper);
                    load.setObject(index++, timestamp(SampleRows.micros(query.from()))); load.setObject(index++, timestamp(SampleRows.micros(query.to())));
                    load.setObject(index++, timestamp(SampleRows.micros(query.from()))); load.setShort(index++, SampleRows.subMicros(query.from()));
                    load.setObject(index++, timestamp(SampleRows.micros(query.to()))); load.setShort(index++, SampleRows.subMicros(query.to()));
                    for(HistoryProvider.SignalId signal: query.signals()) { load.setObject(index++, signal.providerId()); load.setObject(index++, signal.signalId()); }
                    if(continuation != null) { Key position = continuation.after; load.setObject(index++, timestamp(position.time)); load.setShort(index++, position.nano); load.setObject(index++, position.epoch); load.setBigDecimal(index++, new BigDecimal(position.sequence)); load.setObject(index++, position.source); load.setObject(index++, position.signal); load.setObject(index++, position.event); }
                    // One row beyond the limit is fetched, so a full page can tell whether more
                    // rows exist.
                    load.setInt(index, query.limit()+1);
                    try(ResultSet rows = load.executeQuery()) { while(rows.next()) {
                        context.check(); byte[] bytes = rows.getBytes(1);
                        // The page ends at the point limit or when the next payload would push the
                        // page past 4,194,304 bytes; either way more is true.
                        if(points.size() == query.limit() || size+bytes.length > 4_194_304L) {
                            more = true; break; }
                        points.add(HistoryEncoding.decode(bytes)); size += bytes.length;
                        // The key of the last added row becomes the resume position; origin_seq is
                        // numeric and converted to an exact BigInteger.
                        after = new Key(rows.getObject(2, OffsetDateTime.class).toInstant(), rows.getShort(3), rows.getObject(4, UUID.class),
                                rows.getBigDecimal(5).toBigIntegerExact(), rows.getObject(6, UUID.class), rows.getObject(7, UUID.class),
                                rows.getObject(8, UUID.class)); } } }
                session(invocation, session); context.check(); String next = null;
                synchronized(state) { expire();
                    if(more) {
                        // more with no point added means the first row alone exceeds the byte
                        // budget, which no page size can fix.
                        if(after == null) throw fail(Failure.Code.CAPACITY_EXHAUSTED, "Stored history point exceeds page budget");
                        // Repeating a cursor that already produced a continuation returns that
                        // same continuation instead of spending another cursor slot.
                        if(continuation != null && continuation.next != null) {
                            next = continuation.next;
                            if(!cursors.containsKey(next)) throw fail(Failure.Code.CONFLICT, "History continuation expired"); }
                        else {
                            if(cursors.size() >= settings.maxCursors()) throw fail(Failure.Code.CAPACITY_EXHAUSTED, "History cursor budget exhausted");
                            next = UUID.randomUUID().toString();
                            // Continuations inherit the first page's expiry, so with a 60 s TTL a
                            // chain started at 10:00:00 expires as a whole at 10:01:00.
                            Instant expires = continuation == null ? clock.instant().plus(settings.cursorTtl()) : continuation.expires;
                            cursors.put(next, new Cursor(session, query.withoutCursor(), upper, after, expires));
                            if(continuation != null) continuation.next = next; } }
                    // next is null when no more rows exist; upper tells the caller which commit
                    // snapshot the page reflects.
                    return new HistoryProvider.Page(points, next, upper, more); } } }); }

    /// Evaluates the analysis over a bounded snapshot of committed samples,
    /// widened by the hold window around the requested range.
    public HistoryAnalysis.Result analyze(Invocation invocation, UUID session,
                                          HistoryAnalysis.Query query) {
        session(invocation, session); Objects.requireNonNull(query);
        return execute(invocation, settings.timeout(), context -> {
            session(invocation, session);
            try(Borrowed owned = connection(context)) {
                Connection connection = owned.value;
                // The analysis reads only samples committed up to this sequence, which is returned
                // with the result.
                long upper = highwater(connection, context);
                boolean sourcePlacement = query.timeBasis() == HistoryProvider.TimeBasis.SOURCE_TIME;
                String timeColumn = "s."+timeColumn(query.timeBasis()), nanoColumn = "s."+nanoColumn(query.timeBasis());
                Instant low, high;
                // The range is widened by the hold window on both sides, so a 10:00-11:00 query
                // with a 30,000 ms hold reads 09:59:30 to 11:00:30. Arithmetic overflow becomes
                // INVALID_CONFIGURATION.
                try { low = query.from().minusMillis(query.maxHoldMillis()); high = query.to().plusMillis(query.maxHoldMillis()); }
                catch(DateTimeException boundary) {
                    throw fail(Failure.Code.INVALID_CONFIGURATION, "History boundary window exceeds timestamp range"); }
                SampleRows.checkRange(low);
                SampleRows.checkRange(high);
                List<HistoryProvider.Point> points = new ArrayList<>(); long bytes = 0;
                try(PreparedStatement load = prepare(connection, context,
                        "SELECT s.payload FROM "+schema.table("sample")+" s JOIN "+schema.table("series")
                        + " r ON r.series_id=s.series_id WHERE r.target=? AND s.commit_seq<=? AND r.source_provider=? AND r.signal=? AND "
                        + timeColumn+">=? AND "+timeColumn+"<=?"
                        + " AND ("+timeColumn+","+nanoColumn+")>=(?,?) AND ("+timeColumn+","+nanoColumn+")<=(?,?)"
                        + (sourcePlacement ? " AND s.source_known" : "")
                        + " ORDER BY "+timeColumn+","+nanoColumn+",s.origin_epoch,s.origin_seq,s.event_id LIMIT ?")) {
                    // Unlike query, both ends here are inclusive at full precision.
                    load.setObject(1, definition.resourceId()); load.setLong(2, upper);
                    load.setObject(3, query.signal().providerId()); load.setObject(4, query.signal().signalId());
                    load.setObject(5, timestamp(SampleRows.micros(low))); load.setObject(6, timestamp(SampleRows.micros(high)));
                    load.setObject(7, timestamp(SampleRows.micros(low))); load.setShort(8, SampleRows.subMicros(low));
                    load.setObject(9, timestamp(SampleRows.micros(high))); load.setShort(10, SampleRows.subMicros(high));
                    // Fetching one row beyond 4096 lets an oversized range fail instead of being
                    // silently truncated.
                    load.setInt(11, 4097); load.setFetchSize(256);
                    try(ResultSet rs = load.executeQuery()) { while(rs.next()) {
                        // Bytes are added before the check, so a range fails with
                        // CAPACITY_EXHAUSTED on a 4097th row or once payloads exceed 16,777,216
                        // bytes.
                        context.check(); byte[] payload = rs.getBytes(1); bytes += payload.length;
                        if(points.size() >= 4096
                                || bytes > 16_777_216L)
                            throw fail(Failure.Code.CAPACITY_EXHAUSTED, "Analytical snapshot budget exceeded; narrow the range");
                        points.add(HistoryEncoding.decode(payload)); } } }
                Invocation calculationBudget = new Invocation(invocation.actorId(),
                        invocation.correlationId(), invocation.deadline(), () -> {
                    /* A canceled or timed-out operation stops the calculation at its
                     * next check. */
                    context.check(); return false; });
                // The calculation gets the points in time, epoch, sequence and event order, and
                // the wrapped invocation whose callback reports this operation's cancellation.
                List<HistoryAnalysis.Bucket> buckets =
                        HistoryCalculations.evaluate(calculationBudget, query, points, clock);
                session(invocation, session); context.check();
                return new HistoryAnalysis.Result(buckets, upper); } }); }

    /// Returns raw points when every series fits the point budget, otherwise time
    /// buckets from the raw samples or the 1-minute rollup, as planned.
    public HistoryAnalysisProvider.TrendResult trend(
            Invocation invocation, UUID session, HistoryAnalysisProvider.TrendQuery query) {
        session(invocation, session); Objects.requireNonNull(query);
        // The range is checked on the caller thread before a worker is used.
        SampleRows.checkRange(query.from()); SampleRows.checkRange(query.to());
        return execute(invocation, settings.timeout(), context -> {
            session(invocation, session);
            try(Borrowed owned = connection(context)) {
                Connection connection = owned.value;
                boolean sourcePlacement = query.basis() == HistoryProvider.TimeBasis.SOURCE_TIME;
                // Only signals registered for this target get ids; unknown signals yield empty
                // series in the result.
                Map<HistoryProvider.SignalId, Long> ids = resolve(connection, context, query.signals());
                Long[] known = ids.values().toArray(Long[]::new);
                boolean rawFits = true;
                // The probe counts up to maxPoints+1 rows per series, so counting stops early; any
                // series above maxPoints rules out raw points.
                if(known.length > 0) {
                    String timeColumn = timeColumn(query.basis());
                    try(PreparedStatement probe = prepare(connection, context,
                            "SELECT u.id,(SELECT count(*) FROM (SELECT 1 FROM "+schema.table("sample")
                            + " s WHERE s.series_id=u.id AND s."+timeColumn+">=? AND s."+timeColumn+"<?"
                            + (sourcePlacement ? " AND s.source_known" : "")+" LIMIT ?) x)"
                            + " FROM unnest(?::bigint[]) AS u(id)")) {
                        probe.setObject(1, timestamp(query.from())); probe.setObject(2, timestamp(query.to()));
                        probe.setInt(3, query.maxPoints()+1); probe.setArray(4, connection.createArrayOf("bigint", known));
                        try(ResultSet rs = probe.executeQuery()) { while(rs.next())
                            if(rs.getLong(2) > query.maxPoints()) rawFits = false; } } }
                // The rollup is offered to the planner only when it exists on TimescaleDB and
                // covers the requested time basis for every known series.
                TrendPlanner.Plan plan = TrendPlanner.plan(query.from(), query.to(),
                        query.maxPoints(), rawFits,
                        rollup && backend.get() == HistorySchema.Backend.TIMESCALE
                                && rollupCovers(connection, context, query.basis(), known));
                List<HistoryAnalysisProvider.Series> series = new ArrayList<>();
                // Series come back in request order; raw results fill the points and leave buckets
                // empty.
                if(plan.source().equals("RAW")) {
                    for(HistoryProvider.SignalId signal: query.signals()) {
                        Long id = ids.get(signal);
                        series.add(new HistoryAnalysisProvider.Series(signal,
                                id == null ? List.of() : rawTrend(connection, context, id, query),
                                List.of())); } }
                else {
                    // Bucket queries run once for all known series, keyed by series id; the bucket
                    // path leaves points empty.
                    Map<Long, List<HistoryAnalysisProvider.Bucket>> bars = known.length == 0
                            ? Map.of() : bucketTrend(connection, context, known, query, plan);
                    for(HistoryProvider.SignalId signal: query.signals()) {
                        Long id = ids.get(signal);
                        series.add(new HistoryAnalysisProvider.Series(signal, List.of(),
                                id == null ? List.of() : bars.getOrDefault(id, List.of()))); } }
                session(invocation, session); context.check();
                return new HistoryAnalysisProvider.TrendResult(series, plan.source()); } }); }

    private Map<HistoryProvider.SignalId, Long> resolve(
            Connection connection, Context context, List<HistoryProvider.SignalId> signals) throws SQLException {
        // Duplicate signals in the request map to a single entry.
        Map<HistoryProvider.SignalId, Long> ids = new LinkedHashMap<>();
        UUID[] providers = signals.stream().map(HistoryProvider.SignalId::providerId).toArray(UUID[]::new);
        UUID[] identities = signals.stream().map(HistoryProvider.SignalId::signalId).toArray(UUID[]::new);
        try(PreparedStatement load = prepare(connection, context,
                "SELECT r.series_id,r.source_provider,r.signal FROM "+schema.table("series")
                + " r JOIN unnest(?::uuid[],?::uuid[]) AS u(p,s) ON r.source_provider=u.p AND r.signal=u.s"
                + " WHERE r.target=?")) {
            load.setArray(1, connection.createArrayOf("uuid", providers));
            load.setArray(2, connection.createArrayOf("uuid", identities));
            load.setObject(3, definition.resourceId());
            try(ResultSet rows = load.executeQuery()) { while(rows.next())
                ids.put(new HistoryProvider.SignalId(rows.getObject(2, UUID.class), rows.getObject(3, UUID.class)),
                        rows.getLong(1)); } }
        return ids; }

    private List<HistoryProvider.Point> rawTrend(
            Connection connection, Context context, long id, HistoryAnalysisProvider.TrendQuery query)
            throws SQLException {
        // The bounds follow the query method: from inclusive and to exclusive at full precision,
        // with at most maxPoints rows per series.
        boolean sourcePlacement = query.basis() == HistoryProvider.TimeBasis.SOURCE_TIME;
        String timeColumn = timeColumn(query.basis()), nanoColumn = nanoColumn(query.basis());
        List<HistoryProvider.Point> out = new ArrayList<>();
        try(PreparedStatement load = prepare(connection, context,
                "SELECT payload FROM "+schema.table("sample")+" WHERE series_id=? AND "
                + timeColumn+">=? AND "+timeColumn+"<=?"
                + " AND ("+timeColumn+","+nanoColumn+")>=(?,?) AND ("+timeColumn+","+nanoColumn+")<(?,?)"
                + (sourcePlacement ? " AND source_known" : "")
                + " ORDER BY "+timeColumn+","+nanoColumn+",origin_epoch,origin_seq,event_id LIMIT ?")) {
            load.setLong(1, id);
            load.setObject(2, timestamp(SampleRows.micros(query.from())));
            load.setObject(3, timestamp(SampleRows.micros(query.to())));
            load.setObject(4, timestamp(SampleRows.micros(query.from())));
            load.setShort(5, SampleRows.subMicros(query.from()));
            load.setObject(6, timestamp(SampleRows.micros(query.to())));
            load.setShort(7, SampleRows.subMicros(query.to()));
            load.setInt(8, query.maxPoints()); load.setFetchSize(512);
            try(ResultSet rows = load.executeQuery()) { while(rows.next()) {
                context.check(); out.add(HistoryEncoding.decode(rows.getBytes(1))); } } }
        return out; }

    /// Time buckets per series over either the raw samples or the 1-minute
    /// aggregate.
    private Map<Long, List<HistoryAnalysisProvider.Bucket>> bucketTrend(
            Connection connection, Context context, Long[] ids,
            HistoryAnalysisProvider.TrendQuery query, TrendPlanner.Plan plan) throws SQLException {
        // Plain storage uses date_bin and array_agg, while TimescaleDB uses time_bucket and
        // first/last.
        boolean timescale = backend.get() == HistorySchema.Backend.TIMESCALE;
        String sql;
        // The rollup path re-buckets 1-minute rows into the planned width. The average is the sum
        // of sums over the sum of numeric counts, so minutes with more samples weigh more.
        if(plan.source().equals("CAGG_1M"))
            sql = "SELECT series_id,time_bucket(?::bigint * interval '1 microsecond',bucket,?::timestamptz) AS b,"
                + "min(min_v),max(max_v),sum(sum_v)/nullif(sum(num_count),0)," /* sum(num_count)=0 yields NULL instead of dividing by zero */
                + "first(first_v,bucket) FILTER (WHERE first_v IS NOT NULL),last(last_v,bucket) FILTER (WHERE last_v IS NOT NULL),"
                + "sum(sample_count),sum(good_count),max(worst) FROM "+schema.table("sample_1m")
                + " WHERE series_id=ANY(?) AND bucket>=? AND bucket<? GROUP BY 1,2 ORDER BY 1,2";
        else {
            String timeColumn = timeColumn(query.basis());
            String binFn = timescale ? "time_bucket" : "date_bin";
            // Numeric aggregates use only severity-0 rows with a numeric value, while the counts
            // include every row.
            String good = " FILTER (WHERE severity=0 AND value_f64 IS NOT NULL)";
            // Without TimescaleDB, first and last are the first element of an ascending and a
            // descending ordered array_agg.
            String firstLast = timescale
                    ? "first(value_f64,"+timeColumn+")"+good+",last(value_f64,"+timeColumn+")"+good
                    : "(array_agg(value_f64 ORDER BY "+timeColumn+")"+good+")[1],"
                        +"(array_agg(value_f64 ORDER BY "+timeColumn+" DESC)"+good+")[1]";
            sql = "SELECT series_id,"+binFn+"(?::bigint * interval '1 microsecond',"+timeColumn+
                    ",?::timestamptz) AS b,min(value_f64)"+good+",max(value_f64)"+good+",avg(value_f64)"+good+","
                + firstLast+",count(*),count(*) FILTER (WHERE severity=0),max(severity) FROM "+schema.table("sample")
                + " WHERE series_id=ANY(?) AND "+timeColumn+">=? AND "+timeColumn+"<?"
                + (query.basis() == HistoryProvider.TimeBasis.SOURCE_TIME ? " AND source_known" : "")
                + " GROUP BY 1,2 ORDER BY 1,2"; }
        Map<Long, List<HistoryAnalysisProvider.Bucket>> out = new HashMap<>();
        try(PreparedStatement load = prepare(connection, context, sql)) {
            load.setLong(1, plan.bucketMicros());
            load.setObject(2, timestamp(plan.origin()));
            load.setArray(3, connection.createArrayOf("bigint", ids));
            // Both SQL shapes bind the same five placeholders in the same order: bucket width in
            // microseconds, origin, ids, lower bound and upper bound. The lower bound is the plan
            // origin, so the first bucket can start before from and is clipped below.
            load.setObject(4, timestamp(plan.origin()));
            load.setObject(5, timestamp(query.to())); load.setFetchSize(1024);
            try(ResultSet rows = load.executeQuery()) { while(rows.next()) {
                context.check();
                Instant start = rows.getObject(2, OffsetDateTime.class).toInstant();
                // Buckets are clipped to the requested range and dropped when empty. With a
                // 60,000,000 µs width, origin 10:00:00 and from 10:00:30, the first bucket reports
                // 10:00:30 to 10:01:00.
                Instant end = start.plusNanos(plan.bucketMicros()*1_000L);
                if(end.isAfter(query.to())) end = query.to();
                if(start.isBefore(query.from())) start = query.from();
                if(!start.isBefore(end)) continue;
                long total = rows.getLong(8), good = rows.getLong(9);
                Map<HistoryAnalysisProvider.Aggregate, Double> values = new EnumMap<>(HistoryAnalysisProvider.Aggregate.class);
                for(HistoryAnalysisProvider.Aggregate aggregate: query.aggregates())
                    values.put(aggregate, switch(aggregate) {
                        case MIN -> number(rows, 3); case MAX -> number(rows, 4);
                        case AVG -> number(rows, 5); case FIRST -> number(rows, 6);
                        case LAST -> number(rows, 7); case COUNT -> (double) total;
                        // PERCENT_GOOD is null for an empty bucket; 3 good of 4 samples gives
                        // 75.0.
                        case PERCENT_GOOD -> total == 0 ? null : 100.0 * good / total; });
                out.computeIfAbsent(rows.getLong(1), ignored -> new ArrayList<>())
                        .add(new HistoryAnalysisProvider.Bucket(start, end, values,
                                SampleRows.severity(rows.getInt(10)))); } } }
        return out; }

    /**
     * Only RECEIVE_TIME uses the receive columns; every other basis reads ts and ts_ns.
     */
    static String timeColumn(HistoryProvider.TimeBasis basis) {
        return basis == HistoryProvider.TimeBasis.RECEIVE_TIME ? "receive_time" : "ts"; }
    static String nanoColumn(HistoryProvider.TimeBasis basis) {
        return basis == HistoryProvider.TimeBasis.RECEIVE_TIME ? "receive_ns" : "ts_ns"; }

    /// Whether the 1-minute aggregate can serve the requested time basis: always
    /// for source time, never for receive time, and for any other basis only when
    /// every series is known to hold no receive-time rows.
    private boolean rollupCovers(Connection connection, Context context,
                                 HistoryProvider.TimeBasis basis, Long[] ids)
            throws SQLException {
        if(basis == HistoryProvider.TimeBasis.SOURCE_TIME) return true;
        if(basis == HistoryProvider.TimeBasis.RECEIVE_TIME || ids.length == 0) return false;
        // Counts series whose flag is true or NULL, so a series of unknown status also keeps the
        // rollup from being used.
        try(PreparedStatement coverage = prepare(connection, context,
                "SELECT count(*) FILTER (WHERE receive_rows IS DISTINCT FROM false) FROM "
                + schema.table("series")+" WHERE series_id=ANY(?)")) {
            coverage.setArray(1, connection.createArrayOf("bigint", ids));
            try(ResultSet rows = coverage.executeQuery()) { rows.next();
                return rows.getLong(1) == 0; } } }

    /**
     * wasNull separates SQL NULL from a real 0.0, which getDouble cannot.
     */
    private static Double number(ResultSet rows, int column) throws SQLException {
        double value = rows.getDouble(column);
        return rows.wasNull() ? null : value; }

    /// Deletes up to 50000 samples older than the configured retention, on plain
    /// storage only. Returns rows removed.
    public long enforceRetention(Invocation invocation) {
        Duration retention = settings.storage().retention();
        // Before open, backend is null, so nothing is deleted.
        if(retention == null || backend.get() != HistorySchema.Backend.PLAIN) return 0;
        return execute(invocation, settings.timeout(), context -> {
            try(Borrowed owned = connection(context)) {
                Connection connection = owned.value;
                long removed;
                try(PreparedStatement delete = prepare(connection, context,
                        "DELETE FROM "+schema.table("sample")+" WHERE ctid IN (SELECT ctid FROM "
                        + schema.table("sample")+" WHERE ts<? LIMIT 50000)")) {
                    // The cutoff is measured on ts from the provider clock. A result of 50000
                    // means older rows may remain for a later call.
                    delete.setObject(1, timestamp(clock.instant().minus(retention)));
                    removed = delete.executeUpdate(); }
                context.beginCommit(); connection.commit(); context.committed = true;
                return removed; } }); }

    /**
     * A plain read without locking; it returns the last committed sequence for the target.
     */
    private long highwater(Connection connection, Context context) throws SQLException {
        try(PreparedStatement load = prepare(connection, context,
                "SELECT commit_sequence FROM "+schema.table("ih_history_target")+" WHERE target=?")) {
            load.setObject(1, definition.resourceId()); try(ResultSet rows = load.executeQuery()) {
                if(!rows.next()) throw fail(Failure.Code.UNAVAILABLE, "History target not initialized"); return rows.getLong(1); } } }

    /**
     * Requires server_version_num from 180000 up to 189999 with fsync and full_page_writes both
     * on; anything else is UNSUPPORTED.
     */
    private void durableProfile(Connection connection) throws SQLException {
        try(Statement query = connection.createStatement(); ResultSet row = query.executeQuery(
                "SELECT current_setting('server_version_num')::int,current_setting('fsync'),current_setting('full_page_writes')")) {
            row.next(); if(row.getInt(1) < 180_000 || row.getInt(1) >= 190_000
                    || !"on".equals(row.getString(2)) || !"on".equals(row.getString(3)))
                throw fail(Failure.Code.UNSUPPORTED, "PostgreSQL18 durable storage profile required"); } }

    /**
     * Creates the target row at sequence 0 and stores the definition revision, each only if
     * absent. The read-back then proves the stored body for this revision equals the current one.
     */
    private void initializeTarget(Connection connection, Context context) throws SQLException {
        try(PreparedStatement target = prepare(connection, context,
                "INSERT INTO "+schema.table("ih_history_target")+" VALUES(?,0) ON CONFLICT DO NOTHING")) {
            target.setObject(1, definition.resourceId()); target.executeUpdate(); }
        try(PreparedStatement saved = prepare(connection, context,
                "INSERT INTO "+schema.table("ih_history_definition")
                + " VALUES(?,?,?) ON CONFLICT DO NOTHING")) {
            saved.setObject(1, definition.resourceId());
            saved.setString(2, definition.revision().hex());
            saved.setString(3, definition.bodyJson());
            saved.executeUpdate(); }
        try(PreparedStatement verify = prepare(connection, context,
                "SELECT body_json FROM "+schema.table("ih_history_definition")
                + " WHERE target=? AND revision=?")) {
            verify.setObject(1, definition.resourceId());
            verify.setString(2, definition.revision().hex());
            try(ResultSet row = verify.executeQuery()) {
                /* A known revision must keep its stored body. */
                if(!row.next() || !definition.bodyJson().equals(row.getString(1)))
                    throw fail(Failure.Code.CONFLICT, "History target revision is immutable"); } } }

    /**
     * All timestamps are bound as UTC offset date-times.
     */
    private static OffsetDateTime timestamp(Instant instant) { return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC); }
    /**
     * Closing rolls back whatever the operation left uncommitted, which also releases transaction
     * locks and SET LOCAL values. Rollback errors are ignored so the connection is still closed
     * and returned.
     */
    private static final class Borrowed implements AutoCloseable {
        final Connection value; Borrowed(Connection value) { this.value = value; }
        @Override public void close() throws SQLException {
            try { if(!value.isClosed()) value.rollback(); }
            catch(SQLException ignored) { }
            finally { value.close(); } } }

    private interface Operation<T> { T run(Context context) throws SQLException; }
    /**
     * setNetworkTimeout bounds socket waits by the remaining budget. SET LOCAL lasts only until
     * the transaction ends, and autocommit is off, so it covers the whole operation. On any
     * failure the connection is closed before rethrowing.
     */
    private Borrowed connection(Context context) throws SQLException {
        context.check();
        Connection connection = pool.getConnection();
        try {
            connection.setNetworkTimeout(Runnable::run, context.remainingMillis());
            try(Statement settingsCommand = connection.createStatement()) {
                // Re-read after the network timeout was set, so the SQL timeouts reflect the
                // budget actually left.
                int milliseconds = context.remainingMillis();
                /* Synchronous commits, with statement and lock timeouts bounded by the
                 * remaining budget. */
                settingsCommand.execute("SET LOCAL synchronous_commit=on;SET LOCAL statement_timeout="+milliseconds
                        +";SET LOCAL lock_timeout="+milliseconds);
                /* Shared maintenance lock defined by HistoryJobLedger. */
                settingsCommand.execute(HistoryJobLedger.sharedMaintenanceLock(settings.schema())); }
            context.check();
            return new Borrowed(connection);
        } catch(SQLException | RuntimeException failure) {
            try { connection.close(); }
            catch(SQLException ignored) { }
            throw failure; } }

    /**
     * Each statement refreshes the network timeout and gets a query timeout rounded up to whole
     * seconds, at least 1. For example, 1500 ms gives 2 s and 1 ms gives 1 s.
     */
    private PreparedStatement prepare(Connection connection, Context context, String sql) throws SQLException {
        context.check(); connection.setNetworkTimeout(Runnable::run, context.remainingMillis());
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setQueryTimeout(Math.max(1, (context.remainingMillis()+999)/1_000));
        return statement; }

    /**
     * Unknown sessions and sessions of another actor both fail with PERMISSION_DENIED, so the
     * caller cannot tell them apart.
     */
    private void session(Invocation invocation, UUID session) {
        invocation.check(clock); synchronized(state) { live();
            Session known = sessions.get(session);
            if(known == null || !known.actor.equals(invocation.actorId()))
                throw fail(Failure.Code.PERMISSION_DENIED, "History session unavailable to actor"); } }
    /**
     * A cursor expires once the clock reaches its expiry; callers hold the state monitor.
     */
    private void expire() { Instant now = clock.instant(); cursors.values().removeIf(cursor -> !now.isBefore(cursor.expires)); }
    private void live() { if(closed) throw fail(Failure.Code.UNAVAILABLE, "History provider closed"); }

    /**
     * Unknown sessions are ignored. Operations already running for the session fail at their next
     * session() check.
     */
    @Override public void close(UUID session) { synchronized(state) { sessions.remove(session); cursors.values().removeIf(cursor -> cursor.session.equals(session)); } }
    public void close() {
        // Marking closed under the monitor makes later session checks and execute calls fail with
        // UNAVAILABLE.
        synchronized(state) { closed = true; rollupLater.shutdownNow(); sessions.clear(); cursors.clear(); }
        // shutdownNow interrupts running operations, whose next Context.check then fails with
        // CANCELED.
        worker.shutdownNow();
        // A worker waiting for its own pool to terminate would never finish, so that call fails
        // immediately.
        if(workerThreads.contains(Thread.currentThread()))
            throw fail(Failure.Code.INDETERMINATE, "History worker cannot join itself");
        try {
            // Waits up to the operation timeout plus 2 s; the pool is closed in finally even when
            // the wait fails or is interrupted.
            if(!worker.awaitTermination(settings.timeout().toMillis()+2_000, TimeUnit.MILLISECONDS))
                throw fail(Failure.Code.INDETERMINATE, "History worker cleanup unconfirmed");
        } catch(InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw fail(Failure.Code.INDETERMINATE, "History cleanup interrupted");
        } finally { pool.close(); }
        /* Release resource bundles cached for the private driver's loader. */
        if(PRIVATE_DRIVER) ResourceBundle.clearCache(Driver.class.getClassLoader()); }

    /**
     * Per-operation state shared by the caller thread, which aborts, and the worker thread, which
     * checks and commits.
     */
    private final class Context {
        final Invocation invocation; final long deadline; volatile boolean aborted; boolean committing; volatile boolean committed; UUID openedSession;
        Context(Invocation invocation, Duration timeout) { this.invocation = invocation; this.deadline = System.nanoTime()+timeout.toNanos(); }
        /**
         * Returns whether a commit had begun, letting execute report INDETERMINATE. It also
         * removes a session that open had already registered, so a timed-out open leaves no
         * session behind.
         */
        synchronized boolean abort() {
            aborted = true;
            if(openedSession != null) synchronized(state) {
                sessions.remove(openedSession);
                cursors.values().removeIf(cursor -> cursor.session.equals(openedSession)); }
            return committing; }
        /**
         * check and the flag change happen under the same monitor as abort: either abort wins and
         * no commit starts, or abort later sees committing.
         */
        synchronized void beginCommit() { check(); committing = true; }
        /**
         * The invocation is checked first, then abort or interrupt, then the operation deadline.
         */
        void check() {
            invocation.check(clock);
            if(aborted || Thread.currentThread().isInterrupted()) throw fail(Failure.Code.CANCELED, "History operation canceled");
            if(System.nanoTime() >= deadline) throw fail(Failure.Code.TIMEOUT, "History operation deadline elapsed"); }
        /**
         * The smaller of the operation and invocation remainders, clamped to at least 1 ms; with
         * 800 ms left on the operation and 300 ms on the invocation, the result is 300.
         */
        int remainingMillis() {
            check();
            long operation = TimeUnit.NANOSECONDS.toMillis(deadline-System.nanoTime());
            /* The invocation deadline is measured against the provider clock rather
             * than nanoTime, so its remainder may already be negative; the result is
             * never below 1 ms. */
            long invocationRemaining = Duration.between(clock.instant(), invocation.deadline()).toMillis();
            return (int) Math.max(1, Math.min(Integer.MAX_VALUE,
                    Math.min(operation, invocationRemaining))); } }

    /// Longest wait for a free operation slot.
    static final Duration SLOT_WAIT = Duration.ofSeconds(10);

    /// Waits for an operation slot, bounded by SLOT_WAIT and the remaining budget.
    private void acquireSlot(Context context) {
        // The wait never exceeds the operation's remaining budget, so a 200 ms budget waits at
        // most 200 ms for a slot.
        long wait = Math.min(SLOT_WAIT.toMillis(), context.remainingMillis());
        try {
            if(operationSlot.tryAcquire(wait, TimeUnit.MILLISECONDS)) return; }
        catch(InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            /* Never admitted, so the operation cannot have started: no ambiguity. */
            throw fail(Failure.Code.CANCELED, "History operation canceled"); }
        // No slot became free within the wait, so the operation never started.
        throw fail(Failure.Code.CAPACITY_EXHAUSTED,
                "History operation worker unavailable after "+wait+" ms"); }

    private <T> T execute(Invocation invocation, Duration timeout, Operation<T> operation) {
        // Each call builds its own Context; the deadline starts before waiting for a slot.
        invocation.check(clock); live(); Context context = new Context(invocation, timeout);
        acquireSlot(context);
        // The permit is released exactly once: in the task's finally, or here when submission is
        // rejected.
        Future<T> future; try { future = worker.submit(() -> {
            try {
                return operation.run(context); } finally { operationSlot.release(); } }); }
        catch(RejectedExecutionException rejected) {
            operationSlot.release();
            throw fail(closed ? Failure.Code.UNAVAILABLE : Failure.Code.CAPACITY_EXHAUSTED, "History operation worker unavailable"); }
        // The caller polls every 20 ms and re-checks the context, so a deadline or cancellation is
        // noticed even while the worker is blocked in SQL.
        while(true) {
            try { T result = future.get(20, TimeUnit.MILLISECONDS);
                // A result arriving after the deadline still counts as a failure; when a commit
                // had begun, the caller gets INDETERMINATE although the work may have committed.
                try { context.check(); return result; }
                catch(Failure late) { if(context.abort()) throw fail(Failure.Code.INDETERMINATE, "History commit outcome requires idempotent retry"); throw late; } }
            catch(TimeoutException ignored) {
                try { context.check(); } catch(Failure expired) {
                    if(context.abort()) throw fail(Failure.Code.INDETERMINATE, "History commit outcome requires idempotent retry"); throw expired; } }
            catch(InterruptedException interrupted) { boolean uncertain = context.abort(); Thread.currentThread().interrupt(); throw fail(uncertain ? Failure.Code.INDETERMINATE : Failure.Code.CANCELED, "History caller interrupted"); }
            catch(ExecutionException executionFailure) {
                // Failures raised by the operation itself, such as CONFLICT, reach the caller
                // unchanged.
                if(executionFailure.getCause() instanceof Failure failure) throw failure;
                // Any other error after beginCommit leaves the commit outcome unknown.
                if(context.committing) throw fail(Failure.Code.INDETERMINATE, "History commit outcome requires idempotent retry");
                LOG.log(System.Logger.Level.WARNING,
                        "History storage operation failed: target="+definition+" "+settings,
                        executionFailure.getCause());
                // PostgreSQL's query-canceled and lock-not-available states, or a socket or SQL
                // timeout in the cause chain, are reported as TIMEOUT; everything else is
                // UNAVAILABLE.
                if(executionFailure.getCause() instanceof SQLException sql
                        && ("57014".equals(sql.getSQLState()) || "55P03".equals(sql.getSQLState())
                            || causedByTimeout(sql)))
                    throw fail(Failure.Code.TIMEOUT, "History SQL or socket deadline elapsed");
                throw fail(Failure.Code.UNAVAILABLE, "History storage operation failed"); } } }

    /// Only socket and SQL timeout exceptions within the first 16 causes count as
    /// timeouts.
    private static boolean causedByTimeout(Throwable failure) {
        // The walk stops after 16 causes, which also ends on a cause chain that loops.
        for(int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause())
            if(failure instanceof SocketTimeoutException
                    || failure instanceof SQLTimeoutException) return true;
        return false; }

    /**
     * Returns the Failure so callers write throw fail(...) and the compiler sees the branch end.
     */
    private static Failure fail(Failure.Code code, String message) { return new Failure(code, message); }

    /**
     * Builds fresh connection properties from settings on every call; the alternate credential
     * form is refused and the login-timeout setters are ignored.
     */
    private static final class DriverSource implements DataSource {
        private final Driver driver; private final Settings settings;
        DriverSource(Driver driver, Settings settings) { this.driver = driver; this.settings = settings; }
        @Override public Connection getConnection() throws SQLException {
            Properties properties = new Properties(); properties.setProperty("user", settings.user());
            properties.setProperty("password", settings.password());
            // Timeouts round up to whole seconds, so 2500 ms gives 3 s. The socket timeout is at
            // least 30 s, while connection() and prepare() set a tighter per-operation network
            // timeout.
            int timeoutSeconds = (int) Math.max(1, (settings.timeout().toMillis()+999)/1_000);
            properties.setProperty("connectTimeout", Integer.toString(timeoutSeconds));
            properties.setProperty("loginTimeout", Integer.toString(timeoutSeconds));
            properties.setProperty("socketTimeout", Integer.toString(Math.max(timeoutSeconds, 30)));
            properties.setProperty("tcpKeepAlive", "true");
            properties.setProperty("ApplicationName", "SCADAOps history");
            properties.setProperty("sslmode", settings.sslMode());
            // GSS encryption negotiation is off, so transport encryption follows sslmode alone.
            properties.setProperty("gssEncMode", "disable");
            Connection connection = driver.connect(settings.jdbcUrl(), properties);
            // The driver returns null for a URL it does not accept, which becomes an SQLException
            // with state 08001.
            if(connection == null) throw new SQLException("Unsupported historical database URL", "08001"); return connection; }
        @Override public Connection getConnection(String user, String password) throws SQLException { throw new SQLFeatureNotSupportedException("Credentials are fixed by settings"); }
        @Override public PrintWriter getLogWriter() { return null; }
        @Override public void setLogWriter(PrintWriter out) { }
        @Override public void setLoginTimeout(int seconds) { }
        @Override public int getLoginTimeout() { return 0; }
        @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
        @Override public <T> T unwrap(Class<T> type) throws SQLException { throw new SQLException("Not a wrapper"); }
        @Override public boolean isWrapperFor(Class<?> type) { return false; } }
}
