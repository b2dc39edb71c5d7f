/*
 * Locates first-party module packages staged with the distribution and returns them with the
 * publisher key read from publisher.der. forRun chooses the directory by mode; in production
 * loadVerified first requires the modules/ tree to match the modules/ entries of the release
 * manifest exactly, with equal digests and no symbolic links, and only then does the shared load
 * read each package's manifest id. The result is empty when there is no directory, no key file or
 * no qualifying package. moduleIds and selection expose the loaded packages by module id.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * First-party modules staged beside the distribution.
 *
 * <p>In development mode an explicit {@code scadaops.modules} directory is loaded without
 * verification; without it the distribution's {@code modules/} directory is loaded, also without
 * verification. Production ignores the selector and accepts only the distribution's
 * {@code modules/} directory whose full inventory and packages verify against {@code release.json}.
 */
final class BundledModules {

    private static final System.Logger LOG = System.getLogger(BundledModules.class.getName());

    /** One staged module package. */
    record Bundle(Path file, Digest digest, String moduleId) {
    }

    /**
     * The directory actually loaded, and the Ed25519 key parsed from its publisher.der.
     */
    final Path directory;
    final PublicKey publisher;
    /** First-party packages in file name order. */
    final List<Bundle> bundles;

    private BundledModules(Path directory, PublicKey publisher, List<Bundle> bundles) {
        this.directory = directory;
        this.publisher = publisher;
        this.bundles = List.copyOf(bundles);
    }

    /** Reads the directory selector from the {@code scadaops.modules} property. */
    static Optional<BundledModules> forRun(boolean develop) throws Exception {
        return forRun(develop, System.getProperty("scadaops.modules"),
                DistributionIntegrity::currentRoot, GatewayVersion.HOST.toString());
    }

    /** The selector is honored only in development mode; production always verifies the distribution. */
    static Optional<BundledModules> forRun(boolean develop, String override, Callable<Path> root,
            String currentVersion) throws Exception {
        // A blank selector counts as absent.
        var explicit = override != null && !override.isBlank();
        if (develop) {
            if (explicit) {
                return load(Path.of(override));
            }
            Path distribution;
            try {
                // In development an undeterminable root just means no bundled modules, whereas in
                // production the same exception propagates from root.call below.
                distribution = root.call();
            } catch (Exception ex) {
                return Optional.empty();
            }
            return load(distribution.resolve("modules"));
        }
        if (explicit) {
            // The selector is only warned about; production continues with the distribution
            // directory.
            LOG.log(System.Logger.Level.WARNING,
                    "Ignoring scadaops.modules outside development mode; using the distribution modules/");
        }
        return loadVerified(root.call(), currentVersion);
    }

    /** Loads a module directory without integrity verification. */
    static Optional<BundledModules> load(Path directory) throws IOException {
        return load(directory, null);
    }

