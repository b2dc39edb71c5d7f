/*
 * Runs the operator commands for the gateway's secrets key while the gateway is stopped, printing
 * each command's result as one canonical JSON line. run checks the arguments and parses the
 * trailing flags, then opens the installation and takes the daemon's owner-file lock, which stays
 * held until the command finishes. Every command reopens a SecretStore with an environment whose
 * credential path reflects --credential, and reports through describe. Seal, unseal and recover
 * move the raw key bytes between protectors, and each zeroes its copy in a finally block. Recover
 * rebuilds the key from a recovery-key file and the database's record, then proves it decrypts a
 * stored secret.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * The secrets-key operator commands, run while the gateway is stopped:
 * status / seal / unseal / rotate / recovery-key / recover.
 *
 * <p>With the installation's configuration database, the recovery key lets
 * {@code recover} rebuild the key on another host.
 */
public final class SecretsKeyCli {

    /** The command line's usage text. */
    static final String USAGE = "Usage: secrets status HOME"
            + " | secrets seal HOME [--protector P] [--credential PATH] [--unit NAME] [--dropin-dir DIR]"
            + " | secrets unseal HOME [--credential PATH] [--unit NAME] [--dropin-dir DIR]"
            + " | secrets rotate HOME [--credential PATH]"
            + " | secrets recovery-key HOME OUT_FILE [--replace] [--credential PATH]"
            + " | secrets recover HOME RECOVERY_KEY_FILE|- [--protector P] [--credential PATH]"
            + " [--unit NAME] [--dropin-dir DIR]";

    /** The systemd drop-in that points the service at the sealed credential. */
    static final String DROPIN = "scadaops-secrets-key.conf";

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private SecretsKeyCli() {
    }

    /** An opened installation: its database, home directory and id. */
    static final class Home {
        /**
         * The constructor copies these three values from InstallationFiles.open and checks none of
         * them for null.
         */
        final DataSource database;
        final Path home;
        final UUID installation;

        Home(DataSource database, Path home, UUID installation) {
            this.database = database;
            this.home = home;
            this.installation = installation;
        }
    }

    /**
     * The common tail of the command line: the credential and the unit the
     * operator names it by, both defaulting to the packaged paths.
     */
    record Options(String protector, Path credential, String unit,
                   Path dropinDir, boolean replace) {
        /** Where systemd picks this unit's extra configuration up. */
        Path dropin() {
            // Without --dropin-dir the directory follows the unit name, which options() has
            // already stripped of ".service", so the suffix is added back: unit "scadaops" gives
            // /etc/systemd/system/scadaops.service.d/scadaops-secrets-key.conf.
            Path dir = dropinDir != null ? dropinDir
                    : Path.of("/etc/systemd/system", unit + ".service.d");
            return dir.resolve(DROPIN);
        }
    }

    /** Entry point: {@code secrets status|seal|unseal|rotate|recovery-key|recover}. */
    static int run(String[] args, Map<String, String> env, InputStream in, PrintStream out)
            throws IOException, GeneralSecurityException {
        // Every command needs at least the command word and HOME.
        if (args.length < 2) {
            throw new IllegalArgumentException(USAGE);
        }
        String command = args[0];
        // A relative HOME is resolved against the working directory, and that one normalized path
        // is used both for the lock and for opening the installation.
        Path home = Path.of(args[1]).toAbsolutePath().normalize();
        // recovery-key and recover take a file right after HOME
        int positional = "recovery-key".equals(command) || "recover".equals(command) ? 3 : 2;
        // For example, "recover HOME" has only two arguments and fails here, because its file
        // argument is at index 2 and flags start only after it.
        if (args.length < positional) {
            throw new IllegalArgumentException(USAGE);
        }
        // Flags are parsed before anything is opened, so a bad flag fails without touching the
        // installation.
        Options options = options(Arrays.copyOfRange(args, positional, args.length));
        // The installation is opened before the lock is taken, so the lock covers only the command
        // itself.
        InstallationFiles opened = InstallationFiles.open(home);
        Home files = new Home(opened.database, opened.home, opened.installation);
        // Try-with-resources releases the lock when the command returns and also when it throws,
        // so a failed command does not leave the owner file locked.
        try (Closeable lock = offline(home)) {
            // The commands that open the store read through this copy; seal, unseal and recover
            // also get the raw env, for systemctl and the protector setting.
            Map<String, String> cli = withCredential(env, options);
            ObjectNode result = switch (command) {
                case "status" -> status(files, cli);
                case "seal" -> seal(files, options, env, cli);
                case "unseal" -> unseal(files, options, env, cli);
                case "rotate" -> rotate(files, cli);
                case "recovery-key" ->
                        recoveryKey(files, Path.of(args[2]), options.replace(), cli);
                // The recovery text is read inside the lock; recover gets the raw env and builds
                // its own credential view for the final check.
                case "recover" -> recover(files, read(args[2], in), options, env);
                default -> throw new IllegalArgumentException(USAGE);
            };
            // Only a successful command prints and returns 0; every failure leaves as an exception
            // before this line.
            out.println(CanonicalJson.encode(result));
            return 0;
        }
    }

