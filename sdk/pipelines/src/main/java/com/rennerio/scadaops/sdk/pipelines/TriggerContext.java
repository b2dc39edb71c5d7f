package com.rennerio.scadaops.sdk.pipelines;

import java.util.UUID;

/**
 * Sink handed to {@link TriggerType#create}: fire a pipeline run with a payload.
 */
public interface TriggerContext {
    /** The pipeline this instance serves. */
    UUID pipelineId();

    /** The trigger node id. */
    String triggerId();

    /** Fire with the given payload. */
    void fire(String payloadJson);

    /** Queue cap for pending fires. */
    int MAX_QUEUED = 1000;
}
