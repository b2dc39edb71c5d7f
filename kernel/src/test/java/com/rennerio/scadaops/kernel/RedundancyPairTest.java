/*
 * Covers a redundant gateway pair in three tests: configuration from the home file and
 * environment, a full failover and handback on a real PostgreSQL database, and a race between
 * promotion and fencing. The long test builds bravo the way GatewayMain does. It then moves alpha
 * through time by calling tick by hand, so alpha's lease is renewed only when the test ticks it
 * and lapses when it stops. The race test replaces the arbiter with a proxy and uses latches to
 * pin the order of promote and fence. ActuationFence is process-wide state, so the long test
 * resets it in finally.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.http.HttpConfig;
import com.rennerio.scadaops.kernel.http.HttpServer;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A redundant pair on one PostgreSQL 18 database: a dev gateway wired as GatewayMain's Pair wires
 * it (node "bravo", from HOME/redundancy.json) and its peer "alpha", a second RedundancyNode on the
 * same arbiter that the test ticks by hand. Needs the PostgreSQL 18 of tools/postgres18 on
 * 127.0.0.1 at SCADAOPS_PG18_PORT (default 55432); the run uses a database of its own. The exit
 * with 75 that follows a demotion in GatewayMain is not run here: stop() only records it.
 */
class RedundancyPairTest {

    /**
     * JUnit gives each test its own temporary directory.
     */
    @TempDir Path parent;

