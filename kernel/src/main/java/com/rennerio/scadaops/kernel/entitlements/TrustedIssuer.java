/*
 * Describes an issuer key that the installation admits, with its identity, key text, fingerprint
 * and revocation time. create is the validating path: it checks the id pattern and name length,
 * base64-decodes the key, and loads it as Ed25519 before fingerprinting the decoded bytes. The
 * canonical constructor checks only for nulls, so values built directly skip those checks.
 * Revocation returns a new value with revokedAt set. Validation errors are raised as Failure with
 * the INVALID_CONFIGURATION code.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.Failure;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A public key this installation trusts. The fingerprint is the
 * lowercase-hex SHA-256 of the raw Ed25519 SubjectPublicKeyInfo DER.
 *
 * <p>Revoking an issuer records when it stopped being trusted; the issuer
 * itself is kept.
 */
public record TrustedIssuer(String id, String name, String publicKey, String fingerprint,
        Instant addedAt, Instant revokedAt) {

    /**
     * One leading letter or digit and up to 63 more characters, giving 1 to 64 in total.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    private static final int MAX_NAME = 128;
    /** Upper bound on the length of the base64 key text. */
    private static final int MAX_KEY = 1024;

    /**
     * revokedAt may be null, meaning active. Format rules are enforced only in create.
     */
    public TrustedIssuer {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(publicKey, "publicKey");
        Objects.requireNonNull(fingerprint, "fingerprint");
        Objects.requireNonNull(addedAt, "addedAt");
    }

    /**
     * Admit an issuer, validating the key by actually loading it.
     */
    public static TrustedIssuer create(String id, String name, String publicKey, Instant now) {
        if (id == null || !ID.matcher(id).matches()) {
            throw invalid("id must be 1 to 64 characters of a-z, 0-9, '.', '_' and '-'");
        }
        // The length limit applies to the unstripped name, but the stored name is stripped.
        if (name == null || name.isBlank() || name.length() > MAX_NAME) {
            throw invalid("name must be 1 to " + MAX_NAME + " characters");
        }
        byte[] der = decode(publicKey);
        // The loaded key is discarded; only the successful load matters.
        key(der); // rejects anything that is not Ed25519 before it can be trusted
        // The fingerprint covers the decoded DER bytes, so differing whitespace in the key text
        // yields the same fingerprint.
        return new TrustedIssuer(id, name.strip(), publicKey.strip(), fingerprint(der), now, null);
    }

    public boolean active() {
        return revokedAt == null;
    }

    public TrustedIssuer revoked(Instant at) {
        // All other fields are kept; calling this again replaces the earlier revocation time.
        return new TrustedIssuer(id, name, publicKey, fingerprint, addedAt, at);
    }

    /** The key itself, decoded on demand. */
    PublicKey key() {
        // This decodes and loads again on each call, so it throws the same Failure as create if
        // the stored text is not a valid Ed25519 key.
        return key(decode(publicKey));
    }

    /** Lowercase-hex SHA-256 of a DER SubjectPublicKeyInfo. */
    static String fingerprint(byte[] der) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(der));
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException("SHA-256 unavailable", missing);
        }
    }

    private static byte[] decode(String publicKey) {
        // The length bound applies before stripping, so surrounding whitespace counts toward it.
        if (publicKey == null || publicKey.isBlank() || publicKey.length() > MAX_KEY) {
            throw invalid("publicKey must be a base64 Ed25519 public key (SubjectPublicKeyInfo)");
        }
        try {
            return Base64.getDecoder().decode(publicKey.strip());
        } catch (IllegalArgumentException malformed) {
            throw invalid("publicKey must be a base64 Ed25519 public key (SubjectPublicKeyInfo)");
        }
    }

    private static PublicKey key(byte[] der) {
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | RuntimeException notEd25519) {
            throw invalid("publicKey is not an Ed25519 public key (SubjectPublicKeyInfo)");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
