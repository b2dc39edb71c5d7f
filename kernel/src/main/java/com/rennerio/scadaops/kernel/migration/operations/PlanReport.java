/*
 * Turns a migration plan into a structured report tree and renders that tree as HTML. build walks
 * the plan's steps once in order. Each step adds a numbered row to "steps" and may copy evidence
 * into kind-specific sections (imports, history, alarms, retirements, cutover) before appending
 * any open items. A summary that counts those open items is added last. html reads only the built
 * tree, so it can render a stored report as well as a fresh one. It shows steps, open items and
 * the history and alarm tables, while import, retirement and cutover sections exist only in the
 * structured form.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

/**
 * Builds the two reports of a plan: one structured value carrying every step's evidence verbatim,
 * and an HTML rendering of the same.
 *
 * <p>The HTML is a minimal escaped document with raw fragments only where the value is already built
 * here. Every report carries the open-item list: anything not accepted is listed, never counted as
 * passed.
 */
final class PlanReport {

    /**
     * Written into every report as "statement" and printed as its own paragraph in the HTML.
     */
    static final String STATEMENT = "Anything not accepted is listed as an open item and "
        + "never counted as passed.";

    /** The longest open-item list one report carries. */
    static final int MAX_OPEN = 500;

    private PlanReport() {
    }

    /**
     * A version of 0 or below marks the report as not kept ("kept" false). The caller supplies
     * now, which becomes generatedAt, and a null actor becomes JSON null.
     */
    static ObjectNode build(MigrationPlan plan, int version, String trigger, String actor,
                            Instant now) {
        ObjectNode report = WireJson.object();
        report.put("planId", plan.id.toString());
        report.put("name", plan.name);
        PlanJson.put(report, "site", plan.site);
        report.put("version", version);
        report.put("kept", version > 0);
        report.put("trigger", trigger);
        report.put("generatedAt", now.toString());
        PlanJson.put(report, "generatedBy", actor);
        report.put("state", plan.state().name());
        report.put("statement", STATEMENT);
        // All seven arrays are created before the loop, so each property exists even when empty,
        // and the HTML walks them without checking for presence.
        ArrayNode steps = report.putArray("steps");
        ArrayNode imports = report.putArray("imports");
        ArrayNode history = report.putArray("history");
        ArrayNode alarms = report.putArray("alarms");
        ArrayNode retirements = report.putArray("retirements");
        ArrayNode cutover = report.putArray("cutover");
        ArrayNode open = report.putArray("openItems");
        // order is the 1-based position in plan.steps, so the third step gets 3.
        int order = 0;
        for (PlanStep step : plan.steps) {
            order++;
            steps.add(step(step, order));
            section(step, imports, history, cutover);
            // Alarm and retirement sections, like the ones section() adds, appear only for steps
            // whose evidence is non-empty.
            if (step.kind == StepKind.TRANSFER_ALARMS && !step.evidence.isEmpty()) {
                alarms.add(alarmSection(step));
            }
            if (step.kind == StepKind.RETIRE && !step.evidence.isEmpty()) {
                retirements.add(retireSection(step));
            }
            // Open items are gathered for every step, whether or not it has evidence.
            openItems(step, open);
        }
        // The summary is built after the loop because it needs the final size of the open-item
        // list.
        report.set("summary", summary(plan, open));
        return report;
    }

    private static ObjectNode step(PlanStep step, int order) {
        ObjectNode node = WireJson.object();
        node.put("id", step.id.toString());
        node.put("order", order);
        node.put("kind", step.kind.name());
        node.put("name", step.name);
        PlanJson.put(node, "owner", step.owner);
        node.put("state", step.state.name());
        node.put("attempts", step.attempts);
        PlanJson.put(node, "operator", step.operator);
        PlanJson.put(node, "startedAt", step.startedAt);
        PlanJson.put(node, "finishedAt", step.finishedAt);
        // Duration is given only when both times exist, otherwise null; a step started at 10:00:00
        // and finished at 10:00:02.5 gives 2500.
        if (step.startedAt != null && step.finishedAt != null) {
            node.put("durationMs", Duration.between(step.startedAt, step.finishedAt)
                .toMillis());
        } else {
            node.putNull("durationMs");
        }
        PlanJson.put(node, "diagnostic", step.diagnostic);
        PlanJson.put(node, "error", step.error);
        PlanJson.put(node, "skipReason", step.skipReason);
        node.set("evidence", step.evidence.deepCopy());
        // Reuses PlanJson's step encoding only for its attemptLog array; the rest of that encoded
        // step is discarded.
        node.set("attemptLog", PlanJson.encode(step, false).path("attemptLog"));
        return node;
    }

