/*
 * Turns a setup file and two fresh directory paths into a configured gateway installation, then
 * prints a canonical JSON summary of what was created. `command` runs the steps in a fixed order:
 * it validates the setup file, refuses any existing target, and settles the web password before
 * anything is written. It then generates the owner and administrator Ed25519 key pairs,
 * initializes `HOME` from files staged in the operator directory, and writes `gateway.json` and
 * the operator key files. Last, it provisions the gateway, writes the recovery key, activates
 * bundled modules and creates the web administrator. All validation failures surface as `Failure`
 * with `INVALID_CONFIGURATION`.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The setup that turns an installation image into a configured gateway: one command lays down
 * {@code HOME} and the operator keys, activates the bundled modules, and creates the web
 * administrator. A web-administrator password is generated when {@code SCADAOPS_ADMIN_PASSWORD} is unset
 * and written to a file in the operator directory; secret material never travels through a setup file.
 */
final class PilotSetup {
    private static final System.Logger LOG = System.getLogger(PilotSetup.class.getName());
    /**
     * Top-level keys the setup file may contain; `read` refuses any other key before it reads any
     * value.
     */
    private static final Set<String> FIELDS =
            Set.of("jdbcUrl", "databaseUser", "databasePasswordFile", "http", "health", "administrator");
    /** The operator-directory file the secrets recovery key is written to during setup. */
    static final String RECOVERY_KEY_FILE = "secrets-recovery-key.txt";

    /** The declarative portion of the setup file. */
    record Settings(String jdbcUrl, String databaseUser, Path databasePasswordFile,
            ObjectNode gateway, String username) {}

    private PilotSetup() {}

