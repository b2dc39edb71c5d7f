/*
 * Makes installation paths private on Windows and checks that they stay private, using Java's
 * access control list file attribute view. protect replaces a path's list with full-access ALLOW
 * entries for a trusted set of accounts. check and checkSocket read the owner and list back and
 * reject them through refusal, while local and plain reject links, reparse points, share roots and
 * volumes that are not fixed NTFS. The trusted set is the current account, SYSTEM and
 * Administrators. principals resolves it once and caches it in a shared volatile field. Each
 * account is looked up by SID first, then by a name translated through PowerShell, then by its
 * English name.
 */
package com.rennerio.scadaops.kernel;

import com.sun.security.auth.module.NTSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Native Windows policy via Java's filesystem attribute view. */
public final class WindowsAcl {
    private static final System.Logger LOG = System.getLogger(WindowsAcl.class.getName());
    /**
     * The lookups try these SIDs first because SIDs do not change with the system language; the
     * two name constants below are only the English fallback.
     */
    static final String SYSTEM_SID = "S-1-5-18";
    static final String ADMINISTRATORS_SID = "S-1-5-32-544";
    private static final String SYSTEM_NAME = "NT AUTHORITY\\SYSTEM";
    private static final String ADMINISTRATORS_NAME = "BUILTIN\\Administrators";
    /**
     * Null until the first principals call. Volatile so a set stored by one thread is seen whole
     * by others. Two threads racing may both resolve it, and the later write replaces the earlier
     * one.
     */
    private static volatile Set<UserPrincipal> trusted;

    private WindowsAcl() {}

    /** Replaces the access control list so that only the trusted accounts have full access. */
    public static void protect(Path path) throws IOException {
        // NOFOLLOW_LINKS describes the path itself rather than a link target; only a directory
        // gets inheritable entries from privateEntries.
        boolean directory = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isDirectory();
        // setAcl replaces the whole list rather than adding to it, so any entry not built by
        // privateEntries is gone afterwards.
        view(path).setAcl(privateEntries(principals(path), directory));
    }

