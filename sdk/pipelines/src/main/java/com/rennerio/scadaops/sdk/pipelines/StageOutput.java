package com.rennerio.scadaops.sdk.pipelines;

/**
 * Output sink handed to {@link StageInstance#accept}.
 */
public interface StageOutput {
    /** Emit one item (JSON) on an output port. */
    void emit(String port, String payloadJson);

    /** Report an error message. Default: drop the report. */
    default void error(String message) {}
}
