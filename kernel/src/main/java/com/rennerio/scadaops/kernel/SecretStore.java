/*
 * Keeps small secret values encrypted with AES-256-GCM in the PostgreSQL table ih_secret, each
 * under a fresh 12-byte nonce and additional data that binds the ciphertext to the installation,
 * the secret's id and its module scope. Static open asks SecretsKey for the key, handing it a
 * throwaway store whose decryptsOne test tells whether a candidate key fits the stored rows, and
 * then builds the live store. Store, read, export, restore and bind take the shared side of one
 * read-write lock, while rotate and createRecoveryKey take the exclusive side, so no secret is
 * written under a key that is being replaced. The key spec and the problem text are volatile
 * because a rotation swaps them while other threads keep reading.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

/** AES-GCM storage for secret values. */
public final class SecretStore {
    /** Maximum secret-value length in bytes. */
    public static final int MAX_VALUE = 65_536;
    /** The local-keyfile key is relative to the gateway home. */
    static final String KEY_FILE = "secrets/secrets.key";
    /**
     * One generator shared by every instance, drawing new keys, nonces and nothing else.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private final DataSource source;
    /**
     * Replaced only by a completed rotation; every crypt call reads it under the lock.
     */
    private volatile SecretKeySpec key;
    private final UUID installation;
    /** Reads take the shared side; rotation and recovery-key creation the
     *  exclusive side. */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** The gateway home the keyfile lives under; null in verification instances. */
    private final Path home;
    /** The opened key's protection; null when no key stands open. */
    private volatile SecretsKey.Material material;
    /** A standing problem with the key, with its severity; null is healthy. */
    private volatile String problem;
    /**
     * Fixed at construction, so an error found while opening stays for this instance's life and
     * blocks rotation and recovery-key creation.
     */
    private final boolean problemIsError;
    /** The gateway's environment; {@code INVOCATION_ID} in it tells whether
     *  systemd runs the gateway. */
    private final Map<String, String> env;

    /**
     * Builds a bare instance with no home, material, problem or environment, used to test whether
     * a candidate key decrypts the stored secrets.
     */
    SecretStore(DataSource source, byte[] key, UUID installation) {
        this(source, key, installation, null, null, null, false, Map.of());
    }

    /**
     * Shared by both the bare and the full instances; the key must be exactly 32 bytes.
     */
    private SecretStore(DataSource source, byte[] key, UUID installation,
            Path home, SecretsKey.Material material, String problem,
            boolean problemIsError, Map<String, String> env) {
        this.source = java.util.Objects.requireNonNull(source);
        // A 16- or 24-byte key would give AES-128 or AES-192, so anything but 32 bytes is refused
        // before it is used.
        if (key.length != 32) {
            throw new IllegalArgumentException("AES-256 key required");
        }
        // The copy lets callers zero their own array once construction returns, as open does.
        this.key = new SecretKeySpec(key.clone(), "AES");
        this.installation = java.util.Objects.requireNonNull(installation);
        this.home = home;
        this.material = material;
        this.problem = problem;
        this.problemIsError = problemIsError;
        // The copy freezes the environment at open time, so keyStatus reports how the gateway
        // started, not later changes.
        this.env = Map.copyOf(env);
    }

    /** Opens the store's key under {@code home} and discards the store. */
    static void ensureKey(DataSource source, Path home, UUID installation) throws IOException {
        // Runs the full open, including the key checks and any problem logging, for its side
        // effects only.
        open(source, home, installation, System.getenv());
    }

    /** Opens the store's key under {@code home} and returns the store itself. */
    static SecretStore open(DataSource source, Path home, UUID installation) throws IOException {
        return open(source, home, installation, System.getenv());
    }

    /** As {@link #open(DataSource, Path, UUID)}, with the given environment. */
    static SecretStore open(DataSource source, Path home, UUID installation,
            Map<String, String> env) throws IOException {
        // SecretsKey.open calls this verifier with each candidate key; each call builds a
        // throwaway store over the same data source and returns whether that key decrypts the
        // first stored secret.
        SecretsKey.Opened opened = SecretsKey.open(source, home, installation, env,
                candidate -> new SecretStore(source, candidate, installation).decryptsOne());
        try {
            // A standing problem is logged once here and then kept on the store, where health and
            // keyStatus report it.
            if (opened.problem() != null) {
                System.getLogger(SecretStore.class.getName()).log(
                        opened.problemIsError()
                                ? System.Logger.Level.ERROR : System.Logger.Level.WARNING,
                        opened.problem());
            }
            return new SecretStore(source, opened.key(), installation,
                    home, opened.material(), opened.problem(), opened.problemIsError(), env);
        } finally {
            // The new store already holds its own copy, so the opened key bytes are zeroed even if
            // construction throws.
            Arrays.fill(opened.key(), (byte) 0);
        }
    }