    private static void section(PlanStep step, ArrayNode imports, ArrayNode history,
                                ArrayNode cutover) {
        JsonNode evidence = step.evidence;
        // Steps without evidence add no section, so a step that never ran leaves these arrays
        // untouched.
        if (evidence.isEmpty()) {
            return;
        }
        if (step.kind.imports()) {
            imports.add(importSection(step));
        }
        if (step.kind == StepKind.TRANSFER_HISTORY) {
            history.add(historySection(step));
        }
        if (step.kind == StepKind.SHADOW || step.kind == StepKind.CUTOVER) {
            cutover.add(cutoverSection(step));
        }
    }

    private static ObjectNode importSection(PlanStep step) {
        JsonNode evidence = step.evidence;
        ObjectNode node = WireJson.object();
        node.put("stepId", step.id.toString());
        node.set("sessionId", evidence.path("sessionId"));
        node.set("planDigest", evidence.path("planDigest"));
        node.set("counts", evidence.path("counts"));
        // applied reads false when the evidence lacks it; the oracle is fixed text for every
        // import section.
        node.put("applied", evidence.path("applied").asBoolean(false));
        node.put("oracle", "the source export, classified by the capability inventory of each "
            + "family's translator");
        node.set("inventory", evidence.path("inventory"));
        return node;
    }

    private static ObjectNode historySection(PlanStep step) {
        JsonNode evidence = step.evidence;
        JsonNode reconciliation = evidence.path("reconciliation");
        ObjectNode node = WireJson.object();
        node.put("stepId", step.id.toString());
        node.set("jobId", evidence.path("historyJobId"));
        node.set("jobState", evidence.path("jobState"));
        node.set("counters", evidence.path("counters"));
        // The oracle falls back to "not reconciled" when reconciliation gives none, and accepted
        // is true only when jobState is exactly "ACCEPTED".
        node.put("oracle", reconciliation.path("oracle").asText("not reconciled"));
        node.put("accepted", "ACCEPTED".equals(evidence.path("jobState").asText()));
        node.set("tags", reconciliation.path("tags"));
        return node;
    }

    private static ObjectNode alarmSection(PlanStep step) {
        JsonNode evidence = step.evidence;
        JsonNode reconciliation = evidence.path("reconciliation");
        ObjectNode node = WireJson.object();
        node.put("stepId", step.id.toString());
        // Same shape as the history section, but it takes alarmJobId and the reconciliation's
        // sources instead of tags.
        node.set("jobId", evidence.path("alarmJobId"));
        node.set("jobState", evidence.path("jobState"));
        node.set("counters", evidence.path("counters"));
        node.put("oracle", reconciliation.path("oracle").asText("not reconciled"));
        node.put("accepted", "ACCEPTED".equals(evidence.path("jobState").asText()));
        node.set("sources", reconciliation.path("sources"));
        return node;
    }

    private static ObjectNode retireSection(PlanStep step) {
        JsonNode evidence = step.evidence;
        ObjectNode node = WireJson.object();
        node.put("stepId", step.id.toString());
        node.set("sessionId", evidence.path("sessionId"));
        node.set("retired", evidence.path("retired"));
        node.set("failed", evidence.path("failed"));
        node.set("confirmedBy", evidence.path("confirmedBy"));
        // The oracle defaults to the operator's confirmation when the evidence names none.
        node.put("oracle", evidence.path("oracle").asText("the operator's confirmation"));
        return node;
    }

    private static ObjectNode cutoverSection(PlanStep step) {
        JsonNode evidence = step.evidence;
        ObjectNode node = WireJson.object();
        node.put("stepId", step.id.toString());
        node.put("kind", step.kind.name());
        node.set("groupId", evidence.path("groupId"));
        node.set("groupName", evidence.path("groupName"));
        node.set("groupState", evidence.path("groupState"));
        // The oracle is taken from the comparison and falls back to the group's authority state.
        node.put("oracle", evidence.path("comparison").path("oracle").asText("the group's "
            + "authority state"));
        // These optional parts, and rollback below, are copied only when present, so absent ones
        // add no property at all.
        for (String field : new String[]{"comparison", "acceptance", "rehearsal", "cutover"}) {
            if (evidence.has(field)) {
                node.set(field, evidence.get(field));
            }
        }
        if (evidence.has("rollback")) {
            node.set("rollback", evidence.get("rollback"));
        }
        return node;
    }

