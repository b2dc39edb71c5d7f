package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.DriverManager;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installed-distribution commands through GatewayMain's own classes: initialize and provision,
 * setup, admin over the socket, secrets, and the distribution check. All but the last need the
 * PostgreSQL 18 of tools/postgres18 on 127.0.0.1 at SCADAOPS_PG18_PORT (default 55432); each
 * test makes a database of its own.
 */
class DistributionCommandsTest {

    @TempDir Path dir;

    static String database() throws Exception {
        String server = "jdbc:postgresql://127.0.0.1:"
                + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        String name = "kdist_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + name);
        }
        return server + name;
    }

    /** A development HOME on a database of its own, provisioned. */
    static InstallationFiles provisioned(Path home) throws Exception {
        DevBootstrap.initialize(home, Map.of(DevBootstrap.JDBC_URL, database()));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        return files;
    }

    @Test
    void initializeRefusesAMismatchedOwnerKeyThenInitializesAndProvisions() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        KeyPair owner = generator.generateKeyPair();
        KeyPair admin = generator.generateKeyPair();
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("formatVersion", 1);
        for (String id : new String[] {"installationId", "ownerId", "adminId"}) {
            config.put(id, UUID.randomUUID().toString());
        }
        config.put("jdbcUrl", database());
        config.put("databaseUser", "postgres");
        Files.writeString(dir.resolve("config.json"), CanonicalJson.encode(config));
        Files.write(dir.resolve("owner.pk8"), owner.getPrivate().getEncoded());
        Files.write(dir.resolve("owner.der"), owner.getPublic().getEncoded());
        Files.write(dir.resolve("admin.der"), admin.getPublic().getEncoded());
        Files.writeString(dir.resolve("password"), "pw\n");
        Path home = dir.resolve("home");
        assertThrows(GeneralSecurityException.class, () -> InstallationFiles.initialize(home,
                dir.resolve("config.json"), dir.resolve("owner.pk8"), dir.resolve("admin.der"),
                dir.resolve("admin.der"), dir.resolve("password")));
        assertFalse(Files.exists(home));
        InstallationFiles.initialize(home, dir.resolve("config.json"), dir.resolve("owner.pk8"),
                dir.resolve("owner.der"), dir.resolve("admin.der"), dir.resolve("password"));
        InstallationFiles files = InstallationFiles.open(home);
        assertEquals(config.get("ownerId"), files.owner.toString());
        GatewayService.provision(files);
        GatewayService.provision(files);
    }

    @Test
    void setupLaysDownHomeAndOperatorKeysAndRefusesAnExistingHome() throws Exception {
        Files.writeString(dir.resolve("db.password"), "pw\n");
        Path setup = dir.resolve("setup.json");
        Files.writeString(setup, CanonicalJson.encode(Map.of("jdbcUrl", database(), "databaseUser", "postgres",
                "databasePasswordFile", dir.resolve("db.password").toString(),
                "http", Map.of("host", "127.0.0.1", "port", 0))));
        Path home = dir.resolve("home");
        Path operator = dir.resolve("operator");
        // Run from class directories, setup gets through provisioning and the recovery key and
        // stops at the bundled modules, which only an installed distribution has.
        Failure outside = assertThrows(Failure.class, () -> PilotSetup.command(home, setup, operator));
        assertEquals(Failure.Code.UNSUPPORTED, outside.code());
        InstallationFiles files = InstallationFiles.open(home);
        assertEquals("127.0.0.1", CanonicalJson.object(Files.readString(home.resolve("gateway.json")))
                .path("http").path("host").asText());
        KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(operator.resolve("admin.pk8"))));
        assertTrue(Files.readString(operator.resolve(PilotSetup.RECOVERY_KEY_FILE))
                .contains("Installation: " + files.installation));
        Failure again = assertThrows(Failure.class, () -> PilotSetup.command(home, setup, dir.resolve("other")));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, again.code());
    }

    @Test
    void adminAnswersASignedRequestAndRefusesAnotherKey() throws Exception {
        Path home = dir.resolve("home");
        InstallationFiles files = provisioned(home);
        PrivateKey admin = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(home.resolve("secrets/admin.pk8"))));
        Path socket = home.resolve("admin.sock");
        try (GatewayService service = new GatewayService(files, Clock.systemUTC());
                LocalAdministration server = new LocalAdministration(service, socket)) {
            Thread serving = Thread.ofPlatform().start(() -> {
                try {
                    server.serve();
                } catch (IOException ignored) {
                    // closed below
                }
            });
            JsonNode status = CanonicalJson.object(LocalAdministration.request(socket, files.installation,
                    files.admin, admin, "{\"action\":\"status\"}"));
            assertTrue(status.path("ok").asBoolean());
            assertEquals(files.installation.toString(), status.path("result").path("installationId").asText());
            JsonNode refused = CanonicalJson.object(LocalAdministration.request(socket, files.installation,
                    files.admin, files.privateKey, "{\"action\":\"status\"}"));
            assertEquals("PERMISSION_DENIED", refused.path("code").asText());
            JsonNode stop = CanonicalJson.object(LocalAdministration.request(socket, files.installation,
                    files.admin, admin, "{\"action\":\"stop\",\"operationId\":\"" + UUID.randomUUID() + "\"}"));
            assertEquals("STOPPED", stop.path("result").path("state").asText());
            serving.join(10_000);
            assertFalse(serving.isAlive());
        }
    }

    @Test
    void secretsRecoverTheKeyOnlyWithTheCurrentRecoveryKey() throws Exception {
        Path home = dir.resolve("home");
        provisioned(home);
        assertEquals("file", secrets("status", home.toString()).path("protector").asText());
        secrets("recovery-key", home.toString(), dir.resolve("old.txt").toString());
        secrets("recovery-key", home.toString(), dir.resolve("new.txt").toString(), "--replace");
        assertEquals("ROTATED", secrets("rotate", home.toString()).path("state").asText());
        byte[] key = Files.readAllBytes(home.resolve("secrets/secrets.key"));
        Files.delete(home.resolve("secrets/secrets.key"));
        assertThrows(IOException.class, () -> secrets("status", home.toString()));
        IOException replaced = assertThrows(IOException.class,
                () -> secrets("recover", home.toString(), dir.resolve("old.txt").toString()));
        assertTrue(replaced.getMessage().contains("does not open"));
        assertEquals("RECOVERED", secrets("recover", home.toString(), dir.resolve("new.txt").toString())
                .path("state").asText());
        assertTrue(java.util.Arrays.equals(key, Files.readAllBytes(home.resolve("secrets/secrets.key"))));
    }

    private static JsonNode secrets(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, SecretsKeyCli.run(args, Map.of(), new ByteArrayInputStream(new byte[0]),
                new PrintStream(out, true, StandardCharsets.UTF_8)));
        return CanonicalJson.object(out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void distributionIntegrityRefusesAChangedByteAndAnExtraFile() throws Exception {
        Path root = dir.resolve("scadaops");
        for (String file : new String[] {"lib/gateway-kernel-0.1.16.jar", "bin/scadaops", "workers/linux/w",
                "modules/publisher.der"}) {
            Files.createDirectories(root.resolve(file).getParent());
            Files.writeString(root.resolve(file), file);
        }
        Map<String, String> declared = new LinkedHashMap<>();
        try (var files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                declared.put(root.relativize(file).toString(), PackageFiles.digest(file).hex());
            }
        }
        Files.writeString(root.resolve("release.json"),
                CanonicalJson.encode(Map.of("hostVersion", "0.1.16", "files", declared)));
        DistributionIntegrity.verify(root, "0.1.16");
        assertThrows(IOException.class, () -> DistributionIntegrity.verify(root, "0.1.17"));
        Files.writeString(root.resolve("workers/extra"), "x");
        assertThrows(IOException.class, () -> DistributionIntegrity.verify(root, "0.1.16"));
        Files.delete(root.resolve("workers/extra"));
        Files.writeString(root.resolve("lib/gateway-kernel-0.1.16.jar"), "lib/gateway-kernel-0.1.16.ja_");
        assertThrows(IOException.class, () -> DistributionIntegrity.verify(root, "0.1.16"));
    }
}
