/*
 * Opens, creates, moves and records the 32-byte key the secret vault is encrypted under, and wraps
 * it for an offline recovery key. open is the entry point: it makes sure the singleton
 * ih_secret_key table exists and reads its row, and gathers every copy of the key this host holds
 * through candidates. It then keeps the copy whose HMAC check matches the row, or mints a key
 * through create when there is no row, no key and no stored secret, and finally tidies plain
 * copies and reseals toward the configured protector. Key files are written through write, which
 * reads each copy back before anything relies on it. The nested Recovery class wraps the key with
 * X25519, HKDF and AES-GCM and handles the recovery key's typed text form.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

/**
 * The key the secret vault is encrypted under. Replacing it would make every stored secret
 * unreadable, so a new one is only created while the database holds no secrets.
 *
 * <p>Where it lives is the gateway's choice ({@link KeyProtector}): plain under
 * {@code secrets/secrets.key} (owner-only), or sealed, as {@code secrets/secrets.key.sealed} or a
 * systemd credential. A protector that fails to seal leaves the key in the plain file.
 *
 * <p>The database records an HMAC check of the key bound to the installation, so a host whose key
 * does not match refuses to work rather than write under a different key.
 *
 * <p>A recovery key, held off the host, restores it: the database keeps the key only wrapped toward
 * the recovery key's public half, so the database alone opens nothing
 * ({@code scadaops secrets recover HOME FILE}).
 */
final class SecretsKey {

    /**
     * Plain key path relative to HOME; in a sealed installation a tombstone directory stands at
     * this same path instead of a file.
     */
    static final String PLAIN = "secrets/secrets.key";
    /**
     * Sealed key path relative to HOME, holding MAGIC, a name-length byte, the protector's name
     * and then the sealed blob.
     */
    static final String SEALED = "secrets/secrets.key.sealed";
    static final String SYSTEMD_NOTE = "secrets/secrets.key.systemd";
    /**
     * Suffix for a staged copy: candidates reads both a path and path+NEXT, and open keeps only
     * the copy that matches.
     */
    static final String NEXT = ".next";
    /**
     * Name of the note inside the tombstone directory; removeTombstone deletes exactly this entry
     * before it removes the directory.
     */
    static final String TOMBSTONE_NOTE = "SEALED.txt";
    /** Default path of the systemd credential file. */
    static final String DEFAULT_CREDENTIAL = "/etc/scadaops/credentials/secrets-key.cred";
    /**
     * Environment variable naming a systemd-creds file outside HOME; candidates reads it and its
     * .next sibling after the delivered credential.
     */
    static final String CREDENTIAL_FILE_ENV = "SCADAOPS_SECRETS_CREDENTIAL";

    /**
     * Header that readFramed requires at the start of a framed sealed file; a file without it is
     * reported as not a sealed key.
     */
    private static final byte[] MAGIC = "IHSK1".getBytes(StandardCharsets.US_ASCII);
    /**
     * One shared generator for new keys, GCM nonces and the noise secureDelete writes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Where this gateway keeps its copy and how to protect it. */
    record Material(Path path, KeyProtector protector, boolean framed, boolean delivered) {

        /**
         * Appends the suffix to the whole path string, so secrets/secrets.key becomes
         * secrets/secrets.key.next in the same directory.
         */
        Path next() {
            return Path.of(path + NEXT);
        }

        /** Plain, under HOME. */
        static Material plain(Path home) {
            // Not framed and not delivered: the file holds the raw 32 bytes.
            return new Material(home.resolve(PLAIN), KeyProtector.Plain.INSTANCE, false, false);
        }

        static Material sealed(Path home, KeyProtector protector) {
            // Framed, so the protector's name travels with the blob and candidates can pick the
            // protector from the file itself.
            return new Material(home.resolve(SEALED), protector, true, false);
        }
    }

    /** The installation's row: the key's check, its generation, and the key wrapped for recovery. */
    record Row(byte[] check, int generation, Instant rotatedAt, byte[] recoveryPublic, byte[] recoveryWrapped,
               Instant recoveryCreatedAt) {}

    /**
     * What an open produced.
     *
     * @param key            the key the vault is encrypted under
     * @param material       where it lives now
     * @param problem        what went wrong while opening, or {@code null}
     * @param problemIsError whether {@code problem} means the stored secrets cannot be decrypted
     *                       with {@code key}, rather than a weaker protection of the key
     */
    record Opened(byte[] key, Material material, String problem, boolean problemIsError) {}

    /**
     * CHECK(id=1) allows at most one row, so a database records a single key; rotated_at defaults
     * to the insert time and the recovery columns stay null until a recovery key is set.
     */
    static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_secret_key (id integer PRIMARY KEY CHECK(id=1), key_check bytea NOT NULL, generation integer NOT NULL, rotated_at timestamptz NOT NULL DEFAULT clock_timestamp(), recovery_public bytea, recovery_wrapped bytea, recovery_created_at timestamptz)";

    /**
     * Holds static helpers only; nothing creates an instance.
     */
    private SecretsKey() { }

    /** A copy of the key found on this host, or why it could not be read. */
    private record Candidate(Material material, byte[] key, String error, boolean next) {}

