/*
 * Compiles a stored graph in fixed phases that all append to one diagnostic list, seeded with the
 * caller's initial diagnostics. First it checks ids and parses triggers and stages. Then it
 * validates edges into an outgoing-edge map and a per-stage list of distinct sources, orders
 * stages topologically, checks input counts and checks reachability from parsed triggers. Finally
 * it hands each Merge stage its source list. Trigger and stage ids share one namespace through the
 * shared id set. Structural problems never throw: the result is always returned, and its validity
 * depends only on whether any diagnostic has ERROR severity.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Turns a stored {@link Graph} into parsed triggers and stages, resolved edges, a
 * topological order, and every structural problem recorded as a positioned diagnostic.
 * A bad trigger or stage config becomes a diagnostic rather than an exception. */
final class GraphCompiler {

    private GraphCompiler() { }

    /** The compiled form of one graph. {@code secrets} collects the secret ids used by
     * its stages and triggers. */
    record Compiled(Graph graph, Map<String, TriggerSpec> triggers, Map<String, Stage> stages,
                    List<String> order, Map<String, List<PipelineService.Edge>> outgoing,
                    List<PipelineService.Diagnostic> diagnostics, boolean readable) {

        /**
         * Warnings never make a compiled graph invalid; only an ERROR diagnostic does.
         */
        boolean valid() { return diagnostics.stream().noneMatch(d -> d.severity() == PipelineService.Severity.ERROR); }

        /**
         * Only triggers and stages that parsed are in the maps, so a node whose config failed
         * contributes no secret ids.
         */
        Set<UUID> secrets() {
            var out = new HashSet<UUID>();
            stages.values().forEach(s -> out.addAll(s.secrets()));
            triggers.values().forEach(t -> out.addAll(t.secrets()));
            // The union is returned as an unmodifiable copy, so callers cannot add to it.
            return Set.copyOf(out);
        }

        List<String> errors() {
            var out = new ArrayList<String>();
            // Only ERROR diagnostics are kept, in the order the phases produced them, each
            // rendered through describe.
            for (var d : diagnostics) if (d.severity() == PipelineService.Severity.ERROR) out.add(describe(d));
            return out;
        }
    }

    /** Renders a diagnostic as one line: its position, then its message. */
    static String describe(PipelineService.Diagnostic d) {
        // Each position part that is present ends with a space. For example, stage "a" with field
        // "url" and message "is required" gives "stage a url is required", and an edge gives "edge
        // a.out -> b is a duplicate edge".
        var out = new StringBuilder();
        if (d.triggerId() != null) out.append("trigger ").append(d.triggerId()).append(' ');
        if (d.stageId() != null) out.append("stage ").append(d.stageId()).append(' ');
        if (d.edge() != null) out.append("edge ").append(d.edge().from()).append('.').append(d.edge().port())
                .append(" -> ").append(d.edge().to()).append(' ');
        if (d.field() != null) out.append(d.field()).append(' ');
        return out.append(d.message()).toString();
    }

    static Compiled compile(Graph graph, List<PipelineService.Diagnostic> initial, ZoneId zone) {
        return compile(graph, initial, zone, Extensions.EMPTY);
    }

