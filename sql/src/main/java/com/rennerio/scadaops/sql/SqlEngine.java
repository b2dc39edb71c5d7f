/*
 * Keeps datasource definitions with their connection pools, and named query definitions with their
 * run statistics, and runs those queries through JDBC with bound, type-coerced parameters. Upserts
 * and removals replace entries in three concurrent maps and clear the cached results they affect.
 * run, transaction and check each pass through required, bindParams and a datasource lookup before
 * they borrow a connection. Queries with a positive cache TTL keep their results in a shared cache
 * keyed by query id and rendered parameters. A replaceable runtime gate refuses writes at several
 * points, and status turns pool failures and per-query error state into RUNNING, DEGRADED, FAILED
 * or DISABLED.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Datasources and named queries, with their pools, a result cache and
 * per-query statistics.
 */
final class SqlEngine implements AutoCloseable {

    /**
     * Supplies the password for a datasource's secret id; build treats an empty result or a thrown
     * Failure as a datasource that cannot open and records the reason, so the upsert itself does
     * not fail.
     */
    interface Credentials {
        Optional<String> password(UUID secretId);
    }

    private static final System.Logger LOG =
            System.getLogger(SqlEngine.class.getName());

    /** Bound on cached distinct query + parameter combinations. */
    private static final int MAX_CACHE_ENTRIES = 2_000;

    /**
     * Consulted only by build, so a changed secret takes effect only when a changed definition is
     * upserted.
     */
    private final Credentials credentials;
    private final Clock clock;
    /**
     * Keyed by datasource id; each upsert replaces the immutable record whole, so a reader gets
     * either the old definition and pool together or the new ones together.
     */
    private final Map<UUID, Datasource> datasources = new ConcurrentHashMap<>();
    /**
     * Keyed by query id; a changed upsert puts a new Query record but carries the same Stats
     * object forward.
     */
    private final Map<UUID, Query> queries = new ConcurrentHashMap<>();
    /**
     * Keys are the query id, a newline and the rendered bound parameters, which lets
     * invalidateCache drop one query's entries by prefix.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    /**
     * pool is null when the datasource is disabled or could not open; failure then holds the
     * reason, and is null for a disabled one. since is when this record was built and becomes the
     * status start time.
     */
    private record Datasource(DatasourceDef def, Pool pool, String failure, Instant since) {
    }

    /**
     * Counters are atomics and the other fields volatile because runs of the same query can update
     * them from several threads at once.
     */
    private static final class Stats {
        final AtomicLong runs = new AtomicLong();
        final AtomicLong failures = new AtomicLong();
        final AtomicLong cacheHits = new AtomicLong();
        final AtomicLong totalMs = new AtomicLong();
        volatile Instant lastRun;
        volatile String lastError;
        /**
         * Set when the last failure was a connection-level one rather than a
         * statement error; such a failure no longer degrades the query once
         * its pool reports no failure.
         */
        volatile boolean connectionError;
    }

    private record Query(QueryDef def, Stats stats, Instant since) {
    }

    /**
     * A lookup ignores an entry whose expiry is at or before now, and the next run of the same key
     * overwrites it.
     */
    private record Cached(SqlService.QueryResult result, Instant expires) {
    }

    /**
     * The clock stamps cache expiry, record start times and last-run times; durations are measured
     * with System.nanoTime instead.
     */
    SqlEngine(Credentials credentials, Clock clock) {
        this.credentials = credentials;
        this.clock = clock;
    }

    /**
     * Reason to refuse writes, or null when they are allowed. The default
     * allows them.
     */
    private Supplier<String> runtimeRefusal = () -> null;

    /**
     * Replaces the gate for every later check; run, transaction and execute each call whichever
     * supplier is current when they reach their check.
     */
    void runtimeRefusal(Supplier<String> supplier) {
        runtimeRefusal = supplier;
    }

    String runtimeRefusal() {
        return runtimeRefusal.get();
    }

    /**
     * Throws UNAVAILABLE with the supplier's reason; a null reason lets the caller go on.
     */
    void requireRuntime() {
        String refusal = runtimeRefusal();
        if (refusal != null) throw new Failure(Failure.Code.UNAVAILABLE, refusal);
    }

    /** How long a detached pool may linger while borrowers finish. */
    static final Duration RETIRE_WITHIN = Duration.ofSeconds(30);

