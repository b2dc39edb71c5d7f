package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.sql.DriverManager;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licensing routes of a dev gateway over HTTP: the website licence (no licence server, no key
 * that passes), issuers, grants and policy, and trust, with issuer keys made here. Needs the
 * PostgreSQL 18 of scripts/postgres18 on 127.0.0.1 at SCADAOPS_PG18_PORT (default 55432); the run
 * uses a database of its own.
 */
class EntitlementRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    @TempDir static Path parent;
    private static GatewayService service;
    private static HttpServer http;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        String server = "jdbc:postgresql://127.0.0.1:"
                + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        String database = "entitlements_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database);
        }
        Path home = parent.resolve("home");
        DevBootstrap.initialize(home, Map.of(DevBootstrap.JDBC_URL, server + database));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        service = new GatewayService(files, Clock.systemUTC());
        WebBackend backend = WebBackend.of(service);
        String password = DevBootstrap.ensureAdministrator(service, null).orElseThrow();
        http = new HttpServer(backend, HttpConfig.load(home, Map.of("SCADAOPS_HTTP_PORT", "0")));
        base = "http://127.0.0.1:" + http.start() + "/api/v1";
        csrf = json(send("POST", "/auth/login", CanonicalJson.encode(Map.of("username", "admin", "password", password))))
                .path("csrfToken").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        http.close();
        service.close();
    }

    @Test
    void websiteLicenceStaysUnlicensedAndRefusesACertificateOfAnUntrustedKey() throws Exception {
        HttpResponse<String> status = send("GET", "/entitlements/website", null);
        assertEquals("unlicensed", json(status).path("state").asText());
        assertEquals("no-store", status.headers().firstValue("Cache-Control").orElse(""));
        JsonNode request = json(send("POST", "/entitlements/website/request", null));
        assertEquals("rennerio-offline-request", request.path("type").asText());
        // An answer to the pending request whose certificate is signed with a key made here.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String header = b64(JSON.createObjectNode().put("alg", "Ed25519").put("typ", "examplevendor-license+jws")
                .put("kid", "made-here").toString().getBytes(StandardCharsets.UTF_8));
        String payload = b64(JSON.createObjectNode().put("formatVersion", 1).put("kind", "perpetual")
                .toString().getBytes(StandardCharsets.UTF_8));
        String certificate = header + "." + payload + "." + b64(sign(keys, header + "." + payload));
        ObjectNode answer = JSON.createObjectNode().put("formatVersion", 1).put("type", "rennerio-license-response")
                .put("requestId", request.path("requestId").asText()).put("issuer", request.path("issuer").asText())
                .put("productId", "scadaops").put("activationId", "activation-1").put("certificateSerial", "serial-1")
                .put("certificate", certificate);
        assertEquals(400, send("POST", "/entitlements/website/import", answer.toString()).statusCode());
        JsonNode check = json(send("POST", "/entitlements/website/check", null));
        assertEquals("unlicensed", check.path("state").asText());
        assertEquals("not-configured", check.path("check").asText());
    }

    @Test
    void issuersGrantsAndPolicyAreManagedOverHttp() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        assertEquals(400, send("POST", "/entitlements/issuers", issuer("bad id!", keys)).statusCode());
        assertEquals(201, send("POST", "/entitlements/issuers", issuer("grants-issuer", keys)).statusCode());
        String gateway = json(send("GET", "/entitlements", null)).path("gatewayId").asText();
        ObjectNode grant = JSON.createObjectNode().put("grantId", UUID.randomUUID().toString())
                .put("issuer", "grants-issuer").put("subject", gateway).put("product", "meter")
                .put("notBefore", "2026-01-01T00:00:00Z").put("expiresAt", "2099-01-01T00:00:00Z");
        grant.putArray("capabilities").add("com.example.meter/export");
        ObjectNode forged = document(grant, keys);
        ((ObjectNode) forged.get("payload")).put("subject", "*");
        HttpResponse<String> refused = send("POST", "/entitlements/grants", forged.toString());
        assertEquals("INVALID_SIGNATURE", json(refused).path("status").asText());
        HttpResponse<String> installed = send("POST", "/entitlements/grants", document(grant, keys).toString());
        assertEquals(201, installed.statusCode());
        assertEquals("VALID", json(installed).path("status").asText());
        // The verified document replaced the forged one under the same grant id.
        JsonNode listed = json(send("GET", "/entitlements", null)).path("grants");
        assertEquals(1, listed.size());
        assertEquals("VALID", listed.get(0).path("status").asText());
        String path = "/entitlements/grants/" + json(refused).path("grantId").asText();
        assertEquals(204, send("DELETE", path, null).statusCode());
        assertEquals(404, send("DELETE", path, null).statusCode());
        assertEquals(400, send("PUT", "/entitlements/policy",
                "{\"noProvider\":\"RESTRICT_PROTECTED\",\"evaluationDays\":400}").statusCode());
        assertEquals("RESTRICT_PROTECTED", json(send("PUT", "/entitlements/policy",
                "{\"noProvider\":\"RESTRICT_PROTECTED\",\"evaluationDays\":30}")).path("noProvider").asText());
        assertTrue(json(send("GET", "/entitlements/evaluations", null)).isArray());
        assertTrue(json(send("GET", "/entitlements/modules", null)).isArray());
    }

    @Test
    void catalogsAClockRollbackAndACatalogSource() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        send("POST", "/entitlements/issuers", issuer("trust-issuer", keys));
        assertEquals(409, send("POST", "/entitlements/trust/clock", "{\"reason\":\"none\"}").statusCode());
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JsonNode imported = json(send("POST", "/entitlements/catalog", catalog(keys, 2, now).toString()));
        assertEquals(2, imported.path("catalogs").get(0).path("sequence").asInt());
        assertEquals(409, send("POST", "/entitlements/catalog", catalog(keys, 1, now).toString()).statusCode());
        // A catalog issued ahead of the gateway clock raises the mark: a rollback is suspected.
        JsonNode ahead = json(send("POST", "/entitlements/catalog",
                catalog(keys, 3, now.plus(1, ChronoUnit.DAYS)).toString()));
        assertTrue(ahead.path("clockRollbackSuspected").asBoolean());
        JsonNode acknowledged = json(send("POST", "/entitlements/trust/clock", "{\"reason\":\"checked\"}"));
        assertFalse(acknowledged.path("clockRollbackSuspected").asBoolean());
        assertEquals("admin", acknowledged.path("clockAcknowledgement").path("by").asText());

        byte[] feed = catalog(keys, 4, now).toString().getBytes(StandardCharsets.UTF_8);
        var files = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/catalog.json", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        files.start();
        try {
            String path = "/entitlements/catalog-sources/trust-issuer";
            assertEquals(400, send("PUT", path, "{\"url\":\"ftp://127.0.0.1/catalog.json\"}").statusCode());
            send("PUT", path, "{\"url\":\"http://127.0.0.1:" + files.getAddress().getPort()
                    + "/catalog.json\",\"timeoutSeconds\":5,\"intervalMinutes\":60}");
            JsonNode fetched = json(send("POST", path + "/fetch", null));
            assertEquals(4, fetched.path("lastSequence").asInt(), fetched.toString());
            assertTrue(fetched.path("lastError").isNull());
        } finally {
            files.stop(0);
        }
    }

    private static String issuer(String id, KeyPair keys) {
        return JSON.createObjectNode().put("id", id).put("name", id)
                .put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).toString();
    }

    private static ObjectNode catalog(KeyPair keys, int sequence, Instant issuedAt) throws Exception {
        ObjectNode payload = JSON.createObjectNode().put("issuer", "trust-issuer").put("sequence", sequence)
                .put("issuedAt", issuedAt.toString()).put("nextUpdateBefore", issuedAt.plus(30, ChronoUnit.DAYS).toString());
        payload.putArray("revokedGrants");
        return document(payload, keys);
    }

    /** A signed document: the payload and its Ed25519 signature over the canonical payload. */
    private static ObjectNode document(ObjectNode payload, KeyPair keys) throws Exception {
        ObjectNode document = JSON.createObjectNode().put("issuer", payload.path("issuer").asText());
        document.set("payload", payload.deepCopy());
        document.put("signature", Base64.getEncoder().encodeToString(sign(keys,
                CanonicalJson.canonicalObject(payload.toString()))));
        return document;
    }

    private static byte[] sign(KeyPair keys, String text) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return signer.sign();
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .header("X-SCADAOps-CSRF", csrf == null ? "" : csrf)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