    static Compiled compile(Graph graph, List<PipelineService.Diagnostic> initial, ZoneId zone,
                            Extensions extensions) {
        // The caller's initial list is copied into a new list, so later phases append without
        // touching it.
        var out = new ArrayList<>(initial);
        var ids = new HashSet<String>();
        // Triggers claim ids before stages, so when a stage reuses a trigger's id, the stage is
        // the one reported as a duplicate.
        var triggers = triggers(graph, ids, out, zone, extensions);
        var stages = stages(graph, ids, out, extensions);
        var outgoing = new LinkedHashMap<String, List<PipelineService.Edge>>();
        var inputs = new LinkedHashMap<String, List<String>>();
        edges(graph, stages, outgoing, inputs, out);
        var starts = new HashSet<String>();
        // Every trigger in the graph counts as a start here, including one that failed to parse,
        // so no trigger edge ever adds to a stage's indegree.
        for (var t : graph.triggers()) starts.add(t.id());
        var order = order(graph, outgoing, starts, out);
        inputs(graph, inputs, out);
        // Reachability starts only from parsed triggers, so stages fed only by a failed trigger
        // are warned as unreachable.
        reach(graph, triggers.keySet(), outgoing, out);
        // Each Merge receives its distinct sources in first-edge order; a Merge with no valid
        // incoming edge gets an empty list.
        for (Stage s : stages.values()) if (s instanceof TransformStages.Merge m) m.inputs(inputs.getOrDefault(s.id, List.of()));
        return new Compiled(graph, triggers, stages, order, outgoing, List.copyOf(out), true);
    }

    /** Ids are kept to a small, safe alphabet. Duplicates are an error, not a rename. */
    private static boolean id(String id, Set<String> ids, String trigger, String stage,
                              List<PipelineService.Diagnostic> out) {
        // The pattern allows 1 to 64 characters and requires a letter first: "9a" fails, while
        // "a_b-1" passes.
        if (!id.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            out.add(Graph.error(trigger, stage, null, "id",
                    "must be a letter followed by up to 63 letters, digits, _ or -"));
            return false;
        }
        // The id is only claimed after the pattern passes, so a malformed id never blocks a later
        // well-formed one.
        if (!ids.add(id)) {
            out.add(Graph.error(trigger, stage, null, "id", "is used by another trigger or stage"));
            return false;
        }
        return true;
    }

    private static Map<String, TriggerSpec> triggers(Graph graph, Set<String> ids,
                                                     List<PipelineService.Diagnostic> out,
                                                     ZoneId zone, Extensions extensions) {
        var result = new LinkedHashMap<String, TriggerSpec>();
        for (var node : graph.triggers()) {
            if (!id(node.id(), ids, node.id(), null, out)) continue;
            // A kind counts as known if it is built in or supplied by an extension. An unknown
            // kind is reported and never parsed, so it never enters the result map.
            if (TriggerSpec.kind(node.kind()) == null && extensions.trigger(node.kind()) == null) {
                out.add(unknownTrigger(graph, node));
                continue;
            }
            try {
                var spec = TriggerSpec.parse(node, zone, extensions);
                result.put(node.id(), spec);
                // Warnings are reported only when parsing succeeded; a failed parse yields a
                // single error instead.
                spec.warnings().forEach((field, msg) -> out.add(Graph.warning(node.id(), null, null, field, msg)));
            } catch (Cfg.Invalid e) {
                out.add(Graph.error(node.id(), null, null, e.field, e.getMessage()));
            } catch (RuntimeException e) {
                out.add(Graph.error(node.id(), null, null, "config", String.valueOf(e.getMessage())));
            }
        }
        return result;
    }

    /** An unknown trigger kind is a warning on a disabled graph (the trigger is kept)
     * and an error on an enabled one. */
    private static PipelineService.Diagnostic unknownTrigger(Graph graph,
                                                             Graph.TriggerNode node) {
        // An empty kind is shown as (none) rather than as empty quotes.
        var kind = node.kind().isEmpty() ? "(none)" : "'" + node.kind() + "'";
        return graph.enabled()
                ? Graph.error(node.id(), null, null, "kind",
                        kind + " is not a known trigger kind; a pipeline with it cannot be enabled")
                : Graph.warning(node.id(), null, null, "kind",
                        kind + " is not a known trigger kind; it is kept, and the pipeline cannot be enabled");
    }

