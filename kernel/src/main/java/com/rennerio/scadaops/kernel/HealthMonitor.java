/*
 * Evaluates a fixed set of gateway health checks and caches the result as a Snapshot:
 * configuration database ping, history stores, home-volume free space, module activation and
 * device connections, then runtime and contributed checks. evaluate() runs the checks in turn,
 * reading most sources through within() so a hung source costs at most the timeout. It fills a
 * ServiceHealth.Observed with the raw readings, which stampServices turns into a service-health
 * snapshot. The `last` and `lastServices` maps time transitions: an unchanged state keeps its
 * `since`, a changed one takes the evaluation instant and is logged. start() repeats evaluate on a
 * virtual thread, snapshot() and services() evaluate on demand when nothing is cached yet, and
 * close() interrupts the loop.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.health.ServiceHealthContributor;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Runs the health checks periodically and keeps the latest result. Each check source
 * is read under a timeout, and a failing check does not stop the others.
 */
public final class HealthMonitor implements AutoCloseable {

    /**
     * evaluate picks the overall status with compareTo, so the declaration order is the severity
     * order and reordering the constants changes which status wins.
     */
    public enum Status { OK, WARNING, ERROR }

    private static final System.Logger LOG = System.getLogger(HealthMonitor.class.getName());
    /**
     * The pause runs after each evaluation ends, so the real period is ten seconds plus however
     * long the evaluation took.
     */
    public static final Duration INTERVAL = Duration.ofSeconds(10);
    /** How long to wait for a check's source to answer; a wedged query must not stall the set. */
    static final Duration DATABASE_TIMEOUT = Duration.ofSeconds(5);
    /**
     * One gibibyte, 1,073,741,824 bytes; used for the default disk thresholds and to print free
     * space.
     */
    static final long GIB = 1024L * 1024 * 1024;

    /** A health check result. {@code since} records when the check entered its current state. */
    public record Check(String id, Status status, String subject, String message,
                        Instant since, String runbook, List<UUID> resourceIds) {
        /**
         * List.copyOf makes the list unmodifiable and throws on a null list or a null element, so
         * every Check carries a non-null resource list.
         */
        public Check { resourceIds = List.copyOf(resourceIds); }

        /**
         * Copies the check with only the transition time replaced; evaluate uses it either to
         * carry the previous time forward or to stamp the current instant.
         */
        Check since(Instant at) {
            return new Check(id, status, subject, message, at, runbook, resourceIds);
        }
    }

    /** A point-in-time evaluation with its overall status. */
    public record Snapshot(Instant checkedAt, Status status, List<Check> checks) {
        /**
         * The same defensive copy as in Check, so a published snapshot cannot change under a
         * reader.
         */
        public Snapshot { checks = List.copyOf(checks); }
    }

    /** Where the checks read their data from. */
    interface Sources {
        /** Cheap round trip on the configuration database; throws if unreachable. */
        void pingConfiguration() throws Exception;

        /** Health surface of every registered historian store. */
        List<WebBackend.HistoryStore> historyStores();

        /** Runtime state. */
        WebBackend.SystemStatus status();

        /** Configured connections with their lifecycle health. */
        List<WebBackend.ConnectionSummary> connections();

        /** {@code {usableBytes, totalBytes}} of the volume holding the home. */
        long[] disk() throws IOException;

        /** True on a standby node of a redundancy pair; default false. */
        default boolean standby() { return false; }

        /** Configuration-database connection-pool usage; null when no pooled source is wired. */
        default ServiceHealth.Usage databasePool() { return null; }

        /** Per-lane execution load. */
        default Map<String, ServiceHealth.Usage> lanes() { return Map.of(); }

        /**
         * The worker pool's current load: active against configured threads, plus
         * queued jobs. Null when no worker pool is wired.
         */
        default ServiceHealth.Usage workers() { return null; }

        /** The modules contributing service health; empty when none is wired. */
        default List<ContributedHealth.Source> contributors() { return List.of(); }

        /** The configured evaluation thresholds, read at each evaluation. */
        default HealthSettings healthSettings() { return HealthSettings.DEFAULT; }
    }

    private final Sources sources;
    /**
     * A supplier rather than a value so the thresholds are fetched again at every evaluation;
     * through of() this re-reads the configuration each time.
     */
    private final Supplier<DiskThresholds> disk;
    private final Clock clock;
    /**
     * The bound within() applies to each source read.
     */
    private final Duration timeout;
    /** Additional checks contributed by the runtime. */
    private volatile Supplier<List<Check>> extra = List::of;
    /** Checks contributed after startup. */
    private final List<Supplier<Check>> contributed = new CopyOnWriteArrayList<>();
    /**
     * Volatile so latest() and snapshot() can read it without taking the lock held by evaluate.
     */
    private volatile Snapshot snapshot;
    /**
     * Only start() and close() touch it, and both are synchronized.
     */
    private Thread thread;
    /** Open stream count probe; -1 until one is wired. */
    private volatile java.util.function.IntSupplier streams = () -> -1;