    /** Whether this key decrypts the stored secrets (or there are none). */
    boolean decryptsOne() {
        // Succeeds when the table is missing or empty, because there is then nothing a wrong key
        // could fail on; otherwise only the row with the lowest id is tried.
        return PostgresResourceStore.run(source, c -> {
            try (var s = c.createStatement();
                    var r = s.executeQuery("SELECT to_regclass('ih_secret') IS NOT NULL")) {
                r.next();
                if (!r.getBoolean(1)) return true; // schema not applied yet
            }
            try (var s = c.prepareStatement(
                    "SELECT id,module,nonce,ciphertext FROM ih_secret ORDER BY id LIMIT 1")) {
                try (var r = s.executeQuery()) {
                    if (!r.next()) return true; // nothing to decrypt
                    try {
                        // GCM checks the tag against the row's id and module, so a wrong key
                        // surfaces as the Failure that crypt throws, which is caught below and
                        // turned into false.
                        byte[] p = crypt(Cipher.DECRYPT_MODE, r.getBytes(3),
                                aad(r.getObject(1, UUID.class), r.getString(2)), r.getBytes(4));
                        // Only the outcome matters, so the plaintext is wiped at once.
                        Arrays.fill(p, (byte) 0);
                        return true;
                    } catch (Failure wrong) {
                        return false;
                    }
                }
            }
        }, false, false);
    }

    /** The key panel's facts about the standing key. */
    public record KeyStatus(String protector, boolean sealed, String location,
                            /** The TPM2 probe for a key delivered by systemd;
                             *  {@code null} when not probed. */
                            Boolean tpm2,
                            /** Whether the gateway is running under systemd
                             *  (the unit sets {@code INVOCATION_ID}). */
                            boolean underSystemd,
                            Integer generation, Instant rotatedAt,
                            Instant recoveryCreatedAt, String recoveryFingerprint,
                            String problem, boolean problemIsError,
                            /** Whether an in-place file rotation can run; an error,
                             *  a missing key row or the systemd credential blocks it. */
                            boolean rotatable) {}

    /** The key facts for the panel: where the key stands, how it is sealed, and
     *  the rotation/recovery row. */
    public KeyStatus keyStatus() {
        // The volatile field is read once so the whole status describes a single material, even if
        // another thread changes it meanwhile.
        SecretsKey.Material m = material;
        SecretsKey.Row row = null;
        try {
            // The row is optional here; without it the generation, rotation and recovery facts
            // come back null and rotatable is false.
            row = SecretsKey.row(source);
        } catch (RuntimeException e) {
            // An unreadable row leaves the panel without the rotation facts.
        }
        String location = null;
        Boolean tpm2 = null;
        if (m != null) {
            // For example, home /opt/gw and key path /opt/gw/secrets/secrets.key give
            // "secrets/secrets.key"; a path outside home is shown whole, and backslashes become
            // slashes so Windows paths read the same.
            location = m.delivered() ? "systemd credential scadaops-secrets-key"
                    : home != null && m.path().startsWith(home)
                    ? home.relativize(m.path()).toString().replace('\\', '/')
                    : m.path().toString();
            // The TPM2 probe runs only for a key delivered by systemd and only when the store
            // knows its home.
            if (m.delivered() && home != null) tpm2 = SecretsKeyCli.noteTpm2(home);
        }
        return new KeyStatus(m == null ? null : m.protector().name(),
                m != null && m.protector().sealed(), location, tpm2,
                env.containsKey("INVOCATION_ID"),
                row == null ? null : row.generation(),
                row == null ? null : row.rotatedAt(),
                row == null ? null : row.recoveryCreatedAt(),
                row == null || row.recoveryPublic() == null ? null
                        : SecretsKey.Recovery.fingerprint(row.recoveryPublic()),
                problem, problemIsError,
                m != null && !m.delivered() && !problemIsError && row != null);
    }

