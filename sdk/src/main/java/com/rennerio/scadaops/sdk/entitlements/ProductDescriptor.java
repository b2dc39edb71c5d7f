/*
 * Describes a module's product and maps each protected capability to the RestrictedBehavior it
 * carries.
 */
package com.rennerio.scadaops.sdk.entitlements;

import java.util.Map;
import java.util.Objects;

/** A module's product, edition and protected capabilities; edition defaults to "standard". */
public record ProductDescriptor(String moduleId,
                                String product,
                                String edition,
                                Map<String, RestrictedBehavior> protectedCapabilities) {

    public ProductDescriptor {
        Objects.requireNonNull(moduleId, "moduleId");
        Objects.requireNonNull(product, "product");
        // Only null falls back; an empty string is kept as given.
        edition = edition == null ? "standard" : edition;
        // Map.copyOf rejects null keys or values, so every protected capability must name a
        // behavior, and the copy detaches from the caller's map.
        protectedCapabilities = protectedCapabilities == null
                ? Map.of()
                : Map.copyOf(protectedCapabilities);
    }
}
