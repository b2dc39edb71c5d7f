package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.math.BigDecimal;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Runs <em>query tags</em>: each parameter expression is evaluated against the tag's inputs, then
 * the named, parameterized query is executed through the SQL service on the executor. Result
 * coercion and parameter marshaling are pure static methods.
 */
final class QueryTags {

    private static final System.Logger LOG = System.getLogger(QueryTags.class.getName());

    private final Supplier<Optional<ServiceHandle<SqlService>>> finder;
    private final Supplier<Invocation> invocations;
    private final Executor executor;

    /**
     * Compiled parameter expressions, keyed by {@code folder NUL params}. When a parameter failed
     * to compile, {@code compiled} is empty and {@code code} and {@code error} describe the failure.
     */
    record Params(String key, Map<String, Evaluations.Compiled> compiled, QualityCode code, String error) {
        List<TagState> inputs() {
            return compiled.values().stream().flatMap(compiled -> compiled.inputs().stream())
                    .filter(Objects::nonNull).distinct().toList();
        }
    }

    record Job(UUID tagId, UUID queryId, Map<String, Object> params,
               TypedValue.Kind type, TypedValue.Kind elementType) {
    }

    record Outcome(TypedValue value, Quality quality, boolean failed, long nanos) {
    }

    interface Sink {
        void outcome(Job job, Outcome outcome);
    }

    QueryTags(Supplier<Optional<ServiceHandle<SqlService>>> finder,
              Supplier<Invocation> invocations, Executor executor) {
        this.finder = finder;
        this.invocations = invocations;
        this.executor = executor;
    }

