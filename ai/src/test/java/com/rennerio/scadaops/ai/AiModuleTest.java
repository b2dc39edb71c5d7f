/*
 * Runs the AI module end to end against two LLM stub processes started once per class, one with no
 * limits and one throttled per key. A proxy ModuleContext records whatever the module registers
 * into instance fields. Each test calls start, then adds connections through connection(), which
 * stores the key as a secret, validates the body and applies it through the captured watcher.
 * Tests then drive the registered AiService and read the call log, resource status and connector
 * back from the services map. stop() ends the module after each test, and stopStubs() ends both
 * processes after the class.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.ai.AiCallLog;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The AI module as the kernel joins it, against the LLM stand-in (stubs/llm). */
class AiModuleTest {
    /** The stand-in without limits, and one that lets each key make one request a second. */
    static Process freeStub, limitedStub;
    /**
     * Base URLs of the two stubs, built by ready() from the port each one announces.
     */
    static String free, limited;

    /**
     * Filled by the proxy's two-argument register calls and keyed by the service key's id value,
     * so helpers look services up as strings such as MODULE_ID + "/status".
     */
    final Map<String, Object> services = new ConcurrentHashMap<>();
    /**
     * Secret store behind the proxy's Secrets; read hands out a clone, so the module cannot alter
     * the stored bytes.
     */
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
    ResourceType type;
    ResourceWatcher watcher;
    AiModule module;

    @BeforeAll
    static void stubs() throws Exception {
        // Both stubs are started before either is awaited, so they boot in parallel.
        freeStub = stub();
        limitedStub = stub("1", "1");
        free = ready(freeStub);
        limited = ready(limitedStub);
    }

    @AfterAll
    static void stopStubs() {
        freeStub.destroy();
        limitedStub.destroy();
    }

