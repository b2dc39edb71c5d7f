/*
 * Defines the contract for a SQL service that runs saved queries by identifier, groups calls into
 * a transaction, resolves names, tests queries, runs reports, previews statements and lists
 * execution history. The nested records check their arguments in compact constructors and copy
 * their collections, so a value passed across the interface cannot be changed afterwards through
 * the record. Preview, check and executions throw an UNSUPPORTED Failure unless an implementation
 * overrides them, and commandsSettled returns 0 by default.
 */
package com.rennerio.scadaops.sdk.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * SQL service: runs saved queries by identifier with named parameters, runs reports,
 * previews statements and reports execution history.
 */
public interface SqlService {

    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/sql");
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.sql/service");
    NamespacedId QUERY = new NamespacedId("com.rennerio.scadaops/sql.query");
    NamespacedId UPDATE = new NamespacedId("com.rennerio.scadaops/sql.update");
    /**
     * Interface fields are implicitly public static final, so implementations and callers share
     * these limits.
     */
    int MAX_ROWS = 10_000;
    int MAX_PARAMS = 64;
    int MAX_TRANSACTION_CALLS = 100;

    /**
     * One (column, type) descriptor; {@code type} is a type name as a string.
     */
    record Column(String name, String type) {
        public Column {
            Objects.requireNonNull(name);
            Objects.requireNonNull(type);
        }
    }

    /**
     * Result of a query run. Holds at most {@link #MAX_ROWS} rows.
     */
    record QueryResult(String kind, List<Column> columns, List<List<Object>> rows, Integer affected, Object scalar,
            boolean cached, long durationMs) {
        /**
         * List.copyOf throws NullPointerException for a null list or a null element, but it copies
         * only the outer list, so each row's inner list is kept as given. affected and scalar may
         * be null.
         */
        public QueryResult {
            Objects.requireNonNull(kind);
            columns = List.copyOf(columns);
            rows = List.copyOf(rows);
            // The count is checked after copying, so exactly 10,000 rows are accepted and 10,001
            // are rejected.
            if (rows.size() > MAX_ROWS) throw new IllegalArgumentException("Too many rows");
        }
    }

    record Call(UUID queryId, Map<String, Object> params) {
        public Call {
            Objects.requireNonNull(queryId);
            // A null map becomes an empty one. Map.copyOf rejects null keys and null values, so a
            // parameter bound to null throws NullPointerException here. The copy does not keep the
            // caller's iteration order.
            params = params == null ? Map.of() : Map.copyOf(params);
        }
    }

    /** Result receipt for an on-demand report run */
    record ReportReceipt(UUID reportId, UUID runId, Instant startedAt, Instant finishedAt, int rows, long bytes,
            String destination, boolean succeeded, String error) {
        /**
         * Only the two identifiers are required; the timestamps, destination and error may be
         * null.
         */
        public ReportReceipt {
            Objects.requireNonNull(reportId);
            Objects.requireNonNull(runId);
        }
    }

    /** A validated preview request: a statement, its parameters, a row limit and a timeout */
    record PreviewRequest(UUID datasourceId, String sql, Map<String, Object> params, int maxRows, long timeoutMs) {
        public PreviewRequest {
            Objects.requireNonNull(datasourceId);
            Objects.requireNonNull(sql);
            // A blank or whitespace-only statement fails, as does one longer than 65,536
            // characters.
            if (sql.isBlank() || sql.length() > MAX_PREVIEW_SQL) {
                throw new IllegalArgumentException("sql must be 1 to " + MAX_PREVIEW_SQL + " characters");
            }
            if (maxRows < 1 || maxRows > MAX_PREVIEW_ROWS) {
                throw new IllegalArgumentException("maxRows must be 1 to " + MAX_PREVIEW_ROWS);
            }
            // The bounds are inclusive: 100 and 30,000 ms pass, while 99 or 30,001 throws.
            if (timeoutMs < 100 || timeoutMs > MAX_PREVIEW_TIMEOUT_MS) {
                throw new IllegalArgumentException("timeoutMs must be 100 to " + MAX_PREVIEW_TIMEOUT_MS);
            }
            // Unlike Call, this copy keeps insertion order and allows null values. The
            // unmodifiable wrapper stops changes through the record, and the copy detaches it from
            // the caller's map. It runs last, so only a request that passes validation gets a
            // copy.
            params = params == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }
    }

