/*
 * Runs WorkflowsModule end to end against an in-process host. The tests cover chart validation,
 * delivery of chart revisions through the watcher the module registers, and starting, signalling,
 * pausing and canceling instances through both WorkflowService and the script namespace. Host
 * keeps what prepare hands it (resource types, watchers, services, script namespaces) so the tests
 * can reach them directly. Each test calls prepare, then start, and stops the module in finally.
 * Asynchronous progress is observed by polling helpers that retry every 50 ms, up to 100 times.
 */
package com.rennerio.scadaops.workflows;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.sdk.*;
import com.rennerio.scadaops.sdk.workflows.WorkflowService;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowsModuleTest {
    /** A host that hands the module its registrations back and feeds it chart revisions. */
    static final class Host implements ModuleContext {
        /**
         * Keyed by type id so a test can push a snapshot to the watcher registered for CHART_TYPE.
         */
        final Map<NamespacedId, ResourceWatcher> watchers = new HashMap<>();
        final List<ResourceType> types = new ArrayList<>();
        final Map<ServiceKey<?>, Object> services = new HashMap<>();
        @Override public String moduleId() { return WorkflowsModule.MODULE_ID; }
        /**
         * Returns the resource unchanged; the host closes nothing itself.
         */
        @Override public <T extends AutoCloseable> T own(T resource) { return resource; }
        @Override public <T> void register(ServiceKey<T> key, T service) { services.put(key, service); }
        @Override public void register(ExtensionDescriptor descriptor) {}
        @Override public void register(ResourceType type) { types.add(type); }
        /** The script namespaces the module registers with the scripts host. */
        final List<com.rennerio.scadaops.sdk.scripts.ScriptNamespace> namespaces = new ArrayList<>();
        /**
         * Serves only ScriptExtensions; any other key fails with NOT_FOUND. Every method called on
         * the returned proxy records its second argument as a ScriptNamespace and returns a
         * do-nothing AutoCloseable.
         */
        @SuppressWarnings("unchecked")
        @Override public <T> ServiceHandle<T> require(ServiceKey<T> key) {
            if (!key.contract().equals(com.rennerio.scadaops.sdk.scripts.ScriptExtensions.class)) {
                throw new Failure(Failure.Code.NOT_FOUND, "no " + key);
            }
            var extensions = (T) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {com.rennerio.scadaops.sdk.scripts.ScriptExtensions.class}, (p, m, a) -> {
                        namespaces.add((com.rennerio.scadaops.sdk.scripts.ScriptNamespace) a[1]);
                        return (AutoCloseable) () -> {};
                    });
            // Applies the operation straight to the proxy and ignores the invocation.
            return new ServiceHandle<T>() {
                @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                    return operation.apply(extensions);
                }
            };
        }
        @Override public ManagedExecution execution() { return null; }
        @Override public void watch(NamespacedId typeId, ResourceWatcher watcher) { watchers.put(typeId, watcher); }
        /**
         * No other service is ever found.
         */
        @Override public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
            return Optional.empty();
        }
    }

    /**
     * A three-step chart: note logs, wait holds until the signal go arrives, and done ends it.
     */
    static final String CHART = """
            {"name":"Fill","entryStep":"note","steps":[
              {"id":"note","kind":"com.rennerio.scadaops/log","settings":{"message":"1 + 1"},"next":["wait"]},
              {"id":"wait","kind":"com.rennerio.scadaops/wait-signal","settings":{"name":"go"},"next":["done"]},
              {"id":"done","kind":"com.rennerio.scadaops/end"}]}""";

    @Test void chartRunsWaitsForItsSignalAndCompletesInTheFileStore(@TempDir Path data) throws Exception {
        var host = new Host();
        var module = new WorkflowsModule(data, Clock.systemUTC());
        module.prepare(host);
        var chartType = host.types.get(0);
        // Pointing wait at a step id that does not exist must fail validation.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> chartType.validate(CHART.replace("[\"done\"]", "[\"nowhere\"]"))).code());
        chartType.validate(CHART);
        module.start();
        try {
            var chartId = UUID.randomUUID();
            // Hands the module one revision of CHART under chartId through its registered watcher,
            // so the chart can be started by that id.
            host.watchers.get(WorkflowsModule.CHART_TYPE).snapshot(List.of(new ResourceRevision(
                    new ResourceWrite(chartId, WorkflowsModule.CHART_TYPE, 1, null, null, CHART),
                    new Digest("a".repeat(64)), UUID.randomUUID(), Instant.now(), Set.of(), true, false)));
            var service = (WorkflowService) host.services.get(WorkflowsModule.SERVICE_KEY);
            // The deadline is one minute ahead, and the supplier always returns false.
            var invocation = new Invocation(UUID.randomUUID(), UUID.randomUUID(),
                    Instant.now().plus(Duration.ofMinutes(1)), () -> false);
            UUID instance = service.start(invocation, chartId, null);
            // The first summary found is accepted in any state and must be RUNNING; the next line
            // then waits until the instance reaches the wait step.
            assertEquals(WorkflowService.State.RUNNING, await(service, invocation, chartId, s -> true).state());
            waitFor(() -> service.inspect(invocation, instance).contains("\"wait\""));
            assertTrue(service.signal(invocation, instance, "go", null, null));
            // After the signal, polling continues until the summary reports ended.
            assertEquals(WorkflowService.State.COMPLETED,
                    await(service, invocation, chartId, s -> s.ended()).state());
            // Instance state is persisted in instances.db under the data directory.
            assertTrue(data.resolve("instances.db").toFile().isFile());
        } finally {
            module.stop();
        }
    }

    /**
     * fork and note form a cycle (fork to note to fork), and the test expects the chart to be
     * rejected even though that edge carries a when condition.
     */
    @Test void aLoopThroughAParallelStepIsRefusedThoughItsEdgeHasACondition(@TempDir Path data) {
        var host = new Host();
        new WorkflowsModule(data, Clock.systemUTC()).prepare(host);
        String spin = """
                {"name":"Spin","entryStep":"fork","steps":[
                  {"id":"fork","kind":"com.rennerio.scadaops/parallel","next":[{"to":"note","when":"1 == 1"},"done"]},
                  {"id":"note","kind":"com.rennerio.scadaops/log","settings":{"message":"1 + 1"},"next":["fork"]},
                  {"id":"done","kind":"com.rennerio.scadaops/end"}]}""";
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> host.types.get(0).validate(spin)).code());
    }

    @Test void scriptsStartPauseResumeAndCancelThroughTheWorkflowNamespace(@TempDir Path data) throws Exception {
        var host = new Host();
        var module = new WorkflowsModule(data, Clock.systemUTC());
        module.prepare(host);
        module.start();
        try {
            var chartId = UUID.randomUUID();
            host.watchers.get(WorkflowsModule.CHART_TYPE).snapshot(List.of(new ResourceRevision(
                    new ResourceWrite(chartId, WorkflowsModule.CHART_TYPE, 1, null, null, CHART),
                    new Digest("c".repeat(64)), UUID.randomUUID(), Instant.now(), Set.of(), true, false)));
            // The first namespace recorded by the ScriptExtensions proxy is taken as the workflow
            // namespace.
            var workflow = host.namespaces.get(0);
            var script = new com.rennerio.scadaops.sdk.scripts.ScriptNamespace.CallContext(
                    UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "line", null, null, null);
            // The chart is looked up by its name, Fill, and the result is a JSON string holding
            // the instance id.
            String instance = (String) Json.parse(workflow.call(script, "start", "{\"chart\":\"Fill\"}"));
            String id = "{\"instance\":\"" + instance + "\"}";
            workflow.call(script, "pause", id);
            waitFor(() -> workflow.call(script, "status", id).contains("\"PAUSED\""));
            workflow.call(script, "resume", id);
            workflow.call(script, "cancel", id);
            waitFor(() -> workflow.call(script, "status", id).contains("\"CANCELED\""));
            // No chart is named Drain, so starting it fails with NOT_FOUND.
            assertEquals(Failure.Code.NOT_FOUND, assertThrows(Failure.class,
                    () -> workflow.call(script, "start", "{\"chart\":\"Drain\"}")).code());
        } finally {
            module.stop();
        }
    }

    @Test void aBranchAfterADelayingOneRunsWithoutWaitingForTheDelay(@TempDir Path data) throws Exception {
        var host = new Host();
        var module = new WorkflowsModule(data, Clock.systemUTC());
        module.prepare(host);
        module.start();
        try {
            var chartId = UUID.randomUUID();
            // Puts a parallel fork at the entry that branches to nap, a 60000 ms delay, and to
            // note. The rest of the chart runs unchanged from note.
            String fork = CHART.replace("\"entryStep\":\"note\",\"steps\":[", """
                    "entryStep":"fork","steps":[
                      {"id":"fork","kind":"com.rennerio.scadaops/parallel","next":["nap","note"]},
                      {"id":"nap","kind":"com.rennerio.scadaops/delay","settings":{"durationMs":60000}},""");
            host.watchers.get(WorkflowsModule.CHART_TYPE).snapshot(List.of(new ResourceRevision(
                    new ResourceWrite(chartId, WorkflowsModule.CHART_TYPE, 1, null, null, fork),
                    new Digest("d".repeat(64)), UUID.randomUUID(), Instant.now(), Set.of(), true, false)));
            var service = (WorkflowService) host.services.get(WorkflowsModule.SERVICE_KEY);
            var invocation = new Invocation(UUID.randomUUID(), UUID.randomUUID(),
                    Instant.now().plus(Duration.ofMinutes(1)), () -> false);
            UUID instance = service.start(invocation, chartId, null);
            // waitFor gives up after about 5 s (100 × 50 ms), far short of nap's 60 s, so reaching
            // wait proves the note branch did not wait for the delay.
            waitFor(() -> service.inspect(invocation, instance).contains("\"step\":\"wait\""));
        } finally {
            module.stop();
        }
    }

    /**
     * Polls up to 10 summaries for the chart and tests only the first, every 50 ms for up to about
     * 5 s, then fails with AssertionError.
     */
    private static WorkflowService.Summary await(WorkflowService service, Invocation invocation, UUID chartId,
                                                 java.util.function.Predicate<WorkflowService.Summary> done)
            throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            var found = service.instances(invocation, chartId, true, 10);
            if (!found.isEmpty() && done.test(found.get(0))) return found.get(0);
            Thread.sleep(50);
        }
        throw new AssertionError("instance did not reach the expected state");
    }

    /**
     * Stops as soon as the condition holds, then asserts it one final time, so a condition that
     * turns true during the last sleep still passes.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
