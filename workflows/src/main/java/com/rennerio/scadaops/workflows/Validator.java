/*
 * Checks a chart definition without running it and collects every finding as an ERROR or WARNING
 * Problem instead of stopping at the first. validate first indexes the steps by id. It then checks
 * each step's kind, settings, transitions, compensation step and variable writes, plus a few
 * kind-specific rules. Only when every transition target resolves does it run three graph passes:
 * reachability, parallel/join pairing and unconditional loops. These all share the same id-to-step
 * map and append to one result list. hasErrors turns the list into a pass/fail answer, and host
 * supplies the minimal environment that step types need to check their settings.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.workflows.StepType;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Static validation of a chart. Every problem found is reported at once.
 */
final class Validator {

    /** Kinds whose waiting is their contract; a cycle through one of these is fine. */
    private static final Set<String> BLOCKING = Set.of(
            "com.rennerio.scadaops/delay",
            "com.rennerio.scadaops/wait-signal",
            "com.rennerio.scadaops/ask",
            "com.rennerio.scadaops/call",
            "com.rennerio.scadaops/join");

    /**
     * Resolves each step's kind to a StepType; a null answer is reported as an unknown kind.
     */
    private final StepRegistry registry;
    /**
     * The function signatures handed to Conditions.diagnose when transition conditions are
     * checked.
     */
    private final List<FunctionType> functions;

    Validator(StepRegistry registry, List<FunctionType> functions) {
        this.registry = registry;
        this.functions = functions;
    }