    /**
     * Compiles a query tag's parameter expressions once, so {@link #prepare} only evaluates. A bad
     * parameter expression yields params carrying its quality code and error.
     */
    static Params compile(ExpressionEngine engine, TagDef.QuerySource query, String folder,
                          Evaluations.Resolver namespace) {
        String key = folder + "\u0000" + query.params();
        Map<String, Evaluations.Compiled> compiled = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : query.params().entrySet()) {
            Evaluations.Compiled program = Evaluations.compile(engine, entry.getValue(), folder, namespace, null);
            if (!program.ok()) {
                return new Params(key, Map.of(), program.code(),
                        "Query parameter " + entry.getKey() + ": " + program.error());
            }
            compiled.put(entry.getKey(), program);
        }
        return new Params(key, compiled, null, null);
    }

    /**
     * Evaluates a pre-compiled query tag's parameters against its inputs and returns a {@link Job}
     * for {@link #run}, or an {@link Outcome} when a parameter cannot be evaluated, which is
     * reported without a database call.
     */
    static Object prepare(TagState state, TagDef.QuerySource query, Clock clock) {
        Params params = state.params;
        if (params == null) {
            return failure(QualityCode.BAD_CONFIGURATION, "Not compiled");
        }
        if (params.code() != null) {
            return failure(params.code(), params.error());
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Evaluations.Compiled> entry : params.compiled().entrySet()) {
            Evaluations.Compiled compiled = entry.getValue();
            Result result = compiled.program().evaluate(
                    Evaluations.context(compiled.program(), compiled.inputs(), clock));
            if (result.error() != null || result.value().type() == TypedValue.Kind.MISSING) {
                QualityCode code = result.quality().normalized();
                if (code.severity() == Quality.Severity.GOOD) {
                    code = QualityCode.BAD_EXPRESSION_ERROR;
                }
                String why = result.error() != null ? result.error() : result.quality().diagnostic();
                return failure(code, "Query parameter " + entry.getKey() + (why == null ? "" : ": " + why));
            }
            values.put(entry.getKey(), argument(result.value()));
        }
        return new Job(state.id, query.queryId(), values, state.type, state.def.elementType());
    }

    private static Outcome failure(QualityCode code, String diagnostic) {
        return new Outcome(null, Quality.of(code, diagnostic, null), true, 0);
    }

    static Object argument(TypedValue value) {
        return switch (value.type()) {
            case NULL, MISSING -> null;
            case BOOLEAN -> value.data();
            case STRING, ENUM -> value.data();
            default -> {
                BigDecimal number = Values.isNumeric(value.type()) ? Values.number(value) : null;
                yield number != null ? number : Values.text(value);
            }
        };
    }

    void run(Job job, Sink sink) {
        executor.execute(() -> sink.outcome(job, call(job)));
    }

    private Outcome call(Job job) {
        long start = System.nanoTime();
        Optional<ServiceHandle<SqlService>> handle;
        try {
            handle = finder.get();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.DEBUG, "SQL service lookup failed", ex);
            handle = Optional.empty();
        }
        if (handle.isEmpty()) {
            return failure(QualityCode.BAD_NOT_CONNECTED, "The SQL module is not running");
        }
        try {
            Invocation invocation = invocations.get();
            SqlService.QueryResult result = handle.get().call(invocation,
                    sql -> sql.run(invocation, job.queryId(), job.params()));
            return value(result, job.type(), job.elementType(), System.nanoTime() - start);
        } catch (Failure failure) {
            return new Outcome(null, Quality.of(code(failure.code()), failure.getMessage(), null),
                    true, System.nanoTime() - start);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Query tag " + job.tagId() + " failed", ex);
            return new Outcome(null, Quality.of(QualityCode.BAD, "Query failed", null),
                    true, System.nanoTime() - start);
        }
    }

    /** Converts a query result to a value for a STRUCT (first row as the object) or ARRAY (a column). */
    static Outcome value(SqlService.QueryResult result, TypedValue.Kind type,
                         TypedValue.Kind elementType, long nanos) {
        return switch (type) {
            case STRUCT -> document(result, nanos);
            case ARRAY -> column(result, elementType, nanos);
            default -> value(result, type, nanos);
        };
    }

    /** The first row as a STRUCT; each column is converted to its natural kind. */
    static Outcome document(SqlService.QueryResult result, long nanos) {
        if (result.rows().isEmpty()) {
            return noRows(nanos);
        }
        List<Object> row = result.rows().get(0);
        Map<String, TypedValue> fields = new LinkedHashMap<>();
        for (int i = 0; i < row.size() && i < result.columns().size(); i++) {
            fields.putIfAbsent(result.columns().get(i).name(), natural(row.get(i)));
        }
        return good(new TypedValue(TypedValue.Kind.STRUCT, fields), nanos);
    }

    /** Every row's first column gathered as a typed array; an array past the size limit fails the query. */
    static Outcome column(SqlService.QueryResult result, TypedValue.Kind elementType, long nanos) {
        List<TypedValue> items = new ArrayList<>(result.rows().size());
        for (List<Object> row : result.rows()) {
            TypedValue item = convert(row.isEmpty() ? null : row.get(0), elementType);
            if (item == null) {
                return mismatch("ARRAY of " + elementType, nanos);
            }
            items.add(item);
        }
        try {
            return good(new TypedValue(TypedValue.Kind.ARRAY, items), nanos);
        } catch (IllegalArgumentException oversize) {
            // The gather passed the array size limit — fail the tag, never truncate.
            return mismatch("ARRAY of " + elementType + " within the size limit", nanos);
        }
    }

    /** A SQL cell's natural value: null, boolean, integral number as INT64, any other number as
     *  FLOAT64, anything else as a string. */
    static TypedValue natural(Object cell) {
        if (cell == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        if (cell instanceof Boolean b) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, b);
        }
        if (cell instanceof Number n) {
            if (!Double.isFinite(n.doubleValue())) {
                return new TypedValue(TypedValue.Kind.FLOAT64, n.doubleValue());
            }
            BigDecimal number = new BigDecimal(n.toString());
            TypedValue integer = Values.fromNumber(number, TypedValue.Kind.INT64, true);
            return integer != null ? integer : new TypedValue(TypedValue.Kind.FLOAT64, n.doubleValue());
        }
        return new TypedValue(TypedValue.Kind.STRING, cell.toString());
    }

    private static Outcome good(TypedValue value, long nanos) {
        return new Outcome(value, Quality.of(QualityCode.GOOD, null, null), false, nanos);
    }

    private static Outcome noRows(long nanos) {
        return new Outcome(new TypedValue(TypedValue.Kind.NULL, null),
                Quality.of(QualityCode.UNCERTAIN, "The query returned no rows", null), false, nanos);
    }

    private static Outcome mismatch(String what, long nanos) {
        return new Outcome(null, Quality.of(QualityCode.BAD_TYPE_MISMATCH,
                "The query value is not a " + what, null), true, nanos);
    }

    /** Scalar: first row's first column (or the scalar field); no rows is Uncertain, mismatch is Bad. */
    static Outcome value(SqlService.QueryResult result, TypedValue.Kind type, long nanos) {
        Object cell;
        if (!result.rows().isEmpty() && !result.rows().get(0).isEmpty()) {
            cell = result.rows().get(0).get(0);
        } else if (result.scalar() != null) {
            cell = result.scalar();
        } else {
            return new Outcome(new TypedValue(TypedValue.Kind.NULL, null),
                    Quality.of(QualityCode.UNCERTAIN, "The query returned no rows", null), false, nanos);
        }
        TypedValue value = convert(cell, type);
        if (value == null) {
            return new Outcome(null, Quality.of(QualityCode.BAD_TYPE_MISMATCH,
                    "The query value is not a " + type, null), true, nanos);
        }
        return new Outcome(value, Quality.of(QualityCode.GOOD, null, null), false, nanos);
    }

    static TypedValue convert(Object cell, TypedValue.Kind type) {
        if (cell == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        TypedValue raw;
        if (cell instanceof Boolean b) {
            raw = new TypedValue(TypedValue.Kind.BOOLEAN, b);
        } else if (cell instanceof Number n) {
            try {
                return Values.fromNumber(new BigDecimal(n.toString()), type, false);
            } catch (NumberFormatException ex) {
                return null;   // non-finite floats
            }
        } else {
            raw = new TypedValue(TypedValue.Kind.STRING, cell.toString());
        }
        return Values.coerce(raw, type, false);
    }

    static QualityCode code(Failure.Code code) {
        return switch (code) {
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case UNAVAILABLE -> QualityCode.BAD_NOT_CONNECTED;
            case NOT_FOUND -> QualityCode.BAD_REFERENCE_NOT_FOUND;
            case PERMISSION_DENIED -> QualityCode.BAD_ACCESS_DENIED;
            case INVALID_CONFIGURATION, UNSUPPORTED -> QualityCode.BAD_CONFIGURATION;
            default -> QualityCode.BAD;
        };
    }
}
