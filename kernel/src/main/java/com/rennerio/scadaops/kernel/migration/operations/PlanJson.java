/*
 * Converts a migration plan, its steps and each step's attempt log between the in-memory objects
 * and Jackson JSON trees, in both directions. Encoding walks plan to steps to attempts and writes
 * absent values as explicit JSON nulls through put. It also adds derived fields (plan state,
 * per-state counts, each step's link and rollsBack) that decode never reads back. Decoding parses
 * text with WireJson's shared mapper and rebuilds the plan from the fields its constructor
 * requires. It then assigns the optional fields, reading nullable strings and instants through
 * text and instant so that missing, null or non-text values all become null. The report builder
 * reuses put and the step encoder.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The wire shape of a migration plan and its steps, also used by the reports.
 *
 * <p>Decoding falls back to defaults for absent properties, so a plan stored without one still reads.
 * The configuration is kept as an opaque copy and never parsed into values.
 */
public final class PlanJson {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private PlanJson() {
    }

    /** The whole plan; the configured form only when asked, never for a listing. */
    public static ObjectNode encode(MigrationPlan plan, boolean configs) {
        ObjectNode node = WireJson.object();
        node.put("id", plan.id.toString());
        node.put("name", plan.name);
        put(node, "site", plan.site);
        put(node, "description", plan.description);
        put(node, "createdBy", plan.createdBy);
        node.put("createdAt", plan.createdAt.toString());
        node.put("updatedAt", plan.updatedAt.toString());
        // A plan that has not completed writes "completedAt": null rather than omitting it, and
        // decode's instant helper turns that back into null.
        put(node, "completedAt", plan.completedAt);
        node.put("reportVersion", plan.reportVersion);
        node.put("state", plan.state().name());
        // Every StepState constant gets a property, including zeros: two SUCCEEDED steps and one
        // PENDING give SUCCEEDED 2, PENDING 1 and 0 for every other state. The step list is
        // scanned once per state.
        ObjectNode counts = node.putObject("counts");
        for (StepState state : StepState.values()) {
            counts.put(state.name(),
                plan.steps.stream().filter(s -> s.state == state).count());
        }
        ArrayNode steps = node.putArray("steps");
        for (PlanStep step : plan.steps) {
            // The configs flag passes down unchanged, so every step in one encoding uses the same
            // config form.
            steps.add(encode(step, configs));
        }
        return node;
    }

    /** The listing form: configuration summarised, no evidence, no attempt log. */
    public static ObjectNode summary(MigrationPlan plan) {
        // Encodes the full plan with summarised configs, then strips evidence and attemptLog from
        // each step node; the cast holds because the step encoder always returns object nodes.
        ObjectNode node = encode(plan, false);
        for (JsonNode step : node.path("steps")) {
            ((ObjectNode) step).remove("evidence");
            ((ObjectNode) step).remove("attemptLog");
        }
        return node;
    }

    /**
     * Dependency ids keep their list order as UUID strings. link and rollsBack come from the step
     * kind and are output only; step() never reads them back.
     */
    public static ObjectNode encode(PlanStep step, boolean config) {
        ObjectNode node = WireJson.object();
        node.put("id", step.id.toString());
        node.put("kind", step.kind.name());
        node.put("name", step.name);
        ArrayNode dependsOn = node.putArray("dependsOn");
        step.dependsOn.forEach(id -> dependsOn.add(id.toString()));
        put(node, "owner", step.owner);
        node.put("skippable", step.skippable);
        node.put("state", step.state.name());
        node.put("attempts", step.attempts);
        put(node, "operator", step.operator);
        put(node, "startedAt", step.startedAt);
        put(node, "finishedAt", step.finishedAt);
        put(node, "diagnostic", step.diagnostic);
        put(node, "error", step.error);
        put(node, "skipReason", step.skipReason);
        node.put("link", step.kind.link());
        node.put("rollsBack", step.kind.rollsBack());
        // The deep copy keeps later edits to the returned tree from reaching the step's own
        // config; without the flag, StepConfig.summary supplies the value instead.
        if (config) {
            node.set("config", step.config.deepCopy());
        } else {
            node.set("config", StepConfig.summary(step));
        }
        // Evidence is copied for the same reason; summary() removes it again from listing output.
        node.set("evidence", step.evidence.deepCopy());
        ArrayNode log = node.putArray("attemptLog");
        for (PlanStep.Attempt attempt : step.log) {
            log.add(encode(attempt));
        }
        return node;
    }

