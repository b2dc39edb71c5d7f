/*
 * Verifies Ed25519-signed release envelopes and stages the archive they describe as an immutable
 * directory in an owner-only POSIX repository, without making it the running release. sign and
 * signEnvelope hash the archive and its embedded release.json, then sign a fixed prefix plus the
 * canonical JSON. stage verifies the envelope, takes the repository lock, copies and hashes the
 * archive, extracts it under a pending directory, checks layout and runtime, writes the envelope
 * and a receipt, seals permissions and renames the result to version-digest. The pinned variants
 * take the key from the process-wide Pinned set by pin and refuse sequences below the running one.
 */
package com.rennerio.scadaops.kernel.ops;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DistributionIntegrity;
import com.rennerio.scadaops.kernel.InstallationFiles;
import com.rennerio.scadaops.kernel.PackageFiles;
import com.rennerio.scadaops.kernel.SignedManifest;
import com.rennerio.scadaops.kernel.WindowsNative;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Verifies and atomically stages a signed release without activating it. */
public final class ReleaseInstaller {

    /**
     * Fed to the signer and verifier ahead of the manifest bytes, so a signature only verifies for
     * this exact prefix; signing and verifying must use identical bytes here.
     */
    private static final byte[] DOMAIN
            = "SCADAOps offline release manifest v1\n".getBytes(StandardCharsets.UTF_8);

    /**
     * 256 MiB (268,435,456 bytes), the bound on archiveBytes: sign refuses larger archives and
     * verifyEnvelope refuses envelopes claiming more.
     */
    private static final long MAX_ARCHIVE = 256L * 1024L * 1024L;

    /**
     * 1 GiB expanded-size limit passed to extraction, four times the archive bound.
     */
    private static final long MAX_EXPANDED = 1024L * 1024L * 1024L;

    /**
     * The only profile verifyEnvelope accepts, and the one every signed envelope carries.
     */
    private static final String PROFILE = "posix-java21-v1";

    /** The pinned release trust and the sequence of the running release. */
    public record Pinned(ReleaseTrust trust, long sequence) {
    }

    /** Called at named stages of staging. */
    @FunctionalInterface
    public interface Checkpoint {
        /**
         * An exception thrown here aborts staging at that stage; the pending directory stays in
         * the repository, where its .pending- name is still accepted.
         */
        void reached(String stage) throws java.io.IOException;
    }

    /**
     * Volatile so a Pinned written by pin is visible to other threads; null until pin runs, and
     * pinned() then returns null.
     */
    private static volatile Pinned pinned;

    private ReleaseInstaller() {
    }

    /** Pins the release trust and the running sequence of the runtime root. */
    public static void pin(Path root) throws java.io.IOException {
        // Assigned only after both loads succeed, so a failure leaves the previous pin in place.
        pinned = new Pinned(ReleaseTrust.load(root), runningSequence(root));
    }

    public static Pinned pinned() {
        return pinned;
    }

    /** The sequence of the release this runtime root runs; 0 when no signed envelope is present. */
    public static long runningSequence(Path root) throws java.io.IOException {
        java.nio.file.Path envelope = root.resolve("release-envelope.json");
        // A missing envelope, or one that is a symbolic link, counts as unsigned and yields 0,
        // which any non-negative sequence passes.
        if (!java.nio.file.Files.isRegularFile(envelope, LinkOption.NOFOLLOW_LINKS)) {
            return 0L;
        }
        // asLong(0) also gives 0 for a formatVersion 1 envelope, which has no sequence field.
        return CanonicalJson.object(InstallationFiles.read(envelope, 16 * 1024))
                .path("sequence").asLong(0);
    }

