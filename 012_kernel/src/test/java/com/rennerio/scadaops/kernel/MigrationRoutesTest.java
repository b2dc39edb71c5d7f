package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.sql.SqlService;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Migration jobs over the HTTP API of a dev gateway without modules: cutover groups and migration
 * plans, and the transfers' worker sessions reaching the SQL source. Needs the PostgreSQL 18 of
 * scripts/postgres18 (SCADAOPS_PG18_PORT, default 55432); the class uses a database of its own.
 */
class MigrationRoutesTest {

    @TempDir static Path parent;
    private static GatewayService service;
    private static WebBackend backend;
    private static HttpServer http;
    private static String base;
    private static String csrf;
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        String server = "jdbc:postgresql://127.0.0.1:"
                + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        String database = "migration_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database);
        }
        Path home = parent.resolve("home");
        DevBootstrap.initialize(home, Map.of(DevBootstrap.JDBC_URL, server + database));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        service = new GatewayService(files, Clock.systemUTC());
        backend = WebBackend.of(service);
        String password = DevBootstrap.ensureAdministrator(service, null).orElseThrow();
        http = new HttpServer(backend, HttpConfig.load(home, Map.of("SCADAOPS_HTTP_PORT", "0")));
        base = "http://127.0.0.1:" + http.start() + "/api/v1";
        csrf = call("POST", "/auth/login", Map.of("username", "admin", "password", password), 200)
                .path("csrfToken").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        http.close();
        service.close();
    }

    @Test
    void aCutoverGroupIsRehearsedCutOverAndRolledBackOnlyWithAChecklist() throws Exception {
        UUID connection = UUID.randomUUID();
        call("POST", "/migration/cutover/groups", Map.of("name", "Line 1", "connections", List.of()), 400);
        String group = "/migration/cutover/groups/" + call("POST", "/migration/cutover/groups",
                Map.of("name", "Line 1", "connections", List.of(connection.toString())), 201).path("id").asText();
        call("PUT", group + "/comparison", Map.of("pairs", List.of(Map.of("signal", UUID.randomUUID().toString(),
                "reference", UUID.randomUUID().toString()))), 200);
        Map<String, Object> confirmed = Map.of("confirmed", true, "checklist", List.of("reference writes off"));
        // The comparison has no samples yet: only an override reason passes it.
        assertEquals("CONFLICT", call("POST", group + "/cutover", confirmed, 409).path("code").asText());
        call("POST", group + "/accept-comparison", Map.of("overrideReason", "signals checked by hand"), 200);
        call("POST", group + "/cutover", Map.of("confirmed", true), 409);
        assertEquals("SHADOW", call("POST", group + "/rehearse", confirmed, 200).path("group").path("state").asText());
        JsonNode cutover = call("POST", group + "/cutover", confirmed, 200);
        assertTrue(cutover.path("passed").asBoolean());
        assertEquals("ACTIVE", cutover.path("group").path("state").asText());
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
        call("POST", steps + second + "/run", Map.of("confirmed", true), 409);
        call("POST", steps + first + "/run", Map.of(), 400);
        call("POST", steps + first + "/run", Map.of("confirmed", true), 200);
        JsonNode done = call("POST", steps + second + "/run", Map.of("confirmed", true, "note", "ok"), 200);
        assertEquals("SUCCEEDED", done.path("steps").get(1).path("state").asText());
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
        assertEquals(2, plan.path("counts").path("CREATE").asInt());
        var apply = new java.util.HashMap<>(export);
        apply.put("planDigest", "0".repeat(64));
        call("POST", session + "/apply", apply, 409);
        apply.put("planDigest", plan.path("planDigest").asText());
        // No views or scripts module runs here, so the apply is refused as a whole and recorded.
        assertEquals(false, call("POST", session + "/apply", apply, 200).path("applied").asBoolean());
        JsonNode history = call("GET", session + "/history", null, 200).path("history");
        assertEquals("APPLY FAILED", history.get(0).path("action").asText() + " " + history.get(0).path("outcome").asText());
    }

    @Test
    void theTransfersWorkerSessionsMayReadTheSourceDatabase() {
        // No SQL module runs here, so a granted preview ends at the module call.
        var preview = new SqlService.PreviewRequest(UUID.randomUUID(), "SELECT 1", Map.of(), 1, 1_000);
        for (var worker : List.of(backend.migrationAlarmsInvocation(), backend.migrationHistoryInvocation())) {
            assertEquals(Failure.Code.UNAVAILABLE, assertThrows(Failure.class,
                    () -> backend.features().sqlPreview(worker, preview)).code());
        }
    }

    private static JsonNode call(String method, String path, Object body, int status) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(CanonicalJson.encode(body)));
        if (csrf != null) {
            request.header("X-SCADAOps-CSRF", csrf);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response::body);
        return new ObjectMapper().readTree(response.body());
    }
}
