/*
 * Enforces an archive policy for module packages by walking ZIP entries with Apache Commons
 * Compress. safePath checks one entry name and is reused by extract, by inspectJars and by the
 * INDEX.LIST check. extract writes files below a root, while inspectJars only reads JAR entries in
 * order to check them. Both count entries and the decompressed bytes actually read, and both
 * reject through invalid or capacity, which always throw Failure. digest hashes a whole file,
 * deleteTree removes a tree, and platformPackage tests names against JDK package prefixes.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/// Safe ZIP/JAR primitives: entry path validation, bounded extraction,
/// module JAR inspection, archive digest and recursive deletion.
public final class PackageFiles {
    // Cap on the bytes read from a JAR manifest.
    private static final int MAX_JAR_MANIFEST_BYTES = 1024 * 1024;

    // Cap on the bytes read from a JAR's META-INF/INDEX.LIST.
    private static final int MAX_JAR_INDEX_BYTES = 64 * 1024;

    private PackageFiles() {
    }

    /// Validates the structural rules of one ZIP entry name: no empty,
    /// "." or ".." segments, no segment ending in a dot, no Windows reserved
    /// names, a restricted character set and a bounded length.
    static void safePath(String name, boolean directory) {
        // For a directory, one trailing slash is dropped, so "lib/" is checked as "lib". Any other
        // empty segment is rejected below, for example in "a//b", a leading slash, or a file entry
        // named "a/".
        String path = directory && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        // The character set excludes spaces, backslashes, colons and non-ASCII, so drive letters
        // and Windows separators cannot appear.
        if (path.length() > 1024 || !path.matches("[A-Za-z0-9_$./-]+")) {
            invalid();
        }
        for (String part : path.split("/", -1)) {
            // The reserved-name test uses the upper-cased text before the first dot, so con.txt
            // and Com1.log fail while console.txt passes. The -1 limit keeps trailing empty
            // segments so they are seen.
            String base = part.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".")
                    || Set.of("CON", "PRN", "AUX", "NUL").contains(base) || base.matches("(COM|LPT)[0-9]")) {
                invalid();
            }
        }
    }

    /// Extracts an archive below root while counting the bytes actually read
    /// against the limits; symlinks, special files, case-insensitive
    /// duplicates and unsafe paths are rejected.
    public static Map<String, Path> extract(Path archive, Path root, long maxExpanded, int maxEntries) throws IOException {
        // Maps the entry names of regular files to their written paths; directories are created
        // but not listed.
        Map<String, Path> files = new HashMap<>();
        Set<String> names = new HashSet<>();
        long total = 0; int count = 0;
        try (ZipFile zip = ZipFile.builder().setPath(archive).get()) {
            for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry e = entries.nextElement();
                String name = e.getName();
                safePath(name, e.isDirectory());
                // Duplicates are judged on the lowercased name with a directory's trailing slash
                // removed. Readme.txt and README.TXT cannot both appear, and neither can a file
                // dir and a directory dir/.
                String key = (e.isDirectory() ? name.replaceAll("/$", "") : name).toLowerCase(Locale.ROOT);
                if (++count > maxEntries) capacity();
                // The file-type bits of the Unix mode must be zero, meaning no type was recorded,
                // or else name a directory (040000) for directory entries and a regular file
                // (0100000) for all others. canReadEntryData refuses entries that are encrypted or
                // use an unsupported compression method.
                if (!names.add(key) || e.isUnixSymlink() || (e.getUnixMode() & 0170000) != 0 && (e.getUnixMode() & 0170000) != (e.isDirectory() ? 040000 : 0100000)
                        || !zip.canReadEntryData(e)) invalid();
                // Even after safePath has passed, the normalised target must stay below root.
                Path target = root.resolve(name).normalize(); if (!target.startsWith(root)) invalid();
                // Parent directories are created explicitly because ZIP entry
                // order does not guarantee that they come first.
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(e);
                     OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                    byte[] b = new byte[8192];
                    long size = 0;
                    for (int n; (n = in.read(b)) != -1;) {
                        total += n;
                        size += n;
                        // The limit applies to decompressed bytes as they are read, whatever sizes
                        // the headers claim. With maxExpanded 100 and two 60-byte files, the
                        // second fails when its read pushes the total to 120, before that chunk is
                        // written.
                        if (total > maxExpanded) capacity();
                        out.write(b, 0, n);
                    }
                    // An entry whose bytes read differ from its recorded size is rejected.
                    if (size != e.getSize()) invalid();
                }
                files.put(name, target);
            }
        }
        return files;
    }

    /// Checks module JARs against the archive policy and rejects a class
    /// defined more than once, within one JAR or across the JARs. Returns
    /// whether any JAR is multi-release, carries an INDEX.LIST or has a
    /// legacy empty directory entry.
    static boolean inspectJars(List<Path> jars, long maxExpanded, int maxEntries) throws IOException {
        // classes holds lowercased class paths across all JARs. The entry count and byte total
        // also run across all JARs, so the limits bound the whole set, while the duplicate-name
        // set is kept per JAR.
        Set<String> classes = new HashSet<>();
        long total = 0; int count = 0;
        boolean modernArchiveFeatures = false;

        for (Path jar : jars) {
        try (ZipFile zip = ZipFile.builder().setPath(jar).get()) {
            Set<String> names = new HashSet<>();
            Map<String, String> jarClasses = new HashMap<>();
            // versioned marks any entry below META-INF/versions and multiRelease marks the
            // manifest attribute; the two are compared once the JAR has been read.
            boolean multiRelease = false, versioned = false, selfIndex = false;
            for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry e = entries.nextElement();
                String name = e.getName();
                safePath(name, e.isDirectory());
                if (++count > maxEntries) capacity();
                String path = e.isDirectory() && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
                boolean legacyEmptyDirectory = e.isDirectory()
                        // An empty, stored directory entry whose external
                        // attributes are all ones in the Unix half; it is
                        // accepted despite its unusual Unix mode.
                        && e.getExternalAttributes() == 0xffff0010L
                        && e.getUnixMode() == 0xffff
                        && e.getMethod() == ZipArchiveEntry.STORED
                        && e.getSize() == 0 && e.getCompressedSize() == 0 && e.getCrc() == 0;
                if (!names.add(path.toLowerCase(Locale.ROOT)) || e.isUnixSymlink()
                        || !legacyEmptyDirectory
                        && (e.getUnixMode() & 0170000) != 0
                        && (e.getUnixMode() & 0170000) != (e.isDirectory() ? 040000 : 0100000)
                        || !zip.canReadEntryData(e)) invalid();
                modernArchiveFeatures |= legacyEmptyDirectory;

                // Entries under META-INF/versions/<release>/ must name a
                // release of at least 9 and are checked under their
                // release-relative name.
                String logical = path;
                if (path.toLowerCase(Locale.ROOT).startsWith("meta-inf/versions")) {
                    // The bare META-INF/versions directory is skipped. A name such as
                    // META-INF/versionsX or META-INF/Versions/9 is rejected by the next check.
                    if (path.equals("META-INF/versions") && e.isDirectory()) continue;
                    if (!path.startsWith("META-INF/versions/")) invalid();
                    String tail = path.substring("META-INF/versions/".length());
                    int slash = tail.indexOf('/');
                    String release = slash < 0 ? tail : tail.substring(0, slash);
                    // The release must be a decimal number without a leading zero and of at most
                    // nine digits, which keeps parseInt within int range. 11 passes, while 8 and
                    // 011 fail.
                    if (!release.matches("[1-9][0-9]{0,8}") || Integer.parseInt(release) < 9) invalid();
                    versioned = true;
                    if (slash < 0) {
                        if (!e.isDirectory()) invalid();
                        continue;
                    }
                    // META-INF/versions/11/com/a/B.class is checked as com/a/B.class, and a
                    // META-INF folder inside a release directory is rejected.
                    logical = tail.substring(slash + 1);
                    if (logical.toLowerCase(Locale.ROOT).equals("meta-inf")
                            || logical.toLowerCase(Locale.ROOT).startsWith("meta-inf/")) invalid();
                }
                String lower = logical.toLowerCase(Locale.ROOT);
                // A module may not shadow SDK, kernel or platform packages, nor nest JARs.
                if (lower.startsWith("com/rennerio/scadaops/sdk/")
                        || lower.startsWith("com/rennerio/scadaops/kernel/")
                        || platformPackage(lower)
                        || lower.endsWith(".jar")) invalid();
                if (e.isDirectory()) continue;
                // Names are compared lowercased, so a release directory cannot hold a class whose
                // name differs only in case from another class in the JAR. The same logical name
                // in the base and in a release directory is allowed as an override.
                // module-info.class is exempt, so each JAR may have one.
                if (lower.endsWith(".class") && !lower.equals("module-info.class")) {
                    String prior = jarClasses.putIfAbsent(lower, logical);
                    if (prior != null && !prior.equals(logical)) invalid();
                }
                try (InputStream in = zip.getInputStream(e)) {
                    long size = 0;
                    // The manifest is read whole, within a fixed cap.
                    if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                        // Reading one byte past the cap tells a manifest of exactly 1 MiB apart
                        // from a larger one.
                        byte[] bytes = in.readNBytes(MAX_JAR_MANIFEST_BYTES + 1);
                        if (bytes.length > MAX_JAR_MANIFEST_BYTES) capacity();
                        size = bytes.length;
                        total += size;
                        // Parse the bytes already read; a Class-Path
                        // attribute is not allowed.
                        Manifest m = new Manifest(new ByteArrayInputStream(bytes));
                        if (m.getMainAttributes().getValue("Class-Path") != null) invalid();
                        // Only the value true, in any case, marks the JAR as multi-release.
                        multiRelease = "true".equalsIgnoreCase(
                                m.getMainAttributes().getValue("Multi-Release"));
                    } else if (name.equalsIgnoreCase("META-INF/INDEX.LIST")) {
                        // Require the exact canonical spelling, parse only
                        // bounded ASCII, and re-run the path policy over its
                        // inventory.
                        if (!name.equals("META-INF/INDEX.LIST")) invalid();
                        byte[] bytes = in.readNBytes(MAX_JAR_INDEX_BYTES + 1);
                        if (bytes.length > MAX_JAR_INDEX_BYTES) capacity();
                        size = bytes.length; total += size;
                        validateSelfIndex(bytes, jar.getFileName().toString());
                        selfIndex = true;
                    } else {
                        // Other entries are read to the end only to count and bound their
                        // decompressed size; the data is discarded.
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) != -1;) {
                            total += n;
                            size += n;
                            if (total > maxExpanded) capacity();
                        }
                    }
                    // Repeated here because the manifest and index branches add to the total
                    // without checking it.
                    if (total > maxExpanded) capacity();
                    if (size != e.getSize()) invalid();
                }
            }
            // Release directories in a JAR whose manifest lacks Multi-Release: true are rejected.
            if (versioned && !multiRelease) invalid();
            // Cross-JAR duplicates are found only after a JAR has been read completely, so a class
            // present in two JARs fails while the second JAR is being checked.
            for (String name : jarClasses.keySet()) if (!classes.add(name)) invalid();
            modernArchiveFeatures |= multiRelease || selfIndex;
        }
        }
        return modernArchiveFeatures;
    }

    /**
     * Expects the header line, a blank line, this JAR's own file name, one or more entry lines,
     * and after that only blank lines. Bytes must be between 1 and 127; CRLF is folded to LF and a
     * lone CR is rejected. For "JarIndex-Version: 1.0\n\nmod.jar\ncom/x\n" the split gives five
     * elements, the last one empty, and one indexed entry. Each entry must pass safePath as a
     * file, must not end in .jar and must not repeat another entry ignoring case.
     */
    private static void validateSelfIndex(byte[] bytes, String filename) {
        for (byte value : bytes) if (value < 0 || value == 0) invalid();
        String text = new String(bytes, StandardCharsets.US_ASCII).replace("\r\n", "\n");
        if (text.indexOf('\r') >= 0) invalid();
        String[] lines = text.split("\n", -1);
        if (lines.length < 4 || !lines[0].equals("JarIndex-Version: 1.0") || !lines[1].isEmpty()
                || !lines[2].equals(filename)) invalid();
        Set<String> indexed = new HashSet<>(); boolean ended = false;
        for (int i = 3; i < lines.length; i++) {
            String line = lines[i];
            if (line.isEmpty()) { ended = true; continue; }
            if (ended) invalid();
            safePath(line, false);
            if (line.endsWith("/") || line.toLowerCase(Locale.ROOT).endsWith(".jar")
                    || !indexed.add(line.toLowerCase(Locale.ROOT))) invalid();
        }
        if (indexed.isEmpty()) invalid();
    }

    /// The SHA-256 of a file.
    public static Digest digest(Path path) throws IOException {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] b = new byte[8192];
                // The file is streamed in 8 KiB chunks, and the hex text is lower case.
                for (int n; (n = in.read(b)) != -1;) hash.update(b, 0, n);
            }
            return new Digest(HexFormat.of().formatHex(hash.digest()));
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /// Deletes a path and, for a directory, everything beneath it, deepest
    /// first and without following symbolic links.
    static void deleteTree(Path root) throws IOException {
        // A missing root is a no-op.
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts every path before its parent, because a parent is a prefix of its
            // children, so each directory is already empty when it is deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    /// JDK package prefixes a module must not shadow: `java.*` plus the
    /// listed `javax.*` packages.
    private static final List<String> PLATFORM_PREFIXES = List.of(
            "java/",
            "javax/accessibility/", "javax/annotation/processing/", "javax/crypto/",
            "javax/imageio/", "javax/lang/model/", "javax/management/", "javax/naming/",
            "javax/net/", "javax/print/", "javax/rmi/", "javax/script/", "javax/security/",
            "javax/smartcardio/", "javax/sound/", "javax/sql/", "javax/swing/",
            "javax/tools/", "javax/transaction/xa/", "javax/xml/");

    /// Does this package path (slash-separated and lowercased, e.g.
    /// `java/lang/object.class` after lowercasing) name a nominal JDK
    /// package that a module must not shadow?
    public static boolean platformPackage(String lowerPath) {
        // Prefixes end in a slash, so java/lang/x.class matches while javafx/x.class does not; of
        // javax, only the listed packages are covered.
        for (String prefix : PLATFORM_PREFIXES) {
            if (lowerPath.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Always throws, so the calling line never continues past it.
     */
    static void invalid() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unsafe module archive");
    }

    /**
     * Always throws, like invalid, but reports a limit being exceeded rather than an unsafe
     * archive.
     */
    static void capacity() {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Module archive limit exceeded");
    }
}