    private static Map<String, Stage> stages(Graph graph, Set<String> ids,
                                             List<PipelineService.Diagnostic> out, Extensions extensions) {
        var result = new LinkedHashMap<String, Stage>();
        for (var node : graph.stages()) {
            if (!id(node.id(), ids, null, node.id(), out)) continue;
            try {
                Stage stage = Catalog.create(node, extensions);
                result.put(node.id(), stage);
                // Stage warnings are positioned on the stage id, mirroring the trigger phase.
                stage.warnings().forEach((field, msg) -> out.add(Graph.warning(null, node.id(), null, field, msg)));
            } catch (Cfg.Invalid e) {
                out.add(Graph.error(null, node.id(), null, e.field, e.getMessage()));
            } catch (RuntimeException e) {
                out.add(Graph.error(null, node.id(), null, "config", String.valueOf(e.getMessage())));
            }
        }
        return result;
    }

    private static void edges(Graph graph, Map<String, Stage> stages,
                              Map<String, List<PipelineService.Edge>> outgoing,
                              Map<String, List<String>> inputs, List<PipelineService.Diagnostic> out) {
        var seen = new HashSet<PipelineService.Edge>();
        for (var edge : graph.edges()) {
            // Equal edges are caught before any other check. Of two identical edges, the first
            // gets any real problem reported and the second is reported only as a duplicate.
            if (!seen.add(edge)) { out.add(Graph.error(null, null, edge, null, "is a duplicate edge")); continue; }
            var problem = problem(graph, stages, edge);
            if (problem != null) { out.add(Graph.error(null, null, edge, null, problem)); continue; }
            // Validity is checked against the graph's nodes rather than the parsed stages, so an
            // edge into a stage whose config failed is still kept.
            outgoing.computeIfAbsent(edge.from(), k -> new ArrayList<>()).add(edge);
            var from = inputs.computeIfAbsent(edge.to(), k -> new ArrayList<>());
            // Sources are recorded once each. Two edges from different ports of the same stage
            // give the target one input, not two.
            if (!from.contains(edge.from())) from.add(edge.from());
        }
    }

    /** Why an edge cannot be kept, or null. */
    private static String problem(Graph graph, Map<String, Stage> stages, PipelineService.Edge edge) {
        // Checks run in a fixed order: unknown source, trigger target, unknown target, self-loop,
        // then port. The first that applies is the one reported.
        boolean fromTrigger = graph.trigger(edge.from()) != null;
        boolean fromStage = graph.stage(edge.from()) != null;
        if (!fromTrigger && !fromStage) return "starts at an unknown node '" + edge.from() + "'";
        if (graph.trigger(edge.to()) != null) return "ends at a trigger; edges end at stages";
        if (graph.stage(edge.to()) == null) return "ends at an unknown stage '" + edge.to() + "'";
        if (edge.from().equals(edge.to())) return "connects a stage to itself";
        if (fromTrigger) return edge.port().equals("out") ? null : "triggers have only the port out";
        Stage stage = stages.get(edge.from());
        // A port can only be checked when the source stage parsed; if its config failed, any port
        // is accepted.
        if (stage != null && !stage.ports().contains(edge.port()))
            return "uses unknown port '" + edge.port() + "' of " + edge.from();
        return null;
    }

