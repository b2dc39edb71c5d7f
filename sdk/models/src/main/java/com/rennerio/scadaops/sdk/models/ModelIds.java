/*
 * Derives repeatable signal ids for materialized members by hashing a text name built from the
 * instance id and the ordered member ids with UUID.nameUUIDFromBytes, which yields an MD5-based
 * version 3 UUID.
 */
package com.rennerio.scadaops.sdk.models;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Stable signal ids for materialized members: a deterministic UUID v3
 * over the owning instance and the member chain.
 */
public final class ModelIds {

    private ModelIds() {
    }

    /**
     * The SignalId for a materialized member: deterministic over
     * {@code instanceId} and the {@code memberPath} of member ids.
     *
     * <p>A UUID v3 over a canonical name.
     */
    public static UUID memberSignalId(UUID instanceId, List<UUID> memberPath) {
        Objects.requireNonNull(instanceId);
        // Depth is bounded: an empty path or a path of 17 ids throws.
        if (memberPath.isEmpty() || memberPath.size() > 16) {
            throw new IllegalArgumentException("Member path must have 1 to 16 member ids");
        }
        // Order matters: members a then b give the name scadaops-member:<instance>/a/b and a
        // different id than b then a; UTF-8 bytes keep the hash independent of the platform
        // charset.
        var name = new StringBuilder("scadaops-member:").append(instanceId);
        for (var member : memberPath) {
            name.append('/').append(Objects.requireNonNull(member));
        }
        return UUID.nameUUIDFromBytes(name.toString().getBytes(StandardCharsets.UTF_8));
    }
}
