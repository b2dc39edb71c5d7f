/*
 * Starts one dev gateway with the history, alarms, sql and tags modules, creates and seeds a fresh
 * PostgreSQL source database, and exercises migration through the gateway's HTTP API. start()
 * builds everything once: the database, the four packed and installed modules, the store,
 * provider, datasource and journal resources made through create(), and an import of a small tag
 * export. The static fields it fills are shared by every test, so each test assumes that import
 * was applied. transfer() drives one job from plan to accept, and the tests check its counters,
 * while the session test plans the same export again.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Ignition tag export imported, then its SQL historian and alarm journal copied through a SQL
 * datasource into local history and the alarm journal, reconciled and accepted: a dev gateway with
 * the historian, alarms, sql and tags modules, and a source database seeded on the PostgreSQL 18
 * of tools/postgres18 (SCADAOPS_PG18_PORT, default 55432).
 */
class MigrationTransfersTest {

    @TempDir static Path parent;
    private static DevGateway gateway;
    /**
     * Request fields common to both transfers: the datasource, the target tag provider and a
     * one-day from/to range. transfer() copies it before adding its scope.
     */
    private static Map<String, Object> window;
    /**
     * Kept so the session test can plan the very export that start() already imported.
     */
    private static Map<String, Object> export;
    private static UUID provider;
    private static UUID store;
    private static UUID datasource;
    /**
     * JDBC URL of the seeded database, used by the entity test to add its own table.
     */
    private static String sourceUrl;

