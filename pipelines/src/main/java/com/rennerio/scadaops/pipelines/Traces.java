/*
 * Keeps two views of pipeline runs behind one lock: a bounded, newest-first list of invocation
 * summaries and, for each stage, counters summed over every recorded run. reset trims the running
 * totals to the current stage set, record adds one invocation to both views, and recent and
 * counters return copies for display. The static trace and findings methods work separately,
 * turning a single dry-run result into per-stage traces and warnings without touching the shared
 * state.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Recent invocation summaries and per-stage running totals. */
final class Traces {

    /** How many recent invocations are kept. */
    static final int CAPACITY = 50;

    private static final class Totals {
        /**
         * Summed across invocations; nanos becomes milliseconds only when counters are reported.
         */
        long in, errors, nanos;
        /**
         * Output counts by port in first-seen order; a stage's total output is their sum.
         */
        final Map<String, Long> ports = new LinkedHashMap<>();
        String lastError;
    }

    private final Deque<PipelineService.InvocationSummary> recent = new ArrayDeque<>();
    private final Map<String, Totals> totals = new LinkedHashMap<>();

    /** Keeps totals for the given stages only; stages not seen before start at zero. */
    synchronized void reset(List<String> stageIds) {
        Map<String, Totals> kept = new LinkedHashMap<>();
        for (String id : stageIds) {
            // Existing totals carry over: reset([a, c]) after stages a and b keeps a's counts,
            // drops b, starts c at zero and leaves totals in that list's order.
            kept.put(id, totals.getOrDefault(id, new Totals()));
        }
        totals.clear();
        totals.putAll(kept);
    }

    void record(UUID invocationId, String triggerId, String kind, Instant startedAt, long durationMs,
            long queued, GraphRunner.Result result) {
        record(invocationId, triggerId, kind, startedAt, durationMs, queued, result, null, 0, null);
    }

    synchronized void record(UUID invocationId, String triggerId, String kind, Instant startedAt, long durationMs,
            long queued, GraphRunner.Result result, UUID parentInvocationId, int depth, UUID startedBy) {
        List<PipelineService.StageCounters> stages = new ArrayList<>();
        for (var e : result.stages().entrySet()) {
            GraphRunner.Stats s = e.getValue();
            add(e.getKey(), s);
            // Every stage adds to the running totals, but the summary lists only the stages that
            // took in, sent out or failed something in this invocation.
            if (s.in != 0 || s.outTotal() != 0 || s.errors != 0) {
                stages.add(counters(e.getKey(), s.in, s.out, s.errors, s.nanos, s.lastError));
            }
        }
        // Newest first; once there are more than CAPACITY summaries, the oldest are dropped from
        // the tail.
        recent.addFirst(new PipelineService.InvocationSummary(
                invocationId, triggerId, kind, startedAt, durationMs, result.events(), queued,
                result.errors(), stages, parentInvocationId, depth, startedBy));
        while (recent.size() > CAPACITY) recent.removeLast();
    }

    private void add(String id, GraphRunner.Stats s) {
        // A stage left out of the last reset list still gets totals here and keeps them until the
        // next reset.
        Totals t = totals.computeIfAbsent(id, k -> new Totals());
        t.in += s.in;
        s.out.forEach((port, n) -> t.ports.merge(port, n, Long::sum));
        t.errors += s.errors;
        t.nanos += s.nanos;
        // Keeps the latest non-null error, so a later clean run does not clear it.
        if (s.lastError != null) t.lastError = s.lastError;
    }

    synchronized List<PipelineService.InvocationSummary> recent() {
        return List.copyOf(recent);
    }

    synchronized List<PipelineService.StageCounters> counters() {
        List<PipelineService.StageCounters> out = new ArrayList<>();
        for (var e : totals.entrySet()) {
            Totals t = e.getValue();
            out.add(counters(e.getKey(), t.in, t.ports, t.errors, t.nanos, t.lastError));
        }
        return out;
    }

    private static PipelineService.StageCounters counters(String id, long in, Map<String, Long> ports, long errors,
            long nanos, String lastError) {
        long out = 0;
        for (long n : ports.values()) out += n;
        // Integer division truncates, so 1,999,999 ns reports as 1 ms.
        return new PipelineService.StageCounters(id, in, out, ports,
                errors, nanos / 1_000_000, lastError);
    }

    /** Turns a dry-run into a readable trace, in the graph's stage order. */
    static List<PipelineService.StageTrace> trace(GraphCompiler.Compiled graph, Run run,
            GraphRunner.Result result) {
        List<PipelineService.StageTrace> out = new ArrayList<>();
        for (String id : graph.order()) {
            Stage stage = graph.stages().get(id);
            GraphRunner.Stats s = result.stages().get(id);
            // A stage missing from either the graph or the result is skipped rather than reported
            // as empty.
            if (stage == null || s == null) continue;
            Map<String, Long> ports = new LinkedHashMap<>();
            Map<String, java.util.List<String>> samples = new LinkedHashMap<>();
            // Every declared port is listed, with a zero count and no samples when nothing went
            // out on it.
            for (String port : stage.ports()) {
                ports.put(port, s.out.getOrDefault(port, 0L));
                samples.put(port, s.samplesOut.getOrDefault(port, List.of()));
            }
            List<String> writes = new ArrayList<>();
            for (Object w : run.suppressed.getOrDefault(id, List.of())) {
                // At most five suppressed writes are sampled, while the note reports the full
                // count.
                if (writes.size() >= 5) break;
                writes.add(GraphRunner.sample(w));
            }
            out.add(new PipelineService.StageTrace(id, stage.kind, s.nanos / 1_000_000, s.in, ports, s.samplesIn, samples,
                    s.errorMessages, note(stage, run, id), writes, run.children.getOrDefault(id, List.of())));
        }
        return out;
    }

    /**
     * The stage's note, with a count of suppressed writes added.
     *
     * <p>A log stage gets no such count, since "would have been sent" does not apply to it.
     */
    private static String note(Stage stage, Run run, String id) {
        String note = run.notes.get(id);
        int suppressed = run.suppressed.getOrDefault(id, List.of()).size();
        // Example: note "retry" with 3 suppressed writes becomes "retry; writes suppressed: 3
        // would have been sent".
        if (suppressed == 0 || stage instanceof FlowStages.Log) return note;
        String text = "writes suppressed: " + suppressed + " would have been sent";
        return note == null ? text : note + "; " + text;
    }

    /** Turns findings into warnings; a finding for an unknown stage keeps its full text. */
    static List<PipelineService.Diagnostic> findings(List<Run.Finding> findings,
            GraphCompiler.Compiled graph) {
        List<PipelineService.Diagnostic> out = new ArrayList<>();
        for (Run.Finding finding : findings) {
            // A stage id the graph does not have is not attached to the diagnostic, so the
            // finding's toString form becomes the message instead.
            String stage = graph.stages().containsKey(finding.stageId()) ? finding.stageId() : null;
            String message = stage == null ? finding.toString() : finding.message();
            out.add(new PipelineService.Diagnostic(
                    PipelineService.Severity.WARNING, null, stage, null, null, message));
        }
        return out;
    }
}
