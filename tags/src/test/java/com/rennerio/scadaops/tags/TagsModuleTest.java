/*
 * JUnit tests that run TagsModule inside the Host harness and exercise it only through the
 * services and resource types it registers. Most tests build a Host with `host()`, which starts it
 * and records it for `@AfterEach` to stop. Tests that must place other modules' services or
 * entitlements before start construct the Host directly and add it to the list after starting it.
 * Tag values arrive asynchronously, so tests wait with `awaitValue` or `Host.await` rather than
 * asserting at once. The cases cover memory, expression, query, system and device tags,
 * persistence, types, instances and templates, lookup maps, simulation and filter resampling.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.expressions.ExpressionExtensions;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.models.SystemMetrics;
import com.rennerio.scadaops.sdk.models.TemplatePlan;
import com.rennerio.scadaops.sdk.signals.SignalDirectory;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Covers the unchecked casts of proxy arguments, such as the address and write lists in the device
 * test.
 */
@SuppressWarnings("unchecked")
class TagsModuleTest {
    /**
     * Every Host here is stopped after each test. A test that stops a Host itself removes it, so
     * it is not stopped twice.
     */
    private final List<Host> hosts = new ArrayList<>();

    private Host host() {
        return host(new ConcurrentHashMap<>());
    }

    /**
     * Passing a map in lets several Hosts share one checkpoint store.
     */
    private Host host(Map<String, Checkpoint> checkpoints) {
        Host host = new Host(checkpoints).start();
        hosts.add(host);
        return host;
    }

    @AfterEach void stop() {
        hosts.forEach(Host::stop);
    }

    static TypedValue f64(double value) {
        return new TypedValue(TypedValue.Kind.FLOAT64, value);
    }

    /**
     * A null folder leaves out folderId. `extra` is placed inside the source object right after
     * `initial`, so it must start with a comma, as in `,"persistent":true`. The initial value 1.5
     * is what tests wait for first.
     */
    static String memoryTag(UUID provider, UUID folder, String name, String extra) {
        return """
                {"providerId":"%s",%s"name":"%s","dataType":"FLOAT64",
                 "source":{"kind":"MEMORY","initial":{"type":"FLOAT64","value":1.5}%s}}"""
                .formatted(provider, folder == null ? "" : "\"folderId\":\"" + folder + "\",", name, extra);
    }

    @Test void providersFoldersAndTagsAreBrowsedReadAndWritten() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID folder = host.put("folder", "{\"providerId\":\"" + provider + "\",\"name\":\"Tank\"}");
        UUID level = host.put("tag", memoryTag(provider, folder, "Level", ""));
        UUID session = host.open(provider);
        // The first value appears only after the session is active, hence the wait.
        host.awaitValue(session, provider, level, f64(1.5));

        var page = host.signals().browse(host.invocation(), session, null, 10);
        // The path joins the folder name and the tag name: Tank and Level give Tank/Level.
        assertEquals("Tank/Level", page.signals().get(0).path());
        SignalDirectory directory = host.service("com.rennerio.scadaops.tags/directory");
        assertEquals(Map.of(level, provider), directory.providersOf(host.invocation(), List.of(level)));
        var id = new SignalProvider.SignalId(provider, level);
        // Subscribing before the write means the events polled from this cursor include the
        // written value, which is checked in the last event.
        var stream = host.signals().snapshotSubscribe(host.invocation(), session, List.of(id), 16);
        var written = host.signals().write(host.invocation(), session,
                List.of(new SignalProvider.WriteRequest(id, f64(7.25))));
        assertEquals(SignalProvider.WriteStatus.CONFIRMED, written.get(0).status(), written.toString());
        assertEquals(f64(7.25), host.read(session, provider, level));
        var events = host.signals().poll(host.invocation(), session, stream.subscription(), stream.cursor(), 16);
        assertEquals(f64(7.25), events.events().get(events.events().size() - 1).sample().value());

