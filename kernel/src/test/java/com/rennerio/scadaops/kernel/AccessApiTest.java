/*
 * Drives one dev gateway with a controllable clock through its HTTP API: sign-in, throttling and
 * session lifetimes, API keys, users and preferences, roles and zones, identity providers, and the
 * audit hash chain. The gateway is built once in a temporary directory before all tests and closed
 * after them. State such as users, roles and audit records therefore piles up across tests in
 * whatever order JUnit runs them. Helpers at the end create users and providers and resolve role
 * names to ids through the API itself.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.ClockedGateway.Caller;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.erdtman.jcs.JsonCanonicalizer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gateway accounts and access over the HTTP API of one dev gateway: sign-in and its limits, API
 * keys, users, roles, identity-provider administration and the audit trail (display links are in
 * ResourceApiTest, beside the projects they open).
 */
class AccessApiTest {

    /**
     * JUnit fills this static directory once for the class; the gateway lives in its gateway
     * subfolder.
     */
    @TempDir static java.nio.file.Path parent;
    /**
     * Shared by all tests, so each test creates users under its own names (pat, sam, kim, rae) and
     * must not depend on what another test leaves behind.
     */
    static ClockedGateway gw;

    @BeforeAll static void start() throws Exception { gw = new ClockedGateway(parent.resolve("gateway")); }
    @AfterAll static void stop() throws Exception { gw.close(); }

    @Test
    void signInSessionPasswordLogoutThrottleAndSessionLimits() throws Exception {
        assertEquals(401, gw.login("admin", "not-the-password").status());
        // With probe=true and no caller, the session endpoint answers 204 rather than 401.
        assertEquals(204, gw.call(null, "GET", "/auth/session?probe=true", null).status());
        Caller admin = gw.admin();
        assertEquals("admin", gw.call(admin, "GET", "/auth/session", null).json().path("user").path("username").asText());
        // Reuses the valid admin cookie but puts a wrong value in the second slot; the
        // state-changing logout is still refused with 403.
        Caller noCsrf = new Caller(admin.cookie(), "wrong", null);
        assertEquals(403, gw.call(noCsrf, "POST", "/auth/logout", null).status());
        createUser(admin, "pat", "Pat-password-01", "Viewer");
        Caller pat = ClockedGateway.session(gw.login("pat", "Pat-password-01"));
        // Changing a password needs the current one; a wrong current password gives 403.
        assertEquals(403, gw.call(pat, "POST", "/auth/password", Map.of("currentPassword", "wrong-password",
                "newPassword", "Pat-password-02")).status());
        assertEquals(204, gw.call(pat, "POST", "/auth/password", Map.of("currentPassword", "Pat-password-01",
                "newPassword", "Pat-password-02")).status());
        // The session stays valid after its own password change, and only logout ends it.
        assertEquals(200, gw.call(pat, "GET", "/auth/session", null).status());
        assertEquals(204, gw.call(pat, "POST", "/auth/logout", null).status());
        assertEquals(401, gw.call(pat, "GET", "/auth/session", null).status());
        // Tries up to eight wrong guesses and stops at the first 429, so the test pins that
        // throttling starts within eight attempts, not at which attempt.
        int status = 0;
        for (int i = 0; i < 8 && status != 429; i++) status = gw.login("pat", "guess-" + i + "-password").status();
        assertEquals(429, status);
        // Two hours pass before pat signs in again with the right password, which must then
        // succeed.
        gw.clock.advance(Duration.ofHours(2));
        // Idle: 30 minutes without a request ends the session.
        pat = ClockedGateway.session(gw.login("pat", "Pat-password-02"));
        gw.clock.advance(Duration.ofMinutes(31));
        assertEquals(401, gw.call(pat, "GET", "/auth/session", null).status());
        // Absolute: kept busy, the session still ends 12 hours after sign-in.
        pat = ClockedGateway.session(gw.login("pat", "Pat-password-02"));
        // Twenty-eight requests 25 minutes apart keep the session busy for 700 minutes (11 h 40
        // min), and each gap stays under the 30-minute idle limit.
        for (int i = 0; i < 28; i++) {
            gw.clock.advance(Duration.ofMinutes(25));
            assertEquals(200, gw.call(pat, "GET", "/auth/session", null).status());
        }
        // One more step reaches 725 minutes, past the 720 of 12 hours, so the busy session is now
        // refused.
        gw.clock.advance(Duration.ofMinutes(25));
        assertEquals(401, gw.call(pat, "GET", "/auth/session", null).status());
    }

