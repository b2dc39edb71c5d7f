package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The installed packages, one file per archive digest: {@code <root>/<sha256>.scadaopsmodule}.
 * A package is verified before it is stored under its digest, and again every time it is opened,
 * so a stored file that was changed or whose publisher lost trust is refused on use.
 */
public final class PackageRepository {

    private final Path root;
    private final ProductionPackageVerifier verifier;

    public PackageRepository(Path root, ProductionPackageVerifier verifier) {
        this.root = Objects.requireNonNull(root);
        this.verifier = Objects.requireNonNull(verifier);
    }

    /** Copies a package in under its digest once it verifies; a stored copy is replaced. */
    public void install(Path source, Digest digest) throws IOException {
        Path temp = Files.createTempFile(root, ".install-", ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            verifier.verify(temp, digest, false).close();
            try {
                Files.move(temp, file(digest), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temp, file(digest), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** The stored package, verified; the caller closes it. */
    public ProductionPackageVerifier.VerifiedPackage open(Digest digest) throws IOException {
        Path file = file(digest);
        if (!Files.isRegularFile(file)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Package " + digest.hex() + " is not installed");
        }
        return verifier.verify(file, digest);
    }

    /**
     * One entry of a stored package, read without verifying the package; empty when the package
     * or the entry is absent. An entry larger than max fails.
     */
    public Optional<byte[]> readEntry(Digest digest, String path, int max) throws IOException {
        Path file = file(digest);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null || entry.isDirectory()) {
                return Optional.empty();
            }
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] bytes = in.readNBytes(max + 1);
                if (bytes.length > max) {
                    throw new IOException("Package entry " + path + " exceeds " + max + " bytes");
                }
                return Optional.of(bytes);
            }
        }
    }

    private Path file(Digest digest) {
        return root.resolve(digest.hex() + ".scadaopsmodule");
    }
}
