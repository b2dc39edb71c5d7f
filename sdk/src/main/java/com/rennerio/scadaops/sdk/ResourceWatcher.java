/*
 * The sink for a live watch: one snapshot of revisions first, then applied and retired events as
 * changes occur.
 */
package com.rennerio.scadaops.sdk;

import java.util.List;
import java.util.UUID;

/** Receives live resource events, as subscribed with {@link ModuleContext#watch}. */
public interface ResourceWatcher {
    /** Initial state, before any live deltas. */
    void snapshot(List<ResourceRevision> revisions);
    void applied(ResourceRevision revision);
    /** A resource has been retired. */
    void retired(UUID resourceId);
}
