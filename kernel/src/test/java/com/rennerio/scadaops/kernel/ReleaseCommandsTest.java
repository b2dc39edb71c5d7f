/*
 * Runs the release and approval commands against real keys, files and servers. An approver
 * signature is checked against the installation and request it was made for. The release helper
 * builds a signed archive, a pinned copy of its trust file and a detached envelope, and the
 * staging tests feed these to ReleaseInstaller. The cutover test drives the offline ServiceCutover
 * commands in order (prepare, select, read back, abort, status) on one provisioned home. The
 * controller test starts an HTTP server, logs in, creates an API key and runs ControllerCheck with
 * a bad key and a good one.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import com.rennerio.scadaops.kernel.ops.ReleaseInstaller;
import com.rennerio.scadaops.kernel.ops.ReleaseTrust;
import com.rennerio.scadaops.kernel.ops.ServiceCutover;
import com.rennerio.scadaops.sdk.Failure;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The release and approval commands through the kernel's own classes: approver signatures, signed
 * release staging and inspection under pinned keys, the offline service cutover and the controller
 * check. The release keys are this test's own. Verifying a release needs Java 21 (tools/java21),
 * as the gateway does; the cutover and controller tests also need the PostgreSQL 18 of
 * tools/postgres18.
 */
class ReleaseCommandsTest {

    /**
     * JUnit gives each test a fresh directory, and every archive, pinned trust file, repository
     * and home the helpers make lives under it, so names only need to differ within one test, as
     * "release" and "stranger" do.
     */
    @TempDir Path dir;

    @Test
    void approvalsCountOnlyForTheInstallationAndRequestTheyWereSignedFor() throws Exception {
        KeyPair approver = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The policy JSON carries the approver key as Base64 of the encoded public key, so the
        // same encoding is used here.
        String key = java.util.Base64.getEncoder().encodeToString(approver.getPublic().getEncoded());
        // With threshold 1 and a single approver, this one signature alone is enough to satisfy
        // the policy.
        PublisherApprovals.Policy policy = PublisherApprovals.parse(1, CanonicalJson.object(
                "{\"threshold\":1,\"approvers\":[{\"key\":\"" + key + "\",\"label\":\"a\"}]}"));
        UUID installation = UUID.randomUUID();
        JsonNode request = CanonicalJson.object("{\"action\":\"enrollPublisher\",\"expectedRevision\":0}");
        // The signature covers both the installation id and the request, and verify answers with
        // the key ids of the approvers whose signatures count.
        PublisherApprovals.Approval approval = PublisherApprovals.sign(approver.getPrivate(),
                approver.getPublic(), installation, request);
        assertEquals(List.of(PublisherApprovals.keyId(approver.getPublic())),
                PublisherApprovals.verify(policy, installation, request, List.of(approval)));
        // The same approval offered for a different installation id is refused with
        // PERMISSION_DENIED, so the installation id is part of what is checked.
        Failure other = assertThrows(Failure.class,
                () -> PublisherApprovals.verify(policy, UUID.randomUUID(), request, List.of(approval)));
        assertEquals(Failure.Code.PERMISSION_DENIED, other.code());
    }

    /** A signed release archive of this test's own making, as sign-release would be given. */
    private record Release(Path zip, Path manifest, Path signature, KeyPair key, ReleaseTrust trust) {}

