/*
 * Checks the licensing routes of one dev gateway that every test in the class shares. The gateway
 * is started once in a temporary home and closed after the last test, so issuers, grants, policy
 * and trust marks carry over from test to test. Each test makes its own Ed25519 key pair.
 * `document` signs the canonical form of a payload, `catalog` and the grant test build on it, and
 * `issuer` renders the body that registers a public key. Every request goes through `send`, which
 * parses a JSON body text before handing it to `DevGateway.call`.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licensing routes of a dev gateway over HTTP: the website licence (no licence server, no key
 * that passes), issuers, grants and policy, and trust, with issuer keys made here. Needs the
 * PostgreSQL 18 of tools/postgres18 (see DevGateway).
 */
class EntitlementRoutesTest {

    /**
     * One mapper serves two jobs: it builds request bodies as object nodes, and `send` uses it to
     * parse string bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    @TempDir static Path parent;
    private static DevGateway gateway;

    @BeforeAll
    static void start() throws Exception {
        // The gateway home is a subfolder of the temporary directory.
        gateway = DevGateway.start(parent.resolve("home"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Nothing is cleaned up between tests; the only teardown is closing the gateway here.
        gateway.close();
    }

    @Test
    void websiteLicenceStaysUnlicensedAndRefusesACertificateOfAnUntrustedKey() throws Exception {
        // No website licence has been imported yet, so the state reads `unlicensed`.
        assertEquals("unlicensed", send("GET", "/entitlements/website", null).body().path("state").asText());
        // The `requestId` and `issuer` of this pending request are copied into the answer below,
        // so the import fails only on the signing key.
        JsonNode request = send("POST", "/entitlements/website/request", null).body();
        assertEquals("rennerio-offline-request", request.path("type").asText());
        // An answer to the pending request whose certificate is signed with a key made here.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The certificate takes the compact three-part form: base64url header, then payload, then
        // signature, joined by dots; the signature covers the UTF-8 text `header.payload`.
        String header = b64(JSON.createObjectNode().put("alg", "Ed25519").put("typ", "examplevendor-license+jws")
                .put("kid", "made-here").toString().getBytes(StandardCharsets.UTF_8));
        String payload = b64(JSON.createObjectNode().put("formatVersion", 1).put("kind", "perpetual")
                .toString().getBytes(StandardCharsets.UTF_8));
        String certificate = header + "." + payload + "." + b64(sign(keys, header + "." + payload));
        ObjectNode answer = JSON.createObjectNode().put("formatVersion", 1).put("type", "rennerio-license-response")
                .put("requestId", request.path("requestId").asText()).put("issuer", request.path("issuer").asText())
                .put("productId", "scadaops").put("activationId", "activation-1").put("certificateSerial", "serial-1")
                .put("certificate", certificate);
        // The certificate's key is one the gateway does not accept, so the import is refused with
        // 400.
        assertEquals(400, send("POST", "/entitlements/website/import", answer.toString()).status());
        // After the refused import, a check still reports `unlicensed`, and the check result is
        // `not-configured`.
        JsonNode check = send("POST", "/entitlements/website/check", null).body();
        assertEquals("unlicensed", check.path("state").asText());
        assertEquals("not-configured", check.path("check").asText());
    }

    @Test
    void issuersGrantsAndPolicyAreManagedOverHttp() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // An id containing a space and `!` is refused with 400 before any key is looked at.
        assertEquals(400, send("POST", "/entitlements/issuers", issuer("bad id!", keys)).status());
        assertEquals(201, send("POST", "/entitlements/issuers", issuer("grants-issuer", keys)).status());
        // The gateway's own id becomes the grant subject, so the grant names this gateway.
        String gateway = send("GET", "/entitlements", null).body().path("gatewayId").asText();
        ObjectNode grant = JSON.createObjectNode().put("grantId", UUID.randomUUID().toString())
                .put("issuer", "grants-issuer").put("subject", gateway).put("product", "meter")
                .put("notBefore", "2026-01-01T00:00:00Z").put("expiresAt", "2099-01-01T00:00:00Z");
        // `putArray` returns the array node rather than the grant, so the capabilities are added
        // in a separate step.
        grant.putArray("capabilities").add("com.example.meter/export");
        // `document` deep-copies the payload before signing it. Changing the subject to `*`
        // afterwards therefore breaks the signature of `forged` but leaves `grant` untouched.
        ObjectNode forged = document(grant, keys);
        ((ObjectNode) forged.get("payload")).put("subject", "*");
        DevGateway.Answer refused = send("POST", "/entitlements/grants", forged.toString());
        // The refusal shows up in the body's `status` field, and the body also carries the
        // `grantId` used further down.
        assertEquals("INVALID_SIGNATURE", refused.body().path("status").asText());
        DevGateway.Answer installed = send("POST", "/entitlements/grants", document(grant, keys).toString());
        assertEquals(201, installed.status());
        assertEquals("VALID", installed.body().path("status").asText());
        // The verified document replaced the forged one under the same grant id.
        JsonNode listed = send("GET", "/entitlements", null).body().path("grants");
        // Only one grant is listed, which shows that both documents were stored under the one
        // grant id.
        assertEquals(1, listed.size());
        assertEquals("VALID", listed.get(0).path("status").asText());
        // The id comes from the refused answer; it is the same UUID as the grant's, because both
        // documents share one payload id.
        String path = "/entitlements/grants/" + refused.body().path("grantId").asText();
        assertEquals(204, send("DELETE", path, null).status());
        // A second delete of the same id gives 404, not 204.
        assertEquals(404, send("DELETE", path, null).status());
        // `evaluationDays` of 400 is refused with 400, while 30 is accepted.
        assertEquals(400, send("PUT", "/entitlements/policy",
                "{\"noProvider\":\"RESTRICT_PROTECTED\",\"evaluationDays\":400}").status());
        assertEquals("RESTRICT_PROTECTED", send("PUT", "/entitlements/policy",
                "{\"noProvider\":\"RESTRICT_PROTECTED\",\"evaluationDays\":30}").body().path("noProvider").asText());
        // These two listings are checked only for being JSON arrays.
        assertTrue(send("GET", "/entitlements/evaluations", null).body().isArray());
        assertTrue(send("GET", "/entitlements/modules", null).body().isArray());
    }

    @Test
    void catalogsAClockRollbackAndACatalogSource() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The status of this registration is not checked.
        send("POST", "/entitlements/issuers", issuer("trust-issuer", keys));
        // A 409 comes back when there is no suspected rollback to acknowledge.
        assertEquals(409, send("POST", "/entitlements/trust/clock", "{\"reason\":\"none\"}").status());
        // Truncating to seconds makes `issuedAt` print without a fractional part.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JsonNode imported = send("POST", "/entitlements/catalog", catalog(keys, 2, now).toString()).body();
        // The response lists the stored catalogs, and the first entry carries sequence 2.
        assertEquals(2, imported.path("catalogs").get(0).path("sequence").asInt());
        // Sequence 1 is lower than the stored 2, so the import is refused with 409.
        assertEquals(409, send("POST", "/entitlements/catalog", catalog(keys, 1, now).toString()).status());
        // A catalog issued ahead of the gateway clock raises the mark: a rollback is suspected.
        JsonNode ahead = send("POST", "/entitlements/catalog",
                catalog(keys, 3, now.plus(1, ChronoUnit.DAYS)).toString()).body();
        assertTrue(ahead.path("clockRollbackSuspected").asBoolean());
        // The acknowledgement clears the suspicion and records `admin` as the `by` of the
        // acknowledgement.
        JsonNode acknowledged = send("POST", "/entitlements/trust/clock", "{\"reason\":\"checked\"}").body();
        assertFalse(acknowledged.path("clockRollbackSuspected").asBoolean());
        assertEquals("admin", acknowledged.path("clockAcknowledgement").path("by").asText());

        // Sequence 4 is above the 3 already stored, and this catalog is issued at the current
        // time, so a fetch of it can be accepted.
        byte[] feed = catalog(keys, 4, now).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free local port, which is read back through `getAddress().getPort()` when
        // the source URL is built.
        var files = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/catalog.json", exchange -> {
            // The declared length is exactly the feed's length, and each request gets the whole
            // feed.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        files.start();
        try {
            String path = "/entitlements/catalog-sources/trust-issuer";
            // An `ftp` URL is refused with 400.
            assertEquals(400, send("PUT", path, "{\"url\":\"ftp://127.0.0.1/catalog.json\"}").status());
            // The status of setting the source is not checked; the fetch below is what shows
            // whether it was stored.
            send("PUT", path, "{\"url\":\"http://127.0.0.1:" + files.getAddress().getPort()
                    + "/catalog.json\",\"timeoutSeconds\":5,\"intervalMinutes\":60}");
            // Fetching on demand avoids waiting out the 60-minute interval. On success,
            // `lastSequence` is 4 and `lastError` is null.
            JsonNode fetched = send("POST", path + "/fetch", null).body();
            assertEquals(4, fetched.path("lastSequence").asInt(), fetched.toString());
            assertTrue(fetched.path("lastError").isNull());
        } finally {
            // `stop(0)` shuts the file server down with no grace period.
            files.stop(0);
        }
    }

    /**
     * `getEncoded` gives the standard encoded public key, which is sent as standard Base64; the
     * `name` is set to the id.
     */
    private static String issuer(String id, KeyPair keys) {
        return JSON.createObjectNode().put("id", id).put("name", id)
                .put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).toString();
    }

    /**
     * The payload issuer is always `trust-issuer`, so only keys registered under that id fit.
     * `nextUpdateBefore` is 30 days after `issuedAt`, and the list of revoked grants is empty.
     */
    private static ObjectNode catalog(KeyPair keys, int sequence, Instant issuedAt) throws Exception {
        ObjectNode payload = JSON.createObjectNode().put("issuer", "trust-issuer").put("sequence", sequence)
                .put("issuedAt", issuedAt.toString()).put("nextUpdateBefore", issuedAt.plus(30, ChronoUnit.DAYS).toString());
        payload.putArray("revokedGrants");
        return document(payload, keys);
    }

    /** A signed document: the payload and its Ed25519 signature over the canonical payload. */
    private static ObjectNode document(ObjectNode payload, KeyPair keys) throws Exception {
        // The envelope repeats the payload's issuer at the top level. The signature is standard
        // Base64 over the canonical text of the payload, not over `payload.toString()` as it
        // stands.
        ObjectNode document = JSON.createObjectNode().put("issuer", payload.path("issuer").asText());
        document.set("payload", payload.deepCopy());
        document.put("signature", Base64.getEncoder().encodeToString(sign(keys,
                CanonicalJson.canonicalObject(payload.toString()))));
        return document;
    }

    /**
     * Signs the UTF-8 bytes of the text with the private key.
     */
    private static byte[] sign(KeyPair keys, String text) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return signer.sign();
    }

    /**
     * URL-safe Base64 without padding, the form the certificate segments use.
     */
    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static DevGateway.Answer send(String method, String path, String body) throws Exception {
        // A null body is passed on as null instead of being parsed.
        return gateway.call(method, path, body == null ? null : JSON.readTree(body));
    }
}