    @Test
    void apiKeysAreShownOnceMintedOnlyBySessionsExpireAndRevoke() throws Exception {
        Caller admin = gw.admin();
        // Sets the expiry one hour after the test clock's current instant, in the ISO-8601 form
        // Instant.toString gives.
        String soon = gw.clock.instant().plus(Duration.ofHours(1)).toString();
        // A fixed expiry that is already past is refused with 400 at creation.
        assertEquals(400, gw.call(admin, "POST", "/users/me/api-keys", Map.of("name", "old", "expiresAt", "2020-01-01T00:00:00Z")).status());
        JsonNode shortKey = gw.call(admin, "POST", "/users/me/api-keys", Map.of("name", "short", "expiresAt", soon)).json();
        // Without expiresAt the key is created with 201; the secret key text appears in this
        // creation reply and in no listing.
        var created = gw.call(admin, "POST", "/users/me/api-keys", Map.of("name", "ci"));
        assertEquals(201, created.status());
        Caller key = Caller.key(created.json().path("key").asText());
        assertEquals(200, gw.call(key, "GET", "/status", null).status());
        // A key authenticates reads but cannot mint more keys: minting needs a session.
        assertEquals(403, gw.call(key, "POST", "/users/me/api-keys", Map.of("name", "more")).status());
        for (JsonNode listed : gw.call(admin, "GET", "/users/me/api-keys", null).json()) assertFalse(listed.has("key"));
        Caller expiring = Caller.key(shortKey.path("key").asText());
        assertEquals(200, gw.call(expiring, "GET", "/status", null).status());
        // Sixty-one minutes carry the clock past the one-hour expiry of the short key.
        gw.clock.advance(Duration.ofMinutes(61));
        assertEquals(401, gw.call(expiring, "GET", "/status", null).status());
        // gw.admin() is called again because the earlier admin session has been idle 61 minutes,
        // past the 30-minute limit the first test checks.
        assertEquals(204, gw.call(gw.admin(), "DELETE", "/users/me/api-keys/" + created.json().path("id").asText(), null).status());
        assertEquals(401, gw.call(key, "GET", "/status", null).status());
    }

    @Test
    void usersAreCreatedPatchedAtTheirRevisionNamedAndKeepPreferences() throws Exception {
        Caller admin = gw.admin();
        // A password that is too short is refused with 400.
        assertEquals(400, gw.call(admin, "POST", "/users", Map.of("username", "sam", "password", "short", "roles", List.of())).status());
        JsonNode sam = createUser(admin, "sam", "Sam-password-01", "Operator");
        String id = sam.path("id").asText();
        // A duplicate username gives 409.
        assertEquals(409, gw.call(admin, "POST", "/users", Map.of("username", "sam", "password", "Sam-password-01", "roles", List.of())).status());
        // A PATCH names the revision it edits: 7 is not the new user's revision, so 409, while 1
        // matches the freshly created user and succeeds.
        assertEquals(409, gw.call(admin, "PATCH", "/users/" + id, Map.of("displayName", "Sam S.", "baseRevision", 7)).status());
        assertEquals("Sam S.", gw.call(admin, "PATCH", "/users/" + id, Map.of("displayName", "Sam S.", "baseRevision", 1))
                .json().path("displayName").asText());
        // names resolves ids to the display name followed by the username in parentheses.
        assertEquals("Sam S. (sam)", gw.call(admin, "POST", "/users/names", Map.of("ids", List.of(id))).json().path("names").path(id).asText());
        assertTrue(gw.call(admin, "GET", "/users", null).json().toString().contains("\"sam\""));
        Caller samSession = ClockedGateway.session(gw.login("sam", "Sam-password-01"));
        // An Operator session may not create users.
        assertEquals(403, gw.call(samSession, "POST", "/users", Map.of("username", "eve",
                "password", "Eve-password-01", "roles", List.of())).status());
        // bad%20name decodes to a name with a space, which is refused as a preference name.
        assertEquals(400, gw.call(samSession, "PUT", "/users/me/preferences?name=bad%20name", Map.of("value", 1)).status());
        gw.call(samSession, "PUT", "/users/me/preferences?name=ui.theme", Map.of("value", Map.of("mode", "dark")));
        assertEquals("dark", gw.call(samSession, "GET", "/users/me/preferences?name=ui.theme", null).json().path("value").path("mode").asText());
        gw.call(samSession, "DELETE", "/users/me/preferences?name=ui.theme", null);
        // A deleted preference reads back as a JSON null value rather than an error.
        assertTrue(gw.call(samSession, "GET", "/users/me/preferences?name=ui.theme", null).json().path("value").isNull());
    }

