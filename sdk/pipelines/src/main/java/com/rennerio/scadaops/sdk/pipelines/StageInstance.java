/*
 * Contract for one running pipeline stage: items arrive through accept together with a StageOutput
 * sink for results, and stateful implementations hand their state out through checkpointJson and
 * take it back through restore.
 */
package com.rennerio.scadaops.sdk.pipelines;

import java.util.Map;

/**
 * A live stage instance built by {@link StageType#create}, fed items through
 * {@link #accept}. Stateful instances may expose a checkpoint via
 * {@link #checkpointJson()} and take it back via {@link #restore}.
 */
public interface StageInstance extends AutoCloseable {
    /**
     * Handle one item arriving on an input port; emit zero or more items on {@code out}.
     */
    void accept(String port, String payloadJson, StageOutput out);

    /** Non-fatal warnings keyed by an id. Default: none. */
    default java.util.Map<String, String> warnings() {
        // Returns an immutable empty map; implementations override this to report warnings.
        return java.util.Map.of();
    }

    /** True when the instance carries state across items. Default false. */
    default boolean stateful() {
        // A stateless instance carries nothing to checkpoint, which matches the null default
        // below.
        return false;
    }

    /** Capture this instance's state; null means no checkpoint. Default null. */
    default String checkpointJson() {
        return null;
    }

    /** Restore a checkpoint emitted by {@link #checkpointJson()}. Default: ignore. */
    default void restore(String checkpointJson) {}

    /** Release resources. Default: nothing. */
    @Override
    default void close() {}
}