    /** Verifies against the PINNED key only: manifest first, then the bytes it commits to. */
    public static Path stagePinned(
            java.nio.file.Path archive, java.nio.file.Path manifest, java.nio.file.Path signature,
            Pinned pins, java.nio.file.Path repository
    ) throws Exception {
        // stage reads private copies of exactly these bytes, and its signature check decides
        // whether the values read here are accepted.
        byte[] metadata = InstallationFiles.readBytes(manifest, 16 * 1024);
        byte[] proof = InstallationFiles.readBytes(signature, 64);
        JsonNode n = CanonicalJson.object(StandardCharsets.UTF_8
                .newDecoder().decode(ByteBuffer.wrap(metadata)).toString());
        // Taken from the not yet verified manifest only to name the rotation entry; verifyEnvelope
        // checks the version during stage.
        String version = n.path("hostVersion").asText();
        // The rotation chain travels IN the archive, so it is verified against the pin
        // before a single archive byte is extracted.
        ReleaseTrust trust = pins.trust().with(zipEntry(archive,
                "scadaops-" + version + "/lib/release-keys.json"));
        // May return the key named by keyId without a trial verification; stage then verifies the
        // signature with it and throws if it does not match.
        byte[] key = pinnedKey(n, metadata, proof, trust);
        // A sequence read here only matters for a manifest that stage then accepts with the chosen
        // key.
        requireNotOlder(n, pins.sequence());
        // stage takes the key as a path, so the chosen DER bytes go to a temporary file that
        // finally removes whether staging succeeds or throws.
        java.nio.file.Path temporary = java.nio.file.Files.createTempFile("scadaops-release-key", ".der");
        java.nio.file.Path manifestCopy = null;
        java.nio.file.Path signatureCopy = null;
        try {
            java.nio.file.Files.write(temporary, key);
            manifestCopy = java.nio.file.Files.createTempFile("scadaops-release-manifest", ".json");
            java.nio.file.Files.write(manifestCopy, metadata);
            signatureCopy = java.nio.file.Files.createTempFile("scadaops-release-signature", ".sig");
            java.nio.file.Files.write(signatureCopy, proof);
            return stage(archive, manifestCopy, signatureCopy, temporary, repository);
        } finally {
            java.nio.file.Files.deleteIfExists(temporary);
            if (manifestCopy != null) {
                java.nio.file.Files.deleteIfExists(manifestCopy);
            }
            if (signatureCopy != null) {
                java.nio.file.Files.deleteIfExists(signatureCopy);
            }
        }
    }

    /** Verifies a staged or active release against the pinned trust and returns its version. */
    public static String inspectPinned(java.nio.file.Path release, Pinned pins) throws Exception {
        // Same key choice and rollback check as staging, followed by the full runtime check in
        // verified.
        return verifiedPinned(release, pins).path("hostVersion").textValue();
    }

    /** The signed envelope behind a release verified against the pinned trust. */
    static JsonNode verifiedPinned(java.nio.file.Path release, Pinned pins) throws Exception {
        // These are the copies stage wrote into the payload before sealing it.
        byte[] metadata = InstallationFiles.readBytes(release.resolve("release-envelope.json"), 16 * 1024);
        byte[] proof = InstallationFiles.readBytes(release.resolve("release-envelope.sig"), 64);
        JsonNode n = CanonicalJson.object(StandardCharsets.UTF_8
                .newDecoder().decode(ByteBuffer.wrap(metadata)).toString());
        // Unlike stagePinned, the rotation chain comes from the release directory through
        // with(release), not from an archive entry.
        byte[] key = pinnedKey(n, metadata, proof, pins.trust().with(release));
        requireNotOlder(n, pins.sequence());
        // verified repeats the signature check with the chosen key and re-checks the runtime tree.
        return verified(release, key);
    }

    /** Requires the key to be pinned for the release and the release not to be a rollback. */
    public static void requirePinned(java.nio.file.Path release, byte[] key, Pinned pins) throws Exception {
        // The envelope is read only for its sequence; this method checks no signature.
        pins.trust().with(release).require(key);
        JsonNode n = CanonicalJson.object(
                InstallationFiles.read(release.resolve("release-envelope.json"), 16 * 1024));
        requireNotOlder(n, pins.sequence());
    }

