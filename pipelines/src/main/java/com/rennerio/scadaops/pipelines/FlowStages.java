/*
 * Holds the stages that route, gate, batch and log events without changing them. Filter and Switch
 * pick an output port from expression results. OnChange passes an event only when its watched
 * values differ from the ones last recorded for its key. Buffer gathers events per key and emits
 * each batch as one list once it is full or old enough, and Log writes a message and forwards the
 * event. OnChange and Buffer keep per-key state under the stage's own lock, cap it with MAX_KEYS,
 * and save and load it through checkpoint and restore as a map holding a "keys" list.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Control-flow and logging stages. */
final class FlowStages {

    /** Upper bound on keys and held events. */
    static final int MAX_KEYS = 10_000;

    private FlowStages() {
    }

    static final class Filter extends Stage {

        final Expr condition;

        Filter(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            condition = c.expression("condition");
            c.done();
        }

        @Override
        List<String> outputs() {
            return List.of("true", "false");
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            // Every event leaves on exactly one of the two ports, "true" or "false".
            out.emit(condition.test(event, run.meta(), run.now()) ? "true" : "false", event);
        }
    }

    static final class Switch extends Stage {

        static final String DEFAULT = "default";

        record Case(String port, Expr condition) {
        }

        /**
         * Kept in configuration order, which is both the order in which conditions are tried and
         * the order of ports in outputs.
         */
        final java.util.List<Case> cases = new java.util.ArrayList<>();

        Switch(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            Set<String> ports = new HashSet<>();
            for (Cfg k : c.objects("cases", 64)) {
                String port = k.required("name", 64);
                // A case called "default" would share its port with the unmatched events.
                if (!port.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
                    throw k.bad("name", "must be a letter followed by letters, digits, _ or -");
                }
                // "error" is refused as well, so no case port can take that name.
                if (port.equals(DEFAULT) || port.equals("error")) {
                    throw k.bad("name", "'" + port + "' is reserved");
                }
                if (!ports.add(port)) {
                    throw k.bad("name", "'" + port + "' is used by another case");
                }
                cases.add(new Case(port, k.expression("condition")));
                k.done();
            }
            if (cases.isEmpty()) {
                throw c.bad("cases", "must hold at least one case");
            }
            c.done();
        }

        @Override
        List<String> outputs() {
            List<String> out = new java.util.ArrayList<>();
            for (Case k : cases) {
                out.add(k.port());
            }
            out.add(DEFAULT);
            return out;
        }

        @Override
        String passPort() {
            return DEFAULT;
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            // The first case whose condition holds wins, so a later case never sees an event that
            // an earlier one matched.
            for (Case k : cases) {
                if (k.condition().test(event, run.meta(), run.now())) {
                    out.emit(k.port(), event);
                    return;
                }
            }
            out.emit(DEFAULT, event);
        }
    }

    static final class OnChange extends Stage {

        /** Leave empty to compare the whole event. */
        final java.util.List<String> paths;
        final String key;
        final BigDecimal deadband;
        final boolean emitFirst;

        /** Per key: the last recorded values, the least recently recorded key first. */
        private final LinkedHashMap<String, java.util.List<Object>> last = new LinkedHashMap<>();

        OnChange(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            // Each path is validated here, so a bad one fails when the stage is configured rather
            // than on each event.
            paths = c.strings("paths", 64, 1024);
            for (String p : paths) {
                if (Paths.problem(p) != null) {
                    throw c.bad("paths", "'" + p + "' " + Paths.problem(p));
                }
            }
            key = c.path("key", false);
            // Numeric values count as changed only when they differ by more than this; the default
            // of 0 passes any numeric difference.
            deadband = c.decimal("deadband", BigDecimal.ZERO);
            if (deadband.signum() < 0) {
                throw c.bad("deadband", "must not be negative");
            }
            emitFirst = c.choice("firstEvent", "PASS", "PASS", "DROP").equals("PASS");
            c.done();
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            // Without a key every event shares the "" entry, so each event is compared with the
            // last recorded one.
            String k = key == null ? "" : Template.text(Paths.get(event, key));
            java.util.List<Object> current = new ArrayList<>();
            // With no paths the whole event is one compared value, so the list always has max(1,
            // paths.size()) entries.
            if (paths.isEmpty()) {
                current.add(Paths.copy(event));
            } else {
                for (String p : paths) {
                    current.add(Paths.copy(Paths.get(event, p)));
                }
            }
            // A new key is always recorded as the reference for the next event; it
            // passes only when firstEvent says so.
            final boolean changed;
            synchronized (this) {
                java.util.List<Object> previous = last.get(k);
                // The reference moves only when an event passes, so slow drift adds up. With
                // deadband 0.5 and reference 10.0, 10.3 is dropped and the reference stays 10.0;
                // then 10.6 differs by 0.6, passes and becomes the new reference.
                changed = previous == null ? emitFirst : changed(previous, current);
                if (previous == null || changed) {
                    remember(k, current);
                    changed();
                }
            }
            // The event is emitted outside the lock, after the state has been settled.
            if (changed) {
                out.emit("out", event);
            }
        }

