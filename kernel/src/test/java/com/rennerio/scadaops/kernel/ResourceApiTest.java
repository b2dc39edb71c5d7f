/*
 * Exercises the HTTP API of two dev gateways that have the views module installed. One gateway is
 * started and installed in the before-all step and shared by every test, so the tests make fresh
 * UUIDs for anything they create instead of relying on order. The tests cover revisioned resource
 * writes and batches, sealed and scoped secrets, installation and system settings, branding and
 * asset files, display link sessions and session lock. The promotion test adds a publish target on
 * gateway a that points at gateway b's base URL. Gateway a then plans and promotes a project to b,
 * with binding values rewritten for b's environment name.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.ClockedGateway.Caller;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Typed resources, secrets and settings over the HTTP API of two dev gateways with the views module
 * installed: resources, secrets, installation and system settings, branding and assets, display
 * links of a project, and the promotion of a project from gateway a (DEV) to gateway b (PRODUCTION).
 */
class ResourceApiTest {

    /**
     * Type id of the binding resources that the binding helper writes; the resource-types listing
     * must include it.
     */
    static final String BINDING = "com.rennerio.scadaops.promotion/binding";

    /**
     * The directory is static because both gateways live for the whole class, created once before
     * all tests and closed after all of them.
     */
    @TempDir static Path parent;
    static ClockedGateway a;
    static ClockedGateway b;

    @BeforeAll
    static void start() throws Exception {
        a = new ClockedGateway(parent.resolve("a"));
        b = new ClockedGateway(parent.resolve("b"));
        // Packs the views module, loaded by class name, together with the driver Json class into
        // one module directory, which both gateways then install.
        Path modules = DevGateway.pack(parent.resolve("package"), "views",
                Class.forName("com.rennerio.scadaops.views.ViewsModule"), com.rennerio.scadaops.driver.Json.class);
        a.install(modules);
        b.install(modules);
    }

    @AfterAll
    static void stop() throws Exception {
        // Declaring both gateways as resources closes each of them, second then first, even if
        // closing the other throws.
        try (ClockedGateway first = a; ClockedGateway second = b) {
            // closes both
        }
    }

