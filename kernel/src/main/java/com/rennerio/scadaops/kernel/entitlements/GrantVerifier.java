/*
 * Turns a grant document into a trust decision in two stages. parse checks size and shape, builds
 * the EntitlementGrant from the payload with a limit on every field, and computes the payload
 * bytes the signature covers. Any malformed input throws a Failure with INVALID_CONFIGURATION.
 * verify then checks, in order, that the issuer is known, that it is active, that the Ed25519
 * signature matches and that the subject names this gateway or any gateway. It returns the first
 * failing Result together with a reason.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.entitlements.EntitlementGrant;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Verifies grant documents against the trusted issuers. Verification is an
 * Ed25519 signature over the canonical payload bytes, checked against the
 * stored key. Malformed input is refused, never sanitized.
 */
public final class GrantVerifier {

    /** Largest accepted grant document, in UTF-8 bytes. */
    public static final int MAX_DOCUMENT = 64 * 1024;

    /** Most capabilities one grant may list. */
    static final int MAX_CAPABILITIES = 256;
    /** Longest accepted grace period: one year. */
    static final long MAX_GRACE_SECONDS = Duration.ofDays(365).toSeconds();
    /** The grant grammar's wildcard subject: valid for any gateway. */
    static final String ANY_SUBJECT = "*";

    public enum Result {
        VERIFIED,
        UNKNOWN_ISSUER,
        REVOKED_ISSUER,
        INVALID_SIGNATURE,
        WRONG_SUBJECT
    }

    /**
     * grant is set for every result, because the document is parsed before any trust check; reason
     * is null only for VERIFIED.
     */
    public record Verification(Result result, EntitlementGrant grant, String reason) {
        public boolean verified() {
            return result == Result.VERIFIED;
        }
    }

    /** The verifiable document: the parsed payload plus its exact signed bytes. */
    public record Document(EntitlementGrant grant, byte[] signature, byte[] canonicalPayload) { }

    private GrantVerifier() { }

    /** Parses one grant document, refusing malformed input before any trust decision. */
    public static Document parse(String document) {
        // The limit counts encoded bytes, not characters: 30000 three-byte characters make 90000
        // bytes and are refused. A null document is refused the same way.
        if (document == null || document.getBytes(StandardCharsets.UTF_8).length > MAX_DOCUMENT) {
            throw invalid("A grant document must be a JSON object of at most 65536 bytes");
        }
        JsonNode root = CanonicalJson.object(document);
        JsonNode payload = root.path("payload");
        if (!payload.isObject()) {
            throw invalid("The grant document has no payload object");
        }
        // The issuer appears both outside and inside the payload; the outer one must equal the
        // signed inner one, so the envelope cannot name an issuer the signature does not cover.
        String issuer = text(root, "issuer", 64);
        EntitlementGrant grant = grant(payload);
        if (!grant.issuer().equals(issuer)) {
            throw invalid("The document's issuer differs from the payload's issuer");
        }
        byte[] signature = signature(root);
        // The verified bytes come from passing the parsed payload through CanonicalJson, not from
        // the document's original text, so the signer must have signed the same bytes for
        // verification to succeed.
        byte[] canonical = CanonicalJson.canonicalObject(payload.toString())
            .getBytes(StandardCharsets.UTF_8);
        return new Document(grant, signature, canonical);
    }

    /** Verifies one document against the trusted issuers and this gateway's identity. */
    public static Verification verify(String document, Map<String, TrustedIssuer> issuers,
                                      String gatewayId) {
        Document read = parse(document);
        return verify(read, issuers, gatewayId);
    }

    /** Verifies an already-parsed document, reusing its canonical bytes. */
    public static Verification verify(Document document, Map<String, TrustedIssuer> issuers,
                                      String gatewayId) {
        EntitlementGrant grant = document.grant();
        // Looked up by the issuer id from the signed payload.
        TrustedIssuer issuer = issuers.get(grant.issuer());
        if (issuer == null) {
            return new Verification(Result.UNKNOWN_ISSUER, grant,
                "The issuer " + grant.issuer() + " is not trusted");
        }
        if (!issuer.active()) {
            return new Verification(Result.REVOKED_ISSUER, grant,
                "The issuer key of " + grant.issuer() + " was revoked");
        }
        // The signature is checked only after the issuer proves active, so a revoked issuer
        // reports REVOKED_ISSUER even when its signature would still verify.
        if (!signed(issuer, document)) {
            return new Verification(Result.INVALID_SIGNATURE, grant,
                "The signature does not match the grant's payload");
        }
        // Checked last, so a correctly signed grant for another gateway reports WRONG_SUBJECT; "*"
        // matches every gateway id.
        if (!ANY_SUBJECT.equals(grant.subject()) && !grant.subject().equals(gatewayId)) {
            return new Verification(Result.WRONG_SUBJECT, grant,
                "The grant is bound to another gateway");
        }
        return new Verification(Result.VERIFIED, grant, null);
    }

