/*
 * Finds the installation root from the running kernel jar, then checks it against the release
 * manifest. manifest reads release.json, checks its host version and validates every declared
 * path. verify first checks each declared file: it must be a regular file, not a link, and its
 * digest must match. It then walks lib, bin, workers and, when present, modules to make sure they
 * hold exactly the declared files. Every mismatch ends in an IOException, and the no-argument
 * verify fails first if the kernel is not running from its installed jar.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Checks an installed tree against the file list and digests of its release manifest. */
public final class DistributionIntegrity {
    private DistributionIntegrity() {}

    public static void verify() throws Exception {
        verify(currentRoot(), GatewayVersion.HOST.toString());
    }

    static Path currentRoot() throws Exception {
        // The location the kernel classes were loaded from, as a filesystem path.
        var code = Path.of(GatewayMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Running from a class directory, or from a jar not named for this host version, is
        // refused before any file is checked.
        if (!Files.isRegularFile(code)
                || !code.getFileName().toString().equals("gateway-kernel-" + GatewayVersion.HOST + ".jar"))
            throw new Failure(Failure.Code.UNSUPPORTED, "Run the installed distribution with Java 21");
        // The root is two levels above the jar, with links in that path resolved so that later
        // relativize calls yield plain names.
        return code.getParent().getParent().toRealPath();
    }

    static final List<String> REQUIRED = List.of("lib", "bin", "workers");

    public static void verify(Path root, String version) throws IOException {
        var declared = manifest(root, version);
        for (var entry : declared.entrySet()) {
            Path path = root.resolve(entry.getKey());
            // NOFOLLOW_LINKS means a link that points at a correct file still fails. The digest's
            // hex text must equal the manifest value exactly.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || !PackageFiles.digest(path).hex().equals(entry.getValue()))
                throw new IOException("Release artifact integrity failure");
        }
        Set<String> actual = new HashSet<>();
        var required = new ArrayList<>(REQUIRED);
        var modules = root.resolve("modules");
        // modules is optional, so it is walked only when it exists or is a link, and a link is
        // then rejected below.
        if (Files.isSymbolicLink(modules) || Files.exists(modules, LinkOption.NOFOLLOW_LINKS))
            required.add("modules");
        for (String dir : required) {
            // The directory itself is checked before the walk. A missing required directory makes
            // Files.walk throw NoSuchFileException, which is an IOException.
            if (Files.isSymbolicLink(root.resolve(dir))) throw new IOException("Linked release directory rejected");
            try (Stream<Path> paths = Files.walk(root.resolve(dir))) {
                for (Path path : paths.toList()) {
                    if (Files.isSymbolicLink(path)) throw new IOException("Linked release entry rejected");
                    if (Files.isRegularFile(path))
                        actual.add(root.relativize(path).toString().replace('\\', '/'));
                }
            }
        }
        // Set equality fails both on extra files and on missing ones. Directories are never
        // counted.
        if (!actual.equals(declared.keySet())) throw new IOException("Undeclared or missing release artifacts");
    }

    static final String MODULES = "modules";

    static Map<String, String> manifest(Path root, String version) throws IOException {
        // The manifest is read with a 1 MiB cap.
        JsonNode manifest = CanonicalJson.object(InstallationFiles.read(root.resolve("release.json"), 1024 * 1024));
        GatewayService.fields(manifest, "hostVersion", "files");
        if (!manifest.path("hostVersion").asText().equals(version) || !manifest.path("files").isObject())
            throw new IOException("Release identity mismatch");
        var declared = new TreeMap<String, String>();
        for (var entry : manifest.path("files").properties()) {
            var name = entry.getKey();
            // The character class admits dots, so ".." is refused separately. For example,
            // "lib/a.jar" passes, while "lib/../x" and "etc/x" both fail.
            if (name.contains("..") || !name.matches("(lib|bin|workers|modules)/[A-Za-z0-9._/-]+")
                    || !entry.getValue().isTextual())
                throw new IOException("Invalid release path");
            declared.put(name, entry.getValue().asText());
        }
        return declared;
    }
}
