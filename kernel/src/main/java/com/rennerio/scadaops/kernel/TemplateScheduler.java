/*
 * Periodically reconciles templates whose body selects AUTO mode. A single daemon thread calls
 * tick every TICK with a fixed delay. Each tick lists the templates and reads each interval from
 * the body, re-arming a due time whenever the revision changes. It runs at most four due
 * reconciles and records a RunStatus for each. Due times, armed revisions and statuses live only
 * in concurrent maps, pruned to the templates still scheduled, so statuses() and due() can be read
 * from other threads.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.models.TemplatePlan;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scheduled reconcile of templates whose body sets the reconcile mode
 * to AUTO, on a single daemon thread, at most {@link #MAX_RUNS_PER_TICK}
 * reconciles per tick.
 */
public final class TemplateScheduler implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(TemplateScheduler.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The template resource type. */
    public static final NamespacedId TEMPLATE = new NamespacedId("com.rennerio.scadaops.tags/template");

    /** The tick. Intervals are seconds, so the resolution only sets the worst-case lateness. */
    static final Duration TICK = Duration.ofSeconds(5);
    /** The most reconciles one tick runs; the rest wait for a later tick. */
    static final int MAX_RUNS_PER_TICK = 4;

    /**
     * The bounds intervalSeconds clamps to; the default applies when an AUTO body gives no
     * interval.
     */
    public static final int MIN_INTERVAL_SECONDS = 30;
    public static final int MAX_INTERVAL_SECONDS = 86_400;
    public static final int DEFAULT_INTERVAL_SECONDS = 300;

    /** How one scheduled run ended. */
    public enum Outcome {
        /** Instances were written or removed. */
        APPLIED,
        /** Nothing was written or removed. */
        UNCHANGED,
        /** The plan reported problems; nothing was applied. */
        PROBLEM,
        FAILED
    }

    /**
     * nextRunAt is the due time set just before the run; written and retired are zero on every
     * outcome except APPLIED and a partial removal failure.
     */
    public record RunStatus(Instant lastRunAt, Outcome outcome, String message,
                            Instant nextRunAt, int written, int retired) {}

    /**
     * The current revision of one template; the body carries the reconcile settings.
     */
    public record Head(UUID id, Digest revision, String bodyJson) {}

    /** Lists the templates to schedule. */
    @FunctionalInterface
    public interface Listing {
        List<Head> templates(com.rennerio.scadaops.sdk.Invocation invocation);
    }

    /** Reconciles one template. */
    @FunctionalInterface
    public interface Reconciler {
        FeatureBackend.Reconciliation reconcile(
                com.rennerio.scadaops.sdk.Invocation invocation, UUID templateId);
    }

    private final Listing listing;
    private final Reconciler reconciler;
    /**
     * Called for each listing and again for each reconcile run.
     */
    private final java.util.function.Supplier<com.rennerio.scadaops.sdk.Invocation> invocations;
    private final Clock clock;

    /** Templates no longer scheduled drop out of these maps on the next tick.
     *  Due times live only in memory and are re-derived after a restart. */
    private final Map<UUID, RunStatus> statuses = new ConcurrentHashMap<>();
    private final Map<UUID, Instant> due = new ConcurrentHashMap<>();

    /** The revision each due time was derived from; a changed revision restarts the interval. */
    private final Map<UUID, Digest> armed = new ConcurrentHashMap<>();

    /**
     * Null while stopped; start and close are synchronized on it.
     */
    private ScheduledExecutorService executor;

    public TemplateScheduler(Listing listing, Reconciler reconciler,
                             java.util.function.Supplier<com.rennerio.scadaops.sdk.Invocation> invocations,
                             Clock clock) {
        this.listing = java.util.Objects.requireNonNull(listing);
        this.reconciler = java.util.Objects.requireNonNull(reconciler);
        this.invocations = java.util.Objects.requireNonNull(invocations);
        this.clock = java.util.Objects.requireNonNull(clock);
    }

    public synchronized void start() {
        // start is idempotent, and after close it can create a fresh executor.
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "scadaops-template-scheduler");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, not rate: a run that overruns its tick must not stack ticks behind it.
        executor.scheduleWithFixedDelay(this::tickQuietly, TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void tickQuietly() {
        try {
            tick();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Template scheduler tick failed", e);
        }
    }

    /**
     * The reconcile interval read from the body, clamped to the allowed range.
     * Zero means manual.
     */
    static int intervalSeconds(String bodyJson) {
        JsonNode reconcile;
        try {
            reconcile = JSON.readTree(bodyJson).path("reconcile");
        } catch (IOException malformed) {
            return 0; // a malformed body never fires
        }
        // A missing mode or any mode other than AUTO is manual.
        if (!"AUTO".equals(reconcile.path("mode").asText())) return 0;
        int seconds = reconcile.path("intervalSeconds").asInt(DEFAULT_INTERVAL_SECONDS);
        // For example, 10 becomes 30, 100000 becomes 86400, and a missing intervalSeconds gives
        // 300.
        return Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, seconds));
    }

    public void tick() {
        Instant now = clock.instant();
        List<UUID> seen = new ArrayList<>();
        int runs = 0;
        for (Head head : listing.templates(invocations.get())) {
            UUID id = head.id();
            int interval = intervalSeconds(head.bodyJson());
            // A template switched to manual loses all its state, so switching it back to AUTO
            // starts a fresh interval.
            if (interval == 0) {
                due.remove(id);
                armed.remove(id);
                statuses.remove(id);
                continue;
            }
            seen.add(id);
            // A new template or a changed revision is armed for now plus the interval and does not
            // run this tick. For example, arming at T with 300 seconds first runs on the first
            // tick at or after T+300.
            if (!head.revision().equals(armed.get(id))) {
                armed.put(id, head.revision());
                due.put(id, now.plusSeconds(interval));
            }
            Instant slot = due.get(id);
            if (slot == null || now.isBefore(slot)) continue;
            if (runs == MAX_RUNS_PER_TICK) continue; // due times stay put; the next tick continues
            runs++;
            // The next slot counts from now, not from the missed slot, so a late or throttled run
            // does not trigger catch-up runs.
            Instant next = now.plusSeconds(interval);
            due.put(id, next); // a thrown reconcile is a normal outcome, not a spin
            record(id, run(id, now, next));
        }
        // Templates absent from this listing, or switched to manual, lose their entries here.
        due.keySet().retainAll(seen);
        armed.keySet().retainAll(seen);
        statuses.keySet().retainAll(seen);
    }

    private RunStatus run(UUID id, Instant now, Instant next) {
        try {
            FeatureBackend.Reconciliation result = reconciler.reconcile(invocations.get(), id);
            TemplatePlan plan = result.plan();
            if (!plan.problems().isEmpty()) {
                // A plan problem is reported with its first message.
                return new RunStatus(now, Outcome.PROBLEM, plan.problems().get(0), next, 0, 0);
            }
            // An uncommitted batch applied nothing.
            if (result.batch() != null && !result.batch().committed()) {
                return new RunStatus(now, Outcome.FAILED, "The instance changes were not committed", next, 0, 0);
            }
            // The write count is the number of results in the batch, with zero when there is no
            // batch.
            int written = result.batch() == null ? 0 : result.batch().results().size();
            if (!result.retireProblems().isEmpty()) {
                // The writes stand, but some instances could not be removed.
                return new RunStatus(now, Outcome.FAILED,
                        result.retireProblems().size() + " instance(s) could not be removed", next, written, result.retired());
            }
            // With nothing written or removed, the first plan warning, if any, becomes the
            // message.
            if (written == 0 && result.retired() == 0) {
                String warning = plan.warnings().isEmpty() ? null : plan.warnings().get(0);
                return new RunStatus(now, Outcome.UNCHANGED, warning, next, 0, 0);
            }
            return new RunStatus(now, Outcome.APPLIED,
                    written + " written, " + result.retired() + " removed",
                    next, written, result.retired());
        } catch (RuntimeException e) {
            // Log a failure when it starts, not on every repeated run.
            RunStatus previous = statuses.get(id);
            if (previous == null || previous.outcome() != Outcome.FAILED)
                LOG.log(System.Logger.Level.WARNING, "Scheduled reconcile of template " + id + " failed", e);
            // A Failure's own message is kept; any other exception is reported with a fixed text.
            String message = e instanceof Failure failure
                    ? failure.getMessage() : "The reconcile failed";
            return new RunStatus(now, Outcome.FAILED, message, next, 0, 0);
        }
    }

    private void record(UUID id, RunStatus status) {
        RunStatus previous = statuses.put(id, status);
        boolean changed = previous == null
                || previous.outcome() != status.outcome()
                || !java.util.Objects.equals(previous.message(), status.message());
        if (!changed && status.outcome() != Outcome.APPLIED) return; // APPLIED is logged every time, the rest on change
        System.Logger.Level level = status.outcome() == Outcome.PROBLEM || status.outcome() == Outcome.FAILED
                ? System.Logger.Level.WARNING : System.Logger.Level.INFO;
        LOG.log(level, "Template " + id + " reconciled: " + status.outcome()
                + (status.message() == null ? "" : " (" + status.message() + ")"));
    }

    public Map<UUID, RunStatus> statuses() {
        // Immutable snapshots, so callers never observe later ticks' changes.
        return Map.copyOf(statuses);
    }

    public Map<UUID, Instant> due() {
        return Map.copyOf(due);
    }

    @Override
    public synchronized void close() {
        // shutdownNow interrupts a tick in progress; clearing the field allows a later start.
        if (executor != null) executor.shutdownNow();
        executor = null;
    }
}
