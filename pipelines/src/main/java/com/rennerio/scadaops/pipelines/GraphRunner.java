/*
 * Runs a compiled graph once for a batch of trigger events. The events are first routed into
 * per-stage inboxes; then each stage in topological order drains its inbox exactly once, which
 * works because everything upstream has already finished emitting. The Execution holds the mutable
 * state shared by routing and stages: inboxes, per-stage stats, counters, the stop reason and the
 * metadata of the event in progress, which plain emissions inherit. Observer hooks fire around
 * every stage and event and can stop the run. Failures go to a connected "error" port, or else
 * count as unrouted and become diagnostics.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pushes events through a compiled graph in topological order. The event and time caps
 * are checked between events, never inside one, and a stage failure goes to the stage's
 * error edge or becomes a diagnostic of the run. */
final class GraphRunner {

    /** How many input and output samples per stage are kept. */
    static final int SAMPLES = 5;

    /** A sample longer than this is cut short and prefixed with its length. */
    private static final int SAMPLE_CHARS = 64 * 1024;

    /**
     * Stats.error counts any message carrying this prefix as a refusal as well as an error.
     */
    static final String REFUSED = "refused: ";

    static final String STOPPED_BY_OBSERVER = "stopped by the debugger";

    private GraphRunner() { }

    /** What one stage did during a run, with a few samples of what came in and went out. */
    static final class Stats {
        long in;
        /**
         * Emissions are counted per port, in the order each port first emitted.
         */
        final Map<String, Long> out = new LinkedHashMap<>();
        long errors;
        long nanos;
        String lastError;
        long refusals;
        /**
         * Only the first five messages are kept; later errors update only the counters and
         * lastError.
         */
        final List<String> errorMessages = new ArrayList<>();
        final List<String> samplesIn = new ArrayList<>();
        final Map<String, List<String>> samplesOut = new LinkedHashMap<>();

        long outTotal() { long n = 0; for (long c : out.values()) n += c; return n; }

        void error(String message) {
            errors++;
            // A null message still counts as an error but never as a refusal.
            if (message != null && message.startsWith(REFUSED)) refusals++;
            lastError = message;
            if (errorMessages.size() < 5) errorMessages.add(message);
        }
    }

    record Result(Map<String, Stats> stages, long events, long errors,
                  List<Run.Finding> diagnostics, long unrouted, String stopped) { }

    /**
     * Each arrival keeps the id of the node that sent it, which is passed on to the stage's
     * accept.
     */
    private record Arrival(String from, Object event, Map<String, Object> meta) { }

    /** An event plus the metadata that travels alongside it rather than inside it. */
    record Tagged(Object event, Map<String, Object> meta) { }

    /** The events with any {@link Tagged} wrapper removed; the list itself when none is tagged. */
    static List<Object> plain(List<Object> events) {
        boolean tagged = false;
        for (var e : events) tagged |= e instanceof Tagged;
        // When nothing is tagged, the caller's own list is returned rather than a copy.
        if (!tagged) return events;
        var out = new ArrayList<Object>(events.size());
        for (var e : events) out.add(e instanceof Tagged t ? t.event() : e);
        return out;
    }

    /** Hooks into a run that can watch it and stop it. */
    interface Observer {
        /**
         * Every hook is left at its default, so this observer never stops a run.
         */
        Observer NONE = new Observer() { };

        /** One event was queued for one stage. */
        default void routed(String to, Object event) { }

        /** A stage is about to drain its inbox. {@code pending} counts everything queued
         * for it. Returning false stops the run. */
        default boolean before(String stageId, int pending) { return true; }

        /** The event a stage is about to process. */
        default void input(String stageId, Object event) { }

        /** One event went out on one port. Fires for every emission, before it is routed. */
        default void output(String stageId, String port, Object event) { }

        /** A stage reported or threw an error; {@code event} is the one it was processing,
         * or null. */
        default void error(String stageId, String message, Object event) { }

        /** A stage has finished one event. */
        default void settled(String stageId) { }

        /** A stage has drained its inbox. */
        default void after(String stageId) { }

        /** A stage is about to process its {@code index}th event of {@code pending}.
         * Returning false stops the run before that event. */
        default boolean beforeEvent(String stageId, int index, int pending) { return true; }
    }

    static Result run(GraphCompiler.Compiled graph, Run run, String triggerId,
                      List<Object> triggerEvents, boolean samples) {
        return run(graph, run, triggerId, triggerEvents, samples, Observer.NONE);
    }