        @Override
        boolean stateful() {
            return true;
        }

        @Override
        synchronized Object checkpoint() {
            // A stage with no recorded keys returns null as its checkpoint.
            if (last.isEmpty()) {
                return null;
            }
            java.util.List<Object> keys = new ArrayList<>();
            for (Map.Entry<String, java.util.List<Object>> e : last.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("key", e.getKey());
                item.put("values", e.getValue());
                keys.add(item);
            }
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("keys", keys);
            return state;
        }

        @Override
        synchronized void restore(Object state) {
            last.clear();
            if (!(state instanceof Map<?, ?> map)
                    || !(map.get("keys") instanceof java.util.List<?> keys)) {
                return;
            }
            for (Object item : keys) {
                if (item instanceof Map<?, ?> entry
                        && entry.get("key") instanceof String k
                        && entry.get("values") instanceof java.util.List<?> values
                        && values.size() == Math.max(1, paths.size())) {
                    remember(k, new ArrayList<>(values));
                }
            }
        }

        /** Records the values as the most recent, dropping the oldest key once over the cap. */
        private void remember(String k, java.util.List<Object> values) {
            // Removing before putting moves an existing key to the end of the insertion order, so
            // the first key is the one recorded longest ago.
            last.remove(k);
            last.put(k, values);
            if (last.size() > MAX_KEYS) {
                Iterator<String> oldest = last.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }

        private boolean changed(java.util.List<Object> previous, java.util.List<Object> current) {
            // accept and restore only store lists of max(1, paths.size()) entries, so
            // previous.get(i) stays in range.
            for (int i = 0; i < current.size(); i++) {
                Object a = previous.get(i);
                Object b = current.get(i);
                if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
                    // A difference equal to the deadband is not a change: with deadband 0.5, a
                    // move from 10.0 to 10.5 is dropped.
                    if (x.subtract(y).abs().compareTo(this.deadband) > 0) {
                        return true;
                    }
                } else if (!same(a, b)) {
                    return true;
                }
            }
            return false;
        }

