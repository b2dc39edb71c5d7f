/*
 * Builds the plan's exception list on demand, in step order, from FAILED and BLOCKED steps only. A
 * failed step gets one STEP_FAILED entry, then one entry per problem found under known evidence
 * keys, each key written by a different step kind. A blocked step gets one entry naming the
 * dependencies that block it. Every entry is written by add in the same shape: a kind, the step's
 * id, name and kind, a text, a resolution and the link of the step kind where the decision is
 * taken.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Derives a plan's exception list from its steps: what requires a decision, and
 * where to take the decision.
 *
 * <p>Nothing here is stored: a failed step carries its evidence, and the
 * evidence names the blocking items, conflicts, unresolved paths and mismatched
 * tags the list is built from.
 */
final class PlanExceptions {

    /** What kind of decision an exception needs. */
    enum Kind {
        STEP_FAILED,
        BLOCKED_DEPENDENCY,
        IMPORT_CONFLICT,
        IMPORT_DEPENDENCY,
        UNRESOLVED_HISTORY_PATH,
        RECONCILE_MISMATCH,
        COMPARISON_FAILURE,
        UNRESOLVED_ALARM_SOURCE,
        RETIRE_REFUSED
    }

    private PlanExceptions() {
    }

    static ArrayNode of(MigrationPlan plan) {
        ArrayNode out = WireJson.array();
        for (PlanStep step : plan.steps) {
            if (step.state == StepState.FAILED) {
                failed(step, out);
            }
            if (step.state == StepState.BLOCKED) {
                blocked(plan, step, out);
            }
        }
        return out;
    }

    private static void failed(PlanStep step, ArrayNode out) {
        add(out, Kind.STEP_FAILED, step, failedText(step), failedResolution(step), step.kind.link());

        JsonNode evidence = step.evidence;
        // path on an absent key gives a missing node that iterates as empty, so only the keys
        // present in this step's evidence add entries.
        for (JsonNode blocker : evidence.path("blocking")) {
            importBlocker(step, blocker, out);
        }
        for (JsonNode path : evidence.path("unresolved")) {
            add(out, Kind.UNRESOLVED_HISTORY_PATH, step,
                    path.path("path").asText() + ": " + path.path("reason").asText(),
                    "Import the tag in a migration session or correct the path, then retry",
                    StepKind.TRANSFER_HISTORY.link());
        }
        for (JsonNode tag : evidence.path("reconciliation").path("tags")) {
            mismatch(step, tag, out);
        }
        // unresolvedSources and reconciliation.sources are the keys the alarm step writes into its
        // evidence.
        for (JsonNode source : evidence.path("unresolvedSources")) {
            add(out, Kind.UNRESOLVED_ALARM_SOURCE, step,
                    source.path("path").asText() + ": " + source.path("reason").asText(),
                    "Import the tag and its alarm in a migration session or correct the source, then retry",
                    StepKind.TRANSFER_ALARMS.link());
        }
        for (JsonNode source : evidence.path("reconciliation").path("sources")) {
            alarmMismatch(step, source, out);
        }
        for (JsonNode item : evidence.path("failed")) {
            add(out, Kind.RETIRE_REFUSED, step,
                    item.path("key").asText() + ": " + item.path("message").asText(),
                    "Remove what still references the resource, then retry the step",
                    StepKind.RETIRE.link());
        }
        for (JsonNode pair : evidence.path("comparison").path("pairs")) {
            comparison(step, pair, out);
        }
    }

    private static String failedText(PlanStep step) {
        // Example: diagnostic Transfer failed with error CANCELLED gives Transfer failed
        // (CANCELLED); a null error, or one equal to the diagnostic, leaves the diagnostic alone.
        return step.error == null || step.error.equals(step.diagnostic)
                ? step.diagnostic
                : step.diagnostic + " (" + step.error + ")";
    }