    @Test
    void resourcesAreWrittenAtTheirBaseRevisionInBatchesValidatedRetiredAndWatched() throws Exception {
        Caller admin = b.admin();
        assertTrue(b.call(admin, "GET", "/resource-types", null).json().toString().contains(BINDING));
        String id = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
        // Leaving out the base revision means a create, answered with 201 and the new revision.
        var created = b.call(admin, "POST", "/resources", binding(id, null, "line.host", Map.of("DEV", "h1")));
        assertEquals(201, created.status());
        String first = created.json().path("revision").asText();
        String second = b.call(admin, "POST", "/resources", binding(id, first, "line.host", Map.of("DEV", "h2"))).json().path("revision").asText();
        // Writing again at the already-used first revision is a stale write: 409, carrying the
        // current revision and body (h2) so the client can merge.
        var stale = b.call(admin, "POST", "/resources", binding(id, first, "line.host", Map.of("DEV", "h3")));
        assertEquals(409, stale.status());
        assertEquals(second, stale.json().path("currentRevision").asText());
        assertEquals("h2", stale.json().path("current").path("body").path("values").path("DEV").asText());
        // The first write in this batch is stale, which keeps the whole batch from committing; the
        // next batch can still create other with no base, which shows other was not created here.
        var batch = List.of(binding(id, first, "line.host", Map.of("DEV", "h3")), binding(other, null, "line.port", Map.of("DEV", "502")));
        assertFalse(b.call(admin, "POST", "/resources:batch", Map.of("writes", batch)).json().path("committed").asBoolean());
        batch = List.of(binding(id, second, "line.host", Map.of("DEV", "h3")), binding(other, null, "line.port", Map.of("DEV", "502")));
        assertTrue(b.call(admin, "POST", "/resources:batch", Map.of("writes", batch)).json().path("committed").asBoolean());
        // A binding named 9bad is rejected with 400 at write time.
        assertEquals(400, b.call(admin, "POST", "/resources", binding(UUID.randomUUID().toString(), null, "9bad", Map.of())).status());
        // Validation reports valid false for values keyed dev instead of DEV, without writing
        // anything.
        JsonNode invalid = b.call(admin, "POST", "/resources/" + id + "/validate", binding(id, null, "line.host", Map.of("dev", "x"))).json();
        assertFalse(invalid.path("valid").asBoolean(true));
        String head = b.call(admin, "GET", "/resources/" + other, null).json().path("revision").asText();
        // Retiring requires the base revision: without it the request is a 400, and with the
        // current head it succeeds.
        assertEquals(400, b.call(admin, "POST", "/resources/" + other + "/retire", Map.of()).status());
        b.call(admin, "POST", "/resources/" + other + "/retire", Map.of("baseRevision", head));
        assertTrue(b.call(admin, "GET", "/resources/" + other, null).json().path("retired").asBoolean());
        // Three revisions for id: h1 from the create, h2, and h3 from the committed batch; the
        // stale writes and the validation added none.
        assertEquals(3, b.call(admin, "GET", "/resources/" + id + "/revisions", null).json().size());
        // An unchanged body asked at a schema version the type lacks is refused, not answered as
        // unchanged.
        assertEquals(501, b.call(admin, "PUT", "/resources/" + id, Map.of("typeId", BINDING, "schemaVersion", 2,
                "body", Map.of("name", "line.host", "values", Map.of("DEV", "h3")))).status());
        // A limit of 0 is rejected, and limit=1 cuts the filtered list to one item.
        assertEquals(400, b.call(admin, "GET", "/resources?limit=0", null).status());
        assertEquals(1, b.call(admin, "GET", "/resources?type=" + BINDING + "&limit=1", null).json().path("items").size());
        // Editor presence: a second editor sees the first.
        b.call(admin, "POST", "/users", Map.of("username", "eng", "password", "Engineer-pass-1", "roles",
                List.of(Map.of("role", role(b, admin, "Engineer"), "zones", List.of()))));
        Caller engineer = ClockedGateway.session(b.login("eng", "Engineer-pass-1"));
        // Presence needs a clientId; without it the request is a 400 even when editing is set.
        assertEquals(400, b.call(admin, "PUT", "/resources/" + id + "/presence", Map.of("editing", true)).status());
        b.call(admin, "PUT", "/resources/" + id + "/presence", Map.of("editing", true, "clientId", "tab-1"));
        // The engineer reports presence without editing and gets back the other editors, where the
        // admin appears as editing from tab-1.
        JsonNode others = b.call(engineer, "PUT", "/resources/" + id + "/presence", Map.of("clientId", "tab-2")).json().path("others");
        assertEquals("admin", others.get(0).path("username").asText());
        assertTrue(others.get(0).path("editing").asBoolean());
    }

    @Test
    void secretsAreSealedFoundAndReadOnlyInTheirModuleScope() throws Exception {
        Caller admin = a.admin();
        // A non-string secret value is refused with 400.
        assertEquals(400, a.call(admin, "POST", "/secrets", Map.of("purpose", "bind-password", "value", 42)).status());
        var sealed = a.call(admin, "POST", "/secrets", Map.of("purpose", "bind-password", "value", "svc-pass",
                "scope", "com.rennerio.scadaops.ldap"));
        assertEquals(201, sealed.status());
        UUID id = UUID.fromString(sealed.json().path("id").asText());
        UUID unknown = UUID.randomUUID();
        // exists sorts the asked ids into present and missing without revealing any value.
        JsonNode exists = a.call(admin, "POST", "/secrets/exists", Map.of("ids", List.of(id.toString(), unknown.toString()))).json();
        assertEquals(id.toString(), exists.path("present").get(0).asText());
        assertEquals(unknown.toString(), exists.path("missing").get(0).asText());
        // An exists request with no ids list is a 400.
        assertEquals(400, a.call(admin, "POST", "/secrets/exists", Map.of()).status());
        // What ModuleContext.secrets() reads for a module: the store, under the module's own id.
        assertEquals("svc-pass", new String(a.service.secrets().read(id, "com.rennerio.scadaops.ldap").orElseThrow()));
        assertTrue(a.service.secrets().read(id, "com.rennerio.scadaops.oidc").isEmpty());
    }

