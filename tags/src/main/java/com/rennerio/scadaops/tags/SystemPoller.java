/*
 * Runs a self-rescheduling loop on a Scheduler that, about once a second, looks up the
 * SystemMetrics service, fetches its catalogue and one sample, and forwards both to a Sink. Each
 * poll schedules the next one only after it finishes, so polls never overlap while start is called
 * once; that is why catalog and failing are plain fields. close only sets a volatile flag: a poll
 * already running completes, and the next tick returns without rescheduling.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.models.SystemMetrics;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Polls the System provider for its metric catalogue and samples and hands them to a sink.
 *
 * <p>System is optional: while it is missing or failing the sink hears so on every poll, a
 * diagnostic is logged once per change, and polling continues until closed.
 */
final class SystemPoller {

    private static final System.Logger LOG = System.getLogger(SystemPoller.class.getName());

    /** How often System is polled. */
    static final Duration PERIOD = Duration.ofSeconds(1);

    /** Where the catalogue and the samples go. */
    interface Sink {

        /** The metric catalogue, delivered when it changes. */
        void systemCatalog(List<SystemMetrics.Metric> metrics);

        /** One sampling of the metrics. */
        void systemSample(SystemMetrics.Sample sample);

        /** System is not reachable or failed. */
        void systemUnavailable(String diagnostic);
    }

    private final Supplier<Optional<ServiceHandle<SystemMetrics>>> finder;
    private final Supplier<Invocation> invocations;
    private final Scheduler scheduler;
    private final Sink sink;

    /** The last catalogue delivered, to tell a moved one from the same again. */
    private List<SystemMetrics.Metric> catalog;

    /** What was last diagnosed, so the same failure is logged only once. */
    private String failing;

    private volatile boolean closed;

    SystemPoller(Supplier<Optional<ServiceHandle<SystemMetrics>>> finder, Supplier<Invocation> invocations,
                 Scheduler scheduler, Sink sink) {
        this.finder = finder;
        this.invocations = invocations;
        this.scheduler = scheduler;
        this.sink = sink;
    }

    /** Schedules the first poll; the following ones follow it. */
    void start() {
        scheduler.execute(this::tick);
    }

    /** Stops polling from the next tick on. */
    void close() {
        closed = true;
    }

    private void tick() {
        if (closed) {
            // The loop ends here, because rescheduling happens only after a poll runs.
            return;
        }
        try {
            poll();
        } finally {
            // Rescheduling in finally keeps the loop alive even if poll throws.
            scheduler.schedule(this::tick, PERIOD);
        }
    }

    private void poll() {
        Optional<ServiceHandle<SystemMetrics>> handle = find();
        if (handle.isEmpty()) {
            unavailable("System metrics are not available", null);
            return;
        }
        try {
            // The catalogue is asked first and delivered before the sample.
            var invocation = invocations.get();
            var metrics = handle.get().call(invocation, service -> service.metrics(invocation));
            // Compares by content; the stored copy is the list the sink receives and the list the
            // next poll compares against.
            if (!metrics.equals(catalog)) {
                catalog = List.copyOf(metrics);
                sink.systemCatalog(catalog);
            }
            var sample = handle.get().call(invocation, service -> service.sample(invocation));
            // failing is reset only after both calls succeed, and before the sample is delivered.
            failing = null;
            sink.systemSample(sample);
        } catch (Failure failure) {
            // The Failure code goes into the message, so a change of code counts as a new
            // diagnostic and is logged; all other runtime errors share one message, so their cause
            // is logged only the first time.
            unavailable("System metrics failed: " + failure.code(), null);
        } catch (RuntimeException broken) {
            unavailable("System metrics failed", broken);
        }
    }

    /** Looks the service up anew on every poll; a failed lookup counts as absent. */
    private Optional<ServiceHandle<SystemMetrics>> find() {
        try {
            return finder.get();
        } catch (RuntimeException broken) {
            LOG.log(System.Logger.Level.DEBUG, "System metrics lookup failed", broken);
            return Optional.empty();
        }
    }

    private void unavailable(String diagnostic, RuntimeException cause) {
        // Logging happens once per distinct message, but the sink is told on every failed poll.
        if (!diagnostic.equals(failing)) {
            LOG.log(System.Logger.Level.INFO, diagnostic + "; the System provider keeps polling", cause);
        }
        failing = diagnostic;
        sink.systemUnavailable(diagnostic);
    }
}
