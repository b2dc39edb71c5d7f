/*
 * Paging and filter parameters for instance listing, validated on construction; the ids, cursor
 * and prefix may be null.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.UUID;

/** Instance paging and filtering. */
public record InstanceQuery(UUID providerId, UUID typeId, boolean includeSubtypes,
                            String pathPrefix, String cursor, int limit) {

    public static final int MAX_LIMIT = 1000;

    public InstanceQuery {
        if (pathPrefix != null && pathPrefix.length() > 1024) {
            throw new IllegalArgumentException("Path prefix too long");
        }
        // Inclusive range: 1 and 1000 pass, 0 and 1001 throw.
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new IllegalArgumentException("Limit 1 to " + MAX_LIMIT);
        }
    }
}
