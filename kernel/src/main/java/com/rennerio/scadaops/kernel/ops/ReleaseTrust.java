/*
 * Maintains the set of Ed25519 release keys an installation pins, along with signed revocations of
 * those keys, and checks detached signatures against them. load reads the pinned file with no
 * base, and only there may unendorsed root keys be added. The with methods layer further files
 * over an existing trust: a key is admitted only if an already known key endorsed it, and
 * revocations are merged only when signed by a known key. Every signature covers a fixed domain
 * prefix followed by canonical JSON, so a signature made under one prefix never verifies under
 * another. file writes the layout that parse reads.
 */
package com.rennerio.scadaops.kernel.ops;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.InstallationFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The release signing keys pinned by this installation and their signed
 * revocations.
 *
 * <p>Keys from a candidate file are only accepted when endorsed by an already
 * trusted key; previously trusted keys and revocations are always kept.
 */
public final class ReleaseTrust {

    /**
     * Resolved against an installation root by load and with(Path).
     */
    public static final String FILE = "lib/release-keys.json";

    /**
     * Domain prefix fed to the signature ahead of an endorsement payload.
     */
    static final byte[] ENDORSE = "SCADAOps release key endorsement v1\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Domain prefix fed to the signature ahead of a revocation payload.
     */
    static final byte[] REVOKE = "SCADAOps release key revocations v1\n".getBytes(StandardCharsets.UTF_8);

    /** Domain of the detached signature over a desktop update manifest. */
    public static final byte[] FEED = "SCADAOps desktop update manifest v1\n".getBytes(StandardCharsets.UTF_8);

    /**
     * keyId is the hex SHA-256 of publicKey, checked when the key is parsed. endorsedBy and
     * endorsement are both null for a root key from the pinned file. Otherwise they name the
     * endorsing key and hold its signature over endorsementPayload.
     */
    public record Key(
            String keyId, byte[] publicKey, boolean development, String created, String endorsedBy, byte[] endorsement) {
    }

    /**
     * parse keeps only the first revocation it sees for each key id.
     */
    public record Revocation(String keyId, String reason, String at) {
    }

    /**
     * Iteration order is the base keys, then the file order, so trusted() lists keys in that
     * order.
     */
    private final Map<String, Key> keys;
    /**
     * Sorted by key id; it may hold ids that were never pinned.
     */
    private final Map<String, Revocation> revoked;
    /**
     * Highest sequence of any accepted revocation block; parse never lowers it.
     */
    private final long revocationSequence;

    /**
     * Keeps the given maps as they are; parse always passes freshly built maps.
     */
    private ReleaseTrust(Map<String, Key> keys, Map<String, Revocation> revoked, long revocationSequence) {
        this.keys = keys;
        this.revoked = revoked;
        this.revocationSequence = revocationSequence;
    }

    /**
     * Because NONE is a non-null base, NONE.with(...) cannot admit root keys, and with no
     * endorsers it admits no keys at all.
     */
    public static final ReleaseTrust NONE = new ReleaseTrust(Map.of(), Map.of(), 0);

