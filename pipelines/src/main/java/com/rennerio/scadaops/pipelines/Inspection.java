/*
 * Turns pipeline internals into display records for operators, passing every value through a View
 * that applies redaction rules and scrubs secret strings. diff walks two value trees into Raw
 * changes, and changes renders them for display. state snapshots a stage's checkpoint and lists
 * its carried keys, buffered events or held deliveries. result, trace and children rewrite test
 * traces, giving each called pipeline a view with its own rules added. Listings stop at
 * MAX_CHANGES entries, and rendered payloads are cut at 65536 UTF-8 bytes.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Inspection in words: diffs, carried stage state, and masked test traces.
 *
 * <ul>
 *   <li>a <b>state</b> listing is what a stage is carrying right now;</li>
 *   <li>a <b>diff</b> is what the pipeline <i>did</i> to one event — the
 *       structural change, compared the same way on-change compares values.</li>
 * </ul>
 *
 * <p>Both carry paths and values, i.e. payload content, so both obey
 * {@linkplain Redaction redaction}: rules by path, and operator-marked secrets
 * wherever their values recur. Values are bounded to a preview.
 */
final class Inspection {
    /** Cap on listed changes and state items. */
    static final int MAX_CHANGES = 200;

    /**
     * Static helpers only; never instantiated.
     */
    private Inspection() {}

    // ── diff ──────────────────────────────────────────────────────────────────

    /**
     * One structural difference. Container-level differences ({@code "removed"}
     * of a whole object) are reported whole rather than expanded key by key.
     */
    record Raw(String op, List<String> path, Object before, Object after) {}

    /** Differences between two value trees, capped at {@link #MAX_CHANGES}. */
    static List<Raw> diff(Object before, Object after) {
        var out = new ArrayList<Raw>();
        diff(before, after, new ArrayList<>(), out);
        return out;
    }

