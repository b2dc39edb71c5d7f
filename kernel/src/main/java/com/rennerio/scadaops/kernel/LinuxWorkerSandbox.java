/*
 * Runs Python worker artifacts as child processes, each confined in its own cgroup v2 subgroup
 * under a delegated root. The constructor reads a profile manifest and checks the OS, architecture
 * and paths, and it requires the host process to live in a sibling subgroup. It enables the cpu,
 * memory and pids controllers, checks runtime file digests, and kills and removes any existing
 * ih-worker groups. launch re-verifies the digests, creates a limited subgroup and starts the
 * launcher. The returned Capsule's close records cgroup statistics before cleanup removes the
 * group, and cleanup is also used when launch fails.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

@SuppressWarnings({"PMD.AtLeastOneConstructor", "PMD.AvoidFileStream",
    "PMD.CloseResource", "PMD.PreserveStackTrace",
    "PMD.UseTryWithResources"})
final class LinuxWorkerSandbox implements WorkerSandbox {
  private final Path root;
  private final Path launcher;
  private final Path seccomp;
  private final Path sdk;
  private final Path python;
  // Maps absolute, normalized file paths to their expected digests; it is immutable and is checked
  // in full by verify() at construction and before every launch.
  private final Map<Path, Digest> hashes;

  @SuppressWarnings({"PMD.AvoidCatchingGenericException",
      "PMD.PrematureDeclaration"})
  LinuxWorkerSandbox(Path profile) throws IOException {
    if (!System.getProperty("os.name").equals("Linux")) {
      throw new Failure(Failure.Code.UNSUPPORTED,
          "Linux worker profile unavailable");
    }
    // The manifest is read with a 65,536 byte cap and must contain exactly the listed fields
    // before any value is used.
    var manifest = CanonicalJson.object(InstallationFiles.read(profile, 65_536));
    GatewayService.fields(manifest, "profileId", "architecture", "cgroupRoot",
        "launcher", "seccomp", "sdkDirectory", "python", "hashes");
    if (!SignedManifest.string(manifest, "profileId").equals("linux-python313-v1")
        || !SignedManifest.string(manifest, "architecture")
        .equals(System.getProperty("os.arch"))) {
      throw new Failure(Failure.Code.UNSUPPORTED, "Worker architecture/profile mismatch");
    }
    root = path(manifest, "cgroupRoot");
    launcher = path(manifest, "launcher");
    seccomp = path(manifest, "seccomp");
    sdk = path(manifest, "sdkDirectory");
    python = path(manifest, "python");
    // The root must be a proper subdirectory of /sys/fs/cgroup; the cgroup filesystem root itself
    // is refused.
    if (!root.startsWith(Path.of("/sys/fs/cgroup")) || root.equals(Path.of("/sys/fs/cgroup"))) {
      throw new IOException("Dedicated delegated cgroup required");
    }
    var actual = java.nio.file.Files.readString(Path.of("/proc/self/cgroup")).trim();
    // The cgroup v2 entry has the form 0::/path. For example, 0::/supervisor/host maps to
    // /sys/fs/cgroup/supervisor/host, whose parent /sys/fs/cgroup/supervisor must equal root, so
    // the host sits beside the worker groups rather than inside root.
    if (!actual.startsWith("0::/") || !Path.of("/sys/fs/cgroup" + actual.substring(3)).getParent().equals(root)) {
      throw new IOException("Host must run in delegated supervisor subgroup");
    }
    // Controllers can be enabled in cgroup.subtree_control only when the cgroup has no processes
    // of its own, so a non-empty cgroup.procs is refused before the write.
    if (!java.nio.file.Files.readString(root.resolve("cgroup.procs")).isBlank()) {
      throw new IOException("Delegated cgroup must have no direct processes");
    }
    java.nio.file.Files.writeString(root.resolve("cgroup.subtree_control"),
        "+cpu +memory +pids");
    // The file is read back because the write can succeed without every controller being enabled.
    var controllers = java.util.Set.of(java.nio.file.Files.readString(root.resolve("cgroup.subtree_control"))
        .trim().split("\\s+"));
    if (!controllers.containsAll(java.util.Set.of("cpu", "memory", "pids"))) {
      throw new IOException("Mandatory controllers unavailable");
    }
    if (!manifest.path("hashes").isObject()) {
      throw new IOException("Missing worker runtime hashes");
    }
    var entries = new java.util.HashMap<Path, Digest>();
    for (var entry : manifest.path("hashes").properties()) {
      entries.put(Path.of(entry.getKey()).toAbsolutePath().normalize(),
          new Digest(entry.getValue().asText()));
    }
    hashes = Map.copyOf(entries);
    // The manifest may list extra files, but it must cover the launcher, the seccomp profile, the
    // profile's python, bwrap, /usr/bin/python3.12 and the two SDK scripts.
    if (!hashes.keySet().containsAll(java.util.Set.of(launcher, seccomp, python,
        Path.of("/usr/bin/bwrap"), Path.of("/usr/bin/python3.12"),
        sdk.resolve("bootstrap.py"), sdk.resolve("scadaops_worker.py")))) {
      throw new IOException("Incomplete worker runtime manifest");
    }
    verify();
    // Only directories named ih-worker- followed by 36 hex or dash characters are removed; there
    // is no process handle for them, so cleanup relies on cgroup.kill alone.
    try (var children = java.nio.file.Files.list(root)) {
      for (var child : children.filter(path -> path.getFileName().toString()
          .matches("ih-worker-[0-9a-f-]{36}")).toList()) {
        cleanup(child, null);
      }
    }
  }

  // toRealPath throws if the path does not exist, and comparing its result with the raw value
  // refuses any path that passes through a symbolic link.
  private static Path path(JsonNode manifest, String field) throws IOException {
    var value = Path.of(SignedManifest.string(manifest, field));
    if (!value.isAbsolute() || !value.normalize().equals(value)
        || !value.toRealPath().equals(value)) {
      throw new IOException("Worker paths must be canonical and existing");
    }
    return value;
  }

  // Symbolic links are not followed, so a link placed where a runtime file should be fails the
  // check even if its target's digest matches.
  private void verify() throws IOException {
    for (var entry : hashes.entrySet()) {
      if (!java.nio.file.Files.isRegularFile(entry.getKey(),
          java.nio.file.LinkOption.NOFOLLOW_LINKS) || !PackageFiles.digest(entry.getKey())
          .equals(entry.getValue())) {
        throw new IOException("Worker runtime integrity failure");
      }
    }
  }

  @Override
  public String profileId() { return "linux-python313-v1"; }

  @Override
  @SuppressWarnings({"PMD.AvoidCatchingGenericException",
      "PMD.PrematureDeclaration"})
  public Capsule launch(ProductionPackageVerifier.VerifiedPackage.WorkerArtifact artifact) throws IOException {
    // Files are re-checked on every launch, so a change on disk after construction stops new
    // workers.
    verify();
    var group = java.nio.file.Files.createDirectory(
        root.resolve("ih-worker-" + java.util.UUID.randomUUID()));
    Process child = null;
    try {
      // Each limit is written and read back: 268435456 bytes is 256 MiB, swap is disabled, an
      // out-of-memory kill takes the whole group, at most 16 tasks are allowed, and cpu.max 25000
      // 100000 allows 25 ms of CPU per 100 ms, a quarter of one CPU.
      setting(group, "memory.max", "268435456");
      setting(group, "memory.swap.max", "0");
      setting(group, "memory.oom.group", "1");
      setting(group, "pids.max", "16");
      setting(group, "cpu.max", "25000 100000");
      var builder = new ProcessBuilder("/usr/bin/python3.12", "-I",
          launcher.toString(), group.toString(), seccomp.toString(),
          artifact.directory().toString(), artifact.entrypoint(),
          sdk.toString(), python.toString());
      // The child inherits no environment from the host except a fixed PATH, and python runs with
      // -I.
      builder.environment().clear();
      builder.environment().put("PATH", "/usr/bin:/bin");
      child = builder.start();
      var process = child;
      return new Capsule() {
        private boolean closed;
        private java.util.Map<String, String> measured = Map.of();

        @Override public Process process() { return process; }
        @Override public java.util.Map<String, String> measurements() { return measured; }
        // Synchronized and idempotent. Measurements are taken before cleanup because cleanup
        // deletes the group's files. closed is set only after cleanup succeeds, so a failed close
        // can be retried, and destroyForcibly runs either way.
        @Override public synchronized void close() throws IOException {
          if (closed) {
            return;
          }
          try {
            measured = measure(group);
          } finally {
            try {
              cleanup(group, process);
              closed = true;
            } finally {
              process.destroyForcibly();
            }
          }
        }
      };
    } catch (IOException | RuntimeException error) {
      try {
        cleanup(group, child);
      } catch (IOException | RuntimeException cleanup) {
        // When cleanup also fails, both errors are carried by AdmissionCleanupFailure; otherwise
        // the original error is rethrown.
        throw new AdmissionCleanupFailure(error, cleanup);
      }
      throw error;
    }
  }

  // Reads nine control and statistics files in a fixed order; any missing file raises IOException,
  // which close lets propagate before it runs cleanup.
  private static java.util.Map<String, String> measure(Path group) throws IOException {
    var result = new java.util.LinkedHashMap<String, String>();
    for (var file : java.util.List.of("memory.max", "memory.swap.max", "memory.events",
        "memory.peak", "pids.max", "pids.events", "pids.peak", "cpu.max", "cpu.stat")) {
      result.put(file, java.nio.file.Files.readString(group.resolve(file)).trim());
    }
    return java.util.Map.copyOf(result);
  }

  private static void setting(Path group, String file, String value) throws IOException {
    java.nio.file.Files.writeString(group.resolve(file), value);
    if (!java.nio.file.Files.readString(group.resolve(file)).trim().equals(value)) {
      throw new IOException("Worker control not enforced: " + file);
    }
  }

  @SuppressWarnings({"PMD.AvoidCatchingGenericException",
      "PMD.CloseResource", "PMD.PreserveStackTrace",
      "PMD.PrematureDeclaration", "PMD.UseTryWithResources"})
  private static void cleanup(Path group, Process child) throws IOException {
    if (child != null && child.isAlive()) {
      child.destroy();
      try {
        child.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
    // The launcher first gets a graceful destroy and up to 2 s to exit. Then cgroup.kill ends
    // every process in the group, and cgroup.events is polled every 10 ms until populated 0
    // appears.
    java.nio.file.Files.writeString(group.resolve("cgroup.kill"), "1");
    // One 3 s deadline covers both the drain wait and the directory removal retries below.
    var deadline = System.nanoTime() + java.time.Duration.ofSeconds(3).toNanos();
    while (!java.nio.file.Files.readString(group.resolve("cgroup.events"))
        .lines().anyMatch(line -> line.equals("populated 0"))) {
      if (System.nanoTime() > deadline) {
        throw new IOException("Worker cgroup did not drain");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted worker cleanup", error);
      }
    }
    if (child != null) {
      child.destroyForcibly();
      try {
        if (!child.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) {
          throw new IOException("Worker launcher retained");
        }
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted worker wait", error);
      }
    }
    // Removing a cgroup directory fails while the kernel still holds it busy, so
    // FileSystemException is retried every 10 ms until the shared deadline, then rethrown.
    while (true) {
      try {
        java.nio.file.Files.delete(group);
        return;
      } catch (java.nio.file.FileSystemException error) {
        if (System.nanoTime() > deadline) {
          throw error;
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw new IOException("Interrupted cgroup removal", interrupted);
        }
      }
    }
  }
}
