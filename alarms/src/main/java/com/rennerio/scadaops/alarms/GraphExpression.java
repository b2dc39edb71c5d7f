/*
 * Holds a compiled expression program so it is compiled once and then evaluated many times against
 * property maps. compile turns both kinds of compiler failure, thrown and reported, into a
 * Json.invalid error that names the expression's owner. evaluate builds a fresh EvaluationContext
 * for each call. That context serves inputs from the given map and time from the given instant.
 * Every runtime failure comes back as an Outcome carrying an error string, so evaluate itself
 * never throws for these failures.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.EvaluationContext;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/** A compiled graph expression, evaluated against a map of properties. */
final class GraphExpression {

    /** Input quality for a property that has a value. */
    private static final Quality GOOD = Quality.of(QualityCode.GOOD, null, null);

    /** Input for a property that has no value. */
    private static final Input NOT_FOUND =
        new Input(
            new TypedValue(TypedValue.Kind.MISSING, null),
            Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, null, null),
            null);

    /** The outcome of one evaluation, detached from the engine's result model. */
    record Outcome(TypedValue value, String error) {
        /**
         * An error Outcome always has a null value. A successful one carries whatever value the
         * program returned.
         */
        boolean ok() {
            return error == null;
        }
    }

    private final Program program;

    private GraphExpression(Program program) {
        this.program = program;
    }

    /**
     * Compiles {@code text}; an expression that does not compile is rejected through
     * {@link Json#invalid}.
     */
    static GraphExpression compile(String text, Condition.Compiler compiler, String what) {
        CompileResult result;
        try {
            result = compiler.compile(text, options());
        } catch (RuntimeException e) {
            // A thrown exception is folded into a failed result, so thrown failures and reported
            // failures share the message path below.
            result = Condition.Compiler.failed(e.getMessage());
        }
        if (result.ok()) {
            return new GraphExpression(result.program());
        }
        // Only the first diagnostic flagged as an error is reported. Warnings are skipped. When no
        // error diagnostic exists, the fixed text "Expression failed" is used instead.
        String detail =
            result.diagnostics().stream()
                .filter(Diagnostic::error)
                .map(Diagnostic::message)
                .findFirst()
                .orElse("Expression failed");
        throw Json.invalid("The expression of " + what + " does not compile: " + detail);
    }

    /** Compile options for a graph expression: every property resolves as missing upfront. */
    private static CompileOptions options() {
        return new CompileOptions("", path -> Optional.of(TypedValue.Kind.MISSING), null, null);
    }

    /** Evaluates against {@code properties}. Runtime failures become an {@link Outcome}. */
    Outcome evaluate(Map<String, TypedValue> properties, Instant now) {
        Result result;
        try {
            result = program.evaluate(context(properties, now));
        } catch (RuntimeException e) {
            // Any RuntimeException from the program becomes an error Outcome with the prefix
            // "Evaluation failed: ". A null exception message shows up as the word "null".
            return new Outcome(null, "Evaluation failed: " + e.getMessage());
        }
        // An error reported inside the result is passed through unchanged, without the prefix used
        // for thrown failures.
        if (result.error() != null) {
            return new Outcome(null, result.error());
        }
        return new Outcome(result.value(), null);
    }

    private static EvaluationContext context(Map<String, TypedValue> properties, Instant now) {
        return new EvaluationContext() {
            @Override
            public Input input(String path) {
                TypedValue value = properties.get(path);
                // A key missing from the map, or mapped to null, yields the shared NOT_FOUND
                // input, which has MISSING kind and BAD_REFERENCE_NOT_FOUND quality. A value that
                // is present always gets GOOD quality.
                return value == null ? NOT_FOUND : new Input(value, GOOD, null);
            }

            @Override
            public Instant now() {
                // The instant is fixed for the whole call, so every time lookup during one
                // evaluation sees the same now.
                return now;
            }
        };
    }
}
