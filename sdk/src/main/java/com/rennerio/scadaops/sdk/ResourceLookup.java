/*
 * Lets validation read current resource contents by resource id, as an Optional.
 */
package com.rennerio.scadaops.sdk;

import java.util.Optional;
import java.util.UUID;

/** Read access to resources during validation. */
public interface ResourceLookup {
    Optional<ResourceWrite> find(UUID resourceId);
}
