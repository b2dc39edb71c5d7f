/*
 * Queues, runs and reports long history jobs for each configured store: retention, compression,
 * deletion, export, import and copy. It also answers reads over partitions, signals, job lists and
 * archive files. Requests come in through the HistoryOperations methods, which validate them,
 * insert a QUEUED entry into that store's own ledger and wake the scheduler thread. The scheduler
 * scans every store at the poll interval and keeps at most one live worker per store. Each worker
 * takes the ledger's next entry, marks it started, dispatches it by kind and records its terminal
 * state. The volatile stopping flag ends scans, drains and running jobs alike.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.history.HistoryOperations;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipException;

/// The started face of {@link HistoryOperations}. Every configured store owns a
/// [HistoryJobLedger job ledger] of its own, kept in the store's database, and a worker drains it.
///
/// - **RETENTION**, **COMPRESS** and **DELETE** run through [HistoryMaintenanceJobs].
/// - **EXPORT**, **IMPORT** and **COPY** run through [HistoryTransferJobs]; archives live in the
///   service's local archive directory.
///
/// A stopping service leaves running work *running* in the ledger for the next start to pick up.
final class HistoryOperationsService implements HistoryOperations, AutoCloseable {

    /// The service key peers bind the live service by; it requires history read access.
    static final ServiceKey<HistoryOperations> KEY =
            new ServiceKey<>(HistoryOperations.SERVICE, HistoryOperations.class, HistoryProvider.READ);

    private static final System.Logger LOG = System.getLogger(HistoryOperationsService.class.getName());
    /**
     * The bound given to every ledger and storage transaction in this class, including the start
     * and finish writes; the job's own work in execute is not wrapped in one of these
     * transactions.
     */
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(30);
    /// The most signals a request may name.
    private static final int MAX_JOB_SIGNALS = 1000;

    /// One configured store, as the history service enumerated it.
    record Store(UUID id, String name, PostgresHistoryProvider provider) {}

    /// The configured stores; supplied by [HistoryPipeline] in production.
    @FunctionalInterface
    interface Stores {
        List<Store> stores();
    }

    /// Service knobs; `afterStep` runs after each step of a job.
    record Options(int deleteBatch, int page, int admitBatch, Duration poll, Consumer<UUID> afterStep) {
        /**
         * Delete batches of 10,000 rows, pages and admit batches of 2,000, a 30-second poll and an
         * afterStep hook that does nothing.
         */
        static Options defaults() {
            return new Options(10_000, 2_000, 2_000, Duration.ofSeconds(30), job -> {});
        }
    }

    /**
     * Queried afresh on every scan and lookup, so the service holds no copy of the store list
     * between calls.
     */
    private final Stores stores;
    private final HistoryArchive archive;
    private final Clock clock;
    private final Options options;
    private final HistoryMaintenanceJobs maintenance;
    private final HistoryTransferJobs transfer;
    /// One worker thread per store with queued work, keyed by store id.
    private final Map<UUID, Thread> workers = new ConcurrentHashMap<>();
    /**
     * Monitor the scheduler sleeps on between scans; createJob and retryJob notify it so new work
     * need not wait out the poll.
     */
    private final Object wake = new Object();
    /**
     * Volatile because close and start write it on a caller's thread, while the scheduler, the
     * workers and each HistoryJobRun (through its supplier) read it.
     */
    private volatile boolean stopping;
    private Thread scheduler;

    /**
     * The single HistoryArchive serves both the transfer jobs and the archive endpoints; transfer
     * gets storeOrNull so a COPY can resolve its target store when it runs.
     */
    HistoryOperationsService(Stores stores, Path archives, Supplier<Invocation> invocation, Clock clock,
            Options options) {
        this.stores = stores;
        archive = new HistoryArchive(archives);
        this.clock = clock;
        this.options = options;
        maintenance = new HistoryMaintenanceJobs(options.deleteBatch());
        transfer = new HistoryTransferJobs(options.page(), options.admitBatch(), archive, invocation,
                this::storeOrNull);
    }

    /// The module's wiring: the pipeline's stores, an `archives` directory under the data directory, and
    /// a two-minute invocation from the module context for the jobs.
    static HistoryOperationsService of(ModuleContext context, HistoryPipeline pipeline,
            HistorianModule.Environment environment) {
        return new HistoryOperationsService(pipeline::operationStores,
                environment.dataDirectory().resolve("archives"),
                () -> context.invocation(Duration.ofMinutes(2)), environment.clock(), Options.defaults());
    }

    /// Starts the scheduler thread that hands queued work to the per-store workers.
    void start() {
        // Reset so a service that was closed schedules again after a new start.
        stopping = false;
        scheduler = new Thread(this::schedule, "scadaops-history-jobs");
        // Daemon threads do not keep the JVM alive; close is what actually waits for them.
        scheduler.setDaemon(true);
        scheduler.start();
    }

    /// Stops the scheduler and waits for every worker. A running job stays *running* in its ledger
    /// for the next start to resume.
    @Override
    public void close() {
        // Set before the interrupt so the interrupted wait in schedule sees it and returns, and so
        // drains stop taking entries while running jobs see it through their HistoryJobRun.
        stopping = true;
        Thread thread = scheduler;
        if (thread != null) {
            thread.interrupt();
        }
        // The scheduler is joined first so it can start no new worker while the worker map is
        // walked; each join waits at most 30 seconds.
        join(thread);
        for (Thread worker : workers.values()) {
            join(worker);
        }
    }

    /**
     * Skips null and the calling thread, since joining itself would only sit out the timeout. On
     * interrupt the flag is restored, so every later join in close throws at once and close stops
     * waiting.
     */
    private static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(Duration.ofSeconds(30));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /// Scans for queued work at the poll interval; a created or retried job wakes the scan
    /// immediately. A store whose ledger names no runnable job gets no thread.
    private void schedule() {
        while (!stopping) {
            try {
                // A RuntimeException from one store aborts the rest of this scan; it is logged and
                // the next scan starts over with every store.
                for (Store store : stores.stores()) {
                    startWorker(store);
                }
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "History job scheduling failed", failure);
            }
            synchronized (wake) {
                try {
                    // Without a notify the wait ends after the poll interval, 30,000 ms by
                    // default; an early return just causes an extra scan.
                    wake.wait(options.poll().toMillis());
                } catch (InterruptedException interrupted) {
                    // An interrupt while not stopping simply leads into the next scan.
                    if (stopping) {
                        return;
                    }
                }
            }
        }
    }

    /// Wakes the scheduler so it scans for new work at once.
    private void wakeScheduler() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    private void startWorker(Store store) {
        // A store whose backend is not known yet gets no worker.
        if (stopping || store.provider().backend().isEmpty()) {
            return;
        }
        Thread current = workers.get(store.id());
        // At most one live worker per store, so a store's jobs run one at a time; a finished
        // thread's map entry stays and is replaced here.
        if (current != null && current.isAlive()) {
            return;
        }
        // The ledger is peeked first so an idle store gets no thread; the worker asks again for
        // its own next entry.
        Optional<HistoryJobLedger.Entry> next = next(store);
        if (next.isEmpty()) {
            return;
        }
        Thread worker = new Thread(() -> drain(store), "scadaops-history-job-" + store.name());
        worker.setDaemon(true);
        // Registered before it starts, so close will find and join it.
        workers.put(store.id(), worker);
        worker.start();
    }

    /// Runs a store's queue to empty.
    void drain(Store store) {
        while (!stopping) {
            Optional<HistoryJobLedger.Entry> entry = next(store);
            if (entry.isEmpty()) {
                return;
            }
            try {
                // false means stopping or an unrecorded outcome; the drain ends without reading
                // further entries.
                if (!run(store, entry.get())) {
                    return;
                }
            } catch (Failure failure) {
                // The ledger itself is unreachable; the scheduler spawns a fresh worker at the next
                // scan that finds queued work.
                LOG.log(System.Logger.Level.WARNING,
                        "History job ledger of " + store.name() + " failed", failure);
                return;
            }
        }
    }

    /// Drains every store's queue on the calling thread.
    void runPending() {
        // Stores are drained one after another in list order; this path does not check whether a
        // worker thread is already draining the same store.
        for (Store store : stores.stores()) {
            drain(store);
        }
    }

    /**
     * A Failure reading the ledger is logged at DEBUG and reported as no work, so an unreadable
     * ledger looks idle to the scheduler and to drain.
     */
    private Optional<HistoryJobLedger.Entry> next(Store store) {
        try {
            return MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                    c -> ledger(store).next(c));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.DEBUG,
                    "History job ledger of " + store.name() + " unreadable", failure);
            return Optional.empty();
        }
    }

    /// Runs one job. `true` lets the drain continue to the next job; `false` ends the drain — the
    /// service is stopping or the outcome could not be recorded.
    private boolean run(Store store, HistoryJobLedger.Entry entry) {
        HistoryJobLedger ledger = ledger(store);
        UUID id = entry.job().id();
        // Start commits in its own transaction before any work, so the ledger shows the job
        // running while it executes; a Failure here propagates to drain's catch.
        boolean started = MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                c -> ledger.start(c, id, clock.instant()));
        if (!started) {
            // The ledger refused to start it; move on to the next job.
            return true;
        }
        // The run sees the stopping flag through a supplier; its result field holds whatever it
        // accumulated, which is recorded when the job fails.
        HistoryJobRun run = new HistoryJobRun(store, entry, clock, () -> stopping, options.afterStep());
        try {
            HistoryOperations.JobResult result = execute(run);
            return finish(store, id, HistoryOperations.JobState.SUCCEEDED, result, null);
        } catch (HistoryJobRun.Stopped stopped) {
            // Interrupted by the stop: leave it running for the next start to resume.
            return false;
        } catch (HistoryJobRun.Canceled canceled) {
            // No outcome is written on this path; the drain continues with the next entry.
            return true;
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "History job " + id + " failed: " + failure.code(), failure);
            // The Failure's message becomes the recorded error, kept alongside the partial result.
            return finish(store, id, HistoryOperations.JobState.FAILED, run.result,
                    failure.getMessage());
        } catch (IOException | RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "History job " + id + " failed", failure);
            // Only the exception type is recorded as the outcome.
            return finish(store, id, HistoryOperations.JobState.FAILED, run.result,
                    "History job failed: " + failure.getClass().getSimpleName());
        }
    }

    private HistoryOperations.JobResult execute(HistoryJobRun run) throws IOException {
        // Decided per job from the store's current backend kind.
        boolean timescale = timescale(run.store);
        // Exhaustive switch with no default, so a new JobKind constant must be handled here before
        // it compiles.
        return switch (run.job.kind()) {
            case RETENTION -> maintenance.retention(run, timescale);
            case COMPRESS -> maintenance.compress(run);
            case DELETE -> maintenance.delete(run, timescale);
            case EXPORT -> transfer.export(run);
            case IMPORT -> transfer.importArchive(run);
            case COPY -> transfer.copy(run);
        };
    }

    /// Records a terminal outcome; `false` when the ledger write itself failed.
    private boolean finish(Store store, UUID id, HistoryOperations.JobState state,
            HistoryOperations.JobResult result, String error) {
        try {
            // If this write fails, the job keeps whatever state start left, and false ends the
            // drain.
            MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                    c -> ledger(store).finish(c, id, state, result, error, clock.instant()));
            LOG.log(System.Logger.Level.INFO, "History job " + id + " on " + store.name() + " " + state);
            return true;
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "History job " + id + " outcome not recorded", failure);
            return false;
        }
    }

    // --- HistoryOperations -------------------------------------------------

    @Override
    public Partitions partitions(Invocation invocation, UUID storeId) {
        // Every public operation checks the invocation against the clock before touching any
        // store.
        invocation.check(clock);
        // Throws NOT_FOUND for an unknown store and UNAVAILABLE for one whose backend is not known
        // yet.
        Store store = reachable(storeId);
        HistoryStorageInfo info = new HistoryStorageInfo(store.provider(), timescale(store));
        return MaintenanceSql.transaction(store.provider(), READ_TIMEOUT, info::partitions);
    }

    @Override
    public RetentionPreview previewRetention(Invocation invocation, UUID storeId, Duration retention,
            Duration rollupRetention) {
        invocation.check(clock);
        Store store = reachable(storeId);
        PostgresHistoryProvider.Storage storage = store.provider().settings().storage();
        // A null argument falls back to the store's configured value; passing only a 7-day
        // retention previews 7 days of raw data with the configured rollup retention.
        Duration raw = retention != null ? retention : storage.retention();
        Duration rollup = rollupRetention != null ? rollupRetention : storage.rollupRetention();
        HistoryStorageInfo info = new HistoryStorageInfo(store.provider(), timescale(store));
        return MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                c -> info.previewRetention(c, clock.instant(), raw, rollup));
    }

    @Override
    public SignalPage signals(Invocation invocation, UUID storeId, List<UUID> signals, String cursor,
            int limit) {
        invocation.check(clock);
        Store store = reachable(storeId);
        // Zero or negative becomes 100 and anything above 500 is capped: 0 gives 100, 42 stays 42,
        // 800 gives 500.
        int size = limit <= 0 ? 100 : Math.min(limit, 500);
        // A null list means no filter; the copy isolates the query from later changes to the
        // caller's list.
        List<UUID> filter = signals == null ? List.of() : List.copyOf(signals);
        if (filter.size() > MAX_JOB_SIGNALS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_JOB_SIGNALS + " signals");
        }
        HistoryStorageInfo info = new HistoryStorageInfo(store.provider(), timescale(store));
        return MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                c -> info.signals(c, filter, cursor, size));
    }

    @Override
    public Job createJob(Invocation invocation, JobRequest request) {
        invocation.check(clock);
        Store store = reachable(request.storeId());
        validate(store, request);
        // A random id, QUEUED state, zero progress and an empty result, stamped with the actor and
        // the current instant; start and finish times stay null.
        Job job = new Job(UUID.randomUUID(), store.id(), request.kind(), JobState.QUEUED, request.dryRun(),
                request, new Progress(0L, null), JobResult.EMPTY, null, invocation.actorId(), clock.instant(),
                null, null);
        // The insert commits before the scheduler is woken, so the scan it triggers can see the
        // new entry.
        MaintenanceSql.transaction(store.provider(), READ_TIMEOUT, c -> {
            ledger(store).insert(c, job);
            return null;
        });
        wakeScheduler();
        return job;
    }

    /// The request shapes, checked before anything is queued. Only DELETE accepts a dry run. IMPORT
    /// resolves the archive file up front.
    private void validate(Store store, JobRequest request) {
        // All checks run before any ledger write, so a rejected request leaves nothing queued.
        if (request.signals().size() > MAX_JOB_SIGNALS) {
            throw invalid("A job names at most " + MAX_JOB_SIGNALS + " signals");
        }
        // Equal bounds are rejected as well; the check is skipped when either bound is null, which
        // only DELETE forbids below.
        if (request.from() != null && request.to() != null && !request.from().isBefore(request.to())) {
            throw invalid("from must be before to");
        }
        if (request.dryRun() && request.kind() != JobKind.DELETE) {
            throw invalid("Only DELETE jobs have a dry run");
        }
        switch (request.kind()) {
            case COMPRESS -> {
                // Needs both a TimescaleDB backend and a configured compressAfter setting.
                if (!timescale(store) || store.provider().settings().storage().compressAfter() == null) {
                    throw new Failure(Failure.Code.UNSUPPORTED, "Compression needs a TimescaleDB store with compression");
                }
            }
            case DELETE -> {
                if (request.from() == null || request.to() == null) {
                    throw invalid("A DELETE job needs from and to");
                }
            }
            // The resolved path is discarded; only a failure to resolve it matters at this point.
            case IMPORT -> archiveFile(request.archive());
            case COPY -> {
                // The target must differ from the source store and must be reachable now, or
                // reachable throws.
                if (request.targetStoreId() == null || request.targetStoreId().equals(store.id())) {
                    throw invalid("A COPY job needs another store as targetStoreId");
                }
                reachable(request.targetStoreId());
            }
            default -> { }
        }
    }

    /// The resolved path of an archive name; an I/O failure becomes an unavailable failure.
    private Path archiveFile(String name) {
        try {
            // Only IOException is translated; other exceptions from the archive pass through
            // unchanged.
            return archive.file(name);
        } catch (IOException failure) {
            throw unavailable(failure);
        }
    }

    @Override
    public List<Job> jobs(Invocation invocation, UUID storeId, int limit) {
        invocation.check(clock);
        int size = limit <= 0 ? 100 : Math.min(limit, 500);
        // With no store id, stores that are not reached yet are skipped silently; a named store
        // must be reachable or the call fails.
        List<Store> selected = storeId == null ? stores.stores() : List.of(reachable(storeId));
        List<Job> out = new ArrayList<>();
        for (Store store : selected) {
            if (!readable(store)) {
                continue;
            }
            out.addAll(MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                    c -> ledger(store).newest(c, size).stream().map(HistoryJobLedger.Entry::job).toList()));
        }
        // Newest first, ties broken by id. Each store contributes up to size entries, so two
        // stores with limit 10 gather up to 20 and the 10 newest are returned.
        out.sort(Comparator.comparing(Job::createdAt).reversed().thenComparing(Job::id));
        return out.size() > size ? List.copyOf(out.subList(0, size)) : List.copyOf(out);
    }

    @Override
    public Optional<Job> job(Invocation invocation, UUID jobId) {
        invocation.check(clock);
        return locate(jobId).map(found -> found.job);
    }

    @Override
    public Job cancelJob(Invocation invocation, UUID jobId) {
        invocation.check(clock);
        // The job's store is not passed in, so it is found by searching every readable store's
        // ledger.
        Located found = locate(jobId).orElseThrow(HistoryOperationsService::noSuchJob);
        boolean canceled = MaintenanceSql.transaction(found.store.provider(), READ_TIMEOUT,
                c -> ledger(found.store).cancel(c, jobId, clock.instant()));
        // A false result from the ledger means the job had already reached an end state, reported
        // as CONFLICT.
        if (!canceled) {
            throw new Failure(Failure.Code.CONFLICT, "The history job already ended");
        }
        // Read again after the cancel commits, so the caller sees the updated entry.
        return reread(found.store, jobId);
    }

    @Override
    public Job retryJob(Invocation invocation, UUID jobId) {
        invocation.check(clock);
        Located found = locate(jobId).orElseThrow(HistoryOperationsService::noSuchJob);
        // The ledger decides eligibility; false is reported as CONFLICT.
        boolean queued = MaintenanceSql.transaction(found.store.provider(), READ_TIMEOUT,
                c -> ledger(found.store).retry(c, jobId));
        if (!queued) {
            throw new Failure(Failure.Code.CONFLICT, "Only a FAILED history job is retried");
        }
        wakeScheduler();
        return reread(found.store, jobId);
    }

    @Override
    public List<Job> completions(Invocation invocation, int limit) {
        invocation.check(clock);
        // The default here is 50, not 100 as in jobs.
        int size = limit <= 0 ? 50 : Math.min(limit, 500);
        List<Job> out = new ArrayList<>();
        for (Store store : stores.stores()) {
            if (!readable(store)) {
                continue;
            }
            out.addAll(MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                    c -> ledger(store).unreported(c, size).stream().map(HistoryJobLedger.Entry::job).toList()));
        }
        // Oldest finish first; a job without a finish time sorts last.
        out.sort(Comparator.comparing(Job::finishedAt, Comparator.nullsLast(Comparator.naturalOrder())));
        return out.size() > size ? List.copyOf(out.subList(0, size)) : List.copyOf(out);
    }

    @Override
    public void completionReported(Invocation invocation, UUID jobId) {
        invocation.check(clock);
        Located found = locate(jobId).orElseThrow(HistoryOperationsService::noSuchJob);
        MaintenanceSql.transaction(found.store.provider(), READ_TIMEOUT,
                c -> { ledger(found.store).reported(c, jobId); return null; });
    }

    // --- Job lookup and archive files --------------------------------------

    private record Located(Store store, Job job) {}

    /**
     * Linear search with one transaction per readable store, stopping at the first store whose
     * ledger has the id.
     */
    private Optional<Located> locate(UUID jobId) {
        for (Store store : stores.stores()) {
            if (!readable(store)) {
                continue;
            }
            Optional<HistoryJobLedger.Entry> entry = MaintenanceSql.transaction(store.provider(),
                    READ_TIMEOUT, c -> ledger(store).find(c, jobId));
            if (entry.isPresent()) {
                return Optional.of(new Located(store, entry.get().job()));
            }
        }
        return Optional.empty();
    }

    /**
     * Fails with NOT_FOUND if the entry is gone by the time it is read back.
     */
    private Job reread(Store store, UUID jobId) {
        return MaintenanceSql.transaction(store.provider(), READ_TIMEOUT,
                c -> ledger(store).find(c, jobId)).orElseThrow(HistoryOperationsService::noSuchJob).job();
    }

    @Override
    public List<Archive> archives(Invocation invocation) {
        invocation.check(clock);
        try {
            return archive.list();
        } catch (IOException failure) {
            throw unavailable(failure);
        }
    }

    @Override
    public InputStream openArchive(Invocation invocation, String name) {
        invocation.check(clock);
        try {
            // The caller receives an open stream and owns closing it.
            return Files.newInputStream(archive.file(name));
        } catch (IOException failure) {
            throw unavailable(failure);
        }
    }

    @Override
    public Archive storeArchive(Invocation invocation, InputStream gzip) {
        invocation.check(clock);
        try {
            // The stored archive is stamped with the service clock's current instant.
            return archive.store(gzip, clock.instant());
        } catch (EOFException | ZipException unreadable) {
            // Cut off mid-stream or not gzip at all — either way, not a usable archive.
            throw invalid("The upload is not a readable gzip archive");
        } catch (IOException failure) {
            throw unavailable(failure);
        }
    }

    // --- Store resolution --------------------------------------------------

    private Store storeOrNull(UUID id) {
        // Linear search over the current list; null when the id is not configured.
        for (Store store : stores.stores()) {
            if (store.id().equals(id)) {
                return store;
            }
        }
        return null;
    }

    private Store reachable(UUID id) {
        Store store = storeOrNull(id);
        if (store == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "History store not configured");
        }
        // Configured but its backend kind is not known yet.
        if (store.provider().backend().isEmpty()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "History store not reached yet");
        }
        return store;
    }

    private static boolean readable(Store store) {
        // The same condition as reachable's second check, but without throwing, for loops that
        // skip such stores.
        return store.provider().backend().isPresent();
    }

    private static boolean timescale(Store store) {
        // Only a backend kind equal to "TIMESCALE" counts; an empty backend or any other kind
        // gives false.
        return store.provider().backend()
                .map(kind -> "TIMESCALE".equals(kind))
                .orElse(false);
    }

    private static HistoryJobLedger ledger(Store store) {
        // Built anew for each use from the store's schema and id; the service keeps no ledger
        // instances.
        return new HistoryJobLedger(store.provider().schema(), store.id());
    }

    private static Failure noSuchJob() {
        return new Failure(Failure.Code.NOT_FOUND, "No such history job");
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    private static Failure unavailable(IOException failure) {
        // The cause is logged here; the returned failure carries only a generic message.
        LOG.log(System.Logger.Level.WARNING, "History archive I/O failed", failure);
        // Callers receive only this generic message; the I/O detail goes only to the log.
        return new Failure(Failure.Code.UNAVAILABLE, "History archive storage failed");
    }
}