    /** Per-service state at the last evaluation, to detect changes worth logging. */
    private final Map<String, ServiceHealth.Service> lastServices = new LinkedHashMap<>();
    /** Evaluates module-contributed service health under a timeout. */
    private final ContributedHealth contributions = new ContributedHealth(ContributedHealth.TIMEOUT);
    /** Last service-health evaluation. */
    private volatile ServiceHealth.Snapshot services;
    /** Configured thresholds, refreshed each evaluation. */
    private volatile HealthSettings settings = HealthSettings.DEFAULT;
    /** Previous check per id, to time transitions. */
    private final Map<String, Check> last = new LinkedHashMap<>();

    /**
     * Wraps fixed thresholds in a supplier that returns the same value at every evaluation.
     */
    HealthMonitor(Sources sources, DiskThresholds disk, Clock clock, Duration timeout) {
        this(sources, () -> disk, clock, timeout);
    }

    HealthMonitor(Sources sources, Supplier<DiskThresholds> disk, Clock clock, Duration timeout) {
        this.sources = sources;
        this.disk = disk;
        this.clock = clock;
        this.timeout = timeout;
    }

    /**
     * Bound to the live backend and host. Each source read runs under a fresh host
     * invocation.
     */
    static HealthMonitor of(WebBackend backend, GatewayService service) {
        // Each source method below asks the backend again on every call, so every evaluation reads
        // live state.
        Path home = service.files().home;
        javax.sql.DataSource database = service.database();
        // A fresh 30-second host invocation is created for every status read, not shared between
        // reads.
        Supplier<Invocation> serviceRead = () -> backend.hostInvocation(
                WebBackend.SERVICE_READ, Duration.ofSeconds(30));
        HealthMonitor.Sources sources = new HealthMonitor.Sources() {
            @Override public void pingConfiguration() throws Exception {
                // try-with-resources closes the statement and the connection even when the query
                // fails or times out.
                try (var c = database.getConnection(); var s = c.createStatement()) {
                    // Bounded so a stuck database fails the check instead of hanging it.
                    s.setQueryTimeout((int) DATABASE_TIMEOUT.toSeconds());
                    s.execute("SELECT 1");
                }
            }
            @Override public List<WebBackend.HistoryStore> historyStores() {
                // Each call builds its own invocation scoped to HistoryProvider.READ.
                return backend.historyStatus(
                        backend.hostInvocation(HistoryProvider.READ, Duration.ofSeconds(30)));
            }
            @Override public WebBackend.SystemStatus status() {
                return backend.status(serviceRead.get());
            }
            @Override public List<WebBackend.ConnectionSummary> connections() {
                // The workspace is closed only after the connection list has been built from it.
                try (WebBackend.Workspace workspace = backend.workspace()) {
                    return backend.connections(backend.hostInvocation(
                            ConnectorProvider.READ, Duration.ofSeconds(30)), workspace);
                }
            }
            @Override public boolean standby() {
                // A node counts as standby only when redundancy is configured and its role is not
                // ACTIVE; no redundancy means false.
                return backend.redundancy().map(r -> r.node().role()
                        != RedundancyNode.Role.ACTIVE).orElse(false);
            }
            @Override public long[] disk() throws IOException {
                // The FileStore of the volume holding the home; usable space is what this JVM can
                // write, total is the volume's size.
                FileStore store = Files.getFileStore(home);
                return new long[] { store.getUsableSpace(), store.getTotalSpace() };
            }
            @Override public ServiceHealth.Usage databasePool() {
                // Reports connections in use as well as callers waiting for one.
                if (database instanceof RuntimeDatabase pooled) {
                    RuntimeDatabase.Usage usage = pooled.usage();
                    // For example, 3 connections in use out of 10 with 2 waiting gives "3 of 10 in
                    // use, 2 caller(s) waiting".
                    return new ServiceHealth.Usage(usage.inUse(), usage.size(),
                            usage.inUse() + " of " + usage.size() + " in use, "
                                    + usage.waiting() + " caller(s) waiting");
                }
                return null;
            }
            @Override public Map<String, ServiceHealth.Usage> lanes() {
                return ServiceHealth.lanes(backend.coordinator().executionLoad());
            }
            @Override public ServiceHealth.Usage workers() {
                WorkerJobs.Load load = service.workerLoad();
                // A pool with no threads is reported as null, the same as when no worker pool is
                // wired.
                if (load.threads() <= 0) {
                    return null;
                }
                // For example, 4 active of 8 threads with 12 queued gives "4 of 8 worker thread(s)
                // busy, 12 job(s) waiting".
                return new ServiceHealth.Usage(load.active(), load.threads(),
                        load.active() + " of " + load.threads() + " worker thread(s) busy, "
                                + load.queued() + " job(s) waiting");
            }
            @Override public List<ContributedHealth.Source> contributors() {
                // Asked at each evaluation, so modules that start or stop are picked up on the
                // next round.
                return contributorsOf(backend);
            }
            @Override public HealthSettings healthSettings() {
                return backend.healthSettings();
            }
        };
        // Called once per evaluation through disk(Observed); any read or validation failure is
        // logged at DEBUG and the defaults apply for that round only.
        Supplier<DiskThresholds> thresholds = () -> {
            try {
                return DiskThresholds.load(home, System.getenv());
            } catch (IOException | RuntimeException ex) {
                // An unreadable configuration falls back to the defaults.
                LOG.log(System.Logger.Level.DEBUG,
                        "Health thresholds unreadable; using defaults", ex);
                return DiskThresholds.DEFAULT;
            }
        };
        // Source reads are bounded by DATABASE_TIMEOUT, five seconds.
        HealthMonitor monitor = new HealthMonitor(sources, thresholds,
                service.clock(), DATABASE_TIMEOUT);
        // Contributed checks run after the built-in and extra checks, in the order registered
        // here; the audit check reads the clock anew each time it is evaluated.
        monitor.contribute(() -> auditChain(service.auditIntegrity(), service.clock().instant()));
        monitor.contribute(() -> backend.auditRetention().health());
        monitor.contribute(() -> service.secrets().health());
        return monitor;
    }

