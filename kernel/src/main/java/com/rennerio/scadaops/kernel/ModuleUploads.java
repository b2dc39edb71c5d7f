/*
 * Holds uploaded module packages as files in one directory, with an in-memory map from a random id
 * to a record tied to the uploader's UUID and expiring an hour after storing. store streams the
 * body to disk under a size cap while hashing it, then registers the record. require, discard and
 * size work on the map under the instance lock, and each first sweeps out expired records and
 * deletes their files. The directory is emptied on construction, so no upload outlives the
 * process, and enabled decides whether the feature is on at all.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/// Short-lived, process-local module package uploads, each bound to the
/// owner that created it and removed once it expires.
public final class ModuleUploads {
    private static final System.Logger LOG = System.getLogger(ModuleUploads.class.getName());
    /**
     * 256 MiB, checked against the declared length and again against the bytes actually read.
     */
    public static final long MAX_BYTES = 256L * 1024 * 1024;
    public static final Duration RETENTION = Duration.ofHours(1);
    /**
     * Bound on registered, unexpired uploads; checked before streaming and again just before
     * registering.
     */
    static final int MAX_UPLOADS = 16;
    public static final String PROPERTY = "scadaops.http.moduleUploads";
    public static final String ENVIRONMENT = "SCADAOPS_HTTP_MODULE_UPLOADS";
    private final Path directory;
    private final Clock clock;

    /**
     * Every field is final except inspection, which is volatile so a value set by one thread is
     * seen by others without the instance lock.
     */
    static final class Upload {
        final UUID id;
        final UUID owner;
        final String fileName;
        final Path file;
        final long size;
        final Digest digest;
        final Instant expiresAt;
        volatile PackageInspection.Result inspection;

        Upload(UUID id,
               UUID owner,
               String fileName,
               Path file,
               long size,
               Digest digest,
               Instant expiresAt) {
            this.id = id;
            this.owner = owner;
            this.fileName = fileName;
            this.file = file;
            this.size = size;
            this.digest = digest;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Guarded by this object's monitor; every access is inside a synchronized method or block.
     */
    private final Map<UUID, Upload> uploads = new LinkedHashMap<>();

    ModuleUploads(Path directory, Clock clock) throws IOException {
        this.directory = directory.toAbsolutePath().normalize();
        this.clock = clock;
        // Rejected before anything is deleted, so a link is never treated as the upload directory.
        if (Files.isSymbolicLink(this.directory)) {
            throw new IOException("Upload directory symlink rejected");
        }
        // Uploads left over from an earlier process are discarded.
        if (Files.exists(this.directory, LinkOption.NOFOLLOW_LINKS)) {
            PackageFiles.deleteTree(this.directory);
        }
        if (!Files.exists(this.directory.getParent())) {
            Files.createDirectories(directory.getParent());
        }
        InstallationFiles.directory(this.directory);
    }

    Path directory() {
        return directory;
    }

    /**
     * The environment variable wins, then the system property, then http.moduleUploads in
     * gateway.json; a blank value falls through to the next source, and no value at all means
     * enabled. Only false, ignoring case and surrounding spaces, disables: " FALSE " turns uploads
     * off, while "no" or "0" leaves them on.
     */
    public static boolean enabled(Path home, Map<String, String> env) {
        String value = env.get(ENVIRONMENT);
        if (value == null || value.isBlank()) value = System.getProperty(PROPERTY);
        if (value == null || value.isBlank()) value = fromFile(home);
        if (value == null || value.isBlank()) return true;
        return !Boolean.FALSE.toString().equalsIgnoreCase(value.strip());
    }

    static String fromJson(JsonNode http) {
        JsonNode node = http.path("moduleUploads");
        // A JSON boolean comes back as "true" or "false"; numbers, objects and a missing key give
        // null, which enabled treats as unset.
        return node.isBoolean() || node.isTextual() ? node.asText() : null;
    }

    private static String fromFile(Path home) {
        if (home == null) return null;
        try {
            return fromJson(GatewayJson.section(GatewayJson.read(home), "http"));
        } catch (IOException | RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "gateway.json not read for http.moduleUploads", ex);
            return null;
        }
    }

    /// Streams an upload to a new file while hashing it.
    Upload store(UUID owner, String fileName, InputStream in, long declaredLength) throws IOException {
        // A negative declared length passes this check; the byte count in the loop below is the
        // real bound.
        if (declaredLength > MAX_BYTES) {
            throw tooLarge();
        }
        // Refuses before reading the body when the store is already full. The check is repeated
        // under the lock below because other threads may register uploads while this one streams.
        requireCapacity();
        UUID id = UUID.randomUUID();
        // Only the random id names the file on disk, and CREATE_NEW refuses to overwrite an
        // existing file.
        Path file = directory.resolve(id + ".scadaopsmodule");
        MessageDigest hash = sha256();
        long size = 0;
        try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                size += n;
                // Checked before the chunk is written, so the file never exceeds 256 MiB; the
                // catch below removes the partial file.
                if (size > MAX_BYTES) throw tooLarge();
                hash.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(file);
            throw ex;
        }
        if (size == 0) {
            Files.deleteIfExists(file);
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The upload is empty");
        }
        Upload upload = new Upload(id, owner, fileName(fileName), file, size,
                new Digest(HexFormat.of().formatHex(hash.digest())), clock.instant().plus(RETENTION));
        synchronized (this) {
            try {
                // If capacity ran out while streaming, the file just written is deleted and the
                // capacity Failure propagates.
                requireCapacity();
            } catch (Failure ex) {
                delete(upload);
                throw ex;
            }
            uploads.put(id, upload);
        }
        return upload;
    }

    private synchronized void requireCapacity() {
        sweep();
        if (uploads.size() >= MAX_UPLOADS) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "Too many pending module uploads; install or discard one first");
        }
    }

    /// Finds an upload without revealing whether another owner has it.
    synchronized Upload require(UUID owner, String id) {
        sweep();
        // A malformed id, an unknown id and another owner's id all end in the same NOT_FOUND.
        Upload upload = find(id).orElse(null);
        if (upload == null || !upload.owner.equals(owner)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such module upload (uploads expire after 1 h)");
        }
        return upload;
    }

    synchronized void discard(UUID owner, String id) {
        discard(require(owner, id));
    }

    /**
     * The record is removed even when the file cannot be deleted, because delete only logs that
     * failure.
     */
    synchronized void discard(Upload upload) {
        uploads.remove(upload.id);
        delete(upload);
    }

    synchronized int size() {
        sweep();
        return uploads.size();
    }

    synchronized void sweep() {
        Instant now = clock.instant();
        List<Upload> expired = new ArrayList<>();
        // An upload expires once the clock reaches expiresAt, not only after it. Expired uploads
        // are collected first because removing from the map while iterating its values would fail.
        for (Upload upload : uploads.values()) if (!now.isBefore(upload.expiresAt)) expired.add(upload);
        for (Upload upload : expired) {
            uploads.remove(upload.id);
            delete(upload);
            LOG.log(System.Logger.Level.INFO, "Module upload expired: uploadId=" + upload.id);
        }
    }

    private Optional<Upload> find(String id) {
        try {
            return Optional.ofNullable(uploads.get(UUID.fromString(id)));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    private static void delete(Upload upload) {
        try {
            Files.deleteIfExists(upload.file);
        } catch (IOException ex) {
            LOG.log(System.Logger.Level.WARNING, "Module upload not deleted: uploadId=" + upload.id, ex);
        }
    }

    /**
     * Keeps the last path segment after turning backslashes into slashes, replaces every other
     * character with an underscore, keeps the last 128 characters and adds the extension if it is
     * missing. C:\tmp\My Pack.zip becomes My_Pack.zip.scadaopsmodule. Null, blank, a trailing
     * slash or a name of only dots gives module.scadaopsmodule.
     */
    static String fileName(String value) {
        if (value == null || value.isBlank()) return "module.scadaopsmodule";
        String name = value.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._+-]", "_");
        if (name.length() > 128) name = name.substring(name.length() - 128);
        if (name.isEmpty() || name.chars().allMatch(c -> c == '.')) return "module.scadaopsmodule";
        return name.toLowerCase(Locale.ROOT).endsWith(".scadaopsmodule") ? name
                : name + ".scadaopsmodule";
    }

    private static Failure tooLarge() {
        return new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Module uploads are limited to 256 MiB");
    }

    /**
     * Every Java platform must support SHA-256, so the checked exception cannot occur.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }
}
