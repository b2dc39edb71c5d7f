/*
 * Turns an untrusted package archive into a VerifiedPackage. It copies the source into a fresh
 * temporary directory under a size cap, checks the digest of the copy, and extracts it. It then
 * checks the Ed25519 signature over the canonical manifest against an enrolled publisher key,
 * checks every declared artifact and rejects any undeclared file. The returned VerifiedPackage
 * owns that directory and a URLClassLoader over the executable artifacts, whose parent SdkParent
 * exposes only SDK and platform classes. Its guarded accessors re-run the trust check on each
 * call, and close releases the loader and deletes the directory.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.VersionRange;
import com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Verifies a signed package archive: copies it into a private temporary directory, checks its digest, the
 * publisher's signature and trust, and the declared contents, and exposes the result through a classloader that
 * shares only SDK types with the gateway. Failed extractions are deleted.
 */
public final class ProductionPackageVerifier {
    /**
     * Consulted during verification and again by VerifiedPackage.check on every guarded access, so
     * trust changes made after verification still take effect.
     */
    private final PublisherTrust trust;
    /**
     * Supplies the instant used for publisher authorization, both at verification and on every
     * later check.
     */
    private final Clock clock;
    private final Limits limits;
    /**
     * The SDK and kernel versions are handed to every SignedManifest this verifier parses.
     */
    private final ReleaseVersion sdk;
    private final ReleaseVersion kernel;

    /** @param compressedBytes maximum archive size @param expandedBytes maximum expanded size @param entries maximum entry count */
    public record Limits(long compressedBytes, long expandedBytes, int entries) {
        /**
         * Each limit must be at least 1; zero or a negative value fails construction instead of
         * disabling a check.
         */
        public Limits { if (compressedBytes < 1 || expandedBytes < 1 || entries < 1) throw new IllegalArgumentException("Positive archive limits required"); }
        /** @return one gibibyte compressed, four gibibytes expanded, and 100k entries */
        public static Limits defaults() { return new Limits(1_073_741_824L, 4_294_967_296L, 100_000); }
    }

    /**
     * All five dependencies are required, and a null one fails here through requireNonNull.
     */
    public ProductionPackageVerifier(PublisherTrust trust, Clock clock, Limits limits, ReleaseVersion sdk, ReleaseVersion kernel) {
        this.trust = Objects.requireNonNull(trust);
        this.clock = Objects.requireNonNull(clock);
        this.limits = Objects.requireNonNull(limits);
        this.sdk = Objects.requireNonNull(sdk);
        this.kernel = Objects.requireNonNull(kernel);
    }

    /** Copies and pins the archive before any signed byte is interpreted. */
    public VerifiedPackage verify(Path source, Digest expectedArchive) throws IOException { return verify(source, expectedArchive, true); }