    static Optional<BundledModules> loadVerified(Path root, String version) throws IOException {
        var modules = root.resolve("modules");
        // NOFOLLOW_LINKS makes even a dangling link named modules count as present, so the check
        // below rejects it instead of treating it as absent.
        if (!Files.exists(modules, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        if (Files.isSymbolicLink(modules) || !Files.isDirectory(modules)) {
            throw new IOException("Bundled modules are not a release directory");
        }
        var expected = new TreeMap<String, String>();
        var prefix = "modules/";
        // Manifest names are relative to the root, so "modules/a.scadaopsmodule" is expected here
        // as "a.scadaopsmodule".
        DistributionIntegrity.manifest(root, version).forEach((name, digest) -> {
            if (name.startsWith(prefix)) {
                expected.put(name.substring(prefix.length()), digest);
            }
        });
        var actual = new TreeSet<String>();
        try (var files = Files.walk(modules)) {
            for (var child : files.toList()) {
                // Files.walk does not follow links by default, so every link in the tree is seen
                // here and fails the whole load.
                if (Files.isSymbolicLink(child)) {
                    throw new IOException("Linked bundled module rejected");
                }
                if (Files.isRegularFile(child)) {
                    // Separators are normalised so Windows paths compare equal to the manifest's
                    // forward-slash names.
                    actual.add(modules.relativize(child).toString().replace('\\', '/'));
                }
            }
        }
        // Exact set equality: an extra file on disk or a listed file that is absent both fail,
        // publisher.der and non-package files included.
        if (!actual.equals(expected.keySet())) {
            throw new IOException("Bundled modules are not covered by release.json");
        }
        for (var item : expected.entrySet()) {
            // Digests are compared as hex strings, so letter case must match the manifest.
            if (!PackageFiles.digest(modules.resolve(item.getKey())).hex().equals(item.getValue())) {
                throw new IOException("Bundled module integrity failure");
            }
        }
        // Passing the manifest makes load recheck publisher.der and each package as it reads them.
        return load(modules, expected);
    }

    private static Optional<BundledModules> load(Path directory, Map<String, String> expected)
            throws IOException {
        var keyFile = directory.resolve("publisher.der");
        // Without publisher.der nothing is loaded, even when packages are present.
        if (!Files.isDirectory(directory) || !Files.isRegularFile(keyFile)) {
            return Optional.empty();
        }
        var publisherBytes = InstallationFiles.readBytes(keyFile, 4096);
        // Hashing the exact bytes that become the key ties the key to the manifest entry, not just
        // to the earlier walk.
        if (expected != null && !sha256(publisherBytes).equals(expected.get("publisher.der"))) {
            throw new IOException("Bundled publisher key integrity failure");
        }
        PublicKey publisher;
        try {
            // The key must be Ed25519 in X.509 DER encoding; a malformed key fails the whole load.
            publisher = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(publisherBytes));
        } catch (GeneralSecurityException ex) {
            throw new IOException("Invalid bundled publisher key", ex);
        }
        List<Bundle> bundles = new ArrayList<>();
        try (var stream = Files.list(directory)) {
            // Only top-level files with this suffix are taken, sorted by path, which yields
            // file-name order.
            for (var file : stream.filter(p -> p.toString().endsWith(".scadaopsmodule"))
                    .sorted().toList()) {
                String id;
                try (var zip = new ZipFile(file.toFile())) {
                    var entry = zip.getEntry("manifest.json");
                    // A package without a manifest, or whose manifest declares more than 1 MiB, is
                    // skipped silently; an unknown size of -1 passes, and readNBytes still caps
                    // the read at 1 MiB.
                    if (entry == null || entry.getSize() > 1048576L) {
                        continue;
                    }
                    try (var input = zip.getInputStream(entry)) {
                        // A manifest without an id gives "", which fails the prefix check below.
                        id = CanonicalJson.object(new String(input.readNBytes(1048576),
                                StandardCharsets.UTF_8))
                                .path("id").asText("");
                    }
                } catch (IOException | RuntimeException ex) {
                    // An unreadable archive or invalid manifest skips that package with a warning
                    // rather than failing the load, in both modes.
                    LOG.log(System.Logger.Level.WARNING,
                            "Skipping unreadable bundled module: " + file, ex);
                    continue;
                }
                // Only ids under the first-party namespace prefix are kept.
                if (!id.startsWith("com.rennerio.scadaops.")) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Skipping non-first-party bundled module: " + id);
                    continue;
                }
                var digest = PackageFiles.digest(file);
                // The digest is looked up by bare file name, matching the names stored by
                // loadVerified.
                if (expected != null && !digest.hex().equals(expected.get(file.getFileName().toString()))) {
                    throw new IOException("Bundled module integrity failure");
                }
                bundles.add(new Bundle(file, digest, id));
            }
        }
        // A directory with no qualifying package gives an empty result rather than an empty
        // instance.
        if (bundles.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new BundledModules(directory, publisher, bundles));
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The first-party identifiers available to this boot. */
    Set<String> moduleIds() {
        // Sorted, and duplicate ids from several packages collapse to one.
        var ids = new TreeSet<String>();
        bundles.forEach(bundle -> ids.add(bundle.moduleId()));
        return ids;
    }

    Map<String, Bundle> selection() {
        // When two packages share an id, the later one in file-name order replaces the earlier.
        Map<String, Bundle> selected = new TreeMap<>();
        for (var bundle : bundles) {
            selected.put(bundle.moduleId(), bundle);
        }
        return selected;
    }
}
