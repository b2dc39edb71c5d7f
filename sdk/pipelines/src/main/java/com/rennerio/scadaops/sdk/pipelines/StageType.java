/*
 * Contract for a stage kind: a catalog descriptor plus a factory that turns one node's JSON
 * configuration into a live StageInstance.
 */
package com.rennerio.scadaops.sdk.pipelines;

import java.util.Objects;

/**
 * One stage kind: its catalog descriptor and a factory for instances.
 */
public interface StageType {
    /** The catalog descriptor of this stage kind. */
    PipelineService.CatalogStage descriptor();

    /**
     * Build an instance for one graph node from its JSON configuration; reject a bad
     * configuration with {@link InvalidConfiguration}.
     */
    StageInstance create(Context ctx, String configJson);

    /** What {@link #create} learns about its place in the graph. */
    record Context(String stageId, String kind) {
        /**
         * The compact constructor throws NullPointerException for a null stageId or kind before
         * the record fields are assigned.
         */
        public Context {
            java.util.Objects.requireNonNull(stageId);
            java.util.Objects.requireNonNull(kind);
        }
    }
}
