/*
 * Turns the text of one side of an alarm comparison into either a fixed literal or a compiled
 * program, and evaluates it against the current inputs. Operands are made through
 * literalOrCompile, compile or invalid. A compile failure becomes an invalid operand carrying the
 * first error message, so callers see problems through problem() and evaluate() rather than
 * through exceptions. Evaluation reads referenced inputs through a context that hands the program
 * a missing, bad-reference input for any path that has no value.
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

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** A comparison operand: a constant literal or a compiled expression. */
final class Operand {

    /** The input handed to an expression for a reference that has no value: missing, with bad-reference quality. */
    private static final Input NO_REFERENCE = new Input(
        new TypedValue(TypedValue.Kind.MISSING, null),
        Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, null, null), null);

    /** Where relative references resolve and which types a condition or pipeline expression reaches. */
    record Scope(String sourcePath, TypedValue.Kind sourceType,
                 Function<String, Optional<TypedValue.Kind>> referenceTypes,
                 Condition.Compiler compiler) {

        /**
         * Drops the last path segment: "a/b/tag" gives "a/b", and a path with no slash gives an
         * empty folder.
         */
        String folder() {
            int slash = sourcePath.lastIndexOf('/');
            return slash < 0 ? "" : sourcePath.substring(0, slash);
        }
    }

    /**
     * Set only for a literal, in which case program is null.
     */
    private final TypedValue constant;

    /**
     * Set only for a compiled expression, whose references are kept in the next field.
     */
    private final Program program;
    private final Set<String> references;
    /**
     * Non-null only for an invalid operand, and evaluate checks it first.
     */
    private final String problem;

    private Operand(TypedValue constant, Program program, Set<String> references,
                    String problem) {
        this.constant = constant;
        this.program = program;
        // Set.copyOf leaves the stored set unmodifiable, so references() can hand it out directly.
        this.references = Set.copyOf(references);
        this.problem = problem;
    }

    /** An operand that never evaluates and reports the given problem instead. */
    static Operand invalid(String problem) {
        return new Operand(null, null, Set.of(), problem);
    }

    /** A bare value is a literal; anything else compiles as an expression. */
    static Operand literalOrCompile(String text, Scope scope) {
        // Values.literal returns null when the text is not a bare value, and that text goes to the
        // compiler with no expected type.
        TypedValue literal = Values.literal(text);
        if (literal != null) return new Operand(literal, null, Set.of(), null);
        return compile(text, scope, null);
    }

    /** `expected` is the type the surrounding condition compares against, or null when there is none. */
    static Operand compile(String text, Scope scope, TypedValue.Kind expected) {
        CompileResult result;
        try {
            // The folder lets relative references resolve against the source's location, and the
            // expected type, when given, is passed through to the compiler.
            result = scope.compiler().compile(text, new CompileOptions(
                scope.folder(), scope.referenceTypes(), scope.sourceType(), expected));
        } catch (RuntimeException failure) {
            // An exception thrown while compiling is turned into a result from
            // Condition.Compiler.failed, so it takes the same path as a reported error below.
            result = Condition.Compiler.failed(failure.getMessage());
        }
        // Only the first error diagnostic becomes the problem, and a generic message is used when
        // there is none.
        if (!result.ok()) return invalid(firstError(result));
        Program program = result.program();
        // Copies the program's references into a mutable, ordered set so the self reference can be
        // removed.
        Set<String> refs = new LinkedHashSet<>(program.references());
        refs.remove(".");                          // "." never reaches for another source.
        return new Operand(null, program, refs, null);
    }

    private static String firstError(CompileResult result) {
        return result.diagnostics().stream()
            .filter(Diagnostic::error)
            .map(Diagnostic::message)
            .findFirst()
            .orElse("Expression failed");
    }

    /** The reason this operand never evaluates, or null when it evaluates normally. */
    String problem() { return problem; }

    /** A literal's value, or null when the operand is an expression. */
    TypedValue constant() { return constant; }

    /** The kind of value this operand produces (null for a literal). */
    TypedValue.Kind resultType() { return program == null ? null : program.resultType(); }

    Set<String> references() { return references; }

    Optional<Duration> pollInterval() {
        // Literals and invalid operands have no poll interval; an expression takes its interval
        // from its program.
        return program == null ? Optional.empty() : program.pollInterval();
    }

    /** Evaluates the operand. Returns the value, or null (setting {@code failure[0]} where there is a reason to report) when it is unusable. */
    TypedValue evaluate(Condition.Inputs inputs, Instant now, String[] failure) {
        // The checks run in this order: an invalid operand reports its problem, a literal returns
        // at once without touching the inputs, and only then is the program run.
        if (problem != null) { failure[0] = problem; return null; }
        if (constant != null) return constant;
        Result result;
        try {
            // A program that throws is reported with its message rather than propagated.
            result = program.evaluate(context(inputs, now));
        } catch (RuntimeException failed) {
            failure[0] = "Evaluation failed: " + failed.getMessage();
            return null;
        }
        // Example: an error whose quality is not bad, or whose quality is an expression error, is
        // reported in failure[0]; an error whose quality is bad for another reason, such as a
        // missing reference, returns null without a message.
        if (result.error() != null) {
            // A bad quality other than an expression error is missing data, not a broken
            // expression, and is not reported as a failure.
            if (result.quality().severity() != Quality.Severity.BAD
                    || result.quality().normalized() == QualityCode.BAD_EXPRESSION_ERROR) {
                failure[0] = result.error();
            }
            return null;
        }
        // A value the condition cannot judge counts as no value at all.
        if (Condition.unusable(new Input(result.value(), result.quality(), null))) return null;
        return result.value();
    }

    /**
     * The context is built for each call, so every lookup in one evaluation sees the same inputs
     * and the same now.
     */
    private static EvaluationContext context(Condition.Inputs inputs, Instant now) {
        return new EvaluationContext() {
            @Override
            public Input input(String path) {
                // The self path "." reads inputs.self(); any path without a value yields
                // NO_REFERENCE, so the program never receives a null input.
                if (path.equals("."))
                    return inputs.self() == null ? NO_REFERENCE : inputs.self();
                Input input = inputs.input(path);
                return input == null ? NO_REFERENCE : input;
            }

            @Override
            public Instant now() { return now; }
        };
    }
}
