/*
 * Has gateway A manage gateway B through A's fleet routes, in four ordered tests that share the
 * state `start` builds. `start` packs the views module and installs it on both gateways. It then
 * links A to B pinned to B's fingerprint, approves A on B, and waits until the link is connected.
 * It also creates a project with one view, releases it as version 1, stores B's password as a
 * secret, and registers B as a publish target labelled `site=b`. The order is needed: the second
 * test applies version 1, the third releases version 2, rolls it out and rolls back, and the
 * fourth backs up and restores the same target.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gateway A manages gateway B over a pinned link and B's REST interface: both are dev gateways in
 * this JVM with the views module (projects and publish targets) installed as dev installs it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FleetJobsTest {

    /**
     * These ids stay fixed for the class, so the resource puts in `start` and in the tests refer
     * to the same link, project, view and target.
     */
    static final UUID LINK = UUID.randomUUID();
    static final UUID PROJECT = UUID.randomUUID();
    static final UUID VIEW = UUID.randomUUID();
    static final UUID TARGET = UUID.randomUUID();

    @TempDir static Path parent;
    static DevGateway a;
    static DevGateway b;
    /**
     * B's gateway id, read from its identity, is used to find B in A's fleet listings.
     */
    static String gatewayB;

    @BeforeAll
    static void start() throws Exception {
        a = DevGateway.start(parent.resolve("a"));
        b = DevGateway.start(parent.resolve("b"));
        // Packed once and installed from the same path on both gateways.
        Path modules = DevGateway.pack(parent.resolve("package"), "views",
                Class.forName("com.rennerio.scadaops.views.ViewsModule"), com.rennerio.scadaops.driver.Json.class);
        a.install(modules);
        b.install(modules);
        JsonNode identity = b.call("GET", "/network/identity", null).body();
        gatewayB = identity.path("gatewayId").asText();
        // The link is pinned to the fingerprint B reports for itself.
        a.link(LINK, b, identity.path("fingerprint").asText());
        // B sees A as its single peer; that peer is approved before A waits for the link to reach
        // `CONNECTED`.
        String peer = b.await("/network", s -> s.path("peers").size() == 1).path("peers").get(0).path("id").asText();
        b.call("POST", "/network/peers/" + peer + "/approve", null);
        a.await("/network", s -> "CONNECTED".equals(DevGateway.linkState(s, LINK)));

        // A runs as DEVELOPMENT and B as TEST, which is the same environment the publish target
        // below names.
        a.call("PUT", "/system/environment", Map.of("name", "DEVELOPMENT"));
        b.call("PUT", "/system/environment", Map.of("name", "TEST"));
        put(a, PROJECT, "project", Map.of("name", "line1"));
        put(a, VIEW, "view", Map.of("projectId", PROJECT.toString(), "name", "Main", "root", Map.of("title", "v1")));
        // This first release is the version `1` that the second test applies.
        assertEquals(200, a.call("POST", "/projects/" + PROJECT + "/release", Map.of()).status());
        // The target refers to B's password through this secret id rather than carrying the value
        // in its body.
        String secret = a.call("POST", "/secrets", Map.of("purpose", "publish-target", "value", b.password))
                .body().path("id").asText();
        put(a, TARGET, "publishTarget", Map.of("name", "siteB", "baseUrl", b.base, "username", "admin",
                "passwordSecretId", secret, "environment", "TEST"));
        // The `site=b` label is what the `selector` in `desired` and `rollout` matches, and
        // `inventoryId` ties the target to B's fleet entry.
        assertEquals(200, a.call("PUT", "/fleet/targets/" + TARGET + "/labels",
                Map.of("labels", Map.of("site", "b"), "inventoryId", gatewayB)).status());
    }

    @AfterAll
    static void stop() throws Exception {
        // Try-with-resources closes `second` (B) first, then `first` (A).
        try (DevGateway first = a; DevGateway second = b) {
            // closes both
        }
    }

    @Test
    @Order(1)
    void theLinkedGatewayReportsLiveAndVerifiedWithItsDiagnostics() throws Exception {
        // After a refresh, B's entry is looked up by gateway id; if it is missing, `site` stays
        // null and the assertion prints the whole fleet.
        JsonNode fleet = a.call("POST", "/fleet/refresh", Map.of()).body();
        JsonNode site = null;
        for (JsonNode entry : fleet.path("gateways")) {
            if (gatewayB.equals(entry.path("gatewayId").asText())) site = entry;
        }
        assertNotNull(site, fleet.toString());
        assertEquals("LIVE", site.path("freshness").asText());
        assertTrue(site.path("verified").asBoolean());
        assertEquals(200, a.call("GET", "/fleet/" + gatewayB, null).status());
        // The label filter is written as `key:value`.
        var labelled = a.call("GET", "/fleet?label=site:b", null);
        assertEquals(200, labelled.status());
        assertEquals(gatewayB, labelled.body().path("gateways").get(0).path("gatewayId").asText());
        // Diagnostics are looked up by link id, not by gateway id; an unknown id gives 404.
        JsonNode diagnostics = a.call("GET", "/fleet/" + LINK + "/diagnostics", null).body();
        assertEquals("LIVE", diagnostics.path("freshness").asText());
        assertEquals(gatewayB, diagnostics.path("gatewayId").asText());
        assertEquals(404, a.call("GET", "/fleet/" + UUID.randomUUID() + "/diagnostics", null).status());
    }

    @Test
    @Order(2)
    void aDesiredReleaseIsPlannedPerTargetAndApplied() throws Exception {
        // Only version 1 has been released so far, so desiring version 7 is refused with 400.
        assertEquals(400, a.call("PUT", "/fleet/desired", desired("7")).status());
        JsonNode desired = a.call("PUT", "/fleet/desired", desired("1")).body();
        assertEquals(TARGET.toString(), desired.path("targetIds").get(0).asText());
        // The plan answer is an array with one entry per target; the first entry's receipt is
        // `VALIDATED`.
        JsonNode plan = a.call("POST", "/fleet/distribution/plan", Map.of()).body().get(0);
        assertEquals("VALIDATED", plan.path("receipt").path("state").asText(), plan.toString());

        // A blank version is refused with 400.
        assertEquals(400, a.call("POST", "/fleet/targets/" + TARGET + "/apply",
                Map.of("projectId", PROJECT.toString(), "version", " ")).status());
        JsonNode applied = a.call("POST", "/fleet/targets/" + TARGET + "/apply",
                Map.of("projectId", PROJECT.toString(), "version", "1")).body();
        assertEquals("APPLIED", applied.path("state").asText(), applied.toString());
        // After the apply, B holds the view resource.
        assertEquals(200, b.call("GET", "/resources/" + VIEW, null).status());
        assertEquals("APPLIED", a.call("GET", "/fleet/targets/" + TARGET + "/receipts", null).body().get(0).path("state").asText());
    }

    @Test
    @Order(3)
    void aRolloutBacksUpJudgesHealthAndRollsATargetBack() throws Exception {
        // The view is changed to title `v2` and released again, which gives version 2.
        put(a, VIEW, "view", Map.of("projectId", PROJECT.toString(), "name", "Main", "root", Map.of("title", "v2")));
        assertEquals(200, a.call("POST", "/projects/" + PROJECT + "/release", Map.of()).status());
        // Without the canary, batch, concurrency, health-gate, threshold and backup fields that
        // `rollout` adds, the request is refused with 400.
        assertEquals(400, a.call("POST", "/fleet/rollouts", Map.of("name", "r", "projectId", PROJECT.toString(),
                "version", 2, "selector", Map.of("site", "b"))).status());

        // A future `startAt` leaves the rollout `SCHEDULED`. It can then be paused and cancelled,
        // and a cancelled rollout cannot be resumed (409).
        JsonNode later = a.call("POST", "/fleet/rollouts", rollout("2027-01-01T00:00:00Z")).body();
        String path = "/fleet/rollouts/" + later.path("id").asText();
        assertEquals("SCHEDULED", later.path("state").asText());
        assertEquals("PAUSED", a.call("POST", path + "/pause", Map.of()).body().path("state").asText());
        assertEquals("CANCELLED", a.call("POST", path + "/cancel", Map.of()).body().path("state").asText());
        assertEquals(409, a.call("POST", path + "/resume", Map.of()).status());

        // No report newer than the apply arrives within the 5 s gate, so the target is judged unhealthy:
        // the inventory's 30 s poll is stopped so that none can land in the gate.
        a.backend.fleet().close();
        // With no `startAt`, the rollout runs at once and is awaited until `COMPLETED`.
        path = "/fleet/rollouts/" + a.call("POST", "/fleet/rollouts", rollout(null)).body().path("id").asText();
        JsonNode target = a.await(path, r -> r.path("state").asText().equals("COMPLETED")).path("targets").get(0);
        assertEquals("UNHEALTHY", target.path("state").asText(), target.toString());
        assertEquals("2", target.path("version").asText());
        // `backupFirst` leaves exactly one backup of the target behind.
        assertEquals(1, a.call("GET", "/fleet/targets/" + TARGET + "/backups", null).body().size());

        // The rollback answer is not checked; the target is awaited until it is `ROLLED_BACK` at
        // version 1.
        a.call("POST", path + "/targets/" + TARGET + "/rollback", Map.of());
        target = a.await(path, r -> r.path("targets").get(0).path("state").asText().equals("ROLLED_BACK")).path("targets").get(0);
        assertEquals("1", target.path("version").asText());
    }

    @Test
    @Order(4)
    void aTargetIsBackedUpAndRestoredOnlyWithTheDigestOfItsPlan() throws Exception {
        // A manual backup reports the target as `HEALTHY`.
        JsonNode taken = a.call("POST", "/fleet/targets/" + TARGET + "/backup", Map.of()).body();
        assertEquals("HEALTHY", taken.path("state").asText(), taken.toString());
        String backup = a.call("GET", "/fleet/targets/" + TARGET + "/backups", null).body().get(0).path("backupId").asText();
        UUID extra = UUID.randomUUID();
        // B gets an extra link with a made-up fingerprint after the backup was taken, so it is a
        // resource that the restore plan must retire.
        assertEquals(201, b.link(extra, a, "ab".repeat(32)).status());

        // The plan lists the extra link under `retired` and returns the `planDigest` that the
        // restore must repeat.
        JsonNode plan = a.call("POST", "/fleet/targets/" + TARGET + "/restore/plan", Map.of("backupId", backup)).body();
        assertEquals(extra.toString(), plan.path("retired").path("items").get(0).path("id").asText(), plan.toString());
        // A digest that differs from the plan's makes the restore `FAILED`, and the extra link on
        // B stays unretired.
        JsonNode refused = a.call("POST", "/fleet/targets/" + TARGET + "/restore",
                Map.of("backupId", backup, "planDigest", "0".repeat(64))).body();
        assertEquals("FAILED", refused.path("state").asText());
        assertFalse(b.call("GET", "/resources/" + extra, null).body().path("retired").asBoolean());
        // With the plan's own digest, the restore ends `ROLLED_BACK` and the extra link is
        // retired.
        JsonNode restored = a.call("POST", "/fleet/targets/" + TARGET + "/restore",
                Map.of("backupId", backup, "planDigest", plan.path("planDigest").asText())).body();
        assertEquals("ROLLED_BACK", restored.path("state").asText(), restored.toString());
        assertTrue(b.call("GET", "/resources/" + extra, null).body().path("retired").asBoolean());
    }

    /**
     * Selects targets labelled `site=b` for the given version string.
     */
    private static Map<String, Object> desired(String version) {
        return Map.of("projectId", PROJECT.toString(), "version", version, "selector", Map.of("site", "b"));
    }

    /**
     * `Map.of` holds at most ten pairs, and this map already has ten. Copying it into a `HashMap`
     * is what lets the optional eleventh key, `startAt`, be added.
     */
    private static Map<String, Object> rollout(String startAt) {
        Map<String, Object> plan = new java.util.HashMap<>(Map.of("name", "r", "projectId", PROJECT.toString(),
                "version", 2, "selector", Map.of("site", "b"), "canary", 1, "batchSize", 1, "maxConcurrency", 1,
                "healthGateSeconds", 5, "failureThreshold", 1, "backupFirst", true));
        if (startAt != null) plan.put("startAt", startAt);
        return plan;
    }

    /**
     * The type id is prefixed with the views namespace. Both 201 (created) and 200 (updated) are
     * accepted, because `VIEW` is put twice.
     */
    private static void put(DevGateway gateway, UUID id, String type, Map<String, Object> body) throws Exception {
        int status = gateway.call("PUT", "/resources/" + id,
                Map.of("typeId", "com.rennerio.scadaops.views/" + type, "body", body)).status();
        assertTrue(status == 200 || status == 201, type + " " + status);
    }
}