    /** The persistent audit chain as a health check. */
    static Check auditChain(DurableAudit.Integrity integrity, Instant now) {
        String id = "audit.chain";
        String subject = "Audit chain";
        // A record that fails verification makes the check ERROR whatever the cover timing.
        if (integrity.brokenAt() != null) {
            return new Check(id, Status.ERROR, subject,
                    "Record " + integrity.brokenAt() + " does not verify (found "
                            + integrity.brokenFoundAt() + "); audited operations are refused",
                    null, "audit-integrity", List.of());
        }
        Instant last = integrity.lastFullCover();
        // Past the anchor the journal holds only the records after the archived ones.
        String records = integrity.anchor() == 0
                ? integrity.head() + " records"
                : "Records " + (integrity.anchor() + 1) + " to " + integrity.head()
                        + " in the journal (1 to " + integrity.anchor() + " archived)";
        // toHours truncates, so a 90-minute period prints as "1 h".
        String coverage = records + "; the whole chain last verified "
                + (last == null ? "never" : last.truncatedTo(java.time.temporal.ChronoUnit.SECONDS))
                + "; covered about every "
                + integrity.coverPeriod().toHours() + " h, new records on every append";
        // A missed cover (twice the period) is warned, not failed.
        boolean late = last == null || last.plus(integrity.coverPeriod().multipliedBy(2)).isBefore(now);
        return new Check(id, late ? Status.WARNING : Status.OK, subject, coverage,
                null, "audit-integrity", List.of());
    }

    /** The contributing modules, each asked under its own host invocation. */
    static List<ContributedHealth.Source> contributorsOf(WebBackend backend) {
        LiveActivationCoordinator coordinator = backend.coordinator();
        Class<ServiceHealthContributor> contract = ServiceHealthContributor.class;
        List<ContributedHealth.Source> sources = new ArrayList<>();
        // One source per owned ServiceHealthContributor key, labelled with the owning module.
        for (var owned : coordinator.ownedServiceKeys(contract)) {
            // The lambda defers all work until the source is evaluated; each call then makes a new
            // 5-second invocation and calls the module through the coordinator.
            sources.add(new ContributedHealth.Source(owned.owner(), () -> {
                Invocation invocation = backend.hostInvocation(
                        ServiceHealthContributor.CONTRIBUTE, Duration.ofSeconds(5));
                return coordinator.callModule(invocation, owned.key(),
                        c -> c.services(invocation));
            }));
        }
        return sources;
    }

    /** Wires the open-stream probe. */
    public void streams(java.util.function.IntSupplier openStreams) {
        // Null is rejected here, so budgets can always call the probe; until this is set it
        // reports -1.
        streams = java.util.Objects.requireNonNull(openStreams);
    }

    /** Replaces the additional checks source (the runtime-level contributions). */
    public void extra(Supplier<List<Check>> checks) { extra = checks; }

    /** Adds a contributed check. */
    public void contribute(Supplier<Check> check) {
        // A copy-on-write list, so a check added while evaluate iterates is picked up on the next
        // round and does not disturb the current one.
        contributed.add(java.util.Objects.requireNonNull(check));
    }

