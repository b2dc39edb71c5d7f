/*
 * Drives the scripts module on a TestHost with a real python3 worker, covering calls, timer runs,
 * syntax checks and previews, gateway services and contributed namespaces, refusal by the runtime
 * entitlement, the sandbox decision, trigger-feed resubscription and value conversion. start()
 * builds an unconfined environment, prepares and starts the module and then publishes one project
 * snapshot; the AfterEach hook stops whatever start created. The sandbox, trigger-feed and value
 * tests build their objects directly and never start the module.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The module as the kernel joins it, running scripts on the real Python worker. */
class ScriptsModuleTest {

    /**
     * Static, so every test in the class uses the same project id.
     */
    static final UUID PROJECT = UUID.randomUUID();
    final TestHost host = new TestHost();
    /**
     * The deadline is fixed when JUnit creates the test instance, thirty seconds from then, and
     * every call in the test shares it.
     */
    final Invocation invocation = host.invocation(Duration.ofSeconds(30));
    @TempDir Path dir;
    ScriptsModule module;

    /** Starts the module as a development gateway would, with one project. */
    ScriptService start() {
        // The environment names python3 as the command to launch, so the machine running the tests
        // needs one.
        module = new ScriptsModule(ScriptsModule.Environment.unconfined(
                "python3", dir, Duration.ofMillis(50), Clock.systemUTC()));
        module.prepare(host);
        module.start();
        // The snapshot is published after prepare and start because TestHost.snapshot reaches only
        // watchers already registered for the type, and a type with none makes it throw.
        host.snapshot(ScriptsModule.PROJECT_TYPE, PROJECT, "{\"name\":\"Line 1\"}");
        return host.service(ScriptService.class);
    }

    UUID script(String name, String kind, String dialect, String source, String more) {
        return host.script(PROJECT, name, kind, dialect, source, more);
    }

    @AfterEach
    void stop() {
        // module stays null in tests that never call start, so there is nothing to stop.
        if (module != null) module.stop();
    }

