/*
 * History-recording settings that accept only the three listed modes and store the other
 * components unchecked.
 */
package com.rennerio.scadaops.sdk.models;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

/** History recording settings. */
public record HistorySettings(boolean enabled, UUID storeId, String mode,
                              BigDecimal deadband, Duration maxInterval) {
    public HistorySettings {
        // Matching is exact and case-sensitive, so "change" is rejected.
        if (!Set.of("CHANGE", "PERIODIC", "DEADBAND").contains(mode)) {
            throw new IllegalArgumentException("Unknown history mode");
        }
    }
}
