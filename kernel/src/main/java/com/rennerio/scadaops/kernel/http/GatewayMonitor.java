/*
 * Runs a background virtual thread that, every INTERVAL, gathers JVM memory, CPU, thread and GC
 * figures plus connection and history-outbox counts from the backend. It appends each sample to a
 * deque trimmed to CAPACITY and logs connection health transitions along the way. The constructor
 * opens a host service session and a workspace and then starts the thread, so sampling begins on
 * construction; close interrupts the thread and closes both. The deque is shared between the
 * sampling thread and samples(since) readers and is guarded by synchronizing on it, while the
 * health map is updated inside sample without a lock.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

/**
 * Keeps a rolling in-memory history of gateway resource samples.
 *
 * <p>One virtual thread samples every five seconds into a bounded ring
 * (one hour), and the same loop is where connection health transitions become
 * log events. CPU values are {@code -1} on platforms that do not report them.
 */
final class GatewayMonitor implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(GatewayMonitor.class.getName());

    /** One sample every five seconds; the ring keeps one hour. */
    static final Duration INTERVAL = Duration.ofSeconds(5);
    /**
     * 720 samples at 5 seconds each is 3600 seconds.
     */
    static final int CAPACITY = 720;

    /** Health transitions on these raise a log event; recovery logs too. */
    static final Set<String> FAILING = Set.of("DISCONNECTED", "DEGRADED");

    private final WebBackend backend;
    /**
     * Called once per sample for the signal count; streams works the same way for the stream
     * count.
     */
    private final IntSupplier signals;
    private final IntSupplier streams;
    /** One sample of gateway resource use. */
    record Sample(
            Instant time,
            double processCpu,
            double systemCpu,
            long heapUsed,
            long heapCommitted,
            long heapMax,
            long nonHeapUsed,
            int threads,
            long gcCount,
            long gcMillis,
            int signals,
            int streams,
            int connections,
            int connected,
            int unhealthy,
            long historyOutbox) {}

    private final Deque<Sample> samples = new ArrayDeque<>();
    /**
     * Last seen health text per connection resource id, compared by observe to detect transitions.
     */
    private final Map<UUID, String> health = new HashMap<>();
    private final SessionAuthority.Session session;
    private final WebBackend.Workspace workspace;
    private final Thread thread;

    GatewayMonitor(WebBackend backend, IntSupplier signals, IntSupplier streams) {
        this.backend = backend;
        this.signals = signals;
        this.streams = streams;
        // The session is limited to connections.read and history.read, the two backend reads that
        // sample makes.
        session = backend.hostServiceSession(
                "gateway-monitor", Set.of("connections.read", "history.read"));
        workspace = backend.workspace();
        // Started last, after every field is assigned, so run never sees a partly built monitor.
        thread = Thread.ofVirtual().name("scadaops-gateway-monitor").start(this::run);
    }

    private void run() {
        // A failed sample is logged and the loop continues; only an interrupt ends it.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                sample();
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Gateway metrics sample failed", ex);
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException ex) {
                // The interrupt flag is cleared when sleep throws, so the method returns here
                // instead of relying on the loop test.
                return;
            }
        }
    }

    /** Take one sample now and add it to the history. */
    Sample sample() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memory.getHeapMemoryUsage();
        double processCpu = -1;
        double systemCpu = -1;
        // The values stay -1 when the platform bean is not the com.sun subtype.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            processCpu = os.getProcessCpuLoad();
            systemCpu = os.getCpuLoad();
        }
        long gcCount = 0;
        long gcMillis = 0;
        for (java.lang.management.GarbageCollectorMXBean gc
                : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionCount and getCollectionTime return -1 when a collector does not report,
            // so negatives are clamped to 0 before summing across all collectors.
            gcCount += Math.max(0, gc.getCollectionCount());
            gcMillis += Math.max(0, gc.getCollectionTime());
        }

        int total = 0;
        int connected = 0;
        int unhealthy = 0;
        try {
            var connections = backend.connections(invocation(), workspace);
            total = connections.size();
            for (var c : connections) {
                // DISABLED counts toward total only. For CONNECTED, DISABLED and DEGRADED the
                // result is total 3, connected 1, unhealthy 1.
                if ("CONNECTED".equals(c.health())) {
                    connected++;
                } else if (!"DISABLED".equals(c.health())) {
                    unhealthy++;
                }
                observe(c);
            }
            // Forget connections that no longer exist so the map cannot grow.
            health.keySet().retainAll(
                    connections.stream().map(c -> c.resourceId()).toList());
        } catch (Failure ex) {
            // On failure the counts stay zero and the health map is left as it was, but a sample
            // is still recorded.
            LOG.log(System.Logger.Level.DEBUG, "Connection status unavailable: " + ex.code());
        }

        long outbox = 0;
        try {
            // Outbox depths are summed over every history store.
            for (var store : backend.historyStatus(invocation())) {
                outbox += store.outboxDepth();
            }
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.DEBUG, "History status unavailable: " + ex.code());
        }

        Sample sample = new Sample(backend.clock().instant(),
                processCpu, systemCpu,
                heap.getUsed(), heap.getCommitted(), heap.getMax(),
                memory.getNonHeapMemoryUsage().getUsed(),
                ManagementFactory.getThreadMXBean().getThreadCount(),
                gcCount, gcMillis,
                signals.getAsInt(), streams.getAsInt(),
                total, connected, unhealthy, outbox);
        // Trimming happens under the same lock as the append, so readers never see more than
        // CAPACITY samples.
        synchronized (samples) {
            samples.addLast(sample);
            while (samples.size() > CAPACITY) {
                samples.removeFirst();
            }
        }
        return sample;
    }

    /**
     * The previous value comes back from put. Only a move into FAILING logs a WARNING, and only a
     * move from FAILING to CONNECTED logs INFO. A connection first seen as CONNECTED logs nothing,
     * one first seen as DISCONNECTED warns, and DISCONNECTED to DISABLED logs nothing.
     */
    private void observe(WebBackend.ConnectionSummary c) {
        String previous = health.put(c.resourceId(), c.health());
        if (c.health().equals(previous)) {
            return;
        }
        boolean failing = FAILING.contains(c.health());
        boolean recovered = "CONNECTED".equals(c.health())
                && previous != null && FAILING.contains(previous);
        if (!failing && !recovered) {
            return;
        }
        String text = "Connection " + c.name() + " (" + c.resourceId() + ") is " + c.health()
                + (c.message() == null ? "" : ": " + c.message());
        LOG.log(failing ? System.Logger.Level.WARNING : System.Logger.Level.INFO, text);
    }

    /**
     * Each call binds a fresh random id, a deadline ten seconds from the backend clock and a
     * supplier that always returns false.
     */
    private Invocation invocation() {
        return session.bind(UUID.randomUUID(),
                backend.clock().instant().plusSeconds(10), () -> false).invocation();
    }

    /** The retained history after {@code since} (all of it when null), oldest first. */
    List<Sample> samples(Instant since) {
        // Builds a new list under the lock, keeping only samples strictly after since.
        synchronized (samples) {
            return samples.stream()
                    .filter(s -> since == null || s.time().isAfter(since))
                    .toList();
        }
    }

    @Override
    public void close() {
        // The interrupt ends the loop at its next sleep or loop check; close does not wait for the
        // thread before closing the workspace and session.
        thread.interrupt();
        workspace.close();
        session.close();
    }
}
