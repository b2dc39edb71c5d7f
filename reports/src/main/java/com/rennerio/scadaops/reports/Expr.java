/*
 * Compiles authored expression text once per distinct text and evaluates it against a map of named
 * values. compile caches successful programs by their exact text. evaluate compiles, builds a
 * context from the scope and converts the result with Values.json, and truthy reads that result
 * leniently as true or false. typed converts scope values into inputs, and unknown paths read as a
 * missing value. diagnose reports compiler diagnostics without using the cache or throwing.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.EvaluationContext;
import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Authored expressions over the Reports scope: each text compiles once through the expression
 * language (cached), then evaluates against a scope of named values.
 */
final class Expr {

    /**
     * One shared quality, given to every path found in scope and to now.
     */
    private static final Quality GOOD = Quality.of(QualityCode.GOOD, null, null);

    /** Input for a path not in scope: a missing value with BAD_REFERENCE_NOT_FOUND quality. */
    private static final Input NOT_FOUND =
            new Input(new TypedValue(TypedValue.Kind.MISSING, null),
                    Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, null, null), null);

    /**
     * Keyed by the expression text alone, not the owner. This works because compile options never
     * depend on the scope. Concurrent callers may compile the same text twice, and the last put is
     * kept.
     */
    private final Map<String, Program> programs = new ConcurrentHashMap<>();
    private final List<FunctionType> functions;

    Expr(List<FunctionType> functions) {
        // Keeps a copy of the function list, so later changes to the caller's list do not alter
        // compilation.
        this.functions = List.copyOf(functions);
    }

    /**
     * The compiler's diagnostics for an expression; a compiler exception becomes a single error
     * diagnostic.
     */
    static List<Diagnostic> diagnose(String expression, List<FunctionType> functions) {
        try {
            return ExpressionLanguage.compile(expression, options(functions)).diagnostics();
        } catch (RuntimeException failure) {
            // The error is placed at position 0,0. A null exception message becomes the text
            // "null".
            return List.of(new Diagnostic(0, 0, true, String.valueOf(failure.getMessage())));
        }
    }

    /** Compile options: every path types as MISSING, with the given functions available. */
    private static CompileOptions options(List<FunctionType> functions) {
        // Because every path types as MISSING, the same text always compiles the same way whatever
        // the scope, which is what lets compile cache by text.
        return new CompileOptions(
                "",
                name -> Optional.of(TypedValue.Kind.MISSING),
                null, null, name -> Optional.empty(), null)
                .withFunctions(functions);
    }

    /** Compile an authored expression, naming its owner when the text does not compile. */
    Program compile(String expression, String owner) {
        Program cached = programs.get(expression);
        // A cache hit skips compilation entirely, even when the owner differs.
        if (cached != null) return cached;
        CompileResult compiled;
        try {
            compiled = ExpressionLanguage.compile(expression, options(functions));
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, owner + ": " + failure.getMessage());
        }
        if (!compiled.ok()) {
            // Only the first error diagnostic is reported. The fallback text covers a failed
            // compile that has no error diagnostic.
            String first = compiled.diagnostics().stream()
                    .filter(Diagnostic::error).map(Diagnostic::message).findFirst()
                    .orElse("Expression failed");
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    owner + " does not compile: " + first);
        }
        // Only successful programs are cached. A failing text is recompiled, and fails again, on
        // every call.
        programs.put(expression, compiled.program());
        return compiled.program();
    }

    /** Evaluate against the bound scope; an evaluation error throws. */
    Object evaluate(String expression, String owner, Map<String, Object> scope, Instant now) {
        Program program = compile(expression, owner);
        Result result;
        try {
            // Runtime exceptions from evaluation are rewrapped with the owner, just as compile
            // does.
            result = program.evaluate(context(scope, now));
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, owner + ": " + failure.getMessage());
        }
        if (result.error() != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, owner + ": " + result.error());
        }
        // The result is converted to the plain value form used by scopes before it is returned.
        return Values.json(result.value());
    }

    /** A condition's truth: boolean as-is, numeric by sign, text by emptiness/"false"; a
     *  formula that cannot be evaluated is false. */
    boolean truthy(String expression, String owner, Map<String, Object> scope, Instant now) {
        Object value;
        try {
            // Any Failure, from compiling or evaluating, reads as false. For example, 0 is false,
            // "FALSE" is false and "no" is true.
            value = evaluate(expression, owner, scope, now);
            if (value instanceof Boolean b) return b;
            if (value instanceof BigDecimal d) return d.signum() != 0;
            if (value instanceof String s) return !s.isEmpty() && !s.equalsIgnoreCase("false");
        } catch (Failure failure) {
            return false;
        }
        // Any other non-null value is true; null is false.
        return value != null;
    }

    /** A derived value as text: numbers plainly (no {@code 100E+2}), the rest as rendered. */
    static String text(Object value) {
        if (value == null) return "";
        // For example, 1.500 becomes "1.5" and 1E+2 becomes "100".
        if (value instanceof BigDecimal d) return d.stripTrailingZeros().toPlainString();
        return value.toString();
    }

    /** The bound scope as an evaluation context: paths not in scope read as NOT_FOUND, except
     *  {@code now}, which reads as the given instant. */
    private static EvaluationContext context(Map<String, Object> scope, Instant now) {
        return new EvaluationContext() {
            @Override public Input input(String path) {
                // containsKey is checked first, so a scope entry named now overrides the given
                // instant.
                if (!scope.containsKey(path)) {
                    if (path.equals("now")) {
                        return new Input(new TypedValue(TypedValue.Kind.TIMESTAMP, now), GOOD, null);
                    }
                    return NOT_FOUND;
                }
                // A key that is present but null becomes a NULL input, not NOT_FOUND.
                return new Input(typed(scope.get(path)), GOOD, null);
            }

            @Override public Instant now() {
                return now;
            }
        };
    }

    /** A scope value as typed expression input: whole BigDecimals of up to 18 digits as INT64,
     *  other numbers as FLOAT64, ISO-8601 UTC strings as TIMESTAMP, other strings as STRING, and
     *  anything else as its JSON text. */
    static TypedValue typed(Object value) {
        if (value == null) return new TypedValue(TypedValue.Kind.NULL, null);
        if (value instanceof Boolean b) return new TypedValue(TypedValue.Kind.BOOLEAN, b);
        if (value instanceof BigDecimal d) {
            // 42 becomes INT64, and so does 1E+3, whose scale is -3, as 1000. 12.5 becomes
            // FLOAT64. Eighteen digits always fit a long, so a 19-digit value becomes FLOAT64.
            if (d.scale() <= 0 && (long) d.precision() - d.scale() <= 18) {
                return new TypedValue(TypedValue.Kind.INT64, d.toBigInteger());
            }
            return new TypedValue(TypedValue.Kind.FLOAT64, d.doubleValue());
        }
        if (value instanceof Number n) return new TypedValue(TypedValue.Kind.FLOAT64, n.doubleValue());
        if (value instanceof Instant i) return new TypedValue(TypedValue.Kind.TIMESTAMP, i);
        if (value instanceof String s) {
            // Instants travel as strings; recognize the ISO-8601 UTC shape.
            if (s.length() >= 20 && s.charAt(4) == '-' && s.endsWith("Z")) {
                try { return new TypedValue(TypedValue.Kind.TIMESTAMP, Instant.parse(s)); }
                catch (RuntimeException ignore) {
                    // not a timestamp — a string after all
                }
            }
            return new TypedValue(TypedValue.Kind.STRING, s);
        }
        // Other objects, such as maps or lists, become STRING inputs holding their JSON text.
        return new TypedValue(TypedValue.Kind.STRING, Json.render(value));
    }
}
