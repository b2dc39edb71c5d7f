/*
 * Compiles condition text with the platform expression language and evaluates it against chart
 * variables first and a tag lookup second. compile caches successful programs per instance, keyed
 * by exact text, and evaluate and referencesOf reuse them; the static diagnose and references
 * compile afresh on every call. compile reports problems as invalid-configuration Failures, while
 * evaluate turns those and evaluation errors into an Outcome with an error message instead of
 * throwing. Outcome.truthy reduces a successful value to a boolean.
 */
package com.rennerio.scadaops.workflows;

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
import java.math.BigInteger;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Compiles and evaluates the chart's conditions with the platform expression
 * language. Compiled programs are cached by text.
 */
final class Conditions {

    /**
     * Quality attached to every variable or tag value that resolves.
     */
    private static final Quality GOOD = Quality.of(QualityCode.GOOD, null, null);

    // The input for a path that is neither a variable nor a tag.
    private static final Input NOT_FOUND =
        new Input(new TypedValue(TypedValue.Kind.MISSING, null),
            Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, null, null), null);

    /**
     * evaluate always sets exactly one side: a value with a null error on success, or a null value
     * with a message.
     */
    record Outcome(TypedValue value, /** Null when the condition evaluated. */ String error) {

        boolean ok() {
            return error == null;
        }

        /** Truthiness for BOOLEAN; empty/zero/'false' for other scalars. */
        boolean truthy() {
            // A failed evaluation counts as false. Examples: STRING "" or "False" is false, "no"
            // is true; FLOAT64 -0.0 is false because -0.0 != 0.0 is false; DECIMAL 0.00 is false
            // by signum; kinds not listed, such as TIMESTAMP, are always true.
            if (!ok() || value == null) {
                return false;
            }
            return switch (value.type()) {
                case BOOLEAN -> (boolean) value.data();
                case STRING, ENUM -> !((String) value.data()).isEmpty()
                    && !"false".equalsIgnoreCase((String) value.data());
                case MISSING, NULL -> false;
                case FLOAT32, FLOAT64 -> ((Number) value.data()).doubleValue() != 0.0;
                case DECIMAL -> ((BigDecimal) value.data()).signum() != 0;
                case INT8, UINT8, INT16, UINT16, INT32, UINT32,
                    INT64, UINT64, DURATION -> ((BigInteger) value.data()).signum() != 0;
                default -> true;
            };
        }
    }

    /**
     * Keyed by text alone, which is enough because the function list is fixed per instance; shown
     * code only adds entries and never removes them.
     */
    private final Map<String, Program> programs = new ConcurrentHashMap<>();
    private final List<FunctionType> functions;

    Conditions(List<FunctionType> functions) {
        this.functions = List.copyOf(functions);
    }

    /** Compiles (cached) or fails with an invalid-configuration failure. */
    Program compile(String text, String what) {
        // The get-then-put is not atomic, so two threads may compile the same text at once and the
        // later put replaces an equivalent program.
        var cached = programs.get(text);
        if (cached != null) {
            return cached;
        }
        CompileResult result;
        try {
            result = ExpressionLanguage.compile(text, options(functions));
        } catch (RuntimeException e) {
            // A compiler failure is reported as a configuration failure.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "The expression of " + what + " does not compile: " + e.getMessage());
        }
        // Reports the first diagnostic marked as an error, or "Expression failed" when none is.
        // Failed compilations are not cached, so they are compiled again on every call.
        if (!result.ok()) {
            var message = result.diagnostics().stream().filter(Diagnostic::error)
                .map(Diagnostic::message).findFirst().orElse("Expression failed");
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "The expression of " + what + " does not compile: " + message);
        }
        programs.put(text, result.program());
        return result.program();
    }

    /**
     * The non-cached compile for diagnostics: a compiler failure degrades to
     * one error diagnostic instead of escaping.
     */
    static List<Diagnostic> diagnose(String text, List<FunctionType> functions) {
        // Returns every diagnostic, not only errors; String.valueOf turns a null exception message
        // into "null".
        try {
            return ExpressionLanguage.compile(text, options(functions)).diagnostics();
        } catch (RuntimeException e) {
            return List.of(new Diagnostic(0, 0, true, String.valueOf(e.getMessage())));
        }
    }

    /** The non-cached cell references of {@code text}; none when it does not compile. */
    static List<String> references(String text, List<FunctionType> functions) {
        // A failed compile leaves a null program, which yields an empty list.
        try {
            var result = ExpressionLanguage.compile(text, options(functions));
            return result.program() == null ? List.of() : result.program().references();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * The cell references of {@code text}; an expression that does not
     * compile has none.
     */
    List<String> referencesOf(String text) {
        // Uses the cached compile, so asking for references also caches a compiled program; the
        // "references" label only appears in the discarded failure message.
        try {
            return compile(text, "references").references();
        } catch (Failure e) {
            return List.of();
        }
    }

    private static CompileOptions options(List<FunctionType> functions) {
        // The first path lookup reports every path as MISSING kind and the second reports nothing,
        // so compiling never depends on which variables or tags exist.
        return new CompileOptions("", path -> Optional.of(TypedValue.Kind.MISSING),
            null, null, path -> Optional.empty(), null)
            .withFunctions(functions);
    }

    /**
     * Evaluates against variables first, tags second. A tag lookup failure
     * becomes a bad-quality input rather than aborting the evaluation.
     */
    Outcome evaluate(String text, String what, Map<String, TypedValue> variables,
                     Function<String, TypedValue> tags, Instant now) {
        // Never throws for compile or evaluation problems: a Failure from compile, a
        // RuntimeException from the program and a Result error all become an Outcome with a null
        // value.
        Program program;
        try {
            program = compile(text, what);
        } catch (Failure e) {
            return new Outcome(null, e.getMessage());
        }
        Result result;
        try {
            result = program.evaluate(context(variables, tags, now));
        } catch (RuntimeException e) {
            return new Outcome(null, "Evaluation failed: " + e.getMessage());
        }
        if (result.error() != null) {
            return new Outcome(null, result.error());
        }
        return new Outcome(result.value(), null);
    }

    private static EvaluationContext context(Map<String, TypedValue> variables,
                                             Function<String, TypedValue> tags,
                                             Instant now) {
        return new EvaluationContext() {
            @Override
            public Input input(String path) {
                // Variables shadow tags: a path that names a variable never reaches the tag
                // lookup.
                var variable = variables.get(path);
                if (variable != null) {
                    return new Input(variable, GOOD, null);
                }
                // A null tag function means only variables resolve, and a null value from the tag
                // function is also treated as not found.
                if (tags == null) {
                    return NOT_FOUND;
                }
                try {
                    var value = tags.apply(path);
                    return value == null ? NOT_FOUND : new Input(value, GOOD, null);
                } catch (Failure e) {
                    return new Input(new TypedValue(TypedValue.Kind.MISSING, null),
                        Quality.of(
                            e.code() == Failure.Code.NOT_FOUND
                                ? QualityCode.BAD_REFERENCE_NOT_FOUND
                                : QualityCode.BAD_NOT_CONNECTED, null, null),
                        null);
                }
            }

            @Override
            public Instant now() {
                return now;
            }
        };
    }
}
