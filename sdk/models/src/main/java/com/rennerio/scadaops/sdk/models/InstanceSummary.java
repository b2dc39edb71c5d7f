/*
 * Per-instance row used in instance pages, carrying identity, type, member counts, revision and a
 * resolution Status. The constructor requires the ids, path, revision and status, while typeName
 * and diagnostic may be null.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.Digest;

import java.util.Objects;
import java.util.UUID;

/** Instance state summary for paging. */
public record InstanceSummary(UUID instanceId, UUID providerId, String path,
                              UUID typeId, String typeName, boolean enabled,
                              int memberCount, int badMembers, Digest revision,
                              Status status, String diagnostic) {

    /** Resolution health. */
    public enum Status { OK, INVALID, UNBOUND }

    public InstanceSummary {
        Objects.requireNonNull(instanceId);
        Objects.requireNonNull(providerId);
        Objects.requireNonNull(path);
        Objects.requireNonNull(typeId);
        Objects.requireNonNull(revision);
        Objects.requireNonNull(status);
        // Each count is checked on its own, and zero is allowed.
        if (memberCount < 0 || badMembers < 0) {
            throw new IllegalArgumentException("Invalid counts");
        }
    }
}
