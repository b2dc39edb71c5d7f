/*
 * Holds one issued entitlement grant as an immutable record. The constructor rejects a null grant
 * id, issuer, subject or product, and fills in empty capabilities, limits and grace so readers
 * never meet null there; edition, notBefore and expiresAt stay as given.
 */
package com.rennerio.scadaops.sdk.entitlements;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A read-only entitlement grant. Capabilities and limits are copied into immutable
 * collections; a missing grace period means none.
 */
public record EntitlementGrant(UUID grantId,
                               String issuer,
                               String subject,
                               String product,
                               String edition,
                               Set<String> capabilities,
                               Instant notBefore,
                               Instant expiresAt,
                               Duration grace,
                               boolean evaluation,
                               Map<String, Long> limits) {

    public EntitlementGrant {
        Objects.requireNonNull(grantId, "grantId");
        Objects.requireNonNull(issuer, "issuer");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(product, "product");
        // Set.copyOf and Map.copyOf throw on null elements, keys or values, and later changes to
        // the caller's collections never reach the grant.
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
        grace = grace == null ? Duration.ZERO : grace;
        limits = limits == null ? Map.of() : Map.copyOf(limits);
    }
}