    /**
     * On success, ownership of the temporary root passes to the returned VerifiedPackage; on any
     * exception the root is deleted before rethrowing. With keepArchive false, only the copied zip
     * is removed and the extracted content stays.
     */
    VerifiedPackage verify(Path source, Digest expectedArchive, boolean keepArchive) throws IOException {
        // A new directory per call, so concurrent verifications never share files.
        var root = Files.createTempDirectory("scadaops-verified-");
        try {
            var snapshot = root.resolve("package.zip");
            long size = 0;
            // CREATE_NEW fails if package.zip already exists rather than overwriting it.
            try (var in = Files.newInputStream(source); var out = Files.newOutputStream(snapshot, StandardOpenOption.CREATE_NEW)) {
                byte[] buffer = new byte[8192];
                // The running size is checked before each write: with the default cap of
                // 1,073,741,824, a read that brings the total to 1,073,741,825 calls capacity()
                // before those bytes are written.
                for (int n; (n = in.read(buffer)) != -1;) { size += n; if (size > limits.compressedBytes()) PackageFiles.capacity(); out.write(buffer, 0, n); }
            }
            // The digest is taken from the private copy, not the source, so every later step reads
            // the bytes that were checked.
            var digest = PackageFiles.digest(snapshot);
            // A mismatch stops before anything is extracted.
            if (!digest.equals(expectedArchive)) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Package archive digest mismatch");
            var unpacked = Files.createDirectory(root.resolve("content"));
            var files = PackageFiles.extract(snapshot, unpacked, limits.expandedBytes(), limits.entries());
            // text() rejects a null path, so both manifest.json and signature.json must be present
            // in the archive.
            String manifestText = text(files.get("manifest.json")), signatureText = text(files.get("signature.json"));
            var manifest = new SignedManifest(manifestText, sdk, kernel);
            var envelope = CanonicalJson.object(signatureText);
            SignedManifest.fields(envelope, "algorithm", "keyId", "manifestSha256", "signatureBase64", "signedAt");
            if (!SignedManifest.string(envelope, "algorithm").equals("Ed25519")) SignedManifest.invalid();
            var keyId = new Digest(SignedManifest.string(envelope, "keyId"));
            // Hashes manifest.canonical rather than the raw manifest.json text; the signature
            // below covers the same canonical string.
            var manifestDigest = CanonicalJson.digestObject(manifest.canonical);
            if (!manifestDigest.equals(new Digest(SignedManifest.string(envelope, "manifestSha256")))) SignedManifest.invalid();
            var signedAt = SignedManifest.string(envelope, "signedAt");
            // Requires a Z suffix and a string Instant.parse accepts; the parsed value is
            // discarded, so this is a format check only.
            if (!signedAt.endsWith("Z")) SignedManifest.invalid(); Instant.parse(signedAt);
            var enrollment = Objects.requireNonNull(trust.require(keyId));
            // Recomputes the fingerprint from the enrolled public key, so an enrollment filed
            // under a keyId that does not match its key is refused.
            if (!PublisherTrust.keyId(enrollment.publicKey()).equals(keyId)) throw new Failure(Failure.Code.PERMISSION_DENIED, "Publisher key fingerprint mismatch");
            // Authorization is for this manifest's module id at the clock's current instant.
            enrollment.authorize(manifest.descriptor.id(), clock.instant());
            var signature = Signature.getInstance("Ed25519");
            signature.initVerify(enrollment.publicKey());
            signature.update(manifest.canonical.getBytes(StandardCharsets.UTF_8));
            // Invalid Base64 throws IllegalArgumentException, which the first catch turns into the
            // generic malformed-signature failure.
            byte[] signed = Base64.getDecoder().decode(SignedManifest.string(envelope, "signatureBase64"));
            // Ed25519 signatures are 64 bytes, so any other length is refused before verify runs.
            if (signed.length != 64 || !signature.verify(signed)) throw new Failure(Failure.Code.PERMISSION_DENIED, "Invalid package signature");

            // Seeded with the two metadata names so they count as declared without being
            // artifacts.
            var declared = new HashSet<String>(Set.of("manifest.json", "signature.json"));
            var jars = new ArrayList<Path>();
            for (var artifact : manifest.artifacts) {
                var p = files.get(artifact.path()); declared.add(artifact.path());
                // A missing artifact, a length mismatch or a digest mismatch all fail with the
                // same message; the length test comes first and skips hashing a file of the wrong
                // size.
                if (p == null || Files.size(p) != artifact.size() || !PackageFiles.digest(p).equals(artifact.digest())) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Package artifact digest/length mismatch");
                // Only executable artifacts join the classloader path, in manifest order.
                if (artifact.executable()) jars.add(p);
            }
            // Requires exact set equality, so any extracted file not named by the manifest fails;
            // checkpoint-contract.json therefore has to be a declared artifact to reach the branch
            // below.
            if (!files.keySet().equals(declared)) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Undeclared package contents");
            CheckpointContract checkpointContract = null;
            var checkpointFile = files.get("checkpoint-contract.json");
            if (checkpointFile != null) {
                // Size is capped at 65,536 bytes before the contract is read or parsed.
                if (Files.size(checkpointFile) > 65_536L) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Oversized checkpoint contract");
                // kernelRange is re-read from the canonical manifest text rather than taken from
                // the parsed manifest object.
                var range = SignedManifest.range(SignedManifest.string(CanonicalJson.object(manifest.canonical), "kernelRange"));
                if (range.minimum().compareTo(CheckpointContract.MINIMUM_HOST) < 0) throw new Failure(Failure.Code.UNSUPPORTED, "Checkpoint contracts require a supporting minimum host");
                // Needs a gateway entry and both the checkpoint READ and WRITE capabilities.
                if (manifest.gatewayEntry == null || !manifest.descriptor.capabilities().containsAll(Set.of(ModuleCheckpoints.READ, ModuleCheckpoints.WRITE)))
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Checkpoint contracts require gateway scope and checkpoint read/write capabilities");
                checkpointContract = CheckpointContract.parse(text(checkpointFile));
            }
            // Scans the executable jars under the same expanded-size and entry limits, reporting
            // whether they use modern archive features.
            boolean modernArchiveFeatures = PackageFiles.inspectJars(jars, limits.expandedBytes(), limits.entries());
            // For example, a kernelRange minimum of 0.1.12 with modern features fails, while
            // 0.1.13 or higher passes.
            if (modernArchiveFeatures && SignedManifest.range(SignedManifest.string(CanonicalJson.object(manifest.canonical), "kernelRange")).minimum().compareTo(new ReleaseVersion(0, 1, 13)) < 0)
                throw new Failure(Failure.Code.UNSUPPORTED, "Modern dependency archive features require minimum host 0.1.13");
            if (!keepArchive) Files.delete(snapshot);
            URL[] urls = new URL[jars.size()];
            for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
            return new VerifiedPackage(root, snapshot, digest, keyId, manifest, checkpointContract, new URLClassLoader(urls, new SdkParent()));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            // Signature and parse errors are reported with one generic message; the second catch
            // deletes the root and rethrows any other IOException or unchecked exception
            // unchanged.
            PackageFiles.deleteTree(root); throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Malformed signature or manifest");
        } catch (IOException | RuntimeException ex) { PackageFiles.deleteTree(root); throw ex; }
    }