    @Test
    void rolesAndZonesAreAdministeredAndAccessIsExplained() throws Exception {
        Caller admin = gw.admin();
        String administrator = role(admin, "Administrator");
        // An unknown permission id is refused with 400.
        assertEquals(400, gw.call(admin, "POST", "/roles", Map.of("name", "Bad", "permissions", List.of("com.rennerio.scadaops/no.such"))).status());
        var lead = gw.call(admin, "POST", "/roles", Map.of("name", "Shift lead", "permissions", List.of("com.rennerio.scadaops/alarms.acknowledge")));
        assertEquals(201, lead.status());
        String leadId = lead.json().path("id").asText();
        // A clone is named by putting "Copy of " before the source role's name.
        assertEquals("Copy of Shift lead", gw.call(admin, "POST", "/roles/" + leadId + "/clone", Map.of()).json().path("name").asText());
        // The built-in Administrator role cannot be cloned, deleted even with confirm=true, or
        // stripped of its permissions; each attempt gives 409.
        assertEquals(409, gw.call(admin, "POST", "/roles/" + administrator + "/clone", Map.of()).status());
        assertEquals(409, gw.call(admin, "DELETE", "/roles/" + administrator + "?confirm=true", null).status());
        assertEquals(409, gw.call(admin, "PATCH", "/roles/" + administrator, Map.of("permissions", List.of())).status());
        // A prefix length of 99 exceeds the 32 bits of an IPv4 address, so the network is refused.
        assertEquals(400, gw.call(admin, "POST", "/zones", Map.of("name", "Bad", "networks", List.of("10.1.0.0/99"))).status());
        String zone = gw.call(admin, "POST", "/zones", Map.of("name", "Line 1", "networks", List.of("127.0.0.0/8"))).json().path("id").asText();
        String kim = createUser(admin, "kim", "Kim-password-01", null).path("id").asText();
        gw.call(admin, "PATCH", "/users/" + kim, Map.of("roles", List.of(Map.of("role", leadId, "zones", List.of(zone)))));
        assertEquals(List.of("kim"), List.of(gw.call(admin, "GET", "/roles/" + leadId + "/usage", null).json().path("people").get(0).asText()));
        // The effective permissions report their zone by name, not by id.
        JsonNode effective = gw.call(admin, "GET", "/access/users/" + kim, null).json().path("permissions").get(0);
        assertEquals("Line 1", effective.path("zones").get(0).asText());
        String whoCan = gw.call(admin, "GET", "/access/who-can?permission=com.rennerio.scadaops/alarms.acknowledge", null).json().toString();
        assertTrue(whoCan.contains("\"kim\"") && whoCan.contains("\"admin\""));
        // Without confirm=true the reply reports deleted as false.
        assertEquals(false, gw.call(admin, "DELETE", "/roles/" + leadId, null).json().path("deleted").asBoolean());
        // A permission the gateway does not know is a 400 even on this read-only query.
        assertEquals(400, gw.call(admin, "GET", "/access/who-can?permission=nope", null).status());
        // A role editor cannot delete a role giving more than they hold themselves.
        gw.call(admin, "POST", "/roles", Map.of("name", "Role editor", "permissions", List.of("com.rennerio.scadaops/roles.edit",
                "com.rennerio.scadaops/roles.read")));
        createUser(admin, "rae", "Rae-password-01", "Role editor");
        Caller rae = ClockedGateway.session(gw.login("rae", "Rae-password-01"));
        // rae holds only roles.edit and roles.read, while the lead role grants alarms.acknowledge,
        // so even a confirmed delete is refused.
        assertEquals(403, gw.call(rae, "DELETE", "/roles/" + leadId + "?confirm=true", null).status());
    }

