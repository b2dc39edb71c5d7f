package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.ops.ReleaseTrust;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The desktop-client files this installation serves, one flat directory. Update manifests
 * ({@code .json}, {@code .yml}, {@code .yaml}) are signed by a release key: the detached signature
 * ({@link ReleaseTrust#signDetached} over {@link ReleaseTrust#FEED} and the manifest bytes) is the
 * file of the same name plus {@code .sig}.
 */
public final class DesktopReleases {

    /** A plain file name: no separators, no leading dot, at most 200 characters. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+ -]{0,199}");
    static final String SIGNATURE_SUFFIX = ".sig";

    /** One stored file; sha512 is lower-case hex. */
    public record Release(String name, long size, String sha512, Instant modifiedAt) {}

    private final Path dir;
    private final Clock clock;

    public DesktopReleases(Path dir, Clock clock) {
        this.dir = dir;
        this.clock = clock;
    }

    /** Returns the name when it is a plain file name, else refuses it. */
    public static String checkName(String name) {
        if (name == null || !NAME.matcher(name).matches() || name.contains("..")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid release file name");
        }
        return name;
    }

    public static boolean isManifest(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".json") || lower.endsWith(".yml") || lower.endsWith(".yaml");
    }

    public static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json") || lower.endsWith(SIGNATURE_SUFFIX)) {
            return "application/json";
        }
        return lower.endsWith(".yml") || lower.endsWith(".yaml")
                ? "text/yaml; charset=utf-8" : "application/octet-stream";
    }

    /** Every stored file, by name; an absent directory lists nothing. */
    public List<Release> list() {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<Release> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                if (NAME.matcher(name).matches() && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    out.add(describe(file));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out;
    }

    /** Writes the file through a temporary name, so a reader sees the old or the new whole file. */
    public Release store(String name, InputStream content) throws IOException {
        Path target = dir.resolve(checkName(name));
        Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, ".upload-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                content.transferTo(out);
            }
            Files.setLastModifiedTime(temp, FileTime.from(clock.instant()));
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
        return describe(target);
    }

    /** False when no such file is stored. */
    public boolean delete(String name) {
        try {
            return Files.deleteIfExists(dir.resolve(checkName(name)));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public Optional<Path> open(String name) {
        Path file = dir.resolve(checkName(name));
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ? Optional.of(file) : Optional.empty();
    }

    /** Verifies a manifest's detached signature against the trust; answers the signing key id. */
    public String verifyManifest(String name, ReleaseTrust trust) {
        Path manifest = open(name).orElseThrow(
                () -> new Failure(Failure.Code.NOT_FOUND, "No such release file"));
        Path signature = dir.resolve(name + SIGNATURE_SUFFIX);
        if (!Files.isRegularFile(signature, LinkOption.NOFOLLOW_LINKS)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The manifest is not signed");
        }
        try {
            return trust.verifyDetached(ReleaseTrust.FEED, Files.readAllBytes(manifest),
                    Files.readAllBytes(signature)).keyId();
        } catch (GeneralSecurityException | IOException ex) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The manifest signature is invalid: "
                    + ex.getMessage());
        }
    }

    private static Release describe(Path file) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), sha)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return new Release(file.getFileName().toString(), Files.size(file),
                HexFormat.of().formatHex(sha.digest()), Files.getLastModifiedTime(file).toInstant());
    }
}
