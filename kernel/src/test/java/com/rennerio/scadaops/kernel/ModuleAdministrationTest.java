/*
 * Drives module installation, publisher trust, activation and removal on one dev gateway, through
 * the admin HTTP API, the ModuleCli install-dev command and the service's own execute path. pack()
 * signs a package of the echo module with ModuleCli.pack under a named publisher directory.
 * rewrite() derives altered copies from it: unsigned, tampered, or with a changed and re-signed
 * manifest. upload, install, request and trust wrap the admin endpoints. The tests run in @Order
 * order on the shared gateway. The approvers configured in test 3 are why its second publisher's
 * enrollment needs an approval there.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Module administration over HTTP and {@code module install-dev} on a dev gateway, with packages
 * of the test module {@code com.example.echo.EchoModule} made by {@code module package}.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModuleAdministrationTest {

    /**
     * Static so all three ordered tests share the package and key directories.
     */
    @TempDir static Path dir;
    static DevGateway gateway;
    /**
     * The admin client logs in with the gateway's password. Its CookieManager keeps the session
     * across calls.
     */
    static GatewayOperationsTest.Client admin;

    @BeforeAll
    static void start() throws Exception {
        gateway = DevGateway.start(dir.resolve("home"));
        admin = new GatewayOperationsTest.Client(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(),
                gateway.base, gateway.password);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    @Test
    @Order(1)
    void installDevTrustsItsPublisherAndTheModuleServesItsRoute() throws Exception {
        // The publisher key directory is dir/publisher. The package lands in
        // dir/publisher-com.example.echo.
        Path pkg = pack("com.example.echo", "1.0.0", "publisher");
        // Creates an API key for the CLI, which talks to the gateway over HTTP.
        String key = gateway.call("POST", "/users/me/api-keys", Map.of("name", "dev")).body().path("key").asText();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        String[] args = {"install-dev", pkg.toString(), "--gateway", gateway.base, "--api-key", key};
        // Without --trust the CLI exits with 1 and reports the unknown publisher on the captured
        // stderr.
        assertEquals(1, ModuleCli.run(args, System.out, new PrintStream(err)));
        assertTrue(err.toString().contains("Unknown publisher"), err::toString);
        // args has 6 entries, so copyOf to length 7 adds one null slot at index 6, which becomes
        // --trust.
        String[] trusted = java.util.Arrays.copyOf(args, 7);
        trusted[6] = "--trust";
        assertEquals(0, ModuleCli.run(trusted, System.out, System.err));
        assertEquals("RUNNING", module("com.example.echo").path("state").asText());

        // The module's one route appears in the /ext listing with its full path under /api/v1/ext.
        assertEquals("/api/v1/ext/com.example.echo/echo", admin.json("GET", "/ext", null).path(0).path("path").asText());
        HttpResponse<byte[]> echo = admin.send("POST", "/ext/com.example.echo/echo", Map.of("a", 1));
        // The echo route returns the request body unchanged.
        assertEquals("{\"a\":1}", new String(echo.body(), StandardCharsets.UTF_8));
        // A larger body is refused with 413 while {"a":1} passes, so the route enforces a body
        // size limit.
        assertEquals(413, admin.send("POST", "/ext/com.example.echo/echo", Map.of("a", "more than sixteen bytes")).statusCode());
        assertEquals(404, admin.send("POST", "/ext/com.example.echo/nothing", Map.of()).statusCode());
        // A viewer lacks the route's permission.
        String viewer = gateway.call("GET", "/roles", null).body().findParents("name").stream()
                .filter(r -> r.path("name").asText().equals("Viewer")).findFirst().orElseThrow().path("id").asText();
        // Creates a user holding only the Viewer role found above.
        assertEquals(201, gateway.call("POST", "/users", Map.of("username", "vera", "displayName", "Vera",
                "password", "Viewer-pass-2026!", "roles", List.of(viewer))).status());
        // Logs in as that user with its own password.
        var vera = new GatewayOperationsTest.Client(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(),
                gateway.base, "Viewer-pass-2026!", "vera");
        assertEquals(403, vera.send("POST", "/ext/com.example.echo/echo", Map.of()).statusCode());
    }

    @Test
    @Order(2)
    void refusesUnsignedTamperedUntrustedAndOutOfRangePackages() throws Exception {
        Path pkg = pack("com.example.refused", "1.0.0", "publisher");
        Path publisher = dir.resolve("publisher/publisher.pk8");
        // An empty byte array makes rewrite() drop signature.json, and the upload itself is
        // refused with 400.
        assertEquals(400, upload(rewrite(pkg, "unsigned", null, null, Map.of("signature.json", new byte[0]))).statusCode());
        // An untrusted publisher, then a tampered and an out-of-range package from a trusted one.
        assertEquals(403, install(uploadId(pkg)).statusCode());
        // Enrolls the publisher's key with no approvals. The response is not checked here.
        trust(request(pkg), List.of());
        // NOTICE.txt is changed without re-signing, so install answers 400.
        assertEquals(400, install(uploadId(rewrite(pkg, "tampered", null, null, Map.of("NOTICE.txt", "changed".getBytes())))).statusCode());
        // Re-signed with the publisher's own key but with sdkRange set to [9.0.0,10.0.0); install
        // answers 409 rather than 400 or 403.
        HttpResponse<byte[]> range = install(uploadId(rewrite(pkg, "sdk", publisher, m -> m.put("sdkRange", "[9.0.0,10.0.0)"), Map.of())));
        assertEquals(409, range.statusCode());
        // The same package as it was signed installs.
        assertEquals(200, install(uploadId(pkg)).statusCode());
    }

    @Test
    @Order(3)
    void publisherTrustNeedsItsApproversAndTheModuleIsManaged() throws Exception {
        // The owner names one approver, as the admin command configureApprovers does.
        var approver = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Reads the owner key from secrets/owner.pk8 in the gateway home. It logs in as the owner
        // and binds a call with a 30-second deadline, so configureApprovers runs directly in the
        // service.
        PrivateKey owner = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(gateway.service.files().home.resolve("secrets/owner.pk8"))));
        try (var session = GatewayService.login(gateway.service.authority, gateway.service.files().owner, owner);
                var call = session.bind(UUID.randomUUID(), Instant.now().plusSeconds(30), () -> false)) {
            // threshold 1 with expectedRevision 0 sets one required approver, whose Ed25519 public
            // key is sent in Base64.
            gateway.service.execute(call.invocation(), CanonicalJson.encode(Map.of("action", "configureApprovers",
                    "operationId", UUID.randomUUID().toString(), "expectedRevision", 0, "threshold", 1,
                    "approvers", List.of(Map.of("key", Base64.getEncoder().encodeToString(approver.getPublic().getEncoded()),
                            "label", "Site lead")))));
        }
        // A UI bundle beside the gateway entry point, from a second publisher.
        byte[] script = "export default () => 1;\n".getBytes(StandardCharsets.UTF_8);
        byte[] icon = "<svg xmlns=\"http://www.w3.org/2000/svg\"><circle r=\"4\"/></svg>".getBytes(StandardCharsets.UTF_8);
        // A second publisher directory, so this package comes under a key not yet enrolled.
        Path plain = pack("com.example.trends", "1.0.0", "second");
        // Adds a studio scope whose hostApi is copied from the first scope. It also lists both UI
        // files as artifacts with their SHA-256 and size, matching the entries written beside
        // them.
        Path pkg = rewrite(plain, "ui", dir.resolve("second/publisher.pk8"), m -> {
            m.withArray("scopes").addObject().put("scope", "studio").put("entrypoint", "ui/index.js")
                    .put("hostApi", m.path("scopes").path(0).path("hostApi").asText()).put("trust", "isolated-ui");
            m.withArray("artifacts").addObject().put("path", "ui/icon.svg").put("sha256", CanonicalJson.sha256(icon).hex())
                    .put("sizeBytes", icon.length).put("executable", false);
            m.withArray("artifacts").addObject().put("path", "ui/index.js").put("sha256", CanonicalJson.sha256(script).hex())
                    .put("sizeBytes", script.length).put("executable", false);
        }, Map.of("ui/index.js", script, "ui/icon.svg", icon));
        // Now that one approval is required, enrollment with none is refused with 403.
        assertEquals(403, trust(request(pkg), List.of()).statusCode());
        JsonNode request = request(pkg);
        // The approver signs the enrollment request together with the gateway's installation
        // value.
        var approval = PublisherApprovals.sign(approver.getPrivate(), approver.getPublic(), gateway.service.files().installation, request);
        assertEquals(200, trust(request, List.of(Map.of("keyId", approval.keyId(),
                "signature", Base64.getEncoder().encodeToString(approval.signature())))).statusCode());

        String upload = uploadId(pkg);
        // With the routes.extend capability not accepted, install answers 409. The module is still
        // listed next, with a digest.
        assertEquals(409, install(upload, List.of()).statusCode());
        JsonNode trends = module("com.example.trends");
        String digest = trends.path("digest").asText();
        String id = "/modules/com.example.trends";
        // Activation also needs the capability accepted. Without it, 409; with it, RUNNING.
        assertEquals(409, admin.send("POST", id + "/activate", Map.of("digest", digest)).statusCode());
        List<String> asks = List.of("com.rennerio.scadaops/routes.extend");
        assertEquals("RUNNING", admin.json("POST", id + "/activate", Map.of("digest", digest, "acceptCapabilities", asks))
                .path("moduleState").asText());
        // The accepted list round-trips exactly.
        assertEquals(asks, WireJson.MAPPER.convertValue(admin.json("POST", id + "/capabilities", Map.of()).path("accepted"), List.class));
        // With no resources, impact and deploy-resources both report zero.
        assertEquals(0, admin.json("GET", id + "/impact", null).path("resources").asInt());
        assertEquals(0, admin.json("POST", id + "/deploy-resources", Map.of()).path("deployed").asInt());

        JsonNode ui = admin.json("GET", "/ui/modules", null).path(0);
        assertEquals("ui/index.js", ui.path("entrypoint").asText());
        // substring(7) drops the first seven characters, the length of /api/v1, since the client's
        // paths are relative to that base, as the /ext paths show.
        assertEquals("export default () => 1;\n", new String(admin.send("GET", ui.path("url").asText().substring(7), null).body(),
                StandardCharsets.UTF_8));
        // The same asset under a digest that is not the installed one yields 404.
        assertEquals(404, admin.send("GET", "/ui/modules/com.example.trends/" + "0".repeat(64) + "/ui/index.js", null).statusCode());
        // The package's picture is served sandboxed, so opened on its own it runs nothing.
        HttpResponse<byte[]> picture = admin.send("GET", ui.path("url").asText().substring(7).replace("index.js", "icon.svg"), null);
        // The served SVG carries a Content-Security-Policy that includes sandbox.
        assertTrue(picture.headers().firstValue("Content-Security-Policy").orElse("").contains("sandbox"));

        // The package cannot be deleted while active (409). After deactivation its UI entry is
        // gone and deletion succeeds.
        assertEquals(409, admin.send("DELETE", "/modules/packages/" + digest, null).statusCode());
        assertEquals("INSTALLED", admin.json("POST", id + "/deactivate", Map.of()).path("moduleState").asText());
        assertEquals(0, admin.json("GET", "/ui/modules", null).size());
        assertEquals(false, admin.json("DELETE", "/modules/packages/" + digest, null).path("installed").asBoolean());

        // A restart needs a supervisor that starts the gateway again.
        assertEquals(409, admin.send("POST", "/system/restart", Map.of()).statusCode());
        // Receives the exit code in place of ending the process.
        AtomicInteger exit = new AtomicInteger();
        // Installs a restart handler with a supervisor flagged true and exit::set as the exit
        // action. Without one, the restart request above was refused with 409.
        gateway.backend.serviceRestart(new ServiceRestart(new ServiceRestart.Supervisor(true, "test", "restarted by the test"),
                exit::set, null));
        assertEquals(202, admin.send("POST", "/system/restart", Map.of("reason", "module update")).statusCode());
        // Polls for at most 150 × 100 ms = 15 seconds.
        for (int i = 0; i < 150 && exit.get() == 0; i++) Thread.sleep(100); // the exit follows after EXIT_DELAY
        assertEquals(ServiceRestart.EXIT_CODE, exit.get());
    }

    /**
     * Linear search of the module list. It fails the test with AssertionError when the id is
     * absent.
     */
    private static JsonNode module(String id) throws Exception {
        for (JsonNode item : admin.json("GET", "/modules", null).path("items")) {
            if (item.path("moduleId").asText().equals(id)) {
                return item;
            }
        }
        throw new AssertionError("no module " + id);
    }

    private static HttpResponse<byte[]> upload(Path pkg) throws Exception {
        return admin.upload("/modules/uploads", pkg.getFileName().toString(), Files.readAllBytes(pkg));
    }

    /**
     * Requires 201 and returns the uploadId that install and request refer to.
     */
    private static String uploadId(Path pkg) throws Exception {
        HttpResponse<byte[]> upload = upload(pkg);
        assertEquals(201, upload.statusCode());
        return WireJson.MAPPER.readTree(upload.body()).path("uploadId").asText();
    }

    private static HttpResponse<byte[]> install(String upload) throws Exception {
        // By default accepts routes.extend, the only capability pack() declares.
        return install(upload, List.of("com.rennerio.scadaops/routes.extend"));
    }

    private static HttpResponse<byte[]> install(String upload, List<String> accept) throws Exception {
        return admin.send("POST", "/modules/uploads/" + upload + "/install", Map.of("activate", true, "acceptCapabilities", accept));
    }

    /** The enrollPublisher request prepared for the package's publisher.der. */
    private static JsonNode request(Path pkg) throws Exception {
        // Uploads the package again and asks the gateway to build the enrollment request for the
        // publisher.der beside it. The request is valid for 86,400 seconds, one day.
        return admin.json("POST", "/modules/publishers/request", Map.of("uploadId", uploadId(pkg), "publicKey",
                Base64.getEncoder().encodeToString(Files.readAllBytes(pkg.resolveSibling("publisher.der"))),
                "validUntil", Instant.now().plusSeconds(86_400).toString())).path("request");
    }

    private static HttpResponse<byte[]> trust(JsonNode request, List<Map<String, String>> approvals) throws Exception {
        // Approvals are left out entirely when empty, not sent as an empty list.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("request", request);
        if (!approvals.isEmpty()) {
            body.put("approvals", approvals);
        }
        return admin.send("POST", "/modules/publishers", body);
    }

    /** Packages the echo module under an id with module package, into DIR/PUBLISHER-ID beside publisher.der. */
    private static Path pack(String id, String version, String publisher) throws Exception {
        // Output goes to DIR/PUBLISHER-ID. The same module id under two publishers therefore never
        // shares a directory.
        Path out = Files.createDirectories(dir.resolve(publisher + "-" + id));
        Path runtime = Files.createDirectories(out.resolve("runtime"));
        // The runtime jar holds only EchoModule.class, copied from the test classpath.
        try (OutputStream file = Files.newOutputStream(runtime.resolve("echo.jar")); JarOutputStream jar = new JarOutputStream(file)) {
            jar.putNextEntry(new ZipEntry("com/example/echo/EchoModule.class"));
            try (var in = com.example.echo.EchoModule.class.getResourceAsStream("EchoModule.class")) {
                in.transferTo(jar);
            }
        }
        Path spec = out.resolve("module.json");
        // The module spec declares the routes.extend capability and no resource types or
        // dependencies.
        Files.writeString(spec, CanonicalJson.encode(Map.of("id", id, "version", version,
                "entrypoint", "com.example.echo.EchoModule", "capabilities", List.of("com.rennerio.scadaops/routes.extend"),
                "resourceTypes", List.of(), "dependencies", List.of())));
        Path pkg = out.resolve(id + ".scadaopsmodule");
        // ModuleCli.pack is handed DIR/PUBLISHER as its key directory, and publisher.der is read
        // from there right after.
        ModuleCli.pack(spec, runtime, dir.resolve(publisher), pkg);
        Files.copy(dir.resolve(publisher + "/publisher.der"), out.resolve("publisher.der"));
        return pkg;
    }

    /**
     * A copy of the package with entries replaced (an empty one dropped) and, given a key, its
     * manifest changed and signed again.
     */
    private static Path rewrite(Path pkg, String name, Path key, Consumer<ObjectNode> change, Map<String, byte[]> entries)
            throws Exception {
        // LinkedHashMap keeps the original entry order when the archive is written back.
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(pkg.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                files.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        // Replacements overwrite entries and new names are appended. Then every empty array is
        // removed, so an empty value means drop.
        files.putAll(entries);
        files.values().removeIf(bytes -> bytes.length == 0);
        // Without a key, manifest.json and signature.json stay as they were. Any changed entry
        // then no longer matches the signed manifest.
        if (key != null) {
            // change must be non-null whenever a key is given.
            ObjectNode manifest = (ObjectNode) CanonicalJson.object(new String(files.get("manifest.json"), StandardCharsets.UTF_8));
            change.accept(manifest);
            // The changed manifest is canonicalized first. The signature covers these exact bytes,
            // and manifestSha256 is their hash.
            byte[] canonical = CanonicalJson.canonicalObject(manifest.toString()).getBytes(StandardCharsets.UTF_8);
            Signature ed25519 = Signature.getInstance("Ed25519");
            ed25519.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key))));
            ed25519.update(canonical);
            ObjectNode envelope = (ObjectNode) CanonicalJson.object(new String(files.get("signature.json"), StandardCharsets.UTF_8));
            envelope.put("manifestSha256", CanonicalJson.sha256(canonical).hex())
                    .put("signatureBase64", Base64.getEncoder().encodeToString(ed25519.sign()));
            files.put("manifest.json", canonical);
            files.put("signature.json", envelope.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Writes to a sibling directory named by name, keeping the file name. publisher.der is
        // copied there so request() finds it beside the copy.
        Path out = Files.createDirectories(pkg.resolveSibling(name)).resolve(pkg.getFileName());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        Files.copy(pkg.resolveSibling("publisher.der"), out.resolveSibling("publisher.der"));
        return out;
    }
}