    @Test
    void settingsComeFromTheHomeFileAndTheEnvironment() throws Exception {
        Path home = parent.resolve("settings");
        java.nio.file.Files.createDirectories(home);
        // With no redundancy file in the home, redundancy is off.
        assertFalse(RedundancyConfig.load(home, Map.of()).enabled());
        InstallationFiles.write(home.resolve(RedundancyConfig.FILE),
                "{\"preferredRole\":\"backup\",\"leaseSeconds\":12}".getBytes(StandardCharsets.UTF_8));
        // The file supplies the role (lower case "backup" is read as BACKUP) and the lease, while
        // the environment supplies the node name.
        RedundancyConfig config = RedundancyConfig.load(home, Map.of("SCADAOPS_REDUNDANCY_NODE", "gw-2"));
        assertEquals(RedundancyConfig.PreferredRole.BACKUP, config.preferredRole());
        assertEquals("gw-2", config.nodeName());
        assertEquals(12, config.leaseSeconds());
        // A renewal period over a third of the lease is refused.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class, () -> RedundancyConfig.load(
                home, Map.of("SCADAOPS_REDUNDANCY_RENEW_SECONDS", "5"))).code());
    }

    @Test
    void standbyIsFencedThenTakesOverWithMirrorResumeAndPeerBundleThenHandsBack() throws Exception {
        String server = "jdbc:postgresql://127.0.0.1:"
                + System.getenv().getOrDefault("SCADAOPS_PG18_PORT", "55432") + "/";
        // Hyphens are removed because they are not allowed in an unquoted PostgreSQL identifier.
        String database = "pair_" + UUID.randomUUID().toString().replace("-", "");
        try (var connection = DriverManager.getConnection(server + "postgres", "postgres", "");
                var statement = connection.createStatement()) {
            // The database is created through the "postgres" maintenance database, and that
            // connection is closed before the gateway uses the new one.
            statement.execute("CREATE DATABASE " + database);
        }
        Path home = parent.resolve("bravo");
        DevBootstrap.initialize(home, Map.of(DevBootstrap.JDBC_URL, server + database));
        // A 4-second lease renewed every second keeps failover within the 30 s that await allows.
        InstallationFiles.write(home.resolve(RedundancyConfig.FILE),
                "{\"preferredRole\":\"BACKUP\",\"nodeName\":\"bravo\",\"leaseSeconds\":4,\"renewSeconds\":1}"
                        .getBytes(StandardCharsets.UTF_8));
        InstallationFiles files = InstallationFiles.open(home);
        GatewayService.provision(files);
        RedundancyConfig config = RedundancyConfig.load(home, Map.of());
        // Filled only after the server starts and its port is known; both nodes get url::get, so
        // they read it when needed.
        AtomicReference<String> url = new AtomicReference<>();
        AtomicReference<String> stopped = new AtomicReference<>();
        try (GatewayService service = new GatewayService(files, Clock.systemUTC(), false, true)) {
            WebBackend backend = WebBackend.of(service);
            String password = DevBootstrap.ensureAdministrator(service, null).orElseThrow();
            // GatewayMain.Pair.prepare: store, node, mirror, fence and the backend's view.
            RedundancyStore store = new RedundancyStore(RedundancyStore.leaseSource(files.database));
            RedundancyNode bravo = new RedundancyNode(config, store, RedundancyNode.nodeId(home),
                    GatewayVersion.HOST.toString(), url::get, null, Clock.systemUTC(), System::nanoTime);
            RedundancyMirror mirror = new RedundancyMirror(store, bravo);
            service.coordinator().onCheckpointWritten(mirror::written);
            ActuationFence.install(bravo::permits);
            backend.redundancy(new WebBackend.Redundancy(bravo, store, mirror));
            // Port 0 lets the system choose a free port; start returns the port that is actually
            // used.
            HttpServer http = new HttpServer(backend, HttpConfig.load(home, Map.of("SCADAOPS_HTTP_PORT", "0")));
            try {
                url.set("http://127.0.0.1:" + http.start());
                String base = url.get() + "/api/v1";
                // The peer names this gateway's URL, so the peer bundle comes back over HTTP from it.
                store.migrate();
                // Alpha is built from an empty JSON object plus environment values, shares bravo's
                // store and advertises bravo's URL.
                RedundancyNode alpha = new RedundancyNode(RedundancyConfig.from(CanonicalJson.object("{}"), Map.of(
                        "SCADAOPS_REDUNDANCY_ROLE", "PRIMARY", "SCADAOPS_REDUNDANCY_NODE", "alpha",
                        "SCADAOPS_REDUNDANCY_LEASE_SECONDS", "4", "SCADAOPS_REDUNDANCY_RENEW_SECONDS", "1")),
                        store, UUID.randomUUID(), "test", url::get, null, Clock.systemUTC(), System::nanoTime);
                alpha.runtime(noop());
                // Alpha is PRIMARY and ticks first, so it takes the lease at epoch 1.
                alpha.tick(System.nanoTime());
                assertEquals(1, alpha.epoch());
                // GatewayMain.Pair.start
                bravo.runtime(new RedundancyNode.Runtime() {
                    @Override public void promote(long epoch) throws Exception {
                        service.activateDeferred(store);
                        http.startScheduler();
                    }
                    @Override public void stop(String reason) {
                        stopped.set(reason);
                    }
                });
                bravo.start();
                // Bravo is running once it sees both nodes in the store.
                await(() -> bravo.status().nodes().size() == 2);

                // The standby: 503 STANDBY outside its paths, the open role probe, the closed fence.
                alpha.tick(System.nanoTime());
                Client client = new Client();
                // Login works on a standby, but other paths such as /status answer 503 with code
                // STANDBY and name the active node.
                assertEquals(200, client.login(base, password));
                HttpResponse<String> refused = client.send("GET", base + "/status", null);
                assertEquals(503, refused.statusCode());
                assertEquals("STANDBY", json(refused).path("code").asText());
                assertTrue(json(refused).path("message").asText().endsWith("the active gateway is alpha"));
                JsonNode role = json(client.send("GET", base + "/redundancy/role", null));
                assertEquals("STANDBY", role.path("role").asText());
                assertEquals("alpha", role.path("activeNode").asText());
                assertFalse(ActuationFence.open());
                // A standby cannot start a switchover (409), and session resume is also refused
                // while standby (503).
                assertEquals(409, client.send("POST", base + "/redundancy/switchover", "{}").statusCode());
                assertEquals(503, client.send("POST", base + "/auth/resume",
                        "{\"token\":\"" + client.resume + "\"}").statusCode());

                // The active peer mirrors a checkpoint, then is lost: bravo takes over and imports it.
                alpha.tick(System.nanoTime());
                try (RedundancyMirror peerMirror = new RedundancyMirror(store, alpha)) {
                    peerMirror.written("com.example.meter", new Checkpoint("state", 1,
                            CanonicalJson.sha256("schema".getBytes(StandardCharsets.UTF_8)),
                            "{\"count\":7}".getBytes(StandardCharsets.UTF_8), new Digest("0".repeat(64))));
                    // The mirror may write later; waiting until nothing is pending makes sure the
                    // checkpoint is in the store before bravo imports it.
                    await(() -> peerMirror.pending() == 0);
                }
                assertEquals(1, store.mirrorSummary().checkpoints());
                await(bravo::active);
                assertTrue(ActuationFence.open());
                assertEquals(2, bravo.epoch());
                // After takeover, bravo's journal holds the checkpoint alpha mirrored.
                assertEquals("{\"count\":7}", new String(new ModuleCheckpointStore(service.journal())
                        .read("com.example.meter", "state").orElseThrow().content(), StandardCharsets.UTF_8));
                assertEquals(200, client.send("GET", base + "/status", null).statusCode());

                // The session resumes with the token issued at login; a made-up token is refused.
                Client resumed = new Client();
                // A token that login never issued is refused with 401, while the token issued by
                // bravo's login, refused as a standby, now opens a session.
                assertEquals(401, resumed.send("POST", base + "/auth/resume", "{\"token\":\"" + "A".repeat(43) + "\"}")
                        .statusCode());
                HttpResponse<String> session = resumed.send("POST", base + "/auth/resume",
                        "{\"token\":\"" + client.resume + "\"}");
                assertEquals(200, session.statusCode());
                assertEquals("admin", json(session).path("user").path("username").asText());

                // The support bundle carries the partner's part, fetched with a resume ticket.
                HttpResponse<byte[]> bundle = client.http.send(client.request("POST", base + "/system/support-bundle",
                        "{\"includePeer\":true,\"windowMinutes\":5}"), HttpResponse.BodyHandlers.ofByteArray());
                assertEquals(200, bundle.statusCode());
                assertTrue(entries(bundle.body()).contains("nodes/alpha/system/info.json"));

                // Switchover to the ready standby: bravo steps down and the lease is handed to alpha.
                RedundancyNode back = new RedundancyNode(alpha.config(), store, alpha.id(), "test", url::get, noop(),
                        Clock.systemUTC(), System::nanoTime);
                back.tick(System.nanoTime());
                await(() -> bravo.status().nodes().stream().anyMatch(n -> n.name().equals("alpha")
                        && n.role().equals("STANDBY") && !n.stale()));
                // Switchover targets alpha, and bravo's runtime is stopped with the reason
                // "switchover to alpha"; after that bravo answers 503.
                HttpResponse<String> switched = client.send("POST", base + "/redundancy/switchover", "{}");
                assertEquals("alpha", json(switched).path("target").asText(), switched.body());
                assertEquals("switchover to alpha", stopped.get());
                assertEquals(503, client.send("GET", base + "/status", null).statusCode());
                // Once bravo and its mirror are closed, alpha's tick takes the lease at epoch 3.
                // The finally block closes them a second time.
                bravo.close();
                mirror.close();
                back.tick(System.nanoTime());
                assertEquals(alpha.id(), store.lease().holder());
                assertEquals(3, store.lease().epoch());
            } finally {
                http.close();
                bravo.close();
                mirror.close();
                // The fence is process-wide state set by install, so it is reset for whatever runs
                // next.
                ActuationFence.reset();
            }
        }
    }

    @Test
    void aNodeFencedWhilePromotingStopsTheRuntimeThatPromoteThenStarted() throws Exception {
        // The proxy arbiter reports an empty lease and always grants epoch 1 to acquire, lists no
        // nodes and returns null for every other method.
        RedundancyArbiter arbiter = (RedundancyArbiter) Proxy.newProxyInstance(
                RedundancyArbiter.class.getClassLoader(), new Class<?>[] {RedundancyArbiter.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "lease" -> new RedundancyArbiter.Lease(null, 0, false, null, null);
                    case "acquire" -> OptionalLong.of(1);
                    case "nodes" -> List.of();
                    default -> null;
                });
        // promoting signals that promote has begun, and release holds promote until the fence has
        // been applied.
        CountDownLatch promoting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Thread> promoter = new AtomicReference<>();
        List<String> calls = new CopyOnWriteArrayList<>();
        RedundancyNode node = new RedundancyNode(RedundancyConfig.from(CanonicalJson.object("{}"), Map.of(
                "SCADAOPS_REDUNDANCY_ROLE", "PRIMARY", "SCADAOPS_REDUNDANCY_NODE", "alpha")),
                arbiter, UUID.randomUUID(), "test", () -> null, new RedundancyNode.Runtime() {
                    @Override public void promote(long epoch) throws Exception {
                        promoter.set(Thread.currentThread());
                        promoting.countDown();
                        release.await();
                        calls.add("promote");
                    }
                    @Override public void stop(String reason) {
                        calls.add("stop");
                    }
                }, Clock.systemUTC(), System::nanoTime);
        // promote waits on a latch, so it must run on another thread or this tick would never
        // return; the thread is kept to be joined.
        node.tick(System.nanoTime());
        promoting.await();
        node.fence("renewal lost");
        release.countDown();
        promoter.get().join();
        // Fencing during promotion stops once at once, the held promote then finishes, and a
        // second stop undoes what it started; the role stays FENCED.
        assertEquals(List.of("stop", "promote", "stop"), calls);
        assertEquals(RedundancyNode.Role.FENCED, node.role());
    }

    private static RedundancyNode.Runtime noop() {
        return new RedundancyNode.Runtime() {
            @Override public void promote(long epoch) { }
            @Override public void stop(String reason) { }
        };
    }

    /**
     * Checks the condition every 100 ms and fails once 30 s have passed without it holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not reached in 30 s");
            Thread.sleep(100);
        }
    }

    private static JsonNode json(HttpResponse<String> response) {
        return CanonicalJson.object(response.body());
    }

    /**
     * Collects the entry names of a zip held in memory.
     */
    private static java.util.Set<String> entries(byte[] zip) throws Exception {
        var names = new java.util.HashSet<String>();
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** A browser: the session cookie, its CSRF token and the resume token of the login. */
    private static final class Client {
        /**
         * The cookie manager keeps the session cookie between calls; csrf stays empty until login
         * sets it.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        String csrf = "";
        String resume;

        int login(String base, String password) throws Exception {
            HttpResponse<String> login = send("POST", base + "/auth/login", CanonicalJson.encode(
                    Map.of("username", "admin", "password", password)));
            csrf = json(login).path("csrfToken").asText();
            // asText(null) leaves resume null when the login reply has no resume token.
            resume = json(login).path("resumeToken").asText(null);
            return login.statusCode();
        }

        HttpRequest request(String method, String uri, String body) {
            // Every request carries a JSON content type and the CSRF header, which is empty before
            // login.
            return HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", "application/json")
                    .header("X-SCADAOps-CSRF", csrf)
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body)).build();
        }

        HttpResponse<String> send(String method, String uri, String body) throws Exception {
            return http.send(request(method, uri, body), HttpResponse.BodyHandlers.ofString());
        }
    }
}
