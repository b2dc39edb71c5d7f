/*
 * Search parameters for namespace lookup; the explicit canonical constructor normalizes kinds,
 * caps text lengths and rejects a query with no criterion before assigning the fields.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.Set;
import java.util.UUID;

/** Paged name/path search with optional kind/type filters. */
public record NamespaceQuery(UUID providerId, String text, String pathPrefix,
                             Set<NamespaceNode.Kind> kinds, UUID typeId,
                             String cursor, int limit) {
    public NamespaceQuery(UUID providerId, String text, String pathPrefix,
                          Set<NamespaceNode.Kind> kinds, UUID typeId,
                          String cursor, int limit) {
        // A null kinds set becomes empty and any given set is copied, which also rejects null
        // elements.
        kinds = kinds == null ? Set.of() : Set.copyOf(kinds);
        // Each criterion is capped on its own.
        if (text != null && text.length() > 256) {
            throw new IllegalArgumentException("Text too long");
        }
        if (pathPrefix != null && pathPrefix.length() > 1024) {
            throw new IllegalArgumentException("Path prefix too long");
        }
        // Blank strings count as absent.
        var hasText = text != null && !text.isBlank();
        var hasPath = pathPrefix != null && !pathPrefix.isBlank();
        // Example: blank text and a null prefix with no kinds or type throw, while a non-empty
        // kinds set alone passes; providerId and cursor never count as criteria.
        if (!hasText && !hasPath && kinds.isEmpty() && typeId == null) {
            throw new IllegalArgumentException("Search needs a criterion");
        }
        // Bounded by the page cap, so the limit never exceeds what one NamespacePage may hold.
        if (limit < 1 || limit > NamespacePage.MAX_LIMIT) {
            throw new IllegalArgumentException("Limit 1 to " + NamespacePage.MAX_LIMIT);
        }
        this.providerId = providerId;
        this.text = text;
        this.pathPrefix = pathPrefix;
        this.kinds = kinds;
        this.typeId = typeId;
        this.cursor = cursor;
        this.limit = limit;
    }
}
