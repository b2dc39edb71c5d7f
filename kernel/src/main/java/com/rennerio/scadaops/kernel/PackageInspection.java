/*
 * Reads an untrusted uploaded package for the console's preview. The archive is extracted under
 * the upload directory with the verifier's limits (PackageFiles), then checked the way
 * ProductionPackageVerifier checks an install: the manifest through SignedManifest, the signature
 * envelope, the declared artifacts and the jars. A package that is not an archive or lacks its
 * manifest or signature is refused; every other finding becomes an integrity or a compatibility
 * problem in the result, so the console can show what an install would refuse. Trust is not
 * decided here: the signature is checked only against an enrolled key, and verify checks it again
 * against any key the caller chooses.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ReleaseVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** What an uploaded package declares, and what is wrong with it. */
public final class PackageInspection {

    static final String SIGNATURE_PROBLEM = "The package signature does not verify with the publisher key";

    private PackageInspection() {
    }

    public record Dependency(String moduleId, String versionRange, boolean optional) {}

    /**
     * The declared values are read as the manifest states them. canonicalManifest, manifestSha256
     * and signature are what verify needs, and embeddedKey is the package's own publisher.der;
     * each is null when the package does not carry it readably.
     */
    public record Result(Digest digest, long size, String moduleId, String version,
            List<String> capabilities, List<String> resourceTypes, List<Dependency> dependencies,
            String kernelRange, String sdkRange, Digest keyId,
            String canonicalManifest, Digest manifestSha256, byte[] signature, PublicKey embeddedKey,
            List<String> integrityProblems, List<String> compatibilityProblems) {}

    static Result inspect(Path file, Path workDir, Function<Digest, Optional<PublicKey>> enrolledKey,
            ReleaseVersion sdk, ReleaseVersion host) throws IOException {
        var limits = ProductionPackageVerifier.Limits.defaults();
        long size = Files.size(file);
        if (size > limits.compressedBytes()) {
            PackageFiles.capacity();
        }
        Digest digest = PackageFiles.digest(file);
        Path root = Files.createTempDirectory(workDir, "inspect-");
        try {
            Map<String, Path> files = PackageFiles.extract(file, root, limits.expandedBytes(), limits.entries());
            Path manifestFile = files.get("manifest.json");
            Path signatureFile = files.get("signature.json");
            if (manifestFile == null || signatureFile == null
                    || Files.size(manifestFile) > 1_048_576L || Files.size(signatureFile) > 1_048_576L) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Not a module package: manifest.json and signature.json are required");
            }
            String manifestText = Files.readString(manifestFile, StandardCharsets.UTF_8);
            JsonNode manifest = CanonicalJson.object(manifestText);
            String canonical = CanonicalJson.canonicalObject(manifestText);
            JsonNode envelope = CanonicalJson.object(Files.readString(signatureFile, StandardCharsets.UTF_8));
            Digest keyId = new Digest(envelope.path("keyId").asText(""));
            List<String> integrity = new ArrayList<>();
            List<String> compatibility = new ArrayList<>();

            SignedManifest signed = null;
            try {
                signed = new SignedManifest(manifestText, sdk, host);
            } catch (Failure ex) {
                (ex.code() == Failure.Code.UNSUPPORTED ? compatibility : integrity).add(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                integrity.add("Invalid signed package manifest");
            }

            Digest manifestSha256 = null;
            byte[] signature = null;
            try {
                SignedManifest.fields(envelope, "algorithm", "keyId", "manifestSha256", "signatureBase64", "signedAt");
                String signedAt = SignedManifest.string(envelope, "signedAt");
                if (!SignedManifest.string(envelope, "algorithm").equals("Ed25519") || !signedAt.endsWith("Z")) {
                    SignedManifest.invalid();
                }
                Instant.parse(signedAt);
                manifestSha256 = new Digest(SignedManifest.string(envelope, "manifestSha256"));
                signature = Base64.getDecoder().decode(SignedManifest.string(envelope, "signatureBase64"));
            } catch (RuntimeException ex) {
                integrity.add("Malformed package signature");
                manifestSha256 = null;
                signature = null;
            }
            if (manifestSha256 != null
                    && !manifestSha256.equals(CanonicalJson.sha256(canonical.getBytes(StandardCharsets.UTF_8)))) {
                integrity.add("The signature covers a different manifest");
            }

            if (signed != null) {
                artifacts(signed, files, limits, integrity, compatibility);
            }
            Optional<PublicKey> enrolled = enrolledKey.apply(keyId);
            if (enrolled.isPresent() && !verify(canonical, manifestSha256, signature, enrolled.get())) {
                integrity.add(SIGNATURE_PROBLEM);
            }
            return declared(digest, size, manifest, keyId, canonical, manifestSha256, signature,
                    embeddedKey(files.get("publisher.der")), integrity, compatibility);
        } finally {
            PackageFiles.deleteTree(root);
        }
    }

