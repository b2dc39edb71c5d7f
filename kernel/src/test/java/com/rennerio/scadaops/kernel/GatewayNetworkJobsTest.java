/*
 * Starts two dev gateways and joins them: A links to B, B approves A, and B's peer policy decides
 * what A may see, write and query. The `modules` path returned by `pack` is installed on B before
 * the pipelines and workflows packs are written, and on A after them. Seven ordered tests share
 * that state. The first reads B's fingerprint, which the second uses to create the `LINK` link.
 * The third and fourth depend on that link being connected, and the third calls the raw peer
 * channel from A's backend. The fifth and sixth run a pipeline API trigger and a workflow on A
 * alone. The seventh builds a remote alarm view on proxy channels, with no gateway involved.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.Frames;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.NetworkRoute;
import com.rennerio.scadaops.kernel.network.PeerChannel;
import com.rennerio.scadaops.kernel.network.PeerChannels;
import com.rennerio.scadaops.kernel.network.remote.RemoteAlarms;
import com.rennerio.scadaops.kernel.network.remote.RemoteProvider;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Gateway A links to gateway B, both dev gateways in this JVM, through the HTTP API; A also runs a pipeline API trigger and a workflow. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayNetworkJobsTest {

    /**
     * A name-based UUID built from a fixed text, so it is the same on both gateways. The second
     * test shows it names the provider called `System`.
     */
    static final UUID SYSTEM = UUID.nameUUIDFromBytes("com.rennerio.scadaops.tags/system".getBytes(StandardCharsets.UTF_8));
    /**
     * The link id that A uses for B from the second test onwards.
     */
    static final UUID LINK = UUID.randomUUID();

    @TempDir static Path parent;
    static DevGateway a;
    static DevGateway b;
    /**
     * Set by the first test and pinned by the second test's link.
     */
    static String fingerprintB;

    @BeforeAll
    static void start() throws Exception {
        a = DevGateway.start(parent.resolve("a"));
        b = DevGateway.start(parent.resolve("b"));
        Path packages = parent.resolve("package");
        DevGateway.pack(packages, "history", com.rennerio.scadaops.history.HistorianModule.class,
                com.rennerio.scadaops.driver.Json.class, com.zaxxer.hikari.HikariDataSource.class,
                org.postgresql.Driver.class, org.sqlite.JDBC.class, org.slf4j.Logger.class);
        Path modules = DevGateway.pack(packages, "tags", Class.forName("com.rennerio.scadaops.tags.TagsModule"),
                Class.forName("com.rennerio.scadaops.signals.MemorySignalProvider"),
                com.rennerio.scadaops.expressions.CompileOptions.class, com.rennerio.scadaops.driver.Json.class);
        b.install(modules);
        DevGateway.pack(packages, "pipelines", com.rennerio.scadaops.pipelines.PipelinesModule.class,
                com.rennerio.scadaops.history.HistorianModule.class, com.rennerio.scadaops.driver.Json.class,
                com.rennerio.scadaops.expressions.CompileOptions.class, org.mozilla.javascript.Context.class,
                com.dashjoin.jsonata.Jsonata.class, org.xerial.snappy.Snappy.class, com.github.luben.zstd.Zstd.class,
                com.zaxxer.hikari.HikariDataSource.class, org.postgresql.Driver.class, org.sqlite.JDBC.class,
                org.slf4j.Logger.class);
        DevGateway.pack(packages, "workflows", com.rennerio.scadaops.workflows.WorkflowsModule.class,
                com.rennerio.scadaops.driver.Json.class, com.rennerio.scadaops.expressions.CompileOptions.class,
                org.postgresql.Driver.class, org.sqlite.JDBC.class);
        // A's workflow instances are kept in its own folder.
        System.setProperty("scadaops.workflows.dataDir", parent.resolve("workflows").toString());
        // The workflows data-directory property is set before this install, and it is cleared
        // again in `stop`.
        a.install(modules);
    }

    @AfterAll
    static void stop() throws Exception {
        // Clearing the JVM-wide property keeps it from reaching other test classes.
        System.clearProperty("scadaops.workflows.dataDir");
        try (DevGateway first = a; DevGateway second = b) {
            // closes both
        }
    }

    @Test
    @Order(1)
    void identityIsOpenAndSettingsAndProbesAreChecked() throws Exception {
        // The identity needs no sign-in.
        var open = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(b.base + "/api/v1/network/identity")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, open.statusCode());
        JsonNode identity = CanonicalJson.object(open.body());
        fingerprintB = identity.path("fingerprint").asText();
        // The fingerprint is 64 characters long; the probe below and the second test's link both
        // compare against it.
        assertEquals(64, fingerprintB.length());

        // `maxHops` of 9 is refused with 400, while 3 is accepted and read back from `/network`.
        assertEquals(400, a.call("PUT", "/network/settings", Map.of("maxHops", 9)).status());
        assertEquals(200, a.call("PUT", "/network/settings", Map.of("maxHops", 3)).status());
        assertEquals(3, a.call("GET", "/network", null).body().path("settings").path("maxHops").asInt());

        // Probing B's plain base URL fails with 400 unless `allowInsecure` is set; with it set,
        // the probe returns B's fingerprint.
        assertEquals(400, a.call("POST", "/network/probe", Map.of("endpoint", b.base)).status());
        var probe = a.call("POST", "/network/probe", Map.of("endpoint", b.base, "allowInsecure", true));
        assertEquals(200, probe.status(), String.valueOf(probe.body()));
        assertEquals(fingerprintB, probe.body().path("fingerprint").asText());
    }

    @Test
    @Order(2)
    void aLinkWaitsForApprovalAndThePolicyDecidesWhatThePeerSees() throws Exception {
        UUID wrong = UUID.randomUUID();
        // A link with a wrong fingerprint is still created (201), but it settles in
        // `PEER_KEY_MISMATCH`.
        assertEquals(201, a.link(wrong, b, "ab".repeat(32)).status());
        a.await("/network", s -> "PEER_KEY_MISMATCH".equals(DevGateway.linkState(s, wrong)));

        assertEquals(201, a.link(LINK, b, fingerprintB).status());
        // With the right fingerprint, the link waits in `PENDING_APPROVAL` until B approves, and B
        // lists A as `PENDING`.
        a.await("/network", s -> "PENDING_APPROVAL".equals(DevGateway.linkState(s, LINK)));
        JsonNode peer = b.call("GET", "/network", null).body().path("peers").get(0);
        assertEquals("PENDING", peer.path("approval").asText());
        // Approving an unknown peer id gives 404.
        assertEquals(404, b.call("POST", "/network/peers/" + UUID.randomUUID() + "/approve", null).status());
        assertEquals(200, b.call("POST", "/network/peers/" + peer.path("id").asText() + "/approve", null).status());
        a.await("/network", s -> "CONNECTED".equals(DevGateway.linkState(s, LINK)));

        String policy = "/network/peers/" + peer.path("id").asText() + "/policy";
        // This body is refused with 400, and A still sees no providers; the body at the next step
        // wraps `providers` in `policy` with READ and is accepted.
        assertEquals(400, b.call("PUT", policy, Map.of("providers", Map.of(SYSTEM.toString(), "WRITE"))).status());
        assertEquals("[]", a.call("GET", "/network/links/" + LINK + "/providers", null).body().toString());
        assertEquals(200, b.call("PUT", policy, Map.of("policy", Map.of("providers", Map.of(SYSTEM.toString(), "READ")))).status());
        // Policy changes reach A asynchronously, so the provider list is awaited until it has one
        // entry.
        JsonNode providers = a.await("/network/links/" + LINK + "/providers", p -> p.size() == 1);
        assertEquals("System", providers.get(0).path("name").asText());
        assertEquals("READ", providers.get(0).path("access").asText());
        assertEquals(404, a.call("GET", "/network/commands/" + UUID.randomUUID() + "/remote", null).status());

        // Denying the peer moves A's link to `DENIED`.
        assertEquals(200, b.call("POST", "/network/peers/" + peer.path("id").asText() + "/deny", null).status());
        a.await("/network", s -> "DENIED".equals(DevGateway.linkState(s, LINK)));
        // A deleted peer is seen again as new, and waits for approval again.
        assertEquals(204, b.call("DELETE", "/network/peers/" + peer.path("id").asText(), null).status());
        // A second delete of the same peer gives 404.
        assertEquals(404, b.call("DELETE", "/network/peers/" + peer.path("id").asText(), null).status());
        JsonNode again = b.await("/network", s -> s.path("peers").size() == 1).path("peers").get(0);
        assertEquals("PENDING", again.path("approval").asText());
        assertEquals(200, b.call("POST", "/network/peers/" + again.path("id").asText() + "/approve", null).status());
        a.await("/network", s -> "CONNECTED".equals(DevGateway.linkState(s, LINK)));
    }

    @Test
    @Order(3)
    void aCallThatWouldComeBackOrTakeTooManyHopsIsRefused() throws Exception {
        // The raw channel lets the test set the route's hop count and path directly, which the
        // HTTP routes cannot do.
        PeerChannel link = a.backend.peerChannels().channel(LINK).orElseThrow();
        UUID bId = UUID.fromString(b.call("GET", "/network", null).body().path("identity").path("gatewayId").asText());
        Caller caller = new Caller("alice", List.of(), "CONSOLE");
        // Hops below B's limit of 2 are served.
        assertTrue(call(link, new NetworkRoute(1, List.of(UUID.randomUUID()), caller)).isArray());
        // A path that already contains B's own id is refused as `LOOP`.
        assertEquals(NetworkException.Code.LOOP,
                refused(link, new NetworkRoute(1, List.of(UUID.randomUUID(), bId), caller)));
        // Hop count 2 is refused as `HOPS_EXCEEDED`.
        assertEquals(NetworkException.Code.HOPS_EXCEEDED,
                refused(link, new NetworkRoute(2, List.of(UUID.randomUUID(), UUID.randomUUID()), caller)));
    }

    @Test
    @Order(4)
    void aRemoteProviderBrowsesReadsWritesSubscribesAndQueriesHistoryAcrossTheLink() throws Exception {
        UUID store = UUID.randomUUID();
        UUID provider = UUID.randomUUID();
        UUID remote = UUID.randomUUID();
        // On B: a history store on B's database, provider `plant`, and tag `Level` starting at 1.5
        // with history kept in that store.
        put(b, store, "com.rennerio.scadaops.history/store", Map.of("name", "hist", "backend", "PLAIN",
                "jdbcUrl", b.jdbcUrl, "user", "postgres"));
        put(b, provider, "com.rennerio.scadaops.tags/provider", Map.of("name", "plant"));
        put(b, UUID.randomUUID(), "com.rennerio.scadaops.tags/tag", Map.of("providerId", provider.toString(),
                "name", "Level", "dataType", "FLOAT64",
                "source", Map.of("kind", "MEMORY", "initial", Map.of("type", "FLOAT64", "value", 1.5)),
                "history", Map.of("enabled", true, "storeId", store.toString())));
        // On A: a `REMOTE` provider that maps B's `plant` provider over `LINK`, with history
        // enabled.
        put(a, remote, "com.rennerio.scadaops.tags/provider", Map.of("name", "siteB", "kind", "REMOTE",
                "remote", Map.of("linkId", LINK.toString(), "providerId", provider.toString(),
                        "history", Map.of("enabled", true))));
        // B has one peer, A, and its policy route is built from that peer's id.
        String policy = "/network/peers/" + b.call("GET", "/network", null).body().path("peers").get(0).path("id").asText() + "/policy";
        // The policy is given the first role of B's signed-in user.
        String role = b.me.path("user").path("roles").get(0).path("role").asText();
        // READ access plus history lets A browse, read and query history, but not write.
        assertEquals(200, b.call("PUT", policy, Map.of("providers", Map.of(provider.toString(), "READ"),
                "history", true, "role", role)).status());

        // The remote tag shows up on A asynchronously; its signal id is used for the read, write,
        // subscription and history calls.
        JsonNode node = a.await("/signals/browse?provider=" + remote, p -> p.path("nodes").size() == 1).path("nodes").get(0);
        assertEquals("Level", node.path("path").asText());
        String signal = node.path("signal").path("id").asText();
        assertEquals(1.5, a.call("POST", "/signals/read", Map.of("signals", List.of(signal))).body()
                .path("values").get(0).path("value").asDouble());
        Map<String, Object> write = Map.of("reason", "test", "writes", List.of(Map.of("signal", signal,
                "value", Map.of("type", "FLOAT64", "value", 12.5))));
        // Under READ access, the write is `REJECTED`.
        assertEquals("REJECTED", a.call("POST", "/signals/write", write).body().path("results").get(0).path("status").asText());

        // The subscription is opened before the upgrade to READ_WRITE, so it must already be live
        // when the write happens.
        var stream = a.stream(Map.of("op", "subscribe", "id", "s1", "signals", List.of(signal)));
        assertEquals(200, b.call("PUT", policy, Map.of("providers", Map.of(provider.toString(), "READ_WRITE"),
                "history", true, "role", role)).status());
        // The upgraded policy reaches A asynchronously, so the write is repeated until its status
        // is `CONFIRMED`.
        JsonNode written = a.await("POST", "/signals/write", write,
                w -> w.path("results").get(0).path("status").asText().equals("CONFIRMED")).path("results").get(0);
        // The subscription follows the value written on B.
        JsonNode frame;
        // Frames other than `values` frames carrying 12.5 are skipped. Each poll waits up to 15 s,
        // and a null frame fails the test.
        do {
            frame = stream.poll(15, java.util.concurrent.TimeUnit.SECONDS);
            assertNotNull(frame, "no value from the subscription");
        } while (!frame.path("op").asText().equals("values") || !frame.toString().contains("12.5"));
        // The remote outcome of the write is looked up by its `commandId`.
        JsonNode outcome = a.call("GET", "/network/commands/" + written.path("commandId").asText() + "/remote", null).body();
        assertEquals("CONFIRMED", outcome.path("outcome").get(0).path("status").asText(), outcome.toString());

        // A raw query over the 600 s on either side of now is repeated until at least two samples
        // come back: the initial 1.5 and then the written 12.5.
        JsonNode history = a.await("POST", "/history/query", Map.of("signals", List.of(signal), "mode", "RAW",
                "from", java.time.Instant.now().minusSeconds(600).toString(), "to", java.time.Instant.now().plusSeconds(600).toString()),
                h -> h.path("series").path(0).path("samples").size() >= 2);
        // The per-site status for B is `OK`.
        assertEquals("OK", history.path("sites").get(0).path("status").asText());
        assertEquals(12.5, history.path("series").get(0).path("samples").get(1).path("value").asDouble());
    }

    @Test
    @Order(5)
    void aPipelineApiTriggerAnswersWithItsKeyOnly() throws Exception {
        // The key secret holds `s3cret`, and the trigger refers to it only by id.
        String key = a.call("POST", "/secrets", Map.of("purpose", "api key", "value", "s3cret")).body().path("id").asText();
        UUID pipeline = UUID.randomUUID();
        // A graph in which the API trigger feeds a transform setting `total` to `{a} + {b}`,
        // followed by a return stage. With the body `a=1, b=2` that `apiTrigger` sends, the answer
        // is `total` 3.
        put(a, pipeline, "com.rennerio.scadaops.pipelines/pipeline", CanonicalJson.object("""
                {"format":"graph","name":"sum","triggers":[{"id":"api","kind":"API",
                  "config":{"authentication":"KEY","keySecretId":"%s"}}],
                 "stages":[{"id":"t","kind":"TRANSFORM","config":{"fields":[{"path":"total","expression":"{a} + {b}"}]}},
                  {"id":"r","kind":"RETURN"}],
                 "edges":[{"from":"api","to":"t"},{"from":"t","to":"r"}]}""".formatted(key)));
        var answer = apiTrigger(pipeline, "s3cret");
        // The module takes the new pipeline up asynchronously.
        for (int n = 0; answer.statusCode() == 404 && n < 150; n++) {
            Thread.sleep(100);
            answer = apiTrigger(pipeline, "s3cret");
        }
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals(3, CanonicalJson.object(answer.body()).path("total").asInt());
        // A wrong key gives 401.
        assertEquals(401, apiTrigger(pipeline, "guess").statusCode());
    }

    @Test
    @Order(6)
    void aWorkflowWritesATag() throws Exception {
        UUID provider = UUID.randomUUID();
        UUID tag = UUID.randomUUID();
        UUID chart = UUID.randomUUID();
        put(a, provider, "com.rennerio.scadaops.tags/provider", Map.of("name", "line"));
        // Tag `Out` in provider `line` starts at 0.
        put(a, tag, "com.rennerio.scadaops.tags/tag", Map.of("providerId", provider.toString(), "name", "Out",
                "dataType", "FLOAT64", "source", Map.of("kind", "MEMORY", "initial", Map.of("type", "FLOAT64", "value", 0))));
        // The chart's default `n` is 4, and its one step writes `{n} * 3` to `[line]Out`, so a
        // completed run leaves 12 there.
        put(a, chart, "com.rennerio.scadaops.workflows/chart", CanonicalJson.object("""
                {"name":"Triple","entryStep":"write","variables":{"n":{"type":"FLOAT64","default":4}},"steps":[
                  {"id":"write","kind":"com.rennerio.scadaops/write-tags","settings":{"writes":{"[line]Out":"{n} * 3"}},
                   "next":["done"]},
                  {"id":"done","kind":"com.rennerio.scadaops/end"}]}"""));
        String workflows = "/ext/com.rennerio.scadaops.workflows";
        // The tag and the chart are taken up asynchronously.
        a.await("/signals/browse?provider=" + provider, p -> p.path("nodes").size() == 1);
        // Starting is repeated until the answer carries an `instanceId`; the instance is then
        // awaited until it leaves `RUNNING`.
        String instance = a.await("POST", workflows + "/charts/" + chart + "/start", Map.of(),
                started -> started.has("instanceId")).path("instanceId").asText();
        JsonNode run = a.await(workflows + "/instances/" + instance, i -> !i.path("state").asText().equals("RUNNING"));
        assertEquals("COMPLETED", run.path("state").asText(), run.toString());
        // The tag is read by its resource id used as the signal id.
        assertEquals(12.0, a.call("POST", "/signals/read", Map.of("signals", List.of(tag.toString()))).body()
                .path("values").get(0).path("value").asDouble());
    }

    @Test
    @Order(7)
    void aRemoteAlarmWatcherStillHearsChangesAfterItsProviderIsEdited() throws Exception {
        UUID id = UUID.randomUUID();
        UUID link = UUID.randomUUID();
        UUID remote = UUID.randomUUID();
        List<PeerChannel.StreamListener> streams = new CopyOnWriteArrayList<>();
        // The channel proxy reports `CONNECTED` and returns a no-op closeable for state listeners.
        // For each `open`, it records the stream listener passed as the fourth argument; every
        // other method returns null.
        PeerChannel channel = (PeerChannel) Proxy.newProxyInstance(PeerChannel.class.getClassLoader(),
                new Class<?>[] {PeerChannel.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "state" -> PeerChannel.State.CONNECTED;
                    case "onStateChange" -> (AutoCloseable) () -> { };
                    case "open" -> {
                        streams.add((PeerChannel.StreamListener) args[3]);
                        yield null;
                    }
                    default -> null;
                });
        // The channels proxy answers every call with the one proxy channel.
        PeerChannels channels = (PeerChannels) Proxy.newProxyInstance(PeerChannels.class.getClassLoader(),
                new Class<?>[] {PeerChannels.class}, (proxy, method, args) -> Optional.of(channel));
        // An `AtomicReference` lets the `Configs` below return whatever config the test last set.
        AtomicReference<RemoteProvider> config = new AtomicReference<>(new RemoteProvider(id, "siteB", link, remote,
                true, true, false, new Digest("0".repeat(64)), "{}"));
        RemoteAlarms alarms = new RemoteProviders(Clock.systemUTC(), new RemoteProviders.Configs() {
            @Override public Optional<RemoteProvider> find(UUID provider) { return Optional.of(config.get()); }
            @Override public List<RemoteProvider> all() { return List.of(config.get()); }
        }).channels(channels).alarms();
        List<List<AlarmStatus>> heard = new CopyOnWriteArrayList<>();
        // Watching opens one feed, so exactly one listener is recorded.
        alarms.watch(AlarmFilter.ALL, (upserts, removed) -> heard.add(upserts));
        assertEquals(1, streams.size());

        // A rename gives the provider a new revision, and the next read replaces its feed.
        config.set(new RemoteProvider(id, "site B", link, remote, true, true, false,
                new Digest("1".repeat(64)), "{}"));
        // Reading the current alarms after the config change is what replaces the feed; the loop
        // waits up to 100 × 100 ms for a second `open`.
        alarms.current(AlarmFilter.ALL);
        for (int n = 0; streams.size() < 2 && n < 100; n++) {
            Thread.sleep(100);
        }
        assertEquals(2, streams.size());
        // One alarm is sent on the new feed's listener, and the watcher registered before the edit
        // receives it as one batch with one upsert.
        streams.get(1).event(1, CanonicalJson.object("""
                {"alarms":[{"alarmId":"a1","occurrenceId":"%s","definitionId":"%s","source":"s1",
                  "priority":"HIGH","state":"ACTIVE_UNACKED","activeTime":"2026-01-01T00:00:00Z"}]}"""
                .formatted(UUID.randomUUID(), UUID.randomUUID())));
        assertEquals(1, heard.size());
        assertEquals(1, heard.get(0).size());
    }

    /**
     * Posts `{"a":1,"b":2}` to A's trigger `api` of the pipeline, sending the key in the
     * `X-SCADAOps-Key` header.
     */
    private static java.net.http.HttpResponse<String> apiTrigger(UUID pipeline, String key) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(a.base + "/api/v1/pipelines/" + pipeline + "/api/api")).header("X-SCADAOps-Key", key)
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"a\":1,\"b\":2}")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Only 201 is accepted here, since every put in this class creates a resource under a new id.
     */
    private static void put(DevGateway gateway, UUID id, String type, Object body) throws Exception {
        int status = gateway.call("PUT", "/resources/" + id, Map.of("typeId", type, "body", body)).status();
        assertEquals(201, status, type);
    }

    private static JsonNode call(PeerChannel link, NetworkRoute route) {
        // The route is applied while the channel call is made: `providers.list` with an empty
        // object and a 5 s timeout. `join` rethrows a failure as `CompletionException`.
        return NetworkRoute.with(route, () -> link.call("providers.list", Frames.object(), null, Duration.ofSeconds(5))).join();
    }

    private static NetworkException.Code refused(PeerChannel link, NetworkRoute route) {
        CompletionException thrown = assertThrows(CompletionException.class, () -> call(link, route));
        // The cause is taken to be a `NetworkException`, and its code is returned for the caller
        // to compare.
        return ((NetworkException) thrown.getCause()).code();
    }
}
