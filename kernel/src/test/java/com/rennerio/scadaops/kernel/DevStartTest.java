package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dev start through the kernel's own path: DevBootstrap, provision, the HTTP server, then a
 * login and the status over HTTP. Needs the PostgreSQL 18 of tools/postgres18 on 127.0.0.1 at
 * SCADAOPS_PG18_PORT (default 55432); each run uses a database of its own.
 */
class DevStartTest {

    @TempDir Path parent;

    @Test
    void devHomeStartsServesLoginAndStatusAndStartsAgain() throws Exception {
        String server = "jdbc:postgresql://127.0.0.1:"
                + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        String database = "dev_start_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database);
        }
        Path home = parent.resolve("home");
        Map<String, String> env = Map.of(DevBootstrap.JDBC_URL, server + database);
        DevBootstrap.initialize(home, env);
        String installation = Files.readString(home.resolve("installation.json"));
        // dev on the same HOME keeps the installation.
        DevBootstrap.initialize(home, env);
        assertEquals(installation, Files.readString(home.resolve("installation.json")));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        try (GatewayService service = new GatewayService(files, Clock.systemUTC())) {
            WebBackend backend = WebBackend.of(service);
            Optional<String> password = DevBootstrap.ensureAdministrator(service, null);
            assertTrue(password.isPresent());
            assertEquals(Optional.empty(), DevBootstrap.ensureAdministrator(service, null));
            HttpServer http = new HttpServer(backend, HttpConfig.load(home, Map.of("SCADAOPS_HTTP_PORT", "0")));
            try {
                String base = "http://127.0.0.1:" + http.start() + "/api/v1";
                HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
                assertEquals(401, login(client, base, "not-the-password").statusCode());
                HttpResponse<String> login = login(client, base, password.get());
                assertEquals(200, login.statusCode());
                assertEquals("admin", CanonicalJson.object(login.body()).path("user").path("username").asText());
                HttpResponse<String> status = client.send(HttpRequest.newBuilder(URI.create(base + "/status")).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(200, status.statusCode());
                JsonNode body = CanonicalJson.object(status.body());
                assertEquals(GatewayVersion.HOST.toString(), body.path("version").asText());
                assertTrue(body.path("modules").isArray());
            } finally {
                http.close();
            }
        }
    }

    private static HttpResponse<String> login(HttpClient client, String base, String password) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + "/auth/login"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(CanonicalJson.encode(
                        Map.of("username", "admin", "password", password)))).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