    /** Whether the package's signature over its canonical manifest verifies with the key. */
    static boolean verify(Result result, PublicKey key) {
        return verify(result.canonicalManifest(), result.manifestSha256(), result.signature(), key);
    }

    private static boolean verify(String canonical, Digest manifestSha256, byte[] signature, PublicKey key) {
        if (key == null || canonical == null || signature == null || manifestSha256 == null
                || signature.length != 64) {
            return false;
        }
        byte[] manifest = canonical.getBytes(StandardCharsets.UTF_8);
        if (!CanonicalJson.sha256(manifest).equals(manifestSha256)) {
            return false;
        }
        try {
            Signature ed25519 = Signature.getInstance("Ed25519");
            ed25519.initVerify(key);
            ed25519.update(manifest);
            return ed25519.verify(signature);
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    /** The values a manifest declares, read without validation, as the console lists them. */
    static Result declared(Digest digest, long size, JsonNode manifest, Digest keyId,
            String canonical, Digest manifestSha256, byte[] signature, PublicKey embeddedKey,
            List<String> integrityProblems, List<String> compatibilityProblems) {
        List<Dependency> dependencies = new ArrayList<>();
        for (JsonNode dependency : manifest.path("dependencies")) {
            dependencies.add(new Dependency(
                    dependency.path("moduleId").asText(""),
                    dependency.path("versionRange").asText(""),
                    dependency.path("optional").asBoolean(false)));
        }
        return new Result(digest, size, manifest.path("id").asText(""),
                manifest.path("version").asText(""), texts(manifest.path("capabilities")),
                texts(manifest.path("resourceTypes")), dependencies,
                manifest.path("kernelRange").asText(""), manifest.path("sdkRange").asText(""),
                keyId, canonical, manifestSha256, signature, embeddedKey,
                integrityProblems, compatibilityProblems);
    }

    /** The artifact, content and jar checks of ProductionPackageVerifier, as problems. */
    private static void artifacts(SignedManifest signed, Map<String, Path> files,
            ProductionPackageVerifier.Limits limits, List<String> integrity, List<String> compatibility)
            throws IOException {
        Set<String> declared = new HashSet<>(Set.of("manifest.json", "signature.json"));
        List<Path> jars = new ArrayList<>();
        boolean mismatch = false;
        for (SignedManifest.Artifact artifact : signed.artifacts) {
            Path p = files.get(artifact.path());
            declared.add(artifact.path());
            if (p == null || Files.size(p) != artifact.size() || !PackageFiles.digest(p).equals(artifact.digest())) {
                mismatch = true;
            } else if (artifact.executable()) {
                jars.add(p);
            }
        }
        if (mismatch) {
            integrity.add("Package artifact digest/length mismatch");
        }
        if (!files.keySet().equals(declared)) {
            integrity.add("Undeclared package contents");
        }
        try {
            boolean modern = PackageFiles.inspectJars(jars, limits.expandedBytes(), limits.entries());
            String kernelRange = SignedManifest.string(CanonicalJson.object(signed.canonical), "kernelRange");
            if (modern && SignedManifest.range(kernelRange).minimum().compareTo(new ReleaseVersion(0, 1, 13)) < 0) {
                compatibility.add("Modern dependency archive features require minimum host 0.1.13");
            }
        } catch (Failure ex) {
            integrity.add(ex.getMessage());
        }
    }

    /** The package's own publisher.der, or null when absent or not an Ed25519 public key. */
    private static PublicKey embeddedKey(Path der) throws IOException {
        if (der == null || Files.size(der) > 4096) {
            return null;
        }
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(der)));
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * A missing node iterates as empty, so an absent array gives an empty list; non-text items are
     * kept in their text form.
     */
    private static List<String> texts(JsonNode array) {
        List<String> result = new ArrayList<>();
        for (JsonNode item : array) {
            result.add(item.asText());
        }
        return result;
    }
}