    /**
     * decrypts is consulted only when the database has no row yet and a key was found on disk, and
     * must say whether that key opens the stored secrets. A copy that matches no recorded check, a
     * key file that exists but cannot be read, or stored secrets with no key all throw instead of
     * returning.
     */
    static Opened open(DataSource db, Path home, UUID installation, Map<String, String> env, Predicate<byte[]> decrypts)
        throws IOException {
        // The table has to exist before row runs its SELECT on a fresh database.
        ensureTable(db);
        // The same context bytes go to every seal and unseal during this open.
        var context = context(installation);
        // A null row means this database has never recorded a key.
        Row row = row(db);
        List<Candidate> found = candidates(home, env, context);
        Candidate chosen = null;
        String problem = null;
        boolean fatal = false;
        // With a record, only a copy whose check equals the recorded one is accepted; the first
        // match in candidates' order wins, so the delivered credential comes before files under
        // HOME.
        if (row != null) {
            for (Candidate c : found) {
                // MessageDigest.isEqual compares the two 32-byte checks without stopping early at
                // the first difference.
                if (c.key() != null && MessageDigest.isEqual(check(c.key(), installation), row.check())) {
                    chosen = c;
                    break;
                }
            }
            if (chosen == null) {
                // Errors from .next copies are left out, so an unreadable current copy is reported
                // first; a readable but wrong key then reads as a generation mismatch, and no key
                // at all as missing.
                String unreadable = found.stream().filter(c -> c.error() != null && !c.next())
                    .map(Candidate::error).findFirst().orElse(null);
                throw new IOException((unreadable != null
                    ? "The secrets key cannot be opened: " + unreadable
                    : found.stream().anyMatch(c -> c.key() != null)
                        ? "The secrets key on this host does not match the database (generation "
                            + row.generation() + ")"
                        : "The secrets key is missing on this host")
                    + "; restore it with the recovery key: scadaops secrets recover HOME RECOVERY_KEY_FILE"
                    + " (docs/runbooks/secrets-key.md)");
            }
            // A matching .next copy is moved over the current path, so the next open finds it
            // without the suffix.
            if (chosen.next()) chosen = promote(chosen);
        } else {
            // Without a record a .next copy is never chosen; only a current copy can become the
            // first recorded key.
            for (Candidate c : found) {
                if (c.key() != null && !c.next()) {
                    chosen = c;
                    break;
                }
            }
            if (chosen == null) {
                // Key files exist but did not answer: a broken protector, not an empty installation.
                // Minting a key here would abandon the secrets.
                Optional<Candidate> unreadable = found.stream().filter(c -> c.error() != null && !c.next()).findFirst();
                // Any unreadable current copy blocks creation, since a broken protector is not the
                // same as an empty installation.
                if (unreadable.isPresent()) {
                    throw new IOException("The secrets key cannot be opened: " + unreadable.get().error());
                }
                // No key anywhere on this host: a new one only while the database holds no secrets.
                long stored = storedSecrets(db);
                // Even one stored secret, say a count of 3, refuses creation: a fresh key could
                // not decrypt them.
                if (stored > 0) {
                    throw new IOException("No secrets key on this host, but the database holds " + stored
                        + " secret(s): restore " + PLAIN + " from this host's backup; a new key would"
                        + " leave them unreadable (docs/runbooks/secrets-key.md)");
                }
                // create records the row itself and returns the candidate it wrote.
                chosen = create(db, home, installation, env, context);
            } else {
                // No record yet: the key is recorded only once it proves it decrypts the stored
                // secrets, or any key lying on disk would be accepted.
                if (!decrypts.test(chosen.key())) {
                    // The key is still returned, with problemIsError set, so the caller learns why
                    // the secrets are unreadable; no row is written, so a later open with the
                    // right key can still record it.
                    problem = "The secrets key does not decrypt the secrets stored in the database: they"
                        + " cannot be read until the key they were stored under is restored";
                    fatal = true;
                } else {
                    // The insert keeps a row that another gateway wrote first, so the row is
                    // reread and compared before this key counts as recorded.
                    insertRow(db, check(chosen.key(), installation));
                    Row now = row(db);
                    if (now == null || !MessageDigest.isEqual(now.check(), check(chosen.key(), installation))) {
                        throw new IOException("The secrets key does not match the database's");
                    }
                }
            }
        }

        // Any .next copy left over is no longer needed.
        for (Candidate c : found) if (c.next()) deleteQuietly(c.material().next());

        // From here material names the copy in use; reseal below may replace it.
        Material material = chosen.material();
        byte[] key = chosen.key();

        // A sealed key makes a matching plain copy redundant: it is deleted and a tombstone takes
        // its place.
        if (material.protector().sealed()) {
            // Only a regular file is compared: a directory here is already the tombstone, and a
            // link is left alone.
            Path plain = home.resolve(PLAIN);
            if (Files.isRegularFile(plain, LinkOption.NOFOLLOW_LINKS)) {
                // readPlain throws when the file is not exactly 32 bytes, which ends the open with
                // that error.
                byte[] old = readPlain(plain);
                // A plain copy equal to the sealed key is overwritten and removed; a different one
                // is kept and only reported.
                if (Arrays.equals(old, key)) secureDelete(plain);
                else if (problem == null) problem = "An older plain key file remains in " + PLAIN
                    + " and does not match the sealed key; remove it once no secret needs it";
                // The plain copy's bytes are zeroed whether or not they matched.
                java.util.Arrays.fill(old, (byte) 0);
            }
            // tombstone returns at once while anything still occupies the plain path, such as the
            // mismatching file kept above.
            tombstone(home);
        }

        // Seal with the configured protector once the key is confirmed.
        if (!material.delivered() && !fatal) {
            // Delivered credentials are never resealed. Example: setting auto on Windows yields
            // dpapi-machine, and a key already sealed with dpapi-machine has the same name, so
            // nothing is done.
            String target = sealTarget(home, env);
            if (target != null && !target.equals(material.protector().name())) {
                try {
                    // On success material names the new copy and reseal has already removed the
                    // old one, unless it was delivered.
                    material = reseal(home, material, key, KeyProtector.named(target, env), context);
                } catch (IOException | RuntimeException ex) {
                    // the key stays where it is, working
                    if (problem == null) problem = "The secrets key could not be sealed with " + target
                        + " (" + ex.getMessage() + "); it stays "
                        + (material.protector().sealed() ? "sealed with " + material.protector().name()
                            : "a plain file");
                }
            }
        }

        // problem is advice unless fatal is set, which happens only when an unrecorded key failed
        // the decrypts test.
        return new Opened(key, material, problem, fatal);
    }