    static Process stub(String... limits) throws Exception {
        // Runs LlmServer.java as a source-file program under the same Java installation as the
        // test; the path is relative, so the tests must run from the module's directory.
        var command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "llm", "LlmServer.java").toString(), "0"));
        command.addAll(List.of(limits));
        // Merging stderr into stdout means ready() sees the first line of output whichever stream
        // it was written to.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static String ready(Process process) throws Exception {
        var out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        // The stub must announce itself first with "READY " followed by its port; anything else,
        // or end of stream, fails the whole class in @BeforeAll.
        if (line == null || !line.startsWith("READY ")) throw new IllegalStateException("stub: " + line);
        // Keeps draining the stub's output after the READY line so the child never blocks on a
        // full pipe.
        Thread.startVirtualThread(() -> out.lines().forEach(l -> { }));
        return "http://127.0.0.1:" + line.substring(6).trim();
    }

    /** Starts the module on a host context, with the given probe cadence. */
    void start(Duration probeEvery) {
        // Answers by method name only. Methods not listed return null, and identity-based hashCode
        // and equals let the proxy act as a map key.
        ModuleContext context = (ModuleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "moduleId" -> AiModule.MODULE_ID;
                    case "register" -> {
                        // Two arguments means a service registration; a single ResourceType
                        // argument is kept as the type whose validate the tests call.
                        if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                        else if (args[0] instanceof ResourceType t) type = t;
                        yield null;
                    }
                    case "watch" -> {
                        // The watcher is the second argument of watch; connection() and start()
                        // drive the module through it.
                        watcher = (ResourceWatcher) args[1];
                        yield null;
                    }
                    case "secrets" -> (Secrets) new Secrets() {
                        @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                            return Optional.ofNullable(secrets.get(id)).map(byte[]::clone);
                        }

                        @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                            throw new UnsupportedOperationException();
                        }
                    };
                    case "invocation" -> invocation();
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
        // The sleeper really sleeps, so a retry wait is real time; the rate-limit test measures
        // it.
        module = new AiModule(new AiModule.Environment(Http.client(Duration.ofSeconds(5)), Clock.systemUTC(),
                probeEvery, d -> Thread.sleep(d.toMillis())));
        module.prepare(context);
        module.start();
        // An empty snapshot comes before any applied revision, so each test's connections arrive
        // as changes on top of an empty set.
        watcher.snapshot(List.of());
    }

    @AfterEach
    void stop() {
        // module stays null when a test failed before start, and then there is nothing to stop.
        if (module != null) module.stop();
    }

    static Invocation invocation() {
        // Each call gets fresh ids, a deadline 20 seconds ahead, and a cancellation check that
        // always answers false.
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(20), () -> false);
    }

    /** Validates and applies one connection; the key goes into a new secret. */
    UUID connection(String body, String key) {
        UUID secret = UUID.randomUUID();
        // The key is stored with a trailing newline, so reading the secret goes through whatever
        // handling the module gives that newline.
        secrets.put(secret, (key + "\n").getBytes(StandardCharsets.UTF_8));
        String json = body.replace("SECRET", secret.toString());
        // Validation runs first, so a bad body throws here and is never applied.
        type.validate(json);
        UUID id = UUID.randomUUID();
        watcher.applied(new ResourceRevision(new ResourceWrite(id, AiModule.TYPE, 1, null, null, json),
                AiModule.digest(json + id), UUID.randomUUID(), Instant.now(), Set.of(), true, false));
        return id;
    }

    AiService ai() {
        // The completion service is registered under the resource type's own value.
        return (AiService) services.get(AiModule.TYPE.value());
    }

    List<AiCallLog.Call> calls() {
        // Draining empties the log, so a second calls() in one test sees only newer calls.
        return ((AiCallLog) services.get(AiModule.MODULE_ID + "/calls")).drain(invocation(), 500).calls();
    }

    ResourceStatus status(UUID id) {
        return ((ResourceStatusProvider) services.get(AiModule.MODULE_ID + "/status")).status(invocation(), List.of(id)).get(0);
    }

    static AiService.Request ask(String prompt) {
        return AiService.Request.of("Be brief", prompt, AiService.ResponseFormat.TEXT);
    }

    @Test
    void completesThroughEachProvider() {
        start(Duration.ofMinutes(5));
        Map<String, String> bodies = Map.of(
                "OPENAI", "\"baseUrl\":\"" + free + "/v1\",\"apiKeySecretId\":\"SECRET\",\"defaultModel\":\"m-1\"",
                "AZURE_OPENAI", "\"endpoint\":\"" + free + "\",\"deployment\":\"dep-1\",\"apiKeySecretId\":\"SECRET\"",
                "ANTHROPIC", "\"baseUrl\":\"" + free + "\",\"apiKeySecretId\":\"SECRET\",\"defaultModel\":\"m-1\"",
                "GEMINI", "\"baseUrl\":\"" + free + "\",\"apiKeySecretId\":\"SECRET\",\"defaultModel\":\"models/m-1\"",
                "BEDROCK", "\"baseUrl\":\"" + free + "\",\"region\":\"eu-west-1\",\"accessKeyId\":\"AKID\","
                        + "\"secretAccessKeySecretId\":\"SECRET\",\"defaultModel\":\"m-1\"");
        String schema = "{\"type\":\"object\",\"required\":[\"summary\",\"count\"],"
                + "\"properties\":{\"summary\":{\"type\":\"string\"},\"count\":{\"type\":\"integer\"}}}";
        // Each provider gets its own connection and key and makes one text and one JSON-schema
        // call; five providers times two calls gives the ten successes checked below.
        bodies.forEach((provider, fields) -> {
            UUID id = connection("{\"name\":\"c\",\"provider\":\"" + provider + "\"," + fields + "}", "key-" + provider);
            var done = ai().complete(invocation(), id, ask("pump three is " + provider));
            assertEquals("echo: pump three is " + provider, done.text(), provider);
            assertEquals(5, done.usage().outputTokens(), provider);
            assertTrue(done.usage().inputTokens() >= 4, provider);
            var json = ai().complete(invocation(), id, new AiService.Request(null, null,
                    List.of(new AiService.Message(AiService.Role.USER, "two words")),
                    AiService.ResponseFormat.JSON_SCHEMA, schema, null, null, null));
            assertEquals("{\"summary\":\"two words\",\"count\":2}", json.json(), provider);
        });
        var logged = calls();
        assertEquals(10, logged.stream().filter(c -> c.outcome().equals("succeeded")).count());
    }

    @Test
    void retriesAfterRetryAfterAndGivesUpWithoutRetries() {
        start(Duration.ofMinutes(5));
        String body = "{\"name\":\"c\",\"provider\":\"AZURE_OPENAI\",\"endpoint\":\"" + limited
                + "\",\"deployment\":\"d\",\"apiKeySecretId\":\"SECRET\"RETRIES}";
        // With RETRIES removed, the connection keeps the module's default retries; the hasty one
        // below sets them to zero.
        UUID patient = connection(body.replace("RETRIES", ""), "patient");
        // The first call spends this key's one request for the second, so the next call is
        // throttled.
        ai().complete(invocation(), patient, ask("one"));
        long started = System.nanoTime();
        assertEquals("echo: two", ai().complete(invocation(), patient, ask("two")).text());
        assertTrue(System.nanoTime() - started > 300_000_000L, "waited for Retry-After");
        // Index 1 is the second, throttled call: one refused attempt plus the one after waiting.
        assertEquals(2, calls().get(1).attempts());
        assertEquals(1L, status(patient).metrics().get("rateLimited"));

        // A different key gets its own allowance from the limited stub, so its first call is
        // answered too.
        UUID hasty = connection(body.replace("RETRIES", ",\"retries\":0"), "hasty");
        ai().complete(invocation(), hasty, ask("one"));
        Failure refused = assertThrows(Failure.class, () -> ai().complete(invocation(), hasty, ask("two")));
        assertEquals(AiService.Code.RATE_LIMITED, AiService.Code.of(refused));
        assertEquals(ResourceStatus.State.DEGRADED, status(hasty).state());
    }

    @Test
    void quotasRefuseBeforeSending() {
        start(Duration.ofMinutes(5));
        String body = "{\"name\":\"c\",\"provider\":\"AZURE_OPENAI\",\"endpoint\":\"" + free
                + "\",\"deployment\":\"d\",\"apiKeySecretId\":\"SECRET\",";
        // Only the first call fits: the one-request-per-minute quota and the five-token daily
        // budget are both used up by it.
        UUID perMinute = connection(body + "\"requestsPerMinute\":1}", "k1");
        UUID perDay = connection(body + "\"tokensPerDay\":5}", "k2");
        for (UUID id : List.of(perMinute, perDay)) {
            ai().complete(invocation(), id, ask("several words in this prompt"));
            Failure refused = assertThrows(Failure.class, () -> ai().complete(invocation(), id, ask("again")));
            assertEquals(AiService.Code.CAPACITY_EXHAUSTED, AiService.Code.of(refused));
        }
        var logged = calls();
        assertEquals(List.of("succeeded", "failed", "succeeded", "failed"), logged.stream().map(AiCallLog.Call::outcome).toList());
        // A refusal from quota has zero attempts, so no request reached the stub.
        assertEquals(0, logged.get(1).attempts(), "nothing was sent");
    }

    @Test
    void disclosureFollowsTheConnectionAndRefusesBadPaths() {
        start(Duration.ofMinutes(5));
        String body = "{\"name\":\"c\",\"provider\":\"ANTHROPIC\",\"baseUrl\":\"" + free
                + "\",\"apiKeySecretId\":\"SECRET\",\"disclosure\":{\"allowEventData\":false,\"redactPaths\":[PATHS]}}";
        UUID id = connection(body.replace("PATHS", "\"operator.name\""), "k");
        var disclosure = ai().disclosure(invocation(), id);
        assertEquals(false, disclosure.allowEventData());
        assertEquals(List.of("operator.name"), disclosure.redactPaths());
        // The placeholder gets a random id only because validate is called directly here instead
        // of through connection().
        Failure bad = assertThrows(Failure.class, () -> type.validate(body.replace("PATHS", "\"operator..name\"").replace("SECRET", UUID.randomUUID().toString())));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        assertTrue(bad.getMessage().contains("empty segment"), bad.getMessage());
    }

    @Test
    void probesPeriodicallyAndReportsStatus() {
        // A 200 ms probe cadence puts a second probe inside the limited stub's one-second window.
        start(Duration.ofMillis(200));
        String body = "{\"name\":\"c\",\"provider\":\"GEMINI\",\"baseUrl\":\"" + limited
                + "\",\"apiKeySecretId\":\"SECRET\",\"retries\":0}";
        UUID id = connection(body, "probed");
        // The probe on apply is answered; the next round, within the stand-in's second, is throttled.
        await(() -> status(id).state() == ResourceStatus.State.RUNNING);
        await(() -> status(id).state() == ResourceStatus.State.DEGRADED);
        @SuppressWarnings("unchecked")
        var hook = (ConnectionStatusAccess) services.get(AiModule.MODULE_ID + "/connection-status");
        assertEquals("DEGRADED", hook.connectionStatus(invocation(), id).get("health"));

        // A refused key fails the probe on apply, and the connector's health check says so too.
        String refusedBody = body.replace("GEMINI", "OPENAI").replace(limited, free);
        // A blank key is what this test relies on to have the stub refuse the credentials.
        UUID refused = connection(refusedBody, " ");
        await(() -> status(refused).state() == ResourceStatus.State.FAILED);
        assertTrue(status(refused).message().contains("refused the credentials"), status(refused).message());
        var connector = (ConnectorProvider) services.get(AiModule.MODULE_ID + "/connector");
        // The session is opened on the refused connection's id with a body that names a fresh
        // secret id.
        UUID session = connector.open(invocation(), new ConnectorProvider.Connection(refused, AiModule.TYPE,
                new Digest("0".repeat(64)), refusedBody.replace("SECRET", UUID.randomUUID().toString())));
        assertEquals(ConnectorProvider.Health.DISCONNECTED, connector.health(invocation(), session));
    }

    static void await(Supplier<Boolean> condition) {
        // Polls every 20 ms for up to ten seconds, long enough for several probe rounds at 200 ms.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.get()) {
            if (System.nanoTime() > end) fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into an assertion error, so the test fails rather than
                // carrying on.
                throw new AssertionError(e);
            }
        }
    }
}
