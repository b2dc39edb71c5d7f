package com.rennerio.scadaops.expressions;

import java.time.Instant;

/** The expression engine's view of the outside world: input values and now. */
public interface EvaluationContext {

    /** Resolves an input by name. */
    Input input(String name);

    /** The current instant. */
    Instant now();
}
