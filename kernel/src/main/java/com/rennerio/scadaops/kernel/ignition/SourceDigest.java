/*
 * Computes SHA-256 hex fingerprints of JSON values and plain text, so that source values can be
 * compared by digest. A JSON object is put into canonical form before hashing, so its key order
 * does not change the fingerprint. source builds an IdSource.Source from a kind, an identity and
 * content. It takes the content's uuid field as the source id and hashes a folder without its
 * inline tags.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** How a source value is fingerprinted, so equality on it reads the same everywhere. */
public final class SourceDigest {

    private SourceDigest() {
    }

    /**
     * A source value paired with its fingerprint and the identifier the source gives it, if any.
     */
    static IdSource.Source source(String kind, String identity, JsonNode content) {
        // The source id is taken only when uuid is a JSON string; a missing or numeric uuid gives
        // null.
        String sourceId = content.path("uuid").isTextual() ? content.path("uuid").textValue() : null;
        JsonNode measure = content(kind, content);
        return new IdSource.Source(kind, identity, of(measure), sourceId);
    }

    /**
     * The bytes that stand for the resource.
     *
     * <p>A folder carries its members inline, and those are not the folder, so they are left
     * out of its measure.
     */
    private static JsonNode content(String kind, JsonNode content) {
        // Only FOLDER and TYPE_FOLDER are stripped; every other kind, and any folder content that
        // is not an object, is measured whole.
        boolean folder = kind.equals("FOLDER") || kind.equals("TYPE_FOLDER");
        if (!folder || !content.isObject()) {
            return content;
        }
        // Working on a deep copy leaves the caller's node with its tags; removing them from the
        // original would change shared input.
        ObjectNode measured = ((ObjectNode) content).deepCopy();
        measured.remove("tags");
        return measured;
    }

    /** Fingerprint a JSON value, with an object taken in its canonical form. */
    public static String of(JsonNode value) {
        // Arrays and scalars are hashed from Jackson's toString as they stand; only an object goes
        // through the canonical form.
        String canonical = value.isObject()
                ? CanonicalJson.canonicalObject(value.toString())
                : value.toString();
        return text(canonical);
    }

    /** Fingerprint textual content that is not JSON. */
    public static String text(String payload) {
        try {
            // Every Java platform must provide SHA-256, so the catch below cannot be reached in
            // practice.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // HexFormat.of() writes lowercase, so each fingerprint is 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