    /**
     * Every flag except --replace takes the next argument as its value, and a flag given twice
     * keeps its last value. Without --unit the unit is "scadaops"; protector, credential and
     * drop-in directory stay null, which callers read as "use the default".
     */
    static Options options(String[] args) {
        String protector = null;
        String unit = "scadaops";
        Path credential = null;
        Path dropinDir = null;
        boolean replace = false;
        for (int i = 0; i < args.length; i++) {
            String flag = args[i];
            if (flag.equals("--replace")) {
                replace = true;
                continue;
            }
            // A value-taking flag in last place has no value: for ["--unit"], i + 1 = 1 is not
            // less than the length 1, so usage is thrown.
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException(USAGE);
            }
            String value = args[++i];
            switch (flag) {
                case "--protector" -> protector = KeyProtector.parse(value);
                case "--credential" -> credential = Path.of(value).toAbsolutePath().normalize();
                case "--unit" -> {
                    // One to 128 characters from this set, so the unit name cannot carry a slash
                    // into the default drop-in path.
                    if (!value.matches("[A-Za-z0-9@._-]{1,128}")) {
                        throw new IllegalArgumentException("--unit must be a unit name");
                    }
                    // ".service" is 8 characters, so "scadaops.service" becomes "scadaops", and a
                    // name without the suffix is kept as given.
                    unit = value.endsWith(".service") ? value.substring(0, value.length() - 8) : value;
                }
                case "--dropin-dir" -> dropinDir = Path.of(value).toAbsolutePath().normalize();
                default -> throw new IllegalArgumentException(USAGE);
            }
        }
        return new Options(protector, credential, unit, dropinDir, replace);
    }

    /** The daemon's own lock, held for the command's whole run. */
    static Closeable offline(Path home) throws IOException {
        // The running gateway holds a lock on this file in HOME; success in locking it here is
        // what shows the gateway is stopped.
        Path owner = home.resolve("critical.db.owner");
        FileChannel channel;
        try {
            // The file is opened for writing without following a symlink; when it is missing, the
            // gateway never created it.
            channel = FileChannel.open(owner, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException noOwner) {
            // A no-op Closeable, so run's try-with-resources works the same whether or not there
            // is anything to release.
            return () -> { // an installation that was never started is offline
            };
        }
        FileLock lock;
        try {
            // tryLock returns null when another process holds the lock;
            // OverlappingFileLockException means this JVM already holds it. Both cases end in the
            // conflict below.
            lock = channel.tryLock();
        } catch (OverlappingFileLockException held) {
            lock = null;
        }
        if (lock == null) {
            // The channel is closed before the failure is thrown, so the refused attempt does not
            // keep the file open.
            channel.close();
            throw new Failure(Failure.Code.CONFLICT, "The gateway is running: stop it first");
        }
        // A final copy of the lock that the closing lambda can capture.
        FileLock held = lock;
        // The lock is released before its channel is closed.
        return () -> {
            held.release();
            channel.close();
        };
    }

    /** A credential path given on the command line is the one the command reads. */
    private static Map<String, String> withCredential(Map<String, String> env, Options options) {
        // The command works on a copy, so the caller's map is never changed; CREDENTIALS_DIRECTORY
        // is left out of that copy.
        Map<String, String> cli = new HashMap<>(env);
        cli.remove("CREDENTIALS_DIRECTORY");
        Path credential = options.credential() != null ? options.credential()
                : Path.of("/etc/scadaops/credentials/secrets-key.cred");
        // SCADAOPS_SECRETS_CREDENTIAL is set only when the file exists (checked without following
        // links); with the default path absent, the variable stays unset.
        if (Files.exists(credential, LinkOption.NOFOLLOW_LINKS)) {
            cli.put("SCADAOPS_SECRETS_CREDENTIAL", credential.toString());
        }
        return cli;
    }

    // ---------- status ----------

    static ObjectNode status(Home files, Map<String, String> env) throws IOException {
        // The store is opened with the credential-aware environment that run built.
        SecretStore store = SecretStore.open(files.database, files.home, files.installation, env);
        return describe(store.keyStatus());
    }

    /** The key status as the commands print it; never key material. */
    static ObjectNode describe(SecretStore.KeyStatus status) {
        // Optional facts appear only when they are non-null; protector, sealed, location,
        // recoveryKey and rotatable are always written.
        ObjectNode node = WireJson.object();
        node.put("protector", status.protector());
        node.put("sealed", status.sealed());
        node.put("location", status.location());
        if (status.tpm2() != null) {
            node.put("tpm2", status.tpm2());
        }
        if (status.generation() != null) {
            node.put("generation", status.generation());
        }
        if (status.rotatedAt() != null) {
            node.put("rotatedAt", status.rotatedAt().toString());
        }
        // With no recovery key the object is just {"present": false}; createdAt is read only when
        // a fingerprint is present.
        ObjectNode recovery = node.putObject("recoveryKey");
        recovery.put("present", status.recoveryFingerprint() != null);
        if (status.recoveryFingerprint() != null) {
            recovery.put("fingerprint", status.recoveryFingerprint());
            recovery.put("createdAt", status.recoveryCreatedAt().toString());
        }
        if (status.problem() != null) {
            node.put("problem", status.problem());
        }
        node.put("rotatable", status.rotatable());
        return node;
    }

    // ---------- seal / unseal ----------

    static ObjectNode seal(Home files, Options options, Map<String, String> env,
                           Map<String, String> cli) throws IOException {
        // --protector wins; otherwise the installation's own setting, read from HOME and the
        // environment.
        String target = options.protector() != null ? options.protector()
                : SecretsKey.setting(files.home, env);
        // "auto" picks this platform's default protector
        if (target.equals("auto")) {
            // Unlike recover, where "auto" falls back to a plain file, sealing with "auto" off
            // Windows means systemd-creds.
            target = WindowsNative.enabled() ? "dpapi-machine" : "systemd-creds";
        }
        if (target.equals("file")) {
            // "file" is not a sealing target; plain storage is what unseal produces.
            throw new IllegalArgumentException("Use secrets unseal to keep the key as a plain file");
        }
        SecretStore store = SecretStore.open(files.database, files.home, files.installation, cli);
        SecretsKey.Material material = store.material();
        // Matching by protector name: a key already under systemd-creds with target systemd-creds
        // returns ALREADY_SEALED without the key ever being read.
        if (material.protector().name().equals(target)) {
            return describe(store.keyStatus()).put("state", "ALREADY_SEALED");
        }
        // The context is derived from the installation id and passed to every read and write of
        // the key, here and in recover.
        byte[] context = SecretsKey.context(files.installation);
        byte[] key = SecretsKey.read(material, context);
        try {
            // Any target other than systemd-creds takes the DPAPI branch below.
            if (target.equals("systemd-creds")) {
                sealSystemd(files, options, env, material, key, context);
            } else {
                if (!SecretsKey.dpapiAvailable(env)) {
                    throw new IllegalArgumentException(target + " is available on Windows only");
                }
                // the DPAPI protector must be the configured one
                String configured = SecretsKey.setting(files.home, env);
                // A configured "auto" counts as dpapi-machine, matching the Windows default chosen
                // above.
                String profile = configured.equals("auto")
                        ? "dpapi-machine" : configured;
                // For example, with dpapi-user configured and dpapi-machine requested, the command
                // refuses and tells the operator to change the setting instead.
                if (!profile.equals(target)) {
                    throw new IllegalArgumentException("Set \"secrets\": {\"protector\": \""
                            + target + "\"} in gateway.json (or SCADAOPS_SECRETS_PROTECTOR);"
                            + " the gateway seals the key so at its next start");
                }
                // reseal the key with the configured DPAPI protector
                SecretsKey.reseal(files.home, material, key, KeyProtector.named(target, env), context);
            }
        } finally {
            // The key bytes are zeroed whether resealing succeeded or threw.
            Arrays.fill(key, (byte) 0);
        }
        // The status is reopened with a fresh credential-aware environment, so a credential
        // written by sealSystemd is now found.
        return describe(SecretStore.open(files.database, files.home, files.installation,
                withCredential(env, options)).keyStatus()).put("state", "SEALED");
    }

    /**
     * Writes the credential and drop-in and proves they hold the key before
     * the plain file is removed; a failure in any of them leaves the key
     * exactly as it was.
     */
    static void sealSystemd(Home files, Options options, Map<String, String> env,
                            SecretsKey.Material from, byte[] key, byte[] context) throws IOException {
        // The cast assumes named("systemd-creds") returns a SystemdCreds; anything else fails here
        // with a ClassCastException, before any file is written.
        KeyProtector.SystemdCreds protector =
                (KeyProtector.SystemdCreds) KeyProtector.named("systemd-creds", env);
        // This is the same default path withCredential looks for, so later opens find the
        // credential written here.
        Path credential = options.credential() != null ? options.credential()
                : Path.of("/etc/scadaops/credentials/secrets-key.cred");
        Path dropin = options.dropin();
        // Describes the new credential file under the systemd-creds protector; it is used both for
        // writing and for the read-back check.
        SecretsKey.Material bound = new SecretsKey.Material(credential, protector, false, false);
        // These flags record which artifacts exist yet, so the rollback removes only what this
        // call created.
        boolean credentialIssued = false;
        boolean dropinIssued = false;
        try {
            directories(credential.getParent());
            // The credential is written to a .tmp sibling and then moved into place, after any
            // stale temp file from an earlier run is removed.
            Path staged = Path.of(credential + ".tmp");
            SecretsKey.deleteQuietly(staged);
            SecretsKey.write(bound, key, context, staged);
            SecretsKey.move(staged, credential);
            credentialIssued = true;
            // The drop-in makes systemd decrypt the credential under the name scadaops-secrets-key
            // when it starts the service.
            Files.createDirectories(dropin.getParent());
            Files.writeString(dropin, "# The gateway's secrets key, sealed with systemd-creds; systemd decrypts it\n"
                            + "# into $CREDENTIALS_DIRECTORY when it starts the service. Written by\n"
                            + "# scadaops secrets seal; remove it only through scadaops secrets unseal.\n"
                            + "[Service]\nLoadCredentialEncrypted=scadaops-secrets-key:" + credential + "\n",
                    StandardCharsets.UTF_8);
            dropinIssued = true;
            // The reload runs after the drop-in is written and before the read-back check.
            systemctl(env, "daemon-reload");
            // decrypt the new credential and prove it holds the same key
            // before the old one goes
            byte[] roundTrip = SecretsKey.read(bound, context);
            // The decrypted copy is zeroed as soon as it has been compared, before the result is
            // acted on.
            boolean same = Arrays.equals(roundTrip, key);
            Arrays.fill(roundTrip, (byte) 0);
            if (!same) {
                throw new IOException("the credential does not decrypt to the same key");
            }
            // record the sealing context beside the key
            ObjectNode note = WireJson.object();
            note.put("credential", credential.toString());
            note.put("unit", options.unit());
            note.put("tpm2", protector.tpm2());
            note.put("sealedAt", Instant.now().toString());
            // The note is what noteTpm2 reads back later; any older note is deleted before the new
            // one is written.
            Path notePath = files.home.resolve("secrets/secrets.key.systemd");
            Files.deleteIfExists(notePath);
            InstallationFiles.write(notePath, CanonicalJson.encode(note).getBytes(StandardCharsets.UTF_8));
            ownLikeHome(notePath, files.home);
        } catch (IOException | RuntimeException failure) {
            // Rollback runs in reverse order: the drop-in is removed and systemd reloaded (a
            // reload failure is ignored), then the credential is deleted. The plain key has not
            // been touched yet at this point.
            if (dropinIssued) {
                Files.deleteIfExists(dropin);
                try {
                    systemctl(env, "daemon-reload");
                } catch (IOException ignored) {
                    // best effort
                }
            }
            if (credentialIssued) {
                SecretsKey.deleteQuietly(credential);
            }
            // Both IO and runtime failures are reported as one IOException that keeps the original
            // as its cause.
            throw new IOException("The key was not sealed with systemd-creds and stays as it was: "
                    + failure.getMessage(), failure);
        }
        // The old material is removed only when it was a plain file and only after the whole try
        // block succeeded. A key that was already sealed (for example by DPAPI) is left in place.
        if (!from.protector().sealed()) {
            SecretsKey.secureDelete(from.path());
            SecretsKey.tombstone(files.home);
            ownLikeHome(files.home.resolve("secrets/secrets.key"), files.home);
            // Both the tombstone path and its SEALED.txt entry get HOME's owner, so the service
            // account can read them.
            ownLikeHome(files.home.resolve("secrets/secrets.key").resolve("SEALED.txt"),
                    files.home);
        }
    }

    /**
     * Rewrites a sealed key as the plain file; when the key was under systemd-creds it then
     * removes the drop-in and the seal note and reloads systemd.
     */
    static ObjectNode unseal(Home files, Options options, Map<String, String> env,
                             Map<String, String> cli) throws IOException {
        SecretStore store = SecretStore.open(files.database, files.home, files.installation, cli);
        SecretsKey.Material material = store.material();
        // A key that is already plain returns ALREADY_PLAIN without being read.
        if (!material.protector().sealed()) {
            return describe(store.keyStatus()).put("state", "ALREADY_PLAIN");
        }
        byte[] context = SecretsKey.context(files.installation);
        byte[] key = SecretsKey.read(material, context);
        try {
            // The plain key is written before the drop-in is removed, so a failure in this step
            // leaves the systemd setup in place.
            SecretsKey.reseal(files.home, material, key, KeyProtector.Plain.INSTANCE, context);
            ownLikeHome(files.home.resolve("secrets/secrets.key"), files.home);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        // Only systemd-creds leaves a drop-in and a note behind; a DPAPI key has nothing more to
        // remove.
        if (material.protector().name().equals("systemd-creds")) {
            Files.deleteIfExists(options.dropin());
            systemctl(env, "daemon-reload");
            Files.deleteIfExists(files.home.resolve("secrets/secrets.key.systemd"));
        }
        // The status is read with an empty environment, so no credential path can make the key
        // still look sealed.
        ObjectNode node = describe(SecretStore.open(files.database, files.home, files.installation,
                Map.of()).keyStatus());
        node.put("state", "UNSEALED");
        // The "next" field carries operator guidance along with the status.
        node.put("next", "Before starting this version again, set \"secrets\": "
                + "{\"protector\": \"file\"} in gateway.json, or it seals the "
                + "key again on Windows. Older versions read the plain file as it is.");
        return node;
    }

    // ---------- rotate ----------

    static ObjectNode rotate(Home files, Map<String, String> env) throws IOException {
        SecretStore store = SecretStore.open(files.database, files.home, files.installation, env);
        // The store does the rotation itself; this method only reports the result.
        SecretStore.Rotation rotation = store.rotate();
        // The generation from the rotation overrides the one describe took from the status.
        return describe(store.keyStatus()).put("state", "ROTATED")
                .put("generation", rotation.generation());
    }

    // ---------- recovery key ----------

    static ObjectNode recoveryKey(Home files, Path out, boolean replace,
                                  Map<String, String> env) throws IOException {
        // pin a relative path to the directory the command runs in
        out = out.toAbsolutePath().normalize();
        // refuse before generating anything: an existing file is never replaced
        if (Files.exists(out, LinkOption.NOFOLLOW_LINKS)) {
            // The --replace flag has no effect on this check; it is passed on to the store, where
            // it concerns an existing recovery key rather than the output file.
            throw new IllegalArgumentException(out + " exists; name a new file");
        }
        SecretStore store = SecretStore.open(files.database, files.home, files.installation, env);
        // The store is opened with the credential-aware environment from run.
        SecretStore.RecoveryKey created = writeRecoveryKey(store, files.installation, out, replace);
        ObjectNode node = WireJson.object();
        node.put("state", "RECOVERY_KEY_CREATED");
        node.put("file", out.toString());
        node.put("fingerprint", created.fingerprint());
        return node;
    }

    /**
     * Creates a recovery key, writes its file, and checks that the store
     * recorded it.
     */
    static SecretStore.RecoveryKey writeRecoveryKey(SecretStore store, UUID installation,
                                                    Path out, boolean replace) throws IOException {
        // The status is read right after the key is created and the file is written next; only
        // then is the recorded fingerprint compared.
        SecretStore.RecoveryKey created = store.createRecoveryKey(replace);
        SecretStore.KeyStatus status = store.keyStatus();
        InstallationFiles.write(out, recoveryDocument(installation, created)
                .getBytes(StandardCharsets.UTF_8));
        // A missing fingerprint or a different one both count as not recorded, e.g. when the store
        // still reports an earlier recovery key.
        if (status.recoveryFingerprint() == null
                || !status.recoveryFingerprint().equals(created.fingerprint())) {
            throw new IOException("The recovery key was not recorded");
        }
        return created;
    }

    private static String read(String path, InputStream in) throws IOException {
        // Standard input ("-") and a file path are both capped at 65536 bytes; readNBytes stops at
        // the cap.
        return path.equals("-") ? new String(in.readNBytes(65536), StandardCharsets.UTF_8)
                : InstallationFiles.read(Path.of(path), 65536);
    }

    /**
     * Rebuilds the key from the recovery key and database record, writes it
     * under {@code --protector} (default: the installation's own protector
     * setting), and verifies the stored secrets open with it before declaring
     * success.
     */
    static ObjectNode recover(Home files, String recovery, Options options,
                              Map<String, String> env) throws IOException {
        SecretsKey.ensureTable(files.database);
        SecretsKey.Row row = SecretsKey.row(files.database);
        // A null row means this database holds no record of any key.
        if (row == null) {
            throw new IllegalArgumentException("This database has no record of a secrets key");
        }
        if (row.recoveryPublic() == null || row.recoveryWrapped() == null) {
            throw new IllegalArgumentException("No recovery key was created for this database");
        }
        // The recovery scalar is zeroed right after the unwrap, whether the unwrap succeeded or
        // threw.
        byte[] scalar = SecretsKey.Recovery.parseFile(recovery);
        byte[] key;
        try {
            key = SecretsKey.Recovery.unwrap(row.recoveryWrapped(), scalar, row.recoveryPublic(),
                    files.installation, row.check());
        } finally {
            Arrays.fill(scalar, (byte) 0);
        }
        // The finally below zeroes the key even when this check fails, and it does so before any
        // files are moved.
        try {
            // check the recovered key against the database's record
            if (!MessageDigest.isEqual(SecretsKey.check(key, files.installation), row.check())) {
                throw new IOException("The recovered key does not match the database");
            }
            String target = options.protector() != null ? options.protector()
                    : SecretsKey.setting(files.home, env);
            // "auto" resolves to DPAPI on Windows and a plain file elsewhere
            if (target.equals("auto")) {
                // Off Windows, "auto" recovers to a plain file, whereas seal picks systemd-creds
                // there.
                target = WindowsNative.enabled() ? "dpapi-machine" : "file";
            }
            // move every existing key file aside and clear tombstone directories
            String stamp = Long.toString(Instant.now().getEpochSecond());
            // Directories at these paths are tombstones and are removed, while files are renamed
            // to name.replaced-<epoch seconds>. Files.move without REPLACE_EXISTING throws if that
            // name is already taken, e.g. when two recoveries run in the same second.
            for (String name : List.of("secrets/secrets.key", "secrets/secrets.key.sealed",
                    "secrets/secrets.key.next", "secrets/secrets.key.sealed.next")) {
                Path path = files.home.resolve(name);
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    SecretsKey.removeTombstone(path);
                } else if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(path, Path.of(path + ".replaced-" + stamp));
                }
            }
            byte[] context = SecretsKey.context(files.installation);
            // The plain location under HOME; both the file and systemd-creds targets write the key
            // here first.
            SecretsKey.Material plain = SecretsKey.Material.plain(files.home);
            if (target.equals("file") || target.equals("systemd-creds")) {
                SecretsKey.write(plain, key, context, plain.path());
                ownLikeHome(plain.path(), files.home);
                if (target.equals("systemd-creds")) {
                    // sealSystemd seals from this plain file and removes it only after the
                    // credential has been proved.
                    sealSystemd(files, options, env, plain, key, context);
                }
            } else if (!SecretsKey.dpapiAvailable(env)) {
                throw new IllegalArgumentException(target + " is available on Windows only");
            } else {
                // DPAPI targets write straight to the sealed path and then leave a tombstone at
                // the plain one.
                SecretsKey.Material sealed = SecretsKey.Material.sealed(files.home,
                        KeyProtector.named(target, env));
                SecretsKey.write(sealed, key, context, sealed.path());
                SecretsKey.tombstone(files.home);
            }
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        // prove the recovered key opens the stored secrets
        SecretStore store = SecretStore.open(files.database, files.home, files.installation,
                withCredential(env, options));
        // The final check uses a fresh store opened with the credential-aware environment; a key
        // that decrypts no stored secret fails the command even though the files are already
        // written.
        if (!store.decryptsOne()) {
            throw new IOException("The recovered key does not decrypt the stored secrets");
        }
        return describe(store.keyStatus()).put("state", "RECOVERED");
    }

    // ---------- helpers ----------

    private static void systemctl(Map<String, String> env, String... command) throws IOException {
        // A non-blank SCADAOPS_SYSTEMCTL replaces the program and is split on whitespace: "sudo
        // systemctl" with daemon-reload runs [sudo, systemctl, daemon-reload].
        String override = env.get("SCADAOPS_SYSTEMCTL");
        List<String> argv = new ArrayList<>(override != null && !override.isBlank()
                ? List.of(override.strip().split("\\s+")) : List.of("systemctl"));
        argv.addAll(List.of(command));
        // The command gets empty standard input and a limit of 60; the last argument names the
        // command in Tools.run's output.
        KeyProtector.Tools.run(argv, new byte[0], 60L,
                "systemctl " + String.join(" ", command));
    }

    /**
     * An existing directory is left as it is; only missing ones are created.
     */
    private static void directories(Path dir) throws IOException {
        if (Files.isDirectory(dir)) {
            return;
        }
        if (WindowsNative.enabled()) {
            // Windows has no POSIX permissions; the directory inherits its ACL
            Files.createDirectories(dir);
            return;
        }
        // The rwx------ attribute applies to the directories this call creates, not to existing
        // parents.
        Files.createDirectories(dir,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    }

    /**
     * Gives a file HOME's owner and group so the gateway's account can reach it; ownership and
     * permission failures are swallowed, leaving the file as it is.
     */
    static void ownLikeHome(Path path, Path home) {
        if (WindowsNative.enabled() || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // nothing to align on Windows or for a missing file
            return;
        }
        try {
            UserPrincipal owner = Files.getOwner(home, LinkOption.NOFOLLOW_LINKS);
            // The owner and group are both set only when the owner differs, so a file with the
            // right owner but another group keeps its group.
            if (!Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).equals(owner)) {
                Files.setOwner(path, owner);
                GroupPrincipal group = Files.getFileAttributeView(home,
                                PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                        .readAttributes().group();
                Files.getFileAttributeView(path, PosixFileAttributeView.class,
                        LinkOption.NOFOLLOW_LINKS).setGroup(group);
            }
        } catch (IOException | UnsupportedOperationException keep) {
            // without the privilege to change it the file keeps its owner
        }
    }

    /** The recovery key file as the operator keeps it. */
    public static String recoveryDocument(UUID installation, SecretStore.RecoveryKey key) {
        // The "Key:" line carries the secret that recover's parser reads back; the other lines
        // identify which installation and key it belongs to.
        return "SCADAOps secrets recovery key\n"
                + "Installation: " + installation + "\n"
                + "Created: " + key.createdAt() + "\n"
                + "Fingerprint: " + key.fingerprint() + "\n"
                + "Key: " + key.key() + "\n"
                + "\n"
                + "Keep this off the gateway's host (a password manager, or printed in a sealed envelope).\n"
                + "With the gateway's configuration database it restores the gateway's secrets on any host:\n"
                + "  scadaops secrets recover HOME THIS_FILE\n"
                + "A new recovery key replaces this one; from then on this one no longer opens the database's key.\n";
    }

    /** @return the TPM2-binding policy recorded at seal time, or null. */
    static Boolean noteTpm2(Path home) {
        // Reads at most 4096 bytes of the note; a missing or unparsable note, or a tpm2 value that
        // is not a boolean, all give null.
        try {
            JsonNode note = CanonicalJson.object(InstallationFiles.read(
                    home.resolve("secrets/secrets.key.systemd"), 4096));
            return note.path("tpm2").isBoolean() ? Boolean.valueOf(note.path("tpm2").asBoolean()) : null;
        } catch (IOException | RuntimeException noNote) {
            return null;
        }
    }

    /** A short status summary (no key material). */
    static Map<String, Object> summary(SecretStore.KeyStatus status) {
        // LinkedHashMap keeps the fields in insertion order, protector first and then sealed.
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("protector", status.protector());
        facts.put("sealed", status.sealed());
        return facts;
    }
}