    static Result run(GraphCompiler.Compiled graph, Run run, String triggerId,
                      List<Object> triggerEvents, boolean samples, Observer observer) {
        // Stats are created for every stage in the order before any event is routed.
        var e = new Execution(graph, run, samples, observer);
        // The trigger's events leave through the trigger's own "out" port.
        for (Object event : triggerEvents) {
            // A tagged event is routed unwrapped, its metadata carried alongside it.
            Map<String, Object> meta = null;
            if (event instanceof Tagged tagged) { event = tagged.event(); meta = tagged.meta(); }
            // The run collects the unwrapped event; its metadata travels only inside the arrival.
            run.collect(event);
            e.route(triggerId, "out", event, meta);
        }
        // Stages missing from the order, such as those on a cycle, never run, and anything routed
        // to them is dropped.
        for (String id : graph.order()) {
            if (e.stopped != null) break;
            // The pending count is that stage's whole inbox, which was already filled by upstream
            // stages.
            if (!observer.before(id, e.queues.getOrDefault(id, List.of()).size())) {
                e.stopped = STOPPED_BY_OBSERVER;
                break;
            }
            e.stage(id);
            observer.after(id);
        }
        // Stats cover only stages in the order. A stage that failed to parse keeps zeros.
        return new Result(e.stats, e.events, e.errors, run.diagnostics, e.unrouted, e.stopped);
    }

    private static final class Execution {

        final GraphCompiler.Compiled graph;
        final Run run;
        final boolean samples;
        final Observer observer;
        /**
         * Inboxes are keyed by target stage: route fills them, and each is read once when its
         * stage runs.
         */
        final Map<String, List<Arrival>> queues = new HashMap<>();
        final Map<String, Stats> stats = new LinkedHashMap<>();
        long events;
        long errors;
        long unrouted;
        String stopped;
        /**
         * This is set only while one arrival is processed, so emissions from begin and end inherit
         * no metadata.
         */
        Map<String, Object> current;

        Execution(GraphCompiler.Compiled graph, Run run, boolean samples, Observer observer) {
            this.graph = graph;
            this.run = run;
            this.samples = samples;
            this.observer = observer;
            for (String id : graph.order()) stats.put(id, new Stats());
        }

        void route(String from, String port, Object event, Map<String, Object> meta) {
            // The same event object is queued for every edge on the matching port. With no
            // matching edge, the event is dropped without being counted.
            for (var edge : graph.outgoing().getOrDefault(from, List.of())) {
                if (!edge.port().equals(port)) continue;
                queues.computeIfAbsent(edge.to(), k -> new ArrayList<>()).add(new Arrival(from, event, meta));
                observer.routed(edge.to(), event);
            }
        }

        boolean connected(String from, String port) {
            for (var edge : graph.outgoing().getOrDefault(from, List.of()))
                if (edge.port().equals(port)) return true;
            return false;
        }

        void stage(String id) {
            Stage stage = graph.stages().get(id);
            Graph.StageNode node = graph.graph().stage(id);
            Stats s = stats.get(id);
            // Stages in the order that failed to parse have no Stage object, so they are skipped
            // silently.
            if (stage == null || node == null || s == null) return;
            Stage.Out out = new Stage.Out() {
                @Override public void emit(String port, Object event) {
                    Execution.this.emit(id, s, port, event, current);
                }
                /** The emission's own metadata, merged over that of the arriving event. */
                @Override public void emit(String port, Object event, Map<String, Object> meta) {
                    var merged = new LinkedHashMap<String, Object>();
                    if (current != null) merged.putAll(current);
                    if (meta != null) merged.putAll(meta);
                    // The emission's keys win. For example, arriving {a:1} merged with {a:2, b:3}
                    // gives {a:2, b:3}; an empty result is sent as null.
                    Execution.this.emit(id, s, port, event, merged.isEmpty() ? null : merged);
                }
                @Override public boolean connected(String port) { return Execution.this.connected(id, port); }
                /** A reported error counts as an unrouted error of this stage and becomes a
                 * diagnostic of the run. */
                @Override public void error(String message) {
                    // The message is scrubbed once, so the stats, the diagnostic and the observer
                    // all see the same text.
                    var reported = run.scrub(message);
                    errors++;
                    unrouted++;
                    s.error(reported);
                    run.diagnostic(id, reported);
                    observer.error(id, reported, null);
                }
            };
            // The compiler rejects self-edges and the order is topological, so this stage cannot
            // add to its own inbox while iterating it.
            List<Arrival> arrivals = queues.getOrDefault(id, List.of());
            // The timing covers begin and end as well as every event.
            long start = System.nanoTime();
            if (!node.disabled()) guarded(stage, s, out, () -> stage.begin(run, out));
            int index = 0;
            for (Arrival arrival : arrivals) {
                // The observer may stop the run before each event.
                if (stopped == null && !observer.beforeEvent(id, index++, arrivals.size()))
                    stopped = STOPPED_BY_OBSERVER;
                // The cap is checked before counting. With maxEvents 100, the hundred-and-first
                // arrival finds 100 already counted, and the run stops.
                if (limitReached()) break;
                events++;
                run.root.events++;
                s.in++;
                if (samples && s.samplesIn.size() < SAMPLES) s.samplesIn.add(sample(arrival.event()));
                observer.input(id, arrival.event());
                current = arrival.meta();
                run.eventMeta(current);
                if (!node.disabled()) accept(stage, s, out, arrival);
                else if (stage.passPort() != null) out.emit(stage.passPort(), arrival.event());
                // This is cleared so that emissions from end do not inherit the last event's
                // metadata.
                current = null;
                run.eventMeta(null);
                observer.settled(id);
            }
            // End still runs after a stop has broken the loop, so the stage can flush what it has
            // buffered.
            if (!node.disabled()) guarded(stage, s, out, () -> stage.end(run, out));
            if (node.disabled() && !arrivals.isEmpty()) run.note(id, "disabled: events passed through");
            s.nanos += System.nanoTime() - start;
        }