    static void command(Path home, Path setupFile, Path operator) throws IOException, GeneralSecurityException {
        // Both paths are made absolute and normalized so that `requireFresh` compares real
        // locations: `/opt/h/../op` becomes `/opt/op` before the `startsWith` checks.
        home = home.toAbsolutePath().normalize();
        operator = operator.toAbsolutePath().normalize();
        // The setup file is parsed and the directories are checked before anything is created, so
        // a bad file or an existing target leaves the disk untouched.
        Settings settings = read(setupFile);
        requireFresh(home, operator);
        String password = webPassword(System.getenv("SCADAOPS_ADMIN_PASSWORD"));
        // The password is checked before the operator directory exists, so an unacceptable
        // supplied password creates nothing.
        PasswordHasher.requireAcceptable(password);
        InstallationFiles.directory(operator);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        // The owner private key goes only to the staging area inside `initialize`; the operator
        // directory receives only the owner public key.
        KeyPair owner = generator.generateKeyPair();
        KeyPair administrator = generator.generateKeyPair();
        Map<String, String> identities = identities();
        initialize(home, operator, settings, identities, owner, administrator);
        // The gateway settings are written to HOME before the HTTP configuration is loaded from it.
        InstallationFiles.write(home.resolve("gateway.json"),
                settings.gateway().toPrettyString().getBytes(StandardCharsets.UTF_8));
        // This step needs the `gateway.json` just written, because `HttpConfig.load` reads it from
        // `HOME`; its host, port and TLS flag feed the `listen` entry of the summary.
        HttpConfig http = HttpConfig.load(home, Map.of());
        InstallationFiles.write(operator.resolve("admin.pk8"), administrator.getPrivate().getEncoded());
        InstallationFiles.write(operator.resolve("admin.der"), administrator.getPublic().getEncoded());
        InstallationFiles.write(operator.resolve("owner.der"), owner.getPublic().getEncoded());
        // A password counts as generated when it differs from the environment value. If the
        // variable is unset, `getenv` returns null, `equals(null)` is false and the password file
        // is written; a supplied value compares equal and no file is written.
        boolean generated = !password.equals(System.getenv("SCADAOPS_ADMIN_PASSWORD"));
        if (generated) {
            InstallationFiles.write(operator.resolve("web-admin.password"),
                    (password + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Operator files are synced before provisioning starts, so keys and the generated password
        // are on disk before the database is touched.
        InstallationFiles.sync(operator);
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        // Open the secret store and write the operator-held recovery key into the operator directory.
        SecretStore secretStore = SecretStore.open(files.database, files.home, files.installation);
        SecretStore.RecoveryKey recoveryKey = SecretsKeyCli.writeRecoveryKey(
                secretStore, files.installation, operator.resolve(RECOVERY_KEY_FILE), false);
        SecretStore.KeyStatus keyStatus = secretStore.keyStatus();
        // This runs after the recovery key is written; a module activation failure here aborts
        // `command` without printing the summary.
        Set<String> modules = activate(files, administrator, settings.username(), password);
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
        summary.put("state", "SET_UP");
        summary.put("installationId", identities.get("installationId"));
        summary.put("ownerId", identities.get("ownerId"));
        summary.put("adminId", identities.get("adminId"));
        summary.put("webAdministrator", settings.username());
        // The summary never contains the password itself, only the file path or the word
        // "supplied".
        summary.put("webPassword", generated ? operator.resolve("web-admin.password").toString() : "supplied");
        summary.put("listen", (http.tls() ? "https://" : "http://") + http.host() + ":" + http.port());
        summary.put("modules", List.copyOf(modules));
        summary.put("operatorDirectory", operator.toString());
        summary.put("secretsKey", keyStatus.protector());
        summary.put("recoveryKey", operator.resolve(RECOVERY_KEY_FILE).toString());
        summary.put("recoveryKeyFingerprint", recoveryKey.fingerprint());
        System.out.println(CanonicalJson.encode(summary));
    }

    /** Reads and validates the setup file; credentials in the JDBC URL are refused. */
    static Settings read(Path file) throws IOException {
        // `InstallationFiles.read` is called with 65_536 as its second argument; the text must
        // parse as a JSON object.
        JsonNode root = CanonicalJson.object(InstallationFiles.read(file, 65_536));
        for (Iterator<String> names = root.fieldNames(); names.hasNext();) {
            String name = names.next();
            if (!FIELDS.contains(name)) {
                refuse("unknown field " + name);
            }
        }
        String jdbcUrl = text(root, "jdbcUrl");
        if (!jdbcUrl.startsWith("jdbc:postgresql://")) {
            refuse("jdbcUrl must be a jdbc:postgresql:// URL");
        }
        if (jdbcUrl.contains("password=") || jdbcUrl.contains("user=")) {
            refuse("jdbcUrl must not carry user or password parameters");
        }
        String user = text(root, "databaseUser");
        Path databasePasswordFile = Path.of(text(root, "databasePasswordFile"));
        // `NOFOLLOW_LINKS` makes a symbolic link to a password file fail this check even when its
        // target is a regular file.
        if (!Files.isRegularFile(databasePasswordFile, LinkOption.NOFOLLOW_LINKS)) {
            refuse("databasePasswordFile is not a regular file");
        }
        ObjectNode gateway = (ObjectNode) CanonicalJson.object("{}");
        // The gateway object carries only `http` and, when present, `health`; without `http` it
        // gets the `defaultHttp` listener.
        gateway.set("http", root.has("http") ? root.get("http") : defaultHttp());
        if (root.has("health")) {
            gateway.set("health", root.get("health"));
        }
        // `asText("admin")` falls back to `admin` when `administrator` or its `username` is
        // absent.
        String username = root.path("administrator").path("username").asText("admin");
        if (!username.matches("[A-Za-z0-9._@-]{1,64}")) {
            refuse("administrator.username must be 1 to 64 of A-Z a-z 0-9 . _ @ -");
        }
        // The username is lowercased only after the pattern check, so `Ops.Admin` is stored as
        // `ops.admin`.
        return new Settings(jdbcUrl, user, databasePasswordFile, gateway, username.toLowerCase(Locale.ROOT));
    }

    static ObjectNode defaultHttp() throws IOException {
        // Listens on all interfaces, port 8043, with TLS set to `selfSigned`.
        return (ObjectNode) CanonicalJson.object("{\"host\":\"0.0.0.0\",\"port\":8043,\"tls\":{\"selfSigned\":true}}");
    }

    /** The supplied web password, or a generated one when none is supplied. */
    static String webPassword(String supplied) {
        // A blank value such as three spaces is treated like an unset one and causes a password to
        // be generated.
        if (supplied != null && !supplied.isBlank()) {
            return supplied;
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // 16 random bytes encode to 22 URL-safe Base64 characters when padding is dropped (128
        // bits divided by 6 bits per character, rounded up).
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /** Refuses an existing HOME or operator directory: setup creates a new installation only. */
    private static void requireFresh(Path home, Path operator) throws IOException {
        if (Files.exists(home, LinkOption.NOFOLLOW_LINKS)) {
            invalid("HOME already exists; setup creates a new installation only");
        }
        if (Files.exists(operator, LinkOption.NOFOLLOW_LINKS)) {
            invalid("OPERATOR_DIR already exists; choose a new directory for the operator keys");
        }
        // Nesting in either direction is refused, for example `HOME=/srv/gw` with
        // `OPERATOR_DIR=/srv/gw/keys`.
        if (operator.startsWith(home) || home.startsWith(operator)) {
            invalid("OPERATOR_DIR and HOME must be separate directories");
        }
        if (!Files.isDirectory(home.getParent()) || !Files.isDirectory(operator.getParent())) {
            invalid("the parent directories of HOME and OPERATOR_DIR must exist");
        }
    }

    private static Map<String, String> identities() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // Three random UUIDs in a fixed insertion order; the same map feeds both `config.json` and
        // the summary.
        for (String name : List.of("installationId", "ownerId", "adminId")) {
            result.put(name, UUID.randomUUID().toString());
        }
        return result;
    }

    private static void initialize(Path home, Path operator, Settings settings, Map<String, String> identities,
            KeyPair owner, KeyPair administrator) throws IOException, GeneralSecurityException {
        // Staging lives inside the operator directory, so the owner private key is written only
        // beside operator material and never into `HOME` by this method.
        Path staging = operator.resolve(".setup");
        InstallationFiles.directory(staging);
        try {
            LinkedHashMap<String, Object> config = new LinkedHashMap<>();
            config.put("formatVersion", 1);
            config.putAll(identities);
            config.put("jdbcUrl", settings.jdbcUrl());
            config.put("databaseUser", settings.databaseUser());
            InstallationFiles.write(staging.resolve("config.json"),
                    CanonicalJson.encode(config).getBytes(StandardCharsets.UTF_8));
            InstallationFiles.write(staging.resolve("owner.pk8"), owner.getPrivate().getEncoded());
            InstallationFiles.write(staging.resolve("owner.der"), owner.getPublic().getEncoded());
            InstallationFiles.write(staging.resolve("admin.der"), administrator.getPublic().getEncoded());
            InstallationFiles.initialize(home, staging.resolve("config.json"), staging.resolve("owner.pk8"),
                    staging.resolve("owner.der"), staging.resolve("admin.der"), settings.databasePasswordFile());
        } finally {
            // The staging tree is deleted whether or not `InstallationFiles.initialize` succeeds,
            // so no staged private key outlives this call.
            PackageFiles.deleteTree(staging);
        }
    }

    /**
     * Opens the freshly initialized installation, activates the bundled modules and creates the web
     * administrator; fails when the modules did not reach the running state.
     */
    private static Set<String> activate(InstallationFiles files, KeyPair administrator, String username,
            String password) throws IOException, GeneralSecurityException {
        // `historyDefaults` is applied before the service is constructed.
        GatewayMain.historyDefaults(files);
        try (GatewayService service = new GatewayService(files, Clock.systemUTC())) {
            Set<String> ids = Set.of();
            Optional<BundledModules> modules = bundled();
            if (modules.isPresent()) {
                // The administrator private key is passed to the install step; the returned module
                // ids become the summary's `modules` list.
                ids = DevBootstrap.installBundled(service, modules.get(), administrator.getPrivate());
            }
            // The RUNNING state is required even when no bundled modules exist, in which case
            // `ids` stays empty.
            if (service.coordinator().state() != LiveActivationCoordinator.State.RUNNING) {
                LOG.log(System.Logger.Level.ERROR, "Setup activation failed: " + service.startupFailure());
                throw new Failure(Failure.Code.INDETERMINATE,
                        "The bundled modules did not activate; see the log and the module activation runbook");
            }
            // The web administrator is created only after activation has reached RUNNING.
            DevBootstrap.createAdministrator(service, administrator.getPrivate(), username, password);
            return ids;
        }
    }

    private static Optional<BundledModules> bundled() throws IOException {
        try {
            return BundledModules.forRun(false);
        } catch (IOException | RuntimeException ex) {
            // IO and unchecked exceptions pass through unchanged; any other checked exception from
            // `forRun` is wrapped in an IOException.
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Bundled modules could not be read", ex);
        }
    }

    private static String text(JsonNode root, String field) {
        // A missing field yields "" through `asText("")`, so absent and blank fields both get the
        // "is required" message.
        String value = root.path(field).asText("");
        if (value.isBlank()) {
            refuse(field + " is required");
        }
        return value;
    }

    private static void refuse(String message) {
        invalid("Setup file: " + message);
    }

    private static void invalid(String message) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