    /** Refuses links and reparse points, untrusted owners, and access control entries for other accounts. */
    public static void check(Path path) throws IOException {
        // plain runs first so that a link or reparse point is refused before its owner or list is
        // read.
        plain(path);
        accessCheck(path);
    }
    /** Accepts only a socket-like path whose owner and access control entries are all trusted accounts. */
    public static void checkSocket(Path path) throws IOException {
        // The socket test stands in for plain here, because a socket-like path is exactly the
        // isOther case that plain would refuse.
        if (!socket(path)) {
            throw new IOException(name(path) + ": not a local administration socket");
        }
        accessCheck(path);
    }
    /** Accepts only a fixed local NTFS volume and refuses each link or reparse point along the path. */
    public static void local(Path path) throws IOException {
        Path absolute = path.toAbsolutePath().normalize();
        // A rootless path is refused, and so is a root starting with two backslashes, as in
        // \\host\share; both are refused before any volume is queried.
        if (absolute.getRoot() == null || absolute.getRoot().toString().startsWith("\\\\")) {
            throw notLocal();
        }
        FileStore store = Files.getFileStore(absolute);
        // The type comparison ignores case. Because attribute treats an unreadable attribute as
        // false, a volume that reports neither removable nor CD-ROM passes.
        if (!store.type().equalsIgnoreCase("NTFS")
                || attribute(store, "volume:isRemovable") || attribute(store, "volume:isCdrom")) {
            throw notLocal();
        }
        // Walks from the full path up to the root, so C:\a\b checks C:\a\b, then C:\a, then C:\,
        // refusing the first link or reparse point met.
        for (Path current = absolute; current != null; current = current.getParent()) {
            plain(current);
        }
    }
    /** Removes only a socket-like administration path. */
    public static void removeSocket(Path path) throws IOException {
        if (!socket(path)) {
            throw new IOException("Refusing to replace a non-socket administration path");
        }
        // Files.delete throws if the path has already gone, so a missing socket is reported rather
        // than ignored.
        Files.delete(path);
    }
    /** Moves atomically; fails when stage and destination are not on one volume. */
    public static void publish(Path stage, Path destination) throws IOException {
        try {
            // With ATOMIC_MOVE the destination gets the whole stage or nothing; only the
            // unsupported-move case is rewrapped, and other IOExceptions propagate unchanged.
            Files.move(stage, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            throw new IOException("Package publication requires one volume", ex);
        }
    }

    /**
     * Returns the first reason found, or empty when the path is acceptable. The owner is checked
     * first, then an empty list, then each entry in list order. A DENY or AUDIT entry is refused
     * even for a trusted account; a list with ALLOW for Administrators and ALLOW for another group
     * yields "access for another account". The trusted set is a parameter, so this method never
     * touches the cache.
     */
    static Optional<String> refusal(UserPrincipal owner, List<AclEntry> acl, Set<UserPrincipal> trusted) {
        if (!trusted.contains(owner)) {
            return Optional.of("untrusted owner");
        }
        if (acl.isEmpty()) {
            return Optional.of("no access control entries");
        }
        for (AclEntry entry : acl) {
            if (entry.type() != AclEntryType.ALLOW) {
                return Optional.of("unexpected " + entry.type());
            }
            if (!trusted.contains(entry.principal())) {
                return Optional.of("access for another account");
            }
        }
        return Optional.empty();
    }

    /** Grants full access to each given account; directories pass the entries on to their contents. */
    static List<AclEntry> privateEntries(Set<UserPrincipal> principals, boolean directory) {
        // Inheritance flags make new files and subdirectories take the same private entries; a
        // plain file gets no flags.
        Set<AclEntryFlag> flags = directory
                ? EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                : EnumSet.noneOf(AclEntryFlag.class);
        ArrayList<AclEntry> entries = new ArrayList<>();
        // One entry per principal, every permission granted; an empty set gives an empty list,
        // which refusal would later reject.
        for (UserPrincipal principal : principals) {
            entries.add(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(principal)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .setFlags(flags)
                    .build());
        }
        return entries;
    }

    private static void accessCheck(Path path) throws IOException {
        AclFileAttributeView view = view(path);
        // The path serves only to reach the lookup service and, on the first call, the directory
        // for the owner probe.
        Optional<String> reason = refusal(view.getOwner(), view.getAcl(), principals(path));
        if (reason.isPresent()) {
            throw new IOException(name(path) + ": installation paths must be private (" + reason.get() + ")");
        }
    }
    private static void plain(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // isOther is how this code recognises reparse points that are not reported as symbolic
        // links.
        if (attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException(name(path) + ": linked or reparse-point installation path");
        }
    }
    private static boolean socket(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Socket-like means the entry is of another kind and is neither a link, a directory nor a
        // regular file.
        return attributes.isOther() && !attributes.isSymbolicLink() && !attributes.isDirectory() && !attributes.isRegularFile();
    }

    private static AclFileAttributeView view(Path path) throws IOException {
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        // Files.getFileAttributeView returns null when the file system has no access control list
        // view, so that case becomes an error.
        if (view == null) {
            throw new IOException(name(path) + ": access control lists unavailable");
        }
        return view;
    }
    /** Reads a boolean volume attribute; an unavailable attribute counts as false. */
    private static boolean attribute(FileStore store, String name) {
        try {
            // Boolean.TRUE.equals makes a null or non-Boolean value count as false.
            return Boolean.TRUE.equals(store.getAttribute(name));
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException ex) {
            LOG.log(System.Logger.Level.DEBUG, "Volume attribute " + name + " unavailable", ex);
            return false;
        }
    }
    /** Resolves and caches the current account, SYSTEM and Administrators as the trusted accounts. */
    private static Set<UserPrincipal> principals(Path path) throws IOException {
        // The volatile field is read once into a local, so the null test and the return see the
        // same set.
        Set<UserPrincipal> known = trusted;
        if (known != null) {
            return known;
        }
        UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
        // The set drops duplicates, for example when the process runs as SYSTEM and the current
        // account equals the SYSTEM principal; Set.copyOf then makes the cached set unmodifiable.
        LinkedHashSet<UserPrincipal> resolved = new LinkedHashSet<>();
        // The current account gets no translator, so if its SID fails it falls straight back to
        // domain\name.
        resolved.add(currentUser(lookup, path));
        resolved.add(lookup(lookup, SYSTEM_SID, SYSTEM_NAME, TRANSLATE));
        resolved.add(lookup(lookup, ADMINISTRATORS_SID, ADMINISTRATORS_NAME, TRANSLATE));
        known = Set.copyOf(resolved);
        trusted = known;
        return known;
    }

    private static UserPrincipal currentUser(UserPrincipalLookupService lookup, Path path) throws IOException {
        try {
            // NTSystem reads the process token; a LinkageError is caught when that class or its
            // native code cannot be loaded.
            NTSystem system = new NTSystem();
            return lookup(lookup, system.getUserSID(), system.getDomain() + "\\" + system.getName(), null);
        } catch (LinkageError unavailable) {
            LOG.log(System.Logger.Level.WARNING,
                    "Process token unavailable; using the owner of a new file as the gateway account", unavailable);
            return createdFileOwner(path);
        }
    }
    /** Reads the owner of a temporary file created next to the given path. */
    private static UserPrincipal createdFileOwner(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        // The probe is created in the path's parent directory, so the process needs write access
        // there; finally deletes it even when getOwner throws.
        Path probe = Files.createTempFile(parent, ".owner-", ".tmp");
        try {
            return Files.getOwner(probe, LinkOption.NOFOLLOW_LINKS);
        } finally {
            Files.deleteIfExists(probe);
        }
    }

    /** Translates a SID to its account name through Windows PowerShell. */
    static final SidNames TRANSLATE = sid -> {
        // Only S-1 followed by dash-separated digits passes, as in S-1-5-18, so nothing but digits
        // and dashes is spliced into the PowerShell command below.
        if (!sid.matches("S-1-[0-9]+(-[0-9]+)*")) {
            throw new IOException("Not a SID: " + sid);
        }
        // The shell is located under SystemRoot rather than searched on PATH.
        String root = System.getenv("SystemRoot");
        if (root == null || root.isBlank()) {
            throw new IOException("SystemRoot is not set");
        }
        Path shell = Path.of(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        // Output and errors go to one temporary file instead of a pipe, so the process cannot
        // block on an unread stream.
        Path out = Files.createTempFile("scadaops-sid-", ".txt");
        try {
            Process process = new ProcessBuilder(shell.toString(), "-NoProfile", "-NonInteractive",
                    "-Command",
                    "[Console]::OutputEncoding=[Text.Encoding]::UTF8; "
                    + "([System.Security.Principal.SecurityIdentifier]'" + sid + "')"
                    + ".Translate([System.Security.Principal.NTAccount]).Value")
                    .redirectErrorStream(true)
                    .redirectOutput(out.toFile())
                    .start();
            // Closing standard input means PowerShell never waits for input.
            process.getOutputStream().close();
            boolean ended;
            try {
                // Waits at most 20 seconds; an interrupt restores the thread's flag, kills the
                // process and reports failure.
                ended = process.waitFor(20, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                throw new IOException("Interrupted while translating " + sid);
            }
            if (!ended) {
                process.destroyForcibly();
                throw new IOException("Translating " + sid + " timed out");
            }
            // The output is read as UTF-8, matching the OutputEncoding set in the command. strip
            // does not remove U+FEFF, so a leading byte order mark is dropped separately.
            String name = Files.readString(out, StandardCharsets.UTF_8).strip();
            if (name.startsWith("\uFEFF")) {
                name = name.substring(1);
            }
            // Multi-line output is refused as well as an empty name or a non-zero exit, since
            // merged error text spans several lines; the output is put into the message.
            if (process.exitValue() != 0 || name.isEmpty() || name.contains("\n")) {
                throw new IOException("SID " + sid + " not translated: " + name);
            }
            return name;
        } finally {
            Files.deleteIfExists(out);
        }
    };

    @FunctionalInterface
    interface SidNames {
        /**
         * A null or blank result is not an error: lookup then skips to the English name.
         */
        String name(String sid) throws IOException;
    }

    /** Lookup by stable SID, then through its translated name when this runner cannot parse SIDs. */
    static UserPrincipal lookup(UserPrincipalLookupService lookup, String sid, String english,
            SidNames names) throws IOException {
        try {
            // The SID string itself is tried first as an account name.
            return lookup.lookupPrincipalByName(sid);
        } catch (IOException bySid) {
            LOG.log(System.Logger.Level.DEBUG, "Lookup by SID failed; translating the SID", bySid);
            // Without a translator, the next try is the English name.
            if (names != null) {
                try {
                    String local = names.name(sid);
                    if (local != null && !local.isBlank()) {
                        // An IOException from this lookup is caught below too, so a translated
                        // name that does not resolve also falls back to English.
                        return lookup.lookupPrincipalByName(local);
                    }
                } catch (IOException untranslated) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Account " + sid + " not found by its translated name; trying " + english,
                            untranslated);
                }
            }
            // Finally the English account name.
            return lookup.lookupPrincipalByName(english);
        }
    }
    private static String name(Path path) {
        // getFileName is null for a root such as C:\, and then the whole path is used; otherwise
        // messages carry only the last name element.
        Path file = path.getFileName();
        return file == null ? path.toString() : file.toString();
    }
    private static IOException notLocal() {
        return new IOException("Installation state must be on a local NTFS volume");
    }
}