    @BeforeAll
    static void start() throws Exception {
        // The port comes from SCADAOPS_PG18_PORT, or 55432 when unset. The trailing slash lets a
        // database name be appended.
        String server = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        // A random name keeps runs from colliding. Hyphens are stripped because the name is
        // spliced unquoted into CREATE DATABASE.
        String source = "ignition_" + UUID.randomUUID().toString().replace("-", "");
        // Connects to the existing postgres database to issue CREATE DATABASE, because the new
        // database does not exist yet. The password is empty.
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + source);
        }
        sourceUrl = server + source;
        try (var connection = DriverManager.getConnection(server + source, "postgres", "");
                var statement = connection.createStatement()) {
            // The whole seed script runs as one statement. The path is relative to the working
            // directory, so the test must run from the kernel directory.
            statement.execute(Files.readString(Path.of("src/test/resources/migration/ignition-source.sql")));
        }
        Path packages = parent.resolve("package");
        // All four modules are packed into the same packages directory, each with the listed
        // classes alongside its module class.
        DevGateway.pack(packages, "history", com.rennerio.scadaops.history.HistorianModule.class,
                com.rennerio.scadaops.driver.Json.class, com.zaxxer.hikari.HikariDataSource.class,
                org.postgresql.Driver.class, org.sqlite.JDBC.class, org.slf4j.Logger.class);
        DevGateway.pack(packages, "alarms", Class.forName("com.rennerio.scadaops.alarms.AlarmsModule"),
                com.rennerio.scadaops.expressions.CompileOptions.class, com.rennerio.scadaops.driver.Json.class,
                com.zaxxer.hikari.HikariDataSource.class, Class.forName("jakarta.mail.Session"), Class.forName("jakarta.activation.DataSource"),
                Class.forName("org.eclipse.angus.mail.smtp.SMTPTransport"),
                Class.forName("org.eclipse.angus.activation.LineTokenizer"),
                org.postgresql.Driver.class, org.sqlite.JDBC.class, org.slf4j.Logger.class);
        DevGateway.pack(packages, "sql", Class.forName("com.rennerio.scadaops.sql.SqlModule"),
                com.rennerio.scadaops.lab.LabPolicy.class, com.rennerio.scadaops.driver.Json.class,
                com.zaxxer.hikari.HikariDataSource.class,
                Class.forName("jakarta.mail.Session"), Class.forName("jakarta.activation.DataSource"),
                Class.forName("org.eclipse.angus.mail.smtp.SMTPTransport"),
                Class.forName("org.eclipse.angus.activation.LineTokenizer"),
                org.postgresql.Driver.class, org.sqlite.JDBC.class, org.slf4j.Logger.class);
        // Only the path returned by this last pack is passed to install().
        Path modules = DevGateway.pack(packages, "tags", Class.forName("com.rennerio.scadaops.tags.TagsModule"),
                Class.forName("com.rennerio.scadaops.signals.MemorySignalProvider"),
                com.rennerio.scadaops.expressions.CompileOptions.class, com.rennerio.scadaops.driver.Json.class);
        gateway = DevGateway.start(parent.resolve("home"));
        gateway.install(modules);
        // The history store and the alarm journal both point at the gateway's own database
        // (gateway.jdbcUrl) with the PLAIN backend. The store exists before the import, which
        // names it as defaultHistoryStoreId.
        store = create("com.rennerio.scadaops.history/store",
                Map.of("name", "Local", "backend", "PLAIN", "jdbcUrl", gateway.jdbcUrl, "user", "postgres"));
        provider = create("com.rennerio.scadaops.tags/provider", Map.of("name", "default"));
        datasource = create("com.rennerio.scadaops.sql/datasource",
                Map.of("name", "ignition", "jdbcUrl", server + source, "user", "postgres"));
        create("com.rennerio.scadaops.alarms/journal",
                Map.of("name", "Journal", "backend", "PLAIN", "jdbcUrl", gateway.jdbcUrl, "user", "postgres"));
        // Folder Area1 holds two memory tags. Pump is Float8 with history and a High alarm above
        // setpoint 8.0, and Running is Boolean with neither. Counting the folder, that makes three
        // items, which the session test later finds UNCHANGED.
        export = Map.of("name", "Area1", "tagType", "Folder", "tags", List.of(
                Map.of("name", "Pump", "tagType", "AtomicTag", "valueSource", "memory", "dataType", "Float8",
                        "historyEnabled", true, "alarms", List.of(Map.of("name", "High", "mode", "AboveValue",
                                "setpointA", 8.0))),
                Map.of("name", "Running", "tagType", "AtomicTag", "valueSource", "memory", "dataType", "Boolean")));
        JsonNode imported = gateway.call("POST", "/tags/import/ignition", Map.of("export", export,
                "providerId", provider.toString(), "defaultHistoryStoreId", store.toString())).body();
        // Every test depends on this import. The supplier renders the body only if the assertion
        // fails.
        assertEquals(true, imported.path("applied").asBoolean(), imported::toString);
        window = Map.of("datasourceId", datasource.toString(), "targetProviderId",
                provider.toString(), "from", "2026-12-17T00:00:00Z", "to", "2026-12-18T00:00:00Z");
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    /** The SQL module joined to the kernel: an entity gets its generated queries, which then run. */
    @Test
    void anEntityGetsItsQueriesAndTheyRun() throws Exception {
        // Uses the seeded database directly, creating a pump table for the entity to map.
        try (var connection = DriverManager.getConnection(sourceUrl, "postgres", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE TABLE pump (id SERIAL PRIMARY KEY, name TEXT, speed DOUBLE PRECISION)");
        }
        // The entity maps table pump with key id. The name column is given no type, while id and
        // speed are INT64 and FLOAT64.
        UUID entity = create("com.rennerio.scadaops.sql/entity", Map.of("datasourceId", datasource.toString(),
                "name", "pump", "table", "pump", "key", "id", "columns", List.of(Map.of("name", "id", "type", "INT64"),
                        Map.of("name", "name"), Map.of("name", "speed", "type", "FLOAT64"))));
        // The response maps generated query names to query ids. Only insert and list are used
        // here.
        JsonNode queries = gateway.call("POST", "/sql/entities/" + entity + "/queries", Map.of()).body().path("queries");
        // The sql module runs the generated queries once it has loaded them.
        for (String name : List.of("insert", "list")) {
            // Polls each query's check until its refusal code is no longer NOT_FOUND.
            gateway.await("POST", "/sql/queries/" + queries.path(name).asText() + "/check", Map.of(),
                    c -> !c.path("refused").path("code").asText().equals("NOT_FOUND"));
        }
        // Runs the insert with name P1 and speed 2.5 and expects 200.
        DevGateway.Answer inserted = gateway.call("POST", "/sql/queries/" + queries.path("insert").asText() + "/run",
                Map.of("params", Map.of("name", "P1", "speed", 2.5)));
        assertEquals(200, inserted.status(), () -> String.valueOf(inserted.body()));
        JsonNode listed = gateway.call("POST", "/sql/queries/" + queries.path("list").asText() + "/run", Map.of()).body();
        // The list result must contain "P1" as a JSON string, proving the insert landed.
        assertTrue(listed.toString().contains("\"P1\""), listed::toString);
        // An entity id that was never created yields 404.
        assertEquals(404, gateway.call("POST", "/sql/entities/" + UUID.randomUUID() + "/queries", Map.of()).status());
    }

    @Test
    void theHistoryAndAlarmJournalAreCopiedReconciledAndAccepted() throws Exception {
        // The history job is scoped to the single path area1/pump and must admit exactly 10, read
        // under progress. The alarms result is read under counters instead.
        assertEquals(10, transfer("history", Map.of("paths", List.of("area1/pump"))).path("progress").path("admitted").asInt());
        // The alarm journal copy is scoped by the prefix Area1 and must admit exactly 4.
        assertEquals(4, transfer("alarms", Map.of("prefix", "Area1")).path("counters").path("admitted").asInt());
    }

    @Test
    void aSessionAdoptsTheImportedTagsAndItsNextPlanFindsThemUnchanged() throws Exception {
        // Creates a session and builds its base path from the returned id.
        String session = "/migration/sessions/" + gateway.call("POST", "/migration/sessions",
                Map.of("name", "Site A")).body().path("id").asText();
        // A mutable copy, so planDigest and choices can be added and later removed.
        var request = new HashMap<String, Object>(Map.of("export", export, "providerId", provider.toString(),
                "defaultHistoryStoreId", store.toString()));
        JsonNode plan = gateway.call("POST", session + "/plan", request).body();
        // Both tags already exist from start()'s import, so the plan reports 2 conflicts.
        assertEquals(2, plan.path("counts").path("CONFLICT").asInt(), plan::toString);
        request.put("planDigest", plan.path("planDigest").asText());
        // Each conflict is keyed by TAG: plus its path and resolved with ADOPT.
        request.put("choices", Map.of("TAG:Area1/Pump", "ADOPT", "TAG:Area1/Running", "ADOPT"));
        JsonNode applied = gateway.call("POST", session + "/apply", request).body();
        assertEquals(true, applied.path("applied").asBoolean(), applied::toString);
        // Dropping choices and the digest makes the next call a fresh plan. After the adoption,
        // the folder and both tags count as 3 UNCHANGED.
        request.remove("choices");
        request.remove("planDigest");
        JsonNode again = gateway.call("POST", session + "/plan", request).body();
        assertEquals(3, again.path("counts").path("UNCHANGED").asInt(), () -> again.path("items").toString());
    }

    /** Plans, refuses a stale digest, starts, reconciles and accepts one transfer job. */
    private static JsonNode transfer(String kind, Map<String, Object> scope) throws Exception {
        // Copies window so one call's scope and digest never leak into the next transfer.
        var request = new HashMap<String, Object>(window);
        request.putAll(scope);
        // The imported tags resolve once the tags module has loaded them.
        JsonNode plan = gateway.await("POST", "/migration/" + kind + "/plan", request,
                p -> p.path("totals").path("unresolved").asInt(0) == 0);
        // A fabricated digest must make job creation fail with 409 before the plan's own digest is
        // used.
        request.put("planDigest", "0".repeat(64));
        assertEquals(409, gateway.call("POST", "/migration/" + kind + "/jobs", request).status());
        request.put("planDigest", plan.path("planDigest").asText());
        // With the matching digest the job is created, with 201.
        DevGateway.Answer started = gateway.call("POST", "/migration/" + kind + "/jobs", request);
        assertEquals(201, started.status(), () -> String.valueOf(started.body()));
        String job = "/migration/" + kind + "/jobs/" + started.body().path("id").asText();
        // Polls the job until its state is COMPLETED.
        gateway.await(job, body -> body.path("state").asText().equals("COMPLETED"));
        // Reconcile is posted with no body, and its reconciliation must be acceptable.
        JsonNode reconciled = gateway.call("POST", job + "/reconcile", null).body();
        assertEquals(true, reconciled.path("reconciliation").path("acceptable").asBoolean(), reconciled::toString);
        // Accept follows reconcile. The accepted body is returned so callers can read its
        // counters.
        JsonNode accepted = gateway.call("POST", job + "/accept", null).body();
        assertEquals("ACCEPTED", accepted.path("state").asText(), accepted::toString);
        return accepted;
    }

    /**
     * The client picks the resource id itself. A 201 is required, and the id is returned for later
     * references such as providerId or datasourceId.
     */
    private static UUID create(String type, Map<String, Object> body) throws Exception {
        UUID id = UUID.randomUUID();
        DevGateway.Answer answer = gateway.call("POST", "/resources",
                Map.of("resourceId", id.toString(), "typeId", type, "body", body));
        assertEquals(201, answer.status(), () -> String.valueOf(answer.body()));
        return id;
    }
}
