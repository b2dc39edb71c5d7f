/*
 * Parses and holds a checkpoint contract artifact. parse bounds the input size, requires
 * formatVersion 1 and a checkpoints object of at most 64 keys, and validates each key's target
 * schema and its distinct, strictly older source schemas. Every rejection throws
 * INVALID_CONFIGURATION. The canonical JSON text, its digest and a key-sorted unmodifiable entry
 * map are kept together, and requireTarget checks each checkpoint write against them.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointSchema;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Signed checkpoint target schemas and the older source schemas each one reads, per checkpoint key. */
final class CheckpointContract {
    /** The artifact's file name. */
    static final String ARTIFACT = "checkpoint-contract.json";
    /**
     * Checked both as character count and as UTF-8 byte count, since multi-byte characters make
     * the encoded form longer.
     */
    static final int MAX_BYTES = 64 * 1024;
    /** The oldest host version for checkpoint contracts. */
    static final ReleaseVersion MINIMUM_HOST = new ReleaseVersion(0, 1, 10);

    /**
     * Set.copyOf makes sources immutable and rejects null elements.
     */
    record Entry(CheckpointSchema target, Set<CheckpointSchema> sources) {
        Entry {
            Objects.requireNonNull(target);
            sources = Set.copyOf(sources);
        }
    }

    private final String canonical;
    private final Digest digest;
    private final Map<String, Entry> entries;

    /**
     * The digest is taken from the canonical text, so inputs differing only in formatting share a
     * digest.
     */
    private CheckpointContract(String canonical, Map<String, Entry> entries) {
        this.canonical = canonical;
        digest = CanonicalJson.digestObject(canonical);
        this.entries = Collections.unmodifiableMap(new TreeMap<>(entries));
    }

    static CheckpointContract parse(String json) {
        // The cheaper character-length test runs first, so oversized text is rejected before it is
        // encoded.
        if (json == null || json.length() > MAX_BYTES
                || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            invalid();
        }
        JsonNode root = CanonicalJson.object(json);
        SignedManifest.fields(root, "formatVersion", "checkpoints");
        JsonNode version = root.get("formatVersion");
        JsonNode inventory = root.get("checkpoints");
        // The version must be the integer 1: 1.0 is not integral and fails, as does 2.
        if (!version.isIntegralNumber() || !version.canConvertToInt() || version.intValue() != 1
                || !inventory.isObject() || inventory.size() > 64) invalid();
        TreeMap<String, Entry> entries = new TreeMap<>();
        for (Map.Entry<String, JsonNode> field : inventory.properties()) {
            String key = field.getKey();
            // A key is a lowercase letter followed by up to 127 lowercase letters, digits, dots,
            // underscores or hyphens, so at most 128 characters.
            if (!key.matches("[a-z][a-z0-9._-]{0,127}")) invalid();
            JsonNode entry = field.getValue();
            SignedManifest.fields(entry, "target", "sources");
            CheckpointSchema target = schema(entry.get("target"));
            HashSet<CheckpointSchema> sources = new HashSet<>();
            for (JsonNode source : SignedManifest.array(entry, "sources", 16)) {
                CheckpointSchema value = schema(source);
                // Sources must be older than the target and unique
                if (value.schemaVersion() >= target.schemaVersion() || !sources.add(value)) invalid();
            }
            entries.put(key, new Entry(target, sources));
        }
        return new CheckpointContract(CanonicalJson.canonicalObject(json), entries);
    }

    private static CheckpointSchema schema(JsonNode node) {
        SignedManifest.fields(node, "schemaVersion", "schemaDigest");
        JsonNode version = node.get("schemaVersion");
        // Versions start at 1; zero, negatives and values beyond int range are rejected.
        if (!version.isIntegralNumber() || !version.canConvertToInt() || version.intValue() < 1) invalid();
        try {
            return new CheckpointSchema(version.intValue(),
                    new Digest(SignedManifest.string(node, "schemaDigest")));
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid checkpoint contract schema");
        }
    }

    Map<String, Entry> entries() {
        return entries;
    }

    Digest digest() {
        return digest;
    }

    String canonical() {
        return canonical;
    }

    /**
     * A write must name a known key and match that key's target version and digest exactly; a
     * source schema is never accepted for a write, and a mismatch throws UNSUPPORTED.
     */
    void requireTarget(CheckpointWrite value) {
        Objects.requireNonNull(value);
        Entry entry = entries.get(value.key());
        if (entry == null || !entry.target().equals(
                new CheckpointSchema(value.schemaVersion(), value.schemaDigest()))) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Checkpoint write does not match the signed target schema");
        }
    }

    /**
     * Always throws, which is why callers can use it as a bare statement and then go on as if the
     * check had passed.
     */
    private static void invalid() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid checkpoint contract");
    }
}
