/*
 * Looks up publisher signing keys by key id and defines the per-key enrollment deciding whether
 * that key may sign a module at a given instant. An implementation supplies require, and authorize
 * on the returned Enrollment then throws PERMISSION_DENIED unless the key is unrevoked, within its
 * validity interval and granted the module.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.security.PublicKey;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

/// Publisher-signing identities, looked up by key id.
///
/// Each identity carries a validity interval and an explicit module grant;
/// expiry and revocation fail closed.
@FunctionalInterface
public
interface PublisherTrust {

    record Enrollment(PublicKey publicKey, Instant validFrom, Instant validUntil,
                      boolean revoked, Set<String> moduleIds) {

        public Enrollment {
            Objects.requireNonNull(publicKey);
            Objects.requireNonNull(validFrom);
            Objects.requireNonNull(validUntil);
            moduleIds = Set.copyOf(moduleIds);
            // The interval must be non-empty: validFrom strictly before validUntil.
            if (!validFrom.isBefore(validUntil))
                throw new IllegalArgumentException("Empty trust interval");
        }

        public void authorize(String moduleId, Instant now) {
            // Half-open interval. Example: validFrom 10:00 and validUntil 12:00 accept 10:00,
            // reject 12:00 exactly.
            if (revoked || now.isBefore(validFrom) || !now.isBefore(validUntil)
                    || !moduleIds.contains(moduleId))
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "Publisher is not currently trusted for this module");
        }
    }

    Enrollment require(Digest keyId);

    static Digest keyId(PublicKey key) {
        // SHA-256 of the key's encoded form, the same hash PublisherApprovals.keyId renders as
        // hex.
        return CanonicalJson.sha256(key.getEncoded());
    }
}