    /**
     * Creates a new Signature on each call, because Signature objects carry state between
     * initVerify, update and verify.
     */
    private static boolean signed(TrustedIssuer issuer, Document document) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(issuer.key());
            verifier.update(document.canonicalPayload());
            return verifier.verify(document.signature());
        } catch (GeneralSecurityException | RuntimeException unusable) {
            // Key type mismatch and truncated signatures refuse the grant.
            return false;
        }
    }

    private static EntitlementGrant grant(JsonNode payload) {
        // Fields are read in a fixed order, and the first invalid one throws, so the error names
        // only that field.
        UUID grantId = uuid(text(payload, "grantId", 36));
        String issuer = text(payload, "issuer", 64);
        String subject = text(payload, "subject", 128);
        String product = text(payload, "product", 128);
        // Edition alone among the text fields may be absent or null, and then it becomes null; the
        // other text fields are required.
        String edition = optionalText(payload, "edition", 64);
        Set<String> capabilities = capabilities(payload.path("capabilities"));
        Instant notBefore = instant(payload, "notBefore");
        Instant expiresAt = instant(payload, "expiresAt");
        // Checked only when both bounds are present; expiresAt must be strictly later, so equal
        // instants are refused.
        if (notBefore != null && expiresAt != null && !expiresAt.isAfter(notBefore)) {
            throw invalid("expiresAt must be after notBefore");
        }
        // A missing or null grace period becomes zero.
        Duration grace = Duration.ofSeconds(graceSeconds(payload.path("graceSeconds")));
        boolean evaluation = bool(payload.path("evaluation"));
        Map<String, Long> limits = limits(payload.path("limits"));
        return new EntitlementGrant(grantId, issuer, subject, product, edition, capabilities,
            notBefore, expiresAt, grace, evaluation, limits);
    }

    private static Set<String> capabilities(JsonNode node) {
        // The array must hold 1 to 256 entries; a missing, empty, non-array or oversized value all
        // get the same error.
        if (node.isArray() && !node.isEmpty() && node.size() <= MAX_CAPABILITIES) {
            var out = new LinkedHashSet<String>();
            for (JsonNode item : node) {
                if (!item.isTextual()) {
                    throw invalid("Each capability must be a capability id");
                }
                try {
                    // Each entry goes through NamespacedId, whose Failure becomes a format error
                    // here. Duplicates collapse in the set, so the result can hold fewer ids than
                    // the array.
                    out.add(new NamespacedId(item.textValue()).value());
                } catch (Failure malformed) {
                    throw invalid("Each capability must be a capability id such as "
                        + FirstPartyProducts.REPORTS_RUN);
                }
            }
            return out;
        }
        throw invalid("capabilities must list 1 to " + MAX_CAPABILITIES + " capability ids");
    }

    private static long graceSeconds(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return 0;
        }
        // The upper bound is 365 days, which is 31536000 seconds; negatives and fractions such as
        // 1.5 are refused.
        if (!node.isIntegralNumber() || node.asLong() < 0 || node.asLong() > MAX_GRACE_SECONDS) {
            throw invalid("graceSeconds must be a whole number of seconds up to 365 days");
        }
        return node.asLong();
    }

    private static boolean bool(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return false;
        }
        // Only JSON true or false is accepted; the string "true" is refused.
        if (!node.isBoolean()) {
            throw invalid("evaluation must be true or false");
        }
        return node.booleanValue();
    }

    private static Map<String, Long> limits(JsonNode node) {
        var out = new LinkedHashMap<String, Long>();
        if (node.isMissingNode() || node.isNull()) {
            return out;
        }
        // At most 64 limits, each named by 1 to 64 characters and counting 0 or more; the map
        // keeps the document's order.
        if (!node.isObject() || node.size() > 64) {
            throw invalid("limits must map names to counts");
        }
        for (var entry : node.properties()) {
            JsonNode value = entry.getValue();
            if (entry.getKey().isEmpty() || entry.getKey().length() > 64) {
                throw invalid("A limit name must be 1 to 64 characters");
            }
            if (!value.isIntegralNumber() || value.asLong() < 0) {
                throw invalid("A limit must be a whole number of at least 0");
            }
            out.put(entry.getKey(), value.asLong());
        }
        return out;
    }

    private static byte[] signature(JsonNode root) {
        // The base64 text is capped at 256 characters, but its decoded length is not checked here;
        // a wrong-length signature shows up later as INVALID_SIGNATURE.
        var text = text(root, "signature", 256);
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException malformed) {
            throw invalid("signature must be base64");
        }
    }

    private static String text(JsonNode node, String field, int max) {
        JsonNode value = node.path(field);
        // Blank text counts as missing, so "   " is refused like an absent or non-string field;
        // the length limit counts Java chars, not bytes.
        if (!value.isTextual() || value.textValue().isBlank() || value.textValue().length() > max) {
            throw invalid(field + " must be text of 1 to " + max + " characters");
        }
        return value.textValue();
    }

    private static String optionalText(JsonNode node, String field, int max) {
        JsonNode value = node.path(field);
        // An explicit JSON null counts as absent; any other non-text value is refused by text.
        return value.isMissingNode() || value.isNull() ? null : text(node, field, max);
    }

    private static Instant instant(JsonNode node, String field) {
        String text = optionalText(node, field, 64);
        if (text == null) {
            return null;
        }
        try {
            // The text must carry an offset, such as a trailing Z or +02:00; a local time without
            // an offset is refused.
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException malformed) {
            throw invalid(field + " must be an ISO-8601 instant");
        }
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException malformed) {
            // A malformed grantId becomes the same INVALID_CONFIGURATION failure as the other
            // format errors.
            throw invalid("grantId must be a UUID");
        }
    }

    private static Failure invalid(String message) {
        // Returned rather than thrown, so callers write throw invalid(...) and the compiler sees
        // that the branch ends.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

}
