/*
 * Describes one extension type by id, family, API version, schema digest and required
 * capabilities, and checks them on construction.
 */
package com.rennerio.scadaops.sdk;

import java.util.Objects;
import java.util.Set;

public record ExtensionDescriptor(NamespacedId typeId, NamespacedId family,
                                  String apiVersion, Digest configurationSchema,
                                  Set<NamespacedId> requiredCapabilities) {
    public ExtensionDescriptor {
        Objects.requireNonNull(typeId);
        Objects.requireNonNull(family);
        Objects.requireNonNull(configurationSchema);
        // Accepts only digits, a dot, then digits, such as 1.0 or 12.3, so 1.0.0 or v1 throws.
        if (apiVersion == null || !apiVersion.matches("[0-9]+\\.[0-9]+"))
            throw new IllegalArgumentException("Invalid extension API version");
        // Takes an immutable snapshot of the capabilities, and a null set or null element throws.
        requiredCapabilities = Set.copyOf(requiredCapabilities);
    }
}
