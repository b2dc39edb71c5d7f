/*
 * Immutable record of one applied import: it links a source path of a given kind to the platform
 * resource it became, within one session and scope. The constructor rejects null in every
 * component except sourceId, signalId and targetName.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A recorded mapping from an imported source path to the platform resource it
 * was applied to, within one session and scope.
 */
public record Identity(
        UUID sessionId,
        String scope,
        String kind,
        String sourcePath,
        String sourceId,      // may be null
        UUID resourceId,      // the platform resource applied to
        String resourceType,
        UUID signalId,        // may be null
        String digest,        // digest of the source as imported
        String targetName,
        Instant importedAt) {

    public Identity {
        Objects.requireNonNull(sessionId);
        Objects.requireNonNull(scope);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(sourcePath);
        Objects.requireNonNull(resourceId);
        Objects.requireNonNull(resourceType);
        Objects.requireNonNull(digest);
        Objects.requireNonNull(importedAt);
    }

    /** Canonical kind:path identity key. */
    public String key() {
        // For example, kind "FOLDER" and path "a/b" give "FOLDER:a/b", so the same path under two
        // kinds yields two distinct keys.
        return kind + ":" + sourcePath;
    }
}
