/*
 * Immutable description of one fleet target.
 */
package com.rennerio.scadaops.kernel.fleet;

import java.util.Map;
import java.util.UUID;

/**
 * One manageable target of the fleet.
 *
 * @param name        the human handle of the target
 * @param labels      operator-maintained labels; used by selectors
 * @param inventoryId the target's inventory record, if any
 */
public record FleetTarget(UUID id, String name, String environment,
                          Map<String, String> labels, String inventoryId) {

    public FleetTarget {
        // Null labels become empty; others are copied immutably, so later changes to the caller's
        // map don't reach the target.
        labels = labels == null ? Map.of() : Map.copyOf(labels);
    }
}