    /** Everywhere a key can answer, ordered: delivery, configuration, then the HOME files. */
    private static List<Candidate> candidates(Path home, Map<String, String> env, byte[] context) throws IOException {
        // Copies that fail to read stay in the list with an error instead of being dropped, so
        // open can tell a broken protector from a missing key.
        List<Candidate> found = new java.util.ArrayList<>();
        // systemd sets CREDENTIALS_DIRECTORY for a unit that loads credentials; the credential
        // there is already decrypted.
        String directory = env.get("CREDENTIALS_DIRECTORY");
        if (directory != null && !directory.isBlank()) {
            Path credential = Path.of(directory, "scadaops-secrets-key");
            if (Files.exists(credential, LinkOption.NOFOLLOW_LINKS)) {
                // Marked delivered: read as raw bytes, never resealed, and never deleted by
                // reseal.
                Material material = new Material(credential, KeyProtector.named("systemd-creds", env),
                    false, true);
                try {
                    byte[] key = InstallationFiles.readBytes(credential, 64);
                    // The delivered credential must hold exactly 32 bytes; anything else becomes
                    // an error candidate.
                    if (key.length != 32) throw new IOException("the systemd credential is not a 32-byte key");
                    found.add(new Candidate(material, key, null, false));
                } catch (IOException ex) {
                    found.add(new Candidate(material, null, ex.getMessage(), false));
                }
            }
        }
        String file = env.get(CREDENTIAL_FILE_ENV);
        if (file != null && !file.isBlank()) {
            // Unframed: this file is the systemd-creds blob alone, without the MAGIC header.
            Material material = new Material(Path.of(file), KeyProtector.named("systemd-creds", env), false, false);
            // false comes first so the current copy precedes its .next sibling, which open relies
            // on when it takes the first match.
            for (boolean next : List.of(false, true)) {
                Path path = next ? material.next() : material.path();
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) continue;
                try {
                    byte[] blob = InstallationFiles.readBytes(path, 65536);
                    // unseal refuses any result but 32 bytes; RuntimeException is caught too, so a
                    // failing protector becomes a candidate error instead of ending the scan.
                    found.add(new Candidate(material, unseal(material.protector(), blob, context), null, next));
                } catch (IOException | RuntimeException ex) {
                    found.add(new Candidate(material, null, path + ": " + ex.getMessage(), next));
                }
            }
        }
        for (boolean next : List.of(false, true)) {
            // In each pass the sealed file is examined before the plain one, so within HOME a
            // sealed copy is listed first.
            Path sealed = home.resolve(SEALED + (next ? NEXT : ""));
            if (Files.exists(sealed, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    // A link, or a file that group or others may access, becomes an error
                    // candidate before any byte is read.
                    requirePrivate(sealed);
                    Framed framed = readFramed(sealed);
                    // The protector comes from the name in the file's header rather than from
                    // configuration, so a file sealed under an earlier setting still opens.
                    KeyProtector protector = KeyProtector.named(framed.protector(), env);
                    // Material points at the current path even for a .next copy; promote derives
                    // the .next path from it.
                    Material material = new Material(home.resolve(SEALED), protector, true, false);
                    found.add(new Candidate(material, unseal(protector, framed.blob(), context), null, next));
                } catch (IOException | RuntimeException ex) {
                    // The protector is unknown here, so Plain stands in; this candidate carries
                    // only its error.
                    found.add(new Candidate(new Material(home.resolve(SEALED), KeyProtector.Plain.INSTANCE,
                        true, false), null, SEALED + ": " + ex.getMessage(), next));
                }
            }
            Path plain = home.resolve(PLAIN + (next ? NEXT : ""));
            // Links are let through so requirePrivate reports them as errors; a tombstone
            // directory is neither and is skipped.
            if (Files.isRegularFile(plain, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(plain)) {
                try {
                    requirePrivate(plain);
                    found.add(new Candidate(Material.plain(home), readPlain(plain), null, next));
                } catch (IOException ex) {
                    found.add(new Candidate(Material.plain(home), null, PLAIN + ": " + ex.getMessage(), next));
                }
            }
        }
        return found;
    }

    /** Moves the .next copy over the current one. */
    private static Candidate promote(Candidate next) throws IOException {
        // For a HOME candidate this is secrets.key.sealed or secrets.key; for the credential file
        // it is the configured path.
        Path current = next.material().path();
        // move replaces the current file in one atomic rename, so readers see the old file or the
        // new one, never a partial one.
        move(current.resolveSibling(current.getFileName() + NEXT), current);
        // Returned as a current copy because the file now sits at the current path.
        return new Candidate(next.material(), next.key(), null, false);
    }

    /** A new installation writes under the configured protector, and falls back rather than dies. */
    private static Candidate create(DataSource db, Path home, UUID installation, Map<String, String> env,
                                    byte[] context) throws IOException {
        // A fresh random 32-byte key, the only size every reader accepts.
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        String target = sealTarget(home, env);
        Material material = Material.plain(home);
        // With sealing configured, the sealed copy and the tombstone are written; any failure
        // removes the partial sealed file and writes the plain file instead.
        if (target != null) {
            try {
                material = Material.sealed(home, KeyProtector.named(target, env));
                write(material, key, context, material.path());
                // The tombstone goes up only after write has read the sealed copy back
                // successfully.
                tombstone(home);
            } catch (IOException | RuntimeException ex) {
                // the sealer failed: the key goes to the plain file instead
                deleteQuietly(home.resolve(SEALED));
                material = Material.plain(home);
                write(material, key, context, material.path());
            }
        } else {
            // No seal target: the key goes straight to the plain file.
            write(material, key, context, material.path());
        }
        // Recorded only once the file is written and read back; a row another gateway inserted
        // first is kept.
        insertRow(db, check(key, installation));
        // A concurrent first open holding another key wins the race; ours disappears.
        Row row = row(db);
        // Only if the stored check is ours does this key become the installation's key.
        if (row != null && MessageDigest.isEqual(row.check(), check(key, installation))) {
            return new Candidate(material, key, null, false);
        }
        // This key never encrypted anything, so its file is removed and will not turn up later as
        // a non-matching candidate.
        deleteQuietly(material.path());
        throw new IOException("Another gateway recorded a different secrets key in this database at the same time");
    }

