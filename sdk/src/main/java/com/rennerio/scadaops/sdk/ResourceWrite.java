/*
 * A proposed resource body with its type and schema version, plus an optional base revision and
 * project.
 */
package com.rennerio.scadaops.sdk;

import java.util.Objects;
import java.util.UUID;

public record ResourceWrite(
        UUID resourceId,
        NamespacedId typeId,
        int schemaVersion,
        Digest baseRevision,
        UUID projectId,
        String bodyJson) {

    public ResourceWrite {
        Objects.requireNonNull(resourceId);
        Objects.requireNonNull(typeId);
        Objects.requireNonNull(bodyJson);
        // baseRevision and projectId may be null. A schema version of 0 or below throws.
        if (schemaVersion < 1) throw new IllegalArgumentException("Invalid schema version");
    }
}