    /**
     * Upserts a datasource. An unchanged definition is a no-op. A changed one
     * builds a replacement, swaps it in, and retires the old pool so in-flight
     * borrowers can finish against it.
     */
    void upsertDatasource(UUID id, DatasourceDef def) {
        // Record equality on the definition decides whether anything changes; an identical upsert
        // keeps the running pool, query errors and cached results as they are.
        Datasource previous = datasources.get(id);
        if (previous != null && previous.def().equals(def)) {
            return;
        }
        // A changed definition retires the old pool even when the replacement
        // cannot come up.
        Datasource next = build(id, def);
        // The new record is published before the old pool is retired, so a new borrower never
        // reaches the pool that is winding down.
        Datasource old = datasources.put(id, next);
        if (old != null && old.pool() != null) old.pool().retire(RETIRE_WITHIN);
        // Errors recorded against the old pool no longer apply.
        for (Query query : queries.values()) {
            // Only queries bound to this datasource id lose their recorded error; their run and
            // failure counters stay.
            if (!id.equals(query.def().datasourceId())) continue;
            query.stats().lastError = null;
            query.stats().connectionError = false;
        }
        // Cached results came from the old pool and definition; a datasource
        // replacement must start from fresh reads.
        invalidateCache(null);
    }

    private Datasource build(UUID id, DatasourceDef def) {
        Instant now = clock.instant();
        // A disabled datasource gets neither a pool nor failure text; datasourceStatus reports it
        // as DISABLED and the lookups as "Datasource is disabled".
        if (!def.enabled()) return new Datasource(def, null, null, now);
        String password = null;
        if (def.passwordSecretId() != null) {
            try {
                Optional<String> secret = credentials.password(def.passwordSecretId());
                if (secret.isEmpty()) {
                    return new Datasource(def, null, "Password secret not found", now);
                }
                password = secret.get();
            } catch (Failure failure) {
                return new Datasource(def, null, "Password secret: " + failure.getMessage(), now);
            }
        }
        try {
            // Building the pool may throw; any RuntimeException becomes a recorded failure, so the
            // upsert still completes and status shows FAILED.
            return new Datasource(def, new Pool(id, def, password), null, now);
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Datasource " + id + " pool failed", failure);
            return new Datasource(def, null, "Pool: " + failure.getMessage(), now);
        }
    }

    void removeDatasource(UUID id) {
        // Removal closes the pool at once instead of retiring it. Queries that point here stay
        // defined and report DEGRADED with "Datasource is missing".
        Datasource old = datasources.remove(id);
        if (old != null && old.pool() != null) old.pool().close();
        invalidateCache(null);
    }

    void upsertQuery(UUID id, QueryDef def) {
        Query previous = queries.get(id);
        if (previous != null && previous.def().equals(def)) {
            return;
        }
        // Reusing the previous Stats keeps runs, failures, cache hits and total time across
        // definition changes.
        Stats stats = previous == null ? new Stats() : previous.stats();
        // A changed definition starts with a clean error state. Run counts
        // survive, error history does not.
        stats.lastError = null;
        stats.connectionError = false;
        // since restarts at the change, so the status start time follows the newest definition.
        queries.put(id, new Query(def, stats, clock.instant()));
        invalidateCache(id);
    }

    void removeQuery(UUID id) {
        queries.remove(id);
        invalidateCache(id);
    }

    /** Cache keys start with the query id; a null id clears everything. */
    private void invalidateCache(UUID queryId) {
        // The prefix test compares with the id's string form, so every parameter combination of
        // that query is dropped together.
        if (queryId == null) cache.clear();
        else cache.keySet().removeIf(key -> key.startsWith(queryId.toString()));
    }

    /** Definition lookup. */
    Optional<QueryDef> query(UUID id) {
        Query q = queries.get(id);
        return q == null ? Optional.empty() : Optional.of(q.def());
    }

