/*
 * Looks up the public key of an active trusted issuer.
 */
package com.rennerio.scadaops.kernel.entitlements;

import java.util.Optional;

/** The key of an active issuer, as base64 SubjectPublicKeyInfo; empty when unknown or revoked. */
@FunctionalInterface
public interface IssuerKeys {
    Optional<String> publicKey(String issuerId);
}