    /** Preview rows; truncated is a flag, not payload */
    record PreviewResult(List<Column> columns, List<List<Object>> rows, boolean truncated, long durationMs) {
        /**
         * No row limit is checked here. A row count above MAX_PREVIEW_ROWS is not rejected by this
         * constructor.
         */
        public PreviewResult {
            columns = List.copyOf(columns);
            rows = List.copyOf(rows);
        }
    }

    /**
     * Runs a saved query and returns its result as a {@link QueryResult}.
     *
     * @param invocation the caller's invocation context
     * @param queryId    the saved query's identifier
     * @param params     the named parameters bound into the query
     * @return the query result
     */
    QueryResult run(Invocation invocation, UUID queryId, Map<String, Object> params);

    List<QueryResult> transaction(Invocation invocation, List<Call> calls);

    /** Resolves a name to an identifier, or empty if not found. */
    Optional<UUID> resolve(Invocation invocation, UUID queryId, String name);

    void test(Invocation invocation, UUID queryId);

    // -- On-demand reports ------------------------------------------------------------------

    ReportReceipt runReport(Invocation invocation, UUID reportId);

    // -- Preview ----------------------------------------------------------------------------

    /** Refusal code: the mutation was not previewed. */
    String MUTATION_NOT_PREVIEWED = "MUTATION_NOT_PREVIEWED";
    /** Preview row limit; smaller than {@link #MAX_ROWS}. */
    int MAX_PREVIEW_ROWS = 1000;
    long MAX_PREVIEW_TIMEOUT_MS = 30_000L;
    /**
     * 64 × 1024 = 65,536 characters, the upper bound checked in PreviewRequest.
     */
    int MAX_PREVIEW_SQL = 64 * 1024;
    int MAX_EXECUTIONS = 50;

    /**
     * Runs a preview of the request's statement. Unsupported unless overridden.
     */
    default PreviewResult preview(Invocation invocation, PreviewRequest request) {
        // An implementation must override this method to support preview; the default always
        // throws.
        throw new Failure(Failure.Code.UNSUPPORTED, "Preview is not supported");
    }

    /** Checks a saved query with its parameters. Unsupported unless overridden. */
    default String check(Invocation invocation, UUID queryId, Map<String, Object> params) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Check is not supported");
    }

    // -- Execution history ------------------------------------------------------------------

    /** Outcome of the database transaction. */
    enum DbOutcome {
        COMMITTED,
        ROLLED_BACK,
        FAILED,
        SKIPPED
    }

    /** Device effect of the executed commands. */
    enum DeviceOutcome {
        NONE,
        CONFIRMED,
        ACCEPTED,
        INDETERMINATE,
        REJECTED
    }

    /** History row for one execution. */
    record GroupExecution(UUID id, Instant at, DbOutcome db, DeviceOutcome device, List<UUID> commandIds,
            List<UUID> pendingCommandIds, String error) {
        /**
         * The four scalar fields must be non-null. Both identifier lists go through List.copyOf,
         * so a null list or a null identifier throws NullPointerException.
         */
        public GroupExecution {
            Objects.requireNonNull(id);
            Objects.requireNonNull(at);
            Objects.requireNonNull(db);
            Objects.requireNonNull(device);
            commandIds = List.copyOf(commandIds);
            pendingCommandIds = List.copyOf(pendingCommandIds);
        }
    }

    /**
     * By default this fails with UNSUPPORTED, the same as preview and check.
     */
    default List<GroupExecution> executions(Invocation invocation, UUID groupId) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Executions are not supported");
    }

    /** Reports whether commands took effect; returns 0 unless overridden. */
    default int commandsSettled(Invocation invocation, Map<UUID, Boolean> tookEffect) {
        // The default never reads tookEffect and reports zero settled commands.
        return 0;
    }
}