        /** BigDecimal compares numerically however its precision differs from 1E2 to 100.00. */
        static boolean same(Object a, Object b) {
            // Nested maps and lists reach this method through the recursion below, so numbers
            // inside them are compared exactly, with no deadband.
            if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
                return x.compareTo(y) == 0;
            }
            if (a instanceof Map<?, ?> leftMap && b instanceof Map<?, ?> rightMap) {
                // Maps with different key sets differ at once; otherwise each value is compared
                // recursively.
                if (!leftMap.keySet().equals(rightMap.keySet())) {
                    return false;
                }
                for (Map.Entry<?, ?> e : leftMap.entrySet()) {
                    if (!same(e.getValue(), rightMap.get(e.getKey()))) {
                        return false;
                    }
                }
                return true;
            }
            if (a instanceof java.util.List<?> leftList && b instanceof java.util.List<?> rightList) {
                if (leftList.size() != rightList.size()) {
                    return false;
                }
                for (int i = 0; i < leftList.size(); i++) {
                    if (!same(leftList.get(i), rightList.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            return Objects.equals(a, b);
        }
    }

    static final class Buffer extends Stage {

        final int count;
        final long ageMs;
        final String key;

        private record Held(Instant since, java.util.List<Object> events) {
        }

        /** Open batches per key, the earliest opened first. */
        private final LinkedHashMap<String, Held> held = new LinkedHashMap<>();

        Buffer(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            count = (int) c.integer("count", 100, 1, 10_000);
            ageMs = c.integer("maxAgeMs", 0, 0, 86_400_000);
            // Values from 1 to 99 are refused, so the age flush is either off or at least 100 ms.
            if (ageMs != 0 && ageMs < 100) {
                throw c.bad("maxAgeMs", "must be 0 (no age flush) or at least 100");
            }
            key = c.path("key", false);
            c.done();
        }

        @Override
        synchronized void begin(Run run, Out out) {
            // Batches that have aged by the time a run begins are each emitted as a list, before
            // any of the run's events arrive.
            Instant now = run.now();
            Iterator<Map.Entry<String, Held>> it = held.entrySet().iterator();
            while (it.hasNext()) {
                Held h = it.next().getValue();
                if (aged(h, now)) {
                    it.remove();
                    changed();
                    out.emit("out", h.events());
                }
            }
        }

        @Override
        synchronized void accept(Run run, String from, Object event, Out out) {
            String k = key == null ? "" : Template.text(Paths.get(event, key));
            Held h = held.get(k);
            if (h == null) {
                // A partition key that never repeats makes the state grow, so it is
                // failed rather than dropped quietly.
                if (held.size() >= MAX_KEYS) {
                    throw new StageFailure("more than " + MAX_KEYS + " keys held");
                }
                h = new Held(run.now(), new ArrayList<>());
                held.put(k, h);
            }
            h.events().add(event);
            changed();
            // Reaching count flushes the batch and removes its key, so the next event for that key
            // opens a new batch with a fresh start time.
            if (h.events().size() >= count) {
                held.remove(k);
                out.emit("out", h.events());
            }
            // The key cap alone does not bound the whole buffer. Bound the total and
            // drop the oldest, naming what was lost.
            while (heldEvents() > MAX_KEYS) {
                dropOldest(out);
            }
        }

        private void dropOldest(Out out) {
            Iterator<Map.Entry<String, Held>> it = held.entrySet().iterator();
            // The first entry is the batch opened earliest, and its first element is the oldest
            // event held; the batch keeps its original start time after losing events.
            Held oldest = it.next().getValue();
            oldest.events().removeFirst();
            if (oldest.events().isEmpty()) {
                it.remove();
            }
            // The loss is reported on the error output, and the stage carries on.
            out.error("more than " + MAX_KEYS + " events held: the oldest was dropped");
        }

        @Override
        boolean stateful() {
            return true;
        }

        @Override
        synchronized Long held() {
            return (long) heldEvents();
        }

        @Override
        synchronized Object checkpoint() {
            if (held.isEmpty()) {
                return null;
            }
            java.util.List<Object> keys = new ArrayList<>();
            for (Map.Entry<String, Held> e : held.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("key", e.getKey());
                // The start time is stored as ISO-8601 text, so restore can parse it back with
                // Instant.parse.
                item.put("since", e.getValue().since().toString());
                item.put("events", e.getValue().events());
                keys.add(item);
            }
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("keys", keys);
            return state;
        }

        @Override
        synchronized void restore(Object state) {
            held.clear();
            if (!(state instanceof Map<?, ?> map)
                    || !(map.get("keys") instanceof java.util.List<?> keys)) {
                return;
            }
            for (Object item : keys) {
                if (item instanceof Map<?, ?> entry
                        && entry.get("key") instanceof String k
                        && entry.get("since") instanceof String since
                        && entry.get("events") instanceof java.util.List<?> events) {
                    // A restored batch keeps its saved start time, so it may already count as aged
                    // when the next run begins.
                    held.put(k, new Held(
                            Instant.parse(since), new ArrayList<>(events)));
                }
            }
        }

        @Override
        synchronized void end(Run run, Out out) {
            // Only a test flushes what is left; outside a test, open batches stay held when the
            // run ends.
            if (!run.dryRun || held.isEmpty()) {
                return;
            }
            run.note(id, "held events were emitted at the end of the test");
            for (Held h : held.values()) {
                out.emit("out", h.events());
            }
            held.clear();
        }

        @Override
        synchronized boolean due(Instant now) {
            for (Held h : held.values()) {
                if (aged(h, now)) {
                    return true;
                }
            }
            return false;
        }

        /** A batch has aged once maxAgeMs has passed since its first event. */
        private boolean aged(Held h, Instant now) {
            // The exact moment counts as aged: a batch started at 12:00:00 with maxAgeMs 5000 is
            // aged at 12:00:05.000. A maxAgeMs of 0 never ages a batch.
            return ageMs > 0 && !now.isBefore(h.since().plusMillis(ageMs));
        }

        /**
         * The sizes are summed on every call, so each check in accept's loop costs one pass over
         * all keys.
         */
        synchronized int heldEvents() {
            int n = 0;
            for (Held h : held.values()) {
                n += h.events().size();
            }
            return n;
        }

    }

    /**
     * Writes a message through the pipeline logger at a fixed level, then passes the event
     * along. In a test the message is only added to the report.
     */
    static final class Log extends Stage {

        private static final System.Logger LOG = System.getLogger(
                "com.rennerio.scadaops.pipelines.Log");

        final System.Logger.Level level;
        final Template message;

        Log(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            // The chosen text maps directly to the System.Logger.Level constant of the same name.
            level = System.Logger.Level.valueOf(c.choice("level", "INFO",
                    "DEBUG", "INFO", "WARNING", "ERROR"));
            message = c.template("message", true);
            c.done();
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            // Outside a test the message is rendered from the redacted event.
            Object values = run.dryRun ? event : run.redaction.apply(event);
            String text = message.render(values, run.meta());
            if (!run.dryRun) {
                text = run.scrub(text);
            }
            // Messages longer than 4096 characters are cut to their first 4096, in tests and real
            // runs alike.
            if (text.length() > 4096) {
                text = text.substring(0, 4096);
            }
            if (run.dryRun) {
                // Nothing is written during a test, so the message is echoed instead.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("level", level.name());
                entry.put("message", text);
                run.suppressed(id, entry);
            } else {
                // The logged line names the pipeline from the run metadata and gives this stage's
                // id.
                LOG.log(level,
                        "Pipeline " + run.meta().get("pipeline") + " [" + id + "]: " + text);
            }
            // The original event is forwarded in both modes; the redacted copy is used only to
            // render the message.
            out.emit("out", event);
        }

    }
}