    private static void openItems(PlanStep step, ArrayNode open) {
        // Any state other than SUCCEEDED is listed; a FAILED step gives kind "STEP_FAILED" with
        // its diagnostic as text.
        if (step.state != StepState.SUCCEEDED) {
            open(open, step, "STEP_" + step.state, stepText(step));
        }
        JsonNode evidence = step.evidence;
        // Each entry in the import inventory's open list becomes an item. Its kind is "IMPORT_"
        // plus the outcome, or "IMPORT_OPEN" when the outcome is missing, and its text reads "path
        // (family)".
        for (JsonNode item : evidence.path("inventory").path("open")) {
            open(open, step, "IMPORT_" + item.path("outcome").asText("OPEN"),
                item.path("path").asText() + " (" + item.path("family").asText() + ")");
        }
        for (JsonNode tag : evidence.path("reconciliation").path("tags")) {
            // Any verdict other than MATCH is listed, including a missing one, which gives the
            // bare kind "HISTORY_".
            if (!"MATCH".equals(tag.path("verdict").asText())) {
                open(open, step, "HISTORY_" + tag.path("verdict").asText(),
                    tag.path("sourcePath").asText());
            }
        }
        for (JsonNode source : evidence.path("reconciliation").path("sources")) {
            if (!"MATCH".equals(source.path("verdict").asText())) {
                open(open, step, "ALARMS_" + source.path("verdict").asText(),
                    source.path("sourcePath").asText());
            }
        }
        // Every entry of the evidence's failed array is listed as refused, keyed by its key.
        for (JsonNode item : evidence.path("failed")) {
            open(open, step, "RETIRE_REFUSED", item.path("key").asText());
        }
        // Comparison pairs are checked here only when acceptance was overridden. Each unaccepted
        // pair is then listed with an "(override)" suffix, and a missing path reads as "a pair".
        if (evidence.path("acceptance").path("override").asBoolean(false)) {
            for (JsonNode pair : evidence.path("comparison").path("pairs")) {
                if (!pair.path("accepted").asBoolean(false)) {
                    open(open, step, "COMPARISON_OPEN",
                        pair.path("path").asText("a pair") + " (override)");
                }
            }
        }
    }

    private static String stepText(PlanStep step) {
        // A skipped step shows its skip reason; any other step shows its diagnostic, or "Not run"
        // when it has none.
        if (step.state == StepState.SKIPPED) {
            return "Skipped: " + step.skipReason;
        }
        if (step.diagnostic != null) {
            return step.diagnostic;
        }
        return "Not run";
    }

    private static void open(ArrayNode open, PlanStep step, String kind, String text) {
        // Items past the cap are dropped without any marker in the list.
        if (open.size() >= MAX_OPEN) {
            return;
        }
        ObjectNode item = open.addObject();
        item.put("stepId", step.id.toString());
        item.put("stepName", step.name);
        item.put("kind", kind);
        item.put("text", text);
    }

    private static ObjectNode summary(MigrationPlan plan, ArrayNode open) {
        ObjectNode node = WireJson.object();
        node.put("steps", plan.steps.size());
        for (StepState state : StepState.values()) {
            // Only states with at least one step appear, under lower-case keys: two succeeded and
            // one failed step give "succeeded": 2 and "failed": 1. This differs from PlanJson's
            // counts, which list every state.
            long count = plan.steps.stream().filter(s -> s.state == state).count();
            if (count > 0) {
                node.put(state.name().toLowerCase(Locale.ROOT), count);
            }
        }
        node.put("openItems", open.size());
        node.put("complete", plan.state() == MigrationPlan.State.COMPLETED);
        // Acceptance needs both a COMPLETED plan and an empty open-item list; a completed plan
        // with one open item is complete but not accepted.
        node.put("accepted", plan.state() == MigrationPlan.State.COMPLETED && open.isEmpty());
        return node;
    }

    // -- HTML -----------------------------------------------------------------------------------

    /** The report HTML: a minimal escaped document with raw fragments only where built here. */
    static String html(JsonNode report) {
        StringBuilder out = new StringBuilder();
        out.append("<!doctype html><html lang=\"en\"><head>")
            .append("<meta charset=\"utf-8\">")
            .append("<title>Migration report: ").append(escape(report.path("name")))
            .append("</title>")
            .append("<style>body{font-family:sans-serif;margin:2em;color:#111}")
            .append("table{border-collapse:collapse;width:100%;margin:1em 0}")
            .append("th,td{border:1px solid #999;padding:4px 6px;text-align:left;font-size:13px}")
            .append("h1{font-size:22px}h2{font-size:17px;margin-top:1.5em}</style>")
            .append("</head><body>");
        out.append("<h1>Migration report: ").append(escape(report.path("name"))).append("</h1>");
        // Each value goes through escape, so a missing or null site prints as an empty string and
        // the numeric version prints as its text.
        out.append("<p>Site: ").append(escape(report.path("site")))
            .append(" &middot; Version ").append(escape(report.path("version")))
            .append(" &middot; ").append(escape(report.path("generatedAt")))
            .append(" &middot; by ").append(escape(report.path("generatedBy")))
            .append(" &middot; Plan ").append(escape(report.path("state"))).append("</p>");
        out.append("<p>").append(escape(report.path("statement"))).append("</p>");
        // Sections always render in this order: steps, open items, history, then alarm tables.
        stepsTable(report, out);
        openTable(report, out);
        historyTables(report, out);
        alarmTables(report, out);
        out.append("</body></html>");
        return out.toString();
    }