    /**
     * Only this path parses with a null base, which lets the pinned file introduce unendorsed keys
     * and makes unsigned revocations there an error.
     */
    public static ReleaseTrust load(Path root) throws IOException {
        Path file = root.resolve(FILE);
        // A missing file, or a symbolic link at the path, gives NONE rather than an error.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return NONE;
        }
        return parse(InstallationFiles.readBytes(file, 262144), null);
    }

    /** The keys trusted after this release file, or this unchanged when absent. */
    public ReleaseTrust with(byte[] file) throws IOException {
        if (file == null) {
            return this;
        }
        return parse(file, this);
    }

    /** {@link #with(byte[])} from the release key file under a directory. */
    public ReleaseTrust with(Path root) throws IOException {
        Path file = root.resolve(FILE);
        // As in load, a missing or symlinked file returns this unchanged.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return this;
        }
        return with(InstallationFiles.readBytes(file, 262144));
    }

    static ReleaseTrust parse(byte[] bytes, ReleaseTrust base) throws IOException {
        JsonNode raw = CanonicalJson.object(new String(bytes, StandardCharsets.UTF_8));
        if (raw.path("formatVersion").asInt() != 1) {
            throw new IOException("Unknown release key file");
        }
        // Existing keys are copied first, so a file entry with an already known id is skipped and
        // cannot replace the stored key.
        Map<String, Key> keys = new LinkedHashMap<>(base == null ? Map.of() : base.keys);
        Map<String, Revocation> revoked = new TreeMap<>(base == null ? Map.of() : base.revoked);
        for (JsonNode entry : raw.path("keys")) {
            Key key = key(entry);
            if (keys.containsKey(key.keyId())) {
                continue;
            }
            if (key.endorsedBy() == null) {
                // Only the pinned file itself may introduce unendorsed keys.
                if (base != null) {
                    continue;
                }
            } else {
                // The endorser must already be in the map, from the base or from an earlier entry
                // of this file. For example, a pinned file listing B endorsed by A before an
                // unendorsed A drops B, since A is not yet known when B is read.
                Key endorser = revoked.containsKey(key.endorsedBy()) ? null : keys.get(key.endorsedBy());
                if (endorser == null) {
                    // Endorsed by a key this installation does not trust: ignored.
                    continue;
                }
                // A known endorser with a bad signature fails the whole file instead of skipping
                // only that entry.
                if (!verify(endorser.publicKey(), ENDORSE, endorsementPayload(key), key.endorsement())) {
                    throw new IOException("Release key " + key.keyId() + " has an invalid endorsement");
                }
            }
            keys.put(key.keyId(), key);
        }
        long sequence = base == null ? 0 : base.revocationSequence;
        JsonNode block = raw.path("revocations");
        // An absent block, or one with an empty revoked list, leaves revocations and the sequence
        // untouched, even in the pinned file.
        if (block.isObject() && block.path("revoked").size() > 0) {
            long blockSequence = block.path("sequence").asLong();
            List<Revocation> entries = new ArrayList<>();
            for (JsonNode r : block.path("revoked")) {
                entries.add(new Revocation(
                        r.path("keyId").asText(), r.path("reason").asText(""), r.path("at").asText("")));
            }
            // The signer is looked up after the key merge, so a key endorsed earlier in the same
            // file can sign its revocations.
            Key signer = keys.get(block.path("signedBy").asText(""));
            byte[] signature = decode(block.path("signature").asText(""));
            // For a later file, a block that is unsigned or badly signed is silently ignored, and
            // everything from the base is kept.
            if (signer != null
                    && verify(signer.publicKey(), REVOKE, revocationPayload(blockSequence, entries), signature)) {
                for (Revocation r : entries) {
                    // putIfAbsent keeps the earlier reason and time when an id is revoked again.
                    revoked.putIfAbsent(r.keyId(), r);
                }
                // The sequence only rises: a base of 5 with an accepted block of 3 stays 5, while
                // the block's entries are still merged.
                sequence = Math.max(sequence, blockSequence);
            } else if (base == null) {
                // The pinned file must carry properly signed revocations.
                throw new IOException("The release key revocations are not signed");
            }
        }
        return new ReleaseTrust(keys, revoked, sequence);
    }

    /**
     * Refuses the entry if its stated keyId is not the SHA-256 hex of the decoded publicKey bytes.
     */
    private static Key key(JsonNode entry) throws IOException {
        byte[] publicKey = decode(entry.path("publicKey").asText(""));
        String id = keyId(publicKey);
        if (!id.equals(entry.path("keyId").asText())) {
            throw new IOException("Release key id does not match its key");
        }
        // Only a JSON string counts as an endorser; any other value makes the key unendorsed and
        // skips decoding its endorsement.
        String endorsedBy = entry.path("endorsedBy").isTextual() ? entry.path("endorsedBy").asText() : null;
        return new Key(
                id,
                publicKey,
                entry.path("development").asBoolean(false),
                entry.path("created").asText(""),
                endorsedBy,
                endorsedBy == null ? null : decode(entry.path("endorsement").asText("")));
    }

    /**
     * Revoked keys stay in the map but are filtered out here, so a revocation always overrides
     * pinning.
     */
    public List<Key> trusted() {
        return keys.values().stream().filter(k -> !revoked.containsKey(k.keyId())).toList();
    }

    public Map<String, Revocation> revoked() {
        // Returns an unmodifiable copy, so callers cannot change the revocation set.
        return Map.copyOf(revoked);
    }

    public long revocationSequence() {
        return revocationSequence;
    }

    /** Whether any unrevoked development key is active in this installation. */
    public boolean development() {
        return trusted().stream().anyMatch(Key::development);
    }

    /**
     * The trusted, not revoked key that signed.
     *
     * @throws GeneralSecurityException when the key is unknown or revoked.
     */
    public Key require(byte[] publicKey) throws GeneralSecurityException {
        // The id is hashed from the presented bytes, so they must be the same X.509 encoding
        // stored in the file, which verify also expects.
        String id = keyId(publicKey);
        // Revocation is checked first, so a revoked id is reported as revoked even if it was never
        // pinned.
        if (revoked.containsKey(id)) {
            throw new GeneralSecurityException("Release key " + id + " is revoked");
        }
        Key key = keys.get(id);
        if (key == null) {
            throw new GeneralSecurityException("Release key " + id + " is not pinned by this gateway");
        }
        return key;
    }

    /**
     * Same checks as require, but starting from an id, such as the keyId inside a detached
     * signature.
     */
    public Key requireId(String keyId) throws GeneralSecurityException {
        if (revoked.containsKey(keyId)) {
            throw new GeneralSecurityException("Release key " + keyId + " is revoked");
        }
        Key key = keys.get(keyId);
        if (key == null) {
            throw new GeneralSecurityException("Release key " + keyId + " is not pinned by this gateway");
        }
        return key;
    }

    /** Verifies a detached {@code {keyId, signature}} over {@code domain + data}. */
    public Key verifyDetached(byte[] domain, byte[] data, byte[] signature)
            throws GeneralSecurityException, IOException {
        if (signature == null) {
            throw new GeneralSecurityException("Unsigned");
        }
        // The signature argument is a JSON object as produced by signDetached, not raw signature
        // bytes.
        JsonNode raw = CanonicalJson.object(new String(signature, StandardCharsets.UTF_8));
        // A missing keyId becomes an empty id, which fails here as not pinned.
        Key key = requireId(raw.path("keyId").asText(""));
        if (!verify(key.publicKey(), domain, data, decode(raw.path("signature").asText("")))) {
            throw new GeneralSecurityException("The signature does not match");
        }
        return key;
    }

    /**
     * Counterpart of verifyDetached. It emits canonical JSON holding the keyId taken from the
     * public key's encoded form and the Base64 Ed25519 signature over domain then data.
     */
    public static byte[] signDetached(PrivateKey key, PublicKey publicKey, byte[] domain, byte[] data)
            throws GeneralSecurityException {
        return CanonicalJson.canonicalObject(CanonicalJson.encode(Map.<String, Object>of(
                        "keyId", keyId(publicKey.getEncoded()),
                        "signature", Base64.getEncoder().encodeToString(sign(key, domain, data))))).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fields are added alphabetically and canonicalised, so signer and verifier build identical
     * bytes. endorsedBy and the endorsement itself are not covered.
     */
    static byte[] endorsementPayload(Key key) {
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("created", key.created());
        payload.put("development", key.development());
        payload.put("keyId", key.keyId());
        payload.put("publicKey", Base64.getEncoder().encodeToString(key.publicKey()));
        return CanonicalJson.canonicalObject(CanonicalJson.encode(payload)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The sequence is signed together with the entries in their listed order, so reordering
     * entries or changing the sequence breaks the block signature.
     */
    static byte[] revocationPayload(long sequence, List<Revocation> entries) {
        List<Map<String, Object>> payload = new ArrayList<>();
        for (Revocation r : entries) {
            payload.add(Map.of("at", r.at(), "keyId", r.keyId(), "reason", r.reason()));
        }
        return CanonicalJson.canonicalObject(CanonicalJson.encode(Map.<String, Object>of(
                        "revoked", payload, "sequence", sequence))).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Feeds the domain, then the data, into one Ed25519 signature, matching the order verify uses.
     */
    static byte[] sign(PrivateKey key, byte[] domain, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(domain);
        signature.update(data);
        return signature.sign();
    }

    /**
     * Any failure, including a malformed key, yields false rather than an exception.
     */
    static boolean verify(byte[] publicKey, byte[] domain, byte[] data, byte[] signature) {
        try {
            java.security.PublicKey key =
                    KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(domain);
            verifier.update(data);
            // Ed25519 signatures are 64 bytes long; a null or differently sized signature is
            // rejected before verifying.
            return signature != null && signature.length == 64 && verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException exception) {
            return false;
        }
    }

    /** The lower-case hex SHA-256 of the encoded public key. */
    public static String keyId(byte[] publicKey) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(publicKey));
        } catch (GeneralSecurityException exception) {
            // Java platforms must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(exception);
        }
    }

    private static byte[] decode(String base64) throws IOException {
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException exception) {
            // Turns malformed Base64 into an IOException, so callers of parse handle a single
            // error type.
            throw new IOException("Invalid base64 in the release key file");
        }
    }

    /** Builds a release key file. */
    public static byte[] file(
            List<Key> keys, long revocationSequence, List<Revocation> revoked, String signedBy, byte[] signature) {
        // Key entries are written with fields in alphabetical order, and with null endorsement
        // fields for root keys, matching what key(JsonNode) reads.
        List<Map<String, Object>> keyDocuments = new ArrayList<>();
        for (Key key : keys) {
            LinkedHashMap<String, Object> document = new LinkedHashMap<>();
            document.put("created", key.created());
            document.put("development", key.development());
            document.put("endorsedBy", key.endorsedBy());
            document.put("endorsement", key.endorsement() == null ? null : Base64.getEncoder().encodeToString(key.endorsement()));
            document.put("keyId", key.keyId());
            document.put("publicKey", Base64.getEncoder().encodeToString(key.publicKey()));
            keyDocuments.add(document);
        }
        // For parse to accept this block, signature must be signedBy's Ed25519 signature under
        // REVOKE over revocationPayload(revocationSequence, revoked). An empty revoked list makes
        // parse ignore the block.
        LinkedHashMap<String, Object> document = new LinkedHashMap<>();
        List<Map<String, Object>> revocationDocuments = new ArrayList<>();
        for (Revocation r : revoked) {
            revocationDocuments.add(Map.of("at", r.at(), "keyId", r.keyId(), "reason", r.reason()));
        }
        document.put("revoked", revocationDocuments);
        document.put("sequence", revocationSequence);
        document.put("signature", signature == null ? null : Base64.getEncoder().encodeToString(signature));
        document.put("signedBy", signedBy);
        LinkedHashMap<String, Object> output = new LinkedHashMap<>();
        // parse rejects any formatVersion other than 1.
        output.put("formatVersion", 1);
        output.put("keys", keyDocuments);
        output.put("revocations", document);
        return (CanonicalJson.encode(output) + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
