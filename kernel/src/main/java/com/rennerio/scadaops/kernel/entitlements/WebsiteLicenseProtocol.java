/*
 * Checks signed license documents in compact JWS form against a fixed set of issuer keys and a
 * strict claim profile. Both entry points go through envelope, which bounds the length, checks the
 * header and verifies the Ed25519 signature over header and payload before the payload is parsed.
 * The claim helpers then demand an exact field set and exact values. Every rejection goes through
 * require and throws IllegalArgumentException, apart from the two Ineligible outcomes. revoked
 * takes a Certificate that certificate returned, because it compares the status claims with that
 * certificate's fields.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

/**
 * Validates the two canonical EdDSA JWS envelopes (certificate and signed
 * revocation status), failing closed on any deviation from the strict profile.
 */
final class WebsiteLicenseProtocol {

    static final String PRODUCT = "scadaops";
    /**
     * certificate refuses admission with feature-not-licensed unless this name appears in the
     * features claim.
     */
    static final String FEATURE = "scadaops:runtime";
    static final int MAJOR = 1;

    /**
     * Duplicate keys and trailing tokens make parsing fail, so a payload cannot hold a second
     * value for a claim or extra text after the object; profile also compares input with this
     * mapper's compact output.
     */
    static final ObjectMapper JSON = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .disable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * This is 2^53 − 1, the largest integer a double holds exactly; number caps every numeric
     * claim at it.
     */
    private static final long SAFE_INTEGER = 9_007_199_254_740_991L;

    private final String issuer;
    private final String audience;
    /**
     * Signing keys by kid; the constructor copies the map, so later changes to the caller's map do
     * not change which kids are accepted.
     */
    private final Map<String, PublicKey> keys;

    WebsiteLicenseProtocol(String issuer, String audience, Map<String, PublicKey> keys) {
        this.issuer = issuer;
        this.audience = audience;
        this.keys = Map.copyOf(keys);
    }

    String issuer() {
        return issuer;
    }

    /** The verified certificate's identity fields. */
    record Certificate(String kid, String serial, String license, String activation, long generation) {
    }

    /**
     * Pairs the kid whose key verified the signature with the parsed payload.
     */
    private record Envelope(String kid, ObjectNode claims) {
    }

