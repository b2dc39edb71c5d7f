/*
 * Parses text into a single JSON object under fixed limits and rejects values that RFC 8785
 * canonicalization cannot represent exactly, then provides the canonical form and its SHA-256
 * digest. object is the gate: canonicalObject validates through it before canonicalizing, and
 * digestObject hashes the canonical UTF-8 bytes, so texts differing only in whitespace or member
 * order share a digest. Every rejection surfaces as Failure with INVALID_CONFIGURATION.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.erdtman.jcs.JsonCanonicalizer;

/**
 * JCS and SHA-256 handling for JSON objects.
 *
 * <p>Parsing accepts exactly one JSON object and rejects trailing content. Strict duplicate-name
 * detection and bounded input and nesting reject ambiguous or oversized input.
 */
public final class CanonicalJson {

    /**
     * Limits: nesting depth 64, strings of 1 MiB, number literals of 64 characters; a repeated
     * member name is a parse error.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(
            JsonFactory.builder()
                    .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                    .streamReadConstraints(StreamReadConstraints.builder()
                            .maxNestingDepth(64)
                            .maxStringLength(1 << 20)
                            .maxNumberLength(64)
                            .build())
                    .build());

    private CanonicalJson() {
    }

    /** Enforces size, well-formed Unicode, RFC 8785 value representability, and one object root. */
    public static JsonNode object(String text) {
        // Both the char length and the UTF-8 length must fit 1 MiB; 600,000 two-byte characters
        // pass the first test but fail the second.
        if (text.length() > (1 << 20) || text.getBytes(StandardCharsets.UTF_8).length > (1 << 20)) {
            invalid();
        }
        // Lone surrogates in the raw text are rejected before parsing; a high surrogate must be
        // followed at once by a low one, and i then steps past the pair.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) {
                    invalid();
                }
            } else if (Character.isLowSurrogate(c)) {
                invalid();
            }
        }
        try (var parser = MAPPER.createParser(text)) {
            var root = MAPPER.<JsonNode>readTree(parser);
            // Empty input gives a null root, a root such as an array is rejected, and a further
            // token, as in "{}{}", means trailing content.
            if (root == null || !root.isObject() || parser.nextToken() != null) {
                invalid();
            }
            validate(root);
            return root;
        } catch (IOException ex) {
            // Parse errors, duplicate names and exceeded limits all arrive as IOException and
            // become this Failure.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Malformed JSON object");
        }
    }

    private static void validate(JsonNode value) {
        if (value.isTextual()) {
            validString(value.textValue());
        }
        if (value.isNumber()) {
            double serialized = value.doubleValue();
            // A literal such as 1e400 overflows to infinity and is rejected.
            if (!Double.isFinite(serialized)) invalid();
            // Integers beyond 2^53-1 cannot round-trip through a double, so 9007199254740993 is
            // rejected while 9007199254740991 passes.
            if (value.isIntegralNumber()
                    && value.bigIntegerValue().abs().compareTo(BigInteger.valueOf(9_007_199_254_740_991L)) > 0) {
                invalid();
            }
        }
        if (value.isObject()) {
            // Member names get the same surrogate check as string values.
            value.properties().forEach(field -> { validString(field.getKey()); validate(field.getValue()); });
        } else if (value.isArray()) {
            value.forEach(CanonicalJson::validate);
        }
    }

    private static void validString(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) invalid();
            } else if (Character.isLowSurrogate(c)) {
                invalid();
            }
        }
    }

    /** RFC 8785 (JCS) form of a validated JSON object. */
    public static String canonicalObject(String text) {
        // Called only for its rejections; the canonicalizer parses the text again itself.
        object(text);
        try {
            return new JsonCanonicalizer(text).getEncodedString();
        } catch (IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "JSON cannot be canonicalized");
        }
    }

    /** Serializes a value with the shared mapper. */
    public static String encode(Object value) {
        // Output is not run back through object, so encoded values are not checked against the
        // canonical limits.
        try { return MAPPER.writeValueAsString(value); }
        catch (IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "JSON encoding failed");
        }
    }

    /** SHA-256 of the given bytes. */
    public static Digest sha256(byte[] value) {
        try {
            return new Digest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value)));
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /** SHA-256 of the JCS form of a JSON object. */
    public static Digest digestObject(String text) {
        return sha256(canonicalObject(text).getBytes(StandardCharsets.UTF_8));
    }

    private static void invalid() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "JSON violates canonical value constraints");
    }
}