    @Test
    void scriptsAreCalledRunCheckedAndPreviewed() throws Exception {
        ScriptService scripts = start();
        // The trailing text is spliced into the definition's JSON object, so it starts with a
        // comma; the timer is set to fire once an hour and is run by hand instead.
        UUID library = script("plant.math", "LIBRARY", "PYTHON",
                "def scale(x, k=2):\n    return {'v': x * k, 'project': system.util.getProjectName()}\n", "");
        UUID timer = script("tick", "TIMER", "IGNITION",
                "return plant.math.scale(3)['v'] + len(system.date.format(system.date.now(), 'yyyy'))\n",
                ",\"trigger\":{\"everyMs\":3600000}");
        host.awaitRunning(library, timer);

        // x is 21 and k defaults to 2, so v is 42, alongside the project name from the snapshot.
        var called = scripts.call(invocation, library, "scale", "{\"x\":21}");
        assertEquals("{\"v\":42,\"project\":\"Line 1\"}", called.resultJson(), called.error());
        // The timer returns scale(3)['v'], which is 6, plus the length of a four-digit year, 4,
        // giving 10.
        assertEquals("10", scripts.run(invocation, timer).resultJson());
        // An argument document that is a JSON array rather than an object is rejected with a
        // thrown Failure, not a failed result.
        Failure notAnObject = assertThrows(Failure.class, () -> scripts.call(invocation, library, "scale", "[1]"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, notAnObject.code());

        var diagnostics = scripts.check(invocation, new ScriptService.CheckRequest(
                PROJECT, "x = 1\ndef f(:\n", "PYTHON", "LIBRARY", null));
        assertEquals(2, diagnostics.getFirst().line());
        assertEquals("error", diagnostics.getFirst().severity());

        // With event n of 4, total becomes 8; the run returns 8 and the first snapshot records the
        // local total as the text 8.
        var preview = scripts.preview(invocation, new ScriptService.PreviewRequest(PROJECT, null, null,
                "total = event['n'] * 2\nreturn total\n", "PYTHON", "TIMER", null, "{\"n\":4}",
                null, null, List.of(2), 0));
        assertEquals("8", preview.run().resultJson());
        assertEquals("8", preview.snapshots().getFirst().locals().get("total"));
    }

    @Test
    void scriptsReachTheGatewayServicesAndNamespaces() throws Exception {
        ScriptService scripts = start();
        // The contributed namespace parses its argument object and returns a JSON string, so
        // calling hello with a name yields "hi " followed by that name.
        var greet = new ScriptNamespace() {
            @Override public Descriptor descriptor() {
                return new Descriptor("greet", "Greetings", List.of(new Function("hello", "Greets",
                        List.of(new Parameter("name", "string", true)), "string")));
            }
            @Override public String call(CallContext context, String function, String argsJson) {
                return Json.quote("hi " + ((java.util.Map<?, ?>) Json.parse(argsJson)).get("name"));
            }
        };
        host.service(com.rennerio.scadaops.sdk.scripts.ScriptExtensions.class).register(invocation, greet);
        // go logs an event under category pump and then calls the contributed namespace; read asks
        // for a tag while the host offers no tag provider.
        UUID library = script("svc", "LIBRARY", "PYTHON", "import system\n"
                + "def go():\n    system.event.log('pumped', category='pump', data={'n': 1})\n"
                + "    return system.greet.hello('Ann')\n"
                + "def read():\n    return system.tag.read(['A/B'])\n", "");
        host.awaitRunning(library);

        assertEquals("\"hi Ann\"", scripts.call(invocation, library, "go", null).resultJson());
        var events = scripts.events(invocation, PROJECT, library, null, 50).items();
        assertTrue(events.stream().anyMatch(e -> e.category().equals("pump") && e.message().equals("pumped")));
        var unread = scripts.call(invocation, library, "read", null);
        assertFalse(unread.succeeded());
        // The missing provider reaches the script as a ScriptError carrying the
        // INVALID_CONFIGURATION code.
        assertTrue(unread.error().startsWith("ScriptError: INVALID_CONFIGURATION: No tag provider"), unread.error());

        String catalog = new String(host.get("namespaces").body(), StandardCharsets.UTF_8);
        assertTrue(catalog.contains("\"name\":\"system.greet\"") && catalog.contains("\"hello\""), catalog);
    }

    @Test
    void runtimeEntitlementRefusesRuns() {
        ScriptService scripts = start();
        UUID library = script("lib", "LIBRARY", "PYTHON", "def f():\n    return 1\n", "");
        // The entitlements are replaced after the module started, and the next call is refused
        // with UNAVAILABLE and the status's message, so the check runs when a call is made.
        host.entitlements = new Entitlements() {
            @Override public EvaluationStatus evaluate(String capability) {
                return new EvaluationStatus("test", capability, EntitlementState.INVALID, false, null,
                        null, null, null, false, "no runtime entitlement");
            }
            @Override public List<EvaluationStatus> all() { return List.of(); }
        };
        Failure refused = assertThrows(Failure.class, () -> scripts.call(invocation, library, "f", null));
        assertEquals(Failure.Code.UNAVAILABLE, refused.code());
        assertEquals("no runtime entitlement", refused.getMessage());
    }

    @Test
    void sandboxDecisionRefusesUnlessConfinedOrAccepted() {
        // With neither string given the result depends on the flag: false is REFUSED and true is
        // UNCONFINED_DEV; a second argument of yes is refused, and the launcher text is trimmed
        // and split on spaces.
        assertEquals(ScriptSandbox.Mode.REFUSED, ScriptSandbox.decide(null, null, false, null).mode());
        assertEquals(ScriptSandbox.Mode.UNCONFINED_DEV, ScriptSandbox.decide(null, null, true, null).mode());
        assertEquals(ScriptSandbox.Mode.REFUSED, ScriptSandbox.decide(null, "yes", true, null).mode());
        assertEquals(List.of("wrap", "--q"), ScriptSandbox.decide(" wrap --q ", "true", true, null).launcher());
        // Building and starting a launcher from an environment whose decision is REFUSED fails
        // with UNSUPPORTED.
        var refused = new ScriptsModule.Environment("python3", ScriptSandbox.Decision.of(ScriptSandbox.Mode.REFUSED),
                dir, Duration.ofMillis(50), Clock.systemUTC());
        Failure failure = assertThrows(Failure.class, () -> ScriptsModule.pythonLauncher(refused, dir, dir)
                .start(PROJECT));
        assertEquals(Failure.Code.UNSUPPORTED, failure.code());
    }

    @Test
    void triggerGroupIsResubscribedAfterAFailedAttach() {
        UUID providerId = UUID.randomUUID();
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy records each method name; open hands out a fresh id, snapshotSubscribe returns
        // an empty snapshot with a zero cursor, attach always fails with UNAVAILABLE, and every
        // other method returns null.
        SignalProvider signals = (SignalProvider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SignalProvider.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return switch (method.getName()) {
                        case "open" -> UUID.randomUUID();
                        case "snapshotSubscribe" -> new SignalProvider.Snapshot(UUID.randomUUID(), List.of(),
                                new SignalProvider.Cursor(providerId, UUID.randomUUID(), BigInteger.ZERO));
                        case "attach" -> throw new Failure(Failure.Code.UNAVAILABLE, "attach failed");
                        default -> null;
                    };
                });
        var provider = new SignalProvider.Provider(providerId, new Digest("0".repeat(64)), "{}");
        // The feed sees no catalog, this one provider and the test invocation, and its value sink
        // ignores what it receives.
        TriggerFeed feed = new TriggerFeed(new Services() {
            @Override public Optional<ModelCatalog> catalog() { return Optional.empty(); }
            @Override public Optional<SignalProvider> signals() { return Optional.of(signals); }
            @Override public Map<UUID, SignalProvider.Provider> providers() {
                return Map.of(providerId, provider);
            }
            @Override public Invocation invocation() { return invocation; }
        }, values -> { });
        var wanted = Map.of(providerId, Set.of(UUID.randomUUID()));
        // The same wanted set is reconciled twice; since the first attach failed, the second pass
        // subscribes again, which makes two snapshotSubscribe calls.
        feed.reconcile(wanted);
        feed.reconcile(wanted);
        assertEquals(2, calls.stream().filter("snapshotSubscribe"::equals).count(), calls.toString());
    }

    @Test
    void valuesKeepShortFloatsAndScaleExponentDecimals() {
        // BigDecimal.equals compares scale as well as value, so the results must be exactly 0.1 at
        // scale 1 and 1000 at scale 0.
        assertEquals(new BigDecimal("0.1"),
                Values.json(new TypedValue(TypedValue.Kind.FLOAT32, 0.1f)));
        assertEquals(new BigDecimal("1000"),
                Values.typed(new BigDecimal("1E+3"), TypedValue.Kind.DECIMAL).data());
    }
}
