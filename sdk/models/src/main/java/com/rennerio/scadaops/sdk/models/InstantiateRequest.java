/*
 * Parameters for creating count instances of one type under one provider from a name pattern, with
 * shared parameters and optional per-instance rows. The constructor validates ranges and replaces
 * null maps and lists with empty immutable ones.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Bulk instantiation parameters; one instance per generated path. */
public record InstantiateRequest(UUID typeId, UUID providerId, UUID folderId,
                                 String namePattern, int start, int count,
                                 Map<String, String> parameters,
                                 /** Per-instance rows: empty, or exactly one per instance. */
                                 List<Map<String, String>> rows,
                                 boolean enabled) {

    public static final int MAX_COUNT = 1000;

    public InstantiateRequest {
        Objects.requireNonNull(typeId);
        Objects.requireNonNull(providerId);
        if (namePattern == null || namePattern.isBlank() || namePattern.length() > 256) {
            throw new IllegalArgumentException("Name pattern required");
        }
        // Count runs 1 to 1000 inclusive; start may be zero but not negative.
        if (count < 1 || count > MAX_COUNT) {
            throw new IllegalArgumentException("Count 1 to " + MAX_COUNT);
        }
        if (start < 0) {
            throw new IllegalArgumentException("Start must not be negative");
        }
        // Map.copyOf is applied to parameters and to every row, so null keys or values throw and
        // later caller edits have no effect.
        parameters = parameters == null ? Map.of() : Map.copyOf(parameters);
        rows = rows == null
                ? List.of()
                : rows.stream().map(Map::copyOf).toList();
        // Rows, when given, hold one map per generated instance.
        if (!rows.isEmpty() && rows.size() != count) {
            // Example: count 3 with three rows passes, with no rows passes, with two rows throws.
            throw new IllegalArgumentException("rows must have exactly count entries");
        }
    }
}
