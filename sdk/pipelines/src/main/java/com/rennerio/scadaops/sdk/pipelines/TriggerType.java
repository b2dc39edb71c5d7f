/*
 * Contract for a trigger kind: a catalog descriptor plus a factory whose instances fire pipeline
 * runs through the supplied TriggerContext.
 */
package com.rennerio.scadaops.sdk.pipelines;

/**
 * One trigger kind: its catalog descriptor and a factory for instances.
 */
public interface TriggerType {
    /**
     * This method is abstract, so every trigger kind must supply its descriptor.
     */
    PipelineService.CatalogTrigger descriptor();

    /** Check a configuration. Default: no validation. */
    default void validate(String configJson) {}

    /**
     * Build an instance; it fires through {@code ctx}. Reject a bad configuration with
     * {@link InvalidConfiguration}.
     */
    TriggerInstance create(TriggerContext ctx, String configJson);
}
