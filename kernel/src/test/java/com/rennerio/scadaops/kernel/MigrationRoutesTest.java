/*
 * Starts one dev gateway without modules for the class and drives its migration routes through
 * `DevGateway.call`, which returns a status and a JSON body without a session client. Each test
 * creates its own cutover group, plan or session, so the tests do not depend on one another's
 * records. The `call` helper asserts the expected status and returns the body for state checks.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Migration jobs over the HTTP API of a dev gateway without modules: cutover groups, migration
 * plans and a session planning a project export. Needs the PostgreSQL 18 of tools/postgres18
 * (SCADAOPS_PG18_PORT, default 55432); the class uses a database of its own.
 */
class MigrationRoutesTest {

    @TempDir static Path parent;
    private static DevGateway gateway;

    @BeforeAll
    static void start() throws Exception {
        gateway = DevGateway.start(parent.resolve("home"));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    @Test
    void aCutoverGroupIsRehearsedCutOverAndRolledBackOnlyWithAChecklist() throws Exception {
        UUID connection = UUID.randomUUID();
        // A group with no connections is refused with 400.
        call("POST", "/migration/cutover/groups", Map.of("name", "Line 1", "connections", List.of()), 400);
        String group = "/migration/cutover/groups/" + call("POST", "/migration/cutover/groups",
                Map.of("name", "Line 1", "connections", List.of(connection.toString())), 201).path("id").asText();
        // One comparison pair made of random signal and reference ids, so the comparison has no
        // samples to judge.
        call("PUT", group + "/comparison", Map.of("pairs", List.of(Map.of("signal", UUID.randomUUID().toString(),
                "reference", UUID.randomUUID().toString()))), 200);
        // Reused for rehearse, cutover and rollback; each of these needs both the confirmation and
        // a non-empty checklist.
        Map<String, Object> confirmed = Map.of("confirmed", true, "checklist", List.of("reference writes off"));
        // The comparison has no samples yet: only an override reason passes it.
        assertEquals("CONFLICT", call("POST", group + "/cutover", confirmed, 409).path("code").asText());
        call("POST", group + "/accept-comparison", Map.of("overrideReason", "signals checked by hand"), 200);
        // Even after the override, a cutover that is confirmed but has no checklist is refused
        // with 409.
        call("POST", group + "/cutover", Map.of("confirmed", true), 409);
        assertEquals("SHADOW", call("POST", group + "/rehearse", confirmed, 200).path("group").path("state").asText());
        JsonNode cutover = call("POST", group + "/cutover", confirmed, 200);
        assertTrue(cutover.path("passed").asBoolean());
        assertEquals("ACTIVE", cutover.path("group").path("state").asText());
        // After a cutover to ACTIVE, rollback returns the group to SHADOW, and the first history
        // entry is that rollback.
        assertEquals("SHADOW", call("POST", group + "/rollback", confirmed, 200).path("group").path("state").asText());
        assertEquals("ROLLBACK", call("GET", group + "/history", null, 200).get(0).path("kind").asText());
    }

    @Test
    void aPlanRunsItsStepsInOrderAndKeepsAReport() throws Exception {
        JsonNode plan = call("POST", "/migration/plans", Map.of("name", "Site A", "steps", List.of(
                Map.of("kind", "MANUAL", "name", "Walk down", "config", Map.of("checklist", List.of("operators told"))),
                Map.of("kind", "MANUAL", "name", "Sign off", "config", Map.of("checklist", List.of("signed"))))), 201);
        String steps = "/migration/plans/" + plan.path("id").asText() + "/steps/";
        String first = plan.path("steps").get(0).path("id").asText();
        String second = plan.path("steps").get(1).path("id").asText();
        // Running the second step before the first is refused with 409, and running the first
        // without `confirmed` is refused with 400.
        call("POST", steps + second + "/run", Map.of("confirmed", true), 409);
        call("POST", steps + first + "/run", Map.of(), 400);
        call("POST", steps + first + "/run", Map.of("confirmed", true), 200);
        JsonNode done = call("POST", steps + second + "/run", Map.of("confirmed", true, "note", "ok"), 200);
        assertEquals("SUCCEEDED", done.path("steps").get(1).path("state").asText());
        // With both steps succeeded, the report is created with 201 and the plan reads COMPLETED.
        JsonNode report = call("POST", "/migration/plans/" + plan.path("id").asText() + "/report", null, 201);
        assertEquals("COMPLETED", report.path("state").asText());
    }

    @Test
    void aSessionPlansAProjectExportAndAppliesOnlyItsPendingPlan() throws Exception {
        String session = "/migration/sessions/" + call("POST", "/migration/sessions",
                Map.of("name", "Site A"), 201).path("id").asText();
        Map<String, Object> export = Map.of("projectName", "Lib", "files", Map.of(
                "project.json", "{\"title\":\"Lib\"}",
                "ignition/script-python/util/resource.json", "{\"scope\":\"A\"}",
                "ignition/script-python/util/code.py", "def f(x):\n    print x\n"));
        JsonNode plan = call("POST", session + "/plan", export, 200);
        // Of the three files in the export, the plan counts two creations.
        assertEquals(2, plan.path("counts").path("CREATE").asInt());
        // A mutable copy, since `Map.of` cannot take the added `planDigest`.
        var apply = new java.util.HashMap<>(export);
        // A digest that does not match the computed plan is refused with 409 before any apply is
        // attempted.
        apply.put("planDigest", "0".repeat(64));
        call("POST", session + "/apply", apply, 409);
        apply.put("planDigest", plan.path("planDigest").asText());
        // No views or scripts module runs here, so the apply is refused as a whole and recorded.
        assertEquals(false, call("POST", session + "/apply", apply, 200).path("applied").asBoolean());
        JsonNode history = call("GET", session + "/history", null, 200).path("history");
        // Action and outcome are joined so one assertion checks both fields of the first history
        // entry.
        assertEquals("APPLY FAILED", history.get(0).path("action").asText() + " " + history.get(0).path("outcome").asText());
    }

    private static JsonNode call(String method, String path, Object body, int status) throws Exception {
        DevGateway.Answer answer = gateway.call(method, path, body);
        // The failure message shows the returned body, so a wrong status comes with the gateway's
        // explanation.
        assertEquals(status, answer.status(), () -> String.valueOf(answer.body()));
        return answer.body();
    }
}