    @Test
    void identityProvidersAreTestedAndPreviewedForTheirGroups() throws Exception {
        Caller admin = gw.admin();
        String operator = role(admin, "Operator"), viewer = role(admin, "Viewer");
        var kind = new IdentityProviderType.Descriptor("test.sso/check", "Check", null, null);
        // Before its kind is registered, a provider resource of that kind is refused with 400.
        assertEquals(400, provider(admin, "aaaaaaaa-0000-4000-8000-0000000000a0", "Up", kind.kind(), operator, viewer).status());
        // A sign-in kind as a module registers it; its check fails for the profile named Down.
        gw.backend.identityProviders().register(null, new IdentityProviderType() {
            @Override public Descriptor descriptor() { return kind; }
            @Override public IdentityProvider create(String settings, Host host) {
                return new IdentityProvider() {
                    @Override public Set<UUID> secrets() { return Set.of(); }
                    @Override public Challenge begin(Invocation i, String returnTo) { throw new UnsupportedOperationException(); }
                    @Override public Assertion complete(Invocation i, Callback callback) { throw new UnsupportedOperationException(); }
                    @Override public void check(Invocation i) {
                        if (host.profileName().equals("Down")) throw new Failure(Failure.Code.UNAVAILABLE, "The provider cannot be reached");
                    }
                };
            }
        });
        // The kinds list must show this kind first, so the gateway under test has no other sign-in
        // kind listed before it.
        assertEquals("test.sso/check", gw.call(admin, "GET", "/identity-providers/kinds", null).json().get(0).path("kind").asText());
        String up = "aaaaaaaa-0000-4000-8000-0000000000a1", down = "aaaaaaaa-0000-4000-8000-0000000000a2";
        assertEquals(201, provider(admin, up, "Up", kind.kind(), operator, viewer).status());
        assertEquals(201, provider(admin, down, "Down", kind.kind(), operator, viewer).status());
        // A passing check answers ok true; a failing one answers the Failure code, here
        // UNAVAILABLE from the profile named Down.
        assertTrue(gw.call(admin, "POST", "/identity-providers/" + up + "/test", Map.of()).json().path("ok").asBoolean());
        assertEquals("UNAVAILABLE", gw.call(admin, "POST", "/identity-providers/" + down + "/test", Map.of()).json().path("code").asText());
        // An id with no provider resource gives 404.
        assertEquals(404, gw.call(admin, "POST", "/identity-providers/aaaaaaaa-0000-4000-8000-0000000000ff/test", Map.of()).status());
        // groups must be a list; a bare string gives 400.
        assertEquals(400, gw.call(admin, "POST", "/identity-providers/" + up + "/preview", Map.of("groups", "ops")).status());
        // ops maps to Operator and other maps to nothing; the preview also names Viewer, the
        // provider's default role.
        String roles = gw.call(admin, "POST", "/identity-providers/" + up + "/preview", Map.of("groups", List.of("ops", "other"))).json().toString();
        assertTrue(roles.contains(operator) && roles.contains(viewer));
        // The audited summary of an edit names a nested secret but never shows its value.
        String revision = gw.call(admin, "GET", "/resources/" + up, null).json().path("revision").asText();
        assertEquals(200, gw.call(admin, "PUT", "/resources/" + up, Map.of("typeId", "com.rennerio.scadaops.identity/provider",
                "baseRevision", revision, "body", Map.of("name", "Up", "kind", kind.kind(),
                        "settings", Map.of("bind", Map.of("password", "Bind-secret-1")),
                        "roleMappings", Map.of("ops", List.of(operator)), "defaultRoles", List.of(viewer)))).status());
        // The last twenty audit records, which include this edit, must not contain the secret text
        // anywhere.
        assertFalse(gw.call(admin, "GET", "/audit?limit=20", null).json().toString().contains("Bind-secret-1"));
    }

