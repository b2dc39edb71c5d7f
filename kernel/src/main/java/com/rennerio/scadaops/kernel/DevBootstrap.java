/*
 * The development lifecycle behind `dev HOME` and the module steps of PilotSetup. initialize lays
 * down a new HOME the way PilotSetup does, with fresh ids and keys and the dev database settings,
 * and leaves an existing installation alone so dev can run again on the same HOME. installBundled
 * enrolls the bundled publisher, stages every selected package and activates them in one plan.
 * ensureAdministrator and createAdministrator create a web user with the protected Administrator
 * role.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Development installation, bundled-module activation and the web administrator. */
final class DevBootstrap {
    /**
     * The dev database: the settings the historian reads too, defaulting to the PostgreSQL 18 of
     * tools/postgres18 on loopback.
     */
    static final String JDBC_URL = "SCADAOPS_HISTORY_JDBC_URL";
    static final String USER = "SCADAOPS_HISTORY_USER";
    static final String PASSWORD = "SCADAOPS_HISTORY_PASSWORD";
    static final String DEFAULT_JDBC_URL = "jdbc:postgresql://127.0.0.1:55432/postgres";
    static final String ADMINISTRATOR = "admin";

    private DevBootstrap() {}

    /** Lays down a new development HOME; an existing installation is left as it is. */
    static void initialize(Path home, Map<String, String> env) throws IOException, GeneralSecurityException {
        home = home.toAbsolutePath().normalize();
        if (Files.exists(home.resolve("installation.json"))) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        KeyPair owner = generator.generateKeyPair();
        KeyPair administrator = generator.generateKeyPair();
        // Staged beside HOME, never inside it, and removed whatever happens.
        Path staging = Files.createTempDirectory(home.getParent(), ".dev-setup-",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        try {
            LinkedHashMap<String, Object> config = new LinkedHashMap<>();
            config.put("formatVersion", 1);
            for (String name : List.of("installationId", "ownerId", "adminId")) {
                config.put(name, UUID.randomUUID().toString());
            }
            config.put("jdbcUrl", env.getOrDefault(JDBC_URL, DEFAULT_JDBC_URL));
            config.put("databaseUser", env.getOrDefault(USER, "postgres"));
            InstallationFiles.write(staging.resolve("config.json"),
                    CanonicalJson.encode(config).getBytes(StandardCharsets.UTF_8));
            InstallationFiles.write(staging.resolve("owner.pk8"), owner.getPrivate().getEncoded());
            InstallationFiles.write(staging.resolve("owner.der"), owner.getPublic().getEncoded());
            InstallationFiles.write(staging.resolve("admin.der"), administrator.getPublic().getEncoded());
            InstallationFiles.write(staging.resolve("password"),
                    (PilotSetup.webPassword(env.get(PASSWORD)) + "\n").getBytes(StandardCharsets.UTF_8));
            InstallationFiles.initialize(home, staging.resolve("config.json"), staging.resolve("owner.pk8"),
                    staging.resolve("owner.der"), staging.resolve("admin.der"), staging.resolve("password"));
            // The dev administrator key stays with the installation, so `admin HOME` works.
            InstallationFiles.write(home.resolve("secrets/admin.pk8"), administrator.getPrivate().getEncoded());
        } finally {
            PackageFiles.deleteTree(staging);
        }
    }

    /** Installs and activates the bundled modules through a host service session. */
    static Set<String> installBundled(GatewayService service, BundledModules bundle)
            throws IOException, GeneralSecurityException {
        try (var session = hostSession(service, "dev-modules",
                Set.of("modules.install", "deployments.activate"))) {
            return installBundled(service, bundle, session);
        }
    }

    /** Installs and activates the bundled modules as the local administrator. */
    static Set<String> installBundled(GatewayService service, BundledModules bundle, PrivateKey admin)
            throws IOException, GeneralSecurityException {
        try (var session = GatewayService.login(service.authority, service.files().admin, admin)) {
            return installBundled(service, bundle, session);
        }
    }

    private static Set<String> installBundled(GatewayService service, BundledModules bundle,
            SessionAuthority.Session session) throws IOException, GeneralSecurityException {
        service.enrollBundledPublisher(bundle);
        Map<String, Digest> packages = new TreeMap<>();
        try (var call = bind(service, session)) {
            for (var selected : bundle.selection().values()) {
                service.stageUpload(call.invocation(), selected.file(), selected.digest());
                packages.put(selected.moduleId(), selected.digest());
            }
            var active = service.journal().active();
            Map<UUID, Digest> resources = active.map(a -> a.plan().resources()).orElse(Map.of());
            ActivationPlan plan = new ActivationPlan(resources, packages);
            // A second dev start finds the same selection running and leaves it so.
            if (active.isEmpty() || !active.get().plan().equals(plan)
                    || service.coordinator().state() != LiveActivationCoordinator.State.RUNNING) {
                service.coordinator().activate(call.invocation(), UUID.randomUUID(),
                        active.map(SqliteActivationJournal.Entry::operationId).orElse(null), plan);
            }
        }
        return packages.keySet();
    }

    /**
     * Ensures the web user {@code admin}; returns the password only when one was generated for a
     * new user.
     */
    static Optional<String> ensureAdministrator(GatewayService service, String supplied)
            throws GeneralSecurityException {
        if (service.users().byUsername(ADMINISTRATOR).isPresent()) {
            return Optional.empty();
        }
        String password = PilotSetup.webPassword(supplied);
        try (var session = hostSession(service, "dev-administrator", Set.of("users.edit"))) {
            create(service, session, ADMINISTRATOR, password);
        }
        return password.equals(supplied) ? Optional.empty() : Optional.of(password);
    }

    /** Creates a web administrator as the local administrator. */
    static void createAdministrator(GatewayService service, PrivateKey admin, String user, String password)
            throws GeneralSecurityException {
        try (var session = GatewayService.login(service.authority, service.files().admin, admin)) {
            create(service, session, user, password);
        }
    }

    private static void create(GatewayService service, SessionAuthority.Session session, String user,
            String password) {
        Roles.Role administrator = service.access().ensureStarterRoles();
        try (var call = bind(service, session)) {
            service.createUser(call.invocation(), user, user,
                    List.of(new Roles.Assignment(administrator.id(), Set.of())), password);
        }
    }

    private static SessionAuthority.Session hostSession(GatewayService service, String name,
            Set<String> actions) {
        Set<IdentityDirectory.Grant> grants = new HashSet<>();
        for (String action : actions) {
            grants.add(new IdentityDirectory.Grant("com.rennerio.scadaops.gateway",
                    new NamespacedId("com.rennerio.scadaops/" + action), Set.of(), true));
        }
        var principal = service.principals().ensure(service.principals().serviceId(name), Set.copyOf(grants));
        return service.authority.hostSession(principal.id());
    }

    private static SessionAuthority.Call bind(GatewayService service, SessionAuthority.Session session) {
        return session.bind(UUID.randomUUID(), service.clock().instant().plusSeconds(600), () -> false);
    }
}
