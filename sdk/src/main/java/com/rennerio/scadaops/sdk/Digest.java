/*
 * Holds a SHA-256 digest and accepts only exactly 64 lowercase hex characters, throwing an
 * INVALID_CONFIGURATION Failure otherwise.
 */
package com.rennerio.scadaops.sdk;

/** A lowercase hexadecimal SHA-256 digest. */
public record Digest(String hex) {
    public Digest {
        if (hex == null || !hex.matches("[0-9a-f]{64}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Expected SHA-256 lowercase hex");
        }
    }
}
