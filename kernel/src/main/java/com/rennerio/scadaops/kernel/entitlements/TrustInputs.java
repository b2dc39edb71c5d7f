/*
 * The trust facts the entitlement evaluator reads: the evaluation instant, whether the clock is
 * suspected to have gone back, and what the revocation catalogs say.
 */
package com.rennerio.scadaops.kernel.entitlements;

import java.time.Instant;
import java.util.UUID;

/** Trust facts for the evaluator; implemented by {@link TrustState} and {@link TrustView}. */
public interface TrustInputs {

    /** The evaluation instant. */
    Instant now();

    boolean clockRollbackSuspected();

    /** Whether a trusted catalog revokes the grant. */
    boolean revoked(UUID grantId);

    /** Whether a trusted catalog is overdue. */
    boolean stale();

    /** Whether a catalog revokes the issuer key (base64 SubjectPublicKeyInfo). */
    boolean issuerKeyRevoked(String publicKey);
}
