/*
 * Runs worker modules on Windows under profile windows-python313-v1. The constructor reads a
 * configuration naming the runtime, SDK and job directories and a digest for every runtime file.
 * It verifies these, then stops and removes job directories left from earlier runs. launch
 * verifies again, copies runtime, SDK and module into a new per-job directory and starts the
 * helper's worker command. The returned Capsule's close stops the job, waits for the process and
 * removes that directory. Native steps all go through WindowsNative.run.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class WindowsWorkerSandbox implements WorkerSandbox {
    private final Path runtime; private final Path sdk; private final Path root;
    private final Map<Path, Digest> hashes;
    WindowsWorkerSandbox(Path configuration) throws IOException {
        if (!WindowsNative.enabled()) throw new Failure(Failure.Code.UNSUPPORTED, "Windows profile unavailable");
        // This runs before the configuration is read, so a helper that fails its digest or exits
        // non-zero stops construction.
        WindowsNative.run("controls");
        // Reads the configuration with a limit of 65536 passed to InstallationFiles.read.
        JsonNode n = CanonicalJson.object(InstallationFiles.read(configuration, 65536));
        GatewayService.fields(n, "profileId", "architecture", "runtimeDirectory", "sdkDirectory",
                "jobDirectory", "hashes");
        // The architecture must equal this JVM's os.arch value exactly.
        if (!SignedManifest.string(n, "profileId").equals("windows-python313-v1")
                || !SignedManifest.string(n, "architecture").equals(System.getProperty("os.arch")))
            throw new Failure(Failure.Code.UNSUPPORTED, "Windows worker profile mismatch");
        runtime = path(n, "runtimeDirectory"); sdk = path(n, "sdkDirectory"); root = path(n, "jobDirectory");
        WindowsNative.run("check-private", root.toString());
        HashMap<Path, Digest> entries = new HashMap<>();
        if (!n.path("hashes").isObject()) throw new IOException("Runtime hashes required");
        // Keys are made absolute and normalized so they compare equal to the paths that verify
        // walks; a relative key is resolved against the working directory.
        for (var e : n.path("hashes").properties()) entries.put(Path.of(e.getKey()).toAbsolutePath().normalize(),
                new Digest(e.getValue().asText()));
        hashes = Map.copyOf(entries); verify();
        // Job directories left behind are stopped and removed.
        try (Stream<Path> paths = Files.list(root)) { for (Path p : paths.toList()) {
            // Every entry under the job root must be named by a UUID; UUID.fromString throws
            // IllegalArgumentException for any other name, which aborts construction.
            UUID id = UUID.fromString(p.getFileName().toString()); cleanup(p, id); } }
    }
    private static Path path(JsonNode n, String field) throws IOException {
        Path p = Path.of(SignedManifest.string(n, field));
        // The path must be absolute, already normalized and equal to its real path, so a path with
        // .. segments or a link in it fails; toRealPath also throws when the path does not exist.
        if (!p.isAbsolute() || !p.normalize().equals(p) || !p.toRealPath().equals(p))
            throw new IOException("Canonical paths required");
        WindowsNative.local(p); return p;
    }
    private void verify() throws IOException {
        // The helper's digest is rechecked too, since launch later starts it directly.
        WindowsNative.helper(); Set<Path> actual = new HashSet<>();
        for (Path r : List.of(runtime, sdk)) try (Stream<Path> files = Files.walk(r)) { for (Path p : files.toList()) {
            // Any entry that differs from its real path is treated as a link, which rejects the
            // whole tree.
            if (!p.toRealPath().equals(p)) throw new IOException("Runtime link rejected");
            if (Files.isRegularFile(p)) actual.add(p); } }
        // The walked files must equal the manifest keys exactly, so an extra or missing file
        // fails, and the interpreter and both SDK scripts must be among them.
        if (!actual.equals(hashes.keySet()) || !actual.contains(runtime.resolve("python.exe"))
                || !actual.contains(sdk.resolve("bootstrap.py"))
                || !actual.contains(sdk.resolve("scadaops_worker.py")))
            throw new IOException("Incomplete Windows runtime manifest");
        // Every file is digested on each call, and launch calls this before every job.
        for (var e : hashes.entrySet()) if (!PackageFiles.digest(e.getKey()).equals(e.getValue()))
            throw new IOException("Windows runtime integrity failure");
    }
    private static void copy(Path source, Path destination) throws IOException {
        // A top-level link is refused before resolving; createDirectory fails if the destination
        // already exists.
        if (Files.isSymbolicLink(source)) throw new IOException("Linked worker source rejected"); source = source.toRealPath();
        Files.createDirectory(destination);
        try (Stream<Path> files = Files.walk(source)) { for (Path p : files.toList()) {
            // Files.walk yields a directory before its contents, so each target's parent already
            // exists when it is created or copied.
            if (p.equals(source)) continue; if (!p.toRealPath().equals(p)) throw new IOException("Worker source link rejected");
            Path target = destination.resolve(source.relativize(p)); if (Files.isDirectory(p)) Files.createDirectory(target); else Files.copy(p, target); } }
    }
    /** Name of the Windows job object for a worker. */
    private static String job(UUID id) { return "Local\\SCADAOps.Worker." + id; }
    private static void cleanup(Path directory, UUID id) throws IOException {
        // Stop, then profile deletion, then tree removal; a failing step throws before the later
        // ones run.
        WindowsNative.run("stop", job(id)); WindowsNative.run("delete-profile", id.toString());
        PackageFiles.deleteTree(directory); }
    @Override public String profileId() { return "windows-python313-v1"; }
    @Override public Capsule launch(ProductionPackageVerifier.VerifiedPackage.WorkerArtifact artifact) throws IOException {
        // createDirectory fails if a directory with this UUID already exists rather than reusing
        // it.
        verify(); UUID id = UUID.randomUUID(); Path directory = Files.createDirectory(root.resolve(id.toString()));
        Process child = null;
        try { WindowsNative.run("private", directory.toString());
            copy(runtime, directory.resolve("runtime")); copy(sdk, directory.resolve("sdk"));
            copy(artifact.directory(), directory.resolve("module"));
            // The helper receives the job name, the id, the three copied directories, the
            // entrypoint and this gateway's process id.
            child = new ProcessBuilder(WindowsNative.helper().toString(), "worker", job(id), id.toString(),
                    directory.resolve("runtime").toString(), directory.resolve("sdk").toString(), directory.resolve("module").toString(),
                    artifact.entrypoint(), Long.toString(ProcessHandle.current().pid())).start();
            Process process = child;
            return new Capsule() {
            // Set only after cleanup succeeds, so a failed close can be retried; synchronized
            // keeps two closes from overlapping.
            private boolean closed;
            @Override public Process process() { return process; }
            @Override public synchronized void close() throws IOException {
                if (closed) return; WindowsNative.run("stop", job(id));
                // After the stop command it waits 5 seconds, then forces termination and waits 3
                // more before giving up.
                try { if (!process.waitFor(5, TimeUnit.SECONDS)) { process.destroyForcibly();
                        if (!process.waitFor(3, TimeUnit.SECONDS)) throw new IOException("Windows broker retained"); } }
                catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw new IOException(ex); }
                cleanup(directory, id); closed = true; } }; }
        catch (IOException | RuntimeException ex) {
            System.getLogger(WindowsWorkerSandbox.class.getName()).log(System.Logger.Level.WARNING,
                    "Windows worker admission failed: job=" + id + " entrypoint=" + artifact.entrypoint(), ex);
            // A started child is killed first. If cleanup then fails, both exceptions are raised
            // together as AdmissionCleanupFailure; otherwise the original exception is rethrown.
            if (child != null) child.destroyForcibly();
            try { cleanup(directory, id); } catch (IOException | RuntimeException cleanup) {
                throw new WorkerSandbox.AdmissionCleanupFailure(ex, cleanup); } throw ex; }
    }
}
