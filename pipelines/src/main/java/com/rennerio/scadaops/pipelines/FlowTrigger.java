/*
 * Turns a TRIGGER node's JSON config into a validated Spec and keeps each trigger's live State,
 * which decides when the pipeline should run. The engine hands State its owned signals through
 * sources(), feeds event samples to sample(), and calls step() to evaluate. step() either polls on
 * a fixed cadence or drains complete event sets, and decide() queues due instants that takeDue()
 * later collapses into one invocation. publish() filters outgoing events against the values
 * downstream has already seen, and commit() records them. checkpoint() and restore() carry
 * evaluated, last and previous across restarts under key().
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * A TRIGGER node's live behaviour: the cadence and decision a trigger config implies. Its state
 * is checkpointed per trigger under key {@code trigger:<nodeId>}.
 */
final class FlowTrigger {

    /** Cap on queued decisions and event sets; the oldest entries drop and are counted. */
    static final int MAX_QUEUED = 1000;
    /**
     * key() and isKey() share this prefix, so trigger checkpoints can be told apart from other
     * stage keys.
     */
    static final String KEY_PREFIX = "trigger:";
    private FlowTrigger() {}

    /** POLLED reads current values each interval; EVENT evaluates once every source has sent a new sample. */
    enum Execution { POLLED, EVENT }
    /** ALWAYS fires on every evaluation; ON_CHANGE fires when the expression's result changes;
     *  ON_TRUE fires at a false -> true transition; WHILE_TRUE fires whenever it is true. */
    enum Mode { ALWAYS, ON_CHANGE, ON_TRUE, WHILE_TRUE }
    /** What downstream receives when the trigger fires. */
    enum Publish { ALL, CHANGES, CHANGES_COMPRESSED }

    /** Validated TRIGGER configuration. */
    record Spec(String provider, List<String> references, Execution execution, long intervalMs,
                Mode mode, Expr expression, long delayMs, Publish publish, String hash)
            implements TriggerSpec.Options {

        /** Parse and validate a trigger node's JSON config, naming the offending field in any
         *  rejection. The hash binds persisted states to the config they were created under. */
        static Spec parse(Cfg cfg, Graph.TriggerNode node) {
            String provider = cfg.string("providerId", null, 256);
            // References are normalized before the duplicate check, so two spellings that
            // normalize to the same path are rejected as a repeat.
            List<String> references = cfg.strings("references", 256, 1024).stream()
                    .map(Tags::normalize).toList();
            if (references.isEmpty()) throw cfg.bad("references", "must name at least one path");
            if (references.stream().distinct().count() != references.size())
                throw cfg.bad("references", "names a path twice");
            Execution execution = Execution.valueOf(cfg.choice("execution", "POLLED", "POLLED", "EVENT"));
            long interval = cfg.integer("intervalMs", 1000, 100, 86_400_000);
            Mode mode = Mode.valueOf(cfg.choice("mode", "ALWAYS", "ALWAYS", "ON_CHANGE", "ON_TRUE", "WHILE_TRUE"));
            Expr expression = cfg.has("expression") ? cfg.expression("expression") : null;
            // Every mode but ALWAYS compares expression results, so those modes cannot run without
            // an expression.
            if (expression == null && mode != Mode.ALWAYS)
                throw cfg.bad("expression", "is required with mode " + mode);
            // An EVENT trigger waits on the expression's references (see sources()), so an
            // expression that references nothing is rejected here.
            if (expression != null && expression.references().isEmpty() && execution == Execution.EVENT)
                throw cfg.bad("expression", "needs {path} references as event sources");
            long delay = cfg.integer("delayMs", 0, 0, 3_600_000);
            Publish publish = Publish.valueOf(cfg.choice("publish", "ALL", "ALL", "CHANGES", "CHANGES_COMPRESSED"));
            // The hash covers the kind and the rendered config, so any config edit yields a
            // different hash.
            String hash = Catalog.sha256(node.kind() + "\n" + Json.render(node.config()));
            return new Spec(provider, references, execution, interval, mode, expression, delay, publish, hash);
        }

        /** Sources an event trigger waits for before one evaluation. */
        List<String> sources() {
            // Example: references [a, b] with an expression that reads {a} twice gives sources
            // [a]; with no expression the sources are [a, b].
            return expression == null || expression.references().isEmpty()
                    ? references
                    : expression.references().stream().map(Tags::normalize).distinct().toList();
        }
    }

    /** Outbound values after the trigger's edge view, plus current observations for commit. */
    record Publication(List<Object> events, Map<String, Object> values) {}

    static String key(String triggerId) {
        return KEY_PREFIX + triggerId;
    }

    static boolean isKey(String stage) {
        return stage.startsWith(KEY_PREFIX);
    }

    /** Per-trigger live state: scheduling, pending decisions, the last evaluated value, and the
     *  values downstream has seen (for change detection). */
    static final class State {
        final String triggerId;
        final Spec spec;

        /** Next poll due; null means "due now". */
        private Instant nextPoll;
        /** The value the trigger last evaluated. */
        private Object last;
        /** Whether `last` holds a real evaluation. */
        private boolean evaluated;
        /** The values downstream has seen, reference -> value. */
        private final Map<String, Object> previous = new LinkedHashMap<>();

