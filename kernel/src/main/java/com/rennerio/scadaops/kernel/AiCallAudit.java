/*
 * Copies recorded AI calls from every registered AiCallLog into the AuditSink, either on a
 * background timer or when drain() is called directly. start() schedules drainQuietly every two
 * seconds on one daemon thread, and close() stops it. Each pass asks ModuleServices for the log
 * keys and drains each log in batches of up to 500. Every batch is pulled under a new Invocation
 * from the host supplier. Each call is then written on an Invocation built from that call's own
 * actor, and overflow counts are written on the host's invocation.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.ai.AiCallLog;

import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Moves {@code ai.call} rows into the audit trail: the kernel periodically drains each registered
 * {@link AiCallLog} under the host's invocation, then records each call against the sink on the
 * calling actor's identity.
 */
public final class AiCallAudit implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(AiCallAudit.class.getName());

    /** The audit action recorded for each AI call. */
    static final NamespacedId ACTION = new NamespacedId("com.rennerio.scadaops/ai.call");
    /** The resource type a completion's connection is audited against, so the trail filters by type. */
    static final NamespacedId CONNECTION_TYPE = new NamespacedId("com.rennerio.scadaops.ai/connection");

    /** How often the modules' call logs are drained. */
    static final Duration PERIOD = Duration.ofSeconds(2);

    private final ModuleServices modules;
    private final Supplier<Invocation> host;
    private final AuditSink sink;
    private final Clock clock;
    /**
     * Guarded by this object's monitor through start() and close(); null means no drain is
     * scheduled.
     */
    private ScheduledExecutorService executor;

    AiCallAudit(ModuleServices modules, Supplier<Invocation> host, AuditSink sink, Clock clock) {
        this.modules = Objects.requireNonNull(modules);
        this.host = Objects.requireNonNull(host);
        this.sink = Objects.requireNonNull(sink);
        this.clock = Objects.requireNonNull(clock);
    }

    /** Start draining the registered modules' call logs. */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        // A daemon thread does not keep the JVM alive if close() is never called.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "scadaops-ai-call-audit");
            t.setDaemon(true);
            return t;
        });
        var period = PERIOD.toMillis();
        // With a fixed delay, each 2000 ms pause starts after the previous drain finishes, so a
        // slow drain never overlaps the next one.
        executor.scheduleWithFixedDelay(this::drainQuietly, period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Catching here matters because a ScheduledExecutorService cancels all later runs of a task
     * that throws. The exception is logged and the next tick tries again.
     */
    private void drainQuietly() {
        try {
            drain();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "AI calls not audited", ex);
        }
    }

    /** Drain every registered call log once, recording what it held. Returns the rows recorded. */
    public int drain() {
        // The count is summed over all logs, for example 500 + 120 from one log and 0 from another
        // gives 620.
        int recorded = 0;
        for (ServiceKey<AiCallLog> key : modules.keys(AiCallLog.FAMILY, AiCallLog.class)) {
            recorded += drain(key);
        }
        return recorded;
    }

    /**
     * Loops until a batch comes back short, so one busy log is emptied within a single run, unless
     * a Failure ends it early and keeps the rows already recorded.
     */
    private int drain(ServiceKey<AiCallLog> key) {
        int recorded = 0;
        while (true) {
            // Each batch drains under a fresh invocation.
            Invocation invocation = host.get();
            AiCallLog.Drained drained;
            try {
                // The lambda captures the same invocation it passes on, so the service call and
                // the log's drain share one identity and correlation.
                drained = modules.call(invocation, key, log -> log.drain(invocation, 500));
            } catch (Failure failure) {
                // A log that cannot be drained is skipped until the next run.
                LOG.log(System.Logger.Level.DEBUG, "AI call log " + key.id() + " not drained", failure);
                return recorded;
            }
            // Overflow is reported once per batch as a separate indeterminate row, before that
            // batch's calls are recorded.
            if (drained.dropped() > 0) {
                dropped(invocation, drained.dropped());
            }
            for (AiCallLog.Call call : drained.calls()) {
                record(call);
                recorded++;
            }
            // A full batch may leave more behind: drain again.
            if (drained.calls().size() < 500) {
                // A batch of exactly 500 loops again, even if the log then turns out to be empty;
                // 499 or fewer ends this log.
                return recorded;
            }
        }
    }

    private void record(AiCallLog.Call call) {
        // The call's own actor and correlation ids are used, so the trail shows who made the call
        // rather than the kernel host. The time is set ten seconds after the clock's current
        // instant.
        var caller = new Invocation(call.actorId(), call.correlationId(), clock.instant().plusSeconds(10),
                () -> false);
        var details = new LinkedHashMap<String, String>();
        details.put("resourceId", call.connectionId().toString());
        details.put("resourceType", CONNECTION_TYPE.value());
        details.put("reason", reason(call));
        sink.record(caller, ACTION, outcome(call.outcome()), details);
    }

    /**
     * Free text describing the call, bounded in length, with control characters and whitespace in
     * its text fields replaced.
     */
    static String reason(AiCallLog.Call call) {
        // Every text field goes through safe(), while the numeric fields are appended as they are.
        var out = new StringBuilder("provider ").append(safe(call.provider()));
        out.append(" model ").append(safe(call.model()));
        out.append(" inputTokens ").append(call.inputTokens());
        out.append(" outputTokens ").append(call.outputTokens());
        out.append(" latencyMs ").append(call.latencyMs());
        out.append(" attempts ").append(call.attempts());
        if (call.code() != null) {
            out.append(" code ").append(safe(call.code()));
        }
        var text = out.toString();
        // Because each text field is capped at 256 characters, a long code can still push the
        // total past 1024, and the text is then cut at that length.
        return text.length() > 1024 ? text.substring(0, 1024) : text;
    }

    private static String safe(String text) {
        if (text == null) {
            return "-";
        }
        // The field is capped before replacement, so the result is never longer than 256
        // characters; for example, "gpt 4\n" becomes "gpt_4_".
        var bounded = text.length() > 256 ? text.substring(0, 256) : text;
        return bounded.replaceAll("[\\p{Cntrl}\\s]", "_");
    }

    // Any outcome other than "succeeded" or "denied" is recorded as "failed".
    private static String outcome(String outcome) {
        // A string switch throws NullPointerException on a null outcome. Any value other than the
        // two listed, such as "timeout", becomes "failed".
        return switch (outcome) {
            case "succeeded", "denied" -> outcome;
            default -> "failed";
        };
    }

    /**
     * No resourceId is put here, because the lost calls cannot be tied to any one connection.
     */
    private void dropped(Invocation invocation, long count) {
        var details = new LinkedHashMap<String, String>();
        details.put("resourceType", CONNECTION_TYPE.value());
        details.put("reason", count + " AI calls were not audited: the module's call log overflowed");
        sink.record(invocation, ACTION, "indeterminate", details);
    }

    @Override
    public synchronized void close() {
        if (executor != null) {
            executor.shutdownNow();
        }
        // Resetting to null lets a later start() schedule a new executor.
        executor = null;
    }
}