    /**
     * Moves the key from one protector to another. The new copy is staged, moved into place and
     * read back before the old one is deleted; on failure the new copy is removed and the old one
     * stays.
     */
    static Material reseal(Path home, Material from, byte[] key, KeyProtector protector, byte[] context)
        throws IOException {
        // The target path follows the new protector: sealing a plain key moves it from secrets.key
        // to secrets.key.sealed, and unsealing moves it back.
        Material to = protector.sealed() ? Material.sealed(home, protector) : Material.plain(home);
        // The paths are equal when both protectors are sealed or both plain, e.g. dpapi-machine to
        // another dpapi- protector.
        if (to.path().equals(from.path())) {
            // Same path: stage the new copy and replace the old one in place.
            Path staged = Path.of(to.path() + ".tmp");
            // A leftover staging file is cleared first so write starts from an empty path.
            deleteQuietly(staged);
            // write already reads the staged copy back and deletes it on mismatch, so only a
            // verified file is moved in.
            write(to, key, context, staged);
            move(staged, to.path());
            return to;
        }
        // Different paths: the old copy stays untouched until the new one is proven at its final
        // path.
        Path staged = Path.of(to.path() + ".tmp");
        deleteQuietly(staged);
        try {
            write(to, key, context, staged);
            // The tombstone stands at the plain key path: it must go before the key moves in.
            if (!protector.sealed()) removeTombstone(to.path());
            move(staged, to.path());
            // Read back again at the final path, since that file is what later opens will read.
            byte[] again = read(to, context);
            boolean same = Arrays.equals(again, key);
            Arrays.fill(again, (byte) 0);
            if (!same) throw new IOException("the sealed key does not open to the same key");
        } catch (IOException | RuntimeException ex) {
            // On failure both the staging file and anything moved to the new path are removed, and
            // the old copy still works.
            deleteQuietly(staged);
            if (!to.path().equals(from.path())) deleteQuietly(to.path());
            throw ex;
        }
        // The old copy goes, except a delivered credential.
        if (!from.protector().sealed()) {
            // Leaving a plain key: the plain file is overwritten and removed, then a tombstone
            // takes its path.
            secureDelete(from.path());
            tombstone(home);
        } else if (!from.delivered()) {
            // A sealed file under HOME is removed; a delivered credential is kept because it lies
            // outside HOME.
            secureDelete(from.path());
        }
        return to;
    }

    /**
     * path may differ from material.path(), e.g. a .tmp staging path, while the protector and
     * framing come from material.
     */
    static void write(Material material, byte[] key, byte[] context, Path path) throws IOException {
        if (!material.protector().sealed()) {
            // A directory standing at the key path is a sealed installation's tombstone.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) removeTombstone(path);
            InstallationFiles.write(path, key);
        } else {
            // The context is handed to the protector along with the key, and the same bytes must
            // later reach unseal.
            byte[] blob = material.protector().seal(key, context);
            if (material.framed()) {
                byte[] name = material.protector().name().getBytes(StandardCharsets.US_ASCII);
                // Example frame: with the 13-byte name dpapi-machine, the file is 5 magic bytes,
                // the byte 13, the 13 name bytes, then the blob from offset 19.
                InstallationFiles.write(path, ByteBuffer.allocate(MAGIC.length + 1 + name.length + blob.length)
                    .put(MAGIC).put((byte) name.length).put(name).put(blob).array());
            } else {
                // Unframed sealed material, such as the systemd credential file, stores the blob
                // alone.
                InstallationFiles.write(path, blob);
            }
        }
        InstallationFiles.sync(path.getParent());
        // A written key must read back to the same key before it is relied on.
        byte[] again = read(new Material(path, material.protector(), material.framed(), false), context);
        // The read-back copy is compared and then zeroed, leaving only the caller's key in memory.
        boolean same = Arrays.equals(again, key);
        Arrays.fill(again, (byte) 0);
        if (!same) {
            // A copy that reads back differently is deleted so it cannot later be found as a
            // candidate.
            deleteQuietly(path);
            throw new IOException("the written key does not read back");
        }
    }

    static byte[] read(Material material, byte[] context) throws IOException {
        // A delivered credential holds the raw key, read with a 64-byte cap.
        if (material.delivered()) return InstallationFiles.readBytes(material.path(), 64);
        if (!material.protector().sealed()) return readPlain(material.path());
        if (material.framed()) {
            Framed framed = readFramed(material.path());
            // The header must name this material's protector; a file sealed by another protector
            // is refused rather than handed to the wrong unseal.
            if (!framed.protector().equals(material.protector().name())) {
                throw new IOException("sealed with " + framed.protector());
            }
            return unseal(material.protector(), framed.blob(), context);
        }
        // Unframed sealed material is read whole, up to 65,536 bytes, and handed to the protector.
        return unseal(material.protector(), InstallationFiles.readBytes(material.path(), 65536), context);
    }

    /**
     * The protector name from a framed header and the bytes that follow it.
     */
    private record Framed(String protector, byte[] blob) {}

