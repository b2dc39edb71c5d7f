/*
 * Converts between the pipeline API's JSON requests and responses and the PipelineService records.
 * Request readers take one field at a time from a Jackson tree and throw whatever WireJson.invalid
 * returns when the field has the wrong type. Response builders turn service records into
 * ObjectNode and ArrayNode trees through shared helpers: json parses stored JSON text and falls
 * back to a string node, text and payloadOrNull write explicit nulls, and counts copies per-port
 * counters. trace and child call each other so nested child invocations render to any depth. Every
 * method is static and holds no state, so calls may come in any order.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Pipeline API wire shapes. */
final class PipelineWire {
    /**
     * Holds only static helpers, so the private constructor keeps it from being instantiated.
     */
    private PipelineWire() {
    }

    static String body(JsonNode request) {
        // Reads the field named "body" under the same object-or-text rules.
        return body(request, "body");
    }

    /**
     * Accepts the body either as an inline JSON object, which is serialized back to compact text,
     * or as a string already holding the text, which is returned untouched. A missing field, null,
     * a number or an array is rejected.
     */
    static String body(JsonNode request, String field) {
        JsonNode body = request.path(field);
        if (body.isObject()) {
            return body.toString();
        }
        if (body.isTextual()) {
            return body.textValue();
        }
        throw WireJson.invalid(field + " must be a pipeline body object");
    }

    static boolean flag(JsonNode request, String field) {
        JsonNode value = request.path(field);
        // An absent or explicit null flag counts as false, so callers can leave optional switches
        // out.
        if (value.isMissingNode() || value.isNull()) {
            return false;
        }
        // Only a real JSON boolean passes; the string "true" or the number 1 is rejected rather
        // than coerced.
        if (!value.isBoolean()) {
            throw WireJson.invalid(field + " must be true or false");
        }
        return value.booleanValue();
    }

    static int maxEvents(JsonNode request) {
        JsonNode value = request.path("maxEvents");
        // Absent or null gives 0, and the callers receive that 0 as the value for an unset limit.
        if (value.isMissingNode() || value.isNull()) {
            return 0;
        }
        if (!value.canConvertToInt() || value.asInt() != value.asDouble()) {
            throw WireJson.invalid("maxEvents must be an integer");
        }
        return value.asInt();
    }

    /**
     * Returns the stage ids in request order, keeping duplicates. Absent or null gives an empty
     * list, and so does an empty array.
     */
    static List<String> breakpoints(JsonNode request) {
        JsonNode value = request.path("breakpoints");
        if (value.isMissingNode() || value.isNull()) {
            return List.of();
        }
        if (!value.isArray()) {
            throw WireJson.invalid("breakpoints must be an array of stage ids");
        }
        List<String> out = new ArrayList<>();
        for (JsonNode id : value) {
            // One non-string element rejects the whole array, so callers never get a partial list.
            if (!id.isTextual()) {
                throw WireJson.invalid("breakpoints must be an array of stage ids");
            }
            out.add(id.textValue());
        }
        return out;
    }

    static String input(JsonNode request) {
        JsonNode input = request.path("input");
        // Only a missing field maps to null. An explicit JSON null comes back as the text "null",
        // and {"input": 5} gives "5", so callers can tell "not sent" apart from "sent as null".
        return input.isMissingNode() ? null : input.toString();
    }

    /**
     * Turns stored JSON text back into a tree so it is embedded as structure rather than as an
     * escaped string: "42" becomes the number 42.
     */
    private static JsonNode json(String text) {
        if (text == null) {
            // Missing text is written as JSON null, so the key stays present in the response.
            return WireJson.F.nullNode();
        }
        try {
            return WireJson.MAPPER.readTree(text);
        } catch (Exception e) {
            // Text that does not parse is kept as a plain string node instead of failing the whole
            // response; for example, abc becomes the string "abc".
            return WireJson.F.textNode(text);
        }
    }

    /**
     * Keeps list order, parsing each entry with json so valid and invalid texts can sit in the
     * same array.
     */
    private static ArrayNode jsonArray(List<String> texts) {
        ArrayNode array = WireJson.array();
        for (String text : texts) {
            array.add(json(text));
        }
        return array;
    }

