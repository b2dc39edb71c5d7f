/*
 * Drives two live gateways end to end over their HTTP APIs, with nearly all setup and checks going
 * through DevGateway.call. The gateways, the installed module package and one publish target on a
 * (pointing at b) are built once in start() and shared by every test. Each test therefore makes
 * its own projects under random UUIDs so that they cannot collide. Resources are written with put,
 * which reads the head first so that the same call both creates and updates. Byte bodies such as
 * zips and images go through raw, which uses an API key instead of the JSON client.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Projects over the HTTP API of two dev gateways with the views and sql modules installed as dev
 * installs them: gateway a publishes to b through a publish target, by hand and on a schedule,
 * keeps publications and snapshots and rolls back; releases, their query pins and reverts; view
 * libraries and their impact; the zip export made a bundle again and imported into b, where it
 * opens as an app.
 */
class ProjectJobsTest {

    /**
     * The type-id prefix put adds to every short type name, such as "project", "view" or
     * "library".
     */
    static final String VIEWS = "com.rennerio.scadaops.views/";

    /**
     * Static, so one directory serves the whole class: both gateway homes and the package output
     * live under it.
     */
    @TempDir static Path parent;
    static DevGateway a;
    static DevGateway b;
    /**
     * Id of the publish target on a that reaches b with b's real admin password; created in
     * start() and used by the publish tests.
     */
    static UUID target;

    @BeforeAll
    static void start() throws Exception {
        a = DevGateway.start(parent.resolve("a"));
        b = DevGateway.start(parent.resolve("b"));
        // Both pack calls write under the same "package" directory, and only the path returned by
        // the second call is installed on the gateways.
        DevGateway.pack(parent.resolve("package"), "sql", Class.forName("com.rennerio.scadaops.sql.SqlModule"),
                com.rennerio.scadaops.lab.LabPolicy.class, com.rennerio.scadaops.driver.Json.class,
                com.zaxxer.hikari.HikariDataSource.class, Class.forName("jakarta.mail.Session"),
                Class.forName("jakarta.activation.DataSource"), Class.forName("org.eclipse.angus.mail.smtp.SMTPTransport"),
                Class.forName("org.eclipse.angus.activation.LineTokenizer"), org.postgresql.Driver.class,
                org.sqlite.JDBC.class, org.slf4j.Logger.class);
        Path modules = DevGateway.pack(parent.resolve("package"), "views",
                Class.forName("com.rennerio.scadaops.views.ViewsModule"), com.rennerio.scadaops.driver.Json.class);
        a.install(modules);
        b.install(modules);
        target = UUID.randomUUID();
        // The target's password is not given inline: it is stored as a secret on a, and only the
        // secret's id goes into the resource.
        put(a, target, "publishTarget", Map.of("name", "b", "baseUrl", b.base, "username", "admin",
                "passwordSecretId", secret(b.password)));
    }

    @AfterAll
    static void stop() throws Exception {
        // Try-with-resources closes b and then a, and still closes a if closing b throws.
        try (DevGateway first = a; DevGateway second = b) {
            // closes both
        }
    }