    /**
     * Null means the entry is absent, files over 1,048,576 bytes are refused, and the REPORT
     * action makes malformed UTF-8 throw CharacterCodingException, an IOException, instead of
     * decoding to replacement characters.
     */
    private static String text(Path file) throws IOException {
        if (file == null || Files.size(file) > 1_048_576L) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Missing or oversized package metadata");
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Files.readAllBytes(file))).toString();
    }

    /** Owns a verified private copy and classloader; redundant closes release it once. */
    public final class VerifiedPackage implements AutoCloseable {
        /**
         * The temporary directory created by verify; close deletes it.
         */
        private final Path root;
        private final Path snapshot;
        private final Digest archiveDigest;
        private final Digest keyId;
        private final SignedManifest manifest;
        private final CheckpointContract checkpointContract;
        private final URLClassLoader loader;
        /**
         * Guarded by the instance monitor, which every method that reads it holds.
         */
        private boolean closed;

        private VerifiedPackage(Path root, Path snapshot, Digest digest, Digest keyId, SignedManifest manifest, CheckpointContract checkpointContract, URLClassLoader loader) {
            this.root = root;
            this.snapshot = snapshot;
            this.archiveDigest = digest;
            this.keyId = keyId; this.manifest = manifest;
            this.checkpointContract = checkpointContract;
            this.loader = loader;
        }

        /** @return manifest identity */
        public ModuleDescriptor descriptor() { return manifest.descriptor; }
        /**
         * Runs check first, so it fails once the package is closed or its publisher is no longer
         * trusted.
         */
        synchronized CheckpointContract checkpointContract() { check(); return checkpointContract; }
        /** @return verified package digest */
        public Digest archiveDigest() { return archiveDigest; }
        synchronized Path snapshot() { check(); return snapshot; }

        /**
         * Besides the closed flag, it looks the key up again, recomputes its fingerprint and
         * re-authorizes the module at the current instant, so a revoked, replaced or expired
         * enrollment blocks further use.
         */
        private void check() {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "Verified package closed");
            var current = trust.require(keyId);
            if (!PublisherTrust.keyId(current.publicKey()).equals(keyId)) throw new Failure(Failure.Code.PERMISSION_DENIED, "Publisher key changed");
            current.authorize(manifest.descriptor.id(), clock.instant());
        }

        /**
         * directory is the extracted content directory and packageDigest is the verified archive
         * digest.
         */
        record WorkerArtifact(String moduleId, Path directory, String entrypoint, Digest packageDigest) {}

        synchronized WorkerArtifact worker() {
            check();
            // A worker needs a worker entry, no gateway entry, no dependencies, no resource types
            // and exactly one contribution.
            if (manifest.workerEntry == null || manifest.gatewayEntry != null || !manifest.descriptor.dependencies().isEmpty()
                    || !manifest.resourceTypes.isEmpty() || manifest.descriptor.contributions().size() != 1)
                throw new Failure(Failure.Code.UNSUPPORTED, "Initial worker profile requires one independent worker scope");
            return new WorkerArtifact(manifest.descriptor.id(), root.resolve("content"), manifest.workerEntry, archiveDigest);
        }

        synchronized void recheckTrust() { check(); }

        /** @return one admission candidate */
        public synchronized ModuleRuntime.Candidate candidate() {
            check();
            if (manifest.gatewayEntry == null) throw new Failure(Failure.Code.UNSUPPORTED, "Package has no gateway contribution");
            // Passes this::instantiate, so every construction re-runs check and loads through the
            // package's own loader.
            return new ModuleRuntime.Candidate(manifest.descriptor, this::instantiate, manifest.resourceTypes, checkpointContract);
        }

        private synchronized GatewayModule instantiate() {
            check();
            // Loading with initialize false keeps static initializers from running until the
            // constructor is called, which only happens after the SDK type check; the entry class
            // needs a public no-argument constructor.
            try { var type = Class.forName(manifest.gatewayEntry, false, loader); if (!GatewayModule.class.isAssignableFrom(type)) throw new Failure(Failure.Code.UNSUPPORTED, "Gateway entrypoint does not implement public SDK"); return (GatewayModule) type.getConstructor().newInstance(); }
            catch (ReflectiveOperationException | LinkageError ex) { throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Cannot construct signed gateway entrypoint"); }
        }

        /**
         * Idempotent: the first call sets closed, and later calls return at once.
         */
        @Override public synchronized void close() throws IOException {
            if (closed) return;
            closed = true;
            try {
                // The loader is closed first so its open jar files are released before the tree is
                // deleted; the finally block still attempts deletion if this close throws.
                loader.close();
            } finally {
                try {
                    PackageFiles.deleteTree(root);
                } catch (FileSystemException inUse) {
                    // On Windows a file that is still open cannot be deleted, so the copy is left
                    // and a warning logged; on other systems the exception propagates.
                    if (!System.getProperty("os.name", "").startsWith("Windows")) throw inUse;
                    System.getLogger(ProductionPackageVerifier.class.getName()).log(
                            System.Logger.Level.WARNING,
                            "Verified package copy " + root + " left for later removal: " + inUse.getFile() + " is still open");
                }
            }
        }
    }

    /** Exposes SDK types from the gateway's loader and platform classes otherwise, keeping third-party dependencies package-local. */
    private static final class SdkParent extends ClassLoader {
        /**
         * The null parent leaves only the bootstrap loader behind this one; the overrides below
         * choose the real source by name.
         */
        SdkParent() { super(null); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // URLClassLoader asks its parent first, so SDK and platform classes always come from
            // here and a jar's own copy of them is never used.
            return name.startsWith("com.rennerio.scadaops.sdk.")
                ? GatewayModule.class.getClassLoader().loadClass(name)
                : ClassLoader.getPlatformClassLoader().loadClass(name);
        }

        @Override
        public java.net.URL getResource(String name) {
            // Resources are split the same way, by path prefix instead of package name.
            return name.startsWith("com/rennerio/scadaops/sdk/")
                ? GatewayModule.class.getClassLoader().getResource(name)
                : ClassLoader.getPlatformClassLoader().getResource(name);
        }
    }
}
