/*
 * Compiles and runs the read and optional write expressions behind a derived tag, and bounds
 * chains of reference and derived tags. compile builds a read program from the source's type to
 * the tag's own type, and a write program from the proposed value and the source back to the
 * source type. It skips recompiling when its cache key and types are unchanged, and records
 * failures as compileCode and compileError on the TagState. write runs the write program with the
 * proposed value bound, while checkChain and through stop chains deeper than 8.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.EvaluationContext;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A tag that is another tag run through two expressions. */
final class DerivedTags {

    private DerivedTags() {
    }

    /** The read (and optional write) programs for a derived tag. */
    static void compile(ExpressionEngine engine, TagState state, TagDef.DerivedSource derived,
            TagState source) {
        // A missing or untyped source also clears compiledText, so compilation starts over once
        // the source appears.
        if (source == null || source.type == null) {
            clear(state);
            state.compiledText = null;
            state.compileCode = QualityCode.BAD_REFERENCE_NOT_FOUND;
            state.compileError = "Derived source not found";
            return;
        }
        TypedValue.Kind ownElements = state.def.elementType();
        TypedValue.Kind sourceElements = Evaluations.elementType(source);
        // Expression texts and element kinds are joined with NUL separators so distinct fields
        // cannot run together; an absent write expression appears as the text null.
        String key = "DERIVED\0" + derived.read() + '\0' + derived.write() + '\0'
                + ownElements + '\0' + sourceElements;
        // Reuse also needs a compiled program, so a state whose last compile failed compiles again
        // even with the same key.
        if (state.program != null && key.equals(state.compiledText)
                && state.type == state.compiledType
                && List.of(source.type).equals(state.referenceTypes)) return; // unchanged
        clear(state);
        state.compiledText = key;
        state.compiledType = state.type;
        state.referenceTypes = List.of(source.type);
        Map<String, TypedValue.Kind> elements = new HashMap<>();
        // The same element map is reused for the write expression, which adds the value element on
        // top of source.
        if (sourceElements != null) elements.put("source", sourceElements);
        CompileResult read = Evaluations.compileNamed(engine, derived.read(),
                Map.of("source", source.type), elements, state.type, ownElements);
        if (!read.ok()) {
            error(state, "Read expression: " + ExpressionEngine.firstError(read));
            return;
        }
        Program write = null;
        // The write program gets source and the proposed value as inputs, and must produce the
        // source's own type and element kind.
        if (derived.write() != null) {
            if (ownElements != null) elements.put("value", ownElements);
            CompileResult result = Evaluations.compileNamed(engine, derived.write(),
                    Map.of("source", source.type, "value", state.type), elements,
                    source.type, sourceElements);
            if (!result.ok()) {
                error(state, "Write expression: " + ExpressionEngine.firstError(result));
                return;
            }
            write = result.program();
        }
        // Programs are stored only after both compile, so a write failure leaves no read program
        // behind.
        state.program = read.program();
        state.writeProgram = write;
        state.compileCode = null;
        state.compileError = null;
    }

    private static void clear(TagState state) {
        state.program = null;
        state.writeProgram = null;
    }

    private static void error(TagState state, String message) {
        clear(state);
        state.compileCode = QualityCode.BAD_EXPRESSION_ERROR;
        state.compileError = message;
    }

    /** Runs the write expression for a proposed derived value. */
    static Result write(Program program, TypedValue value, TagState source, Clock clock) {
        return program.evaluate(new EvaluationContext() {
            @Override
            public Input input(String path) {
                if ("value".equals(path)) {
                    // The proposed value is presented with good quality and the current instant;
                    // any path other than value or source resolves as Evaluations.input(null).
                    return new Input(value, Values.good(), clock.instant());
                }
                return Evaluations.input("source".equals(path) ? source : null);
            }

            @Override
            public Instant now() {
                return clock.instant();
            }
        });
    }

    /** True when a tag resolves through another — references and derived tags. */
    static boolean chained(TagState state) {
        return state.def != null && (
                state.def.source() instanceof TagDef.ReferenceSource
                        || state.def.source() instanceof TagDef.DerivedSource);
    }

    /** Marks the state cyclic when its reference chain is longer than 8. */
    static void checkChain(TagState state) {
        if (state.cyclic) {
            state.compileError = "Reference cycle through " + state.path;
            return;
        }
        // depth counts this state and grows by one per chained target. A real cycle never reaches
        // an unchained end, so it also runs until depth 9 and is reported here as too long.
        int depth = 1;
        TagState next = state.target();
        while (next != null && chained(next) && depth <= 8) {
            depth++;
            next = next.target();
        }
        if (depth > 8) {
            state.cyclic = true;
            state.compileError = "Reference chain is longer than 8";
        }
    }

    /** The target, if the chain from here may be followed (bound, acyclic, shallow enough). */
    static TagState through(TagState state, int depth) {
        TagState target = state.target();
        // Returns null at depth 8 or more, when cyclic, or when the target is missing or unbound;
        // the caller supplies and increments depth.
        return state.cyclic || depth >= 8
                || target == null || target.bound == null ? null : target;
    }

    static QualityCode chainFailure(TagState state) {
        // A cycle is a configuration fault; otherwise the chain broke because a target could not
        // be followed.
        return state.cyclic ? QualityCode.BAD_CONFIGURATION : QualityCode.BAD_REFERENCE_NOT_FOUND;
    }
}