    /** One finding. {@code severity} is ERROR or WARNING. */
    record Problem(String severity, String stepId, String field, String message) {
        /**
         * Builds a LinkedHashMap so the keys always come out in the order severity, stepId, field,
         * message; null stepId or field values are kept as entries.
         */
        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("severity", severity);
            m.put("stepId", stepId);
            m.put("field", field);
            m.put("message", message);
            return m;
        }
    }

    /**
     * Returns every problem found, never throws for a bad chart, and returns an empty list for a
     * clean one. With duplicate step ids the later step replaces the earlier in the map, but the
     * per-step loop still walks the original list, so both copies are checked.
     */
    List<Problem> validate(UUID chartId, ChartDef chart) {
        List<Problem> out = new ArrayList<>();
        Map<String, ChartDef.Step> steps = new LinkedHashMap<>();
        for (ChartDef.Step s : chart.steps()) {
            steps.put(s.id(), s);
        }

        // This problem has a null stepId because it belongs to the chart, not to a step.
        if (!steps.containsKey(chart.entryStep())) {
            out.add(new Problem("ERROR", null, "entryStep", "No step '" + chart.entryStep() + "'"));
        }

        // One host is built per validation and shared by every step type's create call.
        StepType.Host host = host(chartId, chart);
        for (ChartDef.Step step : chart.steps()) {
            StepType type = registry.type(step.kind());
            if (type == null) {
                out.add(new Problem("ERROR", step.id(), "kind", "Unknown step kind " + step.kind()));
            } else {
                try {
                    // The step is built only so that its type can refuse bad settings, and it is
                    // closed at once. A Failure keeps its own message. Any other runtime exception
                    // is prefixed "Settings refused". A checked exception is downgraded to a
                    // WARNING that the step did not close.
                    type.create(step.settingsJson(), host).close();
                } catch (Failure failure) {
                    out.add(new Problem("ERROR", step.id(), "settings", failure.getMessage()));
                } catch (RuntimeException failure) {
                    out.add(new Problem("ERROR", step.id(), "settings", "Settings refused: " + failure.getMessage()));
                } catch (Exception closing) {
                    out.add(new Problem("WARNING", step.id(), "settings", "Step did not close: " + closing.getMessage()));
                }
            }

            for (int i = 0; i < step.next().size(); i++) {
                ChartDef.Transition t = step.next().get(i);
                // The index names the exact transition, e.g. "next[2]". Condition findings get the
                // suffix ".when", which the referencesOk test later uses to tell broken targets
                // from broken conditions.
                String field = "next[" + i + "]";
                if (!steps.containsKey(t.to())) {
                    out.add(new Problem("ERROR", step.id(), field, "No step '" + t.to() + "'"));
                }
                if (t.when() != null) {
                    for (Diagnostic d : Conditions.diagnose(t.when(), functions)) {
                        out.add(new Problem(d.error() ? "ERROR" : "WARNING", step.id(), field + ".when", d.message()));
                    }
                }
            }

            // A missing compensation target is an error here, but it does not block the graph
            // passes, because only "next[" fields are tested there.
            if (step.compensationStep() != null) {
                if (!steps.containsKey(step.compensationStep())) {
                    out.add(new Problem("ERROR", step.id(), "compensationStep",
                            "No step '" + step.compensationStep() + "'"));
                } else if (step.compensationStep().equals(step.id())) {
                    out.add(new Problem("ERROR", step.id(), "compensationStep", "A step cannot compensate itself"));
                }
            }

            undeclaredWrites(chart, step, out);

            // For example, a parallel step with one transition is refused. This error's field is
            // "next" without a bracket, so it does not stop the graph passes.
            if (step.kind().equals("com.rennerio.scadaops/parallel") && step.next().size() < 2) {
                out.add(new Problem("ERROR", step.id(), "next", "A parallel step needs at least two transitions"));
            }
            if (step.kind().equals("com.rennerio.scadaops/parallel")) {
                for (ChartDef.Transition t : step.next()) {
                    if (t.when() != null) {
                        out.add(new Problem("WARNING", step.id(), "next",
                                "Conditions on a parallel step's transitions are ignored"));
                    }
                }
            }
            // A timeoutMs of zero or below skips this comparison. For example, a 5000 ms delay
            // with a 3000 ms timeout is a WARNING, not an ERROR.
            if (step.kind().equals("com.rennerio.scadaops/delay") && step.timeoutMs() > 0) {
                try {
                    long duration = BuiltInSteps.control("com.rennerio.scadaops/delay", step.settingsJson())
                            .durationMs();
                    if (duration > step.timeoutMs()) {
                        out.add(new Problem("WARNING", step.id(), "timeoutMs",
                                "The delay is longer than the step's timeout"));
                    }
                } catch (IllegalArgumentException ignored) {
                    // refused by the step above
                }
            }
        }

        // Graph analyses only make sense if the references resolve.
        boolean referencesOk = out.stream().noneMatch(p -> p.severity().equals("ERROR")
                && p.field() != null && p.field().startsWith("next[") && !p.field().endsWith(".when"));
        // Condition errors, entry-step and compensation errors and settings errors still let the
        // graph passes run. Only an ERROR on a "next[i]" field stops them early.
        if (!referencesOk) {
            return out;
        }

        // All three passes append to the same list after the per-step findings; joins and loops
        // rely on every transition target existing in steps.
        reachability(chart, steps, out);
        joins(chart, steps, out);
        loops(chart, steps, out);
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------------------------------

    /** The settings key under which a built-in lists the variables it writes, or null. */
    private static String writtenVariables(String kind) {
        // Only these two built-in kinds list their writes under a settings key; script steps are
        // handled separately in undeclaredWrites, and every other kind writes nothing checked
        // here.
        if (kind.equals("com.rennerio.scadaops/action")) {
            return "assign";
        }
        if (kind.equals("com.rennerio.scadaops/read-tags")) {
            return "reads";
        }
        return null;
    }

    /** Reports every variable a step writes that the chart does not declare. */
    private static void undeclaredWrites(ChartDef chart, ChartDef.Step step, List<Problem> out) {
        // A script step names at most one written variable. When resultVariable is absent the
        // default null means there is nothing to check.
        if (step.kind().equals("com.rennerio.scadaops/script")) {
            String name;
            try {
                name = Json.Obj.parse("settings", step.settingsJson()).string("resultVariable", null, 64);
            } catch (IllegalArgumentException refused) {
                return; // already an ERROR in the settings loop above
            }
            if (name != null && !chart.variables().containsKey(name)) {
                out.add(new Problem("ERROR", step.id(), "settings.resultVariable",
                        "Writes the variable '" + name + "', which the chart does not declare"));
            }
            return;
        }
        String key = writtenVariables(step.kind());
        if (key == null) {
            return;
        }
        Map<String, String> writes;
        try {
            // Each key of the parsed map is a written variable name. Every undeclared name gets
            // its own problem, with a field such as "settings.assign.level".
            writes = BuiltInSteps.parseAssign(step.settingsJson(), key);
        } catch (Failure refused) {
            return; // already an ERROR in the settings loop above
        }
        for (String name : writes.keySet()) {
            if (!chart.variables().containsKey(name)) {
                out.add(new Problem("ERROR", step.id(), "settings." + key + "." + name,
                        "Writes the variable '" + name + "', which the chart does not declare"));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reachability
    // ---------------------------------------------------------------------------------------------

    private void reachability(ChartDef chart, Map<String, ChartDef.Step> steps, List<Problem> out) {
        // Roots are the entry step plus every compensation step. For example, with a→b, c
        // compensating b, and c→d, the reached set is {a,b,c,d}, and any other step gets a
        // WARNING. addAll works because reachable returns a mutable HashSet.
        Set<String> reached = reachable(chart.entryStep(), steps);
        // Compensation steps and what follows them count as reached.
        Set<String> compensations = new HashSet<>();
        for (ChartDef.Step s : steps.values()) {
            if (s.compensationStep() != null) {
                compensations.add(s.compensationStep());
            }
        }
        for (String compensation : compensations) {
            reached.addAll(reachable(compensation, steps));
        }
        for (ChartDef.Step s : steps.values()) {
            if (!reached.contains(s.id())) {
                out.add(new Problem("WARNING", s.id(), null,
                        "Step is not reachable from the entry step"));
            }
        }
    }

    /**
     * Breadth-first walk over transitions. It returns an empty set when from is not a key, skips
     * targets absent from steps, and uses seen.add so that a step queued twice is expanded once.
     * Callers pass a filtered map to stop the walk at certain kinds.
     */
    static Set<String> reachable(String from, Map<String, ChartDef.Step> steps) {
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        if (steps.containsKey(from)) {
            queue.add(from);
        }
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (!seen.add(id)) {
                continue;
            }
            ChartDef.Step step = steps.get(id);
            if (step == null) {
                continue;
            }
            for (ChartDef.Transition t : step.next()) {
                if (steps.containsKey(t.to())) {
                    queue.add(t.to());
                }
            }
        }
        return seen;
    }

    // ---------------------------------------------------------------------------------------------
    // Parallel / join pairing
    // ---------------------------------------------------------------------------------------------

    private void joins(ChartDef chart, Map<String, ChartDef.Step> steps, List<Problem> out) {
        // Counts transitions, not distinct sources, so two transitions from the same step to a
        // join count as two.
        Map<String, Integer> incoming = new HashMap<>();
        for (ChartDef.Step s : steps.values()) {
            for (ChartDef.Transition t : s.next()) {
                incoming.merge(t.to(), 1, Integer::sum);
            }
        }

        // A join must not be reachable from the entry step without passing a parallel step.
        Map<String, ChartDef.Step> withoutParallel = new LinkedHashMap<>();
        // With parallel steps removed from the map, the walk can neither enter nor pass through
        // them. If the entry step is itself parallel, reachedOutside is empty.
        for (ChartDef.Step s : steps.values()) {
            if (!s.kind().equals("com.rennerio.scadaops/parallel")) {
                withoutParallel.put(s.id(), s);
            }
        }
        Set<String> reachedOutside = reachable(chart.entryStep(), withoutParallel);

        for (ChartDef.Step join : steps.values()) {
            if (!join.kind().equals("com.rennerio.scadaops/join")) {
                continue;
            }
            // For example, a join targeted by only one transition is an error even if a parallel
            // step leads to it.
            if (incoming.getOrDefault(join.id(), 0) < 2) {
                out.add(new Problem("ERROR", join.id(), null,
                        "A join needs at least two incoming transitions"));
            }
            if (reachedOutside.contains(join.id())) {
                // The entry step itself being a join is not reported here.
                if (!join.id().equals(chart.entryStep())) {
                    out.add(new Problem("ERROR", join.id(), null,
                            "Join is reachable from the entry step outside a parallel step"));
                }
            }
            // At least one parallel step must have every one of its branches leading to this join.
            boolean matched = false;
            // The join is matched when any one parallel step has every branch reaching it in the
            // full graph. For example, p with next [x,y], x→j and y→j matches j; if y→k instead, p
            // does not. Parallel steps with no transitions are skipped, since they would match
            // vacuously.
            for (ChartDef.Step parallel : steps.values()) {
                if (!parallel.kind().equals("com.rennerio.scadaops/parallel")
                        || parallel.next().isEmpty()) {
                    continue;
                }
                boolean all = true;
                for (ChartDef.Transition branch : parallel.next()) {
                    if (!reachable(branch.to(), steps).contains(join.id())) {
                        all = false;
                    }
                }
                if (all) {
                    matched = true;
                }
            }
            if (!matched) {
                out.add(new Problem("ERROR", join.id(), null,
                        "No parallel step has every branch leading to this join"));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Implicit infinite loops
    // ---------------------------------------------------------------------------------------------

    /**
     * A cycle is allowed when some transition in it carries a condition or some step in it waits.
     * Otherwise it can only spin, and is refused.
     */
    private void loops(ChartDef chart, Map<String, ChartDef.Step> steps, List<Problem> out) {
        // Adjacency that ignores conditioned transitions — a cycle that survives this is an
        // unconditional cycle with no waiting step on it.
        Map<String, List<String>> edges = new HashMap<>();
        // Waiting steps get no entry at all and are never added as targets, so any cycle through
        // one disappears. For example, a→b→a with unconditional transitions is reported, but if b
        // is a delay step it is not.
        for (ChartDef.Step s : steps.values()) {
            if (BLOCKING.contains(s.kind())) {
                continue; // a waiting step breaks the loop
            }
            List<String> targets = new ArrayList<>();
            for (ChartDef.Transition t : s.next()) {
                // A step whose transitions all carry conditions still gets an entry, but with an
                // empty target list.
                if (t.when() != null && !s.kind().equals("com.rennerio.scadaops/parallel")) {
                    continue; // a condition breaks the loop
                }
                ChartDef.Step target = steps.get(t.to());
                if (target != null && !BLOCKING.contains(target.kind())) {
                    targets.add(t.to());
                }
            }
            edges.put(s.id(), targets);
        }

        // Colors are shared across all roots, so a step finished from one root is not walked again
        // from another.
        Map<String, Integer> color = new HashMap<>(); // absent = white, 1 = grey, 2 = black
        Set<String> reported = new HashSet<>();
        // The roots come in HashMap order, so which step id a loop is reported under, and where
        // its printed path starts, can vary between runs.
        for (String id : edges.keySet()) {
            cycle(id, edges, color, new ArrayDeque<>(), reported, out);
        }
    }

    /**
     * Depth-first search. Meeting a grey step means a back edge to a step still on path. Black
     * steps return at once, grey steps are reported, and white steps are pushed, expanded and then
     * popped.
     */
    private static void cycle(String id, Map<String, List<String>> edges, Map<String, Integer> color,
                              Deque<String> path, Set<String> reported, List<Problem> out) {
        Integer c = color.get(id);
        if (c != null && c == 2) {
            return;
        }
        if (c != null && c == 1) {
            // Grey: this is a back edge. Report the cycle once.
            List<String> loop = new ArrayList<>();
            boolean in = false;
            // Keeps the tail of the path from the first occurrence of id. For example, path
            // [s,a,b,c] with an edge c→a gives loop [a,b,c], printed as "a -> b -> c -> a".
            for (String p : path) {
                if (p.equals(id)) {
                    in = true;
                }
                if (in) {
                    loop.add(p);
                }
            }
            // The key is the sorted member set, e.g. "a>b>c", so the same loop found from another
            // entry point or rotation is reported only once.
            String key = String.join(">", new TreeSet<>(loop));
            if (reported.add(key)) {
                out.add(new Problem("ERROR", id, "next",
                        "Implicit infinite loop: " + String.join(" -> ", loop) + " -> " + id
                                + " has no condition and no waiting step"));
            }
            return;
        }
        color.put(id, 1);
        path.addLast(id);
        for (String next : edges.getOrDefault(id, List.of())) {
            cycle(next, edges, color, path, reported, out);
        }
        // Popping before coloring black keeps path equal to the current recursion stack, which the
        // loop extraction above depends on.
        path.removeLast();
        color.put(id, 2);
    }

    /** A host good enough to let a step type validate its settings. */
    static StepType.Host host(UUID chartId, ChartDef chart) {
        // Every step sees a 60-second timeout and development false. A step that asks for a secret
        // while being created gets a PERMISSION_DENIED Failure, which validate records as a
        // settings ERROR.
        return new StepType.Host() {
            @Override
            public UUID chartId() {
                return chartId;
            }

            @Override
            public String chartName() {
                return chart.name();
            }

            @Override
            public Duration timeout() {
                return Duration.ofSeconds(60);
            }

            @Override
            public boolean development() {
                return false;
            }

            @Override
            public String secret(UUID secretId) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "Secrets are not read during validation");
            }
        };
    }

    /**
     * WARNING entries alone never make this true.
     */
    static boolean hasErrors(List<Problem> problems) {
        return problems.stream().anyMatch(p -> p.severity().equals("ERROR"));
    }
}