    @Test
    void installationSettingsAreProbedValidatedAndWrittenAtTheirRevision() throws Exception {
        Caller admin = a.admin();
        String revision = a.call(admin, "GET", "/system/installation", null).json().path("revision").asText();
        // A pool size of 99 makes validation fail, while 12, together with the host and disk
        // changes, passes.
        JsonNode invalid = a.call(admin, "POST", "/system/installation/validate", Map.of("changes", Map.of("database.poolSize", 99))).json();
        assertFalse(invalid.path("valid").asBoolean(true));
        JsonNode valid = a.call(admin, "POST", "/system/installation/validate", Map.of("changes",
                Map.of("database.poolSize", 12, "http.host", "127.0.0.2", "health.diskMinFreeBytes", 1000000))).json();
        assertTrue(valid.path("valid").asBoolean());
        String checks = valid.path("checks").toString();
        // A valid answer names each probe it ran: the listener bind, database reachability and
        // disk free space.
        assertTrue(checks.contains("listener.bind") && checks.contains("database.reachable") && checks.contains("health.disk"), checks);
        // A stale base revision is refused with 409, and the reply carries the current revision.
        var stale = a.call(admin, "PUT", "/system/installation", Map.of("baseRevision", "stale", "changes", Map.of("database.poolSize", 12)));
        assertEquals(409, stale.status());
        assertEquals(revision, stale.json().path("revision").asText());
        // An applied change is reported as PENDING_RESTART, yet gateway.json already holds the new
        // pool size on disk.
        JsonNode applied = a.call(admin, "PUT", "/system/installation", Map.of("baseRevision", revision,
                "changes", Map.of("database.poolSize", 12))).json();
        assertEquals("PENDING_RESTART", applied.path("state").asText());
        assertEquals(12, ClockedGateway.JSON.readTree(Files.readString(a.home.resolve("gateway.json"))).path("database").path("poolSize").asInt());
    }