    /** Picks the pinned key for the envelope: the one its keyId names, else the first trusted key that verifies it. */
    private static byte[] pinnedKey(JsonNode n, byte[] metadata, byte[] proof, ReleaseTrust trust)
            throws java.security.GeneralSecurityException {
        // verifyEnvelope binds a v2 envelope to the key named by keyId, so the named key
        // is returned here and staging verifies the signature with it.
        String keyId = n.path("keyId").asText(null);
        // Refuses only when no key is trusted and keyId does not name a revoked key; a revoked
        // keyId falls through to requireId.
        if (trust.trusted().isEmpty() && (keyId == null || !trust.revoked().containsKey(keyId))) {
            throw new java.security.GeneralSecurityException(
                    "This gateway pins no release key; it accepts no update");
        }
        // With a keyId, present in formatVersion 2, the key is chosen by id alone.
        if (keyId != null) {
            return trust.requireId(keyId).publicKey();
        }
        // Without keyId each trusted key is tried in order; the first for which verifyEnvelope
        // succeeds wins.
        for (ReleaseTrust.Key k : trust.trusted()) {
            if (verifies(k.publicKey(), metadata, proof)) {
                return k.publicKey();
            }
        }
        throw new java.security.GeneralSecurityException(
                "The release is not signed by a release key this gateway pins");
    }