    /** Adds checks, keeping whatever was already contributed. */
    public synchronized void also(Supplier<List<Check>> checks) {
        // The current supplier is captured now; a later extra() call replaces the whole chain,
        // including what was added here.
        Supplier<List<Check>> previous = extra;
        // For example, also(A) then also(B) yields A's checks followed by B's. If any link throws,
        // the combined supplier throws and evaluate drops every extra check for that round.
        extra = () -> {
            List<Check> all = new ArrayList<>(previous.get());
            all.addAll(checks.get());
            return all;
        };
    }

    /** Starts the background evaluation (idempotent). */
    public synchronized void start() {
        // A second call returns without starting another loop.
        if (thread != null) {
            return;
        }
        thread = Thread.ofVirtual().name("scadaops-health").start(() -> {
            // close() sets the interrupt, and the loop ends either here or in the sleep below.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Only RuntimeException is caught, so one failed evaluation is logged and the
                    // loop keeps running.
                    evaluate();
                } catch (RuntimeException ex) {
                    LOG.log(System.Logger.Level.WARNING, "Health evaluation failed", ex);
                }
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    // Returning here ends the thread; this is the normal way close() stops it.
                    return;
                }
            }
        });
    }

    /** The last evaluated snapshot, or {@code null} before the first evaluation. */
    public Snapshot latest() {
        // Never triggers an evaluation, unlike snapshot().
        return snapshot;
    }

    /** The last snapshot, evaluating now when none exists yet. */
    public Snapshot snapshot() {
        Snapshot current = snapshot;
        // The volatile field is read once into a local. An evaluate started here runs on the
        // caller's thread and waits for the lock if a background evaluation is under way.
        return current != null ? current : evaluate();
    }

    /** The last service-health snapshot, evaluating now when none exists yet. */
    public ServiceHealth.Snapshot services() {
        ServiceHealth.Snapshot current = services;
        if (current != null) {
            return current;
        }
        // evaluate sets `services` as its last step, so the read below returns the new value.
        evaluate();
        return services;
    }

    /** The last service-health snapshot, or {@code null} before the first evaluation. */
    public ServiceHealth.Snapshot latestServices() {
        return services;
    }

    /** The settings read at the last evaluation. */
    public HealthSettings serviceSettings() {
        return settings;
    }

    /** The service health as JSON. */
    public ObjectNode servicesJson() {
        // Arguments are evaluated left to right, so services() may evaluate first, and the
        // settings read afterwards are the ones that evaluation used.
        return ServiceHealth.toJson(services(), settings);
    }

    /**
     * Evaluates every check now, stamps transitions, and caches the snapshot. One
     * misbehaving check cannot abort the others: each is isolated.
     */
    public synchronized Snapshot evaluate() {
        // One instant is taken for the whole evaluation, so every transition stamped in this round
        // shares it.
        Instant now = clock.instant();
        ServiceHealth.Observed observed = new ServiceHealth.Observed();
        // Settings are read before anything else because the contributed service health in budgets
        // is evaluated against them.
        observed.settings = readSettings();
        List<Check> checks = new ArrayList<>();
        // The order the checks are added here is the order they appear in the snapshot.
        checks.add(configurationDatabase(observed));
        checks.add(historyDatabase(observed));
        checks.add(disk(observed));
        checks.add(modules(observed));
        checks.add(devices(observed));
        // The runtime's own checks; the TLS subset also feeds the listener service.
        try {
            List<Check> listener = new ArrayList<>();
            for (Check check : extra.get()) {
                checks.add(check);
                // Checks are selected by id prefix: for example "tls.cert" goes to the listener
                // list, while "tlsx" does not.
                if (check.id().startsWith("tls.")) {
                    listener.add(check);
                }
            }
            // Set only when the whole extra list was read; after a failure the listener field
            // keeps whatever Observed starts with.
            observed.listener = listener;
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Health check contribution failed", ex);
        }
        budgets(observed);
        // Each contributed check is isolated: one that throws is logged and left out, and the rest
        // still run.
        for (Supplier<Check> check : contributed) {
            try {
                checks.add(check.get());
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Health check contribution failed", ex);
            }
        }
        List<Check> stamped = new ArrayList<>();
        Status overall = Status.OK;
        for (Check check : checks) {
            Check previous = last.get(check.id());
            // A state change stamps the moment; an unchanged state keeps it.
            Check current = previous != null && previous.status() == check.status()
                    ? check.since(previous.since()) : check.since(now);
            // A check seen for the first time is logged only when it is not OK; after that any
            // status change is logged, including a return to OK.
            if (previous == null ? check.status() != Status.OK : previous.status() != check.status()) {
                logChange(previous, current);
            }
            // Entries are never removed, so a check that disappears and later returns with the
            // same status keeps its old transition time.
            last.put(check.id(), current);
            stamped.add(current);
            // The worst status; declaration order is severity order.
            if (current.status().compareTo(overall) > 0) {
                overall = current.status();
            }
        }
        // The check snapshot is published before the service snapshot, so a reader may briefly see
        // the new checks with the previous service health.
        snapshot = new Snapshot(now, overall, stamped);
        services = stampServices(observed, now);
        return snapshot;
    }

    /** Refreshes the settings; a read failure keeps the last good ones. */
    private HealthSettings readSettings() {
        try {
            // The field is updated only on success, so after a failure both the field and the
            // return value are the last good settings.
            settings = sources.healthSettings();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.DEBUG, "Health settings unreadable; keeping the last read", ex);
        }
        return settings;
    }

    /**
     * Collects the runtime-owned load: pool, lanes, workers, streams and contributed
     * service health. Each is independently best-effort.
     */
    private void budgets(ServiceHealth.Observed o) {
        // Each read is isolated: a failing one leaves its Observed field as it was and the others
        // still run.
        try { o.databasePool = sources.databasePool(); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.DEBUG, "Database pool usage unavailable", ex); }
        try { o.lanes = sources.lanes(); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.DEBUG, "Execution lane load unavailable", ex); }
        try { o.workers = sources.workers(); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.DEBUG, "Worker load unavailable", ex); }
        try { o.streams = streams.getAsInt(); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.DEBUG, "Stream count unavailable", ex); }
        // Unlike the DEBUG-level reads above, a failure of module service health is logged at
        // WARNING.
        try { o.contributed = contributions.evaluate(sources.contributors(), o.settings); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING, "Module service health unavailable", ex); }
    }

    /**
     * Fixes the service-level times at this evaluation and logs the changes, mirroring
     * the check states: a transition stamps the moment, an unchanged state keeps it.
     */
    private ServiceHealth.Snapshot stampServices(ServiceHealth.Observed o, Instant now) {
        List<ServiceHealth.Service> stamped = new ArrayList<>();
        for (ServiceHealth.Service service : ServiceHealth.services(o)) {
            ServiceHealth.Service previous = lastServices.get(service.id());
            // Same means the service was reported last time with the same state; a new service or
            // a changed state counts as a transition.
            boolean same = previous != null && previous.state() == service.state();
            // A module service carrying its own transition time keeps it; only
            // kernel-tracked transitions stamp the evaluation time.
            ServiceHealth.Service current = service.since(stamp(service, same ? previous.since() : now));
            // A service first seen as READY is not logged; every other first appearance and every
            // later state change is.
            if (!same && (previous != null || service.state() != ServiceHealth.State.READY)) {
                logServiceChange(previous, current);
            }
            lastServices.put(service.id(), current);
            stamped.add(current);
        }
        // Forget every service no longer reported, so the map does not grow.
        lastServices.keySet().removeIf(id -> stamped.stream().noneMatch(s -> s.id().equals(id)));
        List<String> reasons = ServiceHealth.reasons(stamped, o);
        // Service health is healthy exactly when no reasons are reported.
        return new ServiceHealth.Snapshot(now, reasons.isEmpty(), reasons, stamped);
    }

    /** A module-contributed service keeps its own transition time; the kernel's own take the evaluation time. */
    private static Instant stamp(ServiceHealth.Service service, Instant kernel) {
        // The module's own time is used only when the service belongs to a module and carries a
        // non-null since.
        return service.module() != null && service.since() != null ? service.since() : kernel;
    }

    private static void logServiceChange(ServiceHealth.Service previous, ServiceHealth.Service current) {
        // Degraded is an operator's problem while the service stays up: warning, not error.
        System.Logger.Level level = current.state() == ServiceHealth.State.READY
                ? System.Logger.Level.INFO : System.Logger.Level.WARNING;
        // A service with no previous entry is shown as coming from READY, matching the rule that
        // only a non-READY first appearance is logged.
        LOG.log(level, "Service " + current.id() + " "
                + (previous == null ? "READY" : previous.state()) + " -> " + current.state()
                + ": " + current.reason());
    }

    private static void logChange(Check previous, Check current) {
        // The log level follows the new status; the switch covers every constant, so a new Status
        // needs a case here.
        System.Logger.Level level = switch (current.status()) {
            case OK -> System.Logger.Level.INFO;
            case WARNING -> System.Logger.Level.WARNING;
            case ERROR -> System.Logger.Level.ERROR;
        };
        // The runbook is appended only when a runbook is set and the new status is not OK.
        LOG.log(level, "Health check " + current.id() + " "
                + (previous == null ? "OK" : previous.status()) + " -> " + current.status()
                + ": " + current.message()
                + (current.runbook() != null && current.status() != Status.OK
                ? " (runbook " + current.runbook() + ")" : ""));
    }

    /** Runs a check body under the timeout; a hang surfaces as TimeoutException. */
    private <T> T within(Callable<T> call) throws Exception {
        // The call runs on its own virtual thread so the caller can stop waiting after the
        // timeout.
        java.util.concurrent.CompletableFuture<T> future = new java.util.concurrent.CompletableFuture<>();
        Thread.ofVirtual().name("scadaops-health-source").start(() -> {
            try {
                future.complete(call.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException ex) {
            // Unwraps the ExecutionException so callers catch the source's own exception; a cause
            // that is not an Exception stays wrapped.
            throw ex.getCause() instanceof Exception cause ? cause : ex;
        } catch (java.util.concurrent.TimeoutException ex) {
            future.cancel(true);
            // The message gives the bound in seconds, for example 5000 ms becomes "No answer
            // within 5.0 s".
            throw new java.util.concurrent.TimeoutException(
                    "No answer within " + timeout.toMillis() / 1000.0 + " s");
        }
    }

    private Check configurationDatabase(ServiceHealth.Observed o) {
        Check check = configurationDatabase();
        // The check is recorded on the observation so the service-health snapshot sees the same
        // result.
        o.configuration = check;
        return check;
    }

    private Check configurationDatabase() {
        String id = "database.configuration";
        String subject = "Configuration database";
        try {
            // Callable must return a value, so the ping is wrapped to return null.
            within(() -> { sources.pingConfiguration(); return null; });
            return check(id, Status.OK, subject, "Reachable", "database-outage", List.of());
        } catch (java.util.concurrent.TimeoutException ex) {
            // A ping that does not answer in time is ERROR, the same severity as unreachable.
            return check(id, Status.ERROR, subject, ex.getMessage(), "database-outage", List.of());
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so the background loop sees it and stops; an
            // interrupted check is only WARNING.
            Thread.currentThread().interrupt();
            return check(id, Status.WARNING, subject, "Check interrupted", "database-outage", List.of());
        } catch (Exception ex) {
            LOG.log(System.Logger.Level.DEBUG, "Configuration database ping failed", ex);
            return check(id, Status.ERROR, subject, "Unreachable: " + describe(ex),
                    "database-outage", List.of());
        }
    }

    private Check historyDatabase(ServiceHealth.Observed o) {
        String id = "database.history";
        String subject = "History database";
        List<WebBackend.HistoryStore> stores;
        try {
            // o.stores is set only when the read succeeds; on failure the check is WARNING, not
            // ERROR, since the state is unknown.
            stores = within(sources::historyStores);
            o.stores = stores;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return check(id, Status.WARNING, subject, "Status unavailable: " + describe(ex),
                    "database-outage", List.of());
        }
        if (stores.isEmpty()) {
            // No configured store is healthy.
            return check(id, Status.OK, subject, "No history store", "database-outage", List.of());
        }
        List<String> down = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        // The outbox depth is summed over every store, connected or not.
        long outbox = 0;
        for (WebBackend.HistoryStore store : stores) {
            outbox += store.outboxDepth();
            if (!store.connected()) {
                down.add(store.name());
                ids.add(store.id());
            }
        }
        if (down.isEmpty()) {
            return check(id, Status.OK, subject,
                    stores.size() + " store(s) connected; outbox " + outbox,
                    "database-outage", List.of());
        }
        // Any disconnected store makes the check ERROR, and the ids of those stores go into
        // resourceIds.
        return check(id, Status.ERROR, subject,
                "Not connected: " + String.join(", ", down) + "; outbox " + outbox
                        + " sample(s) waiting",
                "database-outage", ids);
    }

    private Check disk(ServiceHealth.Observed o) {
        // The threshold supplier is called exactly once per evaluation.
        Check check = disk(o, disk.get());
        o.diskCheck = check;
        return check;
    }

    private Check disk(ServiceHealth.Observed o, DiskThresholds disk) {
        String id = "disk.home";
        String subject = "Gateway home volume";
        long usable;
        long total;
        try {
            long[] space = sources.disk();
            usable = space[0];
            total = space[1];
            // The raw pair is kept on the observation only when the read succeeds.
            o.disk = space;
        } catch (IOException ex) {
            return check(id, Status.WARNING, subject, "Free space unknown: " + describe(ex),
                    "disk-pressure", List.of());
        }
        // Recorded with the observation so later reasoning uses the same thresholds.
        o.diskThresholds = disk;
        // A total of zero or less is taken as 100 percent free, so only the byte thresholds can
        // flag it.
        double percent = total <= 0 ? 100 : usable * 100.0 / total;
        // Locale.ROOT keeps the decimal point a period whatever the default locale.
        String figures = String.format(Locale.ROOT, "%.1f GiB free (%.1f %%)", usable / (double) GIB, percent);
        Status status = Status.OK;
        // Either limit triggers. For example, 3 GiB free of 100 GiB is 3 percent, below the
        // default 5 percent minimum, so ERROR although 3 GiB exceeds the 1 GiB minimum; 8 GiB free
        // of 100 GiB is WARNING.
        if (usable < disk.minFreeBytes() || percent < disk.minFreePercent()) {
            status = Status.ERROR;
        } else if (usable < disk.warnFreeBytes() || percent < disk.warnPercent()) {
            status = Status.WARNING;
        }
        String message = switch (status) {
            case OK -> figures;
            case WARNING -> figures + "; below the warning threshold";
            case ERROR -> figures + "; below the minimum, writes may fail";
        };
        return check(id, status, subject, message, "disk-pressure", List.of());
    }

    private Check modules(ServiceHealth.Observed o) {
        String id = "modules.activation";
        String subject = "Module activation";
        // Read before status so the standby flag is on the observation even when the status read
        // fails.
        o.standby = sources.standby();
        WebBackend.SystemStatus status;
        try {
            status = within(sources::status);
            o.status = status;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return check(id, Status.WARNING, subject, "Status unavailable: " + describe(ex),
                    "module-activation", List.of());
        }
        // A standby node withholds activation deliberately; that is healthy.
        if (o.standby && status.blockedReason() == null) {
            return check(id, Status.OK, subject,
                    "Standby node; modules start when it becomes active",
                    "module-activation", List.of());
        }
        List<String> problems = new ArrayList<>();
        if (status.blockedReason() != null) {
            problems.add("startup: " + status.blockedReason());
        }
        // Any activation state other than RUNNING counts; for example "BLOCKED" with no startup
        // reason gets the recoveryStatus hint.
        if (!"RUNNING".equals(status.activationState())) {
            // BLOCKED without a startup reason means an earlier activation did not complete.
            problems.add("activation " + status.activationState()
                    + ("BLOCKED".equals(status.activationState()) && status.blockedReason() == null
                    ? " (an earlier activation did not complete; see recoveryStatus)" : ""));
        }
        for (WebBackend.ModuleState module : status.modules()) {
            // Every module not in RUNNING is listed with its state and, when present, its message.
            if (!"RUNNING".equals(module.state())) {
                problems.add(module.id() + " " + module.state()
                        + (module.message() == null ? "" : " (" + module.message() + ")"));
            }
        }
        if (problems.isEmpty()) {
            return check(id, Status.OK, subject,
                    status.modules().size() + " module(s) running",
                    "module-activation", List.of());
        }
        return check(id, Status.ERROR, subject, String.join("; ", problems),
                "module-activation", List.of());
    }

    private Check devices(ServiceHealth.Observed o) {
        String id = "connections.devices";
        String subject = "Device connections";
        List<WebBackend.ConnectionSummary> connections;
        try {
            connections = within(sources::connections);
            o.connections = connections;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return check(id, Status.WARNING, subject, "Status unavailable: " + describe(ex),
                    "device-connection", List.of());
        }
        List<String> names = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        int enabled = 0;
        for (WebBackend.ConnectionSummary c : connections) {
            // Disabled is configured intent, not a failure.
            if ("DISABLED".equals(c.health())) {
                continue;
            }
            enabled++;
            if (!"CONNECTED".equals(c.health())) {
                names.add(c.name() + " " + c.health());
                ids.add(c.resourceId());
            }
        }
        if (names.isEmpty()) {
            return check(id, Status.OK, subject, enabled + " connection(s) connected",
                    "device-connection", List.of());
        }
        // For example, five connections with one disabled and one "RECONNECTING" give "1 of 4 not
        // connected: <name> RECONNECTING". Device trouble is WARNING, never ERROR.
        return check(id, Status.WARNING, subject,
                names.size() + " of " + enabled + " not connected: " + String.join(", ", names),
                "device-connection", ids);
    }

    /** The disk thresholds; {@link #DEFAULT} applies until configured. */
    public record DiskThresholds(long minFreeBytes, long warnFreeBytes,
                                 double minFreePercent, double warnPercent) {
        /** No thresholds configured. */
        public static final DiskThresholds DEFAULT =
                new DiskThresholds(GIB, 4 * GIB, 5, 10);

        /**
         * The constructor keeps 0 <= minFreeBytes <= warnFreeBytes and 0 <= minFreePercent <=
         * warnPercent <= 100; the defaults of 1 and 4 GiB and of 5 and 10 percent satisfy it.
         */
        public DiskThresholds {
            if (minFreeBytes < 0) {
                throw invalid("health.diskMinFreeBytes must not be negative");
            }
            if (warnFreeBytes < minFreeBytes) {
                throw invalid("health.diskWarnFreeBytes must be at least health.diskMinFreeBytes");
            }
            // Written as a negated range test so NaN is rejected too.
            if (!(minFreePercent >= 0 && minFreePercent <= 100)) {
                throw invalid("health.diskMinFreePercent must be 0 to 100");
            }
            if (!(warnPercent >= minFreePercent && warnPercent <= 100)) {
                throw invalid("health.diskWarnPercent must be at least health.diskMinFreePercent"
                        + " and at most 100");
            }
        }

        /** Reads the gateway configuration's health section, with environment overrides winning. */
        public static DiskThresholds load(Path home,
                                          java.util.Map<String, String> environment) throws IOException {
            // Reads the gateway configuration under the home and takes its "health" section.
            return from(GatewayJson.section(GatewayJson.read(home), "health"), environment);
        }

        public static DiskThresholds from(JsonNode health,
                                          java.util.Map<String, String> environment) {
            // Each field takes its environment variable when it is set and not blank, then the
            // JSON value, then the default. The constructor validates the mix, so an environment
            // minimum of 10 GiB with no warning value set fails against the 4 GiB default warning.
            return new DiskThresholds(
                    number(environment.get("SCADAOPS_HEALTH_DISK_MIN_FREE_BYTES"),
                            health.path("diskMinFreeBytes"), "health.diskMinFreeBytes", GIB),
                    number(environment.get("SCADAOPS_HEALTH_DISK_WARN_FREE_BYTES"),
                            health.path("diskWarnFreeBytes"), "health.diskWarnFreeBytes", 4 * GIB),
                    percent(environment.get("SCADAOPS_HEALTH_DISK_MIN_FREE_PERCENT"),
                            health.path("diskMinFreePercent"), "health.diskMinFreePercent", 5),
                    percent(environment.get("SCADAOPS_HEALTH_DISK_WARN_PERCENT"),
                            health.path("diskWarnPercent"), "health.diskWarnPercent", 10));
        }

        private static double percent(String env, JsonNode node, String key, double fallback) {
            // A blank variable is ignored; surrounding whitespace is stripped before parsing.
            if (env != null && !env.isBlank()) {
                try {
                    return Double.parseDouble(env.strip());
                } catch (NumberFormatException ex) {
                    throw invalid(key + " from the environment must be a number");
                }
            }
            // A missing key and an explicit JSON null both fall back to the default.
            if (node.isMissingNode() || node.isNull()) {
                return fallback;
            }
            if (!node.isNumber()) {
                throw invalid(key + " must be a number");
            }
            return node.asDouble();
        }

        private static long number(String env, JsonNode node, String key, long fallback) {
            if (env != null && !env.isBlank()) {
                try {
                    return Long.parseLong(env.strip());
                } catch (NumberFormatException ex) {
                    throw invalid(key + " from the environment must be an integer");
                }
            }
            if (node.isMissingNode() || node.isNull()) {
                return fallback;
            }
            // Rejects fractions such as 1.5 and integers outside the long range.
            if (!node.isIntegralNumber() || !node.canConvertToLong()) {
                throw invalid(key + " must be an integer");
            }
            return node.asLong();
        }

        /**
         * Every validation error here is reported as an INVALID_CONFIGURATION Failure.
         */
        private static com.rennerio.scadaops.sdk.Failure invalid(String message) {
            return new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION, message);
        }
    }

    /**
     * A check item: its id, status and message, the runbook and the affected
     * resources; {@code since} is stamped at evaluation.
     */
    static Check check(String id, Status status, String subject, String message,
                       String runbook, List<UUID> resourceIds) {
        // since is left null; evaluate fills it in when the check is stamped.
        return new Check(id, status, subject, message, null, runbook, resourceIds);
    }

    private static String describe(Throwable ex) {
        if (ex instanceof com.rennerio.scadaops.sdk.Failure failure) {
            // A Failure is shown as its code followed by its message.
            return failure.code() + " " + failure.getMessage();
        }
        // First line only, cut before any query string.
        String message = ex == null ? null : ex.getMessage();
        String name = ex == null ? "unknown" : ex.getClass().getSimpleName();
        if (message == null) {
            return name;
        }
        // Keeps only the first line and cuts it at the first '?'; for example "Timeout at
        // db?opt=1" followed by more lines becomes "SQLException: Timeout at db".
        String first = message.lines().findFirst().orElse("");
        int query = first.indexOf('?');
        return name + ": " + (query < 0 ? first : first.substring(0, query));
    }

    @Override
    public synchronized void close() {
        if (thread != null) {
            // Interrupts without waiting for the loop to finish; clearing the field lets a later
            // start() launch a new loop.
            thread.interrupt();
        }
        thread = null;
    }
}