    /**
     * number, action and outcome are written as given; operator, the two times and diagnostic
     * become JSON null when absent.
     */
    private static ObjectNode encode(PlanStep.Attempt attempt) {
        ObjectNode node = WireJson.object();
        node.put("number", attempt.number());
        node.put("action", attempt.action());
        put(node, "operator", attempt.operator());
        put(node, "startedAt", attempt.startedAt());
        put(node, "finishedAt", attempt.finishedAt());
        node.put("outcome", attempt.outcome());
        put(node, "diagnostic", attempt.diagnostic());
        return node;
    }

    /**
     * A parse error surfaces as a Failure with code UNAVAILABLE rather than an IOException.
     */
    public static MigrationPlan decode(String json) {
        return decode(parse(json));
    }

    static MigrationPlan decode(JsonNode node) {
        // id, name and createdAt are required: a missing id reads as an empty string that
        // UUID.fromString rejects, and a missing createdAt fails Instant.parse. createdBy may
        // decode to null.
        MigrationPlan plan = new MigrationPlan(UUID.fromString(node.path("id").asText()),
            node.path("name").asText(), text(node, "createdBy"),
            Instant.parse(node.path("createdAt").asText()));
        plan.site = text(node, "site");
        plan.description = text(node, "description");
        // An absent updatedAt stays null; it is not filled from createdAt.
        plan.updatedAt = instant(node, "updatedAt");
        plan.completedAt = instant(node, "completedAt");
        // A plan stored without reportVersion reads as version 0.
        plan.reportVersion = node.path("reportVersion").asInt(0);
        // A missing "steps" property iterates as empty, so such a plan decodes with no steps;
        // stored order is kept.
        for (JsonNode step : node.path("steps")) {
            plan.steps.add(step(step));
        }
        return plan;
    }

    private static PlanStep step(JsonNode node) {
        // Each dependency must be a valid UUID string, or UUID.fromString throws.
        List<UUID> dependsOn = new ArrayList<>();
        for (JsonNode id : node.path("dependsOn")) {
            dependsOn.add(UUID.fromString(id.asText()));
        }
        JsonNode config = node.path("config");
        PlanStep step = new PlanStep(UUID.fromString(node.path("id").asText()),
            StepKind.valueOf(node.path("kind").asText()), node.path("name").asText(),
            dependsOn, config.isObject() ? (ObjectNode) config.deepCopy() : WireJson.object());
        step.owner = text(node, "owner");
        step.skippable = node.path("skippable").asBoolean(false);
        // A missing or null state reads as PENDING, but an unknown name makes valueOf throw
        // IllegalArgumentException.
        step.state = StepState.valueOf(node.path("state").asText(StepState.PENDING.name()));
        step.attempts = node.path("attempts").asInt(0);
        step.operator = text(node, "operator");
        step.startedAt = instant(node, "startedAt");
        step.finishedAt = instant(node, "finishedAt");
        step.diagnostic = text(node, "diagnostic");
        step.error = text(node, "error");
        step.skipReason = text(node, "skipReason");
        JsonNode evidence = node.path("evidence");
        // Non-object evidence is ignored, and the step keeps whatever evidence its constructor
        // set.
        if (evidence.isObject()) {
            step.evidence = (ObjectNode) evidence.deepCopy();
        }
        for (JsonNode attempt : node.path("attemptLog")) {
            step.log.add(attempt(attempt));
        }
        return step;
    }

    private static PlanStep.Attempt attempt(JsonNode node) {
        // number and outcome use asInt() and asText() without defaults, so missing values become 0
        // and an empty string.
        return new PlanStep.Attempt(node.path("number").asInt(), node.path("action").asText(),
            text(node, "operator"), instant(node, "startedAt"), instant(node, "finishedAt"),
            node.path("outcome").asText(), text(node, "diagnostic"));
    }

    static JsonNode parse(String json) {
        try {
            // Only the fixed message is carried into the Failure.
            return WireJson.MAPPER.readTree(json);
        } catch (IOException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, "A kept migration plan cannot be read");
        }
    }

    /**
     * The property is always present: null becomes JSON null, and any other value, such as a UUID
     * or Instant, is stored as its toString text.
     */
    static void put(ObjectNode node, String field, Object value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value.toString());
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Only textual nodes count; a number or boolean stored here reads as null rather than
        // being converted.
        return value.isTextual() ? value.textValue() : null;
    }

    private static Instant instant(JsonNode node, String field) {
        String text = text(node, field);
        // Null gives null; a malformed timestamp throws DateTimeParseException from Instant.parse.
        return text == null ? null : Instant.parse(text);
    }
}
