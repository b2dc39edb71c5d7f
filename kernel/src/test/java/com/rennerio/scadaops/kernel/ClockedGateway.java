package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;

/**
 * A dev gateway joined as GatewayMain dev joins it (DevBootstrap, provision, GatewayService,
 * WebBackend, the HTTP server) on a database of its own of the PostgreSQL 18 at SCADAOPS_PG18_PORT
 * (default 55432), whose clock the tests move forward, with calls to its API as several callers:
 * cookie sessions, API keys and display sessions.
 */
final class ClockedGateway implements AutoCloseable {

    static final String PASSWORD = "Admin-password-1";
    static final ObjectMapper JSON = new ObjectMapper();

    /** The wall clock plus an offset the tests add to. */
    static final class MovingClock extends Clock {
        volatile Duration offset = Duration.ZERO;
        void advance(Duration by) { offset = offset.plus(by); }
        @Override public Instant instant() { return Instant.now().plus(offset); }
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
    }

    /** A caller: a session cookie with its CSRF token, or an API key. */
    record Caller(String cookie, String csrf, String key) {
        static Caller key(String key) { return new Caller(null, null, key); }
    }

    record Reply(int status, JsonNode json, HttpResponse<byte[]> http) { }

    final MovingClock clock = new MovingClock();
    final Path home;
    final GatewayService service;
    final WebBackend backend;
    final String base;
    private final HttpServer server;
    private final HttpClient client = HttpClient.newHttpClient();

    /** A gateway with its HOME in a new folder DIR/home. */
    ClockedGateway(Path dir) throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        String database = "clocked_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(url + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database);
        }
        home = Files.createDirectories(dir).resolve("home");
        DevBootstrap.initialize(home, Map.of(DevBootstrap.JDBC_URL, url + database));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        service = new GatewayService(files, clock);
        backend = WebBackend.of(service);
        DevBootstrap.ensureAdministrator(service, PASSWORD);
        server = new HttpServer(backend, HttpConfig.load(home, Map.of("SCADAOPS_HTTP_PORT", "0")));
        base = "http://127.0.0.1:" + server.start();
    }

    Reply login(String username, String password) throws Exception {
        return call(null, "POST", "/auth/login", Map.of("username", username, "password", password));
    }

    /** Keeps the session cookie and CSRF token of an accepted sign-in (login or display). */
    static Caller session(Reply reply) {
        if (reply.status() != 200) throw new AssertionError("no session: " + reply.json());
        String cookie = reply.http().headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        return new Caller(cookie, reply.json().path("csrfToken").asText(), null);
    }

    Caller admin() throws Exception {
        return session(login("admin", PASSWORD));
    }

    /** One call under /api/v1; a body is JSON (a Map, or text) or raw bytes. */
    Reply call(Caller caller, String method, String path, Object body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/v1" + path));
        if (caller != null && caller.key() != null) request.header("Authorization", "Bearer " + caller.key());
        if (caller != null && caller.cookie() != null) {
            request.header("Cookie", caller.cookie()).header("X-SCADAOps-CSRF", caller.csrf());
        }
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] raw ? raw
                : (body instanceof String text ? text : JSON.writeValueAsString(body)).getBytes();
        request.header("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
        request.method(method, HttpRequest.BodyPublishers.ofByteArray(bytes));
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        String type = response.headers().firstValue("Content-Type").orElse("");
        JsonNode json = type.startsWith("application/json") && response.body().length > 0
                ? JSON.readTree(response.body()) : JSON.missingNode();
        return new Reply(response.statusCode(), json, response);
    }

    /** Installs and activates the module packages of a folder, as dev installs them. */
    void install(Path modules) throws Exception {
        DevBootstrap.installBundled(service, BundledModules.load(modules).orElseThrow());
    }

    @Override
    public void close() throws Exception {
        server.close();
        service.close();
    }
}