    private static void stepsTable(JsonNode report, StringBuilder out) {
        out.append("<h2>Steps</h2><table><tr><th>#</th><th>Step</th><th>Kind</th><th>State</th>")
            .append("<th>Operator</th><th>Started</th><th>Finished</th><th>Attempts</th>")
            .append("<th>Outcome</th></tr>");
        for (JsonNode step : report.path("steps")) {
            out.append("<tr><td>").append(escape(step.path("order")))
                .append("</td><td>").append(escape(step.path("name")))
                .append("</td><td>").append(escape(step.path("kind")))
                .append("</td><td>").append(escape(step.path("state")))
                .append("</td><td>").append(escape(step.path("operator")))
                .append("</td><td>").append(escape(step.path("startedAt")))
                .append("</td><td>").append(escape(step.path("finishedAt")))
                .append("</td><td>").append(escape(step.path("attempts")))
                .append("</td><td>")
                .append(escape(step.path("skipReason").isTextual()
                    ? "Skipped: " + step.path("skipReason").asText()
                    : step.path("diagnostic").asText("")))
                .append("</td></tr>");
        }
        out.append("</table>");
    }

    private static void openTable(JsonNode report, StringBuilder out) {
        // The heading count is the array's size, so it also stops at MAX_OPEN.
        out.append("<h2>Open items (").append(report.path("openItems").size()).append(")</h2>");
        // An empty or missing open-item array prints "None." instead of an empty table.
        if (report.path("openItems").isEmpty()) {
            out.append("<p>None.</p>");
            return;
        }
        out.append("<table><tr><th>Step</th><th>Kind</th><th>Item</th></tr>");
        for (JsonNode item : report.path("openItems")) {
            out.append("<tr><td>").append(escape(item.path("stepName")))
                .append("</td><td>").append(escape(item.path("kind")))
                .append("</td><td>").append(escape(item.path("text")))
                .append("</td></tr>");
        }
        out.append("</table>");
    }

    private static void historyTables(JsonNode report, StringBuilder out) {
        // Each history section gets its own heading and table; the rows are the reconciliation's
        // tags, and any missing column prints as an empty cell.
        for (JsonNode section : report.path("history")) {
            out.append("<h2>History reconciliation</h2>")
                .append("<p>Oracle: ").append(escape(section.path("oracle"))).append("</p>")
                .append("<table><tr><th>Source path</th><th>Verdict</th><th>Source rows</th>")
                .append("<th>Target rows</th></tr>");
            for (JsonNode tag : section.path("tags")) {
                out.append("<tr><td>").append(escape(tag.path("sourcePath")))
                    .append("</td><td>").append(escape(tag.path("verdict")))
                    .append("</td><td>").append(escape(tag.path("sourceRows")))
                    .append("</td><td>").append(escape(tag.path("targetRows")))
                    .append("</td></tr>");
            }
            out.append("</table>");
        }
    }

    private static void alarmTables(JsonNode report, StringBuilder out) {
        // Each alarm section gets its own heading and table, one row per reconciled source, with
        // missing counts shown as empty cells.
        for (JsonNode section : report.path("alarms")) {
            out.append("<h2>Alarm journal reconciliation</h2>")
                .append("<p>Oracle: ").append(escape(section.path("oracle"))).append("</p>")
                .append("<table><tr><th>Alarm source</th><th>Verdict</th><th>Source events</th>")
                .append("<th>Journal events</th></tr>");
            for (JsonNode source : section.path("sources")) {
                out.append("<tr><td>").append(escape(source.path("sourcePath")))
                    .append("</td><td>").append(escape(source.path("verdict")))
                    .append("</td><td>").append(escape(source.path("sourceEvents")))
                    .append("</td><td>").append(escape(source.path("targetEvents")))
                    .append("</td></tr>");
            }
            out.append("</table>");
        }
    }

    /** Escapes a value for HTML text and attribute content. */
    static String escape(JsonNode node) {
        // Java null, a missing node and JSON null all render as an empty string; other nodes are
        // escaped from their asText value, so numbers and booleans print as text.
        if (node == null || node.isMissingNode() || node.isNull()) {
            return "";
        }
        return escape(node.asText());
    }

    static String escape(String text) {
        // Replaces the five characters that matter in HTML text and quoted attributes and copies
        // everything else: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The text must not be
        // null.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