    /**
     * Builds three arrays, triggers, stages and functions, each in the order the catalog lists
     * them. Schema and shape texts are parsed with json so clients receive nested objects.
     */
    static ObjectNode catalog(PipelineService.Catalog catalog) {
        ObjectNode node = WireJson.object();
        ArrayNode triggers = node.putArray("triggers");
        for (PipelineService.CatalogTrigger t : catalog.triggers()) {
            ObjectNode item = triggers.addObject();
            item.put("kind", t.kind());
            item.put("label", t.label());
            item.put("description", t.description());
            item.set("configSchema", json(t.configSchemaJson()));
            item.set("eventShape", json(t.eventShapeJson()));
        }
        ArrayNode stages = node.putArray("stages");
        for (PipelineService.CatalogStage s : catalog.stages()) {
            ObjectNode item = stages.addObject();
            item.put("kind", s.kind());
            item.put("category", s.category());
            item.put("label", s.label());
            item.put("description", s.description());
            ObjectNode inputs = item.putObject("inputs");
            inputs.put("min", s.minInputs());
            // A null maximum is written as an explicit JSON null rather than left out, so "max" is
            // always present beside "min".
            if (s.maxInputs() == null) {
                inputs.putNull("max");
            } else {
                inputs.put("max", s.maxInputs());
            }
            ArrayNode outputs = item.putArray("outputs");
            // Port names are copied as plain strings in list order.
            s.outputs().forEach(outputs::add);
            text(item, "dynamicOutputs", s.dynamicOutputs());
            item.put("sideEffects", s.sideEffects());
            item.set("configSchema", json(s.configSchemaJson()));
        }
        ArrayNode functions = node.putArray("functions");
        for (PipelineService.CatalogFunction f : catalog.functions()) {
            ObjectNode item = functions.addObject();
            item.put("name", f.name());
            item.put("signature", f.signature());
            item.put("description", f.description());
        }
        return node;
    }

