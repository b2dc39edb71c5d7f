/*
 * Public contract of a compiled expression: its source, checked result kind, referenced signal
 * paths and poll cadence, plus evaluation against an EvaluationContext.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * A validated program bound to typed signal references.
 */
public interface Program {

    /** The exact source this program was compiled from. */
    String source();

    /** The validated result type. */
    TypedValue.Kind resultType();

    /**
     * The element type when {@link #resultType()} is {@code ARRAY}, or {@code null} when
     * it is not known.
     */
    default TypedValue.Kind resultElementType() {
        // Implementations that do not override this report the element kind as unknown.
        return null;
    }

    /** The signal paths this program references. */
    List<String> references();

    /** The polling cadence this program needs, or empty for on-demand evaluation. */
    Optional<Duration> pollInterval();

    /** Evaluates against the context and returns the result. */
    Result evaluate(EvaluationContext context);
}
