/*
 * Finds the Windows helper executable in the release, checks its digest against release.json, and
 * runs it with arguments under a deadline. run calls helper on every invocation, so the manifest
 * is re-read and the digest recomputed before each launch. Both steps are gated by enabled, and
 * the release root is derived from where the GatewayMain class was loaded from.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the integrity-checked Windows helper executable. */
public final class WindowsNative {
    private WindowsNative() {}

    public static boolean enabled() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /** Locates the helper in the release and checks its digest against the release manifest. */
    static Path helper() throws IOException {
        if (!enabled()) {
            throw new IOException("Windows adapter unavailable");
        }
        try {
            Path jar = Path.of(GatewayMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Two levels up from the code source, so a jar at <release>/<dir>/<jar> gives the
            // release root.
            Path release = jar.getParent().getParent();
            Path helper = release.resolve("workers/windows/scadaops-windows.exe");
            // Passes a limit of 1024 * 1024 = 1048576 to InstallationFiles.read for the manifest.
            JsonNode manifest = CanonicalJson.object(InstallationFiles.read(release.resolve("release.json"), 1024 * 1024));
            // NOFOLLOW_LINKS means a link to a helper fails the regular-file test; the digest is
            // compared with the manifest's files entry under the same relative path.
            if (!Files.isRegularFile(helper, LinkOption.NOFOLLOW_LINKS)
                    || !PackageFiles.digest(helper).hex()
                    .equals(manifest.path("files").path("workers/windows/scadaops-windows.exe").asText())) {
                throw new IOException("Windows broker integrity failure");
            }
            return helper;
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
    }

    static void run(String... arguments) throws IOException {
        ArrayList<String> command = new ArrayList<>();
        command.add(helper().toString());
        command.addAll(List.of(arguments));
        // Output is discarded, so only the exit code and the deadline decide success.
        Process p = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // After 10 seconds the helper is killed and the call fails.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("Windows control deadline");
            }
            if (p.exitValue() != 0) {
                // The message names only the first argument, the subcommand, not its path
                // arguments.
                throw new IOException("Windows control rejected: " + arguments[0]);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            throw new IOException(ex);
        }
    }

    static void local(Path path) throws IOException {
        // Delegates to WindowsAcl.local, which refuses anything other than a fixed local NTFS path
        // free of links.
        com.rennerio.scadaops.kernel.WindowsAcl.local(path);
    }
}