    private static Framed readFramed(Path path) throws IOException {
        byte[] bytes = InstallationFiles.readBytes(path, 65536);
        // At least the magic, a length byte and one more byte are needed, so a 6-byte file is
        // refused here.
        if (bytes.length < MAGIC.length + 2 || !Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC)) {
            throw new IOException("not a sealed secrets key");
        }
        // The length byte is read unsigned, giving a name of 0 to 255 bytes.
        int n = bytes[MAGIC.length] & 0xff;
        // The name plus at least one blob byte must fit: with n = 13 the file needs at least 20
        // bytes.
        if (bytes.length < MAGIC.length + 1 + n + 1) throw new IOException("truncated sealed key");
        String name = new String(bytes, MAGIC.length + 1, n, StandardCharsets.US_ASCII);
        // Only names in KeyProtector.NAMES are accepted, so a header cannot select a protector
        // outside that set.
        if (!KeyProtector.NAMES.contains(name)) throw new IOException("unknown protector " + name);
        return new Framed(name, Arrays.copyOfRange(bytes, MAGIC.length + 1 + n, bytes.length));
    }

    private static byte[] unseal(KeyProtector protector, byte[] blob, byte[] context) throws IOException {
        // Every sealed read ends here, so every protector's output goes through the 32-byte check
        // that follows.
        byte[] key = protector.unseal(blob, context);
        if (key.length != 32) {
            // Bytes of a wrong-sized result are zeroed before the error is raised.
            java.util.Arrays.fill(key, (byte) 0);
            throw new IOException("the sealed key is not a 32-byte key");
        }
        return key;
    }

    private static byte[] readPlain(Path path) throws IOException {
        // Checked before reading, so a key is never taken from a link's target.
        if (Files.isSymbolicLink(path)) throw new IOException("Linked secret key rejected");
        // Exactly 32 bytes are required; a 33-byte file, e.g. the key plus a trailing newline, is
        // refused.
        byte[] key = InstallationFiles.readBytes(path, 64);
        if (key.length != 32) {
            java.util.Arrays.fill(key, (byte) 0);
            throw new IOException("the key file is not a 32-byte key");
        }
        return key;
    }

    /** Rejects links and key files that anyone but the owner may access. */
    static void requirePrivate(Path file) throws IOException {
        // A link is refused whatever it points to.
        if (Files.isSymbolicLink(file)) throw new IOException("Linked secret key rejected");
        if (!WindowsNative.enabled()) {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS);
            // Example: mode 0600 passes, 0640 fails on GROUP_READ and 0604 on OTHERS_READ.
            if (permissions.stream().anyMatch(p -> p.name().startsWith("GROUP_") || p.name().startsWith("OTHERS_"))) {
                throw new IOException("Secret key must be owner-only");
            }
        } else {
            // On Windows the check is left to WindowsAcl.
            WindowsAcl.check(file);
        }
    }

    /**
     * Returns the protector to seal with, or null for none; only auto and dpapi- settings can
     * produce a target, and every other setting returns null.
     */
    static String sealTarget(Path home, Map<String, String> env) {
        String setting = setting(home, env);
        if (setting.equals("auto")) {
            // auto seals with dpapi-machine only on Windows; elsewhere the key stays where it was
            // found.
            return WindowsNative.enabled() ? "dpapi-machine" : null;
        }
        // A dpapi- setting with neither native DPAPI nor SCADAOPS_DPAPI_COMMAND yields null, so
        // create writes a plain key rather than a seal nothing here could open.
        if (setting.startsWith("dpapi-")) return dpapiAvailable(env) ? setting : null;
        return null;
    }

    /** A seal may be used only where an unseal can answer: native on Windows, command elsewhere. */
    static boolean dpapiAvailable(Map<String, String> env) {
        // Outside Windows the presence of SCADAOPS_DPAPI_COMMAND alone counts as available; its
        // value is not examined here.
        return WindowsNative.enabled() || env.containsKey("SCADAOPS_DPAPI_COMMAND");
    }

    /**
     * The environment variable overrides the secrets.protector entry in the gateway's
     * configuration, and the result is passed through KeyProtector.parse.
     */
    static String setting(Path home, Map<String, String> env) {
        String given = env.get("SCADAOPS_SECRETS_PROTECTOR");
        if (given == null || given.isBlank()) {
            try {
                // path() yields a missing node for an absent entry, which is not textual, so a
                // missing or non-text setting becomes auto.
                JsonNode node = GatewayJson.section(GatewayJson.read(home), "secrets").path("protector");
                given = node.isTextual() ? node.asText() : "auto";
            } catch (IOException | RuntimeException ex) {
                // an unreadable configuration falls back to the automatic choice
                given = "auto";
            }
        }
        return KeyProtector.parse(given);
    }

    /**
     * A fixed label followed by the installation id's 16 bytes, so each installation passes its
     * own context to its protector.
     */
    static byte[] context(UUID installation) {
        return ByteBuffer.allocate(38)
            .put("scadaops-secrets-key\0".getBytes(StandardCharsets.US_ASCII))
            .putLong(installation.getMostSignificantBits()).putLong(installation.getLeastSignificantBits()).array();
    }

    /**
     * HMAC-SHA256 keyed by the secrets key over a label and the 16 id bytes; the 32-byte result is
     * what the row stores. It can only be recomputed with the key, and the same key under another
     * installation gives a different check.
     */
    static byte[] check(byte[] key, UUID installation) {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update("scadaops-secrets-key-check".getBytes(StandardCharsets.US_ASCII));
            return mac.doFinal(ByteBuffer.allocate(16)
                .putLong(installation.getMostSignificantBits())
                .putLong(installation.getLeastSignificantBits()).array());
        } catch (GeneralSecurityException ex) {
            // HmacSHA256 must be present on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(ex);
        }
    }

    static void move(Path from, Path to) throws IOException {
        // REPLACE_EXISTING lets the rename overwrite the current key in one step.
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        com.rennerio.scadaops.kernel.InstallationFiles.sync(to.getParent());
    }

    /** Overwrites the file with random bytes before deleting it. */
    static void secureDelete(Path path) throws IOException {
        // Directories, links and missing paths are left untouched here; deleteQuietly then falls
        // back to deleteIfExists.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return;
        long size = Files.size(path);
        try (FileChannel out = FileChannel.open(path, StandardOpenOption.WRITE)) {
            // The noise is the file size held between 32 and 65,536 bytes: a 32-byte key gets
            // exactly 32 bytes, and an empty file still gets 32.
            byte[] noise = new byte[(int) Math.min(Math.max(size, 32L), 65_536L)];
            RANDOM.nextBytes(noise);
            ByteBuffer buffer = ByteBuffer.wrap(noise);
            while (buffer.hasRemaining()) out.write(buffer);
            // the overwrite reaches the disk before the delete
            out.force(true);
        }
        // The delete only runs once the overwrite has been forced to disk.
        Files.delete(path);
        InstallationFiles.sync(path.getParent());
    }

    /** Best effort: a failure to delete is ignored. */
    static void deleteQuietly(Path path) {
        // Any failure of the overwrite falls back to a plain delete, and a failure of that is
        // swallowed, so cleanup paths never throw from here.
        try { secureDelete(path); } catch (IOException | RuntimeException ex) {
            try { Files.deleteIfExists(path); } catch (IOException | RuntimeException ignored) { }
        }
    }

    /**
     * The directory standing at the plain key path of a sealed installation, so that a gateway that
     * predates sealing cannot write a new key there. Ownership is copied from HOME.
     */
    static void tombstone(Path home) throws IOException {
        Path plain = home.resolve(PLAIN);
        // Anything already at the path, including a plain key file or an earlier tombstone, is
        // left as it is, so calling this twice is harmless.
        if (Files.exists(plain, LinkOption.NOFOLLOW_LINKS)) return;
        InstallationFiles.directory(plain);
        InstallationFiles.write(plain.resolve(TOMBSTONE_NOTE),
            ("The secrets key of this gateway is sealed (secrets.key.sealed, or a systemd credential)."
                + " This directory stands in its place so that a gateway version from before sealing"
                + " refuses to start rather than create a new key. Remove it only through:"
                + " scadaops secrets unseal HOME\n").getBytes(StandardCharsets.UTF_8));
        // The directory and the note get HOME's owner so the gateway's own user can later remove
        // them.
        SecretsKeyCli.ownLikeHome(plain, home);
        SecretsKeyCli.ownLikeHome(plain.resolve(TOMBSTONE_NOTE), home);
    }

    static void removeTombstone(Path plain) throws IOException {
        // Only a directory counts as a tombstone; a key file at this path is left to the caller.
        if (!Files.isDirectory(plain, LinkOption.NOFOLLOW_LINKS)) return;
        Files.deleteIfExists(plain.resolve(TOMBSTONE_NOTE));
        // Files.delete throws DirectoryNotEmptyException if anything besides the note was added to
        // the directory.
        Files.delete(plain);
    }

    static void ensureTable(DataSource db) {
        // CREATE TABLE IF NOT EXISTS makes this harmless on every open.
        PostgresResourceStore.run(db, c -> {
            try (Statement s = c.createStatement()) { s.execute(TABLE); }
            return null;
        }, false, false);
    }

    static Row row(DataSource db) {
        // Reads without locking the row.
        return PostgresResourceStore.run(db, c -> row(c, false), false, false);
    }

    /** {@code forUpdate} locks the row for the rest of the transaction. */
    static Row row(Connection c, boolean forUpdate) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT key_check,generation,rotated_at,"
                + "recovery_public,recovery_wrapped,recovery_created_at FROM ih_secret_key WHERE id=1"
                + (forUpdate ? " FOR UPDATE" : "")); var r = s.executeQuery()) {
            // No row means no key has been recorded.
            if (!r.next()) return null;
            // rotated_at is NOT NULL and is converted directly; recovery_created_at is null until
            // a recovery key exists.
            return new Row(r.getBytes(1), r.getInt(2), r.getTimestamp(3).toInstant(), r.getBytes(4),
                r.getBytes(5), Optional.ofNullable(r.getTimestamp(6)).map(Timestamp::toInstant).orElse(null));
        }
    }

    /**
     * Always inserts generation 1; when the id already exists nothing changes, so callers reread
     * the row to learn whose check is stored.
     */
    private static void insertRow(DataSource db, byte[] check) {
        PostgresResourceStore.run(db, c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO ih_secret_key(id,key_check,generation) VALUES (1,?,1) ON CONFLICT (id) DO NOTHING")) {
                s.setBytes(1, check);
                s.executeUpdate();
            }
            return null;
        }, false, false);
    }

    private static long storedSecrets(DataSource db) {
        return PostgresResourceStore.run(db, c -> {
            try (var s = c.createStatement();
                 ResultSet r = s.executeQuery("SELECT to_regclass('ih_secret') IS NOT NULL")) {
                r.next();
                // A database without the ih_secret table counts as holding no secrets.
                if (!r.getBoolean(1)) return 0L;
            }
            try (var s = c.createStatement(); ResultSet r = s.executeQuery("SELECT count(*) FROM ih_secret")) {
                r.next();
                return r.getLong(1);
            }
        }, false, false);
    }

    /**
     * The recovery key of an installation. The database keeps the secrets key only wrapped toward
     * the recovery key's public half, so the database by itself opens nothing. The wrap is bound to
     * the installation and to the check of the key it carries, so a recovery that does not match is
     * detected rather than accepted.
     *
     * <p>Each wrap uses a fresh ephemeral X25519 key (ECDH + HKDF, AES-GCM under the derived key).
     */
    static final class Recovery {

        /** Textual form of the key: prefix, groups of five, checksum over the scalar. */
        static final String PREFIX = "IHRK1-";
        /**
         * Label that begins both the AAD and the HKDF info; wrap and unwrap must use the same
         * value or the tag check fails.
         */
        private static final String INFO = "scadaops-secrets-recovery-v1";
        /**
         * Letters A to Z then digits 2 to 7; a symbol's index is its 5-bit value.
         */
        private static final char[] BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

        /** Advice shown next to a recovery key. */
        static final String ADVICE = """


            Keep this off the gateway's host (a password manager, or printed in a sealed envelope).
            With the gateway's configuration database it restores the gateway's secrets on any host:
              scadaops secrets recover HOME THIS_FILE
            A new recovery key replaces this one; from then on this one no longer opens the database's key.
            """;

        /**
         * Static helpers only; nothing creates an instance.
         */
        private Recovery() { }

        /**
         * scalar is the private X25519 scalar the operator keeps; publicKey is its X.509 encoding,
         * the form wrap expects.
         */
        record Pair(byte[] scalar, byte[] publicKey) {}

        /** An X25519 key: its 32-byte scalar is the operator's recovery key. */
        static Pair generate() {
            try {
                KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
                // getScalar returns an Optional; orElseThrow fails if the provider does not expose
                // the scalar.
                byte[] scalar = ((java.security.interfaces.XECPrivateKey) pair.getPrivate()).getScalar().orElseThrow();
                return new Pair(scalar, pair.getPublic().getEncoded());
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /** Wrap the installation key toward the recovery key, binding to installation and check. */
        static byte[] wrap(byte[] key, byte[] recoveryPublic, UUID installation, byte[] check) {
            try {
                var factory = KeyFactory.getInstance("X25519");
                // The stored public half is X.509-encoded, so it is rebuilt through
                // X509EncodedKeySpec.
                PublicKey recipient = factory.generatePublic(new X509EncodedKeySpec(recoveryPublic));
                // A fresh ephemeral pair per wrap, so two wraps of the same key differ and only
                // the recovery scalar can recompute the shared secret.
                KeyPair ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair();
                byte[] ephemeralPublic = ephemeral.getPublic().getEncoded();
                var agreement = KeyAgreement.getInstance("X25519");
                agreement.init(ephemeral.getPrivate());
                agreement.doPhase(recipient, true);
                // The KEK mixes the shared secret with both public keys and the installation id.
                byte[] kek = kek(agreement.generateSecret(), ephemeralPublic, recoveryPublic, installation);
                // A random 12-byte nonce; with a fresh KEK for every wrap the same key and nonce
                // never meet twice.
                byte[] nonce = new byte[12];
                RANDOM.nextBytes(nonce);
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, nonce));
                // The AAD binds installation and check, so unwrapping under another id or check
                // fails the tag instead of returning a key.
                cipher.updateAAD(aad(installation, check));
                byte[] sealed = cipher.doFinal(key);
                java.util.Arrays.fill(kek, (byte) 0);
                // Layout: version 1, the ephemeral key's length, the ephemeral key, the 12-byte
                // nonce, then ciphertext and 16-byte tag; a 32-byte key gives a 48-byte sealed
                // part.
                return ByteBuffer.allocate(2 + ephemeralPublic.length + 12 + sealed.length)
                    .put((byte) 1).put((byte) ephemeralPublic.length).put(ephemeralPublic)
                    .put(nonce).put(sealed).array();
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /** Unwrap the installation key; a recovery key or installation that does not match fails. */
        static byte[] unwrap(byte[] wrapped, byte[] scalar, byte[] recoveryPublic, UUID installation, byte[] check)
            throws IOException {
            try {
                ByteBuffer in = ByteBuffer.wrap(wrapped);
                // A version other than 1 throws an IOException with its own message; the catches
                // below do not replace it.
                if (in.get() != 1) throw new IOException("Unknown recovery wrap version");
                // The length byte is read unsigned; a blob cut short underflows and is reported as
                // damaged.
                byte[] ephemeralPublic = new byte[in.get() & 0xff];
                in.get(ephemeralPublic);
                byte[] nonce = new byte[12];
                in.get(nonce);
                // Everything after the nonce is ciphertext followed by the tag.
                byte[] sealed = new byte[in.remaining()];
                in.get(sealed);
                var factory = KeyFactory.getInstance("X25519");
                var agreement = KeyAgreement.getInstance("X25519");
                // The private key is rebuilt from the 32-byte scalar the operator supplied.
                agreement.init(factory.generatePrivate(new java.security.spec.XECPrivateKeySpec(
                    NamedParameterSpec.X25519, scalar)));
                agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(ephemeralPublic)), true);
                // Same derivation as wrap, so a different scalar gives a different KEK and the tag
                // check fails.
                byte[] kek = kek(agreement.generateSecret(), ephemeralPublic, recoveryPublic, installation);
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, nonce));
                cipher.updateAAD(aad(installation, check));
                try {
                    // doFinal verifies the tag before any plaintext is returned.
                    return cipher.doFinal(sealed);
                } finally {
                    // The KEK is zeroed whether decryption succeeds or throws.
                    java.util.Arrays.fill(kek, (byte) 0);
                }
            } catch (java.nio.BufferUnderflowException ex) {
                // A blob shorter than its own length fields ends up here.
                throw new IOException("The recovery wrap in the database is damaged");
            } catch (javax.crypto.AEADBadTagException ex) {
                throw new IOException("This recovery key does not open this database's secrets key");
            } catch (GeneralSecurityException ex) {
                // Every other crypto failure, e.g. a malformed ephemeral key, gets the same
                // message as a wrong key.
                throw new IOException("This recovery key does not open this database's secrets key");
            }
        }

        private static byte[] kek(byte[] shared, byte[] ephemeralPublic, byte[] recoveryPublic,
                                  UUID installation) throws GeneralSecurityException {
            // HKDF: salt SHA-256(ephemeral public || recovery public), info the installation binding
            var sha = MessageDigest.getInstance("SHA-256");
            sha.update(ephemeralPublic);
            // Salt = SHA-256(ephemeral public || recovery public), binding the KEK to both halves
            // of this exchange.
            byte[] salt = sha.digest(recoveryPublic);
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            // Extract step: PRK = HMAC(salt, shared); the shared secret is zeroed at once.
            byte[] prk = mac.doFinal(shared);
            java.util.Arrays.fill(shared, (byte) 0);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            // Expand step, one block: HMAC(PRK, info || 0x01), where info is the label plus the
            // id's 16 bytes (44 bytes), giving 32 bytes for AES-256.
            mac.update(aad(installation, new byte[0]));
            mac.update((byte) 1);
            byte[] okm = mac.doFinal();
            java.util.Arrays.fill(prk, (byte) 0);
            return okm;
        }

        /**
         * Label, the id's 16 bytes, then check: 28 + 16 + 32 = 76 bytes for a 32-byte check, and
         * 44 with an empty one.
         */
        private static byte[] aad(UUID installation, byte[] check) {
            byte[] info = INFO.getBytes(StandardCharsets.US_ASCII);
            return ByteBuffer.allocate(info.length + 16 + check.length).put(info)
                .putLong(installation.getMostSignificantBits()).putLong(installation.getLeastSignificantBits())
                .put(check).array();
        }

        /** {@code IHRK1-AAAAA-BBBBB-…}: the scalar and two checksum bytes in base32, in groups of five. */
        static String encode(byte[] scalar) {
            // The scalar followed by two checksum bytes: 34 bytes for a 32-byte scalar.
            byte[] body = Arrays.copyOf(scalar, scalar.length + 2);
            byte[] sum = sha256(scalar);
            body[scalar.length] = sum[0];
            body[scalar.length + 1] = sum[1];
            StringBuilder text = new StringBuilder();
            // Each byte adds 8 bits and whole 5-bit groups are taken from the top; only the low
            // bits are ever read, so bits shifted out of the int do not matter.
            int buffer = 0, bits = 0;
            for (byte b : body) {
                buffer = (buffer << 8) | (b & 0xff);
                bits += 8;
                while (bits >= 5) {
                    text.append(BASE32[(buffer >> (bits - 5)) & 31]);
                    bits -= 5;
                }
            }
            // 34 bytes are 272 bits, i.e. 54 full symbols and 2 bits, which are padded with zeros
            // into a 55th symbol.
            if (bits > 0) text.append(BASE32[(buffer << (5 - bits)) & 31]);
            StringBuilder grouped = new StringBuilder(PREFIX);
            // 55 symbols make 11 groups of five after the prefix.
            for (int i = 0; i < text.length(); i += 5) {
                if (i > 0) grouped.append('-');
                grouped.append(text, i, Math.min(i + 5, text.length()));
            }
            return grouped.toString();
        }

        /** Tolerant of case, spaces and dashes, for a key typed back in by hand. */
        static byte[] decode(String text) throws IOException {
            // Uppercased, with whitespace and dashes removed, so ihrk1-abcde fghij reads as
            // IHRK1ABCDEFGHIJ.
            String value = text.strip().toUpperCase(java.util.Locale.ROOT).replaceAll("[\\s-]", "");
            // The prefix without its dash, because dashes were just removed.
            String bare = PREFIX.substring(0, PREFIX.length() - 1);
            if (!value.startsWith(bare)) throw new IOException("Not a SCADAOps recovery key");
            value = value.substring(bare.length());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int buffer = 0, bits = 0;
            for (char ch : value.toCharArray()) {
                // The index is the 5-bit value; anything outside the alphabet, such as 0, 1 or 8,
                // is refused.
                int v = new String(BASE32).indexOf(ch);
                if (v < 0) throw new IOException("The recovery key has a character it cannot contain");
                buffer = (buffer << 5) | v;
                bits += 5;
                // One check is enough: at most 7 bits remain before a symbol adds 5, so at most
                // one byte is ready; bits left over at the end are padding and dropped.
                if (bits >= 8) {
                    out.write((buffer >> (bits - 8)) & 0xff);
                    bits -= 8;
                }
            }
            byte[] body = out.toByteArray();
            // 55 symbols are 275 bits, i.e. 34 bytes and 3 pad bits; 54 symbols give 33 bytes and
            // 56 give 35, and both are refused.
            if (body.length != 34) throw new IOException("The recovery key is incomplete");
            byte[] scalar = Arrays.copyOf(body, 32);
            byte[] sum = sha256(scalar);
            // Two checksum bytes let a random typing error slip through about once in 65,536
            // tries.
            if (sum[0] != body[32] || sum[1] != body[33]) {
                throw new IOException("The recovery key is mistyped (its checksum does not match)");
            }
            return scalar;
        }

        /** Finds the key on any line of a file. */
        static byte[] parseFile(String content) throws IOException {
            // The first line containing the prefix, in any case, is decoded from that point; text
            // after the key on that line reaches decode and fails there unless it is base32.
            for (String line : content.lines().toList()) {
                int at = line.toUpperCase(java.util.Locale.ROOT).indexOf(PREFIX);
                if (at >= 0) return decode(line.substring(at));
            }
            throw new IOException("No recovery key (" + PREFIX + "…) in the file");
        }

        /** For comparing with the installation's record: an operator recognizes their key by it. */
        static String fingerprint(byte[] recoveryPublic) {
            // The first 8 bytes of SHA-256 as 16 hex digits, shown in four groups of four such as
            // 1a2b-3c4d-5e6f-7a8b.
            String hex = java.util.HexFormat.of().formatHex(sha256(recoveryPublic), 0, 8);
            return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-"
                + hex.substring(8, 12) + "-" + hex.substring(12, 16);
        }

        private static byte[] sha256(byte[] bytes) {
            // SHA-256 must be present on every Java platform, so the catch is not expected to run.
            try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
            catch (GeneralSecurityException ex) { throw new IllegalStateException(ex); }
        }
    }

    static Failure conflict(String message) {
        // Builds a Failure carrying the CONFLICT code and the given message.
        return new Failure(Failure.Code.CONFLICT, message);
    }
}