    @Test
    void aProjectIsPublishedRecordedRolledBackAndPublishedOnSchedule() throws Exception {
        UUID project = project("published", null);
        UUID view = view(project, "Main", Map.of("title", "v1"));
        // The target test reports ok with the real password. A second target with the same URL but
        // a wrong secret reports not ok, which shows the test checks the credentials.
        assertTrue(a.call("POST", "/publish-targets/" + target + "/test", Map.of()).body().path("ok").asBoolean());
        UUID wrong = UUID.randomUUID();
        put(a, wrong, "publishTarget", Map.of("name", "bad", "baseUrl", b.base, "username", "admin",
                "passwordSecretId", secret("not-the-password")));
        assertFalse(a.call("POST", "/publish-targets/" + wrong + "/test", Map.of()).body().path("ok").asBoolean());

        String publish = "/projects/" + project + "/publish";
        JsonNode rehearsed = a.call("POST", publish, Map.of("targetId", target.toString(), "dryRun", true)).body();
        // The dry run counts 2 additions on b, matching the project and view written above, and b
        // still answers 404 for the view, so nothing was written.
        assertEquals(2, rehearsed.path("remote").path("summary").path("add").asInt(), rehearsed.toString());
        assertEquals(404, b.call("GET", "/resources/" + view, null).status());
        assertEquals(400, a.call("POST", publish, Map.of("targetId", target.toString(), "source", "release")).status());
        assertFalse(a.call("POST", publish, Map.of("targetId", target.toString())).body().path("publicationId").isNull());
        assertEquals("v1", title(b, view));
        view(project, view, "Main", Map.of("title", "v2"));
        a.call("POST", publish, Map.of("targetId", target.toString()));
        assertEquals("v2", title(b, view));
        // After two publishes the publication list holds one entry while the snapshot list holds
        // two.
        assertEquals(1, a.call("GET", "/projects/" + project + "/publications", null).body().size());
        JsonNode snapshots = a.call("GET", "/projects/" + project + "/snapshots", null).body();
        assertEquals(2, snapshots.size());

        String rollback = "/projects/" + project + "/rollback";
        // A view id is not a snapshot id, so rollback answers 404.
        assertEquals(404, a.call("POST", rollback, Map.of("snapshotId", view.toString())).status());
        // Rolling back to the second listed snapshot returns b to v1, so that entry is the first
        // publish's snapshot and the list puts the newest first.
        JsonNode back = a.call("POST", rollback, Map.of("snapshotId", snapshots.get(1).path("resourceId").asText())).body();
        assertEquals("rollback", back.path("trigger").asText(), back.toString());
        assertEquals("v1", title(b, view));

        view(project, view, "Main", Map.of("title", "v3"));
        a.backend.publishScheduler().close(); // the test ticks alone: a concurrent tick would publish the slot too
        put(a, UUID.randomUUID(), "publishSchedule", Map.of("projectId", project.toString(),
                "targetId", target.toString(), "schedule", Map.of("kind", "INTERVAL", "everyMs", 1000)));
        a.backend.publishScheduler().tick(); // arms the schedule a second ahead
        // 1100 ms is past the 1000 ms interval armed by the previous tick, so the next tick finds
        // the slot due and publishes v3.
        Thread.sleep(1_100);
        a.backend.publishScheduler().tick();
        JsonNode schedules = a.call("GET", "/projects/" + project + "/schedules", null).body();
        assertEquals("PUBLISHED", schedules.get(0).path("status").path("outcome").asText(), schedules.toString());
        assertEquals("v3", title(b, view));
    }

    @Test
    void aReleaseIsRevertedAsANewVersion() throws Exception {
        UUID project = project("released", null);
        UUID view = view(project, "Main", Map.of("title", "r1"));
        String release = "/projects/" + project + "/release";
        // The first release becomes version 1. The second one, made after the title changes to r2,
        // becomes version 2.
        JsonNode first = a.call("POST", release, Map.of("comment", "first")).body();
        view(project, view, "Main", Map.of("title", "r2"));
        a.call("POST", release, Map.of());
        // A view id names no release, so reverting from it answers 404.
        assertEquals(404, a.call("POST", release, Map.of("fromReleaseId", view.toString())).status());
        // Reverting to version 1 makes a new version 3 rather than rewriting history. It records
        // revertedFrom 1 and carries the same bundle digest as version 1.
        JsonNode reverted = a.call("POST", release, Map.of("fromReleaseId", first.path("resourceId").asText())).body();
        assertEquals(3, reverted.path("version").asInt(), reverted.toString());
        assertEquals(1, reverted.path("revertedFrom").asInt());
        assertEquals(first.path("bundleDigest"), reverted.path("bundleDigest"));
        // The draft still holds r2 while the newest release carries r1's content, so the draft
        // reads as changed.
        assertTrue(a.call("GET", release + "s", null).body().path("draftChanged").asBoolean());
    }

