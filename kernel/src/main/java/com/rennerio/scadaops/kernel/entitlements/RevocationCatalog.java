/*
 * One issuer's signed revocation catalog. The document has the grant document's form: an object
 * with a payload and a base64 Ed25519 signature over the payload's canonical JSON. The payload
 * names the issuer, a sequence, when it was issued, when the next catalog is due, the revoked
 * grant ids and the SHA-256 fingerprints of revoked issuer keys. parse refuses malformed input;
 * verify refuses a signature that the issuer key does not confirm.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** A signed catalog of revoked grants and issuer keys. */
public final class RevocationCatalog {

    /** Largest accepted catalog document, in characters. */
    static final int MAX_DOCUMENT = 1024 * 1024;

    private final String issuer;
    private final long sequence;
    private final Instant issuedAt;
    private final Instant nextUpdateBefore;
    private final Set<UUID> revokedGrants;
    private final Set<String> revokedIssuerKeys;
    private final String canonicalPayload;
    private final byte[] signature;
    private final String document;

    private RevocationCatalog(JsonNode root) {
        JsonNode payload = root.path("payload");
        if (!root.isObject() || !payload.isObject()) {
            throw invalid("A revocation catalog is an object with a payload");
        }
        issuer = text(payload, "issuer");
        if (!payload.path("sequence").isIntegralNumber() || payload.path("sequence").asLong() < 0) {
            throw invalid("sequence must be a whole number of at least 0");
        }
        sequence = payload.path("sequence").asLong();
        issuedAt = instant(payload, "issuedAt");
        nextUpdateBefore = instant(payload, "nextUpdateBefore");
        if (!nextUpdateBefore.isAfter(issuedAt)) {
            throw invalid("nextUpdateBefore must be after issuedAt");
        }
        var grants = new LinkedHashSet<UUID>();
        for (JsonNode id : array(payload, "revokedGrants")) {
            try {
                grants.add(UUID.fromString(id.asText("")));
            } catch (IllegalArgumentException malformed) {
                throw invalid("revokedGrants must hold grant ids");
            }
        }
        var keys = new LinkedHashSet<String>();
        for (JsonNode key : array(payload, "revokedIssuerKeys")) {
            if (!key.isTextual() || !key.textValue().matches("[0-9a-f]{64}")) {
                throw invalid("revokedIssuerKeys must hold SHA-256 key fingerprints");
            }
            keys.add(key.textValue());
        }
        revokedGrants = Set.copyOf(grants);
        revokedIssuerKeys = Set.copyOf(keys);
        canonicalPayload = CanonicalJson.canonicalObject(payload.toString());
        try {
            signature = Base64.getDecoder().decode(text(root, "signature"));
        } catch (IllegalArgumentException malformed) {
            throw invalid("signature must be base64");
        }
        document = root.toString();
    }

    public static RevocationCatalog parse(JsonNode document) {
        if (document == null) {
            throw invalid("A revocation catalog is required");
        }
        return new RevocationCatalog(document);
    }

    public static RevocationCatalog parse(String document) {
        if (document == null || document.length() > MAX_DOCUMENT) {
            throw invalid("A revocation catalog must be a JSON object of at most " + MAX_DOCUMENT + " characters");
        }
        return parse(CanonicalJson.object(document));
    }

    /** The lowercase-hex SHA-256 of a base64 SubjectPublicKeyInfo; IllegalArgumentException when not base64. */
    public static String fingerprint(String publicKey) {
        return TrustedIssuer.fingerprint(Base64.getDecoder().decode(publicKey.strip()));
    }

    /** Checks the Ed25519 signature against the issuer key, or refuses the catalog. */
    public void verify(String publicKey) {
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.strip()))));
            verifier.update(canonicalPayload.getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException unusable) {
            valid = false;
        }
        if (!valid) {
            throw invalid("The catalog signature does not match the issuer key");
        }
    }

    public String issuer() {
        return issuer;
    }

    public long sequence() {
        return sequence;
    }

    public Instant issuedAt() {
        return issuedAt;
    }

    public Instant nextUpdateBefore() {
        return nextUpdateBefore;
    }

    /** Overdue once {@code now} has passed the next-update time plus the tolerance. */
    public boolean staleAt(Instant now, Duration tolerance) {
        return now.isAfter(nextUpdateBefore.plus(tolerance));
    }

    public Set<UUID> revokedGrants() {
        return revokedGrants;
    }

    public Set<String> revokedIssuerKeys() {
        return revokedIssuerKeys;
    }

    /** The canonical JSON of the signed payload. */
    public String canonicalPayload() {
        return canonicalPayload;
    }

    /** The whole signed document as JSON text. */
    public String document() {
        return document;
    }

    private static Iterable<JsonNode> array(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return java.util.List.of();
        }
        if (!value.isArray()) {
            throw invalid(field + " must be an array");
        }
        return value;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.isTextual() || value.textValue().isBlank()) {
            throw invalid(field + " is required");
        }
        return value.textValue();
    }

    private static Instant instant(JsonNode node, String field) {
        try {
            return Instant.parse(text(node, field));
        } catch (DateTimeParseException malformed) {
            throw invalid(field + " must be an ISO-8601 instant");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