        private boolean limitReached() {
            if (stopped != null) return true;
            // The event cap is checked before the deadline. The stop reason becomes a diagnostic
            // only once, because later calls return at the first check.
            if (run.root.events >= run.root.maxEvents) stopped = "stopped after " + run.root.maxEvents + " events";
            else if (run.now().isAfter(run.deadline)) stopped = "stopped at its timeout";
            else return false;
            run.diagnostic("invocation", stopped);
            return true;
        }

        private void accept(Stage stage, Stats s, Stage.Out out, Arrival arrival) {
            try {
                stage.accept(run, arrival.from(), arrival.event(), out);
            } catch (RuntimeException failure) {
                // A failure while processing an event passes that event on; failures in begin or
                // end pass null.
                fail(stage, s, out, arrival.event(), failure);
            }
        }

        private void guarded(Stage stage, Stats s, Stage.Out out, Runnable step) {
            try {
                step.run();
            } catch (RuntimeException failure) {
                fail(stage, s, out, null, failure);
            }
        }

        private void fail(Stage stage, Stats s, Stage.Out out, Object event, RuntimeException failure) {
            // A StageFailure carries its own message; other failures are described by ReadStages.
            String message = failure instanceof StageFailure ? failure.getMessage()
                    : ReadStages.failure(failure);
            // If no message can be derived, the exception's own string is used.
            if (message == null) message = failure.toString();
            message = run.scrub(message);
            errors++;
            s.error(message);
            observer.error(stage.id, message, event);
            // Only failures that are not StageFailure are logged, with their stack trace.
            if (!(failure instanceof StageFailure))
                System.getLogger(GraphRunner.class.getName()).log(System.Logger.Level.WARNING,
                        "Pipeline stage " + stage.id + " failed", failure);
            if (connected(stage.id, "error")) {
                var error = new LinkedHashMap<String, Object>();
                error.put("stage", stage.id);
                error.put("message", message);
                // Detail entries are added after stage and message, so a detail key with the same
                // name replaces them.
                if (failure instanceof StageFailure f && f.detail() != null) error.putAll(f.detail());
                var wrapped = new LinkedHashMap<String, Object>();
                wrapped.put("error", error);
                wrapped.put("event", event);
                // This goes through out.emit, so it is counted as output on "error" and inherits
                // the current metadata.
                out.emit("error", wrapped);
            } else {
                // With no error edge, the failure is counted as unrouted and reported as a
                // diagnostic under the stage's id.
                unrouted++;
                run.diagnostic(stage.id, message);
            }
        }

        private void emit(String id, Stats s, String port, Object event, Map<String, Object> meta) {
            // The count, collection, observer and sample all happen before routing, matching the
            // promise of Observer.output.
            s.out.merge(port, 1L, Long::sum);
            run.collect(event);
            observer.output(id, port, event);
            if (samples) {
                List<String> list = s.samplesOut.computeIfAbsent(port, k -> new ArrayList<>());
                if (list.size() < SAMPLES) list.add(sample(event));
            }
            route(id, port, event, meta);
        }
    }

    /** The JSON rendering of one value for the trace. Longer than {@link #SAMPLE_CHARS},
     * it is replaced by a quoted note of its length and its first 1024 characters. */
    static String sample(Object event) {
        String text = Json.render(event);
        if (text.length() <= SAMPLE_CHARS) return text;
        // For example, a 100000-character rendering becomes a quoted string, "(100000 characters,
        // truncated) ", followed by its first 1024 characters.
        return Json.quote("(" + text.length() + " characters, truncated) "
                + text.substring(0, 1024));
    }
}
