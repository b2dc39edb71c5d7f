/*
 * Runs the historian module end to end against a real PostgreSQL database. start builds the module
 * from the system settings and prepares it with a stub ModuleContext that records registered
 * services and resource watchers in maps. It then starts the module, feeds two PLAIN store
 * resources through the store watcher and waits until the directory reports both connected. Tests
 * fetch services from the map and cast them: the query router for sessions, admit, query, analyze
 * and trend, HistoryOperations for jobs, and HistoryDirectory for status. All tests share storeA
 * and storeB, so each one draws fresh random signal ids to keep its rows apart.
 */
package com.rennerio.scadaops.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryOperations;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.HistoryRequests;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.signals.MemorySignalProvider;

import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The historian as the kernel joins it: prepare and start through a module context, store and tag
 * resources through its watchers, then its registered services. Needs PostgreSQL 18, named by the
 * module's own settings (scadaops.history.jdbcUrl / SCADAOPS_HISTORY_JDBC_URL and user).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HistorianModuleTest {
    /**
     * One actor for every invocation and resource revision, so the module sees every call as
     * coming from the same caller.
     */
    static final UUID ACTOR = UUID.randomUUID();
    /**
     * Base instant of the backfilled points, which lie at T0, T0+60 s, T0+120 s and T0+180 s. The
     * retention job and the one-day retention preview count on these rows falling outside their
     * windows when the tests run.
     */
    static final Instant T0 = Instant.parse("2026-01-05T10:00:00Z");

    /**
     * Filled by Context.register under the service key's id, or under the type id for a
     * ResourceType, so services and resource types share one map.
     */
    final Map<NamespacedId, Object> services = new HashMap<>();
    /**
     * One watcher per watched type id; a second watch on the same type replaces the first.
     */
    final Map<NamespacedId, ResourceWatcher> watchers = new HashMap<>();
    /**
     * storeA takes backfills, ingest and queries; storeB is the import, copy and delete target in
     * the job test.
     */
    final UUID storeA = UUID.randomUUID(), storeB = UUID.randomUUID();
    /**
     * The head revision each store was announced with. destination rebuilds a Provider from it, so
     * sessions name the same revision and body the watcher saw.
     */
    final Map<UUID, ResourceRevision> stores = new HashMap<>();
    /**
     * Read by Context.find on whichever thread the module calls it from. Volatile makes the ingest
     * test's assignment visible there, and null makes find report no signal provider.
     */
    volatile SignalProvider signals;
    /**
     * Stays null when the assumption below skips the class, which is why stop checks it.
     */
    HistorianModule module;

    @BeforeAll
    void start() throws Exception {
        // When fromSystem finds no JDBC URL, assumeTrue aborts the @BeforeAll, and JUnit skips
        // every test in the class.
        var system = HistorianModule.Environment.fromSystem();
        assumeTrue(system.jdbcUrl() != null, "no PostgreSQL 18 configured for the historian");
        // Keeps the configured URL, user and password, but uses a fresh temporary directory, a 50
        // ms duration setting and the system UTC clock.
        module = new HistorianModule(new HistorianModule.Environment(system.jdbcUrl(), system.user(),
                system.password(), Files.createTempDirectory("history"), Duration.ofMillis(50), Clock.systemUTC()));
        // prepare records services and watches through Context. The store watcher is looked up
        // after start, so it must have been registered by then.
        module.prepare(new Context());
        module.start();
        for (UUID id : List.of(storeA, storeB)) {
            // Each body names its store and selects the PLAIN backend, which
            // partitionsSignalsAndRetentionPreview reads back from ops.partitions.
            stores.put(id, revision(id, HistorianModule.STORE_TYPE, "{\"name\":\"store-" + id + "\",\"backend\":\"PLAIN\"}"));
        }
        // A snapshot delivers both stores in one call, as the kernel would on its first watch.
        watchers.get(HistorianModule.STORE_TYPE).snapshot(List.copyOf(stores.values()));
        // Waits until both stores report connected, because the tests use them without checking
        // first.
        await(() -> directory().status(invocation()).stream().filter(s -> s.connected()).count() == 2);
    }

    @AfterAll
    void stop() {
        if (module != null) module.stop();
    }

    @Test
    void backfillThenQueryAggregateTrendAndStatus() {
        var router = router();
        UUID session = router.open(invocation(), destination(storeA));
        var id = new HistoryProvider.SignalId(UUID.randomUUID(), UUID.randomUUID());
        // The first admit stores all four points. Admitting the identical list again yields four
        // duplicates, so the store recognises points it already holds.
        assertEquals(4, router.admit(invocation(), session, points(id)).admitted());
        assertEquals(4, router.admit(invocation(), session, points(id)).duplicates());
        var raw = new HistoryProvider.Query(List.of(id), T0, T0.plusSeconds(3600),
                HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE, HistoryProvider.QualityFilter.ALL_WITH_STATUS, 10, null);
        // The raw query spans an hour from T0 with a limit of 10 and returns the four values in
        // time order.
        var page = router.query(invocation(), session, raw);
        assertEquals(List.of(10.0, 20.0, 30.0, 40.0), page.points().stream().map(p -> p.sample().value().data()).toList());
        // The analysis window T0..T0+240 s covers the points at 0, 60, 120 and 180 s. The first
        // bucket's MIN of 10 and MAX of 40 show that it spans all four.
        var values = router.analyze(invocation(), session, new HistoryAnalysis.Query(id, T0, T0.plusSeconds(240),
                HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE, 240_000L, 3_600_000L, HistoryAnalysis.Interpolation.STEP,
                List.of(HistoryAnalysis.Calculation.MIN, HistoryAnalysis.Calculation.MAX), 18, 6)).buckets().getFirst().values();
        assertEquals(10.0, values.get(HistoryAnalysis.Calculation.MIN).value().data());
        assertEquals(40.0, values.get(HistoryAnalysis.Calculation.MAX).value().data());
        var trend = router.trend(invocation(), session, new HistoryAnalysisProvider.TrendQuery(List.of(id), T0,
                T0.plusSeconds(240), HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE, 100, Set.of(HistoryAnalysisProvider.Aggregate.AVG)));
        // The trend series holds four points for the four stored samples in its range.
        assertEquals(4, trend.series().getFirst().points().size());
        router.close(session);
        // A session that is closed is refused.
        assertEquals(Failure.Code.PERMISSION_DENIED,
                assertThrows(Failure.class, () -> router.query(invocation(), session, raw)).code());
        // Closing a session leaves its store connected in the directory.
        assertTrue(directory().status(invocation()).stream().anyMatch(s -> s.id().equals(storeA) && s.connected()));
    }

    @Test
    void ingestSamplesTagValuesByDeadbandIntoTheStore() throws Exception {
        // A tag provider resource and one tag are wired to a MemorySignalProvider, so a published
        // value travels through the module into storeA.
        UUID provider = UUID.randomUUID(), signal = UUID.randomUUID();
        var head = revision(provider, HistorianModule.TAG_PROVIDER_TYPE, "{\"name\":\"line\"}");
        var memory = new MemorySignalProvider(new SignalProvider.Provider(provider, head.revision(), head.content().bodyJson()),
                List.of(new SignalProvider.Signal(new SignalProvider.SignalId(provider, signal), "line/temp", TypedValue.Kind.FLOAT64)));
        // Set before the watchers see the provider and tag, so Context.find can already return the
        // memory provider when the module looks for it.
        signals = memory;
        watchers.get(HistorianModule.TAG_PROVIDER_TYPE).snapshot(List.of(head));
        // The tag enables history into storeA with a DEADBAND mode of 0.5.
        watchers.get(HistorianModule.TAG_TYPE).snapshot(List.of(revision(signal, HistorianModule.TAG_TYPE,
                "{\"providerId\":\"" + provider + "\",\"dataType\":\"FLOAT64\",\"history\":{\"enabled\":true,\"storeId\":\""
                        + storeA + "\",\"mode\":\"DEADBAND\",\"deadband\":\"0.5\"}}")));
        var good = Quality.of(com.rennerio.scadaops.sdk.data.QualityCode.GOOD, null, null);
        var id = new HistoryProvider.SignalId(provider, signal);
        memory.publish(signal, new TypedValue(TypedValue.Kind.FLOAT64, 10.0), good, Instant.now(), Instant.now(),
                SignalProvider.Freshness.FRESH);
        // The first value must be stored before more are published, so the deadband has a stored
        // baseline of 10.0 to compare with.
        await(() -> stored(id).size() == 1);
        // 10.2 differs from the stored 10.0 by 0.2, under the 0.5 deadband, and is dropped. 11.0
        // differs by 1.0 and is stored, leaving [10.0, 11.0].
        for (double value : new double[] {10.2, 11.0}) {
            memory.publish(signal, new TypedValue(TypedValue.Kind.FLOAT64, value), good, Instant.now(), Instant.now(),
                    SignalProvider.Freshness.FRESH);
        }
        await(() -> stored(id).size() == 2);
        assertEquals(List.of(10.0, 11.0), stored(id));
        // The directory resolves the tag's signal id to the store named in its history settings.
        assertEquals(storeA, directory().storeFor(invocation(), signal).orElseThrow().resourceId());
    }

    /**
     * Opens a fresh session on storeA for each call and closes it in finally, so repeated polling
     * from await does not pile up sessions. The window runs from an hour before now to a minute
     * after, because ingested samples carry Instant.now() timestamps.
     */
    List<Object> stored(HistoryProvider.SignalId id) {
        UUID session = router().open(invocation(), destination(storeA));
        try {
            return router().query(invocation(), session, new HistoryProvider.Query(List.of(id), Instant.now().minusSeconds(3600),
                    Instant.now().plusSeconds(60), HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE,
                    HistoryProvider.QualityFilter.ALL_WITH_STATUS, 10, null)).points().stream()
                    .map(p -> p.sample().value().data()).toList();
        } finally {
            router().close(session);
        }
    }

    @Test
    void exportImportCopyAndDeleteJobs() throws Exception {
        // The four-point backfill yields 4 rows for each of EXPORT and IMPORT. The export's
        // archive appears in archives(), and IMPORT into storeB reads that archive by name.
        var ops = (HistoryOperations) services.get(HistoryOperations.SERVICE);
        var id = new HistoryProvider.SignalId(UUID.randomUUID(), UUID.randomUUID());
        backfill(storeA, id);
        var export = run(ops, new HistoryOperations.JobRequest(storeA, HistoryOperations.JobKind.EXPORT,
                List.of(id.signalId()), null, null, false, null, null));
        assertEquals(4L, export.result().rows());
        assertTrue(ops.archives(invocation()).stream().anyMatch(a -> a.name().equals(export.result().archive())));
        var imported = run(ops, new HistoryOperations.JobRequest(storeB, HistoryOperations.JobKind.IMPORT,
                List.of(), null, null, false, export.result().archive(), null));
        assertEquals(4L, imported.result().rows());
        // COPY from storeA into storeB finds all four points already imported, so every row counts
        // as a duplicate.
        var copy = run(ops, new HistoryOperations.JobRequest(storeA, HistoryOperations.JobKind.COPY,
                List.of(id.signalId()), null, null, false, null, storeB));
        assertEquals(4L, copy.result().duplicates());
        // The dry-run DELETE over T0..T0+120 s counts the points at 0, 60 and 120 s, so the range
        // end is inclusive. The real delete then counts the same 3, which shows that the dry run
        // removed nothing.
        var dry = run(ops, new HistoryOperations.JobRequest(storeB, HistoryOperations.JobKind.DELETE,
                List.of(id.signalId()), T0, T0.plusSeconds(120), true, null, null));
        assertEquals(3L, dry.result().rows());
        var delete = run(ops, new HistoryOperations.JobRequest(storeB, HistoryOperations.JobKind.DELETE,
                List.of(id.signalId()), T0, T0.plusSeconds(120), false, null, null));
        assertEquals(3L, delete.result().rows());
        // Only the point at T0+180 s is left in storeB.
        assertEquals(1L, ops.signals(invocation(), storeB, List.of(id.signalId()), null, 10).signals().getFirst().rows());
        // The store keeps 90 days, so retention removes what is left of the January points.
        var retention = run(ops, new HistoryOperations.JobRequest(storeB, HistoryOperations.JobKind.RETENTION,
                List.of(), null, null, false, null, null));
        assertEquals(1L, retention.result().rows());
        // Only a FAILED job is retried, an ended job is not canceled, and a DELETE needs its range.
        assertEquals(Failure.Code.CONFLICT, assertThrows(Failure.class, () -> ops.retryJob(invocation(), delete.id())).code());
        assertEquals(Failure.Code.CONFLICT, assertThrows(Failure.class, () -> ops.cancelJob(invocation(), delete.id())).code());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class, () -> ops.createJob(invocation(),
                new HistoryOperations.JobRequest(storeB, HistoryOperations.JobKind.DELETE, List.of(), null, null, false, null, null))).code());
    }

    @Test
    void partitionsSignalsAndRetentionPreview() {
        var ops = (HistoryOperations) services.get(HistoryOperations.SERVICE);
        var id = new HistoryProvider.SignalId(UUID.randomUUID(), UUID.randomUUID());
        backfill(storeA, id);
        // partitions reports the backend named in the store body.
        var partitions = ops.partitions(invocation(), storeA);
        assertEquals("PLAIN", partitions.backend());
        // Filtered to this test's signal id, so rows other tests put in storeA do not change the
        // count of 4 or the first timestamp T0.
        var summary = ops.signals(invocation(), storeA, List.of(id.signalId()), null, 10).signals().getFirst();
        assertEquals(4L, summary.rows());
        assertEquals(T0, summary.first());
        // The estimate may include rows from other tests in storeA, so only a lower bound is
        // asserted.
        var preview = ops.previewRetention(invocation(), storeA, Duration.ofDays(1), null);
        assertTrue(preview.dropRowsEstimate() >= 4, "old rows fall out of a one-day retention");
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> ops.signals(invocation(), storeA, List.of(), "not-a-cursor", 10)).code());
    }

    /**
     * The query service is registered under QUERY_KEY and cast to the analysis contract, which
     * also carries open, admit and close.
     */
    HistoryAnalysisProvider router() {
        return (HistoryAnalysisProvider) services.get(HistorianModule.QUERY_KEY.id());
    }

    /**
     * Opens its own session, admits the four fixed points and closes it; the admit counts are not
     * checked here.
     */
    void backfill(UUID store, HistoryProvider.SignalId id) {
        UUID session = router().open(invocation(), destination(store));
        router().admit(invocation(), session, points(id));
        router().close(session);
    }

    /**
     * Returns FLOAT64 values 10, 20, 30 and 40 in unit "C" with GOOD quality, one minute apart
     * from T0. Identical points on each call make a repeated admit count them all as duplicates.
     */
    static List<HistoryProvider.Point> points(HistoryProvider.SignalId id) {
        List<HistoryProvider.Point> points = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            points.add(HistoryRequests.backfillPoint(id.providerId(), id.signalId(), TypedValue.Kind.FLOAT64, "C",
                    new TypedValue(TypedValue.Kind.FLOAT64, 10.0 * (i + 1)), Quality.Severity.GOOD, T0.plusSeconds(60L * i)));
        }
        return points;
    }

    /**
     * Creates the job, waits until its state is terminal, then re-reads it and fails with the
     * job's error text unless it SUCCEEDED.
     */
    static HistoryOperations.Job run(HistoryOperations ops, HistoryOperations.JobRequest request) throws InterruptedException {
        var job = ops.createJob(invocation(), request);
        await(() -> ops.job(invocation(), job.id()).orElseThrow().state().terminal());
        var done = ops.job(invocation(), job.id()).orElseThrow();
        assertEquals(HistoryOperations.JobState.SUCCEEDED, done.state(), done.error());
        return done;
    }

    HistoryDirectory directory() {
        return (HistoryDirectory) services.get(HistoryDirectory.SERVICE);
    }

    HistoryProvider.Provider destination(UUID store) {
        var head = stores.get(store);
        return new HistoryProvider.Provider(store, head.revision(), head.content().bodyJson());
    }

    /**
     * Revision number 1, with a digest over the id and body, so a changed body for the same id
     * yields a different revision digest.
     */
    static ResourceRevision revision(UUID id, NamespacedId type, String body) {
        return new ResourceRevision(new ResourceWrite(id, type, 1, null, null, body),
                HistoryConfig.sha256(id + body), ACTOR, Instant.now(), Set.of(), true, false);
    }

    /**
     * A deadline 60 s ahead and a supplier that always answers false; each call gets a new random
     * id.
     */
    static Invocation invocation() {
        return new Invocation(ACTOR, UUID.randomUUID(), Instant.now().plusSeconds(60), () -> false);
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, then asserts once more so that a timeout fails
     * the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** The part of the kernel's module context that the historian calls. */
    final class Context implements ModuleContext {
        public String moduleId() { return "com.rennerio.scadaops.historian"; }
        /**
         * Hands the resource back without keeping it.
         */
        public <T extends AutoCloseable> T own(T resource) { return resource; }
        public <T> void register(ServiceKey<T> key, T service) { services.put(key.id(), service); }
        public void register(ExtensionDescriptor descriptor) { }
        public void register(ResourceType type) { services.put(type.typeId(), type); }
        /**
         * Every require fails with NOT_FOUND; the module gets its signal provider only through
         * find.
         */
        public <T> ServiceHandle<T> require(ServiceKey<T> key) { throw new Failure(Failure.Code.NOT_FOUND, "none"); }
        public ManagedExecution execution() { return null; }
        /**
         * Keeps the last watcher per type id, which tests then drive directly with snapshot.
         */
        public void watch(NamespacedId typeId, ResourceWatcher watcher) { watchers.put(typeId, watcher); }
        public Invocation invocation(Duration timeout) {
            return new Invocation(ACTOR, UUID.randomUUID(), Instant.now().plus(timeout), () -> false);
        }
        @SuppressWarnings("unchecked")
        public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
            // Answers only for the SignalProvider contract, and only once a test has set signals;
            // otherwise the module sees no provider.
            if (contract != SignalProvider.class || signals == null) return Optional.empty();
            ServiceHandle<T> handle = new ServiceHandle<>() {
                // Reads the field on each call, so the handle reaches whichever provider is
                // current at that moment.
                public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                    return operation.apply((T) signals);
                }
            };
            return Optional.of(handle);
        }
    }
}