    /** A capability the certificate legitimately does not grant: rejected as ineligible, not malformed. */
    static final class Ineligible extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        Ineligible(String state) {
            super(state);
        }
    }

    /**
     * Full challenge-response admission: the certificate signature, strict claim
     * profile, selectors and capability sets, then proof that the supplied
     * private key owns the exact authenticated public key.
     */
    Certificate certificate(String compact, KeyPair identity) throws IOException, GeneralSecurityException {
        // Certificates may be up to 32,768 characters and may be signed under any configured kid,
        // since there is no earlier certificate to bind against.
        Envelope envelope = envelope(compact, "examplevendor-license+jws", 32_768, null);
        ObjectNode c = envelope.claims();
        // The payload must have exactly these fourteen claims, so an extra or missing claim fails
        // before any value is read.
        exact(c, "formatVersion kind status issuer audience serial licenseId activationId activationGeneration "
                + "productId installationThumbprint issuedAt eligibleMajors features");
        common(c);
        equal(c, "kind", "perpetual");
        equal(c, "status", "active");
        String serial = identifier(c, "serial");
        String license = identifier(c, "licenseId");
        String activation = identifier(c, "activationId");
        // The generation must be at least 1; revoked later requires a status document with this
        // same value.
        long generation = number(c.path("activationGeneration"), 1);
        // issuedAt is only range-checked; its value is not kept.
        number(c.path("issuedAt"), 0);
        // Binds the certificate to the local key: the SHA-256 thumbprint of the identity's public
        // key must equal installationThumbprint.
        String x = publicX(identity.getPublic());
        equal(c, "installationThumbprint", thumbprint(x));

        // A fresh random challenge is signed with the private half and checked with the public
        // half, so a KeyPair whose halves do not match fails even when the public key matches the
        // thumbprint.
        String challenge = "examplevendor-local-possession-v1:" + nonce();
        require(verify(identity.getPublic(), challenge, sign(identity.getPrivate(), challenge)));

        // A repeated major or feature makes Set.add return false and fails the whole document
        // instead of being collapsed.
        Set<Long> majors = new HashSet<>();
        for (JsonNode major : array(c, "eligibleMajors", 100)) {
            require(majors.add(number(major, 0)));
        }
        Set<String> features = new HashSet<>();
        for (JsonNode feature : array(c, "features", 200)) {
            String name = string(feature);
            // For example scadaops:runtime passes, while scadaops:Runtime or a name over 150
            // characters fails.
            require(name.length() <= 150 && name.matches("scadaops:[a-z0-9-]+") && features.add(name));
        }
        // These checks come last, so a well-formed certificate lacking the capability throws
        // Ineligible with a state string; since Ineligible extends IllegalArgumentException,
        // callers must catch it before the generic error.
        if (!majors.contains(1L)) {
            throw new Ineligible("version-not-licensed");
        }
        if (!features.contains(FEATURE)) {
            throw new Ineligible("feature-not-licensed");
        }
        return new Certificate(envelope.kid(), serial, license, activation, generation);
    }

    /**
     * Authenticates one signed status document and returns its revocation decision.
     *
     * <p>Only a response bound to a nonce may report the activation as active; without
     * a nonce, only revoked documents are accepted.
     */
    boolean revoked(String token, Certificate cert, String nonce) throws IOException, GeneralSecurityException {
        // A status limited to 4,096 characters; with a nonce it must be signed under the
        // certificate's own kid, without one any configured kid is accepted.
        ObjectNode c = envelope(token, "examplevendor-license-status+jws", 4_096, nonce == null ? null : cert.kid()).claims();
        exact(c, "formatVersion issuer audience licenseId activationId activationGeneration productId "
                + "certificateSerial nonce status reason");
        common(c);
        equal(c, "licenseId", cert.license());
        equal(c, "activationId", cert.activation());
        // An exact generation match rejects status documents for another generation of the same
        // activation.
        require(number(c.path("activationGeneration"), 1) == cert.generation());
        // The serial is always shape-checked but compared with the certificate's serial only in
        // the nonce branch.
        require(string(c.path("certificateSerial")).matches("[A-Za-z0-9_-]{8,120}"));
        // The nonce claim must always be base64url for exactly 32 bytes, the form nonce produces,
        // even when no nonce is matched.
        decode(string(c.path("nonce")), 32);
        // Example: with a nonce, status active and a null reason the result is false; status
        // revoked falls through to the checks below and returns true.
        if (nonce != null) {
            equal(c, "certificateSerial", cert.serial());
            equal(c, "nonce", nonce);
            // An active status carries no revocation reason.
            if ("active".equals(c.path("status").textValue())) {
                require(c.path("reason").isNull());
                return false;
            }
        }
        // Reached for every call without a nonce and for nonce-bound documents that are not
        // active; any other status, or a reason outside the two listed, fails.
        equal(c, "status", "revoked");
        require(Set.of("license_revoked", "activation_retired").contains(string(c.path("reason"))));
        return true;
    }

    /**
     * textValue is null for missing or non-text claims, so these equals calls fail instead of
     * throwing.
     */
    private void common(ObjectNode c) {
        require(number(c.path("formatVersion"), 1) == 1
                && issuer.equals(c.path("issuer").textValue())
                && audience.equals(c.path("audience").textValue())
                && "scadaops".equals(c.path("productId").textValue()));
    }

    private Envelope envelope(String compact, String type, int max, String expectedKid)
            throws IOException, GeneralSecurityException {
        // Length is checked before splitting or decoding, so oversize input fails without further
        // work.
        require(compact.length() <= max);
        // The -1 limit keeps trailing empty strings, so a.b. gives three parts with an empty
        // signature that decode rejects, and a.b.c.d gives four and fails.
        String[] segments = compact.split("\\.", -1);
        require(segments.length == 3);
        // The header is checked before the signature because its kid selects the verification key.
        ObjectNode header = profile(segments[0]);
        exact(header, "alg typ kid");
        equal(header, "alg", "Ed25519");
        equal(header, "typ", type);
        String kid = string(header.path("kid"));
        require(kid.matches("[A-Za-z0-9_-]{3,100}") && keys.containsKey(kid));
        require(expectedKid == null || expectedKid.equals(kid));
        // The signature covers the header and payload text exactly as received, joined by a dot,
        // and must decode to 64 bytes; only then is the payload parsed.
        require(verify(keys.get(kid), segments[0] + "." + segments[1], decode(segments[2], 64)));
        return new Envelope(kid, profile(segments[1]));
    }

    /**
     * Accepts only a JSON object whose text is ASCII and already in the mapper's compact output
     * form, so each signed payload has one accepted spelling.
     */
    private static ObjectNode profile(String segment) throws IOException {
        byte[] bytes = decode(segment, -1);
        // newDecoder reports malformed UTF-8 as a CharacterCodingException, an IOException,
        // instead of substituting replacement characters.
        String raw = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        require(raw.chars().allMatch(ch -> ch < 128));
        JsonNode parsed = JSON.readTree(raw);
        // Re-serialising and comparing rejects spacing, escapes or number forms Jackson would not
        // write; {"a": 1} fails, {"a":1} passes.
        require(parsed instanceof ObjectNode && raw.equals(JSON.writeValueAsString(parsed)));
        return (ObjectNode) parsed;
    }

    /**
     * The object must have exactly as many members as names listed and contain each one, so no
     * extra member can hide.
     */
    static void exact(JsonNode node, String fields) {
        Set<String> names = Set.of(fields.split(" "));
        require(node.isObject() && node.size() == names.size());
        names.forEach(name -> require(node.has(name)));
    }

    static String string(JsonNode node) {
        require(node.isTextual());
        return node.textValue();
    }

    static void equal(JsonNode node, String field, String expected) {
        require(expected.equals(node.path(field).textValue()));
    }

    /**
     * Only integral numbers that fit a long pass, so 1.0 or the string "1" fail; the value must
     * lie between minimum and SAFE_INTEGER.
     */
    static long number(JsonNode node, long minimum) {
        require(node.isIntegralNumber() && node.canConvertToLong());
        long value = node.longValue();
        require(value >= minimum && value <= SAFE_INTEGER);
        return value;
    }

    private static JsonNode array(JsonNode node, String field, int max) {
        JsonNode value = node.path(field);
        // An absent field yields a missing node, which is not an array and fails here; empty
        // arrays fail too.
        require(value.isArray() && !value.isEmpty() && value.size() <= max);
        return value;
    }

    private static String identifier(JsonNode node, String field) {
        String value = string(node.path(field));
        // Allows 1 to 300 letters, digits, underscores, colons, dots, slashes and hyphens.
        require(value.matches("[A-Za-z0-9_:.\\/-]{1,300}"));
        return value;
    }

    /**
     * Every malformed case throws this same message, so callers cannot tell which check failed.
     */
    static void require(boolean valid) {
        if (!valid) {
            throw new IllegalArgumentException("Invalid website licensing document");
        }
    }

    static byte[] decode(String value, int length) {
        // The alphabet check rules out padding and standard-base64 characters, and re-encoding
        // must reproduce the input, which rejects non-canonical trailing bits; length -1 allows
        // any length.
        require(value.matches("[A-Za-z0-9_-]+"));
        byte[] bytes = Base64.getUrlDecoder().decode(value);
        require((length == -1 || bytes.length == length) && encode(bytes).equals(value));
        return bytes;
    }

    static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static PublicKey publicKey(String x) throws GeneralSecurityException {
        byte[] prefix = HexFormat.of().parseHex("302a300506032b6570032100");
        // The 32 decoded key bytes go after a fixed prefix to form the X.509 encoding KeyFactory
        // accepts.
        ByteBuffer der = ByteBuffer.allocate(prefix.length + 32).put(prefix).put(decode(x, 32));
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der.array()));
    }

    /** The Ed25519 SubjectPublicKeyInfo ends with the raw 32-byte public key, without negotiating JCA's algorithm name. */
    static String publicX(PublicKey key) {
        // Takes the last 32 bytes, matching publicKey, which places those bytes after its prefix.
        byte[] der = key.getEncoded();
        return encode(Arrays.copyOfRange(der, der.length - 32, der.length));
    }

    static String thumbprint(String x) throws GeneralSecurityException {
        // Members are written in fixed order without spaces, so one key always gives one
        // thumbprint; x from publicX is base64url and needs no escaping.
        String jwk = "{\"crv\":\"Ed25519\",\"kty\":\"OKP\",\"x\":\"" + x + "\"}";
        return encode(MessageDigest.getInstance("SHA-256").digest(jwk.getBytes(StandardCharsets.US_ASCII)));
    }

    static String nonce() {
        byte[] bytes = new byte[32];
        // 32 bytes encode to 43 unpadded base64url characters, the form revoked's nonce check
        // accepts.
        RANDOM.nextBytes(bytes);
        return encode(bytes);
    }

    static byte[] sign(PrivateKey key, String message) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        return signer.sign();
    }

    /**
     * A mismatched signature yields false, which callers pass to require.
     */
    private static boolean verify(PublicKey key, String message, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(signature);
    }
}