    /**
     * Any exception counts as no match, and verifyEnvelope also fails on fields and the running
     * Java version, not only on a bad signature.
     */
    private static boolean verifies(byte[] key, byte[] metadata, byte[] proof) {
        try {
            verifyEnvelope(metadata, proof, key);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** A signed envelope older than what runs is a rollback, refused regardless of key. */
    private static void requireNotOlder(JsonNode n, long running)
            throws java.security.GeneralSecurityException {
        // A missing sequence counts as 0. Example: running 5, envelope 4 throws; envelope 5
        // passes, so the same sequence may be staged again.
        long sequence = n.path("sequence").asLong(0);
        if (sequence < running) {
            throw new java.security.GeneralSecurityException("Rollback refused: the release's "
                    + "sequence " + sequence + " is older than the running release's " + running);
        }
    }

    /**
     * Reads one named entry from a zip without extracting anything to disk.
     */
    private static byte[] zipEntry(java.nio.file.Path archive, String name)
            throws java.io.IOException {
        try (var zip = org.apache.commons.compress.archivers.zip.ZipFile.builder()
                .setPath(archive).get()) {
            var entry = zip.getEntry(name);
            // Null is handed unchanged to with for missing entries, directories and symlinks.
            if (entry == null || entry.isDirectory() || entry.isUnixSymlink()) {
                return null; // an absent rotation chain IS the bootstrap pin
            }
            try (java.io.InputStream input = zip.getInputStream(entry)) {
                // Reading one byte past 256 KiB tells an oversized entry from one exactly at the
                // limit without reading the whole entry.
                byte[] bytes = input.readNBytes(256 * 1024 + 1);
                if (bytes.length > 256 * 1024) {
                    throw new java.io.IOException("Release key file too large");
                }
                return bytes;
            }
        }
    }

    /** Copies, verifies and publishes an immutable release without activating it. */
    public static Path stage(
            java.nio.file.Path archive,
            java.nio.file.Path manifest,
            java.nio.file.Path signature,
            java.nio.file.Path trustedKey,
            java.nio.file.Path repository
    ) throws Exception {
        // Passes a checkpoint that does nothing.
        return stage(archive, manifest, signature, trustedKey, repository, ignored -> {
        });
    }

    /** Stages with a checkpoint called at each named stage. */
    public static Path stage(
            java.nio.file.Path archive,
            java.nio.file.Path manifest,
            java.nio.file.Path signature,
            java.nio.file.Path trustedKey,
            java.nio.file.Path repository,
            Checkpoint checkpoint
    ) throws Exception {
        // The 64-byte cap equals the Ed25519 signature length; verifyEnvelope still rejects any
        // other length.
        byte[] metadata = InstallationFiles.readBytes(manifest, 16 * 1024);
        byte[] proof = InstallationFiles.readBytes(signature, 64);
        byte[] keyBytes = InstallationFiles.readBytes(trustedKey, 4096);
        // Nothing touches the repository before this signature and field check passes.
        JsonNode n = verifyEnvelope(metadata, proof, keyBytes);
        String version = n.path("hostVersion").textValue();
        String digest = n.path("archiveSha256").textValue();
        // Normalized first so privateRepository's comparison with toRealPath fails when any
        // component is a symbolic link.
        java.nio.file.Path root = repository.toAbsolutePath().normalize();
        // The permission settings and owner checks below need POSIX attributes.
        if (WindowsNative.enabled() || !Files.getFileStore(root).supportsFileAttributeView("posix")) {
            throw new java.io.IOException("POSIX release repository required");
        }
        privateRepository(root);
        java.nio.file.Path lockPath = root.resolve(".install.lock");
        // An existing lock is checked before opening so a link, a file with another owner or wider
        // permissions is refused instead of used.
        if (java.nio.file.Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS)) {
            privateFile(lockPath, root);
        }
        // The permission attribute only applies when CREATE makes a new file; NOFOLLOW_LINKS keeps
        // the open from following a link at lockPath.
        try (var channel = java.nio.channels.FileChannel.open(lockPath,
                Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
             java.nio.channels.FileLock lock = channel.tryLock()) {
            // tryLock returns null when another process holds the lock, so staging fails at once
            // instead of waiting; within one JVM an overlapping lock throws instead.
            if (lock == null) {
                throw new java.io.IOException("Release repository busy");
            }
            // Checked again after opening to cover a file created between the first check and the
            // open.
            privateFile(lockPath, root);
            // Example name: 1.2.3- followed by 64 hex digits, the pattern privateRepository
            // accepts; the same version with a different signed digest gets its own directory.
            java.nio.file.Path published = root.resolve(version + "-" + digest);
            // An identical version and digest already present is an error, not a no-op.
            if (java.nio.file.Files.exists(published, LinkOption.NOFOLLOW_LINKS)) {
                throw new java.nio.file.FileAlreadyExistsException("Release already staged");
            }
            // A random UUID string is 36 hex digits and hyphens, matching the pending pattern
            // privateRepository allows.
            java.nio.file.Path pending = root.resolve(".pending-" + UUID.randomUUID());
            InstallationFiles.directory(pending);
            java.nio.file.Path copy = pending.resolve("bundle.zip");
            // Extraction reads this private copy, exactly the bytes that were counted and hashed,
            // not the source path.
            copyVerified(archive, copy, n.path("archiveBytes").longValue(), digest);
            checkpoint.reached("archive-verified");
            java.nio.file.Path tree = pending.resolve("tree");
            InstallationFiles.directory(tree);
            // Extraction is bounded in expanded size and entry count; the release layout is checked below.
            Map<String, java.nio.file.Path> extracted = PackageFiles
                    .extract(copy, tree, MAX_EXPANDED, 4096);
            String prefix = "scadaops-" + version + "/";
            // Every extracted entry must lie under the versioned folder, and an archive with no
            // entries fails too.
            if (extracted.isEmpty() || extracted.keySet().stream()
                    .anyMatch(path -> !path.startsWith(prefix))) {
                throw new java.io.IOException("Unexpected release root");
            }
            // The tree on disk must hold exactly one child, the versioned folder.
            try (var children = java.nio.file.Files.list(tree)) {
                if (!children.map(path -> path.getFileName().toString()).toList()
                        .equals(List.of("scadaops-" + version))) {
                    throw new java.io.IOException("Unexpected release root");
                }
            }
            java.nio.file.Path payload = tree.resolve("scadaops-" + version);
            // Only these top-level names may appear; required files are checked by verifyRuntime,
            // not here.
            try (var children = java.nio.file.Files.list(payload)) {
                if (children.anyMatch(path -> !Set.of("lib", "bin", "workers", "docs", "contracts",
                        "packaging", "modules", "release.json").contains(path.getFileName().toString()))) {
                    throw new java.io.IOException("Unexpected release content");
                }
            }
            // The extracted runtime is checked before the envelope files are written into it.
            verifyRuntime(payload, n);
            // Stored byte for byte so verified and verifiedPinned can re-check the published tree
            // later.
            InstallationFiles.write(payload.resolve("release-envelope.json"), metadata);
            InstallationFiles.write(payload.resolve("release-envelope.sig"), proof);
            // The receipt records the signer as the SHA-256 of the key bytes; its profile literal
            // equals PROFILE.
            InstallationFiles.write(payload.resolve("staging-receipt.json"),
                    com.rennerio.scadaops.kernel.CanonicalJson.encode(Map.of(
                            "formatVersion",1,"state","STAGED","hostVersion",version,
                            "archiveSha256",digest,
                            "signerSha256",com.rennerio.scadaops.kernel.CanonicalJson
                                    .sha256(keyBytes).hex(),"profile","posix-java21-v1"))
                            .getBytes(StandardCharsets.UTF_8));
            // Runs after all writes so final permissions and syncs cover the envelope, signature
            // and receipt too.
            seal(payload);
            checkpoint.reached("payload-verified");
            // ATOMIC_MOVE within the repository's file system makes the release appear complete or
            // not at all; it throws if an atomic rename is impossible.
            Files.move(payload,published,StandardCopyOption.ATOMIC_MOVE);
            java.nio.file.Files.delete(copy);
            java.nio.file.Files.delete(tree);
            java.nio.file.Files.delete(pending);
            // Syncing the repository directory makes the rename durable before the published
            // checkpoint and the return.
            InstallationFiles.sync(root);
            checkpoint.reached("published");
            return published;
        }
    }

    private static JsonNode verifyEnvelope(
            byte[] metadata, byte[] proof, byte[] keyBytes
    ) throws Exception {
            // The key bytes must be an X.509 SubjectPublicKeyInfo encoding of an Ed25519 key.
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(DOMAIN);
            verifier.update(metadata);
            // Any length other than 64 is refused before the result is trusted, whatever verify
            // would return.
            if (proof.length != 64 || !verifier.verify(proof)) {
                throw new java.security.GeneralSecurityException("Release signature rejected");
            }
            // The decoder reports malformed UTF-8 instead of replacing it, so such bytes throw.
            JsonNode n = com.rennerio.scadaops.kernel.CanonicalJson.object(
                    StandardCharsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(metadata)).toString());
            // formatVersion 1 carries no key identity or sequence; it stays accepted but can
            // never advance a sequence-pinned release chain. formatVersion 2 adds both.
            boolean v2 = n.path("formatVersion").isInt()
                    && n.path("formatVersion").intValue() == 2
                    && n.has("keyId") && n.has("sequence");
            // Each format has its own field list, checked by SignedManifest.fields.
            if (v2) {
                SignedManifest.fields(n, "formatVersion", "hostVersion", "profile",
                        "javaMajor", "archiveSha256", "archiveBytes",
                        "runtimeManifestSha256", "keyId", "sequence");
            } else {
                SignedManifest.fields(n, "formatVersion", "hostVersion", "profile",
                        "javaMajor", "archiveSha256", "archiveBytes",
                        "runtimeManifestSha256");
            }
            // keyId must name the key that verified the signature, so a manifest cannot
            // claim a key other than the one that signed it.
            if (v2) {
                // The keyId must equal the id derived from the verifying key, and sequence must be
                // an integer of at least 1, so 0 or 2.5 fail.
                if (!ReleaseTrust.keyId(keyBytes)
                        .equals(n.path("keyId").textValue())
                        || !n.path("sequence").isIntegralNumber()
                        || n.path("sequence").longValue() < 1) {
                    throw new java.security.GeneralSecurityException(
                            "Release signature rejected");
                }
            }
            // && binds tighter than ||, so the second condition means neither 1 nor v2; the
            // running JVM must also be feature release 21.
            if (!n.path("formatVersion").isInt()
                    || n.path("formatVersion").intValue() != 1 && !v2
                    || !n.path("javaMajor").isInt() || n.path("javaMajor").intValue() != 21
                    || !PROFILE.equals(n.path("profile").textValue())
                    || java.lang.Runtime.version().feature() != 21) {
                throw new java.io.IOException("Unsupported release profile");
            }
            // parse followed by toString must reproduce the text exactly, so any spelling parse
            // accepts but prints differently is refused.
            var parsed = com.rennerio.scadaops.sdk.ReleaseVersion
                    .parse(SignedManifest.string(n, "hostVersion"));
            if (!parsed.toString().equals(n.path("hostVersion").textValue())) {
                throw new java.io.IOException("Noncanonical release version");
            }
            String digest = SignedManifest.string(n, "archiveSha256");
            // Digests must be 64 lowercase hex digits and archiveBytes an integer from 1 to
            // MAX_ARCHIVE.
            if (!SignedManifest.string(n, "runtimeManifestSha256").matches("[a-f0-9]{64}")
                    || !digest.matches("[a-f0-9]{64}")
                    || !n.path("archiveBytes").isIntegralNumber()
                    || !n.path("archiveBytes").canConvertToLong()
                    || n.path("archiveBytes").longValue() < 1
                    || n.path("archiveBytes").longValue() > MAX_ARCHIVE) {
                throw new java.io.IOException("Invalid release bounds");
            }
            return n;
    }

    /** Verifies a staged or active signed runtime without trusting mutable build paths. */
    public static String inspect(java.nio.file.Path release, java.nio.file.Path trustedKey)
            throws Exception {
        // Uses the key at trustedKey directly, without any pinned trust or rollback check.
        return verified(release, InstallationFiles.readBytes(trustedKey, 4096))
                .path("hostVersion").textValue();
    }

    /** The signed envelope behind a verified release. */
    static JsonNode verified(java.nio.file.Path release, byte[] trustedKey) throws Exception {
        JsonNode n = verifyEnvelope(
                InstallationFiles.readBytes(release.resolve("release-envelope.json"), 16 * 1024),
                InstallationFiles.readBytes(release.resolve("release-envelope.sig"), 64), trustedKey);
        // The runtime tree must still match the signed envelope, not just the signature.
        verifyRuntime(release, n);
        return n;
    }

    private static void verifyRuntime(java.nio.file.Path release, JsonNode n) throws java.io.IOException {
        // toRealPath resolves links, so any linked component makes the paths differ; it also
        // throws if the release is missing.
        if (!release.toAbsolutePath().normalize().equals(release.toRealPath())) {
            throw new java.io.IOException("Linked release path rejected");
        }
        // Same hash that signing computed from the archive entry release.json.
        if (!com.rennerio.scadaops.kernel.CanonicalJson
                .sha256(InstallationFiles.readBytes(release.resolve("release.json"), 1024 * 1024))
                .hex().equals(n.path("runtimeManifestSha256").textValue())) {
            throw new java.io.IOException("Signed runtime manifest mismatch");
        }
        DistributionIntegrity.verify(release, n.path("hostVersion").textValue());
        // Both launchers and the kernel jar for the signed version must be regular files, not
        // links.
        for (String required : List.of("bin/scadaops", "bin/scadaops.bat",
                "lib/gateway-kernel-" + n.path("hostVersion").textValue() + ".jar")) {
            if (!java.nio.file.Files.isRegularFile(release.resolve(required),
                    LinkOption.NOFOLLOW_LINKS)) {
                throw new java.io.IOException("Incomplete release");
            }
        }
    }

    /**
     * Writes a formatVersion 2 envelope carrying keyId and sequence.
     */
    public static void signEnvelope(
            java.nio.file.Path archive,
            String version,
            java.security.PrivateKey key,
            java.security.PublicKey publicKey,
            long sequence,
            java.nio.file.Path manifest,
            java.nio.file.Path signature
    ) throws Exception {
        String manifestDigest = runtimeManifestDigest(archive, version);
        // Insertion order is kept, but canonicalObject produces the signed byte order.
        var fields = new java.util.LinkedHashMap<String, Object>();
        fields.put("formatVersion", 2);
        fields.put("hostVersion", version);
        fields.put("profile", PROFILE);
        fields.put("javaMajor", 21);
        fields.put("archiveSha256", PackageFiles.digest(archive).hex());
        fields.put("archiveBytes", java.nio.file.Files.size(archive));
        fields.put("runtimeManifestSha256", manifestDigest);
        // Derived from the public key, so verifyEnvelope's keyId comparison passes for the
        // matching key.
        fields.put("keyId", ReleaseTrust.keyId(publicKey.getEncoded()));
        fields.put("sequence", sequence);
        byte[] metadata = com.rennerio.scadaops.kernel.CanonicalJson
                .canonicalObject(com.rennerio.scadaops.kernel.CanonicalJson.encode(fields))
                .getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(DOMAIN);
        signer.update(metadata);
        byte[] proof = signer.sign();
        // Runs the staging checks before writing, so a bad key pair, version, size or sequence
        // below 1 leaves no files.
        verifyEnvelope(metadata,proof,publicKey.getEncoded());
        // The signature is written before the manifest; unlike sign, no directory sync follows.
        InstallationFiles.write(signature, proof);
        InstallationFiles.write(manifest, metadata);
    }

    /**
     * Hashes release.json inside the archive with the same limits and entry checks as sign.
     */
    private static String runtimeManifestDigest(java.nio.file.Path archive, String version)
            throws java.io.IOException {
        try (var zip = org.apache.commons.compress.archivers.zip.ZipFile.builder()
                .setPath(archive).get()) {
            var entry = zip.getEntry("scadaops-" + version + "/release.json");
            if (entry == null || entry.isDirectory() || entry.isUnixSymlink()
                    || !zip.canReadEntryData(entry)) {
                throw new java.io.IOException("Missing runtime manifest");
            }
            try (var input = zip.getInputStream(entry)) {
                // One byte past 1 MiB separates oversized entries from ones exactly at the limit.
                byte[] bytes = input.readNBytes(1024 * 1024 + 1);
                if (bytes.length > 1024 * 1024) {
                    throw new java.io.IOException("Runtime manifest too large");
                }
                return com.rennerio.scadaops.kernel.CanonicalJson.sha256(bytes).hex();
            }
        }
    }

    /** Signs a formatVersion 1 envelope with the PKCS#8 private key read from a file. */
    public static void sign(java.nio.file.Path archive, String version, java.nio.file.Path privateKey,
                            java.nio.file.Path manifest, java.nio.file.Path signature) throws Exception {
        // The version must already be canonical; a spelling that normalizes differently is
        // refused.
        String normalized=com.rennerio.scadaops.sdk.ReleaseVersion.parse(version).toString();
        if(!normalized.equals(version) || !java.nio.file.Files.isRegularFile(archive,
                LinkOption.NOFOLLOW_LINKS) || java.nio.file.Files.size(archive) < 1
                || java.nio.file.Files.size(archive) > MAX_ARCHIVE)
            throw new java.io.IOException("Invalid release signing input");
        String manifestDigest;
        try (var zip = org.apache.commons.compress.archivers.zip.ZipFile.builder()
                .setPath(archive).get()) {
            var entry = zip.getEntry("scadaops-" + version + "/release.json");
            if (entry == null || entry.isDirectory() || entry.isUnixSymlink()
                    || !zip.canReadEntryData(entry)){
                throw new java.io.IOException("Missing runtime manifest");
            }
            try (var input = zip.getInputStream(entry)) {
                byte[] bytes = input.readNBytes(1024 * 1024 + 1);
                if (bytes.length > 1024 * 1024) {
                    throw new java.io.IOException("Runtime manifest too large");
                }
                manifestDigest = com.rennerio.scadaops.kernel.CanonicalJson.sha256(bytes).hex();
            }
        }
        // Map.of has no order, so canonicalObject fixes the byte order that gets signed.
        byte[] metadata = com.rennerio.scadaops.kernel.CanonicalJson.canonicalObject(
                com.rennerio.scadaops.kernel.CanonicalJson.encode(Map.of(
                "formatVersion", 1, "hostVersion", version, "profile", PROFILE,
                "javaMajor", 21, "archiveSha256", PackageFiles.digest(archive).hex(),
                "archiveBytes", java.nio.file.Files.size(archive),
                "runtimeManifestSha256", manifestDigest))).getBytes(StandardCharsets.UTF_8);
        // The private key file must hold PKCS#8 bytes within 4096.
        PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(
                        InstallationFiles.readBytes(privateKey, 4096)));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(DOMAIN);
        signer.update(metadata);
        InstallationFiles.write(signature, signer.sign());
        InstallationFiles.write(manifest, metadata);
        // Syncing both parent directories makes the new files' entries durable.
        InstallationFiles.sync(signature.toAbsolutePath().getParent());
        InstallationFiles.sync(manifest.toAbsolutePath().getParent());
    }