    private static String failedResolution(PlanStep step) {
        // The switch expression covers every step kind without a default, so adding a kind
        // requires a resolution here.
        return switch (step.kind) {
            case IMPORT_TAGS, IMPORT_PROJECT ->
                    "Give each conflict a choice in the step, or fix the export, then retry";
            case TRANSFER_HISTORY, TRANSFER_ALARMS ->
                    "Fix the source or target, then retry: a failed transfer resumes from its checkpoint";
            case RETIRE -> "Remove what still references the refused items, then retry";
            case SHADOW -> "Let the comparison agree for its window (or give an override), then retry";
            case CUTOVER -> "Resolve the refusal and retry, or roll the group back to SHADOW";
            case MANUAL -> "Confirm the checklist";
        };
    }

    /** One blocking item: a refused key from an import. */
    private static void importBlocker(PlanStep step, JsonNode blocker, ArrayNode out) {
        String reason = blocker.path("reason").asText();
        // asText with a default falls back to the blocker's path when it has no key.
        String key = blocker.path("key").asText(blocker.path("path").asText());
        // The reason's prefix alone decides conflict versus dependency, and with it the suggested
        // resolution.
        boolean conflict = reason.startsWith("unresolved conflict");
        add(out,
                conflict ? Kind.IMPORT_CONFLICT : Kind.IMPORT_DEPENDENCY,
                step, key + ": " + reason,
                conflict
                        ? "Choose ADOPT, RENAME or SKIP for " + key + " in the step's choices, then retry"
                        : "Import what " + key + " depends on first, or remove it from the export",
                StepKind.IMPORT_TAGS.link());
    }

    /** One differing tag from a reconciliation. */
    private static void mismatch(PlanStep step, JsonNode tag, ArrayNode out) {
        String verdict = tag.path("verdict").asText();
        // Matching tags are skipped; the differences node is appended as its JSON text.
        if (verdict.equals("MATCH")) {
            return;
        }
        add(out, Kind.RECONCILE_MISMATCH, step,
                tag.path("sourcePath").asText() + ": " + verdict + " " + tag.path("differences"),
                "Check the transfer on the History transfer tab and retry to reconcile again",
                StepKind.TRANSFER_HISTORY.link());
    }

    /** One differing alarm source from an alarm reconciliation. */
    private static void alarmMismatch(PlanStep step, JsonNode source, ArrayNode out) {
        String verdict = source.path("verdict").asText();
        if (verdict.equals("MATCH")) {
            return;
        }
        add(out, Kind.RECONCILE_MISMATCH, step,
                source.path("sourcePath").asText() + ": " + verdict + " " + source.path("differences"),
                "Check the alarm transfer on the History transfer tab and retry to reconcile again",
                StepKind.TRANSFER_ALARMS.link());
    }

    /** One unaccepted shadow pair. */
    private static void comparison(PlanStep step, JsonNode pair, ArrayNode out) {
        // An absent accepted flag reads as false, so such pairs are listed.
        if (pair.path("accepted").asBoolean(false)) {
            return;
        }
        // A missing or non-textual path is shown as the words a pair.
        String path = pair.path("path").isTextual() ? pair.path("path").asText() : "a pair";
        add(out, Kind.COMPARISON_FAILURE, step,
                path + ": " + pair.path("status").asText() + " for " + pair.path("agreeingForSeconds"),
                "Let the pair agree for the window or correct the comparison",
                StepKind.SHADOW.link());
    }

    private static void blocked(MigrationPlan plan, PlanStep step, ArrayNode out) {
        List<String> waiting = new ArrayList<>();
        for (UUID dependency : step.dependsOn) {
            // Only dependencies that block are named, each as name (state); unfinished
            // dependencies, or ids missing from the plan, are left out.
            plan.step(dependency)
                    .filter(MigrationPlan::blocks)
                    .ifPresent(d -> waiting.add(d.name + " (" + d.state + ")"));
        }
        add(out, Kind.BLOCKED_DEPENDENCY, step,
                "Waits on " + String.join(", ", waiting),
                "Retry the failed step, or skip it as skippable",
                StepKind.MANUAL.link());
    }

    private static void add(ArrayNode out, Kind kind, PlanStep step,
                            String text, String resolution, String link) {
        ObjectNode entry = out.addObject();
        entry.put("kind", kind.name());
        entry.put("stepId", step.id.toString());
        entry.put("stepName", step.name);
        entry.put("stepKind", step.kind.name());
        entry.put("text", text);
        entry.put("resolution", resolution);
        entry.put("link", link);
    }
}