    /** Kahn's algorithm over stages; trigger edges add no constraints. Of the stages left
     * over, those that feed another leftover stage are reported as part of a cycle, the
     * rest as following one. */
    private static List<String> order(Graph graph, Map<String, List<PipelineService.Edge>> outgoing,
                                      Set<String> triggers, List<PipelineService.Diagnostic> out) {
        var indegree = new LinkedHashMap<String, Integer>();
        // Every stage in the graph starts at zero, including stages that failed to parse, so they
        // still take part in ordering.
        for (var s : graph.stages()) indegree.putIfAbsent(s.id(), 0);
        for (var e : outgoing.entrySet()) {
            if (triggers.contains(e.getKey())) continue;
            for (var edge : e.getValue()) indegree.merge(edge.to(), 1, Integer::sum);
        }
        Deque<String> ready = new ArrayDeque<>();
        // The LinkedHashMap keeps graph order, so stages with no stage inputs are scheduled in the
        // order the graph lists them.
        for (var e : indegree.entrySet()) if (e.getValue() == 0) ready.add(e.getKey());
        List<String> order = new ArrayList<>();
        while (!ready.isEmpty()) {
            String id = ready.poll();
            order.add(id);
            for (var edge : outgoing.getOrDefault(id, List.of()))
                if (indegree.merge(edge.to(), -1, Integer::sum) == 0) ready.add(edge.to());
        }
        var left = new HashSet<String>();
        // Stages still above zero lie on a cycle or downstream of one.
        for (var e : indegree.entrySet()) if (e.getValue() > 0) left.add(e.getKey());
        boolean pruned = true;
        // Stages that feed no other leftover stage are removed repeatedly until nothing changes.
        // For A->B, B->A and B->C, all three are left over; C feeds none of them and is pruned,
        // while A and B stay as the cycle.
        while (pruned) {
            pruned = false;
            for (Iterator<String> it = left.iterator(); it.hasNext(); ) {
                boolean feedsLeft = false;
                for (var edge : outgoing.getOrDefault(it.next(), List.of())) feedsLeft |= left.contains(edge.to());
                if (!feedsLeft) { it.remove(); pruned = true; }
            }
        }
        // Reports follow graph order. A pruned stage is told it follows a cycle; a remaining stage
        // is told it is part of one.
        for (String id : indegree.keySet())
            if (left.contains(id)) out.add(Graph.error(null, id, null, null, "is part of a cycle"));
            else if (indegree.get(id) > 0) out.add(Graph.error(null, id, null, null, "follows a cycle and cannot run"));
        // Stages on or after a cycle are absent from the order, so they never run.
        return order;
    }

    private static void inputs(Graph graph, Map<String, List<String>> inputs, List<PipelineService.Diagnostic> out) {
        for (var node : graph.stages()) {
            Catalog.Kind kind = Catalog.Kind.of(node.kind());
            // The count is of distinct sources, so a MERGE fed twice by one stage still has only
            // one input.
            int n = inputs.getOrDefault(node.id(), List.of()).size();
            if (kind == Catalog.Kind.MERGE && n < 2) {
                out.add(Graph.error(null, node.id(), null, null, "MERGE needs at least two inputs"));
            }
            if (n > 16) {
                out.add(Graph.error(null, node.id(), null, null, "has more than 16 inputs"));
            }
        }
    }

    private static void reach(Graph graph, Set<String> triggers,
                              Map<String, List<PipelineService.Edge>> outgoing,
                              List<PipelineService.Diagnostic> out) {
        if (graph.triggers().isEmpty())
            out.add(Graph.warning(null, null, null, "triggers", "has no trigger; the pipeline never runs"));
        for (var t : graph.triggers()) {
            // A trigger whose every edge was rejected also counts as unconnected; this applies to
            // triggers that failed to parse too.
            if (outgoing.getOrDefault(t.id(), List.of()).isEmpty())
                out.add(Graph.error(t.id(), null, null, null, "is not connected to any stage"));
        }
        var reached = new HashSet<String>();
        Deque<String> queue = new ArrayDeque<>(triggers);
        // A breadth-first walk that follows every kept edge, cycles included. The reached set
        // stops any stage from being queued twice.
        while (!queue.isEmpty()) for (var edge : outgoing.getOrDefault(queue.poll(), List.of()))
            if (reached.add(edge.to())) queue.add(edge.to());
        for (var s : graph.stages())
            if (!reached.contains(s.id()))
                out.add(Graph.warning(null, s.id(), null, null, "is not reachable from any trigger"));
    }

    /** The targets of the edges leaving one node, grouped by port. */
    static Map<String, List<String>> targets(Compiled compiled, String from) {
        var out = new HashMap<String, List<String>>();
        // Ports come back in no set order, since the map is a HashMap; within a port, targets keep
        // the edge order.
        for (var edge : compiled.outgoing().getOrDefault(from, List.of()))
            out.computeIfAbsent(edge.port(), k -> new ArrayList<>()).add(edge.to());
        return out;
    }
}
