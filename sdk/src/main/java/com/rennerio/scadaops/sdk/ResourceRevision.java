/*
 * One applied resource version: its write, revision digest, author, creation time, referenced ids
 * and flags, with null checks on the core fields.
 */
package com.rennerio.scadaops.sdk;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One applied version of a configuration resource and its metadata.
 *
 * @param references the resources this revision references
 * @param retired whether the resource has been soft deleted
 */
public record ResourceRevision(
        ResourceWrite content,
        Digest revision,
        UUID authorId,
        Instant createdAt,
        java.util.Set<UUID> references,
        boolean typeKnown,
        boolean retired) {

    public ResourceRevision {
        Objects.requireNonNull(content);
        Objects.requireNonNull(revision);
        Objects.requireNonNull(authorId);
        Objects.requireNonNull(createdAt);
        // The references are copied into an immutable set, so a revision never shares the caller's
        // set. A null set or null id throws.
        references = Set.copyOf(references);
    }
}