    /** The secrets-key health check. */
    public HealthMonitor.Check health() {
        SecretsKey.Material m = material;
        // A standing problem wins over the protector description and sets the status to ERROR or
        // WARNING according to its severity.
        if (problem != null) {
            return HealthMonitor.check("secrets.key",
                    problemIsError ? HealthMonitor.Status.ERROR : HealthMonitor.Status.WARNING,
                    "Secrets key", problem, "secrets-key", List.of());
        }
        // Any protector name not listed, including the plain file, falls back to the unsealed-file
        // message.
        String message = m == null ? "The secrets key is open" : switch (m.protector().name()) {
            case "dpapi-machine" -> "Sealed with DPAPI (machine scope)";
            case "dpapi-user" -> "Sealed with DPAPI (the service account's scope)";
            case "systemd-creds" -> "Delivered by systemd from a sealed credential";
            default -> "An owner-only file, not sealed (see the security posture)";
        };
        return HealthMonitor.check("secrets.key", HealthMonitor.Status.OK, "Secrets key",
                message, "secrets-key", List.of());
    }

    /** A completed rotation. */
    public record Rotation(int generation, Instant rotatedAt) {}

    /**
     * Rotates the standing key in place: a fresh key is written next to the old
     * one first, every secret is decrypted under the old key and re-encrypted
     * under the new one in a single transaction, and only then does the
     * database take the new key's check — before the commit the database and
     * the old file still agree, after it the new file.
     */
    public Rotation rotate() {
        // The exclusive side waits for every in-flight store, read, export, restore and bind, and
        // keeps new ones out until the rotation is settled.
        lock.writeLock().lock();
        try {
            return rotateLocked();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Rotation rotateLocked() {
        SecretsKey.Material m = material;
        // A bare instance has neither material nor home, so it cannot rotate.
        if (m == null || home == null) {
            throw new Failure(Failure.Code.UNSUPPORTED, "This secret store has no key on the host");
        }
        // A key delivered by systemd cannot be rewritten in place from here.
        if (m.delivered()) {
            throw new Failure(Failure.Code.UNSUPPORTED, "The secrets key is a systemd "
                    + "credential: rotate it on the host as root "
                    + "(scadaops secrets rotate HOME); see the secrets-key runbook");
        }
        if (problemIsError) {
            // A key that does not decrypt what it shelters must not re-encrypt it.
            throw new Failure(Failure.Code.CONFLICT,
                    "The secrets key does not decrypt the stored secrets; restore the right key first");
        }
        byte[] next = new byte[32];
        RANDOM.nextBytes(next);
        // getEncoded hands back a copy, so zeroing it in the finally block leaves the live key
        // spec intact.
        byte[] current = key.getEncoded();
        try {
            return rotate(m, current, next);
        } finally {
            Arrays.fill(next, (byte) 0);
            Arrays.fill(current, (byte) 0);
        }
    }

    /**
     * Steps are ordered so that on any failure the database and one key file still agree: stage
     * the file, re-encrypt and commit, switch the in-memory key, then move the file over the old
     * one.
     */
    private Rotation rotate(SecretsKey.Material m, byte[] current, byte[] next) {
        byte[] context = SecretsKey.context(installation);
        // Any leftover staged file from an earlier failed attempt is removed before the new key is
        // written.
        Path staged = m.next();
        SecretsKey.deleteQuietly(staged);
        try {
            SecretsKey.write(m, next, context, staged);
        } catch (IOException ex) {
            SecretsKey.deleteQuietly(staged);
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The new secrets key could not be written: " + ex.getMessage());
        }
        // SecretKeySpec keeps its own copy of the bytes, so the new key survives the zeroing of
        // next in rotateLocked.
        SecretKeySpec to = new SecretKeySpec(next, "AES");
        Rotation done;
        try {
            done = reencrypt(new SecretKeySpec(current, "AES"), to, current, next);
        } catch (Failure ex) {
            // Any failure with a known outcome means nothing was committed: the staged file is
            // dropped and the old key stays.
            if (ex.code() != Failure.Code.INDETERMINATE) {
                SecretsKey.deleteQuietly(staged);
                throw ex;
            }
            // The commit's end is unknown: the database alone settles which key
            // stands.
            SecretsKey.Row row;
            try {
                // If even the row cannot be read, the store marks itself with a problem and keeps
                // the staged file, since it may already hold the key the database uses.
                row = SecretsKey.row(source);
            } catch (RuntimeException unknown) {
                problem = "A rotation of the secrets key ended without a known outcome; "
                        + "restart the gateway";
                throw ex;
            }
            // The row's check says which key committed: if it matches the new key the commit
            // landed and the rotation counts as done, otherwise the old key still stands and the
            // staged file is discarded.
            if (row == null || !java.security.MessageDigest.isEqual(
                    row.check(), SecretsKey.check(next, installation))) {
                SecretsKey.deleteQuietly(staged);
                throw ex;
            }
            done = new Rotation(row.generation(), row.rotatedAt());
        }
        // Switched only after the commit is known, so reads never use a key the database has not
        // accepted.
        key = to;
        try {
            // Moving last means a crash before this point leaves the staged file to be picked up
            // on the next start.
            SecretsKey.move(staged, m.path());
        } catch (IOException ex) {
            // Database and the open key already agree; the staged file waits
            // for the next start.
            System.getLogger(SecretStore.class.getName()).log(
                    System.Logger.Level.WARNING,
                    "The rotated secrets key stays in " + staged + " until the next start", ex);
        }
        return done;
    }

    /** Re-encrypts every secret under the new key and rotates the row, in one
     *  transaction. */
    private Rotation reencrypt(SecretKeySpec from, SecretKeySpec to,
                               byte[] current, byte[] next) {
        // Runs as one transaction, so the ciphertexts and the key row change together or not at
        // all.
        return PostgresResourceStore.run(source, c -> {
            SecretsKey.Row row = SecretsKey.row(c, true);
            // The stored check must match the key this process holds; a mismatch means another
            // process rotated meanwhile, and re-encrypting with a stale key would corrupt the
            // rows.
            if (row == null || !java.security.MessageDigest.isEqual(
                    row.check(), SecretsKey.check(current, installation))) {
                throw new Failure(Failure.Code.CONFLICT,
                        "The database holds another secrets key (rotated by the "
                        + "other node of a pair?); restart this gateway");
            }
            // Decrypt everything under the old key before the first write, so a
            // bad row fails the rotation before any statement changes.
            java.util.List<Object[]> rows = new java.util.ArrayList<>();
            try (var s = c.prepareStatement(
                    "SELECT id,module,nonce,ciphertext FROM ih_secret ORDER BY id FOR UPDATE");
                    var r = s.executeQuery()) {
                while (r.next()) {
                    UUID id = r.getObject(1, UUID.class);
                    String module = r.getString(2);
                    // A row that fails to decrypt throws here, before any UPDATE has been issued.
                    byte[] value = crypt(from, Cipher.DECRYPT_MODE, r.getBytes(3),
                            aad(id, module), r.getBytes(4));
                    // Every re-encrypted row gets a fresh nonce; reusing a nonce under the new key
                    // would break GCM's guarantees.
                    byte[] nonce = new byte[12];
                    RANDOM.nextBytes(nonce);
                    byte[] ciphertext = crypt(to, Cipher.ENCRYPT_MODE, nonce,
                            aad(id, module), value);
                    Arrays.fill(value, (byte) 0);
                    // The id is stored alongside so the batch update can target the row.
                    rows.add(new Object[] {id, nonce, ciphertext});
                }
            }
            try (var u = c.prepareStatement(
                    "UPDATE ih_secret SET nonce=?, ciphertext=? WHERE id=?")) {
                for (Object[] item : rows) {
                    u.setBytes(1, (byte[]) item[1]);
                    u.setBytes(2, (byte[]) item[2]);
                    u.setObject(3, item[0]);
                    u.addBatch();
                }
                // An empty table still reaches the key-row update below, so a store with no
                // secrets rotates too.
                if (!rows.isEmpty()) u.executeBatch();
            }
            byte[] check = SecretsKey.check(next, installation);
            // An existing recovery key is carried over by wrapping the new key under its public
            // half; with no recovery key the wrapped column is cleared.
            byte[] wrapped = row.recoveryPublic() == null ? null
                    : SecretsKey.Recovery.wrap(next, row.recoveryPublic(), installation, check);
            try (var u = c.prepareStatement(
                    "UPDATE ih_secret_key SET key_check=?, generation=generation+1, "
                    + "rotated_at=clock_timestamp(), recovery_wrapped=? WHERE id=1 "
                    + "RETURNING generation, rotated_at")) {
                u.setBytes(1, check);
                u.setBytes(2, wrapped);
                try (var r = u.executeQuery()) {
                    r.next();
                    return new Rotation(r.getInt(1), r.getTimestamp(2).toInstant());
                }
            }
        }, true, false);
    }

    /** A freshly created recovery key: the encoded scalar, its fingerprint and
     *  when it was filed. */
    public record RecoveryKey(String key, String fingerprint, Instant createdAt) {}

    /** Seals a recovery key for the standing key and files its public half, the
     *  key itself left to the administrator; replacement is explicit. */
    public RecoveryKey createRecoveryKey(boolean replace) {
        lock.writeLock().lock();
        try {
            return createRecoveryKeyLocked(replace);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private RecoveryKey createRecoveryKeyLocked(boolean replace) {
        // Wrapping a key that does not decrypt the secrets would give a recovery key that recovers
        // nothing.
        if (problemIsError) {
            throw new Failure(Failure.Code.CONFLICT,
                    "The secrets key does not decrypt the stored secrets; restore the right key first");
        }
        SecretsKey.Recovery.Pair pair = SecretsKey.Recovery.generate();
        byte[] current = key.getEncoded();
        try {
            byte[] check = SecretsKey.check(current, installation);
            // The wrap is computed before the transaction so only the check and the update run
            // inside it.
            byte[] wrapped = SecretsKey.Recovery.wrap(current, pair.publicKey(), installation, check);
            Instant created = PostgresResourceStore.run(source, c -> {
                SecretsKey.Row row = SecretsKey.row(c, true);
                // The check comparison takes constant time; a mismatch means the database holds a
                // key other than this store's.
                if (row == null || !java.security.MessageDigest.isEqual(row.check(), check)) {
                    throw new Failure(Failure.Code.CONFLICT,
                            "The database holds another secrets key; restart this gateway");
                }
                // An existing recovery key is kept unless replace is true, so it is never
                // overwritten by accident.
                if (row.recoveryPublic() != null && !replace) {
                    throw new Failure(Failure.Code.CONFLICT,
                            "A recovery key exists (fingerprint "
                            + SecretsKey.Recovery.fingerprint(row.recoveryPublic())
                            + "); replace it explicitly");
                }
                try (var u = c.prepareStatement(
                        "UPDATE ih_secret_key SET recovery_public=?, recovery_wrapped=?, "
                        + "recovery_created_at=clock_timestamp() WHERE id=1 "
                        + "RETURNING recovery_created_at")) {
                    u.setBytes(1, pair.publicKey());
                    u.setBytes(2, wrapped);
                    try (var r = u.executeQuery()) {
                        r.next();
                        return r.getTimestamp(1).toInstant();
                    }
                }
            }, false, false);
            // Encoded before the finally block wipes the scalar; only this return value ever holds
            // the private half.
            return new RecoveryKey(SecretsKey.Recovery.encode(pair.scalar()),
                    SecretsKey.Recovery.fingerprint(pair.publicKey()), created);
        } finally {
            Arrays.fill(current, (byte) 0);
            Arrays.fill(pair.scalar(), (byte) 0);
        }
    }

    UUID installation() { return installation; }

    /** The active key's protection, for in-process readers. */
    SecretsKey.Material material() { return material; }

    DataSource source() { return source; }

    /** Encrypts the value and returns its reference. */
    public UUID store(java.util.UUID author, String purpose, String module, byte[] value) {
        // Shared side: many stores may run at once, but none overlaps a rotation.
        lock.readLock().lock();
        try {
            return storeLocked(author, purpose, module, value);
        } finally {
            lock.readLock().unlock();
        }
    }

    private UUID storeLocked(java.util.UUID author, String purpose, String module, byte[] value) {
        java.util.Objects.requireNonNull(author);
        validatePurpose(purpose);
        // Module names start with a lowercase letter and run 2 to 256 characters of lowercase
        // letters, digits, dots and hyphens: "ab" passes, "a" and "Ab" fail; null leaves the
        // secret unscoped.
        if (module != null && !module.matches("[a-z][a-z0-9.-]{1,255}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid secret scope");
        }
        // Values run 1 to 65,536 bytes; an empty array is refused as well as a missing one.
        if (value == null || value.length == 0 || value.length > MAX_VALUE) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Secret value must be 1 to " + MAX_VALUE + " bytes");
        }
        // The id is chosen before encrypting because it is part of the additional data.
        UUID id = UUID.randomUUID();
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        // Encrypted before the database call, so only the insert runs on the connection.
        byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, nonce, aad(id, module), value);
        PostgresResourceStore.run(source, c -> {
            try (var s = c.prepareStatement(
                    "INSERT INTO ih_secret(id,purpose,module,nonce,ciphertext,created_by) "
                    + "VALUES (?,?,?,?,?,?)")) {
                s.setObject(1, id);
                s.setString(2, purpose);
                s.setString(3, module);
                s.setBytes(4, nonce);
                s.setBytes(5, ciphertext);
                s.setObject(6, author);
                s.executeUpdate();
            }
            return null;
        }, true, false);
        return id;
    }

    /** Decrypts a secret in process while the caller's module scope matches. */
    public Optional<byte[]> read(UUID id, String module) {
        lock.readLock().lock();
        try {
            return readLocked(id, module);
        } finally {
            lock.readLock().unlock();
        }
    }

    private Optional<byte[]> readLocked(UUID id, String module) {
        java.util.Objects.requireNonNull(id);
        // The connection runs the lookup and decryption; the returned plaintext belongs to the
        // caller.
        return PostgresResourceStore.run(source, c -> {
            try (var s = c.prepareStatement("SELECT module,nonce,ciphertext FROM ih_secret WHERE id=?")) {
                s.setObject(1, id);
                try (var r = s.executeQuery()) {
                    // A missing row and a scope mismatch both give an empty result, so a caller
                    // cannot tell a secret exists in another scope.
                    if (!r.next()) return Optional.<byte[]>empty();
                    String scope = r.getString(1);
                    // An unscoped row (null module) can be read by any caller, whatever module it
                    // passes.
                    if (scope != null && !scope.equals(module)) return Optional.<byte[]>empty();
                    // The stored scope, not the caller's module, builds the additional data, which
                    // is what the row was encrypted with.
                    return Optional.of(crypt(Cipher.DECRYPT_MODE, r.getBytes(2),
                            aad(id, scope), r.getBytes(3)));
                }
            }
        }, true, false);
    }

    /** The newest secret of the given scope and purpose created by one of the
     *  authors. */
    public Optional<UUID> find(String module, String purpose,
            java.util.Collection<UUID> authors) {
        // A non-null module also means unscoped rows never match, since module=? is never true for
        // NULL in SQL.
        java.util.Objects.requireNonNull(module);
        validatePurpose(purpose);
        // No authors can never match, so the database is not asked.
        if (authors.isEmpty()) return Optional.empty();
        UUID[] ids = authors.toArray(UUID[]::new);
        return PostgresResourceStore.run(source, c -> {
            try (var s = c.prepareStatement(
                    "SELECT id FROM ih_secret WHERE module=? AND purpose=? "
                    + "AND created_by = ANY(?) ORDER BY created_at DESC, id LIMIT 1")) {
                s.setString(1, module);
                s.setString(2, purpose);
                s.setArray(3, c.createArrayOf("uuid", ids));
                try (var r = s.executeQuery()) {
                    return r.next() ? Optional.of(r.getObject(1, UUID.class))
                            : Optional.<UUID>empty();
                }
            }
        }, true, false);
    }

    /** One secret, decrypted, for backup — value and all. Treat as a secret. */
    public record Exported(UUID id, String purpose, String module,
                           java.util.UUID createdBy, java.util.UUID boundResource,
                           byte[] value) {}

    /** Hard cap on one backup. */
    static final int MAX_EXPORTED = 100_000;

    /** Decrypts every stored secret for backup. */
    public List<Exported> exportAll() {
        lock.readLock().lock();
        try {
            return exportAllLocked();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Every value comes back as plaintext in memory, so the list must be handled as secret
     * material.
     */
    private List<Exported> exportAllLocked() {
        return PostgresResourceStore.run(source, c -> {
            List<Exported> out = new java.util.ArrayList<>();
            try (var s = c.prepareStatement(
                    "SELECT id,purpose,module,created_by,bound_resource,nonce,ciphertext "
                    + "FROM ih_secret ORDER BY id");
                    var r = s.executeQuery()) {
                while (r.next()) {
                    // Exactly 100,000 rows succeed; the 100,001st throws before it is decrypted.
                    if (out.size() >= MAX_EXPORTED) {
                        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many secrets to back up");
                    }
                    UUID id = r.getObject(1, UUID.class);
                    String module = r.getString(3);
                    // One row that fails to decrypt aborts the whole export with the integrity
                    // Failure.
                    byte[] value = crypt(Cipher.DECRYPT_MODE, r.getBytes(6),
                            aad(id, module), r.getBytes(7));
                    out.add(new Exported(id, r.getString(2), module,
                            r.getObject(4, UUID.class), r.getObject(5, UUID.class), value));
                }
            }
            return out;
        }, true, false);
    }

    /** Re-encrypts a restored secret under this installation's key (upsert). */
    public void restore(Exported secret) {
        lock.readLock().lock();
        try {
            restoreLocked(secret);
        } finally {
            lock.readLock().unlock();
        }
    }

    private void restoreLocked(Exported secret) {
        // The same checks as a fresh store, since a backup file is input like any other.
        validatePurpose(secret.purpose());
        if (secret.module() != null && !secret.module().matches("[a-z][a-z0-9.-]{1,255}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid secret scope");
        }
        byte[] value = secret.value();
        if (value == null || value.length == 0 || value.length > MAX_VALUE) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Secret value must be 1 to " + MAX_VALUE + " bytes");
        }
        // Re-encrypting under this installation's key and id lets a backup from another
        // installation restore here, while the secret keeps its original id.
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, nonce,
                aad(secret.id(), secret.module()), value);
        PostgresResourceStore.run(source, c -> {
            // The upsert overwrites every column of a row with the same id, so restoring twice
            // leaves one row with the backup's values.
            try (var s = c.prepareStatement(
                    "INSERT INTO ih_secret(id,purpose,module,nonce,ciphertext,created_by,bound_resource) "
                    + "VALUES (?,?,?,?,?,?,?) ON CONFLICT (id) DO UPDATE SET purpose=EXCLUDED.purpose, "
                    + "module=EXCLUDED.module, nonce=EXCLUDED.nonce, ciphertext=EXCLUDED.ciphertext, "
                    + "created_by=EXCLUDED.created_by, bound_resource=EXCLUDED.bound_resource")) {
                s.setObject(1, secret.id());
                s.setString(2, secret.purpose());
                s.setString(3, secret.module());
                s.setBytes(4, nonce);
                s.setBytes(5, ciphertext);
                s.setObject(6, secret.createdBy());
                s.setObject(7, secret.boundResource());
                s.executeUpdate();
            }
            return null;
        }, true, false);
    }

    /** Whether a secret row exists, without decrypting it (reference resolution). */
    public boolean exists(UUID id) {
        // Reads only the id, without the lock or the key, so the answer does not depend on whether
        // the key decrypts.
        return PostgresResourceStore.run(source, c -> {
            try (var s = c.prepareStatement("SELECT 1 FROM ih_secret WHERE id=?")) {
                s.setObject(1, id);
                try (var r = s.executeQuery()) { return r.next(); }
            }
        }, true, false);
    }

    /** A secret's scope and owning resource, for reference resolution. */
    public record Binding(UUID id, String module, UUID resource) {}

    /** A secret's scope and owning resource (the resource null when unbound). */
    public Optional<Binding> binding(UUID id) {
        // Also skips decryption; a null module in the result means the secret is unscoped.
        return PostgresResourceStore.run(source, c -> {
            try (var s = c.prepareStatement("SELECT module,bound_resource FROM ih_secret WHERE id=?")) {
                s.setObject(1, id);
                try (var r = s.executeQuery()) {
                    if (!r.next()) return Optional.<Binding>empty();
                    return Optional.of(new Binding(id, r.getString(1), r.getObject(2, UUID.class)));
                }
            }
        }, true, false);
    }

    /**
     * Binds a secret to a resource. A secret already bound to that resource and
     * scoped is left as it is (false). An unscoped secret is retagged to the
     * target module and re-encrypted under the new AAD. Returns whether the row
     * changed.
     */
    public boolean bind(UUID id, UUID resource, String module) {
        lock.readLock().lock();
        try {
            return bindLocked(id, resource, module);
        } finally {
            lock.readLock().unlock();
        }
    }

    private boolean bindLocked(UUID id, UUID resource, String module) {
        java.util.Objects.requireNonNull(resource);
        // Binding requires a real scope; null, which store allows, is refused here.
        if (module == null || !module.matches("[a-z][a-z0-9.-]{1,255}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid secret scope");
        }
        return PostgresResourceStore.run(source, c -> {
            try (var s = c.prepareStatement(
                    "SELECT module,bound_resource,nonce,ciphertext FROM ih_secret WHERE id=? FOR UPDATE")) {
                s.setObject(1, id);
                try (var r = s.executeQuery()) {
                    if (!r.next()) throw new Failure(Failure.Code.NOT_FOUND, "Secret not found");
                    String scope = r.getString(1);
                    UUID bound = r.getObject(2, UUID.class);
                    // A secret bound to another resource, or scoped to another module, is refused
                    // before anything changes.
                    if (bound != null && !bound.equals(resource)) {
                        throw new Failure(Failure.Code.PERMISSION_DENIED, "The secret belongs to another resource");
                    }
                    if (scope != null && !scope.equals(module)) {
                        throw new Failure(Failure.Code.PERMISSION_DENIED, "The secret is scoped to another module");
                    }
                    // Already scoped to this module and bound to this resource: nothing to do, so
                    // false.
                    if (bound != null && scope != null) return false;
                    byte[] nonce = r.getBytes(3);
                    byte[] ciphertext = r.getBytes(4);
                    // Scoping changes the additional data, so an unscoped secret must be decrypted
                    // under the empty scope and re-encrypted under the new module with a fresh
                    // nonce.
                    if (scope == null) {
                        byte[] value = crypt(Cipher.DECRYPT_MODE, nonce, aad(id, null), ciphertext);
                        try {
                            nonce = new byte[12];
                            RANDOM.nextBytes(nonce);
                            ciphertext = crypt(Cipher.ENCRYPT_MODE, nonce, aad(id, module), value);
                        } finally {
                            Arrays.fill(value, (byte) 0);
                        }
                    }
                    // A secret already scoped to this module but unbound keeps its nonce and
                    // ciphertext, because its additional data does not change.
                    try (var u = c.prepareStatement(
                            "UPDATE ih_secret SET module=?,bound_resource=?,nonce=?,ciphertext=? WHERE id=?")) {
                        u.setString(1, module);
                        u.setObject(2, resource);
                        u.setBytes(3, nonce);
                        u.setBytes(4, ciphertext);
                        u.setObject(5, id);
                        u.executeUpdate();
                    }
                    return true;
                }
            }
        }, true, false);
    }

    static void validatePurpose(String purpose) {
        // For example, "db password" passes, while "db\npassword" fails on the newline, as do
        // blank strings and anything past 256 characters.
        if (purpose == null || purpose.isBlank() || purpose.length() > 256
                || purpose.chars().anyMatch(ch -> ch < 32 || ch == 127)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Secret purpose must be a short label");
        }
    }

    private byte[] aad(UUID id, String module) {
        // A null module and an empty one give the same additional data; both encode as no scope
        // bytes.
        byte[] scope = (module == null ? "" : module).getBytes(StandardCharsets.UTF_8);
        // The order is installation id, secret id, a fixed ASCII label, then the scope, so a
        // ciphertext copied to another row, scope or installation fails its tag check.
        return ByteBuffer.allocate(32 + scope.length + 16)
                .putLong(installation.getMostSignificantBits())
                .putLong(installation.getLeastSignificantBits())
                .putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits())
                .put("scadaops-secret".getBytes(StandardCharsets.US_ASCII))
                .put(scope).array();
    }

    private byte[] crypt(int mode, byte[] nonce, byte[] aad, byte[] input) {
        // The read lock is reentrant and the thread holding the write side may take it too, so
        // calls from within the locked methods do not deadlock.
        lock.readLock().lock();
        try {
            return crypt(key, mode, nonce, aad, input);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A new Cipher for each call, since Cipher objects are not thread-safe and callers run at the
     * same time.
     */
    private static byte[] crypt(SecretKeySpec key, int mode, byte[] nonce, byte[] aad,
            byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; the nonce passed in is used as the GCM IV.
            cipher.init(mode, key, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(input);
        } catch (java.security.GeneralSecurityException ex) {
            // A wrong key, a tampered row and a mismatched scope all end up here with one and the
            // same message.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Secret integrity failure");
        }
    }
}
