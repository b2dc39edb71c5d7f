/*
 * Holds the compile and evaluation helpers for tag expressions. compile asks a Resolver for each
 * reference's type and collects the paths it cannot type, which turns a failed compile into either
 * "reference not found" or an expression error. On success, Compiled pairs the program with input
 * nodes in the same order as its references. context then looks up each input by its reference
 * index, and input turns a node into a value with a BAD quality when the node is unresolved or
 * unread. culprit finds which input carries a given quality code.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.EvaluationContext;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Compiled-evaluation plumbing shared by the engine: compiling against a resolver, and building
 * evaluation contexts from resolved inputs.
 */
final class Evaluations {
    private Evaluations() {
    }

    /** Resolves a fully-qualified path to its node, or null when the tag doesn't exist. */
    interface Resolver {
        TagState resolve(String path);
    }

    /**
     * The same as the full overload with no expected element type.
     */
    static Compiled compile(ExpressionEngine expressions, String expression, String folderPath,
                            Resolver tags, TypedValue.Kind expected) {
        return compile(expressions, expression, folderPath, tags, expected, null);
    }

    /**
     * Compiles {@code expression} with reference types taken from the resolved nodes. On success the
     * inputs are the resolved nodes, index-aligned with the program's references.
     */
    static Compiled compile(ExpressionEngine expressions, String expression, String folderPath,
                            Resolver tags, TypedValue.Kind expected, TypedValue.Kind expectedElement) {
        // Collects, in first-seen order, the paths whose node is missing or has no type; only the
        // first one appears in the message.
        Set<String> missing = new LinkedHashSet<>();
        CompileResult result = expressions.compile(expression, new CompileOptions(folderPath, path -> {
            TagState resolved = tags.resolve(path);
            if (resolved != null && resolved.type != null) {
                return Optional.of(resolved.type);
            }
            missing.add(path);
            return Optional.empty();
        }, null, expected, path -> Optional.ofNullable(elementType(tags.resolve(path))),
                expected == TypedValue.Kind.ARRAY ? expectedElement : null));
        if (!result.ok()) {
            // A failed compile with any untyped reference is reported as BAD_REFERENCE_NOT_FOUND,
            // even if other errors are present.
            if (!missing.isEmpty()) {
                return new Compiled(null, List.of(), QualityCode.BAD_REFERENCE_NOT_FOUND,
                        "Reference {" + missing.iterator().next() + "} not found");
            }
            return new Compiled(null, List.of(), QualityCode.BAD_EXPRESSION_ERROR, ExpressionEngine.firstError(result));
        }
        List<TagState> inputs = new ArrayList<>();
        // References are resolved a second time here, in program order, so inputs.get(i) matches
        // references().get(i).
        for (String path : result.program().references()) {
            inputs.add(tags.resolve(path));
        }
        return new Compiled(result.program(), inputs, null, null);
    }

    /** A bound node's element type (null for scalars/unbound). */
    static TypedValue.Kind elementType(TagState target) {
        // Null for a null node or a node without a definition.
        return target == null || target.def == null ? null : target.def.elementType();
    }

    /**
     * Compiles against explicit name→type bindings, without tag resolution. The caller decides what a
     * missing binding means.
     */
    static CompileResult compileNamed(ExpressionEngine expressions, String expression,
                                      Map<String, TypedValue.Kind> types, Map<String, TypedValue.Kind> elements,
                                      TypedValue.Kind expected, TypedValue.Kind expectedElement) {
        // Uses an empty folder path; names absent from either map give empty Optionals.
        return expressions.compile(expression, new CompileOptions("", path ->
                Optional.ofNullable(types.get(path)), null, expected,
                path -> Optional.ofNullable(elements.get(path)),
                expected == TypedValue.Kind.ARRAY ? expectedElement : null));
    }

    /**
     * Pairs program references with their resolved inputs. Only a resolved reference whose initial
     * reading hasn't arrived yet is "waiting for initial data"; an unresolved one is "reference not
     * found".
     */
    static EvaluationContext context(Program program, List<TagState> inputs, Clock clock) {
        List<String> references = program.references();
        return new EvaluationContext() {
            @Override
            public Input input(String path) {
                // indexOf returns the first match; an unknown path gives -1 and presents as an
                // unresolved reference.
                int index = references.indexOf(path);
                return Evaluations.input(index < 0 ? null : inputs.get(index));
            }

            @Override
            public Instant now() {
                return clock.instant();
            }
        };
    }

    /**
     * The evaluation input for a resolved node. An unresolved or not-yet-read node both present as
     * MISSING with BAD quality, with different codes.
     */
    static Input input(TagState target) {
        // An unbound node counts as not found. A bound node with a null value or null quality
        // gives BAD_WAITING_FOR_INITIAL_DATA; otherwise its value, quality and source time pass
        // through.
        if (target == null || target.bound == null) {
            return new Input(missing(), Quality.of(
                    QualityCode.BAD_REFERENCE_NOT_FOUND, null, null), null);
        }
        return target.value == null || target.quality == null
                ? new Input(missing(), Quality.of(
                        QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null, null), null)
                : new Input(target.value, target.quality, target.sourceTime);
    }

    static TypedValue missing() {
        return new TypedValue(TypedValue.Kind.MISSING, null);
    }

    /** The first input whose quality carries {@code code} — the referenced value a failure traces to. */
    static TagState culprit(List<TagState> inputs, String code) {
        for (TagState input : inputs) {
            // Compares the code string of each non-null input's quality and returns the first
            // match, or null when none matches.
            if (input != null && input.quality != null && input.quality.code().equals(code)) {
                return input;
            }
        }
        return null;
    }

    /**
     * A compiled expression: the program and its inputs index-aligned with its references, or, when
     * compilation failed, the quality code and error message to report.
     */
    record Compiled(Program program, List<TagState> inputs, QualityCode code, String error) {
        /**
         * Success is judged by the program alone; on failure, code and error carry the report.
         */
        boolean ok() {
            return program != null;
        }
    }
}