    static ObjectNode queryResult(PipelineService.QueryResult result) {
        ObjectNode node = WireJson.object();
        ArrayNode nodes = node.putArray("nodes");
        for (PipelineService.QueryNode n : result.nodes()) {
            ObjectNode item = nodes.addObject();
            item.put("path", n.path());
            item.put("name", n.name());
            item.put("kind", n.kind());
            item.put("model", n.model());
            ObjectNode metadata = item.putObject("metadata");
            // Metadata keys are sorted so the output order is the same whatever order the map
            // iterates in: {b, a} is written as a, then b.
            n.metadata().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> metadata.put(e.getKey(), e.getValue()));
        }
        // count and truncated come from the service result and are not recomputed from the nodes
        // array.
        node.put("count", result.count());
        node.put("truncated", result.truncated());
        return node;
    }

    static ObjectNode callable(PipelineService.CallablePipeline p) {
        ObjectNode node = WireJson.object();
        node.put("id", p.id().toString());
        node.put("name", p.name());
        node.put("enabled", p.enabled());
        node.put("hasReturn", p.hasReturn());
        return node;
    }

    static ObjectNode diagnostic(PipelineService.Diagnostic d) {
        ObjectNode node = WireJson.object();
        // Writes the enum constant's name, so the severity appears exactly as declared.
        node.put("severity", d.severity().name());
        text(node, "triggerId", d.triggerId());
        text(node, "stageId", d.stageId());
        // When the diagnostic is not tied to an edge, "edge" is still present as null, so every
        // diagnostic has the same keys.
        if (d.edge() == null) {
            node.putNull("edge");
        } else {
            ObjectNode edge = node.putObject("edge");
            edge.put("from", d.edge().from());
            edge.put("port", d.edge().port());
            edge.put("to", d.edge().to());
        }
        text(node, "field", d.field());
        node.put("message", d.message());
        return node;
    }

    /**
     * Writes null values as explicit JSON nulls, keeping the field present. Several builders
     * instead omit a field when it is null, so each field's rule differs by builder.
     */
    private static void text(ObjectNode node, String field, String value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value);
        }
    }

    /**
     * Keeps the service's order, and an empty list gives an empty array rather than null.
     */
    static ArrayNode diagnostics(List<PipelineService.Diagnostic> diagnostics) {
        ArrayNode array = WireJson.array();
        for (PipelineService.Diagnostic d : diagnostics) {
            array.add(diagnostic(d));
        }
        return array;
    }

    static ObjectNode validation(PipelineService.Validation v) {
        ObjectNode node = WireJson.object();
        node.put("valid", v.valid());
        // The graph text goes through json, so it arrives as a nested object, or as a string if it
        // cannot be parsed.
        node.set("graph", json(v.graphJson()));
        node.set("diagnostics", diagnostics(v.diagnostics()));
        return node;
    }

    static ObjectNode tryResult(PipelineService.TryResult r) {
        ObjectNode node = WireJson.object();
        ArrayNode outputs = node.putArray("outputs");
        // Each output keeps its port name beside a value parsed from its stored JSON text.
        for (PipelineService.TryOutput o : r.outputs()) {
            ObjectNode item = outputs.addObject();
            item.put("port", o.port());
            item.set("value", json(o.valueJson()));
        }
        // error is null on success, but the key is always written.
        text(node, "error", r.error());
        node.put("durationMs", r.durationMs());
        node.set("diagnostics", diagnostics(r.diagnostics()));
        return node;
    }

    static ObjectNode testResult(PipelineService.TestResult r) {
        ObjectNode node = WireJson.object();
        node.put("invocationId", r.invocationId().toString());
        node.put("startedAt", r.startedAt().toString());
        node.put("durationMs", r.durationMs());
        node.put("events", r.events());
        ArrayNode stages = node.putArray("stages");
        for (PipelineService.StageTrace s : r.stages()) {
            // Each stage is rendered by trace, which recurses into child invocations.
            stages.add(trace(s));
        }
        node.set("diagnostics", diagnostics(r.diagnostics()));
        return node;
    }

    /**
     * Renders one stage run. Input samples form a flat array, and output samples are grouped under
     * their port name. Child invocations are rendered by child, which calls trace again, so the
     * nesting depth follows the depth of the recorded child calls.
     */
    private static ObjectNode trace(PipelineService.StageTrace s) {
        ObjectNode node = WireJson.object();
        node.put("stageId", s.stageId());
        node.put("kind", s.kind());
        node.put("durationMs", s.durationMs());
        // "in" is a single count while "out" is a per-port object built by counts.
        node.put("in", s.in());
        node.set("out", counts(s.out()));
        node.set("samplesIn", jsonArray(s.samplesIn()));
        ObjectNode samplesOut = node.putObject("samplesOut");
        // Each port gets its own array, in the map's iteration order.
        s.samplesOut().forEach((port, samples) -> samplesOut.set(port, jsonArray(samples)));
        ArrayNode errors = node.putArray("errors");
        s.errors().forEach(errors::add);
        text(node, "note", s.note());
        node.set("writes", jsonArray(s.writes()));
        ArrayNode children = node.putArray("children");
        for (PipelineService.ChildTrace c : s.children()) {
            children.add(child(c));
        }
        return node;
    }

    /**
     * Renders a child invocation as its ids plus its own stage traces.
     */
    private static ObjectNode child(PipelineService.ChildTrace c) {
        ObjectNode child = WireJson.object();
        child.put("pipelineId", c.pipelineId().toString());
        child.put("invocationId", c.invocationId().toString());
        ArrayNode stages = child.putArray("stages");
        for (PipelineService.StageTrace t : c.stages()) {
            stages.add(trace(t));
        }
        return child;
    }

    /**
     * Copies port counters in the map's iteration order with no sorting, unlike query metadata.
     */
    private static ObjectNode counts(Map<String, Long> counts) {
        ObjectNode node = WireJson.object();
        counts.forEach(node::put);
        return node;
    }

    static ObjectNode counters(PipelineService.StageCounters s) {
        ObjectNode node = WireJson.object();
        node.put("in", s.in());
        node.put("out", s.out());
        node.put("errors", s.errors());
        text(node, "lastError", s.lastError());
        node.put("durationMs", s.durationMs());
        node.set("ports", counts(s.ports()));
        // "held" is left out entirely when null; stageState instead writes it as an explicit null.
        if (s.held() != null) {
            node.put("held", s.held());
        }
        return node;
    }

    static ObjectNode triggerStatus(PipelineService.TriggerStatus t) {
        ObjectNode node = WireJson.object();
        node.put("kind", t.kind());
        text(node, "problem", t.problem());
        node.put("pending", t.pending());
        // The mapper converts the position object, so its JSON shape follows that type's own
        // fields rather than anything fixed here.
        node.set("position", WireJson.MAPPER.valueToTree(t.position()));
        return node;
    }

    /**
     * Exactly one of two shapes comes out. A truncated payload keeps its raw text under "text"
     * with "truncated" and "size" and is not parsed. A whole payload is parsed into "value".
     * Clients tell them apart by which key is present.
     */
    static ObjectNode payload(PipelineService.Payload p) {
        ObjectNode node = WireJson.object();
        if (p.truncated()) {
            node.put("text", p.json());
            node.put("truncated", true);
            node.put("size", p.size());
        } else {
            node.set("value", json(p.json()));
        }
        return node;
    }

    private static ArrayNode payloads(List<PipelineService.Payload> payloads) {
        ArrayNode array = WireJson.array();
        for (PipelineService.Payload p : payloads) {
            array.add(payload(p));
        }
        return array;
    }

    /**
     * A missing payload is written as JSON null rather than as an empty payload object.
     */
    private static void payloadOrNull(ObjectNode node, String field, PipelineService.Payload p) {
        if (p == null) {
            node.putNull(field);
        } else {
            node.set(field, payload(p));
        }
    }

    static ObjectNode change(PipelineService.Change c) {
        ObjectNode node = WireJson.object();
        node.put("op", c.op());
        node.put("path", c.path());
        // "redacted" appears only when true; there is no false value to check.
        if (c.redacted()) {
            node.put("redacted", true);
        }
        // before and after are each omitted when their text is null, so a change may carry either
        // one, both or neither.
        if (c.beforeJson() != null) {
            node.set("before", json(c.beforeJson()));
        }
        if (c.afterJson() != null) {
            node.set("after", json(c.afterJson()));
        }
        return node;
    }

    private static ArrayNode changes(List<PipelineService.Change> changes) {
        ArrayNode array = WireJson.array();
        for (PipelineService.Change c : changes) {
            array.add(change(c));
        }
        return array;
    }

    /**
     * Describes a stage's stored state. held and keys become explicit nulls when unknown, while
     * each item carries only the fields it has.
     */
    static ObjectNode stageState(PipelineService.StageState s) {
        ObjectNode node = WireJson.object();
        node.put("stageId", s.stageId());
        node.put("kind", s.kind());
        if (s.held() == null) {
            node.putNull("held");
        } else {
            node.put("held", s.held());
        }
        if (s.keys() == null) {
            node.putNull("keys");
        } else {
            node.put("keys", s.keys());
        }
        ArrayNode items = node.putArray("items");
        for (PipelineService.StateItem item : s.items()) {
            ObjectNode i = items.addObject();
            // Item fields are omitted rather than nulled, so an item may have a key and value, a
            // due time and event, or any mix.
            if (item.key() != null) {
                i.put("key", item.key());
            }
            if (item.value() != null) {
                i.set("value", payload(item.value()));
            }
            if (item.dueAt() != null) {
                i.put("dueAt", item.dueAt().toString());
            }
            if (item.event() != null) {
                i.set("event", payload(item.event()));
            }
        }
        // truncated comes from the service and reports whether items were cut short.
        node.put("truncated", s.truncated());
        return node;
    }

    /**
     * Renders a debug session with its per-stage detail from debugStage and its diagnostics.
     * pausedAt and pausedEvent are written as null when the session is not paused at a stage.
     */
    static ObjectNode session(PipelineService.DebugSession s) {
        ObjectNode node = WireJson.object();
        node.put("sessionId", s.sessionId().toString());
        node.put("status", s.status());
        text(node, "pausedAt", s.pausedAt());
        ArrayNode breakpoints = node.putArray("breakpoints");
        s.breakpoints().forEach(breakpoints::add);
        // expiresAt is required here; a null would fail when toString is called.
        node.put("expiresAt", s.expiresAt().toString());
        node.put("events", s.events());
        node.put("durationMs", s.durationMs());
        node.put("redacted", s.redacted());
        ArrayNode stages = node.putArray("stages");
        for (PipelineService.DebugStage stage : s.stages()) {
            stages.add(debugStage(stage));
        }
        node.set("diagnostics", diagnostics(s.diagnostics()));
        if (s.pausedEvent() == null) {
            node.putNull("pausedEvent");
        } else {
            node.put("pausedEvent", s.pausedEvent());
        }
        return node;
    }

    /**
     * Renders one stage of a debug session. Inputs and per-port outputs are payload lists, and
     * pairs link each input to the outputs it produced. Errors carry their payload or null, and
     * child invocations go through child and trace.
     */
    private static ObjectNode debugStage(PipelineService.DebugStage s) {
        ObjectNode node = WireJson.object();
        node.put("stageId", s.stageId());
        node.put("kind", s.kind());
        node.put("state", s.state());
        node.put("inCount", s.inCount());
        node.set("outCount", counts(s.outCount()));
        node.set("in", payloads(s.in()));
        ObjectNode out = node.putObject("out");
        s.out().forEach((port, list) -> out.set(port, payloads(list)));
        ArrayNode pairs = node.putArray("pairs");
        for (PipelineService.PayloadPair p : s.pairs()) {
            ObjectNode pair = pairs.addObject();
            pair.set("input", payload(p.input()));
            ArrayNode outputs = pair.putArray("outputs");
            for (PipelineService.PortPayload o : p.outputs()) {
                ObjectNode output = outputs.addObject();
                output.put("port", o.port());
                output.set("payload", payload(o.payload()));
            }
            // A null change list leaves "changes" out, while an empty list writes an empty array,
            // so the two cases stay distinct.
            if (p.changes() != null) {
                pair.set("changes", changes(p.changes()));
            }
        }
        ArrayNode errors = node.putArray("errors");
        for (PipelineService.PayloadError e : s.errors()) {
            ObjectNode error = errors.addObject();
            error.put("message", e.message());
            payloadOrNull(error, "payload", e.payload());
        }
        node.set("writes", payloads(s.writes()));
        ArrayNode children = node.putArray("children");
        for (PipelineService.ChildTrace c : s.children()) {
            children.add(child(c));
        }
        // The stored state view is attached only when the service supplied one.
        if (s.stateView() != null) {
            node.set("stateView", stageState(s.stateView()));
        }
        text(node, "note", s.note());
        return node;
    }

    /**
     * Runs of the base pipeline and the body under test are rendered in full by testResult, then
     * compared stage by stage, with each difference naming a port, an item index and its changes.
     */
    static ObjectNode comparison(PipelineService.Comparison c) {
        ObjectNode node = WireJson.object();
        node.set("base", testResult(c.base()));
        node.set("body", testResult(c.body()));
        ArrayNode stages = node.putArray("stages");
        for (PipelineService.StageComparison s : c.stages()) {
            ObjectNode stage = stages.addObject();
            stage.put("stageId", s.stageId());
            text(stage, "kind", s.kind());
            stage.put("presence", s.presence());
            // A stage run on only one side gets null counts for the other side through
            // stageCounts.
            stageCounts(stage, "base", s.base());
            stageCounts(stage, "body", s.body());
            ArrayNode differences = stage.putArray("differences");
            for (PipelineService.Difference d : s.differences()) {
                ObjectNode difference = differences.addObject();
                difference.put("port", d.port());
                difference.put("index", d.index());
                difference.set("changes", changes(d.changes()));
            }
        }
        return node;
    }

    /**
     * A null entry means the stage has no counts on that side, written as JSON null; otherwise the
     * input total and per-port outputs are written.
     */
    private static void stageCounts(ObjectNode node, String field, PipelineService.StageCounts c) {
        if (c == null) {
            node.putNull(field);
            return;
        }
        ObjectNode counts = node.putObject(field);
        counts.put("in", c.in());
        counts.set("out", counts(c.out()));
    }

    static ObjectNode invocation(PipelineService.InvocationSummary s) {
        ObjectNode node = WireJson.object();
        node.put("invocationId", s.invocationId().toString());
        text(node, "triggerId", s.triggerId());
        node.put("kind", s.kind());
        node.put("startedAt", s.startedAt().toString());
        node.put("durationMs", s.durationMs());
        node.put("events", s.events());
        node.put("queued", s.queued());
        node.put("errors", s.errors());
        // Parent and starter ids are written as null for top-level invocations with no recorded
        // value.
        if (s.parentInvocationId() == null) {
            node.putNull("parentInvocationId");
        } else {
            node.put("parentInvocationId", s.parentInvocationId().toString());
        }
        node.put("depth", s.depth());
        if (s.startedBy() == null) {
            node.putNull("startedBy");
        } else {
            node.put("startedBy", s.startedBy().toString());
        }
        ArrayNode stages = node.putArray("stages");
        for (PipelineService.StageCounters c : s.stages()) {
            // Reuses the counters shape and appends the stage id, so "stageId" comes last among
            // the stage's keys.
            ObjectNode stage = counters(c);
            stage.put("stageId", c.stageId());
            stages.add(stage);
        }
        return node;
    }

    /** A record detail: with inputs, the recorded input (or the overflow marker). */
    static ObjectNode invocation(PipelineService.InvocationSummary s,
                                 PipelineService.InvocationInput input, boolean inputs) {
        // Starts from the summary shape and adds the recorded-input fields after it.
        ObjectNode node = invocation(s);
        // With no input record this is false rather than absent.
        node.put("recorded", input != null && input.recorded());
        if (input != null && input.tooLarge()) {
            node.put("inputTooLarge", true);
        }
        // Input details are added only when the caller asked for them: with inputs false and a
        // recorded input, only "recorded": true is added.
        if (inputs && input != null) {
            node.put("inputEvents", input.events());
            node.put("inputRedacted", input.redacted());
            // The payload itself may still be missing, for instance when it was too large to keep.
            if (input.input() != null) {
                node.set("input", payload(input.input()));
            }
        }
        return node;
    }

    /** The request's optional {@code body}; {@code null} when absent or null. */
    static String optionalBody(JsonNode request) {
        JsonNode body = request.path("body");
        // Absent and null both count as "not supplied"; anything else must pass the same rules as
        // body, so a number still fails.
        if (body.isMissingNode() || body.isNull()) {
            return null;
        }
        return body(request);
    }

    /** The request's {@code granularity}, STAGE or EVENT; {@code null} when absent or null. */
    static String granularity(JsonNode request) {
        // This reader accepts a null request and returns null for it.
        if (request == null) {
            return null;
        }
        JsonNode value = request.path("granularity");
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        // The check is case-sensitive: "STAGE" passes, "stage" is rejected.
        if (!value.isTextual() || !List.of("STAGE", "EVENT").contains(value.textValue())) {
            throw WireJson.invalid("granularity must be STAGE or EVENT");
        }
        return value.textValue();
    }

    static ObjectNode replay(PipelineService.ReplayResult r) {
        ObjectNode node = WireJson.object();
        // Only mode is always written; result, session and receipt each appear only when the
        // replay produced them.
        node.put("mode", r.mode());
        if (r.test() != null) {
            node.set("result", testResult(r.test()));
        }
        if (r.session() != null) {
            node.set("session", session(r.session()));
        }
        if (r.receipt() != null) {
            node.set("receipt", receipt(r.receipt()));
        }
        return node;
    }

    static ObjectNode receipt(PipelineService.RunReceipt receipt) {
        ObjectNode node = WireJson.object();
        node.put("pipelineId", receipt.pipelineId().toString());
        node.put("runId", receipt.runId().toString());
        node.put("startedAt", receipt.startedAt().toString());
        node.put("finishedAt", receipt.finishedAt().toString());
        node.put("records", receipt.records());
        node.put("queued", receipt.queued());
        ArrayNode diagnostics = node.putArray("diagnostics");
        // Receipt diagnostics are added as plain values, not built through diagnostic().
        receipt.diagnostics().forEach(diagnostics::add);
        return node;
    }

    static ObjectNode capture(PipelineService.Capture c) {
        ObjectNode node = WireJson.object();
        node.put("armed", c.armed());
        node.put("owned", c.owned());
        node.put("count", c.count());
        node.put("remaining", c.remaining());
        node.put("missed", c.missed());
        // A null expiry is written as JSON null, so the key is always present.
        if (c.expiresAt() == null) {
            node.putNull("expiresAt");
        } else {
            node.put("expiresAt", c.expiresAt().toString());
        }
        ArrayNode sessions = node.putArray("sessions");
        // Session ids are written as strings in the capture's order.
        for (UUID id : c.sessions()) {
            sessions.add(id.toString());
        }
        return node;
    }
}