    /**
     * Each call generates its own key pair, so two releases made by one test are signed by
     * different keys even at the same sequence.
     */
    private Release release(String name, long sequence) throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The trust file lists only this release's key, and the same bytes are both packed into
        // the archive and written as the pinned copy.
        byte[] keys = ReleaseTrust.file(List.of(new ReleaseTrust.Key(
                ReleaseTrust.keyId(key.getPublic().getEncoded()), key.getPublic().getEncoded(), true,
                "2026-01-01T00:00:00Z", null, null)), 0, List.of(), null, null);
        // A TreeMap keeps the paths sorted, so the digests and the zip entries come out in a fixed
        // order; wrapping Map.of also makes the map mutable for the later put.
        Map<String, String> files = new java.util.TreeMap<>(Map.of(
                "lib/gateway-kernel-0.1.16.jar", "kernel", "bin/scadaops", "#!/bin/sh\n",
                "bin/scadaops.bat", "@rem\r\n", "workers/linux/scripts-sandbox", "#!/bin/sh\n",
                "lib/host-capabilities.json", "{\"cutoverProtocol\":1,\"hostVersion\":\"0.1.16\","
                        + "\"journalVersion\":11,\"sdkVersion\":\"0.3.0\"}",
                "lib/release-keys.json", new String(keys, java.nio.charset.StandardCharsets.UTF_8)));
        // Digests are taken before release.json is added, so the manifest lists every other file
        // but not itself.
        Map<String, String> digests = new java.util.TreeMap<>();
        files.forEach((path, text) -> digests.put(path, CanonicalJson.sha256(
                text.getBytes(java.nio.charset.StandardCharsets.UTF_8)).hex()));
        files.put("release.json", CanonicalJson.encode(Map.of("hostVersion", "0.1.16", "files", digests)));
        Path zip = dir.resolve(name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (var file : files.entrySet()) {
                // Every entry is placed under the one top-level folder scadaops-0.1.16/.
                out.putNextEntry(new ZipEntry("scadaops-0.1.16/" + file.getKey()));
                out.write(file.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // The pinned copy sits at <name>-pinned/lib/release-keys.json, and ReleaseTrust.load is
        // later given <name>-pinned, two levels up, matching the lib/ layout inside the archive.
        Path pinned = dir.resolve(name + "-pinned/lib/release-keys.json");
        Files.createDirectories(pinned.getParent());
        Files.write(pinned, keys);
        Path manifest = dir.resolve(name + "-manifest.json");
        Path signature = dir.resolve(name + ".sig");
        // signEnvelope writes the manifest and signature files for the zip, binding in the host
        // version and the given sequence.
        ReleaseInstaller.signEnvelope(zip, "0.1.16", key.getPrivate(), key.getPublic(), sequence,
                manifest, signature);
        return new Release(zip, manifest, signature, key, ReleaseTrust.load(pinned.getParent().getParent()));
    }

    private Path repository(String name) throws Exception {
        // The repository is created with owner-only rwx------ permissions through a POSIX
        // attribute.
        return Files.createDirectory(dir.resolve(name),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    }

    @Test
    void stagingAcceptsOnlyThePinnedKeyAndInspectionRefusesARollback() throws Exception {
        // The test is skipped, not failed, on any Java feature release other than 21.
        assumeTrue(Runtime.version().feature() == 21, "releases verify only on Java 21");
        Release release = release("release", 2);
        // The stranger release has the same sequence but a different key, and its trust pins only
        // that other key.
        Release stranger = release("stranger", 2);
        // Staging the real release under the stranger's trust fails with a message containing "not
        // pinned", and no release is staged into the "other" repository.
        GeneralSecurityException unpinned = assertThrows(GeneralSecurityException.class,
                () -> ReleaseInstaller.stagePinned(release.zip(), release.manifest(), release.signature(),
                        new ReleaseInstaller.Pinned(stranger.trust(), 0), repository("other")));
        assertTrue(unpinned.getMessage().contains("not pinned"));
        // Under its own trust, with the pinned value 2 equal to the release sequence 2, staging
        // succeeds and inspection returns the host version.
        Path staged = ReleaseInstaller.stagePinned(release.zip(), release.manifest(), release.signature(),
                new ReleaseInstaller.Pinned(release.trust(), 2), repository("releases"));
        assertEquals("0.1.16", ReleaseInstaller.inspectPinned(staged, new ReleaseInstaller.Pinned(release.trust(), 2)));
        // The same staged release is refused as a rollback once the pinned value is raised to 3,
        // above its sequence 2, although 2 passed a line earlier.
        GeneralSecurityException rollback = assertThrows(GeneralSecurityException.class,
                () -> ReleaseInstaller.inspectPinned(staged, new ReleaseInstaller.Pinned(release.trust(), 3)));
        assertTrue(rollback.getMessage().startsWith("Rollback refused"));
    }

    @Test
    void cutoverPreparesAndSelectsAStagedReleaseAndRefusesToAbortTheSelection() throws Exception {
        assumeTrue(Runtime.version().feature() == 21, "releases verify only on Java 21");
        Release release = release("release", 1);
        // Unlike stagePinned, stage takes the signer's DER public key file directly; Files.write
        // returns that path, so the key file is created in place.
        Path staged = ReleaseInstaller.stage(release.zip(), release.manifest(), release.signature(),
                Files.write(dir.resolve("release.der"), release.key().getPublic().getEncoded()),
                repository("releases"));
        String home = dir.resolve("home").toString();
        DistributionCommandsTest.provisioned(Path.of(home));
        String operation = UUID.randomUUID().toString();
        // prepare-cutover answers with JSON whose first operation must be in the PREPARED state
        // before it can be selected.
        JsonNode prepared = CanonicalJson.object(ServiceCutover.offline(new String[] {"prepare-cutover", home,
                staged.toString(), dir.resolve("release.der").toString(), operation, "0"}));
        assertEquals("PREPARED", prepared.path("operations").path(0).path("state").asText());
        // After selection, selected-release prints exactly the staged path.
        ServiceCutover.offline(new String[] {"select-cutover", home, operation});
        assertEquals(staged.toString(), ServiceCutover.offline(new String[] {"selected-release", home}));
        // Once an operation has been selected, aborting it is refused with CONFLICT instead of
        // undoing the selection.
        Failure abort = assertThrows(Failure.class,
                () -> ServiceCutover.offline(new String[] {"abort-cutover", home, operation}));
        assertEquals(Failure.Code.CONFLICT, abort.code());
        // After this single prepare and select, cutover-status reports revision 1.
        assertEquals("1", CanonicalJson.object(ServiceCutover.offline(new String[] {"cutover-status", home}))
                .path("revision").asText());
    }

    @Test
    void controllerCheckWritesAReceiptForTheSiteAndNeedsAValidKey() throws Exception {
        InstallationFiles files = DistributionCommandsTest.provisioned(dir.resolve("home"));
        // try-with-resources closes the service after the HTTP server, which is closed in the
        // inner finally.
        try (GatewayService service = new GatewayService(files, Clock.systemUTC())) {
            WebBackend backend = WebBackend.of(service);
            // ensureAdministrator returns the new administrator's password; orElseThrow fails the
            // test if none is returned.
            String password = DevBootstrap.ensureAdministrator(service, null).orElseThrow();
            // Port 0 in the environment map lets the server bind any free port, and start()
            // returns the one it got.
            HttpServer http = new HttpServer(backend, HttpConfig.load(files.home, Map.of("SCADAOPS_HTTP_PORT", "0")));
            try {
                String url = "http://127.0.0.1:" + http.start();
                // The CookieManager keeps the session cookie set by login, so the API key request
                // that follows is made as the logged-in admin.
                HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
                JsonNode login = post(client, url + "/api/v1/auth/login", null,
                        CanonicalJson.encode(Map.of("username", "admin", "password", password)));
                // Creating an API key needs the CSRF token taken from the login response.
                String key = post(client, url + "/api/v1/users/me/api-keys", login.path("csrfToken").asText(),
                        "{\"name\":\"check\"}").path("key").asText();
                Path site = Files.writeString(dir.resolve("site.json"), "{\"controllers\":[{\"name\":\"plc1\"}]}");
                Path receipt = dir.resolve("receipt.json");
                String[] args = {url, site.toString(), receipt.toString()};
                // A key the gateway does not accept makes the command exit with 2; the real key
                // gets as far as checking the site and exits with 1.
                assertEquals(2, ControllerCheck.command(args, Map.of("SCADAOPS_API_KEY", "sok_not-a-key")));
                assertEquals(1, ControllerCheck.command(args, Map.of("SCADAOPS_API_KEY", key)));
                JsonNode written = CanonicalJson.object(Files.readString(receipt));
                // asBoolean(true) defaults to true, so this assertion fails if "ok" is missing and
                // passes only on an explicit false.
                assertEquals(false, written.path("ok").asBoolean(true));
                assertEquals("plc1", written.path("controllers").path(0).path("name").asText());
                // The receipt still names controller plc1 but carries a null resourceId for it.
                assertTrue(written.path("controllers").path(0).path("resourceId").isNull());
            } finally {
                http.close();
            }
        }
    }

    /**
     * Posts a JSON body, adds the CSRF header only when one is given, fails the test on any
     * non-2xx answer with the body as the message, and returns the parsed reply.
     */
    private static JsonNode post(HttpClient client, String url, String csrf, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        if (csrf != null) {
            request.header("X-SCADAOps-CSRF", csrf);
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division maps every status from 200 to 299 to 2, so any success code passes.
        assertTrue(response.statusCode() / 100 == 2, response.body());
        return CanonicalJson.object(response.body());
    }
}