        // The queues below are capped at MAX_QUEUED; what a cap discards is counted in `dropped`.
        /** Due decision instants not yet dispatched, FIFO. */
        private final ArrayDeque<Instant> reads = new ArrayDeque<>();
        /** Internal signal id -> source reference, replaced each reconcile. */
        private final Map<UUID, String> sources = new HashMap<>();
        /** Latest source values supplied by event notifications. */
        private final Map<String, Object> sourceValues = new LinkedHashMap<>();
        /** References refreshed since the last event evaluation. */
        private final Set<String> updated = new HashSet<>();
        /** Signals already ready: the first source sample is readiness, not an event. */
        private final Set<UUID> seen = new HashSet<>();
        /** Complete evaluation sets captured only after every event source has refreshed. */
        private final ArrayDeque<Map<String, Object>> evaluations = new ArrayDeque<>();
        /** Due decisions and complete event sets rejected by caps since the last drain. */
        private long dropped;
        /** Raised when an evaluation or a commit changed the persisted state. */
        private String problem;
        private boolean changed;

        State(String triggerId, Spec spec) { this.triggerId = triggerId; this.spec = spec; }

        /** Replace source ownership after an exact declaration reconcile. */
        synchronized void sources(Map<UUID, String> signals) {
            sources.clear();
            sources.putAll(signals);
            // Ids that are no longer owned leave `seen`, so if one is owned again later, its first
            // sample counts as readiness again.
            seen.retainAll(signals.keySet());
        }

        synchronized Set<UUID> sourceSignals() { return Set.copyOf(sources.keySet()); }

        synchronized void problem(String found) { problem = found; }

        synchronized String problem() { return problem; }

        /** Store a sample; once every event source has refreshed, queue one evaluation set. */
        synchronized void sample(SignalProvider.ReadResult result) {
            var reference = sources.get(result.id().signalId());
            // Samples from signals this trigger does not own are ignored.
            if (reference == null) return;
            sourceValues.put(reference, SmartQuery.value(result));
            // The first sample from a signal still seeds sourceValues, but it does not count
            // toward a complete set.
            if (seen.add(result.id().signalId())) return;
            updated.add(reference);
            // Example: with sources [a, b], samples a, a, b queue one set holding a's latest value
            // and b; repeated a samples only overwrite a.
            if (!updated.containsAll(spec.sources())) return;
            updated.clear();
            // Oldest set drops first, so the newest MAX_QUEUED complete sets survive.
            if (evaluations.size() >= MAX_QUEUED) {
                evaluations.pollFirst();
                dropped++;
            }
            // A copy is queued, so later samples cannot alter a set that is waiting for
            // evaluation.
            evaluations.addLast(new LinkedHashMap<>(sourceValues));
        }

        /**
         * Evaluate when a poll is due, or once for every queued event set, and enqueue a decision
         * instant. `read` receives every reference the expression needs and returns reference to value.
         */
        synchronized void step(Instant now, Function<List<String>, Map<String, Object>> read) {
            if (spec.execution() == Execution.POLLED) {
                // Example with intervalMs 1000: a first step at t=0 moves nextPoll to 1000; a step
                // at 1000 moves it to 2000; a late step at 3500 gives 3000, which is not after
                // 3500, so nextPoll resynchronises to 4500.
                if (nextPoll != null && now.isBefore(nextPoll)) return;
                nextPoll = nextPoll == null ? now : nextPoll.plusMillis(spec.intervalMs());
                // A poll that overran its whole interval resynchronises rather than firing a
                // catch-up burst.
                if (!nextPoll.isAfter(now)) nextPoll = now.plusMillis(spec.intervalMs());

                // ALWAYS and expression-less triggers evaluate to true without values, so `read`
                // is not called for them.
                var values = spec.expression() == null || spec.mode() == Mode.ALWAYS
                        ? Map.<String, Object>of() : read.apply(spec.expression().references());
                decide(evaluate(values, now), now);
                return;
            }
            while (!evaluations.isEmpty()) decide(evaluate(evaluations.pollFirst(), now), now);
        }

        /** Evaluate one value set; ALWAYS and expression-less triggers evaluate to true. */
        private Object evaluate(Map<String, Object> values, Instant now) {
            if (spec.expression() == null || spec.mode() == Mode.ALWAYS) return true;
            // Lookups are normalized the same way the keys of the value sets were, so {A/b}-style
            // spellings still find their values.
            return spec.expression().evaluate(reference -> values.get(Tags.normalize(reference)), now);
        }

