package com.rennerio.scadaops.kernel.entitlements;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A signed grant through the service, the evaluator and the trust state, with keys made here. */
class EntitlementEvaluationTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String MODULE = "com.example.meter";
    private static final String CAPABILITY = MODULE + "/export";

    /** A clock the test moves. */
    private static final class TestClock extends Clock {
        Instant now = Instant.parse("2026-01-10T00:00:00Z");
        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    }

    @Test
    void aSignedGrantIsValidThenInGraceThenRevokedByACatalog() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        TestClock clock = new TestClock();
        TrustState trust = new TrustState(TrustStore.memory(),
            id -> id.equals("issuer-a") ? Optional.of(publicKey) : Optional.empty(), (i, a, o, d) -> { }, clock);
        ProductCatalog catalog = new ProductCatalog(() -> List.of(new ProductCatalog.Installed(MODULE, "1.0.0", true,
            new ProductDescriptor(MODULE, "meter", null, Map.of(CAPABILITY, RestrictedBehavior.READ_ONLY)))));
        EntitlementService service = new EntitlementService(EntitlementStore.memory(),
            new EntitlementEvaluator(trust, catalog), () -> "gateway-1", (i, a, o, d) -> { });

        // Without any issuer the default policy allows all.
        assertTrue(service.evaluate(MODULE, CAPABILITY).effective());
        service.addIssuer(null, "issuer-a", "Issuer A", publicKey);
        // Licensing is in use now: no grant covers the capability, so writes are refused.
        assertEquals(EntitlementState.RESTRICTED, service.evaluate(MODULE, CAPABILITY).state());
        assertNotNull(service.writeRefusal(MODULE));

        UUID grantId = UUID.randomUUID();
        ObjectNode payload = JSON.createObjectNode().put("grantId", grantId.toString()).put("issuer", "issuer-a")
            .put("subject", "gateway-1").put("product", "meter").put("notBefore", "2026-01-01T00:00:00Z")
            .put("expiresAt", "2026-02-01T00:00:00Z").put("graceSeconds", Duration.ofDays(7).toSeconds());
        payload.putArray("capabilities").add(CAPABILITY);
        payload.putObject("limits").put("meters", 5);
        ObjectNode forged = document(payload, keys);
        ((ObjectNode) forged.get("payload")).put("subject", "*");
        assertEquals("INVALID_SIGNATURE", service.install(null, forged.toString()).status());
        assertEquals(EntitlementState.INVALID, service.evaluate(MODULE, CAPABILITY).state());

        service.install(null, document(payload, keys).toString());
        assertEquals(EntitlementState.VALID, service.evaluate(MODULE, CAPABILITY).state());
        assertNull(service.writeRefusal(MODULE));
        assertEquals(5, service.limit(MODULE, "meters").getAsLong());

        clock.now = Instant.parse("2026-02-03T00:00:00Z");
        var grace = service.evaluate(MODULE, CAPABILITY);
        assertEquals(EntitlementState.GRACE, grace.state());
        assertTrue(grace.effective());
        assertEquals(Instant.parse("2026-02-08T00:00:00Z"), grace.graceUntil());

        ObjectNode revocations = JSON.createObjectNode().put("issuer", "issuer-a").put("sequence", 1)
            .put("issuedAt", "2026-02-03T00:00:00Z").put("nextUpdateBefore", "2026-03-01T00:00:00Z");
        revocations.putArray("revokedGrants").add(grantId.toString());
        trust.importCatalog(null, "test", document(revocations, keys));
        service.trustChanged();
        var revoked = service.evaluate(MODULE, CAPABILITY);
        assertEquals(EntitlementState.RESTRICTED, revoked.state());
        assertEquals("The grant has been revoked", revoked.reason());
        assertTrue(service.writeRefusal(MODULE).startsWith(EntitlementService.REFUSAL_PREFIX));
        // The same sequence with other content is refused as older.
        revocations.putArray("revokedGrants");
        assertEquals(Failure.Code.CONFLICT, assertThrows(Failure.class,
            () -> trust.importCatalog(null, "test", document(revocations, keys))).code());
    }

    @Test
    void productsComeFromManifestsAndFirstPartyModules() throws Exception {
        ProductDescriptor meter = ProductManifest.parse(MODULE, JSON.readTree(
            "{\"product\":\"meter\",\"protectedCapabilities\":{\"" + CAPABILITY + "\":\"refuse-new\"}}"));
        assertEquals(RestrictedBehavior.REFUSE_NEW, meter.protectedCapabilities().get(CAPABILITY));
        assertThrows(Failure.class, () -> ProductManifest.parse(MODULE, JSON.readTree(
            "{\"product\":\"meter\",\"protectedCapabilities\":{\"" + CAPABILITY + "\":\"pause\"}}")));
        ProductCatalog catalog = new ProductCatalog(() -> List.of(
            new ProductCatalog.Installed(FirstPartyProducts.REPORTS, "1.0.0", true, null),
            new ProductCatalog.Installed(MODULE, "1.0.0", false, meter),
            new ProductCatalog.Installed("com.example.plain", "1.0.0", true, null)));
        assertEquals(List.of(FirstPartyProducts.REPORTS_PRODUCT, meter), catalog.products());
    }

    /** A document in the grant form: the payload and its Ed25519 signature over the canonical payload. */
    private static ObjectNode document(ObjectNode payload, KeyPair keys) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(CanonicalJson.canonicalObject(payload.toString()).getBytes(StandardCharsets.UTF_8));
        ObjectNode document = JSON.createObjectNode().put("issuer", payload.path("issuer").asText());
        document.set("payload", payload.deepCopy());
        document.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return document;
    }
}