    @Test
    void systemSettingsBrandingAndAssetsAreKept() throws Exception {
        Caller admin = a.admin();
        // An origin that is not a URL is refused; once a valid one is stored, the page at / lists
        // it in its Content-Security-Policy header.
        assertEquals(400, a.call(admin, "PUT", "/system/embedding", Map.of("origins", List.of("not a url"))).status());
        a.call(admin, "PUT", "/system/embedding", Map.of("origins", List.of("https://intranet.plant.local")));
        HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(a.base + "/")).build(),
                HttpResponse.BodyHandlers.discarding());
        assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("https://intranet.plant.local"));
        // The unknown key "defaults" is refused with 400, while "default" is stored and echoed
        // back.
        assertEquals(400, a.call(admin, "PUT", "/system/landing", Map.of("defaults", Map.of("app", "hmi"))).status());
        assertEquals("hmi", a.call(admin, "PUT", "/system/landing", Map.of("default", Map.of("app", "hmi")))
                .json().path("default").path("app").asText());
        // plainNotify must be a JSON boolean; the string "yes" is refused.
        assertEquals(400, a.call(admin, "PUT", "/system/transport", Map.of("plainNotify", "yes")).status());
        assertTrue(a.call(admin, "PUT", "/system/transport", Map.of("plainNotify", true)).json().path("plainNotify").asBoolean());
        byte[] png = png();
        // The upload role poster is refused, while role icon is accepted and returns the file's
        // sha256, which branding then refers to.
        assertEquals(400, a.call(admin, "POST", "/system/branding/files?role=poster", png).status());
        String sha = a.call(admin, "POST", "/system/branding/files?role=icon", png).json().path("sha256").asText();
        // This titleTemplate value is refused with 400.
        assertEquals(400, a.call(admin, "PUT", "/system/branding", Map.of("titleTemplate", "{page} - {site}")).status());
        a.call(admin, "PUT", "/system/branding", Map.of("companyName", "Acme Water", "icon", sha));
        // A null caller reads the public branding endpoints without logging in.
        assertEquals("Acme Water", a.call(null, "GET", "/branding", null).json().path("companyName").asText());
        var icon = a.call(null, "GET", "/branding/icons/" + sha + "/192.png", null);
        // The icon uploaded at 256 pixels is served at 192 pixels wide under the 192.png path.
        assertEquals(192, ImageIO.read(new java.io.ByteArrayInputStream(icon.http().body())).getWidth());
        // A projectMaxMiB of 0 is refused, and 100 is stored and echoed back.
        assertEquals(400, a.call(admin, "PUT", "/system/assets", Map.of("projectMaxMiB", 0)).status());
        assertEquals(100, a.call(admin, "PUT", "/system/assets", Map.of("projectMaxMiB", 100)).json().path("projectMaxMiB").asInt());
        // Inspect reads the image width from the PNG header and refuses bytes that are not an
        // image.
        assertEquals(256, a.call(admin, "POST", "/files/inspect", png).json().path("width").asInt());
        assertEquals(400, a.call(admin, "POST", "/files/inspect", "plain text".getBytes()).status());
        String project = project(a, admin, Map.of("name", "Assets"));
        assertEquals(201, a.call(admin, "POST", "/projects/" + project + "/assets?name=logo.png&folder=img", png).status());
        // The second asset differs from the first only in the case of its name and folder, and it
        // is refused with 409.
        assertEquals(409, a.call(admin, "POST", "/projects/" + project + "/assets?name=LOGO.png&folder=IMG", png).status());
        // The draft file is fetched by the same sha as the branding upload, since the bytes are
        // identical, and comes back byte for byte.
        assertArrayEquals(png, a.call(admin, "GET", "/projects/" + project + "/files/" + sha + "?draft=true", null).http().body());
    }

    @Test
    void displayLinksOpenKioskSessionsUntilRevokedAndSessionsLock() throws Exception {
        Caller admin = a.admin();
        String project = project(a, admin, Map.of("name", "Wallboard"));
        String links = "/projects/" + project + "/display-links";
        // A link with an expiry time already in the past is refused.
        assertEquals(400, a.call(admin, "POST", links, Map.of("label", "Wall", "expiresAt", "2020-01-01T00:00:00Z")).status());
        JsonNode link = a.call(admin, "POST", links, Map.of("label", "Wall", "params", Map.of("line", "1"))).json();
        String token = link.path("token").asText();
        // With check true, the token's label is returned without opening a session.
        assertEquals("Wall", a.call(null, "POST", "/auth/display", Map.of("token", token, "check", true)).json().path("label").asText());
        assertEquals(401, a.call(null, "POST", "/auth/display", Map.of("token", "ihd_wrong")).status());
        // Exchanging the token opens a session bound to the project; that session may not list
        // users.
        Caller display = ClockedGateway.session(a.call(null, "POST", "/auth/display", Map.of("token", token)));
        assertEquals(project, a.call(display, "GET", "/auth/session", null).json().path("display").path("projectId").asText());
        assertEquals(403, a.call(display, "GET", "/users", null).status());
        assertEquals(1, a.call(admin, "GET", links, null).json().size());
        // Deleting the link ends sessions already opened from it and makes the token itself
        // unusable.
        a.call(admin, "DELETE", links + "/" + link.path("id").asText(), null);
        assertEquals(401, a.call(display, "GET", "/auth/session", null).status());
        assertEquals(401, a.call(null, "POST", "/auth/display", Map.of("token", token)).status());
        // After a lock, the admin session is refused on /users until an unlock with the correct
        // password.
        assertEquals(204, a.call(admin, "POST", "/auth/lock", null).status());
        assertEquals(403, a.call(admin, "GET", "/users", null).status());
        assertEquals(403, a.call(admin, "POST", "/auth/unlock", Map.of("password", "wrong-password")).status());
        assertEquals(204, a.call(admin, "POST", "/auth/unlock", Map.of("password", ClockedGateway.PASSWORD)).status());
        assertEquals(200, a.call(admin, "GET", "/users", null).status());
    }

    @Test
    void aProjectIsPromotedToAnotherEnvironmentWithItsBindingsTranslated() throws Exception {
        Caller admin = a.admin(), there = b.admin();
        // An environment name containing a space and "!" is refused.
        assertEquals(400, a.call(admin, "PUT", "/system/environment", Map.of("name", "bad name!")).status());
        a.call(admin, "PUT", "/system/environment", Map.of("name", "DEV"));
        b.call(there, "PUT", "/system/environment", Map.of("name", "PRODUCTION"));
        String binding = UUID.randomUUID().toString();
        // The binding has a value only for DEV, and the project's plcHost holds that same value.
        a.call(admin, "POST", "/resources", binding(binding, null, "plc.host", Map.of("DEV", "10.0.0.8")));
        String project = project(a, admin, Map.of("name", "Line 1", "plcHost", "10.0.0.8"));
        a.call(admin, "POST", "/projects/" + project + "/release", Map.of("comment", "first"));
        String secret = a.call(admin, "POST", "/secrets", Map.of("purpose", "publish-target", "value", ClockedGateway.PASSWORD))
                .json().path("id").asText();
        String target = UUID.randomUUID().toString();
        // The publish target logs in to gateway b as admin with the sealed password, and the test
        // call reports b's environment name.
        a.call(admin, "PUT", "/resources/" + target, Map.of("typeId", "com.rennerio.scadaops.views/publishTarget",
                "body", Map.of("name", "Production", "baseUrl", b.base, "username", "admin", "passwordSecretId", secret, "environment", "PRODUCTION")));
        assertEquals("PRODUCTION", a.call(admin, "POST", "/publish-targets/" + target + "/test", Map.of()).json().path("environment").asText());
        String plan = "/projects/" + project + "/promotion/plan";
        // The plan refuses with BINDING_NO_VALUE because the binding has no PRODUCTION value yet.
        JsonNode refused = a.call(admin, "POST", plan, Map.of("targetId", target)).json();
        assertEquals("BINDING_NO_VALUE", refused.path("refusals").get(0).path("code").asText());
        String head = a.call(admin, "GET", "/resources/" + binding, null).json().path("revision").asText();
        // Adding a PRODUCTION value at the current head lets the plan pass, and the plan then
        // carries a digest.
        a.call(admin, "POST", "/resources", binding(binding, head, "plc.host", Map.of("DEV", "10.0.0.8", "PRODUCTION", "10.9.0.8")));
        JsonNode allowed = a.call(admin, "POST", plan, Map.of("targetId", target)).json();
        assertTrue(allowed.path("allowed").asBoolean(), allowed::toString);
        String promote = "/projects/" + project + "/promote";
        // Promoting with a digest other than the plan's own is a 409; the plan's digest is
        // accepted.
        assertEquals(409, a.call(admin, "POST", promote, Map.of("targetId", target, "planDigest", "0000")).status());
        assertEquals(200, a.call(admin, "POST", promote, Map.of("targetId", target, "planDigest", allowed.path("planDigest").asText())).status());
        // On b, the project's plcHost has been rewritten from the DEV value to the PRODUCTION
        // value of the binding.
        assertEquals("10.9.0.8", b.call(there, "GET", "/resources/" + project, null).json().path("body").path("plcHost").asText());
    }

    /**
     * Builds a binding write body; a LinkedHashMap is used because Map.of is immutable, and
     * baseRevision is added only when base is not null, so null means a create.
     */
    private static Map<String, Object> binding(String id, String base, String name, Map<String, String> values) {
        Map<String, Object> write = new LinkedHashMap<>(Map.of("resourceId", id, "typeId", BINDING, "body", Map.of("name", name, "values", values)));
        if (base != null) write.put("baseRevision", base);
        return write;
    }

    /**
     * Creates a views project under a fresh id with PUT, asserts 201 and returns the id.
     */
    private static String project(ClockedGateway gw, Caller admin, Map<String, Object> body) throws Exception {
        String id = UUID.randomUUID().toString();
        assertEquals(201, gw.call(admin, "PUT", "/resources/" + id, Map.of("typeId", "com.rennerio.scadaops.views/project", "body", body)).status());
        return id;
    }

    /**
     * Looks up a role id by its display name and fails the test if no role has that name.
     */
    private static String role(ClockedGateway gw, Caller admin, String name) throws Exception {
        for (JsonNode role : gw.call(admin, "GET", "/roles/names", null).json()) {
            if (role.path("name").asText().equals(name)) return role.path("id").asText();
        }
        throw new AssertionError("no role " + name);
    }

    /**
     * Encodes a blank 256 by 256 ARGB image as PNG, which gives the branding and asset tests a
     * valid image.
     */
    private static byte[] png() throws Exception {
        var out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