    /**
     * Name-based resolution within a project. A null project selects globals.
     */
    Optional<UUID> resolve(UUID projectId, String name) {
        // A linear scan; with two matching definitions, which one is returned depends on map
        // iteration order. Objects.equals lets a null project match only definitions that also
        // have a null project.
        for (Map.Entry<UUID, Query> e : queries.entrySet()) {
            QueryDef def = e.getValue().def();
            if (Objects.equals(def.projectId(), projectId) && def.name().equals(name)) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    /** Probes every open pool whose probe is due. */
    void probeDatasources() {
        for (Datasource ds : datasources.values()) {
            // Datasources without a pool are skipped, so a disabled or failed one is never probed
            // and comes back only through a new upsert.
            if (ds.pool() != null) ds.pool().probeIfDue();
        }
    }

    /** Tests the datasource's pool now. */
    void test(UUID datasourceId) {
        // A disabled and a failed datasource both raise UNAVAILABLE here and differ only in the
        // message.
        Datasource ds = datasources.get(datasourceId);
        if (ds == null) throw new Failure(Failure.Code.NOT_FOUND, "No such datasource");
        if (ds.pool() == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    ds.failure() == null ? "Datasource is disabled" : ds.failure());
        }
        ds.pool().test();
    }

    SqlService.QueryResult run(UUID queryId, Map<String, Object> params) {
        // required rejects unknown and disabled queries before anything is bound, cached or gated
        // further.
        Query query = required(queryId);
        QueryDef def = query.def();
        // Writes are refused while the runtime gate refuses them.
        if (def.kind().writes()) requireRuntime();
        Map<String, Object> bound = bindParams(def, params);
        // bound is a TreeMap in which every declared parameter is filled in, so it iterates in
        // name order. An explicit value and an omitted one that falls back to the same default
        // give the same key.
        String cacheKey = queryId + "\n" + Json.render(bound);
        Instant now = clock.instant();
        // A TTL of zero or less skips both the lookup and the store, so such a query always
        // reaches the database.
        if (def.cacheTtlMs() > 0) {
            Cached hit = cache.get(cacheKey);
            // An entry whose expiry equals now counts as expired. A hit skips the datasource
            // checks and the connection, and it counts only as a cache hit, not as a run.
            if (hit != null && hit.expires().isAfter(now)) {
                query.stats().cacheHits.incrementAndGet();
                SqlService.QueryResult r = hit.result();
                // The cached result is rebuilt with its boolean flag set to true and a duration of
                // 0, leaving the stored record unchanged.
                return new SqlService.QueryResult(r.kind(), r.columns(), r.rows(),
                        r.affected(), r.scalar(), true, 0);
            }
        }
        // datasource records a failure in the query's stats before it throws, so missing,
        // disabled, failed and read-only datasources all count as failures.
        Datasource ds = datasource(query);
        // A connection the pool cannot hand out is recorded as a connection
        // error.
        Connection c;
        try {
            c = ds.pool().connection();
        } catch (SQLException refused) {
            Failure failure = failed(query, refused);
            // failed sets connectionError from Errors.connection; it is forced to true afterwards
            // because any refusal to hand out a connection counts as connection-level, whatever
            // that classification says.
            query.stats().connectionError = true;
            throw failure;
        }
        SqlService.QueryResult result;
        // try (c) closes the borrowed connection on every path, including the one where the
        // SQLException is translated.
        try (c) {
            result = execute(query, c, bound);
        } catch (SQLException failure) {
            throw failed(query, failure);
        }
        if (def.cacheTtlMs() > 0) {
            // One bound for the cache as a whole: distinct parameter
            // combinations otherwise grow it without limit, since expired
            // entries are only replaced when their exact key comes back.
            if (cache.size() >= MAX_CACHE_ENTRIES) {
                // With 2,000 entries and none expired, the sweep removes nothing, the size stays
                // at 2,000, and this result is returned without being stored; once some entries
                // have expired, they are removed and the store goes ahead.
                cache.values().removeIf(entry -> !entry.expires().isAfter(now));
            }
            if (cache.size() < MAX_CACHE_ENTRIES) {
                Cached stored = new Cached(result, now.plusMillis(def.cacheTtlMs()));
                cache.put(cacheKey, stored);
                // A query or datasource replaced or removed while this run executed has been
                // published before its cache invalidation, so a result from the old one is dropped.
                if (queries.get(queryId) != query || datasources.get(def.datasourceId()) != ds) {
                    cache.remove(cacheKey, stored);
                }
            }
        }
        return result;
    }

    /** One connection, autocommit off, rollback unless every call succeeds. */
    List<SqlService.QueryResult> transaction(List<SqlService.Call> calls) {
        // An empty batch, or one with more than 100 calls, is rejected before any query is looked
        // up.
        if (calls.isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A transaction needs at least one call");
        }
        if (calls.size() > 100) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many calls in one transaction");
        }
        List<Query> resolved = new ArrayList<>();
        List<Map<String, Object>> bound = new ArrayList<>();
        UUID datasourceId = null;
        // Every call is resolved and bound before a connection is borrowed, so an unknown or
        // disabled query, a second datasource or a bad parameter fails without touching the
        // database.
        for (SqlService.Call call : calls) {
            Query query = required(call.queryId());
            if (datasourceId == null) {
                datasourceId = query.def().datasourceId();
            } else if (!datasourceId.equals(query.def().datasourceId())) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "All calls must use the same datasource");
            }
            resolved.add(query);
            bound.add(bindParams(query.def(), call.params()));
        }
        // A batch that writes anywhere is refused as a whole while the runtime
        // gate refuses; a batch of reads still runs.
        boolean writes = resolved.stream().anyMatch(query -> query.def().kind().writes());
        if (writes) requireRuntime();
        // The datasource is looked up through the first call's query; the loop above has already
        // made the others share its id.
        Datasource ds = datasource(resolved.get(0));
        List<SqlService.QueryResult> results = new ArrayList<>();
        try (Connection c = ds.pool().connection()) {
            // With autocommit off, every call belongs to one transaction that is committed or
            // rolled back as a whole.
            c.setAutoCommit(false);
            try {
                for (int i = 0; i < resolved.size(); i++) {
                    Query query = resolved.get(i);
                    try {
                        // A statement failure is recorded against the query that failed and
                        // rethrown as a Failure, which the catch below still sees as a
                        // RuntimeException and rolls back.
                        results.add(execute(query, c, bound.get(i)));
                    } catch (SQLException failure) {
                        throw failed(query, failure);
                    }
                }
                // Defense in depth for the same invariant (Failure is a
                // RuntimeException): nothing reaches a commit while the runtime
                // gate is refusing.
                if (writes) requireRuntime();
                c.commit();
            } catch (RuntimeException | SQLException failure) {
                try {
                    // A rollback failure is logged and swallowed, so the caller sees the original
                    // failure.
                    c.rollback();
                } catch (SQLException rollback) {
                    LOG.log(System.Logger.Level.WARNING, "Rollback failed", rollback);
                }
                throw failure;
            } finally {
                // Autocommit is restored before the enclosing try closes the connection, whatever
                // the outcome.
                c.setAutoCommit(true);
            }
        } catch (SQLException failure) {
            // JDBC failures of the connection work itself land here, such as borrowing, switching
            // autocommit or committing, and become UNAVAILABLE with a sanitized message. Failures
            // from the calls are already Failure and pass through.
            throw new Failure(Failure.Code.UNAVAILABLE, Errors.sanitize(failure));
        }
        return List.copyOf(results);
    }

    /**
     * Checks a query as the next run would meet it: the parameters must bind,
     * the datasource must be enabled and open, the statement must still
     * prepare, and a write must hold the write privilege.
     */
    String check(UUID queryId, Map<String, Object> params) {
        // check uses required too, so unknown and disabled queries fail here just as they would in
        // run.
        Query query = required(queryId);
        QueryDef def = query.def();
        // Validate the arguments with run's own rules: a passing check must imply
        // that every call with these parameters will get past them.
        bindParams(def, params);
        // Unlike datasource, these lookups record nothing in the query's stats, so a failed check
        // leaves its status alone; a disabled datasource is UNAVAILABLE here but CONFLICT in run.
        Datasource ds = datasources.get(def.datasourceId());
        if (ds == null) throw new Failure(Failure.Code.UNAVAILABLE, "Datasource is missing");
        if (ds.pool() == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    ds.failure() == null ? "Datasource is disabled" : ds.failure());
        }
        if (def.kind().writes() && ds.def().readOnly()) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Datasource is read-only");
        }
        try (Connection c = ds.pool().connection()) {
            describe(c, def);
            // The write privilege is probed only after the statement prepares, on the same
            // connection.
            if (def.kind().writes()) WritePrivilege.require(c, def.compiled().jdbc());
        } catch (SQLException failure) {
            // Errors.code picks the Failure code from the SQLException, whereas transaction
            // reports every connection-level error as UNAVAILABLE.
            throw new Failure(Errors.code(failure), Errors.sanitize(failure));
        }
        // On success the caller gets the name of the query's kind, e.g. UPDATE for an update
        // query.
        return def.kind().name();
    }

    /**
     * Prepares the statement inside a transaction that is always rolled back,
     * then restores the connection's autocommit mode.
     */
    private static void describe(Connection c, QueryDef def) throws SQLException {
        // The previous autocommit mode is saved so the connection is left in the mode it was
        // handed out in.
        boolean autoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try (PreparedStatement s = c.prepareStatement(def.compiled().jdbc())) {
            // The query's own timeout, converted by Pool.seconds, bounds the prepare as well.
            s.setQueryTimeout(Pool.seconds(def.timeoutMs()));
            // Only the parameter metadata is requested; the statement is never executed.
            s.getParameterMetaData();
        } finally {
            // The rollback runs even when the prepare throws, and it comes before autocommit is
            // restored.
            c.rollback();
            c.setAutoCommit(autoCommit);
        }
    }

    boolean knows(UUID queryId) {
        // Unlike required, this is true for a disabled query too.
        return queries.containsKey(queryId);
    }

    private Query required(UUID queryId) {
        Query query = queries.get(queryId);
        if (query == null) throw new Failure(Failure.Code.NOT_FOUND, "No such named query");
        // A disabled query is a CONFLICT rather than NOT_FOUND, so callers can tell the two apart.
        if (!query.def().enabled()) throw new Failure(Failure.Code.CONFLICT, "Named query is disabled");
        return query;
    }

    /**
     * Every declared parameter gets a bind value, from the call or its default.
     * Unknown inputs are errors, so a typo cannot silently do nothing.
     */
    static Map<String, Object> bindParams(QueryDef def, Map<String, Object> params) {
        // A null argument map counts as empty, leaving every parameter to its default.
        Map<String, Object> given = params == null ? Map.of() : params;
        for (String key : given.keySet()) {
            // Names are matched exactly, so a key that differs only in case is rejected as
            // unknown.
            if (def.params().stream().noneMatch(p -> p.name().equals(key))) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown parameter " + key);
            }
        }
        // A TreeMap keeps the entries in name order and accepts the null values bound below.
        Map<String, Object> bound = new TreeMap<>();
        for (QueryDef.Param p : def.params()) {
            // containsKey picks the source, so an explicit null from the call wins over the
            // default.
            Object value = given.containsKey(p.name()) ? given.get(p.name()) : p.defaultValue();
            // A nullable parameter binds null for a missing or blank value.
            if (p.nullable() && (value == null || value instanceof String s && s.isBlank())) {
                bound.put(p.name(), null);
                continue;
            }
            // A parameter that is neither nullable nor required and has no value reaches coerce,
            // which returns null, so it still binds null.
            if (value == null && p.required()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Parameter " + p.name() + " is required");
            }
            bound.put(p.name(), coerce(p, value));
        }
        return bound;
    }

    private Datasource datasource(Query query) {
        QueryDef def = query.def();
        Datasource ds = datasources.get(def.datasourceId());
        // Each refusal goes through failed, so failures, lastError and lastRun change even though
        // no statement ran. A disabled datasource gives CONFLICT, a failed pool UNAVAILABLE.
        if (ds == null) throw failed(query, Failure.Code.UNAVAILABLE, "Datasource is missing");
        if (ds.pool() == null) {
            throw failed(query, ds.failure() == null ? Failure.Code.CONFLICT : Failure.Code.UNAVAILABLE,
                    ds.failure() == null ? "Datasource is disabled" : ds.failure());
        }
        // A write kind on a read-only datasource is refused before any connection is borrowed.
        if (def.kind().writes() && ds.def().readOnly()) {
            throw failed(query, Failure.Code.PERMISSION_DENIED, "Datasource is read-only");
        }
        return ds;
    }

    /** The open pool of a datasource. */
    Pool pool(UUID datasourceId) {
        // Hands out the pool itself under the same missing and disabled rules as test and check,
        // without recording anything.
        Datasource ds = datasources.get(datasourceId);
        if (ds == null) throw new Failure(Failure.Code.UNAVAILABLE, "Datasource is missing");
        if (ds.pool() == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    ds.failure() == null ? "Datasource is disabled" : ds.failure());
        }
        return ds.pool();
    }

    boolean readOnly(UUID datasourceId) {
        Datasource ds = datasources.get(datasourceId);
        // An unknown datasource reads as writable.
        return ds != null && ds.def().readOnly();
    }

    private SqlService.QueryResult execute(Query query, Connection c, Map<String, Object> bound) throws SQLException {
        QueryDef def = query.def();
        // Checked again here so that writes inside a transaction are held as
        // well. Throw the bare Failure so the transaction path reaches its
        // rollback.
        if (def.kind().writes()) requireRuntime();
        // Timing starts before the prepare, so durationMs includes preparing and binding.
        long started = System.nanoTime();
        SqlService.QueryResult result;
        try (PreparedStatement s = c.prepareStatement(def.compiled().jdbc())) {
            s.setQueryTimeout(Pool.seconds(def.timeoutMs()));
            List<String> names = def.compiled().names();
            // names holds the parameter name for each placeholder in order, so placeholder i + 1
            // receives the bound value of names[i].
            for (int i = 0; i < names.size(); i++) {
                bind(s, i + 1, bound.get(names.get(i)));
            }
            result = execute(def, s, started);
        }
        // Stats change only after the statement succeeds and its result is built. lastError is
        // cleared, while connectionError keeps its value; it is read only while lastError is set.
        Stats stats = query.stats();
        stats.runs.incrementAndGet();
        stats.totalMs.addAndGet(result.durationMs());
        stats.lastRun = clock.instant();
        stats.lastError = null;
        return result;
    }

    private Failure failed(Query query, SQLException failure) {
        // The shared overload resets connectionError to false, so it is set afterwards from
        // Errors.connection; that flag decides whether status may ignore this error once the pool
        // recovers.
        Failure refused = failed(query, Errors.code(failure), Errors.sanitize(failure));
        query.stats().connectionError = Errors.connection(failure);
        return refused;
    }

    private Failure failed(Query query, Failure.Code code, String message) {
        // Every refusal, from the database or from a lookup, increments failures and stamps
        // lastRun but leaves runs and totalMs alone, so avgDurationMs averages successful runs
        // only.
        query.stats().failures.incrementAndGet();
        query.stats().lastError = message;
        query.stats().connectionError = false;
        query.stats().lastRun = clock.instant();
        return new Failure(code, message);
    }

    private static SqlService.QueryResult execute(QueryDef def, PreparedStatement s,
            long started) throws SQLException {
        // UPDATE goes through executeUpdate and reports only the affected count; maxRows is not
        // set for it.
        if (def.kind() == QueryDef.Kind.UPDATE) {
            int affected = s.executeUpdate();
            return new SqlService.QueryResult("UPDATE", List.of(), List.of(),
                    affected, null, false, elapsed(started));
        }
        if (def.kind() == QueryDef.Kind.CALL) {
            // A call may return rows or only an update count, so it runs as a
            // plain statement rather than through executeQuery.
            s.setMaxRows(def.maxRows());
            boolean resultSet = s.execute();
            if (!resultSet) {
                // getUpdateCount returns -1 when no count is available, which Math.max reports as
                // 0.
                int affected = Math.max(0, s.getUpdateCount());
                return new SqlService.QueryResult("CALL", List.of(), List.of(),
                        affected, null, false, elapsed(started));
            }
            try (ResultSet rs = s.getResultSet()) {
                return rows("CALL", def, rs, started);
            }
        }
        // SCALAR asks the driver for one row at most; other reads use the query's row limit.
        s.setMaxRows(def.kind() == QueryDef.Kind.SCALAR ? 1 : def.maxRows());
        try (ResultSet rs = s.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            int width = meta.getColumnCount();
            List<SqlService.Column> columns = new ArrayList<>(width);
            for (int i = 1; i <= width; i++) {
                columns.add(new SqlService.Column(meta.getColumnLabel(i), meta.getColumnTypeName(i)));
            }
            if (def.kind() == QueryDef.Kind.SCALAR) {
                // An empty result or one without columns yields a null scalar; only the first
                // column of the first row is read.
                Object scalar = rs.next() && width > 0 ? value(rs, 1) : null;
                return new SqlService.QueryResult("SCALAR", columns, List.of(),
                        null, scalar, false, elapsed(started));
            }
            // Plain reads share rows with CALL and are tagged "QUERY".
            return rows("QUERY", def, rs, started);
        }
    }

    private static SqlService.QueryResult rows(String kind, QueryDef def,
            ResultSet rs, long started) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int width = meta.getColumnCount();
        List<SqlService.Column> columns = new ArrayList<>(width);
        for (int i = 1; i <= width; i++) {
            columns.add(new SqlService.Column(meta.getColumnLabel(i), meta.getColumnTypeName(i)));
        }
        List<List<Object>> rows = new ArrayList<>();
        // The size check comes before rs.next(), so no extra row is fetched once the limit is
        // reached: with maxRows 50, reading stops after 50 rows.
        while (rows.size() < def.maxRows() && rs.next()) {
            List<Object> row = new ArrayList<>(width);
            for (int i = 1; i <= width; i++) row.add(value(rs, i));
            rows.add(row);
        }
        return new SqlService.QueryResult(kind, columns, rows, null, null, false, elapsed(started));
    }

    private static long elapsed(long started) {
        // Whole milliseconds, truncated: 2,900,000 ns elapsed reports as 2.
        return (System.nanoTime() - started) / 1_000_000;
    }

    /**
     * Converts a call argument, which arrives as JSON, to the Java value its
     * declared type binds as. A value of the wrong shape is reported as an
     * invalid configuration naming the parameter, so it never reaches the
     * driver and never surfaces as a cast exception.
     */
    static Object coerce(QueryDef.Param p, Object value) {
        // Null passes through untouched; bindParams has already decided whether null is allowed.
        if (value == null) return null;
        try {
            return switch (p.type()) {
                // A non-text value for a STRING parameter is rendered as JSON text rather than
                // rejected.
                case STRING -> value instanceof String s ? s : Json.render(value);
                case INT64 -> {
                    // A BigDecimal must be an exact integer within long range, so 3.5 is rejected;
                    // other Number types go through longValue, so a Double 3.5 becomes 3.
                    if (value instanceof BigDecimal d) yield d.longValueExact();
                    if (value instanceof Number n) yield n.longValue();
                    // Text is trimmed, so " 42 " binds 42; the NumberFormatException from
                    // Long.parseLong is an IllegalArgumentException and lands in the catch below.
                    if (value instanceof String s) yield Long.parseLong(s.trim());
                    throw new IllegalArgumentException("not an integer");
                }
                case FLOAT64 -> {
                    if (value instanceof Number n) yield n.doubleValue();
                    if (value instanceof String s) yield Double.parseDouble(s.trim());
                    throw new IllegalArgumentException("not a number");
                }
                case BOOLEAN -> {
                    if (value instanceof Boolean b) yield b;
                    // Only the exact lowercase words are accepted; "True" or "1" is rejected.
                    if (value instanceof String s && (s.equals("true") || s.equals("false"))) {
                        yield Boolean.valueOf(s);
                    }
                    throw new IllegalArgumentException("not a boolean");
                }
                case TIMESTAMP -> {
                    // A number is read as epoch milliseconds; text goes through parseInstant.
                    if (value instanceof Number n) yield Instant.ofEpochMilli(n.longValue());
                    if (value instanceof String s) yield parseInstant(s.trim());
                    throw new IllegalArgumentException("not a timestamp");
                }
                case DATE -> {
                    if (value instanceof Number n) {
                        yield Instant.ofEpochMilli(n.longValue()).atZone(ZoneOffset.UTC).toLocalDate();
                    }
                    if (value instanceof String s) {
                        String text = s.trim();
                        // A bare yyyy-MM-dd string parses as a local date. Anything else is read
                        // as an instant and takes its UTC calendar day, so an early-morning time
                        // with a positive offset lands on the previous day.
                        yield text.matches("\\d{4}-\\d{2}-\\d{2}")
                                ? LocalDate.parse(text)
                                : parseInstant(text).atZone(ZoneOffset.UTC).toLocalDate();
                    }
                    throw new IllegalArgumentException("not a date");
                }
                case UUID -> {
                    // Only text is accepted; the IllegalArgumentException from UUID.fromString is
                    // reported with the parameter's name.
                    if (value instanceof String s) yield UUID.fromString(s.trim());
                    throw new IllegalArgumentException("not a UUID");
                }
            };
        } catch (IllegalArgumentException | ArithmeticException | DateTimeException failure) {
            // The message carries the exception's own text, e.g. "Parameter n must be INT64: not
            // an integer".
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Parameter " + p.name() + " must be " + p.type() + ": " + failure.getMessage());
        }
    }

    private static Instant parseInstant(String text) {
        try {
            // Instant.parse is tried first and OffsetDateTime second; when both fail, the
            // IllegalArgumentException lets coerce report it like any other bad value.
            return Instant.parse(text);
        } catch (DateTimeParseException first) {
            // An offset form (2024-01-01T12:00:00+02:00) is equally ISO-8601.
            try {
                return OffsetDateTime.parse(text).toInstant();
            } catch (DateTimeParseException second) {
                throw new IllegalArgumentException("not ISO-8601");
            }
        }
    }

    /**
     * Each branch matches a type coerce can produce. An Instant is bound as a Timestamp, LocalDate
     * and UUID go through setObject, and any other type is bound as its toString text.
     */
    private static void bind(PreparedStatement s, int index, Object value) throws SQLException {
        // Type-directed conversion already happened in coerce(); these are the
        // driver-native Java values, so bind them as their own type. Text
        // passes through unchanged: a value that merely looks like a number
        // stays text for a character column rather than becoming numeric.
        if (value == null) s.setObject(index, null);
        else if (value instanceof String v) s.setString(index, v);
        else if (value instanceof Long v) s.setLong(index, v);
        else if (value instanceof Double v) s.setDouble(index, v);
        else if (value instanceof Boolean v) s.setBoolean(index, v);
        else if (value instanceof Instant v) s.setTimestamp(index, Timestamp.from(v));
        else if (value instanceof LocalDate v) s.setObject(index, v);
        else if (value instanceof UUID v) s.setObject(index, v);
        else s.setString(index, value.toString());
    }

    /**
     * Converts a column value to a JSON-friendly form: integers widen to long,
     * decimals pass through, temporal values, bytes and UUIDs become text, and
     * non-finite doubles become their names.
     */
    static Object value(ResultSet rs, int column) throws SQLException {
        // The checks run in order and the first match wins. A Number of any class not listed is
        // returned unchanged near the end, and anything else is read again as text with getString.
        Object raw = rs.getObject(column);
        if (raw == null) return null;
        if (raw instanceof String || raw instanceof Boolean) return raw;
        if (raw instanceof BigDecimal || raw instanceof BigInteger) return raw;
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof Double || raw instanceof Float) {
            double d = ((Number) raw).doubleValue();
            // NaN and the infinities become their Double.toString names, "NaN" or "Infinity",
            // because JSON has no number for them.
            return Double.isFinite(d) ? d : Double.toString(d);
        }
        // Timestamps and offset date-times are rendered as UTC instants; java.sql.Date and Time
        // keep their own toString forms.
        if (raw instanceof Timestamp t) return t.toInstant().toString();
        if (raw instanceof OffsetDateTime o) return o.toInstant().toString();
        if (raw instanceof Instant i) return i.toString();
        if (raw instanceof Date || raw instanceof Time) return raw.toString();
        if (raw instanceof Temporal) return raw.toString();
        // Binary columns come back as standard Base64 text.
        if (raw instanceof byte[] b) return Base64.getEncoder().encodeToString(b);
        if (raw instanceof UUID u) return u.toString();
        if (raw instanceof Number n) return n;
        return rs.getString(column);
    }

    List<ResourceStatus> status(List<UUID> ids) {
        List<ResourceStatus> out = new ArrayList<>();
        // Each id is looked up as a datasource first, then as a query; ids that match neither are
        // dropped, so the list can be shorter than the input.
        for (UUID id : ids) {
            Datasource ds = datasources.get(id);
            if (ds != null) {
                out.add(datasourceStatus(id, ds));
                continue;
            }
            Query q = queries.get(id);
            if (q != null) out.add(queryStatus(id, q));
        }
        return out;
    }

    private static ResourceStatus datasourceStatus(UUID id, Datasource ds) {
        if (!ds.def().enabled()) {
            // A disabled datasource carries no message and no metrics.
            return new ResourceStatus(id, ResourceStatus.State.DISABLED, null, ds.since(), Map.of());
        }
        if (ds.pool() == null) {
            return new ResourceStatus(id, ResourceStatus.State.FAILED, ds.failure(), ds.since(), Map.of());
        }
        // A pool that reports a failure is DEGRADED rather than RUNNING.
        String failure = ds.pool().failure();
        // A pool with a failure is DEGRADED and passes that failure text as the message; both
        // states carry the pool's own metrics.
        return new ResourceStatus(id,
                failure == null ? ResourceStatus.State.RUNNING : ResourceStatus.State.DEGRADED,
                failure, ds.since(), ds.pool().metrics());
    }

    private ResourceStatus queryStatus(UUID id, Query q) {
        Stats s = q.stats();
        Map<String, Object> metrics = new TreeMap<>();
        long runs = s.runs.get();
        metrics.put("runs", runs);
        metrics.put("failures", s.failures.get());
        metrics.put("cacheHits", s.cacheHits.get());
        // The average covers successful runs only: totalMs 300 over 4 runs reports 75.0, and with
        // no runs it is 0.0 instead of a division by zero.
        metrics.put("avgDurationMs", runs == 0 ? 0.0 : (double) s.totalMs.get() / runs);
        if (s.lastRun != null) metrics.put("lastRunAt", s.lastRun);
        if (s.lastError != null) metrics.put("lastError", s.lastError);
        metrics.put("kind", q.def().kind().name());
        String message = null;
        ResourceStatus.State state;
        if (!q.def().enabled()) {
            state = ResourceStatus.State.DISABLED;
        } else {
            // A query with no usable datasource behind it can only ever fail,
            // so it is not reported RUNNING just because nothing was attempted.
            Datasource ds = datasources.get(q.def().datasourceId());
            if (ds == null || ds.pool() == null) {
                state = ResourceStatus.State.DEGRADED;
                // The datasource is why this query cannot run now, so its
                // reason is reported instead of the last statement error.
                message = ds == null ? "Datasource is missing"
                        : ds.failure() == null ? "Datasource is disabled" : ds.failure();
            } else if (s.lastError != null && !(s.connectionError && ds.pool().failure() == null)) {
                state = ResourceStatus.State.DEGRADED;
                message = s.lastError;
            } else {
                state = ResourceStatus.State.RUNNING;
            }
        }
        // metrics still includes lastError when the state is RUNNING.
        return new ResourceStatus(id, state, message, q.since(), metrics);
    }

    @Override
    public void close() {
        // Pools are closed outright rather than retired, and all three maps are emptied, so later
        // calls find no datasources or queries.
        for (Datasource ds : datasources.values()) {
            if (ds.pool() != null) ds.pool().close();
        }
        datasources.clear();
        queries.clear();
        cache.clear();
    }
}