    /**
     * path is one mutable stack shared by the whole walk: each branch pushes a segment, recurses
     * and pops it. List.copyOf freezes the current path into each Raw, so later pops do not change
     * recorded paths.
     */
    private static void diff(Object a, Object b, List<String> path, List<Raw> out) {
        // Returning here stops the walk of a large tree once the cap is full; add checks the cap
        // again because one call can record several entries.
        if (out.size() >= MAX_CHANGES) return;
        // Example: before {a:{b:1},c:2} and after {c:3,d:4} give removed a with value {b:1},
        // changed c from 2 to 3, and added d with 4. The walk follows the map's own iteration
        // order.
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            for (var e : x.entrySet()) {
                path.add(String.valueOf(e.getKey()));
                if (!y.containsKey(e.getKey())) {
                    add(out, new Raw("removed", List.copyOf(path), e.getValue(), null));
                } else {
                    diff(e.getValue(), y.get(e.getKey()), path, out);
                }
                path.removeLast();
            }
            for (var e : y.entrySet()) {
                if (x.containsKey(e.getKey())) continue;
                path.add(String.valueOf(e.getKey()));
                add(out, new Raw("added", List.copyOf(path), null, e.getValue()));
                path.removeLast();
            }
            return;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            // Positional comparison; a length change reports as the tail
            // appearing/disappearing.
            int common = Math.min(x.size(), y.size());
            // Example: [1,2,3] against [1,5] gives changed at "1" from 2 to 5 and removed at "2"
            // with 3; index 0 is equal and adds nothing.
            for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
                path.add(Integer.toString(i));
                if (i < common) diff(x.get(i), y.get(i), path, out);
                else if (i < x.size()) add(out, new Raw("removed", List.copyOf(path), x.get(i), null));
                else add(out, new Raw("added", List.copyOf(path), null, y.get(i)));
                path.removeLast();
            }
            return;
        }
        // Scalars and mismatched shapes, such as a map against a list or a string, end up here,
        // and a differing pair is recorded as a single changed entry at the current path.
        if (!FlowStages.OnChange.same(a, b)) {
            add(out, new Raw("changed", List.copyOf(path), a, b));
        }
    }

    private static void add(List<Raw> out, Raw change) {
        if (out.size() < MAX_CHANGES) out.add(change);
    }

    /**
     * Masks, bounds, and scrubs raw differences for display. Paths are
     * always included; under a redacted subtree the values are withheld and
     * the change is flagged as redacted.
     */
    static List<PipelineService.Change> changes(List<Raw> raw, View view) {
        var out = new ArrayList<PipelineService.Change>();
        for (var r : raw) {
            // ["items","0","price"] is shown as "items.0.price".
            String path = String.join(".", r.path());
            // Under a covered subtree even the operation's values are left out entirely, and only
            // the path and the redacted flag remain.
            if (view.masking && view.redaction.covers(r.path())) {
                out.add(new PipelineService.Change(r.op(), path, null, null, true));
                continue;
            }
            // Values are masked by their path.
            String before = r.op().equals("added") ? null
                : boundedJson(view.valueAt(r.before(), r.path()));
            String after = r.op().equals("removed") ? null
                : boundedJson(view.valueAt(r.after(), r.path()));
            out.add(new PipelineService.Change(r.op(), path, before, after, false));
        }
        return out;
    }

    // ── state ─────────────────────────────────────────────────────────────────

    /**
     * A stage's carried state, read from a copy of its checkpoint:
     * <ul>
     *   <li>on-change — the last values per key;</li>
     *   <li>buffer — the events it is holding per key;</li>
     *   <li>any other stage — its held deliveries with their due time.</li>
     * </ul>
     */
    static PipelineService.StageState state(Stage stage, View view) {
        Object checkpoint;
        // The copy is taken while holding the stage's monitor; the rest of the listing reads only
        // the copy, without the lock.
        synchronized (stage) { checkpoint = Paths.copy(stage.checkpoint()); }
        // A checkpoint that is not a map becomes an empty map, so every branch below finds no
        // entries and returns an empty listing.
        var state = checkpoint instanceof Map<?, ?> m ? m : Map.<String, Object>of();
        var items = new ArrayList<PipelineService.StateItem>();
        Long held = stage.held();
        Long keys = null;
        long total;

        // On-change reports one item per key, so keys and total are both the entry count.
        if (stage instanceof FlowStages.OnChange onChange) {
            List<?> entries = list(state.get("keys"));
            keys = (long) entries.size();
            total = entries.size();
            for (Object entry : entries) {
                if (items.size() >= MAX_CHANGES) break;
                var e = (Map<?, ?>) entry;
                items.add(new PipelineService.StateItem(
                    key(onChange.key, e.get("key"), view),
                    lastValues(onChange.paths, list(e.get("values")), view), null, null));
            }
        } else if (stage instanceof FlowStages.Buffer buffer) {
            // Buffer counts every held event across all keys, so total can exceed keys. The loop
            // does not stop at the cap, which keeps total exact while items stay capped.
            List<?> entries = list(state.get("keys"));
            keys = (long) entries.size();
            total = 0;
            for (Object entry : entries) {
                var e = (Map<?, ?>) entry;
                Instant since = Instant.parse(String.valueOf(e.get("since")));
                // Example: since 10:00:00Z with ageMs 30000 gives a due time of 10:00:30Z; an
                // ageMs of zero or less gives no due time.
                Instant due = buffer.ageMs > 0 ? since.plusMillis(buffer.ageMs) : null;
                for (Object event : list(e.get("events"))) {
                    total++;
                    if (items.size() < MAX_CHANGES) items.add(new PipelineService.StateItem(
                        key(buffer.key, e.get("key"), view), null, due,
                        view.payload(event)));
                }
            }
        } else {
            // Other stages record their held deliveries as {due, event}.
            List<?> entries = list(state.get("held"));
            total = entries.size();
            for (Object entry : entries) {
                if (items.size() >= MAX_CHANGES) break;
                var e = (Map<?, ?>) entry;
                // A missing or non-string due leaves the due time null instead of failing the
                // listing.
                Instant due = e.get("due") instanceof String s ? Instant.parse(s) : null;
                items.add(new PipelineService.StateItem(null, null, due,
                    view.payload(e.get("event"))));
            }
        }
        // The truncation flag compares the full count with what was listed: 250 held deliveries
        // give 200 items and true.
        return new PipelineService.StageState(stage.id, stage.kind, held, keys, items,
            total > items.size());
    }

    private static List<?> list(Object value) {
        // A missing or mistyped member reads as an empty list, so a partial checkpoint lists
        // nothing rather than throwing.
        return value instanceof List<?> l ? l : List.of();
    }

    /** A displayed key: absent, masked when its path is secret, scrubbed always. */
    private static String key(String keyPath, Object key, View view) {
        // A stage without a key path has no key to show, so null comes back even when a key value
        // is stored.
        if (keyPath == null) return null;
        String text = key == null ? "" : String.valueOf(key);
        // If the key's path is covered, "***" is shown whatever the value; otherwise a null key
        // shows as an empty string.
        if (view.masking && view.redaction.covers(Paths.split(keyPath))) return "***";
        return view.text(text);
    }

    /**
     * An on-change entry's last values. With explicit paths they render as an
     * object keyed by the rule's own paths; without, as the single value.
     */
    private static PipelineService.Payload lastValues(List<String> paths, List<?> values,
                                                      View view) {
        // Without paths, the first stored value is shown, or null if none is stored.
        if (paths.isEmpty()) {
            return view.payload(values.isEmpty() ? null : values.getFirst());
        }
        var out = new LinkedHashMap<String, Object>();
        // Paths and values pair up by index, and extras on either side are dropped. Paths
        // ["temp","unit"] with values [21.5,"C"] render {"temp":21.5,"unit":"C"}, each value
        // masked at its own path.
        for (int i = 0; i < paths.size() && i < values.size(); i++) {
            out.put(paths.get(i), view.valueAt(values.get(i), Paths.split(paths.get(i))));
        }
        return bound(Json.render(out));
    }

    // ── views ─────────────────────────────────────────────────────────────────

    /**
     * What may be shown, as one object: the rules, the concrete secret values,
     * and whether masking applies at all.
     *
     * <p>{@code masking == false} means the operator asked for the real values.
     * Every display helper below collapses to identity in that case.
     */
    static final class View {
        final Redaction redaction;
        final Set<String> secrets;
        final boolean masking;

        private View(Redaction redaction, Collection<String> secrets, boolean masking) {
            this.redaction = redaction;
            // An immutable copy; Set.copyOf throws on a null secret.
            this.secrets = Set.copyOf(new LinkedHashSet<>(secrets));
            this.masking = masking;
        }

        /** The gate in one call: {@code inspect} ⇒ show stored values verbatim. */
        static View of(Redaction redaction, Collection<String> secrets, boolean inspect) {
            // inspect asks for real values, so it turns masking off.
            return new View(redaction, secrets, !inspect);
        }

        /**
         * No rules, no secrets and no masking: every helper returns its input unchanged.
         */
        static final View PLAIN = new View(Redaction.NONE, Set.of(), false);

        /** Whether this display is showing fewer bytes than the event held. */
        boolean redacted() {
            // Masking with no rules and no secrets still reports false. sample and writeSample
            // then return their input untouched.
            return masking && (!redaction.empty() || !secrets.isEmpty());
        }

        /** Same secrets and masking, with another pipeline's rules added. */
        View child(Redaction other) {
            // The secrets and the masking flag carry over unchanged; only the rules grow.
            return new View(redaction.and(other), secrets, masking);
        }

        /** Masks a whole event by the rules, then scrubs concrete secret values. */
        Object value(Object event) {
            return valueAt(event, List.of());
        }

        /**
         * Like {@link #value}, but for a value found at {@code path}, so the
         * rules apply at that position.
         */
        Object valueAt(Object value, List<String> path) {
            if (!masking) return value;
            // The rules are applied at the value's position first, then secret values are scrubbed
            // from what remains.
            return Redaction.scrubValue(redaction.applyAt(value, path), secrets, false);
        }

        /**
         * Masks a written description, then scrubs it. In a map, the
         * {@code body} and {@code payload} members go through the rules.
         */
        Object write(Object description) {
            if (!masking) return description;
            Object out = description;
            if (description instanceof Map<?, ?> map) {
                var copy = new LinkedHashMap<String, Object>();
                // Keys become strings in the copy; only body and payload go through the rules, and
                // every member is still scrubbed below.
                map.forEach((k, v) -> copy.put(String.valueOf(k), v));
                for (String key : List.of("body", "payload")) {
                    if (copy.containsKey(key)) copy.put(key, redaction.apply(copy.get(key)));
                }
                out = copy;
            }
            return Redaction.scrubValue(out, secrets, true);
        }

        /** Secret values are scrubbed even when nothing else is masked. */
        String text(String text) {
            return masking ? Redaction.scrub(text, secrets) : text;
        }

        /**
         * One JSON value snippet, masked structurally; text that is not JSON
         * is only scrubbed.
         */
        String sample(String json) {
            if (!redacted()) return json;
            try {
                // Parses, masks and re-renders. Json.parse throws IllegalArgumentException on
                // input that is not JSON, and that text is then only scrubbed.
                return Json.render(value(Json.parse(json)));
            } catch (IllegalArgumentException notJson) {
                return text(json);
            }
        }

        /** Like {@link #sample}, for a written description. */
        String writeSample(String json) {
            if (!redacted()) return json;
            try {
                return Json.render(write(Json.parse(json)));
            } catch (IllegalArgumentException notJson) {
                return text(json);
            }
        }

        /** An event as a payload: masked, scrubbed, rendered, bounded. */
        PipelineService.Payload payload(Object event) {
            // Masking happens before rendering, so the 65536-byte cut is measured on the masked
            // JSON.
            return bound(Json.render(value(event)));
        }
    }

    /**
     * Bounds rendered JSON to 65536 UTF-8 bytes, flagging when the cut was
     * lossy.
     */
    static PipelineService.Payload bound(String json) {
        // Example: a 70000-byte render keeps its first 65536 bytes, is flagged as truncated and
        // records 70000 as its size.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 65536) {
            return new PipelineService.Payload(json, false, bytes.length);
        }
        // Cutting inside a multi-byte character decodes to U+FFFD at the end;
        // drop it rather than show a character that was never in the data.
        String text = new String(bytes, 0, 65536, StandardCharsets.UTF_8);
        while (!text.isEmpty() && text.charAt(text.length() - 1) == '\uFFFD') {
            text = text.substring(0, text.length() - 1);
        }
        return new PipelineService.Payload(text, true, bytes.length);
    }

    /**
     * One value for a listing. A large value must still be a valid JSON value,
     * so it becomes a quoted note with its size and first 1024 characters.
     */
    private static String boundedJson(Object value) {
        // Example: a 100000-byte value becomes one JSON string, "(100000 bytes, truncated) "
        // followed by its first 1024 characters. The cut text from bound holds at least 16384
        // characters, less any dropped replacement characters, so substring has room.
        String json = Json.render(value);
        int size = json.getBytes(StandardCharsets.UTF_8).length;
        if (size <= 65536) return json;
        return Json.quote("(" + size + " bytes, truncated) "
            + bound(json).json().substring(0, 1024));
    }

    // ── traces ────────────────────────────────────────────────────────────────

    /** Rewrites a test result's stage traces through a masking view. */
    static PipelineService.TestResult result(PipelineService.TestResult result, View view,
                                             Map<UUID, Redaction> called) {
        // Without masking, the same result object is returned; called pipelines may add rules.
        if (!view.masking) return result;
        List<PipelineService.StageTrace> stages = new ArrayList<>();
        for (var t : result.stages()) stages.add(trace(t, view, called));
        // Only the stage traces are rewritten; events and diagnostics pass through as they are.
        return new PipelineService.TestResult(result.invocationId(), result.startedAt(),
            result.durationMs(), result.events(), stages, result.diagnostics());
    }

    /**
     * Rewrites one stage trace: samples, errors, note and writes pass through
     * the view, and child traces through their own views.
     */
    static PipelineService.StageTrace trace(PipelineService.StageTrace t, View view,
                                            Map<UUID, Redaction> called) {
        // This checks masking, not redacted(): a masking view with no rules still rebuilds the
        // trace, and sample then returns each sample unchanged.
        if (!view.masking) return t;
        var samplesOut = new LinkedHashMap<String, List<String>>();
        // Each output port keeps its own list of samples, and ports stay in their original order.
        t.samplesOut().forEach((port, list) -> samplesOut.put(port, map(list, view::sample)));
        return new PipelineService.StageTrace(
            t.stageId(), t.kind(), t.durationMs(), t.in(), t.out(),
            map(t.samplesIn(), view::sample), samplesOut, map(t.errors(), view::text),
            t.note() == null ? null : view.text(t.note()), map(t.writes(), view::writeSample),
            children(t.children(), view, called));
    }

    /**
     * Each child trace is masked by its called pipeline's redactions combined
     * with the parent's.
     */
    static List<PipelineService.ChildTrace> children(List<PipelineService.ChildTrace> children,
                                                     View view,
                                                     Map<UUID, Redaction> called) {
        if (!view.masking) return children;
        var out = new ArrayList<PipelineService.ChildTrace>();
        for (var c : children) {
            // A called pipeline that is missing from the map gets Redaction.NONE, so its trace is
            // masked by the parent's rules alone.
            var inner = view.child(called.getOrDefault(c.pipelineId(), Redaction.NONE));
            var stages = new ArrayList<PipelineService.StageTrace>();
            // trace recurses through children again, so a grandchild's view carries the rules of
            // every pipeline above it.
            for (var s : c.stages()) stages.add(trace(s, inner, called));
            out.add(new PipelineService.ChildTrace(c.pipelineId(), c.invocationId(), stages));
        }
        return out;
    }

    /**
     * Keeps order and size, so the nth rewritten entry matches the nth original.
     */
    private static List<String> map(List<String> list, UnaryOperator<String> f) {
        var out = new ArrayList<String>(list.size());
        for (var s : list) out.add(f.apply(s));
        return out;
    }
}
