package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;

/**
 * The outcome of one evaluation: the value (MISSING when there is none), the worst quality of what
 * it read, the latest source time among its inputs (or null), and the error text of a failure.
 */
public record Result(TypedValue value, Quality quality, Instant sourceTime, String error) {
}
