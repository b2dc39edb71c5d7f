/*
 * Starts one dev gateway in a temporary home for the whole class and signs an admin session into
 * it once, so every test shares the same gateway state: health settings, logger levels, the
 * secrets key, backups and stored releases persist from one test to the next. Each test drives the
 * gateway's HTTP API through the `Client` helper, which adds the `/api/v1` prefix, the session
 * cookie and the CSRF header. The TLS test starts a second `HttpServer` with self-signed TLS on
 * the same backend and home, then compares certificate fingerprints taken from fresh handshakes.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.http.GatewayTls;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.ops.ReleaseTrust;
import com.rennerio.scadaops.sdk.Failure;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway's own operations over HTTP on a dev gateway: health, system, support, the secrets
 * key, local backups, desktop releases and the listener's TLS.
 */
class GatewayOperationsTest {

    /**
     * Shared by all tests: it holds the gateway home plus the files that later tests write next to
     * it (`release/lib`, `other.p12`).
     */
    @TempDir static Path parent;
    static DevGateway gateway;
    /**
     * Created after the gateway starts, because signing in needs `gateway.base`; its
     * `CookieManager` keeps the session cookie that later requests depend on.
     */
    static Client admin;

    @BeforeAll
    static void start() throws Exception {
        gateway = DevGateway.start(parent.resolve("home"));
        admin = new Client(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), gateway.base, gateway.password);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    @Test
    void healthSystemAndSupport() throws Exception {
        assertEquals("database.configuration", admin.json("GET", "/health/services", null).path("services").path(0).path("id").asText());
        // A warning threshold above the exhausted threshold (97 over 95) is refused with 400,
        // while 70 under 90 is accepted and echoed back.
        assertEquals(400, admin.send("PUT", "/health/settings", Map.of("warningPercent", 97, "exhaustedPercent", 95)).statusCode());
        assertEquals(70, admin.json("PUT", "/health/settings", Map.of("warningPercent", 70, "exhaustedPercent", 90))
                .path("warningPercent").asInt());
        assertEquals(GatewayVersion.HOST.toString(), admin.json("GET", "/system/info", null).path("version").asText());
        assertTrue(admin.json("GET", "/system/metrics", null).path("samples").isArray());
        assertTrue(admin.json("GET", "/system/logs", null).path("entries").isArray());
        assertTrue(admin.json("GET", "/system/threads", null).path("threads").size() > 0);
        // An unknown level name is refused, while a known one such as FINE is reported back as the
        // logger's effective level.
        assertEquals(400, admin.send("POST", "/system/loggers", Map.of("logger", "com.rennerio.scadaops", "level", "LOUD")).statusCode());
        assertEquals("FINE", admin.json("POST", "/system/loggers", Map.of("logger", "com.rennerio.scadaops", "level", "FINE"))
                .path("effective").asText());

        // Each check names a runbook that the gateway ships.
        JsonNode checks = admin.json("GET", "/system/health", null).path("checks");
        assertTrue(checks.size() > 0);
        for (JsonNode check : checks) {
            // Checks whose runbook is null are skipped; for the rest, the runbook's `checks` JSON
            // text must contain the check id, which is a substring test rather than an exact
            // match.
            if (!check.path("runbook").isNull()) {
                assertTrue(admin.json("GET", "/system/runbooks/" + check.path("runbook").asText(), null)
                        .path("checks").toString().contains(check.path("id").asText()), check::toString);
            }
        }
        // An exact count, so adding or removing a shipped runbook changes this assertion.
        assertEquals(8, admin.json("GET", "/system/runbooks", null).size());
        assertEquals(404, admin.send("GET", "/system/runbooks/nothing", null).statusCode());
        HttpResponse<byte[]> bundle = admin.send("POST", "/system/support-bundle", Map.of());
        assertEquals(200, bundle.statusCode());
        // Only proves the body is a readable zip with at least one entry; the entries themselves
        // are not checked.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bundle.body()))) {
            assertTrue(zip.getNextEntry() != null);
        }
        // Reads the metadata of the bundle that was just generated, so this depends on the POST
        // above.
        assertEquals("scadaops-support-bundle-1", admin.json("GET", "/system/support-bundle/last", null).path("format").asText());
        assertTrue(admin.json("POST", "/support/actions/health.reevaluate", Map.of("check", "database.configuration"))
                .path("succeeded").asBoolean());
        // An action for a check it does not serve, and a recovery with nothing blocked.
        assertEquals(400, admin.send("POST", "/support/actions/activation.recover", Map.of("check", "disk.home")).statusCode());
        assertEquals(409, admin.send("POST", "/system/activation/recover", Map.of()).statusCode());
    }

    @Test
    void securityReportKeepsAWebhookTokenOut() {
        JsonNode hook = CanonicalJson.object("{\"name\":\"ops\",\"channel\":\"WEBHOOK\","
                + "\"url\":\"http://hooks.example/alarm?token=s3cret\"}");
        // The lambda plays the settings store: it is given a record type and a visit callback, and
        // it offers the webhook profile under a random id only when asked for `SMTP_PROFILE`
        // records.
        String report = new SecurityPosture((type, visit) -> {
            if (type.equals(SecurityPosture.SMTP_PROFILE)) visit.accept(java.util.UUID.randomUUID(), hook);
        }, Instant.now()).build(new SecurityPosture.HttpListener("127.0.0.1", 8088, false, false, List.of(), null), null)
                .toString();
        // The report must still name the webhook's host and path but must drop the token value
        // from its query.
        assertTrue(report.contains("hooks.example/alarm"), report);
        assertFalse(report.contains("s3cret"), report);
    }

    @Test
    void secretsKeyRotatesAndKeepsOneRecoveryKey() throws Exception {
        long generation = admin.json("GET", "/system/secrets-key", null).path("generation").asLong();
        // The generation is read first so the rotation can be checked as exactly one more,
        // whatever earlier tests have done.
        assertEquals(generation + 1, admin.json("POST", "/system/secrets-key/rotate", Map.of()).path("generation").asLong());
        // A request carrying `replace` as the string "true" is refused with 400.
        assertEquals(400, admin.send("POST", "/system/secrets-key/recovery-key", Map.of("replace", "true")).statusCode());
        String fingerprint = admin.json("POST", "/system/secrets-key/recovery-key", Map.of()).path("fingerprint").asText();
        // A second creation is refused with 409 once a recovery key exists, and the status still
        // shows the first key's fingerprint.
        assertEquals(409, admin.send("POST", "/system/secrets-key/recovery-key", Map.of()).statusCode());
        assertEquals(fingerprint, admin.json("GET", "/system/secrets-key", null).path("recoveryKey").path("fingerprint").asText());
    }

    @Test
    void backupsAreTakenMovedPlannedAndRestored() throws Exception {
        // An expression the gateway cannot read ("every tuesday") makes the whole settings update
        // fail with 400.
        assertEquals(400, admin.send("PUT", "/backups/settings", Map.of("schedule",
                Map.of("enabled", true, "expression", "every tuesday", "zone", "UTC"))).statusCode());
        // The passphrase set here is the one the restore plan and the restore below must repeat.
        admin.json("PUT", "/backups/settings", Map.of("keep", 5, "passphrase", "correct horse battery staple"));
        HttpResponse<byte[]> taken = admin.send("POST", "/backups", Map.of("note", "  manual  "));
        assertEquals(201, taken.statusCode());
        String id = WireJson.MAPPER.readTree(taken.body()).path("backupId").asText();
        HttpResponse<byte[]> download = admin.send("GET", "/backups/" + id + "/download", null);
        assertEquals(200, download.statusCode());
        // Reading the whole stream throws if the download is not valid gzip, which is the entire
        // check.
        new GZIPInputStream(new java.io.ByteArrayInputStream(download.body())).readAllBytes();

        // A wrong passphrase still returns 200 (`json` asserts it), but the plan comes back
        // disallowed with a `PASSPHRASE` refusal as its first entry.
        JsonNode wrong = admin.json("POST", "/backups/" + id + "/restore/plan", Map.of("passphrase", "wrong"));
        assertFalse(wrong.path("allowed").asBoolean());
        assertEquals("PASSPHRASE", wrong.path("refusals").path(0).path("code").asText());
        String plan = admin.json("POST", "/backups/" + id + "/restore/plan", Map.of("passphrase", "correct horse battery staple"))
                .path("planDigest").asText();
        // A digest that does not match the computed plan is refused with 409 before anything is
        // restored.
        assertEquals(409, admin.send("POST", "/backups/" + id + "/restore", Map.of("planDigest", "00")).statusCode());
        assertEquals("RESTORED", admin.json("POST", "/backups/" + id + "/restore",
                Map.of("planDigest", plan, "passphrase", "correct horse battery staple")).path("state").asText());

        // The downloaded bytes are re-uploaded after deletion, so the upload path accepts a file
        // this gateway produced; three arbitrary bytes get 400.
        assertEquals(204, admin.send("DELETE", "/backups/" + id, null).statusCode());
        assertEquals(201, admin.upload("/backups/upload", "backup.json.gz", download.body()).statusCode());
        assertEquals(400, admin.upload("/backups/upload", "junk.json.gz", new byte[] {1, 2, 3}).statusCode());
        // Compared as at least two rather than an exact number.
        assertTrue(admin.json("GET", "/backups", null).path("backups").size() >= 2);
    }

    @Test
    void desktopReleasesAreStoredServedAndTheirManifestsChecked() throws Exception {
        // A fresh Ed25519 key is made on each run, so the signature and key id differ every time.
        var key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] manifest = "{\"version\":\"1.2.0\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals(201, admin.put("/desktop/releases/latest.json", manifest).statusCode());
        // The detached signature covers exactly the manifest bytes stored above, under the
        // `ReleaseTrust.FEED` purpose.
        assertEquals(201, admin.put("/desktop/releases/latest.json.sig",
                ReleaseTrust.signDetached(key.getPrivate(), key.getPublic(), ReleaseTrust.FEED, manifest)).statusCode());
        // The name contains a space; `put` sends it as `%20`.
        assertEquals(201, admin.put("/desktop/releases/Setup 1.2.0.exe", new byte[] {7}).statusCode());
        // A name starting with ".." is refused with 400.
        assertEquals(400, admin.put("/desktop/releases/..hidden", new byte[] {7}).statusCode());
        // A dev gateway pins no release trust: its manifests are listed as a development run.
        JsonNode list = admin.json("GET", "/desktop/releases", null);
        // The three files stored above: the manifest, its signature and the installer.
        assertEquals(3, list.size());
        // `findParent` returns the first listed entry that has a `signature` field, which is taken
        // to be the manifest's.
        assertEquals("development run", list.findParent("signature").path("signature").asText());
        // A bare client with no session cookie or CSRF header still gets the manifest body, so
        // manifests are served without signing in.
        HttpResponse<String> open = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(gateway.base + "/api/v1/desktop/releases/latest.json")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("{\"version\":\"1.2.0\"}", open.body());

        // What a distribution's pinned trust decides, for this key and for a manifest changed after signing.
        Path root = Files.createDirectories(parent.resolve("release/lib"));
        byte[] der = key.getPublic().getEncoded();
        // Pins one key: its id is derived from the DER public key, and the same DER is stored
        // Base64-encoded.
        Files.writeString(root.resolve("release-keys.json"), CanonicalJson.encode(Map.of("formatVersion", 1, "keys", List.of(
                Map.of("keyId", ReleaseTrust.keyId(der),
                        "publicKey", Base64.getEncoder().encodeToString(der))))));
        ReleaseTrust trust = ReleaseTrust.load(root.getParent());
        // With the key pinned, verifying the signed manifest returns a non-blank result.
        assertFalse(gateway.backend.desktopReleases().verifyManifest("latest.json", trust).isBlank());
        // The manifest is overwritten without a new signature, so the stored signature no longer
        // matches and verification throws `Failure`.
        admin.put("/desktop/releases/latest.json", "{\"version\":\"6.6.6\"}".getBytes(StandardCharsets.UTF_8));
        assertThrows(Failure.class, () -> gateway.backend.desktopReleases().verifyManifest("latest.json", trust));

        // The first delete returns 204 and a repeat returns 404, so deletion of a missing release
        // is reported rather than ignored.
        assertEquals(204, admin.send("DELETE", "/desktop/releases/Setup%201.2.0.exe", null).statusCode());
        assertEquals(404, admin.send("DELETE", "/desktop/releases/Setup%201.2.0.exe", null).statusCode());
    }

    @Test
    void listenerCertificateIsGeneratedImportedRolledBackAndServed() throws Exception {
        // The TLS server shares the running gateway's home, so its certificate state is the
        // gateway's own.
        Path home = gateway.service.files().home;
        // Port "0" lets the system pick a free port; `start` returns the port actually bound.
        HttpServer tls = new HttpServer(gateway.backend, HttpConfig.load(home,
                Map.of("SCADAOPS_HTTP_PORT", "0", "SCADAOPS_HTTP_TLS", "self-signed")));
        try {
            int port = tls.start();
            String base = "https://127.0.0.1:" + port;
            // The context accepts any server certificate, so a self-signed one connects; each
            // assertion compares SHA-256 fingerprints instead.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new javax.net.ssl.TrustManager[] {new AnyCertificate()}, null);
            Client https = new Client(HttpClient.newBuilder().sslContext(context).cookieHandler(new CookieManager()).build(),
                    base, gateway.password);
            assertTrue(https.json("GET", "/system/tls", null).path("enabled").asBoolean());
            // The same request over the plain listener gets 409, while the HTTPS session below is
            // allowed to change the certificate.
            assertEquals(409, admin.send("POST", "/system/tls/certificate", Map.of("generate", true)).statusCode());

            String generated = https.json("POST", "/system/tls/certificate", Map.of("generate", true))
                    .path("certificate").path("sha256").asText();
            // A new handshake must present exactly the certificate the generate call reported.
            assertEquals(generated, served(context, port));
            // PEM whose key is not the certificate's, then a PKCS12 store for a name this listener is not.
            GatewayTls.Material other = GatewayTls.generate(List.of("plant.example"), Instant.now());
            GatewayTls.Material local = GatewayTls.generate(List.of("127.0.0.1"), Instant.now());
            // The certificate comes from `local` but the private key from `other`, so the pair is
            // refused with 400.
            assertEquals(400, https.send("POST", "/system/tls/certificate", Map.of("certificatePem", pem("CERTIFICATE",
                    local.chain().get(0).getEncoded()), "privateKeyPem", pem("PRIVATE KEY", other.key().getEncoded()))).statusCode());
            Path store = parent.resolve("other.p12");
            GatewayTls.write(store, "pw".toCharArray(), other);
            JsonNode imported = https.json("POST", "/system/tls/certificate", Map.of("pkcs12",
                    Base64.getEncoder().encodeToString(Files.readAllBytes(store)), "password", "pw"));
            // The import succeeds with one warning, and the listener then serves `other`'s leaf
            // certificate.
            assertEquals(1, imported.path("warnings").size());
            assertEquals(GatewayTls.sha256(other.chain().get(0)), served(context, port));
            // A new connection still reaches it under its own address, so the change can be taken back.
            Client again = new Client(HttpClient.newBuilder().sslContext(context).cookieHandler(new CookieManager()).build(),
                    base, gateway.password);
            // Rollback restores the generated certificate, which both a new handshake and the
            // probe then confirm.
            assertEquals(generated, again.json("POST", "/system/tls/rollback", Map.of()).path("certificate").path("sha256").asText());
            assertEquals(generated, served(context, port));
            assertEquals(generated, admin.json("POST", "/system/tls/probe", Map.of("url", base))
                    .path("certificate").path("sha256").asText());
            // Probing the gateway's plain base URL is refused with 400.
            assertEquals(400, admin.send("POST", "/system/tls/probe", Map.of("url", gateway.base)).statusCode());
            assertTrue(again.json("GET", "/system/security", null).path("listeners").path(0).path("encrypted").asBoolean());
        } finally {
            // Runs in `finally`, so the extra listener stops even when an assertion fails.
            tls.close();
        }
    }

    /** The SHA-256 of the certificate the listener serves to a new connection. */
    private static String served(SSLContext context, int port) throws Exception {
        // A new socket for each call means the handshake reflects the certificate served at that
        // moment; element 0 is the leaf.
        try (var socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            return GatewayTls.sha256((X509Certificate) socket.getSession().getPeerCertificates()[0]);
        }
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder wraps the Base64 at 76 characters with CRLF line breaks, inside BEGIN
        // and END lines that carry the given type.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /** A signed-in browser session against one listener. */
    static final class Client {
        private final HttpClient client;
        private final String base;
        /**
         * Read once from the login reply and sent as `X-SCADAOps-CSRF` on every request, reads
         * included.
         */
        private final String csrf;

        Client(HttpClient client, String base, String password) throws Exception {
            this(client, base, password, "admin");
        }

        /**
         * Signs in when constructed; the session cookie is kept only if the given client has a
         * cookie handler.
         */
        Client(HttpClient client, String base, String password, String username) throws Exception {
            this.client = client;
            this.base = base;
            HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/auth/login"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                            CanonicalJson.encode(Map.of("username", username, "password", password)))).build(),
                    HttpResponse.BodyHandlers.ofString());
            csrf = CanonicalJson.object(login.body()).path("csrfToken").asText();
        }

        HttpResponse<byte[]> send(String method, String path, Object body) throws Exception {
            // A null body sends no body at all; any other value is sent as canonical JSON.
            return raw(method, path, "application/json", null, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(CanonicalJson.encode(body)));
        }

        JsonNode json(String method, String path, Object body) throws Exception {
            HttpResponse<byte[]> response = send(method, path, body);
            // The assertion message decodes the body, so a failing status shows the gateway's
            // error text.
            assertEquals(200, response.statusCode(), () -> new String(response.body(), StandardCharsets.UTF_8));
            return WireJson.MAPPER.readTree(response.body());
        }

        HttpResponse<byte[]> upload(String path, String name, byte[] bytes) throws Exception {
            // The file name travels in the `X-Filename` header rather than in the path.
            return raw("POST", path, "application/octet-stream", name, HttpRequest.BodyPublishers.ofByteArray(bytes));
        }

        HttpResponse<byte[]> put(String path, byte[] bytes) throws Exception {
            // Spaces become `%20`, because `URI.create` throws on a raw space.
            return raw("PUT", path.replace(" ", "%20"), "application/octet-stream", null, HttpRequest.BodyPublishers.ofByteArray(bytes));
        }

        private HttpResponse<byte[]> raw(String method, String path, String type, String name,
                HttpRequest.BodyPublisher body) throws Exception {
            // Every path is prefixed with `/api/v1`; the content type is set even for requests
            // without a body.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/v1" + path))
                    .method(method, body).header("Content-Type", type).header("X-SCADAOps-CSRF", csrf);
            if (name != null) {
                request.header("X-Filename", name);
            }
            // The body is kept as raw bytes, so callers can parse it as JSON, zip or gzip.
            return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }
    }

    /** Takes any server certificate, and checks no name: the test judges the certificate itself. */
    static final class AnyCertificate extends X509ExtendedTrustManager {
        /**
         * Each check method is empty, so no chain is ever rejected in either direction.
         */
        @Override public void checkClientTrusted(X509Certificate[] chain, String auth, Socket socket) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String auth, Socket socket) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String auth, SSLEngine engine) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String auth, SSLEngine engine) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String auth) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String auth) {}
        /**
         * An empty array, so this manager names no issuers.
         */
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