    private static void copyVerified(Path source, Path target, long size, String digest)
            throws Exception {
        if (!java.nio.file.Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new java.io.IOException("Regular release archive required");
        }
        // Hashing and size counting run over the same bytes written to the copy.
        var hash = java.security.MessageDigest.getInstance("SHA-256");
        long total = 0L;
        // CREATE_NEW fails if the target already exists instead of overwriting it.
        try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
             java.nio.channels.FileChannel output = java.nio.channels.FileChannel.open(
                     target, Set.of(StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE),
                     PosixFilePermissions.asFileAttribute(
                             PosixFilePermissions.fromString("rw-------")))) {
            byte[] bytes = new byte[8192];
            for (int count; (count = input.read(bytes)) != -1; ) {
                total += count;
                // Stops as soon as the running total passes the signed size: with size 100, the
                // first 8192-byte read already throws.
                if (total > size) {
                    throw new java.io.IOException("Release archive exceeds signed size");
                }
                hash.update(bytes, 0, count);
                ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, count);
                // FileChannel.write may write only part of the buffer, so it repeats until
                // drained.
                while (buffer.hasRemaining()) {
                    output.write(buffer);
                }
            }
            // The copy is forced to disk before the digest comparison.
            output.force(true);
        }
        // Catches archives shorter than the signed size and any hash mismatch.
        if (total != size || !java.util.HexFormat.of().formatHex(hash.digest()).equals(digest)) {
            throw new java.io.IOException("Release archive digest mismatch");
        }
    }

    private static void privateRepository(java.nio.file.Path root) throws java.io.IOException {
        // The repository must be a real directory whose path has no symbolic links.
        if (!root.equals(root.toRealPath()) || !java.nio.file.Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new java.io.IOException("Linked release repository rejected");
        }
        // Exactly rwx------; any group or other bit fails.
        if (!java.nio.file.Files.getPosixFilePermissions(root)
                .equals(PosixFilePermissions.fromString("rwx------"))) {
            throw new java.io.IOException("Release repository must be owner-only");
        }
        try (var entries = java.nio.file.Files.list(root)) {
            for (var entry : entries.toList()) {
                String name = entry.getFileName().toString();
                // Only the lock, pending directories and published names are allowed; anything
                // else in the directory fails staging.
                if (!name.equals(".install.lock")
                        && !name.matches("\\.pending-[a-f0-9-]{36}")
                        && !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+-[a-f0-9]{64}")) {
                    throw new java.io.IOException("Dedicated release repository required");
                }
            }
        }
    }

    private static void privateFile(java.nio.file.Path path, java.nio.file.Path root)
            throws java.io.IOException {
        // The lock must be a regular non-link file, owned like the repository and mode rw-------.
        if (!java.nio.file.Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || !java.nio.file.Files.getOwner(path).equals(java.nio.file.Files.getOwner(root))
                || !java.nio.file.Files.getPosixFilePermissions(path)
                .equals(PosixFilePermissions.fromString("rw-------"))) {
            throw new java.io.IOException("Unsafe release lock");
        }
    }

    private static void seal(java.nio.file.Path root) throws java.io.IOException {
        try (var paths = java.nio.file.Files.walk(root)) {
            // Reverse order visits children before parents, so each directory is synced after its
            // contents.
            for (java.nio.file.Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                // walk does not follow links, so a link shows up as its own entry and fails here.
                if (java.nio.file.Files.isSymbolicLink(path)) {
                    throw new java.io.IOException("Linked release entry rejected");
                }
                boolean directory = java.nio.file.Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
                // Only directories and the two launcher paths get the execute bit; everything else
                // becomes rw-------.
                java.nio.file.Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(
                        directory
                                || path.equals(root.resolve("bin/scadaops"))
                                || path.equals(root.resolve("bin/scadaops-selected"))
                                ? "rwx------" : "rw-------"));
                if (directory) {
                    InstallationFiles.sync(path);
                } else try (var channel = java.nio.channels.FileChannel
                        .open(path, StandardOpenOption.WRITE)) {
                    channel.force(true);
                }
            }
        }
    }
}