    @Test
    void auditListsKeepsLevelAndRetentionAndExportsAnUnbrokenHashChain() throws Exception {
        Caller admin = gw.admin();
        JsonNode audit = gw.call(admin, "GET", "/audit?limit=5", null).json();
        long head = audit.path("head").asLong();
        // Needs a non-empty trail and a full page of five records.
        assertTrue(head > 0 && audit.path("records").size() == 5);
        assertEquals(400, gw.call(admin, "GET", "/audit?limit=abc", null).status());
        assertEquals(400, gw.call(admin, "PUT", "/audit/level", Map.of("level", "LOUD")).status());
        assertEquals("ALL_WRITES", gw.call(admin, "PUT", "/audit/level", Map.of("level", "ALL_WRITES")).json().path("level").asText());
        // Ten days of retention is refused and ninety is accepted, so the lower bound lies between
        // them.
        assertEquals(400, gw.call(admin, "PUT", "/audit/retention", Map.of("days", 10)).status());
        assertEquals(90, gw.call(admin, "PUT", "/audit/retention", Map.of("days", 90)).json().path("days").asInt());
        // A time window holding no records gives 404, not an empty export.
        assertEquals(404, gw.call(admin, "GET", "/audit/export?from=2001-01-01T00:00:00Z&to=2001-01-02T00:00:00Z", null).status());
        // Exporting by sequence from after 0 through head yields newline-separated JSON: a first
        // line with the chain's starting previous hash, one line per record, and a closing line
        // with the final hash.
        byte[] export = gw.call(admin, "GET", "/audit/export?after=0&through=" + head, null).http().body();
        String[] lines = new String(export, StandardCharsets.UTF_8).split("\n");
        String previous = ClockedGateway.JSON.readTree(lines[0]).path("previous").asText();
        for (int i = 1; i < lines.length - 1; i++) {
            JsonNode line = ClockedGateway.JSON.readTree(lines[i]);
            // Each hash is SHA-256 over the JCS-canonical JSON of the sequence, the previous hash
            // and the record, so an edited, dropped or reordered record breaks every comparison
            // from that line on.
            var linked = ClockedGateway.JSON.createObjectNode().put("sequence", line.path("sequence").asLong()).put("previous", previous);
            linked.set("record", line.path("record"));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(new JsonCanonicalizer(linked.toString()).getEncodedUTF8());
            assertEquals(line.path("hash").asText(), HexFormat.of().formatHex(hash));
            // The next record's previous must be this record's hash, which is what chains them.
            previous = line.path("hash").asText();
        }
        // One line per sequence from 1 through head plus the first and closing lines, so head
        // equals the line count minus two; for example, head 40 gives 42 lines.
        assertEquals(head, lines.length - 2);
        // The closing line's last must equal the final record's hash.
        assertEquals(previous, ClockedGateway.JSON.readTree(lines[lines.length - 1]).path("last").asText());
    }

    /**
     * Creates or replaces an identity-provider resource under the given id with empty settings,
     * mapping group ops to one role and falling back to another; the reply is returned unchecked
     * so callers can assert failures.
     */
    private static ClockedGateway.Reply provider(Caller admin, String id, String name, String kind, String mapped, String fallback)
            throws Exception {
        return gw.call(admin, "PUT", "/resources/" + id, Map.of("typeId", "com.rennerio.scadaops.identity/provider",
                "body", Map.of("name", name, "kind", kind, "settings", Map.of(),
                        "roleMappings", Map.of("ops", List.of(mapped)), "defaultRoles", List.of(fallback))));
    }

    /**
     * Resolves a role name to its id through names, taking the first match and failing the test
     * when none matches.
     */
    private static String role(Caller admin, String name) throws Exception {
        for (JsonNode role : gw.call(admin, "GET", "/roles/names", null).json()) {
            if (role.path("name").asText().equals(name)) return role.path("id").asText();
        }
        throw new AssertionError("no role " + name);
    }

    /**
     * Creates a user with no role when role is null, otherwise with that one role granted in no
     * zone, and fails the test on any status but 201, reporting the reply body.
     */
    private static JsonNode createUser(Caller admin, String name, String password, String role) throws Exception {
        var roles = role == null ? List.of() : List.of(Map.of("role", role(admin, role), "zones", List.of()));
        var reply = gw.call(admin, "POST", "/users", Map.of("username", name, "password", password, "roles", roles));
        assertEquals(201, reply.status(), reply.json()::toString);
        return reply.json();
    }
}
