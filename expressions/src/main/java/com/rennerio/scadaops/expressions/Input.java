package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;

/** One input value as an {@link EvaluationContext} hands it to an evaluation; MISSING when it has none. */
public record Input(TypedValue value, Quality quality, Instant sourceTime) {
}