    @Test
    void aReleaseThatIsNotStoredLeavesTheServedQueryAsReleased() throws Exception {
        UUID project = project("pinned", null);
        UUID datasource = UUID.randomUUID(), query = UUID.randomUUID();
        // The datasource is not under the views module, so it is written directly with its sql
        // type id rather than through put.
        a.call("PUT", "/resources/" + datasource, Map.of("typeId", "com.rennerio.scadaops.sql/datasource",
                "body", Map.of("name", "plant", "jdbcUrl", a.jdbcUrl, "user", "postgres")));
        // A mutable copy, so the sql text can be changed and the same body written again.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("projectId", project.toString(),
                "datasourceId", datasource.toString(), "name", "level", "sql", "SELECT 1"));
        a.call("PUT", "/resources/" + query, Map.of("typeId", "com.rennerio.scadaops.sql/query", "body", body));
        String release = "/projects/" + project + "/release";
        // This release succeeds and pins the query as SELECT 1.
        assertEquals(200, a.call("POST", release, Map.of()).status());
        body.put("sql", "SELECT 2");
        a.call("PUT", "/resources/" + query, Map.of("typeId", "com.rennerio.scadaops.sql/query", "body", body));
        // The store refuses the next release row, as it does one that a concurrent release took.
        a.backend.resources().guard((invocation, write) -> {
            if (write.typeId().equals(ProjectReleases.RELEASE)) throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CONFLICT, "taken");
        });
        try {
            assertEquals(409, a.call("POST", release, Map.of()).status());
        } finally {
            a.backend.resources().guard((invocation, write) -> {});
        }
        // The pin id comes from the project and query ids. Its body still reads SELECT 1 although
        // the draft now says SELECT 2, so the failed release left the pins as they were.
        JsonNode pin = a.call("GET", "/resources/" + ProjectReleases.pinId(project, query), null).body();
        assertEquals("SELECT 1", pin.path("body").path("sql").asText(), pin.toString());
    }

    @Test
    void aLibraryReleaseShowsItsImpactAndTravelsAsABundle() throws Exception {
        UUID source = project("widgets source", null);
        UUID face = UUID.randomUUID();
        // Version 1.0.0 of the library will capture this view with two parameters, pump and speed.
        put(a, face, "view", Map.of("projectId", source.toString(), "name", "Faceplate",
                "params", List.of(Map.of("name", "pump"), Map.of("name", "speed"))));
        UUID library = UUID.randomUUID();
        put(a, library, "library", Map.of("name", "widgets", "sourceProjectId", source.toString()));
        String releases = "/libraries/" + library + "/releases";
        assertEquals(200, a.call("POST", releases, Map.of("version", "1.0.0")).status());
        // Releasing the same version twice is refused with 409.
        assertEquals(409, a.call("POST", releases, Map.of("version", "1.0.0")).status());
        UUID user = project("pumps", null);
        // The project body is read back and given a libraries entry for 1.0.0, then rewritten
        // through put at its current revision.
        ObjectNode body = (ObjectNode) a.call("GET", "/resources/" + user, null).body().path("body");
        body.putArray("libraries").addObject().put("libraryId", library.toString()).put("version", "1.0.0");
        put(a, user, "project", body);
        // The embed passes the speed parameter to the library view, which 1.0.0 still declares, so
        // the usage status is ok.
        view(user, "Pumps", Map.of("type", "view.embed", "id", "e1", "props", Map.of("library",
                Map.of("libraryId", library.toString(), "viewId", face.toString()), "params", Map.of("speed", 5))));
        assertEquals("ok", a.call("GET", "/projects/" + user + "/libraries", null).body()
                .path("usages").get(0).path("status").asText());
        // Dropping speed from the faceplate and releasing 1.1.0 makes the upgrade breaking,
        // because the embed above uses speed.
        put(a, face, "view", Map.of("projectId", source.toString(), "name", "Faceplate",
                "params", List.of(Map.of("name", "pump"))));
        assertEquals(200, a.call("POST", releases, Map.of("version", "1.1.0")).status());
        JsonNode impact = a.call("POST", "/projects/" + user + "/libraries/impact",
                Map.of("libraryId", library.toString(), "version", "1.1.0")).body();
        assertTrue(impact.path("breaking").asBoolean(), impact.toString());
        assertEquals("speed", impact.path("views").get(0).path("usedParamsRemoved").get(0).asText());

        // The 1.1.0 bundle is exported from a and imported into b: the dry run commits nothing and
        // the real import commits.
        ObjectNode bundle = (ObjectNode) a.call("GET", releases + "/1.1.0/bundle", null).body();
        assertFalse(b.call("POST", "/libraries/import?dryRun=true", bundle).body().path("committed").asBoolean());
        assertTrue(b.call("POST", "/libraries/import", bundle).body().path("committed").asBoolean());
        assertEquals("1.1.0", b.call("GET", "/libraries/" + library, null).body().path("latest").asText());
        ((ObjectNode) bundle.path("release").path("body")).put("version", "9.0.0");
        assertEquals(400, b.call("POST", "/libraries/import", bundle).status());
    }

    @Test
    void theZipExportIsImportedIntoAnotherGatewayAsAnApp() throws Exception {
        UUID project = project("Line 7", "line7");
        // The title is a translation reference resolved through the translations resource written
        // next; b must keep the reference as written.
        UUID view = view(project, "Main", Map.of("title", "{t.start}"));
        put(a, UUID.randomUUID(), "translations", Map.of("projectId", project.toString(), "name", "Main",
                "defaultLocale", "en", "locales", List.of("en"), "entries", Map.of("start", Map.of("en", "Start"))));
        var image = new ByteArrayOutputStream();
        // An all-black 16×8 PNG made in memory, uploaded as logo.png through raw because the body
        // is bytes.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        assertEquals(201, raw(a, "POST", "/projects/" + project + "/assets?name=logo.png", image.toByteArray()).statusCode());

        byte[] zip = raw(a, "GET", "/projects/" + project + "/export.zip", null).body();
        // The PNG bytes are not an export zip, so turning them into a bundle is refused with 400.
        assertEquals(400, raw(a, "POST", "/projects/folder/bundle", image.toByteArray()).statusCode());
        // The zip from the export turns back into a JSON bundle with 3 resources, while b's
        // dry-run plan counts 4 additions.
        JsonNode bundle = CanonicalJson.object(new String(raw(a, "POST", "/projects/folder/bundle", zip).body()));
        assertEquals(3, bundle.path("resources").size(), bundle.toString());
        JsonNode plan = b.call("POST", "/projects/import?dryRun=true", bundle).body();
        assertEquals(4, plan.path("summary").path("add").asInt(), plan.toString());
        assertEquals(404, b.call("GET", "/resources/" + view, null).status());
        assertTrue(b.call("POST", "/projects/import", bundle).body().path("committed").asBoolean());
        assertEquals("{t.start}", title(b, view));
        // On b the asset is fetched under the SHA-256 of its bytes and must match the upload byte
        // for byte.
        String sha = ProjectAssets.sha256(image.toByteArray());
        assertArrayEquals(image.toByteArray(), raw(b, "GET", "/projects/" + project + "/files/" + sha, null).body());
        // The slug "line7" given when the project was created makes it reachable as an app on b,
        // with a manifest whose start URL uses the slug.
        assertEquals(project.toString(), b.call("GET", "/apps/line7", null).body().path("projectId").asText());
        assertEquals("/app/line7/", b.call("GET", "/apps/line7/manifest.webmanifest", null).body().path("start_url").asText());
    }

    private static UUID project(String name, String slug) throws Exception {
        UUID id = UUID.randomUUID();
        // A null slug gives a plain project; otherwise the body also carries an app block with the
        // slug.
        put(a, id, "project", slug == null ? Map.of("name", name) : Map.of("name", name, "app", Map.of("slug", slug)));
        return id;
    }

    private static UUID view(UUID project, String name, Map<String, Object> root) throws Exception {
        return view(project, UUID.randomUUID(), name, root);
    }

    private static UUID view(UUID project, UUID id, String name, Map<String, Object> root) throws Exception {
        // Writes the view with the given root map as its body root; title reads the title field
        // back from that root.
        put(a, id, "view", Map.of("projectId", project.toString(), "name", name, "root", root));
        return id;
    }

    private static String title(DevGateway gateway, UUID view) throws Exception {
        return gateway.call("GET", "/resources/" + view, null).body().path("body").path("root").path("title").asText();
    }

    /**
     * Secrets are always stored on a, the gateway that owns the publish targets, whichever
     * password they hold.
     */
    private static String secret(String value) throws Exception {
        return a.call("POST", "/secrets", Map.of("purpose", "publish-target", "value", value)).body().path("id").asText();
    }

    /** Writes at the head's revision, whatever it is. */
    private static void put(DevGateway gateway, UUID id, String type, Object body) throws Exception {
        DevGateway.Answer head = gateway.call("GET", "/resources/" + id, null);
        Map<String, Object> write = new java.util.HashMap<>(Map.of("typeId", VIEWS + type, "body", body));
        // Any status other than 200 counts as absent, so the write is sent without baseRevision as
        // a create.
        if (head.status() == 200) write.put("baseRevision", head.body().path("revision").asText());
        int status = gateway.call("PUT", "/resources/" + id, write).status();
        assertTrue(status == 200 || status == 201, type + " " + status);
    }

    /** A call with bytes in and out, under an API key of the administrator. */
    private static HttpResponse<byte[]> raw(DevGateway gateway, String method, String path, byte[] body) throws Exception {
        // Each raw call mints a new API key through the gateway's JSON client. Every request, even
        // a GET, is marked as octet-stream.
        String key = gateway.call("POST", "/users/me/api-keys", Map.of("name", "raw")).body().path("key").asText();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(gateway.base + "/api/v1" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .header("Authorization", "Bearer " + key).header("Content-Type", "application/octet-stream").build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