        // A value of another type is refused and leaves the tag as it was.
        var refused = host.signals().write(host.invocation(), session, List.of(new SignalProvider.WriteRequest(id,
                new TypedValue(TypedValue.Kind.STRING, "full"))));
        // A STRING sent to a FLOAT64 tag is rejected.
        assertTrue(refused.get(0).status() == SignalProvider.WriteStatus.REJECTED, refused.toString());
        assertEquals(f64(7.25), host.read(session, provider, level));

        // The tag type refuses a body with a misspelt key, as the kernel's validation calls it.
        var bad = assertThrows(Failure.class, () -> host.type("tag").validate(
                memoryTag(provider, folder, "Level", "").replace("\"dataType\"", "\"datatype\"")));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        // The message must name the offending key.
        assertTrue(bad.getMessage().contains("datatype"), bad.getMessage());
    }

    @Test void persistentMemoryTagsKeepTheirValueAcrossARestart() {
        Map<String, Checkpoint> checkpoints = new ConcurrentHashMap<>();
        // Fixed ids are reused in both runs, so the second run's resources are the same provider
        // and tags as the first run's.
        UUID provider = UUID.randomUUID(), kept = UUID.randomUUID(), volatileTag = UUID.randomUUID();
        for (int run = 0; run < 2; run++) {
            Host host = host(checkpoints);
            host.put("provider", provider, "{\"name\":\"plant\"}");
            host.put("tag", kept, memoryTag(provider, null, "Kept", ",\"persistent\":true"));
            host.put("tag", volatileTag, memoryTag(provider, null, "Volatile", ""));
            UUID session = host.open(provider);
            if (run == 0) {
                host.awaitValue(session, provider, kept, f64(1.5));
                host.awaitValue(session, provider, volatileTag, f64(1.5));
                // Both tags are written in one request: 42 to the persistent tag and 43 to the
                // other.
                host.signals().write(host.invocation(), session, List.of(
                        new SignalProvider.WriteRequest(new SignalProvider.SignalId(provider, kept), f64(42)),
                        new SignalProvider.WriteRequest(new SignalProvider.SignalId(provider, volatileTag), f64(43))));
                // Stopping waits until the write is visible, here on the non-persistent tag.
                host.awaitValue(session, provider, volatileTag, f64(43));
                host.stop();
                // Stopped by hand here, so it leaves the list to avoid a second stop in
                // `@AfterEach`.
                hosts.remove(host);
                // The first run must have stored at least one checkpoint for the second run to
                // restore from.
                assertTrue(!checkpoints.isEmpty());
            } else {
                // Only the persistent tag comes back with its written value; the other restarts at its initial value.
                host.awaitValue(session, provider, kept, f64(42));
                host.awaitValue(session, provider, volatileTag, f64(1.5));
            }
        }
    }

    @Test void expressionTagsFollowTheTagsTheyRead() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID level = host.put("tag", memoryTag(provider, null, "Level", ""));
        // The expression names the other tag by its path in braces.
        UUID doubled = host.put("tag", """
                {"providerId":"%s","name":"Doubled","dataType":"FLOAT64",
                 "source":{"kind":"EXPRESSION","expression":"{Level} * 2"}}""".formatted(provider));
        UUID session = host.open(provider);
        // Initially 1.5 × 2 = 3; after Level is written to 10, Doubled follows to 20.
        host.awaitValue(session, provider, doubled, f64(3));
        host.signals().write(host.invocation(), session, List.of(
                new SignalProvider.WriteRequest(new SignalProvider.SignalId(provider, level), f64(10))));
        host.awaitValue(session, provider, doubled, f64(20));

        // An expression that does not compile is refused when the tag is validated.
        var bad = assertThrows(Failure.class, () -> host.type("tag").validate("""
                {"providerId":"%s","name":"Broken","dataType":"FLOAT64",
                 "source":{"kind":"EXPRESSION","expression":"{Level} *"}}""".formatted(provider)));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
    }

    @Test void queryTagsRunThroughTheSqlModule() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        host.put("tag", memoryTag(provider, null, "Level", ""));
        // A random query id, known only to the fake SQL service added later.
        UUID query = UUID.randomUUID();
        UUID volume = host.put("tag", """
                {"providerId":"%s","name":"Volume","dataType":"FLOAT64",
                 "source":{"kind":"QUERY","queryId":"%s","params":{"level":"{Level}"}}}""".formatted(provider, query));
        UUID session = host.open(provider);
        // Without the SQL module the tag reports that it cannot reach it.
        Host.await(() -> host.sample(session, provider, volume) != null
                && "BAD_NOT_CONNECTED".equals(host.sample(session, provider, volume).quality().code()));

        // Added after the session is open. The test relies on the module finding the service on a
        // later lookup, since `find` reads `others` each time it is called.
        host.others.put("com.rennerio.scadaops.sql/query", Host.proxy(SqlService.class, (method, args) -> {
            assertEquals("run", method);
            assertEquals(query, args[1]);
            // The call must be "run" with the query id as its second argument and a parameter map
            // as its third. "level" carries Level's value, so 1.5 gives a single row of 15.
            var level = new BigDecimal(String.valueOf(((Map<?, ?>) args[2]).get("level")));
            return new SqlService.QueryResult("QUERY", List.of(new SqlService.Column("volume", "DOUBLE")),
                    List.of(List.of(level.multiply(BigDecimal.TEN))), null, null, false, 1);
        }));
        host.awaitValue(session, provider, volume, f64(15));
    }

    @Test void systemTagsComeFromTheSystemMetricsServiceAndAreReadOnly() {
        // Built directly so the system-metrics service is in place before start.
        Host host = new Host(new ConcurrentHashMap<>());
        // "metrics" announces one INT64 metric, and every other call returns a sample whose value
        // is the current epoch second.
        host.others.put("com.rennerio.scadaops.host/system-metrics", Host.proxy(SystemMetrics.class, (method, args) ->
                method.equals("metrics")
                        ? List.of(new SystemMetrics.Metric("Gateway/Uptime", TypedValue.Kind.INT64, "s", null))
                        : new SystemMetrics.Sample(Instant.now(), Map.of("Gateway/Uptime",
                                new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(Instant.now().getEpochSecond()))))));
        hosts.add(host.start());
        // The provider and signal ids come from SystemTags rather than from any resource put in
        // this test.
        UUID system = SystemTags.PROVIDER_ID, uptime = SystemTags.signalId("Gateway/Uptime");
        UUID session = host.open(system);
        // Waits for a value of the declared INT64 kind, since the exact number changes each
        // second.
        Host.await(() -> host.read(session, system, uptime) != null
                && host.read(session, system, uptime).type() == TypedValue.Kind.INT64);

        var refused = host.signals().write(host.invocation(), session, List.of(new SignalProvider.WriteRequest(
                new SignalProvider.SignalId(system, uptime), new TypedValue(TypedValue.Kind.INT64, BigInteger.ONE))));
        assertEquals(SignalProvider.WriteStatus.REJECTED, refused.get(0).status());
        // Nor can a System tag be configured.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> host.type("tag").validate(memoryTag(system, null, "Mine", ""))).code());
    }

    static String pumpType(UUID provider) {
        // The Speed member's unit is the `{speedUnit}` placeholder, whose default is "rpm". Its id
        // is a name-based UUID of "Speed", so every call gives the same member id.
        return """
                {"providerId":"%s","name":"Pump",
                 "parameters":[{"name":"speedUnit","type":"STRING","default":{"type":"STRING","value":"rpm"}}],
                 "members":[{"id":"%s","name":"Speed","dataType":"FLOAT64","unit":"{speedUnit}",
                   "source":{"kind":"MEMORY","initial":{"type":"FLOAT64","value":1.5}}}]}"""
                .formatted(provider, UUID.nameUUIDFromBytes("Speed".getBytes()));
    }

    @Test void typesExpandIntoInstancesAndTemplatesPlanThem() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID type = host.put("type", pumpType(provider));
        // Binding speedUnit to Hz overrides the default, which the member's unit then shows.
        UUID pump = host.put("instance", """
                {"providerId":"%s","name":"Pump1","typeId":"%s","parameters":{"speedUnit":"Hz"}}"""
                .formatted(provider, type));
        UUID session = host.open(provider);
        ModelCatalog models = host.service("com.rennerio.scadaops.tags/models");
        // The instance exists in the catalog only after the module has processed it, so the test
        // waits.
        Host.await(() -> models.instance(host.invocation(), pump).isPresent());
        var member = models.instance(host.invocation(), pump).orElseThrow().members().get(0);
        assertEquals("Pump1/Speed", member.path());
        assertEquals("Hz", member.unit());
        host.awaitValue(session, provider, member.signalId(), f64(1.5));

        UUID template = host.put("template", """
                {"providerId":"%s","name":"Pumps","typeId":"%s",
                 "source":{"kind":"ROWS","rows":[{"key":"p2","name":"Pump2"}]}}""".formatted(provider, type));
        // reconcile may throw until the template has been applied, so Failure counts as not yet.
        Host.await(() -> {
            try {
                return models.reconcile(host.invocation(), template) != null;
            } catch (Failure notYet) {
                return false;
            }
        });
        var plan = models.reconcile(host.invocation(), template);
        // The one row, p2, has no instance yet, so the plan creates it with a single write.
        assertEquals(TemplatePlan.Action.CREATE, plan.items().get(0).action(), plan.toString());
        assertEquals("Pump2", plan.items().get(0).name());
        assertEquals(1, plan.writes().size());

        // An instance must bind only the parameters its type declares.
        assertThrows(Failure.class, () -> host.type("instance").validate("""
                {"providerId":"%s","name":"Pump3","typeId":"%s","parameters":{"speed-unit":"Hz"}}"""
                .formatted(provider, type)));
    }

    @Test void aKeptInstanceKeepsItsNameFromANewKey() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID type = host.put("type", pumpType(provider));
        // The row key is left as a placeholder so the same template can be put again with another
        // key.
        String template = """
                {"providerId":"%s","name":"Pumps","typeId":"%s",
                 "source":{"kind":"ROWS","rows":[{"key":"%s","name":"Pump2"}]}}""";
        UUID id = host.put("template", template.formatted(provider, type, "p2"));
        ModelCatalog models = host.service("com.rennerio.scadaops.tags/models");
        // Waits until the plan for key p2 holds exactly its one creating write.
        Host.await(() -> {
            try {
                return models.reconcile(host.invocation(), id).writes().size() == 1;
            } catch (Failure notYet) {
                return false;
            }
        });
        var created = models.reconcile(host.invocation(), id).writes().get(0);
        // Applying the planned write as an instance makes p2's instance exist, so the later plan
        // finds it.
        host.put("instance", created.resourceId(), created.bodyJson());

        // Key p2 vanished but its instance is kept, so the new key p3 cannot take its name.
        host.put("template", id, template.formatted(provider, type, "p3"));
        var plan = models.reconcile(host.invocation(), id);
        assertEquals(TemplatePlan.Action.CONFLICT, plan.items().get(0).action(), plan.toString());
        // The plan lists the conflicting new key first and the kept instance second.
        assertEquals(TemplatePlan.Action.KEEP, plan.items().get(1).action(), plan.toString());
    }

    @Test void lookupMapsAnswerTheLookupFunction() {
        // Built directly so the expressions extension service exists before start, when the module
        // registers its functions.
        Host host = new Host(new ConcurrentHashMap<>());
        Map<String, FunctionType> functions = new ConcurrentHashMap<>();
        host.others.put("com.rennerio.scadaops.expressions/extensions", Host.proxy(ExpressionExtensions.class,
                (method, args) -> {
                    // Registration records each function by descriptor name from the second
                    // argument. The returned handle removes the entry again when closed.
                    var function = (FunctionType) args[1];
                    functions.put(function.descriptor().name(), function);
                    return (AutoCloseable) () -> functions.remove(function.descriptor().name());
                }));
        hosts.add(host.start());
        host.put("lookup", "{\"name\":\"Units\",\"missing\":\"ERROR\",\"entries\":{\"P1\":\"rpm\"}}");
        // Taken right after the put, so the function must already be registered at start; the
        // map's entries may still be loading.
        var lookup = functions.get("lookup");
        var units = new TypedValue(TypedValue.Kind.STRING, "Units");
        // Calls may throw until the map is loaded, so any RuntimeException counts as not yet.
        Host.await(() -> {
            try {
                return lookup.call(List.of(units, new TypedValue(TypedValue.Kind.STRING, "P1")))
                        .equals(new TypedValue(TypedValue.Kind.STRING, "rpm"));
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        // A key the map lacks is an error under missing=ERROR, unless the call gives a fallback.
        assertThrows(RuntimeException.class,
                () -> lookup.call(List.of(units, new TypedValue(TypedValue.Kind.STRING, "P9"))));
        // A third argument supplies the fallback for a missing key.
        assertEquals(new TypedValue(TypedValue.Kind.STRING, "?"), lookup.call(List.of(units,
                new TypedValue(TypedValue.Kind.STRING, "P9"), new TypedValue(TypedValue.Kind.STRING, "?"))));
        // A second function, lookupAge, is registered alongside lookup.
        assertTrue(functions.containsKey("lookupAge"));
    }

    @Test void aQueryLookupMapReloadsWhenItsValueColumnChanges() {
        Host host = new Host(new ConcurrentHashMap<>());
        Map<String, FunctionType> functions = new ConcurrentHashMap<>();
        host.others.put("com.rennerio.scadaops.expressions/extensions", Host.proxy(ExpressionExtensions.class,
                (method, args) -> {
                    functions.put(((FunctionType) args[1]).descriptor().name(), (FunctionType) args[1]);
                    return (AutoCloseable) () -> { };
                }));
        // Every query returns the single row P1 with "bar" in column si and "psi" in column us,
        // whatever is asked.
        host.others.put("com.rennerio.scadaops.sql/query", Host.proxy(SqlService.class, (method, args) ->
                new SqlService.QueryResult("QUERY", List.of(new SqlService.Column("key", "TEXT"),
                        new SqlService.Column("si", "TEXT"), new SqlService.Column("us", "TEXT")),
                        List.of(List.of("P1", "bar", "psi")), null, null, false, 1)));
        hosts.add(host.start());
        UUID map = UUID.randomUUID();
        // `%%s` survives the first format as `%s`, which later picks the value column: si gives
        // "bar" and us gives "psi".
        String body = """
                {"name":"Units","source":{"kind":"QUERY","queryId":"%s","keyColumn":"key","valueColumn":"%%s"}}"""
                .formatted(UUID.randomUUID());
        var call = List.of(new TypedValue(TypedValue.Kind.STRING, "Units"), new TypedValue(TypedValue.Kind.STRING, "P1"));
        // The same map id both times, so the second put replaces the first definition.
        host.put("lookup", map, body.formatted("si"));
        Host.await(() -> new TypedValue(TypedValue.Kind.STRING, "bar").equals(functions.get("lookup").call(call)));
        // The map's refresh interval is five minutes, but a changed column reloads it at once.
        host.put("lookup", map, body.formatted("us"));
        Host.await(() -> new TypedValue(TypedValue.Kind.STRING, "psi").equals(functions.get("lookup").call(call)));
    }

    @Test void simulationScenariosHoldTagsAndReleaseThem() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID level = host.put("tag", memoryTag(provider, null, "Level", ""));
        UUID session = host.open(provider);
        host.awaitValue(session, provider, level, f64(1.5));
        SignalSimulation simulation = host.service("com.rennerio.scadaops.tags/simulation");
        // Holds Level at the constant 12.5 for 60 seconds.
        String scenario = """
                {"name":"Fill","providerId":"%s","durationSeconds":60,
                 "targets":[{"path":"Level","value":{"kind":"CONSTANT","value":12.5}}]}""".formatted(provider);
        UUID run = UUID.randomUUID();
        var started = simulation.start(host.invocation(), run, UUID.randomUUID(), scenario);
        // The scenario names a path, which the start result resolves to Level's signal id.
        assertEquals(level, started.targets().get(0).signalId());
        host.awaitValue(session, provider, level, f64(12.5));
        // The sample's quality must mark the value as simulated.
        assertTrue(SignalSimulation.simulated(host.sample(session, provider, level).quality()));

        // A scenario naming a tag the provider lacks starts nothing.
        var bad = assertThrows(Failure.class, () -> simulation.start(host.invocation(), UUID.randomUUID(),
                UUID.randomUUID(), scenario.replace("\"Level\"", "\"Nope\"")));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());

        // Stopping a running scenario reports it as present, and Level then returns to its memory
        // value of 1.5, which it held before the scenario.
        assertTrue(simulation.stop(host.invocation(), run).isPresent());
        host.awaitValue(session, provider, level, f64(1.5));
    }

    @Test void aSimulatedExpressionTagIsNotOverwrittenByItsSimulatedInput() {
        Host host = host();
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID level = host.put("tag", memoryTag(provider, null, "Level", ""));
        UUID doubled = host.put("tag", """
                {"providerId":"%s","name":"Doubled","dataType":"FLOAT64",
                 "source":{"kind":"EXPRESSION","expression":"{Level} * 2"}}""".formatted(provider));
        UUID session = host.open(provider);
        // Starts at 1.5 × 2 = 3, before any simulation.
        host.awaitValue(session, provider, doubled, f64(3));
        SignalSimulation simulation = host.service("com.rennerio.scadaops.tags/simulation");
        // Doubled is held at 99 and Level at 12.5 in one scenario, listed in that order.
        simulation.start(host.invocation(), UUID.randomUUID(), UUID.randomUUID(), """
                {"name":"Fill","providerId":"%s","durationSeconds":60,
                 "targets":[{"path":"Doubled","value":{"kind":"CONSTANT","value":99}},
                            {"path":"Level","value":{"kind":"CONSTANT","value":12.5}}]}""".formatted(provider));
        // Waiting for Level's held value makes sure the batch has been applied before Doubled is
        // checked.
        host.awaitValue(session, provider, level, f64(12.5));
        // Both are injected in one batch, the held Doubled first, so Level's change must not reach it.
        assertEquals(f64(99), host.read(session, provider, doubled));
    }

    @Test void resamplingAFilteredTagStopsAtASteadyReading() {
        // Runs without a Host: the tag state is built by hand with a parsed definition and its
        // data type.
        TagState state = new TagState(UUID.randomUUID());
        state.def = TagCodec.tag("""
                {"providerId":"%s","name":"Flow","dataType":"FLOAT64",
                 "scale":{"mode":"EXPONENTIAL_FILTER","filterWeight":0.8},
                 "source":{"kind":"DEVICE","connectionId":"%s","address":"40001"}}"""
                .formatted(UUID.randomUUID(), UUID.randomUUID()));
        state.type = TypedValue.Kind.FLOAT64;
        var good = Quality.of(QualityCode.GOOD, null, null);
        // Two readings, 0 then 10, leave the filtered value away from the latest reading.
        Scaling.read(state, f64(0), good);
        Scaling.read(state, f64(10), good);
        // With weight 0.8 the memo comes within rounding of 10 in a few hundred steps.
        for (int step = 0; step < 1000 && Scaling.resample(state) != null; step++) { }
        // Once resampling has given null, the next call must give null as well.
        assertEquals(null, Scaling.resample(state));
    }

    @Test void deviceTagsReadAndWriteThroughAConnectorOnceTheRuntimeIsEntitled() {
        // Built directly so the connector service and entitlements are in place before start.
        Host host = new Host(new ConcurrentHashMap<>());
        Map<String, TypedValue> registers = new ConcurrentHashMap<>(Map.of("40001", f64(3.5)));
        Map<String, ConnectorProvider.Observer> observers = new ConcurrentHashMap<>();
        Map<String, ConnectorProvider.Address> addresses = new ConcurrentHashMap<>();
        Digest revision = Host.digest("connection");
        // Sends each monitored address its current register value with GOOD quality and FRESH
        // freshness, tagged with the connection revision's hex.
        Runnable push = () -> addresses.forEach((id, address) -> observers.get(id).values(List.of(
                new ConnectorProvider.ReadResult(address, new Sample(address.signalId(), registers.get(id),
                        Quality.of(QualityCode.GOOD, null, null), null, Instant.now(),
                        new Sample.Origin(UUID.randomUUID(), UUID.randomUUID(), BigInteger.ONE), revision.hex()),
                        ConnectorProvider.Freshness.FRESH, null))));
        host.others.put("com.rennerio.scadaops.modbus/connection", Host.proxy(ConnectorProvider.class, (method, args) ->
                switch (method) {
                    case "open" -> UUID.randomUUID();
                    // Records each address and its observer from the fourth and fifth arguments
                    // and pushes at once. It returns a monitor whose every method gives null.
                    case "monitor" -> {
                        for (var address : (List<ConnectorProvider.Address>) args[3]) {
                            addresses.put(address.id(), address);
                            observers.put(address.id(), (ConnectorProvider.Observer) args[4]);
                        }
                        push.run();
                        yield Host.proxy(ConnectorProvider.Monitor.class, (m, a) -> null);
                    }
                    // Each write stores its value in the register, is confirmed, and triggers a
                    // push, so the tag sees the new value.
                    case "write" -> {
                        var results = new ArrayList<ConnectorProvider.WriteResult>();
                        for (var write : (List<ConnectorProvider.Write>) args[2]) {
                            registers.put(write.address().id(), write.value());
                            results.add(new ConnectorProvider.WriteResult(write.address(),
                                    ConnectorProvider.WriteStatus.CONFIRMED, QualityCode.GOOD, null));
                        }
                        push.run();
                        yield CompletableFuture.completedFuture(results);
                    }
                    default -> null;
                }));
        var entitled = new java.util.concurrent.atomic.AtomicBoolean();
        // Every evaluation reports the current flag, with a diagnostic only while it is false.
        host.entitlements = Host.proxy(Entitlements.class, (method, args) -> new EvaluationStatus(
                "com.rennerio.scadaops.tags", (String) args[0], null, entitled.get(), null, null, null, null, false,
                entitled.get() ? null : "No runtime entitlement"));
        hosts.add(host.start());
        UUID provider = host.put("provider", "{\"name\":\"plant\"}");
        UUID connection = UUID.randomUUID();
        // The connection resource is not validated. deliver hands it straight to the watcher the
        // module holds for the connection type.
        host.deliver(new NamespacedId("com.rennerio.scadaops.modbus/connection"), connection, "{}", Set.of());
        UUID pressure = host.put("tag", """
                {"providerId":"%s","name":"Pressure","dataType":"FLOAT64",
                 "source":{"kind":"DEVICE","connectionId":"%s","address":"40001"}}""".formatted(provider, connection));
        UUID session = host.open(provider);

        // Without the runtime entitlement the device is not contacted and the tag says why.
        Host.await(() -> host.sample(session, provider, pressure) != null
                && String.valueOf(host.sample(session, provider, pressure).quality().diagnostic())
                        .contains("No runtime entitlement"));
        // No observer was recorded, so monitor was never called while unentitled.
        assertTrue(observers.isEmpty());

        // Granting the entitlement is enough for the register value 3.5 to come through, with no
        // further resource changes.
        entitled.set(true);
        host.awaitValue(session, provider, pressure, f64(3.5));
        var written = host.signals().write(host.invocation(), session, List.of(
                new SignalProvider.WriteRequest(new SignalProvider.SignalId(provider, pressure), f64(4.75))));
        assertEquals(SignalProvider.WriteStatus.CONFIRMED, written.get(0).status(), written.toString());
        // The write reached the fake register, and the read-back goes through the monitor's push.
        assertEquals(f64(4.75), registers.get("40001"));
        host.awaitValue(session, provider, pressure, f64(4.75));
    }
}