        /** Apply the mode to one result and queue a due instant when it fires. */
        void decide(Object result, Instant now) {
            // Called only from the synchronized step(). Example for ON_TRUE with results false,
            // true, true, false, true: it fires on the second and fifth evaluations only.
            // ON_CHANGE always fires on its first evaluation.
            var fire = switch (spec.mode()) {
                case ALWAYS -> true;
                case ON_CHANGE -> !evaluated || !FlowStages.OnChange.same(last, result);
                case ON_TRUE -> isTrue(result) && (!evaluated || !isTrue(last));
                case WHILE_TRUE -> isTrue(result);
            };
            if (spec.mode() != Mode.ALWAYS) {
                // ALWAYS keeps no `last`, so only the other modes mark state changed, and only
                // when the stored result actually differs.
                if (!evaluated || !FlowStages.OnChange.same(last, result)) changed = true;
                last = result;
                evaluated = true;
            }
            if (!fire) return;
            // Each firing evaluation queues one due instant at now + delayMs.
            if (reads.size() >= MAX_QUEUED) {
                reads.pollFirst();
                dropped++;
            }
            // Example: delayMs 500 at now = 12:00:00 queues a due instant of 12:00:00.500.
            reads.addLast(now.plusMillis(spec.delayMs()));
        }

        private static boolean isTrue(Object value) { return Boolean.TRUE.equals(value); }

        /** Remove an inclusive due prefix; true means one invocation should be submitted. */
        synchronized boolean takeDue(Instant now) {
            var due = false;
            // Every due instant up to and including `now` is removed, so three due entries still
            // produce a single invocation.
            while (!reads.isEmpty() && !reads.peekFirst().isAfter(now)) {
                reads.pollFirst();
                due = true;
            }
            return due;
        }

        /** Put a due instant back at the head of the queue. */
        synchronized void retry(Instant due) { reads.addFirst(due); }

        /** Return and clear observation-cap drops. */
        synchronized long takeDropped() {
            var result = dropped;
            dropped = 0;
            return result;
        }

        /** Filter current events by the publish mode; previous values change only on commit. */
        synchronized Publication publish(Map<String, Map<String, Object>> current) {
            // Example with CHANGES and previous {a: 1}: a current value of 1 for a is left out, a
            // value of 2 is published, and a reference never committed before is always published.
            var events = new ArrayList<Object>();
            var values = new LinkedHashMap<String, Object>();
            for (var entry : current.entrySet()) {
                var event = entry.getValue();
                var value = event.get("value");
                var known = previous.containsKey(entry.getKey());
                var before = previous.get(entry.getKey());
                // Own value snapshots, so the edge view keeps no reference to the event's value.
                values.put(entry.getKey(), Paths.copy(value));
                if (spec.publish() == Publish.ALL || !known) {
                    events.add(event);
                } else if (!FlowStages.OnChange.same(before, value)) {
                    // CHANGES_COMPRESSED replaces the value with only the branches downstream has
                    // not seen.
                    if (spec.publish() == Publish.CHANGES_COMPRESSED)
                        event.put("value", compressed(before, value));
                    events.add(event);
                }
            }
            return new Publication(events, values);
        }

        /** Commit a publication returned by `publish`. */
        synchronized void commit(Publication publication) {
            // `previous` advances only here, so a publication that is never committed leaves the
            // next publish() comparing against the older values.
            previous.putAll(publication.values());
            changed = true;
        }

        /**
         * The changed part of `value` against `before`: maps recurse entry by entry, everything else
         * is a leaf and passes whole.
         */
        static Object compressed(Object before, Object value) {
            // Example: before {a: 1, b: {c: 2, d: 3}} and value {a: 1, b: {c: 2, d: 4}, e: 5} give
            // {b: {d: 4}, e: 5}; keys missing from the new value are not reported.
            if (!(value instanceof Map<?, ?> current) || !(before instanceof Map<?, ?> prior))
                return value;
            var out = new LinkedHashMap<String, Object>();
            for (var entry : current.entrySet()) {
                var old = prior.get(entry.getKey());
                if (!prior.containsKey(entry.getKey()) || !FlowStages.OnChange.same(old, entry.getValue()))
                    out.put(entry.getKey().toString(), compressed(old, entry.getValue()));
            }
            return out;
        }

        /** Whether state changed since the last take; clears the flag. */
        synchronized boolean takeChanged() {
            // The engine checkpoints when this returns true; the flag is cleared so each change is
            // reported once.
            var result = changed;
            changed = false;
            return result;
        }

        /** A self-contained copy of the persisted state. */
        synchronized Object checkpoint() {
            var out = new LinkedHashMap<String, Object>();
            out.put("evaluated", evaluated);
            out.put("last", Paths.copy(last)); // an independent tree the engine can encode later.
            // `previous` is copied into a fresh map first, so the checkpoint does not share the
            // live map.
            out.put("previous", Paths.copy(new LinkedHashMap<>(previous)));
            return out;
        }

        /** Restore checkpointed state after a restart; anything but a map is ignored. */
        synchronized void restore(Object state) {
            if (!(state instanceof Map<?, ?> map)) return;
            // A missing or non-Boolean flag restores as false, so the next evaluation is treated
            // as the first one.
            evaluated = Boolean.TRUE.equals(map.get("evaluated"));
            last = map.get("last");
            previous.clear();
            if (map.get("previous") instanceof Map<?, ?> saved)
                saved.forEach((key, value) -> previous.put(key.toString(), value));
        }

        /** Subscription set: the configured references without duplicates. */
        List<String> references() { return new ArrayList<>(new LinkedHashSet<>(spec.references())); }
    }
}
